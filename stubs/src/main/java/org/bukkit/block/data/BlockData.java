// A stand-in for the Paper server: the state of a block (its type and properties).
package org.bukkit.block.data;

import org.bukkit.Material;

/** Block data, equal when the type and every property are equal. Made by Material.createBlockData. */
public class BlockData implements Cloneable {
    private final Material material;

    public BlockData(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }

    /** Like {@code minecraft:chest[facing=north,type=left]}. */
    public String getAsString() {
        String properties = properties();
        return material.getKey() + (properties.isEmpty() ? "" : "[" + properties + "]");
    }

    /** The properties, comma separated, for {@link #getAsString}. */
    protected String properties() {
        return "";
    }

    @Override
    public BlockData clone() {
        try {
            return (BlockData) super.clone();
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockData data && data.getAsString().equals(getAsString());
    }

    @Override
    public int hashCode() {
        return getAsString().hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
