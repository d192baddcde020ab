// A stand-in for the Paper server: an online player, with the controls tests act through.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.world.Container;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.DragType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Made by {@link CraftServer#addPlayer}. Besides Bukkit's methods it has the controls a test
 * acts through: setters for op, permissions, location and target block, the player's actions
 * (each fires its event and, unless cancelled, does what vanilla does next), and what the player's
 * client was sent.
 */
public class Player implements CommandSender, OfflinePlayer, HumanEntity {
    private final CraftServer server;
    private final String name;
    private final UUID id;
    private final boolean playedBefore;
    private boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean sneaking;
    private Location location;
    private Block target;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private final InventoryView ownView;
    private InventoryView view;
    private ItemStack cursor;
    private final List<String> messages = new ArrayList<>();
    private final Map<Location, BlockData> sentBlocks = new HashMap<>();
    private final Map<Location, List<String>> sentSigns = new HashMap<>();
    private final Set<String> sentCommands = new TreeSet<>();

    public Player(CraftServer server, String name, UUID id, Location location, boolean playedBefore) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.location = location.clone();
        this.playedBefore = playedBefore;
        ownView = new InventoryView(new CraftInventory(new Container(5, InventoryType.CRAFTING, null), null, null),
                inventory, this, "Crafting");
        view = ownView;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(id) == this;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Stand-in: sets a permission for this player, as a permissions plugin would. */
    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    /** Stand-in: drops a permission set with {@link #setPermission}. */
    public void unsetPermission(String node) {
        permissions.remove(node);
    }

    @Override
    public boolean hasPermission(String node) {
        return server.getPluginManager().permits(node, op, permissions);
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return server.getPluginManager().effective(op, permissions).entrySet().stream()
                .map(entry -> new PermissionAttachmentInfo(entry.getKey(), entry.getValue()))
                .collect(Collectors.toSet());
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    /** Stand-in: moves the player there as walking does; open inventories stay open. */
    public void setLocation(Location location) {
        this.location = location.clone();
    }

    /** Moves the player, closing an open inventory first. */
    public boolean teleport(Location location) {
        closeInventory();
        setLocation(location);
        return true;
    }

    public Location getEyeLocation() {
        return getLocation().add(0, 1.62, 0);
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    /** Stand-in: the block the player looks at, for {@link #getTargetBlockExact}. */
    public void setTargetBlock(Block block) {
        target = block;
    }

    /** The block looked at, when it is solid and within {@code range} blocks of the eyes; else null. */
    public Block getTargetBlockExact(int range) {
        if (target == null || target.getWorld() != getWorld() || target.getType().isAir()) {
            return null;
        }
        Location eye = getEyeLocation();
        double dx = eye.getX() - Math.clamp(eye.getX(), target.getX(), target.getX() + 1);
        double dy = eye.getY() - Math.clamp(eye.getY(), target.getY(), target.getY() + 1);
        double dz = eye.getZ() - Math.clamp(eye.getZ(), target.getZ(), target.getZ() + 1);
        return dx * dx + dy * dy + dz * dz <= (double) range * range ? target : null;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
    }

    /** Stand-in: every message this player received, oldest first; tests may clear it. */
    public List<String> getMessages() {
        return messages;
    }

    /** Runs a command line as this player, as typing {@code /line} does. */
    public boolean performCommand(String line) {
        return server.dispatchCommand(this, line);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public InventoryView getOpenInventory() {
        return view;
    }

    /** Opens the inventory over the player's own, closing what was open. */
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        view = new InventoryView(inventory, this.inventory, this, ((CraftInventory) inventory).getTitle());
        return view;
    }

    /** Closes an open inventory (InventoryCloseEvent); the cursor stack goes back to the inventory. */
    public void closeInventory() {
        if (view == ownView) {
            return;
        }
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        view = ownView;
        if (cursor != null) {
            for (ItemStack leftover : inventory.addItem(cursor).values()) {
                getWorld().dropItemNaturally(getLocation(), leftover);
            }
            cursor = null;
        }
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor != null ? cursor : new ItemStack(Material.AIR);
    }

    @Override
    public void setItemOnCursor(ItemStack stack) {
        cursor = stack == null || stack.getType().isAir() || stack.getAmount() < 1 ? null : stack.clone();
    }

    /** Shows the player a block that is not there. */
    public void sendBlockChange(Location location, BlockData data) {
        sentBlocks.put(location.clone(), data.clone());
        if (!Tag.ALL_SIGNS.isTagged(data.getMaterial())) {
            sentSigns.remove(location);
        }
    }

    /** Shows the player sign lines that are not there. */
    public void sendSignChange(Location location, String[] lines) {
        sentSigns.put(location.clone(), Arrays.asList(lines.clone()));
    }

    /** Shows the player a block entity as the snapshot has it (a sign's front lines). */
    public void sendBlockUpdate(Location location, TileState state) {
        if (state instanceof Sign sign) {
            sentSigns.put(location.clone(), Arrays.asList(sign.getSide(Side.FRONT).getLines()));
        }
    }

    /** Stand-in: the last block data sent to this player, by location. */
    public Map<Location, BlockData> getSentBlockChanges() {
        return sentBlocks;
    }

    /** Stand-in: the sign lines this player's client shows, by location, as last sent. */
    public Map<Location, List<String>> getSentSignLines() {
        return sentSigns;
    }

    /** Sends the player the commands it may use. */
    public void updateCommands() {
        sentCommands.clear();
        server.getCommandMap().getKnownCommands().forEach((label, command) -> {
            if (command.testPermissionSilent(this)) {
                sentCommands.add(label);
            }
        });
    }

    /** Stand-in: the command labels last sent to the player. */
    public Set<String> getSentCommands() {
        return sentCommands;
    }

    /** Stand-in: right-clicks the block with the main hand. */
    public PlayerInteractEvent rightClickBlock(Block block) {
        return interact(Action.RIGHT_CLICK_BLOCK, block, EquipmentSlot.HAND);
    }

    /** Stand-in: right-clicks the air with the main hand. */
    public PlayerInteractEvent rightClickAir() {
        return interact(Action.RIGHT_CLICK_AIR, null, EquipmentSlot.HAND);
    }

    /**
     * Stand-in: fires a PlayerInteractEvent with the hand's item. Unless the block use is denied,
     * a right-clicked container opens (its loot table rolled and cleared) - except for a player
     * sneaking with something in hand.
     */
    public PlayerInteractEvent interact(Action action, Block block, EquipmentSlot hand) {
        ItemStack item = hand == EquipmentSlot.HAND ? inventory.getItemInMainHand() : inventory.getItemInOffHand();
        PlayerInteractEvent event = new PlayerInteractEvent(this, action, item.getType().isAir() ? null : item,
                block, BlockFace.UP, hand);
        server.getPluginManager().callEvent(event);
        boolean holding = !inventory.getItemInMainHand().getType().isAir() || !inventory.getItemInOffHand().getType().isAir();
        if (action == Action.RIGHT_CLICK_BLOCK && event.useInteractedBlock() != Event.Result.DENY
                && !(sneaking && holding) && block.getState() instanceof org.bukkit.block.Container container) {
            container.setLootTable(null);
            container.update();
            openInventory(container.getInventory());
        }
        return event;
    }

    /**
     * Stand-in: breaks the block (BlockBreakEvent). Unless cancelled it goes: a container spills
     * its contents and, outside creative, the block drops as an item.
     */
    public BlockBreakEvent breakBlock(Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, this);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            block.getWorld().destroy(block, event.isDropItems() && gameMode != GameMode.CREATIVE);
        }
        return event;
    }

