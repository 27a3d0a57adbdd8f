/*
 * Carries a config map from server to client as one JSON string; on the client it parses that
 * string, replaces the cached config with the result and opens the config screen.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** 
 * Server -> Client: sync configuration and open GUI simultaneously.
 */
public class ServerConfigSyncMessage {

    private static final Gson GSON = new Gson();

    /**
     * The map is serialized once in the public constructor, so encode only has to write the
     * string.
     */
    private final String jsonData;

    public ServerConfigSyncMessage(Map<String, Object> configData) {
        this.jsonData = GSON.toJson(configData);
    }

    /**
     * Used by decode, which already holds the JSON string and must not serialize it again.
     */
    private ServerConfigSyncMessage(String jsonData) {
        this.jsonData = jsonData;
    }

    // ── Encode ─────────────────────────────────────────────────────────
    public static void encode(ServerConfigSyncMessage msg, FriendlyByteBuf buf) {
        // The string is capped at 256 * 1024 = 262144 characters; decode reads with the same cap,
        // so the two limits must stay equal.
        buf.m_130072_(msg.jsonData, 256 * 1024);
    }

    // ── Decode ────────────────────────────────────────────────────────────
    public static ServerConfigSyncMessage decode(FriendlyByteBuf buf) {
        return new ServerConfigSyncMessage(buf.m_130136_(256 * 1024));
    }

    // ── Handle ────────────────────────────────────────────────────────────
    public static void handle(ServerConfigSyncMessage msg,
                               Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Parse JSON received from server
            Type type = new TypeToken<Map<String, Object>>(){}.getType();
            // Gson reads every JSON number into a Map<String, Object> as a Double, so integer
            // settings come back as Doubles in the cache.
            Map<String, Object> data = GSON.fromJson(msg.jsonData, type);
            // A null result, for example when the JSON text is "null", leaves the cache unchanged
            // and opens no screen.
            if (data == null) return;

            // update client cache
            ServerConfigClientCache.setConfigData(data);

            // Open the server config screen
            ServerConfigClientCache.openScreen();
        });
        ctx.get().setPacketHandled(true);
    }
}
