/*
 * Each of the three entry points does nothing on a null entity, when world.m_5776_() is true, or
 * for anything but a ServerPlayer. Otherwise it writes a "skill" number into the player's
 * persistent data: 4200 for attack, 4201 for knockback, 4202 for barrage. It then applies
 * CURSED_TECHNIQUE for Integer.MAX_VALUE ticks and COOLDOWN_TIME_COMBAT at amplifier 1, both with
 * the two boolean flags false. The methods differ only in that number and in the cooldown length
 * of 5, 15 or 20 ticks.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Admin Gojo Attack Procedures — set skill 4200-4202 and apply the
 * cursed technique effect plus a combat cooldown.
 */
public class AdminGojoAttackProcedure {
	public static void executeAttack(LevelAccessor world, Entity entity) {
		if (entity == null) return;
		if (world.m_5776_()) return;

		// The skill number is written before the effects are added, so the technique effect starts
		// with the skill already set.
		if (entity instanceof ServerPlayer player) {
			player.getPersistentData().m_128347_("skill", 4200.0);
			player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), Integer.MAX_VALUE, 0, false, false));
			player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 5, 1, false, false));
		}
	}

	public static void executeKnockback(LevelAccessor world, Entity entity) {
		if (entity == null) return;
		if (world.m_5776_()) return;

		if (entity instanceof ServerPlayer player) {
			player.getPersistentData().m_128347_("skill", 4201.0);
			player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), Integer.MAX_VALUE, 0, false, false));
			player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 15, 1, false, false));
		}
	}

	public static void executeBarrage(LevelAccessor world, Entity entity) {
		if (entity == null) return;
		if (world.m_5776_()) return;

		if (entity instanceof ServerPlayer player) {
			player.getPersistentData().m_128347_("skill", 4202.0);
			player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), Integer.MAX_VALUE, 0, false, false));
			player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 20, 1, false, false));
		}
	}
}
