/*
 * Keeps the addon's server-side settings table: each setting is registered once with a category,
 * type, default, range and tooltip, and its current value sits in one shared concurrent map under
 * the full key "Category.name". Registration runs in the static initializer and again on every
 * reset, and each run replaces the entry list and the per-category index as whole immutable
 * snapshots. Typed getters read the map with fallbacks, while set, load and the game-rule sync all
 * pass values through one coercion step that converts them and clamps them to the entry's range.
 * Loading resets to defaults first, then overlays a JSON file from a serverconfig folder of the
 * running server, migrating a global file or an older version and saving again. A subset of keys
 * mirrors world game rules in both directions, and the rate categories get helpers that compute
 * shares and rescale an edit map toward 100 percent.
 */
package com.fensafen.jujutsucraftaddon.configuration.serverconfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.jujutsucraft.init.JujutsucraftModGameRules;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Static-only registry: CONFIG holds the current values, ENTRIES and BY_CATEGORY describe them,
 * and GAMERULE_MAP links a subset of them to world game rules.
 */
public class ServerConfigRegistry {

   /**
    * Pretty printing writes one key per line, which keeps the saved file readable for hand edits;
    * the same instance reads it back in load.
    */
   private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
   /**
    * Used for the per-server file, for the legacy global file, and as the base name of the
    * ".migrated" and ".vN.bak" copies that load creates beside them.
    */
   private static final String CONFIG_FILENAME = "jjkur_server_config.json";
   /**
    * Written into every save under "_config_version". A loaded file with a lower number, or with
    * no number (read as 0), is backed up and saved again at this version, so raising it sends
    * every existing file through that path once.
    */
   private static final int CONFIG_VERSION = 17;
   /**
    * Full key to current value. def puts the raw default object, so values are Integer, Double,
    * Boolean or String by entry type, and coerce keeps those types on later writes. It is
    * concurrent so readers can run while load or sync writes; resetToDefaults clears and refills
    * it.
    */
   private static final Map<String, Object> CONFIG = new ConcurrentHashMap<>();

   /**
    * Never mutated, only replaced: rebuildAll assigns a new immutable list, so a reader still
    * iterating an older list sees a complete, consistent set. Order is registration order.
    */
   private static volatile List<ConfigEntry> ENTRIES = List.of();
   /**
    * Category to entries in registration order. The LinkedHashMap keeps the order in which
    * categories were first used by def, so Professions comes first here, which is not the order of
    * ALL_CATEGORIES.
    */
   private static volatile Map<String, List<ConfigEntry>> BY_CATEGORY = Map.of();
   // Only non-null while registerAllDefaults() runs.
   private static List<ConfigEntry> staging;

   /**
    * These strings are display labels and also the prefix of every full key, e.g. "Trait
    * Bonuses.cursed_queen_ce". Renaming one renames every key under it, and load then drops the
    * saved values because they no longer match a registered key.
    */
   public static final String CAT_TRAITS = "Trait Bonuses";
   public static final String CAT_CLANS = "Clan Bonuses";
   public static final String CAT_CT_RATES = "CT Roll Rates";
   public static final String CAT_CLAN_RATES = "Clan Rates";
   public static final String CAT_TRAIT_RATES = "Trait Roll Rates";
   public static final String CAT_CT_TUNING = "CT Tuning";
   public static final String CAT_MISC_TUNING = "Misc Tuning";
   public static final String CAT_CURSED_POINTS = "Cursed Points";
   public static final String CAT_MOB_SPAWNING = "Mob Spawning";
   public static final String CAT_GAMERULES = "GameRules";
   public static final String CAT_GENERAL = "General Settings";
   public static final String CAT_EVENTS = "Event Settings";
   public static final String CAT_PROFESSIONS = "Professions";
   public static final String CAT_RACES = "Races";

   /**
    * Fixed order of all 14 category constants, each listed once, with General Settings last; it
    * differs from the first-use order held in BY_CATEGORY.
    */
   public static final String[] ALL_CATEGORIES = { CAT_TRAITS, CAT_CLANS, CAT_CT_RATES, CAT_CLAN_RATES,
         CAT_TRAIT_RATES, CAT_CT_TUNING, CAT_MISC_TUNING, CAT_CURSED_POINTS, CAT_MOB_SPAWNING, CAT_GAMERULES,
         CAT_EVENTS, CAT_PROFESSIONS, CAT_RACES, CAT_GENERAL };

   static {
      // Static blocks run in textual order, so this one runs after GSON, CONFIG, ENTRIES,
      // BY_CATEGORY and staging are set, all of which registration needs. Defaults therefore exist
      // before any getter can run; GAMERULE_MAP is filled by a later static block.
      rebuildAll();
   }

   /**
    * Runs registerAllDefaults against a new staging list, groups the result by category, and
    * publishes both as immutable copies. Each def also writes its default into CONFIG, so this
    * overwrites every registered value, but it does not clear CONFIG itself; resetToDefaults
    * clears first.
    */
   private static void rebuildAll() {
      // staging must be non-null while def runs; a def call outside this window would throw a
      // NullPointerException at staging.add.
      staging = new ArrayList<>();
      try {
         registerAllDefaults();
         Map<String, List<ConfigEntry>> cats = new LinkedHashMap<>();
         for (ConfigEntry entry : staging) {
            // Buckets are filled in registration order, so Professions entries registered after
            // the Races block still land in the one Professions list, after the earlier
            // Professions entries.
            cats.computeIfAbsent(entry.category, k -> new ArrayList<>()).add(entry);
         }
         // Each bucket is frozen with List.copyOf, so the lists handed out by
         // getEntriesForCategory can't be changed by callers.
         cats.replaceAll((k, v) -> List.copyOf(v));
         ENTRIES = List.copyOf(staging);
         BY_CATEGORY = Collections.unmodifiableMap(cats);
      } finally {
         // Cleared even when registration throws; in that case ENTRIES and BY_CATEGORY keep their
         // previous snapshots because their assignments were never reached, while CONFIG may
         // already hold some of the new defaults.
         staging = null;
      }
   }

   /**
    * Any Number converts, so an INT entry of 100 reads as 100.0. A missing key, a Boolean or a
    * String all read as 0.0 with no error, so a misspelled key quietly reads as 0.
    */
   public static double getDouble(String key) {
      Object val = CONFIG.get(key);
      if (val instanceof Number)
         return ((Number) val).doubleValue();
      return 0.0;
   }

   /**
    * Double values are cut toward zero by intValue, e.g. 2.9 gives 2 and -0.5 gives 0; a missing
    * key or a non-number gives 0.
    */
   public static int getInt(String key) {
      Object val = CONFIG.get(key);
      if (val instanceof Number)
         return ((Number) val).intValue();
      return 0;
   }

   /**
    * Only a stored String counts; a number or boolean under this key reads as "" rather than its
    * text.
    */
   public static String getString(String key) {
      Object val = CONFIG.get(key);
      if (val instanceof String s)
         return s;
      return "";
   }

   /**
    * Builds the per-entity spawn key from an entity id, e.g. namespace "jujutsucraft" and path
    * "choso" give "Mob Spawning.spawn_jjc_choso", whose default is 100. Returns -1 both for ids
    * with no registered key and for a non-number value, so callers can't tell those two cases
    * apart.
    */
   public static int getEntitySpawnRate(String namespace, String path) {
      // Only the exact namespace "jujutsucraft" maps to "jjc"; every other namespace maps to
      // "jjku".
      String prefix = namespace.equals("jujutsucraft") ? "jjc" : "jjku";
      String key = "Mob Spawning.spawn_" + prefix + "_" + path;
      // The registration check comes first so an unknown entity gives -1 instead of falling
      // through to a lookup of a key that was never put.
      ConfigEntry entry = getEntry(key);
      if (entry == null)
         return -1;
      Object val = CONFIG.get(key);
      if (val instanceof Number)
         return ((Number) val).intValue();
      return -1;
   }

   /**
    * Reads the grade from the runtime class's simple name, not from a registry id, so a class
    * named differently never matches. For example, a class named "CursedSpiritGrade23Entity" has
    * '2' after the prefix and maps to "Mob Spawning.grade_2_cursed_spirit", default 100; any class
    * outside the pattern gives -1.
    */
   public static int getCursedSpiritGradeRate(Entity entity) {
      String className = entity.getClass().getSimpleName();
      if (!className.startsWith("CursedSpiritGrade"))
         return -1;
      // "CursedSpiritGrade" is exactly 17 characters, so a name of that length or shorter has no
      // character after the prefix to read.
      if (className.length() <= 17)
         return -1;
      // The digit right after "CursedSpiritGrade" is the grade.
      char gradeChar = className.charAt(17);
      String key;
      // Only the digits 0 to 3 map to a key; '0' means the special grade, and any other character
      // returns -1 like a class that is not a spirit at all.
      switch (gradeChar) {
         case '0' -> key = "Mob Spawning.grade_special_cursed_spirit";
         case '1' -> key = "Mob Spawning.grade_1_cursed_spirit";
         case '2' -> key = "Mob Spawning.grade_2_cursed_spirit";
         case '3' -> key = "Mob Spawning.grade_3_cursed_spirit";
         default -> { return -1; }
      }
      Object val = CONFIG.get(key);
      // Unlike getEntitySpawnRate, a non-number value here falls back to 100 rather than -1; the
      // four grade keys are registered as Integer 100, so this fallback only shows while CONFIG
      // lacks them.
      return val instanceof Number ? ((Number) val).intValue() : 100;
   }

   /**
    * Only stored Booleans count. Settings registered as DOUBLE and used as on/off switches, such
    * as the race toggles with default 1.0, read false here and have to be read with getDouble.
    */
   public static boolean getBool(String key) {
      Object val = CONFIG.get(key);
      if (val instanceof Boolean)
         return (Boolean) val;
      return false;
   }

   /**
    * Gives a rate entry's share of its category in percent. With the CT defaults the weights total
    * 101.7, so "CT Roll Rates.kugisaki" at 2.6 returns about 2.557 and "CT Roll Rates.gojo" at
    * 0.0125 about 0.0123. Returns -1.0 for unknown keys and for keys outside the three rate
    * categories.
    */
   public static double computeActualPercent(String key) {
      ConfigEntry entry = getEntry(key);
      if (entry == null)
         return -1.0;
      String cat = entry.category;
      // The -1.0 result lets callers tell "not a rate setting" apart from a real 0 percent share.
      if (!(cat.equals(CAT_CT_RATES) || cat.equals(CAT_CLAN_RATES) || cat.equals(CAT_TRAIT_RATES)))
         return -1.0;
      // legendaryFactor weights both this entry and every sibling, so the legendary multiplier
      // moves the shares of all entries, e.g. a multiplier of 0.1 turns each legendary 0.0125 into
      // 0.00125 in the total too.
      double thisValue = getDouble(key) * legendaryFactor(cat, key);
      // A disabled entry (0) or a negative one reports 0 percent without summing the category.
      if (thisValue <= 0.0)
         return 0.0;
      double total = 0.0;
      List<ConfigEntry> siblings = getEntriesForCategory(cat);
      // The loop includes this entry itself, so the result is its share of all positive weights;
      // non-positive siblings add nothing.
      for (ConfigEntry e : siblings) {
         double v = getDouble(e.key) * legendaryFactor(cat, e.key);
         if (v > 0)
            total += v;
      }
      if (total <= 0)
         return 0.0;
      return (thisValue / total) * 100.0;
   }

   /**
    * Same share calculation, but each value comes from editedValues when it holds a Number for
    * that key, so an edit screen can preview shares before anything reaches CONFIG. Keys missing
    * from the map, or mapped to non-numbers, use the live value. The legendary multiplier itself
    * is always read from CONFIG by legendaryFactor, so an unsaved edit of that multiplier does not
    * change this preview.
    */
   public static double computeActualPercentFromMap(String key, Map<String, Object> editedValues) {
      ConfigEntry entry = getEntry(key);
      if (entry == null)
         return -1.0;
      String cat = entry.category;
      if (!(cat.equals(CAT_CT_RATES) || cat.equals(CAT_CLAN_RATES) || cat.equals(CAT_TRAIT_RATES)))
         return -1.0;
      double thisValue = getValueFromMapOrConfig(key, editedValues) * legendaryFactor(cat, key);
      if (thisValue <= 0)
         return 0.0;
      double total = 0;
      List<ConfigEntry> siblings = getEntriesForCategory(cat);
      for (ConfigEntry e : siblings) {
         double v = getValueFromMapOrConfig(e.key, editedValues) * legendaryFactor(cat, e.key);
         if (v > 0)
            total += v;
      }
      if (total <= 0)
         return 0.0;
      return (thisValue / total) * 100.0;
   }

   /**
    * Suffixes, after the last dot, of the CT Roll Rates keys scaled by the legendary CT
    * multiplier; they are the eight CT keys registered with the 0.0125 default.
    */
   private static final Set<String> LEGENDARY_CT_KEYS = Set.of(
         "gojo", "sukuna", "okkotsu", "mahoraga", "itadori", "fushiguro", "maki", "dabura");

   /**
    * Suffixes of the Clan Rates keys scaled by the legendary clan multiplier; they are the five
    * clan keys registered with the 0.01 default.
    */
   private static final Set<String> LEGENDARY_CLAN_KEYS = Set.of(
         "sukuna", "kenjaku", "gojo", "rejected_zenin", "itadori");

   /**
    * Matches the key's suffix against the set that belongs to the category passed in. ("CT Roll
    * Rates", "CT Roll Rates.fushiguro") returns the CT multiplier, while ("Clan Rates", "Clan
    * Rates.fushiguro") returns 1.0 because that suffix is only in the CT set. Trait Roll Rates and
    * all other categories always get 1.0.
    */
   private static double legendaryFactor(String category, String key) {
      int dot = key.lastIndexOf('.');
      String suffix = dot >= 0 ? key.substring(dot + 1) : key;
      String multKey;
      if (category.equals(CAT_CT_RATES) && LEGENDARY_CT_KEYS.contains(suffix)) {
         multKey = "General Settings.legendary_rarity_multiplier";
      } else if (category.equals(CAT_CLAN_RATES) && LEGENDARY_CLAN_KEYS.contains(suffix)) {
         multKey = "General Settings.legendary_clan_rarity_multiplier";
      } else {
         return 1.0;
      }

      // getDouble gives 0.0 when the multiplier key is missing, so in that case legendary entries
      // drop out of the weights instead of counting at 1.0.
      double m = getDouble(multKey);
      // Keeps the factor within 0 to 10, the same range the two multiplier entries are registered
      // with; values that went through set are already inside it.
      if (m < 0.0)
         m = 0.0;
      if (m > 10.0)
         m = 10.0;
      return m;
   }

   /**
    * A key present in the edit map with a non-number value, such as text from an input box, falls
    * back to the live config value instead of being parsed.
    */
   private static double getValueFromMapOrConfig(String key, Map<String, Object> edited) {
      if (edited.containsKey(key)) {
         Object val = edited.get(key);
         if (val instanceof Number)
            return ((Number) val).doubleValue();
      }
      return getDouble(key);
   }

   /**
    * Unknown keys and values coerce rejects are dropped without notice, leaving the old value.
    * Nothing is written to disk here; without a later save the change is gone at the next load,
    * which starts from defaults. Example: set("Event Settings.boss_count", "15") parses 15 and
    * stores 10, the entry's maximum.
    */
   public static void set(String key, Object value) {
      ConfigEntry entry = getEntry(key);
      if (entry == null)
         return;

      Object coerced = coerce(entry, value);
      if (coerced != null)
         CONFIG.put(key, coerced);
   }

   /**
    * Converts raw into the entry's type and, for INT and DOUBLE, clamps it to [min, max]; null
    * means "reject", and callers then keep the current value.
    */
   private static Object coerce(ConfigEntry entry, Object raw) {
      if (raw == null)
         return null;
      switch (entry.type) {
         // Numbers are true when intValue is nonzero, so 0.5 becomes false. Strings go through
         // Boolean.parseBoolean, so only "true" in any letter case is true; "yes" or "1" become
         // false rather than being rejected.
         case BOOL -> {
            if (raw instanceof Boolean b)
               return b;
            if (raw instanceof Number n)
               return n.intValue() != 0;
            if (raw instanceof String s)
               return Boolean.parseBoolean(s.trim());
            return null;
         }
         // Going through long lets out-of-range input clamp instead of wrapping, e.g. 5000000000
         // for hp_cap stores 1024. Fractional numbers are cut, 7.9 gives 7, and a text such as
         // "7.5" fails Long.parseLong and is rejected. Booleans become 1 or 0 before clamping.
         case INT -> {
            long v;
            if (raw instanceof Number n)
               v = n.longValue();
            else if (raw instanceof Boolean b)
               v = b ? 1L : 0L;
            else if (raw instanceof String s) {
               try {
                  v = Long.parseLong(s.trim());
               } catch (NumberFormatException nfe) {
                  return null;
               }
            } else {
               return null;
            }
            // min and max are cast from double to long; INT entries are registered with whole
            // bounds, so the cast loses nothing.
            long clamped = Math.max((long) entry.min, Math.min((long) entry.max, v));
            return (int) clamped;
         }
         // Text is parsed with Double.parseDouble after trimming, so forms like "1e-3" are
         // accepted; true and false become 1.0 and 0.0, which is how a Boolean can set a DOUBLE
         // switch such as the race toggles.
         case DOUBLE -> {
            double v;
            if (raw instanceof Number n)
               v = n.doubleValue();
            else if (raw instanceof Boolean b)
               v = b ? 1.0 : 0.0;
            else if (raw instanceof String s) {
               try {
                  v = Double.parseDouble(s.trim());
               } catch (NumberFormatException nfe) {
                  return null;
               }
            } else {
               return null;
            }
            // Example: 1.5 for "Misc Tuning.black_flash_chance", registered 0 to 1, stores 1.0.
            return Math.max(entry.min, Math.min(entry.max, v));
         }
         // No range check for text; the 0..0 range given by defString is ignored and any non-null
         // value becomes its String.valueOf text, e.g. 42 becomes "42".
         case STRING -> {
            return raw instanceof String s ? s : String.valueOf(raw);
         }
         default -> {
            return raw;
         }
      }
   }

   /**
    * A read-only view of the live map, so later set, load or reset calls show through it;
    * iteration order is whatever ConcurrentHashMap gives.
    */
   public static Map<String, Object> getAll() {
      return Collections.unmodifiableMap(CONFIG);
   }

