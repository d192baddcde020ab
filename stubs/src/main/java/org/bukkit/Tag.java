// A stand-in for the Paper server: the one material tag Stall reads.
package org.bukkit;

import java.util.EnumSet;
import java.util.Set;

/** A named group of values. */
public final class Tag<T> {
    public static final Tag<Material> SHULKER_BOXES = new Tag<>(EnumSet.of(Material.SHULKER_BOX,
            Material.WHITE_SHULKER_BOX, Material.ORANGE_SHULKER_BOX, Material.MAGENTA_SHULKER_BOX,
            Material.LIGHT_BLUE_SHULKER_BOX, Material.YELLOW_SHULKER_BOX, Material.LIME_SHULKER_BOX,
            Material.PINK_SHULKER_BOX, Material.GRAY_SHULKER_BOX, Material.LIGHT_GRAY_SHULKER_BOX,
            Material.CYAN_SHULKER_BOX, Material.PURPLE_SHULKER_BOX, Material.BLUE_SHULKER_BOX,
            Material.BROWN_SHULKER_BOX, Material.GREEN_SHULKER_BOX, Material.RED_SHULKER_BOX,
            Material.BLACK_SHULKER_BOX));
    /**
     * Only the two oak signs here; Bukkit's ALL_SIGNS covers the signs of every wood.
     */
    public static final Tag<Material> ALL_SIGNS = new Tag<>(EnumSet.of(Material.OAK_SIGN, Material.OAK_WALL_SIGN));

    private final Set<T> values;

    private Tag(Set<T> values) {
        this.values = values;
    }

    public boolean isTagged(T value) {
        return values.contains(value);
    }

    public Set<T> getValues() {
        return Set.copyOf(values);
    }
}
