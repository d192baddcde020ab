/*
 * Starts the plugin on Paper. onEnable builds PaperShops, starts its storage, registers the shop
 * listener, starts the tick scheduler and runs a sweep, then wires StallCommands to /stall and
 * adds the configured aliases. Alias registration reaches Bukkit's command map by reflection and
 * remembers each alias it has already claimed. onDisable undoes start-up and stops storage last.
 */
package codes.castled.stall.paper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Paper entry point. */
public final class StallPlugin extends JavaPlugin {

    private PaperShops shops;
    private StallCommands commands;
    /** Aliases already claimed with Bukkit, so a later call only adds what is new. */
    private final Set<String> registeredAliases = new HashSet<>();

    @Override
    public void onEnable() {
        this.shops = new PaperShops(this);
        this.shops.startStorage();
        getServer().getPluginManager().registerEvents(new ShopListener(shops), this);
        this.shops.scheduler().start(shops::tick);
        this.shops.sweep();

        this.commands = new StallCommands(shops);
        PluginCommand command =
            Objects.requireNonNull(getCommand("stall"), "stall command missing from plugin.yml");
        command.setExecutor(commands);
        command.setTabCompleter(commands);
        registerAliases();
    }

    /**
     * Registers each configured alias into Bukkit's command map, so typing it runs
     * {@code /stall ...}.
     */
    void registerAliases() {
        // Guards a call made before onEnable has wired the commands; the map lookup below can also
        // come back null.
        if (commands == null) return;
        CommandMap map = commandMap();
        if (map == null) return;
        boolean added = false;
        for (String alias : shops.config().commandAliases()) {
            if (alias.equalsIgnoreCase("stall")) continue;
            // Names are stored lower-cased and never leave the set, so a repeat call registers
            // only aliases not seen before, and "Shop" and "shop" count as one.
            if (!registeredAliases.add(alias.toLowerCase(Locale.ROOT))) continue;
            map.register(alias, "stall", new StallAliasCommand(alias, commands));
            added = true;
        }
        // Resend the command list so online players see the new names.
        if (added) {
            for (Player player : getServer().getOnlinePlayers()) player.updateCommands();
        }
    }

    private CommandMap commandMap() {
        try {
            // Tries a public getCommandMap on the server's runtime class first; if that fails, the
            // plugin manager's private commandMap field is read instead.
            Method method = getServer().getClass().getMethod("getCommandMap");
            return (CommandMap) method.invoke(getServer());
        } catch (ReflectiveOperationException ignored) {
            try {
                Field field =
                    getServer().getPluginManager().getClass().getDeclaredField("commandMap");
                field.setAccessible(true);
                return (CommandMap) field.get(getServer().getPluginManager());
            } catch (ReflectiveOperationException e) {
                getLogger().warning("Could not access CommandMap to register command aliases.");
                return null;
            }
        }
    }

    @Override
    public void onDisable() {
        // shops is null when onEnable failed before assigning it, and then there is nothing to
        // shut down.
        if (shops == null) {
            return;
        }
        shops.clearSignViews();
        shops.closeAll();
        // The scheduler stops before storage, so tick is no longer being run when storage shuts
        // down.
        shops.scheduler().stop();
        shops.stopStorage();
    }
}
