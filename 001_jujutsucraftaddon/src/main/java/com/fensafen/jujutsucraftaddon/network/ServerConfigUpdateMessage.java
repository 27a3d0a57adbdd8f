/*
 * Runs on the server when a client sends edited settings. After a permission level 2 check on the
 * sender, it parses the JSON map and checks each key against ServerConfigRegistry. It converts and
 * clamps each value to that key's type and range, and sets the ones that pass. Then it saves the
 * registry, pushes only the accepted keys to game rules, refreshes the client mirrors, and reports
 * the result to the sender, the log and the audit log.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.util.JjkuAuditLog;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet: Client → Server (OP only)
 * Sends updated config values from the GUI to be saved + applied as GameRules.
 */
public class ServerConfigUpdateMessage {

    private static final Gson GSON = new Gson();
    private final String jsonData;

    public ServerConfigUpdateMessage(Map<String, Object> changedValues) {
        this.jsonData = GSON.toJson(changedValues);
    }

    private ServerConfigUpdateMessage(String jsonData) {
        this.jsonData = jsonData;
    }

    public static void encode(ServerConfigUpdateMessage msg, FriendlyByteBuf buf) {
        // Must stay equal to the limit passed in decode, or strings the client encodes could be
        // refused on read.
        buf.m_130072_(msg.jsonData, 256 * 1024);
    }

    public static ServerConfigUpdateMessage decode(FriendlyByteBuf buf) {
        return new ServerConfigUpdateMessage(buf.m_130136_(256 * 1024));
    }

    public static void handle(ServerConfigUpdateMessage msg, Supplier<NetworkEvent.Context> ctx) {
        // getSender is null when no server-side player sent this packet, so nothing is applied in
        // that case.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // Double-check OP at handler level
            if (!player.m_20310_(2)) {
                player.m_213846_(net.minecraft.network.chat.Component.m_237113_("§c[JJKUR] You don't have permission to change server config!"));
                JujutsucraftaddonMod.LOGGER.warn("[JJKUR] Non-OP player {} attempted to modify server config!", player.m_7755_().getString());
                return;
            }

            try {
                Type type = new TypeToken<Map<String, Object>>(){}.getType();
                Map<String, Object> changes = GSON.fromJson(msg.jsonData, type);
                // Gson yields null for a JSON null payload; both that and an empty map return
                // before anything is saved or any message is sent.
                if (changes == null || changes.isEmpty()) return;

                // Called before the loop, so each set below lands on top of whatever this loads.
                ServerConfigRegistry.syncFromGameRules();

                int applied = 0;
                Set<String> appliedKeys = new HashSet<>();
                for (Map.Entry<String, Object> entry : changes.entrySet()) {
                    String key = entry.getKey();
                    Object rawValue = entry.getValue();

                    ServerConfigRegistry.ConfigEntry def = ServerConfigRegistry.getEntry(key);
                    // Keys unknown to the registry are skipped silently; they still count toward
                    // the audit summary below.
                    if (def == null) continue;

                    // SAFE MODE: Validate value range
                    Object safeValue = validateAndConvert(def, rawValue);
                    // A null result means the value was rejected; that key is neither set, counted
                    // nor passed to applyToGameRules.
                    if (safeValue != null) {
                        ServerConfigRegistry.set(key, safeValue);
                        appliedKeys.add(key);
                        applied++;
                    }
                }

                // Runs even when applied is 0, for example when every key was unknown or invalid.
                ServerConfigRegistry.save();
                ServerConfigRegistry.applyToGameRules(appliedKeys);
                // Push the saved values to the connected clients' mirrors so they see the
                // changes without rejoining.
                JujutsucraftaddonModVariables.WorldVariables.refreshAllMirrors(player.f_8924_);

                player.m_213846_(net.minecraft.network.chat.Component.m_237113_("§a[JJKUR] Server config updated! " + applied + " value(s) changed."));
                JujutsucraftaddonMod.LOGGER.info("[JJKUR] {} updated {} config values", player.m_7755_().getString(), applied);
                // Audit: capture the changed keys (truncated).
                StringBuilder changeSummary = new StringBuilder();
                int count = 0;
                // Lists the first five incoming keys and then a remainder. With seven keys the
                // sixth pass sees count 5 and appends " +2 more", giving "a, b, c, d, e +2 more".
                for (String k : changes.keySet()) {
                    if (count++ >= 5) { changeSummary.append(" +").append(changes.size() - 5).append(" more"); break; }
                    if (count > 1) changeSummary.append(", ");
                    changeSummary.append(k);
                }
                JjkuAuditLog.log(JjkuAuditLog.Category.CONFIG, player,
                        "CONFIG_UPDATE", applied + " changed: " + changeSummary);

            } catch (Exception e) {
                player.m_213846_(net.minecraft.network.chat.Component.m_237113_("§c[JJKUR] Failed to update config: " + e.getMessage()));
                JujutsucraftaddonMod.LOGGER.error("[JJKUR] Config update failed", e);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Returns the value in the entry's declared type, clamped to [min, max] for numbers, or null
     * when the type is unhandled or conversion throws. A JSON null value makes toString throw, so
     * it comes back null. Example: INT with min 0 and max 10 and raw 15.7 gives intValue 15, then
     * min(10, 15) = 10 and max(0, 10) = 10.
     */
    private static Object validateAndConvert(ServerConfigRegistry.ConfigEntry def, Object rawValue) {
        try {
            switch (def.type) {
                case BOOL:
                    if (rawValue instanceof Boolean) return rawValue;
                    // parseBoolean turns any string other than "true" (ignoring case) into false
                    // instead of rejecting it.
                    return Boolean.parseBoolean(rawValue.toString());
                case INT: {
                    int val = rawValue instanceof Number ? ((Number) rawValue).intValue() : Integer.parseInt(rawValue.toString());
                    // Clamp to defined range
                    return Math.max((int) def.min, Math.min((int) def.max, val));
                }
                case DOUBLE: {
                    double val = rawValue instanceof Number ? ((Number) rawValue).doubleValue() : Double.parseDouble(rawValue.toString());
                    return Math.max(def.min, Math.min(def.max, val));
                }
                case STRING:
                    // Strings get no range or length check here.
                    return rawValue instanceof String ? rawValue : rawValue.toString();
                default:
                    return null;
            }
        } catch (Exception e) {
            return null; // SAFE: skip invalid values
        }
    }
}
