/*
 * Runs a custom cursed technique whose moves build up and spend spore stacks on each target.
 * executeNative finds the player's selected skill slot and sends it to one of four attacks or to a
 * domain expansion cast. Each target stores its stack count and the time it was last infected in
 * its persistent data. addSporeStacks and getSporeStacks both reset the count once more than
 * SPORE_TIMEOUT has passed since that time. Three moves add stacks, while Corpse Blossom detonates
 * them for damage scaled by the count and then zeroes it.
 */
package com.fensafen.jujutsucraftaddon.procedures;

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

public class CatacombMoldTechniqueProcedure {
	/**
	 * This id goes to both the slot resolver and the domain preparation, while DOMAIN_STYLE_ID is
	 * used only for the domain cast.
	 */
	public static final double CT_ID = 114.0;
	public static final double DOMAIN_STYLE_ID = 145.0;
	private static final String CT_NAME = "Catacomb Mold";
	private static final String TAG_SPORE_STACK = "jjkur_mold_spore_stack";
	private static final String TAG_SPORE_LAST = "jjkur_mold_spore_last";
	/**
	 * This value is compared with the gap between the level's time counter and the stored
	 * last-infection time, so it is in the same units as that counter.
	 */
	private static final long SPORE_TIMEOUT = 220L;

	public static void executeNative(LevelAccessor world, double x, double y, double z, Entity entity) {
		// A non-player caster only has its cast cleared, because every move below needs a Player.
		if (!(entity instanceof Player player)) {
			CustomTechniqueScaffoldSupport.clearTechniqueCast(entity);
			return;
		}
		// When this level check is true the method returns without clearing the cast, so the moves
		// run only when it is false.
		if (player.m_9236_().m_5776_()) {
			return;
		}

		// Slots 3 to 6 map to the four moves and slot 20 to the domain, and any other slot just
		// clears the cast.
		switch (CustomTechniqueScaffoldSupport.resolveSkillSlot(player, CT_ID)) {
			case 3 -> ravenousSpores(player);
			case 4 -> ruinMycelium(player);
			case 5 -> macabreFruiting(player);
			case 6 -> corpseBlossom(player);
			case 20 -> {
				// The custom-domain preparation runs with this technique's ids before the shared
				// domain procedure takes over, and this branch does not clear the cast itself.
				CustomTechniqueDomainProcedure.prepareCustomDomainCast(player, CT_ID, DOMAIN_STYLE_ID);
				OtherDomainExpansionProcedure.execute(world, x, y, z, player);
			}
			default -> CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
		}
	}

