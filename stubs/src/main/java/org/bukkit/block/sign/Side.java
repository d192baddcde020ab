// A stand-in for the Paper server: the two sides of a sign.
package org.bukkit.block.sign;

public enum Side {
    FRONT, BACK
}
