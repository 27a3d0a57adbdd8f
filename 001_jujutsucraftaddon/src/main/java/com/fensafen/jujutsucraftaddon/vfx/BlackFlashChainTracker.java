/*
 * Keeps one tick-and-level record per attacker UUID; next continues or restarts that attacker's
 * chain, stores the result, and prunes stale records once more than 256 are held.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Per-attacker counter for consecutive impacts inside the five-second gap. */
public final class BlackFlashChainTracker {
    private static final int MAX_TRACKED_ATTACKERS = 256;
    private final Map<UUID, ChainState> chains = new HashMap<>();

    /** Returns the one-based impact number in a chain using the supplied tick. */
    public int next(UUID attacker, long tick) {
        ChainState previous = this.chains.get(attacker);
        // Level 3 at tick 1000 becomes 4 at tick 1080, but restarts at 1 at tick 1101 or at any
        // earlier tick; level 9 stays 9.
        int level = previous != null && tick >= previous.tick
            && tick - previous.tick <= BlackFlashMath.CHAIN_WINDOW_TICKS
            ? Math.min(BlackFlashMath.MAX_CHAIN_COUNT, previous.level + 1)
            : 1;
        this.chains.put(attacker, new ChainState(tick, level));
        if (this.chains.size() > MAX_TRACKED_ATTACKERS) {
            // Only records more than 100 ticks older than the current tick are removed; records
            // stamped later than it stay.
            this.chains.entrySet().removeIf(entry -> tick >= entry.getValue().tick
                && tick - entry.getValue().tick > BlackFlashMath.CHAIN_WINDOW_TICKS);
        }
        return level;
    }

    private record ChainState(long tick, int level) {}
}
