package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.client.gui.ServerChangeScreen;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * Client-side cache stores server config data received from server.
 */
public class ServerConfigClientCache {

    /** Local copy of server config data */
    private static Map<String, Object> cachedConfig = new HashMap<>();

    /** Update cache from network packet */
    public static void setConfigData(Map<String, Object> data) {
        // Copies the incoming map, so later changes to the caller's map do not reach the cache.
        cachedConfig = new HashMap<>(data);
    }

    /** Get current cached data */
    public static Map<String, Object> getConfigData() {
        // Read-only view of the current map. A later setConfigData swaps the map, so a view taken
        // earlier keeps showing the old data.
        return Collections.unmodifiableMap(cachedConfig);
    }

    /** Get single value */
    public static Object getValue(String key) {
        return cachedConfig.get(key);
    }

    /** Set single value */
    public static void setValue(String key, Object value) {
        cachedConfig.put(key, value);
    }

    /** Called from the packet handler to open the config screen on the client */
    public static void openScreen() {
        Minecraft mc = Minecraft.m_91087_();
        // Opens only while a local player exists, and the screen is set through mc.execute.
        if (mc.f_91074_ != null) {
            mc.execute(() -> mc.m_91152_(new ServerChangeScreen()));
        }
    }
}
