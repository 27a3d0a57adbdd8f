/*
 * Works out the chance, from 0 to 1, that a killed player's Sukuna-finger roll succeeds. next
 * picks a path from the player's base-mod and addon capabilities: technique 21 or 6 goes to
 * firstFinger, technique 1 goes to rollPath, and anything else gets 0. Both paths try clanChance
 * first, which reads server config through read. firstFinger otherwise falls back to a game-change
 * value given as a percent.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.player.Player;

/**
 * Chance values for the Sukuna-finger rolls.
 */
public final class SukunaFingerChance {
    private SukunaFingerChance() {
    }

    public static double next(Player killed) {
        // A flag on the killed player is checked before any capability, so when it is set the
        // result is 1.0 whatever the technique.
        if (killed.m_150110_().f_35937_) {
            return 1.0;
        }

        // A missing capability becomes fresh default variables, so such a player drops to 0 unless
        // the defaults happen to match a technique below.
        JujutsucraftModVariables.PlayerVariables jjc = killed.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
        JujutsucraftaddonModVariables.PlayerVariables addon = killed.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());

        if (isItadoriOrMegumi(jjc)) {
            // first holds only while the body item is not yet a finger; a holder who already
            // carries one gets 1.0.
            boolean first = jjc.BodyItem.m_41720_() != JujutsucraftModItems.SUKUNA_FINGER.get();
            boolean rare = killed.m_9236_().m_46469_().m_46207_(JujutsucraftaddonModGameRules.JJKU_RARE_SUKUNA_FINGERS);
            // With the rare-fingers game rule off, this path always yields 1.0.
            return first && rare ? firstFinger(addon.Clans) : 1.0;
        }
        if (jjc.PlayerCurseTechnique == 1.0 || jjc.PlayerCurseTechnique2 == 1.0) {
            return rollPath(addon);
        }
        return 0.0;
    }

    public static boolean isItadoriOrMegumi(JujutsucraftModVariables.PlayerVariables jjc) {
        return jjc.PlayerCurseTechnique == 21.0 || jjc.PlayerCurseTechnique2 == 21.0 || jjc.PlayerCurseTechnique == 6.0 || jjc.PlayerCurseTechnique2 == 6.0;
    }

    public static double firstFinger(String clan) {
        double byClan = clanChance(clan);
        if (byClan >= 0) {
            return byClan;
        }
        // The value is a percent, so 25 gives 0.25, 150 clamps to 1.0 and a negative value clamps
        // to 0.0; the default 1.0 gives 0.01.
        return Math.max(0.0, Math.min(1.0, GameChangeManager.getValue("finger.first_chance", 1.0) / 100.0));
    }

    public static double rollPath(JujutsucraftaddonModVariables.PlayerVariables addon) {
        double byClan = clanChance(addon.Clans);
        if (byClan >= 0) {
            return byClan;
        }
        // This is checked after the clan, so a Sukuna or Itadori clan overrides the trait.
        if ("The Fallen One".equals(addon.Trait)) {
            return 1.0;
        }
        double other = read("General Settings.sukuna_finger_other_chance", 0.01);
        // The doubling is capped at 1, so 0.01 becomes 0.02 and 0.6 becomes 1.0.
        return "Perfect Vessel".equals(addon.Subrace) ? Math.min(1.0, other * 2) : other;
    }

    private static double clanChance(String clan) {
        if ("Sukuna".equals(clan)) {
            return read("General Settings.sukuna_finger_sukuna_clan_chance", 0.15);
        }
        if ("Itadori".equals(clan)) {
            return read("General Settings.sukuna_finger_itadori_clan_chance", 0.15);
        }
        // The -1 sentinel means "no clan override"; read never returns a negative value, so the
        // callers' >= 0 test tells the two cases apart.
        return -1;
    }

    private static double read(String key, double fallback) {
        try {
            double v = ServerConfigRegistry.getDouble(key);
            // NaN or negative config values give the fallback, and values above 1 clamp, so 2.5
            // becomes 1.0; a lookup that throws also gives the fallback.
            return Double.isNaN(v) || v < 0 ? fallback : Math.min(v, 1.0);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
