/*
 * Replaces the upstream cursed-tool hit handling. If the attacker's "attack" flag is set and it
 * holds an Inverted Spear of Heaven or Black Rope tagged as a cursed tool, the living target gets
 * short cancel-technique and unstable effects and loses Infinity. Targets whose entity type
 * carries the ranged-ammo tag also get Weakness. Every call with a living target then reports the
 * attack to MahoragaAdaptation on the server.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.util.MahoragaAdaptation;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.CursedToolsAbilityProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CursedToolsAbilityProcedure.class, priority = 1000000)
public abstract class CursedToolsHabilityMixin {
	@Inject(at = @At(value = "HEAD"), method = "execute(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;)V", remap = false, cancellable = true)
	private static void execute(Entity entity, Entity entityiterator, CallbackInfo ci) {
		// The upstream body never runs, even when the checks below fail.
		ci.cancel();

		// A non-living target ends the call before the adaptation tracking.
		if (entity == null || !(entityiterator instanceof LivingEntity target)) {
			return;
		}

		if (entity.getPersistentData().m_128471_("attack")) {
			// An attacker that is not living gets the empty stack, which fails the tag test below.
			ItemStack equipmentItem = (entity instanceof LivingEntity livingEntity ? livingEntity.m_21205_() : ItemStack.f_41583_).m_41777_();
			// The cooldown check applies only to players. Other attackers skip it.
			if ((!(entity instanceof Player player) || !player.m_36335_().m_41519_(equipmentItem.m_41720_()))
					&& equipmentItem.m_204117_(ItemTags.create(new ResourceLocation("forge:cursed_tool")))
					&& (equipmentItem.m_150930_(JujutsucraftModItems.INVERTED_SPEAR_OF_HEAVEN.get())
							|| equipmentItem.m_150930_(JujutsucraftModItems.BLACK_ROPE.get()))) {
				if (!target.m_9236_().m_5776_()) {
					// The cancel effect lasts 1 tick and the unstable effect 10 ticks.
					target.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get(), 1, 0));
					target.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), 10, 0));
				}
				// Infinity is removed on both client and server.
				target.m_21195_(JujutsucraftModMobEffects.INFINITY_EFFECT.get());
				if (target.m_6095_().m_204039_(TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge:ranged_ammo")))
						&& !target.m_9236_().m_5776_()) {
					// Weakness at the target's current strength amplifier.
					MobEffectInstance _eff = target.m_21124_(MobEffects.f_19600_);
					if (_eff != null) {
						// For example, Strength with amplifier 1 gives Weakness with amplifier 1.
						// Without Strength, Weakness has amplifier 0.
						target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 10, _eff.m_19564_(), false, false));
					} else {
						target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 10, 0, false, false));
					}
				}
			}
		}
		// Track the adaptation counter for the attacked entity.
		if (!entity.m_9236_().m_5776_()) {
			// This runs even when "attack" is false or the tool did not match.
			MahoragaAdaptation.observeAttack(entity, target);
		}
	}
}
