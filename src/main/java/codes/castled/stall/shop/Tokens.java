package codes.castled.stall.shop;

import java.util.List;

/// What a fresh token item looks like and how it is recognized.
public final class Tokens {
    /**
     * The class holds only constants and is never instantiated.
     */
    private Tokens() {}

    /// The display name of a fresh token.
    public static final String NAME = "Stall Token";

    /// The lore of a fresh token.
    public static final List<String> LORE = List.of("Use it on a barrel to turn the", "barrel into your shop.");

    /// The persistent-data key that marks an item as a token.
    public static final String MARKER = "stall:token";

    /// The item tag compound Bukkit keeps persistent data under.
    public static final String BUKKIT_VALUES = "PublicBukkitValues";

    /// The cap on one give command.
    public static final int MAX_PER_COMMAND = 64;
}
