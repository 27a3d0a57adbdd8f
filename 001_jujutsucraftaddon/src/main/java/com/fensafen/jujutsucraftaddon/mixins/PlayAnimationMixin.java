/*
 * Sends the base mod's attack-event animation handler to the addon's NewPlayAnimation when the
 * attacked entity is in an addon animation state. The head hook reads the entity's addon
 * capability values and checks a list of addon mob effects. On any match it cancels the original
 * handler. It then passes the event, the entity's level, the damage source and the entity to
 * NewPlayAnimation.execute. In every other case the original handler runs untouched.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.NewPlayAnimation;

import java.util.Objects;

import net.mcreator.jujutsucraft.procedures.PlayAnimationIfPossibleProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingAttackEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PlayAnimationIfPossibleProcedure.class, priority = -1000)
public abstract class PlayAnimationMixin {

	@Inject(method = "onEntityAttacked", at = @At("HEAD"), cancellable = true, remap = false)
	private static void onEntityAttackedMixin(LivingAttackEvent event, CallbackInfo ci) {
		// Missing events or entities fall through to the base handler.
		if (event == null || event.getEntity() == null)
			return;
		if (!shouldUseAddonPlayerAnimation(event.getEntity()))
			return;
		// Cancelling first stops the base handler's body from running after this hook, so only the
		// addon animation logic handles this attack.
		ci.cancel();
		// m_9236_ supplies the entity's level, which NewPlayAnimation receives as its world
		// argument.
		NewPlayAnimation.execute(event, event.getEntity().m_9236_(), event.getSource(), event.getEntity());
	}

	private static boolean shouldUseAddonPlayerAnimation(Entity entity) {
		if (entity instanceof LivingEntity living) {
			// An entity without the addon capability gets a default PlayerVariables, so the result
			// rests on those defaults and on the effect checks.
			JujutsucraftaddonModVariables.PlayerVariables anim = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
			// Any single condition is enough: Run exactly 1, any positive Moveset,
			// AnimationDefense or AnimationYuzuki, or any listed effect active. For example,
			// Moveset 2 with no effects returns true. Objects.requireNonNull throws if a
			// registered effect resolves to null, instead of passing null to the effect check.
			return anim.Run == 1 || anim.Moveset > 0 || anim.AnimationDefense > 0 || anim.AnimationYuzuki > 0
					|| living.m_21023_(Objects.requireNonNull(JujutsucraftaddonModMobEffects.PROJECTION_ANIM.get()))
					|| living.m_21023_(Objects.requireNonNull(JujutsucraftaddonModMobEffects.ANIM_1.get()))
					|| living.m_21023_(Objects.requireNonNull(JujutsucraftaddonModMobEffects.ANIM_2.get()))
					|| living.m_21023_(Objects.requireNonNull(JujutsucraftaddonModMobEffects.ANIM_3.get()))
					|| living.m_21023_(Objects.requireNonNull(JujutsucraftaddonModMobEffects.ANIM_4.get()))
					|| living.m_21023_(Objects.requireNonNull(JujutsucraftaddonModMobEffects.ANIMATION_TWO.get()))
					|| living.m_21023_(Objects.requireNonNull(JujutsucraftaddonModMobEffects.ANIMATION_HEIAN.get()))
					|| living.m_21023_(Objects.requireNonNull(JujutsucraftaddonModMobEffects.MURASAKI_EFFECT.get())) || living.m_21023_(Objects.requireNonNull(JujutsucraftaddonModMobEffects.WORLD_GOJO.get()))
					|| living.m_21023_(Objects.requireNonNull(JujutsucraftaddonModMobEffects.WORLD_CUT.get())) || living.m_21023_(Objects.requireNonNull(JujutsucraftaddonModMobEffects.DODGE.get()))
					|| living.m_21023_(Objects.requireNonNull(JujutsucraftaddonModMobEffects.JACKPOT.get())) || living.m_21023_(Objects.requireNonNull(JujutsucraftaddonModMobEffects.SOKA_MONA.get()))
					|| living.m_21023_(Objects.requireNonNull(JujutsucraftaddonModMobEffects.COUNTER.get()));
		}
		// Entities that are not LivingEntity always keep the base handler.
		return false;
	}

}
