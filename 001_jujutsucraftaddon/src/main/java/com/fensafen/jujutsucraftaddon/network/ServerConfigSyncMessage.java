package com.fensafen.jujutsucraftaddon.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet: Server → Client
 * Sends the server config (as JSON string) to the client so the GUI shows current values.
 *
 * Payload size: capped at {@value #MAX_BYTES} bytes on both encode and decode so both sides
 * use the same limit.
 */
public class ServerConfigSyncMessage {

    /**
     * One shared Gson instance serves every encode and handle call of this class.
     */
    private static final Gson GSON = new Gson();
    /** Cap on the JSON payload; encode and decode use the same limit. */
    private static final int MAX_BYTES = 256 * 1024;
    /**
     * Stays null only if Gson returns null for the map, which the handler then reports through its
     * null-or-empty warning.
     */
    private final String jsonData;
    /** If true, open the event menu; if false, the full server settings GUI. */
    private final boolean eventMenu;

    /**
     * Defaults to the full server settings GUI rather than the event menu.
     */
    public ServerConfigSyncMessage(Map<String, Object> configData) {
        this(configData, false);
    }

    public ServerConfigSyncMessage(Map<String, Object> configData, boolean eventMenu) {
        this.jsonData = GSON.toJson(configData);
        this.eventMenu = eventMenu;
    }

    private ServerConfigSyncMessage(String jsonData, boolean eventMenu) {
        this.jsonData = jsonData;
        this.eventMenu = eventMenu;
    }

    /**
     * Write order (string, then boolean) must match the read order in decode.
     */
    public static void encode(ServerConfigSyncMessage msg, FriendlyByteBuf buf) {
        // Same maximum length on both ends.
        buf.m_130072_(msg.jsonData, MAX_BYTES);
        buf.writeBoolean(msg.eventMenu);
    }

    /**
     * Reads the JSON string first, then the flag. Both the argument order and the 256 KiB
     * (262,144) cap must match encode.
     */
    public static ServerConfigSyncMessage decode(FriendlyByteBuf buf) {
        return new ServerConfigSyncMessage(buf.m_130136_(MAX_BYTES), buf.readBoolean());
    }

    public static void handle(ServerConfigSyncMessage msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            // This packet is server→client only; an inbound copy on the server must not
            // touch the client-side cache or screens.
            if (context.getDirection().getReceptionSide().isServer()) {
                JujutsucraftaddonMod.LOGGER.warn("[JJKUR] Ignoring ServerConfigSyncMessage received on server side (this packet is server→client only).");
                return;
            }
            // Log any failure explicitly so the reason the menu didn't open is visible.
            try {
                // Gson gives null for empty input, so an empty payload ends at the null check
                // below, not in the catch.
                Type type = new TypeToken<Map<String, Object>>(){}.getType();
                Map<String, Object> data = GSON.fromJson(msg.jsonData, type);
                if (data == null) {
                    JujutsucraftaddonMod.LOGGER.warn("[JJKUR] ServerConfigSyncMessage: received null/empty JSON — menu won't open. Length: {}", msg.jsonData == null ? -1 : msg.jsonData.length());
                    return;
                }
                // The cache is filled before a screen opens, so the screen reads the values that
                // just arrived.
                ServerConfigClientCache.setConfigData(data);
                if (msg.eventMenu) ServerConfigClientCache.openEventScreen(); else ServerConfigClientCache.openScreen();
            } catch (Throwable t) {
                JujutsucraftaddonMod.LOGGER.error("[JJKUR] ServerConfigSyncMessage failed to open the server-change menu:", t);
            }
        });
        // Marked handled even when the queued work is skipped or fails.
        context.setPacketHandled(true);
    }
}