    /**
     * Stand-in: places the block data (a chest half joins a facing single chest next to it), then
     * fires BlockPlaceEvent; a cancelled place is taken back, otherwise outside creative one
     * matching item leaves the main hand.
     */
    public BlockPlaceEvent placeBlock(Block block, BlockData data) {
        Runnable undo = block.getWorld().change(block, data);
        ItemStack hand = inventory.getItemInMainHand();
        BlockPlaceEvent event = new BlockPlaceEvent(block, hand, this);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            undo.run();
        } else if (gameMode != GameMode.CREATIVE && hand.getType() == data.getMaterial()) {
            hand.setAmount(hand.getAmount() - 1);
            if (hand.getAmount() < 1) {
                inventory.setItemInMainHand(null);
            }
        }
        return event;
    }

    /** Stand-in: writes lines on a side of a sign (SignChangeEvent); stored unless cancelled. */
    public SignChangeEvent writeSign(Block block, Side side, String... lines) {
        String[] written = new String[4];
        for (int i = 0; i < 4; i++) {
            written[i] = i < lines.length && lines[i] != null ? lines[i] : "";
        }
        SignChangeEvent event = new SignChangeEvent(block, this, written, side);
        server.getPluginManager().callEvent(event);
        BlockState state = block.getState();
        if (!event.isCancelled() && state instanceof Sign sign) {
            for (int i = 0; i < 4; i++) {
                sign.getSide(side).setLine(i, event.getLine(i));
            }
            sign.update();
        }
        return event;
    }

    /** Stand-in: clicks a raw slot of the open view; see {@link InventoryView#click}. */
    public InventoryClickEvent click(int rawSlot, ClickType click) {
        return view.click(rawSlot, click, -1);
    }

    /** Stand-in: presses a hotbar number key (0-8) over a raw slot. */
    public InventoryClickEvent pressNumberKey(int rawSlot, int hotbarButton) {
        return view.click(rawSlot, ClickType.NUMBER_KEY, hotbarButton);
    }

    /** Stand-in: drags the cursor stack over raw slots; see {@link InventoryView#drag}. */
    public InventoryDragEvent drag(DragType type, int... rawSlots) {
        return view.drag(type, rawSlots);
    }

    @Override
    public String toString() {
        return "Player{" + name + "}";
    }
}
