package codes.castled.stall.config;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Turns the configured token skull texture into the Base64 {@code textures} value a player head's
 * profile carries. The setting may hold that value itself, a texture URL, or a texture hash.
 */
public final class SkinTextures {

    /** Where a bare texture hash is served from. */
    private static final String TEXTURE_URL = "http://textures.minecraft.net/texture/";

    private static final Pattern HASH = Pattern.compile("[0-9a-fA-F]+");

    private SkinTextures() {
    }

    /**
     * The textures value for {@code texture}: "" when it is blank; a URL or a hash as the Base64 of
     * {@code {"textures":{"SKIN":{"url":...}}}}; anything else is taken to be a textures value
     * already and returned trimmed.
     */
    public static String toBase64(String texture) {
        if (texture == null || texture.isBlank()) {
            return "";
        }
        String value = texture.trim();
        String url;
        String lower = value.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            url = value;
        } else if (HASH.matcher(value).matches()) {
            // A textures value is Base64 of JSON and always holds other letters, so only a hash
            // is all hex digits.
            url = TEXTURE_URL + lower;
        } else {
            return value;
        }
        String json = "{\"textures\":{\"SKIN\":{\"url\":\""
                + url.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}}";
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
