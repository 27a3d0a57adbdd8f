package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.clan.ClanData;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Client-side cache for current clan data and pending invites.
 * Pending invites are filled from {@link ClanInvitesSyncPacket}.
 */
public class ClanClientCache {

    /**
     * Stored as a single reference, so a new clan object is seen whole by readers; null means "not
     * in a clan".
     */
    private static volatile ClanData currentClan = null;

    public record InviteEntry(String clanId, String clanName) {}
    /**
     * Never null: setPendingInvites and clear() substitute an empty list, so readers can iterate
     * without a check.
     */
    private static volatile List<InviteEntry> pendingInvites = Collections.emptyList();

    @Nullable
    public static ClanData getCurrentClan() {
        return currentClan;
    }

    public static void setCurrentClan(@Nullable ClanData clan) {
        currentClan = clan;
    }

    /**
     * Membership is judged only by whether a clan object is cached.
     */
    public static boolean isInClan() {
        return currentClan != null;
    }

    public static List<InviteEntry> getPendingInvites() {
        return pendingInvites;
    }

    public static void setPendingInvites(@Nullable List<InviteEntry> list) {
        pendingInvites = list != null ? list : Collections.emptyList();
    }

    /** Clears the cached clan and pending invites. */
    public static void clear() {
        currentClan = null;
        pendingInvites = Collections.emptyList();
    }
}
