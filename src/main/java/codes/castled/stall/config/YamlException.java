package codes.castled.stall.config;

/**
 * Text that is not valid YAML, or not the shape a config file needs. The message starts with the
 * one-based line, as in {@code "line 3: mapping values are not allowed here"}, whenever the
 * parser knows it.
 */
public final class YamlException extends Exception {

    public YamlException(String message, Throwable cause) {
        super(message, cause);
    }
}
