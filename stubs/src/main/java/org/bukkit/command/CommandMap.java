// A stand-in for the Paper server: every command label the server knows, and dispatch.
package org.bukkit.command;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Labels (names and aliases, lower case) and {@code prefix:label} to their commands. */
public final class CommandMap {
    private final Map<String, Command> known = new LinkedHashMap<>();

    /**
     * Registers the command under {@code label} and its aliases where they are free, and always
     * under {@code prefix:label}. True when the plain label was free.
     */
    public boolean register(String label, String fallbackPrefix, Command command) {
        String name = label.trim().toLowerCase(Locale.ROOT);
        String prefix = fallbackPrefix.trim().toLowerCase(Locale.ROOT);
        boolean free = known.putIfAbsent(name, command) == null;
        for (String alias : command.getAliases()) {
            known.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
            known.putIfAbsent(prefix + ":" + alias.toLowerCase(Locale.ROOT), command);
        }
        known.put(prefix + ":" + name, command);
        return free;
    }

    public Command getCommand(String label) {
        return known.get(label.toLowerCase(Locale.ROOT));
    }

    public Map<String, Command> getKnownCommands() {
        return known;
    }

    /**
     * Runs a command line ({@code "stall list"}, a leading slash allowed) for the sender; false when
     * no command has its label. A command that throws is logged and the sender told.
     */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ");
        Command command = known.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            return false;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException | LinkageError failure) {
            Logger.getLogger(CommandMap.class.getName()).log(Level.SEVERE,
                    "Unhandled exception executing command '" + commandLine + "'", failure);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /**
     * Suggestions for a partly typed line: labels while the first word is typed, then the
     * command's suggestions for the last (possibly empty) argument; null for an unknown command.
     */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        int space = line.indexOf(' ');
        if (space < 0) {
            return known.entrySet().stream()
                    .filter(entry -> entry.getKey().startsWith(line.toLowerCase(Locale.ROOT))
                            && entry.getValue().testPermissionSilent(sender))
                    .map(Map.Entry::getKey).sorted().toList();
        }
        Command command = known.get(line.substring(0, space).toLowerCase(Locale.ROOT));
        return command == null ? null
                : command.tabComplete(sender, line.substring(0, space), line.substring(space + 1).split(" ", -1));
    }
}