   /**
    * Each pair goes through set on its own: unknown or unconvertible pairs are skipped while the
    * rest apply, and nothing is undone if some fail.
    */
   public static void setAll(Map<String, Object> data) {
      for (Map.Entry<String, Object> e : data.entrySet()) {
         set(e.getKey(), e.getValue());
      }
   }

   /**
    * Returns the frozen list from the current snapshot, or an empty list for an unknown category.
    * A list taken before resetToDefaults keeps the old ConfigEntry objects.
    */
   public static List<ConfigEntry> getEntriesForCategory(String category) {
      return BY_CATEGORY.getOrDefault(category, Collections.emptyList());
   }

   /**
    * All entries across categories in registration order.
    */
   public static List<ConfigEntry> getAllEntries() {
      return Collections.unmodifiableList(ENTRIES);
   }

   /**
    * Linear scan in registration order; returns null for unknown keys, which set, load,
    * getEntitySpawnRate and the rate helpers treat as "not a setting".
    */
   public static ConfigEntry getEntry(String key) {
      for (ConfigEntry e : ENTRIES) {
         if (e.key.equals(key))
            return e;
      }

      return null;
   }

   /**
    * Returns null when ServerLifecycleHooks has no running server; otherwise the file
    * "serverconfig/jjkur_server_config.json" under the path the server returns for
    * LevelResource.f_78182_. Both save and load depend on it, so neither touches disk without a
    * running server.
    */
   private static Path worldConfigPath() {
      MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
      if (server == null)
         return null;
      return server.m_129843_(LevelResource.f_78182_)
            .resolve("serverconfig").resolve(CONFIG_FILENAME);
   }

   /**
    * The file of the same name in the directory FMLPaths.CONFIGDIR points to; load reads it only
    * to move a leftover global file into the server's own location.
    */
   private static Path legacyGlobalConfigPath() {
      return FMLPaths.CONFIGDIR.get().resolve(CONFIG_FILENAME);
   }

   /**
    * Writes the version marker plus every current value, creating folders as needed and replacing
    * any existing file. I/O errors are logged and swallowed, so callers get no sign that the write
    * failed.
    */
   public static void save() {
      Path configFile = worldConfigPath();
      if (configFile == null) {
         JujutsucraftaddonMod.LOGGER.warn("[JJKUR] Cannot save server config — no active server.");
         return;
      }

      try {
         Files.createDirectories(configFile.getParent());
         Map<String, Object> toSave = new LinkedHashMap<>();
         // Put first so it is the first key in the JSON; load skips keys starting with "_", so it
         // never becomes a setting.
         toSave.put("_config_version", CONFIG_VERSION);
         // CONFIG is a ConcurrentHashMap, so the settings follow its own order in the file, not
         // category order.
         toSave.putAll(CONFIG);

         // try-with-resources closes the writer, which flushes the buffered text to the file.
         try (Writer writer = new BufferedWriter(new FileWriter(configFile.toFile()))) {
            GSON.toJson(toSave, writer);
         }

         JujutsucraftaddonMod.LOGGER.info("[JJKUR] Server config saved to world folder (version {}): {}", CONFIG_VERSION,
               configFile);
      } catch (IOException e) {
         JujutsucraftaddonMod.LOGGER.error("[JJKUR] Failed to save server config", e);
      }
   }

   /**
    * Order matters: reset to defaults, find the file, migrate a legacy global file if needed,
    * read, check the version, overlay known keys, then save again after a version migration.
    * Because the reset comes first, a failure before the overlay leaves plain defaults and never
    * values from an earlier load.
    */
   public static void load() {
      // Clearing also discards the values of a previously loaded server, so they do not carry over
      // into this one.
      resetToDefaults();
      Path configFile = worldConfigPath();
      // Without a server the defaults stay in memory and nothing is written.
      if (configFile == null) {
         JujutsucraftaddonMod.LOGGER.warn("[JJKUR] No active server during config load, using defaults.");
         return;
      }

      // The legacy file is used only when this server's file is missing; an existing file here
      // always wins over the global one.
      if (!Files.exists(configFile)) {
         Path legacyGlobal = legacyGlobalConfigPath();
         if (Files.exists(legacyGlobal)) {
            JujutsucraftaddonMod.LOGGER.info("[JJKUR] Migrating legacy global config -> per-world config.");
            try {
               Files.createDirectories(configFile.getParent());
               // Copy before move: if the copy throws, the global file stays where it was; if only
               // the move throws, the new file already exists and is loaded below while the global
               // file stays in place.
               Files.copy(legacyGlobal, configFile);
               // Renamed to "jjkur_server_config.json.migrated" beside the original, so later
               // loads no longer find a global file to migrate.
               Path backup = legacyGlobal.resolveSibling(CONFIG_FILENAME + ".migrated");
               Files.move(legacyGlobal, backup);
               JujutsucraftaddonMod.LOGGER.info("[JJKUR] Old global config renamed to {}", backup.getFileName());
            } catch (IOException e) {
               JujutsucraftaddonMod.LOGGER.warn("[JJKUR] Legacy config migration failed, using defaults.", e);
            }
         }
         // Reached when there was no legacy file or its copy failed; the defaults are saved so a
         // file exists to edit next time.
         if (!Files.exists(configFile)) {
            JujutsucraftaddonMod.LOGGER.info("[JJKUR] No server config found for this world, using defaults.");
            save();
            return;
         }
      }

      try (Reader reader = new BufferedReader(new FileReader(configFile.toFile()))) {
         // The TypeToken hands Gson the generic Map<String, Object> type. Gson reads untyped JSON
         // numbers as Double by default, which is why INT entries go through coerce to become
         // Integer again.
         Type type = new TypeToken<Map<String, Object>>() {
         }.getType();
         Map<String, Object> loaded = GSON.fromJson(reader, type);
         // Gson returns null for an empty file; then nothing is overlaid, the defaults stay, and
         // the file is not written again.
         if (loaded != null) {
            int savedVersion = 0;
            // A missing or non-numeric marker counts as version 0, so a hand-written file without
            // it is treated as old, backed up and saved again.
            if (loaded.containsKey("_config_version")
                  && loaded.get("_config_version") instanceof Number savedVersionNum)
               savedVersion = savedVersionNum.intValue();
            // Only lower versions migrate; a file with a higher number is read as it is and not
            // written again.
            boolean migrated = savedVersion < CONFIG_VERSION;
            if (migrated) {
               JujutsucraftaddonMod.LOGGER.warn(
                     "[JJKUR] Config version {} < {} — keeping known values (backup: {}.v{}.bak).",
                     savedVersion, CONFIG_VERSION, CONFIG_FILENAME, savedVersion);
               try {
                  // A saved version of 16 gives "jjkur_server_config.json.v16.bak", replacing an
                  // older copy of that name; a failed copy is only logged and loading goes on.
                  Files.copy(configFile,
                        configFile.resolveSibling(CONFIG_FILENAME + ".v" + savedVersion + ".bak"),
                        StandardCopyOption.REPLACE_EXISTING);
               } catch (IOException e) {
                  JujutsucraftaddonMod.LOGGER.warn("[JJKUR] Config backup before migration failed.", e);
               }
            }
            // Only keys that are still registered are taken over; metadata keys start with "_".
            for (Map.Entry<String, Object> entry : loaded.entrySet()) {
               // CONFIG.containsKey works as the registration check because the reset has just
               // filled CONFIG with every registered key. Keys that were removed or renamed are
               // dropped and disappear at the next save.
               if (!entry.getKey().startsWith("_") && CONFIG.containsKey(entry.getKey())) {
                  ConfigEntry def = getEntry(entry.getKey());
                  if (def != null) {
                     // Values coerce can't convert keep their default, e.g. "abc" for an INT
                     // entry; numbers out of range are clamped to the entry's bounds.
                     Object coerced = coerce(def, entry.getValue());
                     if (coerced != null)
                        CONFIG.put(entry.getKey(), coerced);
                  }
               }
            }

            // loaded.size() counts every key in the file, including "_config_version" and dropped
            // keys, so it can differ from the number of values applied.
            JujutsucraftaddonMod.LOGGER.info("[JJKUR] Server config loaded: {} entries (version {})", loaded.size(),
                  savedVersion);
            // Saving again writes the current version, leaves out the dropped keys and adds newly
            // registered keys at their defaults.
            if (migrated)
               save();
         }

      } catch (Exception e) {
         // The broad catch also covers malformed JSON, for which Gson throws unchecked exceptions;
         // CONFIG then keeps the defaults plus any values already overlaid before the failure.
         JujutsucraftaddonMod.LOGGER.error("[JJKUR] Failed to load server config", e);
      }
   }

   /**
    * Clear, then re-register. Between the two steps a reader briefly sees an empty map and gets 0,
    * false or "" from the getters. The entry objects are replaced as well.
    */
   public static void resetToDefaults() {
      CONFIG.clear();
      rebuildAll();
   }

   /**
    * Builds the full key as category + "." + key and stores defaultValue without coercion, so its
    * Java type is what getters see until a set or load, and defaults are not checked against min
    * and max. Calling it twice with one key would add two entries, of which getEntry only finds
    * the first.
    */
   private static void def(String category, String key, String displayName, ConfigType type,
         Object defaultValue, double min, double max, String tooltip) {
      String fullKey = category + "." + key;
      ConfigEntry entry = new ConfigEntry(fullKey, displayName, category, type, defaultValue, min, max, tooltip);
      staging.add(entry);
      CONFIG.put(fullKey, defaultValue);
   }

   /**
    * The double default is boxed as Double, so getDouble returns it unchanged and getInt cuts it.
    */
   private static void defDouble(String cat, String key, String display, double def, double min, double max,
         String tip) {
      def(cat, key, display, ConfigType.DOUBLE, def, min, max, tip);
   }

   /**
    * The default is boxed as Integer and the int bounds widen to double for the ConfigEntry;
    * coerce casts them back to long.
    */
   private static void defInt(String cat, String key, String display, int def, int min, int max, String tip) {
      def(cat, key, display, ConfigType.INT, def, min, max, tip);
   }

   /**
    * Booleans get a fixed 0..1 range that coerce never uses for BOOL.
    */
   private static void defBool(String cat, String key, String display, boolean def, String tip) {
      def(cat, key, display, ConfigType.BOOL, def, 0.0, 1.0, tip);
   }

   /**
    * Text entries get a 0..0 range that coerce ignores.
    */
   private static void defString(String cat, String key, String display, String def, String tip) {
      def(cat, key, display, ConfigType.STRING, def, 0.0, 0.0, tip);
   }

   /**
    * Registers two entries per technique, e.g. key "gojo" in CT Tuning gives "CT
    * Tuning.gojo_cooldown_mult" (DOUBLE 1.0, range 0.1 to 10) and "CT Tuning.gojo_enabled" (BOOL
    * true).
    */
   private static void defDoubleAndBool(String cat, String key, String display, String cdTip, String enTip) {
      def(cat, key + "_cooldown_mult", display + " — Cooldown ×", ConfigType.DOUBLE, 1.0, 0.1, 10.0, cdTip);
      def(cat, key + "_enabled", display + " — Enabled", ConfigType.BOOL, true, 0.0, 1.0, enTip);
   }

