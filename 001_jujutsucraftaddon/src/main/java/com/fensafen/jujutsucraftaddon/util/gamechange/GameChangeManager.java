/*
 * Holds server-wide balance settings in static state and writes them to one JSON file in the
 * world's serverconfig folder: per-ability multipliers, global tuning floats, daily-quest toggles
 * and target overrides, admin daily quests, server quests, story-quest rewards and registry-backed
 * numeric values. onServerStart stores the server and loads the file, and onServerStop saves
 * before dropping the server reference. Each setter clamps its input, changes memory and rewrites
 * the whole file. The applySnapshot*, apply*Snapshot and applyServerQuestsFromJson methods replace
 * state from sync data and sanitize it the same way, but they never save. syncToPlayer sends the
 * current state as two packets: one for the snapshot and one for the server quests as JSON.
 */
package com.fensafen.jujutsucraftaddon.util.gamechange;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fensafen.jujutsucraftaddon.util.quest.QuestEngine;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side state. Stores multipliers per ability and global toggles.
 * Persists to <worldFolder>/serverconfig/jjkugamechange.json.
 */
public class GameChangeManager {

    /**
     * Every log line from this class goes to this named logger, including load summaries, save or
     * load failures and warnings about merged objectives.
     */
    private static final Logger LOG = LoggerFactory.getLogger("JJKUR-GameChange");
    /**
     * getConfigFile resolves this file name inside the serverconfig folder, and both save and load
     * use that one file.
     */
    private static final String CONFIG_FILE = "jjkugamechange.json";

    /**
     * Maps each ability id to its multipliers. Only abilities that were set or loaded have an
     * entry, and the four getters return a neutral 1.0 for any id that is missing.
     */
    private static final Map<String, GameChangeData> ABILITIES = new ConcurrentHashMap<>();

    // ── Zahlen-Werte (siehe ValueRegistry). Key → numerischer Wert. ──
    // Nur vom Standard abweichende Werte liegen drin. Fehlender Key = ValueRegistry-Default.
    private static final Map<String, Double> VALUES = new ConcurrentHashMap<>();
    // Alte persistierte Key-Namen → aktuelle Namen.
    private static final Map<String, String> RENAMED_VALUES = Map.of(
        "gojo_quest.q5_seconds", "gojo_quest.q8_seconds",
        "gojo_quest.q9_count", "gojo_quest.q13_count",
        "gojo_quest.q9_seconds", "gojo_quest.q13_seconds",
        "gojo_quest.q11_seconds", "gojo_quest.q15_seconds",
        "gojo_quest.q12_seconds", "gojo_quest.q16_seconds");

    // Globale Toggles & Tuning (gelten für ALLE Spieler)
    private static volatile float globalBlackFlashChance = 0.005f; // 0.5 %
    /**
     * Global on/off switch that save and load persist under "antiInfinityEnabled". resetAll sets
     * it back to true.
     */
    private static volatile boolean antiInfinityEnabled = true;
    // Fein-Tuning
    private static volatile float sixEyesCeReduction = 1.0f;               // 6-Augen CE-Ermäßigung
    /**
     * Clamped to 0..10000 by its setter, and both the initializer and resetAll default it to 0.
     */
    private static volatile float sukunaFingerCePerFinger = 0.0f;          // Sukuna CE-Bonus pro Finger
    /**
     * Clamped to 0..3 by its setter, with a default of 1.0.
     */
    private static volatile float sukunaFingerCostMult = 1.0f;             // Sukuna CE-Kosten-Faktor
    /**
     * Clamped to 0..5 by its setter, with a default of 1.0.
     */
    private static volatile float ceRegenMult = 1.0f;                      // CE-Regeneration Multiplikator

    // ── Tägliche Quests (De)aktivieren ──
    // Pro DailyType ON/OFF (Index = ordinal). Standard: alle an.
    private static final boolean[] dailyTypeEnabled = new boolean[DailyType.VALUES.length];
    static { java.util.Arrays.fill(dailyTypeEnabled, true); }
    // ── Tages-Ziel-Override pro DailyType (Index = ordinal). ≥1 = feste Zielanzahl, -1 = Zufall.
    private static final int[] dailyTypeTarget = new int[DailyType.VALUES.length];
    static { java.util.Arrays.fill(dailyTypeTarget, -1); }
    // ── Admin-eigene Tagesquests ──
    private static final int MAX_CUSTOM_DAILIES = 32;
    /**
     * sanitizeCustom keeps at most this many distinct objectives per quest, taken from the front
     * in first-seen order. Anything after the third distinct key is dropped without a warning.
     */
    private static final int MAX_CUSTOM_OBJECTIVES = 3;
    /**
     * A synchronized wrapper only locks single calls, so every loop over it (save, copy and
     * snapshot replace) runs inside synchronized (customDailies). Without that lock a loop could
     * hit a concurrent modification.
     */
    private static final List<CustomDaily> customDailies =
        java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    // ── Server-Quests ── eigene Quests für ALLE Spieler, werden zum Client gesynct.
    private static final int MAX_SERVER_QUESTS = 32;
    /**
     * Follows the same locking rule as customDailies, and holds at most MAX_SERVER_QUESTS entries.
     * The ids in this list are derived from each quest's content, and addServerQuest and
     * replaceServerQuest keep them unique.
     */
    private static final List<ServerQuest> serverQuests =
        java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    // ── Item-NBT ── Ziel-Items mit NBT als Base64. Leer = kein NBT = nur itemId.
    private static final int MAX_NBT_B64 = 6000;

    /**
     * Null before onServerStart and after onServerStop. While it is null, getConfigFile returns
     * null, so save and load do nothing and setters only change memory.
     */
    private static MinecraftServer serverRef;

    // ── Story-Quest-Belohnungen (CP/XP + Items) pro Quest-ID ──
    // Bounded: max. Item-Slots je Story-Quest.
    private static final int MAX_REWARD_ITEMS = 8;
    /**
     * Keyed by story-quest id. Each StoryReward in here is replaced as a whole object and never
     * edited in place, so a reference a reader already holds stays unchanged.
     */
    private static final Map<String, StoryReward> storyRewards = new java.util.concurrent.ConcurrentHashMap<>();

    // ────────────────────────────────────────────────────────────────
    // Lebenszyklus
    // ────────────────────────────────────────────────────────────────

    public static void onServerStart(MinecraftServer server) {
        // This must be set before load(), because load reaches the file through getConfigFile, and
        // that returns null while serverRef is unset.
        serverRef = server;
        load();
    }

    /**
     * Order matters here: save has to run while serverRef is still set, or getConfigFile would
     * return null and nothing would be written.
     */
    public static void onServerStop() {
        save();
        serverRef = null;
    }

    // ────────────────────────────────────────────────────────────────
    // Lookups
    // ────────────────────────────────────────────────────────────────

    public static float getDamageMult(String abilityId) {
        // Missing ids give 1.0, so an ability nobody has tuned behaves as unmodified. The other
        // three getters below follow the same pattern.
        GameChangeData d = ABILITIES.get(abilityId);
        return d != null ? d.damageMult : 1.0f;
    }

    public static float getCooldownMult(String abilityId) {
        GameChangeData d = ABILITIES.get(abilityId);
        return d != null ? d.cooldownMult : 1.0f;
    }

    public static float getCECostMult(String abilityId) {
        GameChangeData d = ABILITIES.get(abilityId);
        return d != null ? d.ceCostMult : 1.0f;
    }

    public static float getChargeTimeMult(String abilityId) {
        GameChangeData d = ABILITIES.get(abilityId);
        return d != null ? d.chargeTimeMult : 1.0f;
    }

    /**
     * Liest einen Zahlen-Wert über ValueRegistry-Key: persistierter Wert, sonst Default
     * der Registry, sonst fallback.
     */
    public static double getValue(String key, double fallback) {
        // A null key goes straight to the fallback and never reaches the map lookup.
        if (key == null) return fallback;
        Double v = VALUES.get(key);
        // Precedence runs persisted value first, then the registry default, then the fallback. For
        // example, a known key with no stored value returns def.def() even when a different
        // fallback is passed.
        if (v != null) return v;
        // Key nicht persistiert → ValueRegistry-Default. Bei unbekanntem Key → fallback.
        ValueRegistry.Value def = ValueRegistry.find(key);
        return def != null ? def.def() : fallback;
    }

    /** Convenience für int-Werte. */
    public static int getValueInt(String key, int fallback) {
        // The double result is rounded to the nearest int. For example, 2.5 becomes 3 and 2.4
        // becomes 2. The int fallback is widened to double on the way in.
        return (int) Math.round(getValue(key, fallback));
    }

    /** Setzt einen Zahlen-Wert (geklemmt nach ValueRegistry-Bereich) und persistiert. */
    public static void setValue(String key, double raw) {
        // Keys the registry does not know are dropped without storing or saving, so VALUES only
        // ever holds registry keys.
        ValueRegistry.Value def = ValueRegistry.find(key);
        if (def == null) return;  // unbekannter Key → ignorieren
        // The stored value is the result of ValueRegistry.clamp for this key, not the raw input.
        VALUES.put(key, ValueRegistry.clamp(key, raw));
        save();
    }

    /** Setzt einen Wert auf Default zurück (= aus Map entfernen). */
    public static void resetValue(String key) {
        if (key == null) return;
        // The file is rewritten only when a stored value was actually removed. Resetting a key
        // that is already at its default causes no write.
        if (VALUES.remove(key) != null) save();
    }

    public static java.util.Map<String, Double> getValueSnapshot() {
        // Returns a detached copy for sync packets, so callers cannot change VALUES through it.
        return new java.util.HashMap<>(VALUES);
    }

