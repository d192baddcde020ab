// A stand-in for the Paper server: a stack of items with its meta.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * A material, an amount and the item meta. Meta equal to a fresh one is not kept, so a stack
 * that never had its meta changed is similar to one whose changes were undone.
 */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** The material's stack limit. */
    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy of this stack's meta (a {@link SkullMeta} on player heads); null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta != null ? meta.clone() : freshMeta(type);
    }

    /**
     * Applies a copy of {@code meta}; null clears it. Meta of the wrong kind for this material
     * (skull meta on anything but a player head, or the reverse) is not applied.
     */
    public boolean setItemMeta(ItemMeta meta) {
        if (meta == null) {
            this.meta = null;
            return true;
        }
        if (type.isAir() || (meta instanceof SkullMeta) != isHead(type)) {
            return false;
        }
        this.meta = meta.equals(freshMeta(type)) ? null : meta.clone();
        return true;
    }

    /** Same material and meta; the amount is not compared. */
    public boolean isSimilar(ItemStack other) {
        return other != null && (other == this || (type == other.type && Objects.equals(meta, other.meta)));
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack that && amount == that.amount && isSimilar(that);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }

    private static ItemMeta freshMeta(Material type) {
        return isHead(type) ? new SkullMeta() : new ItemMeta();
    }

    private static boolean isHead(Material type) {
        return type == Material.PLAYER_HEAD;
    }
}
