package com.fensafen.jujutsucraftaddon.network;

import java.util.Map;
import java.util.UUID;

/** Client-side cache of player → banner pattern from {@link ClanEmblemSyncPacket}. */
public class ClanEmblemClientCache {

    /**
     * Replaced whole by setAll and never null, so readers never see a partial update.
     */
    private static volatile Map<UUID, String> EMBLEMS = Map.of();

    public static void setAll(Map<UUID, String> m) {
        EMBLEMS = m != null ? m : Map.of();
    }

    public static String getEmblem(UUID id) {
        return id == null ? null : EMBLEMS.get(id);
    }
}
