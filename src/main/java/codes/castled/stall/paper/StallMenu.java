package codes.castled.stall.paper;

import codes.castled.stall.menu.MenuClick;
import codes.castled.stall.menu.ShopMenuLayout;
import codes.castled.stall.shop.Shop;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/// One open menu for one customer or one shop owner.
///
/// The menu keeps only UI state: the open inventory and the shop revision it was rendered
/// from.
abstract class StallMenu implements InventoryHolder {
    /// The plugin facade.
    protected final PaperShops shops;
    /// The player this menu renders for.
    protected final Player viewer;
    /// The shop whose state this menu renders.
    protected final Shop<ItemStack> shop;
    /// The open inventory; its holder is this menu.
    protected final Inventory inventory;
    /// The shop revision the current contents were rendered from.
    private int revision;
    /// Whether a reopen has already been claimed.
    private boolean reopenPending;

    StallMenu(PaperShops shops, Player viewer, Shop<ItemStack> shop, int rows, String title) {
        this.shops = shops;
        this.viewer = viewer;
        this.shop = shop;
        // A menu row holds nine slots, so 3 rows make a 27-slot inventory. Passing this menu as
        // the holder lets inventory events find it again through getHolder().
        inventory = Bukkit.createInventory(this, rows * ShopMenuLayout.COLUMNS, title);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /// The player this menu renders for.
    Player viewer() {
        return viewer;
    }

    /// The shop whose state this menu renders.
    Shop<ItemStack> shop() {
        return shop;
    }

    /// The shop revision the current contents were rendered from.
    int revision() {
        return revision;
    }

    /// The menu rows this menu wants right now.
    abstract int wantedRows();

    /// Claim the reopen; true only for the first call, false once it was already claimed.
    boolean claimReopen() {
        // Nothing in this class clears the flag, so each menu can claim a reopen at most once in
        // its lifetime.
        if (reopenPending) {
            return false;
        }
        reopenPending = true;
        return true;
    }

    /// Repopulate the inventory from the shop.
    abstract void render();

    /// Handle a click in this menu.
    abstract void handleClick(InventoryClickEvent event);

    /// Cancel drags touching the menu, leaving player-inventory drags untouched.
    void handleDrag(InventoryDragEvent event) {
        // Raw slots below the menu size are menu slots. A drag that touches even one of them is
        // cancelled whole: with 27 slots, a drag over raw slots 26 and 27 is cancelled.
        if (event.getRawSlots().stream().anyMatch(slot -> slot < inventory.getSize())) {
            event.setCancelled(true);
        }
    }

    /// Record the shop's current revision and clear the inventory; `render` implementations
    /// call this first.
    protected void beginRender() {
        // The revision is read before anything is drawn. An edit that lands mid-render leaves the
        // recorded value behind the shop's, so the menu still compares as stale.
        revision = shop.revision();
        inventory.clear();
    }

    /// Menu rows.
    int rows() {
        // The size is always a multiple of nine set in the constructor, so this division is exact.
        return inventory.getSize() / ShopMenuLayout.COLUMNS;
    }

    /// Whether the raw inventory slot belongs to this menu, rather than the
    /// viewer's own inventory.
    protected boolean isMenuSlot(int rawSlot) {
        // Raw slots at or past the menu size are the viewer's own inventory, and negative slots
        // belong to neither.
        return rawSlot >= 0 && rawSlot < inventory.getSize();
    }

    /// The Bukkit click type lowered to a [MenuClick].
    protected static MenuClick menuClick(ClickType click) {
        return switch (click) {
            case LEFT -> MenuClick.LEFT;
            case RIGHT -> MenuClick.RIGHT;
            case SHIFT_LEFT -> MenuClick.SHIFT_LEFT;
            case SHIFT_RIGHT -> MenuClick.SHIFT_RIGHT;
            // Both drop variants collapse to one DROP; double clicks, number keys and every other
            // kind arrive as OTHER.
            case DROP, CONTROL_DROP -> MenuClick.DROP;
            default -> MenuClick.OTHER;
        };
    }
}
