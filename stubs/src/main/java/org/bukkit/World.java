// A stand-in for the Paper server: a world kept in memory.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Chest;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.craftbukkit.inventory.CraftInventoryDoubleChest;
import org.bukkit.entity.Entity;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.LootTable;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Blocks by position (air where nothing was set), the block entities of containers and signs,
 * which chunks are loaded (all until a test unloads one) and the items dropped. Chest halves pair
 * as they are set next to each other and split when one goes.
 */
public class World {
    /** Stand-in: an item dropped in the world. */
    public record Drop(Location location, ItemStack item) {}

    /** Stand-in internal: what one block holds; the block entity fields are null for plain blocks. */
    public static final class Cell {
        public BlockData data;
        public PersistentDataContainer persistentData;
        public LootTable lootTable;
        public final String[] front;
        public final String[] back;
        public final Container items;
        public final CraftInventory inventory;

        Cell(Block block, BlockData data) {
            this.data = data;
            Material type = data.getMaterial();
            boolean sign = Tag.ALL_SIGNS.isTagged(type);
            int size = type.containerSize();
            persistentData = sign || size > 0 ? new PersistentDataContainer() : null;
            front = sign ? new String[] {"", "", "", ""} : null;
            back = sign ? new String[] {"", "", "", ""} : null;
            items = size > 0 ? new Container(size, inventoryType(type), block.getLocation()) : null;
            inventory = items == null ? null : new CraftInventory(items, null, null);
        }
    }

    private record Position(int x, int y, int z) {}

    private Server server;
    private final String name;
    private final NamespacedKey key;
    private final File folder;
    private final Map<Position, Cell> cells = new HashMap<>();
    private final Set<Long> unloadedChunks = new HashSet<>();
    private final List<Drop> drops = new ArrayList<>();

    public World(Server server, String name, NamespacedKey key, File folder) {
        this.server = server;
        this.name = name;
        this.key = key;
        this.folder = folder;
    }

    /** Stand-in: this world, with all it holds, served from now on by a server started again on its folder. */
    public World movedTo(Server server) {
        this.server = server;
        return this;
    }

    public String getName() {
        return name;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public File getWorldFolder() {
        return folder;
    }

    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location location) {
        return location.getBlock();
    }

    public boolean isChunkLoaded(int x, int z) {
        return !unloadedChunks.contains(chunkKey(x, z));
    }

    public Chunk getChunkAt(int x, int z) {
        return new Chunk(this, x, z);
    }

    /** Fires ChunkUnloadEvent while the chunk can still be read, then unloads it (its blocks kept). */
    public boolean unloadChunk(int x, int z) {
        if (!isChunkLoaded(x, z)) {
            return false;
        }
        server.getPluginManager().callEvent(new ChunkUnloadEvent(getChunkAt(x, z)));
        unloadedChunks.add(chunkKey(x, z));
        return true;
    }

    /** Loads an unloaded chunk and fires ChunkLoadEvent. */
    public void loadChunk(int x, int z) {
        if (unloadedChunks.remove(chunkKey(x, z))) {
            server.getPluginManager().callEvent(new ChunkLoadEvent(getChunkAt(x, z)));
        }
    }

    private static long chunkKey(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /** Drops a copy of the stack at the location. */
    public Drop dropItemNaturally(Location location, ItemStack stack) {
        Drop drop = new Drop(location.clone(), stack.clone());
        drops.add(drop);
        return drop;
    }

    /** Stand-in: everything dropped in this world, oldest first; tests may clear it. */
    public List<Drop> getDroppedItems() {
        return drops;
    }

    /**
     * Stand-in: an entity (may be null) explodes at the location, destroying the blocks listed
     * (EntityExplodeEvent); the blocks still in the list afterwards go, dropping as items.
     */
    public EntityExplodeEvent explode(Entity source, Location at, List<Block> blocks) {
        EntityExplodeEvent event = new EntityExplodeEvent(source, at.clone(), new ArrayList<>(blocks));
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            event.blockList().forEach(block -> destroy(block, true));
        }
        return event;
    }

