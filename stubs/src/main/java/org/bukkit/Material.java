// A stand-in for the Paper server: the block and item types Stall and its tests use.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Rotatable;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.block.BlockFace;

/** A block or item type: its key, stack size, whether it has an item form, and its block data. */
public enum Material {
    AIR(64, false), CAVE_AIR(64, false), VOID_AIR(64, false),
    STONE, DIRT, GRASS_BLOCK, COBBLESTONE, OAK_LOG, OAK_PLANKS, GLASS, DIAMOND_BLOCK,
    CHEST, TRAPPED_CHEST, BARREL, HOPPER,
    SHULKER_BOX(1), WHITE_SHULKER_BOX(1), ORANGE_SHULKER_BOX(1), MAGENTA_SHULKER_BOX(1),
    LIGHT_BLUE_SHULKER_BOX(1), YELLOW_SHULKER_BOX(1), LIME_SHULKER_BOX(1), PINK_SHULKER_BOX(1),
    GRAY_SHULKER_BOX(1), LIGHT_GRAY_SHULKER_BOX(1), CYAN_SHULKER_BOX(1), PURPLE_SHULKER_BOX(1),
    BLUE_SHULKER_BOX(1), BROWN_SHULKER_BOX(1), GREEN_SHULKER_BOX(1), RED_SHULKER_BOX(1),
    BLACK_SHULKER_BOX(1),
    OAK_SIGN(16), OAK_WALL_SIGN(16, false),
    DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT, COAL, APPLE, BREAD, PAPER, BOOK,
    ENDER_PEARL(16), DIAMOND_SWORD(1), PLAYER_HEAD, BARRIER,
    WHITE_STAINED_GLASS_PANE, LIGHT_GRAY_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE,
    LIME_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, ORANGE_STAINED_GLASS_PANE, LIME_DYE, GRAY_DYE;

    private final int maxStackSize;
    private final boolean item;

    Material() {
        this(64, true);
    }

    Material(int maxStackSize) {
        this(maxStackSize, true);
    }

    Material(int maxStackSize, boolean item) {
        this.maxStackSize = maxStackSize;
        this.item = item;
    }

    public boolean isItem() {
        return item;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public NamespacedKey getKey() {
        return NamespacedKey.fromString("minecraft:" + name().toLowerCase(Locale.ROOT));
    }

    /** {@code "minecraft:oak_log"}, {@code "oak_log"} or {@code "OAK LOG"}; null when unknown. */
    public static Material matchMaterial(String name) {
        // Only single space characters become underscores here; Bukkit's matchMaterial turns any
        // run of whitespace into one underscore and drops other non-word characters.
        String plain = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (plain.startsWith("MINECRAFT:")) {
            plain = plain.substring("MINECRAFT:".length());
        }
        try {
            return valueOf(plain);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    /** Fresh block data in the type's default state. */
    public BlockData createBlockData() {
        if (this == CHEST || this == TRAPPED_CHEST) {
            return new Chest(this);
        }
        if (this == OAK_WALL_SIGN) {
            return new WallSign(this);
        }
        if (this == OAK_SIGN) {
            return new Rotatable(this);
        }
        if (this == BARREL || this == HOPPER || Tag.SHULKER_BOXES.isTagged(this)) {
            return new Directional(this, this == BARREL ? BlockFace.NORTH : this == HOPPER ? BlockFace.DOWN : BlockFace.UP);
        }
        return new BlockData(this);
    }

    /** Slots of this block's container, 0 when it holds none. */
    int containerSize() {
        // Bukkit's Material has no such method; World uses it to size a block's container.
        return this == CHEST || this == TRAPPED_CHEST || this == BARREL || Tag.SHULKER_BOXES.isTagged(this) ? 27
                : this == HOPPER ? 5 : 0;
    }
}