    public static void applyValueSnapshot(java.util.Map<String, Double> snap) {
        // The map is cleared before the null check, so a null snapshot leaves every value at its
        // registry default. This method does not save.
        VALUES.clear();
        if (snap == null) return;
        // Nur bekannte Keys übernehmen + clampen.
        for (java.util.Map.Entry<String, Double> e : snap.entrySet()) {
            // Entries with a null key or value are skipped, as are keys unknown to the registry.
            // The values that remain are clamped the same way setValue clamps them.
            if (e.getKey() == null || e.getValue() == null) continue;
            if (ValueRegistry.find(e.getKey()) == null) continue;
            VALUES.put(e.getKey(), ValueRegistry.clamp(e.getKey(), e.getValue()));
        }
    }

    public static float getBlackFlashChance() {
        return globalBlackFlashChance;
    }

    public static boolean isAntiInfinityEnabled() {
        return antiInfinityEnabled;
    }

    /** 6-Augen CE-Ermäßigung. */
    public static float getSixEyesCeReduction() { return sixEyesCeReduction; }
    /** Sukuna CE-Bonus pro Finger. */
    public static float getSukunaFingerCePerFinger() { return sukunaFingerCePerFinger; }
    /** Sukuna Finger-CE-Kosten-Faktor. */
    public static float getSukunaFingerCostMult() { return sukunaFingerCostMult; }
    /** CE-Regeneration-Multiplikator. */
    public static float getCeRegenMult() { return ceRegenMult; }

    /**
     * Indexed by ordinal. The array is sized from DailyType.VALUES.length, so every enum constant
     * has a slot.
     */
    public static boolean isDailyTypeEnabled(DailyType type) {
        return dailyTypeEnabled[type.ordinal()];
    }

    /** Snapshot der Typ-Toggles (für Sync an Client). */
    public static boolean[] getDailyTypeSnapshot() {
        // Returns a copy so the sync packet cannot change the live toggles.
        return java.util.Arrays.copyOf(dailyTypeEnabled, dailyTypeEnabled.length);
    }

    /** Override-Tagesziel eines Typs: ≥1 = feste Anzahl, -1 = Zufall. */
    public static int getDailyTypeTarget(DailyType type) {
        // -1 means the target is chosen at random. Values of 1 or more are fixed targets capped at
        // 100000.
        return dailyTypeTarget[type.ordinal()];
    }

    /** Snapshot der Override-Tagesziele (für Sync an Client). */
    public static int[] getDailyTargetSnapshot() {
        return java.util.Arrays.copyOf(dailyTypeTarget, dailyTypeTarget.length);
    }

    public static List<CustomDaily> getCustomDailies() {
        // The copy is made under the list's lock, so the caller gets a consistent snapshot it can
        // read without locking.
        synchronized (customDailies) { return new java.util.ArrayList<>(customDailies); }
    }

    // ────────────────────────────────────────────────────────────────
    // Setter
    // ────────────────────────────────────────────────────────────────

    public static void setDamageMult(String abilityId, float v) {
        // Creates an entry for the ability on first use through GameChangeData's String
        // constructor, then stores the clamped value. For example, 5.0 is stored as 3.0 and NaN as
        // 1.0. The three setters below work the same way for their own field.
        ABILITIES.computeIfAbsent(abilityId, GameChangeData::new).damageMult = clamp(v);
        save();
    }

    public static void setCooldownMult(String abilityId, float v) {
        ABILITIES.computeIfAbsent(abilityId, GameChangeData::new).cooldownMult = clamp(v);
        save();
    }

    public static void setCECostMult(String abilityId, float v) {
        ABILITIES.computeIfAbsent(abilityId, GameChangeData::new).ceCostMult = clamp(v);
        save();
    }

    public static void setChargeTimeMult(String abilityId, float v) {
        ABILITIES.computeIfAbsent(abilityId, GameChangeData::new).chargeTimeMult = clamp(v);
        save();
    }

    public static void setBlackFlashChance(float v) {
        // Clamped to 0..1 because it is a probability. For example, 1.5 becomes 1.0 and -0.2
        // becomes 0.
        globalBlackFlashChance = Math.max(0f, Math.min(1f, v));
        save();
    }

    public static void setAntiInfinityEnabled(boolean v) {
        // No clamping is needed for a boolean. The change is persisted right away like every other
        // setter.
        antiInfinityEnabled = v;
        save();
    }

    public static void setSixEyesCeReduction(float v) {
        // Clamped to 0..3. For example, 3.5 is stored as 3.
        sixEyesCeReduction = Math.max(0f, Math.min(3f, v));
        save();
    }

    public static void setSukunaFingerCePerFinger(float v) {
        // Clamped to 0..10000. For example, 12000 is stored as 10000.
        sukunaFingerCePerFinger = Math.max(0f, Math.min(10000f, v));
        save();
    }

    public static void setSukunaFingerCostMult(float v) {
        // Clamped to 0..3, the same range as the ability multipliers.
        sukunaFingerCostMult = Math.max(0f, Math.min(3f, v));
        save();
    }

    public static void setCeRegenMult(float v) {
        // Clamped to 0..5. For example, 7 is stored as 5.
        ceRegenMult = Math.max(0f, Math.min(5f, v));
        save();
    }

    public static void setDailyTypeEnabled(DailyType type, boolean enabled) {
        // Indexed by ordinal, so it always lands in a valid slot, and the change is persisted
        // right away.
        dailyTypeEnabled[type.ordinal()] = enabled;
        save();
    }

    public static void applyDailyTypeSnapshot(boolean[] snap) {
        // Copies only the overlapping length. A shorter array leaves the trailing types unchanged,
        // and extra entries in a longer one are ignored. This method does not save.
        int n = Math.min(snap.length, dailyTypeEnabled.length);
        System.arraycopy(snap, 0, dailyTypeEnabled, 0, n);
    }

    /**
     * Negative inputs become -1 (random), and other values are capped. For example, -5 becomes -1
     * and 250000 becomes 100000.
     */
    public static void setDailyTypeTarget(DailyType type, int target) {
        // Negativ = -1 (Zufall), sonst auf 100000 begrenzt.
        dailyTypeTarget[type.ordinal()] = target < 0 ? -1 : Math.min(target, 100_000);
        save();
    }

    public static void applyDailyTargetSnapshot(int[] snap) {
        int n = Math.min(snap.length, dailyTypeTarget.length);
        // Anything below 1 becomes -1 here, so 0 from the sync data means random. For example, {0,
        // 5, 200000} becomes {-1, 5, 100000}. Only the overlapping length is copied, and this
        // method does not save.
        for (int i = 0; i < n; i++) dailyTypeTarget[i] = snap[i] < 1 ? -1 : Math.min(snap[i], 100_000);
    }

    /** Bounded: bei vollem Limit wird die Quest verworfen. */
    public static void addCustomDaily(List<CustomObjective> objectives, int rewardCp, int rewardXp,
                                      String name, List<QuestItemReward> items) {
        // Sanitizing runs before the lock is taken. A null result, meaning no usable objective,
        // aborts without touching the list or the file.
        CustomDaily c = sanitizeCustom(objectives, rewardCp, rewardXp, name, items);
        if (c == null) return;
        synchronized (customDailies) {
            // Once the list holds 32 quests, new ones are discarded without any message, and the
            // file is not rewritten.
            if (customDailies.size() >= MAX_CUSTOM_DAILIES) return;
            customDailies.add(c);
        }
        // save takes the customDailies lock again on its own, so it is called after the
        // synchronized block has ended.
        save();
    }

    private static String sanitizeName(String name) {
        // Null becomes "". The separator characters ";" and "|" are removed, the result is
        // trimmed, and it is cut to 32 characters. For example, "  My;Quest|  " becomes "MyQuest".
        if (name == null) return "";
        String n = name.replace(";", "").replace("|", "").trim();
        return n.length() > 32 ? n.substring(0, 32) : n;
    }

    /** Registriertes Item, das nicht Luft ist. */
    private static boolean isValidItemId(String itemId) {
        // Rejects null or empty ids before parsing. After that the id has to parse to a non-null
        // ResourceLocation, be registered in the Forge item registry, and not be air.
        if (itemId == null || itemId.isEmpty()) return false;
        ResourceLocation rl = ResourceLocation.m_135820_(itemId);
        if (rl == null || !ForgeRegistries.ITEMS.containsKey(rl)) return false;
        return !"minecraft:air".equals(rl.toString());
    }

    private static List<QuestItemReward> sanitizeItemList(List<QuestItemReward> items) {
        // Always returns a new list, empty for null input. Entries that are null or have an
        // invalid id are skipped, counts are clamped to 1..6400 (0 becomes 1, 9000 becomes 6400),
        // and the loop stops once 8 entries are kept.
        List<QuestItemReward> out = new ArrayList<>();
        if (items == null) return out;
        for (QuestItemReward ir : items) {
            if (ir == null || !isValidItemId(ir.itemId)) continue;
            out.add(new QuestItemReward(ir.itemId, ir.count < 1 ? 1 : Math.min(ir.count, 6400)));
            if (out.size() >= MAX_REWARD_ITEMS) break;
        }
        return out;
    }

