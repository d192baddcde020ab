// A stand-in for the Paper server: an item's meta (name, lore, model data, glint, persistent data).
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.persistence.PersistentDataContainer;

/**
 * The meta of an item. {@link org.bukkit.inventory.ItemStack#getItemMeta()} hands out a copy;
 * changes count once set back with {@code setItemMeta}. Names and lore are legacy text with
 * section-sign codes.
 */
public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private Boolean enchantmentGlintOverride;
    private PersistentDataContainer persistentData = new PersistentDataContainer();

    public ItemMeta() {
    }

    public boolean hasDisplayName() {
        return displayName != null;
    }

    /** The display name, or null when none is set. */
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    /** A copy of the lore, or null when none is set. */
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    public int getCustomModelData() {
        if (customModelData == null) {
            throw new IllegalStateException("No custom model data is set");
        }
        return customModelData;
    }

    /** Null removes the custom model data. */
    public void setCustomModelData(Integer data) {
        this.customModelData = data;
    }

    /** The glint override, or null when the item glints as it normally would. */
    public Boolean getEnchantmentGlintOverride() {
        return enchantmentGlintOverride;
    }

    /** Null removes the override. */
    public void setEnchantmentGlintOverride(Boolean override) {
        this.enchantmentGlintOverride = override;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.persistentData = persistentData.copy();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && other instanceof ItemMeta that
                && Objects.equals(displayName, that.displayName) && Objects.equals(lore, that.lore)
                && Objects.equals(customModelData, that.customModelData)
                && Objects.equals(enchantmentGlintOverride, that.enchantmentGlintOverride)
                && persistentData.equals(that.persistentData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, customModelData, enchantmentGlintOverride, persistentData);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + displayName + ", lore=" + lore + ", model=" + customModelData
                + ", glint=" + enchantmentGlintOverride + ", data=" + persistentData + "}";
    }
}
