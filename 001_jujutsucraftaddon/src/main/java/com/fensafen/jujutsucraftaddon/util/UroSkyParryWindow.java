/*
 * Tracks one parry window that ends at a fixed tick and calls its end callback at most once,
 * whether the window is closed by a block attempt or by an explicit close.
 */
package com.fensafen.jujutsucraftaddon.util;

public final class UroSkyParryWindow {
    private final long expiresAt;
    private final Runnable onEnd;
    private boolean open = true;

    public UroSkyParryWindow(long startedAt, long duration, Runnable onEnd) {
        if (duration < 1) throw new IllegalArgumentException("Parry window must last at least one tick");
        // The end is exclusive: with startedAt 100 and duration 3, ticks 100 to 102 are open and
        // tick 103 is not.
        this.expiresAt = startedAt + duration;
        this.onEnd = onEnd;
    }

    public long expiresAt() { return expiresAt; }
    /**
     * Expiry alone neither clears the flag nor runs the callback; that happens only on the next
     * tryBlock or close.
     */
    public boolean isOpen(long now) { return open && now < expiresAt; }

    /** Returns true once at the first attack inside the interval; every outcome closes the window. */
    public boolean tryBlock(long now) {
        if (!isOpen(now)) {
            close();
            return false;
        }
        close();
        return true;
    }

    public void close() {
        if (!open) return;
        open = false;
        onEnd.run();
    }
}
