/*
 * Hooks the head of the technique key-release procedure with four injections, all of which run
 * before the procedure's own body. The first passes a server player's release to the blood-needle
 * procedure. The second ends the Limitless Acceleration run and the Jinichi maximum charge when
 * the selected name or stored flags show they are in use. The last two need the addon
 * InfusedDomain flag: they fire a pending Frame Dash or Dismantle charge and cancel the original
 * release, so the procedure's normal release logic is skipped. Every check on the selected
 * technique name first strips § formatting codes.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.ModuleYujiMultiPiercingBloodProcedure;
import com.fensafen.jujutsucraftaddon.procedures.RemoveCE;
import com.fensafen.jujutsucraftaddon.procedures.SukunaCloseRangeDismantleProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SukunaDismantleChargeProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SukunaDismantleNetProcedure;
import com.fensafen.jujutsucraftaddon.util.JinichiRantaExtensionHelper;
import com.fensafen.jujutsucraftaddon.util.ProjectionSorceryHelper;
import com.fensafen.jujutsucraftaddon.util.SukunaExecGuard;
import com.fensafen.jujutsucraftaddon.util.SukunaFormUtil;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyReleasedProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = KeyStartTechniqueOnKeyReleasedProcedure.class, priority = -10000)
public abstract class KeyStartTechniqueOnKeyReleasedProcedureMixin {

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jjku$releaseModuleYujiBloodNeedles(Entity entity, CallbackInfo ci) {
        // The instanceof test also rejects null, so no separate null check is needed here.
        if (entity instanceof ServerPlayer caster) ModuleYujiMultiPiercingBloodProcedure.onKeyRelease(caster);
    }

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jjku$stopProjectionRunOnRelease(Entity entity, CallbackInfo ci) {
        if (entity == null) return;
        JujutsucraftModVariables.PlayerVariables jjcVars = entity
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        String sel = jjcVars.PlayerSelectCurseTechniqueName == null ? "" : jjcVars.PlayerSelectCurseTechniqueName;
        // Removes each § and the character after it, so a coloured name such as "§cFrame Dash"
        // still matches the plain "Frame Dash" test.
        String clean = sel.replaceAll("§.", "");
        // The stored JJKU_ProjectionMaxTicks counter is an alternative trigger, so a run still in
        // progress is stopped even after the player has switched the selected technique away.
        if (clean.contains("Limitless Acceleration") || entity.getPersistentData().m_128451_("JJKU_ProjectionMaxTicks") > 0) {
            ProjectionSorceryHelper.stopLimitlessAcceleration(entity);
        }
        // The LivingEntity pattern is needed because the release call takes the entity's level;
        // the JJKU_JinichiMaxChargeActive flag likewise catches a charge left over after a
        // selection change.
        if (entity instanceof LivingEntity living && (clean.contains("Nuclear Fist Machinegun") || entity.getPersistentData().m_128471_("JJKU_JinichiMaxChargeActive"))) {
            JinichiRantaExtensionHelper.releaseJinichiMaximum(living.m_9236_(), living);
        }
    }

    /**
     * Fires a charged Frame Dash on key release, or drops the charge when it cannot be used.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
    private static void jjku$projectionFrameDashRelease(Entity entity, CallbackInfo ci) {
        if (entity instanceof ServerPlayer serverPlayer) {
            JujutsucraftModVariables.PlayerVariables jjcVars = entity
                    .getCapability(java.util.Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            // Technique 19 in either the first or the second slot counts.
            boolean projection = jjcVars.PlayerCurseTechnique == 19.0 || jjcVars.PlayerCurseTechnique2 == 19.0;
            // Each early exit also clears a leftover charge, so a Frame Dash charge does not
            // outlive a change of technique, infusion state or selection; returning without cancel
            // lets the original release run.
            if (!projection) {
                if (ProjectionSorceryHelper.isFrameDashChargeActive(serverPlayer)) ProjectionSorceryHelper.resetFrameDashCharge(serverPlayer);
                return;
            }

            JujutsucraftaddonModVariables.PlayerVariables addonVars = entity
                    .getCapability(java.util.Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
                    .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
            if (!addonVars.InfusedDomain) {
                if (ProjectionSorceryHelper.isFrameDashChargeActive(serverPlayer)) ProjectionSorceryHelper.resetFrameDashCharge(serverPlayer);
                return;
            }

            String sel = jjcVars.PlayerSelectCurseTechniqueName == null ? "" : jjcVars.PlayerSelectCurseTechniqueName;
            String clean = sel.replaceAll("§.", "");
            if (!clean.contains("Frame Dash")) {
                if (ProjectionSorceryHelper.isFrameDashChargeActive(serverPlayer)) ProjectionSorceryHelper.resetFrameDashCharge(serverPlayer);
                return;
            }

            // With no charge in progress, the release is left to the original procedure.
            if (!ProjectionSorceryHelper.isFrameDashChargeActive(serverPlayer)) return;

            // On COOLDOWN_TIME, COOLDOWN_TIME_COMBAT or UNSTABLE the charge is dropped rather than
            // fired, but PRESS_Z is still cleared and the original cancelled, so this release does
            // nothing more.
            if (serverPlayer.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())
                    || serverPlayer.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())
                    || serverPlayer.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())) {
                ProjectionSorceryHelper.resetFrameDashCharge(serverPlayer);
                entity.getPersistentData().m_128379_("PRESS_Z", false);
                ci.cancel();
                return;
            }

            // After firing, the same PRESS_Z reset and cancel keep the original procedure from
            // also handling this release.
            ProjectionSorceryHelper.releaseFrameDash(serverPlayer);
            entity.getPersistentData().m_128379_("PRESS_Z", false);
            ci.cancel();
        }
    }

    /**
     * Releases Sukuna's charged Dismantle techniques on key release.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
    private static void jjku$sukunaExtensionRelease(Entity entity, CallbackInfo ci) {
        // While SukunaExecGuard reports active, this hook steps aside entirely and the original
        // procedure runs.
        if (SukunaExecGuard.isActive()) return;
        if (entity == null) return;
        if (!(entity instanceof LivingEntity living)) return;

        JujutsucraftModVariables.PlayerVariables jjcVars = entity
                .getCapability(java.util.Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());

        if (!SukunaFormUtil.isSukunaForm(entity)) return;

        JujutsucraftaddonModVariables.PlayerVariables addonVars = entity
                .getCapability(java.util.Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        if (!addonVars.InfusedDomain) return;

        String sel = jjcVars.PlayerSelectCurseTechniqueName == null ? "" : jjcVars.PlayerSelectCurseTechniqueName;
        String clean = sel.replaceAll("§.", "");
        // Only these two selections are handled here; any other Sukuna technique falls through to
        // the original release.
        boolean isCharged = clean.contains("Close-Range Dismantle") || clean.contains("Dismantle Net");
        if (!isCharged) return;

        if (entity instanceof ServerPlayer sp) {
            // Without the sukuna_dismantle_charge_active flag there is nothing to release, and the
            // original procedure runs.
            if (!sp.getPersistentData().m_128471_("sukuna_dismantle_charge_active")) return;

            // A cooldown discards the charge and cancels, so no Dismantle fires and RemoveCE is
            // not called.
            if (living.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())
                    || living.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())) {
                SukunaDismantleChargeProcedure.resetCharge(sp);
                ci.cancel();
                return;
            }

            // onKeyRelease yields the charge level, which is passed unchanged to whichever
            // technique fires.
            int chargeLevel = SukunaDismantleChargeProcedure.onKeyRelease(sp);

            // The Close-Range name is tested first, so any name containing both strings fires
            // Close-Range Dismantle.
            if (clean.contains("Close-Range Dismantle")) {
                SukunaCloseRangeDismantleProcedure.execute(sp, chargeLevel);
            } else {
                SukunaDismantleNetProcedure.execute(sp, entity.m_6144_(), chargeLevel);
            }

            // RemoveCE runs once per fired release, after either Dismantle variant.
            RemoveCE.execute(entity, entity.m_9236_());

            ci.cancel();
        }
    }

}
