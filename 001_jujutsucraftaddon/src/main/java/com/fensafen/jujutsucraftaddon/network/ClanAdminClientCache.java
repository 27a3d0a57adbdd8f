/*
 * Holds the last clan list received from the server, so client code can read it. setAllClans swaps
 * the whole list reference and turns null into an empty list. getClanById does a linear search,
 * and clear resets the list to empty.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.clan.ClanData;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Client-side holder für die Admin-Sync-Daten.
 * Gefüllt von ClanAdminSyncPacket.
 */
public class ClanAdminClientCache {

    /**
     * Marked volatile so a list swapped in by one thread is seen by readers on another without
     * extra locking.
     */
    private static volatile List<ClanData> allClans = Collections.emptyList();

    public static List<ClanData> getAllClans() {
        return allClans;
    }

    public static void setAllClans(List<ClanData> clans) {
        allClans = clans != null ? clans : Collections.emptyList();
    }

    @Nullable
    public static ClanData getClanById(String clanId) {
        // Returns the first clan whose ID equals the argument, or null when none matches or the
        // list is empty.
        for (ClanData c : allClans) {
            if (c.getClanId().equals(clanId)) return c;
        }
        return null;
    }

    public static void clear() {
        allClans = Collections.emptyList();
    }
}
