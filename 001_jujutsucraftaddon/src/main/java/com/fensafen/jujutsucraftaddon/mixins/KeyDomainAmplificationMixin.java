/*
 * Runs ahead of the Domain Amplification key procedure for server players. Authorized admin Gojo
 * players are handled entirely here: the effect is toggled, the admin procedure is notified, a
 * chat message is sent, and the base procedure is cancelled. Every other player reaches the base
 * procedure unless the vessel-lock game rule is on, they lack the effect, they count as a vessel,
 * and AdvancementHelper refuses them. That refusal is audit-logged and cancels the key press.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.procedures.AdminGojoCanonicalAbilitiesProcedure;
import com.fensafen.jujutsucraftaddon.util.AdvancementHelper;
import com.fensafen.jujutsucraftaddon.util.JjkuAuditLog;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyDomainAmplificationOnKeyPressedProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Authorized admin Gojo players toggle Domain Amplification directly. When
 * {@code jjku_sukuna_vessel_lock_abilities} is on, Sukuna vessels without the
 * mastery_domain_amplification advancement cannot activate it.
 */
@Mixin(
    value = KeyDomainAmplificationOnKeyPressedProcedure.class,
    priority = -10000
)
public abstract class KeyDomainAmplificationMixin {
    @Inject(at = {@At("HEAD")}, method = {"execute"}, remap = false, cancellable = true)
    private static void execute(Entity entity, CallbackInfo ci) {
        // Returning here leaves ci uncancelled, so null entities, non-ServerPlayers and players
        // outside a ServerLevel run the base procedure unchanged.
        if (entity == null) {
            return;
        }
        if (!(entity instanceof ServerPlayer sp)) {
            return;
        }
        if (!(sp.m_9236_() instanceof ServerLevel)) {
            return;
        }

        if (AdminGojoCanonicalAbilitiesProcedure.isAuthorizedAdminGojo(sp)) {
            jjku$toggleAdminGojoDomainAmplification(sp);
            ci.cancel();
            return;
        }

        // A player who already has the effect is never blocked, so the lock only limits
        // activation.
        if (sp.m_21023_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get())) {
            return;
        }

        if (!sp.m_9236_().m_46469_().m_46207_(JujutsucraftaddonModGameRules.JJKU_SUKUNA_VESSEL_LOCK_ABILITIES)) {
            return;
        }

        // A missing capability counts as not flagged, although SUKUNA_EFFECT alone still marks the
        // player as a vessel.
        boolean flagSukuna = sp.getCapability(
                JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY,
                null
        ).map(vars -> vars.flag_sukuna).orElse(false);
        boolean isVessel = flagSukuna || sp.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
        if (!isVessel) {
            return;
        }

        // Vessel path: require mastery_domain_amplification.
        if (AdvancementHelper.canUseDomainAmplification(sp)) {
            return;
        }
        // The denial is logged under SECURITY as DA_DENIED before the press is cancelled, so the
        // base procedure never runs for it.
        JjkuAuditLog.log(JjkuAuditLog.Category.SECURITY, sp,
                "DA_DENIED", "no mastery_domain_amplification advancement");
        ci.cancel();
    }

    /**
     * The toggle follows current state: having DOMAIN_AMPLIFICATION turns it off, and lacking it
     * turns it on.
     */
    private static void jjku$toggleAdminGojoDomainAmplification(ServerPlayer player) {
        boolean enabled = !player.m_21023_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get());
        if (enabled) {
            // The new amplifier copies that of the current f_19600_ effect, or 0 when it is
            // absent; for example, amplifier 2 there gives amplification amplifier 2.
            MobEffectInstance damageBoost = player.m_21124_(MobEffects.f_19600_);
            int amplifier = damageBoost == null ? 0 : damageBoost.m_19564_();
            // An Integer.MAX_VALUE duration means the effect does not run out on its own in
            // practice; the next toggle removes it.
            player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get(),
                    Integer.MAX_VALUE, amplifier, false, true, true));
        } else {
            player.m_21195_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get());
        }

        // Called after the effect has changed, so the admin procedure receives the new state in
        // enabled.
        AdminGojoCanonicalAbilitiesProcedure.onAdminDomainAmplificationToggled(player, enabled);
        // The message is the translated effect key followed by ": true" or ": false".
        player.m_5661_(Component.m_237115_("effect.domain_amplification").m_130946_(": " + enabled), false);
    }
}
