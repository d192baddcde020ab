// A stand-in for the Paper server: a command in the command map.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private List<String> aliases = List.of();
    private String permission;
    private String permissionMessage = "You do not have permission to use this command.";
    private String usage = "/<command>";

    protected Command(String name) {
        this.name = name;
    }

    /** Runs the command typed as {@code label}; false when it was used wrongly. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** Suggestions for the last argument; none unless a command offers them. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return List.of();
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = List.copyOf(aliases);
        return this;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public void setPermissionMessage(String permissionMessage) {
        this.permissionMessage = permissionMessage;
    }

    public String getUsage() {
        return usage;
    }

    public Command setUsage(String usage) {
        this.usage = usage;
        return this;
    }

    /** Whether the sender holds the command's permission (or it needs none). */
    public boolean testPermissionSilent(CommandSender sender) {
        return permission == null || permission.isEmpty() || sender.hasPermission(permission);
    }

    /** As {@link #testPermissionSilent}, telling a sender who lacks it. */
    public boolean testPermission(CommandSender sender) {
        if (testPermissionSilent(sender)) {
            return true;
        }
        sender.sendMessage(permissionMessage);
        return false;
    }
}
