package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.ProfessionSystem;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Grants profession EXP to the killer when the victim has the strength effect
 * at amplifier >= 15, or is a non-player entity marked with the
 * "JujutsuSorcerer" persistent tag.
 */
@Mod.EventBusSubscriber
public class ProfessionDeathProcedure {
	@SubscribeEvent
	public static void onEntityDeath(LivingDeathEvent event) {
		if (event != null && event.getEntity() != null) {
			execute(event.getEntity(), event.getSource().m_7639_());
		}
	}

	public static void execute(Entity entity, Entity sourceentity) {
		// Both entities are required; a death with no killer has nobody to credit, so it grants
		// nothing.
		if (entity == null || sourceentity == null) return;

		// --- strong victim (strength effect >=15) ---
		MobEffectInstance strength = null;
		if (entity instanceof LivingEntity le && le.m_21023_(MobEffects.f_19600_))
			strength = le.m_21124_(MobEffects.f_19600_);
		// With no effect the amplifier counts as 0, so only the tag can qualify such a victim.
		int amp = strength != null ? strength.m_19564_() : 0;

		// --- sorcerer mob kill (persistent tag) ---
		boolean mobTag = !(entity instanceof Player) && entity.getPersistentData().m_128471_("JujutsuSorcerer");

		// Either condition grants one award; a victim meeting both is still credited once.
		if (amp >= 15 || mobTag)
			ProfessionSystem.addExp(sourceentity, ProfessionSystem.cfg("warrior_kill_exp", 2.0));
	}
}
