package codes.castled.stall.menu;

/** The interactions a shop menu distinguishes, independent of any toolkit's click model. */
public enum MenuClick {

    LEFT,
    RIGHT,
    SHIFT_LEFT,
    SHIFT_RIGHT,
    DROP,
    /**
     * Any click with no editing behaviour of its own; the editor leaves the side unchanged for it.
     */
    OTHER
}
