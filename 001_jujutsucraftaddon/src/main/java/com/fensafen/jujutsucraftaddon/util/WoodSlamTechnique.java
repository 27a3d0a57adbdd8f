/*
 * Runs one slam cast per server player, from press to release. started records a cast holding a
 * WoodSlamEntity when the wood technique is active and "skill" equals SKILL. Each tick revalidates
 * it, refreshes the cooldown, builds charge through WoodTechnique.charge and moves the block.
 * While PRESS_Z is set, only charge particles play; once it clears, aim picks a point, the block
 * is fired and finish ends the cast. bind ties the cast to one CURSED_TECHNIQUE effect instance,
 * so valid and finish act only on the effect this cast started with.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.WoodFragmentEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodShootingEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodSlamEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.ChargeParticleProcedure;
import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Stateful CT948 slam technique; one held-block cast per player. */
public final class WoodSlamTechnique {
	public static final int SLOT = 7;
	public static final int SKILL = 94807;
	public static final String ID = "wood_slam";
	/**
	 * Entity types in the forge:ranged_ammo tag are never chosen as aim targets.
	 */
	private static final TagKey<EntityType<?>> AMMO = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "ranged_ammo"));
	/**
	 * Keys are weak, so an entry does not keep a player object alive; started replaces any earlier
	 * entry, so a player has at most one Cast.
	 */
	private static final Map<ServerPlayer, Cast> CASTS = new WeakHashMap<>();
	private static final class Cast {
		final WoodSlamEntity block;
		/**
		 * Null until bound; while null, valid accepts any CURSED_TECHNIQUE instance.
		 */
		MobEffectInstance engine;
		Cast(WoodSlamEntity block) { this.block = block; }
	}
	private WoodSlamTechnique() {}
	public static boolean casting(ServerPlayer player) { return CASTS.containsKey(player); }
	public static boolean owns(ServerPlayer player, WoodSlamEntity block) { Cast cast = CASTS.get(player); return cast != null && cast.block == block && valid(player, cast); }

	public static void started(ServerPlayer player) {
		if (!WoodTechnique.active(player) || player.getPersistentData().m_128459_("skill") != SKILL) return;
		// A cast already recorded for the player is removed and its block passed to m_146870_
		// before a new held block is made.
		Cast previous = CASTS.remove(player); if (previous != null) previous.block.m_146870_();
		CASTS.put(player, new Cast(WoodSlamEntity.held(player)));
	}

	/**
	 * Binds only the first time, and only while "skill" still equals SKILL, so a later effect
	 * instance never replaces the first.
	 */
	public static void bind(ServerPlayer player) { Cast cast = CASTS.get(player); if (cast != null && cast.engine == null && player.getPersistentData().m_128459_("skill") == SKILL) cast.engine = player.m_21124_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()); }
	/**
	 * Once bound, the player's current CURSED_TECHNIQUE instance must be the same object as
	 * engine; a reapplied effect gives a new instance and ends the cast.
	 */
	private static boolean valid(ServerPlayer player, Cast cast) { return player.m_6084_() && !player.m_5833_() && WoodTechnique.active(player) && cast.block.m_9236_() == player.m_9236_() && !cast.block.m_213877_() && player.getPersistentData().m_128459_("skill") == SKILL && player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()) && (cast.engine == null || cast.engine == player.m_21124_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())); }
	public static void tick(ServerPlayer player) {
		Cast cast = CASTS.get(player); if (cast == null) return;
		// Validation runs before bind, so an invalid cast is cancelled, not bound.
		if (!valid(player, cast)) { cancel(player); return; } bind(player);
		WoodCooldown.refresh(player, ID); double charge = WoodTechnique.charge(player, ID); cast.block.follow(player, charge);
		// The particle argument goes from 0 to 10 once charge reaches 5.
		if (player.getPersistentData().m_128471_("PRESS_Z")) ChargeParticleProcedure.execute(player.m_9236_(), player, charge >= 5 ? 10 : 0);
		else { cast.block.fire(player, charge, aim(player)); finish(player, cast); }
	}
	/**
	 * A ray of length range from the eye sets the default point where it meets a block. Candidates
	 * come from the ray's box grown by max(6, range × sin(cone)): range 30 with a 15° cone gives
	 * about 7.8, while a 5° cone gives 2.6, so 6 is used.
	 */
	private static Vec3 aim(ServerPlayer player) {
		Vec3 eye = player.m_146892_(), look = player.m_20154_().m_82541_(); double range = WoodTechnique.value("wood.slam.range"), cone = WoodTechnique.value("wood.slam.aim_cone");
		Vec3 end = eye.m_82549_(look.m_82490_(range)); Vec3 point = player.m_9236_().m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_();
		double best = Double.POSITIVE_INFINITY; LivingEntity chosen = null;
		for (LivingEntity target : player.m_9236_().m_45976_(LivingEntity.class, new AABB(eye, end).m_82400_(Math.max(6, range * Math.sin(Math.toRadians(cone)))))) {
			if (target == player || !target.m_6084_() || target.m_213877_() || target.m_5833_() || target instanceof WoodShootingEntity || target instanceof WoodFragmentEntity || target.m_6095_().m_204039_(AMMO) || player.m_7307_(target) || (player.m_5647_() != null && player.m_5647_().equals(target.m_5647_()))) continue;
			Vec3 center = target.m_20191_().m_82399_(), offset = center.m_82546_(eye);
			double score = WoodBarrageAimMath.score(offset.m_82553_(), offset.m_82541_().m_82526_(look), cone, range, target.m_20191_().m_82400_(.15).m_82371_(eye, end).isPresent());
			// A candidate replaces the best one only if its score is lower, a block ray to its box
			// center misses, and LogicAttackProcedure allows the attack.
			if (score < best && player.m_9236_().m_45547_(new ClipContext(eye, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS && LogicAttackProcedure.execute(player.m_9236_(), player, target)) { best = score; chosen = target; }
		}
		// A chosen entity's box center wins. Otherwise, if the ray met no block, its location
		// equals end, so a second ray goes straight down by range and any floor hit becomes the
		// point.
		if (chosen != null) point = chosen.m_20191_().m_82399_(); else if (point.equals(end)) { BlockHitResult floor = player.m_9236_().m_45547_(new ClipContext(point, point.m_82520_(0, -range, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)); if (floor.m_6662_() != HitResult.Type.MISS) point = floor.m_82450_(); }
		// Logs only when the JVM system property jjkur.wood.slam is "true".
		if (Boolean.getBoolean("jjkur.wood.slam")) JujutsucraftaddonMod.LOGGER.info("W03 ACQUIRE owner={} target={} point={} range={} cone={}", player.m_19879_(), chosen == null ? -1 : chosen.m_19879_(), point, range, cone); return point;
	}
	public static void check(ServerPlayer player) { Cast cast = CASTS.get(player); if (cast != null && !valid(player, cast)) cancel(player); }
	/**
	 * The entry is removed first. "skill" is reset to 0 only if it still equals SKILL and the
	 * effect is absent or is the bound instance; the effect is removed only in the bound case, so
	 * another cast's effect is left in place.
	 */
	private static void finish(ServerPlayer player, Cast cast) { CASTS.remove(player); MobEffectInstance current = player.m_21124_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()); if (player.getPersistentData().m_128459_("skill") == SKILL && (current == null || current == cast.engine)) { player.getPersistentData().m_128347_("skill", 0); if (current != null && current == cast.engine) player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()); } }
	/**
	 * Unlike a release, a cancel passes the block to m_146870_ before finish.
	 */
	public static void cancel(ServerPlayer player) { Cast cast = CASTS.get(player); if (cast == null) return; cast.block.m_146870_(); finish(player, cast); }
}
