package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.util.AdvancementHelper;
import com.fensafen.jujutsucraftaddon.util.JjkuAuditLog;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.DomainExpansionEffectStartedappliedProcedure;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injects at HEAD of the domain expansion effect-started procedure and cancels it
 * for server players who may not use Domain Expansion: the effect is removed and
 * the attempt is written to the audit log.
 */
@Mixin(value = DomainExpansionEffectStartedappliedProcedure.class, priority = -10000)
public abstract class DomainExpansionEffectStartedMixin {

    /**
     * Runs before the procedure body. Cancelling here skips the whole procedure, so the permission
     * check has to happen at HEAD.
     */
    @Inject(at = @At("HEAD"), method = "execute", remap = false, cancellable = true)
    private static void execute(Entity entity, CallbackInfo ci) {
        if (entity == null)
            return;
        // Only server players are gated. Other entities, and calls made on the client side, pass
        // through untouched.
        if (!(entity instanceof ServerPlayer serverPlayer))
            return;
        if (!(serverPlayer.m_9236_() instanceof ServerLevel))
            return;

        // Authorised: let the original procedure run unchanged.
        if (AdvancementHelper.canUseDomainExpansion(serverPlayer))
            return;

        // Unauthorised: strip the DE effect and cancel the procedure.
        serverPlayer.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());

        // If the capability is absent, a fresh default variable set is used, so the vessel check
        // then rests on the effect alone.
        JujutsucraftModVariables.PlayerVariables vars = serverPlayer
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, (Direction) null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        // This only picks the audit label. Vessels and everyone else are stripped and cancelled
        // the same way.
        boolean isVessel = vars.flag_sukuna
                || serverPlayer.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());

        JjkuAuditLog.log(
                JjkuAuditLog.Category.SECURITY,
                serverPlayer,
                isVessel ? "VESSEL_DE_EFFECT_STRIPPED" : "DE_EFFECT_STRIPPED",
                "no mastery_domain_expansion advancement (effect-started intercept)");

        // Cancel comes after the strip and the log, so a blocked attempt is always recorded before
        // the procedure is skipped.
        ci.cancel();
    }
}
