// A stand-in for the Paper server: what a player has open, and clicks and drags in it.
package org.bukkit.inventory;

import static org.bukkit.event.inventory.InventoryAction.*;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.DragType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;

/**
 * The top inventory over the player's own. Raw slots run through the top inventory, then the
 * player's storage slots 9-35, then the hotbar 0-8; -999 is outside the window.
 */
public class InventoryView {
    private final Inventory top;
    private final PlayerInventory bottom;
    private final Player player;
    private String title;

    public InventoryView(Inventory top, PlayerInventory bottom, Player player, String title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The inventory holding the raw slot, or null outside both. */
    public Inventory getInventory(int rawSlot) {
        // Here any negative slot, and any slot from top size plus 36 up, gives null. Bukkit gives
        // null only for -999 and -1 and throws IllegalArgumentException for other negative or
        // too-large slots.
        return rawSlot < 0 ? null : rawSlot < top.getSize() ? top : rawSlot < top.getSize() + 36 ? bottom : null;
    }

    /** The raw slot's index within its inventory. */
    public int convertSlot(int rawSlot) {
        int own = rawSlot - top.getSize();
        // Bukkit also remaps the armour raw slots when the top is the player's own crafting grid.
        // Here every slot past the top maps by this storage-then-hotbar rule alone.
        return own < 0 ? rawSlot : own < 27 ? own + 9 : own - 27;
    }

    /**
     * Stand-in: the player clicks a raw slot (a number key for NUMBER_KEY). Fires an
     * InventoryClickEvent whose action follows from the click, the slot and the cursor; unless it
     * is cancelled, the action is carried out as vanilla does.
     */
    public InventoryClickEvent click(int rawSlot, ClickType click, int hotbarButton) {
        Inventory clicked = getInventory(rawSlot);
        int slot = convertSlot(rawSlot);
        ItemStack current = clicked == null ? null : clicked.getItem(slot);
        ItemStack cursor = player.getItemOnCursor();
        boolean hasCurrent = !empty(current);
        boolean hasCursor = !empty(cursor);
        int max = clicked == null || !hasCursor ? 0 : Math.min(cursor.getMaxStackSize(), clicked.getMaxStackSize());
        boolean left = click == ClickType.LEFT;
        InventoryAction action = switch (click) {
            case LEFT, RIGHT -> clicked == null ? (!hasCursor ? NOTHING : left ? DROP_ALL_CURSOR : DROP_ONE_CURSOR)
                    : !hasCurrent && !hasCursor ? NOTHING
                    : !hasCursor ? (left ? PICKUP_ALL : PICKUP_HALF)
                    : !hasCurrent ? (!left ? PLACE_ONE : cursor.getAmount() <= max ? PLACE_ALL : PLACE_SOME)
                    : !current.isSimilar(cursor) ? SWAP_WITH_CURSOR
                    : current.getAmount() >= max ? NOTHING
                    : !left ? PLACE_ONE : current.getAmount() + cursor.getAmount() <= max ? PLACE_ALL : PLACE_SOME;
            case SHIFT_LEFT, SHIFT_RIGHT -> hasCurrent ? MOVE_TO_OTHER_INVENTORY : NOTHING;
            case DROP, CONTROL_DROP -> hasCurrent && !hasCursor ? (click == ClickType.DROP ? DROP_ONE_SLOT : DROP_ALL_SLOT) : NOTHING;
            case DOUBLE_CLICK -> hasCursor ? COLLECT_TO_CURSOR : NOTHING;
            case NUMBER_KEY -> clicked != null && (hasCurrent || !empty(bottom.getItem(hotbarButton))) ? HOTBAR_SWAP : NOTHING;
            default -> NOTHING;
        };
        InventoryClickEvent event = new InventoryClickEvent(this, rawSlot, click, action, hotbarButton);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return event;
        }
        switch (action) {
            case PICKUP_ALL, SWAP_WITH_CURSOR -> {
                player.setItemOnCursor(current);
                clicked.setItem(slot, hasCursor ? cursor : null);
            }
            case PICKUP_HALF -> {
                int taken = (current.getAmount() + 1) / 2;
                player.setItemOnCursor(withAmount(current, taken));
                clicked.setItem(slot, withAmount(current, current.getAmount() - taken));
            }
            case PLACE_ALL, PLACE_SOME, PLACE_ONE -> {
                int had = hasCurrent ? current.getAmount() : 0;
                int moved = action == PLACE_ONE ? 1 : Math.min(cursor.getAmount(), max - had);
                clicked.setItem(slot, withAmount(cursor, had + moved));
                player.setItemOnCursor(withAmount(cursor, cursor.getAmount() - moved));
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                // Without a container open, shift-clicks move between the hotbar and the rest.
                boolean own = top.getType() == InventoryType.CRAFTING && clicked == bottom;
                CraftInventory target = (CraftInventory) (clicked == top || own ? bottom : top);
                int from = own && slot < 9 ? 9 : 0;
                int to = own && slot >= 9 ? 9 : target == bottom ? 36 : target.getSize();
                clicked.setItem(slot, withAmount(current, target.add(current, from, to)));
            }
            case DROP_ONE_SLOT, DROP_ALL_SLOT -> {
                int dropped = action == DROP_ONE_SLOT ? 1 : current.getAmount();
                player.getWorld().dropItemNaturally(player.getLocation(), withAmount(current, dropped));
                clicked.setItem(slot, withAmount(current, current.getAmount() - dropped));
            }
            case DROP_ALL_CURSOR, DROP_ONE_CURSOR -> {
                int dropped = action == DROP_ONE_CURSOR ? 1 : cursor.getAmount();
                player.getWorld().dropItemNaturally(player.getLocation(), withAmount(cursor, dropped));
                player.setItemOnCursor(withAmount(cursor, cursor.getAmount() - dropped));
            }
            case COLLECT_TO_CURSOR -> {
                int gathered = cursor.getAmount();
                int limit = Math.min(cursor.getMaxStackSize(), clicked == null ? 64 : clicked.getMaxStackSize());
                for (Inventory inventory : new Inventory[] {top, bottom}) {
                    for (int i = 0; i < inventory.getSize() && gathered < limit; i++) {
                        ItemStack here = inventory.getItem(i);
                        if (!empty(here) && here.isSimilar(cursor)) {
                            int taken = Math.min(here.getAmount(), limit - gathered);
                            inventory.setItem(i, withAmount(here, here.getAmount() - taken));
                            gathered += taken;
                        }
                    }
                }
                player.setItemOnCursor(withAmount(cursor, gathered));
            }
            case HOTBAR_SWAP -> {
                ItemStack hotbar = bottom.getItem(hotbarButton);
                ItemStack moved = hasCurrent ? current.clone() : null;
                clicked.setItem(slot, hotbar);
                bottom.setItem(hotbarButton, moved);
            }
            default -> { }
        }
        return event;
    }

