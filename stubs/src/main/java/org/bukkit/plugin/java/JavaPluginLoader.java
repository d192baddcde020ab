// A stand-in for the Paper server: makes and switches plugins from their main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.Collection;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    private JavaPluginLoader() {
    }

    /** Loads the description's main class through the loader and sets the plugin up. */
    public static JavaPlugin load(Server server, PluginDescriptionFile description, ClassLoader loader, File dataFolder)
            throws ReflectiveOperationException {
        JavaPlugin plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        plugin.init(server, description, dataFolder);
        return plugin;
    }

    /** Runs onEnable or onDisable when the state changes. */
    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        plugin.setEnabled(enabled);
    }

    public static Collection<PluginCommand> commands(JavaPlugin plugin) {
        return plugin.commands.values();
    }
}
