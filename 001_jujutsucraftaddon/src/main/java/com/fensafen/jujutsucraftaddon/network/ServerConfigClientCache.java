package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.gui.ServerChangeScreen;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Client-side cache for server configuration data.
 *
 * Populated from the server's config snapshot and mirrored into
 * {@link ServerConfigRegistry}.
 */
public class ServerConfigClientCache {

    /** Last snapshot received from the server (may be stale). */
    private static Map<String, Object> cachedConfig = new HashMap<>();

    /** Replace the cached data. */
    public static void setConfigData(Map<String, Object> data) {
        // Copies the map, so later changes to the caller's map do not reach the cache. The mirror
        // loop still reads the passed map.
        cachedConfig = new HashMap<>(data);
        // Mirror into ServerConfigRegistry so client-side reads observe the
        // freshest value the server has transmitted. Failures per key are ignored.
        for (Map.Entry<String, Object> e : data.entrySet()) {
            // A key the registry rejects stays in the cache anyway, so the two can disagree. One
            // bad key does not stop the rest.
            try { ServerConfigRegistry.set(e.getKey(), e.getValue()); }
            catch (Throwable ignored2) {}
        }
    }

    /** Unmodifiable view of the cached data. */
    public static Map<String, Object> getConfigData() {
        // The view wraps the map current at call time. It sees setValue changes but keeps the old
        // data after setConfigData replaces the map.
        return Collections.unmodifiableMap(cachedConfig);
    }

    /** Primary accessor — returns null when the key is absent. */
    public static Object getValue(String key) {
        // A null return means the key is either absent or stored as null.
        return cachedConfig.get(key);
    }

    /** Store a locally-edited value in the cache. */
    public static void setValue(String key, Object value) {
        // Mutates the current map in place, so views handed out earlier see this value.
        cachedConfig.put(key, value);
        // Also push to the registry so reads that don't go through this
        // cache see the freshest value the client is aware of.
        try { ServerConfigRegistry.set(key, value); }
        catch (Throwable ignored) {}
    }

    /**
     * Opens the {@link ServerChangeScreen} GUI on the client.
     */
    public static void openScreen() {
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null) {
                return;
            }
            // Without a local player nothing opens and no message is shown.
            if (mc.f_91074_ == null) {
                return;  // no local player yet
            }
            // The screen is set on the client thread, so failures surface in the inner catch
            // rather than the outer one.
            mc.execute(() -> {
                try {
                    mc.m_91152_(new ServerChangeScreen());
                } catch (Throwable t) {
                    // Surface the failure instead of letting it bubble up
                    // and silently kill the click.
                    JujutsucraftaddonMod.LOGGER.error("[JJKUR] ServerChangeScreen constructor / setScreen failed:", t);
                    // Rechecked because the task runs later and the player may be gone by then.
                    if (mc.f_91074_ != null) {
                        mc.f_91074_.m_5661_(Component.m_237113_(
                            "§c[JJKUR] Server-change menu couldn't open — see log. Try again or restart the client."), false);
                    }
                }
            });
        } catch (Throwable t) {
            JujutsucraftaddonMod.LOGGER.error("[JJKUR] ServerConfigClientCache.openScreen outer failure:", t);
        }
    }

    /**
     * Opens the server config screen focused on the "Event Settings" category.
     */
    public static void openEventScreen() {
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null) return;
            if (mc.f_91074_ == null) return;
            mc.execute(() -> {
                try {
                    mc.m_91152_(new ServerChangeScreen("Event Settings"));
                } catch (Throwable t) {
                    JujutsucraftaddonMod.LOGGER.error("[JJKUR] Event config menu constructor / setScreen failed:", t);
                    if (mc.f_91074_ != null) {
                        mc.f_91074_.m_5661_(Component.m_237113_(
                            "§c[JJKUR] Event config menu couldn't open - see log. Try again or restart the client."), false);
                    }
                }
            });
        } catch (Throwable t) {
            JujutsucraftaddonMod.LOGGER.error("[JJKUR] ServerConfigClientCache.openEventScreen outer failure:", t);
        }
    }
}
