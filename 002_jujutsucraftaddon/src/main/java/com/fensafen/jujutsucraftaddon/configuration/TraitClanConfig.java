/*
 * Defines a Forge config spec of double multipliers for traits and clans, in Traits and Clans
 * sections. Every value is limited to 0.5 through 3.0, and defaults run from 1.1 to 1.5 rather
 * than 1.0. The static block defines each value on the shared builder and builds SPEC at the end.
 */
package com.fensafen.jujutsucraftaddon.configuration;

import net.minecraftforge.common.ForgeConfigSpec;

public class TraitClanConfig {

    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec SPEC;

    // --- Trait Amplification Multipliers ---
    public static final ForgeConfigSpec.ConfigValue<Double> TRAIT_VESSEL_ONE_DAMAGE;
    public static final ForgeConfigSpec.ConfigValue<Double> TRAIT_CURSED_QUEEN_CE;
    public static final ForgeConfigSpec.ConfigValue<Double> TRAIT_SWORD_MASTER_DAMAGE;
    public static final ForgeConfigSpec.ConfigValue<Double> TRAIT_HEAVENLY_RESTRICTION_HEALTH;
    public static final ForgeConfigSpec.ConfigValue<Double> TRAIT_HEAVENLY_RESTRICTION_SPEED;

    // --- Clan Amplification Multipliers ---
    public static final ForgeConfigSpec.ConfigValue<Double> CLAN_GOJO_CE_REGEN;
    public static final ForgeConfigSpec.ConfigValue<Double> CLAN_ZENIN_DAMAGE;
    public static final ForgeConfigSpec.ConfigValue<Double> CLAN_KAMO_HEALTH;
    public static final ForgeConfigSpec.ConfigValue<Double> CLAN_INUMAKI_CE;

    static {
        BUILDER.comment("Trait and Clan Amplification — 1.0 = default");

        BUILDER.push("Traits");
        // If applied as a plain product, the default 1.15 turns a 20-damage hit into 23. The range
        // lets a value halve the base at 0.5 or triple it at 3.0.
        TRAIT_VESSEL_ONE_DAMAGE = BUILDER.comment("Vessel One — damage multiplier").defineInRange("vessel_one_damage", 1.15, 0.5, 3.0);
        TRAIT_CURSED_QUEEN_CE = BUILDER.comment("Cursed Queen — CE regen multiplier").defineInRange("cursed_queen_ce", 1.2, 0.5, 3.0);
        TRAIT_SWORD_MASTER_DAMAGE = BUILDER.comment("Sword Master — weapon damage multiplier").defineInRange("sword_master_damage", 1.1, 0.5, 3.0);
        // This is the largest default. Health and speed for this trait are separate keys, so each
        // can be tuned alone.
        TRAIT_HEAVENLY_RESTRICTION_HEALTH = BUILDER.comment("Heavenly Restriction — health bonus multiplier").defineInRange("heavenly_restriction_health", 1.5, 0.5, 3.0);
        TRAIT_HEAVENLY_RESTRICTION_SPEED = BUILDER.comment("Heavenly Restriction — speed bonus multiplier").defineInRange("heavenly_restriction_speed", 1.2, 0.5, 3.0);
        BUILDER.pop();

        // The pop before this push keeps clan keys out of Traits, so their paths start with Clans.
        BUILDER.push("Clans");
        CLAN_GOJO_CE_REGEN = BUILDER.comment("Gojo Clan — CE regen multiplier").defineInRange("gojo_ce_regen", 1.15, 0.5, 3.0);
        CLAN_ZENIN_DAMAGE = BUILDER.comment("Zenin Clan — physical damage multiplier").defineInRange("zenin_damage", 1.1, 0.5, 3.0);
        CLAN_KAMO_HEALTH = BUILDER.comment("Kamo Clan — health bonus multiplier").defineInRange("kamo_health", 1.1, 0.5, 3.0);
        CLAN_INUMAKI_CE = BUILDER.comment("Inumaki Clan — CE capacity multiplier").defineInRange("inumaki_ce", 1.1, 0.5, 3.0);
        BUILDER.pop();

        // Built after both sections are popped, so all nine multipliers are in SPEC.
        SPEC = BUILDER.build();
    }
}
