package com.fensafen.jujutsucraftaddon.util;

import net.minecraft.server.level.ServerPlayer;

/** Reads the sorcerer grade advancements into a single numeric tier (higher = stronger). */
public final class SorcererGradeUtil {

    private SorcererGradeUtil() {}

    /** Grade tiers: 0 = 4th grade or none, 1 = 3rd, 2 = 2nd semi, 3 = 2nd grade,
     *  4 = 1st semi, 5 = 1st grade, 6 = special grade. */
    public static int getGradeTier(ServerPlayer player) {
        // Checked from the highest grade down, so a player holding several grade advancements gets
        // the highest tier.
        if (AdvancementHelper.hasAdvancement(player, "jujutsucraft:sorcerer_grade_special")) return 6;
        if (AdvancementHelper.hasAdvancement(player, "jujutsucraft:sorcerer_grade_1")) return 5;
        if (AdvancementHelper.hasAdvancement(player, "jujutsucraft:sorcerer_grade_1_semi")) return 4;
        if (AdvancementHelper.hasAdvancement(player, "jujutsucraft:sorcerer_grade_2")) return 3;
        if (AdvancementHelper.hasAdvancement(player, "jujutsucraft:sorcerer_grade_2_semi")) return 2;
        if (AdvancementHelper.hasAdvancement(player, "jujutsucraft:sorcerer_grade_3")) return 1;
        if (AdvancementHelper.hasAdvancement(player, "jujutsucraft:sorcerer_grade_4")) return 0;
        return 0;
    }

    /** Roman numeral for a tier (I..VII), clamped to the valid range. */
    public static String romanLabel(int tier) {
        String[] roman = {"I", "II", "III", "IV", "V", "VI", "VII"};
        // Clamped index: tier 0 gives "I", 6 gives "VII", and out-of-range values map to the
        // nearest end.
        return roman[Math.max(0, Math.min(tier, 6))];
    }
}
