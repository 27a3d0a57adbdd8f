package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Mirrors jujutsucraft:brain_damage onto jujutsucraftaddon:broken_brain: whenever the
 * brain_damage amplifier is higher, broken_brain is raised to the same amplifier,
 * keeping its remaining duration (or brain_damage's duration if it was absent).
 *
 * One-way mirror only — broken_brain removals are not mirrored back to brain_damage.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class BrainDamageSyncEvents {
	private BrainDamageSyncEvents() {}

	private static final int SYNC_INTERVAL = 20; // ticks

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		if (event.player == null || event.player.m_9236_().m_5776_()) return;
		// Only ticks whose count is a multiple of 20 sync, so broken_brain can lag brain_damage by
		// up to 19 ticks.
		if (event.player.f_19797_ % SYNC_INTERVAL != 0) return;

		LivingEntity le = event.player;
		MobEffectInstance jjc = le.m_21124_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get());
		if (jjc == null) return;
		int jjcAmp = jjc.m_19564_();

		MobEffectInstance jjku = le.m_21124_(JujutsucraftaddonModMobEffects.BROKEN_BRAIN.get());
		// -1 stands for an absent broken_brain, so any brain_damage amplifier, even 0, counts as
		// strictly higher.
		int jjkuAmp = (jjku != null) ? jjku.m_19564_() : -1;
		if (jjcAmp <= jjkuAmp) return;

		// JJC amp strictly higher — align JJKU up to match, preserving remaining duration.
		int duration = (jjku != null) ? jjku.m_19557_() : jjc.m_19557_();
		int newAmp = Math.min(jjcAmp, 127);
		// The old instance is removed before the raised one is added, so only the new amplifier
		// remains.
		le.m_21195_(JujutsucraftaddonModMobEffects.BROKEN_BRAIN.get());
		le.m_7292_(new MobEffectInstance(
			JujutsucraftaddonModMobEffects.BROKEN_BRAIN.get(),
			duration, newAmp, false, false));
	}
}