    /** Bereinigt Ziele (identische Ziele werden zusammengefasst, max. MAX_CUSTOM_OBJECTIVES) und klemmt Rewards. */
    private static CustomDaily sanitizeCustom(List<CustomObjective> objectives, int rewardCp, int rewardXp,
                                              String name, List<QuestItemReward> items) {
        // A null or empty objective list cannot produce a quest, so callers get null.
        if (objectives == null || objectives.isEmpty()) return null;
        // A LinkedHashMap keeps first-seen order, so the MAX_CUSTOM_OBJECTIVES cut further down
        // keeps the earliest distinct objectives, and merged duplicates stay in their original
        // position.
        LinkedHashMap<String, CustomObjective> merged = new LinkedHashMap<>();
        for (CustomObjective o : objectives) {
            // Objectives with a type ordinal outside DailyType.VALUES are dropped, which includes
            // the -1 that jsonToObjective uses for a missing type.
            if (o == null || o.typeOrdinal < 0 || o.typeOrdinal >= DailyType.VALUES.length) continue;
            // The target is clamped to 1..100000. For example, 0 becomes 1.
            int t = o.target < 1 ? 1 : Math.min(o.target, 100_000);
            int maxF = QuestEngine.filterCount(o.typeOrdinal) - 1;
            // The filter is clamped to 0..filterCount-1 for this type. With a filterCount of 4, a
            // filter of 9 becomes 3. A filterCount of 0 or less forces the filter to 0.
            int f = o.filter < 0 ? 0 : Math.min(o.filter, Math.max(0, maxF));
            String eid = o.entityId == null ? "" : o.entityId;
            // entityId nur bei passendem Filter: Mob, Struktur oder Item
            boolean geisterMob = DailyType.VALUES[o.typeOrdinal] == DailyType.GEISTER_BESIEGEN && f == 3;
            // Only three type/filter pairs take an id: killing a specific mob (filter 3),
            // exploring a structure (filter 1) and collecting an item (filter 2).
            boolean erkundenStruct = DailyType.VALUES[o.typeOrdinal] == DailyType.ERKUNDEN && f == 1;
            boolean sammelnItem = DailyType.VALUES[o.typeOrdinal] == DailyType.SAMMELN && f == 2;
            // Mob and structure ids only need to parse through ResourceLocation.m_135820_ to a
            // non-null result. Item ids must pass isValidItemId, so they must be registered and
            // not air.
            boolean validTarget = ((geisterMob || erkundenStruct) && ResourceLocation.m_135820_(eid) != null)
                    || (sammelnItem && isValidItemId(eid));
            // Without a valid target the id is always cleared. The filter falls back to 0 only
            // when it was one of the id-bearing filters. For example, SAMMELN with filter 2 and an
            // unregistered id becomes filter 0 with an empty id.
            if (!validTarget) {
                eid = "";
                if (geisterMob || erkundenStruct || sammelnItem) f = 0;
            }
            // NBT is kept only for a collect-item objective whose item id is valid. It is
            // round-tripped through sanitizeNbt, so undecodable data becomes "".
            String nb = sammelnItem && validTarget && o.nbt != null && !o.nbt.isEmpty() ? sanitizeNbt(o.nbt) : "";
            // Objectives are identical when type, filter, id and NBT all match, and the target is
            // not part of the key. For example, type 1, filter 0, no id and no NBT gives "1:0::".
            String key = o.typeOrdinal + ":" + f + ":" + eid + ":" + nb;
            CustomObjective cur = merged.get(key);
            if (cur == null) {
                merged.put(key, new CustomObjective(o.typeOrdinal, t, f, eid, nb));
                continue;
            }
            // Duplicate objectives add their targets, capped at 100000. For example, 60000 + 50000
            // gives 100000, and 3 + 4 gives 7.
            int sum = Math.min(cur.target + t, 100_000);
            LOG.warn("[Quest] Zwei identische Ziele zusammengefasst (key={}, target {}+{}={})",
                    key, cur.target, t, sum);
            // Putting to an existing key in a LinkedHashMap keeps its original position, so the
            // merged objective stays where the first copy was.
            merged.put(key, new CustomObjective(o.typeOrdinal, sum, f, eid, nb));
        }
        // Every objective was dropped as invalid, so no quest can be built.
        if (merged.isEmpty()) return null;
        List<CustomObjective> clean = new ArrayList<>();
        // Copies the objectives in insertion order and stops once MAX_CUSTOM_OBJECTIVES of them
        // have been taken.
        for (CustomObjective v : merged.values()) {
            clean.add(v);
            if (clean.size() >= MAX_CUSTOM_OBJECTIVES) break;
        }
        // CP and XP are both clamped to 0..1000000. For example, -10 becomes 0.
        int cp = rewardCp < 0 ? 0 : Math.min(rewardCp, 1_000_000);
        int xp = rewardXp < 0 ? 0 : Math.min(rewardXp, 1_000_000);
        // The name and item rewards are sanitized too, so a CustomDaily returned from here always
        // has a non-null name and item list.
        return new CustomDaily(clean, cp, xp, sanitizeName(name), sanitizeItemList(items));
    }

    public static void removeCustomDaily(int index) {
        synchronized (customDailies) {
            // An index out of range does nothing and does not save. A valid removal shifts the
            // later quests down by one.
            if (index < 0 || index >= customDailies.size()) return;
            customDailies.remove(index);
        }
        save();
    }

    /** Ersetzt alle Admin-Tagesquests; jede Quest wird bereinigt, ungültige übersprungen. */
    public static void applyCustomDailySnapshot(List<CustomDaily> snap) {
        synchronized (customDailies) {
            // The list is cleared before the null check, so a null snapshot empties the admin
            // dailies. This method never saves.
            customDailies.clear();
            if (snap == null) return;
            for (CustomDaily c : snap) {
                if (c == null) continue;
                // Each incoming quest goes through sanitizeCustom again, so sync data follows the
                // same rules as addCustomDaily.
                CustomDaily clean = sanitizeCustom(c.objectives, c.rewardCp, c.rewardXp, c.name, c.items);
                if (clean == null) continue;            // ungültiger Eintrag übersprungen, intakte bleiben
                // The loop stops at the cap, so only the first 32 valid quests are kept.
                if (customDailies.size() >= MAX_CUSTOM_DAILIES) break;  // bounded
                customDailies.add(clean);
            }
        }
    }

    // ────────────────────────────────────────────────────────────────
    // Server-Quests (für ALLE Spieler)
    // ────────────────────────────────────────────────────────────────

    public static List<ServerQuest> getServerQuests() {
        // Returns a copy made under the lock, for callers that need to iterate without holding it.
        synchronized (serverQuests) { return new java.util.ArrayList<>(serverQuests); }
    }

    // ── Ziel-JSON: CustomObjective-Liste ↔ JsonArray ──

    private static com.google.gson.JsonArray objectivesToJsonArray(List<CustomObjective> objs) {
        // A null list gives an empty array. Empty entityId and nbt fields are left out, and
        // jsonToObjective reads a missing field back as "". The CustomObjective constructor makes
        // sure neither field is null.
        com.google.gson.JsonArray oarr = new com.google.gson.JsonArray();
        if (objs == null) return oarr;
        for (CustomObjective ob : objs) {
            com.google.gson.JsonObject jo = new com.google.gson.JsonObject();
            jo.addProperty("type", ob.typeOrdinal);
            jo.addProperty("target", ob.target);
            jo.addProperty("filter", ob.filter);
            if (!ob.entityId.isEmpty()) jo.addProperty("entityId", ob.entityId);
            if (!ob.nbt.isEmpty()) jo.addProperty("nbt", ob.nbt);   // Item-NBT (Base64)
            oarr.add(jo);
        }
        return oarr;
    }

    /** Ein Ziel-JsonObject → CustomObjective. */
    private static CustomObjective jsonToObjective(com.google.gson.JsonObject jo) {
        // Missing fields default to type -1, which sanitizeCustom later rejects, target 1 and
        // filter 0. A field with the wrong JSON type throws, and the caller catches that.
        int ty = jo.has("type") ? jo.get("type").getAsInt() : -1;
        int tg = jo.has("target") ? jo.get("target").getAsInt() : 1;
        int fl = jo.has("filter") ? jo.get("filter").getAsInt() : 0;
        String eid = jo.has("entityId") ? jo.get("entityId").getAsString() : "";
        String nb = jo.has("nbt") ? jo.get("nbt").getAsString() : "";
        return new CustomObjective(ty, tg, fl, eid, nb);
    }

    /** Liest objectives[] (Multi) bzw. Einzel-Ziel-Felder (Legacy/Kompakt) aus einem Quest-JsonObject. */
    private static List<CustomObjective> objectivesFromJson(com.google.gson.JsonObject o) {
        List<CustomObjective> objs = new java.util.ArrayList<>();
        // The "objectives" array takes precedence. Each element is parsed in its own try, so one
        // malformed element is dropped while the rest are kept.
        if (o.has("objectives") && o.get("objectives").isJsonArray()) {
            com.google.gson.JsonArray oarr = o.getAsJsonArray("objectives");
            for (int k = 0; k < oarr.size(); k++) {
                try { objs.add(jsonToObjective(oarr.get(k).getAsJsonObject())); } catch (Exception ignored) {}
            }
        } else if (o.has("type")) {
            // The old flat form stores one objective directly in the quest object. If there is
            // neither an array nor "type", the list stays empty, and sanitizing later rejects the
            // quest.
            objs.add(jsonToObjective(o));   // Legacy-/Kompakt-Form: Einzel-Ziel flach im Quest-Objekt
        }
        return objs;
    }

    /** Server-Quest-Liste → JSON-String (für Sync an den Client UND als Server-Config-Inhalt). */
    public static String serverQuestsToJson() {
        // The quest id is not written, because sanitizeServerQuest rebuilds it from the content on
        // read, and equal content gives the same id.
        com.google.gson.JsonArray arr = new com.google.gson.JsonArray();
        synchronized (serverQuests) {
            for (ServerQuest q : serverQuests) {
                com.google.gson.JsonObject o = new com.google.gson.JsonObject();
                o.addProperty("title", q.title);
                // An empty description and an empty advancement are left out. Both readers default
                // missing fields to "".
                if (!q.description.isEmpty()) o.addProperty("desc", q.description);
                o.add("objectives", objectivesToJsonArray(q.objectives));
                o.addProperty("sp", q.rewardSp);
                o.addProperty("cp", q.rewardCp);
                if (!q.advancementId.isEmpty()) o.addProperty("advancement", q.advancementId);
                o.addProperty("repeatable", q.repeatable);
                com.google.gson.JsonArray qits = new com.google.gson.JsonArray();
                for (QuestItemReward ir : q.items) {
                    com.google.gson.JsonObject io = new com.google.gson.JsonObject();
                    io.addProperty("id", ir.itemId);
                    io.addProperty("count", ir.count);
                    qits.add(io);
                }
                o.add("items", qits);
                arr.add(o);
            }
        }
        // Returns a compact JSON array string. save parses it back into a JsonArray so the file
        // uses the same format as the client packet.
        return arr.toString();
    }

