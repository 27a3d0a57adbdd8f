package com.fensafen.jujutsucraftaddon.configuration;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Trait and Clan Amplification Config — 1.0 = default
 * NOTE: The amplification values below are UNUSED — they have no effect in game.
 * Amplification is controlled via /jjkuserverchange and stored in world/serverconfig/jjkur_server_config.json
 */
public class TraitClanConfig {

    /**
     * One builder serves both sections. Every define must run before SPEC is built at the end of
     * the static block, or that key is missing from the spec.
     */
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec SPEC;

    // ── Traits ──

    public static final ForgeConfigSpec.ConfigValue<Double> TRAIT_VESSEL_ONE_DAMAGE;
    public static final ForgeConfigSpec.ConfigValue<Double> TRAIT_CURSED_QUEEN_CE;
    public static final ForgeConfigSpec.ConfigValue<Double> TRAIT_SWORD_MASTER_DAMAGE;
    public static final ForgeConfigSpec.ConfigValue<Double> TRAIT_HEAVENLY_RESTRICTION_HEALTH;
    public static final ForgeConfigSpec.ConfigValue<Double> TRAIT_HEAVENLY_RESTRICTION_SPEED;

    // ── Clans ──

    public static final ForgeConfigSpec.ConfigValue<Double> CLAN_GOJO_CE_REGEN;
    public static final ForgeConfigSpec.ConfigValue<Double> CLAN_ZENIN_DAMAGE;
    public static final ForgeConfigSpec.ConfigValue<Double> CLAN_KAMO_HEALTH;
    public static final ForgeConfigSpec.ConfigValue<Double> CLAN_INUMAKI_CE;

    private static final String UNUSED_NOTE = "UNUSED – has no effect in game. Use /jjkuserverchange (world/serverconfig/jjkur_server_config.json) instead.";
    static {
        // Trait and Clan Amplification — 1.0 = default
        BUILDER.comment("Trait and Clan Amplification — 1.0 = default", UNUSED_NOTE);
        {
            BUILDER.push("Traits");
            // Each value must stay within 0.5–3.0, and Forge puts the default back when a file
            // holds a value outside that range. A default of 1.15 means +15%.
            TRAIT_VESSEL_ONE_DAMAGE = BUILDER.comment("Vessel One (WIP) — damage multiplier").defineInRange("vessel_one_damage", 1.15, 0.5, 3.0);
            TRAIT_CURSED_QUEEN_CE = BUILDER.comment("Cursed Queen — CE regen multiplier").defineInRange("cursed_queen_ce", 1.20, 0.5, 3.0);
            TRAIT_SWORD_MASTER_DAMAGE = BUILDER.comment("Sword Master — weapon damage multiplier").defineInRange("sword_master_damage", 1.10, 0.5, 3.0);
            TRAIT_HEAVENLY_RESTRICTION_HEALTH = BUILDER.comment("Heavenly Restriction — health bonus multiplier").defineInRange("heavenly_restriction_health", 1.50, 0.5, 3.0);
            TRAIT_HEAVENLY_RESTRICTION_SPEED = BUILDER.comment("Heavenly Restriction — speed bonus multiplier").defineInRange("heavenly_restriction_speed", 1.20, 0.5, 3.0);
            // This pop must match the push of "Traits", or "Clans" would be nested inside "Traits".
            BUILDER.pop();
        }
        // This note belongs to the Clans section, just as the note before the "Traits" push
        // belongs to Traits.
        BUILDER.comment(UNUSED_NOTE).push("Clans");
        {
            CLAN_GOJO_CE_REGEN = BUILDER.comment("Gojo Clan — CE regen multiplier").defineInRange("gojo_ce_regen", 1.15, 0.5, 3.0);
            CLAN_ZENIN_DAMAGE = BUILDER.comment("Zenin Clan — physical damage multiplier").defineInRange("zenin_damage", 1.10, 0.5, 3.0);
            CLAN_KAMO_HEALTH = BUILDER.comment("Kamo Clan — health bonus multiplier").defineInRange("kamo_health", 1.10, 0.5, 3.0);
            CLAN_INUMAKI_CE = BUILDER.comment("Inumaki Clan — CE capacity multiplier").defineInRange("inumaki_ce", 1.10, 0.5, 3.0);
            BUILDER.pop();
        }

        // Runs last so the spec holds both sections. After this, nothing more can be defined.
        SPEC = BUILDER.build();
    }
}
