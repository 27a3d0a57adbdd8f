/*
 * Holds the one clan this client belongs to, as the server last sent it. Null means no clan, which
 * isInClan reports and clear restores.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.clan.ClanData;

import javax.annotation.Nullable;

/**
 * İstemci tarafı clan cache'i.
 */
public class ClanClientCache {

    private static ClanData currentClan = null;

    @Nullable
    public static ClanData getCurrentClan() { return currentClan; }

    public static void setCurrentClan(@Nullable ClanData clan) { currentClan = clan; }

    public static boolean isInClan() { return currentClan != null; }

    public static void clear() { currentClan = null; }
}