    /** Lädt eine Server-Quest-Liste aus JSON-String. Tolerante Form: Quest-Zeile mit
     *  "objectives"[] (Multi) ODER flachem Einzel-Ziel (Legacy). Jede Quest durch
     *  sanitizeServerQuest. Bounded; korrupte Einzelquest übersprungen. */
    public static void applyServerQuestsFromJson(String json) {
        // Quests are collected into a local list and applied only at the end. The live list is
        // therefore replaced in one locked step and is never half-updated while parsing.
        List<ServerQuest> list = new java.util.ArrayList<>();
        try {
            // If the string does not parse as a JSON array, the outer catch leaves the list empty.
            // The snapshot call then clears every server quest.
            com.google.gson.JsonArray arr = com.google.gson.JsonParser.parseString(json).getAsJsonArray();
            for (int i = 0; i < arr.size(); i++) {
                try {
                    com.google.gson.JsonObject o = arr.get(i).getAsJsonObject();
                    List<CustomObjective> objs = objectivesFromJson(o);
                    String title = o.has("title") ? o.get("title").getAsString() : "";
                    String desc = o.has("desc") ? o.get("desc").getAsString() : "";
                    int sp = o.has("sp") ? o.get("sp").getAsInt() : 0;
                    int cp = o.has("cp") ? o.get("cp").getAsInt() : 0;
                    String adv = o.has("advancement") ? o.get("advancement").getAsString() : "";
                    // A missing "repeatable" field is read as false.
                    boolean rep = o.has("repeatable") && o.get("repeatable").getAsBoolean();
                    List<QuestItemReward> its = new java.util.ArrayList<>();
                    if (o.has("items")) {
                        com.google.gson.JsonArray iarr = o.getAsJsonArray("items");
                        for (int k = 0; k < iarr.size(); k++) {
                            com.google.gson.JsonObject io = iarr.get(k).getAsJsonObject();
                            String id = io.has("id") ? io.get("id").getAsString() : null;
                            int cnt = io.has("count") ? io.get("count").getAsInt() : 1;
                            // Items without an id are dropped here. The count defaults to 1 and is
                            // clamped later by sanitizeItemList.
                            if (id != null && !id.isEmpty()) its.add(new QuestItemReward(id, cnt));
                        }
                    }
                    // The id is left empty on purpose, because applyServerQuestSnapshot sends each
                    // quest through sanitizeServerQuest, which builds the real id.
                    list.add(new ServerQuest("", title, objs, sp, cp, adv, its, rep, desc));
                } catch (Exception ignored) {} // einzelne korrupte Quest überspringen
            }
        } catch (Exception ignored) {} // kaputtes JSON → bisher gelesene Quests bleiben
        // Sanitizing, capping and replacement happen in this call. Nothing is saved to disk.
        applyServerQuestSnapshot(list); // bounded + sanitize
    }

    /** Eintrag anlegen. Bounded; Sanitize verwirft ungültige Ziele. */
    public static void addServerQuest(List<CustomObjective> objectives, String title, int sp, int cp,
                                      String advancementId, List<QuestItemReward> items, boolean repeatable,
                                      String description) {
        // A null result, meaning no valid objective, aborts without a write.
        ServerQuest q = sanitizeServerQuest(objectives, title, sp, cp, advancementId, items, repeatable, description);
        if (q == null) return;
        synchronized (serverQuests) {
            if (serverQuests.size() >= MAX_SERVER_QUESTS) return;
            // Because the id comes from the content, this rejects a second quest with the same
            // objectives, rewards, advancement, title, repeat flag and items, even when only the
            // description differs.
            for (ServerQuest e : serverQuests) if (e.id.equals(q.id)) return;   // Dup-ID verwerfen
            serverQuests.add(q);
        }
        save();
    }

    public static void removeServerQuest(int index) {
        synchronized (serverQuests) {
            // An index out of range does nothing and skips the save.
            if (index < 0 || index >= serverQuests.size()) return;
            serverQuests.remove(index);
        }
        save();
    }

    /** Ersetzt einen ServerQuest-Eintrag vollständig.
     * Ungültige neue Daten werden ignoriert, der bestehende Eintrag bleibt unverändert. */
    public static void replaceServerQuest(String oldId, List<CustomObjective> objectives, String title, int sp, int cp,
                                          String advancementId, List<QuestItemReward> items, boolean repeatable,
                                          String description) {
        // A null or empty old id aborts at once, because no stored quest has an empty id after
        // sanitizing.
        if (oldId == null || oldId.isEmpty()) return;
        // Invalid replacement data returns before the lock, so the existing entry stays as it was.
        ServerQuest clean = sanitizeServerQuest(objectives, title, sp, cp, advancementId, items, repeatable, description);
        if (clean == null) return;
        synchronized (serverQuests) {
            int idx = -1;
            for (int i = 0; i < serverQuests.size(); i++) {
                ServerQuest entry = serverQuests.get(i);
                if (entry != null && oldId.equals(entry.id)) { idx = i; break; }
            }
            // An unknown old id does nothing.
            if (idx < 0) return;
            // Neue ID darf nicht mit einem anderen Eintrag kollidieren
            for (int i = 0; i < serverQuests.size(); i++) {
                // The replaced entry itself is skipped, so new content that hashes to its own old
                // id (an unchanged quest) is allowed. A match with any other entry aborts the
                // whole replace.
                if (i != idx) {
                    ServerQuest entry = serverQuests.get(i);
                    if (entry != null && clean.id.equals(entry.id)) return;
                }
            }
            // The new quest takes the same index, so the list order is kept.
            serverQuests.set(idx, clean);
        }
        save();
    }

    /** Ersetzt alle Server-Quests — bounded + sanitize; ungültige Einzelquest wird übersprungen. */
    public static void applyServerQuestSnapshot(List<ServerQuest> snap) {
        synchronized (serverQuests) {
            // The list is cleared before the null check, so a null snapshot empties the list.
            // Incoming ids are ignored, because sanitizing rebuilds each one.
            serverQuests.clear();
            if (snap == null) return;
            for (ServerQuest q : snap) {
                if (q == null) continue;
                ServerQuest clean = sanitizeServerQuest(q.objectives, q.title, q.rewardSp, q.rewardCp,
                        q.advancementId, q.items, q.repeatable, q.description);
                if (clean == null) continue;
                // The loop stops at 32. Invalid quests are skipped before this check and do not
                // use up a slot. Duplicate ids are not filtered here.
                if (serverQuests.size() >= MAX_SERVER_QUESTS) break;
                serverQuests.add(clean);
            }
        }
    }

    /** Validiert Ziele und Belohnungen und bildet die Quest-ID aus dem Inhalt. */
    private static ServerQuest sanitizeServerQuest(List<CustomObjective> rawObjs, String title, int sp, int cp,
                                                   String advId, List<QuestItemReward> items, boolean repeatable,
                                                   String desc) {
        // A server quest without any objective is rejected, just like a custom daily.
        if (rawObjs == null || rawObjs.isEmpty()) return null;
        // Reuses sanitizeCustom only for its objective cleanup, including merging, the cap of
        // three, and filter, id and NBT checks. The zero rewards and empty name of this temporary
        // daily are thrown away.
        CustomDaily tmp = sanitizeCustom(rawObjs, 0, 0, "", null);   // dieselbe Ziel-Prüfung wie Tagesquests
        if (tmp == null || tmp.objectives.isEmpty()) return null;
        List<CustomObjective> objs = tmp.objectives;
        int spC = sp < 0 ? 0 : Math.min(sp, 1_000_000);
        int cpC = cp < 0 ? 0 : Math.min(cp, 1_000_000);
        // The advancement id is kept only when it parses through ResourceLocation.m_135820_.
        // Otherwise it becomes "", which means no advancement.
        String adv = (advId == null || advId.isEmpty() || net.minecraft.resources.ResourceLocation.m_135820_(advId) == null) ? "" : advId;
        List<QuestItemReward> cleanItems = sanitizeItemList(items);
        String t = sanitizeName(title);
        String d = sanitizeDesc(desc);
        // ID aus dem Quest-Inhalt: gleicher Inhalt ergibt dieselbe ID.
        StringBuilder sb = new StringBuilder("server_");
        // Every objective adds its type, target and filter. For example, type 2, target 10, filter
        // 0, no id, sp 5, cp 0, no title, not repeatable and no items gives
        // "server_o2x10f0_sp5_cp0". The description is never part of the id.
        for (CustomObjective obj : objs) {
            sb.append("o").append(obj.typeOrdinal).append("x").append(obj.target).append("f").append(obj.filter);
            // An entity id or NBT value goes in as the absolute value of its String hashCode, so
            // the id stays short but changes whenever that string changes.
            if (!obj.entityId.isEmpty()) sb.append("e").append(Math.abs(obj.entityId.hashCode()));
            if (!obj.nbt.isEmpty()) sb.append("b").append(Math.abs(obj.nbt.hashCode()));
        }
        sb.append("_sp").append(spC).append("_cp").append(cpC);
        if (!adv.isEmpty()) sb.append("_a").append(Math.abs(adv.hashCode()));
        if (!t.isEmpty()) sb.append("_n").append(Math.abs(t.hashCode()));
        if (repeatable) sb.append("_r");
        if (!cleanItems.isEmpty()) {
            int ih = 0;
            // The item hash is order-sensitive: ih = ih*31 + idHash*7 + count for each reward,
            // wrapping on int overflow. Swapping two rewards or changing one count gives a
            // different id.
            for (QuestItemReward ir : cleanItems) ih = ih * 31 + ir.itemId.hashCode() * 7 + ir.count;
            sb.append("_i").append(Math.abs(ih));
        }
        return new ServerQuest(sb.toString(), t, objs, spC, cpC, adv, cleanItems, repeatable, d);
    }

