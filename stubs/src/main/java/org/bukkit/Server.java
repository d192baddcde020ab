// A stand-in for the Paper server: what plugins reach through getServer().
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

/** The running server; the in-memory one is {@code org.bukkit.craftbukkit.CraftServer}. */
public interface Server {
    PluginManager getPluginManager();

    Collection<? extends Player> getOnlinePlayers();
}