    /**
     * Stand-in: the player drags the cursor stack over raw slots, one item each (SINGLE) or split
     * evenly (EVEN), skipping slots that hold another item or are full. Fires an
     * InventoryDragEvent; unless it is cancelled the slots and the cursor change.
     */
    public InventoryDragEvent drag(DragType type, int... rawSlots) {
        ItemStack cursor = player.getItemOnCursor();
        if (empty(cursor)) {
            throw new IllegalStateException("Nothing on the cursor to drag");
        }
        Map<Integer, ItemStack> placed = new LinkedHashMap<>();
        int left = cursor.getAmount();
        int each = type == DragType.SINGLE ? 1 : Math.max(1, cursor.getAmount() / rawSlots.length);
        for (int rawSlot : rawSlots) {
            Inventory inventory = getInventory(rawSlot);
            ItemStack here = inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
            if (inventory == null || (!empty(here) && !here.isSimilar(cursor))) {
                continue;
            }
            int had = empty(here) ? 0 : here.getAmount();
            int put = Math.min(Math.min(each, left), Math.min(cursor.getMaxStackSize(), inventory.getMaxStackSize()) - had);
            if (put > 0) {
                placed.put(rawSlot, withAmount(cursor, had + put));
                left -= put;
            }
        }
        InventoryDragEvent event = new InventoryDragEvent(this, withAmount(cursor, left), cursor.clone(),
                type == DragType.SINGLE, placed);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            placed.forEach((rawSlot, stack) -> getInventory(rawSlot).setItem(convertSlot(rawSlot), stack));
            player.setItemOnCursor(event.getCursor());
        }
        return event;
    }

    private static boolean empty(ItemStack stack) {
        return stack == null || stack.getType().isAir() || stack.getAmount() < 1;
    }

    /** A copy with the amount, or null for none. */
    private static ItemStack withAmount(ItemStack stack, int amount) {
        if (amount < 1) {
            return null;
        }
        ItemStack copy = stack.clone();
        copy.setAmount(amount);
        return copy;
    }
}
