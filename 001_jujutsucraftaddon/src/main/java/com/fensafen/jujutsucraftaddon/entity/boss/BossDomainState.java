/*
 * Runs one domain expansion for a live boss. The constructor fixes the center at the boss's
 * position, the radius, the duration and the starting health. `open` writes the domain keys into
 * the boss's persistent data, applies the domain effect and spawns the arena visual. `tick` runs
 * every server tick: it tracks integrity damage, closes through `boss.closeBossDomain()` when any
 * end condition holds, and every 12 ticks attacks hostile occupants. `close` undoes what `open`
 * set.
 */
package com.fensafen.jujutsucraftaddon.entity.boss;

import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.procedures.LogicAttackDomainProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Domain lifetime owned by its live boss. */
final class BossDomainState {
	private final AbstractWindBossEntity boss;
	private final boolean shrine;
	private final Vec3 center;
	private final double radius;
	private final int duration;
	private float previousHealth;
	private double integrityDamage;
	private final String ability;
	private BossArenaVisualEntity visual;
	private long openedAt;

	BossDomainState(AbstractWindBossEntity boss, boolean shrine) {
		this.boss = boss;
		this.shrine = shrine;
		this.center = boss.m_20182_();
		this.radius = AbstractWindBossEntity.tuning(
				shrine ? "boss.heian.domain_radius" : "boss.void.domain_radius", shrine ? 24.0 : 20.0);
		// Duration is in ticks and is used for both the effect length and the visual's lifetime.
		this.duration = (int) AbstractWindBossEntity.tuning("boss.domain.duration", 240.0);
		this.previousHealth = boss.m_21223_();
		this.ability = shrine ? "boss_sukuna_heian_domain" : "boss_void_devourer_domain";
	}

