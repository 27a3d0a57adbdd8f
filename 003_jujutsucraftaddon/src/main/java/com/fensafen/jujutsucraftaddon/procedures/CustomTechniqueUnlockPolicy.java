/*
 * Decides whether an entity may use a custom technique id. It checks sorcerer grade advancements,
 * optional extra progression advancements and a minimum maximum cursed energy. Only server players
 * are checked, and any other entity or any id without a requirement is allowed. On failure it can
 * send the player one message per unmet condition.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class CustomTechniqueUnlockPolicy {
    /**
     * Advancement ids are parsed as ResourceLocations when a check runs.
     */
    private static final String ADV_GRADE_2 = "jujutsucraft:sorcerer_grade_2";
    private static final String ADV_GRADE_1 = "jujutsucraft:sorcerer_grade_1";
    private static final String ADV_SPECIAL = "jujutsucraft:sorcerer_grade_special";
    private static final String ADV_GRADE_WU = "jujutsucraftaddon:grade_wu";
    private static final String ADV_GRADE_RYOMEN_SAGE = "jujutsucraftaddon:grade_ryomen_sage";
    private static final String ADV_GRADE_YIN_YANG = "jujutsucraftaddon:grade_yin_yang";

    private CustomTechniqueUnlockPolicy() {
    }

    /**
     * All three conditions must hold. For example, id 119 with grade special and CE 2000 but none
     * of the three extra grades fails, and with notify on, the player sees "[Bloqueado] Gilgamesh"
     * and the progression line.
     */
    public static boolean canUse(Entity entity, double ctId, boolean notify) {
        if (entity instanceof ServerPlayer player) {
            Requirement requirement = requirementFor(ctId);
            if (requirement == null) {
                return true;
            }
            boolean baseGradeOk = hasAnyAdvancement(player, requirement.baseGradeAdvancements);
            boolean extraGradeOk = hasAnyAdvancement(player, requirement.extraGradeAdvancements);
            double ceMax = readCeMax(player);
            boolean ceOk = ceMax >= requirement.minCeMax;
            if (baseGradeOk && extraGradeOk && ceOk) {
                return true;
            }
            if (!notify) {
                return false;
            }
            // These chat messages go only to the player being checked; callers send their own
            // messages to the command source.
            player.m_5661_(Component.m_237113_("[Bloqueado] " + requirement.techniqueName), false);
            if (!baseGradeOk) {
                player.m_5661_(Component.m_237113_(" - Grade obrigatoria: " + requirement.baseGradeLabel), false);
            }
            // The progression line is skipped when the label is empty, which here is true for
            // every tier without extra advancements; those tiers pass the extra check anyway.
            if (!extraGradeOk && !requirement.extraGradeLabel.isEmpty()) {
                player.m_5661_(Component.m_237113_(" - Progressao obrigatoria: " + requirement.extraGradeLabel), false);
            }
            if (!ceOk) {
                // Both values are cast to int, which truncates, so a CE max of 799.9 against 800
                // shows as "799/800".
                player.m_5661_(Component.m_237113_(" - CE Maximo: " + (int) ceMax + "/" + (int) requirement.minCeMax), false);
            }
            return false;
        }
        return true;
    }

    private static double readCeMax(ServerPlayer player) {
        // A player without the capability reads the default PlayerVariables value instead.
        JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
        return vars.PlayerCursePowerMAX;
    }

    /**
     * A null or empty list counts as met, and otherwise any single earned advancement is enough.
     * An id that the server's advancement list does not resolve is skipped rather than failing.
     */
    private static boolean hasAnyAdvancement(ServerPlayer player, String[] ids) {
        if (ids == null || ids.length == 0) {
            return true;
        }
        for (String id : ids) {
            Advancement adv = player.f_8924_.m_129889_().m_136041_(new ResourceLocation(id));
            if (adv != null && player.m_8960_().m_135996_(adv).m_8193_()) {
                return true;
            }
        }
        return false;
    }

    private static Requirement requirementFor(double ctId) {
        // Rounding makes near-integer doubles such as 111.9999 map to 112 before the switch.
        int id = (int) Math.round(ctId);
        Requirement requirement;
        switch (id) {
            case 111:
            case 112:
            case 113:
                // Tiers rise by id: 111–113 need grade 2 and CE 800, 114–116 need grade 1 and CE
                // 1100, and 117 upward need grade special and CE 1400 to 1900.
                requirement = new Requirement(techniqueName(id), new String[]{ADV_GRADE_2}, "Sorcerer Grade 2", new String[0], "", 800.0);
                break;
            case 114:
            case 115:
            case 116:
                requirement = new Requirement(techniqueName(id), new String[]{ADV_GRADE_1}, "Sorcerer Grade 1", new String[0], "", 1100.0);
                break;
            case 117:
            case 118:
                requirement = new Requirement(techniqueName(id), new String[]{ADV_SPECIAL}, "Sorcerer Grade Special", new String[0], "", 1400.0);
                break;
            case 119:
                // Only ids 119 and 121 have extra advancements; for 119, any one of the three
                // listed grades is enough.
                requirement = new Requirement(techniqueName(id), new String[]{ADV_SPECIAL}, "Sorcerer Grade Special", new String[]{ADV_GRADE_WU, ADV_GRADE_RYOMEN_SAGE, ADV_GRADE_YIN_YANG}, "Grade Wu / Ryomen Sage / Yin Yang", 1800.0);
                break;
            case 120:
                requirement = new Requirement(techniqueName(id), new String[]{ADV_SPECIAL}, "Sorcerer Grade Special", new String[0], "", 1650.0);
                break;
            case 121:
                requirement = new Requirement(techniqueName(id), new String[]{ADV_SPECIAL}, "Sorcerer Grade Special", new String[]{ADV_GRADE_YIN_YANG}, "Grade Yin Yang", 1800.0);
                break;
            case 122:
                requirement = new Requirement(techniqueName(id), new String[]{ADV_SPECIAL}, "Sorcerer Grade Special", new String[0], "", 1900.0);
                break;
            default:
                // Returning null here makes canUse allow any id outside 111–122.
                requirement = null;
                break;
        }
        return requirement;
    }

    /**
     * Gives the name shown in the "[Bloqueado]" message; ids without a case get "Custom
     * Technique".
     */
    private static String techniqueName(int id) {
        String s;
        switch (id) {
            case 111:
                s = "Zeus";
                break;
            case 112:
                s = "Carrion Requiem";
                break;
            case 113:
                s = "Gallows Weave";
                break;
            case 114:
                s = "Catacomb Mold";
                break;
            case 115:
                s = "Idol of Hunger";
                break;
            case 116:
                s = "Ash Menagerie";
                break;
            case 117:
                s = "Udyr";
                break;
            case 118:
                s = "Sharingan";
                break;
            case 119:
                s = "Gilgamesh";
                break;
            case 120:
                s = "Tengen";
                break;
            case 121:
                s = "Darkness";
                break;
            case 122:
                s = "Sagrado";
                break;
            default:
                s = "Custom Technique";
                break;
        }
        return s;
    }

    /**
     * The arrays are kept as given; the minimum CE is compared with >=.
     */
    private record Requirement(String techniqueName, String[] baseGradeAdvancements, String baseGradeLabel, String[] extraGradeAdvancements, String extraGradeLabel, double minCeMax) {
    }
}
