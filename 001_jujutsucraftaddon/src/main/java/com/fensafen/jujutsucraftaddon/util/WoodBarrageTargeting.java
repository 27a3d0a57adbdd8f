/*
 * Decides where each wood barrage shot goes for a server player. acquire picks the best-scoring
 * enemy at the moment of release, valid re-checks a remembered enemy before each later shot, and
 * lookPoint gives the fallback point along the player's view when no enemy qualifies. All three
 * share the enemy filter and the eye-to-center line-of-sight test, and all read their reach from
 * the wood.barrage.range setting, so changing it affects both aiming and re-validation.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.entity.WoodFragmentEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodShootingEntity;

import java.util.List;
import java.util.Optional;

import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class WoodBarrageTargeting
{
	/**
	 * Entity types carrying the forge:ranged_ammo tag are excluded by the enemy filter.
	 */
	private static final TagKey<EntityType<?>> AMMO =
			TagKey.m_203882_(Registries.f_256939_,
					new ResourceLocation("forge", "ranged_ammo"));

	private WoodBarrageTargeting()
	{
	}

	/**
	 * Rejects the owner, dead, removed or spectating entities, entities in another level, the
	 * barrage's own wood entities, ammo-tagged types and allies. The team test applies only when
	 * the owner has a team, and a target with no team still passes because the owner's team does
	 * not equal null.
	 */
	private static boolean enemy(ServerPlayer owner,
	LivingEntity target)
	{
		return target != owner
				&& target.m_6084_()
				&& !target.m_213877_()
				&& !target.m_5833_()
				&& target.m_9236_() == owner.m_9236_()
				&& !(target instanceof WoodShootingEntity)
				&& !(target instanceof WoodFragmentEntity)
				&& !target.m_6095_().m_204039_(AMMO)
				&& !owner.m_7307_(target)
				&& (owner.m_5647_() == null
						|| !owner.m_5647_().equals(
								target.m_5647_()));
	}

	/**
	 * Traces from the owner's eyes to the target's bounding-box center against block collision
	 * shapes only, ignoring fluids; a MISS result means no block stands in between.
	 */
	private static boolean visible(ServerPlayer owner,
	LivingEntity target)
	{
		return owner.m_9236_().m_45547_(
				new ClipContext(
						owner.m_146892_(),
						target.m_20191_()
								.m_82399_(),
						ClipContext.Block.COLLIDER,
						ClipContext.Fluid.NONE,
						owner))
				.m_6662_() == HitResult.Type.MISS;
	}

	/**
	 * Takes any Entity, so a null or non-living lookup result fails the first test. The cheap
	 * checks come first and the block raycast and attack-logic procedure come last; range is
	 * measured from the eye to the box center.
	 */
	public static boolean valid(ServerPlayer owner,
	Entity entity)
	{
		return entity instanceof LivingEntity target
				&& enemy(owner, target)
				&& WoodBarrageAimMath.inRange(
						owner.m_146892_().m_82554_(
								target.m_20191_()
										.m_82399_()),
						WoodTechnique.value(
								"wood.barrage.range"))
				&& visible(owner, target)
				&& LogicAttackProcedure.execute(
						owner.m_9236_(),
						owner,
						target);
	}

	/**
	 * Returns where the player's view ray first stops within range: at the block it hits, or at
	 * the ray's end if it hits nothing, then pulled closer to any pickable entity whose box
	 * crosses the ray first.
	 */
	public static Vec3 lookPoint(ServerPlayer owner)
	{
		Vec3 eye = owner.m_146892_();
		Vec3 end = eye.m_82549_(owner.m_20252_(1)
				.m_82541_()
				.m_82490_(WoodTechnique.value(
						"wood.barrage.range")));
		Vec3 point = owner.m_9236_()
				.m_45547_(new ClipContext(eye,
						end,
						ClipContext.Block.COLLIDER,
						ClipContext.Fluid.NONE,
						owner))
				.m_82450_();
		// Squared distances are compared throughout; they order the same way as true distances and
		// need no square root.
		double nearest = eye.m_82557_(point);
		// Shorten the ray to the closest pickable entity in front of the block hit
		for (Entity entity : owner.m_9236_()
				.m_6249_(
						owner,
						new AABB(eye,
								point).m_82400_(
								1),
						ignored -> !ignored.m_213877_()
								&& !ignored.m_5833_()
								&& ignored
										.m_6087_()
								&& !(ignored instanceof WoodShootingEntity)
								&& !(ignored instanceof WoodFragmentEntity)))
		{
			// Each box is grown by the entity's pick radius. If the eye is already inside a box,
			// the eye itself counts as the hit at distance zero, so an entity overlapping the
			// player's head wins outright.
			AABB box = entity.m_20191_()
					.m_82400_(entity.m_6143_());
			Optional<Vec3> hit = box.m_82390_(eye)
					? Optional.of(eye)
					: box.m_82371_(eye, point);
			if (hit.isPresent()
					&& eye.m_82557_(hit.get()) < nearest)
			{
				nearest = eye.m_82557_(hit.get());
				point = hit.get();
			}
		}
		return point;
	}

	/**
	 * Scores each enemy near the view ray with WoodBarrageAimMath.score, and the lowest score
	 * wins. The score uses distance, the cosine between the view and the direction to the enemy's
	 * center, the cone half-angle, the range, and whether the ray touches the enemy's box grown by
	 * 0.15. Returns null when nothing qualifies.
	 */
	public static LivingEntity acquire(ServerPlayer owner)
	{
		Vec3 eye = owner.m_146892_();
		Vec3 look = owner.m_20154_()
				.m_82541_();
		double range = WoodTechnique.value(
				"wood.barrage.range");
		double halfAngle = WoodTechnique.value(
				"wood.barrage.aim_cone");
		// For example, a range of 30 and a 10° half-angle give 30 × sin 10° ≈ 5.2, so the 6-block
		// minimum is used for the widening below.
		Vec3 end = eye.m_82549_(look.m_82490_(range));
		// Search box widened to cover the aim cone at full range
		double envelope = Math.max(6,
				range * Math.sin(
						Math.toRadians(halfAngle)));
		double best = Double.POSITIVE_INFINITY;
		LivingEntity selected = null;
		for (LivingEntity target : owner.m_9236_()
				.m_45976_(LivingEntity.class,
						new AABB(eye, end)
								.m_82400_(
										envelope)))
		{
			if (!enemy(owner, target))
			{
				continue;
			}
			Vec3 offset = target.m_20191_()
					.m_82399_()
					.m_82546_(eye);
			boolean direct = target.m_20191_()
					.m_82400_(.15)
					.m_82371_(eye, end)
					.isPresent();
			double score = WoodBarrageAimMath.score(
					offset.m_82553_(),
					offset.m_82541_()
							.m_82526_(look),
					halfAngle,
					range,
					direct);
			// Line of sight and the attack-logic check run only for a candidate that already beats
			// the best score, so most rejected entities cost no raycast.
			if (score < best
					&& visible(owner, target)
					&& LogicAttackProcedure.execute(
							owner.m_9236_(),
							owner,
							target))
			{
				best = score;
				selected = target;
			}
		}
		return selected;
	}
}
