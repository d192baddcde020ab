// A stand-in for the Paper server: a class holding @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
