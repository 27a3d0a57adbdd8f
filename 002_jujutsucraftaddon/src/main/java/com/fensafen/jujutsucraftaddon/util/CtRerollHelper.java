package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.events.PowerLevelGuardEvents;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.RespawnedEffectStartedappliedProcedure;

import java.util.HashMap;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.LevelAccessor;

/**
 * CT re-roll cleanup.
 *
 * Clears effects, runs JJC's WhenRespawnProcedure through JjcCompat, resets the
 * addon traits and the JJC technique fields, re-rolls curse power, restores
 * base attributes and health, grants the Mahoraga wheel to Mahoraga users and
 * finally runs "effect clear" again.
 */
public final class CtRerollHelper {

    private CtRerollHelper() {}

    /**
     * PlayerCurseTechnique is read here but never written. Curse power and the wheel grant follow
     * whatever CT is already set when this runs.
     */
    public static void applyRerollCleanup(Player entity) {
        // Primary server-side cleanup: use the equivalent of vanilla "effect clear <targets>".
        runEffectClear(entity);

        try {
            // Run JJC's WhenRespawnProcedure for the broad respawn cleanup.
            LevelAccessor world = entity.m_9236_();
            JjcCompat.invokeSelect("WhenRespawnProcedure",
                    world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    entity, new HashMap<>());
        } catch (Throwable t) {
            // A failure is only logged. The direct field and trait resets below still run.
            JujutsucraftaddonMod.LOGGER.warn("[JJKUR] WhenRespawnProcedure call failed, using manual cleanup", t);
        }

        // Addon-side trait reset.
        entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(givenCap -> {
            var addon = (JujutsucraftaddonModVariables.PlayerVariables) givenCap;
            // The trait is the literal string "Y" including the quote characters, and the same
            // value goes to applyTraitByName.
            addon.Trait = "\"Y\"";
            addon.TraitVesselOne = false;
            addon.TraitCursedQueen = false;
            addon.TraitSwordMaster = false;
            addon.BlackFlashBonusChance = 0.0;
            addon.syncPlayerVariables(entity);
        });
        RespawnedEffectStartedappliedProcedure.applyTraitByName(entity, "\"Y\"");

        // Clear known technique/item fields directly.
        entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(givenCap -> {
            var jjc = (JujutsucraftModVariables.PlayerVariables) givenCap;
            jjc.FlagSixEyes = false;
            jjc.BodyItem = ItemStack.f_41583_;
            jjc.flag_sukuna = false;
            // noChangeTechnique stays true after the re-roll. Nothing in this method sets it back
            // to false.
            jjc.noChangeTechnique = true;
            jjc.SecondTechnique = false;
            jjc.OVERLAY1 = "";
            jjc.OVERLAY2 = "";
            jjc.PlayerProfession = 0.0;
            jjc.PlayerFlag_A = false;
            jjc.PlayerFlag_B = false;
            jjc.PhysicalAttack = false;
            jjc.PassiveTechnique = false;

            // Attribute reset sits inside the JJC capability block, so it is skipped for a player
            // without that capability.
            resetAttributeBaseValues(entity);

            // Players with the completely_physically_gifted advancement get no curse power.
            boolean hasPhysicalGiftedAdv = false;
            // A non-server player, or one whose f_8924_ is null, is treated as not having the
            // advancement.
            if (entity instanceof ServerPlayer sp && sp.f_8924_ != null) {
                Advancement adv = sp.f_8924_.m_129889_().m_136041_(new ResourceLocation("jujutsucraft:completely_physically_gifted"));
                hasPhysicalGiftedAdv = adv != null && sp.m_8960_().m_135996_(adv).m_8193_();
            }

            double activeCt = jjc.PlayerCurseTechnique;

            if (hasPhysicalGiftedAdv) {
                jjc.PlayerCursePowerFormer = 0.0;
                jjc.PlayerCursePowerMAX = 0.0;
                jjc.PlayerCursePower = 0.0;
            } else {
                // Heavenly restriction (-1) rolls a random former curse power.
                if (activeCt == -1.0) {
                    int former = entity.m_9236_().m_213780_().m_216332_(0, 5);
                    jjc.PlayerCursePowerFormer = former;
                } else if (activeCt > 0.0) {
                    // CT 5 gets 400 and any other positive CT gets 200. CT 0 and negative ids
                    // other than -1 keep the previous former value.
                    jjc.PlayerCursePowerFormer = (activeCt == 5.0) ? 400.0 : 200.0;
                }
                // Example: former 200 at PlayerLevel 3 gives round(5 / 1.1) = 5, so max is 1000.
                // At level 0 it is round(1.82) = 2, so max is 400.
                jjc.PlayerCursePowerMAX = jjc.PlayerCursePowerFormer * Math.round((2.0 + jjc.PlayerLevel) / 1.1);
                // Current power starts full at the new maximum.
                jjc.PlayerCursePower = jjc.PlayerCursePowerMAX;
            }

            jjc.syncPlayerVariables(entity);

            entity.m_21153_(entity.m_21233_());

            // Mahoraga users (CT 16) receive the wheel helmet if they don't already have one.
            if (activeCt == 16) {
                var wheel = new ItemStack((ItemLike) JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get());
                if (!entity.m_150109_().m_36063_(wheel)) {
                    if (!entity.m_36356_(wheel)) {
                        entity.m_36176_(wheel, false);
                    }
                    entity.m_5661_(Component.m_237113_("§6Mahoraga Wheel granted."), true);
                }
            }
        });

        // Safety net after direct field cleanup.
        runEffectClear(entity);

        if (entity instanceof ServerPlayer sp) {
            PowerLevelGuardEvents.resyncTeamFlags(sp);
        }
    }

    private static void runEffectClear(Player entity) {
        // Only server players are cleared here. Other Player instances get no effect clearing from
        // this method.
        if (!(entity instanceof ServerPlayer sp)) return;

        try {
            ServerLevel level = (ServerLevel) sp.m_284548_();
            // With no server or dispatcher this returns without clearing. Only a thrown error
            // reaches the m_21219_ fallback.
            if (level.m_7654_() == null || level.m_7654_().m_129892_() == null) return;

            CommandSourceStack source = sp.m_20203_()
                    .m_81324_()
                    .m_81325_(4);
            level.m_7654_().m_129892_().m_230957_(source, "effect clear " + sp.m_6302_());
        } catch (Throwable ignored) {
            // Fall back to removing effects directly if command dispatch fails.
            entity.m_21219_();
        }
    }

    /**
     * Resets the max health, movement speed and attack damage base values to
     * the vanilla player defaults.
     */
    private static void resetAttributeBaseValues(Player player) {
        AttributeInstance maxHealth = player.m_21051_(Attributes.f_22276_);
        if (maxHealth != null) maxHealth.m_22100_(20.0D);

        AttributeInstance moveSpeed = player.m_21051_(Attributes.f_22279_);
        if (moveSpeed != null) moveSpeed.m_22100_(0.1D);

        AttributeInstance attackDmg = player.m_21051_(Attributes.f_22281_);
        if (attackDmg != null) attackDmg.m_22100_(1.0D);
    }
}
