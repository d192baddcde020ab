// A stand-in for the Paper server: a drag laying one item per slot or splitting the cursor evenly.
package org.bukkit.event.inventory;

public enum DragType {
    SINGLE, EVEN
}