	private static void ravenousSpores(Player player) {
		Level level = player.m_9236_();
		Vec3 eye = player.m_20299_(1.0F);
		Vec3 view = player.m_20252_(1.0F).m_82541_();
		int hits = 0;
		// Candidates come from an 8.5 radius around the player, and the loop stops after six
		// successful hits. A failed hurt neither counts nor adds stacks or effects.
		for (LivingEntity living : CustomTechniqueScaffoldSupport.nearbyLiving(player, 8.5)) {
			if (hits >= 6) {
				break;
			}
			// Only targets in front of the player and close to the look ray are hit
			Vec3 rel = living.m_20191_().m_82399_().m_82546_(eye);
			// along is the projection of the target's centre onto the unit look vector, so a
			// target behind the eye (negative) or more than 9 along it is skipped.
			double along = rel.m_82526_(view);
			if (along < 0.0 || along > 9.0) {
				continue;
			}
			// closest is the point on the look ray at that projection, and the target's centre
			// must pass the 5.5 distance check against it.
			Vec3 closest = eye.m_82549_(view.m_82490_(along));
			if (living.m_20191_().m_82399_().m_82557_(closest) <= 5.5) {
				if (CustomTechniqueScaffoldSupport.hurtWithFallback(player, living, 5.5F)) {
					addSporeStacks(player, living, 1);
					CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19614_, 90, 0);
					CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19612_, 80, 0);
					hits++;
				}
			}
		}
		Vec3 pos = player.m_20182_().m_82520_(0.0, 1.0, 0.0);
		CustomTechniqueScaffoldSupport.spawnLineBurst(level, eye, eye.m_82549_(view.m_82490_(8.0)), ParticleTypes.f_123749_, ParticleTypes.f_123771_, 10, 0.1, 0.01);
		CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123749_, pos, 34, 1.1, 0.6, 1.1, 0.03);
		CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123771_, pos, 14, 0.8, 0.5, 0.8, 0.04);
		CustomTechniqueScaffoldSupport.playSound(level, pos, SoundEvents.f_12388_, SoundSource.PLAYERS, 0.9F, 0.8F);
		CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
	}

	private static void ruinMycelium(Player player) {
		Level level = player.m_9236_();
		// The blast is centred 9 blocks ahead of the eye along the look direction rather than on
		// an entity, so it lands even in open air.
		Vec3 center = player.m_20299_(1.0F).m_82549_(player.m_20252_(1.0F).m_82541_().m_82490_(9.0));
		int affected = 0;
		for (LivingEntity living : CustomTechniqueScaffoldSupport.livingAroundPoint(player, center, 4.3)) {
			// Stacks are read before this hit adds one, so damage uses the earlier count: 3 stacks
			// give 4.0 + 3 * 0.8 = 6.4. Stacks and effects are applied even when the hurt fails,
			// but only successful hurts count toward affected.
			int stacks = getSporeStacks(player, living);
			if (CustomTechniqueScaffoldSupport.hurtWithFallback(player, living, 4.0F + (stacks * 0.8F))) {
				affected++;
			}
			addSporeStacks(player, living, 1);
			CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19597_, 70, 4);
			CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19613_, 70, 1);
			CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19599_, 90, 1);
		}

		for (int i = 0; i < 3; i++) {
			Vec3 p = center.m_82520_(0.0, i * 0.35, 0.0);
			CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123749_, p, 32, 1.7, 0.2, 1.7, 0.02);
			CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123762_, p, 20, 1.2, 0.25, 1.2, 0.01);
		}
		CustomTechniqueScaffoldSupport.spawnImpactBurst(level, center, ParticleTypes.f_123749_, ParticleTypes.f_123762_, 2.2, 28);
		CustomTechniqueScaffoldSupport.spawnShockwave(level, center, ParticleTypes.f_123749_, ParticleTypes.f_123771_, 3.2, 22);
		// Blocks are destroyed only when at least one hurt succeeded, and otherwise the player
		// gets a no-target message.
		if (affected > 0) {
			CustomTechniqueScaffoldSupport.destroyBlocksCylinder(level, center, 2.05, 1, 0, player);
		}
		CustomTechniqueScaffoldSupport.playSound(level, center, SoundEvents.f_12388_, SoundSource.PLAYERS, 1.1F, 0.6F);
		if (affected == 0) {
			CustomTechniqueScaffoldSupport.sendActionBar(player, "Catacomb Mold: Ruin Mycelium sem alvo.");
		}
		CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
	}

	private static void macabreFruiting(Player player) {
		Level level = player.m_9236_();
		Vec3 center = player.m_20299_(1.0F).m_82549_(player.m_20252_(1.0F).m_82541_().m_82490_(11.0));
		int affected = 0;
		for (LivingEntity living : CustomTechniqueScaffoldSupport.livingAroundPoint(player, center, 5.5)) {
			// Stacks are added before they are read, so a fresh target is hit at 2 stacks: 5.0 + 2
			// * 0.7 = 6.4. The min caps the bonus at 4 stacks, so damage is at most 7.8.
			addSporeStacks(player, living, 2);
			int stacks = getSporeStacks(player, living);
			if (CustomTechniqueScaffoldSupport.hurtWithFallback(player, living, 5.0F + (Math.min(4, stacks) * 0.7F))) {
				affected++;
			}
			CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19614_, 120, 1);
			CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19597_, 45, 1);
		}

		for (int i = 0; i < 5; i++) {
			Vec3 p = center.m_82520_(0.0, i * 0.45, 0.0);
			CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123749_, p, 28, 1.0, 0.15, 1.0, 0.03);
			CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123771_, p, 10, 0.8, 0.2, 0.8, 0.03);
		}
		CustomTechniqueScaffoldSupport.spawnImpactBurst(level, center, ParticleTypes.f_123749_, ParticleTypes.f_123796_, 2.8, 30);
		CustomTechniqueScaffoldSupport.spawnShockwave(level, center, ParticleTypes.f_123771_, ParticleTypes.f_123749_, 3.6, 24);
		if (affected > 0) {
			CustomTechniqueScaffoldSupport.destroyBlocksCylinder(level, center, 2.45, 2, 1, player);
		}
		CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123796_, center, 18, 0.8, 0.3, 0.8, 0.01);
		CustomTechniqueScaffoldSupport.playSound(level, center, SoundEvents.f_11913_, SoundSource.PLAYERS, 0.5F, 1.6F);
		if (affected == 0) {
			CustomTechniqueScaffoldSupport.sendActionBar(player, "Catacomb Mold: Macabre Fruiting germinou sem alvo.");
		}
		CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
	}

	private static void corpseBlossom(Player player) {
		Level level = player.m_9236_();
		// Any primary target is detonated first with prioritizeDamage set, so an unstacked primary
		// takes 5.0 instead of 3.0.
		LivingEntity primary = CustomTechniqueScaffoldSupport.findLookTarget(player, 18.0, 2.3);
		if (primary != null) {
			detonateSpores(player, primary, true);
		}
		int detonations = 0;
		// Within 9 blocks, the first two other targets detonate whether or not they carry stacks,
		// and after that only stacked ones do. The loop ends at six detonations, and the primary
		// is not counted.
		for (LivingEntity living : CustomTechniqueScaffoldSupport.nearbyLiving(player, 9.0)) {
			if (living == primary) {
				continue;
			}
			int stacks = getSporeStacks(player, living);
			if (stacks <= 0 && detonations >= 2) {
				continue;
			}
			if (stacks > 0 || detonations < 2) {
				detonateSpores(player, living, false);
				detonations++;
			}
			if (detonations >= 6) {
				break;
			}
		}

		// Effects are centred on the primary when one was found, and otherwise one block above the
		// player.
		Vec3 pos = primary != null ? primary.m_20191_().m_82399_() : player.m_20182_().m_82520_(0.0, 1.0, 0.0);
		CustomTechniqueScaffoldSupport.spawnImpactBurst(level, pos, ParticleTypes.f_123771_, ParticleTypes.f_123749_, 2.3, 28);
		CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123771_, pos, 26, 0.8, 0.8, 0.8, 0.08);
		CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123749_, pos, 34, 1.1, 0.8, 1.1, 0.05);
		CustomTechniqueScaffoldSupport.playSound(level, pos, SoundEvents.f_11913_, SoundSource.PLAYERS, 0.6F, 1.2F);
		CustomTechniqueScaffoldSupport.playSound(level, pos, SoundEvents.f_12388_, SoundSource.PLAYERS, 0.8F, 0.65F);
		CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
	}

	private static void detonateSpores(Player player, LivingEntity target, boolean prioritizeDamage) {
		int stacks = getSporeStacks(player, target);
		// With stacks, damage is 4.5 plus 2.6 per stack, capped at 22: 5 stacks give 17.5, and 7
		// give 22.7, which becomes 22. Without stacks it is a flat 5.0 or 3.0.
		float damage = stacks > 0 ? Math.min(22.0F, 4.5F + (stacks * 2.6F)) : (prioritizeDamage ? 5.0F : 3.0F);
		CustomTechniqueScaffoldSupport.hurtWithFallback(player, target, damage);
		if (stacks > 0) {
			// The first amplifier is 1 from 4 stacks up and 0 below that. The second is stacks / 2
			// capped at 3, so 5 stacks give 2.
			CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19615_, 70, Math.min(1, stacks >= 4 ? 1 : 0));
			CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19597_, 40, Math.min(3, stacks / 2));
			// Detonation spends every stack. The sphere radius starts at 1.0, grows 0.16 per stack
			// and caps at 1.9, so 5 stacks give 1.8.
			target.getPersistentData().m_128405_(TAG_SPORE_STACK, 0);
			CustomTechniqueScaffoldSupport.destroyBlocksSphere(target.m_9236_(), target.m_20191_().m_82399_(), Math.min(1.9, 1.0 + (stacks * 0.16)), player);
		} else {
			// An unstacked target gets one stack instead, so a later Corpse Blossom has stacks to
			// detonate.
			addSporeStacks(player, target, 1);
			CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19614_, 60, 0);
		}
		// The timestamp is refreshed in both branches, which restarts the expiry window even right
		// after the stacks were zeroed.
		target.getPersistentData().m_128356_(TAG_SPORE_LAST, player.m_9236_().m_46467_());
	}

	private static void addSporeStacks(Player owner, LivingEntity target, int amount) {
		// A null owner or target, or an amount of zero or less, leaves the stored data unchanged.
		if (owner == null || target == null || amount <= 0) {
			return;
		}
		long now = owner.m_9236_().m_46467_();
		// Stacks expire when the target has not been infected for a while
		if (now - target.getPersistentData().m_128454_(TAG_SPORE_LAST) > SPORE_TIMEOUT) {
			target.getPersistentData().m_128405_(TAG_SPORE_STACK, 0);
		}
		int current = target.getPersistentData().m_128451_(TAG_SPORE_STACK);
		// The count is capped at 10, so 9 stacks plus 2 give 10, and the new timestamp restarts
		// the window on every addition.
		target.getPersistentData().m_128405_(TAG_SPORE_STACK, Math.min(10, current + amount));
		target.getPersistentData().m_128356_(TAG_SPORE_LAST, now);
	}

	/**
	 * Reading also writes, since an expired count is zeroed in the stored data rather than only
	 * reported as 0. A negative stored count is reported as 0.
	 */
	private static int getSporeStacks(Player owner, LivingEntity target) {
		if (owner == null || target == null) {
			return 0;
		}
		long now = owner.m_9236_().m_46467_();
		long last = target.getPersistentData().m_128454_(TAG_SPORE_LAST);
		if (now - last > SPORE_TIMEOUT) {
			target.getPersistentData().m_128405_(TAG_SPORE_STACK, 0);
			return 0;
		}
		return Math.max(0, target.getPersistentData().m_128451_(TAG_SPORE_STACK));
	}
}
