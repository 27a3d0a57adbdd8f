/*
 * Defines a 600-tick awakening for technique id 2, unlocked by an advancement. activate clears
 * native cooldowns, raises OutputLevel to at least 120, sets the start phase, plays a sound,
 * spawns particles and pushes nearby living entities away. tick re-asserts the maximum-output flag
 * and renews short effects on every call, switches phase after 20 ticks and restores curse power
 * periodically. end clears the flag, removes those effects and sets OutputLevel to 0.
 */
package com.fensafen.jujutsucraftaddon.awakening;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.AwakeningSystem;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;

import java.util.Objects;

import javax.annotation.Nonnull;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class GojoSecondAwakening implements AwakeningDefinition {

	public static final ResourceLocation ID = new ResourceLocation("jujutsucraftaddon", "gojo_hollow_ascension");
	private static final ResourceLocation UNLOCK = new ResourceLocation("jujutsucraftaddon", "gojo_awakening_unlock");
	private static final ResourceLocation ASCEND_SOUND = new ResourceLocation("jujutsucraftaddon", "satorugojo");
	/**
	 * Used as a floor only: a higher OutputLevel is left unchanged by forceMaximumOutput.
	 */
	private static final double MAXIMUM_OUTPUT_LEVEL = 120.0D;

	@Override public ResourceLocation id() { return ID; }
	@Override public String displayName() { return "Hollow Ascension"; }
	@Override public int requiredCtId() { return 2; }
	@Override public ResourceLocation unlockAdvancement() { return UNLOCK; }
	/**
	 * tick uses this to work back to the start time, and the HUD fill divides by it.
	 */
	@Override public int durationTicks() { return 600; }

	@Override
	public void activate(ServerPlayer player, AwakeningContext context) {
		AwakeningSystem.clearNativeCooldowns(player);
		context.vars().awakening.gojoMaximumOutput = true;
		forceMaximumOutput(player);
		AwakeningPresentation.setPhase(player, context.vars(), AwakeningPresentation.PHASE_GOJO_ASCENSION_START);
		AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), ASCEND_SOUND, 1.2F, 1.0F);
		if (player.m_9236_() instanceof ServerLevel serverLevel) {
			serverLevel.m_8767_(particle(ParticleTypes.f_123747_), player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 16, 0.5D, 0.6D, 0.5D, 0.0D);
			serverLevel.m_8767_(particle(ParticleTypes.f_123810_), player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 100, 0.9D, 1.4D, 0.9D, 0.05D);
			serverLevel.m_8767_(particle(ParticleTypes.f_175830_), player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 40, 0.7D, 1.0D, 0.7D, 0.18D);
			serverLevel.m_8767_(particle(ParticleTypes.f_123745_), player.m_20185_(), player.m_20186_() + 0.5D, player.m_20189_(), 24, 0.5D, 0.6D, 0.5D, 0.02D);
		}
		// Targets living entities in the player's bounding box grown by 6, skipping the player and
		// any that fail the alive check.
		for (LivingEntity nearby : player.m_9236_().m_45976_(LivingEntity.class, box(player.m_20191_().m_82400_(6.0D)))) {
			if (nearby != player && nearby.m_6084_()) {
				// The effect lasts 20 ticks at amplifier 2.
				nearby.m_7292_(new MobEffectInstance(effect(MobEffects.f_19597_), 20, 2, false, false, false));
				// The offset from the player is normalized and scaled to 0.5, with a +X vector
				// passed as the fallback for a zero offset. Only its horizontal parts are used,
				// with a fixed vertical of 0.18.
				Vec3 away = vec(TechniqueVectorHelper.normalizeOrFallback(
						nearby.m_20182_().m_82546_(player.m_20182_()), new Vec3(1.0D, 0.0D, 0.0D)).m_82490_(0.5D));
				nearby.m_5997_(away.f_82479_, 0.18D, away.f_82481_);
			}
		}
	}

	@Override
	public void tick(ServerPlayer player, AwakeningContext context) {
		// Start is derived rather than stored. For example, activeUntilGameTime 1600 minus 600
		// gives 1000, so at now 1015 elapsed is 15 and the start phase holds, and from 1020 the
		// active phase is set.
		long start = context.data().activeUntilGameTime - durationTicks();
		int elapsed = (int) (context.now() - start);
		context.vars().awakening.gojoMaximumOutput = true;
		if (elapsed < 20) {
			AwakeningPresentation.setPhase(player, context.vars(), AwakeningPresentation.PHASE_GOJO_ASCENSION_START);
		} else {
			AwakeningPresentation.setPhase(player, context.vars(), AwakeningPresentation.PHASE_GOJO_ASCENSION_ACTIVE);
		}

		// Each effect lasts only 10 ticks and is renewed every tick, so they run out shortly after
		// tick stops being called. end removes them at once.
		player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19596_), 10, 8, false, false, false));
		player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19600_), 10, 15, false, false, false));
		player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19617_), 10, 15, false, false, false));
		player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19606_), 10, 4, false, false, false));
		player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19603_), 10, 5, false, false, false));
		player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19598_), 10, 6, false, false, false));
		player.m_7292_(new MobEffectInstance(effect(JujutsucraftaddonModMobEffects.GOJO_IMBUED_POWER.get()), 10, 0, false, false, false));

		// Restores 150 curse power whenever f_19797_ is a multiple of 20.
		if (player.f_19797_ % 20 == 0) {
			AwakeningSystem.restoreCursePower(player, 150.0D);
		}
		// Clears native cooldowns and then calls the executor's accelerate step, on every tick.
		AwakeningSystem.clearNativeCooldowns(player);
		AwakeningExecutor.accelerateNativeCooldowns(player);

		if (player.m_9236_() instanceof ServerLevel serverLevel) {
			serverLevel.m_8767_(particle(ParticleTypes.f_123810_), player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 8, 0.25D, 0.8D, 0.25D, 0.01D);
			serverLevel.m_8767_(particle(ParticleTypes.f_123745_), player.m_20185_(), player.m_20186_() + 0.7D, player.m_20189_(), 6, 0.2D, 0.4D, 0.2D, 0.005D);
		}
	}

	@Override
	public void end(ServerPlayer player, AwakeningContext context, EndReason reason) {
		// Runs the same cleanup for every EndReason.
		context.vars().awakening.gojoMaximumOutput = false;
		player.m_21195_(effect(MobEffects.f_19596_));
		player.m_21195_(effect(MobEffects.f_19600_));
		player.m_21195_(effect(MobEffects.f_19617_));
		player.m_21195_(effect(MobEffects.f_19606_));
		player.m_21195_(effect(MobEffects.f_19603_));
		player.m_21195_(effect(MobEffects.f_19598_));
		player.m_21195_(effect(JujutsucraftaddonModMobEffects.GOJO_IMBUED_POWER.get()));
		// OutputLevel goes to 0, not back to the value it had before activation.
		resetMaximumOutput(player);

		if (player.m_9236_() instanceof ServerLevel sl) {
			sl.m_8767_(particle(ParticleTypes.f_123810_), player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 30, 1.5D, 1.5D, 1.5D, 0.05D);
			sl.m_8767_(particle(ParticleTypes.f_123745_), player.m_20185_(), player.m_20186_() + 0.5D, player.m_20189_(), 15, 0.8D, 0.8D, 0.8D, 0.01D);
		}
		AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), ASCEND_SOUND, 0.6F, 0.7F);
	}

	/**
	 * Syncs to the client only when the value actually changes.
	 */
	private void forceMaximumOutput(ServerPlayer player) {
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
			if (vars.OutputLevel < MAXIMUM_OUTPUT_LEVEL) {
				vars.OutputLevel = MAXIMUM_OUTPUT_LEVEL;
				vars.syncPlayerVariables(player);
			}
		});
	}

	/**
	 * Only a positive level is reset and synced.
	 */
	private void resetMaximumOutput(ServerPlayer player) {
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
			if (vars.OutputLevel > 0.0D) {
				vars.OutputLevel = 0.0D;
				vars.syncPlayerVariables(player);
			}
		});
	}

	@Nonnull private static MobEffect effect(@Nonnull MobEffect effect) { return Objects.requireNonNull(effect); }
	@Nonnull private static SimpleParticleType particle(@Nonnull SimpleParticleType particle) { return Objects.requireNonNull(particle); }
	@Nonnull private static Vec3 vec(@Nonnull Vec3 vec) { return Objects.requireNonNull(vec); }
	@Nonnull private static AABB box(@Nonnull AABB box) { return Objects.requireNonNull(box); }
}
