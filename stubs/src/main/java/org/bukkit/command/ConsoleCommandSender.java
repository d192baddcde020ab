// A stand-in for the Paper server: the server console, an operator printing what it is sent.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.PluginManager;

public final class ConsoleCommandSender implements CommandSender {
    private final PluginManager permissions;
    private final List<String> messages = new ArrayList<>();

    public ConsoleCommandSender(PluginManager permissions) {
        this.permissions = permissions;
    }

    /** Prints the message, colour codes removed, and keeps it for {@link #getMessages}. */
    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println(message.replaceAll("\u00A7[0-9a-fk-orx]", ""));
    }

    /** Stand-in: every message sent to the console, oldest first. */
    public List<String> getMessages() {
        return messages;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public boolean hasPermission(String name) {
        return permissions.permits(name, true, new HashMap<>());
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return permissions.effective(true, new HashMap<>()).entrySet().stream()
                .map(entry -> new PermissionAttachmentInfo(entry.getKey(), entry.getValue()))
                .collect(Collectors.toSet());
    }
}
