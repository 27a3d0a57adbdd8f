/*
 * Takes over the base mod's start-logic check for PlanksSteveEntity only. Stun or cancel-technique
 * effects force false. When the entity reports a physical action candidate, the result comes from
 * three blocking effects. Any other entity, or a steve with no candidate, falls through to the
 * original method.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.entity.PlanksSteveEntity;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.LogicStartProcedure;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LogicStartProcedure.class, remap = false)
public abstract class PlanksSteveLogicStartMixin {
	/**
	 * The descriptor selects the execute overload that takes an Entity and returns a boolean.
	 */
	@Inject(method = "execute(Lnet/minecraft/world/entity/Entity;)Z", at = @At("HEAD"), cancellable = true)
	private static void jjkur$planksStevePhysicalGate(Entity entity, CallbackInfoReturnable<Boolean> callback) {
		if (!(entity instanceof PlanksSteveEntity steve))
			return;
		// Stun and cancel-technique are checked before the candidate test, so they block even when
		// no physical action is pending.
		if (steve.m_21023_(JujutsucraftModMobEffects.STUN.get())
				|| steve.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get())) {
			callback.setReturnValue(false);
			return;
		}
		if (!steve.physicalActionCandidate())
			return;
		// The result is true only when none of the cursed-technique, combat-cooldown or unstable
		// effects is active.
		callback.setReturnValue(!steve.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())
				&& !steve.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())
				&& !steve.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get()));
	}
}
