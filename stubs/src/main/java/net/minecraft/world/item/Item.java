// A stand-in for the Paper server: a kind of item, known by its registry id.
package net.minecraft.world.item;

/** An item kind such as {@code minecraft:paper}. */
public record Item(String id) {
}
