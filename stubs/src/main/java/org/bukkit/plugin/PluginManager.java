// A stand-in for the Paper server: plugins, their listeners and their declared permissions.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public final class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> event,
            EventPriority priority, boolean ignoreCancelled) {}

    private final CraftServer server;
    private final List<Plugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, Permission> permissions = new HashMap<>();

    public PluginManager(CraftServer server) {
        this.server = server;
    }

    /** Stand-in: adds a loaded plugin and its declared permissions. */
    public void addPlugin(Plugin plugin) {
        plugins.add(plugin);
        plugin.getDescription().getPermissions().forEach(this::addPermission);
    }

    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    public Plugin[] getPlugins() {
        return plugins.toArray(Plugin[]::new);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /**
     * Registers the plugin's commands and runs onEnable; a plugin whose onEnable throws is logged
     * and disabled again.
     */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled() || !(plugin instanceof JavaPlugin java)) {
            return;
        }
        JavaPluginLoader.commands(java).forEach(command ->
                server.getCommandMap().register(command.getName(), plugin.getName(), command));
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            JavaPluginLoader.setEnabled(java, true);
        } catch (Throwable failure) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), failure);
            disablePlugin(plugin);
        }
    }

    /** Runs onDisable, then drops the plugin's tasks, services and listeners. */
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || !plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            JavaPluginLoader.setEnabled(java, false);
        } catch (Throwable failure) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), failure);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    /** Disables every plugin, the last loaded first. */
    public void disablePlugins() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            disablePlugin(plugins.get(i));
        }
    }

    /** Registers each method of the listener (any visibility) marked @EventHandler and taking one event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                EventHandler marked = method.getAnnotation(EventHandler.class);
                if (marked == null || method.isBridge() || method.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    continue;
                }
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, method.getParameterTypes()[0],
                        marked.priority(), marked.ignoreCancelled()));
            }
        }
    }

    /**
     * Runs the handlers of the event's type from LOWEST to MONITOR (in registration order within a
     * priority), skipping ignoreCancelled ones while it is cancelled. A handler that throws is
     * logged and the rest still run.
     */
    public void callEvent(Event event) {
        List<Handler> matching = handlers.stream().filter(handler -> handler.event().isInstance(event))
                .sorted(Comparator.comparing(Handler::priority)).toList();
        for (Handler handler : matching) {
            if (handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException failure) {
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + handler.plugin().getName(), failure.getCause());
            } catch (IllegalAccessException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }

    public void addPermission(Permission permission) {
        permissions.put(permission.getName(), permission);
    }

    public Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Stand-in: the permissions a holder has: declared ones whose default applies, then those set
     * explicitly, each granting its children (inverted under a node set false).
     */
    public Map<String, Boolean> effective(boolean op, Map<String, Boolean> explicit) {
        Map<String, Boolean> result = new TreeMap<>();
        permissions.values().stream().filter(permission -> permission.getDefault().getValue(op))
                .forEach(permission -> grant(result, permission.getName(), true));
        explicit.forEach((node, value) -> grant(result, node.toLowerCase(Locale.ROOT), value));
        return result;
    }

    private void grant(Map<String, Boolean> result, String node, boolean value) {
        result.put(node, value);
        Permission permission = permissions.get(node);
        if (permission != null) {
            permission.getChildren().forEach((child, granted) -> grant(result, child.toLowerCase(Locale.ROOT), granted == value));
        }
    }

    /** Stand-in: whether a holder has the node; a node nobody declared or set is op-only. */
    public boolean permits(String node, boolean op, Map<String, Boolean> explicit) {
        String name = node.toLowerCase(Locale.ROOT);
        Boolean value = effective(op, explicit).get(name);
        return value != null ? value : !permissions.containsKey(name) && op;
    }
}
