package com.fensafen.jujutsucraftaddon.util;

import net.minecraft.server.level.ServerPlayer;

/**
 * Grade-based scaling helpers: the grade tier is read from the sorcerer grade
 * advancements and turned into buff amplifiers and damage multipliers.
 */
public final class GradeScaling {

    private GradeScaling() {}

    /** 0 = unranked ... 6 = special grade, from the sorcerer grade advancements. */
    public static int gradeTier(ServerPlayer player) {
        if (player == null) return 0;
        // Highest grade first, so a player holding several grade advancements gets the top tier.
        if (AdvancementHelper.hasAdvancement(player, "jujutsucraft:sorcerer_grade_special")) return 6;
        if (AdvancementHelper.hasAdvancement(player, "jujutsucraft:sorcerer_grade_1")) return 5;
        if (AdvancementHelper.hasAdvancement(player, "jujutsucraft:sorcerer_grade_1_semi")) return 4;
        if (AdvancementHelper.hasAdvancement(player, "jujutsucraft:sorcerer_grade_2")) return 3;
        if (AdvancementHelper.hasAdvancement(player, "jujutsucraft:sorcerer_grade_2_semi")) return 2;
        if (AdvancementHelper.hasAdvancement(player, "jujutsucraft:sorcerer_grade_3")) return 1;
        return 0;
    }

    /** Potion amplifier for the strength buff: 3rd = 0 ... special = 5. */
    public static int strengthAmpFor(ServerPlayer player) {
        // Tier minus one: grade 3 (tier 1) gives amplifier 0, special grade (tier 6) gives 5.
        return gradeTier(player) - 1;
    }

    /** +33.3% damage per grade tier (special grade = about +200%). */
    public static double damageMultFor(ServerPlayer player) {
        // Tier 3 gives 1.999; tier 6 gives 2.998.
        return 1.0 + 0.333 * gradeTier(player);
    }
}