    /**
     * Uses the same cleanup as sanitizeName with a 120-character limit. Null becomes "", and ";"
     * and "|" are stripped before trimming.
     */
    private static String sanitizeDesc(String desc) {
        if (desc == null) return "";
        String d = desc.replace(";", "").replace("|", "").trim();
        return d.length() > 120 ? d.substring(0, 120) : d;
    }

    // ── Item-NBT Base64 ──

    /** CompoundTag → Base64 (leer/null → ""). Bei Übergröße "". */
    public static String nbtToBase64(net.minecraft.nbt.CompoundTag tag) {
        // A null tag, or one that fails the m_128456_ check, encodes to "". sanitizeNbt treats ""
        // as matching on the item id alone.
        if (tag == null || tag.m_128456_()) return "";
        try {
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            net.minecraft.nbt.NbtIo.m_128947_(tag, bos);
            // The bytes NbtIo writes into bos are Base64-encoded. A result longer than 6000
            // characters gives "" instead of a cut string, because a cut Base64 string would not
            // decode.
            String b64 = java.util.Base64.getEncoder().encodeToString(bos.toByteArray());
            return b64.length() > MAX_NBT_B64 ? "" : b64;
        } catch (Exception e) {
            return "";
        }
    }

    /** Base64 → CompoundTag (""/null/korrupt → null; nie Crash). */
    public static net.minecraft.nbt.CompoundTag base64ToNbt(String b64) {
        // The length limit is checked before decoding, so an oversized input never gets decoded.
        if (b64 == null || b64.isEmpty() || b64.length() > MAX_NBT_B64) return null;
        try {
            byte[] bytes = java.util.Base64.getDecoder().decode(b64);
            // Invalid Base64 or bad NBT bytes throw, and the catch turns that into null.
            return net.minecraft.nbt.NbtIo.m_128939_(new java.io.ByteArrayInputStream(bytes));
        } catch (Exception e) {
            return null;
        }
    }

    /** Roundtrip-Sanitize für NBTs (kaputter Input → "" = nur itemId). */
    private static String sanitizeNbt(String b64) {
        // A decode followed by an encode normalizes the NBT data. Anything that fails to decode,
        // or encodes past the limit, becomes "".
        net.minecraft.nbt.CompoundTag t = base64ToNbt(b64);
        return t == null ? "" : nbtToBase64(t);
    }

    // ────────────────────────────────────────────────────────────────
    // Persistenz
    // ────────────────────────────────────────────────────────────────

    private static File getConfigFile() {
        // Returns null when no server is attached, which is the signal save and load use to skip
        // all file access.
        if (serverRef == null) return null;
        // The folder is resolved from the path the server returns for LevelResource.f_78182_, and
        // it is created if missing, so a first save on a new world can write the file.
        File serverConfig = serverRef.m_129843_(LevelResource.f_78182_).resolve("serverconfig").toFile();
        if (!serverConfig.exists()) serverConfig.mkdirs();
        return new File(serverConfig, CONFIG_FILE);
    }

    public static void save() {
        // Each call rewrites the whole file from current memory, and each setter calls it, so one
        // change costs a full write.
        File f = getConfigFile();
        if (f == null) return;
        // Any exception while building or writing is logged and swallowed, so setters never throw
        // because of file problems.
        try (FileWriter w = new FileWriter(f)) {
            JsonObject root = new JsonObject();
            root.addProperty("blackFlashChance", globalBlackFlashChance);
            root.addProperty("antiInfinityEnabled", antiInfinityEnabled);
            root.addProperty("sixEyesCeReduction", sixEyesCeReduction);
            root.addProperty("sukunaFingerCePerFinger", sukunaFingerCePerFinger);
            root.addProperty("sukunaFingerCostMult", sukunaFingerCostMult);
            root.addProperty("ceRegenMult", ceRegenMult);
            // Tägliche Quests (De)aktivieren – Schlüssel = DailyType.questId
            JsonObject dailyTypes = new JsonObject();
            // Toggles are keyed by each type's questId rather than its ordinal, so reordering the
            // enum does not move stored values to the wrong type.
            for (DailyType dt : DailyType.VALUES) dailyTypes.addProperty(dt.questId, dailyTypeEnabled[dt.ordinal()]);
            root.add("dailyTypes", dailyTypes);
            JsonObject dailyTargets = new JsonObject();
            for (DailyType dt : DailyType.VALUES) dailyTargets.addProperty(dt.questId, dailyTypeTarget[dt.ordinal()]);
            root.add("dailyTargets", dailyTargets);
            // Admin-Tagesquests
            JsonArray customs = new JsonArray();
            // Holds the list lock for the whole serialization, so an add or remove cannot change
            // the list partway through.
            synchronized (customDailies) {
                for (CustomDaily c : customDailies) {
                    JsonObject o = new JsonObject();
                    JsonArray objs = new JsonArray();
                    for (CustomObjective co : c.objectives) {
                        JsonObject jo = new JsonObject();
                        jo.addProperty("type", co.typeOrdinal);
                        jo.addProperty("target", co.target);
                        jo.addProperty("filter", co.filter);
                        // Empty ids and NBT are left out, matching objectivesToJsonArray, so both
                        // readers see the same shape.
                        if (co.entityId != null && !co.entityId.isEmpty()) jo.addProperty("entityId", co.entityId);
                        if (co.nbt != null && !co.nbt.isEmpty()) jo.addProperty("nbt", co.nbt);
                        objs.add(jo);
                    }
                    o.add("objectives", objs);
                    o.addProperty("cp", c.rewardCp);
                    o.addProperty("xp", c.rewardXp);
                    o.addProperty("name", c.name);
                    JsonArray cits = new JsonArray();
                    for (QuestItemReward ir : c.items) {
                        JsonObject io = new JsonObject();
                        io.addProperty("id", ir.itemId);
                        io.addProperty("count", ir.count);
                        cits.add(io);
                    }
                    o.add("items", cits);
                    customs.add(o);
                }
            }
            root.add("customDailies", customs);
            // Server-Quests — gleiches JSON-Format wie der Sync an den Client.
            root.add("serverQuests", com.google.gson.JsonParser.parseString(serverQuestsToJson()).getAsJsonArray());
            // Story-Quest-Belohnungen (CP/XP + Items) pro Quest-ID
            JsonObject srOut = new JsonObject();
            // ConcurrentHashMap iteration does not throw on concurrent changes. A reward replaced
            // while this runs may show up either old or new.
            for (java.util.Map.Entry<String, StoryReward> e : storyRewards.entrySet()) {
                StoryReward sr = e.getValue();
                JsonObject o = new JsonObject();
                o.addProperty("cp", sr.cp);
                o.addProperty("xp", sr.xp);
                JsonArray its = new JsonArray();
                for (QuestItemReward ir : sr.items) {
                    JsonObject io = new JsonObject();
                    io.addProperty("id", ir.itemId);
                    io.addProperty("count", ir.count);
                    its.add(io);
                }
                o.add("items", its);
                srOut.add(e.getKey(), o);
            }
            root.add("storyRewards", srOut);
            JsonObject abilities = new JsonObject();
            // Writes all four multipliers per ability under the short keys "damage", "cooldown",
            // "ce" and "charge", which load reads back by the same names.
            for (Map.Entry<String, GameChangeData> e : ABILITIES.entrySet()) {
                JsonObject ab = new JsonObject();
                ab.addProperty("damage", e.getValue().damageMult);
                ab.addProperty("cooldown", e.getValue().cooldownMult);
                ab.addProperty("ce", e.getValue().ceCostMult);
                ab.addProperty("charge", e.getValue().chargeTimeMult);
                abilities.add(e.getKey(), ab);
            }
            root.add("abilities", abilities);
            // Generische Zahlen-Werte (ValueRegistry). Int-Werte werden ohne Nachkommastelle geschrieben.
            JsonObject values = new JsonObject();
            for (Map.Entry<String, Double> e : VALUES.entrySet()) {
                // Keys unknown to the registry are not written, so stale keys drop out on the next
                // save.
                ValueRegistry.Value def = ValueRegistry.find(e.getKey());
                if (def == null) continue;   // unbekannter Key
                // Integer-typed values are rounded, so 5.0 is written as 5 instead of 5.0.
                if (def.isInt()) values.addProperty(e.getKey(), (int) Math.round(e.getValue()));
                else values.addProperty(e.getKey(), e.getValue().doubleValue());
            }
            root.add("values", values);

            new GsonBuilder().setPrettyPrinting().create().toJson(root, w);
        } catch (Exception e) {
            LOG.error("Failed to save " + CONFIG_FILE, e);
        }
    }

