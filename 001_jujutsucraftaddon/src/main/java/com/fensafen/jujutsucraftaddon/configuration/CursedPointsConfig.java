/*
 * Declares a Forge config spec of integer reward amounts in three sections, built once in the
 * static initializer and exposed through SPEC and one ConfigValue per entry. Its section comments
 * mark every entry as having no effect in game.
 */
package com.fensafen.jujutsucraftaddon.configuration;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * CC (Cursed Coin) earning rate entries.
 * These values have no effect in game; the server config is used instead.
 */
public class CursedPointsConfig {
	public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
	public static final ForgeConfigSpec SPEC;

	private static final String UNUSED_NOTE =
			"UNUSED – has no effect in game. Use /jjkuserverchange (world/serverconfig/jjkur_server_config.json) instead.";

	static {
		// A builder comment attaches to the next push or define, so this header becomes the
		// comment of the Kill_Rewards section; the later sections attach UNUSED_NOTE themselves.
		BUILDER.comment(
				"Cursed Coins (CC) Earning Rates",
				"Adjust how many CC players earn from various actions.",
				"Set to 0 to disable earning from that source.",
				UNUSED_NOTE);

		BUILDER.push("Kill_Rewards");
		// define with an Integer default accepts only values of that class and sets no range, so a
		// negative number passes while 5.5 fails the class check and is treated as invalid.
		KILL_DEFAULT = BUILDER
				.comment("CC for killing any non-monster entity")
				.define("default_kill", 5);
		KILL_MONSTER = BUILDER
				.comment("CC for killing a monster (hostile mob)")
				.define("monster_kill", 10);
		KILL_STRONG = BUILDER
				.comment("CC for killing an entity with 50+ max HP")
				.define("strong_kill", 25);
		KILL_BOSS = BUILDER
				.comment("CC for killing an entity with 100+ max HP (boss-tier)")
				.define("boss_kill", 50);
		BUILDER.pop();

		BUILDER.comment(UNUSED_NOTE).push("Quest_Rewards");
		QUEST_COMPLETE_SMALL = BUILDER
				.comment("CC for completing a small quest")
				.define("quest_small", 100);
		QUEST_COMPLETE_MEDIUM = BUILDER
				.comment("CC for completing a medium quest")
				.define("quest_medium", 250);
		QUEST_COMPLETE_LARGE = BUILDER
				.comment("CC for completing a large quest (awakening, extension)")
				.define("quest_large", 500);
		BUILDER.pop();

		BUILDER.comment(UNUSED_NOTE).push("Other");
		DAILY_LOGIN = BUILDER
				.comment("CC awarded on daily first login (0 = disabled)")
				.define("daily_login", 50);
		PVP_KILL = BUILDER
				.comment("CC for killing another player")
				.define("pvp_kill", 25);
		BUILDER.pop();

		// build must come after the last pop, so every push is closed and all defined entries are
		// in SPEC. The finals declared below are assigned here before their textual declaration,
		// which Java allows for assignment by simple name.
		SPEC = BUILDER.build();
	}

	// ── Kill Rewards ──
	public static final ForgeConfigSpec.ConfigValue<Integer> KILL_DEFAULT;
	public static final ForgeConfigSpec.ConfigValue<Integer> KILL_MONSTER;
	public static final ForgeConfigSpec.ConfigValue<Integer> KILL_STRONG;
	public static final ForgeConfigSpec.ConfigValue<Integer> KILL_BOSS;

	// ── Quest Rewards ──
	public static final ForgeConfigSpec.ConfigValue<Integer> QUEST_COMPLETE_SMALL;
	public static final ForgeConfigSpec.ConfigValue<Integer> QUEST_COMPLETE_MEDIUM;
	public static final ForgeConfigSpec.ConfigValue<Integer> QUEST_COMPLETE_LARGE;

	// ── Other ──
	public static final ForgeConfigSpec.ConfigValue<Integer> DAILY_LOGIN;
	public static final ForgeConfigSpec.ConfigValue<Integer> PVP_KILL;
}
