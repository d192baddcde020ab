// A stand-in for the Paper server: a player's inventory.
package org.bukkit.inventory;

import java.util.Arrays;

import net.minecraft.world.Container;
import org.bukkit.Material;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.event.inventory.InventoryType;

/** Slots 0-8 are the hotbar, 9-35 the rest of storage, 36-39 armour and 40 the off hand. */
public class PlayerInventory extends CraftInventory {
    private static final int OFF_HAND = 40;
    private int heldSlot;

    public PlayerInventory() {
        super(new Container(41, InventoryType.PLAYER, null), null, null);
    }

    /** The stored main-hand stack; an air stack when the hand is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack held = getItem(heldSlot);
        return held != null ? held : new ItemStack(Material.AIR);
    }

    public void setItemInMainHand(ItemStack stack) {
        setItem(heldSlot, stack);
    }

    public ItemStack getItemInOffHand() {
        ItemStack held = getItem(OFF_HAND);
        return held != null ? held : new ItemStack(Material.AIR);
    }

    public void setItemInOffHand(ItemStack stack) {
        setItem(OFF_HAND, stack);
    }

    public int getHeldItemSlot() {
        return heldSlot;
    }

    public void setHeldItemSlot(int slot) {
        heldSlot = slot;
    }

    /** The 36 storage slots, hotbar first. */
    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(getContents(), 36);
    }

    @Override
    protected int storageSize() {
        return 36;
    }
}
