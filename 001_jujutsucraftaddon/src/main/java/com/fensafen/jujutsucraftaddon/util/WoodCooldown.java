/*
 * Computes a wood ability's cooldown from its registry ticks times the configured multiplier, and
 * reapplies jujutsucraft's COOLDOWN_TIME effect with that length. With the jjkur.wood.cooldowntest
 * system property set, it also logs the effect's remaining duration before and after.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public final class WoodCooldown
{
	private WoodCooldown()
	{
	}

	/**
	 * Rounds to the nearest tick: 100 ticks with a 1.5 multiplier give 150, and 3 ticks with 0.5
	 * give 1.5, which rounds up to 2.
	 */
	public static int duration(String abilityId)
	{
		return Math.round(
				AbilityRegistry.find(abilityId)
						.vanillaCooldownTicks()
						* GameChangeManager
								.getCooldownMult(
										abilityId));
	}

	public static void refresh(ServerPlayer player,
	String abilityId)
	{
		MobEffect effect = JujutsucraftModMobEffects.COOLDOWN_TIME
				.get();
		int ticks = duration(abilityId);
		boolean trace = Boolean.getBoolean(
				"jjkur.wood.cooldowntest");
		MobEffectInstance before = trace
				? player.m_21124_(effect)
				: null;
		int oldTicks = before == null
				? -1
				: before.m_19557_();
		// Amplifier 0, not ambient and without particles. The effect is applied fresh on every
		// call, so callers can invoke this each tick.
		player.m_7292_(new MobEffectInstance(effect,
				ticks,
				0,
				false,
				false));
		if (trace)
		{
			MobEffectInstance after = player.m_21124_(
					effect);
			JujutsucraftaddonMod.LOGGER.info(
					"[WOOD_CD_REFRESH] ability={} player={} time={} before={} duration={} after={}",
					abilityId,
					player.m_19879_(),
					player.m_9236_()
							.m_46467_(),
					oldTicks,
					ticks,
					after == null
							? -1
							: after.m_19557_());
		}
	}
}
