/*
 * Holds the full clan list shown to admins, filled by ClanAdminSyncPacket. A null list is stored
 * as empty, and getClanById scans the list in order, returning null when no clan id matches.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.clan.ClanData;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class ClanAdminClientCache {
    private static List<ClanData> allClans = Collections.emptyList();

    public static List<ClanData> getAllClans() { return allClans; }

    public static void setAllClans(List<ClanData> clans) {
        allClans = clans != null ? clans : Collections.emptyList();
    }

    @Nullable
    public static ClanData getClanById(String clanId) {
        for (ClanData c : allClans) {
            if (c.getClanId().equals(clanId)) return c;
        }
        return null;
    }

    public static void clear() { allClans = Collections.emptyList(); }
}
