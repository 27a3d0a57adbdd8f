/*
 * Applies one randomly chosen status effect to the living entity nearest the player within a
 * 5-block box, then tells the player which one. If nothing is in range, it only sends a notice.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.List;
import java.util.Random;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * Takaba's Ultimate part 1: Checkup.
 * Applies a randomly selected status effect with a random duration to the nearest entity.
 */
public class TakabaCheckupProcedure {

	private static final MobEffect[] EFFECT_POOL = {
		MobEffects.f_19614_, MobEffects.f_19615_, MobEffects.f_19613_,
		MobEffects.f_19597_, MobEffects.f_19610_, MobEffects.f_19604_,
		MobEffects.f_19590_
	};

	/**
	 * Parallel to EFFECT_POOL: the same random index selects both the effect and its chat name, so
	 * the two arrays must keep equal length and matching order.
	 */
	private static final String[] EFFECT_NAMES = {
		"Poison", "Wither", "Weakness", "Slowness", "Blindness", "Nausea", "Bad Luck"
	};

	public static void execute(ServerPlayer player) {
		if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return;

		// Find targets within a 5 block radius
		List<LivingEntity> nearby = level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(5.0),
			t -> t != player && t.m_6084_());

		if (nearby.isEmpty()) {
			// The true flag sends this to the action bar, while the diagnosis below passes false
			// and goes to chat.
			player.m_5661_(Component.m_237113_("§cNo target in range for diagnosis!"), true);
			return;
		}

		// Pick nearest
		LivingEntity target = nearby.get(0);
		// Linear scan on squared distance; on a tie the earlier list entry is kept.
		double bestDist = target.m_20280_(player);
		for (LivingEntity e : nearby) {
			double d = e.m_20280_(player);
			if (d < bestDist) { bestDist = d; target = e; }
		}

		// Randomize effect
		Random rng = new Random();
		int index = rng.nextInt(EFFECT_POOL.length);
		// nextInt(101) yields 0–100, so duration spans 100–200 ticks inclusive.
		int duration = 100 + rng.nextInt(101); // 5-10 seconds

		// Amplifier 0 means level one.
		target.m_7292_(new MobEffectInstance(EFFECT_POOL[index], duration, 0, false, true));

		player.m_5661_(Component.m_237113_(
			"§6Diagnosis: §e" + EFFECT_NAMES[index] + "§6!"), false);
	}
}
