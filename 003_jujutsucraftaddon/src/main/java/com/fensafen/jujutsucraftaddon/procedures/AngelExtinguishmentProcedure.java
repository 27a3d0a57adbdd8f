/*
 * Area ability run only on a ServerLevel, and only when the caster has none of three blocking
 * effects. Every other living entity in a box around the caster loses the cursed technique effect,
 * is stunned for 100 ticks, gets both cooldown effects for 6000 ticks, has its persistent "skill"
 * value zeroed and gets yellow particles. The caster then receives the same two cooldown effects,
 * so the check at the top blocks reuse for 5 minutes. The caster gets these effects even if no
 * entity was in range.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/** Angel's Extinguishment: yellow AoE that strips the cursed technique from nearby entities. */
public class AngelExtinguishmentProcedure {

	/**
	 * Added to each side of the caster's bounding box horizontally; the vertical reach is fixed at
	 * 6.
	 */
	private static final double RANGE = 14.0D;
	private static final int STUN_TICKS = 100; // 5s
	private static final int ATTACK_DISABLE_TICKS = 6000; // 5 minutes
	private static final int COOLDOWN_TICKS = 6000; // 5 minutes

	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (!(entity instanceof LivingEntity caster))
			return;
		if (!(world instanceof ServerLevel serverLevel))
			return;
		// Any one of these three effects cancels the cast; the caster cooldown applied at the end
		// sets two of them.
		if (caster.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())
				|| caster.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())
				|| caster.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get()))
			return;

		caster.m_20182_();
		// The box grows the bounding box itself. A 0.6-wide caster gets a 28.6-wide area, and
		// because the area is a box, its corners reach farther than 14 blocks.
		AABB box = caster.m_20191_().m_82377_(RANGE, 6.0D, RANGE);
		// The filter keeps only living entities that are alive and are not the caster, which the
		// unchecked cast in the loop relies on.
		List<Entity> targets = serverLevel.m_6249_(caster, box, ex -> ex instanceof LivingEntity && ex.m_6084_() && ex != caster);

		// RGB (1, 1, 0) gives yellow, at particle scale 2.
		DustParticleOptions yellow = new DustParticleOptions(new Vector3f(1.0F, 1.0F, 0.0F), 2.0F);
		for (Entity e : targets) {
			LivingEntity target = (LivingEntity) e;

			// Remove the cursed technique effect
			target.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
			// Brief stun
			applyShortStun(target, STUN_TICKS);
			// 5-minute attack disable
			applyAttackDisable(target, ATTACK_DISABLE_TICKS);
			// Force skill reset
			target.getPersistentData().m_128347_("skill", 0.0D);

			// Yellow flash effect
			serverLevel.m_8767_(yellow, target.m_20185_(), target.m_20186_() + 1.0D, target.m_20189_(), 16, 0.3D, 0.3D, 0.3D, 0.02D);
			// Particles are sent from the server, spread 0.2 blocks around a point one block above
			// the target's feet.
			serverLevel.m_8767_(ParticleTypes.f_123810_, target.m_20185_(), target.m_20186_() + 1.0D, target.m_20189_(), 6, 0.2D, 0.2D, 0.2D, 0.01D);
		}

		// Cooldown on the caster to prevent instant reuse
		applyCasterCooldown(caster, COOLDOWN_TICKS);
	}

	/**
	 * Amplifier 254 is the stun strength; the duration comes from the caller (100 ticks is 5 s).
	 */
	private static void applyShortStun(LivingEntity target, int ticks) {
		if (target.m_9236_().m_5776_())
			return;
		target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks, 254, false, false));
	}

	/**
	 * These are the same two effects that the cast check tests, so a hit entity cannot cast this
	 * ability while they last.
	 */
	private static void applyAttackDisable(LivingEntity target, int ticks) {
		if (target.m_9236_().m_5776_())
			return;
		target.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), ticks, 0, false, false));
		target.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), ticks, 0, false, false));
	}

	private static void applyCasterCooldown(LivingEntity caster, int ticks) {
		if (caster.m_9236_().m_5776_())
			return;
		caster.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), ticks, 0, false, false));
		caster.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), ticks, 0, false, false));
	}
}