    /**
     * A missing file leaves all in-memory state as it is. No section is reset.
     */
    public static void load() {
        File f = getConfigFile();
        if (f == null || !f.exists()) return;
        try (FileReader r = new FileReader(f)) {
            // If the file cannot be parsed as a JSON object, the outer catch logs the error and
            // nothing in memory changes.
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();

            // Scalar fields are overwritten only when their key exists, so keys missing from older
            // files keep the current in-memory value.
            if (root.has("blackFlashChance")) globalBlackFlashChance = root.get("blackFlashChance").getAsFloat();
            if (root.has("antiInfinityEnabled")) antiInfinityEnabled = root.get("antiInfinityEnabled").getAsBoolean();
            if (root.has("sixEyesCeReduction")) sixEyesCeReduction = root.get("sixEyesCeReduction").getAsFloat();
            if (root.has("sukunaFingerCePerFinger")) sukunaFingerCePerFinger = root.get("sukunaFingerCePerFinger").getAsFloat();
            if (root.has("sukunaFingerCostMult")) sukunaFingerCostMult = root.get("sukunaFingerCostMult").getAsFloat();
            if (root.has("ceRegenMult")) ceRegenMult = root.get("ceRegenMult").getAsFloat();
            // Fehlender Eintrag → aktiv (Default). Keys, die im Enum nicht existieren, werden ignoriert.
            java.util.Arrays.fill(dailyTypeEnabled, true);
            // The array was reset to all true just above. A type missing from the file is
            // therefore enabled, and file keys that match no questId are never looked up.
            if (root.has("dailyTypes")) {
                JsonObject dt = root.getAsJsonObject("dailyTypes");
                for (DailyType type : DailyType.VALUES) {
                    if (dt.has(type.questId)) dailyTypeEnabled[type.ordinal()] = dt.get(type.questId).getAsBoolean();
                }
            }
            // Fehlender Key → -1 (Zufall).
            java.util.Arrays.fill(dailyTypeTarget, -1);
            if (root.has("dailyTargets")) {
                JsonObject dtg = root.getAsJsonObject("dailyTargets");
                for (DailyType type : DailyType.VALUES) {
                    if (dtg.has(type.questId)) {
                        int tv = dtg.get(type.questId).getAsInt();
                        // Stored targets below 1 load as -1 (random), and larger ones are capped.
                        // For example, 0 becomes -1 and 150000 becomes 100000.
                        dailyTypeTarget[type.ordinal()] = tv < 1 ? -1 : Math.min(tv, 100_000);
                    }
                }
            }
            // Each quest entry is parsed in its own try, so one bad entry does not stop the
            // others. Everything then goes through sanitizeCustom, just like newly added quests.
            synchronized (customDailies) {
                customDailies.clear();
                if (root.has("customDailies")) {
                    JsonArray arr = root.getAsJsonArray("customDailies");
                    for (int i = 0; i < arr.size(); i++) {
                        try {
                            JsonObject o = arr.get(i).getAsJsonObject();
                            int cp = o.has("cp") ? o.get("cp").getAsInt() : 0;
                            int xp = o.has("xp") ? o.get("xp").getAsInt() : 0;
                            List<CustomObjective> objs = new java.util.ArrayList<>();
                            if (o.has("objectives")) {
                                JsonArray oarr = o.getAsJsonArray("objectives");
                                for (int k = 0; k < oarr.size(); k++) {
                                    JsonObject jo = oarr.get(k).getAsJsonObject();
                                    int ty = jo.has("type") ? jo.get("type").getAsInt() : -1;
                                    int tg = jo.has("target") ? jo.get("target").getAsInt() : 1;
                                    int fl = jo.has("filter") ? jo.get("filter").getAsInt() : 0;
                                    String eid = jo.has("entityId") ? jo.get("entityId").getAsString() : "";
                                    String nb = jo.has("nbt") ? jo.get("nbt").getAsString() : "";
                                    objs.add(new CustomObjective(ty, tg, fl, eid, nb));
                                }
                            } else if (o.has("type")) {        // Legacy-Einzel-Ziel flach im Objekt
                                // The old flat form keeps only type and target. The filter becomes
                                // 0 and there is no id, so any old filter is lost.
                                int ty = o.get("type").getAsInt();
                                int tg = o.has("target") ? o.get("target").getAsInt() : 1;
                                objs.add(new CustomObjective(ty, tg, 0));
                            }
                            String nm = o.has("name") ? o.get("name").getAsString() : "";
                            List<QuestItemReward> cits = new java.util.ArrayList<>();
                            if (o.has("items")) {
                                JsonArray iarr = o.getAsJsonArray("items");
                                for (int k = 0; k < iarr.size(); k++) {
                                    JsonObject io = iarr.get(k).getAsJsonObject();
                                    String id = io.has("id") ? io.get("id").getAsString() : null;
                                    int cnt = io.has("count") ? io.get("count").getAsInt() : 1;
                                    if (id != null && !id.isEmpty()) cits.add(new QuestItemReward(id, cnt));
                                }
                            }
                            // A quest left with no valid objective after sanitizing is skipped.
                            CustomDaily c = sanitizeCustom(objs, cp, xp, nm, cits);
                            if (c == null) continue;
                            // Once the cap is reached, remaining entries are still parsed but
                            // never added, so the first 32 valid quests win.
                            if (customDailies.size() >= MAX_CUSTOM_DAILIES) continue;
                            customDailies.add(c);
                        } catch (Exception ignored) { /* eintrag überspringen */ }
                    }
                }
            }
            // Server-Quests — "objectives"[] (Multi-Ziel) mit Legacy-Einzel-Ziel-Fallback.
            synchronized (serverQuests) {
                // Uses the same tolerant parsing as applyServerQuestsFromJson, but fills the live
                // list directly while holding its lock.
                serverQuests.clear();
                if (root.has("serverQuests")) {
                    JsonArray arr = root.getAsJsonArray("serverQuests");
                    for (int i = 0; i < arr.size(); i++) {
                        try {
                            JsonObject o = arr.get(i).getAsJsonObject();
                            String title = o.has("title") ? o.get("title").getAsString() : "";
                            String desc = o.has("desc") ? o.get("desc").getAsString() : "";
                            List<CustomObjective> objs = objectivesFromJson(o);   // Multi + Legacy
                            int sp = o.has("sp") ? o.get("sp").getAsInt() : 0;
                            int cp = o.has("cp") ? o.get("cp").getAsInt() : 0;
                            String adv = o.has("advancement") ? o.get("advancement").getAsString() : "";
                            boolean rep = o.has("repeatable") && o.get("repeatable").getAsBoolean();
                            List<QuestItemReward> its = new java.util.ArrayList<>();
                            if (o.has("items")) {
                                JsonArray iarr = o.getAsJsonArray("items");
                                for (int k = 0; k < iarr.size(); k++) {
                                    JsonObject io = iarr.get(k).getAsJsonObject();
                                    String id = io.has("id") ? io.get("id").getAsString() : null;
                                    int cnt = io.has("count") ? io.get("count").getAsInt() : 1;
                                    if (id != null && !id.isEmpty()) its.add(new QuestItemReward(id, cnt));
                                }
                            }
                            // The id is rebuilt from the sanitized content, because save never
                            // writes ids.
                            ServerQuest q = sanitizeServerQuest(objs, title, sp, cp, adv, its, rep, desc);
                            if (q == null) continue;
                            // Quests beyond 32 are ignored. Duplicate ids are not checked while
                            // loading.
                            if (serverQuests.size() >= MAX_SERVER_QUESTS) continue;
                            serverQuests.add(q);
                        } catch (Exception ignored) { /* korrupte Serverquest überspringen */ }
                    }
                }
            }
            // Story-Quest-Belohnungen laden (questId → CP/XP + Items)
            storyRewards.clear();
            // Each quest id's entry gets its own try. sanitizeStoryReward returns null only for
            // null input, so every entry that parses is kept.
            if (root.has("storyRewards")) {
                JsonObject sr = root.getAsJsonObject("storyRewards");
                for (String qid : sr.keySet()) {
                    try {
                        JsonObject o = sr.getAsJsonObject(qid);
                        int cp = o.has("cp") ? o.get("cp").getAsInt() : 0;
                        int xp = o.has("xp") ? o.get("xp").getAsInt() : 0;
                        List<QuestItemReward> items = new java.util.ArrayList<>();
                        if (o.has("items")) {
                            JsonArray arr = o.getAsJsonArray("items");
                            for (int i = 0; i < arr.size(); i++) {
                                JsonObject io = arr.get(i).getAsJsonObject();
                                String id = io.has("id") ? io.get("id").getAsString() : null;
                                int c = io.has("count") ? io.get("count").getAsInt() : 1;
                                if (id != null && !id.isEmpty()) items.add(new QuestItemReward(id, c));
                            }
                        }
                        // Ungültige Items werden verworfen, CP/XP geklemmt.
                        StoryReward clean = sanitizeStoryReward(new StoryReward(cp, xp, items));
                        // Entries are stored under the key exactly as it appears in the file.
                        if (clean != null) storyRewards.put(qid, clean);
                    } catch (Exception ignored) { /* korrupten Eintrag überspringen */ }
                }
            }
            // Each ability entry is rebuilt from scratch. A field missing from the file keeps
            // whatever GameChangeData's constructor set, and stored fields are clamped to 0..3
            // (NaN becomes 1.0).
            ABILITIES.clear();
            if (root.has("abilities")) {
                JsonObject abs = root.getAsJsonObject("abilities");
                for (String key : abs.keySet()) {
                    JsonObject ab = abs.getAsJsonObject(key);
                    GameChangeData d = new GameChangeData(key);
                    // Clamping here means a hand-edited file with 10 loads as 3.
                    if (ab.has("damage")) d.damageMult = clamp(ab.get("damage").getAsFloat());
                    if (ab.has("cooldown")) d.cooldownMult = clamp(ab.get("cooldown").getAsFloat());
                    if (ab.has("ce")) d.ceCostMult = clamp(ab.get("ce").getAsFloat());
                    if (ab.has("charge")) d.chargeTimeMult = clamp(ab.get("charge").getAsFloat());
                    ABILITIES.put(key, d);
                }
            }
            // Only registry keys survive. A key renamed in RENAMED_VALUES is stored under its
            // current name.
            VALUES.clear();
            if (root.has("values")) {
                JsonObject vals = root.getAsJsonObject("values");
                for (String key : vals.keySet()) {
                    // Alte Key-Namen auf den aktuellen mappen.
                    String to = RENAMED_VALUES.getOrDefault(key, key);
                    // The mapped name is checked, not the raw one, so old names in older files
                    // still load.
                    if (ValueRegistry.find(to) == null) continue;  // unbekannter Key
                    try {
                        double v = ValueRegistry.clamp(to, vals.get(key).getAsDouble());
                        // When a file holds both the old and the current name, the current one
                        // wins whatever the iteration order: it is put unconditionally while the
                        // old one uses putIfAbsent. For example, "gojo_quest.q9_count"=5 together
                        // with "gojo_quest.q13_count"=7 loads as 7.
                        if (to.equals(key)) VALUES.put(to, v);
                        else VALUES.putIfAbsent(to, v);   // neuer Key gewinnt bei Doppel-Eintrag
                    } catch (Exception ignored) { /* kaputten Wert überspringen */ }
                }
            }
            // The black-flash chance is logged as a percentage, so the default 0.005 appears as
            // 0.5.
            LOG.info("Loaded {}: {} abilities, {} values, BF={}%, AntiInf={}",
                CONFIG_FILE, ABILITIES.size(), VALUES.size(), globalBlackFlashChance * 100f, antiInfinityEnabled);
        } catch (Exception e) {
            LOG.error("Failed to load " + CONFIG_FILE, e);
        }
    }

