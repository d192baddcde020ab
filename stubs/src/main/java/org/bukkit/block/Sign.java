// A stand-in for the Paper server: a snapshot of a sign.
package org.bukkit.block;

import org.bukkit.World;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public class Sign extends TileState {
    private final String[] front;
    private final String[] back;

    public Sign(Block block, World.Cell cell) {
        super(block, cell);
        front = cell.front.clone();
        back = cell.back.clone();
    }

    /** A line of the front side. */
    public String getLine(int index) {
        return front[index];
    }

    public void setLine(int index, String line) {
        getSide(Side.FRONT).setLine(index, line);
    }

    public SignSide getSide(Side side) {
        return new SignSide(side == Side.FRONT ? front : back);
    }

    @Override
    protected void write(World.Cell cell) {
        super.write(cell);
        System.arraycopy(front, 0, cell.front, 0, 4);
        System.arraycopy(back, 0, cell.back, 0, 4);
    }
}
