/*
 * Holds every tunable value of the addon in one static map keyed "Category.name", seeded from a
 * fixed registration list and stored as one pretty-printed JSON file in the running world's save
 * folder. The static blocks first fill GAMERULE_MAP, then register every default into CONFIG and
 * ENTRIES and group ENTRIES into BY_CATEGORY; load() always rebuilds that state before merging the
 * file, and save() writes it back with a version marker. Typed getters read CONFIG and fall back
 * to 0, false or -1 when a value is missing or has another type. Rate helpers turn CT and clan
 * weights into effective percentages and rewrite an editor's pending-value map, while two sync
 * methods copy mapped values between CONFIG and the overworld's game rules.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Centralized server-side config registry for JJKUR.
 * Stores all configurable values (damage multipliers, trait bonuses, clan bonuses,
 * CT and clan roll rates, cursed points, mob spawn rates, gamerules, extension
 * techniques and general settings) in a single JSON file per world.
 *
 * Config file location: <world>/serverconfig/jjkur_server_config.json
 *
 * Config keys listed in GAMERULE_MAP can be pushed into the world GameRules
 * (applyToGameRules) or read back from them (syncFromGameRules).
 */
public class ServerConfigRegistry {

    // --- Gson instance ---
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // --- File ---
    private static final String CONFIG_FILENAME = "jjkur_server_config.json";

    // --- Config version: saved configs with an older version are reset to defaults ---
    private static final int CONFIG_VERSION = 8;

    // --- Data storage ---
    private static final Map<String, Object> CONFIG = new ConcurrentHashMap<>();
    /**
     * Every ConfigEntry in registration order. getEntry scans it front to back, so each lookup is
     * one linear pass. resetToDefaults clears and refills it, which replaces every entry object,
     * so an entry a caller holds from before a reset is no longer in this list.
     */
    private static final List<ConfigEntry> ENTRIES = new ArrayList<>();
    /**
     * Category name to its entries, derived from ENTRIES by buildCategoryCache. Being a
     * LinkedHashMap, it keeps the order in which registerAllDefaults first used each category.
     * Later sections append to lists that already exist, such as the Trait, Clan and GameRules
     * continuations, so each list follows registration order. It has to be rebuilt whenever
     * ENTRIES changes.
     */
    private static final Map<String, List<ConfigEntry>> BY_CATEGORY = new LinkedHashMap<>();

    // --- Category names ---
    public static final String CAT_DAMAGE = "Damage Multipliers";
    /**
     * Each category name is also the prefix of every full key in it, since def joins category and
     * short key with a dot. Renaming a constant therefore renames every stored key, and load()
     * drops keys it does not recognise, so values saved under the old prefix would be ignored.
     */
    public static final String CAT_TRAITS = "Trait Bonuses";
    /**
     * Clan bonus multipliers are all DOUBLE entries in the 0.5 to 3.0 range, registered in two
     * blocks, so this category's list holds the first block followed by the continuation.
     */
    public static final String CAT_CLANS = "Clan Bonuses";
    /**
     * One of only two categories the rate helpers accept. Its entries are treated as literal
     * percentage weights that are summed and, above 100, rescaled.
     */
    public static final String CAT_CT_RATES = "CT Roll Rates";
    /**
     * Second rate category. computeActualPercent, sumRateCategory and the normalize, reset and
     * equalize helpers treat it exactly like CT Roll Rates.
     */
    public static final String CAT_CLAN_RATES = "Clan Rates";
    /**
     * Holds only INT entries, so load() converts each JSON number to an Integer, truncating any
     * fraction.
     */
    public static final String CAT_CURSED_POINTS = "Cursed Points";
    /**
     * getEntitySpawnRate and getCursedSpiritGradeRate build their lookup keys from this prefix,
     * and GAMERULE_MAP writes it out literally as "Mob Spawning.", so the text must stay identical
     * in all three places.
     */
    public static final String CAT_MOB_SPAWNING = "Mob Spawning";
    /**
     * GAMERULE_MAP spells these keys as the literal "GameRules." prefix, so changing this text
     * breaks every mapping in that category without any compile error.
     */
    public static final String CAT_GAMERULES = "GameRules";
    /**
     * Extension entries are config-only: none of them appears in GAMERULE_MAP, so game rule sync
     * never reads or writes them.
     */
    public static final String CAT_EXTENSIONS = "Extension Techniques";
    /**
     * Registered last, so it is also the last key in BY_CATEGORY.
     */
    public static final String CAT_GENERAL = "General Settings";

    /**
     * Listed in the same order in which registerAllDefaults first uses each category, so iterating
     * this array or BY_CATEGORY gives the same sequence. A category registered without being added
     * here would still show up in BY_CATEGORY but not in this array.
     */
    public static final String[] ALL_CATEGORIES = {
            CAT_DAMAGE, CAT_TRAITS, CAT_CLANS, CAT_CT_RATES, CAT_CLAN_RATES,
            CAT_CURSED_POINTS, CAT_MOB_SPAWNING, CAT_GAMERULES, CAT_EXTENSIONS, CAT_GENERAL
    };

    // ================================================================
    // GAMERULE MAPPING
    // Links config keys → GameRules for bidirectional sync
    // ================================================================

    private static final Map<String, GameRules.Key<?>> GAMERULE_MAP;
    static {
        // Filled once in this static block and never changed afterwards. As a HashMap it gives
        // applyToGameRules and syncFromGameRules no fixed visiting order, which does not matter
        // because each mapping touches exactly one key and one rule. Static blocks run in source
        // order, so this map exists before the defaults are registered; it never reads CONFIG
        // itself.
        GAMERULE_MAP = new HashMap<>();

        // --- Mob Spawning gamerules ---
        GAMERULE_MAP.put("Mob Spawning.mob_difficulty", JujutsucraftaddonModGameRules.JJKU_DIFFICULTY);
        // global_spawn_rate is registered as INT, so both sync directions take the integer-rule
        // path for it.
        GAMERULE_MAP.put("Mob Spawning.global_spawn_rate", JujutsucraftaddonModGameRules.JJKU_MOB_SPAWNING_RATE);
        // The three type rates are INT entries limited to 0 to 100 in their registration, but that
        // range is not checked when the value is pushed to the rule.
        GAMERULE_MAP.put("Mob Spawning.type_cursed_spirit", JujutsucraftaddonModGameRules.JJKU_CURSED_SPIRIT_RATE);
        GAMERULE_MAP.put("Mob Spawning.type_curse_user", JujutsucraftaddonModGameRules.JJKU_CURSE_USERS_RATE);
        GAMERULE_MAP.put("Mob Spawning.type_sorcerer", JujutsucraftaddonModGameRules.JJKU_SORCERERS_RATE);
        // no_vanilla is a BOOL entry, so applyToGameRules uses the boolean-rule branch. If this
        // rule were an integer rule, the cast would fail and only the outer catch would log it.
        GAMERULE_MAP.put("Mob Spawning.no_vanilla", JujutsucraftaddonModGameRules.JJKU_NO_VANILLA);
        // BOOL entry that defaults to false; the world rule receives false on the first apply
        // unless the file changed it.
        GAMERULE_MAP.put("Mob Spawning.spawn_changer", JujutsucraftaddonModGameRules.JJKU_SPAWN_CHANGER);
        GAMERULE_MAP.put("Mob Spawning.no_stevenson", JujutsucraftaddonModGameRules.JJKU_NO_STEVENSON);
        GAMERULE_MAP.put("Mob Spawning.no_armory_spirit", JujutsucraftaddonModGameRules.JJKU_NO_ARMORY_SPIRIT);
        // The config key (mob_fists_effects) and the rule constant (JJKU_NPC_FISTS) are named
        // differently; only this map connects them.
        GAMERULE_MAP.put("Mob Spawning.mob_fists_effects", JujutsucraftaddonModGameRules.JJKU_NPC_FISTS);
        GAMERULE_MAP.put("Mob Spawning.mob_osts", JujutsucraftaddonModGameRules.JJKU_MOB_OSTS);
        // INT entry that defaults to 0 with range 0 to 500; the mapping copies the integer
        // unchanged in both directions.
        GAMERULE_MAP.put("Mob Spawning.cursed_spirit_regen_rate",
                JujutsucraftaddonModGameRules.JJKU_CURSED_SPIRIT_REGEN);

        // Per-mob spawn rate gamerules
        GAMERULE_MAP.put("Mob Spawning.spawn_jjc_sukuna", JujutsucraftaddonModGameRules.JJKU_SUKUNA_RATE);
        // Along with spawn_jjc_sukuna above, only these per-mob keys are linked to world rules.
        // Every other spawn_* entry lives only in CONFIG and the JSON file, where
        // getEntitySpawnRate reads it.
        GAMERULE_MAP.put("Mob Spawning.spawn_jjc_gojo_satoru", JujutsucraftaddonModGameRules.JJKU_GOJO_RATE);
        // Same INT, 0 to 100 shape as the other per-mob spawn keys; syncFromGameRules overwrites
        // it with whatever the world rule currently holds.
        GAMERULE_MAP.put("Mob Spawning.spawn_jjc_fushiguro_toji", JujutsucraftaddonModGameRules.JJKU_TOJI_RATE);

        // --- GameRules category ---
        GAMERULE_MAP.put("GameRules.gojo_only_six_eyes", JujutsucraftaddonModGameRules.JJKU_GOJO_ONLY_SIX_EYES);
        // BOOL entry that defaults to true, so the first applyToGameRules turns the world rule on
        // unless the file says otherwise.
        GAMERULE_MAP.put("GameRules.domain_nerf", JujutsucraftaddonModGameRules.JJKU_DOMAIN_NERF);
        // Config-to-rule names can differ freely; the link exists only through this put call.
        GAMERULE_MAP.put("GameRules.kenjaku_limit", JujutsucraftaddonModGameRules.JJKU_KENJAKU_LIMIT);
        // The config key says black_flash_zone_stack while the rule constant says ZONE_STACK; the
        // numeric cap lives separately under zone_stack_cap.
        GAMERULE_MAP.put("GameRules.black_flash_zone_stack", JujutsucraftaddonModGameRules.JJKU_ZONE_STACK);
        GAMERULE_MAP.put("GameRules.no_cooldown", JujutsucraftaddonModGameRules.JJKU_NO_COOLDOWN);
        GAMERULE_MAP.put("GameRules.water_walking", JujutsucraftaddonModGameRules.JJKU_WATER_WALK);
        // BOOL entry that defaults to true.
        GAMERULE_MAP.put("GameRules.auto_rct", JujutsucraftaddonModGameRules.JJKU_AUTO_RCT);
        GAMERULE_MAP.put("GameRules.can_steal_gojo_body", JujutsucraftaddonModGameRules.JJKU_CAN_STEAL_GOJO);
        // INT entry that defaults to 2400 with a registered range of 100 to 100000.
        // applyToGameRules pushes whatever integer CONFIG holds, with no range check.
        GAMERULE_MAP.put("GameRules.cursed_energy_cap", JujutsucraftaddonModGameRules.JJKU_CE_CAP);
        // INT entry with a registered minimum of 20 and a default of 1000.
        GAMERULE_MAP.put("GameRules.hp_cap", JujutsucraftaddonModGameRules.JJKU_HP_CAP);
        GAMERULE_MAP.put("GameRules.black_flash_mastery_cap", JujutsucraftaddonModGameRules.JJKU_BF_MASTERY_CAP);
        // INT entry where 0 is the default; the tooltip reads 0 as unlimited.
        GAMERULE_MAP.put("GameRules.power_cap", JujutsucraftaddonModGameRules.JJKU_POWER_CAP);
        // INT percentage that defaults to 100, range 0 to 1000.
        GAMERULE_MAP.put("GameRules.item_drop_rate", JujutsucraftaddonModGameRules.JJKU_DROP_RATE);
        GAMERULE_MAP.put("GameRules.geto_keep_spirits", JujutsucraftaddonModGameRules.JJKU_GETO_KEEP_SPIRITS);
        // The key is split over two lines but is a single put.
        GAMERULE_MAP.put("GameRules.geto_absorb_on_kill",
                JujutsucraftaddonModGameRules.JJKU_GETO_ABSORB_SPIRITS_ON_KILL);
        // INT entry (0 to 10, default 2), so it takes the integer-rule branch even though the name
        // reads like a toggle.
        GAMERULE_MAP.put("GameRules.rika_pure_love", JujutsucraftaddonModGameRules.JJKU_RIKA_PURE_LOVE);
        // BOOL entry registered in the later GameRules block, along with most of the keys below.
        GAMERULE_MAP.put("GameRules.hardcore_mode", JujutsucraftaddonModGameRules.JJKU_HARDCORE_MODE);
        GAMERULE_MAP.put("GameRules.air_combat", JujutsucraftaddonModGameRules.JJKU_AIR_COMBAT);
        // BOOL toggle; its numeric companion limb_loss_speed is mapped separately, and the DOUBLE
        // limb_loss_rate has no mapping at all.
        GAMERULE_MAP.put("GameRules.limb_loss", JujutsucraftaddonModGameRules.JJKU_LIMB_LOSS);
        GAMERULE_MAP.put("GameRules.history_mode", JujutsucraftaddonModGameRules.JJKU_HISTORY_MODE);
        GAMERULE_MAP.put("GameRules.culling_games", JujutsucraftaddonModGameRules.JJKU_CULLING_GAMES);
        // BOOL entry defaulting to false.
        GAMERULE_MAP.put("GameRules.random_ct", JujutsucraftaddonModGameRules.JJKU_RANDOM_CT);
        GAMERULE_MAP.put("GameRules.only_one_sukuna", JujutsucraftaddonModGameRules.JJKU_ONLY_ONE_SUKUNA);
        // INT entry with range 1 to 1000 and default 20.
        GAMERULE_MAP.put("GameRules.rct_level_cap", JujutsucraftaddonModGameRules.JJKU_RCT_LEVEL_CAP);
        GAMERULE_MAP.put("GameRules.rct_limit", JujutsucraftaddonModGameRules.JJKU_RCT_LIMIT);
        GAMERULE_MAP.put("GameRules.black_flash_reworked", JujutsucraftaddonModGameRules.JJKU_BLACK_FLASH_REWORKED);
        // The config key is binding_vow but it is tied to the disable rule, so true here means
        // binding vows are off, as the entry's display name states.
        GAMERULE_MAP.put("GameRules.binding_vow", JujutsucraftaddonModGameRules.JJKU_DISABLE_BINDING_VOWS);
        // Key overpowered_stuff, default true.
        GAMERULE_MAP.put("GameRules.overpowered_stuff", JujutsucraftaddonModGameRules.JJKU_OVERPOWERED_STUFF);
        // INT percentage (0 to 100, default 20) paired with the BOOL air_combat mapping above.
        GAMERULE_MAP.put("GameRules.air_combat_rate", JujutsucraftaddonModGameRules.JJKU_AIR_COMBAT_RATE);
        // Legacy INT multiplier (0 to 10). The finer DOUBLE limb_loss_rate is not in this map, so
        // it never reaches a world rule.
        GAMERULE_MAP.put("GameRules.limb_loss_speed", JujutsucraftaddonModGameRules.JJKU_LIMB_LOSS_SPEED);
        GAMERULE_MAP.put("GameRules.no_open_for_sukuna", JujutsucraftaddonModGameRules.JJKU_NO_OPEN_FOR_SUKUNA);
        // The key is split across two lines; the value is a BOOL that defaults to false.
        GAMERULE_MAP.put("GameRules.no_black_flash_cutscene",
                JujutsucraftaddonModGameRules.JJKU_NO_BLACK_FLASH_CUTSCENE);
        GAMERULE_MAP.put("GameRules.sukuna_possession_enabled",
                JujutsucraftaddonModGameRules.JJKU_SUKUNA_POSSESSION_ENABLED);
        // INT entry (0 to 100, default 1) beside the BOOL enable switch on the previous mapping.
        GAMERULE_MAP.put("GameRules.sukuna_possession_rate", JujutsucraftaddonModGameRules.JJKU_SUKUNA_POSSESSION_RATE);
        // INT entry (0 to 1000, default 40).
        GAMERULE_MAP.put("GameRules.sukuna_health_possession",
                JujutsucraftaddonModGameRules.JJKU_SUKUNA_HEALTH_POSSESSION);
        // BOOL entry defaulting to true.
        GAMERULE_MAP.put("GameRules.ost_player", JujutsucraftaddonModGameRules.JJKU_OST_PLAYER);
        GAMERULE_MAP.put("GameRules.can_tame_sukuna", JujutsucraftaddonModGameRules.JJKU_CAN_TAME_SUKUNA);
        // BOOL entry defaulting to true.
        GAMERULE_MAP.put("GameRules.takaba_remove_armor", JujutsucraftaddonModGameRules.JJKU_TAKABA_REMOVE_ARMOR);
        // INT cap (1 to 1000, default 100) for the zone stacking toggled by
        // black_flash_zone_stack.
        GAMERULE_MAP.put("GameRules.zone_stack_cap", JujutsucraftaddonModGameRules.JJKU_ZONE_STACK_CAP);
        // BOOL entry defaulting to false.
        GAMERULE_MAP.put("GameRules.mahoraga_adapt_everything",
                JujutsucraftaddonModGameRules.JJKU_MAHORAGA_CAN_ADAPT_EVERYTHING);
        // The rule constant has no JJKU_ prefix, unlike its neighbours; the config key still uses
        // the GameRules prefix.
        GAMERULE_MAP.put("GameRules.enable_sukuna_pvp", JujutsucraftaddonModGameRules.ENABLE_SUKUNA_PVP);
        // BOOL entry defaulting to false.
        GAMERULE_MAP.put("GameRules.sukuna_advancements",
                JujutsucraftaddonModGameRules.JJKU_CAN_SUKUNA_GET_ADVANCEMENTS);
        // INT entry (1 to 100, default 15).
        GAMERULE_MAP.put("GameRules.purple_range", JujutsucraftaddonModGameRules.JJKU_PURPLE_RANGE);
        // INT entry (0 to 10, default 1).
        GAMERULE_MAP.put("GameRules.destruction_level", JujutsucraftaddonModGameRules.JJKU_DESTRUCTION_LEVEL);
        // INT entry (1 to 100, default 5).
        GAMERULE_MAP.put("GameRules.six_eyes_level", JujutsucraftaddonModGameRules.JJKU_SIX_EYES_LEVEL);
        // The config key says ce_level while the constant is JJKU_SUKUNA_LEVEL; INT entry, default
        // 12.
        GAMERULE_MAP.put("GameRules.sukuna_ce_level", JujutsucraftaddonModGameRules.JJKU_SUKUNA_LEVEL);
        // BOOL entry defaulting to true.
        GAMERULE_MAP.put("GameRules.tuca_donca", JujutsucraftaddonModGameRules.JJKU_TUCA_DONCA);
        // INT entry (1 to 100, default 30).
        GAMERULE_MAP.put("GameRules.yorozu_sphere_limit", JujutsucraftaddonModGameRules.JJKU_YOROZU_SPHERE_LIMIT);
        // INT entry (0 to 10, default 1).
        GAMERULE_MAP.put("GameRules.idle_transfig_level", JujutsucraftaddonModGameRules.JJKU_IDLE_TRANSFIGURATION_LEVEL);
        // INT entry (0 to 100, default 20).
        GAMERULE_MAP.put("GameRules.fatigue_rate", JujutsucraftaddonModGameRules.JJKU_FATIGUE_RATE);
        // BOOL entry defaulting to false.
        GAMERULE_MAP.put("GameRules.cursed_spirit_rct", JujutsucraftaddonModGameRules.JJKU_CURSED_SPIRIT_RCT);
        // INT entry (0 to 100, default 20) despite the short name.
        GAMERULE_MAP.put("GameRules.gojo_tp", JujutsucraftaddonModGameRules.JJKU_GOJO_TP);
        // BOOL entry defaulting to false.
        GAMERULE_MAP.put("GameRules.no_drops", JujutsucraftaddonModGameRules.JJKU_NO_DROPS);
        // BOOL entry defaulting to false.
        GAMERULE_MAP.put("GameRules.no_power_progress", JujutsucraftaddonModGameRules.JJKU_NO_POWER_PROGRESS);
        // BOOL entry defaulting to false.
        GAMERULE_MAP.put("GameRules.wukong_bgm", JujutsucraftaddonModGameRules.JJKU_WUKONG_BGM);
        // INT entry (0 to 10, default 1).
        GAMERULE_MAP.put("GameRules.system_upgrade_difficulty",
                JujutsucraftaddonModGameRules.JJKU_SYSTEM_UPGRADE_DIFFICULTY);
        // BOOL entry defaulting to true.
        GAMERULE_MAP.put("GameRules.regenerate_shikigami", JujutsucraftaddonModGameRules.JJKU_REGENERATE_SHIKIGAMI);
        // BOOL entry defaulting to true.
        GAMERULE_MAP.put("GameRules.black_flash_nerf", JujutsucraftaddonModGameRules.JJKU_BLACK_FLASH_NERF);
        // BOOL entry defaulting to false.
        GAMERULE_MAP.put("GameRules.finger_reset", JujutsucraftaddonModGameRules.JJKU_FINGER_RESET);
        // BOOL entry defaulting to false.
        GAMERULE_MAP.put("GameRules.extractor_allow", JujutsucraftaddonModGameRules.JJKU_EXTRACTOR_ALLOW);
        // BOOL entry defaulting to false; it sits next to the separate, unmapped
        // reverse_cursed_technique entry, which defaults to true.
        GAMERULE_MAP.put("GameRules.disable_rct", JujutsucraftaddonModGameRules.JJKU_DISABLE_RCT);
        // BOOL entry defaulting to true; the tooltip gives the meaning of each value.
        GAMERULE_MAP.put("GameRules.sukuna_dismantle_entity_mode",
                JujutsucraftaddonModGameRules.JJKU_SUKUNA_DISMANTLE_ENTITY_MODE);
        // Shop / Skill Tree toggles
        GAMERULE_MAP.put("GameRules.shop_enabled",
                JujutsucraftaddonModGameRules.JJKU_SHOP_ENABLED);
        // BOOL entry defaulting to true, like shop_enabled above.
        GAMERULE_MAP.put("GameRules.skill_tree_enabled",
                JujutsucraftaddonModGameRules.JJKU_SKILL_TREE_ENABLED);
        // Fame Level freeze
        GAMERULE_MAP.put("GameRules.disable_fame_level",
                JujutsucraftaddonModGameRules.JJKU_DISABLE_FAME_LEVEL);

        // JJC random-mastery-skill blocklists
        GAMERULE_MAP.put("GameRules.disable_random_simple_domain",
                JujutsucraftaddonModGameRules.JJKU_DISABLE_RANDOM_SIMPLE_DOMAIN);
        // BOOL entry defaulting to false.
        GAMERULE_MAP.put("GameRules.disable_random_domain_expansion",
                JujutsucraftaddonModGameRules.JJKU_DISABLE_RANDOM_DOMAIN_EXPANSION);
        // Last mapping. A new GameRules key needs both a def call in registerAllDefaults and a put
        // here, or it never syncs.
        GAMERULE_MAP.put("GameRules.disable_random_domain_amplification",
                JujutsucraftaddonModGameRules.JJKU_DISABLE_RANDOM_DOMAIN_AMPLIFICATION);
    }

    // ================================================================
    // LIFECYCLE
    // ================================================================

