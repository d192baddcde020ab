/*
 * Shows stall-sign text to nearby players as client-only block and sign changes, without touching
 * the world. tick hands a refresh for each online player to that player's scheduler. refresh finds
 * active shops in range and picks either the real sign or a virtual spot next to the container. It
 * summarises the shop's stock into lines whose scroll position depends on how long the sign has
 * been shown. The viewers map remembers what each client was sent, so signs that drop out are
 * restored and unchanged ones are only resent periodically. forget and clear discard that state.
 */
package codes.castled.stall.paper;

import codes.castled.stall.config.StallConfig;
import codes.castled.stall.shop.Shop;
import codes.castled.stall.shop.ShopLocation;
import codes.castled.stall.shop.StallSigns;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Rotatable;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Live stall-sign display. Each stall sign's text is summarized from the shop's stock through
 * {@code StallSigns} and sent only to nearby players, with scrolling driven by the tick count.
 *
 * <p>Shops without a real sign can get a virtual sign, shown only to the client, placed into
 * adjacent air or above the container. Signs no longer in range are restored to the real block.
 */
final class PaperSignViews {
  /**
   * Wall placements try sides in this fixed order, so the first free side in this list wins.
   */
  private static final BlockFace[] CARDINAL =
      new BlockFace[] {BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};

  /** What a player currently sees at one position: the hold start, the lines, and block data. */
  private record View(long since, List<String> lines, BlockData data) {}

  /**
   * pos is the key into a player's view map, block gives the location to send to, and data is the
   * sign block data faked on the client.
   */
  private record VirtualPlacement(ShopLocation pos, Block block, BlockData data) {}

  /** Per player, the signs shown on their client. */
  private final Map<UUID, Map<ShopLocation, View>> viewers = new ConcurrentHashMap<>();

  /**
   * Provides the config, shop registry, stock, activity checks and per-player scheduler that every
   * refresh depends on.
   */
  private final PaperShops shops;

  PaperSignViews(PaperShops shops) {
    this.shops = shops;
  }

  /** Schedule a refresh for every online player on that player's own thread. */
  void tick(long now) {
    // When display is off, work continues while anyone still has signs recorded, so turning the
    // option off lets refresh restore those blocks.
    if (!shops.config().signDisplay() && viewers.isEmpty()) return;
    for (Player player : Bukkit.getOnlinePlayers()) {
      // The refresh runs later on the player's own thread, which is why refresh checks isOnline
      // first.
      shops.scheduler().entity(player, () -> refresh(player, now));
    }
  }

  private void refresh(Player player, long now) {
    if (!player.isOnline()) return;
    Location location = player.getLocation();
    World world = location.getWorld();
    String key = world.getKey().toString();
    // A player with no recorded signs starts from an empty map, so every sign counts as new.
    Map<ShopLocation, View> previous = viewers.getOrDefault(player.getUniqueId(), Map.of());
    Map<ShopLocation, View> next = new HashMap<>();
    StallConfig config = shops.config();

    if (config.signDisplay()) {
      for (Shop<ItemStack> shop :
          shops.registry()
              .nearby(
                  key, location.getBlockX(), location.getBlockY(), location.getBlockZ(), StallSigns.RANGE)) {
        if (!shops.isActive(shop)) continue;
        ShopLocation anchor = shop.location();
        boolean real = shop.sign().isPresent();
        // Shops without a real sign are shown only when virtual signs are enabled.
        if (!real && !config.tokenSignDisplay()) continue;
        ShopLocation pos;
        Block block;
        BlockData data;
        if (real) {
          pos = shop.sign().orElseThrow();
          block = loadedBlock(world, pos);
          // A real sign must be in a loaded chunk and still carry a stall header on its first
          // line. Otherwise it is skipped, and if it was shown before, the loop below restores it.
          if (block == null || !isStallSign(block)) continue;
          data = block.getBlockData();
        } else {
          // Null means no free air next to or above the container, so no sign is shown.
          VirtualPlacement placed = virtualSign(world, key, anchor, location);
          if (placed == null) continue;
          pos = placed.pos();
          block = placed.block();
          data = placed.data();
        }
        Optional<PaperStock> stock = shops.stock(shop);
        if (stock.isEmpty()) continue;
        StallSigns.Display summary =
            StallSigns.summarize(
                shop,
                stock.get().slots(),
                PaperStackRules.INSTANCE,
                BukkitItems::name);
        View old = previous.get(pos);
        // since is the tick this position was first shown and carries across refreshes, so the
        // scroll continues smoothly. For example, first shown at tick 100 and refreshed at 160, 60
        // ticks elapsed are passed to the summary.
        long since = old == null ? now : old.since();
        List<String> lines =
            summary.lines(
                config.signLines(),
                config.signSellingFormat(),
                config.scrollSignItems(),
                config.signScrollStepTicks(),
                config.signScrollPauseTicks(),
                config.signScrollWidth(),
                now - since);
        View view = new View(since, lines, data);
        // Recorded even when nothing is resent, so the next refresh compares against the latest
        // lines and data.
        next.put(pos, view);
        // Unchanged views are still resent every 40 ticks.
        if (view.equals(old) && now % 40 != 0) continue;
        // A virtual sign needs the fake block before its text, because the client still holds air
        // there. It is sent when new, when its block data changes (for example a new facing), or
        // on the 40-tick resend.
        if (!real && (old == null || !data.equals(old.data()) || now % 40 == 0)) {
          player.sendBlockChange(block.getLocation(), data);
        }
        player.sendSignChange(block.getLocation(), lines.toArray(String[]::new));
      }
    }
    // Only positions in the player's current world are restored. Entries in another world are
    // dropped because they are not in next.
    for (ShopLocation pos : previous.keySet()) {
      if (pos.world().equals(key) && !next.containsKey(pos)) {
        restore(player, loadedBlock(world, pos));
      }
    }
    // Removing empty entries lets tick stop early once display is off and no signs remain shown.
    if (next.isEmpty()) viewers.remove(player.getUniqueId());
    else viewers.put(player.getUniqueId(), next);
  }