	void open(ServerLevel level) {
		openedAt = level.m_46467_();
		boss.getPersistentData().m_128347_("skill_domain", shrine ? 1.0 : 1001.0);
		boss.getPersistentData().m_128347_("x_pos_doma", center.f_82479_);
		boss.getPersistentData().m_128347_("y_pos_doma", center.f_82480_);
		boss.getPersistentData().m_128347_("z_pos_doma", center.f_82481_);
		boss.getPersistentData().m_128379_("Failed", false);
		boss.getPersistentData().m_128379_("Cover", false);
		boss.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), duration, 1, false, true));
		// If the effect is not present right after being added, the domain closes at once and no
		// visual or sound is produced.
		if (!boss.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
			boss.closeBossDomain();
			return;
		}
		this.visual = BossArenaVisualEntity.spawn(boss, center, shrine, (float) radius, duration);
		level.m_5594_(null, boss.m_20183_(),
				shrine ? SoundEvents.f_12563_ : SoundEvents.f_215771_,
				SoundSource.HOSTILE, 1.4F, shrine ? 0.72F : 0.55F);
	}

	void tick(ServerLevel level) {
		long age = level.m_46467_() - openedAt;
		double healthLoss = previousHealth - boss.m_21223_();
		// Health lost counts fully toward integrity and healing repairs only half, floored at
		// zero. For example, going from 100 to 90 health adds 10, then healing to 96 gives -6 ×
		// 0.5 = -3, leaving 7.
		integrityDamage = Math.max(0.0, integrityDamage + (healthLoss > 0.0 ? healthLoss : healthLoss * 0.5));
		previousHealth = boss.m_21223_();
		boss.getPersistentData().m_128347_("totalDamage", integrityDamage);
		boss.getPersistentData().m_128347_("oldHealth", previousHealth);
		// Closes when the boss is dead or under the `m_21525_` check, or has lost the effect. It
		// also closes when `domainExpired` reports the end of the duration, distance from the
		// center, or the integrity limit, or when upkeep energy cannot be paid.
		if (!boss.m_6084_() || boss.m_21525_()
				|| !boss.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
				|| BossCombatMath.domainExpired(age, duration, boss.m_20182_().m_82557_(center),
						radius, integrityDamage, boss.m_21233_(),
						AbstractWindBossEntity.tuning("boss.domain.break_hp_fraction", 0.15))
				|| !boss.spendDomainEnergy(AbstractWindBossEntity.tuning("boss.domain.upkeep", 2.0))) {
			boss.closeBossDomain();
			return;
		}
		// Attacks pulse on ages 12, 24, 36 and so on; age 0 is skipped.
		if (age < 12 || age % 12 != 0) return;
		// The box query is refined to a true sphere by testing each bounding-box center against
		// radius squared.
		List<LivingEntity> occupants = level.m_6443_(LivingEntity.class,
				new AABB(center, center).m_82400_(radius), boss::isHostileTo).stream()
				.filter(entity -> entity.m_20191_().m_82399_().m_82557_(center) <= radius * radius)
				.toList();
		// Any occupant with its own domain effect or a nonzero "select" value counts as a clash,
		// which suppresses every attack this pulse.
		boolean opposingField = occupants.stream().anyMatch(entity -> entity.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
				|| entity.getPersistentData().m_128459_("select") != 0.0);
		if (visual != null) visual.setClashing(opposingField);
		if (opposingField) return;
		// Only occupants passing the boss's `m_142582_` check are kept, nearest first, capped at
		// 24.
		List<LivingEntity> targets = occupants.stream().filter(boss::m_142582_)
				.sorted(Comparator.comparingDouble(
						entity -> entity.m_20191_().m_82399_().m_82557_(center)))
				.limit(24).toList();
		for (LivingEntity target : targets) {
			// Re-checked per target because an earlier hit in this loop can kill the boss or close
			// the domain.
			if (!boss.m_6084_() || !boss.domainActive()) return;
			target.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.NEUTRALIZATION.get(),
					14, shrine ? 11 : 1011, false, false));
			boolean applied = LogicAttackDomainProcedure.execute(level, boss, target);
			if (!applied) continue;
			Vec3 hit = target.m_20191_().m_82399_();
			if (shrine) {
				// Pulses fall on multiples of 12, so the cleave angle alternates between +45 and
				// -45 on every other pulse.
				BossCleaveVisualEntity.spawn(level, hit, boss.m_146908_(), 90.0F,
						age % 24 == 0 ? 45.0F : -45.0F, 0.85F);
			} else {
				level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_SHOCK_HIT.get(),
						hit.f_82479_, hit.f_82480_, hit.f_82481_, 1, 0, 0, 0, 0);
			}
			// "DomainAttack" is raised only around the damage call. The `finally` restores it to
			// its prior value only while the domain is still active, so a close during the hit
			// leaves it cleared.
			boolean previousTag = boss.getPersistentData().m_128471_("DomainAttack");
			boolean dealt;
			try {
				boss.getPersistentData().m_128379_("DomainAttack", true);
				dealt = boss.damageTargetInCombo(target, boss.abilityDamage(ability), 0.0);
			} finally {
				boss.getPersistentData().m_128379_("DomainAttack",
						previousTag && boss.domainActive());
			}
			// The void domain drags targets toward a point 2 blocks above the center by keeping
			// 70% of their velocity and adding 0.15 along the unit pull. The pull is skipped
			// within 1 block of that point.
			if (dealt && !shrine && boss.allowsTechniqueForce(target)) {
				Vec3 pull = center.m_82520_(0,2,0).m_82546_(hit);
				if (pull.m_82556_() > 1) boss.setVictimMotion(target, target.m_20184_().m_82490_(0.7).m_82549_(pull.m_82541_().m_82490_(0.15)));
			}
		}
	}

	void close() {
		if (visual != null) visual.m_146870_();
		boss.getPersistentData().m_128347_("skill_domain", 0.0);
		boss.getPersistentData().m_128379_("DomainAttack", false);
		boss.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
	}
}
