/*
 * Implements the technique with id CT_ID for players. executeNative maps the player's resolved
 * skill slot to one of four attacks or to a domain cast. The attacks share a per-target hunger
 * mark count kept in the target's persistent data; marks cap at 12, lapse after more than
 * HUNGER_TIMEOUT ticks without a new mark, and raise both damage and caster healing. feedCaster
 * turns each attack's results into healing plus a timed effect on the caster. Each attack method
 * ends by clearing the technique cast.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.List;

import net.mcreator.jujutsucraft.procedures.OtherDomainExpansionProcedure;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

public class IdolOfHungerTechniqueProcedure {
	public static final double CT_ID = 115.0;
	public static final double DOMAIN_STYLE_ID = 146.0;
	private static final String CT_NAME = "Idol of Hunger";
	private static final String TAG_HUNGER_STACK = "jjkur_idol_hunger_stack";
	private static final String TAG_HUNGER_LAST = "jjkur_idol_hunger_last";
	private static final long HUNGER_TIMEOUT = 220L;

	/**
	 * Non-players have their cast cleared and nothing else happens; on the client the method
	 * returns without clearing. Slot 20 prepares the domain with DOMAIN_STYLE_ID and hands off to
	 * the domain expansion. Any slot not listed only clears the cast.
	 */
	public static void executeNative(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (!(entity instanceof Player)) {
			CustomTechniqueScaffoldSupport.clearTechniqueCast(entity);
			return;
		}
		Player player = (Player) entity;
		if (player.m_9236_().m_5776_())
			return;
		int slot = CustomTechniqueScaffoldSupport.resolveSkillSlot(player, CT_ID);
		switch (slot) {
			case 3: {
				idolBite(player);
				return;
			}
			case 4: {
				bellyMaw(player);
				return;
			}
			case 5: {
				profaneFasting(player);
				return;
			}
			case 6: {
				banquetOfPanic(player);
				return;
			}
			case 20: {
				CustomTechniqueDomainProcedure.prepareCustomDomainCast(player, CT_ID, DOMAIN_STYLE_ID);
				OtherDomainExpansionProcedure.execute(world, x, y, z, player);
				return;
			}
			default: {
				CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
			}
		}
	}

	/**
	 * The player lunges along the look direction at 0.9 horizontally, keeping at least 0.14 upward
	 * speed. The hurt-marked flag is set so the new motion reaches the client. The target is the
	 * entity being looked at, or else the first entry of the nearby list within 2.8.
	 */
	private static void idolBite(Player player) {
		Level level = player.m_9236_();
		Vec3 look = player.m_20252_(1.0F).m_82541_();
		player.m_20334_(look.f_82479_ * 0.9, Math.max(player.m_20184_().f_82480_, 0.14), look.f_82481_ * 0.9);
		player.f_19864_ = true;

		LivingEntity target = CustomTechniqueScaffoldSupport.findLookTarget(player, 7.0, 1.8);
		if (target == null) {
			List<LivingEntity> nearby = CustomTechniqueScaffoldSupport.nearbyLiving(player, 2.8);
			target = nearby.isEmpty() ? null : nearby.get(0);
		}

		if (target != null) {
			// Stacks are read before this bite adds any, so damage is 7 plus 1.3 per mark,
			// counting at most 4 marks. For example, 3 marks give 10.9 and 6 marks give 12.2.
			int stacks = getHungerStacks(player, target);
			float bite = 7.0F + Math.min(4, stacks) * 1.3F;
			// Marks, debuffs and healing apply only when the hit lands. Healing is 2.5 plus 0.5
			// per prior mark, so 4 marks heal 4.5, and 3 or more marks raise the caster's effect
			// to amplifier 1.
			if (CustomTechniqueScaffoldSupport.hurtWithFallback(player, target, bite)) {
				addHungerStacks(player, target, 2);
				CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19613_, 55, 0);
				CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19597_, 40, 1);
				feedCaster(player, 2.5F + (stacks * 0.5F), stacks >= 3 ? 1 : 0);
			}
			Vec3 impact = target.m_20191_().m_82399_();
			CustomTechniqueScaffoldSupport.spawnImpactBurst(level, impact, ParticleTypes.f_123798_,
					ParticleTypes.f_123746_, 1.5, 18);
			CustomTechniqueScaffoldSupport.destroyBlocksSphere(level, impact, 1.0, player);
			CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123798_, impact, 18, 0.25, 0.35,
					0.25, 0.08);
			CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123746_, impact, 10, 0.2, 0.35,
					0.2, 0.02);
			CustomTechniqueScaffoldSupport.playSound(level, impact, SoundEvents.f_11912_, SoundSource.PLAYERS,
					0.8F, 0.7F);
			CustomTechniqueScaffoldSupport.playSound(level, impact, SoundEvents.f_11958_, SoundSource.PLAYERS,
					0.7F, 1.15F);
		} else {
			CustomTechniqueScaffoldSupport.sendActionBar(player, CT_NAME + ": Idol Bite sem alvo.");
		}

		Vec3 casterCenter = player.m_20182_().m_82520_(0.0, 1.0, 0.0);
		CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123797_, casterCenter, 16, 0.6, 0.4, 0.6,
				0.08);
		CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
	}

	private static void bellyMaw(Player player) {
		Level level = player.m_9236_();
		// The aim point is 6.5 blocks ahead of the eyes, and living entities within 4.7 of it are
		// affected.
		Vec3 lookPos = player.m_20299_(1.0F).m_82549_(player.m_20252_(1.0F).m_82541_().m_82490_(6.5));
		int affected = 0;
		int totalStacks = 0;
		for (LivingEntity entity : CustomTechniqueScaffoldSupport.livingAroundPoint(player, lookPos, 4.7)) {
			int stacks = getHungerStacks(player, entity);
			totalStacks += stacks;
			// Damage is 5 plus 1.1 per prior mark, counting at most 5. Unlike Idol Bite, the mark,
			// the pull and the debuffs apply even when the hurt call fails.
			float damage = 5.0F + Math.min(5, stacks) * 1.1F;
			if (CustomTechniqueScaffoldSupport.hurtWithFallback(player, entity, damage))
				affected++;
			addHungerStacks(player, entity, 1);
			pullTowardPoint(entity, lookPos, 0.55, 0.08);
			CustomTechniqueScaffoldSupport.addEffect(entity, MobEffects.f_19597_, 55, 3);
			CustomTechniqueScaffoldSupport.addEffect(entity, MobEffects.f_19613_, 40, 0);
		}
		if (affected > 0) {
			// Healing counts landed hits plus all prior marks, including marks on entities that
			// were not hurt. For example, 2 hits with 4 marks in total heal 1.5 + 1.6 + 0.6 = 3.7,
			// and 5 or more marks raise the amplifier to 1.
			feedCaster(player, 1.5F + (affected * 0.8F) + (totalStacks * 0.15F), totalStacks >= 5 ? 1 : 0);
		} else {
			CustomTechniqueScaffoldSupport.sendActionBar(player, CT_NAME + ": Belly Maw nao encontrou presa.");
		}

		CustomTechniqueScaffoldSupport.spawnLineBurst(level, player.m_20299_(1.0F), lookPos,
				ParticleTypes.f_123762_, ParticleTypes.f_123746_, 10, 0.12, 0.01);
		CustomTechniqueScaffoldSupport.spawnImpactBurst(level, lookPos, ParticleTypes.f_123762_, ParticleTypes.f_123746_,
				2.4, 28);
		CustomTechniqueScaffoldSupport.spawnShockwave(level, lookPos, ParticleTypes.f_123746_, ParticleTypes.f_123762_,
				3.5, 24);
		// Blocks are broken only when at least one hit landed.
		if (affected > 0) {
			CustomTechniqueScaffoldSupport.destroyBlocksCylinder(level, lookPos, 2.3, 1, 1, player);
		}
		for (int i = 0; i < 4; i++) {
			Vec3 p = lookPos.m_82520_(0.0, i * 0.35, 0.0);
			CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123762_, p, 28, 1.2, 0.2, 1.2, 0.02);
			CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123746_, p, 16, 0.9, 0.15, 0.9, 0.015);
		}
		CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123777_, lookPos, 14, 0.7, 0.25, 0.7,
				0.005);
		CustomTechniqueScaffoldSupport.playSound(level, lookPos, SoundEvents.f_215778_, SoundSource.PLAYERS,
				0.8F, 0.7F);
		CustomTechniqueScaffoldSupport.playSound(level, lookPos, SoundEvents.f_11957_, SoundSource.PLAYERS, 0.8F, 0.8F);
		CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
	}

	private static void profaneFasting(Player player) {
		Level level = player.m_9236_();
		Vec3 center = player.m_20182_().m_82520_(0.0, 1.0, 0.0);
		int affected = 0;
		int worked = 0;
		// The caster's own buffs apply even with no one nearby. The extra effect below needs
		// health under 60% of the maximum, such as under 12 of 20.
		CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19596_, 180, 1);
		CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19600_, 140, 0);
		CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19606_, 100, 0);
		if (player.m_21223_() < player.m_21233_() * 0.6F) {
			CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19605_, 80, 0);
		}
		for (LivingEntity entity : CustomTechniqueScaffoldSupport.nearbyLiving(player, 9.0)) {
			int stacks = getHungerStacks(player, entity);
			// worked counts only entities that already carried marks, and only those feed the
			// caster; 3 such entities heal 2 + 1.8 = 3.8 at amplifier 1. The stacks >= 2 check
			// also uses the count from before this call added its mark.
			if (stacks > 0)
				worked++;
			affected++;
			addHungerStacks(player, entity, 1);
			CustomTechniqueScaffoldSupport.addEffect(entity, MobEffects.f_19612_, 140, 1);
			CustomTechniqueScaffoldSupport.addEffect(entity, MobEffects.f_19613_, 100, 1);
			CustomTechniqueScaffoldSupport.addEffect(entity, MobEffects.f_19599_, 100, 1);
			if (stacks >= 2)
				CustomTechniqueScaffoldSupport.addEffect(entity, MobEffects.f_19597_, 50, 2);
		}
		if (worked > 0) {
			feedCaster(player, 2.0F + (worked * 0.6F), worked >= 3 ? 1 : 0);
		}

		CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123771_, center, 26, 1.1, 0.8, 1.1, 0.05);
		CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123762_, center, 24, 1.2, 0.5, 1.2, 0.02);
		CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123746_, center, 14, 0.9, 0.5, 0.9, 0.01);
		CustomTechniqueScaffoldSupport.spawnShockwave(level, center, ParticleTypes.f_123771_, ParticleTypes.f_123746_,
				2.6, 18);
		CustomTechniqueScaffoldSupport.playSound(level, center, SoundEvents.f_11739_, SoundSource.PLAYERS,
				0.8F, 0.6F);
		if (affected == 0) {
			CustomTechniqueScaffoldSupport.sendActionBar(player, CT_NAME + ": Jejum Profanado ativo (sem alvos por perto).");
		}
		CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
	}

	private static void banquetOfPanic(Player player) {
		Level level = player.m_9236_();
		Vec3 center = player.m_20182_().m_82520_(0.0, 1.0, 0.0);
		int consumedMarks = 0;
		int affected = 0;
		for (LivingEntity entity : CustomTechniqueScaffoldSupport.nearbyLiving(player, 10.0)) {
			int stacks = getHungerStacks(player, entity);
			// Marked entities take 6 plus 2 per mark, counting at most 10 marks, so 12 marks give
			// 26. Unmarked entities take 3.5.
			float damage = stacks > 0 ? 6.0F + Math.min(10, stacks) * 2.0F : 3.5F;
			if (CustomTechniqueScaffoldSupport.hurtWithFallback(player, entity, damage)) {
				affected++;
			}
			// Marks are consumed and cleared whether or not the hit landed, and marked targets are
			// pulled toward the caster's center.
			if (stacks > 0) {
				consumedMarks += stacks;
				clearHungerStacks(entity);
				CustomTechniqueScaffoldSupport.addEffect(entity, MobEffects.f_19604_, 80, 0);
				CustomTechniqueScaffoldSupport.addEffect(entity, MobEffects.f_19613_, 70, 1);
				pullTowardPoint(entity, center, 0.35, 0.12);
			} else {
				CustomTechniqueScaffoldSupport.addEffect(entity, MobEffects.f_19597_, 30, 1);
			}
		}
		if (affected > 0) {
			// For example, 2 hits and 9 consumed marks heal 4 + 1.6 + 3.15 = 8.75 at amplifier 2
			// (8 or more marks; 4 or more give 1). The 80-tick effect below gets amplifier 1 from
			// 6 marks.
			feedCaster(player, 4.0F + (affected * 0.8F) + (consumedMarks * 0.35F),
					consumedMarks >= 8 ? 2 : (consumedMarks >= 4 ? 1 : 0));
			CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19600_, 80, consumedMarks >= 6 ? 1 : 0);
		} else {
			CustomTechniqueScaffoldSupport.sendActionBar(player, CT_NAME + ": Banquet of Panic sem presas.");
		}

		CustomTechniqueScaffoldSupport.spawnImpactBurst(level, center, ParticleTypes.f_123771_,
				ParticleTypes.f_123798_, 3.0, 34);
		CustomTechniqueScaffoldSupport.spawnShockwave(level, center, ParticleTypes.f_123798_,
				ParticleTypes.f_123771_, 4.6, 28);
		if (affected > 0) {
			CustomTechniqueScaffoldSupport.destroyBlocksCylinder(level, center, 2.8, 1, 1, player);
		}
		for (int i = 0; i < 5; i++) {
			Vec3 p = center.m_82520_(0.0, i * 0.25, 0.0);
			CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123771_, p, 20, 1.4, 0.2, 1.4, 0.08);
			CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123798_, p, 12, 0.9, 0.2, 0.9, 0.08);
		}
		// The particle count is 6 plus 2 per hit, clamped to the range 6 to 28, so 5 hits give 16
		// and 15 hits give 28.
		CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123750_, center,
				Math.max(6, Math.min(28, 6 + affected * 2)), 0.8, 0.6, 0.8, 0.03);
		CustomTechniqueScaffoldSupport.playSound(level, center, SoundEvents.f_215769_, SoundSource.PLAYERS, 0.7F, 1.35F);
		CustomTechniqueScaffoldSupport.playSound(level, center, SoundEvents.f_11912_, SoundSource.PLAYERS, 0.8F, 0.55F);
		CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
	}

	/**
	 * Only a positive amount is healed. Every caller in this class passes an amplifier of 0 or
	 * more, so each call also applies the 100-tick effect.
	 */
	private static void feedCaster(Player player, float healAmount, int absorptionAmp) {
		if (player == null)
			return;
		if (healAmount > 0.0F)
			player.m_5634_(healAmount);
		if (absorptionAmp >= 0) {
			CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19617_, 100, absorptionAmp);
		}
	}

	/**
	 * Marks are stored on the target rather than per owner, so marks from any caster add to the
	 * same count; the owner only supplies the world's game time. An expired count is reset before
	 * adding, then capped at 12, so 11 + 2 gives 12, while 3 marks last set 300 ticks ago plus 2
	 * give 2. The timestamp is refreshed on every add.
	 */
	private static void addHungerStacks(Player owner, LivingEntity target, int amount) {
		if (owner == null || target == null || amount <= 0)
			return;
		long now = owner.m_9236_().m_46467_();
		long last = target.getPersistentData().m_128454_(TAG_HUNGER_LAST);
		if (now - last > HUNGER_TIMEOUT) {
			target.getPersistentData().m_128405_(TAG_HUNGER_STACK, 0);
		}
		int current = target.getPersistentData().m_128451_(TAG_HUNGER_STACK);
		target.getPersistentData().m_128405_(TAG_HUNGER_STACK, Math.min(12, current + amount));
		target.getPersistentData().m_128356_(TAG_HUNGER_LAST, now);
	}

	// Stacks expire once more than HUNGER_TIMEOUT ticks have passed since the last mark
	private static int getHungerStacks(Player owner, LivingEntity target) {
		// Besides returning 0, this writes an expired count back as 0. A target that was never
		// marked reads a timestamp of 0, so it counts as expired once game time passes 220.
		if (owner == null || target == null)
			return 0;
		long now = owner.m_9236_().m_46467_();
		long last = target.getPersistentData().m_128454_(TAG_HUNGER_LAST);
		if (now - last > HUNGER_TIMEOUT) {
			target.getPersistentData().m_128405_(TAG_HUNGER_STACK, 0);
			return 0;
		}
		return Math.max(0, target.getPersistentData().m_128451_(TAG_HUNGER_STACK));
	}

	/**
	 * Zeroing the timestamp makes the next read treat the count as expired, provided game time is
	 * above HUNGER_TIMEOUT.
	 */
	private static void clearHungerStacks(LivingEntity target) {
		if (target == null)
			return;
		target.getPersistentData().m_128405_(TAG_HUNGER_STACK, 0);
		target.getPersistentData().m_128356_(TAG_HUNGER_LAST, 0L);
	}

	/**
	 * Horizontal velocity is set toward the point at horizontalPower, and vertical speed is kept
	 * at least verticalMin. Targets within 0.01 blocks of the point horizontally (squared length
	 * under 1e-4) are skipped, which also avoids normalizing a zero vector.
	 */
	private static void pullTowardPoint(LivingEntity target, Vec3 point, double horizontalPower, double verticalMin) {
		if (target == null || point == null)
			return;
		Vec3 delta = point.m_82546_(target.m_20182_());
		Vec3 horizontal = new Vec3(delta.f_82479_, 0.0, delta.f_82481_);
		if (horizontal.m_82556_() < 1.0E-4)
			return;
		Vec3 impulse = horizontal.m_82541_().m_82490_(horizontalPower);
		target.m_20334_(impulse.f_82479_, Math.max(target.m_20184_().f_82480_, verticalMin), impulse.f_82481_);
		target.f_19864_ = true;
	}
}
