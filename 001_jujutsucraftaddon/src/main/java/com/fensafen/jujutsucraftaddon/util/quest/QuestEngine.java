/*
 * Loads story and daily quest definitions from datapack JSON into static caches, sends them to
 * clients, and keeps each player's quest progress as a JSON string in a player capability. Game
 * code reports events through track(), which passes the same type, amount and tags to the story,
 * daily and admin-defined server quest trackers in turn. Each tracker reads the state, advances
 * matching objectives up to their targets, pays rewards through giveRewards once all objectives
 * are met, and writes the state back. Dailies are rolled per player and in-game day by a seeded
 * shuffle of the enabled template pool plus materialized custom dailies, and are looked up by id
 * every time they are read. On login a player goes through the legacy stage migration, then the
 * one-time rework reset, then a daily pre-roll.
 */
package com.fensafen.jujutsucraftaddon.util.quest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.QuestSyncPacket;
import com.fensafen.jujutsucraftaddon.util.RebirthManager;
import com.fensafen.jujutsucraftaddon.util.gamechange.DailyType;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Quest-Kern der JJKU-Erweiterung.
 * <ul>
 *   <li><b>Story</b>: Quest-Kette aus den Datapack-Ordnern {@code quests/story/}.</li>
 *   <li><b>Daily</b>: bis zu 3 Daily-Quests pro Ingame-Tag (per Gamerule abschaltbar), deterministisch
 *       aus dem Daily-Pool ({@code quests/daily/} + Custom-Dailies) gezogen.</li>
 * </ul>
 *
 * Fortschritt wird pro Spieler in einem Capability-String-Feld als JSON gespeichert
 * ({@link PlayerQuestState}).  Daily-Zielwerte koennen per {@link GameChangeManager}
 * ueberschrieben werden.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class QuestEngine {

    /**
     * One Gson with default settings serves the loader, the client sync and the per-player state,
     * so the field names of the quest classes are the JSON keys.
     */
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Story quests keyed by id in insertion order. A later definition with the same id replaces
     * the earlier one, and this map is the source from which STORY_BY_STAGE is rebuilt.
     */
    private static final Map<String, QuestDefs.StoryQuest> STORY_BY_ID = new LinkedHashMap<>();
    /**
     * The same story quests sorted by ascending stage. Index 0 is the chain start, and this order
     * decides which quest terminalStory finds first.
     */
    private static final List<QuestDefs.StoryQuest> STORY_BY_STAGE = new ArrayList<>();
    /**
     * Daily templates as loaded, duplicates included. buildPool and findDailyTemplate read this
     * list but never modify it.
     */
    private static final List<QuestDefs.DailyQuest> DAILY_POOL = new ArrayList<>();

    // Belohnungspool fuer RANDOM_ITEM-Rewards ("common").
    private static final String[] RANDOM_POOL = {
            "jujutsucraftaddon:random_ct_changer",
            "jujutsucraftaddon:clan_changer",
            "jujutsucraftaddon:trait_recommendation",
            "jujutsucraftaddon:race_changer",
            "jujutsucraftaddon:artifact",
            "jujutsucraftaddon:artifact_2",
            "jujutsucraftaddon:famous_grade_recommendation"
    };

    // Belohnungspool fuer RANDOM_ITEM-Rewards mit id "rare".
    private static final String[] RANDOM_POOL_RARE = {
            "jujutsucraftaddon:mythic_ct_changer",
            "jujutsucraftaddon:mythic_clan_changer",
            "jujutsucraftaddon:artifact_3",
            "jujutsucraftaddon:artifact_4",
            "jujutsucraftaddon:artifact_5",
            "jujutsucraftaddon:special_grade_1_recommendation",
            "jujutsucraftaddon:strongest_of_history_recommendation",
            "jujutsucraftaddon:modern_era_sorcerer"
    };

    // Standard-Tag fuer track()-Aufrufe ohne eigene Tags.
    private static final Set<String> TAG_ANY = Collections.singleton("any");

    /**
     * Arc ids in chain order. migrateFromLegacy treats the first n entries as completed and entry
     * n as the active quest, so reordering this array changes migrated progress.
     */
    private static final String[] ARC_IDS = {
            "quest_story_01_verfluchter_mutterleib",
            "quest_story_02_sukunas_gefaess",
            "quest_story_03_die_jujutsu_akademie",
            "quest_story_04_wandel_des_nichts",
            "quest_story_05_das_austauschtreffen",
            "quest_story_06_die_todesmalereien",
            "quest_story_07_shibuya_vorabend",
            "quest_story_08_die_versiegelung",
            "quest_story_09_shibuya_das_chaos",
            "quest_story_10_sukunas_erwachen",
            "quest_story_11_das_toetungsspiel",
            "quest_story_12_der_staerkste"
    };

    /**
     * Holds only static members and is never instantiated.
     */
    private QuestEngine() {}

    // ================= Loading =================

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        // Registers the datapack loader on each reload, so STORY_BY_ID, STORY_BY_STAGE and
        // DAILY_POOL are rebuilt from the current quests folder.
        event.addListener(new Loader());
    }

    // Beim Join
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players carry state that these steps may write.
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Legacy migration must run before the rework reset, because the reset inspects the
            // storyQuestId the migration may just have set. The daily roll comes last so it starts
            // from the migrated state.
            migrateFromLegacy(sp);
            migrateStoryRework(sp);
            // Called only to roll and save today's dailies; the returned list is discarded.
            getDailyQuests(sp); // pre-roll für heute
        }
    }

    /**
     * Fallback so a day change rolls new dailies even when no quest event fires. It runs only in
     * the END phase, only for server players, and only when the counter is a multiple of 100, so
     * state is read about once per player every 100 ticks.
     */
    @SubscribeEvent
    public static void onServerPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        // Leichtgewichtig: nur periodisch (alle 100 Ticks) sicherstellen dass die heutigen Dailies rolled.
        if (sp.f_19797_ % 100 != 0) return;
        getDailyQuests(sp);
    }

    // ---- Datapack-Sync (Client braucht die Definitionen) ----

    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // A non-null player means a single player is being synced. Otherwise the sync follows a
        // reload, and every player in the list gets the fresh definitions.
        if (event.getPlayer() != null) {
            sendDefinitionsTo(event.getPlayer());
        } else {
            for (ServerPlayer sp : event.getPlayerList().m_11314_()) sendDefinitionsTo(sp);
        }
    }

    private static void sendDefinitionsTo(ServerPlayer sp) {
        // Both definition lists travel as JSON strings in one packet, and the client passes them
        // to applyDefinitionsFromSync.
        QuestSyncPacket pkt = new QuestSyncPacket(serializeStoryDefs(), serializeDailyDefs());
        JujutsucraftaddonMod.PACKET_HANDLER.sendTo(pkt, sp.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    /** Serialisiert die geladenen Story-Quests (Server). */
    public static String serializeStoryDefs() { return GSON.toJson(STORY_BY_STAGE); }

    /** Serialisiert den Daily-Pool (Server). */
    public static String serializeDailyDefs() { return GSON.toJson(DAILY_POOL); }

    /** Client: spiegelt die vom Server gesendeten Definitionen in die statischen Caches. */
    public static void applyDefinitionsFromSync(String storyJson, String dailyJson) {
        // Both lists are parsed before any cache is cleared, so malformed JSON throws first and
        // the previous definitions stay in place.
        try {
            Type storyType = new TypeToken<List<QuestDefs.StoryQuest>>() {}.getType();
            Type dailyType = new TypeToken<List<QuestDefs.DailyQuest>>() {}.getType();
            List<QuestDefs.StoryQuest> stories = GSON.fromJson(storyJson, storyType);
            List<QuestDefs.DailyQuest> dailies = GSON.fromJson(dailyJson, dailyType);
            STORY_BY_ID.clear();
            DAILY_POOL.clear();
            // Entries with a null value or a missing id are dropped, the same filtering the loader
            // applies.
            if (stories != null) for (QuestDefs.StoryQuest q : stories) if (q != null && q.id != null) STORY_BY_ID.put(q.id, q);
            if (dailies != null) for (QuestDefs.DailyQuest d : dailies) if (d != null && d.id != null) DAILY_POOL.add(d);
            // STORY_BY_STAGE is rebuilt from the map, so duplicate ids have already collapsed to
            // their last occurrence before sorting.
            STORY_BY_STAGE.clear();
            STORY_BY_STAGE.addAll(STORY_BY_ID.values());
            STORY_BY_STAGE.sort(Comparator.comparingInt(q -> q.stage));
        } catch (Exception ex) {
            System.err.println("[JJKUR Quest] Definitions-Sync (Client) fehlgeschlagen: " + ex.getMessage());
        }
    }

    // ================= Player state =================

    /** Persistenter Fortschritt eines Spielers, als JSON in einem Capability-Feld. */
    public static class PlayerQuestState {
        /**
         * An empty id has no entry in STORY_BY_ID, so getActiveStoryQuest falls back to the
         * terminal check and returns either null or the first quest.
         */
        public String storyQuestId = "";                          // leer = Kette abgeschlossen / nicht gestartet
        /**
         * Keys are the active story quest's objective indices as strings ("0", "1", ...). The map
         * is replaced whenever that quest completes.
         */
        public Map<String, Integer> storyProgress = new HashMap<>();
        public List<String> completed = new ArrayList<>();        // abgeschlossene Story-Quest-IDs
        /**
         * -1 matches no computed day, so the first getDailyQuests call on a server always rolls.
         */
        public int dailyDay = -1;                                  // Ingame-Tag der aktuellen Dailies
        /**
         * Ids of today's dailies in rolled order, at most three.
         */
        public List<String> dailyIds = new ArrayList<>();
        /**
         * Keys come from dailyProgressKey: the bare daily id, or id#index for multi-objective
         * dailies.
         */
        public Map<String, Integer> dailyProgress = new HashMap<>();
        /**
         * Dailies already rewarded today. trackDaily and resetDailyProgressForType skip them.
         */
        public List<String> dailyClaimed = new ArrayList<>();
        // Server Quests: Fortschritt pro Ziel und bereits abgeschlossene (nicht wiederholbare) Quests
        public Map<String, Integer> serverProgress = new HashMap<>();
        /**
         * Ids of non-repeatable server quests already rewarded. Repeatable quests never enter this
         * list.
         */
        public List<String> serverClaimed = new ArrayList<>();
        /**
         * Gate for migrateStoryRework; once true, the reset never runs again for this player.
         */
        public boolean storyReworkReset = false; // einmalige Rework-Migration erledigt
        public int sixEyesStage = 0;
        public int bestFriendStage = 0;
        public int gojoQuestStage = 0;
        public int gojoQuestGates = 0;
        public double gojoQuestBase = 0.0;
        public long gojoQuestUntil = 0L;
        public int gojoQuestCount = 0;
        public int gojoQuestVersion = 0;
        public int sixEyesGates = 0;
        public double sixEyesBase = 0.0;
        /**
         * Gson builds the object through its no-arg constructor, so absent keys keep their
         * initializers, but an explicit JSON null overwrites them. normalize restores empty
         * strings and collections so callers can skip null checks; primitive fields cannot be null
         * and need no handling.
         */
        void normalize() { // fehlende (null) Felder nach dem Laden auffuellen
            if (storyQuestId == null) storyQuestId = "";
            if (storyProgress == null) storyProgress = new HashMap<>();
            if (completed == null) completed = new ArrayList<>();
            if (dailyIds == null) dailyIds = new ArrayList<>();
            if (dailyProgress == null) dailyProgress = new HashMap<>();
            if (dailyClaimed == null) dailyClaimed = new ArrayList<>();
            if (serverProgress == null) serverProgress = new HashMap<>();
            if (serverClaimed == null) serverClaimed = new ArrayList<>();
        }
    }

    /**
     * Each call parses a fresh object from the capability JSON, so changes persist only when
     * passed to writeState. A missing capability gives a new PlayerVariables, whose JSON is parsed
     * the same way.
     */
    public static PlayerQuestState readState(Player player) {
        JujutsucraftaddonModVariables.PlayerVariables cap = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        PlayerQuestState st;
        try {
            st = GSON.fromJson(cap.questV2Json, PlayerQuestState.class);
        } catch (Exception ex) {
            // Unparsable JSON is treated as no progress instead of propagating the error.
            st = new PlayerQuestState();
        }
        // Gson returns null for null or empty input, and that case also starts from a fresh state.
        if (st == null) st = new PlayerQuestState();
        st.normalize();
        return st;
    }

    /**
     * Serializes the whole state back and syncs the capability to the client. If the player lacks
     * the capability, nothing is stored.
     */
    public static void writeState(ServerPlayer player, PlayerQuestState st) {
        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
            cap.questV2Json = GSON.toJson(st);
            cap.syncPlayerVariables(player);
        });
    }

    // ================= Story =================

    /** Story-Quests sortiert nach Stage. */
    public static List<QuestDefs.StoryQuest> allStory() {
        // Read-only view backed by the live list, so it reflects later reloads.
        return Collections.unmodifiableList(STORY_BY_STAGE);
    }

    /** Start-Quest der Kette. */
    public static QuestDefs.StoryQuest firstStory() {
        // Returns null when no story quest is loaded, and getActiveStoryQuest passes that null on.
        return STORY_BY_STAGE.isEmpty() ? null : STORY_BY_STAGE.get(0);
    }

    /** Die aktuell aktive (noch nicht abgeschlossene) Story-Quest. null wenn Kette fertig. */
    public static QuestDefs.StoryQuest getActiveStoryQuest(Player player) {
        // Resolution order: first the stored id if it names a loaded quest, then null when the
        // terminal quest is already completed, otherwise the first quest. Example: a stored id "x"
        // that no longer exists, with the terminal quest not yet completed, returns firstStory().
        PlayerQuestState st = readState(player);
        if (!st.storyQuestId.isEmpty()) {
            QuestDefs.StoryQuest q = STORY_BY_ID.get(st.storyQuestId);
            if (q != null) return q;
        }
        // Keine aktive -> entweder noch nicht gestartet (erste Quest) oder fertig.
        QuestDefs.StoryQuest terminal = terminalStory();
        if (terminal != null && st.completed.contains(terminal.id)) return null; // fertig
        return firstStory();
    }

    /** Endziel der Kette = Story-Quest ohne nextQuest. */
    private static QuestDefs.StoryQuest terminalStory() {
        // Walks in stage order and returns the first quest whose nextQuest is null or empty.
        // Returns null when every quest links onward or none are loaded.
        for (QuestDefs.StoryQuest q : STORY_BY_STAGE) {
            if (q.nextQuest == null || q.nextQuest.isEmpty()) return q;
        }
        return null;
    }

    // ================= Daily =================

    /** Daily-Gamerule an? */
    public static boolean dailyEnabled(Player player) {
        // Reads the gamerule from the player's level. When it is false, getDailyQuests returns an
        // empty list and no daily tracking happens.
        return player.m_9236_().m_46469_().m_46207_(JujutsucraftaddonModGameRules.JJKU_DAILY_QUESTS);
    }

    /** Ingame-Tag (Tageszeit der Welt / 24000) */
    public static int currentDay(Player player) {
        // Integer division by 24000: a value of 50000 gives day 2, and the int cast truncates.
        return (int) (player.m_9236_().m_46468_() / 24000L);
    }

    /** Heutige Dailies fuer einen Spieler (rolled bei Tageswechsel). */
    public static List<QuestDefs.DailyQuest> getDailyQuests(Player player) {
        // For a server player a day change first rolls and saves new dailies. For any other player
        // the stored ids are used as they are.
        if (!dailyEnabled(player) || DAILY_POOL.isEmpty()) return Collections.emptyList();
        PlayerQuestState st = readState(player);
        int day = currentDay(player);
        if (st.dailyDay != day && player instanceof ServerPlayer sp) {
            rollDaily(st, day, player);
            writeState(sp, st);
        }
        // per id aufloesen; "custom_*"-Dailies werden in buildPool() aus den Custom-Dailies materialisiert.
        // Nur aktivierte Vanilla-Typen passieren den Filter.
        Map<String, QuestDefs.DailyQuest> byId = new HashMap<>();
        // The lookup is rebuilt from the current pool on every call, so admin changes to enabled
        // types or custom dailies apply at once to ids already rolled.
        for (QuestDefs.DailyQuest d : buildPool()) byId.put(d.id, d);
        List<QuestDefs.DailyQuest> out = new ArrayList<>();
        // Output follows the rolled order. Ids missing from the pool, such as a type disabled
        // after the roll, drop out and are neither shown nor tracked.
        for (String id : st.dailyIds) {
            QuestDefs.DailyQuest d = byId.get(id);
            if (d == null) continue;                             // z.B. Custom vor Admin-Delete
            if (id.startsWith("custom_")) { out.add(d); continue; }   // admin-defined, immer aktiv
            // Template dailies must still pass the enabled check, and they come back as a copy
            // carrying the admin target when one is set.
            if (isDailyTypeEnabled(d.id)) out.add(applyTargetOverride(d));
        }
        return out;
    }

    /** Der verfuegbare Daily-Pool = die aktivierten Vanilla-Typen aus DAILY_POOL
     *  + die materialisierten Custom-Dailies (deterministische id, Duplikate nur einmal).
     *  DAILY_POOL selbst bleibt unveraendert. */
    private static List<QuestDefs.DailyQuest> buildPool() {
        // Disabled template types are left out here, so rollDaily can never pick them.
        List<QuestDefs.DailyQuest> pool = new ArrayList<>();
        for (QuestDefs.DailyQuest d : DAILY_POOL) if (isDailyTypeEnabled(d.id)) pool.add(d);
        List<GameChangeManager.CustomDaily> customs = GameChangeManager.getCustomDailies();
        Set<String> seenCustom = new HashSet<>();
        // Custom dailies are taken in GameChangeManager's order; any that fail to materialize
        // return null and are skipped.
        for (GameChangeManager.CustomDaily c : customs) {
            QuestDefs.DailyQuest q = materializeCustom(c);
            if (q != null && seenCustom.add(q.id)) pool.add(q);   // gleiche id -> eine Daily
        }
        return pool;
    }

    /** Custom-Daily aus einem oder mehreren Zielen: jedes {@link GameChangeManager.CustomObjective}
     *  bekommt seinen {@link QuestDefs.ObjectiveType} aus der Daily-Vorlage seines {@link DailyType}
     *  und ein {@code param} aus entityId bzw. Filter. EIN Ziel -> {@code objective};
     *  MEHRERE -> {@code objectives}-Liste (UND-verknuepft, Progress-Key {@code #idx}). Ziele mit ungueltigem
     *  Typ werden uebersprungen; null wenn danach keines uebrig bleibt. Deterministische id
     *  {@code custom_<t>x<n>f<filter>[e<hash>]_..._cp<cp>_xp<xp>[_n<hash>][_i<hash>]}. */
    private static QuestDefs.DailyQuest materializeCustom(GameChangeManager.CustomDaily c) {
        // A null custom daily, or one with a null or empty objective list, yields null.
        if (c == null || c.objectives == null || c.objectives.isEmpty()) return null;
        // erstes Ziel bestimmt Icon + Titel
        GameChangeManager.CustomObjective first = c.objectives.get(0);
        // The first objective must be valid and have a template, because it supplies the icon and
        // title. If it fails, the whole custom daily is dropped even when later objectives are
        // valid.
        if (first == null || first.typeOrdinal < 0 || first.typeOrdinal >= DailyType.VALUES.length) return null;
        DailyType firstDt = DailyType.VALUES[first.typeOrdinal];
        QuestDefs.DailyQuest firstTemplate = findDailyTemplate(firstDt);
        if (firstTemplate == null) return null;
        QuestDefs.DailyQuest q = new QuestDefs.DailyQuest();
        StringBuilder sb = new StringBuilder("custom");
        // The id covers every non-null objective, including ones the second loop later skips for
        // an invalid type. Equal definitions therefore always produce the same id, and buildPool
        // keeps only one of them.
        for (GameChangeManager.CustomObjective o : c.objectives) {
            if (o == null) continue;
            // Example: one objective with type 2, target 10, filter 1 and no entity, with rewardCp
            // 50, rewardXp 0, and no name or items, gives the id "custom_2x10f1_cp50_xp0".
            sb.append("_").append(o.typeOrdinal).append("x").append(o.target).append("f").append(o.filter);
            if (o.entityId != null && !o.entityId.isEmpty())
                sb.append("e").append(Math.abs(o.entityId.hashCode()));
        }
        sb.append("_cp").append(c.rewardCp).append("_xp").append(c.rewardXp);
        if (c.name != null && !c.name.isEmpty())
            sb.append("_n").append(Math.abs(c.name.hashCode()));
        // Item-Rewards in die id, sonst teilen sich Dailies mit gleichem CP/XP aber
        // verschiedenen Item-Belohnungen eine id.
        if (c.items != null && !c.items.isEmpty()) {
            // Order-sensitive rolling hash over each item id hash and count, so the same items in
            // a different order give a different id.
            int ih = 0;
            for (GameChangeManager.QuestItemReward ir : c.items) {
                if (ir == null || ir.itemId == null) continue;
                ih = ih * 31 + (ir.itemId.hashCode() * 7 + ir.count);
            }
            sb.append("_i").append(Math.abs(ih));
        }
        q.id = sb.toString();
        q.icon = firstTemplate.icon;
        // Every custom daily gets a fixed weight; rollDaily shuffles without reading weight.
        q.weight = 10;
        // alle Ziele -> QuestDefs.Objective mit ihrem param
        List<QuestDefs.Objective> objs = new ArrayList<>();
        StringBuilder titleParts = new StringBuilder();
        for (GameChangeManager.CustomObjective co : c.objectives) {
            // Objectives with an invalid type, or whose template lacks a single objective, are
            // skipped here without failing the whole daily.
            if (co == null || co.typeOrdinal < 0 || co.typeOrdinal >= DailyType.VALUES.length) continue;
            DailyType dt = DailyType.VALUES[co.typeOrdinal];
            QuestDefs.DailyQuest tmpl = findDailyTemplate(dt);
            if (tmpl == null || tmpl.objective == null) continue;
            QuestDefs.Objective o = new QuestDefs.Objective();
            // The objective type comes from the template of the chosen DailyType, not from the
            // admin data.
            o.type = tmpl.objective.type;
            o.target = co.target;
            // Spezifische entityId gewinnt; sonst param aus dem Filter
            o.param = (co.entityId != null && !co.entityId.isEmpty())
                    ? co.entityId : filterToParam(co.typeOrdinal, co.filter);
            // For exploration, naming a specific structure switches the type to FIND_STRUCTURE and
            // makes the entity id its param.
            if (dt == DailyType.ERKUNDEN && co.entityId != null && !co.entityId.isEmpty())
                o.type = QuestDefs.ObjectiveType.FIND_STRUCTURE; // bestimmte Struktur
            objs.add(o);
            if (titleParts.length() > 0) titleParts.append(" + ");
            titleParts.append(dt.displayName).append(" x").append(co.target);
            // A filter above 0 appends its editor label to the description, e.g. " (Bosses Only)".
            if (co.filter > 0) titleParts.append(" (").append(filterLabel(co.typeOrdinal, co.filter)).append(")");
        }
        // Returns null when no objective survived validation.
        if (objs.isEmpty()) return null;
        // One objective uses the single objective field and keeps progress under the bare id.
        // Several use the objectives list, which effectiveObjectives prefers and dailyProgressKey
        // suffixes with #index.
        if (objs.size() == 1) {
            q.objective = objs.get(0);
            q.title = firstDt.displayName + " (Custom)";
            q.description = "Custom Quest: " + titleParts;
        } else {
            q.objectives = objs;                 // Kombi: UND-verknuepfte Unterziele
            q.title = "Combo Quest (Custom)";
            q.description = titleParts.toString();
        }
        // Admin-Optional-Name ueberschreibt den generischen Titel
        if (c.name != null && !c.name.isEmpty()) q.title = c.name;
        List<QuestDefs.Reward> rewards = new ArrayList<>();
        // Only positive amounts become rewards; zero or negative CP and XP add nothing.
        if (c.rewardCp > 0) {
            QuestDefs.Reward r = new QuestDefs.Reward();
            r.type = QuestDefs.RewardType.CURSED_POINTS;
            r.amount = c.rewardCp;
            rewards.add(r);
        }
        if (c.rewardXp > 0) {
            QuestDefs.Reward r = new QuestDefs.Reward();
            r.type = QuestDefs.RewardType.EXPERIENCE;
            r.amount = c.rewardXp;
            rewards.add(r);
        }
        // Item-Belohnungen -> jede zu einem ITEM-Reward.
        if (c.items != null) {
            for (GameChangeManager.QuestItemReward ir : c.items) {
                if (ir == null || ir.itemId == null || ir.itemId.isEmpty()) continue;
                QuestDefs.Reward r = new QuestDefs.Reward();
                r.type = QuestDefs.RewardType.ITEM;
                r.id = ir.itemId;
                r.amount = ir.count;
                rewards.add(r);
            }
        }
        q.rewards = rewards;
        return q;
    }

    /** Der Daily-Vorlage-Eintrag aus DAILY_POOL fuer einen DailyType (liefert ObjectiveType+Icon). */
    private static QuestDefs.DailyQuest findDailyTemplate(DailyType dt) {
        // Linear search by the DailyType's questId. Returns null when no loaded template has that
        // id, which makes custom objectives of that type invalid.
        for (QuestDefs.DailyQuest d : DAILY_POOL) if (dt.questId.equals(d.id)) return d;
        return null;
    }

    /** Liefert eine KOPIE der Quest mit dem Admin-Zielwert, wenn einer gesetzt ist
     *  (override >= 0); sonst die Quest unveraendert. Das DAILY_POOL selbst bleibt unberuehrt. */
    private static QuestDefs.DailyQuest applyTargetOverride(QuestDefs.DailyQuest d) {
        // Applies only to template dailies that have a single objective and a known DailyType;
        // combo dailies and unknown types pass through unchanged.
        DailyType type = DailyType.fromQuestId(d.id);
        if (type == null || d.objective == null) return d;
        int override = GameChangeManager.getDailyTypeTarget(type);
        if (override < 0) return d;                       // kein Override -> unveraendert
        // The copy gets a new Objective, so the pooled template's target stays untouched. The
        // rewards list is the same instance as the template's.
        QuestDefs.DailyQuest copy = new QuestDefs.DailyQuest();
        copy.id = d.id;
        copy.title = d.title;
        copy.description = d.description;
        copy.icon = d.icon;
        copy.weight = d.weight;
        copy.rewards = d.rewards;
        QuestDefs.Objective o = new QuestDefs.Objective();
        o.type = d.objective.type;
        o.target = override;
        o.param = d.objective.param;
        copy.objective = o;
        return copy;
    }

    /** true wenn der Admin diesen Vanilla-Daily-Typ AKTIVIERT hat (nur dann im Pool/roll).
     *  Greift per quest-id -> DailyType -> {@link GameChangeManager#isDailyTypeEnabled}.
     *  Ids ohne DailyType (z.B. Custom-Dailies) gelten immer. */
    public static boolean isDailyTypeEnabled(String dailyQuestId) {
        // Goes through DailyType.fromQuestId; an id with no matching type is treated as enabled.
        DailyType type = DailyType.fromQuestId(dailyQuestId);
        if (type == null) return true;                    // Custom-Daily o.ae. -> immer aktiv
        return GameChangeManager.isDailyTypeEnabled(type);
    }

    private static void rollDaily(PlayerQuestState st, int day, Player player) {
        // The seed mixes the day with the hash of a per-player value, so a player gets the same
        // picks for a given day and pool order, while different players usually differ. Example:
        // day 5 gives 155 plus that hash.
        long seed = day * 31L + player.m_20148_().hashCode();
        Random rng = new Random(seed);
        // Pool = aktivierte Vanilla-Typen + Custom-Pool (kanonische Ids)
        List<QuestDefs.DailyQuest> pool = buildPool();
        // The result depends on both the seed and the pool order. Picks are stored as ids, so
        // later pool changes do not alter a day already rolled.
        Collections.shuffle(pool, rng);
        st.dailyIds = new ArrayList<>();
        // Takes the first three after shuffling, or fewer when the pool is smaller.
        for (int i = 0; i < Math.min(3, pool.size()); i++) st.dailyIds.add(pool.get(i).id);
        st.dailyDay = day;
        // Progress and claims are reset together with the ids, so leftovers from the previous day
        // never count.
        st.dailyProgress = new HashMap<>();
        st.dailyClaimed = new ArrayList<>();
    }

    // ================= Rewards =================

    private static void giveItem(ServerPlayer player, String id, int amount) {
        // Empty ids and non-positive amounts give nothing. Unknown or empty registry results, and
        // any thrown exception such as a malformed id, also give nothing.
        if (id == null || id.isEmpty() || amount <= 0) return;
        try {
            Item it = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
            if (it == null || it == Items.f_41852_) return;
            // Caps a single grant at 6400 items, then splits it into stacks of the item's max
            // size. Example: 130 of an item stacking to 64 goes out as 64, 64 and 2. The max(1,
            // ...) keeps the loop finite if the reported max is 0.
            int remaining = Math.min(amount, 64 * 100);
            int max = Math.max(1, new ItemStack(it).m_41741_()); // max. Stackgroesse des Items
            while (remaining > 0) {
                int n = Math.min(remaining, max);
                ItemHandlerHelper.giveItemToPlayer(player, new ItemStack(it, n));
                remaining -= n;
            }
        } catch (Exception ignored) {}
    }

    // Effektive Story-Belohnungen: Admin-Override (GameChangeManager.getStoryReward) ERSETZT die
    // cp/xp/item-Rewards der Quest; UNLOCK_ADVANCEMENT-Rewards der Quest bleiben erhalten.
    // null-Override = Default (volle quest.rewards).
    private static List<QuestDefs.Reward> effectiveStoryRewards(QuestDefs.StoryQuest q) {
        GameChangeManager.StoryReward ov = GameChangeManager.getStoryReward(q.id);
        if (ov == null) return q.rewards;
        List<QuestDefs.Reward> out = new ArrayList<>();
        // Example: a quest with 100 CP and an advancement, overridden with cp 20 and xp 0, ends up
        // with 20 CP plus the advancement.
        if (ov.cp > 0) { QuestDefs.Reward r = new QuestDefs.Reward(); r.type = QuestDefs.RewardType.CURSED_POINTS; r.amount = ov.cp; out.add(r); }
        if (ov.xp > 0) { QuestDefs.Reward r = new QuestDefs.Reward(); r.type = QuestDefs.RewardType.EXPERIENCE; r.amount = ov.xp; out.add(r); }
        if (ov.items != null) for (GameChangeManager.QuestItemReward ir : ov.items) {
            QuestDefs.Reward r = new QuestDefs.Reward(); r.type = QuestDefs.RewardType.ITEM; r.id = ir.itemId; r.amount = ir.count; out.add(r);
        }
        if (q.rewards != null) for (QuestDefs.Reward r : q.rewards)   // Advancements bleiben erhalten
            if (r != null && r.type == QuestDefs.RewardType.UNLOCK_ADVANCEMENT) out.add(r);
        return out;
    }

    /** Vergibt eine Liste Belohnungen an einen Spieler. */
    public static void giveRewards(ServerPlayer player, List<QuestDefs.Reward> rewards) {
        // Jeder Quest-Abschluss bringt dem Clan des Spielers XP.
        ClanManager.addClanXp(player.m_20194_(), player.m_20148_(), 50L);
        // Clan XP is granted before this check, so even a null rewards list earns it.
        if (rewards == null) return;
        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
            // Only CP and SP change capability fields, so only they set the flag that triggers a
            // sync. XP and items go to the player directly.
            boolean changed = false;
            for (QuestDefs.Reward r : rewards) {
                if (r == null || r.type == null) continue;
                switch (r.type) {
                    case CURSED_POINTS -> { cap.cursedPoints += r.amount; changed = true; }
                    case EXPERIENCE -> player.m_6756_(r.amount);
                    case SKILL_POINTS -> { cap.sp += (double) r.amount; changed = true; }
                    case ITEM -> giveItem(player, r.id, r.amount);
                    case RANDOM_ITEM -> { // amount = Anzahl zufaelliger Items (1..16), je eins
                        // The count is clamped to 1..16: 0 gives one item and 40 gives sixteen.
                        // Each item is drawn independently, so repeats are possible.
                        int n = Math.max(1, Math.min(r.amount, 16));
                        // An id of "rare" in any case selects the rare pool; any other id,
                        // including null, uses the common pool.
                        String[] pool = "rare".equalsIgnoreCase(r.id) ? RANDOM_POOL_RARE : RANDOM_POOL;
                        if (pool.length > 0) {
                            Random rng = new Random();
                            for (int k = 0; k < n; k++)
                                giveItem(player, pool[rng.nextInt(pool.length)], 1);
                        }
                    }
                    case UNLOCK_ADVANCEMENT -> {
                        // Needs a non-empty id and a server. The RebirthManager check must pass
                        // before the advancement is looked up, and criteria are applied only while
                        // its progress reports unfinished.
                        if (r.id != null && !r.id.isEmpty() && player.m_20194_() != null) {
                            ResourceLocation advId = ResourceLocation.m_135820_(r.id);
                            // nur vergeben wenn der Rang freigeschaltet ist
                            if (advId != null && RebirthManager.isRankUnlocked(player, advId.toString())) {
                                Advancement adv = player.m_20194_().m_129889_().m_136041_(advId);
                                if (adv != null) {
                                    PlayerAdvancements pa = player.m_8960_();
                                    AdvancementProgress prog = pa.m_135996_(adv);
                                    if (!prog.m_8193_())
                                        for (String crit : prog.m_8219_()) pa.m_135988_(adv, crit);
                                }
                            }
                        }
                    }
                }
            }
            // One sync after the loop covers every CP and SP change.
            if (changed) cap.syncPlayerVariables(player);
        });
    }

    // ================= Progress tracking =================
    // Tracked in Story-, Daily- und Server-Quests.

    /** Fortschritt auf einem Ziel-Typ hochzaehlen. No-op wenn kein passendes Ziel existiert.
     *  Verwendet den Tag {@link #TAG_ANY}. */
    public static void track(ServerPlayer player, QuestDefs.ObjectiveType type, int amount) {
        // Untagged calls match only objectives whose param, or type default, is "any". The
        // defaults "curse", "mod" and the empty string never match here.
        track(player, type, amount, TAG_ANY);
    }

    /** Tag-faehiges track: ein Ziel matcht, wenn sein {@code param} (bzw. ohne param der
     *  Standard-Tag seines Typs) in {@code tags} enthalten ist. null-Tags = {@link #TAG_ANY}. */
    public static void track(ServerPlayer player, QuestDefs.ObjectiveType type, int amount, Set<String> tags) {
        if (type == null || amount <= 0) return;
        // The three trackers run in sequence, and each reads the state afresh and writes its own
        // changes, so a later tracker sees what an earlier one saved.
        trackStory(player, type, amount, tags == null ? TAG_ANY : tags);
        trackDaily(player, type, amount, tags == null ? TAG_ANY : tags);
        trackServer(player, type, amount, tags == null ? TAG_ANY : tags);
    }

    /** Variante mit Item-Kontext fuer Server-Quests: reicht den betroffenen ItemStack mit,
     *  damit serverObjMatches ein Ziel mit NBT-Vorgabe pruefen kann. */
    public static void track(ServerPlayer player, QuestDefs.ObjectiveType type, int amount,
            Set<String> tags, ItemStack itemCtx) {
        if (type == null || amount <= 0) return;
        Set<String> t = tags == null ? TAG_ANY : tags;
        trackStory(player, type, amount, t);
        trackDaily(player, type, amount, t);
        // Only the server tracker receives the stack, because story and daily objectives carry no
        // NBT condition.
        trackServer(player, type, amount, t, itemCtx);
    }

    // Aufgeloestes Server-Quest-Ziel. nbt = Base64-NBT ("" = ohne)
    private record ResolvedObj(QuestDefs.ObjectiveType type, String param, String nbt) {}

    // Loest einen admin-definierten CustomObjective-Slot auf ObjectiveType + param + nbt auf
    private static ResolvedObj resolveObjective(GameChangeManager.CustomObjective co) {
        // Resolves a single objective the same way materializeCustom does. Returns null for an
        // invalid type or for a template without a single objective.
        if (co == null || co.typeOrdinal < 0 || co.typeOrdinal >= DailyType.VALUES.length) return null;
        DailyType dt = DailyType.VALUES[co.typeOrdinal];
        QuestDefs.DailyQuest tmpl = findDailyTemplate(dt);
        if (tmpl == null || tmpl.objective == null) return null;
        QuestDefs.ObjectiveType ot = tmpl.objective.type;
        String param = (co.entityId != null && !co.entityId.isEmpty())
                ? co.entityId : filterToParam(co.typeOrdinal, co.filter);
        if (dt == DailyType.ERKUNDEN && co.entityId != null && !co.entityId.isEmpty())
            ot = QuestDefs.ObjectiveType.FIND_STRUCTURE;
        // fehlendes NBT -> ""
        return new ResolvedObj(ot, param, co.nbt == null ? "" : co.nbt);
    }

    /** Belohnungen eines abgeschlossenen Server-Quests (SP, CP, Advancement, Items). */
    private static List<QuestDefs.Reward> buildServerRewards(GameChangeManager.ServerQuest q) {
        // Rewards are listed as SP, CP, advancement, then items, and giveRewards processes them in
        // that order.
        List<QuestDefs.Reward> out = new ArrayList<>();
        if (q.rewardSp > 0) { QuestDefs.Reward r = new QuestDefs.Reward(); r.type = QuestDefs.RewardType.SKILL_POINTS; r.amount = q.rewardSp; out.add(r); }
        if (q.rewardCp > 0) { QuestDefs.Reward r = new QuestDefs.Reward(); r.type = QuestDefs.RewardType.CURSED_POINTS; r.amount = q.rewardCp; out.add(r); }
        if (q.advancementId != null && !q.advancementId.isEmpty()) { QuestDefs.Reward r = new QuestDefs.Reward(); r.type = QuestDefs.RewardType.UNLOCK_ADVANCEMENT; r.id = q.advancementId; out.add(r); }
        if (q.items != null) for (GameChangeManager.QuestItemReward ir : q.items) {
            QuestDefs.Reward r = new QuestDefs.Reward(); r.type = QuestDefs.RewardType.ITEM; r.id = ir.itemId; r.amount = ir.count; out.add(r); }
        return out;
    }

    /** Progress-Key pro Ziel: bei einem einzigen Ziel nur die id, sonst id#idx. */
    public static String serverProgressKey(String id, int objIndex, int total) {
        // Example: id "q1" with three objectives uses "q1#0", "q1#1" and "q1#2"; with one
        // objective it uses just "q1". The scheme matches dailyProgressKey, but the keys live in
        // serverProgress.
        return total <= 1 ? id : id + "#" + objIndex;
    }

    /** Server-Quests: Fortschritt zaehlt pro Ziel; sind alle Ziele erfuellt, gibt es die Belohnungen
     *  und der Fortschritt wird geloescht (nicht wiederholbare Quests werden als erledigt gemerkt). */
    public static void trackServer(ServerPlayer player, QuestDefs.ObjectiveType type, int amount,
            Set<String> tags) {
        // Without an item stack, objectives that carry NBT never match.
        trackServer(player, type, amount, tags, null);
    }
    public static void trackServer(ServerPlayer player, QuestDefs.ObjectiveType type, int amount,
            Set<String> tags, ItemStack itemCtx) {
        // Returns before reading state when no server quests exist, which keeps the common call
        // cheap.
        List<GameChangeManager.ServerQuest> quests = GameChangeManager.getServerQuests();
        if (quests.isEmpty()) return;                 // schnellster Ausweg
        if (tags == null) tags = TAG_ANY;
        PlayerQuestState st = readState(player);
        boolean changed = false;
        for (GameChangeManager.ServerQuest q : quests) {
            if (q == null || q.objectives == null || q.objectives.isEmpty()) continue;
            // Non-repeatable quests already in serverClaimed are skipped.
            if (!q.repeatable && st.serverClaimed.contains(q.id)) continue; // already done by this char
            int total = q.objectives.size();
            boolean anyMatch = false;
            for (int oi = 0; oi < total; oi++) {
                GameChangeManager.CustomObjective co = q.objectives.get(oi);
                ResolvedObj ro = resolveObjective(co);
                if (ro == null || ro.type() != type) continue;
                // nbt-Ziel nutzt param als *Item-ID* (Match ueber den Stack, s.u.)
                if (!serverObjMatches(ro, type, tags, itemCtx)) continue;
                // Targets of 0 or less count as 1. allServerObjectivesDone uses the same floor, so
                // both agree on completion.
                int target = Math.max(1, co.target);
                String key = serverProgressKey(q.id, oi, total);
                int cur = st.serverProgress.getOrDefault(key, 0);
                // Adding in long before clamping keeps a huge amount from overflowing, and
                // progress never exceeds the target. Example: cur 8, amount 5, target 10 gives 10.
                int next = (int) Math.min((long) cur + amount, target);
                if (next != cur) { st.serverProgress.put(key, next); changed = true; anyMatch = true; }
            }
            // Rewards are paid only when this call advanced one of the quest's objectives and all
            // its objectives are met.
            if (!anyMatch || !allServerObjectivesDone(st, q)) continue;
            giveRewards(player, buildServerRewards(q));
            player.m_5661_(Component.m_237113_("§a§lServer Quest complete: §r§a"
                    + (q.title.isEmpty() ? "Quest" : q.title)), false);
            // Progress keys are removed on completion, so a repeatable quest starts again from
            // zero.
            for (int oi = 0; oi < total; oi++) st.serverProgress.remove(serverProgressKey(q.id, oi, total));
            // Repeatable quests never enter serverClaimed, so they can be completed again.
            if (!q.repeatable) st.serverClaimed.add(q.id);
        }
        if (changed) writeState(player, st);
    }

    /** Match eines Server-Ziels. Ein nbt-Ziel matcht nur einen Stack mit passender Item-ID (param)
     *  und exakt gleichem NBT; ohne Stack matcht es nie. Sonst gilt der Tag-Abgleich. */
    private static boolean serverObjMatches(ResolvedObj ro, QuestDefs.ObjectiveType type,
            Set<String> tags, ItemStack itemCtx) {
        // An NBT objective treats param as an item id and compares the decoded tag for exact
        // equality with the stack's tag, so extra or missing keys fail. An NBT string that cannot
        // be decoded never matches.
        if (ro.nbt() != null && !ro.nbt().isEmpty()) {
            if (itemCtx == null || itemCtx.m_41619_()) return false;
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(itemCtx.m_41720_());
            if (key == null || !key.toString().equals(ro.param())) return false;
            CompoundTag target = GameChangeManager.base64ToNbt(ro.nbt());
            if (target == null) return false;
            return target.equals(itemCtx.m_41783_());
        }
        // Objectives without NBT use the same tag rule as story and daily objectives.
        return tagMatches(type, ro.param(), tags);
    }

    /** true wenn kein Ziel mehr offen ist */
    private static boolean allServerObjectivesDone(PlayerQuestState st, GameChangeManager.ServerQuest q) {
        // Checks every key against max(1, target); a missing key counts as 0.
        int total = q.objectives.size();
        for (int oi = 0; oi < total; oi++) {
            int target = Math.max(1, q.objectives.get(oi).target);
            if (st.serverProgress.getOrDefault(serverProgressKey(q.id, oi, total), 0) < target) return false;
        }
        return true;
    }

    /** Standard-Tag fuer Ziele OHNE explizites param nach ObjectiveType. */
    private static String defaultTagFor(QuestDefs.ObjectiveType type) {
        // Defaults: KILL_CURSES needs "curse", COLLECT needs "mod", FIND_STRUCTURE needs the empty
        // string, and every other type needs "any".
        switch (type) {
            case KILL_CURSES: return "curse";
            case FIND_STRUCTURE: return "";
            case COLLECT: return "mod";            // no param -> any mod item
            default: return "any";
        }
    }

    /** true wenn das Ziel zu den Tags passt. Explizites {@code param} gewinnt; fehlt es, greift
     *  der Standard-Tag des Typs. */
    private static boolean tagMatches(QuestDefs.ObjectiveType type, String param, Set<String> tags) {
        // Example: KILL_CURSES without a param matches the tags {"curse"} but not {"any"}. With
        // param "boss" it needs "boss" in the tags.
        String need = (param != null && !param.isEmpty()) ? param : defaultTagFor(type);
        return tags.contains(need);
    }

    // ---- Filter-Kategorien pro Daily-Typ ----
    // Der filter-Wert ist typ-spezifisch: 0 = Standard, hoehere Werte = weitere Varianten.

    /** Anzahl der Filter fuer einen Daily-Typ */
    public static int filterCount(int typeOrdinal) {
        // An out-of-range ordinal reports one filter, the same as types that only have "All".
        if (typeOrdinal < 0 || typeOrdinal >= DailyType.VALUES.length) return 1;
        DailyType dt = DailyType.VALUES[typeOrdinal];
        if (dt == DailyType.GEISTER_BESIEGEN) return 4;   // Cursed / Including Vanilla / Boss / Specific
        if (dt == DailyType.SAMMELN) return 3;            // Mod / All / Specific
        if (dt == DailyType.ERKUNDEN) return 2;           // Anywhere / Specific
        return 1;                                         // nur "All"
    }

    /** filter (0..n-1) fuer einen Daily-Typ: Bezeichnung fuer den Editor-Umschalter. */
    public static String filterLabel(int typeOrdinal, int filter) {
        // Unknown filter values fall back to the default label of their type.
        if (typeOrdinal < 0 || typeOrdinal >= DailyType.VALUES.length) return "All";
        DailyType dt = DailyType.VALUES[typeOrdinal];
        if (dt == DailyType.GEISTER_BESIEGEN) {
            return switch (filter) { case 1 -> "Including Vanilla"; case 2 -> "Bosses Only"; case 3 -> "Specific Mob"; default -> "Cursed Spirits Only"; };
        }
        if (dt == DailyType.SAMMELN) {
            return switch (filter) { case 1 -> "All Items"; case 2 -> "Specific Item"; default -> "Mod Items Only"; };
        }
        if (dt == DailyType.ERKUNDEN) {
            return switch (filter) { case 1 -> "Specific Structure"; default -> "Anywhere"; };
        }
        return "All";
    }

    /** filter -> param-String: "" = Standard-Tag des Typs, sonst der passende Tag. */
    public static String filterToParam(int typeOrdinal, int filter) {
        // Filter 0, negative filters and out-of-range types give "", which tagMatches replaces
        // with the type default. The specific-mob filter 3, the specific-item filter 2 and every
        // ERKUNDEN filter also give "", because those cases take their param from entityId
        // instead.
        if (filter <= 0 || typeOrdinal < 0 || typeOrdinal >= DailyType.VALUES.length) return "";
        DailyType dt = DailyType.VALUES[typeOrdinal];
        if (dt == DailyType.GEISTER_BESIEGEN) {
            return switch (filter) { case 1 -> "any"; case 2 -> "boss"; default -> ""; };
        }
        if (dt == DailyType.SAMMELN) {
            return switch (filter) { case 1 -> "any"; default -> ""; };
        }
        return "";
    }

    // ---- Story ----
    public static void trackStory(ServerPlayer player, QuestDefs.ObjectiveType type, int amount,
            Set<String> tags) {
        // Tracks only the quest that getActiveStoryQuest resolves. Each objective's progress is
        // clamped to its target, and state is written only when something changed.
        PlayerQuestState st = readState(player);
        QuestDefs.StoryQuest quest = getActiveStoryQuest(player);
        if (quest == null || quest.id == null || type == null) return;
        if (st.completed.contains(quest.id)) return;
        if (quest.objectives == null || quest.objectives.isEmpty()) return;
        boolean changed = false;
        for (int i = 0; i < quest.objectives.size(); i++) {
            QuestDefs.Objective obj = quest.objectives.get(i);
            if (obj == null || obj.type == null || obj.type != type) continue;
            if (!tagMatches(type, obj.param, tags == null ? TAG_ANY : tags)) continue;             // Tag-Filter
            // Progress is keyed by objective index, so reordering a quest's objectives in the
            // datapack reassigns stored progress.
            String key = String.valueOf(i);
            int cur = st.storyProgress.getOrDefault(key, 0);
            int next = (int) Math.min((long) cur + amount, obj.target);
            if (next != cur) { st.storyProgress.put(key, next); changed = true; }
        }
        if (!changed) return;
        // Completion runs before the write, so the switch to the next quest is saved in the same
        // state.
        completeIfAllDone(player, st, quest);
        writeState(player, st);
    }

    // Alle Story-Ziele erfuellt -> Rewards vergeben und zur nextQuest weiterschalten
    private static void completeIfAllDone(ServerPlayer player, PlayerQuestState st, QuestDefs.StoryQuest quest) {
        // Null objectives are skipped and so never block completion.
        boolean allDone = true;
        for (int i = 0; i < quest.objectives.size(); i++) {
            QuestDefs.Objective obj = quest.objectives.get(i);
            if (obj == null) continue;
            String key = String.valueOf(i);
            int cur = st.storyProgress.getOrDefault(key, 0);
            if (cur < obj.target) { allDone = false; break; }
        }
        if (allDone) {
            // The id is recorded before rewards are given. The chain then moves to nextQuest, or
            // to "" when there is none, and progress restarts empty.
            st.completed.add(quest.id);
            giveRewards(player, effectiveStoryRewards(quest));
            player.m_5661_(Component.m_237113_("§a§lStory quest complete: §f" + quest.title), false);
            String next = quest.nextQuest != null ? quest.nextQuest : "";
            st.storyQuestId = next;
            st.storyProgress = new HashMap<>();
        }
    }

    /** Story-Fortschritt fuer ein bestimmtes Ziel der aktiven Quest (nur wenn questId die aktive Quest ist). */
    public static void addStoryProgressAt(ServerPlayer player, String questId, int index, int amount) {
        // Unlike trackStory, this ignores type and tags, and it writes the state even when the
        // clamped value is unchanged.
        QuestDefs.StoryQuest quest = getActiveStoryQuest(player);
        PlayerQuestState st = readState(player);
        if (quest == null || quest.objectives == null) return;
        if (!quest.id.equals(questId)) return;            // keine fremde Quest-id
        if (st.completed.contains(quest.id)) return;
        // Rejects out-of-range indexes, null objectives and non-positive amounts.
        if (index < 0 || index >= quest.objectives.size() || quest.objectives.get(index) == null || amount <= 0) return;
        String key = String.valueOf(index);
        int cur = st.storyProgress.getOrDefault(key, 0);
        st.storyProgress.put(key, (int) Math.min((long) cur + amount, quest.objectives.get(index).target));
        completeIfAllDone(player, st, quest);
        writeState(player, st);
    }

    /**
     * Checks the player's technique value in the base mod's capability. For BLACK_FLASH only -1
     * counts; for USE_DOMAIN -1, 31 or 16 count. Any other type, a null player or a missing
     * capability gives false.
     */
    public static boolean specialGradeReplaces(Player player, QuestDefs.ObjectiveType type) {
        if (player == null || (type != QuestDefs.ObjectiveType.BLACK_FLASH && type != QuestDefs.ObjectiveType.USE_DOMAIN))
            return false;
        JujutsucraftModVariables.PlayerVariables jjc = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).resolve().orElse(null);
        if (jjc == null) return false;
        boolean hr = jjc.PlayerCurseTechnique == -1;                // -1 = Heavenly Restriction
        if (type == QuestDefs.ObjectiveType.BLACK_FLASH) return hr;
        return hr || jjc.PlayerCurseTechnique == 31 || jjc.PlayerCurseTechnique == 16;
    }

    /** Index des ersten noch offenen Ziels mit {@code type} in der aktiven Story-Quest; -1 wenn
     *  keines offen ist. */
    public static int openStoryObjective(Player player, QuestDefs.ObjectiveType type) {
        // Returns the first index in list order whose progress is below its target. A completed
        // quest or no objective of that type gives -1.
        QuestDefs.StoryQuest quest = getActiveStoryQuest(player);
        if (quest == null || quest.objectives == null || type == null) return -1;
        PlayerQuestState st = readState(player);
        if (st.completed.contains(quest.id)) return -1;
        for (int i = 0; i < quest.objectives.size(); i++) {
            QuestDefs.Objective o = quest.objectives.get(i);
            if (o == null || o.type != type) continue;
            if (st.storyProgress.getOrDefault(String.valueOf(i), 0) < o.target) return i;
        }
        return -1;
    }

    /** Wie viel fehlt noch beim ersten offenen Story-Ziel dieses Typs? */
    public static int storyRemaining(Player player, QuestDefs.ObjectiveType type) {
        // Reads the active quest and state again. The result is positive because the objective is
        // open, and it is 0 when none is open.
        int i = openStoryObjective(player, type);
        if (i < 0) return 0;
        QuestDefs.StoryQuest quest = getActiveStoryQuest(player);
        return quest.objectives.get(i).target - readState(player).storyProgress.getOrDefault(String.valueOf(i), 0);
    }

    /** Loescht den gespeicherten Fortschritt aller Ziele dieses Typs in der aktiven Story-Quest. */
    public static void resetStoryProgressForType(ServerPlayer player, QuestDefs.ObjectiveType type) {
        // Removes only the keys of matching objectives. Other objectives keep their progress, and
        // completion is not re-checked.
        QuestDefs.StoryQuest quest = getActiveStoryQuest(player);
        if (quest == null || quest.objectives == null || type == null) return;
        PlayerQuestState st = readState(player);
        boolean changed = false;
        for (int i = 0; i < quest.objectives.size(); i++) {
            QuestDefs.Objective o = quest.objectives.get(i);
            if (o == null || o.type != type) continue;
            if (st.storyProgress.remove(String.valueOf(i)) != null) changed = true;
        }
        if (changed) writeState(player, st);
    }

    // ---- Daily ----
    public static void trackDaily(ServerPlayer player, QuestDefs.ObjectiveType type, int amount,
            Set<String> tags) {
        // Goes through getDailyQuests, which may roll a new day before tracking, so progress
        // always lands on today's dailies.
        List<QuestDefs.DailyQuest> todayQuests = getDailyQuests(player);
        if (todayQuests.isEmpty()) return;
        if (tags == null) tags = TAG_ANY;
        PlayerQuestState st = readState(player);
        boolean changed = false;
        for (QuestDefs.DailyQuest daily : todayQuests) {
            if (daily == null || daily.id == null || st.dailyClaimed.contains(daily.id)) continue;
            // Combo dailies use their objectives list and single dailies their one objective.
            List<QuestDefs.Objective> objs = effectiveObjectives(daily);
            if (objs.isEmpty()) continue;
            boolean anyMatch = false;
            for (int oi = 0; oi < objs.size(); oi++) {
                QuestDefs.Objective o = objs.get(oi);
                if (o == null || o.type == null || o.type != type) continue;
                if (!tagMatches(type, o.param, tags)) continue;        // Tag-Filter
                String key = dailyProgressKey(daily.id, oi, objs.size());
                int cur = st.dailyProgress.getOrDefault(key, 0);
                int next = (int) Math.min((long) cur + amount, o.target);
                if (next != cur) { st.dailyProgress.put(key, next); changed = true; anyMatch = true; }
            }
            // A daily pays only when this event advanced it and all its objectives are met. The
            // rewards list goes to giveRewards unchanged.
            if (!anyMatch || !allDailyObjectivesDone(st, daily, objs)) continue;
            giveRewards(player, daily.rewards);
            // The claim is recorded after the rewards, and the whole state is written once the
            // loop ends.
            st.dailyClaimed.add(daily.id);
        }
        if (changed) writeState(player, st);
    }

    /** Ziele einer Daily: die objectives-Liste, sonst das einzelne objective, sonst leer. */
    public static List<QuestDefs.Objective> effectiveObjectives(QuestDefs.DailyQuest d) {
        // The list wins when it is non-empty, even if the single objective is also set.
        if (d == null) return Collections.emptyList();
        if (d.objectives != null && !d.objectives.isEmpty()) return d.objectives;
        if (d.objective != null) return Collections.singletonList(d.objective);
        return Collections.emptyList();
    }

    /** Progress-Key pro Ziel: bei einem einzigen Ziel nur die id, sonst id#idx. */
    public static String dailyProgressKey(String id, int objIndex, int totalObjectives) {
        // Example: a combo custom daily with two objectives stores "custom_...#0" and
        // "custom_...#1", while a single-objective daily stores its bare id.
        return totalObjectives <= 1 ? id : id + "#" + objIndex;
    }

    // True wenn alle Daily-Ziele komplett
    private static boolean allDailyObjectivesDone(PlayerQuestState st, QuestDefs.DailyQuest daily,
                                                  List<QuestDefs.Objective> objs) {
        // Null objectives count as done, and progress missing from the map counts as 0.
        for (int oi = 0; oi < objs.size(); oi++) {
            QuestDefs.Objective o = objs.get(oi);
            if (o == null) continue;
            String key = dailyProgressKey(daily.id, oi, objs.size());
            if (st.dailyProgress.getOrDefault(key, 0) < o.target) return false;
        }
        return true;
    }

    // Loescht den gespeicherten Fortschritt aller Ziele dieses Typs in den offenen Dailies von heute.
    public static void resetDailyProgressForType(ServerPlayer player, QuestDefs.ObjectiveType type) {
        // Claimed dailies are left alone, so a reset cannot undo a daily that was already paid.
        if (type == null) return;
        List<QuestDefs.DailyQuest> today = getDailyQuests(player);
        if (today.isEmpty()) return;
        PlayerQuestState st = readState(player);
        boolean changed = false;
        for (QuestDefs.DailyQuest d : today) {
            if (d == null || d.id == null || st.dailyClaimed.contains(d.id)) continue;
            List<QuestDefs.Objective> objs = effectiveObjectives(d);
            for (int oi = 0; oi < objs.size(); oi++) {
                QuestDefs.Objective o = objs.get(oi);
                if (o == null || o.type != type) continue;
                String key = dailyProgressKey(d.id, oi, objs.size());
                if (st.dailyProgress.remove(key) != null) changed = true;
            }
        }
        if (changed) writeState(player, st);
    }

    // ---- Stufen-Fortschrittsziel ----
    /** Erfuellt REACH_PROGRESSION-Ziele der aktiven Story-Quest, sobald playerLevel deren Zielwert erreicht. */
    public static void checkProgression(ServerPlayer player, int playerLevel) {
        // Each qualifying objective is filled to its full target through addStoryProgressAt, which
        // rereads the state itself. Once one call completes the quest, a different quest becomes
        // active, and its id check stops further calls.
        QuestDefs.StoryQuest quest = getActiveStoryQuest(player);
        if (quest == null || quest.id == null || quest.objectives == null) return;
        PlayerQuestState st = readState(player);
        if (st.completed.contains(quest.id)) return;
        for (int i = 0; i < quest.objectives.size(); i++) {
            QuestDefs.Objective o = quest.objectives.get(i);
            if (o == null || o.type != QuestDefs.ObjectiveType.REACH_PROGRESSION) continue;
            if (playerLevel >= o.target) addStoryProgressAt(player, quest.id, i, o.target);
        }
    }

    // ================= Legacy migration =================
    // Altes YujiQuestStage -> Story-Kette (Stage -> abgeschlossene Arcs). Einmalig beim Join.

    /** Uebernimmt den alten YujiQuestStage einmalig in die Story-Kette. */
    public static void migrateFromLegacy(ServerPlayer player) {
        // A persistent-data flag guards the migration, so it runs at most once per player; every
        // exit path sets the flag.
        if (player.getPersistentData().m_128471_("JJKU_QuestMigratedV2")) return;
        PlayerQuestState st = readState(player);
        // Bereits Story-Fortschritt vorhanden -> nichts migrieren
        if ((st.storyQuestId != null && !st.storyQuestId.isEmpty())
                || (st.completed != null && !st.completed.isEmpty())) {
            player.getPersistentData().m_128379_("JJKU_QuestMigratedV2", true);
            return;
        }
        // The legacy stage comes from the addon capability, falling back to a new PlayerVariables
        // when the capability is missing.
        int oldStage = (int) player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables()).YujiQuestStage;
        // A stage of 0 or less means there is nothing to carry over.
        if (oldStage <= 0) {
            player.getPersistentData().m_128379_("JJKU_QuestMigratedV2", true);
            return;
        }
        // alte Stage-Schwellen -> Anzahl abgeschlossener Arcs
        int done;
        // Maps the legacy stage to a count of completed arcs. Example: stage 14 meets the ">= 13"
        // branch, so 7 arcs count as completed and ARC_IDS[7], "quest_story_08_die_versiegelung",
        // becomes active.
        if (oldStage >= 20) done = 12;
        else if (oldStage >= 19) done = 11;
        else if (oldStage >= 18) done = 10;
        else if (oldStage >= 17) done = 9;
        else if (oldStage >= 15) done = 8;
        else if (oldStage >= 13) done = 7;
        else if (oldStage >= 12) done = 6;
        else if (oldStage >= 10) done = 5;
        else if (oldStage >= 8) done = 4;
        else if (oldStage >= 7) done = 3;
        else if (oldStage >= 5) done = 2;
        else if (oldStage >= 3) done = 1;
        else done = 0;

        List<String> completed = new ArrayList<>();
        // The bound on ARC_IDS.length keeps done within the array.
        for (int i = 0; i < done && i < ARC_IDS.length; i++) completed.add(ARC_IDS[i]);
        st.completed = completed;
        // With fewer than all twelve arcs done, the next arc becomes active. With all done, the
        // last arc's nextQuest is used if that quest is loaded, otherwise "".
        if (done < ARC_IDS.length) {
            st.storyQuestId = ARC_IDS[done];
        } else {
            // Alle abgeschlossen -> auf nextQuest des letzten Arcs setzen
            QuestDefs.StoryQuest arc12 = STORY_BY_ID.get(ARC_IDS[ARC_IDS.length - 1]);
            st.storyQuestId = (arc12 != null && arc12.nextQuest != null) ? arc12.nextQuest : "";
        }
        st.storyProgress = new HashMap<>();
        // The state is written before the flag is set.
        writeState(player, st);
        player.getPersistentData().m_128379_("JJKU_QuestMigratedV2", true);
    }

    // Story-Quests, deren Fortschritt bei der einmaligen Rework-Migration zurueckgesetzt wird,
    // falls eine davon gerade aktiv und nicht abgeschlossen ist. Kette und abgeschlossene Quests bleiben.
    private static final Set<String> REWORKED_STORY_IDS = Set.of(
            "quest_story_05_das_austauschtreffen",
            "quest_story_08_die_versiegelung",
            "quest_story_s17_durchhalten",
            "quest_story_s21_boss_bezwingen",
            "quest_story_s25_devour",
            "quest_story_s27_beyond",
            "quest_story_s28_extension_trial");

    // Einmalige Migration pro Spieler (storyReworkReset)
    public static void migrateStoryRework(ServerPlayer player) {
        // Sets the flag and writes the state even when no reset applies, so each player passes
        // through once. Only partial progress on an active, uncompleted reworked quest is cleared;
        // the chain position and the completed list stay.
        PlayerQuestState st = readState(player);
        if (st.storyReworkReset) return;
        st.storyReworkReset = true;
        // aktive, ueberarbeitete Quest -> Teilfortschritt leeren
        if (REWORKED_STORY_IDS.contains(st.storyQuestId) && !st.completed.contains(st.storyQuestId))
            st.storyProgress = new HashMap<>();
        writeState(player, st);
    }

    // ================= Datapack loader =================

    private static class Loader extends SimpleJsonResourceReloadListener {
        /**
         * Reads every JSON file under each datapack's "quests" folder. The keys' paths are
         * relative to that folder, which is why the code checks for the "story/" and "daily/"
         * prefixes.
         */
        Loader() { super(GSON, "quests"); }

        @Override
        protected void apply(Map<ResourceLocation, JsonElement> map, ResourceManager rm, ProfilerFiller profiler) {
            // Both caches are cleared first so removed files disappear on reload; files outside
            // those two subfolders are ignored.
            STORY_BY_ID.clear();
            DAILY_POOL.clear();
            for (Map.Entry<ResourceLocation, JsonElement> e : map.entrySet()) {
                String path = e.getKey().m_135815_(); // auf Ordner prüfen quests/story/ quests/daily/
                try {
                    if (path.startsWith("story/")) {
                        QuestDefs.StoryQuest q = GSON.fromJson(e.getValue(), QuestDefs.StoryQuest.class);
                        // A later file with the same id replaces the earlier entry.
                        if (q != null && q.id != null) STORY_BY_ID.put(q.id, q);
                    } else if (path.startsWith("daily/")) {
                        QuestDefs.DailyQuest d = GSON.fromJson(e.getValue(), QuestDefs.DailyQuest.class);
                        // Dailies without an id are dropped, while duplicates stay in the pool.
                        if (d != null && d.id != null) DAILY_POOL.add(d);
                    }
                } catch (Exception ex) {
                    // A bad file is logged and skipped, and the other files still load.
                    System.err.println("[JJKUR Quest] Konnte " + e.getKey() + " nicht laden: " + ex.getMessage());
                }
            }
            STORY_BY_STAGE.clear();
            STORY_BY_STAGE.addAll(STORY_BY_ID.values());
            // List.sort is stable, so quests with equal stage keep their map insertion order.
            STORY_BY_STAGE.sort(Comparator.comparingInt(q -> q.stage));
        }
    }
}
