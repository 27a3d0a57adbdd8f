/*
 * Runs the charge-and-release lifecycle of the wood barrage for each server player. started
 * creates a Cast holding held logs. tick then grows the formation while PRESS_Z stays set, aims
 * once on release, and fires one log every interval ticks until all are fired. finish or cancel
 * ends the cast and clears the skill state. The player-to-Cast map is the shared state, and bind
 * records the player's CURSED_TECHNIQUE effect instance so later checks can tell whether that same
 * technique is still running.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.WoodBarrageEntity;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.ChargeParticleProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class WoodBarrageTechnique
{
	public static final int SLOT = 6;

	/**
	 * The player's persistent "skill" number must equal this for the cast to stay valid; finish
	 * resets it to 0.
	 */
	public static final int SKILL = 94806;

	public static final String ID = "wood_shooting_barrage";

	/**
	 * Weak keys let an entry go once its player object is no longer referenced elsewhere.
	 * Otherwise entries leave only through finish or when started replaces them.
	 */
	private static final Map<ServerPlayer, Cast> CASTS =
			new WeakHashMap<>();

	private static class Cast
	{
		final List<WoodBarrageEntity> logs =
				new ArrayList<>();

		/**
		 * Compared by identity: a different effect instance on the player means something else
		 * replaced this cast's technique.
		 */
		MobEffectInstance engine;

		boolean released;

		/**
		 * Recomputed every tick while charging and frozen at release; it sets both log count and
		 * damage.
		 */
		double charge;

		/**
		 * Index of the next log to fire; it still advances past logs that were already removed.
		 */
		int next;

		/**
		 * Ticks counted since release, used only for the firing interval.
		 */
		int age;

		Vec3 target;

		Vec3 right;

		/**
		 * Cleared for the rest of the cast once the enemy fails re-validation.
		 */
		UUID enemy;
	}

	private WoodBarrageTechnique()
	{
	}

	public static boolean casting(ServerPlayer player)
	{
		return CASTS.containsKey(player);
	}

	public static boolean owns(ServerPlayer player,
	WoodBarrageEntity log)
	{
		Cast cast = CASTS.get(player);
		return cast != null && valid(player, cast)
				&& cast.logs.contains(log);
	}

	/**
	 * Does nothing unless the wood technique is active and the skill number matches. Any earlier
	 * cast for this player is dropped and its logs discarded before the new cast is stored and its
	 * zero-charge formation spawned.
	 */
	public static void started(ServerPlayer player)
	{
		if (!WoodTechnique.active(player)
				|| player.getPersistentData()
						.m_128459_("skill") != SKILL)
		{
			return;
		}
		Cast previous = CASTS.remove(player);
		if (previous != null)
		{
			for (WoodBarrageEntity log : previous.logs)
			{
				log.m_146870_();
			}
		}
		Cast cast = new Cast();
		CASTS.put(player, cast);
		formation(player, cast, 0);
	}

	/**
	 * Captures the effect only once per cast, so all later comparisons use the first instance
	 * seen.
	 */
	public static void bind(ServerPlayer player)
	{
		Cast cast = CASTS.get(player);
		if (cast != null && cast.engine == null)
		{
			cast.engine = player.m_21124_(
					JujutsucraftModMobEffects.CURSED_TECHNIQUE
							.get());
		}
	}

	/**
	 * The player must be alive, not spectating, still on this skill with the effect present, and
	 * holding the bound instance if one was bound. Every log must also be in the player's level.
	 */
	private static boolean valid(ServerPlayer player,
	Cast cast)
	{
		return player.m_6084_()
				&& !player.m_5833_()
				&& WoodTechnique.active(player)
				&& player.getPersistentData()
						.m_128459_("skill") == SKILL
				&& player.m_21023_(
						JujutsucraftModMobEffects.CURSED_TECHNIQUE
								.get())
				&& (cast.engine == null
						|| cast.engine == player
								.m_21124_(
										JujutsucraftModMobEffects.CURSED_TECHNIQUE
												.get()))
				&& cast.logs.stream()
						.allMatch(log -> log.m_9236_() == player
								.m_9236_());
	}

	/**
	 * Adds logs until the count for this charge is reached and never removes any, so the formation
	 * only grows and a repeated call adds nothing. Each unfired, live log then moves back to its
	 * held position.
	 */
	private static void formation(ServerPlayer player,
	Cast cast, double charge)
	{
		int count = WoodBarrageMath.count(charge,
				(int) WoodTechnique.value(
						"wood.barrage.count_min"),
				(int) WoodTechnique.value(
						"wood.barrage.count_max"));
		while (cast.logs.size() < count)
		{
			cast.logs.add(WoodBarrageEntity.held(
					player,
					cast.logs.size(),
					charge));
		}
		for (WoodBarrageEntity log : cast.logs)
		{
			if (!log.fired() && !log.m_213877_())
			{
				log.follow(player, charge);
			}
		}
	}

	public static void tick(ServerPlayer player)
	{
		Cast cast = CASTS.get(player);
		if (cast == null)
		{
			return;
		}
		if (!valid(player, cast))
		{
			cancel(player);
			return;
		}
		bind(player);
		// The cooldown is reset to its full length on every tick of the cast, so it effectively
		// starts counting when the cast ends.
		WoodCooldown.refresh(player, ID);
		if (!cast.released)
		{
			cast.charge = WoodTechnique.charge(
					player, ID);
			formation(player, cast, cast.charge);
			// Keep charging while the key is held; aim once on release
			if (player.getPersistentData().m_128471_(
					"PRESS_Z"))
			{
				ChargeParticleProcedure.execute(
						player.m_9236_(),
						player,
						cast.charge >= 5
								? 10
								: 0);
				return;
			}
			aim(player, cast);
			cast.released = true;
		}
		formation(player, cast, cast.charge);
		int interval = (int) WoodTechnique.value(
				"wood.barrage.interval");
		// age is 0 on the release tick, so with an interval of 3 logs fire on the release tick and
		// on every third tick after it.
		if (cast.age++ % interval != 0
				|| cast.next >= cast.logs.size())
		{
			return;
		}
		WoodBarrageEntity log = cast.logs.get(cast.next++);
		// Each shot re-checks the remembered enemy. Once the enemy fails, it is forgotten, and
		// this shot and all later ones aim at the current look point.
		Entity target = cast.enemy == null
				? null
				: player.m_284548_().m_8791_(cast.enemy);
		Vec3 previous = cast.target;
		boolean targetValid = WoodBarrageTargeting.valid(
				player, target);
		if (targetValid)
		{
			cast.target = ((LivingEntity) target).m_20191_()
					.m_82399_();
		}
		else
		{
			cast.enemy = null;
			cast.target = WoodBarrageTargeting.lookPoint(
					player);
		}
		Vec3 endpoint = cast.target;
		if (Boolean.getBoolean("jjkur.wood.targettest"))
		{
			JujutsucraftaddonMod.LOGGER.info(
					"W02b AIM index={} target={} valid={} point={} previous={} time={} mode={} eye={} look={} range={}",
					log.index(),
					targetValid
							? target.m_19879_()
							: -1,
					targetValid,
					endpoint,
					previous,
					player.m_9236_()
							.m_46467_(),
					targetValid
							? "target"
							: "look",
					player.m_146892_(),
					player.m_20252_(1),
					WoodTechnique.value(
							"wood.barrage.range"));
		}
		// The total damage and its fragment share are split evenly over all logs; a log removed
		// before its turn still uses up its share.
		double total = WoodBarrageMath.budget(
				AbilityRegistry.find(ID)
						.vanillaDamage(),
				cast.charge,
				WoodTechnique.value(
						"wood.barrage.full_bonus"));
		double splinters = total * WoodTechnique.value(
				"wood.barrage.fragment_fraction");
		if (!log.m_213877_())
		{
			log.fire(player,
					endpoint,
					cast.right,
					total / cast.logs.size(),
					splinters / cast.logs.size());
		}
		// The cast finishes once the last index has been used, even if that log was already gone.
		if (cast.next == cast.logs.size())
		{
			finish(player, cast);
		}
	}

	/**
	 * The look-ray point is overridden by the acquired enemy's center, and that enemy's UUID is
	 * kept for the per-shot re-checks in tick.
	 */
	private static void aim(ServerPlayer player,
	Cast cast)
	{
		Vec3 eye = player.m_146892_();
		Vec3 look = player.m_20252_(1).m_82541_();
		cast.target =
				WoodBarrageTargeting.lookPoint(player);
		LivingEntity chosen =
				WoodBarrageTargeting.acquire(player);
		if (chosen != null)
		{
			cast.enemy = chosen.m_20148_();
			cast.target = chosen.m_20191_()
					.m_82399_();
		}
		if (Boolean.getBoolean(
				"jjkur.wood.targettest"))
		{
			double angle = chosen == null
					? Double.NaN
					: Math.toDegrees(
							Math.acos(Math.max(-1,
									Math.min(1,
											cast.target.m_82546_(
													eye)
													.m_82541_()
													.m_82526_(
															look)))));
			JujutsucraftaddonMod.LOGGER.info(
					"W02b ACQUIRE owner={} target={} point={} angle={}",
					player.m_19879_(),
					chosen == null
							? -1
							: chosen.m_19879_(),
					cast.target,
					angle);
		}
		// right is (look.z, 0, −look.x) normalised, so looking along +z gives (1, 0, 0). Looking
		// straight up or down makes it zero-length, so the fallback below applies.
		cast.right = new Vec3(look.f_82481_,
				0,
				-look.f_82479_)
				.m_82541_();
		if (cast.right.m_82556_() < .1)
		{
			cast.right = new Vec3(1, 0, 0);
		}
	}

	public static void check(ServerPlayer player)
	{
		Cast cast = CASTS.get(player);
		if (cast != null && !valid(player, cast))
		{
			cancel(player);
		}
	}

	/**
	 * Removes the cast, then clears the skill and removes the effect only if they still belong to
	 * this cast. If another effect instance is present, both are left alone.
	 */
	private static void finish(ServerPlayer player,
	Cast cast)
	{
		CASTS.remove(player);
		MobEffectInstance current = player.m_21124_(
				JujutsucraftModMobEffects.CURSED_TECHNIQUE
						.get());
		if (player.getPersistentData()
				.m_128459_("skill") == SKILL
				&& (current == null
						|| current == cast.engine))
		{
			player.getPersistentData()
					.m_128347_("skill", 0);
			if (current != null
					&& current == cast.engine)
			{
				player.m_21195_(
						JujutsucraftModMobEffects.CURSED_TECHNIQUE
								.get());
			}
		}
	}

	/**
	 * Discards every log, fired or not, before the usual finish.
	 */
	public static void cancel(ServerPlayer player)
	{
		Cast cast = CASTS.get(player);
		if (cast == null)
		{
			return;
		}
		for (WoodBarrageEntity log : cast.logs)
		{
			log.m_146870_();
		}
		finish(player, cast);
	}
}
