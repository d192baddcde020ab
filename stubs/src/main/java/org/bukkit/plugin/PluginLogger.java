// A stand-in for the Paper server: a plugin's logger, prefixing each message with [name].
package org.bukkit.plugin;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class PluginLogger extends Logger {
    private final String prefix;

    public PluginLogger(Plugin plugin) {
        super(plugin.getClass().getName(), null);
        prefix = "[" + plugin.getName() + "] ";
        setParent(Logger.getLogger(""));
    }

    @Override
    public void log(LogRecord record) {
        record.setMessage(prefix + record.getMessage());
        super.log(record);
    }
}
