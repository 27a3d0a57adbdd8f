package com.fensafen.jujutsucraftaddon.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-world config for rebirth quest requirements.
 * Each rebirth level has an associated quest that must be completed
 * before the player can rebirth to that level.
 *
 * <p>Configs are stored per world in the active world's {@code serverconfig/}
 * folder. The previous global file is migrated automatically.</p>
 *
 * <p>Config file: {@code <world>/serverconfig/jjkur_rebirth_quests.json}</p>
 */
public final class RebirthQuestConfig {

    private RebirthQuestConfig() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("JJKUR-RebirthQuest");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String CONFIG_FILENAME = "jjkur_rebirth_quests.json";

    /**
     * Returns null when no server is running. load and save then skip file I/O.
     */
    private static Path worldConfigPath() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;
        // The file sits inside the active world's folder, so each world keeps its own quests.
        return server.m_129843_(LevelResource.f_78182_)
                .resolve("serverconfig").resolve(CONFIG_FILENAME);
    }

    private static Path legacyGlobalPath() {
        return FMLPaths.CONFIGDIR.get().resolve(CONFIG_FILENAME);
    }

    /**
     * Data class for a single quest requirement.
     */
    public static class QuestRequirement {
        /**
         * This must equal the key passed to incrementQuestProgress exactly, case included. It must
         * also avoid ',' and '=', which the progress string uses as separators.
         */
        public String key; // e.g. "KillCursedSpirit", "DomainExpansion", "BlackFlash"
        /**
         * A value of 0 or less is met immediately.
         */
        public int amount; // Number of times to complete this quest

        public QuestRequirement() {
        }

        public QuestRequirement(String key, int amount) {
            this.key = key;
            this.amount = amount;
        }
    }

    // Quest requirements stored as key→QuestRequirement per rebirth level
    // Rebirth level 0→1: quest for level 1, level 1→2: quest for level 2, etc.
    private static Map<String, QuestRequirement> quests = new HashMap<>();

    /**
     * Load quest config from the active world. If the world has no config yet and
     * a legacy global config exists, migrate it once. If neither exists, create defaults.
     */
    public static void load() {
        // Defaults are set first, so every early return below leaves a usable map.
        quests = createDefaults();
        Path configFile = worldConfigPath();
        if (configFile == null) {
            LOGGER.warn("No active server during rebirth quest config load, using defaults.");
            return;
        }
        // Migration is attempted only when this world has no file yet.
        if (!Files.exists(configFile)) {
            // One-time migration of a legacy global config into this world.
            Path legacyGlobal = legacyGlobalPath();
            if (Files.exists(legacyGlobal)) {
                LOGGER.info("Migrating legacy global rebirth quest config -> per-world.");
                try {
                    Files.createDirectories(configFile.getParent());
                    // After copying, the legacy file is renamed aside, so later worlds do not
                    // migrate it again. If only the rename fails, this world keeps its copy and
                    // the legacy file stays in place.
                    Files.copy(legacyGlobal, configFile);
                    Path backup = legacyGlobal.resolveSibling(CONFIG_FILENAME + ".migrated");
                    Files.move(legacyGlobal, backup);
                } catch (IOException e) {
                    LOGGER.warn("Legacy rebirth quest config migration failed, using defaults.", e);
                }
            }
            // This is checked again because the migration may have failed or may not have run.
            if (!Files.exists(configFile)) {
                LOGGER.info("No rebirth quest config for this world, creating defaults ({} quests).",
                        quests.size());
                // This writes the defaults into the world's folder.
                save();
                return;
            }
        }
        try {
            String json = Files.readString(configFile);
            Type type = new TypeToken<Map<String, QuestRequirement>>() {
            }.getType();
            Map<String, QuestRequirement> loaded = GSON.fromJson(json, type);
            // An empty file parses to null, which becomes an empty map. With no quests, every
            // level's quest check passes.
            quests = loaded != null ? loaded : new HashMap<>();
            LOGGER.info("Loaded {} rebirth quest requirements from world config.", quests.size());
        } catch (IOException | JsonParseException e) {
            LOGGER.error("Failed to load rebirth quest config", e);
            // On a read failure the defaults are used in memory only; nothing is written back.
            quests = createDefaults();
        }
    }

    /**
     * Save current quest config to the world config file.
     */
    public static void save() {
        Path configFile = worldConfigPath();
        if (configFile == null) {
            LOGGER.warn("Cannot save rebirth quest config — no active server.");
            return;
        }
        try {
            Files.createDirectories(configFile.getParent());
            // The whole map is rewritten on every save.
            Files.writeString(configFile, GSON.toJson(quests));
        } catch (IOException e) {
            LOGGER.error("Failed to save rebirth quest config", e);
        }
    }

    /**
     * Set quest requirement for a specific rebirth level.
     *
     * @param rebirthLevel The rebirth level to set the quest for (e.g. 1 for rebirth 1)
     * @param key          The stat key (e.g. "KillCursedSpirit", "DomainExpansion")
     * @param amount       The number of times required
     */
    public static void setQuest(int rebirthLevel, String key, int amount) {
        // This replaces any quest for that level. Without a server, the change stays in memory
        // only.
        quests.put(String.valueOf(rebirthLevel), new QuestRequirement(key, amount));
        save();
    }

    /**
     * Remove (clear) quest requirement for a specific rebirth level.
     *
     * @param rebirthLevel The rebirth level the quest was for
     */
    public static void removeQuest(int rebirthLevel) {
        // With the entry gone, that level's quest check passes automatically.
        quests.remove(String.valueOf(rebirthLevel));
        save();
    }

    /**
     * Get the quest requirement for a player's NEXT rebirth.
     *
     * @param currentRebirthLevel The player's current rebirth level
     * @return The quest requirement, or null if no quest is configured for the next level
     */
    public static QuestRequirement getQuestForNextLevel(int currentRebirthLevel) {
        // Keys are the target level as a string, so current level 0 looks up "1".
        return quests.get(String.valueOf(currentRebirthLevel + 1));
    }

    /**
     * Get the quest requirement for a specific level.
     *
     * @param rebirthLevel The rebirth level to look up
     * @return The quest requirement, or null if not configured
     */
    public static QuestRequirement getQuest(int rebirthLevel) {
        return quests.get(String.valueOf(rebirthLevel));
    }

    /**
     * Get all quest requirements (copy).
     */
    public static Map<String, QuestRequirement> getAllQuests() {
        // Only the map is copied; the QuestRequirement objects inside are shared with the config.
        return new HashMap<>(quests);
    }

    /**
     * Default quest requirements.
     */
    private static Map<String, QuestRequirement> createDefaults() {
        Map<String, QuestRequirement> defaults = new HashMap<>();
        defaults.put("1", new QuestRequirement("KillCursedSpirit", 50));
        defaults.put("2", new QuestRequirement("BlackFlash", 10));
        defaults.put("3", new QuestRequirement("KillBoss", 5));
        defaults.put("4", new QuestRequirement("DomainExpansion", 10));
        // This reuses level 1's stat key. Because progress is keyed by stat alone, leftover kills
        // count toward it unless progress was reset.
        defaults.put("5", new QuestRequirement("KillCursedSpirit", 200));
        return defaults;
    }
}
