/*
 * Stores Swap Vow bonds and pending requests in the server's saved data under one fixed name. A
 * bond is kept as two entries, one for each player, each pointing at the other. partnerOf, load
 * and save drop any entry whose partner does not point back. Pending requests are keyed by
 * receiver and expire by wall-clock time; they are pruned when read, when a new request is made,
 * on load and on save. Every mutation calls m_77762_ to flag the data for saving.
 */
package com.fensafen.jujutsucraftaddon.bindingvow;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Persistent Swap with Your Vow bonds and pending requests. */
public final class TodoVowSavedData extends SavedData {
    private static final String DATA_NAME = "jjku_todo_swap_vows";
    /**
     * Expiry uses System.currentTimeMillis, not game ticks. A request saved with an expiry that
     * has passed by the time the data loads is dropped by pruneExpired during load.
     */
    private static final long REQUEST_LIFETIME_MILLIS = 60_000L;

    /**
     * Keyed by owner UUID. A working pair has two entries, A→B and B→A.
     */
    private final Map<UUID, Bond> bonds = new HashMap<>();
    /**
     * Keyed by receiver, so each player can hold at most one incoming request.
     */
    private final Map<UUID, Pending> pending = new HashMap<>();

    /**
     * m_164861_ uses load when saved data exists and the no-argument constructor otherwise.
     */
    public static TodoVowSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(TodoVowSavedData::load, TodoVowSavedData::new, DATA_NAME);
    }

    public static TodoVowSavedData load(CompoundTag root) {
        TodoVowSavedData data = new TodoVowSavedData();
        // Entries of any other type, or missing either UUID, are skipped.
        ListTag savedBonds = root.m_128437_("bonds", Tag.TAG_COMPOUND);
        for (Tag raw : savedBonds) {
            if (raw instanceof CompoundTag tag && tag.m_128403_("owner") && tag.m_128403_("partner")) {
                UUID owner = tag.m_128342_("owner");
                UUID partner = tag.m_128342_("partner");
                // A player bonded to themselves is never loaded.
                if (!owner.equals(partner)) {
                    data.bonds.put(owner, new Bond(partner, tag.m_128461_("name"), tag.m_128454_("lastSwap")));
                }
            }
        }
        ListTag savedPending = root.m_128437_("pending", Tag.TAG_COMPOUND);
        for (Tag raw : savedPending) {
            if (raw instanceof CompoundTag tag && tag.m_128403_("receiver") && tag.m_128403_("requester")) {
                data.pending.put(tag.m_128342_("receiver"),
                        new Pending(tag.m_128342_("requester"), tag.m_128461_("name"), tag.m_128454_("expires")));
            }
        }
        // Pruning and validation run after both lists are read, so one-sided bonds left in the
        // file are removed here.
        data.pruneExpired();
        data.validateBonds();
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        // Saving first prunes and validates, so expired requests and one-sided bonds are never
        // written.
        pruneExpired();
        validateBonds();
        ListTag savedBonds = new ListTag();
        bonds.forEach((owner, bond) -> {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("owner", owner);
            tag.m_128362_("partner", bond.partnerId());
            tag.m_128359_("name", bond.partnerName());
            tag.m_128356_("lastSwap", bond.lastSwapTick());
            savedBonds.add(tag);
        });
        root.m_128365_("bonds", savedBonds);

        ListTag savedPending = new ListTag();
        pending.forEach((receiver, request) -> {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("receiver", receiver);
            tag.m_128362_("requester", request.requesterId());
            tag.m_128359_("name", request.requesterName());
            tag.m_128356_("expires", request.expiresAtMillis());
            savedPending.add(tag);
        });
        root.m_128365_("pending", savedPending);
        return root;
    }

    /**
     * The bond is checked for reciprocity before it is returned. A one-sided entry is removed and
     * null is returned.
     */
    public Bond partnerOf(UUID playerId) {
        validateBond(playerId);
        return bonds.get(playerId);
    }

    public void propose(UUID requester, String requesterName, UUID receiver) {
        pruneExpired();
        // The expiry is the current time plus 60000 ms. With a clock value of 1000, the request
        // expires at 61000.
        pending.put(receiver, new Pending(requester, requesterName, System.currentTimeMillis() + REQUEST_LIFETIME_MILLIS));
        m_77762_();
    }

    public Pending pendingFor(UUID receiver) {
        pruneExpired();
        return pending.get(receiver);
    }

    /**
     * The method fails without changes if there is no live request from this requester, or if
     * either player is already bonded.
     */
    public boolean accept(UUID receiver, UUID requester, String receiverName, String requesterName) {
        Pending request = pendingFor(receiver);
        if (request == null || !request.requesterId().equals(requester) || bonds.containsKey(receiver)
                || bonds.containsKey(requester))
            return false;
        pending.remove(receiver);
        // Both entries start with Long.MIN_VALUE as their last swap, which no real game time
        // equals, so the first reserveSwap is allowed.
        bonds.put(receiver, new Bond(requester, requesterName, Long.MIN_VALUE));
        bonds.put(requester, new Bond(receiver, receiverName, Long.MIN_VALUE));
        m_77762_();
        return true;
    }

    /**
     * Any pending request addressed to this player is also removed. The partner's entry is removed
     * only if it points back to this player.
     */
    public UUID end(UUID playerId) {
        Bond removed = bonds.remove(playerId);
        pending.remove(playerId);
        if (removed == null) {
            // The data is flagged for saving even when there was no bond, because the pending
            // entry may have been removed.
            m_77762_();
            return null;
        }
        Bond reciprocal = bonds.get(removed.partnerId());
        if (reciprocal != null && reciprocal.partnerId().equals(playerId))
            bonds.remove(removed.partnerId());
        m_77762_();
        return removed.partnerId();
    }

    /** Reserves one shared swap per game tick for the complete vow pair. */
    public boolean reserveSwap(UUID playerId, long gameTime) {
        Bond own = partnerOf(playerId);
        // For example, at game time 500 both entries are stamped 500. A call from either partner
        // at 500 then returns false, and a call at 501 succeeds.
        if (own == null || own.lastSwapTick() == gameTime)
            return false;
        bonds.put(playerId, new Bond(own.partnerId(), own.partnerName(), gameTime));
        Bond other = bonds.get(own.partnerId());
        if (other != null)
            bonds.put(own.partnerId(), new Bond(other.partnerId(), other.partnerName(), gameTime));
        m_77762_();
        return true;
    }

    public void pruneExpired() {
        long now = System.currentTimeMillis();
        // A request whose expiry equals the current time counts as expired.
        boolean changed = pending.entrySet().removeIf(entry -> entry.getValue().expiresAtMillis() <= now);
        if (changed)
            m_77762_();
    }

    /**
     * Only the owner's own entry is removed here; the partner's entry, if any, is left for its own
     * check.
     */
    private void validateBond(UUID owner) {
        Bond bond = bonds.get(owner);
        if (bond == null)
            return;
        Bond reciprocal = bonds.get(bond.partnerId());
        if (reciprocal == null || !owner.equals(reciprocal.partnerId())) {
            bonds.remove(owner);
            m_77762_();
        }
    }

    /**
     * iterator.remove lets entries be removed during the loop. Removals also affect later checks
     * in the same pass: with A→B, B→C and C→B, only A is removed, and B and C stay paired.
     */
    private void validateBonds() {
        for (Iterator<UUID> iterator = bonds.keySet().iterator(); iterator.hasNext();) {
            UUID owner = iterator.next();
            Bond bond = bonds.get(owner);
            Bond reciprocal = bond == null ? null : bonds.get(bond.partnerId());
            if (bond == null || owner.equals(bond.partnerId()) || reciprocal == null
                    || !owner.equals(reciprocal.partnerId())) {
                iterator.remove();
                m_77762_();
            }
        }
    }

    /**
     * lastSwapTick holds the game time of the last reserved swap, or Long.MIN_VALUE for a new
     * bond.
     */
    public record Bond(UUID partnerId, String partnerName, long lastSwapTick) {
    }

    /**
     * expiresAtMillis is a wall-clock time compared against System.currentTimeMillis.
     */
    public record Pending(UUID requesterId, String requesterName, long expiresAtMillis) {
    }
}
