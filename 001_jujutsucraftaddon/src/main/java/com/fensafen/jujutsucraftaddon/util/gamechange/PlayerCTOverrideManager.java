/*
 * Keeps per-player technique overrides for CT1 and CT2 in two concurrent maps keyed by player
 * UUID, and persists both maps as one JSON file in a serverconfig folder. onServerStart must run
 * first, because it stores the server reference that locating the file depends on; before it or
 * after onServerStop, save and load do nothing. Every setter and clear rewrites the whole file at
 * once. At the end of each server player tick, stored values are copied into the player-variables
 * capability when they differ. Login grants advancements for the effective technique.
 */
package com.fensafen.jujutsucraftaddon.util.gamechange;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fensafen.jujutsucraftaddon.util.CtRerollHelper;
import com.fensafen.jujutsucraftaddon.util.CtStarterItems;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side persistent storage for per-player CT overrides.
 *
 * Re-applies CT1 and CT2 every player tick so that other changes to
 * PlayerCurseTechnique / PlayerCurseTechnique2 don't stick.
 */
@Mod.EventBusSubscriber
public class PlayerCTOverrideManager {
    private static final Logger LOG = LoggerFactory.getLogger("JJKUR-CTOverride");
    private static final String CONFIG_FILE = "jjku_ct_overrides.json";

    /**
     * An absent key means no override. The setters store only non-negative ids, but load accepts
     * whatever integers the file holds.
     */
    private static final Map<UUID, Integer> CT1_OVERRIDE = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> CT2_OVERRIDE = new ConcurrentHashMap<>();

    /**
     * Null outside the server's lifetime, so getConfigFile returns null and persistence is
     * silently skipped.
     */
    private static MinecraftServer serverRef = null;

    public static void onServerStart(MinecraftServer server) {
        serverRef = server;
        load();
    }

    public static void onServerStop() {
        // Saving must happen before the reference is cleared; in the reverse order save would find
        // no file and write nothing.
        save();
        serverRef = null;
    }

    // ── Query ──

    /** Returns the CT1 override, or -1 if none. */
    public static int getCt1Override(UUID id) {
        Integer v = CT1_OVERRIDE.get(id);
        // -1 is the "none" sentinel, so a stored 0 is still a real override and is returned as 0.
        return v != null ? v : -1;
    }

    /** Returns the CT2 override, or -1 if none. */
    public static int getCt2Override(UUID id) {
        Integer v = CT2_OVERRIDE.get(id);
        return v != null ? v : -1;
    }

    // ── Mutations ──

    /** Sets the CT1 override (a negative id removes it) and persists. */
    public static void setCt1Override(UUID id, int ctId) {
        // Any negative id removes the entry, while 0 is stored as a valid override.
        if (ctId < 0) {
            CT1_OVERRIDE.remove(id);
        } else {
            CT1_OVERRIDE.put(id, ctId);
        }
        // The save runs synchronously on the caller's thread after every single mutation.
        save();
    }

    /** Sets the CT2 override (a negative id removes it) and persists. */
    public static void setCt2Override(UUID id, int ctId) {
        if (ctId < 0) {
            CT2_OVERRIDE.remove(id);
        } else {
            CT2_OVERRIDE.put(id, ctId);
        }
        save();
    }

    /** Clears ALL overrides for a player. */
    public static void clearAll(UUID id) {
        CT1_OVERRIDE.remove(id);
        CT2_OVERRIDE.remove(id);
        save();
    }

    /** Total number of CT1 and CT2 overrides. */
    public static int getOverrideCount() {
        return CT1_OVERRIDE.size() + CT2_OVERRIDE.size();
    }

    // ── Enforcement ──

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // The tick event fires in both the START and END phases; only END is used, so the override
        // is applied once per tick, after the player's update.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        // Cheap early exit for every player while no overrides exist at all.
        if (CT1_OVERRIDE.isEmpty() && CT2_OVERRIDE.isEmpty()) return;

        UUID id = sp.m_20148_();
        Integer ct1 = CT1_OVERRIDE.get(id);
        Integer ct2 = CT2_OVERRIDE.get(id);
        if (ct1 == null && ct2 == null) return;

        sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
          .ifPresent(cap -> {
              boolean changed = false;
              boolean ct1Changed = false;
              // The previous CT1 is captured before it is overwritten, so applyCtSwitchCe can see
              // which technique was left.
              double oldCt1 = cap.PlayerCurseTechnique;
              // Capability fields are doubles, so a tolerance is used. For example, a stored 12.0
              // against override 12 differs by 0 and nothing is written, while 7.0 is replaced by
              // 12.
              if (ct1 != null && Math.abs(cap.PlayerCurseTechnique - ct1) > 1e-4) {
                  cap.PlayerCurseTechnique = ct1;
                  changed = true;
                  ct1Changed = true;
              }
              if (ct2 != null && Math.abs(cap.PlayerCurseTechnique2 - ct2) > 1e-4) {
                  cap.PlayerCurseTechnique2 = ct2;
                  changed = true;
              }
              if (changed) {
                  // One sync sends both fields to the client when either of them changed.
                  cap.syncPlayerVariables(sp);
              }
              // Only a CT1 change triggers the reset, the CE adjustment and the advancement grant;
              // a CT2 change is only synced. These run again on every tick in which other code has
              // moved CT1 away from the override.
              if (ct1Changed) {
                  // CT1 switched: reset awakening state, adjust CE for the switch
                  // from the old technique and grant the new technique's advancements.
                  CtRerollHelper.resetAwakeningState(sp);
                  CtRerollHelper.applyCtSwitchCe(sp, oldCt1);
                  CtStarterItems.grantSelectAdvancements(sp, ct1, true);
              }
          });
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Advancements follow the effective technique, preferring a CT1 override.
        Integer override = CT1_OVERRIDE.get(sp.m_20148_());
        // Falls back to 0 when the player has no capability.
        double ct1 = override != null ? override : sp.getCapability(
                JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(given -> given.PlayerCurseTechnique)
                .orElse(0D);
        CtStarterItems.grantOwnTechniqueAdvancements(sp, ct1);
    }

    // ── Persistence (JSON) ──

    private static File getConfigFile() {
        if (serverRef == null) return null;
        // The serverconfig folder is resolved under the path the server returns for this level
        // resource. It is created if missing, and the result of mkdirs is not checked.
        File serverConfig = serverRef.m_129843_(LevelResource.f_78182_)
                .resolve("serverconfig").toFile();
        if (!serverConfig.exists()) serverConfig.mkdirs();
        return new File(serverConfig, CONFIG_FILE);
    }

    public static void save() {
        File f = getConfigFile();
        if (f == null) return;
        // The writer replaces the file's contents. Any exception during writing is logged, not
        // rethrown.
        try (FileWriter w = new FileWriter(f)) {
            JsonObject root = new JsonObject();
            JsonObject ct1 = new JsonObject();
            // The layout is {"ct1": {uuid: id}, "ct2": {uuid: id}}, with the UUID in its string
            // form as the key.
            for (var e : CT1_OVERRIDE.entrySet()) {
                ct1.addProperty(e.getKey().toString(), e.getValue());
            }
            JsonObject ct2 = new JsonObject();
            for (var e : CT2_OVERRIDE.entrySet()) {
                ct2.addProperty(e.getKey().toString(), e.getValue());
            }
            root.add("ct1", ct1);
            root.add("ct2", ct2);
            new GsonBuilder().setPrettyPrinting().create().toJson(root, w);
        } catch (Exception e) {
            LOG.error("Failed to save jjku_ct_overrides.json", e);
        }
    }

    public static void load() {
        File f = getConfigFile();
        if (f == null || !f.exists()) return;
        try (FileReader r = new FileReader(f)) {
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
            // The maps are cleared only after the file has parsed as a JSON object, so malformed
            // JSON leaves the current in-memory overrides in place.
            CT1_OVERRIDE.clear();
            CT2_OVERRIDE.clear();
            if (root.has("ct1")) {
                JsonObject ct1 = root.getAsJsonObject("ct1");
                for (String key : ct1.keySet()) {
                    // The per-entry catch skips only an entry with an invalid UUID or a
                    // non-integer value; the other entries still load.
                    try {
                        CT1_OVERRIDE.put(UUID.fromString(key), ct1.get(key).getAsInt());
                    } catch (Exception ignored) {}
                }
            }
            if (root.has("ct2")) {
                JsonObject ct2 = root.getAsJsonObject("ct2");
                for (String key : ct2.keySet()) {
                    try {
                        CT2_OVERRIDE.put(UUID.fromString(key), ct2.get(key).getAsInt());
                    } catch (Exception ignored) {}
                }
            }
            LOG.info("Loaded jjku_ct_overrides.json: {} CT1, {} CT2 overrides",
                    CT1_OVERRIDE.size(), CT2_OVERRIDE.size());
        } catch (Exception e) {
            LOG.error("Failed to load jjku_ct_overrides.json", e);
        }
    }

    /** Reloads from disk. */
    public static void reload() {
        // A missing file returns before the clear, so reload keeps the overrides already in
        // memory.
        load();
    }

    /** Returns a snapshot of all CT1 overrides for listing. */
    public static Map<UUID, Integer> snapshotCt1() {
        // Returns a copy, so callers can iterate it while the live map changes, and edits to the
        // copy don't reach the overrides.
        return new HashMap<>(CT1_OVERRIDE);
    }

    /** Returns a snapshot of all CT2 overrides for listing. */
    public static Map<UUID, Integer> snapshotCt2() {
        return new HashMap<>(CT2_OVERRIDE);
    }
}