    /** Stand-in: as {@link #explode(Entity, Location, List)} for an exploding block (BlockExplodeEvent). */
    public BlockExplodeEvent explode(Block source, List<Block> blocks) {
        BlockExplodeEvent event = new BlockExplodeEvent(source, new ArrayList<>(blocks));
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            event.blockList().forEach(block -> destroy(block, true));
        }
        return event;
    }

    /** Stand-in internal: what the block holds, null for air. */
    public Cell cell(Block block) {
        return cells.get(new Position(block.getX(), block.getY(), block.getZ()));
    }

    /**
     * Stand-in internal: sets the block (null or air clears it), keeping its block entity while
     * the type stays. A chest half removed leaves its partner single; a chest half set next to a
     * single chest facing the same way makes it the other half. Returns what puts it all back.
     */
    public Runnable change(Block block, BlockData data) {
        Position at = new Position(block.getX(), block.getY(), block.getZ());
        Cell old = cells.get(at);
        Map<Cell, BlockData> before = new HashMap<>();
        Cell partner = old == null ? null : pairedHalf(block, old);
        if (partner != null) {
            before.put(partner, partner.data);
            partner.data = withType((Chest) partner.data, Chest.Type.SINGLE);
        }
        if (data == null || data.getMaterial().isAir()) {
            cells.remove(at);
        } else if (old != null && old.data.getMaterial() == data.getMaterial()) {
            before.putIfAbsent(old, old.data);
            old.data = data.clone();
        } else {
            cells.put(at, new Cell(block, data.clone()));
        }
        if (data instanceof Chest chest && chest.getType() != Chest.Type.SINGLE) {
            Cell other = cell(partnerBlock(block, chest));
            if (other != null && other.data instanceof Chest half && half.getMaterial() == chest.getMaterial()
                    && half.getFacing() == chest.getFacing() && half.getType() == Chest.Type.SINGLE) {
                before.putIfAbsent(other, other.data);
                other.data = withType(half, chest.getType() == Chest.Type.LEFT ? Chest.Type.RIGHT : Chest.Type.LEFT);
            }
        }
        return () -> {
            if (old == null) {
                cells.remove(at);
            } else {
                cells.put(at, old);
            }
            before.forEach((cell, previous) -> cell.data = previous);
        };
    }

    /**
     * Stand-in internal: removes the block. A container spills its contents (a shulker box keeps
     * them in its item, which is not modelled); with {@code dropBlock} the block drops as an item.
     */
    public void destroy(Block block, boolean dropBlock) {
        Cell cell = cell(block);
        if (cell == null) {
            return;
        }
        Location centre = block.getLocation().add(0.5, 0.5, 0.5);
        Material type = cell.data.getMaterial();
        if (cell.items != null && !Tag.SHULKER_BOXES.isTagged(type)) {
            for (ItemStack stack : cell.inventory.getContents()) {
                if (stack != null) {
                    dropItemNaturally(centre, stack);
                }
            }
        }
        if (dropBlock && type.isItem()) {
            dropItemNaturally(centre, new ItemStack(type));
        }
        change(block, null);
    }

    /**
     * Stand-in internal: the live inventory of a container block: for a chest paired with a loaded
     * other half, both halves as one 54-slot inventory (the RIGHT half's slots first).
     */
    public Inventory inventoryAt(Block block) {
        Cell cell = cell(block);
        if (cell == null || cell.items == null) {
            return null;
        }
        Cell other = pairedHalf(block, cell);
        Block otherBlock = other == null ? null : partnerBlock(block, (Chest) cell.data);
        if (other == null || !isChunkLoaded(otherBlock.getX() >> 4, otherBlock.getZ() >> 4)) {
            return cell.inventory;
        }
        boolean right = ((Chest) cell.data).getType() == Chest.Type.RIGHT;
        return new CraftInventoryDoubleChest(new CompoundContainer(right ? cell.items : other.items,
                right ? other.items : cell.items));
    }

    /** The other half of a paired chest, when it names this one back. */
    private Cell pairedHalf(Block block, Cell cell) {
        if (!(cell.data instanceof Chest chest) || chest.getType() == Chest.Type.SINGLE) {
            return null;
        }
        Cell other = cell(partnerBlock(block, chest));
        return other != null && other.data instanceof Chest half && half.getMaterial() == chest.getMaterial()
                && half.getFacing() == chest.getFacing() && half.getType() != Chest.Type.SINGLE
                && half.getType() != chest.getType() ? other : null;
    }

    private static Block partnerBlock(Block block, Chest chest) {
        BlockFace[] turn = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};
        int facing = List.of(turn).indexOf(chest.getFacing());
        return block.getRelative(turn[Math.floorMod(facing + (chest.getType() == Chest.Type.LEFT ? 1 : -1), 4)]);
    }

    private static Chest withType(Chest chest, Chest.Type type) {
        Chest changed = (Chest) chest.clone();
        changed.setType(type);
        return changed;
    }

    private static InventoryType inventoryType(Material type) {
        return type == Material.BARREL ? InventoryType.BARREL : type == Material.HOPPER ? InventoryType.HOPPER
                : Tag.SHULKER_BOXES.isTagged(type) ? InventoryType.SHULKER_BOX : InventoryType.CHEST;
    }

    @Override
    public String toString() {
        return "World{" + name + "}";
    }
}