    static {
        // Runs when the class initializes, meaning on first use of any static member. Getters
        // therefore return registered defaults even before load() has run.
        registerAllDefaults();
        // Must follow registration because the cache is built from ENTRIES; in the other order
        // every category would look empty.
        buildCategoryCache();
    }

    // ================================================================
    // QUERY API
    // ================================================================

    public static double getDouble(String key) {
        // A null key makes ConcurrentHashMap.get throw NullPointerException, so callers must pass
        // a real key.
        Object val = CONFIG.get(key);
        // Integer values widen exactly, so "Cursed Points.kill_boss" returns 50.0.
        if (val instanceof Number)
            return ((Number) val).doubleValue();
        // An unknown key and a non-numeric value both give 0.0, which looks the same as a stored
        // zero.
        return 0.0;
    }

    /**
     * Double values truncate toward zero, so a trait multiplier of 1.15 reads as 1 and a rate of
     * 0.5 reads as 0. Use getDouble for DOUBLE entries.
     */
    public static int getInt(String key) {
        // Same lookup as getDouble; a null key throws here too.
        Object val = CONFIG.get(key);
        if (val instanceof Number)
            return ((Number) val).intValue();
        // Unknown keys and non-numbers give 0.
        return 0;
    }

    /**
     * Builds a per-mob key from a registry id, e.g. ("jujutsucraft", "gojo_satoru") gives "Mob
     * Spawning.spawn_jjc_gojo_satoru", which defaults to 100. Returning -1 for an unregistered
     * entity lets callers tell "no setting" apart from a rate of 0.
     */
    public static int getEntitySpawnRate(String namespace, String path) {
        // Only the exact namespace "jujutsucraft" maps to jjc; every other namespace, including
        // the addon's own, maps to jjku. A null namespace throws NullPointerException.
        String prefix = namespace.equals("jujutsucraft") ? "jjc" : "jjku";
        // The path is used verbatim, so the key suffix must match the registry path exactly,
        // including unusual spellings.
        String key = CAT_MOB_SPAWNING + ".spawn_" + prefix + "_" + path;
        // getEntry costs a linear scan over ENTRIES for every call.
        ConfigEntry entry = getEntry(key);
        // def fills ENTRIES and CONFIG together, so an unregistered key is never present in CONFIG
        // either.
        if (entry == null)
            return -1;
        // Read straight from CONFIG, so a value changed through set or setAll shows up
        // immediately.
        Object val = CONFIG.get(key);
        // Per-mob keys are INT entries, so the Integer converts exactly.
        if (val instanceof Number)
            return ((Number) val).intValue();
        // Reached only if the stored value was replaced with a non-number through set or setAll.
        return -1;
    }

    /**
     * Maps a CursedSpiritGradeXXEntity class name to its per-grade spawn rate.
     * Returns -1 if the entity is not a graded cursed spirit with a known grade digit.
     */
    public static int getCursedSpiritGradeRate(Entity entity) {
        // Uses the runtime class's simple name, so a subclass with another name does not match,
        // and an anonymous class, whose simple name is empty, returns -1.
        String className = entity.getClass().getSimpleName();
        // Anything outside the graded cursed spirit family is rejected at once.
        if (!className.startsWith("CursedSpiritGrade"))
            return -1;
        // Class names like CursedSpiritGrade1Entity, CursedSpiritGrade0MainEntity, etc.
        // Extract the grade digit: look for the character right after "CursedSpiritGrade"
        if (className.length() <= 17)
            return -1;
        // "CursedSpiritGrade" is 17 characters long, so index 17 is the first character after the
        // prefix: "CursedSpiritGrade2Entity" gives '2'. The length guard above already returns -1
        // for the bare prefix.
        char gradeChar = className.charAt(17);
        // Left unassigned until a case matches; the default branch returns before it is read.
        String key;
        // Only the first character after the prefix counts, so a name with "12" after the prefix
        // would still pick grade 1.
        switch (gradeChar) {
            // Digit 0 stands for the special grade in this naming.
            case '0':
                // Registered with the tooltip text ending in "(6 variants)".
                key = CAT_MOB_SPAWNING + ".grade_special_cursed_spirit";
                break;
            // Digit 1 picks the grade 1 key.
            case '1':
                // Grade 1 key, default 100.
                key = CAT_MOB_SPAWNING + ".grade_1_cursed_spirit";
                break;
            // Digit 2 picks the grade 2 key.
            case '2':
                // Grade 2 key, default 100.
                key = CAT_MOB_SPAWNING + ".grade_2_cursed_spirit";
                break;
            // Digit 3 picks the grade 3 key.
            case '3':
                // Grade 3 key, default 100.
                key = CAT_MOB_SPAWNING + ".grade_3_cursed_spirit";
                break;
            // Any other character, such as a letter or a 4, falls through to -1.
            default:
                // -1 means "not a graded spirit", which is distinct from the 0 that disables a
                // grade.
                return -1;
        }
        // All four grade keys are registered, so a missing value is only seen if the stored value
        // is not a Number.
        Object val = CONFIG.get(key);
        // The fallback here is 100, unlike the -1 of getEntitySpawnRate, so a malformed grade
        // value spawns as if unset.
        return val instanceof Number ? ((Number) val).intValue() : 100;
    }

    /**
     * Only a Boolean counts; an Integer 1 stored through set still reads as false.
     */
    public static boolean getBool(String key) {
        // A null key throws NullPointerException here, as in the other getters.
        Object val = CONFIG.get(key);
        if (val instanceof Boolean)
            return (Boolean) val;
        // Unknown keys read as false.
        return false;
    }

    /**
     * Compute the ACTUAL percentage for a rate config entry.
     * The raw config value is the percentage (e.g. 0.5 = 0.5%) as long as the
     * positive rates of the category sum to at most 100; above that the value is
     * scaled by 100 / total.
     * Returns -1 if the key is unknown or not in a rate category.
     *
     * @param key Config key (e.g.
     *            "CT Roll Rates.gojo" or "Clan Rates.sukuna")
     * @return Actual percentage for this entry
     */
    public static double computeActualPercent(String key) {
        // Also the first check, which makes an unregistered key return -1 before any category
        // test.
        ConfigEntry entry = getEntry(key);
        if (entry == null)
            return -1;

        // The category comes from the registered entry, not from parsing the key string.
        String cat = entry.category;
        // Any other category also gives -1, the same result as an unknown key.
        if (!cat.equals(CAT_CT_RATES) && !cat.equals(CAT_CLAN_RATES))
            return -1;

        // Reads the stored value via getDouble, so a non-numeric value counts as 0.
        double thisValue = getDouble(key);
        // Zero and negative weights are reported as 0%, which is how a setting of 0 disables an
        // entry.
        if (thisValue <= 0)
            return 0;

        // Sum all positive rates in this category
        double total = 0;
        // The list includes this entry itself, so its own weight is part of the total.
        List<ConfigEntry> siblings = getEntriesForCategory(cat);
        // One pass over every sibling on each call, so computing a whole category is quadratic in
        // its size.
        for (ConfigEntry e : siblings) {
            // Each sibling is read from CONFIG, never from an edited map.
            double v = getDouble(e.key);
            // Negative weights are skipped so they cannot shrink the total.
            if (v > 0)
                total += v;
        }
        // Only a guard against dividing by zero, since thisValue is positive by now.
        if (total <= 0)
            return 0;

        // At or below 100 the raw weight is returned and any remainder stays unassigned. The
        // registered CT defaults sum to 102 (4×0.5 + 9×1.0 + 12×3.0 + 22×2.5), so the default gojo
        // weight of 0.5 gives 0.5/102×100 ≈ 0.49%.
        if (total > 100.0) {
            // Over-100%: actual chance = value / total * 100
            // e.g. if sum is 600% and this value is 50%, actual = 50/600*100 = 8.33%
            return (thisValue / total) * 100.0;
        }

        // Normal: value IS the percentage
        return thisValue;
    }

    /**
     * Compute actual percentage from an edited value map.
     * Used by the config UI to show live percentages while the user edits.
     * Same logic as computeActualPercent() but prefers values from the edited map.
     */
    public static double computeActualPercentFromMap(String key, Map<String, Object> editedValues) {
        // Same algorithm with pending edits layered over CONFIG. With the registered clan defaults
        // (total 104.8), zenin's 8.0 gives 8/104.8×100 ≈ 7.63%. A null map throws at the first
        // containsKey call.
        ConfigEntry entry = getEntry(key);
        // Unknown keys still return -1, whatever the edited map holds.
        if (entry == null)
            return -1;

        // The category comes from the registered entry, as in computeActualPercent.
        String cat = entry.category;
        // Non-rate categories return -1.
        if (!cat.equals(CAT_CT_RATES) && !cat.equals(CAT_CLAN_RATES))
            return -1;

        // A pending edit wins only when it is a Number; otherwise the stored config value is used.
        double thisValue = getValueFromMapOrConfig(key, editedValues);
        // A pending 0 disables the entry right away in the preview.
        if (thisValue <= 0)
            return 0;

        // Sum all positive rates in this category
        double total = 0;
        // The same cached sibling list as computeActualPercent.
        List<ConfigEntry> siblings = getEntriesForCategory(cat);
        for (ConfigEntry e : siblings) {
            // Each sibling also prefers its pending value, so lowering one entry in the editor
            // raises the previewed share of every other entry once the total is above 100.
            double v = getValueFromMapOrConfig(e.key, editedValues);
            // Negative pending values are ignored, as in the stored-value version.
            if (v > 0)
                total += v;
        }
        // Guard only; thisValue is positive at this point.
        if (total <= 0)
            return 0;

        // The threshold is strict: a total of exactly 100 returns the raw weight.
        if (total > 100.0) {
            // Over-100%: actual chance = value / total * 100
            return (thisValue / total) * 100.0;
        }

        // Normal: value IS the percentage
        return thisValue;
    }

    /**
     * A pending value of another type, such as the String "5", is ignored and the stored value is
     * used instead.
     */
    private static double getValueFromMapOrConfig(String key, Map<String, Object> edited) {
        // containsKey is checked first, so a key mapped to a non-number still falls through to
        // CONFIG.
        if (edited.containsKey(key)) {
            // Fetched again rather than reusing the containsKey result.
            Object val = edited.get(key);
            // Integer and Double edits are both accepted.
            if (val instanceof Number)
                return ((Number) val).doubleValue();
        }
        // Falls back to getDouble, so an unknown key yields 0.0.
        return getDouble(key);
    }

    /**
     * Unknown keys are ignored without any message. Neither type nor range is checked, so storing
     * a String under an INT key makes getInt return 0 for it. A null value makes
     * ConcurrentHashMap.put throw. Nothing is saved until save() runs.
     */
    public static void set(String key, Object value) {
        // Only keys registered by def exist in CONFIG, so this keeps the key set equal to the
        // registry.
        if (CONFIG.containsKey(key)) {
            CONFIG.put(key, value);
        }
    }

    /**
     * Returns a read-only view, not a copy, so later set calls or resets show through it.
     */
    public static Map<String, Object> getAll() {
        // Callers cannot write through this view; changes have to go through set or setAll.
        return Collections.unmodifiableMap(CONFIG);
    }

