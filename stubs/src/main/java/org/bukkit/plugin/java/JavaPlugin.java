// A stand-in for the Paper server: the base class of a plugin's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;

/** Set up by {@link JavaPluginLoader} right after construction. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;
    final Map<String, PluginCommand> commands = new LinkedHashMap<>();

    void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = new PluginLogger(this);
        // Built at load here; Paper registers commands with the server when enabling.
        description.getCommands().forEach((name, properties) ->
                commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name, properties, this)));
    }

    void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** This plugin's command of that name or alias from plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        String label = name.toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        // Searches only this plugin's own commands, unlike Paper, which asks the server's command
        // map, also under the plugin-name-prefixed label.
        return command != null ? command : commands.values().stream()
                .filter(declared -> declared.getAliases().stream().anyMatch(label::equalsIgnoreCase))
                .findFirst().orElse(null);
    }
}