    // ────────────────────────────────────────────────────────────────
    // Admin
    // ────────────────────────────────────────────────────────────────

    public static void reload() {
        // Re-reads the file over current memory. Since load only resets a section whose parsing it
        // reaches, a missing file changes nothing.
        load();
    }

    /** Setzt Fähigkeiten, Tuning, Tagesquests, Story-Belohnungen und Zahlen-Werte auf Default zurück. */
    public static void resetAll() {
        // Server quests are not in this list and keep their entries. The scalar defaults below
        // match the field initializers.
        ABILITIES.clear();
        globalBlackFlashChance = 0.005f;
        antiInfinityEnabled = true;
        sixEyesCeReduction = 1.0f;
        sukunaFingerCePerFinger = 0.0f;
        sukunaFingerCostMult = 1.0f;
        ceRegenMult = 1.0f;
        Arrays.fill(dailyTypeEnabled, true);
        Arrays.fill(dailyTypeTarget, -1);
        synchronized (customDailies) {
            customDailies.clear();
        }
        storyRewards.clear();
        VALUES.clear();
        // Saving here writes the defaults to disk, so a later load does not bring back the old
        // values.
        save();
    }

    // ────────────────────────────────────────────────────────────────
    // Sync-Snapshot (für GameChangeSyncPacket)
    // ────────────────────────────────────────────────────────────────

    public static Map<String, GameChangeData> snapshot() {
        // This is a shallow copy: the map is new, but the GameChangeData objects are the live
        // ones, so changing them changes server state.
        return new HashMap<>(ABILITIES);
    }

    public static void applySnapshot(Map<String, GameChangeData> snap, float bfChance, boolean antiInf) {
        ABILITIES.clear();
        // clampAll changes the caller's GameChangeData objects in place, and those same objects
        // are put into ABILITIES. This overload does not save.
        for (GameChangeData d : snap.values()) clampAll(d);  // Sync-Paket-Input clampen
        ABILITIES.putAll(snap);
        globalBlackFlashChance = bfChance;   // ungeklemmt übernommen
        antiInfinityEnabled = antiInf;
        // Kein save() hier.
    }

    /** Erweiterter Snapshot - setzt zusätzlich alle Fein-Tuning-Felder. */
    public static void applySnapshotFull(Map<String, GameChangeData> snap, float bfChance, boolean antiInf,
            float sixEyes, float fingerCe, float fingerCost, float regen) {
        // Each applySnapshotFull overload applies the next shorter one and then one more part, so
        // the longest overload applies everything in a fixed order.
        applySnapshot(snap, bfChance, antiInf);
        sixEyesCeReduction = sixEyes;             // wie bfChance: ungeklemmt
        sukunaFingerCePerFinger = fingerCe;
        sukunaFingerCostMult = fingerCost;
        ceRegenMult = regen;
    }

    public static void applySnapshotFull(Map<String, GameChangeData> snap, float bfChance, boolean antiInf,
            float sixEyes, float fingerCe, float fingerCost, float regen, boolean[] dailyTypes) {
        // Adds the daily-type toggles, copied over only for the overlapping length.
        applySnapshotFull(snap, bfChance, antiInf, sixEyes, fingerCe, fingerCost, regen);
        applyDailyTypeSnapshot(dailyTypes);
    }

    /** Snapshot inkl. Tages-Ziel-Overrides. */
    public static void applySnapshotFull(Map<String, GameChangeData> snap, float bfChance, boolean antiInf,
            float sixEyes, float fingerCe, float fingerCost, float regen, boolean[] dailyTypes,
            int[] dailyTargets) {
        // Adds the daily target overrides, where values below 1 become -1.
        applySnapshotFull(snap, bfChance, antiInf, sixEyes, fingerCe, fingerCost, regen, dailyTypes);
        applyDailyTargetSnapshot(dailyTargets);
    }

    /** Snapshot inkl. Admin-Tagesquests. */
    public static void applySnapshotFull(Map<String, GameChangeData> snap, float bfChance, boolean antiInf,
            float sixEyes, float fingerCe, float fingerCost, float regen, boolean[] dailyTypes,
            int[] dailyTargets, List<CustomDaily> customs) {
        // Adds the admin daily quests, re-sanitized and capped at 32.
        applySnapshotFull(snap, bfChance, antiInf, sixEyes, fingerCe, fingerCost, regen, dailyTypes, dailyTargets);
        applyCustomDailySnapshot(customs);
    }

    /** Snapshot inkl. Story-Quest-Belohnungen. */
    public static void applySnapshotFull(Map<String, GameChangeData> snap, float bfChance, boolean antiInf,
            float sixEyes, float fingerCe, float fingerCost, float regen, boolean[] dailyTypes,
            int[] dailyTargets, List<CustomDaily> customs, Map<String, StoryReward> storyR) {
        // Adds the story rewards, with each entry re-sanitized.
        applySnapshotFull(snap, bfChance, antiInf, sixEyes, fingerCe, fingerCost, regen, dailyTypes, dailyTargets, customs);
        applyStoryRewardSnapshot(storyR);
    }

    /** Vollständiger Snapshot inkl. generischer Zahlen-Werte. */
    public static void applySnapshotFull(Map<String, GameChangeData> snap, float bfChance, boolean antiInf,
            float sixEyes, float fingerCe, float fingerCost, float regen, boolean[] dailyTypes,
            int[] dailyTargets, List<CustomDaily> customs, Map<String, StoryReward> storyR,
            java.util.Map<String, Double> values) {
        // Adds the numeric values last. Only registry keys are kept, and each one is clamped.
        applySnapshotFull(snap, bfChance, antiInf, sixEyes, fingerCe, fingerCost, regen, dailyTypes, dailyTargets, customs, storyR);
        applyValueSnapshot(values);
    }

    /** Sendet den aktuellen Snapshot an einen einzelnen Spieler. */
    public static void syncToPlayer(net.minecraft.server.level.ServerPlayer p) {
        // The payload is built from fresh copies of every part, so the packet does not hold live
        // collections apart from the shared GameChangeData objects that snapshot() passes along.
        com.fensafen.jujutsucraftaddon.network.GameChangeSyncPacket pkt =
            new com.fensafen.jujutsucraftaddon.network.GameChangeSyncPacket(snapshot(),
            globalBlackFlashChance, antiInfinityEnabled, sixEyesCeReduction, sukunaFingerCePerFinger,
            sukunaFingerCostMult, ceRegenMult, getDailyTypeSnapshot(), getDailyTargetSnapshot(),
            getCustomDailies(), getStoryRewardSnapshot(), getValueSnapshot());
        // Both packets go to the player's connection, reached through p.f_8906_.f_9742_. Server
        // quests travel separately as the same JSON string that save writes.
        com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod.PACKET_HANDLER.sendTo(pkt,
                p.f_8906_.f_9742_,
                net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT);
        // Server-Quests gehen als eigenes Paket.
        com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod.PACKET_HANDLER.sendTo(
                new com.fensafen.jujutsucraftaddon.network.ServerQuestSyncPacket(serverQuestsToJson()),
                p.f_8906_.f_9742_,
                net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT);
    }

    /**
     * Immutable description of one quest objective. The constructors only turn null strings into
     * "". All range and id checks happen in sanitizeCustom.
     */
    public static final class CustomObjective {
        public final int typeOrdinal;   // DailyType.ordinal()
        public final int target;        // 1..100000
        public final int filter;        // per-Typ Auswahl
        public final String entityId;   // je nach Typ: GEISTER_BESIEGEN = Mob-ID, ERKUNDEN = Struktur-ID,
                                        // SAMMELN = Item-ID. "" = kein Filter.
        public final String nbt;        // Item-NBT als Base64 (nur SAMMELN-Ziele; "" = egal)
        /**
         * Assignment order does not matter because the fields are independent. Null nbt and
         * entityId become "", so later code can call isEmpty on them without a null check.
         */
        public CustomObjective(int typeOrdinal, int target, int filter, String entityId, String nbt) {
            this.typeOrdinal = typeOrdinal;
            this.target = target;
            this.filter = filter;
            this.nbt = nbt == null ? "" : nbt;
            this.entityId = entityId == null ? "" : entityId;
        }
        /**
         * Shorthand that takes no NBT.
         */
        public CustomObjective(int typeOrdinal, int target, int filter, String entityId) {
            this(typeOrdinal, target, filter, entityId, "");
        }
        /**
         * Shorthand with neither id nor NBT, used for the old flat objectives when loading.
         */
        public CustomObjective(int typeOrdinal, int target, int filter) {
            this(typeOrdinal, target, filter, "", "");
        }
    }

