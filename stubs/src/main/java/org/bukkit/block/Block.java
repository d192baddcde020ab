// A stand-in for the Paper server: a position in a world, reading and writing what is there.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** Equal to any block at the same position of the same world. */
public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Chunk getChunk() {
        return world.getChunkAt(x >> 4, z >> 4);
    }

    public Material getType() {
        World.Cell cell = world.cell(this);
        return cell == null ? Material.AIR : cell.data.getMaterial();
    }

    /** Sets the type in its default state. */
    public void setType(Material type) {
        world.change(this, type.createBlockData());
    }

    /** A copy of the block's data. */
    public BlockData getBlockData() {
        World.Cell cell = world.cell(this);
        return cell == null ? Material.AIR.createBlockData() : cell.data.clone();
    }

    public void setBlockData(BlockData data) {
        world.change(this, data);
    }

    /** A snapshot: a Container or Sign for those block entities, else a plain BlockState. */
    public BlockState getState() {
        World.Cell cell = world.cell(this);
        if (cell == null || cell.persistentData == null) {
            return new BlockState(this, cell);
        }
        return cell.items != null ? new Container(this, cell) : cell.front != null ? new Sign(this, cell) : new TileState(this, cell);
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    public Block getRelative(int dx, int dy, int dz) {
        return world.getBlockAt(x + dx, y + dy, z + dz);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Block block && block.world == world && block.x == x && block.y == y && block.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "Block{" + world.getName() + "," + x + "," + y + "," + z + "=" + getType() + "}";
    }
}
