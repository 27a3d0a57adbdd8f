/*
 * Runs the Ash Menagerie moves, chosen by the skill slot resolved for CT_ID, for player casters.
 * Four moves share a per-target brand stack that is kept in the target's persistent data under two
 * tags: a count capped at 10 and the caster-level time of the last refresh. Each move reads brands
 * through getAshBrands before it deals damage, so stacks scale the damage, then adds or consumes
 * them. Every path ends with clearTechniqueCast, and slot 20 hands off to the shared domain
 * expansion.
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

public class AshMenagerieTechniqueProcedure {
	/**
	 * Passed both to slot resolution and to domain preparation, so these two must agree on the
	 * same technique number.
	 */
	public static final double CT_ID = 116.0;
	public static final double DOMAIN_STYLE_ID = 147.0;
	private static final String CT_NAME = "Ash Menagerie";
	private static final String TAG_ASH_BRAND_STACK = "jjkur_ash_brand_stack";
	private static final String TAG_ASH_BRAND_LAST = "jjkur_ash_brand_last";
	/**
	 * Compared against the difference of two values from m_46467_ on the caster's level: a stack
	 * whose last refresh is more than 220 units old counts as zero.
	 */
	private static final long BRAND_TIMEOUT = 220L;
	/**
	 * Entry point: a non-player entity only has its cast cleared, and the m_5776_ check returns
	 * early without clearing anything.
	 */
	public static void executeNative(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (!(entity instanceof Player)) {
			CustomTechniqueScaffoldSupport.clearTechniqueCast(entity);
			return;
		}
		Player player = (Player) entity;
		if (player.m_9236_().m_5776_()) {
			return;
		}
		// Slots 3 to 6 map to the four moves; slot 20 first records the domain style and then
		// starts the domain; any other slot just clears the cast.
		switch (CustomTechniqueScaffoldSupport.resolveSkillSlot(player, CT_ID)) {
			case 3 -> cinderWolf(player);
			case 4 -> emberSerpent(player);
			case 5 -> herdOfPanic(player);
			case 6 -> ashHide(player);
			case 20 -> {
				CustomTechniqueDomainProcedure.prepareCustomDomainCast(player, CT_ID, DOMAIN_STYLE_ID);
				OtherDomainExpansionProcedure.execute(world, x, y, z, player);
			}
			default -> CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
		}
	}
	/**
	 * Dash strike that damages up to four living entities within 5.5 units that lie in front of
	 * the caster, each adding one brand.
	 */
	private static void cinderWolf(Player player) {
		Level level = player.m_9236_();
		Vec3 look = player.m_20252_(1.0F).m_82541_();
		// Sets motion to the look x and z scaled by 1.05, with a vertical value that is the larger
		// of the current m_20184_ y and 0.16.
		player.m_20334_(look.f_82479_ * 1.05, Math.max(player.m_20184_().f_82480_, 0.16), look.f_82481_ * 1.05);
		player.f_19864_ = true;
		int hits = 0;
		for (LivingEntity target : CustomTechniqueScaffoldSupport.nearbyLiving(player, 5.5)) {
			// Only successful hits count toward the cap of four, so entities whose damage fails do
			// not use up a slot.
			if (hits >= 4) {
				break;
			}
			Vec3 toTarget = target.m_20191_().m_82399_().m_82546_(player.m_20299_(1.0F));
			// A dot product below 0.05 between unit vectors means the target is more than about 87
			// degrees off the look direction, so it is skipped.
			if (toTarget.m_82541_().m_82526_(look) < 0.05) continue;
			int brands = getAshBrands(player, target);
			// Brands are read before this hit adds one: with 6 brands, min(4, 6) = 4 gives 6.5 + 4
			// = 10.5 damage.
			float damage = 6.5F + Math.min(4, brands) * 1.0F;
			if (CustomTechniqueScaffoldSupport.hurtWithFallback(player, target, damage)) {
				target.m_20254_(2);
				CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19597_, 35, 1);
				addAshBrands(player, target, 1);
				hits++;
			}
		}
		Vec3 center = player.m_20182_().m_82520_(0.0, 1.0, 0.0);
		Vec3 lineEnd = player.m_20299_(1.0F).m_82549_(look.m_82490_(4.8));
		CustomTechniqueScaffoldSupport.spawnLineBurst(level, player.m_20299_(1.0F), lineEnd, ParticleTypes.f_123783_, ParticleTypes.f_123744_, 8, 0.08, 0.01);
		if (hits > 0) {
			// Blocks along the 4.8-unit line are broken only when at least one target was hit.
			CustomTechniqueScaffoldSupport.destroyBlocksAlongLine(level, player.m_20299_(1.0F), lineEnd, 0.72, player);
		}
		CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123783_, center, 30, 0.9, 0.6, 0.9, 0.03);
		CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123744_, center, 18, 0.7, 0.4, 0.7, 0.02);
		CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123797_, center, 14, 0.7, 0.4, 0.7, 0.08);
		CustomTechniqueScaffoldSupport.playSound(level, center, SoundEvents.f_12619_, SoundSource.PLAYERS, 0.9F, 0.8F);
		CustomTechniqueScaffoldSupport.playSound(level, center, SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0F, 1.1F);
		if (hits == 0) {
			CustomTechniqueScaffoldSupport.sendActionBar(player, "Ash Menagerie: Cinder Wolf nao encontrou presa.");
		}
		CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
	}
	/**
	 * Single-target strike on the entity found along the look within 18 units, with a splash
	 * around the impact point.
	 */
	private static void emberSerpent(Player player) {
		Level level = player.m_9236_();
		LivingEntity target = CustomTechniqueScaffoldSupport.findLookTarget(player, 18.0, 2.0);
		if (target == null) {
			CustomTechniqueScaffoldSupport.sendActionBar(player, "Ash Menagerie: Ember Serpent sem alvo.");
			CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
			return;
		}
		Vec3 from = player.m_20299_(1.0F);
		Vec3 to = target.m_20191_().m_82399_();
		Vec3 direction = to.m_82546_(from).m_82541_();
		CustomTechniqueScaffoldSupport.spawnLineBurst(level, from, to, ParticleTypes.f_123745_, ParticleTypes.f_123783_, 14, 0.1, 0.01);
		// Twelve points spaced 1.2 apart cover 14.4 units along the direction, whatever the actual
		// distance to the target.
		for (int i = 1; i <= 12; i++) {
			Vec3 point = from.m_82549_(direction.m_82490_(i * 1.2));
			CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123745_, point, 3, 0.08, 0.08, 0.08, 0.01);
			CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123783_, point, 4, 0.1, 0.1, 0.1, 0.01);
		}
		int targetBrands = getAshBrands(player, target);
		// Uses the count from before this hit, capped at 5: for example 3 brands give 9 + 3 * 1.6
		// = 13.8 damage.
		float damage = 9.0F + Math.min(5, targetBrands) * 1.6F;
		if (CustomTechniqueScaffoldSupport.hurtWithFallback(player, target, damage)) {
			addAshBrands(player, target, 2);
			CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19597_, 60, 4);
			CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19613_, 60, 1);
			CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19619_, 80, 0);
			// The detonation re-reads brands after the two just added, so 2 prior brands detonate
			// with 4; that is at least 3, so the light blast also breaks blocks.
			if (targetBrands >= 2) {
				detonateAshBrand(player, target, false);
			}
		}
		// Every other entity within 3.6 of the impact gets one brand before its 4.5 damage,
		// whether or not that damage lands.
		for (LivingEntity blast : CustomTechniqueScaffoldSupport.livingAroundPoint(player, to, 3.6)) {
			if (blast == target) {
				continue;
			}
			addAshBrands(player, blast, 1);
			CustomTechniqueScaffoldSupport.hurtWithFallback(player, blast, 4.5F);
			CustomTechniqueScaffoldSupport.addEffect(blast, MobEffects.f_19597_, 30, 1);
		}
		CustomTechniqueScaffoldSupport.spawnImpactBurst(level, to, ParticleTypes.f_123745_, ParticleTypes.f_123783_, 2.1, 26);
		CustomTechniqueScaffoldSupport.spawnShockwave(level, to, ParticleTypes.f_123744_, ParticleTypes.f_123783_, 2.4, 20);
		CustomTechniqueScaffoldSupport.destroyBlocksAlongLine(level, from, to, 0.86, player);
		CustomTechniqueScaffoldSupport.destroyBlocksSphere(level, to, 1.35, player);
		CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123745_, to, 16, 0.2, 0.4, 0.2, 0.02);
		CustomTechniqueScaffoldSupport.playSound(level, to, SoundEvents.f_11705_, SoundSource.PLAYERS, 0.9F, 1.15F);
		CustomTechniqueScaffoldSupport.playSound(level, to, SoundEvents.f_11789_, SoundSource.PLAYERS, 0.9F, 0.85F);
		CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
	}
	/**
	 * Area burst centred 8.5 units along the look from the m_20299_ position, hitting everything
	 * within 6 units.
	 */
	private static void herdOfPanic(Player player) {
		Level level = player.m_9236_();
		Vec3 look = player.m_20252_(1.0F).m_82541_();
		Vec3 center = player.m_20299_(1.0F).m_82549_(look.m_82490_(8.5));
		int hits = 0;
		int totalBrands = 0;
		for (LivingEntity target : CustomTechniqueScaffoldSupport.livingAroundPoint(player, center, 6.0)) {
			int brands = getAshBrands(player, target);
			// The sum of pre-hit brands across all targets decides the caster bonus: with at least
			// one hit, 6 or more grants two effects to the caster.
			totalBrands += brands;
			float damage = 5.0F + Math.min(4, brands) * 1.4F;
			if (CustomTechniqueScaffoldSupport.hurtWithFallback(player, target, damage)) {
				hits++;
			}
			// The brand, fire and knockback apply even when the damage call reports failure.
			addAshBrands(player, target, 1);
			target.m_20254_(2);
			CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19604_, 70, 0);
			CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19597_, 50, 2);
			knockAwayFromPoint(target, center, 0.45, 0.16);
		}
		CustomTechniqueScaffoldSupport.spawnImpactBurst(level, center, ParticleTypes.f_123783_, ParticleTypes.f_123744_, 2.7, 28);
		CustomTechniqueScaffoldSupport.spawnShockwave(level, center, ParticleTypes.f_123744_, ParticleTypes.f_123762_, 4.2, 26);
		if (hits > 0) {
			CustomTechniqueScaffoldSupport.destroyBlocksCylinder(level, center, 2.45, 1, 1, player);
		}
		// Three rings whose spread grows 1.2, 2.1 and 3.0 and whose height rises 0.35 per ring.
		for (int i = 0; i < 3; i++) {
			double radius = 1.2 + i * 0.9;
			Vec3 ringCenter = center.m_82520_(0.0, i * 0.35, 0.0);
			CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123783_, ringCenter, 34, radius, 0.25, radius, 0.04);
			CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123762_, ringCenter, 22, radius * 0.8, 0.2, radius * 0.8, 0.02);
			CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123744_, ringCenter, 12, radius * 0.6, 0.15, radius * 0.6, 0.01);
		}
		CustomTechniqueScaffoldSupport.playSound(level, center, SoundEvents.f_12620_, SoundSource.PLAYERS, 0.9F, 0.75F);
		CustomTechniqueScaffoldSupport.playSound(level, center, SoundEvents.f_11923_, SoundSource.PLAYERS, 0.7F, 1.3F);
		if (hits == 0) {
			CustomTechniqueScaffoldSupport.sendActionBar(player, "Ash Menagerie: Herd of Panic correu sem atingir.");
		} else if (totalBrands >= 6) {
			CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19596_, 80, 1);
			CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19600_, 60, 0);
		}
		CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
	}
	/**
	 * Consumes brands on nearby entities within 5 units with heavy detonations, and always buffs
	 * the caster.
	 */
	private static void ashHide(Player player) {
		Level level = player.m_9236_();
		Vec3 center = player.m_20182_().m_82520_(0.0, 1.0, 0.0);
		int burned = 0;
		int procced = 0;
		for (LivingEntity target : CustomTechniqueScaffoldSupport.nearbyLiving(player, 5.0)) {
			int brands = getAshBrands(player, target);
			if (brands > 0) {
				burned += brands;
				detonateAshBrand(player, target, true);
				procced++;
			} else if (procced < 3) {
				CustomTechniqueScaffoldSupport.hurtWithFallback(player, target, 4.0F);
				CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19597_, 30, 1);
			}
		}
		CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19609_, 50, 0);
		CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19596_, 70, 1);
		// The amplifier rises to 1 once 6 or more brands were consumed in total.
		CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19606_, 60, burned >= 6 ? 1 : 0);
		CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19607_, 80, 0);
		if (burned > 0) {
			// Amplifier is burned / 4 capped at 2: 5 brands give 1, 9 brands give 2.
			CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19617_, 100, Math.min(2, burned / 4));
		}
		if (burned > 0) {
			CustomTechniqueScaffoldSupport.spawnImpactBurst(level, center, ParticleTypes.f_123783_, ParticleTypes.f_123796_, 2.6, 30);
			CustomTechniqueScaffoldSupport.spawnShockwave(level, center, ParticleTypes.f_123746_, ParticleTypes.f_123783_, 3.2, 22);
		}
		CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123783_, center, 46, 1.1, 0.7, 1.1, 0.05);
		CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123796_, center, 26, 0.9, 0.6, 0.9, 0.02);
		CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123746_, center, 18, 0.8, 0.5, 0.8, 0.02);
		CustomTechniqueScaffoldSupport.playSound(level, center, SoundEvents.f_12052_, SoundSource.PLAYERS, 0.9F, 0.9F);
		CustomTechniqueScaffoldSupport.playSound(level, center, SoundEvents.f_11937_, SoundSource.PLAYERS, 0.9F, 0.7F);
		if (burned == 0) {
			CustomTechniqueScaffoldSupport.sendActionBar(player, "Ash Menagerie: Ash Hide ativado (sem marcas para consumir).");
		}
		CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
	}
	/**
	 * Deals damage that scales with the current brand count, applies effects by mode, then clears
	 * the stack, so later reads return zero.
	 */
	private static void detonateAshBrand(Player caster, LivingEntity target, boolean heavyHide) {
		int brands = getAshBrands(caster, target);
		// Heavy mode gives 4.5 + 1.7 per brand and light mode 3.5 + 1.2 per brand, each counting
		// at most 10 brands: 10 brands heavy give 21.5.
		float baseDamage = heavyHide ? 4.5F + Math.min(10, brands) * 1.7F : 3.5F + Math.min(10, brands) * 1.2F;
		if (brands <= 0) {
			baseDamage = heavyHide ? 4.5F : 3.0F;
		}
		CustomTechniqueScaffoldSupport.hurtWithFallback(caster, target, baseDamage);
		if (heavyHide) {
			CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19610_, 30, 0);
			CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19597_, 45, 2);
		} else {
			CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19613_, 40, 0);
		}
		target.m_20254_(2);
		Vec3 pos = target.m_20191_().m_82399_();
		Level level = target.m_9236_();
		CustomTechniqueScaffoldSupport.spawnImpactBurst(level, pos, ParticleTypes.f_123744_, ParticleTypes.f_123783_, heavyHide ? 1.9 : 1.2, heavyHide ? 20 : 12);
		CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123744_, pos, heavyHide ? 18 : 10, 0.2, 0.35, 0.2, 0.02);
		CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123783_, pos, heavyHide ? 14 : 8, 0.25, 0.35, 0.25, 0.03);
		// Heavy detonations always break a 1.45 sphere; light ones do so only with at least 3
		// brands, using a 1.1 sphere.
		if (heavyHide || brands >= 3) {
			CustomTechniqueScaffoldSupport.destroyBlocksSphere(level, pos, heavyHide ? 1.45 : 1.1, caster);
		}
		clearAshBrands(target);
	}
	/**
	 * Adds to the stack after dropping an expired one, so stale brands never carry over; zero or
	 * negative values and null arguments change nothing.
	 */
	private static void addAshBrands(Player caster, LivingEntity target, int value) {
		if (caster == null || target == null || value <= 0) {
			return;
		}
		long now = caster.m_9236_().m_46467_();
		long last = target.getPersistentData().m_128454_(TAG_ASH_BRAND_LAST);
		if (now - last > BRAND_TIMEOUT) {
			target.getPersistentData().m_128405_(TAG_ASH_BRAND_STACK, 0);
		}
		int current = target.getPersistentData().m_128451_(TAG_ASH_BRAND_STACK);
		// Caps at 10: 9 current plus 2 stores 10. The timestamp is refreshed on every add, which
		// restarts the expiry window.
		target.getPersistentData().m_128405_(TAG_ASH_BRAND_STACK, Math.min(10, current + value));
		target.getPersistentData().m_128356_(TAG_ASH_BRAND_LAST, now);
	}
	/**
	 * Reading also writes: an expired stack is reset to 0 in the target's data before returning.
	 */
	private static int getAshBrands(Player caster, LivingEntity target) {
		if (caster == null || target == null) {
			return 0;
		}
		long now = caster.m_9236_().m_46467_();
		// Expiry example: last 1000 and now 1221 differ by 221, which is over 220, so the stack is
		// reset.
		long last = target.getPersistentData().m_128454_(TAG_ASH_BRAND_LAST);
		// Brands expire once BRAND_TIMEOUT ticks pass without a refresh
		if (now - last > BRAND_TIMEOUT) {
			target.getPersistentData().m_128405_(TAG_ASH_BRAND_STACK, 0);
			return 0;
		}
		// Clamps to 0 in case a negative count was stored under the tag.
		return Math.max(0, target.getPersistentData().m_128451_(TAG_ASH_BRAND_STACK));
	}
	/**
	 * Setting the timestamp to 0 makes later reads treat the stack as expired once the level time
	 * passes 220.
	 */
	private static void clearAshBrands(LivingEntity target) {
		if (target == null) {
			return;
		}
		target.getPersistentData().m_128405_(TAG_ASH_BRAND_STACK, 0);
		target.getPersistentData().m_128356_(TAG_ASH_BRAND_LAST, 0L);
	}
	/**
	 * Pushes the target horizontally away from a point while keeping any upward motion already
	 * larger than the given lift.
	 */
	private static void knockAwayFromPoint(LivingEntity target, Vec3 center, double horizontalStrength, double upward) {
		if (target == null || center == null) {
			return;
		}
		Vec3 dir = target.m_20182_().m_82546_(center);
		Vec3 horiz = new Vec3(dir.f_82479_, 0.0, dir.f_82481_);
		// A target almost exactly above or at the centre has no usable horizontal direction, so it
		// falls back to the +z axis, which avoids normalising a zero vector.
		if (horiz.m_82556_() < 0.0001) {
			horiz = new Vec3(0.0, 0.0, 1.0);
		}
		Vec3 push = horiz.m_82541_().m_82490_(horizontalStrength);
		target.m_20334_(push.f_82479_, Math.max(target.m_20184_().f_82480_, upward), push.f_82481_);
		target.f_19864_ = true;
	}
}
