package codes.castled.stall.shop;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/// Tokens owed to players, and the shops whose refund was already handled.
public final class TokenReturns {
    private final Map<UUID, Integer> owed = new HashMap<>();
    private final Set<UUID> refundedShops = new HashSet<>();

    /// Claim this shop's one refund; the owner is owed a token only if the shop used one.
    ///
    /// @return false if this shop was already refunded
    public synchronized boolean refund(Shop<?> shop) {
        // The shop is marked before any credit, so a repeat call returns false and credits
        // nothing. Shops that used no token are marked too.
        if (!refundedShops.add(shop.id())) return false;
        if (shop.tokenConsumed()) add(shop.owner(), 1);
        return true;
    }

    public synchronized boolean wasRefunded(UUID shop) {
        return refundedShops.contains(shop);
    }

    public synchronized Set<UUID> refundedShops() {
        return Set.copyOf(refundedShops);
    }

    public synchronized void restoreRefunded(Set<UUID> shops) {
        refundedShops.clear();
        refundedShops.addAll(shops);
    }

    public synchronized void add(UUID owner, int count) {
        // Rejecting zero and negatives keeps every stored balance at least 1, which claimOne
        // relies on.
        if (count < 1) throw new IllegalArgumentException("count must be at least 1, was " + count);
        owed.merge(owner, count, Integer::sum);
    }

    public synchronized int owed(UUID owner) {
        return owed.getOrDefault(owner, 0);
    }

    public synchronized Map<UUID, Integer> snapshot() {
        return Map.copyOf(owed);
    }

    public synchronized void restore(Map<UUID, Integer> saved) {
        owed.clear();
        // Non-positive saved counts are dropped to keep the same at-least-1 rule after loading.
        saved.forEach((owner, count) -> { if (count > 0) owed.put(owner, count); });
    }

    /// Take the whole balance at once.
    ///
    /// @return the previous balance
    public synchronized int claim(UUID owner) {
        var count = owed.remove(owner);
        // This returns 0 when nothing was owed; either way the owner has no entry afterwards.
        return count == null ? 0 : count;
    }

    /// Take one owed token.
    ///
    /// @return whether anything was owed
    public synchronized boolean claimOne(UUID owner) {
        var balance = owed(owner);
        if (balance == 0) return false;
        // At a balance of 1 the entry is removed rather than storing 0, so the map never holds
        // zero balances.
        if (balance == 1) owed.remove(owner); else owed.put(owner, balance - 1);
        return true;
    }
}
