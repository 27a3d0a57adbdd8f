package com.fensafen.jujutsucraftaddon.dungeon;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.gui.DungeonLootScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Client-side mirror of the server's dungeon-loot config.
 */
public final class DungeonLootClientCache {
    private DungeonLootClientCache() {}

    /**
     * Only the synchronized methods below may touch this map. The LinkedHashMap keeps the server's
     * boss order.
     */
    private static Map<String, List<DungeonLootConfig.Entry>> data = new LinkedHashMap<>();

    /** Atomically replaces the entire cache with a snapshot from the server. */
    public static synchronized void setData(Map<String, List<DungeonLootConfig.Entry>> snapshot) {
        // A fresh map means bosses missing from the snapshot lose their override. The lists are
        // copied so later changes to the snapshot stay out of the cache.
        data = new LinkedHashMap<>();
        for (Map.Entry<String, List<DungeonLootConfig.Entry>> e : snapshot.entrySet()) {
            data.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
    }

    /** Returns the current overrides for a boss (empty list if none). */
    public static synchronized List<DungeonLootConfig.Entry> getDrops(String bossKey) {
        List<DungeonLootConfig.Entry> list = data.get(bossKey);
        // This is a read-only view of the stored list. setDropsLocal puts in a new list instead of
        // changing this one.
        return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
    }

    /** True if this boss has an override (even with an empty list). */
    public static synchronized boolean hasOverride(String bossKey) {
        // An empty list still counts here, because an empty override means "drop nothing".
        return data.containsKey(bossKey);
    }

    /** Sets a local override for a boss. */
    public static synchronized void setDropsLocal(String bossKey, List<DungeonLootConfig.Entry> entries) {
        data.put(bossKey, new ArrayList<>(entries));
    }

    public static synchronized void clearLocal(String bossKey) {
        data.remove(bossKey);
    }

    /**
     * Opens the Dungeon Loot menu on the client's main thread. Failures are logged
     * instead of propagating to the caller.
     */
    public static void openScreen() {
        try {
            Minecraft mc = Minecraft.m_91087_();
            // With no player there is nothing to show the screen in, so return quietly.
            if (mc == null || mc.f_91074_ == null) return;
            // The screen is built and shown on the client's main thread, not on the caller's
            // thread.
            mc.execute(() -> {
                try {
                    mc.m_91152_(new DungeonLootScreen());
                } catch (Throwable inner) {
                    JujutsucraftaddonMod.LOGGER.error(
                            "[JJKUR] DungeonLootScreen constructor failed:", inner);
                    // Checked again because the player may be gone by the time the task runs.
                    if (mc.f_91074_ != null) {
                        mc.f_91074_.m_5661_(Component.m_237113_(
                                "§c[JJKUR] Dungeon loot menu couldn't open — see log."), false);
                    }
                }
            });
        } catch (Throwable outer) {
            JujutsucraftaddonMod.LOGGER.error(
                    "[JJKUR] DungeonLootClientCache.openScreen outer failure:", outer);
        }
    }
}
