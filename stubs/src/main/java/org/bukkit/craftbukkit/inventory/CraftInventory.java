// A stand-in for the Paper server: the server's inventory, over a Minecraft container.
package org.bukkit.craftbukkit.inventory;

import java.util.HashMap;

import net.minecraft.world.Container;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps all slots in a Minecraft container; addItem tops up similar stacks in a first pass, fills
 * empty slots in a second, and returns what did not fit, keyed by argument index.
 */
public class CraftInventory implements Inventory {
    private final Container container;
    private final InventoryHolder holder;
    private final String title;

    /** A null title takes the inventory type's default. */
    public CraftInventory(Container container, InventoryHolder holder, String title) {
        this.container = container;
        this.holder = holder;
        this.title = title != null ? title : container.getType().getDefaultTitle();
    }

    /** The Minecraft container holding the slots. */
    public Container getInventory() {
        return container;
    }

    /** Stand-in: the title a view of this inventory opens with. */
    public String getTitle() {
        return title;
    }

    @Override
    public int getSize() {
        return container.getContainerSize();
    }

    @Override
    public ItemStack getItem(int slot) {
        return container.getItem(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        container.setItem(slot, stack == null || stack.getType().isAir() || stack.getAmount() < 1 ? null : stack.clone());
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[getSize()];
        for (int slot = 0; slot < contents.length; slot++) {
            contents[slot] = getItem(slot);
        }
        return contents;
    }

    @Override
    public void setContents(ItemStack[] contents) {
        // An array longer than the inventory has its extra entries ignored in this stub, where
        // Bukkit throws IllegalArgumentException.
        for (int slot = 0; slot < getSize(); slot++) {
            setItem(slot, slot < contents.length ? contents[slot] : null);
        }
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            int rest = add(stacks[i], 0, storageSize());
            if (rest > 0) {
                ItemStack leftover = stacks[i].clone();
                leftover.setAmount(rest);
                left.put(i, leftover);
            }
        }
        return left;
    }

    /** The slots addItem fills: all of them here. */
    protected int storageSize() {
        return getSize();
    }

    /**
     * Stand-in: adds the stack to slots {@code from} (inclusive) to {@code to}, topping up similar
     * stacks before filling empty slots; returns the amount that did not fit.
     */
    public int add(ItemStack stack, int from, int to) {
        int rest = stack.getAmount();
        int max = Math.min(stack.getMaxStackSize(), getMaxStackSize());
        for (int pass = 0; pass < 2; pass++) {
            for (int slot = from; slot < to && rest > 0; slot++) {
                ItemStack here = getItem(slot);
                if (pass == 0 && here != null && here.isSimilar(stack) && here.getAmount() < max) {
                    int moved = Math.min(rest, max - here.getAmount());
                    here.setAmount(here.getAmount() + moved);
                    rest -= moved;
                } else if (pass == 1 && here == null) {
                    ItemStack placed = stack.clone();
                    placed.setAmount(Math.min(rest, max));
                    container.setItem(slot, placed);
                    rest -= placed.getAmount();
                }
            }
        }
        return rest;
    }

    @Override
    public void clear() {
        for (int slot = 0; slot < getSize(); slot++) {
            container.setItem(slot, null);
        }
    }

    @Override
    public int getMaxStackSize() {
        return container.getMaxStackSize();
    }

    @Override
    public InventoryType getType() {
        return container.getType();
    }

    @Override
    public Location getLocation() {
        return container.getLocation();
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}
