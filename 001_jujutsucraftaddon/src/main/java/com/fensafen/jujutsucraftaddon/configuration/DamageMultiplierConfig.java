/*
 * Builds a Forge config spec of double damage multipliers in Sukuna, Gojo and General sections.
 * Each entry defaults to 1.0 and is limited to 0.1–5.0 by defineInRange, and SPEC and the
 * ConfigValue fields are assigned once in the static initializer.
 */
package com.fensafen.jujutsucraftaddon.configuration;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Damage multiplier entries (1.0 = default, range 0.1 to 5.0).
 * These values have no effect in game; the server config is used instead.
 */
public class DamageMultiplierConfig {
	public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
	public static final ForgeConfigSpec SPEC;

	private static final String UNUSED_NOTE =
			"UNUSED – has no effect in game. Use /jjkuserverchange (world/serverconfig/jjkur_server_config.json) instead.";

	static {
		BUILDER.comment(
				"Damage Multipliers — 1.0 = default. Range: 0.1 to 5.0",
				UNUSED_NOTE);

		BUILDER.push("Sukuna");
		// defineInRange adds a validator, so a file value such as 7.5 or 0.0 fails validation
		// instead of being accepted as written.
		SUKUNA_DISMANTLE = BUILDER
				.comment("Dismantle")
				.defineInRange("dismantle", 1.0, 0.1, 5.0);
		SUKUNA_CLEAVE = BUILDER
				.comment("Cleave")
				.defineInRange("cleave", 1.0, 0.1, 5.0);
		SUKUNA_OPEN = BUILDER
				.comment("Open (Fuga)")
				.defineInRange("open", 1.0, 0.1, 5.0);
		// The key "domain" repeats under Gojo, which works because keys resolve by full path:
		// Sukuna.domain versus Gojo.domain. Moving either entry out of its section would make the
		// paths collide.
		SUKUNA_DOMAIN = BUILDER
				.comment("Malevolent Shrine")
				.defineInRange("domain", 1.0, 0.1, 5.0);
		BUILDER.pop();

		// Each section after the first carries UNUSED_NOTE as its own comment, since the header
		// above attached only to the Sukuna section.
		BUILDER.comment(UNUSED_NOTE).push("Gojo");
		GOJO_RED = BUILDER
				.comment("Red — Reversal")
				.defineInRange("red", 1.0, 0.1, 5.0);
		GOJO_BLUE = BUILDER
				.comment("Blue — Lapse")
				.defineInRange("blue", 1.0, 0.1, 5.0);
		GOJO_PURPLE = BUILDER
				.comment("Hollow Purple")
				.defineInRange("purple", 1.0, 0.1, 5.0);
		GOJO_DOMAIN = BUILDER
				.comment("Unlimited Void")
				.defineInRange("domain", 1.0, 0.1, 5.0);
		BUILDER.pop();

		BUILDER.comment(UNUSED_NOTE).push("General");
		DOMAIN_EXPANSION_GLOBAL = BUILDER
				.comment("Global domain expansion multiplier (applied on top of CT-specific)")
				.defineInRange("domain_global", 1.0, 0.1, 5.0);
		BLACK_FLASH_MULTIPLIER = BUILDER
				.comment("Black Flash bonus multiplier")
				.defineInRange("black_flash", 1.0, 0.1, 5.0);
		AWAKENING_DAMAGE = BUILDER
				.comment("Awakening damage multiplier")
				.defineInRange("awakening_damage", 1.0, 0.1, 5.0);
		BUILDER.pop();

		// Built after the final pop, so all eleven entries are in SPEC; entries defined through
		// the public BUILDER after this line would not be added to it.
		SPEC = BUILDER.build();
	}

	public static final ForgeConfigSpec.ConfigValue<Double> SUKUNA_DISMANTLE;
	public static final ForgeConfigSpec.ConfigValue<Double> SUKUNA_CLEAVE;
	public static final ForgeConfigSpec.ConfigValue<Double> SUKUNA_OPEN;
	public static final ForgeConfigSpec.ConfigValue<Double> SUKUNA_DOMAIN;
	public static final ForgeConfigSpec.ConfigValue<Double> GOJO_RED;
	public static final ForgeConfigSpec.ConfigValue<Double> GOJO_BLUE;
	public static final ForgeConfigSpec.ConfigValue<Double> GOJO_PURPLE;
	public static final ForgeConfigSpec.ConfigValue<Double> GOJO_DOMAIN;
	public static final ForgeConfigSpec.ConfigValue<Double> DOMAIN_EXPANSION_GLOBAL;
	public static final ForgeConfigSpec.ConfigValue<Double> BLACK_FLASH_MULTIPLIER;
	public static final ForgeConfigSpec.ConfigValue<Double> AWAKENING_DAMAGE;
}