  /** Send the tile's real block and sign state back to {@code player}. */
  private static void restore(Player player, Block block) {
    // Null means the chunk is unloaded, out of height or not owned here, so nothing is sent.
    if (block == null) return;
    player.sendBlockChange(block.getLocation(), block.getBlockData());
    // The real sign tile state overwrites the custom text. At a virtual position the real block is
    // not a sign, so only the block change applies.
    if (block.getState() instanceof Sign sign) player.sendBlockUpdate(block.getLocation(), sign);
  }

  /** Forget what was sent to {@code player}. */
  void forget(UUID player) {
    viewers.remove(player);
  }

  /** Stop showing signs to every online player, restoring the real blocks. */
  void clear() {
    for (Player player : Bukkit.getOnlinePlayers()) {
      // The map is removed on the calling thread, and the captured copy is restored later on the
      // player's own thread.
      Map<ShopLocation, View> previous = viewers.remove(player.getUniqueId());
      if (previous == null) continue;
      shops.scheduler()
          .entity(
              player,
              () -> {
                World world = player.getWorld();
                for (ShopLocation pos : previous.keySet()) {
                  if (pos.world().equals(world.getKey().toString())) {
                    restore(player, loadedBlock(world, pos));
                  }
                }
              });
    }
  }

  /** The block at {@code pos} only when its chunk is loaded and owned here - never a load. */
  static Block loadedBlock(World world, ShopLocation pos) {
    // Checks run in order, so getBlockAt is reached only for an in-height position in a loaded,
    // owned chunk.
    if (pos.y() < world.getMinHeight() || pos.y() >= world.getMaxHeight()) return null;
    // The arithmetic shift gives chunk coordinates that are correct for negatives, e.g. x = -1
    // gives chunk -1, not 0.
    if (!world.isChunkLoaded(pos.x() >> 4, pos.z() >> 4)) return null;
    if (!FoliaSupport.owns(world, pos.x() >> 4, pos.z() >> 4)) return null;
    return world.getBlockAt(pos.x(), pos.y(), pos.z());
  }

  static boolean isStallSign(Block block) {
    return block.getState() instanceof Sign sign && StallSigns.isHeader(sign.getLine(0));
  }

  private static VirtualPlacement virtualSign(
      World world, String key, ShopLocation anchor, Location viewer) {
    Block container = loadedBlock(world, anchor);
    // Order of preference: the side the container faces, then the sides in CARDINAL order, then a
    // standing sign on top.
    if (container != null && container.getBlockData() instanceof Directional directional) {
      BlockFace front = directional.getFacing();
      if (isCardinal(front)) {
        VirtualPlacement onFront = wallPlacement(world, key, anchor, front);
        if (onFront != null) return onFront;
      }
    }
    for (BlockFace face : CARDINAL) {
      VirtualPlacement side = wallPlacement(world, key, anchor, face);
      if (side != null) return side;
    }
    // The spot above only needs to be air, and the sign is turned toward the viewer measured from
    // the block's centre (+0.5).
    ShopLocation above = new ShopLocation(key, anchor.x(), anchor.y() + 1, anchor.z());
    Block block = loadedBlock(world, above);
    if (block != null && block.getType().isAir()) {
      return new VirtualPlacement(
          above,
          block,
          facingSign(viewer.getX() - above.x() - 0.5, viewer.getZ() - above.z() - 0.5));
    }
    return null;
  }

  private static VirtualPlacement wallPlacement(
      World world, String key, ShopLocation anchor, BlockFace face) {
    ShopLocation pos =
        new ShopLocation(
            key, anchor.x() + face.getModX(), anchor.y(), anchor.z() + face.getModZ());
    Block block = loadedBlock(world, pos);
    if (block == null || !block.getType().isAir()) return null;
    // Facing the same direction as the offset makes the sign hang on the container's side, e.g.
    // EAST places it at x+1 facing east.
    WallSign sign = (WallSign) Material.OAK_WALL_SIGN.createBlockData();
    sign.setFacing(face);
    return new VirtualPlacement(pos, block, sign);
  }

  private static boolean isCardinal(BlockFace face) {
    return face == BlockFace.NORTH
        || face == BlockFace.SOUTH
        || face == BlockFace.EAST
        || face == BlockFace.WEST;
  }

  /** A standing sign turned toward the viewer's offset. */
  private static BlockData facingSign(double dx, double dz) {
    Rotatable sign = (Rotatable) Material.OAK_SIGN.createBlockData();
    // The larger horizontal offset picks the axis, and ties go to z: dx=3, dz=-1 gives EAST, while
    // dx=1, dz=-1 gives NORTH.
    sign.setRotation(
        Math.abs(dx) > Math.abs(dz)
            ? (dx > 0 ? BlockFace.EAST : BlockFace.WEST)
            : (dz > 0 ? BlockFace.SOUTH : BlockFace.NORTH));
    return sign;
  }
}
