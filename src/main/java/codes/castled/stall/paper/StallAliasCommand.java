package codes.castled.stall.paper;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/**
 * A configured alias of {@code /stall}, registered into Bukkit's command map by
 * {@link StallPlugin#registerAliases}; it runs and tab-completes through {@link StallCommands}
 * under the label typed, so replies name the alias.
 */
final class StallAliasCommand extends Command {

    private final StallCommands commands;

    StallAliasCommand(String alias, StallCommands commands) {
        super(alias);
        this.commands = commands;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        return commands.onCommand(sender, this, label, args);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return commands.onTabComplete(sender, this, alias, args);
    }
}
