/*
 * After the cursed speech procedure finishes on the server, this looks up a base cooldown for the
 * entity's stored "skill" value, scales it by the brain damage amplifier and applies it only if
 * the current cooldown is shorter. inumakiCooldownFor maps skill ids to base ticks; other ids give
 * 0 and leave cooldowns untouched.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.CursedSpeechProcedure;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replays the Inumaki cursed speech cooldown after the original procedure finishes.
 * The cooldown is scaled up by brain damage and only applied when the current cooldown is shorter.
 */
@Mixin(value = CursedSpeechProcedure.class, priority = 1000000)
public abstract class InumakiCursedSpeechCooldownMixin {

	@Inject(method = "execute", at = @At("TAIL"), remap = false)
	private static void jjku$ensureInumakiCooldown(LevelAccessor world, Entity entity, CallbackInfo ci) {
		if (!(entity instanceof LivingEntity living) || living.m_9236_().m_5776_())
			return;

		double skill = entity.getPersistentData().m_128459_("skill");
		int baseCd = inumakiCooldownFor(skill);
		if (baseCd <= 0)
			return;

		int brainAmp = 0;
		// Without brain damage the amplifier stays 0, so the scale is exactly 1.
		MobEffectInstance brainDmg = living.m_21124_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get());
		if (brainDmg != null)
			brainAmp = brainDmg.m_19564_();

		// Each amplifier level adds 25%: skill 305 (base 200) at amplifier 2 gives 200 × 1.5 = 300
		// ticks.
		double scale = 1.0 + brainAmp * 0.25;
		int scaledCd = (int) Math.round(baseCd * scale);

		MobEffectInstance current = living.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
		int curDuration = current != null ? current.m_19557_() : 0;
		// An existing cooldown at least this long is kept, so a longer one is never shortened.
		if (curDuration >= scaledCd)
			return;

		// Replace the current cooldowns with the scaled one.
		living.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
		living.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
		living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), scaledCd, 0,
				false, false));
		// The combat cooldown is capped at 100 ticks, so 300 becomes 100.
		living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(),
				Math.min(100, scaledCd), 0, false, false));
		// Stores the unscaled base, not the brain-damage value.
		entity.getPersistentData().m_128347_("COOLDOWN_TICKS", baseCd);
	}

	private static int inumakiCooldownFor(double skill) {
		if (skill == 304)
			return 100;
		if (skill == 305)
			return 200;
		if (skill == 306)
			return 240;
		if (skill == 307)
			return 280;
		if (skill == 308)
			return 400;
		if (skill == 309)
			return 400;
		// Skills 308 and 309 share 400; any other id returns 0, which the caller treats as nothing
		// to apply.
		return 0;
	}
}
