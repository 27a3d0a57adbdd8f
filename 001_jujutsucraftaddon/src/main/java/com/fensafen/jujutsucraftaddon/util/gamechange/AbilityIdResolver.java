/*
 * Maps combat events to ability keys that are checked against AbilityRegistry. The cast path turns
 * a numeric skill code into a key through the skill table. The damage path tries a chain of
 * sources in a fixed order: an explicit registered key, the summon class of the attacker, the
 * summon class of the direct hitter, a key stamped in the attacker's persistent data, and finally
 * the attacker's current skill. The spawn path reuses that last step. Static initializers run in
 * source order, so the tables are filled before the validation block reads them. The filter sets
 * decide which found keys are turned into null.
 */
package com.fensafen.jujutsucraftaddon.util.gamechange;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.jujutsucraft.entity.DivineDogTotalityEntity;
import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.entity.GreatSerpentEntity;
import net.mcreator.jujutsucraft.entity.MaxElephantEntity;
import net.mcreator.jujutsucraft.entity.MergedBeastAgitoEntity;
import net.mcreator.jujutsucraft.entity.NueEntity;
import net.mcreator.jujutsucraft.entity.PiercingOxEntity;
import net.mcreator.jujutsucraft.entity.RabbitEscapeEntity;
import net.mcreator.jujutsucraft.entity.RoundDeerEntity;
import net.mcreator.jujutsucraft.entity.TigerFuneralEntity;
import net.mcreator.jujutsucraft.entity.ToadEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Ordnet CT-Angriffen eine {@code abilityId} aus {@link AbilityRegistry} zu.
 *
 * <p>Der <b>Cast-Skill-Zweig</b> ({@link #forCast(long)}) bildet den CT-Skillcode über
 * {@link #BY_SKILL} auf den Schlüssel ab.</p>
 *
 * <p>Der <b>Schaden-Zweig</b> ({@link #forDamage(Entity, Entity, String)}) prüft der Reihe nach
 * einen explizit übergebenen Schlüssel, die Klasse des Angreifers bzw. der direkten Entity
 * ({@link #BY_ENTITY}), den in den Persistent-Daten gestempelten Schlüssel
 * ({@link #CARRIER_ABILITY_KEY}) und zuletzt den Cast-Skill des Angreifers.</p>
 */
public final class AbilityIdResolver {

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private AbilityIdResolver() {
    }

    /** CT-Skillcode → {@link AbilityRegistry}-Schlüssel (Cast-Skill-Zweig). */
    private static final Map<Integer, String> BY_SKILL = new HashMap<>();
    static {
        // === Sukuna ===
        BY_SKILL.put(105, "sukuna_dismantle");
        BY_SKILL.put(106, "sukuna_cleave");
        BY_SKILL.put(107, "sukuna_open");
        BY_SKILL.put(111, "sukuna_combo1");
        BY_SKILL.put(112, "sukuna_combo2");
        BY_SKILL.put(113, "sukuna_combo3");
        // === Gojo ===
        BY_SKILL.put(204, "gojo_kick");
        BY_SKILL.put(205, "gojo_infinity");
        BY_SKILL.put(206, "gojo_blue");
        BY_SKILL.put(207, "gojo_red");
        BY_SKILL.put(208, "gojo_blue_punch");
        BY_SKILL.put(215, "gojo_hollow_purple");
        // === Megumi ===
        BY_SKILL.put(607, "megumi_divine_dog");
        BY_SKILL.put(608, "megumi_nue");
        BY_SKILL.put(609, "megumi_great_serpent");
        BY_SKILL.put(610, "megumi_toad");
        BY_SKILL.put(611, "megumi_max_elephant");
        BY_SKILL.put(612, "megumi_rabbit_escape");
        BY_SKILL.put(613, "megumi_round_deer");
        BY_SKILL.put(614, "megumi_piercing_ox");
        BY_SKILL.put(615, "megumi_tiger_funeral");
        BY_SKILL.put(617, "megumi_merged_beast_agito");
        BY_SKILL.put(618, "megumi_mahoraga");
        BY_SKILL.put(604, "megumi_return_shadow");
        // === CS ===
        BY_SKILL.put(150, "cs_zonba");
        BY_SKILL.put(151, "cs_skeleton1");
        BY_SKILL.put(152, "cs_skull");
        BY_SKILL.put(153, "cs_scissors");
        BY_SKILL.put(154, "cs_energy_wave_2");
        BY_SKILL.put(155, "cs_tamamonomae_1");
        BY_SKILL.put(156, "cs_tamamonomae_2");
        BY_SKILL.put(157, "cs_fox_fire");
        BY_SKILL.put(158, "cs_piercing_ox_attack");
        BY_SKILL.put(159, "cs_mucus");
        // === Inumaki ===
        BY_SKILL.put(304, "inumaki_avoidance");
        BY_SKILL.put(305, "inumaki_explode");
        BY_SKILL.put(306, "inumaki_get_crushed");
        BY_SKILL.put(307, "inumaki_crumble");
        BY_SKILL.put(308, "inumaki_dont_move");
        BY_SKILL.put(309, "inumaki_blast_away");
        // === Jogo ===
        BY_SKILL.put(405, "jogo_flame");
        BY_SKILL.put(406, "jogo_flame_2");
        BY_SKILL.put(407, "jogo_ember_insects");
        BY_SKILL.put(408, "jogo_flame_3");
        BY_SKILL.put(409, "jogo_flame_4");
        BY_SKILL.put(410, "jogo_chojuro_stone_hand");
        BY_SKILL.put(415, "jogo_ultimate");
        // === Yuta ===
        BY_SKILL.put(503, "yuta_attack_speed");
        BY_SKILL.put(504, "yuta_strong_attack");
        BY_SKILL.put(505, "yuta_imitation");
        BY_SKILL.put(506, "yuta_dhruv3_copy");
        BY_SKILL.put(507, "yuta_thin_ice_breaker");
        BY_SKILL.put(510, "yuta_rika");
        BY_SKILL.put(515, "yuta_pure_love");
        // === Kashimo ===
        BY_SKILL.put(703, "kashimo_kick");
        BY_SKILL.put(704, "kashimo_speed_jump");
        BY_SKILL.put(705, "kashimo_lightning_strike");
        // Several codes can share one key, as 703 and 706 both do here; every such code resolves
        // to the same ability.
        BY_SKILL.put(706, "kashimo_kick");
        BY_SKILL.put(707, "kashimo_speed_jump");
        BY_SKILL.put(710, "kashimo_volume_up");
        BY_SKILL.put(715, "kashimo_thunder");
        BY_SKILL.put(716, "kashimo_ah");
        BY_SKILL.put(717, "kashimo_energy_wave");
        BY_SKILL.put(730, "kashimo_otake_thunder");
        BY_SKILL.put(731, "kashimo_otake_flame");
        // === Dagon ===
        BY_SKILL.put(806, "dagon_fish_1");
        BY_SKILL.put(807, "dagon_fish_2");
        BY_SKILL.put(809, "dagon_death_swarm");
        BY_SKILL.put(810, "dagon_summon_bathynomus");
        // === Tsukumo ===
        BY_SKILL.put(904, "tsukumo_attack_overhead");
        BY_SKILL.put(905, "tsukumo_garuda_ball");
        BY_SKILL.put(906, "tsukumo_garuda_summon");
        BY_SKILL.put(910, "tsukumo_star_rage");
        BY_SKILL.put(915, "tsukumo_star_rage_overload");
        BY_SKILL.put(920, "tsukumo_domain");
        // === Choso ===
        BY_SKILL.put(1006, "choso_blood_edge");
        BY_SKILL.put(1007, "choso_piercing_blood");
        BY_SKILL.put(1008, "choso_supernova");
        BY_SKILL.put(1009, "choso_flowing_red");
        BY_SKILL.put(1016, "choso_blood_water_skill");
        BY_SKILL.put(1018, "choso_wing_king");
        BY_SKILL.put(1019, "choso_kechizu_poison");
        // === Ishigori ===
        BY_SKILL.put(1205, "ishigori_granite_blast_1");
        BY_SKILL.put(1206, "ishigori_granite_blast_2");
        BY_SKILL.put(1220, "ishigori_domain");
        // === Nanami ===
        BY_SKILL.put(1305, "nanami_weapon_air_swing");
        BY_SKILL.put(1306, "nanami_jump_attack");
        BY_SKILL.put(1307, "nanami_4_consecutive");
        BY_SKILL.put(1310, "nanami_garagara");
        // === Hanami ===
        BY_SKILL.put(1405, "hanami_cursed_plant");
        BY_SKILL.put(1406, "hanami_wooden_ball");
        BY_SKILL.put(1410, "hanami_spear_3");
        BY_SKILL.put(1415, "hanami_flower_offering");
        BY_SKILL.put(1420, "hanami_ceremonial_sea");
        // === Mahito ===
        BY_SKILL.put(1503, "mahito_attack_speed");
        BY_SKILL.put(1504, "mahito_attack_overhead");
        // This key is also in the self-scaled set, so the damage and spawn paths turn code 1505
        // into null, while forCast(1505) still returns it.
        BY_SKILL.put(1505, "mahito_idle_transfig");
        BY_SKILL.put(1506, "mahito_hand3");
        BY_SKILL.put(1507, "mahito_gun");
        BY_SKILL.put(1508, "mahito_body_repel_single");
        BY_SKILL.put(1509, "mahito_body_repel_aoe");
        BY_SKILL.put(1510, "mahito_polymorphic");
        BY_SKILL.put(1515, "mahito_instant_distorted");
        BY_SKILL.put(1516, "mahito_strong_attack");
        BY_SKILL.put(1520, "mahito_self_embodiment");
        // === Mahoraga ===
        BY_SKILL.put(1604, "mahoraga_jump_attack");
        BY_SKILL.put(1605, "mahoraga_speed_attack");
        BY_SKILL.put(1606, "mahoraga_overhead_attack");
        BY_SKILL.put(1607, "mahoraga_explode");
        BY_SKILL.put(1608, "mahoraga_stone_throwing");
        BY_SKILL.put(1609, "mahoraga_swimming");
        BY_SKILL.put(1615, "mahoraga_overhead_super");
        BY_SKILL.put(1619, "mahoraga_cut_the_world");
        BY_SKILL.put(1620, "mahoraga_other_domain");
        // === Hakari ===
        BY_SKILL.put(1706, "hakari_takaba_kick");
        // === Geto ===
        BY_SKILL.put(1810, "geto_cancel_technique");
        BY_SKILL.put(1815, "geto_uzumaki");
        BY_SKILL.put(1816, "geto_uzumaki_mini");
        BY_SKILL.put(1817, "geto_happy_set");
        // Codes 1817, 1818 and 1819 all resolve to the same key.
        BY_SKILL.put(1818, "geto_happy_set");
        BY_SKILL.put(1819, "geto_happy_set");
        // === Naoya ===
        BY_SKILL.put(1905, "naoya_projection_sorcery");
        BY_SKILL.put(1907, "naoya_speed_is_power");
        BY_SKILL.put(1910, "naoya_explode_air");
        BY_SKILL.put(1915, "naoya_attack_projection");
        BY_SKILL.put(1916, "naoya_tackle_flying");
        BY_SKILL.put(1930, "naoya_high_speed_move");
        BY_SKILL.put(1940, "naoya_frame_dash");
        // === Todo ===
        BY_SKILL.put(2003, "todo_overhead");
        BY_SKILL.put(2004, "todo_jump");
        BY_SKILL.put(2005, "todo_boogie_woogie");
        BY_SKILL.put(2006, "todo_lariat");
        BY_SKILL.put(2007, "todo_combo_4");
        BY_SKILL.put(2015, "todo_black_flash");
        // === Yuji ===
        BY_SKILL.put(2105, "yuji_divergent_fist");
        BY_SKILL.put(2106, "yuji_combo_4hit");
        BY_SKILL.put(2108, "yuji_cleave_imbued");
        BY_SKILL.put(2113, "yuji_piercing_blood");
        BY_SKILL.put(2114, "yuji_supernova");
        BY_SKILL.put(2118, "yuji_deep_concentration");
        BY_SKILL.put(2119, "yuji_transform_sukuna");
        // === Uraume ===
        BY_SKILL.put(2405, "uraume_ice_spear");
        BY_SKILL.put(2406, "uraume_skill_1");
        BY_SKILL.put(2408, "uraume_frost_calm");
        BY_SKILL.put(2409, "uraume_icefall");
        // === Smallpox ===
        BY_SKILL.put(2505, "smallpox_stone");
        BY_SKILL.put(2506, "smallpox_breath");
        BY_SKILL.put(2530, "smallpox_soul_explosion");
        // === Higuruma ===
        BY_SKILL.put(2706, "higuruma_gavel_jump");
        BY_SKILL.put(2708, "higuruma_gavel_long_continue");
        BY_SKILL.put(2709, "higuruma_gavel_long_continue");
        BY_SKILL.put(2710, "higuruma_gavel_big_strong");
        BY_SKILL.put(2711, "higuruma_gavel_big_overhead");
        BY_SKILL.put(2719, "higuruma_judgement");
        // === Angel ===
        BY_SKILL.put(2815, "angel_jacobs_ladder");
        // === Hakari (2904-2907) ===
        BY_SKILL.put(2904, "hakari_takaba_kick");
        BY_SKILL.put(2906, "hakari_doors");
        BY_SKILL.put(2907, "hakari_consecutive_effects");
        // === Miguel ===
        BY_SKILL.put(3007, "miguel_kick");
        BY_SKILL.put(3008, "miguel_flying_kick");
        // === Wood Spirit ===
        BY_SKILL.put(94803, "wood_speed_attack");
        BY_SKILL.put(94805, "wood_shooting");
        BY_SKILL.put(94806, "wood_shooting_barrage");
        BY_SKILL.put(94807, "wood_slam");
        BY_SKILL.put(94808, "wood_follow");
        // In CAST_ONLY, so forCast(94820) returns this key but an attacker's skill of 94820
        // resolves to null in the damage path.
        BY_SKILL.put(94820, "wood_domain");
        // === Uro ===
        BY_SKILL.put(3810, "uro_thin_ice_breaker");
        // === Yorozu ===
        BY_SKILL.put(3905, "yorozu_overhead");
        BY_SKILL.put(3906, "yorozu_speed");
        BY_SKILL.put(3907, "yorozu_jump");
        BY_SKILL.put(3908, "yorozu_liquid_arrow");
        BY_SKILL.put(3909, "yorozu_needle");
        BY_SKILL.put(3912, "yorozu_liquid_metal");
        BY_SKILL.put(3914, "yorozu_insect_armor");
        BY_SKILL.put(3915, "yorozu_true_sphere");
        BY_SKILL.put(3920, "yorozu_threefold");
        // === Combat (4203-4206) ===
        BY_SKILL.put(4203, "combat_jump_strike");
        BY_SKILL.put(4204, "combat_tackle");
        BY_SKILL.put(4205, "combat_overhead");
        BY_SKILL.put(4206, "combat_speed_strike");
        // === Rozetsu ===
        BY_SKILL.put(4305, "rozetsu_shikigami_1");
        BY_SKILL.put(4306, "rozetsu_shikigami_2");
        BY_SKILL.put(4307, "rozetsu_shikigami_3");
        BY_SKILL.put(4330, "rozetsu_hanako_hand");
        BY_SKILL.put(4331, "rozetsu_hanako_hand2");
        // === Reggie ===
        BY_SKILL.put(4405, "reggie_kitchen_knife");
        BY_SKILL.put(4410, "reggie_car");
        BY_SKILL.put(4411, "reggie_truck");
        BY_SKILL.put(4415, "reggie_house");
        BY_SKILL.put(4430, "reggie_bayer_knife");
        // === Hazenoki ===
        BY_SKILL.put(4505, "hazenoki_eye_5");
        BY_SKILL.put(4510, "hazenoki_eye_10");
        // === Ranta ===
        BY_SKILL.put(4610, "ranta_eye");
        // === Dabura ===
        BY_SKILL.put(4805, "dabura_bullet");
        BY_SKILL.put(4806, "dabura_laser");
        BY_SKILL.put(4807, "dabura_cage");
        BY_SKILL.put(4808, "dabura_tower");
        BY_SKILL.put(4809, "dabura_darkness");
        BY_SKILL.put(4811, "dabura_combo1");
        BY_SKILL.put(4812, "dabura_combo2");
        BY_SKILL.put(4815, "dabura_kick");
        BY_SKILL.put(4820, "dabura_domain");
    }

    /**
     * Schlüssel, die nur im Cast-Skill-Zweig gelten; über den Skill des Angreifers im
     * Schaden-Zweig werden sie nicht zugeordnet.
     */
    private static final Set<String> CAST_ONLY = Set.of(
            "wood_domain",
            "tsukumo_domain",
            "ishigori_domain",
            "hanami_ceremonial_sea",
            "mahito_self_embodiment",
            "mahoraga_other_domain",
            "yorozu_threefold",
            "dabura_domain");

    /** Beschwörungs-Klasse → {@link AbilityRegistry}-Schlüssel; die erste passende Klasse gewinnt. */
    private static final Map<Class<?>, String> BY_ENTITY = new LinkedHashMap<>();
    static {
        // Insertion order is the match order in forDamage, because the first class whose
        // isInstance accepts the entity wins. Each key here equals the BY_SKILL value for that
        // shikigami, so a summon's hit and the matching cast map to the same ability.
        BY_ENTITY.put(DivineDogTotalityEntity.class, "megumi_divine_dog");
        BY_ENTITY.put(NueEntity.class, "megumi_nue");
        BY_ENTITY.put(GreatSerpentEntity.class, "megumi_great_serpent");
        BY_ENTITY.put(ToadEntity.class, "megumi_toad");
        BY_ENTITY.put(MaxElephantEntity.class, "megumi_max_elephant");
        BY_ENTITY.put(RabbitEscapeEntity.class, "megumi_rabbit_escape");
        BY_ENTITY.put(RoundDeerEntity.class, "megumi_round_deer");
        BY_ENTITY.put(PiercingOxEntity.class, "megumi_piercing_ox");
        BY_ENTITY.put(TigerFuneralEntity.class, "megumi_tiger_funeral");
        BY_ENTITY.put(MergedBeastAgitoEntity.class, "megumi_merged_beast_agito");
        BY_ENTITY.put(EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity.class, "megumi_mahoraga");
    }

    /** Selbst skalierte Schlüssel: im Schaden-Zweig liefert {@link #usable(String)} für sie {@code null}. */
    private static final Set<String> GC_SELF_SCALED = Set.of(
            "sukuna_cleave_rush", "sukuna_close_dismantle", "sukuna_dismantle_net", "yuji_black_flash", "yuji_soul_strike",
            "megumi_bull_stampede", "megumi_divine_rush", "megumi_nue_lightning",
            "megumi_orochi_dominion", "megumi_shadow_attack", "megumi_shadow_barrage", "megumi_shadow_stalk",
            "mahito_idle_transfig", "mahito_clone_gun",
            "toji_domain_breaker", "toji_split_soul",
            "naoya_projection_sorcery",
            "ranta_eye");

    /** Selbst skalierte Schlüssel, die auch {@link #forCast(long)} nicht zuordnet. */
    private static final Set<String> GC_SELF_SCALED_CAST = Set.of();

    /** Persistent-Daten-Schlüssel, unter dem ein Träger seinen Ability-Schlüssel mitführt. */
    public static final String CARRIER_ABILITY_KEY = "jjkur_gc_carrier_ability";

    /* Prüft beim Laden, dass jeder Schlüssel in AbilityRegistry existiert und jeder
     * CAST_ONLY-Schlüssel in BY_SKILL vorkommt; Abweichungen werden geloggt. */
    static {
        // This block must stay below every table it reads, because an earlier position would run
        // before those maps and sets were filled. It only logs problems: unknown keys stay in the
        // tables and simply resolve to ids that AbilityRegistry does not know.
        List<String> bad = new ArrayList<>();
        // A repeated value is checked once per occurrence, so an unknown key used by two codes
        // appears twice in the report.
        for (String id : BY_SKILL.values()) if (AbilityRegistry.find(id) == null) bad.add(id);
        for (String id : BY_ENTITY.values()) if (AbilityRegistry.find(id) == null) bad.add(id);
        for (String id : GC_SELF_SCALED) if (AbilityRegistry.find(id) == null) bad.add(id);
        for (String id : GC_SELF_SCALED_CAST) if (AbilityRegistry.find(id) == null) bad.add(id);
        for (String id : CAST_ONLY) if (AbilityRegistry.find(id) == null) bad.add(id);
        // A cast-only key missing from BY_SKILL could never be produced by any path, so it is
        // reported with a marker explaining why.
        for (String id : CAST_ONLY)
            if (!BY_SKILL.containsValue(id))
                bad.add(id + " (nicht in BY_SKILL)");
        // An empty list means every key passed and nothing is logged.
        if (!bad.isEmpty()) {
            JujutsucraftaddonMod.LOGGER.error(
                    "AbilityIdResolver: unbekannte abilityId(s) {} — der zugehoerige /jjkugamechange-Regler bleibt wirkungslos", bad);
        }
    }

    /** Cast-Skill-Zweig: CT-Skillcode → Schlüssel, oder {@code null}. */
    public static String forCast(long skill) {
        // Zero stands for no active skill and short-circuits before the map lookup.
        if (skill == 0) return null;
        // The narrowing cast keeps only the low 32 bits of the long, so a code outside the int
        // range is looked up by its wrapped value.
        String id = BY_SKILL.get((int) skill);
        // GC_SELF_SCALED_CAST is empty, so any key found is returned. Unlike the damage path,
        // neither GC_SELF_SCALED nor CAST_ONLY is applied here.
        return id != null && !GC_SELF_SCALED_CAST.contains(id) ? id : null;
    }

    /**
     * Schaden-Zweig: Schlüssel oder {@code null}.
     *
     * @param attacker     angreifende Entity
     * @param directEntity direkt treffende Entity (z. B. Geschoss) oder {@code null}
     * @param explicitId   explizit übergebener Ability-Schlüssel oder {@code null}
     */
    public static String forDamage(Entity attacker, Entity directEntity, String explicitId) {
        // Each step that finds a candidate returns immediately, even when usable turns that
        // candidate into null. For example, a registered explicit key that is self-scaled yields
        // null without trying the entity classes or the skill. An explicit id that is not
        // registered is ignored, and resolution falls through. The direct entity is skipped when
        // it is the attacker itself, since step 2 has already checked that object.
        if (attacker == null) return null;
        // 1. Expliziter Schlüssel, sofern registriert
        if (explicitId != null && !explicitId.isEmpty()
                && AbilityRegistry.find(explicitId) != null) return usable(explicitId);
        // 2. Klasse des Angreifers
        for (Map.Entry<Class<?>, String> e : BY_ENTITY.entrySet())
            if (e.getKey().isInstance(attacker)) return usable(e.getValue());
        // 3. Klasse der direkt treffenden Entity
        if (directEntity != null && directEntity != attacker)
            for (Map.Entry<Class<?>, String> e : BY_ENTITY.entrySet())
                if (e.getKey().isInstance(directEntity)) return usable(e.getValue());
        // 4. Am Angreifer gestempelter Schlüssel
        String carried = attacker.getPersistentData().m_128461_(CARRIER_ABILITY_KEY);
        // An empty value means nothing was stamped under CARRIER_ABILITY_KEY. A stamped key is not
        // checked against AbilityRegistry here, only against the self-scaled set.
        if (!carried.isEmpty()) return usable(carried);
        // 5. Cast-Skill des Angreifers
        if (attacker instanceof LivingEntity living) return fromSkill(living);
        // A non-living attacker with no earlier match has no skill to read.
        return null;
    }

    /** Spawn-Zweig: Schlüssel aus dem Cast-Skill des Beschwörers. */
    public static String forCarrierSpawn(Entity caster) {
        // This applies the same rules as the last damage step: the effect gate, rounding of the
        // stored skill, the cast-only exclusion and the self-scaled filter.
        return caster instanceof LivingEntity living ? fromSkill(living) : null;
    }

    private static String fromSkill(LivingEntity entity) {
        // Skill data is only honoured while the check against the CURSED_TECHNIQUE effect passes;
        // otherwise any stored skill is ignored.
        if (!entity.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) return null;
        // The stored skill is a floating value rounded to the nearest code, so 206.4 becomes 206
        // and resolves to "gojo_blue", while 206.5 rounds up to 207 and resolves to "gojo_red".
        long skill = Math.round(entity.getPersistentData().m_128459_("skill"));
        // Zero means no skill, matching the rule in forCast.
        if (skill == 0) return null;
        String id = BY_SKILL.get((int) skill);
        // Domain-style keys are kept out of the damage path. For example, skill 920 maps to
        // "tsukumo_domain", which is cast-only, so the result is null here even though
        // forCast(920) returns it.
        if (id != null && CAST_ONLY.contains(id)) return null;
        // An unmapped code leaves id null, and usable passes the null through.
        return usable(id);
    }

    /** {@code null} für fehlende oder selbst skalierte Schlüssel, sonst der Schlüssel selbst. */
    private static String usable(String id) {
        // Self-scaled keys yield null so that callers treat them as having no adjustable ability.
        // All other keys, including ones that are not registered, come back unchanged.
        return id == null || GC_SELF_SCALED.contains(id) ? null : id;
    }
}
