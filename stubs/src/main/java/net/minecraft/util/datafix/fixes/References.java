// A stand-in for the Paper server: the kinds of saved data the data fixer knows.
package net.minecraft.util.datafix.fixes;

import com.mojang.datafixers.DSL;

/** Type references for the data fixer. */
public final class References {
    public static final DSL.TypeReference ITEM_STACK = () -> "item_stack";

    private References() {
    }
}
