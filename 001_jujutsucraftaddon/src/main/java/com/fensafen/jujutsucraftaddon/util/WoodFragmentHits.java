package com.fensafen.jujutsucraftaddon.util;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Allows each target a single hit, during its first contact only. */
public final class WoodFragmentHits {
    private final Set<UUID> contacts = new HashSet<>();
    private UUID active;
    private boolean consumed;

    /** Starts a contact with a target that was not touched before. */
    public boolean begin(UUID target) {
        // Rejects a target that was touched before, even after its contact ended.
        if (!contacts.add(target)) return false;
        active = target;
        consumed = false;
        return true;
    }

    /**
     * True only for the active target and only until consume. After end(), nothing is allowed.
     */
    public boolean allows(UUID target) {
        return target.equals(active) && !consumed;
    }

    public boolean consume(UUID target) {
        if (!allows(target)) return false;
        consumed = true;
        return true;
    }

    public void end() {
        active = null;
    }
}
