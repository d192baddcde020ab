// A stand-in for the Paper server: the server itself, in memory, with the controls tests use.
package org.bukkit.craftbukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Container;
import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A server on a root folder: the world {@code world} (key {@code minecraft:overworld}, folder
 * {@code <root>/world}), plugins from {@code <root>/plugins} or the classpath with their data in
 * {@code <root>/plugins/<name>}, players added by tests, and a clock that only moves on
 * {@link #tick}.
 */
public final class CraftServer implements Server {
    private static final Logger LOG = Logger.getLogger("Minecraft");

    private record Known(String name, UUID id, boolean playedBefore) implements OfflinePlayer {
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
            return false;
        }
    }

    /** Stand-in: the worlds each stopped server left on its root folder, as a real one saves them to disk. */
    private static final Map<Path, List<World>> SAVED_WORLDS = new HashMap<>();

    private final Path root;
    private final List<World> worlds = new ArrayList<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<UUID, String> played = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandMap commandMap = new CommandMap();
    private final ServicesManager servicesManager = new ServicesManager();
    private final ItemFactory itemFactory = new ItemFactory();
    private final MinecraftServer minecraft = new MinecraftServer();
    private final ConsoleCommandSender console = new ConsoleCommandSender(pluginManager);

    private CraftServer(Path root) {
        this.root = root.toAbsolutePath();
        addWorld("world", NamespacedKey.fromString("minecraft:overworld"));
    }

    /** Stand-in: starts a server on the folder and makes it the one {@link Bukkit} answers for. */
    public static CraftServer start(Path root) {
        CraftServer server = new CraftServer(root);
        Bukkit.setServer(server);
        return server;
    }

    /** Stand-in: adds a world kept in {@code <root>/<name>}: the one a stopped server left there, if any. */
    public World addWorld(String name, NamespacedKey key) {
        World world = SAVED_WORLDS.getOrDefault(root, List.of()).stream().filter(saved -> saved.getName().equals(name))
                .findFirst().map(saved -> saved.movedTo(this))
                .orElseGet(() -> new World(this, name, key, root.resolve(name).toFile()));
        worlds.add(world);
        return world;
    }

    public File getWorldContainer() {
        return root.toFile();
    }

    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    public World getWorld(String name) {
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandMap getCommandMap() {
        return commandMap;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public ItemFactory getItemFactory() {
        return itemFactory;
    }

    /** The Minecraft server behind this one. */
    public MinecraftServer getServer() {
        return minecraft;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** A chest inventory of {@code size} slots (a multiple of 9 up to 54) that no block holds. */
    public Inventory createInventory(InventoryHolder holder, int size) {
        return createInventory(holder, size, null);
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Inventory size must be a multiple of 9 from 9 to 54, was " + size);
        }
        return new CraftInventory(new Container(size, InventoryType.CHEST, null), holder, title);
    }

    /** Runs the command line for the sender; an unknown command is reported to it. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (commandMap.dispatch(sender, commandLine)) {
            return true;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    /** The online player with the name, else the one whose name starts with it (closest length). */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        return exact != null ? exact : online.values().stream()
                .filter(player -> player.getName().toLowerCase().startsWith(name.toLowerCase()))
                .min(Comparator.comparingInt(player -> player.getName().length())).orElse(null);
    }

    public Player getPlayerExact(String name) {
        return online.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /**
     * The online player, else one who joined before under that name, else a player who never
     * joined: the name as given, the offline-mode UUID for it.
     */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        return played.entrySet().stream().filter(entry -> entry.getValue().equalsIgnoreCase(name))
                .map(entry -> (OfflinePlayer) new Known(entry.getValue(), entry.getKey(), true)).findFirst()
                .orElseGet(() -> new Known(name,
                        UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), false));
    }

    /** Stand-in: a player joins at the spawn of the first world (PlayerJoinEvent). */
    public Player addPlayer(String name) {
        return addPlayer(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    /** Stand-in: as {@link #addPlayer(String)} with a given UUID, as for a player joining again. */
    public Player addPlayer(String name, UUID id) {
        Player player = new Player(this, name, id, worlds.getFirst().getSpawnLocation(), played.containsKey(id));
        played.put(id, name);
        online.put(id, player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        player.updateCommands();
        return player;
    }

    /** Stand-in: the player leaves (PlayerQuitEvent), closing what it had open. */
    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        online.remove(player.getUniqueId());
    }

    /**
     * Stand-in: a hopper moves one item from the source's first filled slot to the destination
     * (InventoryMoveItemEvent); true when it moved.
     */
    public boolean moveItem(Inventory source, Inventory destination) {
        for (int slot = 0; slot < source.getSize(); slot++) {
            ItemStack here = source.getItem(slot);
            if (here == null) {
                continue;
            }
            ItemStack one = here.clone();
            one.setAmount(1);
            InventoryMoveItemEvent event = new InventoryMoveItemEvent(source, one, destination, true);
            pluginManager.callEvent(event);
            if (event.isCancelled() || !destination.addItem(event.getItem()).isEmpty()) {
                return false;
            }
            source.setItem(slot, here.getAmount() > 1 ? withAmount(here, here.getAmount() - 1) : null);
            return true;
        }
        return false;
    }

    private static ItemStack withAmount(ItemStack stack, int amount) {
        ItemStack copy = stack.clone();
        copy.setAmount(amount);
        return copy;
    }

    /** Stand-in: loads the plugin whose plugin.yml the class loader finds (the classpath's in tests). */
    public Plugin loadPlugin(ClassLoader loader) {
        URL description = Objects.requireNonNull(loader.getResource("plugin.yml"), "no plugin.yml on the classpath");
        return loadPlugin(description, loader);
    }

    /** Stand-in: loads a plugin from its plugin.yml and class loader; it is enabled later. */
    public Plugin loadPlugin(URL descriptionFile, ClassLoader loader) {
        try (InputStream in = descriptionFile.openStream()) {
            PluginDescriptionFile description = new PluginDescriptionFile(in);
            Plugin plugin = JavaPluginLoader.load(this, description, loader,
                    root.resolve("plugins").resolve(description.getName()).toFile());
            pluginManager.addPlugin(plugin);
            return plugin;
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalArgumentException("Cannot load the main class of " + descriptionFile, failure);
        }
    }

    /** Stand-in: loads every jar in {@code <root>/plugins}; one that fails is logged and skipped. */
    public List<Plugin> loadPlugins() throws IOException {
        List<Plugin> loaded = new ArrayList<>();
        Path folder = root.resolve("plugins");
        if (!Files.isDirectory(folder)) {
            return loaded;
        }
        try (Stream<Path> files = Files.list(folder)) {
            for (Path jar : files.filter(file -> file.toString().endsWith(".jar")).sorted().toList()) {
                try {
                    URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, CraftServer.class.getClassLoader());
                    loaded.add(loadPlugin(Objects.requireNonNull(loader.findResource("plugin.yml"), "no plugin.yml"), loader));
                } catch (RuntimeException | IOException failure) {
                    LOG.log(Level.SEVERE, "Could not load " + jar, failure);
                }
            }
        }
        return loaded;
    }

    /** Stand-in: enables every loaded plugin in load order. */
    public void enablePlugins() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            pluginManager.enablePlugin(plugin);
        }
    }

    /** Stand-in: runs {@code ticks} server ticks of the scheduler. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    /**
     * Stand-in: stops the server, disabling every plugin (the last loaded first), and keeps its
     * worlds for the next server started on the same folder.
     */
    public void stop() {
        pluginManager.disablePlugins();
        SAVED_WORLDS.put(root, List.copyOf(worlds));
    }
}
