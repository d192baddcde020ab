// A stand-in for the Paper server: a command run by one sender as another (as by /execute as).
package org.bukkit.command;

import java.util.Set;

import org.bukkit.permissions.PermissionAttachmentInfo;

/** Replies and permission checks go to the caller; the callee is who the command acts as. */
public final class ProxiedCommandSender implements CommandSender {
    private final CommandSender caller;
    private final CommandSender callee;

    public ProxiedCommandSender(CommandSender caller, CommandSender callee) {
        this.caller = caller;
        this.callee = callee;
    }

    public CommandSender getCaller() {
        return caller;
    }

    public CommandSender getCallee() {
        return callee;
    }

    @Override
    public void sendMessage(String message) {
        caller.sendMessage(message);
    }

    @Override
    public String getName() {
        return callee.getName();
    }

    @Override
    public boolean isOp() {
        return caller.isOp();
    }

    @Override
    public boolean hasPermission(String name) {
        return caller.hasPermission(name);
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return caller.getEffectivePermissions();
    }
}
