/*
 * Decides whether a player is Heavenly Restricted and whether an entity carries the Cursed Spirit
 * race flag, and repairs a player who has both. repairIfFatal checks both conditions and, when
 * both hold, calls setSorcererFallback to rewrite the race flags in persistent data and in both
 * capability variable sets, then shows the player a red message. wouldCreateFatalRace checks only
 * the restriction, so it answers without reading any race flag.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.bindingvow.BindingVowManager;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.HeavenlyRestrictionVow;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Shared guardrails for the Heavenly Restriction vow's race consequences. */
public final class HeavenlyRestrictionRaceGuard {
    private HeavenlyRestrictionRaceGuard() {
    }

    /**
     * Three sources are checked in order and the first that holds returns true: the native trait,
     * the active vow, then a -1 in either JJC technique slot. A player without the capability
     * yields false.
     */
    public static boolean isHeavenlyRestricted(Player player) {
        if (player == null) {
            return false;
        }
        if (HeavenlyRestrictionVow.hasNativeTrait(player)) {
            return true;
        }
        if (BindingVowManager.has(player, "heavenly_restriction")) {
            return true;
        }
        return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).map(vars ->
                vars.PlayerCurseTechnique == -1D || vars.PlayerCurseTechnique2 == -1D
        ).orElse(false);
    }

    public static boolean isCursedSpiritRace(Entity entity) {
        if (entity == null) {
            return false;
        }
        // The flag counts whether it is stored as a boolean or as a double, and the double form
        // counts only when it is exactly 1.
        return entity.getPersistentData().m_128471_("CursedSpirit")
                || entity.getPersistentData().m_128459_("CursedSpirit") == 1D;
    }

    public static boolean wouldCreateFatalRace(Entity entity) {
        return entity instanceof Player player && isHeavenlyRestricted(player);
    }

    /**
     * Returns true only when the reset happened; a null, unrestricted or non-spirit player is left
     * unchanged.
     */
    public static boolean repairIfFatal(ServerPlayer player) {
        if (player == null || !isHeavenlyRestricted(player) || !isCursedSpiritRace(player)) {
            return false;
        }
        setSorcererFallback(player);
        player.m_5661_(Component.m_237113_(
                "Heavenly Restriction cannot be a Cursed Spirit. Race reset to Jujutsu Sorcerer."
        ).m_130940_(ChatFormatting.RED), true);
        return true;
    }

    public static void setSorcererFallback(ServerPlayer player) {
        player.getPersistentData().m_128379_("JujutsuSorcerer", true);
        player.getPersistentData().m_128379_("CurseUser", false);
        player.getPersistentData().m_128379_("CursedSpirit", false);
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            // Only the profession values -1 and -2 are reset to 0, and the sync runs only after
            // that change.
            if (vars.PlayerProfession == -1D || vars.PlayerProfession == -2D) {
                vars.PlayerProfession = 0D;
                vars.syncPlayerVariables(player);
            }
        });
        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            vars.IsJujutsuSorcerer = true;
            vars.IsCursedSpirit = false;
            vars.IsVessel = false;
            vars.rctspirit = false;
            vars.syncPlayerVariables(player);
        });
        // A vanilla effect and JJC's reverse_cursed_technique effect are removed, and the RCT
        // value in persistent data is zeroed.
        player.m_21195_(MobEffects.f_19605_);
        player.m_21195_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
        player.getPersistentData().m_128347_("RCT", 0D);
    }
}