   /**
    * The single list of settings. Order here is the order of ENTRIES and of each category list,
    * and the first use of each category sets the order of BY_CATEGORY: Professions, Races, Event
    * Settings, Trait Bonuses, Clan Bonuses, CT Roll Rates, Trait Roll Rates, Clan Rates, CT
    * Tuning, Misc Tuning, Cursed Points, Mob Spawning, GameRules, General Settings.
    */
   private static void registerAllDefaults() {
      // Full key "Professions.exp_rate", DOUBLE within 0 to 10; a saved 25 is loaded as 10.0 and a
      // saved -1 as 0.0.
      defDouble(CAT_PROFESSIONS, "exp_rate", "Profession EXP Rate x", 1.0, 0.0, 10.0,
            "Multiplier on ALL profession EXP gains. Lower = slower leveling.");
      // The minimum is 0.1, not 0, so this multiplier can't be set to zero through set or load.
      defDouble(CAT_PROFESSIONS, "level_cost_mult", "Profession Level Cost x", 1.0, 0.1, 20.0,
            "Multiplier on the EXP threshold of every level. Higher = harder.");

      defDouble(CAT_PROFESSIONS, "warrior_kill_exp", "Warrior: EXP per strong kill", 2.0, 0.0, 100.0,
            "Profession EXP a Warrior gets per strong enemy / sorcerer kill.");
      defDouble(CAT_PROFESSIONS, "sage_kill_exp", "Sage: EXP per JJC kill", 2.0, 0.0, 100.0,
            "Profession EXP a Sage gets per killed JJC enemy (strong enemies give more).");
      defDouble(CAT_PROFESSIONS, "blacksmith_hit_exp", "Blacksmith: EXP per hit", 0.5, 0.0, 100.0,
            "Profession EXP a Blacksmith gets per element-empowered hit.");
      defDouble(CAT_PROFESSIONS, "healer_ally_full_exp", "Healer: EXP per fully healed ally", 10.0, 0.0, 100.0,
            "Profession EXP when a Healer FULLY heals an ALLY (the main source).");
      defDouble(CAT_PROFESSIONS, "healer_rct_exp", "Healer: EXP per own RCT tick", 0.2, 0.0, 100.0,
            "Profession EXP per own RCT heal tick. Deliberately very small.");

      // Radius is bounded to 1 to 64 and the lockout to 0 to 600; a value of 0 for the lockout is
      // allowed by the range.
      defDouble(CAT_PROFESSIONS, "healer_ally_heal_radius", "Healer: Sneak+RCT radius", 8.0, 1.0, 64.0,
            "Radius in which a sneaking Healer with active RCT heals allies.");
      defDouble(CAT_PROFESSIONS, "healer_ally_full_exp_cooldown", "Healer: full-heal EXP lockout (sec)", 30.0, 0.0, 600.0,
            "How long the same ally cannot grant full-heal EXP again (anti-farm).");
      // The chance entries are fractions within 0 to 1, so 0.10 here is ten percent; a saved 10
      // would be clamped to 1.0.
      defDouble(CAT_PROFESSIONS, "bs_fire_chance", "Blacksmith Fire: ignite chance", 0.10, 0.0, 1.0,
            "Chance per hit to set the target on fire for 15s. Burning targets also get poison/slowness plus a homing flame bullet.");
      defDouble(CAT_PROFESSIONS, "bs_lightning_chance", "Blacksmith Lightning: Thunder Impact chance", 0.05, 0.0, 1.0,
            "Chance per hit for a Thunder Impact strike.");
      defDouble(CAT_PROFESSIONS, "bs_earth_chance", "Blacksmith Earth: heavy strike chance", 0.05, 0.0, 1.0,
            "Chance per hit for a second, heavy strike (double damage, slows you).");
      defDouble(CAT_PROFESSIONS, "bs_wind_slash_chance", "Blacksmith Wind: slash chance", 0.50, 0.0, 1.0,
            "Chance per hit for a flying slash.");
      defDouble(CAT_PROFESSIONS, "bs_wind_tornado_chance", "Blacksmith Wind: tornado chance", 0.01, 0.0, 1.0,
            "Chance per hit for a tornado (only when no slash triggered).");

      // These multipliers allow 0 to 20, except the fatigue divisor multiplier, which starts at
      // 0.1.
      defDouble(CAT_PROFESSIONS, "warrior_antiheal_mult", "Warrior: Anti-Heal chance x", 1.0, 0.0, 20.0,
            "Multiplier on the Warrior anti-heal-on-hit chance (Lv1 2% .. Lv5 10%). 1.0 = default curve, the result is capped at 100%.");
      defDouble(CAT_PROFESSIONS, "sage_cursed_gain_mult", "Sage: Cursed Level gain x", 1.0, 0.0, 20.0,
            "Multiplier on the Cursed Level a Sage gains per kill (Lv1 x2 .. Lv5 x6). 1.0 = default curve.");
      defDouble(CAT_PROFESSIONS, "healer_fatigue_div_mult", "Healer: RCT fatigue divisor x", 1.0, 0.1, 10.0,
            "Multiplier on the Healer RCT fatigue divisor (Lv1 /1.5 .. Lv5 /3.0). Higher = cheaper healing.");
      defDouble(CAT_PROFESSIONS, "bs_level_bonus_per_level", "Blacksmith: element chance bonus per level", 0.15, 0.0, 2.0,
            "Extra element trigger chance per profession level. 0.15 = +15% per level (Lv1 x1.0 .. Lv5 x1.6).");

      // Races entries use defDouble with whole literals such as 100 or 15000; they widen to
      // double, so the stored defaults are Double and getDouble reads them directly.
      defDouble(CAT_RACES, "race_sorcerer_ce_per_sec", "Sorcerer: CE per second", 1.0, 0.0, 100,
            "Passive Cursed Energy per second for Jujutsu Sorcerers — even WITHOUT a technique. This is the real race perk (JJC's own regeneration needs a technique).");
      defDouble(CAT_RACES, "race_sorcerer_mastery_bonus", "Sorcerer: Technique learning bonus", 0.20, 0.0, 5.0,
            "Bonus on technique mastery gain. 0.2 = +20% faster learning.");

      // This switch is a DOUBLE within 0 to 1, not a BOOL, so getBool reads false; set with true
      // stores 1.0 and set with false stores 0.0 through coerce's Boolean branch.
      defDouble(CAT_RACES, "race_spirit_regen_enabled", "Cursed Spirit: Regeneration on", 1.0, 0.0, 1.0,
            "1 = on, 0 = off. Passive health regeneration for Cursed Spirits.");
      // Range 100 to 200000 with default 15000; DOUBLE type means a saved 12345.5 keeps its
      // fraction.
      defDouble(CAT_RACES, "race_spirit_regen_per_grade", "Cursed Spirit: CursedLevel per tier", 15000, 100, 200000,
            "How much CursedLevel one regeneration tier costs. Lower = stronger sooner. At 15000: Regen I from the start, II from 15000, III from 30000.");
      // A whole-number cap stored as DOUBLE: a saved 2.5 is kept as 2.5, because coerce does not
      // round DOUBLE entries.
      defDouble(CAT_RACES, "race_spirit_regen_max_amplifier", "Cursed Spirit: Max regen tier", 3, 0, 9,
            "Cap on the amplifier. 3 = up to Regeneration IV.");

      // Same 0..1 DOUBLE switch pattern as the regeneration toggle above.
      defDouble(CAT_RACES, "race_incarnated_enabled", "Incarnated: Attribute bonuses on", 1.0, 0.0, 1.0,
            "1 = on, 0 = off. Toggles ALL attribute bonuses of the Incarnated Sorcerer.");
      defDouble(CAT_RACES, "race_incarnated_health", "Incarnated: + Max health", 4.0, 0, 100,
            "Extra max health points (4 = 2 hearts).");
      defDouble(CAT_RACES, "race_incarnated_damage", "Incarnated: + Attack damage", 2.0, 0, 100,
            "Extra melee damage.");
      defDouble(CAT_RACES, "race_incarnated_armor", "Incarnated: + Armor", 2.0, 0, 30,
            "Extra armor points.");
      defDouble(CAT_RACES, "race_incarnated_speed", "Incarnated: + Movement speed", 0.02, 0, 1,
            "Extra movement speed. The vanilla base is 0.1 — so 0.02 is +20%.");
      defDouble(CAT_RACES, "race_incarnated_attack_speed", "Incarnated: + Attack speed", 0.1, 0, 5,
            "Extra attack speed.");

      // These Professions entries come after the Races block but still append to the Professions
      // bucket, so they list after the earlier Professions entries.
      defDouble(CAT_PROFESSIONS, "special_cooldown_seconds", "Special: Cooldown (sec, all professions)", 300, 0, 3600,
            "Cooldown after ANY profession special ends - whether it ran out, was switched off early, or the player died.");

      // Duration minimum 5, so the mode can't be set to last zero seconds; the shared cooldown
      // above can be 0.
      defDouble(CAT_PROFESSIONS, "special_rage_seconds", "Warrior Rage: Duration (sec)", 300, 5, 3600,
            "How long the Warrior rage mode lasts.");
      defDouble(CAT_PROFESSIONS, "special_rage_damage_mult", "Warrior Rage: Damage x", 2.5, 1, 20,
            "Multiplier on ALL of the Warrior's damage during rage (stacks on top of grade scaling).");
      defDouble(CAT_PROFESSIONS, "special_rage_damage_taken_mult", "Warrior Rage: Damage taken x", 0.5, 0.05, 1,
            "Damage taken during rage. 0.5 = half damage.");
      defDouble(CAT_PROFESSIONS, "special_rage_penalty_seconds", "Warrior Rage: Penalty (sec)", 600, 0, 3600,
            "Duration of the penalty AFTER rage (also when switched off early).");
      defDouble(CAT_PROFESSIONS, "special_rage_penalty_damage_mult", "Warrior Penalty: Damage x", 0.3, 0, 1,
            "How hard the Warrior still hits during the penalty.");
      // Range 1 to 5, so this multiplier can't go below 1.0.
      defDouble(CAT_PROFESSIONS, "special_rage_penalty_taken_mult", "Warrior Penalty: Damage taken x", 1.5, 1, 5,
            "How vulnerable the Warrior is during the penalty.");

      defDouble(CAT_PROFESSIONS, "special_healarea_seconds", "Healer Field: Duration (sec)", 300, 5, 3600,
            "How long the Healer's healing circle stays up.");
      defDouble(CAT_PROFESSIONS, "special_healarea_radius", "Healer Field: Radius", 8.0, 1, 64,
            "Radius of the healing circle in blocks.");

      // Range 5 to 3600 seconds, default 600.
      defDouble(CAT_PROFESSIONS, "special_tame_seconds", "Sage Tame: Duration (sec)", 600, 5, 3600,
            "How long the tamed mob fights for the Sage. Afterwards it dies and CE drops to 0.");

      defDouble(CAT_PROFESSIONS, "special_blackmagic_seconds", "Blacksmith Black Magic: Duration (sec)", 300, 5, 3600,
            "How long Black Magic stays active.");
      defDouble(CAT_PROFESSIONS, "special_blackmagic_drain", "Blacksmith: Life drain per hit", 10.0, 0, 100,
            "How much extra health each hit drains and gives to the Blacksmith.");
      defDouble(CAT_PROFESSIONS, "special_blackmagic_hole_chance", "Blacksmith: Black hole chance", 0.1, 0, 1,
            "Chance per hit to spawn a small black hole (only pulls, deals NO damage).");

      // Event Settings starts here; its pool switches are BOOL with default true, so getBool reads
      // true until changed.
      defBool(CAT_EVENTS, "boss_jogo", "Boss Pool: Jogo", true, "Includes Jogo in the boss event random pool");
      defBool(CAT_EVENTS, "boss_mahito", "Boss Pool: Mahito", true, "Includes Mahito in the boss event random pool");
      defBool(CAT_EVENTS, "boss_hanami", "Boss Pool: Hanami", true, "Includes Hanami in the boss event random pool");
      defBool(CAT_EVENTS, "boss_sukuna", "Boss Pool: Sukuna", true, "Includes Sukuna (Fushiguro) in the boss event random pool");
      defBool(CAT_EVENTS, "boss_gojo", "Boss Pool: Gojo", true, "Includes Gojo Satoru in the boss event random pool");
      defBool(CAT_EVENTS, "boss_kashimo", "Boss Pool: Kashimo", true, "Includes Kashimo Hajime in the boss event random pool");
      defBool(CAT_EVENTS, "boss_yorozu", "Boss Pool: Yorozu", true, "Includes Yorozu in the boss event random pool");
      defBool(CAT_EVENTS, "boss_shadow_progeny", "Boss: Shadow Progeny", true, "Enables Shadow Progeny in the boss event random pool");
      // The one defString call in the registry; the default "" is stored as given, and coerce
      // turns any later value into text.
      defString(CAT_EVENTS, "boss_custom_id", "Custom Boss (entity id)", "", "Any entity ID; empty = random pool");
      // Both boss multipliers share the range 0.1 to 1000.
      defDouble(CAT_EVENTS, "boss_hp_mult", "Boss Event: HP x", 1.0, 0.1, 1000.0, "Health multiplier for spawned event bosses (1.0 = normal)");
      defDouble(CAT_EVENTS, "boss_damage_mult", "Boss Event: Damage x", 1.0, 0.1, 1000.0, "Damage multiplier for spawned event bosses (1.0 = normal)");
      // INT within 1 to 10, so a set with 0 stores 1.
      defInt(CAT_EVENTS, "boss_count", "Boss Event: Boss count", 1, 1, 10, "How many bosses spawn per boss event");
      defBool(CAT_EVENTS, "boss_infinity", "Boss: Infinity", false, "Gojo Infinity effect");
      defInt(CAT_EVENTS, "boss_resistance_level", "Boss: Tank/Resistance (0-4)", 0, 0, 4, "Guaranteed damage resistance level (4 = very tough)");
      defBool(CAT_EVENTS, "boss_regen", "Boss: Regeneration", false, "Regeneration effect");
      defBool(CAT_EVENTS, "boss_fire_res", "Boss: Fire Resistance", false, "Fire Resistance effect");
      defBool(CAT_EVENTS, "boss_knockback_res", "Boss: Knockback Resistance", false, "Sets KNOCKBACK_RESISTANCE to 1.0");
      // INT within 0 to 20; 0 is the default.
      defInt(CAT_EVENTS, "boss_absorption", "Boss: Absorption Level (1 = 2 hearts)", 0, 0, 20, "Absorption effect level. Level N gives N*2 extra hearts (0 = off, 20 = 40 hearts).");
      // Four durations share the range 1 to 600, each stored as Integer.
      defInt(CAT_EVENTS, "boss_duration_min", "Boss Event: Duration (min)", 30, 1, 600, "The boss event ends automatically after this many minutes");
      defInt(CAT_EVENTS, "culling_duration_min", "Culling Games: Duration (min)", 30, 1, 600, "The Culling Games end automatically after this many minutes");
      defInt(CAT_EVENTS, "clanwar_duration_min", "Clan War: Duration (min)", 20, 1, 600, "The Clan War ends automatically after this many minutes");
      defInt(CAT_EVENTS, "treasure_duration_min", "Treasure Hunt: Duration (min)", 15, 1, 600, "The Treasure Hunt ends automatically after this many minutes");
      // INT within 50 to 30000, default 1500.
      defInt(CAT_EVENTS, "treasure_radius", "Treasure Hunt: Radius", 1500, 50, 30000, "Search radius around the world spawn (blocks)");

      // Trait Bonuses multipliers use 0.5 to 3.0; more entries for this category are registered
      // near the end of this method and append after these five.
      defDouble(CAT_TRAITS, "vessel_one_damage", "Vessel One (WIP): Damage", 1.15, 0.5, 3.0, "Vessel One (WIP, not obtainable yet) damage multiplier");
      defDouble(CAT_TRAITS, "cursed_queen_ce", "Cursed Queen: CE Regen", 1.2, 0.5, 3.0, "Cursed Queen CE regen multiplier");
      defDouble(CAT_TRAITS, "sword_master_damage", "Sword Master: Weapon Damage", 1.1, 0.5, 3.0, "Sword Master weapon damage multiplier");
      defDouble(CAT_TRAITS, "heavenly_restriction_health", "Heavenly Restriction: Health", 1.5, 0.5, 3.0, "Heavenly Restriction health multiplier");
      defDouble(CAT_TRAITS, "heavenly_restriction_speed", "Heavenly Restriction: Speed", 1.2, 0.5, 3.0, "Heavenly Restriction speed multiplier");

      // Clan Bonuses multipliers use 0.5 to 3.0; more follow near the end of this method.
      defDouble(CAT_CLANS, "gojo_ce_regen", "Gojo Clan: CE Regen", 1.15, 0.5, 3.0, "Gojo Clan CE regen multiplier");
      defDouble(CAT_CLANS, "zenin_damage", "Zenin Clan: Physical Damage", 1.1, 0.5, 3.0, "Zenin Clan physical damage multiplier");
      defDouble(CAT_CLANS, "kamo_health", "Kamo Clan: Health Bonus", 1.1, 0.5, 3.0, "Kamo Clan health multiplier");
      defDouble(CAT_CLANS, "inumaki_ce", "Inumaki Clan: CE Capacity", 1.1, 0.5, 3.0, "Inumaki Clan CE capacity multiplier");
      // Two INT entries inside a category that otherwise holds DOUBLE multipliers; getDouble still
      // reads them, as 100.0 and 15.0.
      defInt(CAT_CLANS, "claims_base", "Clan Land: Base Chunks", 100, 1, 1000, "Chunks a /clan clan can claim at clan level 1 (default 100)");
      defInt(CAT_CLANS, "claims_per_level", "Clan Land: Chunks per Level", 15, 0, 100, "Extra claimable chunks per clan level above 1 (default 15: level 20 = 385)");

      // CT Roll Rates: every entry uses 0 to 100. The defaults add up to 101.7 (8 × 0.0125 + 8 ×
      // 1.5 + 10 × 3.5 + 21 × 2.6), so the shares from computeActualPercent come out slightly
      // below the raw numbers.
      String ctTip = "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.";
      // The eight 0.0125 entries are the suffixes in LEGENDARY_CT_KEYS; renaming one here without
      // changing that set takes it out of the legendary multiplier.
      defDouble(CAT_CT_RATES, "gojo", "Gojo (Legendary)", 0.0125, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "sukuna", "Sukuna (Legendary)", 0.0125, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "okkotsu", "Yuta / Okkotsu (Legendary)", 0.0125, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "mahoraga", "Mahoraga (Legendary)", 0.0125, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "itadori", "Yuji / Itadori (Legendary)", 0.0125, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "fushiguro", "Megumi / Fushiguro (Legendary)", 0.0125, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "maki", "Maki / Heavenly Restriction (Legendary)", 0.0125, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "dabura", "Dabura Karaba (Legendary)", 0.0125, 0.0, 100.0, ctTip);
      // Eight entries at 1.5, adding 12 to the category total.
      defDouble(CAT_CT_RATES, "geto", "Geto (Rare)", 1.5, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "mahito", "Mahito (Rare)", 1.5, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "kashimo", "Kashimo (Rare)", 1.5, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "higuruma", "Higuruma (Rare)", 1.5, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "naoya", "Naoya (Rare)", 1.5, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "hakari", "Hakari (Rare)", 1.5, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "jogo", "Jogo (Rare)", 1.5, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "tsukumo", "Tsukumo (Rare)", 1.5, 0.0, 100.0, ctTip);
      // Ten entries at 3.5, adding 35 to the category total.
      defDouble(CAT_CT_RATES, "nanami", "Nanami (Uncommon)", 3.5, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "inumaki", "Inumaki (Uncommon)", 3.5, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "choso", "Choso (Uncommon)", 3.5, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "todo", "Todo (Uncommon)", 3.5, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "dagon", "Dagon (Uncommon)", 3.5, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "hanami", "Hanami (Uncommon)", 3.5, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "yorozu", "Yorozu (Uncommon)", 3.5, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "uraume", "Uraume (Uncommon)", 3.5, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "takaba", "Takaba (Uncommon)", 3.5, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "meimei", "Mei Mei (Uncommon)", 3.5, 0.0, 100.0, ctTip);
      // Twenty-one entries at 2.6, adding 54.6 to the category total.
      defDouble(CAT_CT_RATES, "kugisaki", "Kugisaki (Common)", 2.6, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "kusakabe", "Kusakabe (Common)", 2.6, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "jinichi", "Jinichi (Common)", 2.6, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "ogi", "Ogi (Common)", 2.6, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "ishigori", "Ishigori (Common)", 2.6, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "nishimiya", "Nishimiya (Common)", 2.6, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "chojuro", "Chojuro (Common)", 2.6, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "yaga", "Yaga (Common)", 2.6, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "kurourushi", "Kurourushi (Common)", 2.6, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "miguel", "Miguel (Common)", 2.6, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "angel", "Angel (Common)", 2.6, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "dhruv", "Dhruv (Common)", 2.6, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "junpei", "Junpei (Common)", 2.6, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "takako_uro", "Takako Uro (Common)", 2.6, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "smallpox_deity", "Smallpox Deity (Common)", 2.6, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "reggie_star", "Reggie Star (Common)", 2.6, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "hazenoki", "Hazenoki (Common)", 2.6, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "ranta_zenin", "Ranta Zenin (Common)", 2.6, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "crystal_curse", "Crystal Curse (Common)", 2.6, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "ino", "Ino (Common)", 2.6, 0.0, 100.0, ctTip);
      defDouble(CAT_CT_RATES, "kaori", "Kaori (Common)", 2.6, 0.0, 100.0, ctTip);

      // Trait Roll Rates defaults add up to 75.65. keepsRatesAt100 leaves this category out, so
      // fillRateRestTo100 does nothing here, while normalizeRateCategoryIntoMap would scale every
      // entry by 100 / 75.65, about 1.3219.
      String traitTip = "Literal % roll chance for this trait. Category total should be ~100%. Set 0 to disable rolling.";
      defDouble(CAT_TRAIT_RATES, "the_honored_one", "The Honored One (Legendary)", 0.1, 0.0, 100.0, traitTip);
      defDouble(CAT_TRAIT_RATES, "the_fallen_one", "The Fallen One (Legendary)", 0.05, 0.0, 100.0, traitTip);
      defDouble(CAT_TRAIT_RATES, "heavenly_restriction", "Heavenly Restriction (Rare)", 0.5, 0.0, 100.0, traitTip);
      defDouble(CAT_TRAIT_RATES, "gifted", "Gifted (Common)", 5.0, 0.0, 100.0, traitTip);
      defDouble(CAT_TRAIT_RATES, "cursed", "Cursed (Common)", 10.0, 0.0, 100.0, traitTip);
      defDouble(CAT_TRAIT_RATES, "speedy", "Speedy (Common)", 15.0, 0.0, 100.0, traitTip);
      defDouble(CAT_TRAIT_RATES, "strong", "Strong (Common)", 15.0, 0.0, 100.0, traitTip);
      defDouble(CAT_TRAIT_RATES, "resistant", "Resistant (Common)", 15.0, 0.0, 100.0, traitTip);
      defDouble(CAT_TRAIT_RATES, "healthy", "Healthy (Common)", 15.0, 0.0, 100.0, traitTip);

      // Clan Rates defaults add up to 101.55 (5 × 0.01 + 14.5 + 3 × 5.0 + 9 × 8.0).
      String clanTip = "Literal % roll chance for this clan. Category total should be ~100%. Set 0 to disable.";
      // The five 0.01 entries are the suffixes in LEGENDARY_CLAN_KEYS that the clan multiplier
      // scales.
      defDouble(CAT_CLAN_RATES, "sukuna", "Sukuna Clan (Legendary)", 0.01, 0.0, 100.0, clanTip);
      defDouble(CAT_CLAN_RATES, "kenjaku", "Kenjaku Clan (Legendary)", 0.01, 0.0, 100.0, clanTip);
      defDouble(CAT_CLAN_RATES, "gojo", "Gojo Clan (Legendary)", 0.01, 0.0, 100.0, clanTip);
      defDouble(CAT_CLAN_RATES, "rejected_zenin", "Rejected Zenin (Legendary)", 0.01, 0.0, 100.0, clanTip);
      defDouble(CAT_CLAN_RATES, "itadori", "Itadori Clan (Legendary)", 0.01, 0.0, 100.0, clanTip);
      defDouble(CAT_CLAN_RATES, "fujiwara", "Fujiwara Clan (Rare)", 1.5, 0.0, 100.0, clanTip);
      defDouble(CAT_CLAN_RATES, "sugawara", "Sugawara Clan (Rare)", 2.0, 0.0, 100.0, clanTip);
      defDouble(CAT_CLAN_RATES, "hakari", "Hakari Clan (Rare)", 2.5, 0.0, 100.0, clanTip);
      defDouble(CAT_CLAN_RATES, "uraume", "Uraume Clan (Rare)", 2.5, 0.0, 100.0, clanTip);
      defDouble(CAT_CLAN_RATES, "higuruma", "Higuruma Clan (Rare)", 3.0, 0.0, 100.0, clanTip);
      defDouble(CAT_CLAN_RATES, "okkotsu", "Okkotsu Clan (Rare)", 3.0, 0.0, 100.0, clanTip);
      defDouble(CAT_CLAN_RATES, "wu", "Wu Clan (Uncommon)", 5.0, 0.0, 100.0, clanTip);
      defDouble(CAT_CLAN_RATES, "kashimo", "Kashimo Clan (Uncommon)", 5.0, 0.0, 100.0, clanTip);
      defDouble(CAT_CLAN_RATES, "tsukumo", "Tsukumo Clan (Uncommon)", 5.0, 0.0, 100.0, clanTip);
      defDouble(CAT_CLAN_RATES, "zenin", "Zenin Clan (Common)", 8.0, 0.0, 100.0, clanTip);
      defDouble(CAT_CLAN_RATES, "abe", "Abe Clan (Common)", 8.0, 0.0, 100.0, clanTip);
      defDouble(CAT_CLAN_RATES, "kamo", "Kamo Clan (Common)", 8.0, 0.0, 100.0, clanTip);
      defDouble(CAT_CLAN_RATES, "fushiguro", "Fushiguro Clan (Common)", 8.0, 0.0, 100.0, clanTip);
      defDouble(CAT_CLAN_RATES, "inumaki", "Inumaki Clan (Common)", 8.0, 0.0, 100.0, clanTip);
      defDouble(CAT_CLAN_RATES, "kusakabe", "Kusakabe Clan (Common)", 8.0, 0.0, 100.0, clanTip);
      defDouble(CAT_CLAN_RATES, "kugisaki", "Kugisaki Clan (Common)", 8.0, 0.0, 100.0, clanTip);
      defDouble(CAT_CLAN_RATES, "angel", "Angel Clan (Common)", 8.0, 0.0, 100.0, clanTip);
      defDouble(CAT_CLAN_RATES, "geto", "Geto Clan (Common)", 8.0, 0.0, 100.0, clanTip);

      // CT Tuning: each of the 47 defDoubleAndBool calls adds two entries, 94 in all. A few base
      // keys here are shorter than their CT Roll Rates counterparts, e.g. "smallpox" against
      // "smallpox_deity" and "reggie" against "reggie_star", so the two categories can't be paired
      // by identical suffix for those.
      String cdTip = "Cooldown multiplier (1.0=normal, 0.5=halve, 2.0=double).";
      String enTip = "Enable this CT (false hides + disables abilities for this CT).";
      defDoubleAndBool(CAT_CT_TUNING, "gojo", "Gojo", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "sukuna", "Sukuna", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "okkotsu", "Yuta", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "mahoraga", "Mahoraga", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "itadori", "Yuji", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "fushiguro", "Megumi", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "jogo", "Jogo", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "tsukumo", "Tsukumo", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "geto", "Geto", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "mahito", "Mahito", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "kashimo", "Kashimo", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "higuruma", "Higuruma", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "naoya", "Naoya", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "hakari", "Hakari", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "maki", "Maki", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "nanami", "Nanami", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "inumaki", "Inumaki", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "choso", "Choso", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "todo", "Todo", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "dagon", "Dagon", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "hanami", "Hanami", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "yorozu", "Yorozu", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "uraume", "Uraume", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "takaba", "Takaba", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "meimei", "Mei Mei", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "kugisaki", "Kugisaki", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "kusakabe", "Kusakabe", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "jinichi", "Jinichi", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "ogi", "Ogi", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "ishigori", "Ishigori", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "nishimiya", "Nishimiya", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "chojuro", "Chojuro", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "yaga", "Yaga", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "kurourushi", "Kurourushi", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "miguel", "Miguel", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "angel", "Angel", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "dhruv", "Dhruv", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "junpei", "Junpei", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "takako_uro", "Takako Uro", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "smallpox", "Smallpox Deity", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "reggie", "Reggie Star", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "hazenoki", "Hazenoki", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "ranta", "Ranta Zenin", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "crystal", "Crystal Curse", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "ino", "Ino", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "kaori", "Kaori", cdTip, enTip);
      defDoubleAndBool(CAT_CT_TUNING, "dabura", "Dabura Karaba", cdTip, enTip);

      // Misc Tuning chance and reduction values are fractions within 0 to 1.
      defDouble(CAT_MISC_TUNING, "black_flash_chance", "Black Flash chance", 0.04, 0.0, 1.0,
            "Probability of Black Flash on melee hit (0..1).");
      defDouble(CAT_MISC_TUNING, "six_eyes_ce_reduction", "Six Eyes CE reduction", 0.5, 0.0, 1.0,
            "How much Six Eyes reduces CE cost (0=no reduction, 0.5=half, 1.0=free).");
      defDouble(CAT_MISC_TUNING, "sukuna_finger_ce_per", "Sukuna Finger CE/finger", 10.0, 0.0, 1000.0,
            "CE gained per Sukuna finger eaten.");
      defDouble(CAT_MISC_TUNING, "sukuna_finger_cost_mult", "Sukuna Finger cost ×", 1.0, 0.0, 5.0,
            "Multiplier on Sukuna ability CE cost (1.0=normal).");
      // INT within 0 to 1000; 0 is allowed by the range.
      defInt(CAT_MISC_TUNING, "geto_extension_max_absorbed", "Geto Extension: max stored mobs", 100, 0, 1000,
            "How many mobs (not cursed spirits) one Geto can keep stored through the Geto extension. When full, killed mobs are not absorbed.");
      // The tooltip text holds a line break; it is stored as given.
      defDouble(CAT_MISC_TUNING, "yuta_copy_ct_damage", "Yuta as copied CT: damage", 0.7, 0.0, 1.0,
            "While Yuta has become a copied CT for 5 minutes, its abilities deal this share of their damage.\n"
                  + "0.7 means 70 percent. 1.0 means full damage.");
      // INT within 1 to 10, default 10, so the default is already the maximum.
      defInt(CAT_MISC_TUNING, "yuta_copy_slots", "Yuta: copy slots in Rika's storage", 10, 1, 10,
            "How many copies Rika can hold. Copies only work from these slots while the real Rika is out.\n"
                  + "The domain slot is extra. Slots above this number are locked.");
      defDouble(CAT_MISC_TUNING, "yuta_copy_adapt_strength", "Yuta: copied adaptation strength", 0.25, 0.0, 1.0,
            "How strong Yuta's copied adaptation is compared to Mahoraga. It scales how fast he adapts and how much damage he blocks.\n"
                  + "0.25 means one quarter. 1.0 means the same as Mahoraga.");

      // Cursed Points values are INT counts within 0 to 1000 for kills and 0 to 5000 for quests
      // and the login bonus.
      defInt(CAT_CURSED_POINTS, "kill_default", "Kill: Default", 5, 0, 1000, "CC for killing any entity");
      defInt(CAT_CURSED_POINTS, "kill_monster", "Kill: Monster", 10, 0, 1000, "CC for killing hostile mobs");
      defInt(CAT_CURSED_POINTS, "kill_strong", "Kill: Strong (50+ HP)", 25, 0, 1000, "CC for killing strong entities");
      defInt(CAT_CURSED_POINTS, "kill_boss", "Kill: Boss (100+ HP)", 50, 0, 1000, "CC for killing boss-tier entities");
      defInt(CAT_CURSED_POINTS, "quest_small", "Quest: Small", 100, 0, 5000, "CC for small quest completion");
      defInt(CAT_CURSED_POINTS, "quest_medium", "Quest: Medium", 250, 0, 5000, "CC for medium quest completion");
      defInt(CAT_CURSED_POINTS, "quest_large", "Quest: Large", 500, 0, 5000, "CC for large quest completion");
      defInt(CAT_CURSED_POINTS, "daily_login", "Daily Login Bonus", 50, 0, 5000, "CC on daily first login");
      defInt(CAT_CURSED_POINTS, "pvp_kill", "PvP Kill", 25, 0, 1000, "CC for killing another player");

      // Mob Spawning starts here; this key is mirrored to a world rule through GAMERULE_MAP, and
      // its minimum is 1, not 0.
      defInt(CAT_MOB_SPAWNING, "global_spawn_rate", "Global Spawn Rate (%)", 100, 1, 1000,
            "Natural JJC mob spawns in percent. 100 is normal, 200 doubles, 50 halves. "
            + "Above 100 only helps while the strongest player is below level 12.");
      // INT within 0 to 500, mirrored to a world rule.
      defInt(CAT_MOB_SPAWNING, "mob_difficulty", "Mob Difficulty", 100, 0, 500,
            "Health and damage of all mobs in percent. 200 means double health and double damage. "
            + "Health is set when a mob spawns, damage counts on every hit. Quest enemies stay normal.");
      // INT within 0 to 500, mirrored to a world rule.
      defInt(CAT_MOB_SPAWNING, "cursed_spirit_regen_rate", "Cursed Spirit Regen Rate", 0, 0, 500,
            "Permanent Regeneration level for cursed spirits (mobs and Cursed Spirit players). "
            + "0 means Regeneration I. Players get +1 per 10,000 Cursed Level.");
      // The BOOL switches from here to the OST switch are all mirrored to world rules.
      defBool(CAT_MOB_SPAWNING, "no_vanilla", "No Vanilla Mobs", true,
            "ON blocks vanilla Minecraft mobs (zombies, creepers and so on), also from spawners and /summon. "
            + "Turn it OFF if a server quest needs vanilla mobs.");
      defBool(CAT_MOB_SPAWNING, "spawn_changer", "Mob Spawn Changer", false,
            "Some JJC mobs bring a JJKU mob along: Naoya brings Maki, Geto brings Riko, "
            + "Sukuna Perfect brings Yuji and Yuta, Gojo brings Sukuna No Shirt.");
      defBool(CAT_MOB_SPAWNING, "no_stevenson", "No Stevenson", false,
            "ON stops the Stevenson Screen from spawning. It drops the Simple Domain item.\n"
            + "Keep OFF: the Stevenson Screen gives Simple Domain to players without a domain "
            + "(story quests 7, 24 and 28).");
      defBool(CAT_MOB_SPAWNING, "no_armory_spirit", "No Armory Spirit", false,
            "ON stops the Armory Spirit (cursed spirit grade 3 to 7) from spawning.");
      defBool(CAT_MOB_SPAWNING, "mob_fists_effects", "Mob Fists Effects", true,
            "JJC mobs apply cursed fist effects when they hit.");
      defBool(CAT_MOB_SPAWNING, "mob_osts", "Mob OSTs", true,
            "Theme music for mob fights and some kills.");
      // The three type rates are INT within 0 to 100, each mirrored to a world rule.
      defInt(CAT_MOB_SPAWNING, "type_cursed_spirit", "All Cursed Spirits", 100, 0, 100,
            "Spawn chance for all cursed spirit mobs in percent. 0 means none.\n"
            + "Keep above 0: many story and daily quests need cursed spirit kills.");
      defInt(CAT_MOB_SPAWNING, "type_curse_user", "All Curse Users", 100, 0, 100,
            "Spawn chance for all curse user mobs in percent. 0 means none.");
      defInt(CAT_MOB_SPAWNING, "type_sorcerer", "All Sorcerers", 100, 0, 100,
            "Spawn chance for all sorcerer mobs in percent. 0 means none.");
      // Every "spawn_" key below follows the pattern getEntitySpawnRate builds, "spawn_" + prefix
      // + "_" + path, so each key suffix has to match an entity path exactly for that lookup to
      // find it.
      String spTip = "Spawn rate (%), 100 = always, 0 = never. Overrides type rate.";
      // Of the per-entity keys, only spawn_jjc_sukuna, spawn_jjc_gojo_satoru and
      // spawn_jjc_fushiguro_toji are mirrored to world rules.
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_sukuna", "Sukuna", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_sukuna_fushiguro", "Sukuna (Fushiguro)", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_sukuna_perfect", "Sukuna (Perfect)", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_sukuna_manga", "Sukuna (Manga)", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_sukuna_no_shirt", "Sukuna (No Shirt)", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_sukuna_fushiguro", "Sukuna Fushiguro (Addon)", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_gojo_satoru", "Gojo Satoru", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_gojo_satoru_school_days", "Gojo (School Days)", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_gojo_manga", "Gojo (Manga)", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_gojo_school", "Gojo (School)", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_fushiguro_toji", "Fushiguro Toji", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_fushiguro_toji_bug", "Fushiguro Toji (Bug)", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_itadori_yuji", "Itadori Yuji", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_itadori_yuji_shibuya", "Itadori (Shibuya)", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_itadori_yuji_shinjuku", "Itadori (Shinjuku)", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_itadori_shinjuku", "Itadori Shinjuku (Addon)", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_fushiguro_megumi", "Fushiguro Megumi", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_fushiguro_megumi_shibuya", "Megumi (Shibuya)", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_okkotsu_yuta", "Okkotsu Yuta", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_okkotsu_yuta_culling_game", "Yuta (Culling Game)", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_yuta_culling_games", "Yuta Culling Games (Addon)", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_todo_aoi", "Todo Aoi", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_higuruma_hiromi", "Higuruma Hiromi", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_miguel", "Miguel", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_uro_takako", "Uro Takako", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_hoshi_kirara", "Hoshi Kirara", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_takada", "Takada", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_nanami_kento", "Nanami Kento", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_nobara_kugisaki", "Nobara Kugisaki", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_inumaki_toge", "Inumaki Toge", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_panda_normal", "Panda", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_zenin_maki", "Zenin Maki", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_zenin_maki_culling_game", "Zenin Maki (Culling Game)", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_kamo_noritoshi", "Kamo Noritoshi", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_miwa_kasumi", "Miwa Kasumi", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_nishimiya_momo", "Nishimiya Momo", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_kusakabe_atsuya", "Kusakabe Atsuya", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_kashimo_hajime", "Kashimo Hajime", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_yoshino_junpei", "Yoshino Junpei", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_yorozu", "Yorozu", 100, 0, 100, spTip);
      // The "jjku" keys are the ones getEntitySpawnRate builds for every namespace other than
      // "jujutsucraft".
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_hakari", "Hakari (Addon)", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_angell", "Angel (Addon)", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_kashimo_femboy", "Kashimo (Addon)", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_uraume", "Uraume (Addon)", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_shoko_ieri_school", "Shoko Ieri", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_ui_ui", "Ui Ui", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_maki_preparation", "Maki (Preparation)", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_maki_preparation_2", "Maki (Preparation 2)", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_riko_amanai", "Riko Amanai", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_geto_suguru", "Geto Suguru", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_geto_suguru_curse_user", "Geto Suguru (Curse User)", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_kenjaku", "Kenjaku", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_choso", "Choso", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_eso", "Eso", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_kechizu", "Kechizu", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_jogo", "Jogo", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_dagon", "Dagon", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_hanami", "Hanami", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_uraume", "Uraume", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_mahito", "Mahito", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_mahito_polymorphic", "Mahito (Polymorphic)", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_rika", "Rika", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_rika_2", "Rika (Full Manifestation)", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_partial_rika_entity", "Rika (Partial - Addon)", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_zenin_naoya_cursed_spirit", "Zenin Naoya (Cursed Spirit)", 100, 0, 100, spTip);
      // String.format replaces %s with the grade text and turns %% into a single %; for grade "1"
      // the tooltip reads "Spawn rate for ALL Grade 1 Cursed Spirits (%)..." with " (12 variants)"
      // appended.
      String gTip = "Spawn rate for ALL Grade %s Cursed Spirits (%%). 100 = normal, 0 = disabled. Combined with the per-entity slider below — the stricter of the two wins.";
      // These four grade keys are the ones getCursedSpiritGradeRate returns, chosen by the digit
      // after "CursedSpiritGrade" in the class name.
      defInt(CAT_MOB_SPAWNING, "grade_special_cursed_spirit", "Cursed Spirits: Special Grade", 100, 0, 100, String.format(gTip, "Special (0)") + " (6 variants)");
      defInt(CAT_MOB_SPAWNING, "grade_1_cursed_spirit", "Cursed Spirits: Grade 1", 100, 0, 100, String.format(gTip, "1") + " (12 variants)");
      defInt(CAT_MOB_SPAWNING, "grade_2_cursed_spirit", "Cursed Spirits: Grade 2", 100, 0, 100, String.format(gTip, "2") + " (20 variants)");
      defInt(CAT_MOB_SPAWNING, "grade_3_cursed_spirit", "Cursed Spirits: Grade 3", 100, 0, 100, String.format(gTip, "3") + " (25 variants)");
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_mahoraga", "Mahoraga", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_merged_beast_agito", "Merged Beast Agito", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_stevenson_screen", "Stevenson Screen", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_adjucha", "Adjucha", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_centipede", "Centipede", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_tanjerina", "Tanjerina", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_satushi", "Satushi", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_erro", "Erro", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_circle", "Circle", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_training_spirit", "Training Spirit", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_gege_akutami", "Gege Akutami", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_hussein_dong", "Hussein Dong", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_ironkk", "Ironkk", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_malenia", "Malenia", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_igris", "Igris", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_red_o", "Red O", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_shadow_1", "Shadow 1", 100, 0, 100, spTip);
      // Per-entity keys for numbered spirits stay separate from the four grade keys; nothing in
      // this class combines the two, and each getter returns its own stored value.
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_31", "Cursed Spirit Grade 31", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_32", "Cursed Spirit Grade 32", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_33", "Cursed Spirit Grade 33", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_jogo_head", "Jogo Head", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_soccer_player", "Soccer Player", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_jogo_ash", "Jogo Ash", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_divine_dog_white", "Divine Dog White", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_divine_dog_black", "Divine Dog Black", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_great_serpent", "Great Serpent", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_max_elephant", "Max Elephant", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_mahoraga_dog", "Mahoraga Dog", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_mahoraga_frog", "Mahoraga Frog", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_rabbit_escape", "Rabbit Escape", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_34", "Cursed Spirit Grade 34", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_35", "Cursed Spirit Grade 35", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_36", "Cursed Spirit Grade 36", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_37", "Cursed Spirit Grade 37", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_crow", "Crow", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_311", "Cursed Spirit Grade 311", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_38", "Cursed Spirit Grade 38", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_39", "Cursed Spirit Grade 39", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_310", "Cursed Spirit Grade 310", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_toad_2", "Toad 2", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_piercing_ox", "Piercing Ox", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_round_deer", "Round Deer", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_uzumaki", "Uzumaki", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_312", "Cursed Spirit Grade 312", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_23", "Cursed Spirit Grade 23", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_13", "Cursed Spirit Grade 13", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_sea_serpent_mini", "Sea Serpent Mini", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_garuda", "Garuda", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_24", "Cursed Spirit Grade 24", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_14", "Cursed Spirit Grade 14", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cockroaches", "Cockroaches", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_killer_1", "Killer 1", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_sea_serpent", "Sea Serpent", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_15", "Cursed Spirit Grade 15", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_22", "Cursed Spirit Grade 22", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_25", "Cursed Spirit Grade 25", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_02", "Cursed Spirit Grade 02", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_03", "Cursed Spirit Grade 03", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_05", "Cursed Spirit Grade 05", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_16", "Cursed Spirit Grade 16", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_bathynomus_giganteus", "Bathynomus Giganteus", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_313", "Cursed Spirit Grade 313", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_314", "Cursed Spirit Grade 314", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_315", "Cursed Spirit Grade 315", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_316", "Cursed Spirit Grade 316", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_317", "Cursed Spirit Grade 317", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_318", "Cursed Spirit Grade 318", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_26", "Cursed Spirit Grade 26", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_27", "Cursed Spirit Grade 27", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_28", "Cursed Spirit Grade 28", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_29", "Cursed Spirit Grade 29", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_21", "Cursed Spirit Grade 21", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_flame_tiger", "Flame Tiger", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_17", "Cursed Spirit Grade 17", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_18", "Cursed Spirit Grade 18", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_06", "Cursed Spirit Grade 06", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_07", "Cursed Spirit Grade 07", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_08", "Cursed Spirit Grade 08", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_judgeman", "Judgeman", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_toad", "Toad", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cockroach_larva", "Cockroach Larva", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_ogami", "Ogami", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_miguel_dancer", "Miguel Dancer", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_rozetsu", "Rozetsu", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_zenin_chojuro", "Zenin Chojuro", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_319", "Cursed Spirit Grade 319", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_210", "Cursed Spirit Grade 210", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_211", "Cursed Spirit Grade 211", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_212", "Cursed Spirit Grade 212", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_doll_1", "Doll 1", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_shikigami_heterocephalus_glaber", "Shikigami Heterocephalus Glaber", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_shikigami_pterosaur", "Shikigami Pterosaur", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_dhruv_lakdawalla", "Dhruv Lakdawalla", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_shikigami_rika_dhruv", "Shikigami Rika Dhruv", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_110", "Cursed Spirit Grade 110", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_09", "Cursed Spirit Grade 09", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_213", "Cursed Spirit Grade 213", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_214", "Cursed Spirit Grade 214", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_kaichi", "Kaichi", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_ryu", "Ryu", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_321", "Cursed Spirit Grade 321", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_322", "Cursed Spirit Grade 322", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_215", "Cursed Spirit Grade 215", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_111", "Cursed Spirit Grade 111", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_216", "Cursed Spirit Grade 216", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_rozetsu_shikigami_vessel", "Rozetsu Shikigami Vessel", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_rozetsu_shikigami_vessel_2", "Rozetsu Shikigami Vessel 2", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_04", "Cursed Spirit Grade 04", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_hakari_kinji", "Hakari Kinji", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_yaga_masamichi", "Yaga Masamichi", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_mechamaru", "Mechamaru", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_jujutsu_sorcerer", "Jujutsu Sorcerer", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_mei_mei", "Mei Mei", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_tsukumo_yuki", "Tsukumo Yuki", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_ino_takuma", "Ino Takuma", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_zenin_naobito", "Zenin Naobito", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_zenin_naoya", "Zenin Naoya", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_zenin_jinichi", "Zenin Jinichi", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_zenin_ogi", "Zenin Ogi", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_zenin_ranta", "Zenin Ranta", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_kukuru", "Kukuru", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_01", "Cursed Spirit Grade 01", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_curse_user", "Curse User", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_curse_user_1", "Curse User 1", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_mimiko", "Mimiko", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_nanako", "Nanako", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_negi_toshihisa", "Negi Toshihisa", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_larue", "Larue", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_kumiya_juzo", "Kumiya Juzo", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_awasaka_jiro", "Awasaka Jiro", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_haba", "Haba", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_hanyu", "Hanyu", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_takaba_fumihiko", "Takaba Fumihiko", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_charles_bernard", "Charles Bernard", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_ishigori_ryu", "Ishigori Ryu", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_kurusu_hana", "Kurusu Hana", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_hazenoki", "Hazenoki", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_reggie_star", "Reggie Star", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_daido_hagane", "Daido Hagane", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_miyo_rokujushi", "Miyo Rokujushi", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_rozetsu_shikigami", "Rozetsu Shikigami", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_transfigured_human", "Transfigured Human", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_shigemo_haruta", "Shigemo Haruta", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_orcasan", "Orcasan", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_divine_dog_totality", "Divine Dog Totality", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_nue", "Nue", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_tiger_funeral", "Tiger Funeral", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_010", "Cursed Spirit Grade 010", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_323", "Cursed Spirit Grade 323", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_hanako_hand", "Hanako Hand", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_19", "Cursed Spirit Grade 19", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_12", "Cursed Spirit Grade 12", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_011", "Cursed Spirit Grade 011", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_012", "Cursed Spirit Grade 012", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_11", "Cursed Spirit Grade 11", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_suda_manami", "Suda Manami", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_bayer", "Bayer", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_320", "Cursed Spirit Grade 320", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_zenin_nobuaki", "Zenin Nobuaki", 100, 0, 100, spTip);
      // Long keys like this one are kept whole; the full key is "Mob Spawning." plus the text
      // shown.
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_eight_handled_sword_divergent_sila_divine_general_mahoraga", "Eight Handled Sword Divergent Sila Divine General Mahoraga", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_217", "Cursed Spirit Grade 217", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_013", "Cursed Spirit Grade 013", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_112", "Cursed Spirit Grade 112", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_014", "Cursed Spirit Grade 014", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_015", "Cursed Spirit Grade 015", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_dabura_karaba", "Dabura Karaba", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_yu_haibara", "Yu Haibara", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_itadori_yuji_modulo", "Itadori Yuji (Modulo)", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_016", "Special Grade: Fly (Grade 016)", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_017", "Special Grade: Black Death (Grade 017)", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_113", "Cursed Spirit Grade 113 (Mauve)", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_219", "Cursed Spirit Grade 219", 100, 0, 100, spTip);
      // Very short suffixes like "u" and "ye" still need an exact path match in
      // getEntitySpawnRate.
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_u", "U", 100, 0, 100, spTip);
      defInt(CAT_MOB_SPAWNING, "spawn_jjku_ye", "Ye", 100, 0, 100, spTip);

      // GameRules category: every entry here has a rule in GAMERULE_MAP except limb_loss_rate and
      // sp_gain_rate, which live only in this config.
      defBool(CAT_GAMERULES, "gojo_only_six_eyes", "Gojo Only Six Eyes", false,
            "ON: only the Gojo technique keeps Six Eyes. Everyone else loses it.");
      defBool(CAT_GAMERULES, "domain_nerf", "Domain Nerf", true,
            "While your domain is active you get Domain Nerf. It blocks three heavy techniques inside the domain: "
                  + "Sukuna slot 5, Gojo slot 15 and Jogo slot 5.");
      defBool(CAT_GAMERULES, "kenjaku_limit", "Kenjaku Copies Strong Techniques", false,
            "Reversed name. ON lets Kenjaku and Okkotsu clan users copy the strong techniques when they kill.");
      defBool(CAT_GAMERULES, "black_flash_zone_stack", "Black Flash Zone Stack", true,
            "Each new Black Flash during The Zone raises the Zone level by one.");
      defBool(CAT_GAMERULES, "water_walking", "Water Walking", true,
            "Allows Water Walking from Grade 1. Players turn it on in J, Upgrade, Second Page.");
      defBool(CAT_GAMERULES, "auto_rct", "Auto RCT", true,
            "Allows the Auto RCT switch in the mastery wheel. Players also need the Reverse Cursed Mastery advancement.");
      defBool(CAT_GAMERULES, "can_steal_gojo_body", "Can Steal Gojo Body", true,
            "Kenjaku and Okkotsu clan users can copy the Gojo technique when they kill Gojo.");
      // INT within 100 to 100000, mirrored to a world rule.
      defInt(CAT_GAMERULES, "cursed_energy_cap", "Cursed Energy Cap", 2400, 100, 100000,
            "How much extra CE a player can buy with SP (100 SP for +20 CE). CE from levels does not count. "
            + "Players see it when they hover Cursed Energy on the Upgrade page.");
      // INT within 20 to 1024; syncFromGameRules passes rule values through set, so a rule value
      // of 2000 comes back into the config as 1024.
      defInt(CAT_GAMERULES, "hp_cap", "HP Cap (applies live)", 300, 20, 1024,
            "Highest max health a player can have, in HP (2 HP is 1 heart), all bonuses together. "
            + "Minecraft allows at most 1024. Players see it when they hover Health on the Upgrade page. "
            + "Applies live.");
      defInt(CAT_GAMERULES, "black_flash_mastery_cap", "Black Flash Mastery Cap", 50, 1, 1000,
            "Highest Black Flash mastery a player can build up.");
      // INT within 0 to 100000 with default 0, mirrored to a world rule.
      defInt(CAT_GAMERULES, "power_cap", "Minimum Power (named Power Cap)", 0, 0, 100000,
            "Not a limit, despite the name. 0 is normal: Power comes from level and rank. "
            + "Above 0 every player gets at least this Power (Strength level) and the rank Power is skipped.");
      defInt(CAT_GAMERULES, "item_drop_rate", "Item Drop Rate", 100, 0, 1000,
            "Scales every JJKU kill drop chance. 200 doubles, 50 halves, 0 means no drops.");
      defBool(CAT_GAMERULES, "geto_keep_spirits", "Geto Keep Spirits", false,
            "Geto users keep their cursed spirits when they die and get them back on respawn.");
      defBool(CAT_GAMERULES, "geto_absorb_on_kill", "Geto Absorb on Kill", false,
            "Geto users absorb a cursed spirit when they kill it. With the Geto extension other mobs too.");
      defInt(CAT_GAMERULES, "rika_pure_love", "Rika Pure Love Level", 2, 1, 10,
            "Size and block damage of Rika's Pure Love beam. 1 is the weakest.");
      defBool(CAT_GAMERULES, "hardcore_mode", "Hardcore Mode (no effect)", false,
            "Has no effect right now. It was meant to make mob AI stronger.");
      defBool(CAT_GAMERULES, "air_combat", "Air Combat", false,
            "Turns on the Air Combo. Space while charging a hit launches the enemy (Rising forms), the Air "
            + "Combo key flies after it, Shift in the air hits it down (Down forms). No jumping while you "
            + "hit. Off means everything works like normal JJC.");
      defBool(CAT_GAMERULES, "limb_loss", "Limb Loss", false,
            "Players can lose an arm or a leg when hit. The chance grows with damage. Creative players are safe.");
      // INT mirrored to a world rule, while the DOUBLE limb_loss_rate below has no rule.
      defInt(CAT_GAMERULES, "limb_loss_speed", "Limb Loss Speed (Int)", 1, 0, 10,
            "Old chance factor for limb loss. Only used when Limb Loss Rate is 0.");
      // DOUBLE within 0 to 10 and not in GAMERULE_MAP, so apply and sync never touch it.
      defDouble(CAT_GAMERULES, "limb_loss_rate", "Limb Loss Rate", 0.1, 0.0, 10.0,
            "Per-damage limb-loss chance multiplier (e.g. 0.1 = 0.1 × damage % chance per hit). "
            + "0 = use legacy integer above.");
      defBool(CAT_GAMERULES, "no_open_for_sukuna", "No Open Domain for Sukuna", false,
            "ON: Sukuna (in Sukuna form) cannot use the open Barrierless domain and loses that advancement. "
            + "Other players are not affected.");
      defBool(CAT_GAMERULES, "no_black_flash_cutscene", "No Black Flash Cutscene", false,
            "ON turns the Black Flash cutscene off. OFF plays it.");
      defBool(CAT_GAMERULES, "sukuna_possession_enabled", "Sukuna Possession", true,
            "Main switch for Sukuna taking over his vessel.");
      // INT within 0 to 20, mirrored to a world rule.
      defInt(CAT_GAMERULES, "sukuna_possession_rate", "Sukuna Possession Rate (x5%)", 1, 0, 20,
            "Possession chance is this value times 5 percent (1 is 5 percent, 20 is always).");
      defInt(CAT_GAMERULES, "sukuna_health_possession", "Possession: Max Health Limit", 40, 0, 1000,
            "When a vessel is hit there is a 5 percent possession chance, but only while the vessel has at "
            + "most this much max health.");
      defBool(CAT_GAMERULES, "ost_player", "OST Player", true,
            "Player hits can start character theme music.");
      defBool(CAT_GAMERULES, "overpowered_stuff", "Overpowered Manga Stuff", true,
            "Allows the strong manga extras: Gojo Imbued Power, Sukuna Powers, the Barrierless Domain key, "
            + "the Domain Extension key and World Slash. OFF blocks all of them.");
      defBool(CAT_GAMERULES, "can_tame_sukuna", "Can Tame Sukuna", false,
            "Right click a Sukuna mob with a Sukuna Finger: 10 percent chance he becomes your ally.");
      defBool(CAT_GAMERULES, "takaba_remove_armor", "Takaba Remove Armor", true,
            "Takaba's extension swaps the armor of nearby targets for joke clothes.");
      defInt(CAT_GAMERULES, "zone_stack_cap", "Black Flash Zone Stack Cap", 100, 1, 1000,
            "Highest Zone level that Black Flash stacking can reach.");
      defBool(CAT_GAMERULES, "mahoraga_adapt_everything", "Mahoraga Adapt Everything", false,
            "Players with the Mahoraga technique can adapt to every damage type. Starts after the next respawn.");
      defBool(CAT_GAMERULES, "enable_sukuna_pvp", "Veil Access Command", true,
            "Turns on /jjkuVeilAccess, so a veil owner can let other players through the veil.");
      defBool(CAT_GAMERULES, "sukuna_advancements", "Sukuna Can Get Advancements", false,
            "OFF: a player under the Sukuna effect gets no kill advancements for kills nearby.");
      defInt(CAT_GAMERULES, "purple_range", "Unlimited Purple Range", 15, 1, 100,
            "Size and range of Hollow Purple. Lower it for weak computers.");
      defInt(CAT_GAMERULES, "destruction_level", "Jogo: Flame Range Multiplier", 1, 1, 10,
            "Multiplies the range of Jogo's flames. Nothing else uses it.");
      // INT within 1 to 100; the value is stored as a whole number, default 5.
      defInt(CAT_GAMERULES, "six_eyes_level", "Six Eyes CE Multiplier (x0.1)", 5, 1, 100,
            "Technique cost with Six Eyes, divided by 10. 5 is half cost, 10 is normal, 20 is double.");
      defInt(CAT_GAMERULES, "sukuna_ce_level", "Sukuna CT Switch Cost (x0.1)", 12, 1, 100,
            "Cost of switching the Sukuna technique, divided by 10. 12 is 1.2 times.");
      defBool(CAT_GAMERULES, "tuca_donca", "Play Tuca Donca", true,
            "Hakari's Jackpot plays Tuca Donca. OFF plays the other song.");
      defInt(CAT_GAMERULES, "yorozu_sphere_limit", "Yorozu Sphere Size Limit", 30, 1, 100,
            "Size limit of Yorozu's sphere. JJC uses 15.");
      defInt(CAT_GAMERULES, "idle_transfig_level", "Idle Transfiguration Power Mult", 1, 1, 10,
            "Damage and range of Mahito's Idle Transfiguration, from 1 to 10.");
      defInt(CAT_GAMERULES, "fatigue_rate", "RCT Fatigue Rate", 20, 1, 100,
            "How much fatigue RCT builds up. Higher means tired faster. Healers get less.");
      defBool(CAT_GAMERULES, "cursed_spirit_rct", "Cursed Spirit RCT", false,
            "ON lets Cursed Spirit players use RCT. OFF: no RCT, they get passive Regeneration instead.");
      defInt(CAT_GAMERULES, "gojo_tp", "Gojo TP Cooldown (minutes)", 20, 0, 100,
            "Cooldown of Gojo's teleport in minutes.");
      defBool(CAT_GAMERULES, "no_drops", "No Drops", false,
            "ON turns off all JJKU kill drops.");
      defBool(CAT_GAMERULES, "no_power_progress", "No Power Progress", false,
            "ON: kills no longer give JJKU Cursed Level.");
      defBool(CAT_GAMERULES, "wukong_bgm", "Wukong BGM", false,
            "Plays the Wukong theme in some very strong fights.");
      defInt(CAT_GAMERULES, "system_upgrade_difficulty", "System Upgrade Difficulty", 1, 1, 10,
            "Multiplies the JJKU Cursed Level steps: Power stages, ranks after Special Grade, old Rebirth and "
            + "cursed spirit regeneration. 2 means twice the grind. Grades use the JJC setting below.");
      // Mirrored to a rule from JujutsucraftModGameRules rather than the addon's rule class;
      // jjc_pvp and jjc_gain_fame below are too.
      defInt(CAT_GAMERULES, "jjc_upgrade_difficulty", "Grade-Up Difficulty (JJC)", 2, 1, 100,
            "JJC setting. Fame needed for the grades: Special Grade needs 4000 times this, Grade 1 needs "
            + "2750 times this. Higher means slower grades.");
      defInt(CAT_GAMERULES, "domain_fame_percent", "Domain Fame %", 50, 0, 100,
            "Fame from kills while your own domain is active, in percent of normal fame. 50 is half, 100 is full, 0 is none.");
      defBool(CAT_GAMERULES, "regenerate_shikigami", "Regenerate Shikigami", true,
            "Ten Shadows users get their shikigami back every 10 minutes.");
      defBool(CAT_GAMERULES, "black_flash_nerf", "Black Flash Nerf", true,
            "After a Black Flash you can get Black Flash Fatigue. Yuji: 10 percent for 3 minutes. "
            + "Everyone else: 20 percent for 1 minute.");
      defBool(CAT_GAMERULES, "finger_reset", "Finger Reset (no effect)", false,
            "Has no effect right now. It was meant to reset fingers on death.");
      defBool(CAT_GAMERULES, "extractor_allow", "Extractor Allow", false,
            "ON: the technique extractor works for every technique. OFF: only for Yuta.");
      defBool(CAT_GAMERULES, "disable_rct", "Disable RCT", false,
            "ON turns off the JJKU parts of RCT: RCT output, Auto RCT, RCT levels, burnout, RCT scrolls and "
            + "Healer healing. The JJC RCT key still works.");
      defBool(CAT_GAMERULES, "sukuna_dismantle_entity_mode", "Sukuna Dismantle Entity Mode", true,
            "Players only. ON: Dismantle is the JJC flying slash. OFF: the older JJKU instant hit. "
            + "Sukuna mobs always use JJC.");
      defBool(CAT_GAMERULES, "sukuna_mob_native_ai", "Sukuna Mob JJC Domain", true,
            "Only the domain of Sukuna mobs. ON: the JJC Malevolent Shrine. OFF: the older JJKU shrine. "
            + "Their fighting, Dismantle and Cleave are always JJC.");
      defBool(CAT_GAMERULES, "toji_mob_native_ai", "Toji Mob Native AI", true,
            "ON: Toji mobs (also the dungeon Toji) use the JJC AI. OFF: the older JJKU AI.");
      defBool(CAT_GAMERULES, "shop_enabled", "Shop Enabled", true,
            "OFF locks the shop and blocks every purchase.");
      defBool(CAT_GAMERULES, "skill_tree_enabled", "Skill Tree Enabled", true,
              "OFF locks the Skill Tree and the Upgrade page buttons (stats, Train Your Spirit, Meditation). "
                      + "Rebirth and Binding Vows still work.\nKeep ON: story quest 1 needs Meditation, so OFF "
                      + "stops the whole story. The Daily Training quest needs it too.");

      defBool(CAT_GAMERULES, "disable_fame_level", "Disable Fame Level", false,
            "ON freezes the level (Lv.) that comes from fame. Fame itself still goes up.\n"
            + "Keep OFF: story quests 16 and 22 need levels above 20.");
      defBool(CAT_GAMERULES, "disable_random_simple_domain", "Disable Random Simple Domain", false,
            "ON: Simple Domain is no longer given by its normal sources (Stevenson Screen item, Kusakabe "
            + "technique, Tsukumo).\n"
            + "Keep OFF: players without a domain need Simple Domain for story quests 7, 24 and 28.");
      defBool(CAT_GAMERULES, "disable_random_domain_expansion", "Disable Random Domain Expansion", false,
            "ON: Domain Expansion is no longer given by chance on damage, by loot, by the Hakari or "
            + "Higuruma technique or by Kenjaku.\n"
            + "Keep OFF: the Rebirth domain quest and the Gojo trials need Domain Expansion.");
      defBool(CAT_GAMERULES, "disable_random_domain_amplification", "Disable Random Domain Amplification", false,
            "ON: Domain Amplification is no longer given by chance on damage, by loot or by Kenjaku.");
      defBool(CAT_GAMERULES, "disable_random_rct", "Disable Random RCT", false,
            "ON: JJC no longer gives the RCT advancements by a random roll when you take damage. "
            + "Other ways still work.");
      defBool(CAT_GAMERULES, "old_rebirth", "Old Rebirth (Grade System)", false,
            "OFF (default): Fame Rebirth with 7 stages and HP and damage bonuses. "
            + "ON: the old Grade Rebirth (Wu, Ryomen Sage, Yin Yang).");
      defBool(CAT_GAMERULES, "sukuna_vessel_lock_abilities", "Sukuna Vessel: Lock Unearned Abilities", true,
            "A Sukuna vessel can only use RCT and Domain Expansion if they earned the advancement "
            + "themselves. Stops free RCT during possession.");
      defBool(CAT_GAMERULES, "culling_games", "Culling Games", false,
            "Culling Games points: every kill gives the killer 1 point. "
            + "/jjkuKogane only works while this is on.");
      defBool(CAT_GAMERULES, "random_ct", "Random CT Changer Only", false,
            "ON: the normal JJC Cursed Technique Changer does nothing, kill drops give the Random CT Changer instead.");
      defBool(CAT_GAMERULES, "only_one_sukuna", "Only One Sukuna", false,
            "Only one Sukuna vessel on the server. Eating a finger fails while one exists and the finger comes back.");
      defBool(CAT_GAMERULES, "sukuna_enchain", "Sukuna Enchain", true,
            "Allows /enchain, a vow between a Sukuna vessel and a holder.");
      // INT within 0 to 100 percent, mirrored to a world rule.
      defInt(CAT_GAMERULES, "sukuna_enchain_rate", "Sukuna Enchain Transfer %", 5, 0, 100,
            "Success chance of an Enchain transfer in percent. On failure the vessel loses all fingers and a Sukuna or Meguna mob spawns.");
      defInt(CAT_GAMERULES, "rct_level_cap", "RCT Level Cap", 20, 1, 1000,
            "Highest RCT level.");
      defBool(CAT_GAMERULES, "rct_limit", "RCT Level Steps", true,
            "How the RCT level is worked out. ON: fixed steps by RCT uses (3, 7, 9, 14). "
            + "OFF: RCT uses divided by 50,000. Both stop at the RCT Level Cap.");
      defBool(CAT_GAMERULES, "black_flash_reworked", "Black Flash Reworked", true,
            "ON: the JJKU Black Flash with a hidden build up counter (50, minus 3 per Rebirth level). "
            + "OFF: the old system.");
      // BOOL default false, mirrored to JJKU_DISABLE_BINDING_VOWS; the value is passed to the rule
      // as it is.
      defBool(CAT_GAMERULES, "binding_vow", "Disable Binding Vows", false,
            "ON turns Binding Vows off. OFF (default): Binding Vows work.");
      defBool(CAT_GAMERULES, "rare_sukuna_fingers", "Rare Sukuna Fingers", false,
              "ON: mobs drop Sukuna Fingers only 1 in 100 times, and for Yuji and Megumi the first finger works "
                      + "only 1 in 100 times, 15 in 100 in the Sukuna or Itadori clan (a fail takes the finger and kills you).\n"
                      + "Keep OFF so story quests 2, 21 and 25 stay doable, they need Sukuna Fingers.");

      defBool(CAT_GAMERULES, "daily_quests", "Daily Quests", true,
            "Turns the DAILY quest tab on or off.\n"
            + "Keep ON for daily quests.");
      defBool(CAT_GAMERULES, "healer_heals_enemies", "Healer Heals Enemies", false,
              "ON: the Healer profession heals everyone nearby, enemies too. OFF: only allies. "
                      + "Curses are never healed, they get hurt.");

      // copyMirroredRulesFromOverworld skips this rule, so only the rule set that applyToGameRules
      // writes receives the value.
      defBool(CAT_GAMERULES, "jjc_pvp", "Player vs Player (JJC)", true,
              "JJC setting. ON: players can hurt each other with techniques, moves and domains. Only the "
                      + "main world is changed here, other worlds keep their own value.\n"
                      + "Keep ON: story quest 28 needs player kills.");
      defBool(CAT_GAMERULES, "jjc_gain_fame", "Gain Fame (JJC)", true,
              "JJC setting. Players get Fame for kills. Fame gives grades and the levels above 20.\n"
                      + "Keep ON: story quests 12, 16 and 22 need levels from Fame, and players only unlock Domain "
                      + "Expansion and Simple Domain with Fame on (story quests 7, 24 and 28).");

      // Not in GAMERULE_MAP, so no world rule ever changes it or is changed by it.
      defInt(CAT_GAMERULES, "sp_gain_rate", "SP Gain Rate (config only)", 100, 0, 1000,
            "SP gain rate (% of default). Not a /gamerule — purely config, read by the SP scaling code.");

      // More Trait Bonuses entries, appended after the five registered earlier in the same bucket.
      defDouble(CAT_TRAITS, "vessel_one_speed", "Vessel One (WIP): Speed", 1.05, 0.5, 3.0, "Vessel One (WIP, not obtainable yet) speed multiplier");
      defDouble(CAT_TRAITS, "vessel_one_ce_regen", "Vessel One (WIP): CE Regen", 1.10, 0.5, 3.0, "Vessel One (WIP, not obtainable yet) CE regen multiplier");
      defDouble(CAT_TRAITS, "cursed_queen_damage", "Cursed Queen: Damage", 1.10, 0.5, 3.0, "Cursed Queen damage multiplier");
      defDouble(CAT_TRAITS, "cursed_queen_health", "Cursed Queen: Health", 1.05, 0.5, 3.0, "Cursed Queen health multiplier");
      defDouble(CAT_TRAITS, "sword_master_speed", "Sword Master: Speed", 1.05, 0.5, 3.0, "Sword Master speed multiplier");
      defDouble(CAT_TRAITS, "sword_master_ce_regen", "Sword Master: CE Regen", 1.00, 0.5, 3.0, "Sword Master CE regen multiplier");
      defDouble(CAT_TRAITS, "heavenly_restriction_damage", "Heavenly Restriction: Damage", 1.30, 0.5, 3.0, "Heavenly Restriction damage multiplier");
      // Minimum 0.0 here, unlike the 0.5 floor of the other trait multipliers, so this one can be
      // zero.
      defDouble(CAT_TRAITS, "heavenly_restriction_ce", "Heavenly Restriction: CE", 0.00, 0.0, 3.0, "Heavenly Restriction CE amount (0 = none)");
      defDouble(CAT_TRAITS, "prodigy_xp_mult", "Prodigy: XP Multiplier", 1.50, 0.5, 5.0, "Prodigy XP gain multiplier");
      defDouble(CAT_TRAITS, "prodigy_sp_mult", "Prodigy: SP Multiplier", 1.30, 0.5, 5.0, "Prodigy SP gain multiplier");

      // More Clan Bonuses entries, appended after the earlier Clan Bonuses ones.
      defDouble(CAT_CLANS, "gojo_speed", "Gojo Clan: Speed", 1.05, 0.5, 3.0, "Gojo Clan speed multiplier");
      defDouble(CAT_CLANS, "zenin_speed", "Zenin Clan: Speed", 1.10, 0.5, 3.0, "Zenin Clan speed multiplier");
      defDouble(CAT_CLANS, "zenin_health", "Zenin Clan: Health", 1.00, 0.5, 3.0, "Zenin Clan health multiplier");
      defDouble(CAT_CLANS, "kamo_ce_regen", "Kamo Clan: CE Regen", 1.05, 0.5, 3.0, "Kamo Clan CE regen multiplier");
      defDouble(CAT_CLANS, "kamo_damage", "Kamo Clan: Melee Damage", 1.05, 0.5, 3.0, "Kamo Clan MELEE damage multiplier (vanilla attacks only — does not affect cursed technique damage)");
      defDouble(CAT_CLANS, "inumaki_health", "Inumaki Clan: Health", 1.00, 0.5, 3.0, "Inumaki Clan health multiplier");
      defDouble(CAT_CLANS, "inumaki_speed", "Inumaki Clan: Speed", 1.00, 0.5, 3.0, "Inumaki Clan speed multiplier");
      defDouble(CAT_CLANS, "fushiguro_damage", "Fushiguro Clan: Melee Damage", 1.05, 0.5, 3.0, "Fushiguro Clan MELEE damage multiplier (vanilla attacks only — Shikigami/Domain damage is unaffected, and the separate Fushiguro combat hook in WhenEntityAttackedProcedureMixin:622 does not read this key)");
      defDouble(CAT_CLANS, "fushiguro_ce_regen", "Fushiguro Clan: CE Regen", 1.05, 0.5, 3.0, "Fushiguro Clan CE regen multiplier");
      defDouble(CAT_CLANS, "okkotsu_ce", "Okkotsu Clan: CE Capacity", 1.20, 0.5, 3.0, "Okkotsu Clan CE capacity multiplier");
      defDouble(CAT_CLANS, "okkotsu_damage", "Okkotsu Clan: Melee Damage", 1.10, 0.5, 3.0, "Okkotsu Clan MELEE damage multiplier (vanilla attacks only — Rika runs as its own entity with a fixed ATTACK_DAMAGE and is unaffected)");
      defDouble(CAT_CLANS, "tsukumo_health", "Tsukumo Clan: Health", 1.10, 0.5, 3.0, "Tsukumo Clan health multiplier");
      defDouble(CAT_CLANS, "tsukumo_damage", "Tsukumo Clan: Melee Damage", 1.05, 0.5, 3.0, "Tsukumo Clan MELEE damage multiplier (vanilla attacks only — does not affect cursed technique damage)");
      defDouble(CAT_CLANS, "kashimo_speed", "Kashimo Clan: Speed", 1.05, 0.5, 3.0, "Kashimo Clan speed multiplier");
      defDouble(CAT_CLANS, "kashimo_damage", "Kashimo Clan: Melee Damage", 1.10, 0.5, 3.0, "Kashimo Clan MELEE damage multiplier (vanilla attacks only — Kashimo's lightning/CT damage runs through JJC procedures that never read ATTACK_DAMAGE)");
      defDouble(CAT_CLANS, "hakari_ce", "Hakari Clan: CE Capacity", 1.10, 0.5, 3.0, "Hakari Clan CE capacity multiplier");
      defDouble(CAT_CLANS, "higuruma_ce_regen", "Higuruma Clan: CE Regen", 1.05, 0.5, 3.0, "Higuruma Clan CE regen multiplier");

      // legendaryFactor reads this entry and the next one by their full key strings, "General
      // Settings.legendary_rarity_multiplier" and "General
      // Settings.legendary_clan_rarity_multiplier"; renaming either key here makes that lookup
      // read 0.0.
      defDouble(CAT_GENERAL, "legendary_rarity_multiplier", "Legendary CT Rarity Multiplier",
            1.0, 0.0, 10.0,
            "Scales the roll chance of Sukuna / Gojo / Yuta / Mahoraga / Megumi / Yuji / Maki / Dabura. "
            + "1.0 = normal, 0.1 = 10x rarer, 0.0 = disabled, 2.0 = twice as common.");
      defDouble(CAT_GENERAL, "legendary_clan_rarity_multiplier", "Legendary Clan Rarity Multiplier",
            1.0, 0.0, 10.0,
            "Scales roll % of Sukuna / Kenjaku / Gojo / Rejected Zenin / Itadori clans. "
            + "1.0 = normal, 0.1 = 10x rarer, 0.0 = disabled, 2.0 = twice as common.");
      // INT within 50 to 2000, default 300.
      defInt(CAT_GENERAL, "mahoraga_adapt_threshold", "Mahoraga: Adapt Threshold",
            300, 50, 2000,
            "Hits per damage-type before the wheel considers it adapted (JJC default = 100, lower = faster adaptation).");
      defDouble(CAT_GENERAL, "mahoraga_adapt_cursepower_mult", "Mahoraga: CursePower Per 100 Stacks",
            1.0, 0.0, 5.0,
            "CursePower bonus stamped on the main-hand weapon per 100 stacks of 'toLiving' adaptation "
            + "(JJC default = 2.5, 0 = no weapon buff).");
      defInt(CAT_GENERAL, "mahoraga_adapt_max_slots", "Mahoraga: Max Adaptation Slots",
            50, 5, 800,
            "Max unique adaptations the wheel can remember (JJC default = 800, lower = forces overwriting old data).");
      defInt(CAT_GENERAL, "mahoraga_perfect_guard_threshold", "Mahoraga: Perfect Guard Threshold",
            80, 10, 500,
            "Per-damage-type counter needed on the wheel before an attack is perfect-guarded "
            + "(JJC default = 50, higher = harder to reach).");

      // Chances as fractions within 0 to 1, default 0.15.
      defDouble(CAT_GENERAL, "sukuna_finger_sukuna_clan_chance", "Sukuna Finger: Sukuna Clan Chance",
              0.15, 0.0, 1.0,
              "Chance from 0 to 1 that a Sukuna finger works for a Sukuna clan player. "
                      + "Default 0.15 = 15 percent.");
      defDouble(CAT_GENERAL, "sukuna_finger_itadori_clan_chance", "Sukuna Finger: Itadori Clan Chance",
              0.15, 0.0, 1.0,
              "Chance from 0 to 1 that a Sukuna finger works for an Itadori clan player. "
                      + "Default 0.15 = 15 percent.");
      defDouble(CAT_GENERAL, "sukuna_finger_other_chance", "Sukuna Finger: Other Players Chance",
              0.01, 0.0, 1.0,
              "Chance from 0 to 1 that a Sukuna finger works for everyone else. "
                      + "Perfect Vessel gets twice this. Default 0.01 = 1 percent.");

      // INT within 0 to 100000, default 5000.
      defInt(CAT_GENERAL, "extension_unlock_sp", "Extension Unlock SP Cost", 5000, 0, 100000, "SP required to unlock extensions");
      defInt(CAT_GENERAL, "domain_level_per_uses", "Domain Level: Uses per Level", 100, 1, 10000, "Domain uses needed per domain level (max level 10)");

      defBool(CAT_GENERAL, "extensions_in_ability_bar", "Extensions in Ability Bar", true, "Show extension moves in ability bar (not altar/radial)");
      defBool(CAT_GENERAL, "allow_extension_in_pvp", "Allow Extensions in PvP", true, "Allow extension techniques in PvP");

      // INT within 1 to 7, default 7, so the default is already the maximum.
      defInt(CAT_GENERAL, "rebirth_max_level", "Rebirth Max Level", 7, 1, 7,
              "Maximum rebirth level. Hard ceiling is 7 - the fame and bonus tables only have 7 steps.");

      // Seven costs, each within 0 to 100000, doubling from 500 to 32000.
      defInt(CAT_GENERAL, "rebirth_cost_1", "Rebirth Cost Level 1", 500, 0, 100000, "SP cost for rebirth level 1");
      defInt(CAT_GENERAL, "rebirth_cost_2", "Rebirth Cost Level 2", 1000, 0, 100000, "SP cost for rebirth level 2");
      defInt(CAT_GENERAL, "rebirth_cost_3", "Rebirth Cost Level 3", 2000, 0, 100000, "SP cost for rebirth level 3");
      defInt(CAT_GENERAL, "rebirth_cost_4", "Rebirth Cost Level 4", 4000, 0, 100000, "SP cost for rebirth level 4");
      defInt(CAT_GENERAL, "rebirth_cost_5", "Rebirth Cost Level 5", 8000, 0, 100000, "SP cost for rebirth level 5");
      defInt(CAT_GENERAL, "rebirth_cost_6", "Rebirth Cost Level 6", 16000, 0, 100000, "SP cost for rebirth level 6");
      defInt(CAT_GENERAL, "rebirth_cost_7", "Rebirth Cost Level 7", 32000, 0, 100000, "SP cost for rebirth level 7");
      // Per-level bonuses as fractions within 0 to 1, e.g. 0.05.
      defDouble(CAT_GENERAL, "rebirth_ce_regen_bonus", "Rebirth CE Regen Bonus/Level", 0.05, 0.0, 1.0, "CE regen bonus per rebirth level");
      defDouble(CAT_GENERAL, "rebirth_dmg_bonus", "Rebirth Damage Bonus/Level", 0.05, 0.0, 1.0,
              "Damage bonus per rebirth level (0.05 = +5% per level, the value that was hardcoded before)");
      defDouble(CAT_GENERAL, "rebirth_hp_bonus", "Rebirth HP Bonus/Level", 0.05, 0.0, 1.0, "HP bonus per rebirth level");
      defDouble(CAT_GENERAL, "rebirth_speed_bonus", "Rebirth Speed Bonus/Level", 0.02, 0.0, 1.0, "Speed bonus per rebirth level");

      // Multipliers with minimums of 0.1 and 0.5, so neither can be zero.
      defDouble(CAT_GENERAL, "training_spirit_sp_multiplier", "Training Spirit: SP Multiplier", 1.00, 0.1, 10.0, "SP per point of damage dealt to Training Spirit (damage × this)");
      defDouble(CAT_GENERAL, "training_spirit_damage_mult", "Training Spirit: Damage Mult", 3.00, 0.5, 10.0, "How much stronger the Training Spirit hits compared to normal (3.0 = 3x)");
      defInt(CAT_GENERAL, "training_spirit_duration", "Training Spirit: Duration (sec)", 300, 30, 3600, "How long the Training Spirit stays before despawning (seconds)");

      // INT within 1 to 100, default 13.
      defInt(CAT_GENERAL, "shop_item_count", "Shop Item Count", 13, 1, 100, "Number of items in the shop");
      defBool(CAT_GENERAL, "enable_daily_missions", "Enable Daily Missions", true, "Enable daily mission system");
      defBool(CAT_GENERAL, "enable_training_spirits", "Enable Training Spirits", true, "Enable training spirit spawning");
      defInt(CAT_GENERAL, "training_spirit_max_level", "Training Spirit Max Level", 4, 1, 10, "Maximum training spirit difficulty");

      // BOOL default true.
      defBool(CAT_GENERAL, "fame_leveling_enabled", "Fame Leveling Enabled", true,
              "Levels above 20 come from Fame (Fame per level is set below). OFF: the level stops at what the "
                      + "grade gives, up to 20.\nKeep ON: story quests 16 and 22 need levels above 20.");
      // INT within 1 to 25, default 25, so the default is already the maximum.
      defInt(CAT_GENERAL, "fame_leveling_max_level", "Fame Leveling: Max Level", 25, 1, 25,
              "Highest level players can reach with Fame. 25 at most.\nKeep at 25: story quest 22 needs level 25.");
      defInt(CAT_GENERAL, "fame_per_level", "Fame Leveling: Fame per Level", 80, 1, 10000, "How much fame is needed per level (Level = Fame / this value)");
      // INT within 1 to 10000000, default 100000; the maximum still fits in an int.
      defInt(CAT_GENERAL, "fame_per_level_above_20", "Fame Leveling: Fame per Level above 20", 100000, 1, 10000000,
              "Fame needed for each level above 20 (Lv. 21 = 1x, Lv. 25 = 5x). Levels up to 20 come from the grade.");
   }

   // Config keys that mirror a world game rule.
   private static final Map<String, GameRules.Key<?>> GAMERULE_MAP = new HashMap<>();

   /**
    * Returns the m_46328_ value of the rule key mirrored by configKey, or null when that key has
    * no rule.
    */
   public static String gameruleId(String configKey) {
      GameRules.Key<?> k = GAMERULE_MAP.get(configKey);
      return k == null ? null : k.m_46328_();
   }

   static {
      // Runs after the registering static block, by textual order. Keys are built as category +
      // "." + name exactly as def builds them; a key that matched no registered entry would read
      // null from CONFIG and be skipped by both applyToGameRules and syncFromGameRules.
      GAMERULE_MAP.put(CAT_MOB_SPAWNING + ".mob_difficulty", JujutsucraftaddonModGameRules.JJKU_DIFFICULTY);
      GAMERULE_MAP.put(CAT_MOB_SPAWNING + ".global_spawn_rate", JujutsucraftaddonModGameRules.JJKU_MOB_SPAWNING_RATE);
      GAMERULE_MAP.put(CAT_MOB_SPAWNING + ".type_cursed_spirit", JujutsucraftaddonModGameRules.JJKU_CURSED_SPIRIT_RATE);
      GAMERULE_MAP.put(CAT_MOB_SPAWNING + ".type_curse_user", JujutsucraftaddonModGameRules.JJKU_CURSE_USERS_RATE);
      GAMERULE_MAP.put(CAT_MOB_SPAWNING + ".type_sorcerer", JujutsucraftaddonModGameRules.JJKU_SORCERERS_RATE);
      GAMERULE_MAP.put(CAT_MOB_SPAWNING + ".no_vanilla", JujutsucraftaddonModGameRules.JJKU_NO_VANILLA);
      GAMERULE_MAP.put(CAT_MOB_SPAWNING + ".spawn_changer", JujutsucraftaddonModGameRules.JJKU_SPAWN_CHANGER);
      GAMERULE_MAP.put(CAT_MOB_SPAWNING + ".no_stevenson", JujutsucraftaddonModGameRules.JJKU_NO_STEVENSON);
      GAMERULE_MAP.put(CAT_MOB_SPAWNING + ".no_armory_spirit", JujutsucraftaddonModGameRules.JJKU_NO_ARMORY_SPIRIT);
      GAMERULE_MAP.put(CAT_MOB_SPAWNING + ".mob_fists_effects", JujutsucraftaddonModGameRules.JJKU_NPC_FISTS);
      GAMERULE_MAP.put(CAT_MOB_SPAWNING + ".mob_osts", JujutsucraftaddonModGameRules.JJKU_MOB_OSTS);
      GAMERULE_MAP.put(CAT_MOB_SPAWNING + ".cursed_spirit_regen_rate", JujutsucraftaddonModGameRules.JJKU_CURSED_SPIRIT_REGEN);
      GAMERULE_MAP.put(CAT_MOB_SPAWNING + ".spawn_jjc_sukuna", JujutsucraftaddonModGameRules.JJKU_SUKUNA_RATE);
      GAMERULE_MAP.put(CAT_MOB_SPAWNING + ".spawn_jjc_gojo_satoru", JujutsucraftaddonModGameRules.JJKU_GOJO_RATE);
      GAMERULE_MAP.put(CAT_MOB_SPAWNING + ".spawn_jjc_fushiguro_toji", JujutsucraftaddonModGameRules.JJKU_TOJI_RATE);

      GAMERULE_MAP.put(CAT_GAMERULES + ".gojo_only_six_eyes", JujutsucraftaddonModGameRules.JJKU_GOJO_ONLY_SIX_EYES);
      GAMERULE_MAP.put(CAT_GAMERULES + ".old_rebirth", JujutsucraftaddonModGameRules.JJKU_OLD_REBIRTH);
      GAMERULE_MAP.put(CAT_GAMERULES + ".domain_nerf", JujutsucraftaddonModGameRules.JJKU_DOMAIN_NERF);
      GAMERULE_MAP.put(CAT_GAMERULES + ".kenjaku_limit", JujutsucraftaddonModGameRules.JJKU_KENJAKU_LIMIT);
      GAMERULE_MAP.put(CAT_GAMERULES + ".black_flash_zone_stack", JujutsucraftaddonModGameRules.JJKU_ZONE_STACK);
      GAMERULE_MAP.put(CAT_GAMERULES + ".water_walking", JujutsucraftaddonModGameRules.JJKU_WATER_WALK);
      GAMERULE_MAP.put(CAT_GAMERULES + ".auto_rct", JujutsucraftaddonModGameRules.JJKU_AUTO_RCT);
      GAMERULE_MAP.put(CAT_GAMERULES + ".can_steal_gojo_body", JujutsucraftaddonModGameRules.JJKU_CAN_STEAL_GOJO);
      GAMERULE_MAP.put(CAT_GAMERULES + ".cursed_energy_cap", JujutsucraftaddonModGameRules.JJKU_CE_CAP);
      GAMERULE_MAP.put(CAT_GAMERULES + ".hp_cap", JujutsucraftaddonModGameRules.JJKU_HP_CAP);
      GAMERULE_MAP.put(CAT_GAMERULES + ".black_flash_mastery_cap", JujutsucraftaddonModGameRules.JJKU_BF_MASTERY_CAP);
      GAMERULE_MAP.put(CAT_GAMERULES + ".power_cap", JujutsucraftaddonModGameRules.JJKU_POWER_CAP);
      GAMERULE_MAP.put(CAT_GAMERULES + ".item_drop_rate", JujutsucraftaddonModGameRules.JJKU_DROP_RATE);
      GAMERULE_MAP.put(CAT_GAMERULES + ".geto_keep_spirits", JujutsucraftaddonModGameRules.JJKU_GETO_KEEP_SPIRITS);
      GAMERULE_MAP.put(CAT_GAMERULES + ".geto_absorb_on_kill", JujutsucraftaddonModGameRules.JJKU_GETO_ABSORB_SPIRITS_ON_KILL);
      GAMERULE_MAP.put(CAT_GAMERULES + ".rika_pure_love", JujutsucraftaddonModGameRules.JJKU_RIKA_PURE_LOVE);
      GAMERULE_MAP.put(CAT_GAMERULES + ".hardcore_mode", JujutsucraftaddonModGameRules.JJKU_HARDCORE_MODE);
      GAMERULE_MAP.put(CAT_GAMERULES + ".air_combat", JujutsucraftaddonModGameRules.JJKU_AIR_COMBAT);
      GAMERULE_MAP.put(CAT_GAMERULES + ".limb_loss", JujutsucraftaddonModGameRules.JJKU_LIMB_LOSS);
      GAMERULE_MAP.put(CAT_GAMERULES + ".culling_games", JujutsucraftaddonModGameRules.JJKU_CULLING_GAMES);
      GAMERULE_MAP.put(CAT_GAMERULES + ".random_ct", JujutsucraftaddonModGameRules.JJKU_RANDOM_CT);
      GAMERULE_MAP.put(CAT_GAMERULES + ".only_one_sukuna", JujutsucraftaddonModGameRules.JJKU_ONLY_ONE_SUKUNA);
      GAMERULE_MAP.put(CAT_GAMERULES + ".rct_level_cap", JujutsucraftaddonModGameRules.JJKU_RCT_LEVEL_CAP);
      GAMERULE_MAP.put(CAT_GAMERULES + ".rct_limit", JujutsucraftaddonModGameRules.JJKU_RCT_LIMIT);
      GAMERULE_MAP.put(CAT_GAMERULES + ".black_flash_reworked", JujutsucraftaddonModGameRules.JJKU_BLACK_FLASH_REWORKED);
      GAMERULE_MAP.put(CAT_GAMERULES + ".binding_vow", JujutsucraftaddonModGameRules.JJKU_DISABLE_BINDING_VOWS);
      GAMERULE_MAP.put(CAT_GAMERULES + ".overpowered_stuff", JujutsucraftaddonModGameRules.JJKU_OVERPOWERED_STUFF);
      GAMERULE_MAP.put(CAT_GAMERULES + ".limb_loss_speed", JujutsucraftaddonModGameRules.JJKU_LIMB_LOSS_SPEED);
      GAMERULE_MAP.put(CAT_GAMERULES + ".no_open_for_sukuna", JujutsucraftaddonModGameRules.JJKU_NO_OPEN_FOR_SUKUNA);
      GAMERULE_MAP.put(CAT_GAMERULES + ".no_black_flash_cutscene", JujutsucraftaddonModGameRules.JJKU_NO_BLACK_FLASH_CUTSCENE);
      GAMERULE_MAP.put(CAT_GAMERULES + ".sukuna_possession_enabled", JujutsucraftaddonModGameRules.JJKU_SUKUNA_POSSESSION_ENABLED);
      GAMERULE_MAP.put(CAT_GAMERULES + ".sukuna_possession_rate", JujutsucraftaddonModGameRules.JJKU_SUKUNA_POSSESSION_RATE);
      GAMERULE_MAP.put(CAT_GAMERULES + ".sukuna_enchain", JujutsucraftaddonModGameRules.JJKU_SUKUNA_ENCHAIN);
      GAMERULE_MAP.put(CAT_GAMERULES + ".sukuna_enchain_rate", JujutsucraftaddonModGameRules.JJKU_SUKUNA_ENCHAIN_TRANSFER_RATE);
      GAMERULE_MAP.put(CAT_GAMERULES + ".sukuna_health_possession", JujutsucraftaddonModGameRules.JJKU_SUKUNA_HEALTH_POSSESSION);
      GAMERULE_MAP.put(CAT_GAMERULES + ".ost_player", JujutsucraftaddonModGameRules.JJKU_OST_PLAYER);
      GAMERULE_MAP.put(CAT_GAMERULES + ".can_tame_sukuna", JujutsucraftaddonModGameRules.JJKU_CAN_TAME_SUKUNA);
      GAMERULE_MAP.put(CAT_GAMERULES + ".takaba_remove_armor", JujutsucraftaddonModGameRules.JJKU_TAKABA_REMOVE_ARMOR);
      GAMERULE_MAP.put(CAT_GAMERULES + ".zone_stack_cap", JujutsucraftaddonModGameRules.JJKU_ZONE_STACK_CAP);
      GAMERULE_MAP.put(CAT_GAMERULES + ".mahoraga_adapt_everything", JujutsucraftaddonModGameRules.JJKU_MAHORAGA_CAN_ADAPT_EVERYTHING);
      GAMERULE_MAP.put(CAT_GAMERULES + ".enable_sukuna_pvp", JujutsucraftaddonModGameRules.ENABLE_SUKUNA_PVP);
      GAMERULE_MAP.put(CAT_GAMERULES + ".sukuna_advancements", JujutsucraftaddonModGameRules.JJKU_CAN_SUKUNA_GET_ADVANCEMENTS);
      GAMERULE_MAP.put(CAT_GAMERULES + ".purple_range", JujutsucraftaddonModGameRules.JJKU_PURPLE_RANGE);
      GAMERULE_MAP.put(CAT_GAMERULES + ".destruction_level", JujutsucraftaddonModGameRules.JJKU_DESTRUCTION_LEVEL);
      GAMERULE_MAP.put(CAT_GAMERULES + ".six_eyes_level", JujutsucraftaddonModGameRules.JJKU_SIX_EYES_LEVEL);
      GAMERULE_MAP.put(CAT_GAMERULES + ".sukuna_ce_level", JujutsucraftaddonModGameRules.JJKU_SUKUNA_LEVEL);
      GAMERULE_MAP.put(CAT_GAMERULES + ".tuca_donca", JujutsucraftaddonModGameRules.JJKU_TUCA_DONCA);
      GAMERULE_MAP.put(CAT_GAMERULES + ".yorozu_sphere_limit", JujutsucraftaddonModGameRules.JJKU_YOROZU_SPHERE_LIMIT);
      GAMERULE_MAP.put(CAT_GAMERULES + ".idle_transfig_level", JujutsucraftaddonModGameRules.JJKU_IDLE_TRANSFIGURATION_LEVEL);
      GAMERULE_MAP.put(CAT_GAMERULES + ".fatigue_rate", JujutsucraftaddonModGameRules.JJKU_FATIGUE_RATE);
      GAMERULE_MAP.put(CAT_GAMERULES + ".cursed_spirit_rct", JujutsucraftaddonModGameRules.JJKU_CURSED_SPIRIT_RCT);
      GAMERULE_MAP.put(CAT_GAMERULES + ".gojo_tp", JujutsucraftaddonModGameRules.JJKU_GOJO_TP);
      GAMERULE_MAP.put(CAT_GAMERULES + ".no_drops", JujutsucraftaddonModGameRules.JJKU_NO_DROPS);
      GAMERULE_MAP.put(CAT_GAMERULES + ".no_power_progress", JujutsucraftaddonModGameRules.JJKU_NO_POWER_PROGRESS);
      GAMERULE_MAP.put(CAT_GAMERULES + ".wukong_bgm", JujutsucraftaddonModGameRules.JJKU_WUKONG_BGM);
      GAMERULE_MAP.put(CAT_GAMERULES + ".system_upgrade_difficulty", JujutsucraftaddonModGameRules.JJKU_SYSTEM_UPGRADE_DIFFICULTY);
      // This and the jjc_gain_fame and jjc_pvp mappings point at JujutsucraftModGameRules keys;
      // the rest use JujutsucraftaddonModGameRules.
      GAMERULE_MAP.put(CAT_GAMERULES + ".jjc_upgrade_difficulty", JujutsucraftModGameRules.JUJUTSUUPGRADEDIFFICULTY);
      GAMERULE_MAP.put(CAT_GAMERULES + ".domain_fame_percent", JujutsucraftaddonModGameRules.JJKU_DOMAIN_FAME_PERCENT);
      GAMERULE_MAP.put(CAT_GAMERULES + ".regenerate_shikigami", JujutsucraftaddonModGameRules.JJKU_REGENERATE_SHIKIGAMI);
      GAMERULE_MAP.put(CAT_GAMERULES + ".black_flash_nerf", JujutsucraftaddonModGameRules.JJKU_BLACK_FLASH_NERF);
      GAMERULE_MAP.put(CAT_GAMERULES + ".finger_reset", JujutsucraftaddonModGameRules.JJKU_FINGER_RESET);
      GAMERULE_MAP.put(CAT_GAMERULES + ".extractor_allow", JujutsucraftaddonModGameRules.JJKU_EXTRACTOR_ALLOW);
      GAMERULE_MAP.put(CAT_GAMERULES + ".disable_rct", JujutsucraftaddonModGameRules.JJKU_DISABLE_RCT);
      GAMERULE_MAP.put(CAT_GAMERULES + ".sukuna_dismantle_entity_mode", JujutsucraftaddonModGameRules.JJKU_SUKUNA_DISMANTLE_ENTITY_MODE);
      GAMERULE_MAP.put(CAT_GAMERULES + ".sukuna_mob_native_ai", JujutsucraftaddonModGameRules.JJKU_SUKUNA_MOB_NATIVE_AI);
      GAMERULE_MAP.put(CAT_GAMERULES + ".toji_mob_native_ai", JujutsucraftaddonModGameRules.JJKU_TOJI_MOB_NATIVE_AI);
      GAMERULE_MAP.put(CAT_GAMERULES + ".shop_enabled", JujutsucraftaddonModGameRules.JJKU_SHOP_ENABLED);
      GAMERULE_MAP.put(CAT_GAMERULES + ".skill_tree_enabled", JujutsucraftaddonModGameRules.JJKU_SKILL_TREE_ENABLED);
      GAMERULE_MAP.put(CAT_GAMERULES + ".disable_fame_level", JujutsucraftaddonModGameRules.JJKU_DISABLE_FAME_LEVEL);
      GAMERULE_MAP.put(CAT_GAMERULES + ".disable_random_simple_domain", JujutsucraftaddonModGameRules.JJKU_DISABLE_RANDOM_SIMPLE_DOMAIN);
      GAMERULE_MAP.put(CAT_GAMERULES + ".disable_random_domain_expansion", JujutsucraftaddonModGameRules.JJKU_DISABLE_RANDOM_DOMAIN_EXPANSION);
      GAMERULE_MAP.put(CAT_GAMERULES + ".disable_random_domain_amplification", JujutsucraftaddonModGameRules.JJKU_DISABLE_RANDOM_DOMAIN_AMPLIFICATION);
      GAMERULE_MAP.put(CAT_GAMERULES + ".disable_random_rct", JujutsucraftaddonModGameRules.JJKU_DISABLE_RANDOM_RCT);
      GAMERULE_MAP.put(CAT_GAMERULES + ".sukuna_vessel_lock_abilities", JujutsucraftaddonModGameRules.JJKU_SUKUNA_VESSEL_LOCK_ABILITIES);
      GAMERULE_MAP.put(CAT_GAMERULES + ".rare_sukuna_fingers", JujutsucraftaddonModGameRules.JJKU_RARE_SUKUNA_FINGERS);
      GAMERULE_MAP.put(CAT_GAMERULES + ".daily_quests", JujutsucraftaddonModGameRules.JJKU_DAILY_QUESTS);
      GAMERULE_MAP.put(CAT_GAMERULES + ".healer_heals_enemies", JujutsucraftaddonModGameRules.JJKU_HEALER_HEALS_ENEMIES);
      GAMERULE_MAP.put(CAT_GAMERULES + ".jjc_gain_fame", JujutsucraftModGameRules.JUJUTSU_GAIN_FAME);
      GAMERULE_MAP.put(CAT_GAMERULES + ".jjc_pvp", JujutsucraftModGameRules.JUJUTSUPVP);
   }

   /**
    * Passing null means every mirrored key is written.
    */
   public static void applyToGameRules() {
      applyToGameRules(null);
   }

   /**
    * Pushes mirrored config values into the rule set of the level held in overworld, then copies
    * those rules to the other levels. onlyKeys limits the pass to the given full config keys; keys
    * in it with no rule are ignored. Does nothing without a running server.
    */
   public static void applyToGameRules(Set<String> onlyKeys) {
      MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
      if (server == null)
         return;

      // The level from m_129783_ is the one whose rules are written directly; every other level
      // receives a copy afterwards.
      ServerLevel overworld = server.m_129783_();
      if (overworld == null)
         return;

      GameRules rules = overworld.m_46469_();
      int applied = 0;

      for (var mapping : GAMERULE_MAP.entrySet()) {
         String configKey = mapping.getKey();
         // Filtering by config key lets a caller push only the settings it just changed.
         if (onlyKeys != null && !onlyKeys.contains(configKey))
            continue;
         GameRules.Key<?> ruleKey = mapping.getValue();
         // A null value means the key is not in CONFIG, e.g. during a reset; the rule is left as
         // it is.
         Object value = CONFIG.get(configKey);
         if (value == null)
            continue;

         try {
            // The rule value's kind decides which cast succeeds; a wrong cast throws
            // ClassCastException, which the outer catch logs before the loop moves on to the next
            // rule.
            var typed = rules.m_46170_(ruleKey);
            // Boolean config values go to a boolean rule through m_46246_ together with the
            // server.
            if (value instanceof Boolean boolVal) {
               GameRules.BooleanValue rule = (GameRules.BooleanValue) (Object) typed;
               if (rule != null) {
                  rule.m_46246_(boolVal, server);
                  applied++;
               }
            } else if (value instanceof Number numVal) {
               // Numeric config values may back a boolean rule; fall back to 0/1 then.
               try {
                  // Numbers are tried as an integer rule first; intValue cuts doubles, e.g. 2.7 is
                  // written as 2.
                  GameRules.IntegerValue intRule = (GameRules.IntegerValue) (Object) typed;
                  if (intRule != null) {
                     intRule.m_151489_(numVal.intValue(), server);
                     applied++;
                  }
               } catch (ClassCastException ce) {
                  // Fallback for a numeric setting backed by a boolean rule: any nonzero int
                  // becomes true, so 0 writes false and 5 writes true.
                  GameRules.BooleanValue boolRule = (GameRules.BooleanValue) (Object) typed;
                  if (boolRule != null) {
                     boolRule.m_46246_(numVal.intValue() != 0, server);
                     applied++;
                  }
               }
            }
         } catch (Exception e) {
            // Failures are logged per key and never stop the loop.
            JujutsucraftaddonMod.LOGGER.warn("[JJKUR] Failed to apply gamerule '{}': {}", configKey, e.getMessage());
         }
      }

      // applied counts rules written, whether or not their value actually changed.
      JujutsucraftaddonMod.LOGGER.info("[JJKUR] Applied {} gamerule(s) to world GameRules", applied);

      // Each level from m_129785_ gets the mirrored rules copied; the level written above skips
      // itself through the identity check inside the copy.
      for (ServerLevel level : server.m_129785_()) {
         copyMirroredRulesFromOverworld(level);
      }
   }

   /**
    * Copies only the rules in GAMERULE_MAP from the level held in overworld into target, leaving
    * all other rules of target as they are. It is public, so it can also run for a single level.
    */
   public static void copyMirroredRulesFromOverworld(ServerLevel target) {
      MinecraftServer server = target.m_7654_();
      ServerLevel overworld = server.m_129783_();
      if (overworld == null)
         return;

      GameRules source = overworld.m_46469_();
      GameRules dest = target.m_46469_();
      // Same rule set object means target is the source level itself, so there is nothing to copy.
      if (source == dest)
         return;

      for (GameRules.Key<?> ruleKey : GAMERULE_MAP.values()) {
         // PvP keeps its own value in every world.
         if (ruleKey == JujutsucraftModGameRules.JUJUTSUPVP)
            continue;
         try {
            // Each rule has its own try, so one failing rule doesn't keep the rest from being
            // copied.
            copyRule(source, dest, ruleKey, server);
         } catch (Exception e) {
            JujutsucraftaddonMod.LOGGER.warn(
                  "[JJKUR] Failed to copy gamerule '{}' to {}: {}",
                  ruleKey.m_46328_(), target.m_46472_().m_135782_(), e.getMessage());
         }
      }
   }

   /**
    * The type variable T ties both values to the key's own type so m_5614_ accepts from; the cast
    * of rawKey is unchecked. A null value on either side skips the rule.
    */
   @SuppressWarnings({ "unchecked", "rawtypes" })
   private static <T extends GameRules.Value<T>> void copyRule(GameRules source, GameRules dest,
         GameRules.Key<?> rawKey, MinecraftServer server) {
      GameRules.Key<T> key = (GameRules.Key<T>) rawKey;
      T from = source.m_46170_(key);
      T to = dest.m_46170_(key);
      if (from != null && to != null) {
         to.m_5614_(from, server);
      }
   }

   /**
    * The reverse of applyToGameRules: reads each mirrored rule from the level held in overworld
    * and writes it into CONFIG through set, so coerce converts and clamps it. It does not call
    * save, so the pulled values reach disk only when save runs.
    */
   public static void syncFromGameRules() {
      MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
      if (server == null)
         return;

      ServerLevel overworld = server.m_129783_();
      if (overworld == null)
         return;

      GameRules rules = overworld.m_46469_();
      int synced = 0;

      for (var mapping : GAMERULE_MAP.entrySet()) {
         String configKey = mapping.getKey();
         GameRules.Key<?> ruleKey = mapping.getValue();
         // Only keys present in CONFIG are synced; the stored value's Java type then chooses how
         // the rule is read.
         if (!CONFIG.containsKey(configKey))
            continue;

         try {
            var typed = rules.m_46170_(ruleKey);
            Object current = CONFIG.get(configKey);
            // A Boolean in the config means the rule is read as a boolean through m_46223_.
            if (current instanceof Boolean) {
               GameRules.BooleanValue rule = (GameRules.BooleanValue) (Object) typed;
               if (rule != null) {
                  set(configKey, rule.m_46223_());
                  synced++;
               }
            } else if (current instanceof Number) {
               try {
                  // A number in the config means the rule is read as an integer through m_46288_
                  // first; if the rule turns out to be boolean, that Boolean is passed to set, and
                  // coerce stores 1 or 0 for an INT entry.
                  GameRules.IntegerValue intRule = (GameRules.IntegerValue) (Object) typed;
                  if (intRule != null) {
                     set(configKey, intRule.m_46288_());
                     synced++;
                  }
               } catch (ClassCastException ce) {
                  GameRules.BooleanValue boolRule = (GameRules.BooleanValue) (Object) typed;
                  if (boolRule != null) {
                     set(configKey, boolRule.m_46223_());
                     synced++;
                  }
               }
            }
         } catch (Exception e) {
            JujutsucraftaddonMod.LOGGER.warn("[JJKUR] Failed to sync gamerule '{}' from world: {}", configKey,
                  e.getMessage());
         }
      }

      // synced counts values passed to set, including any set went on to reject.
      JujutsucraftaddonMod.LOGGER.info("[JJKUR] Synced {} gamerule(s) from world GameRules into config", synced);
   }

   /**
    * Plain sum of the positive raw values, without legendaryFactor, so with the legendary CT
    * multiplier at 0.1 it still counts each legendary as 0.0125 while computeActualPercent counts
    * 0.00125. With the defaults it gives 101.7 for CT Roll Rates; categories that are not rate
    * categories give 0.0.
    */
   public static double sumRateCategory(String category) {
      if (!(CAT_CT_RATES.equals(category) || CAT_CLAN_RATES.equals(category)
            || CAT_TRAIT_RATES.equals(category)))
         return 0.0;
      double sum = 0.0;
      for (ConfigEntry e : getEntriesForCategory(category)) {
         double v = getDouble(e.key);
         if (v > 0)
            sum += v;
      }
      return sum;
   }

   /**
    * Same sum, but each Number found in edited replaces the live value for its key.
    */
   public static double sumRateCategoryFromMap(String category, Map<String, Object> edited) {
      if (!(CAT_CT_RATES.equals(category) || CAT_CLAN_RATES.equals(category)
            || CAT_TRAIT_RATES.equals(category)))
         return 0.0;
      double sum = 0.0;
      for (ConfigEntry e : getEntriesForCategory(category)) {
         Object ov = edited.get(e.key);
         // A non-number or missing edit falls back to the live value, matching
         // getValueFromMapOrConfig.
         double v = ov instanceof Number n ? n.doubleValue() : getDouble(e.key);
         if (v > 0)
            sum += v;
      }
      return sum;
   }

   /**
    * Scales every positive rate by 100 / sum and writes the results into edited, leaving CONFIG
    * untouched. With the trait defaults the sum is 75.65, so the scale is about 1.3219 and
    * "cursed" goes from 10 to about 13.219; all 9 trait entries change and the method returns 9. A
    * category already summing to 100 returns 0.
    */
   public static int normalizeRateCategoryIntoMap(String category, Map<String, Object> edited) {
      if (!(CAT_CT_RATES.equals(category) || CAT_CLAN_RATES.equals(category)
            || CAT_TRAIT_RATES.equals(category)))
         return 0;
      double sum = sumRateCategoryFromMap(category, edited);
      // An all-zero category has nothing to scale, which also avoids dividing by zero.
      if (sum <= 0)
         return 0;
      double scale = 100.0 / sum;
      int changed = 0;
      for (ConfigEntry e : getEntriesForCategory(category)) {
         Object ov = edited.get(e.key);
         double cur = ov instanceof Number n ? n.doubleValue() : getDouble(e.key);
         // Entries at 0 or below are skipped, so disabled rates stay disabled.
         if (cur <= 0)
            continue;
         double next = cur * scale;
         // The 1e-9 tolerance keeps entries whose value would not change from being written or
         // counted.
         if (Math.abs(next - cur) > 1e-9) {
            // next is passed with the entry's min and max to Mth.m_14008_; since each positive
            // value is at most the sum, next is at most 100 and already inside the 0 to 100 rate
            // range.
            edited.put(e.key, Mth.m_14008_(next, e.min, e.max));
            changed++;
         }
      }
      return changed;
   }

   /**
    * Only CT Roll Rates and Clan Rates get the fill-to-100 behaviour; Trait Roll Rates is left
    * out.
    */
   public static boolean keepsRatesAt100(String category) {
      return CAT_CT_RATES.equals(category) || CAT_CLAN_RATES.equals(category);
   }

   // Rescales the other positive rates so the category sums to 100; pinned entries stay unless they alone overflow.
   public static void fillRateRestTo100(String category, String changedKey, Map<String, Object> edited, Set<String> pinned) {
      // Returns without changes for any category outside CT Roll Rates and Clan Rates. The changed
      // key's own value is never altered; only the other positive entries in edited are rewritten.
      if (!keepsRatesAt100(category))
         return;
      // x is the new value of the changed key, from edited when it holds a number there, otherwise
      // from CONFIG.
      double x = getValueFromMapOrConfig(changedKey, edited);
      double pinnedSum = 0.0;
      double freeSum = 0.0;
      List<ConfigEntry> others = new ArrayList<>();
      // others collects the positive entries except the changed one; entries at 0 are left out, so
      // they stay at 0.
      for (ConfigEntry e : getEntriesForCategory(category)) {
         if (e.key.equals(changedKey))
            continue;
         double v = getValueFromMapOrConfig(e.key, edited);
         if (v <= 0)
            continue;
         others.add(e);
         if (pinned.contains(e.key))
            pinnedSum += v;
         else
            freeSum += v;
      }
      // Worked case: x = 50, pinned 20, free 40 gives 100 − 50 − 20 = 30 ≥ 0, so only free entries
      // scale. With x = 90 instead the room after the pinned sum is −10, so scaleAll is chosen and
      // the pinned entries scale too. Having no free entries also forces scaleAll.
      boolean scaleAll = freeSum <= 0 || (100.0 - x - pinnedSum) < 0;
      // base is the total being rescaled and room the space left for it; both depend on whether
      // pinned entries take part.
      double base = scaleAll ? (freeSum + pinnedSum) : freeSum;
      double room = scaleAll ? (100.0 - x) : (100.0 - x - pinnedSum);
      // No positive entries besides the changed one means there is nothing to rescale.
      if (base <= 0)
         return;
      // When the changed key alone fills 100 or more, every scaled entry is set to 0, e.g. x = 100
      // with no pinned entries zeroes all free entries.
      if (room <= 1e-9) {
         for (ConfigEntry e : others) {
            if (scaleAll || !pinned.contains(e.key))
               edited.put(e.key, 0.0);
         }
         return;
      }
      // k = room / base: in the first case above, 30 / 40 = 0.75 scales the free entries from 40
      // down to 30, making 50 + 20 + 30 = 100; in the second, 10 / 60 shrinks all others to a
      // total of 10.
      double k = room / base;
      for (ConfigEntry e : others) {
         if (!scaleAll && pinned.contains(e.key))
            continue;
         // Each value is read again and passed with the entry's bounds to Mth.m_14008_ before
         // being written into edited.
         edited.put(e.key, Mth.m_14008_(getValueFromMapOrConfig(e.key, edited) * k, e.min, e.max));
      }
   }

   /**
    * Writes each entry's registered default into edited, not into CONFIG, and returns how many
    * were written; any other category returns 0.
    */
   public static int resetRateCategoryToDefaults(String category, Map<String, Object> edited) {
      if (!(CAT_CT_RATES.equals(category) || CAT_CLAN_RATES.equals(category)
            || CAT_TRAIT_RATES.equals(category)))
         return 0;
      int n = 0;
      for (ConfigEntry e : getEntriesForCategory(category)) {
         edited.put(e.key, e.defaultValue);
         n++;
      }
      return n;
   }

   /**
    * Gives every entry in the category the same 100 / size share, including entries that were at
    * 0. CT Roll Rates has 47 entries, about 2.1277 each, Clan Rates 23, about 4.3478, and Trait
    * Roll Rates 9, about 11.111.
    */
   public static int equalizeRateCategoryIntoMap(String category, Map<String, Object> edited) {
      if (!(CAT_CT_RATES.equals(category) || CAT_CLAN_RATES.equals(category)
            || CAT_TRAIT_RATES.equals(category)))
         return 0;
      List<ConfigEntry> list = getEntriesForCategory(category);
      if (list.isEmpty())
         return 0;
      // The empty check above guarantees size is at least 1 here.
      double each = 100.0 / list.size();
      for (ConfigEntry e : list) {
         edited.put(e.key, Mth.m_14008_(each, e.min, e.max));
      }
      return list.size();
   }

   /**
    * Chosen by which def helper registered the entry; coerce branches on it to convert and clamp
    * values.
    */
   public enum ConfigType {
      DOUBLE,
      INT,
      BOOL,
      STRING
   }

   /**
    * Immutable description of one setting; the current value lives in CONFIG under the same key,
    * not in this object.
    */
   public static class ConfigEntry {
      /**
       * key is the full "Category.name" key; category repeats its prefix, and displayName and
       * tooltip hold the text given to def.
       */
      public final String key, displayName, category;
      public final ConfigType type;
      /**
       * The object passed to def, so Integer, Double, Boolean or String;
       * resetRateCategoryToDefaults copies it into edit maps as it is.
       */
      public final Object defaultValue;
      /**
       * Held as doubles for every type: coerce casts them to long for INT, and the BOOL 0..1 and
       * STRING 0..0 ranges are never used.
       */
      public final double min, max;
      public final String tooltip;

      /**
       * Stores the arguments without checks.
       */
      public ConfigEntry(String key, String displayName, String category, ConfigType type, Object defaultValue,
            double min, double max, String tooltip) {
         this.key = key;
         this.displayName = displayName;
         this.category = category;
         this.type = type;
         this.defaultValue = defaultValue;
         this.min = min;
         this.max = max;
         this.tooltip = tooltip;
      }
   }
}
