/*
 * Builds a Forge config spec of double damage multipliers for Sukuna techniques, Gojo techniques
 * and general effects. Each defaults to 1.0 and is bounded to 0.1 through 5.0. The static block
 * creates every value through one builder and assigns SPEC after the last section closes.
 */
package com.fensafen.jujutsucraftaddon.configuration;

import net.minecraftforge.common.ForgeConfigSpec;

public class DamageMultiplierConfig {

    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec SPEC;

    // --- Cursed Technique Multipliers (1.0 = default) ---
    public static final ForgeConfigSpec.ConfigValue<Double> SUKUNA_DISMANTLE;
    public static final ForgeConfigSpec.ConfigValue<Double> SUKUNA_CLEAVE;
    public static final ForgeConfigSpec.ConfigValue<Double> SUKUNA_OPEN;
    public static final ForgeConfigSpec.ConfigValue<Double> SUKUNA_DOMAIN;

    public static final ForgeConfigSpec.ConfigValue<Double> GOJO_RED;
    public static final ForgeConfigSpec.ConfigValue<Double> GOJO_BLUE;
    public static final ForgeConfigSpec.ConfigValue<Double> GOJO_PURPLE;
    public static final ForgeConfigSpec.ConfigValue<Double> GOJO_DOMAIN;

    // --- General Multipliers ---
    public static final ForgeConfigSpec.ConfigValue<Double> DOMAIN_EXPANSION_GLOBAL;
    public static final ForgeConfigSpec.ConfigValue<Double> BLACK_FLASH_MULTIPLIER;
    public static final ForgeConfigSpec.ConfigValue<Double> AWAKENING_DAMAGE;

    static {
        BUILDER.comment("Damage Multipliers — 1.0 = default. Range: 0.1 to 5.0");

        // Sukuna and Gojo both define a key named domain. The different pushed section names keep
        // the paths, Sukuna.domain and Gojo.domain, apart.
        BUILDER.push("Sukuna");
        // The arguments are key, default, minimum and maximum. The 0.1 floor means a configured
        // multiplier can shrink damage but never zero it.
        SUKUNA_DISMANTLE = BUILDER.comment("Dismantle").defineInRange("dismantle", 1.0, 0.1, 5.0);
        SUKUNA_CLEAVE = BUILDER.comment("Cleave").defineInRange("cleave", 1.0, 0.1, 5.0);
        SUKUNA_OPEN = BUILDER.comment("Open (Fuga)").defineInRange("open", 1.0, 0.1, 5.0);
        SUKUNA_DOMAIN = BUILDER.comment("Malevolent Shrine").defineInRange("domain", 1.0, 0.1, 5.0);
        BUILDER.pop();

        BUILDER.push("Gojo");
        GOJO_RED = BUILDER.comment("Red — Reversal").defineInRange("red", 1.0, 0.1, 5.0);
        GOJO_BLUE = BUILDER.comment("Blue — Lapse").defineInRange("blue", 1.0, 0.1, 5.0);
        GOJO_PURPLE = BUILDER.comment("Hollow Purple").defineInRange("purple", 1.0, 0.1, 5.0);
        GOJO_DOMAIN = BUILDER.comment("Unlimited Void").defineInRange("domain", 1.0, 0.1, 5.0);
        BUILDER.pop();

        BUILDER.push("General");
        // If this multiplies with a CT-specific value, as its comment says, two values at 5.0 give
        // 25 times damage. Two values at 0.1 give 0.01 times.
        DOMAIN_EXPANSION_GLOBAL = BUILDER.comment("Global domain expansion multiplier (applied on top of CT-specific)").defineInRange("domain_global", 1.0, 0.1, 5.0);
        BLACK_FLASH_MULTIPLIER = BUILDER.comment("Black Flash bonus multiplier").defineInRange("black_flash", 1.0, 0.1, 5.0);
        AWAKENING_DAMAGE = BUILDER.comment("Awakening damage multiplier").defineInRange("awakening_damage", 1.0, 0.1, 5.0);
        BUILDER.pop();

        // Assigned last, so SPEC contains all eleven multipliers across the three sections.
        SPEC = BUILDER.build();
    }
}
