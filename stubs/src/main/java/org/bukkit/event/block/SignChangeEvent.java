// A stand-in for the Paper server: a player wrote one side of a sign; the lines are stored unless
// cancelled.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Lines are plain strings only; Paper's event also offers them as Adventure components.
 */
public class SignChangeEvent extends Event implements Cancellable {
    private final Block block;
    private final Player player;
    private final String[] lines;
    private final Side side;
    private boolean cancelled;

    public SignChangeEvent(Block block, Player player, String[] lines, Side side) {
        this.block = block;
        this.player = player;
        this.lines = lines;
        this.side = side;
    }

    public Block getBlock() {
        return block;
    }

    public Player getPlayer() {
        return player;
    }

    public Side getSide() {
        return side;
    }

    public String getLine(int index) {
        return lines[index];
    }

    public void setLine(int index, String line) {
        lines[index] = line;
    }

    public String[] getLines() {
        return lines;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
