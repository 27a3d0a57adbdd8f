/*
 * Carries changed config values from client to server as JSON; the server checks the sender's
 * permission level, parses the map and validates each key against the registry. Accepted values
 * are then saved and applied to game rules. Each value is type-converted and clamped to the key's
 * range before it is stored, unknown or malformed entries are skipped, and the sender gets a count
 * of the values that were accepted.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → Server: send modified values to server config.
 * Server will check that the player is an OP before saving.
 */
public class ServerConfigUpdateMessage {

    private static final Gson GSON = new Gson();

    private final String jsonData;

    /**
     * Serializes on the client; the private constructor below is used when decoding the
     * already-built string.
     */
    public ServerConfigUpdateMessage(Map<String, Object> changedValues) {
        this.jsonData = GSON.toJson(changedValues);
    }

    private ServerConfigUpdateMessage(String jsonData) {
        this.jsonData = jsonData;
    }

    public static void encode(ServerConfigUpdateMessage msg, FriendlyByteBuf buf) {
        // Same 262144-character cap on write and read; a longer JSON string fails to encode.
        buf.m_130072_(msg.jsonData, 256 * 1024);
    }

    public static ServerConfigUpdateMessage decode(FriendlyByteBuf buf) {
        return new ServerConfigUpdateMessage(buf.m_130136_(256 * 1024));
    }

    /**
     * Order on the server thread: permission check, parse, validate and set each entry, then save,
     * apply game rules and report.
     */
    public static void handle(ServerConfigUpdateMessage msg,
                               Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // ── Strict permission check ────────────────────────────────
            if (!player.m_20310_(2)) {
                // Not OP - reject and log warning
                player.m_213846_(
                    Component.m_237113_("§c[JJKUR] You don't have permission to change server config!")
                );
                JujutsucraftaddonMod.LOGGER.warn(
                    "[JJKUR] Non-OP player {} attempted to modify server config!",
                    player.m_7755_().getString()
                );
                return;
            }

            // The try wraps parsing, saving and game-rule application, so a failure in any of them
            // is shown to the player with the exception message and logged.
            try {
                // ── Parse changes from client ─────────────────────────────
                Type type = new TypeToken<Map<String, Object>>(){}.getType();
                Map<String, Object> changes = GSON.fromJson(msg.jsonData, type);
                // An empty or null map returns silently, with no save and no feedback.
                if (changes == null || changes.isEmpty()) return;

                // ── Validate and update registry ───────────────────────────
                int applied = 0;
                // Entries are set one at a time, so valid keys are still stored when others in the
                // same message are rejected.
                for (Map.Entry<String, Object> entry : changes.entrySet()) {
                    String key   = entry.getKey();
                    Object rawValue = entry.getValue();

                    // Is this key registered?
                    ServerConfigRegistry.ConfigEntry def =
                            ServerConfigRegistry.getEntry(key);
                    if (def == null) continue;   // unknown key - ignore

                    // Validate value range
                    Object safeValue = validateAndConvert(def, rawValue);
                    if (safeValue == null) continue;  // invalid value

                    // Apply to registry
                    ServerConfigRegistry.set(key, safeValue);
                    // Counts only accepted entries; if every key is unknown, the registry is still
                    // saved and the player sees "0 value(s) changed".
                    applied++;
                }

                // ── Save and apply ──────────────────────────────────────
                ServerConfigRegistry.save();
                // Game rules are applied after the save, from the registry values that were just
                // set.
                ServerConfigRegistry.applyToGameRules();

                // ── Feedback to player ───────────────────────────────────
                player.m_213846_(
                    Component.m_237113_("§a[JJKUR] Server config updated! " + applied + " value(s) changed.")
                );
                JujutsucraftaddonMod.LOGGER.info(
                    "[JJKUR] {} updated {} config values",
                    player.m_7755_().getString(), applied
                );

            } catch (Exception e) {
                player.m_213846_(
                    Component.m_237113_("§c[JJKUR] Failed to update config: " + e.getMessage())
                );
                JujutsucraftaddonMod.LOGGER.error("[JJKUR] Config update failed", e);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    // ── Validate and convert to correct type ───────────────────────────────
    private static Object validateAndConvert(ServerConfigRegistry.ConfigEntry def, Object rawValue) {
        try {
            return switch (def.type) {
                case BOOL   -> rawValue instanceof Boolean b ? b : Boolean.parseBoolean(rawValue.toString());
                case INT    -> {
                    int val = rawValue instanceof Number n ? n.intValue() : Integer.parseInt(rawValue.toString());
                    yield Math.max((int) def.min, Math.min((int) def.max, val));
                }
                case DOUBLE -> {
                    double val = rawValue instanceof Number n ? n.doubleValue() : Double.parseDouble(rawValue.toString());
                    yield Math.max(def.min, Math.min(def.max, val));
                }
                default -> null;
            };
        } catch (Exception e) {
            return null;  // invalid format
        }
    }
}