    /** Admin-Tagesquest: Ziele + CP/XP + Items. */
    public static final class CustomDaily {
        /**
         * The list reference is stored as passed. Lists built by sanitizeCustom are new ArrayLists
         * owned by this object.
         */
        public final List<CustomObjective> objectives;
        public final int rewardCp;
        public final int rewardXp;
        public final String name;
        public final List<QuestItemReward> items;
        public CustomDaily(List<CustomObjective> objectives, int rewardCp, int rewardXp, String name,
                           List<QuestItemReward> items) {
            this.objectives = objectives;
            this.rewardCp = rewardCp;
            this.rewardXp = rewardXp;
            // Null name and items become "" and an empty list, so save and sync can use them
            // without a null check.
            this.name = name == null ? "" : name;
            this.items = items == null ? new ArrayList<>() : items;
        }
    }

    /** Server-Quest für alle Spieler: Ziele + SP/CP + optionales Advancement + Items. */
    public static final class ServerQuest {
        /**
         * Built by sanitizeServerQuest from the content and used as the identity for duplicate
         * checks and replaceServerQuest. Quests built by applyServerQuestsFromJson start with ""
         * until they are sanitized.
         */
        public final String id;
        public final String title;
        public final List<CustomObjective> objectives;
        /**
         * A shortcut to objectives.get(0) that is set once in the constructor. It is null when
         * there are no objectives.
         */
        public final CustomObjective objective;   // erstes Ziel oder null
        public final int rewardSp;
        public final int rewardCp;
        public final String advancementId;
        public final List<QuestItemReward> items;
        public final boolean repeatable;
        public final String description;
        public ServerQuest(String id, String title, List<CustomObjective> objectives, int rewardSp, int rewardCp,
                           String advancementId, List<QuestItemReward> items, boolean repeatable, String description) {
            this.id = id;
            this.title = title == null ? "" : title;
            // List.copyOf makes an unmodifiable copy that the caller cannot change later. It
            // throws if any element is null.
            this.objectives = objectives == null ? List.of() : List.copyOf(objectives);
            this.objective = this.objectives.isEmpty() ? null : this.objectives.get(0);
            this.rewardSp = rewardSp;
            this.rewardCp = rewardCp;
            this.advancementId = advancementId == null ? "" : advancementId;
            // The item list is kept by reference, unlike objectives. A null list becomes a new
            // empty ArrayList.
            this.items = items == null ? new ArrayList<>() : items;
            this.repeatable = repeatable;
            this.description = description == null ? "" : description;
        }
    }

    /** Ein Item-Reward: Item-ID + Menge (1..6400 nach Sanitize). */
    public static final class QuestItemReward {
        public final String itemId;
        public final int count;
        public QuestItemReward(String itemId, int count) {
            // Nothing is checked here. Counts and ids are validated only by sanitizeItemList and
            // sanitizeStoryReward.
            this.itemId = itemId;
            this.count = count;
        }
    }

    /** Story-Quest-Belohnung: feste CP + XP + optionale Items, pro Quest-ID. */
    public static final class StoryReward {
        public final int cp;
        public final int xp;
        public final List<QuestItemReward> items;
        public StoryReward(int cp, int xp, List<QuestItemReward> items) {
            // Items are stored as passed and may be null when built directly. sanitizeStoryReward
            // always replaces them with a checked list.
            this.cp = cp;
            this.xp = xp;
            this.items = items;
        }
    }

    // Reward-Clamp, identisch zu den Custom-Daily-Rewards
    private static int clampReward(int v) { return v < 0 ? 0 : Math.min(v, 1_000_000); }

    /** Belohnung einer Story-Quest (CP/XP + Items) – null wenn nicht konfiguriert. */
    public static StoryReward getStoryReward(String questId) {
        // The null check matters because ConcurrentHashMap.get throws on a null key.
        return questId == null ? null : storyRewards.get(questId);
    }

    /** Snapshot aller Story-Quest-Belohnungen (GameChangeSyncPacket). */
    public static java.util.Map<String, StoryReward> getStoryRewardSnapshot() {
        return new java.util.HashMap<>(storyRewards);
    }

    /** Setzt die feste CP/XP-Belohnung einer Story-Quest (Items bleiben erhalten). */
    public static void setStoryRewardCpXp(String questId, int cp, int xp) {
        // A null or empty quest id does nothing.
        if (questId == null || questId.isEmpty()) return;
        StoryReward cur = storyRewards.get(questId);
        // Existing items are kept by reference and wrapped in a new StoryReward, while CP and XP
        // are clamped. For example, cp -5 and xp 2000000 are stored as 0 and 1000000.
        java.util.List<QuestItemReward> items = cur != null ? cur.items : new java.util.ArrayList<>();
        storyRewards.put(questId, new StoryReward(clampReward(cp), clampReward(xp), items));
        save();
    }

    /** Fügt ein Item als Story-Reward hinzu. Bounded. */
    public static void addStoryRewardItem(String questId, String itemId, int count) {
        if (questId == null || questId.isEmpty()) return;
        // Invalid or air item ids are rejected before anything changes.
        if (!isValidItemId(itemId)) return;
        StoryReward cur = storyRewards.get(questId);
        int cp = cur != null ? cur.cp : 0;
        int xp = cur != null ? cur.xp : 0;
        // The item list is copied rather than changed, so anyone holding the old StoryReward still
        // sees its original items.
        java.util.List<QuestItemReward> items = cur != null ? new java.util.ArrayList<>(cur.items)
                : new java.util.ArrayList<>();
        // An eighth reward fills the list. Later calls do nothing and do not save.
        if (items.size() >= MAX_REWARD_ITEMS) return;
        // The count is clamped to 1..6400. For example, 0 becomes 1.
        items.add(new QuestItemReward(itemId, count < 1 ? 1 : Math.min(count, 6400)));
        storyRewards.put(questId, new StoryReward(cp, xp, items));
        save();
    }

    /** Entfernt einen Story-Reward-Item-Eintrag per Index. */
    public static void removeStoryRewardItem(String questId, int index) {
        StoryReward cur = storyRewards.get(questId);
        // An unknown quest or an out-of-range index does nothing and does not save.
        if (cur == null || index < 0 || index >= cur.items.size()) return;
        java.util.List<QuestItemReward> items = new java.util.ArrayList<>(cur.items);
        items.remove(index);
        // Later items move down by one, so index-based callers have to refresh their view after
        // removing.
        storyRewards.put(questId, new StoryReward(cur.cp, cur.xp, items));
        save();
    }

    /** Löscht die komplette Story-Quest-Belohnung. */
    public static void clearStoryReward(String questId) {
        // The map entry is removed when the id is non-null, and the file is rewritten in every
        // case.
        if (questId != null) storyRewards.remove(questId);
        save();
    }

    /** Ersetzt alle Story-Belohnungen; jeder Eintrag wird bereinigt. */
    public static void applyStoryRewardSnapshot(java.util.Map<String, StoryReward> snap) {
        // The map is cleared before the null check, so a null snapshot removes all story rewards.
        // This method does not save.
        storyRewards.clear();
        if (snap == null) return;
        for (java.util.Map.Entry<String, StoryReward> e : snap.entrySet()) {
            // Null keys are skipped because ConcurrentHashMap rejects them. Null values become
            // nothing, since sanitizeStoryReward returns null for them.
            if (e.getKey() == null) continue;
            StoryReward s = sanitizeStoryReward(e.getValue());
            if (s != null) storyRewards.put(e.getKey(), s);
        }
    }

    /** Ungültige Items entfernen, CP/XP clampen → null nur bei null-Input. */
    private static StoryReward sanitizeStoryReward(StoryReward s) {
        // Returns a new StoryReward built from the input. Only null input gives null, so a reward
        // with no valid items is kept with an empty list.
        if (s == null) return null;
        java.util.List<QuestItemReward> items = new java.util.ArrayList<>();
        if (s.items != null) {
            for (QuestItemReward ir : s.items) {
                // Uses the same item rules as sanitizeItemList: registered non-air ids only,
                // counts 1..6400, and at most 8 entries, with invalid entries not counting toward
                // that limit.
                if (ir == null || !isValidItemId(ir.itemId)) continue;
                items.add(new QuestItemReward(ir.itemId, ir.count < 1 ? 1 : Math.min(ir.count, 6400)));
                if (items.size() >= MAX_REWARD_ITEMS) break;
            }
        }
        // CP and XP go through clampReward, which limits them to 0..1000000, the same range as the
        // custom-daily rewards.
        return new StoryReward(clampReward(s.cp), clampReward(s.xp), items);
    }

    /**
     * NaN becomes the neutral 1.0, and other values are clamped to 0..3. For example, 4.2 becomes
     * 3.0, -1 becomes 0 and positive infinity becomes 3.0.
     */
    private static float clamp(float v) {
        if (Float.isNaN(v)) return 1.0f;
        return Math.max(0f, Math.min(3f, v));
    }

    /** Klemmt alle Multiplikatoren des Objekts mit {@link #clamp}. */
    private static void clampAll(GameChangeData d) {
        // Null entries are skipped. Otherwise the object is changed in place, so every holder of
        // that GameChangeData sees the clamped values.
        if (d == null) return;
        d.damageMult = clamp(d.damageMult);
        d.cooldownMult = clamp(d.cooldownMult);
        d.ceCostMult = clamp(d.ceCostMult);
        d.chargeTimeMult = clamp(d.chargeTimeMult);
    }

}
