/*
 * Declares a Forge config spec of integer Cursed Coin reward amounts, grouped into Kill_Rewards,
 * Quest_Rewards and Other sections. The static block defines every ConfigValue on one shared
 * builder in order, then builds SPEC last, so SPEC holds every key.
 */
package com.fensafen.jujutsucraftaddon.configuration;

import net.minecraftforge.common.ForgeConfigSpec;

public class CursedPointsConfig {

    /**
     * Shared by all defines below; push and pop on it set the section path of each key that
     * follows.
     */
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec SPEC;

    // --- Kill rewards ---
    public static final ForgeConfigSpec.ConfigValue<Integer> KILL_DEFAULT;
    public static final ForgeConfigSpec.ConfigValue<Integer> KILL_MONSTER;
    public static final ForgeConfigSpec.ConfigValue<Integer> KILL_STRONG;
    public static final ForgeConfigSpec.ConfigValue<Integer> KILL_BOSS;

    // --- Quest rewards ---
    public static final ForgeConfigSpec.ConfigValue<Integer> QUEST_COMPLETE_SMALL;
    public static final ForgeConfigSpec.ConfigValue<Integer> QUEST_COMPLETE_MEDIUM;
    public static final ForgeConfigSpec.ConfigValue<Integer> QUEST_COMPLETE_LARGE;

    // --- Other rewards ---
    public static final ForgeConfigSpec.ConfigValue<Integer> DAILY_LOGIN;
    public static final ForgeConfigSpec.ConfigValue<Integer> PVP_KILL;

    static {
        // This text goes above every section, as the header of the generated config file.
        BUILDER.comment("Cursed Coins (CC) Earning Rates",
                "Adjust how many CC players earn from various actions.",
                "Set to 0 to disable earning from that source.");

        BUILDER.push("Kill_Rewards");
        // A plain define has no range check, so the spec accepts any integer here, including
        // negatives.
        KILL_DEFAULT = BUILDER
                .comment("CC for killing any non-monster entity")
                .define("default_kill", 5);
        KILL_MONSTER = BUILDER
                .comment("CC for killing a monster (hostile mob)")
                .define("monster_kill", 10);
        // The 50 and 100 max-HP thresholds exist only as comment text in the file; nothing in this
        // class checks health.
        KILL_STRONG = BUILDER
                .comment("CC for killing an entity with 50+ max HP")
                .define("strong_kill", 25);
        KILL_BOSS = BUILDER
                .comment("CC for killing an entity with 100+ max HP (boss-tier)")
                .define("boss_kill", 50);
        // Closing the section here keeps the quest keys from being nested under Kill_Rewards; each
        // push needs a matching pop before build.
        BUILDER.pop();

        BUILDER.push("Quest_Rewards");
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

        BUILDER.push("Other");
        DAILY_LOGIN = BUILDER
                .comment("CC awarded on daily first login (0 = disabled)")
                .define("daily_login", 50);
        PVP_KILL = BUILDER
                .comment("CC for killing another player")
                .define("pvp_kill", 25);
        BUILDER.pop();

        // build must follow the last pop. Any define placed after this line would not be part of
        // SPEC.
        SPEC = BUILDER.build();
    }
}