    /**
     * Applies each known key in turn, with the same rules as set: unknown keys are skipped, there
     * is no type or range check, and a null value throws partway through, leaving earlier keys
     * already applied.
     */
    public static void setAll(Map<String, Object> data) {
        // A null map throws before anything changes.
        for (Map.Entry<String, Object> e : data.entrySet()) {
            // Filters on CONFIG, so keys such as "_config_version" in a loaded-style map are
            // skipped.
            if (CONFIG.containsKey(e.getKey())) {
                CONFIG.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Returns the cached list in registration order; an unknown category gets an immutable empty
     * list rather than null.
     */
    public static List<ConfigEntry> getEntriesForCategory(String category) {
        // getOrDefault does not insert anything, so asking for an unknown category leaves
        // BY_CATEGORY unchanged.
        return BY_CATEGORY.getOrDefault(category, Collections.emptyList());
    }

    /**
     * A read-only live view, so a reset shows through as the list is cleared and refilled.
     */
    public static List<ConfigEntry> getAllEntries() {
        // The view prevents callers from adding or removing entries.
        return Collections.unmodifiableList(ENTRIES);
    }

    /**
     * Linear scan that returns the first entry whose key matches. A null key matches nothing and
     * returns null without throwing.
     */
    public static ConfigEntry getEntry(String key) {
        // Registration order decides which entry wins if a key were ever registered twice.
        for (ConfigEntry e : ENTRIES) {
            if (e.key.equals(key))
                return e;
        }
        // null means "not registered"; callers such as getEntitySpawnRate turn it into -1.
        return null;
    }

    // ================================================================
    // PERSISTENCE
    // ================================================================

    /**
     * Returns the config file path for the CURRENT world/server:
     * <world>/serverconfig/jjkur_server_config.json
     * Each world has its own independent config.
     *
     * Returns null if no server is running.
     */
    private static Path worldConfigPath() {
        // null before the server has started or after it has stopped.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Callers must handle null; save() logs and returns, load() keeps defaults.
        if (server == null) return null;
        // The subfolder and file are only resolved, not created; save() creates the directory and
        // load() checks whether the file exists.
        return server
                .m_129843_(LevelResource.f_78182_)
                .resolve("serverconfig")
                .resolve(CONFIG_FILENAME);
    }

    /**
     * Old GLOBAL config path — only used for migration on first load.
     */
    private static Path legacyGlobalConfigPath() {
        // The loader's shared config directory with the same filename, so the old file and the
        // per-world file can be told apart only by their folders.
        return FMLPaths.CONFIGDIR.get().resolve(CONFIG_FILENAME);
    }

    /**
     * Save all config values to the current world's config file.
     * Does nothing if no server is running.
     */
    public static void save() {
        // The path is resolved on every save, so it always targets whichever world is currently
        // running.
        Path configFile = worldConfigPath();
        // Without a server there is no world folder to write into.
        if (configFile == null) {
            JujutsucraftaddonMod.LOGGER.warn("[JJKUR] Cannot save server config \u2014 no active server.");
            // CONFIG is left as it is; the values are simply not written.
            return;
        }

        // The try covers both directory creation and the write, so either failure ends in the log
        // below.
        try {
            // Does nothing if the folder already exists; it is needed on the first save for a
            // world.
            Files.createDirectories(configFile.getParent());

            // A LinkedHashMap puts the version marker first in the file. The remaining keys follow
            // CONFIG's hash iteration order, not registration order.
            Map<String, Object> toSave = new LinkedHashMap<>();
            // Save config version so we can detect stale configs on load
            toSave.put("_config_version", CONFIG_VERSION);
            // Values keep their runtime types in the JSON: Integer entries are written as 5,
            // Double entries as 1.0, Boolean entries as true.
            toSave.putAll(CONFIG);

            // FileWriter replaces any existing file. Try-with-resources flushes and closes the
            // writer before the success message is logged.
            try (Writer writer = new BufferedWriter(new FileWriter(configFile.toFile()))) {
                // Pretty printing comes from the shared GSON instance.
                GSON.toJson(toSave, writer);
            }

            // Logged only after the writer has closed without throwing.
            JujutsucraftaddonMod.LOGGER.info("[JJKUR] Server config saved to world folder (version {}): {}", CONFIG_VERSION, configFile);
        } catch (IOException e) {
            // IO errors are logged, not rethrown, so callers cannot tell whether the save worked.
            JujutsucraftaddonMod.LOGGER.error("[JJKUR] Failed to save server config", e);
        }
    }

    /**
     * Load config from the current world's config file.
     * If no file exists for this world yet, create one from defaults.
     * Migrates from the old global config if that still exists.
     */
    public static void load() {
        // Always reset to defaults first so no stale CONFIG values survive from
        // a previous world (the maps are static).
        resetToDefaults();

        // Resolved after the reset, so even a failed path lookup leaves defaults in place.
        Path configFile = worldConfigPath();
        // Happens when load() is called without a running server.
        if (configFile == null) {
            // No server running — defaults are already applied, nothing to load from disk.
            JujutsucraftaddonMod.LOGGER.warn("[JJKUR] No active server during config load, using defaults.");
            // Nothing is written to disk in this case.
            return;
        }

        // --- Migration: copy legacy global config into this world on first load ---
        if (!Files.exists(configFile)) {
            // Looked up only when this world has no file yet, so migration can run at most once
            // per world.
            Path legacyGlobal = legacyGlobalConfigPath();
            // A legacy file that exists is copied as-is; its old version marker is checked during
            // the normal load below.
            if (Files.exists(legacyGlobal)) {
                // Logged before any file operation so a later failure can be traced.
                JujutsucraftaddonMod.LOGGER.info("[JJKUR] Migrating legacy global config -> per-world config.");
                // Copy and rename share one try, so a failed rename still leaves the copy in
                // place.
                try {
                    // The world's serverconfig folder may not exist yet on a new world.
                    Files.createDirectories(configFile.getParent());
                    // No REPLACE_EXISTING is needed because the target was just confirmed missing.
                    Files.copy(legacyGlobal, configFile);
                    // Rename the old global config so we don't migrate again
                    Path backup = legacyGlobal.resolveSibling(CONFIG_FILENAME + ".migrated");
                    // Files.move without options throws FileAlreadyExistsException when a
                    // ".migrated" file is already there. The warning below is then logged, but the
                    // copy made above stays and is loaded. Once the rename works, other worlds
                    // find no legacy file.
                    Files.move(legacyGlobal, backup);
                    // getFileName keeps the log short, showing only the new name.
                    JujutsucraftaddonMod.LOGGER.info("[JJKUR] Old global config renamed to {}", backup.getFileName());
                } catch (IOException e) {
                    // Despite the message, a copy that succeeded is still loaded by the code that
                    // follows.
                    JujutsucraftaddonMod.LOGGER.warn("[JJKUR] Legacy config migration failed, using defaults.", e);
                }
            }

            // Checked again because either no legacy file existed or the copy failed.
            if (!Files.exists(configFile)) {
                // CONFIG already holds defaults from the reset at the start.
                JujutsucraftaddonMod.LOGGER.info("[JJKUR] No server config found for this world, using defaults.");
                // Writes the defaults together with the current version, so the next load merges
                // normally instead of coming back here.
                save(); // save defaults so the world folder is initialized
                // Returns before parsing, since memory already matches what was just written.
                return;
            }
        }

        // --- Load the per-world config ---
        try (Reader reader = new BufferedReader(new FileReader(configFile.toFile()))) {
            // The anonymous TypeToken subclass keeps the generic Map<String, Object> type. Gson
            // then reads JSON numbers as Double, booleans as Boolean and strings as String, so an
            // int written as 5 comes back as 5.0.
            Type type = new TypeToken<Map<String, Object>>() {
            }.getType();
            // The whole file is parsed before anything is merged, so malformed JSON leaves pure
            // defaults.
            Map<String, Object> loaded = GSON.fromJson(reader, type);
            // An empty file parses to null; defaults stay and the file is not rewritten.
            if (loaded == null) return;

            // Detect stale configs (missing or old version) and reset them.
            int savedVersion = 0;
            // The marker was written as the Integer 8 and reads back as 8.0; intValue turns it
            // into 8. A missing or non-numeric marker leaves 0.
            if (loaded.containsKey("_config_version") && loaded.get("_config_version") instanceof Number) {
                // Fractional markers truncate, so 7.9 counts as 7.
                savedVersion = ((Number) loaded.get("_config_version")).intValue();
            }
            // Any older version throws away every value in the file, including settings that did
            // not change between versions. A newer version is accepted and merged like the current
            // one.
            if (savedVersion < CONFIG_VERSION) {
                // The log records both versions so a reset can be traced.
                JujutsucraftaddonMod.LOGGER.info("[JJKUR] Config version {} < {} \u2014 resetting to new defaults!", savedVersion, CONFIG_VERSION);
                // Leaves CONFIG at registered defaults before the file is overwritten.
                resetToDefaults();
                // Overwrites the stale file with defaults and the current marker.
                save();
                // Skips the merge; nothing from the stale file is kept.
                return;
            }

            // Merge loaded values into CONFIG (only known keys)
            for (Map.Entry<String, Object> entry : loaded.entrySet()) {
                // Skip metadata keys like _config_version
                if (entry.getKey().startsWith("_")) continue;
                // Only registered keys are merged. Unknown keys are dropped here and vanish from
                // the file at the next save.
                if (CONFIG.containsKey(entry.getKey())) {
                    // One linear getEntry scan for each merged key.
                    ConfigEntry def = getEntry(entry.getKey());
                    // INT values are truncated toward zero: a JSON 3.7 for global_spawn_rate
                    // becomes 3. No min or max is enforced, so mob_difficulty 900 is kept even
                    // though its registered maximum is 500.
                    if (def != null && def.type == ConfigType.INT && entry.getValue() instanceof Number) {
                        // Converting to Integer keeps INT entries the same runtime type as their
                        // registered defaults.
                        CONFIG.put(entry.getKey(), ((Number) entry.getValue()).intValue());
                    } else if (def != null && def.type == ConfigType.BOOL && entry.getValue() instanceof Boolean) {
                        // Booleans are already the right type.
                        CONFIG.put(entry.getKey(), entry.getValue());
                    } else {
                        // Covers DOUBLE entries (stored as Gson's Double) and mismatches, which
                        // are stored as read: a String under a DOUBLE key makes getDouble return 0
                        // until it is changed.
                        CONFIG.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            // The count includes the version marker and any unknown keys, so a file holding
            // exactly the registered keys reports one more than the registered total.
            JujutsucraftaddonMod.LOGGER.info("[JJKUR] Server config loaded: {} entries (version {})", loaded.size(), savedVersion);
        } catch (Exception e) {
            // Covers read errors, JSON syntax errors and anything thrown while merging; values
            // merged before the failure stay and the rest keep their defaults.
            JujutsucraftaddonMod.LOGGER.error("[JJKUR] Failed to load server config", e);
        }
    }

    /**
     * Reset all config values to their defaults.
     * Triggers re-registration of all defaults and rebuilds the category cache.
     */
    public static void resetToDefaults() {
        // Clearing the value map first means no key from an earlier world survives.
        CONFIG.clear();
        // Old ConfigEntry objects are dropped; re-registration creates new ones with the same
        // data.
        ENTRIES.clear();
        // Cleared together with ENTRIES so the cache never points at discarded entries.
        BY_CATEGORY.clear();
        // Between the clears and this call, readers on other threads see no keys and get 0, false
        // or -1 from the getters.
        registerAllDefaults();
        // Must come after registration because the cache is built from the refilled ENTRIES.
        buildCategoryCache();
    }

    // ================================================================
    // REGISTRATION
    // ================================================================

    private static void def(String category, String key, String displayName,
            ConfigType type, Object defaultValue,
            double min, double max, String tooltip) {
        // Builds the full key, e.g. CAT_DAMAGE plus "sukuna_cleave" gives "Damage
        // Multipliers.sukuna_cleave".
        String fullKey = category + "." + key;
        // All metadata, including the range and tooltip, lives in this one immutable object.
        ConfigEntry entry = new ConfigEntry(fullKey, displayName, category, type, defaultValue, min, max, tooltip);
        // A duplicate key would add a second entry here while getEntry keeps returning the first
        // one.
        ENTRIES.add(entry);
        // The registered default is also the starting value. With a duplicate key, the later
        // default wins here. A null default would make ConcurrentHashMap.put throw.
        CONFIG.put(fullKey, defaultValue);
    }

    /**
     * Boxes the default to a Double, so getDouble reads it without conversion.
     */
    private static void defDouble(String cat, String key, String display, double def, double min, double max,
            String tip) {
        // Shares the generic path; only the ConfigType tag differs.
        def(cat, key, display, ConfigType.DOUBLE, def, min, max, tip);
    }

    /**
     * The int range widens to double for ConfigEntry, while the default stays a boxed Integer.
     */
    private static void defInt(String cat, String key, String display, int def, int min, int max, String tip) {
        // Tagged INT, which tells load() to truncate JSON numbers into Integers.
        def(cat, key, display, ConfigType.INT, def, min, max, tip);
    }

    /**
     * Booleans get a fixed 0 to 1 range so every ConfigEntry carries numeric bounds.
     */
    private static void defBool(String cat, String key, String display, boolean def, String tip) {
        // Tagged BOOL, so load() stores only values that are real Booleans under this type.
        def(cat, key, display, ConfigType.BOOL, def, 0, 1, tip);
    }

    /** Register ALL defaults. If you add new entries here, bump CONFIG_VERSION. */
    private static void registerAllDefaults() {

        // ============================================================
        // DAMAGE MULTIPLIERS
        // ============================================================

        // --- Sukuna ---
        defDouble(CAT_DAMAGE, "sukuna_dismantle", "Sukuna: Dismantle", 1.0, 0.1, 5.0, "Dismantle damage multiplier");
        // Damage multipliers default to 1.0 with a range of 0.1 to 5.0. Each reads as "Damage
        // Multipliers.<name>" through getDouble.
        defDouble(CAT_DAMAGE, "sukuna_cleave", "Sukuna: Cleave", 1.0, 0.1, 5.0, "Cleave damage multiplier");
        // The display name shows both labels, while the key uses only sukuna_open.
        defDouble(CAT_DAMAGE, "sukuna_open", "Sukuna: Open (Fuga)", 1.0, 0.1, 5.0, "Open/Fuga damage multiplier");
        // A per-domain multiplier, separate from domain_global and from
        // GameRules.domain_dmg_multiplier; all three are independent keys.
        defDouble(CAT_DAMAGE, "sukuna_domain", "Sukuna: Malevolent Shrine", 1.0, 0.1, 5.0,
                "Malevolent Shrine domain damage");

        // --- Gojo ---
        defDouble(CAT_DAMAGE, "gojo_red", "Gojo: Red (Reversal)", 1.0, 0.1, 5.0, "Reversal Red damage multiplier");
        // Same 1.0 default and 0.1 to 5.0 range as the other Gojo entries.
        defDouble(CAT_DAMAGE, "gojo_blue", "Gojo: Blue (Lapse)", 1.0, 0.1, 5.0, "Lapse Blue damage multiplier");
        // The Extension Techniques category also has a base damage key for this move
        // (gojo_purple_dmg); the two values are separate keys.
        defDouble(CAT_DAMAGE, "gojo_purple", "Gojo: Hollow Purple", 1.0, 0.1, 5.0, "Hollow Purple damage multiplier");
        // One of the per-CT domain multipliers that domain_global's tooltip describes as stacking
        // on top.
        defDouble(CAT_DAMAGE, "gojo_domain", "Gojo: Unlimited Void", 1.0, 0.1, 5.0, "Unlimited Void domain damage");

        // --- Nanami ---
        defDouble(CAT_DAMAGE, "nanami_ratio", "Nanami: 7:3 Ratio", 1.0, 0.1, 5.0, "Ratio Technique damage");
        // Pairs with the Extension Techniques key nanami_overtime_slash_dmg, which is a base
        // damage rather than a multiplier.
        defDouble(CAT_DAMAGE, "nanami_overtime", "Nanami: Overtime Slash", 1.0, 0.1, 5.0, "Overtime extension damage");

        // --- Tsukumo ---
        defDouble(CAT_DAMAGE, "tsukumo_star_rage", "Tsukumo: Star Rage", 1.0, 0.1, 5.0, "Star Rage damage multiplier");
        // A single multiplier for every charge-type move rather than one per move.
        defDouble(CAT_DAMAGE, "tsukumo_charge", "Tsukumo: Charge Abilities", 1.0, 0.1, 5.0,
                "All charge-type abilities damage");

        // --- Yuta ---
        defDouble(CAT_DAMAGE, "yuta_quick_attack", "Yuta: Quick Attack", 1.0, 0.1, 5.0, "Quick Attack damage");
        // The damage multiplier key; the GameRules key rika_pure_love is an INT level, not a
        // damage value.
        defDouble(CAT_DAMAGE, "yuta_pure_love", "Yuta: Pure Love", 1.0, 0.1, 5.0, "Pure Love damage");
        // A multiplier, separate from the base damage in yuta_rika_attack_dmg.
        defDouble(CAT_DAMAGE, "yuta_rika", "Yuta: Rika Attacks", 1.0, 0.1, 5.0, "Rika Summon attack damage");

        // --- Module Yuji ---
        defDouble(CAT_DAMAGE, "yuji_black_flash", "Yuji: Black Flash", 1.0, 0.1, 5.0, "Module Yuji Black Flash damage");
        // Sits beside yuji_black_flash; the two are separate keys.
        defDouble(CAT_DAMAGE, "yuji_divergent_fist", "Yuji: Divergent Fist", 1.0, 0.1, 5.0, "Divergent Fist damage");

        // --- Kashimo ---
        defDouble(CAT_DAMAGE, "kashimo_lightning", "Kashimo: Lightning", 1.0, 0.1, 5.0, "Lightning Strike damage");

        // --- Mahito ---
        defDouble(CAT_DAMAGE, "mahito_idle_transfig", "Mahito: Idle Transfiguration", 1.0, 0.1, 5.0,
                "Idle Transfiguration damage");

        // --- Choso ---
        defDouble(CAT_DAMAGE, "choso_blood", "Choso: Blood Manipulation", 1.0, 0.1, 5.0, "Blood attacks damage");

        // --- Todo ---
        defDouble(CAT_DAMAGE, "todo_boogie_woogie", "Todo: Boogie Woogie", 1.0, 0.1, 5.0, "Boogie Woogie followup damage");

        // --- Higuruma ---
        defDouble(CAT_DAMAGE, "higuruma_judgeman", "Higuruma: Judgeman", 1.0, 0.1, 5.0, "Judgeman verdict damage");

        // --- Hakari ---
        defDouble(CAT_DAMAGE, "hakari_jackpot", "Hakari: Jackpot", 1.0, 0.1, 5.0, "Jackpot mode damage");

        // --- Megumi ---
        defDouble(CAT_DAMAGE, "megumi_shadows", "Megumi: Ten Shadows", 1.0, 0.1, 5.0, "Shikigami attack damage");

        // --- Takaba ---
        defDouble(CAT_DAMAGE, "takaba_fanta", "Takaba: Fanta Splash", 1.0, 0.1, 5.0, "Fanta Splash damage");
        // The key uses boogie_bomb while the Extension Techniques cooldown key uses bomb; they are
        // different keys.
        defDouble(CAT_DAMAGE, "takaba_boogie_bomb", "Takaba: Boogie Bomb", 1.0, 0.1, 5.0, "Boogie Bomb damage");
        // Same range as the other damage multipliers.
        defDouble(CAT_DAMAGE, "takaba_doctor", "Takaba: Doctor Check-Up", 1.0, 0.1, 5.0, "Doctor's Check-Up damage");

        // --- Other Sorcerers ---
        defDouble(CAT_DAMAGE, "dagon_shikigami", "Dagon: Shikigami", 1.0, 0.1, 5.0, "Dagon Shikigami damage");
        // Sits alongside the Extension Techniques jogo_flame_* keys.
        defDouble(CAT_DAMAGE, "jogo_flames", "Jogo: Disaster Flames", 1.0, 0.1, 5.0, "Disaster Flames damage");
        // Sits alongside the hanami_plants_* extension keys.
        defDouble(CAT_DAMAGE, "hanami_plants", "Hanami: Disaster Plants", 1.0, 0.1, 5.0, "Disaster Plants damage");
        // Angel's two multipliers use jacobs_ladder and extinguish as their key stems, matching
        // the extension keys.
        defDouble(CAT_DAMAGE, "angel_jacobs_ladder", "Angel: Jacob's Ladder", 1.0, 0.1, 5.0, "Jacob's Ladder damage");
        // The display name is longer than the key stem, which is just extinguish.
        defDouble(CAT_DAMAGE, "angel_extinguish", "Angel: Technique Extinguishment", 1.0, 0.1, 5.0,
                "Technique Extinguishment damage");
        // The blast radius is a separate DOUBLE under Extension Techniques.
        defDouble(CAT_DAMAGE, "ishigori_granite_blast", "Ishigori: Granite Blast", 1.0, 0.1, 5.0,
                "Granite Blast damage");
        // Same 1.0 default as the other damage multipliers.
        defDouble(CAT_DAMAGE, "uraume_ice", "Uraume: Ice Formation", 1.0, 0.1, 5.0, "Ice Formation damage");
        // Same range as the other damage multipliers.
        defDouble(CAT_DAMAGE, "inumaki_speech", "Inumaki: Cursed Speech", 1.0, 0.1, 5.0, "Cursed Speech damage");
        // Sits alongside geto_spirit_dmg in Extension Techniques.
        defDouble(CAT_DAMAGE, "geto_spirits", "Geto: Spirit Manipulation", 1.0, 0.1, 5.0,
                "Cursed Spirit attacks damage");
        // Sits alongside maki_physical_dmg and maki_dmg_bonus in Extension Techniques.
        defDouble(CAT_DAMAGE, "maki_physical", "Maki: Physical", 1.0, 0.1, 5.0, "Maki physical damage");

        // --- Toji ---
        defDouble(CAT_DAMAGE, "toji_playful_cloud", "Toji: Playful Cloud", 1.0, 0.1, 5.0, "Toji Playful Cloud damage multiplier");
        // Same range as toji_playful_cloud, and both default to 1.0.
        defDouble(CAT_DAMAGE, "toji_split_soul", "Toji: Split Soul Katana", 1.0, 0.1, 5.0, "Toji Split Soul Katana damage multiplier");

        // --- Simple Domain ---
        defDouble(CAT_DAMAGE, "simple_domain_vow", "Simple Domain: Vow", 1.0, 0.1, 5.0, "Perfect Simple Domain Vow damage multiplier");

        // --- Wukong (Armor Reflection) ---
        defDouble(CAT_DAMAGE, "wukong_reflection", "Wukong: Armor Reflection", 0.1, 0.01, 2.0,
                "Wukong armor damage reflection ratio (0.1 = 10% of incoming damage)");

        // --- Universal ---
        defDouble(CAT_DAMAGE, "domain_global", "Global Domain Multiplier", 1.0, 0.1, 5.0, "Applied on top of CT-specific domain damage");
        // Separate from the GameRules entry domain_dmg_multiplier; both are registered and neither
        // overrides the other inside this class.
        defDouble(CAT_DAMAGE, "black_flash_global", "Global Black Flash Multiplier", 1.0, 0.1, 5.0, "Black Flash bonus multiplier for all CTs");
        // Separate from GameRules.awakening_dmg_multiplier, which defaults to 1.5; the two keys
        // are independent.
        defDouble(CAT_DAMAGE, "awakening_global", "Global Awakening Damage", 1.0, 0.1, 5.0, "Damage during awakening state");

        // ============================================================
        // TRAIT BONUSES
        // ============================================================

        defDouble(CAT_TRAITS, "vessel_one_damage", "Vessel One: Damage", 1.15, 0.5, 3.0, "Vessel One damage multiplier");
        // Trait bonuses use a 0.5 to 3.0 range, so they can weaken a trait down to half as well as
        // strengthen it.
        defDouble(CAT_TRAITS, "cursed_queen_ce", "Cursed Queen: CE Regen", 1.20, 0.5, 3.0,
                "Cursed Queen CE regen multiplier");
        // Default 1.10, i.e. +10% per the tooltip's multiplier reading.
        defDouble(CAT_TRAITS, "sword_master_damage", "Sword Master: Weapon Damage", 1.10, 0.5, 3.0,
                "Sword Master weapon damage multiplier");
        // Default 1.50 is the largest trait default in this first block.
        defDouble(CAT_TRAITS, "heavenly_restriction_health", "Heavenly Restriction: Health", 1.50, 0.5, 3.0,
                "Heavenly Restriction health multiplier");
        // Further Heavenly Restriction keys (damage and CE) are registered in the Trait
        // continuation block below.
        defDouble(CAT_TRAITS, "heavenly_restriction_speed", "Heavenly Restriction: Speed", 1.20, 0.5, 3.0,
                "Heavenly Restriction speed multiplier");

        // ============================================================
        // CLAN BONUSES
        // ============================================================

        defDouble(CAT_CLANS, "gojo_ce_regen", "Gojo Clan: CE Regen", 1.15, 0.5, 3.0, "Gojo Clan CE regen multiplier");
        // Clan multipliers share the 0.5 to 3.0 range used by traits.
        defDouble(CAT_CLANS, "zenin_damage", "Zenin Clan: Physical Damage", 1.10, 0.5, 3.0,
                "Zenin Clan physical damage multiplier");
        // More Kamo keys (CE regen and damage) are added in the continuation block.
        defDouble(CAT_CLANS, "kamo_health", "Kamo Clan: Health Bonus", 1.10, 0.5, 3.0, "Kamo Clan health multiplier");
        // The CE capacity multiplier; the health and speed keys for this clan default to 1.0 in
        // the later block.
        defDouble(CAT_CLANS, "inumaki_ce", "Inumaki Clan: CE Capacity", 1.10, 0.5, 3.0,
                "Inumaki Clan CE capacity multiplier");

        // ============================================================
        // CT ROLL RATES ("Literal %" chances)
        // ============================================================

        // --- Legendary ---
        defDouble(CAT_CT_RATES, "gojo", "Gojo (Legendary)", 0.5, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // CT weights range from 0 to 100. A 0 both disables the entry and drops it from every
        // category total.
        defDouble(CAT_CT_RATES, "sukuna", "Sukuna (Legendary)", 0.5, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Legendary weights are 0.5 each; with four legendaries they add 2.0 to the default total.
        defDouble(CAT_CT_RATES, "okkotsu", "Okkotsu (Legendary)", 0.5, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Last legendary; the rare block follows.
        defDouble(CAT_CT_RATES, "mahoraga", "Mahoraga (Legendary)", 0.5, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");

        // --- Rare ---
        defDouble(CAT_CT_RATES, "geto", "Geto (Rare)", 1.0, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Rare weights are 1.0 each; nine rares add 9.0 to the default total.
        defDouble(CAT_CT_RATES, "fushiguro", "Fushiguro (Rare)", 1.0, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // The CT key itadori is separate from the clan key itadori because the category prefix
        // differs.
        defDouble(CAT_CT_RATES, "itadori", "Itadori (Rare)", 1.0, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        defDouble(CAT_CT_RATES, "mahito", "Mahito (Rare)", 1.0, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        defDouble(CAT_CT_RATES, "kashimo", "Kashimo (Rare)", 1.0, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        defDouble(CAT_CT_RATES, "hakari", "Hakari (Rare)", 1.0, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        defDouble(CAT_CT_RATES, "higuruma", "Higuruma (Rare)", 1.0, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        defDouble(CAT_CT_RATES, "angel", "Angel (Rare)", 1.0, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Last rare; with it the rare block adds 9.0.
        defDouble(CAT_CT_RATES, "module_yuji", "Module Yuji (Rare)", 1.0, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // --- Uncommon ---
        defDouble(CAT_CT_RATES, "nanami", "Nanami (Uncommon)", 3.0, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Uncommon weights are 3.0 each; twelve uncommons add 36.0.
        defDouble(CAT_CT_RATES, "inumaki", "Inumaki (Uncommon)", 3.0, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other uncommons.
        defDouble(CAT_CT_RATES, "choso", "Choso (Uncommon)", 3.0, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other uncommons.
        defDouble(CAT_CT_RATES, "todo", "Todo (Uncommon)", 3.0, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // The CT key tsukumo is separate from "Clan Rates.tsukumo".
        defDouble(CAT_CT_RATES, "tsukumo", "Tsukumo (Uncommon)", 3.0, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other uncommons.
        defDouble(CAT_CT_RATES, "jogo", "Jogo (Uncommon)", 3.0, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other uncommons.
        defDouble(CAT_CT_RATES, "dagon", "Dagon (Uncommon)", 3.0, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other uncommons.
        defDouble(CAT_CT_RATES, "hanami", "Hanami (Uncommon)", 3.0, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other uncommons.
        defDouble(CAT_CT_RATES, "yorozu", "Yorozu (Uncommon)", 3.0, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other uncommons.
        defDouble(CAT_CT_RATES, "uraume", "Uraume (Uncommon)", 3.0, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other uncommons.
        defDouble(CAT_CT_RATES, "takaba", "Takaba (Uncommon)", 3.0, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Last uncommon; the running default total is now 47.0.
        defDouble(CAT_CT_RATES, "meimei", "Mei Mei (Uncommon)", 3.0, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // --- Common ---
        defDouble(CAT_CT_RATES, "maki", "Maki (Common)", 2.5, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Common weights are 2.5 each.
        defDouble(CAT_CT_RATES, "kugisaki", "Kugisaki (Common)", 2.5, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other commons.
        defDouble(CAT_CT_RATES, "kusakabe", "Kusakabe (Common)", 2.5, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other commons.
        defDouble(CAT_CT_RATES, "naoya", "Naoya (Common)", 2.5, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other commons.
        defDouble(CAT_CT_RATES, "jinichi", "Jinichi (Common)", 2.5, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other commons.
        defDouble(CAT_CT_RATES, "ogi", "Ogi (Common)", 2.5, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other commons.
        defDouble(CAT_CT_RATES, "ishigori", "Ishigori (Common)", 2.5, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other commons.
        defDouble(CAT_CT_RATES, "nishimiya", "Nishimiya (Common)", 2.5, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other commons.
        defDouble(CAT_CT_RATES, "chojuro", "Chojuro (Common)", 2.5, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other commons.
        defDouble(CAT_CT_RATES, "yaga", "Yaga (Common)", 2.5, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other commons.
        defDouble(CAT_CT_RATES, "kurourushi", "Kurourushi (Common)", 2.5, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other commons.
        defDouble(CAT_CT_RATES, "miguel", "Miguel (Common)", 2.5, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other commons.
        defDouble(CAT_CT_RATES, "dhruv", "Dhruv (Common)", 2.5, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other commons.
        defDouble(CAT_CT_RATES, "junpei", "Junpei (Common)", 2.5, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other commons.
        defDouble(CAT_CT_RATES, "takako_uro", "Takako Uro (Common)", 2.5, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other commons.
        defDouble(CAT_CT_RATES, "smallpox_deity", "Smallpox Deity (Common)", 2.5, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other commons.
        defDouble(CAT_CT_RATES, "reggie_star", "Reggie Star (Common)", 2.5, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other commons.
        defDouble(CAT_CT_RATES, "hazenoki", "Hazenoki (Common)", 2.5, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other commons.
        defDouble(CAT_CT_RATES, "ranta_zenin", "Ranta Zenin (Common)", 2.5, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other commons.
        defDouble(CAT_CT_RATES, "crystal_curse", "Crystal Curse (Common)", 2.5, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other commons.
        defDouble(CAT_CT_RATES, "ino", "Ino (Common)", 2.5, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");
        // Last of 22 commons (55.0 in all), which brings the 47 CT defaults to 102. That is over
        // 100, so computeActualPercent rescales every CT weight by default.
        defDouble(CAT_CT_RATES, "kaori", "Kaori (Common)", 2.5, 0.0, 100.0, "Literal % roll chance for this CT. Category total should be ~100%. Set 0 to disable.");

        // ============================================================
        // CLAN RATES (same semantics as CT Roll Rates)
        // ============================================================
        defDouble(CAT_CLAN_RATES, "sukuna", "Sukuna Clan (Legendary)", 0.5, 0.0, 100.0, "Literal % roll chance for this clan. Category total should be ~100%. Set 0 to disable.");
        // Clan weights also range from 0 to 100; a 0 disables an entry and drops it from the
        // totals.
        defDouble(CAT_CLAN_RATES, "kenjaku", "Kenjaku Clan (Legendary)", 0.5, 0.0, 100.0, "Literal % roll chance for this clan. Category total should be ~100%. Set 0 to disable.");
        // Legendary clan weights differ: 0.5, 0.5, 0.8, 0.7 and 0.8, which add up to 3.3.
        defDouble(CAT_CLAN_RATES, "gojo", "Gojo Clan (Legendary)", 0.8, 0.0, 100.0, "Literal % roll chance for this clan. Category total should be ~100%. Set 0 to disable.");
        // Part of the 3.3 legendary subtotal.
        defDouble(CAT_CLAN_RATES, "rejected_zenin", "Rejected Zenin (Legendary)", 0.7, 0.0, 100.0, "Literal % roll chance for this clan. Category total should be ~100%. Set 0 to disable.");
        // Last legendary clan.
        defDouble(CAT_CLAN_RATES, "itadori", "Itadori Clan (Legendary)", 0.8, 0.0, 100.0, "Literal % roll chance for this clan. Category total should be ~100%. Set 0 to disable.");
        // Rare clan weights run from 1.5 up to 3.0.
        defDouble(CAT_CLAN_RATES, "fujiwara", "Fujiwara Clan (Rare)", 1.5, 0.0, 100.0, "Literal % roll chance for this clan. Category total should be ~100%. Set 0 to disable.");
        // Part of the rare subtotal.
        defDouble(CAT_CLAN_RATES, "sugawara", "Sugawara Clan (Rare)", 2.0, 0.0, 100.0, "Literal % roll chance for this clan. Category total should be ~100%. Set 0 to disable.");
        // Part of the rare subtotal.
        defDouble(CAT_CLAN_RATES, "hakari", "Hakari Clan (Rare)", 2.5, 0.0, 100.0, "Literal % roll chance for this clan. Category total should be ~100%. Set 0 to disable.");
        // Part of the rare subtotal.
        defDouble(CAT_CLAN_RATES, "uraume", "Uraume Clan (Rare)", 2.5, 0.0, 100.0, "Literal % roll chance for this clan. Category total should be ~100%. Set 0 to disable.");
        // Part of the rare subtotal.
        defDouble(CAT_CLAN_RATES, "higuruma", "Higuruma Clan (Rare)", 3.0, 0.0, 100.0, "Literal % roll chance for this clan. Category total should be ~100%. Set 0 to disable.");
        // Last rare clan; the six rare weights add up to 14.5.
        defDouble(CAT_CLAN_RATES, "okkotsu", "Okkotsu Clan (Rare)", 3.0, 0.0, 100.0, "Literal % roll chance for this clan. Category total should be ~100%. Set 0 to disable.");
        // Uncommon clans are 5.0 each.
        defDouble(CAT_CLAN_RATES, "wu", "Wu Clan (Uncommon)", 5.0, 0.0, 100.0, "Literal % roll chance for this clan. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other uncommon clans.
        defDouble(CAT_CLAN_RATES, "kashimo", "Kashimo Clan (Uncommon)", 5.0, 0.0, 100.0, "Literal % roll chance for this clan. Category total should be ~100%. Set 0 to disable.");
        // Last uncommon; three uncommons add 15.0.
        defDouble(CAT_CLAN_RATES, "tsukumo", "Tsukumo Clan (Uncommon)", 5.0, 0.0, 100.0, "Literal % roll chance for this clan. Category total should be ~100%. Set 0 to disable.");
        // Common clans are 8.0 each.
        defDouble(CAT_CLAN_RATES, "zenin", "Zenin Clan (Common)", 8.0, 0.0, 100.0, "Literal % roll chance for this clan. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other common clans.
        defDouble(CAT_CLAN_RATES, "abe", "Abe Clan (Common)", 8.0, 0.0, 100.0, "Literal % roll chance for this clan. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other common clans.
        defDouble(CAT_CLAN_RATES, "kamo", "Kamo Clan (Common)", 8.0, 0.0, 100.0, "Literal % roll chance for this clan. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other common clans.
        defDouble(CAT_CLAN_RATES, "fushiguro", "Fushiguro Clan (Common)", 8.0, 0.0, 100.0, "Literal % roll chance for this clan. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other common clans.
        defDouble(CAT_CLAN_RATES, "inumaki", "Inumaki Clan (Common)", 8.0, 0.0, 100.0, "Literal % roll chance for this clan. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other common clans.
        defDouble(CAT_CLAN_RATES, "kusakabe", "Kusakabe Clan (Common)", 8.0, 0.0, 100.0, "Literal % roll chance for this clan. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other common clans.
        defDouble(CAT_CLAN_RATES, "kugisaki", "Kugisaki Clan (Common)", 8.0, 0.0, 100.0, "Literal % roll chance for this clan. Category total should be ~100%. Set 0 to disable.");
        // Same weight as the other common clans.
        defDouble(CAT_CLAN_RATES, "angel", "Angel Clan (Common)", 8.0, 0.0, 100.0, "Literal % roll chance for this clan. Category total should be ~100%. Set 0 to disable.");
        // Nine commons add 72.0, so the 23 clan defaults total 104.8 and computeActualPercent
        // rescales them: zenin's 8.0 becomes about 7.63%.
        defDouble(CAT_CLAN_RATES, "geto", "Geto Clan (Common)", 8.0, 0.0, 100.0, "Literal % roll chance for this clan. Category total should be ~100%. Set 0 to disable.");

        // ============================================================
        // CURSED POINTS (CC rewards per action)
        // ============================================================

        defInt(CAT_CURSED_POINTS, "kill_default", "Kill: Default", 5, 0, 1000, "CC for killing any entity");
        // Cursed Points are INT rewards read with getInt; kill rewards range from 0 to 1000.
        defInt(CAT_CURSED_POINTS, "kill_monster", "Kill: Monster", 10, 0, 1000, "CC for killing hostile mobs");
        // The "50+ HP" threshold is only in the display name; nothing in this class checks health.
        defInt(CAT_CURSED_POINTS, "kill_strong", "Kill: Strong (50+ HP)", 25, 0, 1000, "CC for killing strong entities");
        // The "100+ HP" threshold is likewise only in the display name.
        defInt(CAT_CURSED_POINTS, "kill_boss", "Kill: Boss (100+ HP)", 50, 0, 1000, "CC for killing boss-tier entities");
        // Quest rewards allow up to 5000, a wider range than kill rewards.
        defInt(CAT_CURSED_POINTS, "quest_small", "Quest: Small", 100, 0, 5000, "CC for small quest completion");
        // Default 250, range 0 to 5000.
        defInt(CAT_CURSED_POINTS, "quest_medium", "Quest: Medium", 250, 0, 5000, "CC for medium quest completion");
        // Default 500, range 0 to 5000.
        defInt(CAT_CURSED_POINTS, "quest_large", "Quest: Large", 500, 0, 5000, "CC for large quest completion");
        // Shares the 0 to 5000 quest range.
        defInt(CAT_CURSED_POINTS, "daily_login", "Daily Login Bonus", 50, 0, 5000, "CC on daily first login");
        // Back to the 0 to 1000 kill range.
        defInt(CAT_CURSED_POINTS, "pvp_kill", "PvP Kill", 25, 0, 1000, "CC for killing another player");

        // ============================================================
        // MOB SPAWNING
        // ============================================================

        defInt(CAT_MOB_SPAWNING, "global_spawn_rate", "Global Spawn Rate", 1, 0, 1000,
                "Global mob spawn rate divider (JJC default = 1, higher = less spawns)");
        // Mapped to a world rule. The range 0 to 500 applies only in the registration; pushed
        // values are not checked.
        defInt(CAT_MOB_SPAWNING, "mob_difficulty", "Mob Difficulty", 100, 0, 500,
                "Mob HP scale (100% = normal, 200% = double HP)");
        // Mapped to a world rule; the default 0 means off according to the tooltip.
        defInt(CAT_MOB_SPAWNING, "cursed_spirit_regen_rate", "Cursed Spirit Regen Rate", 0, 0, 500,
                "CS regen rate (0 = off)");
        // Defaults to true, so the first applyToGameRules on a fresh world turns the no-vanilla
        // rule on.
        defBool(CAT_MOB_SPAWNING, "no_vanilla", "No Vanilla Mobs", true, "Disable vanilla mob spawning");
        // Mapped BOOL defaulting to false.
        defBool(CAT_MOB_SPAWNING, "spawn_changer", "Mob Spawn Changer", false, "Enable custom mob spawn changes");
        // Mapped BOOL defaulting to false.
        defBool(CAT_MOB_SPAWNING, "no_stevenson", "No Stevenson", false, "Disable Stevenson Screen mob");
        // Mapped BOOL defaulting to false.
        defBool(CAT_MOB_SPAWNING, "no_armory_spirit", "No Armory Spirit", false, "Disable Armory Spirit (Grade 3-7)");
        // Mapped BOOL defaulting to true.
        defBool(CAT_MOB_SPAWNING, "mob_fists_effects", "Mob Fists Effects", true, "Mobs apply fist effects on hit");
        // Mapped BOOL defaulting to true.
        defBool(CAT_MOB_SPAWNING, "mob_osts", "Mob OSTs", true, "Enable mob OST playback");

        // --- Global type rates ---
        defInt(CAT_MOB_SPAWNING, "type_cursed_spirit", "All Cursed Spirits", 100, 0, 100,
                "Spawn rate for ALL Cursed Spirit mobs (%)");
        // Mapped INT with the same 0 to 100 percentage range as the cursed spirit type rate.
        defInt(CAT_MOB_SPAWNING, "type_curse_user", "All Curse Users", 100, 0, 100,
                "Spawn rate for ALL Curse User mobs (%)");
        // Mapped INT, same shape as the two type rates above.
        defInt(CAT_MOB_SPAWNING, "type_sorcerer", "All Sorcerers", 100, 0, 100,
                "Spawn rate for ALL Sorcerer mobs (%)");

        // --- Individual spawn rates (100 = always, 0 = never, overrides type rate) ---
        String spTip = "Spawn rate (%), 100 = always, 0 = never. Overrides type rate.";
        // jjc spawns
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_sukuna", "Sukuna", 100, 0, 100, spTip);
        // The key suffix must equal the entity's registry path: jujutsucraft:sukuna_fushiguro
        // resolves here through getEntitySpawnRate.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_sukuna_fushiguro", "Sukuna (Fushiguro)", 100, 0, 100, spTip);
        // Resolved from jujutsucraft:sukuna_perfect.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_sukuna_perfect", "Sukuna (Perfect)", 100, 0, 100, spTip);
        // jjku keys cover every namespace other than jujutsucraft, because getEntitySpawnRate uses
        // jjku for any other namespace.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_sukuna_manga", "Sukuna (Manga)", 100, 0, 100, spTip);
        // Addon variant, looked up under the jjku prefix.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_sukuna_no_shirt", "Sukuna (No Shirt)", 100, 0, 100, spTip);
        // Shares its path with the jjc key two lines up; the prefix alone keeps the two apart.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_sukuna_fushiguro", "Sukuna Fushiguro (Addon)", 100, 0, 100, spTip);
        // One of only three per-mob keys with a world rule mapping.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_gojo_satoru", "Gojo Satoru", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_gojo_satoru_school_days", "Gojo (School Days)", 100, 0, 100, spTip);
        // Addon variant under the jjku prefix.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_gojo_manga", "Gojo (Manga)", 100, 0, 100, spTip);
        // Addon variant under the jjku prefix.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_gojo_school", "Gojo (School)", 100, 0, 100, spTip);
        // Mapped to a world rule, like spawn_jjc_sukuna and spawn_jjc_gojo_satoru.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_fushiguro_toji", "Fushiguro Toji", 100, 0, 100, spTip);
        // Config-only; the path must match the registry path exactly, suffix included.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_fushiguro_toji_bug", "Fushiguro Toji (Bug)", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_itadori_yuji", "Itadori Yuji", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_itadori_yuji_shibuya", "Itadori (Shibuya)", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_itadori_yuji_shinjuku", "Itadori (Shinjuku)", 100, 0, 100, spTip);
        // Addon variant; a different path from the jjc Shinjuku key above.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_itadori_shinjuku", "Itadori Shinjuku (Addon)", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_fushiguro_megumi", "Fushiguro Megumi", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_fushiguro_megumi_shibuya", "Megumi (Shibuya)", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_okkotsu_yuta", "Okkotsu Yuta", 100, 0, 100, spTip);
        // The jjc path ends in culling_game while the jjku path below ends in culling_games; each
        // must match its own registry.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_okkotsu_yuta_culling_game", "Yuta (Culling Game)", 100, 0, 100, spTip);
        // Addon variant under the jjku prefix.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_yuta_culling_games", "Yuta Culling Games (Addon)", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_todo_aoi", "Todo Aoi", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_higuruma_hiromi", "Higuruma Hiromi", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_miguel", "Miguel", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_uro_takako", "Uro Takako", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_hoshi_kirara", "Hoshi Kirara", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_takada", "Takada", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_nanami_kento", "Nanami Kento", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_nobara_kugisaki", "Nobara Kugisaki", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_inumaki_toge", "Inumaki Toge", 100, 0, 100, spTip);
        // The path includes _normal, so a lookup for a plain panda path would return -1.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_panda_normal", "Panda", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_zenin_maki", "Zenin Maki", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_zenin_maki_culling_game", "Zenin Maki (Culling Game)", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_kamo_noritoshi", "Kamo Noritoshi", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_miwa_kasumi", "Miwa Kasumi", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_nishimiya_momo", "Nishimiya Momo", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_kusakabe_atsuya", "Kusakabe Atsuya", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_kashimo_hajime", "Kashimo Hajime", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_yoshino_junpei", "Yoshino Junpei", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_yorozu", "Yorozu", 100, 0, 100, spTip);
        // Addon variant under the jjku prefix.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_hakari", "Hakari (Addon)", 100, 0, 100, spTip);
        // The path spelling angell is used verbatim by the lookup, so it must match the registered
        // entity path.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_angell", "Angel (Addon)", 100, 0, 100, spTip);
        // Addon variant under the jjku prefix.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_kashimo_femboy", "Kashimo (Addon)", 100, 0, 100, spTip);
        // The jjku counterpart of spawn_jjc_uraume further down.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_uraume", "Uraume (Addon)", 100, 0, 100, spTip);
        // Addon key under the jjku prefix.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_shoko_ieri_school", "Shoko Ieri", 100, 0, 100, spTip);
        // Addon key under the jjku prefix.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_ui_ui", "Ui Ui", 100, 0, 100, spTip);
        // Addon key under the jjku prefix.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_maki_preparation", "Maki (Preparation)", 100, 0, 100, spTip);
        // Addon key under the jjku prefix.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_maki_preparation_2", "Maki (Preparation 2)", 100, 0, 100, spTip);
        // Addon key under the jjku prefix.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_riko_amanai", "Riko Amanai", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_geto_suguru", "Geto Suguru", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_geto_suguru_curse_user", "Geto Suguru (Curse User)", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_kenjaku", "Kenjaku", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_choso", "Choso", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_eso", "Eso", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_kechizu", "Kechizu", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_jogo", "Jogo", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_dagon", "Dagon", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_hanami", "Hanami", 100, 0, 100, spTip);
        // The jjc counterpart of spawn_jjku_uraume above.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_uraume", "Uraume", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_mahito", "Mahito", 100, 0, 100, spTip);
        // Addon variant under the jjku prefix.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_mahito_polymorphic", "Mahito (Polymorphic)", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_rika", "Rika", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_rika_2", "Rika (Full Manifestation)", 100, 0, 100, spTip);
        // Addon variant under the jjku prefix.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_partial_rika_entity", "Rika (Partial - Addon)", 100, 0, 100, spTip);
        // The path names the cursed spirit form, so it is separate from spawn_jjc_zenin_naoya
        // below.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_zenin_naoya_cursed_spirit", "Zenin Naoya (Cursed Spirit)", 100, 0, 100,
                spTip);

        // --- Per-grade cursed spirit spawn rates ---
        String gTip = "Spawn rate for ALL Grade %s Cursed Spirits (%%). 100 = normal, 0 = disabled.";
        // Read by getCursedSpiritGradeRate, not getEntitySpawnRate, because the key has no spawn_
        // prefix. format turns "%s" into the grade text and "%%" into "%": "Spawn rate for ALL
        // Grade Special (0) Cursed Spirits (%). ..." followed by the variant count.
        defInt(CAT_MOB_SPAWNING, "grade_special_cursed_spirit", "Cursed Spirits: Special Grade", 100, 0, 100,
                String.format(gTip, "Special (0)") + " (6 variants)");
        // format(gTip, "1") gives "Spawn rate for ALL Grade 1 Cursed Spirits (%). 100 = normal, 0
        // = disabled." and then " (12 variants)" is appended.
        defInt(CAT_MOB_SPAWNING, "grade_1_cursed_spirit", "Cursed Spirits: Grade 1", 100, 0, 100,
                String.format(gTip, "1") + " (12 variants)");
        // Picked when the character after the class-name prefix is '2'.
        defInt(CAT_MOB_SPAWNING, "grade_2_cursed_spirit", "Cursed Spirits: Grade 2", 100, 0, 100,
                String.format(gTip, "2") + " (20 variants)");
        // Picked when that character is '3'.
        defInt(CAT_MOB_SPAWNING, "grade_3_cursed_spirit", "Cursed Spirits: Grade 3", 100, 0, 100,
                String.format(gTip, "3") + " (25 variants)");

        // Per-mob keys continue; these are separate from the grade keys above.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_mahoraga", "Mahoraga", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_merged_beast_agito", "Merged Beast Agito", 100, 0, 100, spTip);
        // Separate from the BOOL no_stevenson above; the two settings are independent keys.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_stevenson_screen", "Stevenson Screen", 100, 0, 100, spTip);
        // jjku spawns
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_adjucha", "Adjucha", 100, 0, 100, spTip);
        // Addon key under the jjku prefix.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_centipede", "Centipede", 100, 0, 100, spTip);
        // Addon key under the jjku prefix.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_tanjerina", "Tanjerina", 100, 0, 100, spTip);
        // Addon key under the jjku prefix.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_satushi", "Satushi", 100, 0, 100, spTip);
        // Addon key under the jjku prefix.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_erro", "Erro", 100, 0, 100, spTip);
        // Addon key under the jjku prefix.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_circle", "Circle", 100, 0, 100, spTip);
        // Addon key under the jjku prefix; separate from the enable_training_spirits switch in
        // General Settings.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_training_spirit", "Training Spirit", 100, 0, 100, spTip);
        // Addon key under the jjku prefix.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_gege_akutami", "Gege Akutami", 100, 0, 100, spTip);
        // Addon key under the jjku prefix.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_hussein_dong", "Hussein Dong", 100, 0, 100, spTip);
        // Addon key under the jjku prefix.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_ironkk", "Ironkk", 100, 0, 100, spTip);
        // Addon key under the jjku prefix.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_malenia", "Malenia", 100, 0, 100, spTip);
        // Addon key under the jjku prefix.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_igris", "Igris", 100, 0, 100, spTip);
        // Addon key under the jjku prefix.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_red_o", "Red O", 100, 0, 100, spTip);
        // Addon key under the jjku prefix.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_shadow_1", "Shadow 1", 100, 0, 100, spTip);
        // jjc spawns
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_31", "Cursed Spirit Grade 31", 100, 0, 100, spTip);
        // Numbered cursed spirit paths like this get their own per-mob key, separate from the
        // grade_* keys.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_32", "Cursed Spirit Grade 32", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_33", "Cursed Spirit Grade 33", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_jogo_head", "Jogo Head", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_soccer_player", "Soccer Player", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_jogo_ash", "Jogo Ash", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_divine_dog_white", "Divine Dog White", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_divine_dog_black", "Divine Dog Black", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_great_serpent", "Great Serpent", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_max_elephant", "Max Elephant", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_mahoraga_dog", "Mahoraga Dog", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_mahoraga_frog", "Mahoraga Frog", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_rabbit_escape", "Rabbit Escape", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_34", "Cursed Spirit Grade 34", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_35", "Cursed Spirit Grade 35", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_36", "Cursed Spirit Grade 36", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_37", "Cursed Spirit Grade 37", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_crow", "Crow", 100, 0, 100, spTip);
        // The digits belong to the registry path, so 311 and 31 are unrelated keys.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_311", "Cursed Spirit Grade 311", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_38", "Cursed Spirit Grade 38", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_39", "Cursed Spirit Grade 39", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_310", "Cursed Spirit Grade 310", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_toad_2", "Toad 2", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_piercing_ox", "Piercing Ox", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_round_deer", "Round Deer", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_uzumaki", "Uzumaki", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_312", "Cursed Spirit Grade 312", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_23", "Cursed Spirit Grade 23", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_13", "Cursed Spirit Grade 13", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_sea_serpent_mini", "Sea Serpent Mini", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_garuda", "Garuda", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_24", "Cursed Spirit Grade 24", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_14", "Cursed Spirit Grade 14", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cockroaches", "Cockroaches", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_killer_1", "Killer 1", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_sea_serpent", "Sea Serpent", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_15", "Cursed Spirit Grade 15", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_22", "Cursed Spirit Grade 22", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_25", "Cursed Spirit Grade 25", 100, 0, 100, spTip);
        // The leading zero is part of the path, so grade_02 and grade_2 would be different keys.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_02", "Cursed Spirit Grade 02", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_03", "Cursed Spirit Grade 03", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_05", "Cursed Spirit Grade 05", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_16", "Cursed Spirit Grade 16", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_bathynomus_giganteus", "Bathynomus Giganteus", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_313", "Cursed Spirit Grade 313", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_314", "Cursed Spirit Grade 314", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_315", "Cursed Spirit Grade 315", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_316", "Cursed Spirit Grade 316", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_317", "Cursed Spirit Grade 317", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_318", "Cursed Spirit Grade 318", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_26", "Cursed Spirit Grade 26", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_27", "Cursed Spirit Grade 27", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_28", "Cursed Spirit Grade 28", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_29", "Cursed Spirit Grade 29", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_21", "Cursed Spirit Grade 21", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_flame_tiger", "Flame Tiger", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_17", "Cursed Spirit Grade 17", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_18", "Cursed Spirit Grade 18", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_06", "Cursed Spirit Grade 06", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_07", "Cursed Spirit Grade 07", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_08", "Cursed Spirit Grade 08", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_judgeman", "Judgeman", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_toad", "Toad", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cockroach_larva", "Cockroach Larva", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_ogami", "Ogami", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_miguel_dancer", "Miguel Dancer", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_rozetsu", "Rozetsu", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_zenin_chojuro", "Zenin Chojuro", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_319", "Cursed Spirit Grade 319", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_210", "Cursed Spirit Grade 210", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_211", "Cursed Spirit Grade 211", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_212", "Cursed Spirit Grade 212", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_doll_1", "Doll 1", 100, 0, 100, spTip);
        // The arguments wrap onto the next line; it is still an ordinary 100, 0 to 100 entry.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_shikigami_heterocephalus_glaber", "Shikigami Heterocephalus Glaber", 100,
                0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_shikigami_pterosaur", "Shikigami Pterosaur", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_dhruv_lakdawalla", "Dhruv Lakdawalla", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_shikigami_rika_dhruv", "Shikigami Rika Dhruv", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_110", "Cursed Spirit Grade 110", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_09", "Cursed Spirit Grade 09", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_213", "Cursed Spirit Grade 213", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_214", "Cursed Spirit Grade 214", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_kaichi", "Kaichi", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_ryu", "Ryu", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_321", "Cursed Spirit Grade 321", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_322", "Cursed Spirit Grade 322", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_215", "Cursed Spirit Grade 215", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_111", "Cursed Spirit Grade 111", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_216", "Cursed Spirit Grade 216", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_rozetsu_shikigami_vessel", "Rozetsu Shikigami Vessel", 100, 0, 100, spTip);
        // The arguments wrap onto the next line; same shape as the other per-mob keys.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_rozetsu_shikigami_vessel_2", "Rozetsu Shikigami Vessel 2", 100, 0, 100,
                spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_04", "Cursed Spirit Grade 04", 100, 0, 100, spTip);
        // The jjc counterpart of spawn_jjku_hakari; the paths differ.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_hakari_kinji", "Hakari Kinji", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_yaga_masamichi", "Yaga Masamichi", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_mechamaru", "Mechamaru", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_jujutsu_sorcerer", "Jujutsu Sorcerer", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_mei_mei", "Mei Mei", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_tsukumo_yuki", "Tsukumo Yuki", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_ino_takuma", "Ino Takuma", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_zenin_naobito", "Zenin Naobito", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_zenin_naoya", "Zenin Naoya", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_zenin_jinichi", "Zenin Jinichi", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_zenin_ogi", "Zenin Ogi", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_zenin_ranta", "Zenin Ranta", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_kukuru", "Kukuru", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_01", "Cursed Spirit Grade 01", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_curse_user", "Curse User", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_curse_user_1", "Curse User 1", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_mimiko", "Mimiko", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_nanako", "Nanako", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_negi_toshihisa", "Negi Toshihisa", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_larue", "Larue", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_kumiya_juzo", "Kumiya Juzo", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_awasaka_jiro", "Awasaka Jiro", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_haba", "Haba", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_hanyu", "Hanyu", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_takaba_fumihiko", "Takaba Fumihiko", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_charles_bernard", "Charles Bernard", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_ishigori_ryu", "Ishigori Ryu", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_kurusu_hana", "Kurusu Hana", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_hazenoki", "Hazenoki", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_reggie_star", "Reggie Star", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_daido_hagane", "Daido Hagane", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_miyo_rokujushi", "Miyo Rokujushi", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_rozetsu_shikigami", "Rozetsu Shikigami", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_transfigured_human", "Transfigured Human", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_shigemo_haruta", "Shigemo Haruta", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_orcasan", "Orcasan", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_divine_dog_totality", "Divine Dog Totality", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_nue", "Nue", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_tiger_funeral", "Tiger Funeral", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_010", "Cursed Spirit Grade 010", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_323", "Cursed Spirit Grade 323", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_hanako_hand", "Hanako Hand", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_19", "Cursed Spirit Grade 19", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_12", "Cursed Spirit Grade 12", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_011", "Cursed Spirit Grade 011", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_012", "Cursed Spirit Grade 012", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_11", "Cursed Spirit Grade 11", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_suda_manami", "Suda Manami", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_bayer", "Bayer", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_320", "Cursed Spirit Grade 320", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_zenin_nobuaki", "Zenin Nobuaki", 100, 0, 100, spTip);
        // The full registry path is used as the key no matter how long it is, because the lookup
        // concatenates it unchanged.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_eight_handled_sword_divergent_sila_divine_general_mahoraga",
                "Eight Handled Sword Divergent Sila Divine General Mahoraga", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_217", "Cursed Spirit Grade 217", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_013", "Cursed Spirit Grade 013", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_112", "Cursed Spirit Grade 112", 100, 0, 100, spTip);
        // Config-only per-mob key.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_014", "Cursed Spirit Grade 014", 100, 0, 100, spTip);
        // Last jjc per-mob key in this block.
        defInt(CAT_MOB_SPAWNING, "spawn_jjc_cursed_spirit_grade_015", "Cursed Spirit Grade 015", 100, 0, 100, spTip);
        // jjku spawns
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_u", "U", 100, 0, 100, spTip);
        // Last per-mob key; the GameRules section starts next.
        defInt(CAT_MOB_SPAWNING, "spawn_jjku_ye", "Ye", 100, 0, 100, spTip);

        // ============================================================
        // GAMERULES
        // ============================================================
        defBool(CAT_GAMERULES, "gojo_only_six_eyes", "Gojo Only Six Eyes", false,
                "Only Six Eyes users can be Gojo");
        // Mapped BOOL that defaults to true.
        defBool(CAT_GAMERULES, "domain_nerf", "Domain Nerf", true,
                "Nerf domain expansion damage");
        // Mapped BOOL defaulting to false.
        defBool(CAT_GAMERULES, "kenjaku_limit", "Kenjaku Limit", false,
                "Limit Kenjaku body swaps");
        // Mapped under the black_flash_zone_stack key.
        defBool(CAT_GAMERULES, "black_flash_zone_stack", "Black Flash Zone Stack", true,
                "Allow BF zone stacking");
        // Mapped BOOL defaulting to false.
        defBool(CAT_GAMERULES, "no_cooldown", "No Cooldown", false,
                "Disable all ability cooldowns");
        // Mapped BOOL defaulting to false.
        defBool(CAT_GAMERULES, "water_walking", "Water Walking", false,
                "Enable water walking with CE");
        // Mapped BOOL defaulting to true.
        defBool(CAT_GAMERULES, "auto_rct", "Auto RCT", true,
                "Automatic RCT healing");
        // Mapped BOOL defaulting to true.
        defBool(CAT_GAMERULES, "can_steal_gojo_body", "Can Steal Gojo Body", true,
                "Kenjaku can steal Gojo body");
        // The 100 to 100000 range is enforced neither by load() nor by applyToGameRules.
        defInt(CAT_GAMERULES, "cursed_energy_cap", "Cursed Energy Cap", 2400, 100, 100000,
                "Maximum CE a player can have");
        // Minimum 20, default 1000.
        defInt(CAT_GAMERULES, "hp_cap", "HP Cap", 1000, 20, 100000,
                "Maximum player HP");
        // Range 1 to 1000, default 50.
        defInt(CAT_GAMERULES, "black_flash_mastery_cap", "Black Flash Mastery Cap", 50, 1, 1000,
                "Max BF mastery level");
        // The only cap here with a default of 0.
        defInt(CAT_GAMERULES, "power_cap", "Power Cap", 0, 0, 100000,
                "Global power cap (0=unlimited)");
        // Range 0 to 1000, so drop rates above 100% are allowed.
        defInt(CAT_GAMERULES, "item_drop_rate", "Item Drop Rate", 100, 0, 1000,
                "Item drop rate (%)");
        // Mapped BOOL defaulting to false.
        defBool(CAT_GAMERULES, "geto_keep_spirits", "Geto Keep Spirits", false,
                "Geto keeps spirits on death");
        // Mapped BOOL defaulting to false.
        defBool(CAT_GAMERULES, "geto_absorb_on_kill", "Geto Absorb on Kill", false,
                "Geto absorbs spirits on kill");
        // An INT level rather than a toggle, which is why it syncs through the integer branch.
        defInt(CAT_GAMERULES, "rika_pure_love", "Rika Pure Love", 2, 0, 10,
                "Rika Pure Love level (0=off, 2=default)");

        // ============================================================
        // EXTENSION TECHNIQUES (per-move cooldowns, physical bonuses, etc.)
        // ============================================================

        // --- Nanami ---
        defInt(CAT_EXTENSIONS, "nanami_ratio_cd", "Nanami: Ratio Break CD (ticks)", 60, 0, 6000,
                "Cooldown for 7:3 Ratio Break");
        // DOUBLE with a 0.1 to 10.0 range, wider than the Damage Multipliers range.
        defDouble(CAT_EXTENSIONS, "nanami_ratio_dmg_mult", "Nanami: Ratio Break DMG %", 1.60, 0.1, 10.0,
                "Damage multiplier at 70% weak point");
        // Cooldowns are tick counts; at Minecraft's 20 ticks per second, 60 ticks is 3 seconds.
        defInt(CAT_EXTENSIONS, "nanami_dodge_cd", "Nanami: True Dodge CD (ticks)", 60, 0, 6000,
                "Cooldown for True Dodge (30% chance)");
        // 200 ticks is 10 seconds; the minimum of 20 is 1 second.
        defInt(CAT_EXTENSIONS, "nanami_overtime_duration", "Nanami: Overtime Duration (ticks)", 200, 20, 6000,
                "How long Overtime mode lasts");
        // 90 ticks is 4.5 seconds.
        defInt(CAT_EXTENSIONS, "nanami_overtime_cd", "Nanami: Overtime Slash CD (ticks)", 90, 0, 6000,
                "Cooldown for Overtime Slash");

        // --- Tsukumo ---
        defDouble(CAT_EXTENSIONS, "tsukumo_star_rage_mult", "Tsukumo: Star Rage DMG %", 1.48, 0.1, 10.0,
                "Star Rage damage multiplier");
        // The minimum and maximum charge times are independent entries; nothing here keeps min at
        // or below max.
        defInt(CAT_EXTENSIONS, "tsukumo_charge_min", "Tsukumo: Min Charge (ticks)", 24, 1, 600,
                "Minimum charge time");
        // The default of 56 ticks is 2.8 seconds.
        defInt(CAT_EXTENSIONS, "tsukumo_charge_max", "Tsukumo: Max Charge (ticks)", 56, 1, 600,
                "Maximum charge time");
        // A fraction in 0.0 to 1.0, not a percentage number.
        defDouble(CAT_EXTENSIONS, "tsukumo_cd_reduction", "Tsukumo: CD Reduction %", 0.40, 0.0, 1.0,
                "Cooldown reduction percentage (0.4 = 40%)");
        // 3600 ticks ÷ 20 = 180 seconds; the range runs from 600 ticks (30 s) to 12000 ticks (10
        // min).
        defInt(CAT_EXTENSIONS, "tsukumo_overload_duration", "Tsukumo: Overload Duration (ticks)", 3600, 600, 12000,
                "Star Rage Overload duration (3600 = 3 min)");

        // --- Yuta ---
        defInt(CAT_EXTENSIONS, "yuta_rika_duration", "Yuta: Rika Summon Duration (ticks)", 400, 40, 12000,
                "Full Rika summon duration");
        // Half of the full Rika default, 10 seconds.
        defInt(CAT_EXTENSIONS, "yuta_partial_rika_duration", "Yuta: Partial Rika Duration", 200, 20, 6000,
                "Partial Rika duration");
        // 600 ticks is 30 seconds.
        defInt(CAT_EXTENSIONS, "yuta_copy_ct_cd", "Yuta: Copy CT Cooldown", 600, 0, 12000,
                "Cooldown after copying a CT");

        // --- Module Yuji ---
        defDouble(CAT_EXTENSIONS, "yuji_dmg_mult", "Module Yuji: DMG Multiplier", 1.25, 0.1, 10.0,
                "Base damage multiplier");
        // Range 0 to 600 ticks.
        defInt(CAT_EXTENSIONS, "yuji_bf_window_cd", "Module Yuji: BF Window CD", 40, 0, 600,
                "Black Flash window cooldown");
        // A DOUBLE threshold with a 0.1 to 100.0 range.
        defDouble(CAT_EXTENSIONS, "yuji_bf_threshold", "Module Yuji: BF DMG Threshold", 4.0, 0.1, 100.0,
                "Min damage for BF to trigger");
        // A DOUBLE multiplier with a 0.1 to 10.0 range.
        defDouble(CAT_EXTENSIONS, "yuji_bf_mult", "Module Yuji: BF Multiplier", 1.6, 0.1, 10.0,
                "Black Flash damage multiplier");
        // INT values here are flat amounts, not multipliers.
        defInt(CAT_EXTENSIONS, "yuji_bonus_hp", "Module Yuji: Bonus HP", 30, 0, 500,
                "Extra HP from extension");
        // A flat armor amount, range 0 to 100.
        defInt(CAT_EXTENSIONS, "yuji_bonus_armor", "Module Yuji: Bonus Armor", 8, 0, 100,
                "Extra armor from extension");
        // A flat damage amount, range 0 to 100.
        defInt(CAT_EXTENSIONS, "yuji_bonus_dmg", "Module Yuji: Bonus Damage", 3, 0, 100,
                "Extra damage from extension");

        // --- Kashimo ---
        defInt(CAT_EXTENSIONS, "kashimo_lightning_cd", "Kashimo: Lightning CD (ticks)", 40, 0, 6000,
                "Lightning strike cooldown");
        // A base damage, unlike the kashimo_lightning multiplier in Damage Multipliers.
        defDouble(CAT_EXTENSIONS, "kashimo_lightning_dmg", "Kashimo: Lightning DMG", 8.0, 0.1, 100.0,
                "Base lightning damage");

        // --- Choso ---
        defInt(CAT_EXTENSIONS, "choso_blood_cd", "Choso: Blood Manipulation CD", 30, 0, 6000,
                "Blood attack cooldown");

        // --- Maki ---
        defDouble(CAT_EXTENSIONS, "maki_speed_bonus", "Maki: Speed Bonus", 0.15, 0.0, 2.0,
                "Speed boost from extension");
        // A multiplier despite the _bonus name, default 1.3.
        defDouble(CAT_EXTENSIONS, "maki_dmg_bonus", "Maki: DMG Bonus", 1.3, 0.1, 10.0,
                "Physical damage multiplier");

        // --- Dagon ---
        defInt(CAT_EXTENSIONS, "dagon_shikigami_cd", "Dagon: Shikigami CD", 60, 0, 6000,
                "Shikigami summon cooldown");

        // --- Higuruma ---
        defInt(CAT_EXTENSIONS, "higuruma_verdict_cd", "Higuruma: Verdict CD", 200, 0, 12000,
                "Judgeman verdict cooldown");

        // --- Inumaki ---
        defInt(CAT_EXTENSIONS, "inumaki_speech_cd", "Inumaki: Speech CD", 40, 0, 6000,
                "Cursed Speech cooldown");

        // --- Geto ---
        defInt(CAT_EXTENSIONS, "geto_absorb_cd", "Geto: Absorb CD", 60, 0, 6000,
                "Spirit absorption cooldown");

        // --- Todo ---
        defInt(CAT_EXTENSIONS, "todo_swap_cd", "Todo: Boogie Woogie CD", 20, 0, 6000,
                "Swap cooldown");

        // --- Ishigori ---
        defInt(CAT_EXTENSIONS, "ishigori_blast_cd", "Ishigori: Granite Blast CD", 80, 0, 6000,
                "Granite Blast cooldown");
        // Base damage; the radius is the separate ishigori_granite_blast_radius key.
        defDouble(CAT_EXTENSIONS, "ishigori_blast_dmg", "Ishigori: Granite Blast DMG", 12.0, 0.1, 100.0,
                "Granite Blast base damage");

        // --- Uraume ---
        defInt(CAT_EXTENSIONS, "uraume_ice_cd", "Uraume: Ice Formation CD", 60, 0, 6000,
                "Ice Formation cooldown");

        // --- Takaba ---
        defInt(CAT_EXTENSIONS, "takaba_fanta_cd", "Takaba: Fanta Splash CD", 100, 0, 6000,
                "Fanta Splash cooldown");
        // Key takaba_bomb_cd; the damage key spells the stem boogie_bomb instead.
        defInt(CAT_EXTENSIONS, "takaba_bomb_cd", "Takaba: Boogie Bomb CD", 80, 0, 6000,
                "Boogie Bomb cooldown");
        defInt(CAT_EXTENSIONS, "takaba_doctor_cd", "Takaba: Doctor CD", 120, 0, 6000,
                "Doctor's Check-Up cooldown");

        // --- Junpei ---
        defInt(CAT_EXTENSIONS, "junpei_poison_cd", "Junpei: Poison CD", 40, 0, 6000,
                "Poison ability cooldown");

        // --- Yaga ---
        defInt(CAT_EXTENSIONS, "yaga_puppet_cd", "Yaga: Puppet Summon CD", 100, 0, 6000,
                "Puppet summon cooldown");

        // --- Sukuna techniques ---
        defInt(CAT_EXTENSIONS, "sukuna_cleave_rush_cd", "Sukuna: Cleave Rush CD", 60, 0, 6000,
                "Cleave Rush cooldown");
        // Range 0 to 6000 ticks, as for most cooldowns in this category.
        defInt(CAT_EXTENSIONS, "sukuna_close_dismantle_cd", "Sukuna: Close Dismantle CD", 40, 0, 6000,
                "Close-Range Dismantle cooldown");
        defInt(CAT_EXTENSIONS, "sukuna_dismantle_net_cd", "Sukuna: Dismantle Net CD", 100, 0, 6000,
                "Dismantle Net cooldown");

        // --- Angel ---
        defInt(CAT_EXTENSIONS, "angel_jacobs_ladder_cd", "Angel: Jacob's Ladder CD", 200, 0, 12000,
                "Jacob's Ladder cooldown");
        // Larger cooldowns in this category allow up to 12000 ticks.
        defInt(CAT_EXTENSIONS, "angel_extinguish_cd", "Angel: Extinguishment CD", 300, 0, 12000,
                "Technique Extinguishment cooldown");
        defDouble(CAT_EXTENSIONS, "angel_jacobs_ladder_dmg", "Angel: Jacob's Ladder DMG", 15.0, 0.1, 200.0,
                "Jacob's Ladder base damage");
        defDouble(CAT_EXTENSIONS, "angel_extinguish_dmg", "Angel: Extinguishment DMG", 10.0, 0.1, 200.0,
                "Technique Extinguishment base damage");
        // The minimum of 1 tick allows near-instant effects.
        defInt(CAT_EXTENSIONS, "angel_jacobs_ladder_duration", "Angel: Jacob's Ladder Duration", 60, 1, 6000,
                "Jacob's Ladder effect duration (ticks)");

        // --- Gojo techniques ---
        defInt(CAT_EXTENSIONS, "gojo_red_cd", "Gojo: Reversal Red CD", 80, 0, 6000,
                "Reversal Red cooldown");
        // 60 ticks is 3 seconds.
        defInt(CAT_EXTENSIONS, "gojo_blue_cd", "Gojo: Lapse Blue CD", 60, 0, 6000,
                "Lapse Blue cooldown");
        // 200 ticks is 10 seconds.
        defInt(CAT_EXTENSIONS, "gojo_purple_cd", "Gojo: Hollow Purple CD", 200, 0, 12000,
                "Hollow Purple cooldown");
        defDouble(CAT_EXTENSIONS, "gojo_red_dmg", "Gojo: Reversal Red DMG", 12.0, 0.1, 200.0,
                "Reversal Red base damage");
        defDouble(CAT_EXTENSIONS, "gojo_blue_dmg", "Gojo: Lapse Blue DMG", 10.0, 0.1, 200.0,
                "Lapse Blue base damage");
        defDouble(CAT_EXTENSIONS, "gojo_purple_dmg", "Gojo: Hollow Purple DMG", 25.0, 0.1, 200.0,
                "Hollow Purple base damage");
        // Minimum 20 ticks (1 s), maximum 12000 ticks (10 min).
        defInt(CAT_EXTENSIONS, "gojo_domain_duration", "Gojo: Unlimited Void Duration", 200, 20, 12000,
                "Unlimited Void domain duration (ticks)");
        // A DOUBLE strength value with a 0.1 to 10.0 range.
        defDouble(CAT_EXTENSIONS, "gojo_infinity_strength", "Gojo: Infinity Strength", 1.0, 0.1, 10.0,
                "Infinity damage reduction multiplier (higher = stronger)");
        // A BOOL inside Extension Techniques; it is not mapped and differs from
        // GameRules.gojo_only_six_eyes.
        defBool(CAT_EXTENSIONS, "gojo_six_eyes_enabled", "Gojo: Six Eyes Enabled", true,
                "Enable Six Eyes ability for Gojo");

        // --- Mahito techniques ---
        defInt(CAT_EXTENSIONS, "mahito_transfig_cd", "Mahito: Idle Transfig CD", 60, 0, 6000,
                "Idle Transfiguration cooldown");
        // Damage entries in this category mostly use 0.1 to 200.0.
        defDouble(CAT_EXTENSIONS, "mahito_transfig_dmg", "Mahito: Idle Transfig DMG", 8.0, 0.1, 200.0,
                "Idle Transfiguration base damage");
        // 40 ticks is 2 seconds.
        defInt(CAT_EXTENSIONS, "mahito_soul_touch_cd", "Mahito: Soul Touch CD", 40, 0, 6000,
                "Soul Touch cooldown");
        // Base damage, default 6.0.
        defDouble(CAT_EXTENSIONS, "mahito_soul_touch_dmg", "Mahito: Soul Touch DMG", 6.0, 0.1, 200.0,
                "Soul Touch base damage");
        // 100 ticks is 5 seconds.
        defInt(CAT_EXTENSIONS, "mahito_body_repel_cd", "Mahito: Body Repel CD", 100, 0, 6000,
                "Body Repel cooldown");
        // Range 20 to 12000 ticks.
        defInt(CAT_EXTENSIONS, "mahito_domain_duration", "Mahito: Domain Duration", 200, 20, 12000,
                "Self-Embodiment of Perfection duration (ticks)");
        // Base damage, default 10.0.
        defDouble(CAT_EXTENSIONS, "mahito_instant_spirit_dmg", "Mahito: Instant Spirit DMG", 10.0, 0.1, 200.0,
                "Instant Spirit Body of Distorted Killing damage");

        // --- Megumi techniques ---
        defInt(CAT_EXTENSIONS, "megumi_nue_cd", "Megumi: Nue Summon CD", 60, 0, 6000,
                "Nue summon cooldown");
        // 40 ticks is 2 seconds.
        defInt(CAT_EXTENSIONS, "megumi_toad_cd", "Megumi: Toad Summon CD", 40, 0, 6000,
                "Toad summon cooldown");
        // 50 ticks is 2.5 seconds.
        defInt(CAT_EXTENSIONS, "megumi_dogs_cd", "Megumi: Divine Dogs CD", 50, 0, 6000,
                "Divine Dogs summon cooldown");
        // 80 ticks is 4 seconds.
        defInt(CAT_EXTENSIONS, "megumi_rabbit_cd", "Megumi: Rabbit Escape CD", 80, 0, 6000,
                "Rabbit Escape cooldown");
        // 100 ticks is 5 seconds.
        defInt(CAT_EXTENSIONS, "megumi_elephant_cd", "Megumi: Max Elephant CD", 100, 0, 6000,
                "Max Elephant summon cooldown");
        // The only cooldown here whose maximum is 24000 ticks, which is 20 minutes; the default of
        // 600 is 30 seconds.
        defInt(CAT_EXTENSIONS, "megumi_mahoraga_cd", "Megumi: Mahoraga CD", 600, 0, 24000,
                "Mahoraga summon cooldown");
        // Multiplier with a 0.1 to 10.0 range.
        defDouble(CAT_EXTENSIONS, "megumi_shikigami_dmg_mult", "Megumi: Shikigami DMG %", 1.0, 0.1, 10.0,
                "Shikigami damage multiplier");
        // A separate key from megumi_domain_duration below, although both tooltips name the same
        // technique.
        defInt(CAT_EXTENSIONS, "megumi_shadow_garden_duration", "Megumi: Shadow Garden Duration", 300, 20, 12000,
                "Chimera Shadow Garden duration (ticks)");
        // Independent of the shadow garden duration key above.
        defInt(CAT_EXTENSIONS, "megumi_domain_duration", "Megumi: Domain Duration", 200, 20, 12000,
                "Chimera Shadow Garden domain duration (ticks)");

        // --- Hakari techniques ---
        defInt(CAT_EXTENSIONS, "hakari_jackpot_cd", "Hakari: Jackpot CD", 200, 0, 12000,
                "Jackpot activation cooldown");
        // 200 ticks is 10 seconds.
        defInt(CAT_EXTENSIONS, "hakari_jackpot_duration", "Hakari: Jackpot Duration", 200, 20, 12000,
                "Jackpot invincibility duration (ticks)");
        // Multiplier, default 1.5.
        defDouble(CAT_EXTENSIONS, "hakari_jackpot_dmg_mult", "Hakari: Jackpot DMG %", 1.5, 0.1, 10.0,
                "Damage multiplier during Jackpot");
        // Multiplier, default 2.0.
        defDouble(CAT_EXTENSIONS, "hakari_ce_regen_bonus", "Hakari: CE Regen in Jackpot", 2.0, 0.1, 10.0,
                "CE regen multiplier during Jackpot");
        // 40 ticks is 2 seconds.
        defInt(CAT_EXTENSIONS, "hakari_spin_cd", "Hakari: Slot Spin CD", 40, 0, 6000,
                "Slot machine spin cooldown");

        // --- Naoya techniques ---
        defInt(CAT_EXTENSIONS, "naoya_projection_cd", "Naoya: Projection Sorcery CD", 30, 0, 6000,
                "Projection Sorcery cooldown");
        // Multiplier, default 2.0.
        defDouble(CAT_EXTENSIONS, "naoya_speed_mult", "Naoya: Speed Multiplier", 2.0, 0.1, 10.0,
                "Projection speed multiplier");
        // Range 1 to 600 ticks.
        defInt(CAT_EXTENSIONS, "naoya_freeze_duration", "Naoya: Freeze Duration", 40, 1, 600,
                "Projection freeze duration (ticks)");
        // Base damage, default 7.0.
        defDouble(CAT_EXTENSIONS, "naoya_projection_dmg", "Naoya: Projection DMG", 7.0, 0.1, 200.0,
                "Projection Sorcery base damage");

        // --- Kugisaki techniques ---
        defInt(CAT_EXTENSIONS, "kugisaki_hairpin_cd", "Kugisaki: Hairpin CD", 30, 0, 6000,
                "Hairpin attack cooldown");
        // 100 ticks is 5 seconds.
        defInt(CAT_EXTENSIONS, "kugisaki_resonance_cd", "Kugisaki: Resonance CD", 100, 0, 6000,
                "Resonance technique cooldown");
        // Base damage, default 6.0.
        defDouble(CAT_EXTENSIONS, "kugisaki_hairpin_dmg", "Kugisaki: Hairpin DMG", 6.0, 0.1, 200.0,
                "Hairpin base damage");
        // Base damage, default 12.0.
        defDouble(CAT_EXTENSIONS, "kugisaki_resonance_dmg", "Kugisaki: Resonance DMG", 12.0, 0.1, 200.0,
                "Resonance base damage");
        // Range 0 to 600 ticks, like the Module Yuji window.
        defInt(CAT_EXTENSIONS, "kugisaki_black_flash_cd", "Kugisaki: BF Window CD", 40, 0, 600,
                "Kugisaki Black Flash window cooldown");

        // --- Yorozu techniques ---
        defInt(CAT_EXTENSIONS, "yorozu_sword_cd", "Yorozu: True Sphere Sword CD", 60, 0, 6000,
                "True Sphere Sword cooldown");
        // Base damage, default 14.0.
        defDouble(CAT_EXTENSIONS, "yorozu_sword_dmg", "Yorozu: Sword DMG", 14.0, 0.1, 200.0,
                "True Sphere Sword base damage");
        // 120 ticks is 6 seconds.
        defInt(CAT_EXTENSIONS, "yorozu_insect_cd", "Yorozu: Insect Armor CD", 120, 0, 6000,
                "Insect Armor cooldown");
        // Range 20 to 6000 ticks.
        defInt(CAT_EXTENSIONS, "yorozu_insect_duration", "Yorozu: Insect Armor Duration", 200, 20, 6000,
                "Insect Armor duration (ticks)");

        // --- Kusakabe techniques ---
        defInt(CAT_EXTENSIONS, "kusakabe_simple_domain_cd", "Kusakabe: Simple Domain CD", 200, 0, 12000,
                "Simple Domain cooldown");
        // 100 ticks is 5 seconds.
        defInt(CAT_EXTENSIONS, "kusakabe_simple_domain_duration", "Kusakabe: Simple Domain Duration", 100, 20, 6000,
                "Simple Domain duration (ticks)");
        // 30 ticks is 1.5 seconds.
        defInt(CAT_EXTENSIONS, "kusakabe_sword_cd", "Kusakabe: New Shadow Style CD", 30, 0, 6000,
                "New Shadow Style attack cooldown");
        // Base damage, default 8.0.
        defDouble(CAT_EXTENSIONS, "kusakabe_sword_dmg", "Kusakabe: Sword DMG", 8.0, 0.1, 200.0,
                "New Shadow Style base damage");

        // --- Jogo techniques ---
        defInt(CAT_EXTENSIONS, "jogo_flame_cd", "Jogo: Disaster Flame CD", 40, 0, 6000,
                "Disaster Flame cooldown");
        // Base damage, default 10.0.
        defDouble(CAT_EXTENSIONS, "jogo_flame_dmg", "Jogo: Disaster Flame DMG", 10.0, 0.1, 200.0,
                "Disaster Flame base damage");
        // 200 ticks is 10 seconds.
        defInt(CAT_EXTENSIONS, "jogo_volcano_cd", "Jogo: Maximum Meteor CD", 200, 0, 12000,
                "Maximum Meteor cooldown");
        // Base damage, default 20.0.
        defDouble(CAT_EXTENSIONS, "jogo_volcano_dmg", "Jogo: Maximum Meteor DMG", 20.0, 0.1, 200.0,
                "Maximum Meteor base damage");
        // Range 20 to 12000 ticks.
        defInt(CAT_EXTENSIONS, "jogo_domain_duration", "Jogo: Domain Duration", 200, 20, 12000,
                "Coffin of the Iron Mountain duration (ticks)");

        // --- Hanami techniques ---
        defInt(CAT_EXTENSIONS, "hanami_plants_cd", "Hanami: Disaster Plants CD", 40, 0, 6000,
                "Disaster Plants cooldown");
        // Base damage, default 8.0.
        defDouble(CAT_EXTENSIONS, "hanami_plants_dmg", "Hanami: Disaster Plants DMG", 8.0, 0.1, 200.0,
                "Disaster Plants base damage");
        // 80 ticks is 4 seconds.
        defInt(CAT_EXTENSIONS, "hanami_cursed_bud_cd", "Hanami: Cursed Bud CD", 80, 0, 6000,
                "Cursed Bud cooldown");
        // A DOUBLE amount with a 0.1 to 100.0 range.
        defDouble(CAT_EXTENSIONS, "hanami_ce_drain_amount", "Hanami: CE Drain Amount", 5.0, 0.1, 100.0,
                "CE drained on hit");
        // Range 20 to 12000 ticks.
        defInt(CAT_EXTENSIONS, "hanami_domain_duration", "Hanami: Domain Duration", 200, 20, 12000,
                "Shining Sea of Flowers duration (ticks)");

        // --- Mei Mei techniques ---
        defInt(CAT_EXTENSIONS, "meimei_crow_cd", "Mei Mei: Bird Strike CD", 60, 0, 6000,
                "Bird Strike cooldown");
        // Base damage, default 15.0.
        defDouble(CAT_EXTENSIONS, "meimei_crow_dmg", "Mei Mei: Bird Strike DMG", 15.0, 0.1, 200.0,
                "Bird Strike base damage");
        // 30 ticks is 1.5 seconds.
        defInt(CAT_EXTENSIONS, "meimei_small_crow_cd", "Mei Mei: Small Crow CD", 30, 0, 6000,
                "Small crow summon cooldown");

        // --- Chojuro techniques ---
        defInt(CAT_EXTENSIONS, "chojuro_blood_cd", "Chojuro: Blood Spike CD", 40, 0, 6000,
                "Blood Spike cooldown");
        // Base damage, default 7.0.
        defDouble(CAT_EXTENSIONS, "chojuro_blood_dmg", "Chojuro: Blood Spike DMG", 7.0, 0.1, 200.0,
                "Blood Spike base damage");

        // --- Jinichi techniques ---
        defInt(CAT_EXTENSIONS, "jinichi_fist_cd", "Jinichi: Fist Barrage CD", 30, 0, 6000,
                "Fist Barrage cooldown");
        // Per-hit damage, so a full barrage is roughly this value times jinichi_fist_count, e.g.
        // 5.0 × 6 = 30.
        defDouble(CAT_EXTENSIONS, "jinichi_fist_dmg", "Jinichi: Fist Barrage DMG", 5.0, 0.1, 200.0,
                "Fist Barrage per-hit damage");
        // An INT count from 1 to 50.
        defInt(CAT_EXTENSIONS, "jinichi_fist_count", "Jinichi: Fist Count", 6, 1, 50,
                "Number of fists per barrage");

        // --- Ogi techniques ---
        defInt(CAT_EXTENSIONS, "ogi_fire_cd", "Ogi: Flame Arrow CD", 50, 0, 6000,
                "Flame Arrow cooldown");
        // Base damage, default 10.0.
        defDouble(CAT_EXTENSIONS, "ogi_fire_dmg", "Ogi: Flame Arrow DMG", 10.0, 0.1, 200.0,
                "Flame Arrow base damage");

        // --- Nishimiya techniques ---
        defInt(CAT_EXTENSIONS, "nishimiya_broom_cd", "Nishimiya: Broom Strike CD", 30, 0, 6000,
                "Broom Strike cooldown");
        // The key stems differ (broom for the cooldown, wind for the damage).
        defDouble(CAT_EXTENSIONS, "nishimiya_wind_dmg", "Nishimiya: Wind Blast DMG", 5.0, 0.1, 200.0,
                "Wind Blast base damage");

        // --- Reggie techniques ---
        defInt(CAT_EXTENSIONS, "reggie_receipt_cd", "Reggie: Receipt Blade CD", 20, 0, 6000,
                "Receipt Blade cooldown");
        // Base damage, default 5.0.
        defDouble(CAT_EXTENSIONS, "reggie_receipt_dmg", "Reggie: Receipt Blade DMG", 5.0, 0.1, 200.0,
                "Receipt Blade base damage");
        // 100 ticks is 5 seconds.
        defInt(CAT_EXTENSIONS, "reggie_contract_cd", "Reggie: Contract Binding CD", 100, 0, 6000,
                "Contract Binding cooldown");

        // --- Smallpox Deity techniques ---
        defInt(CAT_EXTENSIONS, "smallpox_tombstone_cd", "Smallpox: Tombstone CD", 100, 0, 6000,
                "Tombstone Lock cooldown");
        // Range 1 to 600 ticks.
        defInt(CAT_EXTENSIONS, "smallpox_tombstone_duration", "Smallpox: Lock Duration", 60, 1, 600,
                "Tombstone lock duration (ticks)");
        // A per-tick damage value, per its tooltip.
        defDouble(CAT_EXTENSIONS, "smallpox_disease_dmg", "Smallpox: Disease DMG", 4.0, 0.1, 200.0,
                "Disease effect damage per tick");

        // --- Uro techniques ---
        defInt(CAT_EXTENSIONS, "uro_sky_cd", "Uro: Sky Manipulation CD", 40, 0, 6000,
                "Sky Manipulation cooldown");
        // Base damage, default 9.0.
        defDouble(CAT_EXTENSIONS, "uro_sky_dmg", "Uro: Sky Manipulation DMG", 9.0, 0.1, 200.0,
                "Sky Manipulation base damage");
        // Base damage, default 16.0.
        defDouble(CAT_EXTENSIONS, "uro_thin_ice_dmg", "Uro: Thin Ice Breaker DMG", 16.0, 0.1, 200.0,
                "Thin Ice Breaker base damage");
        // 120 ticks is 6 seconds.
        defInt(CAT_EXTENSIONS, "uro_thin_ice_cd", "Uro: Thin Ice Breaker CD", 120, 0, 6000,
                "Thin Ice Breaker cooldown");

        // --- Hazenoki techniques ---
        defInt(CAT_EXTENSIONS, "hazenoki_explode_cd", "Hazenoki: Explosion CD", 40, 0, 6000,
                "Self-Explosion cooldown");
        // Base damage, default 12.0.
        defDouble(CAT_EXTENSIONS, "hazenoki_explode_dmg", "Hazenoki: Explosion DMG", 12.0, 0.1, 200.0,
                "Self-Explosion base damage");
        // An INT radius in blocks, 1 to 20.
        defInt(CAT_EXTENSIONS, "hazenoki_explode_radius", "Hazenoki: Explosion Radius", 4, 1, 20,
                "Self-Explosion radius (blocks)");

        // --- Dhruv techniques ---
        defInt(CAT_EXTENSIONS, "dhruv_shikigami_cd", "Dhruv: Shikigami CD", 80, 0, 6000,
                "Dhruv Shikigami summon cooldown");
        // Base damage, default 8.0.
        defDouble(CAT_EXTENSIONS, "dhruv_shikigami_dmg", "Dhruv: Shikigami DMG", 8.0, 0.1, 200.0,
                "Dhruv Shikigami damage");

        // --- Kurourushi techniques ---
        defInt(CAT_EXTENSIONS, "kurourushi_swarm_cd", "Kurourushi: Swarm CD", 60, 0, 6000,
                "Cockroach Swarm cooldown");
        // Base damage, default 6.0.
        defDouble(CAT_EXTENSIONS, "kurourushi_swarm_dmg", "Kurourushi: Swarm DMG", 6.0, 0.1, 200.0,
                "Cockroach Swarm damage");
        // 80 ticks is 4 seconds.
        defInt(CAT_EXTENSIONS, "kurourushi_festering_cd", "Kurourushi: Festering CD", 80, 0, 6000,
                "Festering Life Sword cooldown");
        // Base damage, default 14.0.
        defDouble(CAT_EXTENSIONS, "kurourushi_festering_dmg", "Kurourushi: Festering DMG", 14.0, 0.1, 200.0,
                "Festering Life Sword damage");

        // --- Miguel techniques ---
        defInt(CAT_EXTENSIONS, "miguel_rope_cd", "Miguel: Black Rope CD", 40, 0, 6000,
                "Black Rope attack cooldown");
        // Base damage, default 8.0.
        defDouble(CAT_EXTENSIONS, "miguel_rope_dmg", "Miguel: Black Rope DMG", 8.0, 0.1, 200.0,
                "Black Rope base damage");
        // Range 1 to 600 ticks.
        defInt(CAT_EXTENSIONS, "miguel_ce_burn_duration", "Miguel: CE Burn Duration", 60, 1, 600,
                "CE burn effect duration (ticks)");

        // --- Ino techniques ---
        defInt(CAT_EXTENSIONS, "ino_auspicious_cd", "Ino: Auspicious Beasts CD", 60, 0, 6000,
                "Auspicious Beasts cooldown");
        // Base damage, default 8.0.
        defDouble(CAT_EXTENSIONS, "ino_kaichi_dmg", "Ino: Kaichi DMG", 8.0, 0.1, 200.0,
                "Kaichi (Horn-Beast) base damage");
        // Base damage, default 6.0.
        defDouble(CAT_EXTENSIONS, "ino_reiki_dmg", "Ino: Reiki DMG", 6.0, 0.1, 200.0,
                "Reiki (Spirit-Beast) base damage");

        // --- Ranta techniques ---
        defInt(CAT_EXTENSIONS, "ranta_projection_cd", "Ranta: Projection CD", 30, 0, 6000,
                "Projection Sorcery cooldown");
        // Base damage, default 5.0.
        defDouble(CAT_EXTENSIONS, "ranta_projection_dmg", "Ranta: Projection DMG", 5.0, 0.1, 200.0,
                "Projection Sorcery base damage");

        // --- Crystal Curse techniques ---
        defInt(CAT_EXTENSIONS, "crystal_spike_cd", "Crystal Curse: Spike CD", 30, 0, 6000,
                "Crystal Spike cooldown");
        // Base damage, default 7.0.
        defDouble(CAT_EXTENSIONS, "crystal_spike_dmg", "Crystal Curse: Spike DMG", 7.0, 0.1, 200.0,
                "Crystal Spike base damage");

        // --- Kaori techniques ---
        defInt(CAT_EXTENSIONS, "kaori_construction_cd", "Kaori: Construction CD", 50, 0, 6000,
                "Construction technique cooldown");
        // Base damage, default 6.0.
        defDouble(CAT_EXTENSIONS, "kaori_construction_dmg", "Kaori: Construction DMG", 6.0, 0.1, 200.0,
                "Construction technique base damage");

        // --- Toji techniques ---
        defDouble(CAT_EXTENSIONS, "toji_playful_cloud_dmg", "Toji: Playful Cloud DMG", 40.0, 0.1, 200.0,
                "Playful Cloud base damage per hit");
        // Same 40.0 default as the Playful Cloud damage above.
        defDouble(CAT_EXTENSIONS, "toji_split_soul_dmg", "Toji: Split Soul Katana DMG", 40.0, 0.1, 200.0,
                "Split Soul Katana base damage per hit");
        // 80 ticks is 4 seconds.
        defInt(CAT_EXTENSIONS, "toji_playful_cloud_cd", "Toji: Playful Cloud CD", 80, 0, 6000,
                "Playful Cloud special attack cooldown (1/80 chance per tick)");
        // Same default as the Playful Cloud cooldown.
        defInt(CAT_EXTENSIONS, "toji_split_soul_cd", "Toji: Split Soul Katana CD", 80, 0, 6000,
                "Split Soul Katana special attack cooldown (1/80 chance per tick)");

        // --- Simple Domain vow ---
        defInt(CAT_EXTENSIONS, "simple_domain_vow_dmg_min", "Simple Domain: Vow DMG Min", 10, 1, 200,
                "Perfect Simple Domain minimum damage to projectiles");
        // Independent of the vow minimum; nothing here keeps min at or below max.
        defInt(CAT_EXTENSIONS, "simple_domain_vow_dmg_max", "Simple Domain: Vow DMG Max", 50, 1, 200,
                "Perfect Simple Domain maximum damage to projectiles");
        // A per-tick probability between 0.01 and 1.0.
        defDouble(CAT_EXTENSIONS, "simple_domain_vow_chance", "Simple Domain: Vow Hit Chance", 0.1, 0.01, 1.0,
                "Perfect Simple Domain hit chance per tick (0.1 = 10%)");

        // --- Nanami damage / charge ---
        defDouble(CAT_EXTENSIONS, "nanami_overtime_slash_dmg", "Nanami: Overtime Slash DMG", 12.0, 0.1, 200.0,
                "Overtime Slash base damage");
        // Base damage, default 10.0.
        defDouble(CAT_EXTENSIONS, "nanami_ratio_charge_dmg", "Nanami: Ratio Charge DMG", 10.0, 0.1, 200.0,
                "Ratio Charge base damage");
        // Range 1 to 600 ticks.
        defInt(CAT_EXTENSIONS, "nanami_charge_max_ticks_slash", "Nanami: Slash Max Charge", 32, 1, 600,
                "Overtime Slash maximum charge ticks");
        // Range 1 to 600 ticks.
        defInt(CAT_EXTENSIONS, "nanami_charge_max_ticks_ratio", "Nanami: Ratio Max Charge", 48, 1, 600,
                "Ratio Charge maximum charge ticks");

        // --- Tsukumo damage ---
        defDouble(CAT_EXTENSIONS, "tsukumo_garuda_strike_dmg", "Tsukumo: Garuda Strike DMG", 10.0, 0.1, 200.0,
                "Garuda Strike base damage");
        // Base damage, default 14.0.
        defDouble(CAT_EXTENSIONS, "tsukumo_garuda_cannonball_dmg", "Tsukumo: Cannonball DMG", 14.0, 0.1, 200.0,
                "Garuda Cannonball base damage");
        // Base damage, default 18.0.
        defDouble(CAT_EXTENSIONS, "tsukumo_infinite_mass_dmg", "Tsukumo: Infinite Mass DMG", 18.0, 0.1, 200.0,
                "Infinite Mass Slam base damage");
        // The arguments wrap onto the next line; the range is 0.1 to 200.0.
        defDouble(CAT_EXTENSIONS, "tsukumo_gravitational_collapse_dmg", "Tsukumo: Grav. Collapse DMG", 22.0, 0.1,
                200.0, "Gravitational Collapse base damage");
        // Base damage, default 25.0.
        defDouble(CAT_EXTENSIONS, "tsukumo_star_rage_overload_dmg", "Tsukumo: Star Overload DMG", 25.0, 0.1, 200.0,
                "Star Rage Overload base damage");
        // Base damage, default 8.0.
        defDouble(CAT_EXTENSIONS, "tsukumo_mass_punch_dmg", "Tsukumo: Mass Punch DMG", 8.0, 0.1, 200.0,
                "Mass Punch base damage");
        // Base damage, default 6.0.
        defDouble(CAT_EXTENSIONS, "tsukumo_massless_dash_dmg", "Tsukumo: Massless Dash DMG", 6.0, 0.1, 200.0,
                "Massless Dash base damage");
        // Base damage, default 12.0.
        defDouble(CAT_EXTENSIONS, "tsukumo_ground_breaker_dmg", "Tsukumo: Ground Breaker DMG", 12.0, 0.1, 200.0,
                "Ground Breaker base damage");

        // --- Yuta damage / cooldowns ---
        defDouble(CAT_EXTENSIONS, "yuta_quick_attack_dmg", "Yuta: Quick Attack DMG", 8.0, 0.1, 200.0,
                "Quick Attack base damage");
        // Base damage, default 20.0.
        defDouble(CAT_EXTENSIONS, "yuta_pure_love_dmg", "Yuta: Pure Love DMG", 20.0, 0.1, 200.0,
                "Pure Love base damage");
        // Base damage, default 12.0.
        defDouble(CAT_EXTENSIONS, "yuta_rika_attack_dmg", "Yuta: Rika Attack DMG", 12.0, 0.1, 200.0,
                "Rika attack base damage");
        // Base damage, default 10.0.
        defDouble(CAT_EXTENSIONS, "yuta_cursed_weapon_dmg", "Yuta: Cursed Weapon DMG", 10.0, 0.1, 200.0,
                "Cursed Weapon Storage damage");
        // 20 ticks is 1 second.
        defInt(CAT_EXTENSIONS, "yuta_quick_attack_cd", "Yuta: Quick Attack CD", 20, 0, 6000,
                "Quick Attack cooldown");
        // 200 ticks is 10 seconds.
        defInt(CAT_EXTENSIONS, "yuta_pure_love_cd", "Yuta: Pure Love CD", 200, 0, 12000,
                "Pure Love cooldown");

        // --- Module Yuji duration ---
        defInt(CAT_EXTENSIONS, "yuji_extension_duration", "Module Yuji: Extension Duration", 400, 20, 12000,
                "Module Yuji extension mode duration (ticks)");

        // --- Choso damage ---
        defDouble(CAT_EXTENSIONS, "choso_blood_dmg", "Choso: Blood Manipulation DMG", 8.0, 0.1, 200.0,
                "Blood Manipulation base damage");
        // Base damage, default 14.0.
        defDouble(CAT_EXTENSIONS, "choso_piercing_blood_dmg", "Choso: Piercing Blood DMG", 14.0, 0.1, 200.0,
                "Piercing Blood base damage");
        // 60 ticks is 3 seconds.
        defInt(CAT_EXTENSIONS, "choso_piercing_blood_cd", "Choso: Piercing Blood CD", 60, 0, 6000,
                "Piercing Blood cooldown");
        // Base damage, default 6.0.
        defDouble(CAT_EXTENSIONS, "choso_convergence_dmg", "Choso: Convergence DMG", 6.0, 0.1, 200.0,
                "Blood Convergence base damage");

        // --- Maki duration / damage ---
        defInt(CAT_EXTENSIONS, "maki_extension_duration", "Maki: Extension Duration", 400, 20, 12000,
                "Maki extension mode duration (ticks)");
        // Base damage, alongside the maki_dmg_bonus multiplier.
        defDouble(CAT_EXTENSIONS, "maki_physical_dmg", "Maki: Physical Attack DMG", 10.0, 0.1, 200.0,
                "Maki physical attack base damage");

        // --- Dagon damage ---
        defDouble(CAT_EXTENSIONS, "dagon_shikigami_dmg", "Dagon: Shikigami DMG", 8.0, 0.1, 200.0,
                "Dagon Shikigami base damage");
        // 80 ticks is 4 seconds.
        defInt(CAT_EXTENSIONS, "dagon_death_swarm_cd", "Dagon: Death Swarm CD", 80, 0, 6000,
                "Death Swarm cooldown");
        // Base damage, default 12.0.
        defDouble(CAT_EXTENSIONS, "dagon_death_swarm_dmg", "Dagon: Death Swarm DMG", 12.0, 0.1, 200.0,
                "Death Swarm base damage");
        // Range 20 to 12000 ticks.
        defInt(CAT_EXTENSIONS, "dagon_domain_duration", "Dagon: Domain Duration", 200, 20, 12000,
                "Horizon of the Captivating Skandha duration (ticks)");

        // --- Higuruma damage / durations ---
        defDouble(CAT_EXTENSIONS, "higuruma_verdict_dmg", "Higuruma: Verdict DMG", 15.0, 0.1, 200.0,
                "Judgeman verdict base damage");
        // Base damage, default 10.0.
        defDouble(CAT_EXTENSIONS, "higuruma_gavel_dmg", "Higuruma: Gavel DMG", 10.0, 0.1, 200.0,
                "Executioner's Sword/Gavel damage");
        // Range 20 to 6000 ticks.
        defInt(CAT_EXTENSIONS, "higuruma_confiscation_duration", "Higuruma: Confiscation Duration", 200, 20, 6000,
                "CT Confiscation duration (ticks)");
        // Range 20 to 6000 ticks.
        defInt(CAT_EXTENSIONS, "higuruma_death_penalty_duration", "Higuruma: Death Penalty Duration", 100, 20, 6000,
                "Death Penalty duration (ticks)");

        // --- Inumaki commands ---
        defDouble(CAT_EXTENSIONS, "inumaki_stop_dmg", "Inumaki: Stop! DMG", 0.0, 0.0, 200.0,
                "Stop command damage (usually 0)");
        // Range 1 to 600 ticks.
        defInt(CAT_EXTENSIONS, "inumaki_stop_duration", "Inumaki: Stop! Duration", 40, 1, 600,
                "Stop freeze duration (ticks)");
        // Like the Stop! damage key, this one allows 0.0 as its minimum, unlike most damage keys
        // here.
        defDouble(CAT_EXTENSIONS, "inumaki_run_away_dmg", "Inumaki: Run Away! DMG", 0.0, 0.0, 200.0,
                "Run Away knockback force");
        // Base damage, default 10.0.
        defDouble(CAT_EXTENSIONS, "inumaki_explode_dmg", "Inumaki: Explode! DMG", 10.0, 0.1, 200.0,
                "Explode command damage");
        // Base damage, default 12.0.
        defDouble(CAT_EXTENSIONS, "inumaki_crush_dmg", "Inumaki: Crush! DMG", 12.0, 0.1, 200.0,
                "Crush command damage");

        // --- Geto damage ---
        defDouble(CAT_EXTENSIONS, "geto_spirit_dmg", "Geto: Spirit Attack DMG", 8.0, 0.1, 200.0,
                "Cursed Spirit attack base damage");
        // 300 ticks is 15 seconds.
        defInt(CAT_EXTENSIONS, "geto_maximum_uzumaki_cd", "Geto: Maximum Uzumaki CD", 300, 0, 12000,
                "Maximum Uzumaki cooldown");
        // Base damage, default 25.0.
        defDouble(CAT_EXTENSIONS, "geto_maximum_uzumaki_dmg", "Geto: Maximum Uzumaki DMG", 25.0, 0.1, 200.0,
                "Maximum Uzumaki base damage");

        // --- Todo swap ---
        defDouble(CAT_EXTENSIONS, "todo_swap_dmg", "Todo: Swap Follow-up DMG", 6.0, 0.1, 200.0,
                "Boogie Woogie follow-up damage");
        // An INT range in blocks, 1 to 100.
        defInt(CAT_EXTENSIONS, "todo_swap_range", "Todo: Swap Range (blocks)", 20, 1, 100,
                "Boogie Woogie swap range in blocks");

        // --- Ishigori radius ---
        defDouble(CAT_EXTENSIONS, "ishigori_granite_blast_radius", "Ishigori: Blast Radius", 6.0, 1.0, 30.0,
                "Granite Blast explosion radius (blocks)");

        // --- Uraume damage ---
        defDouble(CAT_EXTENSIONS, "uraume_ice_dmg", "Uraume: Ice Formation DMG", 10.0, 0.1, 200.0,
                "Ice Formation base damage");
        // Range 1 to 600 ticks.
        defInt(CAT_EXTENSIONS, "uraume_frost_duration", "Uraume: Frost Duration", 80, 1, 600,
                "Frost slowness duration (ticks)");
        // Base damage, default 8.0.
        defDouble(CAT_EXTENSIONS, "uraume_reverse_dmg", "Uraume: Reverse Cursed DMG", 8.0, 0.1, 200.0,
                "Reverse Cursed Technique damage");

        // --- Takaba damage ---
        defDouble(CAT_EXTENSIONS, "takaba_fanta_dmg", "Takaba: Fanta Splash DMG", 6.0, 0.1, 200.0,
                "Fanta Splash base damage");
        // Base damage, default 10.0.
        defDouble(CAT_EXTENSIONS, "takaba_boogie_bomb_dmg", "Takaba: Boogie Bomb DMG", 10.0, 0.1, 200.0,
                "Boogie Bomb base damage");
        // Base damage, default 8.0.
        defDouble(CAT_EXTENSIONS, "takaba_doctor_dmg", "Takaba: Doctor Check-Up DMG", 8.0, 0.1, 200.0,
                "Doctor's Check-Up base damage");
        // Range 1 to 600 ticks.
        defInt(CAT_EXTENSIONS, "takaba_fanta_duration", "Takaba: Fanta Splash Duration", 60, 1, 600,
                "Fanta Splash effect duration (ticks)");
        // An INT range in blocks, 1 to 50.
        defInt(CAT_EXTENSIONS, "takaba_fanta_range", "Takaba: Fanta Splash Range", 10, 1, 50,
                "Fanta Splash range (blocks)");

        // --- Junpei damage ---
        defDouble(CAT_EXTENSIONS, "junpei_poison_dmg", "Junpei: Poison DMG", 4.0, 0.1, 200.0,
                "Poison damage per tick");
        // Range 1 to 600 ticks.
        defInt(CAT_EXTENSIONS, "junpei_poison_duration", "Junpei: Poison Duration", 100, 1, 600,
                "Poison effect duration (ticks)");
        // Base damage, default 7.0.
        defDouble(CAT_EXTENSIONS, "junpei_shikigami_dmg", "Junpei: Shikigami DMG", 7.0, 0.1, 200.0,
                "Moon Dregs Shikigami base damage");

        // --- Yaga puppets ---
        defDouble(CAT_EXTENSIONS, "yaga_puppet_dmg", "Yaga: Puppet DMG", 6.0, 0.1, 200.0,
                "Cursed Puppet attack damage");
        // An INT count from 1 to 20.
        defInt(CAT_EXTENSIONS, "yaga_puppet_max", "Yaga: Max Puppets", 3, 1, 20,
                "Maximum concurrent puppets");
        // 400 ticks is 20 seconds.
        defInt(CAT_EXTENSIONS, "yaga_puppet_duration", "Yaga: Puppet Duration", 400, 20, 12000,
                "Puppet lifetime (ticks)");

        // ============================================================
        // GAMERULES (continued)
        // ============================================================
        defBool(CAT_GAMERULES, "hardcore_mode", "Hardcore Mode", false,
                "Enable hardcore jujutsu mode");
        // Mapped BOOL; its INT chance is the next entry.
        defBool(CAT_GAMERULES, "air_combat", "Air Combat", false,
                "Allow air combat techniques");
        // A mapped INT percentage, 0 to 100.
        defInt(CAT_GAMERULES, "air_combat_rate", "Air Combat Chance Rate", 20, 0, 100,
                "Air combat chance rate (%)");
        // Mapped BOOL defaulting to false.
        defBool(CAT_GAMERULES, "limb_loss", "Limb Loss", false,
                "Enable limb loss mechanic");
        // Mapped, so /gamerule changes reach it through syncFromGameRules.
        defInt(CAT_GAMERULES, "limb_loss_speed", "Limb Loss Speed (Int)", 1, 0, 10,
                "Legacy integer multiplier (kept for /gamerule compat)");
        // Not mapped. Reading the tooltip formula, 20 damage at rate 0.1 gives a 2% chance per
        // hit. Minimum 0.
        defDouble(CAT_GAMERULES, "limb_loss_rate", "Limb Loss Rate", 0.1, 0, 10.0,
                "Per-damage limb-loss chance multiplier (e.g. 0.1 = 0.1 \u00d7 damage % chance per hit). 0 = use legacy integer above.");
        // Mapped BOOL defaulting to true.
        defBool(CAT_GAMERULES, "history_mode", "History Mode", true,
                "Enable story/history progression mode");
        // Mapped BOOL defaulting to false.
        defBool(CAT_GAMERULES, "no_open_for_sukuna", "No Open for Sukuna", false,
                "Disable Open/Fuga for Sukuna");
        // Mapped BOOL defaulting to false.
        defBool(CAT_GAMERULES, "no_black_flash_cutscene", "No Black Flash Cutscene", false,
                "Disable Black Flash cutscene");
        // Mapped BOOL defaulting to true.
        defBool(CAT_GAMERULES, "sukuna_possession_enabled", "Sukuna Possession", true,
                "Enable Sukuna possession mechanic");
        // Mapped INT, 0 to 100.
        defInt(CAT_GAMERULES, "sukuna_possession_rate", "Sukuna Possession Rate", 1, 0, 100,
                "Sukuna possession chance rate");
        // Mapped INT, 0 to 1000.
        defInt(CAT_GAMERULES, "sukuna_health_possession", "Sukuna Health Possession", 40, 0, 1000,
                "Sukuna health during possession");
        // Mapped BOOL defaulting to true.
        defBool(CAT_GAMERULES, "ost_player", "OST Player", true,
                "Enable OST playback for players");
        // Mapped BOOL defaulting to true.
        defBool(CAT_GAMERULES, "overpowered_stuff", "Overpowered Manga Stuff", true,
                "Enable overpowered manga-accurate abilities");
        // Mapped BOOL defaulting to false.
        defBool(CAT_GAMERULES, "can_tame_sukuna", "Can Tame Sukuna", false,
                "Allow taming Sukuna");
        // Mapped BOOL defaulting to true.
        defBool(CAT_GAMERULES, "takaba_remove_armor", "Takaba Remove Armor", true,
                "Takaba removes armor in comedy");
        // Mapped INT cap, 1 to 1000.
        defInt(CAT_GAMERULES, "zone_stack_cap", "Black Flash Zone Stack Cap", 100, 1, 1000,
                "Maximum BF zone stacks");
        // Mapped BOOL defaulting to false.
        defBool(CAT_GAMERULES, "mahoraga_adapt_everything", "Mahoraga Adapt Everything", false,
                "Mahoraga can adapt to everything");
        // Mapped BOOL defaulting to false.
        defBool(CAT_GAMERULES, "enable_sukuna_pvp", "Enable Sukuna PvP", false,
                "Enable Sukuna PvP mode");
        // Mapped BOOL defaulting to false.
        defBool(CAT_GAMERULES, "sukuna_advancements", "Sukuna Can Get Advancements", false,
                "Allow Sukuna to earn advancements");
        // Mapped INT range in blocks.
        defInt(CAT_GAMERULES, "purple_range", "Unlimited Purple Range", 15, 1, 100,
                "Hollow Purple range (blocks)");
        // Mapped INT, 0 to 10.
        defInt(CAT_GAMERULES, "destruction_level", "Skill Destruction Level", 1, 0, 10,
                "Skill destruction level");
        // Mapped INT, 1 to 100.
        defInt(CAT_GAMERULES, "six_eyes_level", "Six Eyes Multiplier", 5, 1, 100,
                "Six Eyes CE multiplier");
        // Mapped INT, 1 to 100.
        defInt(CAT_GAMERULES, "sukuna_ce_level", "Sukuna CE Multiplier", 12, 1, 100,
                "Sukuna CE multiplier");
        // Mapped BOOL defaulting to true.
        defBool(CAT_GAMERULES, "tuca_donca", "Play Tuca Donca", true,
                "Play Tuca Donca music");
        // Mapped INT, 1 to 100.
        defInt(CAT_GAMERULES, "yorozu_sphere_limit", "Yorozu Sphere Size Limit", 30, 1, 100,
                "Maximum Yorozu sphere size");
        // Mapped INT, 0 to 10.
        defInt(CAT_GAMERULES, "idle_transfig_level", "Idle Transfiguration Power Mult", 1, 0, 10,
                "Idle Transfiguration power multiplier");
        // Mapped INT, 0 to 100.
        defInt(CAT_GAMERULES, "fatigue_rate", "RCT Fatigue Rate", 20, 0, 100,
                "Reverse Cursed Technique fatigue rate");
        // Mapped BOOL defaulting to false.
        defBool(CAT_GAMERULES, "cursed_spirit_rct", "Cursed Spirit RCT", false,
                "Enable RCT for cursed spirits");
        // Mapped INT, 0 to 100.
        defInt(CAT_GAMERULES, "gojo_tp", "Gojo TP", 20, 0, 100,
                "Gojo teleport range");
        // Mapped BOOL defaulting to false.
        defBool(CAT_GAMERULES, "no_drops", "No Drops", false,
                "Disable all JJK drops");
        // Mapped BOOL defaulting to false.
        defBool(CAT_GAMERULES, "no_power_progress", "No Power Progress", false,
                "Disable power progression");
        // Mapped BOOL defaulting to false.
        defBool(CAT_GAMERULES, "wukong_bgm", "Wukong BGM", false,
                "Enable Wukong background music");
        // Mapped INT, 0 to 10.
        defInt(CAT_GAMERULES, "system_upgrade_difficulty", "System Upgrade Difficulty", 1, 0, 10,
                "System upgrade difficulty level");
        // Mapped BOOL defaulting to true.
        defBool(CAT_GAMERULES, "regenerate_shikigami", "Regenerate Shikigami", true,
                "Allow shikigami regeneration");
        // Mapped BOOL defaulting to true.
        defBool(CAT_GAMERULES, "black_flash_nerf", "Black Flash Nerf", true,
                "Enable Black Flash nerf");
        // Mapped BOOL defaulting to false.
        defBool(CAT_GAMERULES, "finger_reset", "Finger Reset", false,
                "Reset fingers on death");
        // Mapped BOOL defaulting to false.
        defBool(CAT_GAMERULES, "extractor_allow", "Extractor Allow", false,
                "Allow CT extractor use");
        // Mapped BOOL defaulting to false.
        defBool(CAT_GAMERULES, "disable_rct", "Disable RCT", false,
                "Disable Reverse Cursed Technique");
        // Mapped BOOL defaulting to true; the tooltip gives the meaning of each value.
        defBool(CAT_GAMERULES, "sukuna_dismantle_entity_mode", "Sukuna Dismantle Entity Mode", true,
                "true=entity projectile, false=sweep-raycast");
        // Mapped BOOL defaulting to true.
        defBool(CAT_GAMERULES, "shop_enabled", "Shop Enabled", true,
                "If false, the shop UI is locked behind chains and all purchases are blocked");
        // Mapped BOOL defaulting to true.
        defBool(CAT_GAMERULES, "skill_tree_enabled", "Skill Tree Enabled", true,
                "If false, the skill tree UI is locked behind chains and all unlocks are blocked");
        // Mapped BOOL defaulting to false.
        defBool(CAT_GAMERULES, "disable_fame_level", "Disable Fame Level", false,
                "Freezes the JJKU Fame Level (Lv.) progression");
        // JJC random-mastery-skill blocklists
        defBool(CAT_GAMERULES, "disable_random_simple_domain", "Disable Random Simple Domain", false,
                "Blocks jujutsucraft:mastery_simple_domain from all normal JJC grant paths");
        // Mapped BOOL defaulting to false.
        defBool(CAT_GAMERULES, "disable_random_domain_expansion", "Disable Random Domain Expansion", false,
                "Blocks jujutsucraft:mastery_domain_expansion from all normal JJC grant paths");
        // Mapped BOOL defaulting to false.
        defBool(CAT_GAMERULES, "disable_random_domain_amplification", "Disable Random Domain Amplification", false,
                "Blocks jujutsucraft:mastery_domain_amplification from all normal JJC grant paths");
        // Mapped BOOL defaulting to false.
        defBool(CAT_GAMERULES, "culling_games", "Culling Games", false,
                "Enable Culling Games mode");
        // Mapped BOOL defaulting to false.
        defBool(CAT_GAMERULES, "random_ct", "Random CT", false,
                "Random CT assignment on character creation");
        // Mapped BOOL defaulting to false.
        defBool(CAT_GAMERULES, "only_one_sukuna", "Only One Sukuna", false,
                "Only one player can be Sukuna per server");
        // Mapped INT, 1 to 1000.
        defInt(CAT_GAMERULES, "rct_level_cap", "RCT Level Cap", 20, 1, 1000,
                "Maximum RCT level");
        // Mapped BOOL defaulting to true.
        defBool(CAT_GAMERULES, "rct_limit", "RCT Limit", true,
                "Limit RCT healing amount");
        // Mapped BOOL defaulting to true; the last mapped key in this block.
        defBool(CAT_GAMERULES, "black_flash_reworked", "Black Flash Reworked", true,
                "Use reworked BF mechanics");
        // Not in GAMERULE_MAP, like every entry from here to the end of the GameRules block, so
        // apply and sync never touch it and it exists only in CONFIG and the file.
        defInt(CAT_GAMERULES, "quest_reward_multiplier", "Quest Reward Multiplier", 100, 0, 1000,
                "Quest reward multiplier (%)");
        // Config-only INT percentage.
        defInt(CAT_GAMERULES, "sp_gain_rate", "SP Gain Rate", 100, 0, 1000,
                "SP gain rate (% of default)");
        // Config-only INT percentage.
        defInt(CAT_GAMERULES, "xp_gain_rate", "XP Gain Rate", 100, 0, 1000,
                "Experience gain rate (% of default)");
        // Config-only BOOL.
        defBool(CAT_GAMERULES, "pvp_damage_scaling", "PvP Damage Scaling", true,
                "Scale damage in PvP");
        // A DOUBLE in the GameRules category. It has no mapping; if one were added,
        // applyToGameRules would truncate it through intValue.
        defDouble(CAT_GAMERULES, "pvp_damage_multiplier", "PvP Damage Multiplier", 1.0, 0.1, 5.0,
                "PvP damage multiplier");
        // Config-only BOOL.
        defBool(CAT_GAMERULES, "friendly_fire", "Friendly Fire", true,
                "Allow friendly fire damage");
        // Config-only BOOL.
        defBool(CAT_GAMERULES, "domain_clash", "Domain Clash", true,
                "Enable domain expansion clashes");
        // Config-only INT in ticks; 400 is 20 seconds, and the maximum of 24000 is 20 minutes.
        defInt(CAT_GAMERULES, "domain_max_duration", "Domain Max Duration (ticks)", 400, 20, 24000,
                "Maximum domain expansion duration");
        // Config-only DOUBLE, independent of Damage Multipliers.domain_global.
        defDouble(CAT_GAMERULES, "domain_dmg_multiplier", "Domain DMG Multiplier", 1.0, 0.1, 5.0,
                "Domain expansion damage multiplier");
        // Config-only BOOL.
        defBool(CAT_GAMERULES, "simple_domain_counter", "Simple Domain Counter", true,
                "Simple Domain counters domain expansion");
        // 600 ticks is 30 seconds.
        defInt(CAT_GAMERULES, "awakening_max_duration", "Awakening Max Duration", 600, 20, 24000,
                "Maximum awakening duration (ticks)");
        // Default 1.5, unlike Damage Multipliers.awakening_global, which defaults to 1.0.
        defDouble(CAT_GAMERULES, "awakening_dmg_multiplier", "Awakening DMG Multiplier", 1.5, 0.1, 5.0,
                "Damage multiplier during awakening");
        // Config-only BOOL.
        defBool(CAT_GAMERULES, "keep_inventory_on_death", "Keep Inventory on Death", false,
                "Keep JJKU items on death");
        // Config-only BOOL.
        defBool(CAT_GAMERULES, "keep_ct_on_death", "Keep CT on Death", true,
                "Keep CT on death");
        // Config-only BOOL.
        defBool(CAT_GAMERULES, "keep_clan_on_death", "Keep Clan on Death", true,
                "Keep clan on death");
        // Config-only BOOL.
        defBool(CAT_GAMERULES, "ce_regen_on_kill", "CE Regen on Kill", true,
                "Regenerate CE when killing enemies");
        // Config-only DOUBLE.
        defDouble(CAT_GAMERULES, "ce_regen_rate", "CE Regen Rate", 1.0, 0.1, 10.0,
                "CE regen rate multiplier");
        // Config-only INT.
        defInt(CAT_GAMERULES, "max_curse_level", "Max Curse Level", 100, 1, 1000,
                "Maximum curse level");
        // Mapped to the disable rule, so the stored true or false passes straight through with the
        // meaning "disabled".
        defBool(CAT_GAMERULES, "binding_vow", "Disable Binding Vows", false,
                "ON turns Binding Vows off. OFF (default): Binding Vows work.");
        // Config-only BOOL.
        defBool(CAT_GAMERULES, "heavenly_restriction", "Heavenly Restriction", true,
                "Enable Heavenly Restriction trait");
        // Config-only INT percentage.
        defInt(CAT_GAMERULES, "training_speed_multiplier", "Training Speed Multiplier", 100, 0, 1000,
                "Training speed multiplier (%)");
        // Config-only, separate from the mapped disable_rct toggle.
        defBool(CAT_GAMERULES, "reverse_cursed_technique", "Reverse Cursed Technique", true,
                "Enable RCT for all players");
        // Config-only BOOL.
        defBool(CAT_GAMERULES, "cursed_objects_drop", "Cursed Objects Drop", true,
                "Enable cursed object drops from mobs");
        // Config-only, separate from the mapped item_drop_rate.
        defInt(CAT_GAMERULES, "cursed_object_drop_rate", "Cursed Object Drop Rate", 100, 0, 1000,
                "Cursed object drop rate (%)");
        // Config-only BOOL.
        defBool(CAT_GAMERULES, "veil_enabled", "Veil Enabled", true,
                "Enable Curtain/Veil mechanic");
        // Config-only INT with a minimum of 10.
        defInt(CAT_GAMERULES, "veil_max_size", "Veil Max Size", 100, 10, 1000,
                "Maximum veil size (blocks)");
        // Config-only BOOL.
        defBool(CAT_GAMERULES, "cursed_energy_display", "CE Display", true,
                "Show CE bar HUD");
        // Last GameRules entry.
        defBool(CAT_GAMERULES, "grade_display", "Grade Display", true,
                "Show sorcerer grade");

        // ============================================================
        // TRAIT BONUSES (continued)
        // ============================================================
        defDouble(CAT_TRAITS, "vessel_one_speed", "Vessel One: Speed", 1.05, 0.5, 3.0,
                "Vessel One speed multiplier");
        // Appended to the Trait list after heavenly_restriction_speed because BY_CATEGORY keeps
        // registration order.
        defDouble(CAT_TRAITS, "vessel_one_ce_regen", "Vessel One: CE Regen", 1.1, 0.5, 3.0,
                "Vessel One CE regen multiplier");
        // Trait continuation, same 0.5 to 3.0 range.
        defDouble(CAT_TRAITS, "cursed_queen_damage", "Cursed Queen: Damage", 1.1, 0.5, 3.0,
                "Cursed Queen damage multiplier");
        // Trait continuation, same range.
        defDouble(CAT_TRAITS, "cursed_queen_health", "Cursed Queen: Health", 1.05, 0.5, 3.0,
                "Cursed Queen health multiplier");
        // Trait continuation, same range.
        defDouble(CAT_TRAITS, "sword_master_speed", "Sword Master: Speed", 1.05, 0.5, 3.0,
                "Sword Master speed multiplier");
        // Default 1.0, so it has no effect until changed.
        defDouble(CAT_TRAITS, "sword_master_ce_regen", "Sword Master: CE Regen", 1.0, 0.5, 3.0,
                "Sword Master CE regen multiplier");
        // Trait continuation, same range.
        defDouble(CAT_TRAITS, "heavenly_restriction_damage", "Heavenly Restriction: Damage", 1.3, 0.5, 3.0,
                "Heavenly Restriction damage multiplier");
        // Minimum 0.0 instead of 0.5, so a value of 0 is allowed.
        defDouble(CAT_TRAITS, "heavenly_restriction_ce", "Heavenly Restriction: CE", 0.0, 0.0, 3.0,
                "Heavenly Restriction CE amount (0 = none)");
        // The range goes up to 5.0, wider than the other trait entries.
        defDouble(CAT_TRAITS, "prodigy_xp_mult", "Prodigy: XP Multiplier", 1.5, 0.5, 5.0,
                "Prodigy XP gain multiplier");
        // Same widened range as the XP multiplier.
        defDouble(CAT_TRAITS, "prodigy_sp_mult", "Prodigy: SP Multiplier", 1.3, 0.5, 5.0,
                "Prodigy SP gain multiplier");

        // ============================================================
        // CLAN BONUSES (continued)
        // ============================================================
        defDouble(CAT_CLANS, "gojo_speed", "Gojo Clan: Speed", 1.05, 0.5, 3.0, "Gojo Clan speed multiplier");
        // Appended to the Clan list after the first four clan entries.
        defDouble(CAT_CLANS, "zenin_speed", "Zenin Clan: Speed", 1.1, 0.5, 3.0, "Zenin Clan speed multiplier");
        // Default 1.0, no effect until changed.
        defDouble(CAT_CLANS, "zenin_health", "Zenin Clan: Health", 1.0, 0.5, 3.0, "Zenin Clan health multiplier");
        // Clan continuation, same range.
        defDouble(CAT_CLANS, "kamo_ce_regen", "Kamo Clan: CE Regen", 1.05, 0.5, 3.0,
                "Kamo Clan CE regen multiplier");
        // Clan continuation, same range.
        defDouble(CAT_CLANS, "kamo_damage", "Kamo Clan: Damage", 1.05, 0.5, 3.0, "Kamo Clan damage multiplier");
        // Default 1.0.
        defDouble(CAT_CLANS, "inumaki_health", "Inumaki Clan: Health", 1.0, 0.5, 3.0,
                "Inumaki Clan health multiplier");
        // Default 1.0.
        defDouble(CAT_CLANS, "inumaki_speed", "Inumaki Clan: Speed", 1.0, 0.5, 3.0,
                "Inumaki Clan speed multiplier");
        // Clan continuation, same range.
        defDouble(CAT_CLANS, "fushiguro_damage", "Fushiguro Clan: Damage", 1.05, 0.5, 3.0,
                "Fushiguro Clan damage multiplier");
        // Clan continuation, same range.
        defDouble(CAT_CLANS, "fushiguro_ce_regen", "Fushiguro Clan: CE Regen", 1.05, 0.5, 3.0,
                "Fushiguro Clan CE regen multiplier");
        // Clan continuation, default 1.2.
        defDouble(CAT_CLANS, "okkotsu_ce", "Okkotsu Clan: CE Capacity", 1.2, 0.5, 3.0,
                "Okkotsu Clan CE capacity multiplier");
        // Clan continuation, default 1.1.
        defDouble(CAT_CLANS, "okkotsu_damage", "Okkotsu Clan: Damage", 1.1, 0.5, 3.0,
                "Okkotsu Clan damage multiplier");
        // Clan continuation, default 1.1.
        defDouble(CAT_CLANS, "tsukumo_health", "Tsukumo Clan: Health", 1.1, 0.5, 3.0,
                "Tsukumo Clan health multiplier");
        // Clan continuation, default 1.05.
        defDouble(CAT_CLANS, "tsukumo_damage", "Tsukumo Clan: Damage", 1.05, 0.5, 3.0,
                "Tsukumo Clan damage multiplier");
        // Clan continuation, default 1.05.
        defDouble(CAT_CLANS, "kashimo_speed", "Kashimo Clan: Speed", 1.05, 0.5, 3.0,
                "Kashimo Clan speed multiplier");
        // Clan continuation, default 1.1.
        defDouble(CAT_CLANS, "kashimo_damage", "Kashimo Clan: Damage", 1.1, 0.5, 3.0,
                "Kashimo Clan damage multiplier");
        // Clan continuation, default 1.1.
        defDouble(CAT_CLANS, "hakari_ce", "Hakari Clan: CE Capacity", 1.1, 0.5, 3.0,
                "Hakari Clan CE capacity multiplier");
        // Last clan bonus entry.
        defDouble(CAT_CLANS, "higuruma_ce_regen", "Higuruma Clan: CE Regen", 1.05, 0.5, 3.0,
                "Higuruma Clan CE regen multiplier");

        // ============================================================
        // GENERAL SETTINGS
        // ============================================================
        defInt(CAT_GENERAL, "extension_unlock_sp", "Extension Unlock SP Cost", 5000, 0, 100000,
                "SP required to unlock extensions");
        // BOOL setting defaulting to true.
        defBool(CAT_GENERAL, "extensions_in_ability_bar", "Extensions in Ability Bar", true,
                "Show extension moves in ability bar (not altar/radial)");
        // BOOL setting defaulting to true.
        defBool(CAT_GENERAL, "allow_extension_in_pvp", "Allow Extensions in PvP", true,
                "Allow extension techniques in PvP");

        // --- Rebirth ---
        defInt(CAT_GENERAL, "rebirth_max_level", "Rebirth Max Level", 5, 1, 100, "Maximum rebirth level");
        // Costs double each level: 500, 1000, 2000, 4000 and 8000. Only levels 1 to 5 have cost
        // keys, matching the rebirth_max_level default of 5.
        defInt(CAT_GENERAL, "rebirth_cost_1", "Rebirth Cost Level 1", 500, 0, 100000,
                "SP cost for rebirth level 1");
        // Twice the level 1 cost.
        defInt(CAT_GENERAL, "rebirth_cost_2", "Rebirth Cost Level 2", 1000, 0, 100000,
                "SP cost for rebirth level 2");
        // Twice the level 2 cost.
        defInt(CAT_GENERAL, "rebirth_cost_3", "Rebirth Cost Level 3", 2000, 0, 100000,
                "SP cost for rebirth level 3");
        // Twice the level 3 cost.
        defInt(CAT_GENERAL, "rebirth_cost_4", "Rebirth Cost Level 4", 4000, 0, 100000,
                "SP cost for rebirth level 4");
        // Last cost key; a higher rebirth_max_level has no matching cost entry here.
        defInt(CAT_GENERAL, "rebirth_cost_5", "Rebirth Cost Level 5", 8000, 0, 100000,
                "SP cost for rebirth level 5");
        // A per-level fraction; five levels at 0.05 add up to 0.25.
        defDouble(CAT_GENERAL, "rebirth_ce_regen_bonus", "Rebirth CE Regen Bonus/Level", 0.05, 0.0, 1.0,
                "CE regen bonus per rebirth level");
        // Five levels at 0.03 add up to 0.15.
        defDouble(CAT_GENERAL, "rebirth_dmg_bonus", "Rebirth Damage Bonus/Level", 0.03, 0.0, 1.0,
                "Damage bonus per rebirth level");
        // Five levels at 0.05 add up to 0.25.
        defDouble(CAT_GENERAL, "rebirth_hp_bonus", "Rebirth HP Bonus/Level", 0.05, 0.0, 1.0,
                "HP bonus per rebirth level");
        // Five levels at 0.02 add up to 0.10.
        defDouble(CAT_GENERAL, "rebirth_speed_bonus", "Rebirth Speed Bonus/Level", 0.02, 0.0, 1.0,
                "Speed bonus per rebirth level");

        // --- Training Spirit ---
        defDouble(CAT_GENERAL, "training_spirit_sp_multiplier", "Training Spirit: SP Multiplier", 1.0, 0.1, 10.0,
                "SP per point of damage dealt to Training Spirit (damage \u00d7 this)");
        // Default 3.0, range 0.5 to 10.0.
        defDouble(CAT_GENERAL, "training_spirit_damage_mult", "Training Spirit: Damage Mult", 3.0, 0.5, 10.0,
                "How much stronger the Training Spirit hits compared to normal (3.0 = 3x)");
        // Measured in seconds, not ticks like the extension durations: 300 is 5 minutes.
        defInt(CAT_GENERAL, "training_spirit_duration", "Training Spirit: Duration (sec)", 300, 30, 3600,
                "How long the Training Spirit stays before despawning (seconds)");

        // INT count, 1 to 100.
        defInt(CAT_GENERAL, "shop_item_count", "Shop Item Count", 13, 1, 100, "Number of items in the shop");
        // BOOL setting defaulting to true.
        defBool(CAT_GENERAL, "enable_daily_missions", "Enable Daily Missions", true,
                "Enable daily mission system");
        // BOOL setting defaulting to true.
        defBool(CAT_GENERAL, "enable_training_spirits", "Enable Training Spirits", true,
                "Enable training spirit spawning");
        // INT level, 1 to 10.
        defInt(CAT_GENERAL, "training_spirit_max_level", "Training Spirit Max Level", 4, 1, 10,
                "Maximum training spirit difficulty");

        // --- Fame leveling ---
        defBool(CAT_GENERAL, "fame_leveling_enabled", "Fame Leveling Enabled", true,
                "Enable fame-based player leveling (PlayerLevel = Fame / fame_per_level)");
        // With fame_per_level at 80, reaching level 50 takes 50 × 80 = 4000 fame, going by the
        // tooltip formula.
        defInt(CAT_GENERAL, "fame_leveling_max_level", "Fame Leveling: Max Level", 50, 1, 200,
                "Maximum player level reachable through fame");
        // By the tooltip formula, 400 fame gives level 400 / 80 = 5.
        defInt(CAT_GENERAL, "fame_per_level", "Fame Leveling: Fame per Level", 80, 1, 10000,
                "How much fame is needed per level (Level = Fame / this value)");
    }

    // ================================================================
    // AUTO-BUILD CACHE
    // ================================================================

    private static void buildCategoryCache() {
        // Clearing first lets this run more than once without duplicating entries.
        BY_CATEGORY.clear();
        // Goes through ENTRIES in registration order, so each category list comes out in that
        // order too.
        for (ConfigEntry entry : ENTRIES) {
            // computeIfAbsent creates a category's list when its first entry appears, which also
            // fixes the category's position in the LinkedHashMap.
            BY_CATEGORY.computeIfAbsent(entry.category, k -> new ArrayList<>()).add(entry);
        }
    }

    // ================================================================
    // GAMERULE SYNC (bidirectional: config ↔ world GameRules)
    // ================================================================

    /**
     * Apply all mapped gamerule values from this config to the overworld's GameRules.
     */
    public static void applyToGameRules() {
        // Without a running server there are no world rules to write.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Returns without logging.
        if (server == null)
            return;

        // Only the overworld's rules are written.
        ServerLevel overworld = server.m_129783_();
        // Returns without logging.
        if (overworld == null)
            return;

        // The shared rules object that every mapping below writes into.
        GameRules rules = overworld.m_46469_();
        // Counts only rules that were found and set, not every mapping.
        int applied = 0;

        // Visits the mappings in HashMap order; each one is independent of the others.
        for (Map.Entry<String, GameRules.Key<?>> mapping : GAMERULE_MAP.entrySet()) {
            String configKey = mapping.getKey();
            GameRules.Key<?> ruleKey = mapping.getValue();
            // Mapped keys that are not registered come back as null and are skipped.
            Object value = CONFIG.get(configKey);
            if (value == null)
                continue;

            // The outer try logs and skips any mapping that fails, so one bad rule does not stop
            // the others.
            try {
                // A Boolean value has to match a boolean rule. If the key is mapped to an integer
                // rule, this cast throws ClassCastException, which only the outer catch handles,
                // logging the mapping as failed.
                if (value instanceof Boolean boolVal) {
                    // The generic lookup result is cast at runtime; the key's declared type is not
                    // checked before this.
                    GameRules.BooleanValue rule = (GameRules.BooleanValue) rules.m_46170_(ruleKey);
                    // Guarded so a missing rule is skipped instead of throwing.
                    if (rule != null) {
                        rule.m_46246_(boolVal, server);
                        // Counted only after the rule has been set.
                        applied++;
                    }
                } else if (value instanceof Number numVal) {
                    // Try IntegerValue first, then BooleanValue if it's a boolean gamerule
                    try {
                        // Number values try the integer rule first. INT entries hold Integers, so
                        // intValue is exact; a Double such as 2.7 would become 2.
                        GameRules.IntegerValue intRule = (GameRules.IntegerValue) rules.m_46170_(ruleKey);
                        // A missing rule is skipped without being counted.
                        if (intRule != null) {
                            // The value goes in unchanged, with no check against the entry's
                            // registered min and max.
                            intRule.m_151489_(numVal.intValue(), server);
                            // Counted only after the rule has been set.
                            applied++;
                        }
                    } catch (ClassCastException e) {
                        // Boolean gamerule stored as int in config — convert
                        GameRules.BooleanValue boolRule = (GameRules.BooleanValue) rules.m_46170_(ruleKey);
                        // Reached only when the integer cast failed, meaning the rule is boolean.
                        if (boolRule != null) {
                            // Any nonzero integer counts as true: 0 gives false and 3 gives true,
                            // while a Double 0.4 truncates to 0 and gives false.
                            boolRule.m_46246_(numVal.intValue() != 0, server);
                            // Counted like the other branches.
                            applied++;
                        }
                    }
                }
            } catch (Exception e) {
                // Only the exception message is logged, without a stack trace.
                JujutsucraftaddonMod.LOGGER.warn("[JJKUR] Failed to apply gamerule '{}': {}", configKey, e.getMessage());
            }
        }

        // The count excludes skipped and failed mappings.
        JujutsucraftaddonMod.LOGGER.info("[JJKUR] Applied {} gamerule(s) to world GameRules", applied);
    }

    /**
     * Read all mapped gamerule values from the overworld's GameRules and write them
     * into this config.
     */
    public static void syncFromGameRules() {
        // Without a running server there are no world rules to read.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Returns without logging.
        if (server == null)
            return;

        // Reads only the overworld's rules.
        ServerLevel overworld = server.m_129783_();
        // Returns without logging.
        if (overworld == null)
            return;

        // The same rules object applyToGameRules writes into.
        GameRules rules = overworld.m_46469_();
        // Counts config values that were overwritten.
        int synced = 0;

        // Visits the mappings in HashMap order.
        for (Map.Entry<String, GameRules.Key<?>> mapping : GAMERULE_MAP.entrySet()) {
            String configKey = mapping.getKey();
            GameRules.Key<?> ruleKey = mapping.getValue();

            // Unregistered keys are skipped, so syncing cannot add new keys to CONFIG.
            if (!CONFIG.containsKey(configKey))
                continue;

            // Per-mapping try, so one failure is logged and the loop continues.
            try {
                // The runtime type of the current value decides which kind of rule is read; after
                // load() INT entries hold Integers and BOOL entries hold Booleans.
                Object current = CONFIG.get(configKey);
                // A value that is neither Boolean nor Number, for example a String from a
                // hand-edited file, is left as it is.
                if (current instanceof Boolean) {
                    // If the rule is an integer rule, this cast throws and the outer catch logs
                    // the mapping.
                    GameRules.BooleanValue rule = (GameRules.BooleanValue) rules.m_46170_(ruleKey);
                    if (rule != null) {
                        // Overwrites the config value in memory only; it reaches the file only
                        // when save() runs.
                        CONFIG.put(configKey, rule.m_46223_());
                        // Counted after the write.
                        synced++;
                    }
                } else if (current instanceof Number) {
                    // Try IntegerValue first, then BooleanValue (some gamerules store booleans as
                    // ints)
                    try {
                        // INT entries expect an integer rule.
                        GameRules.IntegerValue intRule = (GameRules.IntegerValue) rules.m_46170_(ruleKey);
                        if (intRule != null) {
                            // Stored as a boxed Integer, so INT entries keep their type.
                            CONFIG.put(configKey, intRule.m_46288_());
                            // Counted after the write.
                            synced++;
                        }
                    } catch (ClassCastException e) {
                        // Boolean gamerule stored as int in config — use BooleanValue
                        GameRules.BooleanValue boolRule = (GameRules.BooleanValue) rules.m_46170_(ruleKey);
                        // Reached only when the integer cast failed.
                        if (boolRule != null) {
                            // A numeric config value is replaced by a Boolean here, so from then
                            // on getBool reads it and getInt and getDouble return 0 for it.
                            CONFIG.put(configKey, boolRule.m_46223_());
                            // Counted like the integer branch.
                            synced++;
                        }
                    }
                }
            } catch (Exception e) {
                // Only the message is logged, without a stack trace.
                JujutsucraftaddonMod.LOGGER.warn("[JJKUR] Failed to sync gamerule '{}' from world: {}", configKey,
                        e.getMessage());
            }
        }

        // The count excludes skipped and failed mappings.
        JujutsucraftaddonMod.LOGGER.info("[JJKUR] Synced {} gamerule(s) from world GameRules into config", synced);
    }

    // ================================================================
    // RATE-CATEGORY HELPERS (CT/Clan) — auto-normalize to 100%
    // ================================================================

    /** Sum of all positive rates in a rate category (CT/Clan). */
    public static double sumRateCategory(String category) {
        // Any other category gives 0, which looks the same as an all-zero rate category.
        if (!CAT_CT_RATES.equals(category) && !CAT_CLAN_RATES.equals(category))
            return 0;
        // Starts at zero, so a category with only disabled entries sums to 0.
        double sum = 0;
        // Goes through the cached list, so the result reflects every registered entry of the
        // category.
        for (ConfigEntry e : getEntriesForCategory(category)) {
            // Read from CONFIG; edits held elsewhere are ignored here.
            double v = getDouble(e.key);
            // Zero and negative weights are skipped, matching computeActualPercent.
            if (v > 0)
                sum += v;
        }
        // With registered defaults this gives 102 for CT Roll Rates and 104.8 for Clan Rates.
        return sum;
    }

    /** Same as sumRateCategory but reads from the edited-values map first. */
    public static double sumRateCategoryFromMap(String category, Map<String, Object> edited) {
        // Non-rate categories give 0.
        if (!CAT_CT_RATES.equals(category) && !CAT_CLAN_RATES.equals(category))
            return 0;
        // Same accumulation as sumRateCategory.
        double sum = 0;
        // Same cached list as the stored-value version.
        for (ConfigEntry e : getEntriesForCategory(category)) {
            // Uses get, so a missing key and a non-numeric value both fall back to CONFIG. A null
            // map throws here.
            Object ov = edited.get(e.key);
            // Pending Integers and Doubles are both accepted.
            double v = (ov instanceof Number n) ? n.doubleValue() : getDouble(e.key);
            // Only positive weights count.
            if (v > 0)
                sum += v;
        }
        // This sum feeds normalizeRateCategoryIntoMap, so the normalisation works from the same
        // numbers the editor shows.
        return sum;
    }

    /**
     * Auto-normalize a CT/Clan rate category so positive entries sum to 100%.
     * Preserves the proportions between entries — scales them so the total
     * becomes 100 (rounded to 2 decimals, clamped to each entry's range).
     * Zero/negative entries are left unchanged.
     *
     * Returns number of entries adjusted, or 0 if the sum is 0.
     */
    public static int normalizeRateCategoryIntoMap(String category, Map<String, Object> edited) {
        // Other categories give 0 and leave the map unchanged.
        if (!CAT_CT_RATES.equals(category) && !CAT_CLAN_RATES.equals(category))
            return 0;
        // Pending values override stored ones, entry by entry.
        double sum = sumRateCategoryFromMap(category, edited);
        // An all-zero category cannot be scaled, so nothing changes.
        if (sum <= 0)
            return 0;
        // For the default clan weights, scale = 100 / 104.8 ≈ 0.9542.
        double scale = 100.0 / sum;
        // Counts only the entries actually rewritten.
        int changed = 0;
        // Goes through the whole category, including entries that have no pending edit yet.
        for (ConfigEntry e : getEntriesForCategory(category)) {
            // The same pending-or-stored choice as sumRateCategoryFromMap, so sum and values
            // agree.
            Object ov = edited.get(e.key);
            // Pending Integers and Doubles are accepted; anything else falls back to CONFIG.
            double cur = (ov instanceof Number n) ? n.doubleValue() : getDouble(e.key);
            // Disabled entries stay at zero and are not written to the map.
            if (cur <= 0)
                continue;
            // Rounded to two decimals: zenin 8 × 0.9542 = 7.634 becomes 7.63, sukuna 0.5 becomes
            // 0.48. Rounding can leave the total slightly off 100; the default clan weights come
            // to 99.97.
            double next = Math.round(cur * scale * 100.0) / 100.0;
            // Changes under 0.001 are not written or counted, so a category that already sums to
            // 100 in two-decimal values returns 0.
            if (Math.abs(next - cur) > 0.001) {
                // Writes only into the caller's map; CONFIG stays unchanged until the caller
                // applies the map, for example through setAll.
                edited.put(e.key, Mth.m_14008_(next, e.min, e.max));
                // Counted after the write.
                changed++;
            }
        }
        // The count, not the new total, is returned.
        return changed;
    }

    /**
     * Reset a CT/Clan rate category back to the *registered* default values from
     * {@link #registerAllDefaults()}, ignoring the current config values.
     */
    public static int resetRateCategoryToDefaults(String category, Map<String, Object> edited) {
        // Other categories give 0 and leave the map unchanged.
        if (!CAT_CT_RATES.equals(category) && !CAT_CLAN_RATES.equals(category))
            return 0;
        // Counts every entry written.
        int n = 0;
        // Goes through the cached list in registration order.
        for (ConfigEntry e : getEntriesForCategory(category)) {
            // Writes each registered default, even for entries a user had set to 0, so disabled
            // entries become active again.
            edited.put(e.key, e.defaultValue);
            // Every entry counts, changed or not.
            n++;
        }
        // With the registered categories this is 47 for CT Roll Rates and 23 for Clan Rates.
        return n;
    }

    /**
     * Equalize all CT/Clan rates so they share 100% evenly.
     * Divides 100 equally across every entry in the category (zeros included).
     */
    public static int equalizeRateCategoryIntoMap(String category, Map<String, Object> edited) {
        // Other categories give 0 and leave the map unchanged.
        if (!CAT_CT_RATES.equals(category) && !CAT_CLAN_RATES.equals(category))
            return 0;
        // The cached list, including disabled entries.
        List<ConfigEntry> list = getEntriesForCategory(category);
        // Guards the division below against an empty category.
        if (list.isEmpty())
            return 0;
        // Rounded to two decimals: 47 CT entries get 2.13 each (total 100.11) and 23 clan entries
        // get 4.35 each (total 100.05).
        double each = Math.round((100.0 / list.size()) * 100.0) / 100.0;
        // Writes every entry, so entries disabled with 0 become active again.
        for (ConfigEntry e : list) {
            // Writes only into the caller's map; CONFIG is not touched here.
            edited.put(e.key, Mth.m_14008_(each, e.min, e.max));
        }
        // Returns the category size even when some values were already equal.
        return list.size();
    }

    /**
     * The type tag matters when loading: only INT triggers conversion, into a truncated Integer.
     */
    public enum ConfigType {
        /**
         * Stored as a boxed Double.
         */
        DOUBLE,
        /**
         * Stored as a boxed Integer; load() truncates JSON numbers into this type.
         */
        INT,
        /**
         * Stored as a Boolean with a fixed 0 to 1 range.
         */
        BOOL
    }

    /**
     * Immutable metadata for one setting; the current value lives in CONFIG under the same key,
     * never in this object.
     */
    public static class ConfigEntry {
        /**
         * The full "Category.name" key, the same string used in CONFIG and in the JSON file.
         */
        public final String key;
        /**
         * Display text only; lookups never use it.
         */
        public final String displayName;
        /**
         * Copied from def's category argument, so it always equals the prefix of the key.
         */
        public final String category;
        /**
         * Read by load() to decide whether to truncate JSON numbers.
         */
        public final ConfigType type;
        /**
         * The boxed registered default; resetRateCategoryToDefaults copies this object into the
         * editor map.
         */
        public final Object defaultValue;
        /**
         * Stored as a double for every type. load(), set and setAll never check it; only the
         * normalize and equalize helpers pass it on to Mth together with the new value.
         */
        public final double min;
        /**
         * Upper bound kept in the same form as min.
         */
        public final double max;
        /**
         * Text shown with the setting; lookups never use it.
         */
        public final String tooltip;

        /**
         * Only assigns fields, with no validation, so the bounds and default come in exactly as
         * def passes them.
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
