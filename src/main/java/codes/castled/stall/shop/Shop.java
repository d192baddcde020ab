/*
 * Holds one shop's identity and mutable state without any server types. Identity fields are fixed
 * at construction, while offers, preserved offers, container id, large-stock flag and linked sign
 * are volatile fields read without locking. Offer lists are immutable copies swapped in whole.
 * addOffer, replaceOffer and removeOffer run synchronized, build the next list from the current
 * one and go through setOffers, which also bumps revision; restore swaps both lists without
 * touching revision.
 */
package codes.castled.stall.shop;

import codes.castled.stall.offer.Offer;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * A placed shop.
 *
 * <p>A shop holds up to 6 offers and is identified by the location of its
 * container. It does not know about Paper.
 */
public final class Shop<I> {

    public static final int MAX_OFFERS = 6;

    private final UUID id;
    private final UUID owner;
    private final String ownerName;
    private final ShopLocation location;
    private final boolean tokenConsumed;
    private final Instant created;

    private volatile List<Offer<I>> offers = List.of();
    /** Offers kept in their stored form rather than read into {@link #offers}. */
    private volatile List<String> preservedOffers = List.of();
    private volatile int revision;
    /** Namespaced id of the container block, e.g. {@code minecraft:barrel}. */
    private volatile String container = ShopContainers.BARREL;
    /** Can only ever be turned on. */
    private volatile boolean largeStock;
    /** The sign linked to this shop, if any. */
    private volatile ShopLocation sign;

    /** Where this shop is signed, if it is. */
    public Optional<ShopLocation> sign() {
        // sign holds null while no sign is linked.
        return Optional.ofNullable(sign);
    }

    /** Links a sign in the same world, one or two blocks from the container. */
    public void setSign(ShopLocation sign) {
        // Coordinates are widened to long before subtracting, so extreme int positions cannot
        // overflow the distance. Only Manhattan distances 1 and 2 pass: a sign at x+1, y+1 from
        // the container scores 2 and is accepted, one at x+3 scores 3 and is rejected, as is the
        // container's own spot at 0.
        if (Math.abs((long) location.x() - sign.x())
            + Math.abs((long) location.y() - sign.y())
            + Math.abs((long) location.z() - sign.z()) < 1L
            || Math.abs((long) location.x() - sign.x())
                + Math.abs((long) location.y() - sign.y())
                + Math.abs((long) location.z() - sign.z()) > 2L
            || !location.world().equals(sign.world())) {
            throw new IllegalArgumentException("Shop sign must be adjacent to its container");
        }
        this.sign = sign;
    }

    /** Unlinks the sign. */
    public void clearSign() {
        this.sign = null;
    }

    public Shop(UUID id, UUID owner, String ownerName, ShopLocation location, boolean tokenConsumed) {
        this(id, owner, ownerName, location, tokenConsumed, Instant.now());
    }

    /** Rebuilds a shop from storage, keeping the moment it was first placed. */
    public Shop(UUID id, UUID owner, String ownerName, ShopLocation location, boolean tokenConsumed, Instant created) {
        // Every identifying field except tokenConsumed is required, so a null fails here rather
        // than later.
        this.id = Objects.requireNonNull(id, "id");
        this.owner = Objects.requireNonNull(owner, "owner");
        this.ownerName = Objects.requireNonNull(ownerName, "ownerName");
        this.location = Objects.requireNonNull(location, "location");
        this.tokenConsumed = tokenConsumed;
        this.created = Objects.requireNonNull(created, "created");
    }

    /** Applies a saved state: offers and preserved offers together. */
    public synchronized void restore(List<Offer<I>> offers, List<String> preservedOffers) {
        // Copies, so later changes to the caller's lists do not reach the shop, and synchronized
        // so it cannot interleave with an offer edit.
        this.offers = List.copyOf(offers);
        this.preservedOffers = List.copyOf(preservedOffers);
    }

    public UUID id() {
        return id;
    }

    public UUID owner() {
        return owner;
    }

    public String ownerName() {
        return ownerName;
    }

    public ShopLocation location() {
        return location;
    }

    public boolean tokenConsumed() {
        return tokenConsumed;
    }

    /** When this shop was first put up. */
    public Instant created() {
        return created;
    }

    /** Offers kept outside {@link #offers} in their stored form. */
    public List<String> preservedOffers() {
        return preservedOffers;
    }

    public String container() {
        return container;
    }

    public void setContainer(String container) {
        this.container = Objects.requireNonNull(container, "container");
    }

    public boolean largeStock() {
        return largeStock;
    }

    /** Deliberately one-way. */
    public void enableLargeStock() {
        this.largeStock = true;
    }

    public boolean isOwner(UUID player) {
        return owner.equals(player);
    }

    public List<Offer<I>> offers() {
        return offers;
    }

    public Optional<Offer<I>> offer(UUID offerId) {
        // Searches the current list snapshot; the result is empty when no offer has that id.
        return offers.stream().filter(offer -> offer.id().equals(offerId)).findFirst();
    }

    /** Offers that are complete. */
    public List<Offer<I>> completeOffers() {
        return offers.stream().filter(Offer::isComplete).toList();
    }

    /** Counts changes made through add, replace and remove. */
    public int revision() {
        return revision;
    }

    public boolean isFull() {
        // Using >= also reports full for a restored list longer than MAX_OFFERS.
        return offers.size() >= MAX_OFFERS;
    }

    public synchronized void addOffer(Offer<I> offer) {
        Objects.requireNonNull(offer, "offer");
        if (isFull()) {
            throw new IllegalStateException("A shop holds at most 6 offers");
        }
        List<Offer<I>> updated = new ArrayList<>(offers);
        updated.add(offer);
        setOffers(updated);
    }

    public synchronized void replaceOffer(int index, Offer<I> offer) {
        Objects.requireNonNull(offer, "offer");
        // An index outside the list makes ArrayList throw IndexOutOfBoundsException before the
        // shop changes.
        List<Offer<I>> updated = new ArrayList<>(offers);
        updated.set(index, offer);
        setOffers(updated);
    }

    public synchronized void removeOffer(int index) {
        List<Offer<I>> updated = new ArrayList<>(offers);
        updated.remove(index);
        setOffers(updated);
    }

    private void setOffers(List<Offer<I>> updated) {
        // Each change publishes a new immutable list through the volatile field, so a reader
        // holding the previous list keeps a consistent snapshot.
        offers = List.copyOf(updated);
        // Only reached from the synchronized mutators, so the non-atomic increment does not lose
        // counts.
        revision++;
    }
}
