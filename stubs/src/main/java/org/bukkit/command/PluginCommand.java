// A stand-in for the Paper server: a command declared in a plugin's plugin.yml.
package org.bukkit.command;

import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** A command named {@code name} with its plugin.yml entries (aliases, permission, usage, ...). */
    public PluginCommand(String name, Map<?, ?> properties, Plugin owner) {
        super(name);
        this.owner = owner;
        Object aliases = properties.get("aliases");
        if (aliases instanceof List<?> list) {
            setAliases(list.stream().map(String::valueOf).toList());
        } else if (aliases != null) {
            setAliases(List.of(String.valueOf(aliases)));
        }
        if (properties.get("permission") != null) {
            setPermission(String.valueOf(properties.get("permission")));
        }
        if (properties.get("permission-message") != null) {
            setPermissionMessage(String.valueOf(properties.get("permission-message")));
        }
        if (properties.get("usage") != null) {
            setUsage(String.valueOf(properties.get("usage")));
        }
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws a CommandException for a disabled plugin, but this stub tells the sender
        // and returns false.
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + owner.getName() + " - plugin is disabled.");
            return false;
        }
        if (!testPermission(sender)) {
            return true;
        }
        // With no executor set, this stub gives false, whereas Bukkit's executor defaults to the
        // owning plugin.
        boolean done = executor != null && executor.onCommand(sender, this, label, args);
        if (!done && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return done;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter source = completer != null ? completer : executor instanceof TabCompleter own ? own : null;
        List<String> suggestions = source == null ? null : source.onTabComplete(sender, this, alias, args);
        // This stub falls back to an empty list, where Bukkit suggests online player names.
        return suggestions == null ? super.tabComplete(sender, alias, args) : suggestions;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }
}
