package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;

/**
 * Limits addon particles per level and game tick.
 */
public final class ModuleYujiParticleBudget {
	/**
	 * Weak keys let unloaded levels be collected with their counters.
	 */
	private static final WeakHashMap<ServerLevel, Counter> LEVELS = new WeakHashMap<>();

	private static final class Counter {
		long tick = Long.MIN_VALUE;
		int used;
	}

	private ModuleYujiParticleBudget() {
	}

	public static <T extends ParticleOptions> void send(ServerLevel level, T particle,
			double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double speed) {
		// A count of 0 still uses one unit of the budget.
		int packets = take(level, count == 0 ? 1 : count);
		if (packets > 0) {
			// Vanilla count=0 sends one particle using the offsets as motion; keep it at 0.
			level.m_8767_(particle, x, y, z, count == 0 ? 0 : packets, offsetX, offsetY, offsetZ, speed);
		}
	}

	/** Grants up to the remaining budget of this level for the current tick; the counter resets each tick. */
	public static int take(ServerLevel level, int requested) {
		Counter counter = LEVELS.get(level);
		if (null == counter) {
			counter = new Counter();
			LEVELS.put(level, counter);
		}
		long gameTick = level.m_46467_();
		if (counter.tick != gameTick) {
			// This fires on ticks divisible by 100 and reports the previous tick's total before
			// the reset.
			if (gameTick % 100L == 0L &&
					GameChangeManager.getValue("module_yuji.multi_piercing_blood.debug_log", 0.0D) >= 0.5D) {
				JujutsucraftaddonMod.LOGGER.info(
						"[YujiVisual] particles={} tick={} dimension={}",
						counter.used, counter.tick, level.m_46472_().m_135782_());
			}
			counter.tick = gameTick;
			counter.used = 0;
		}
		// The limit is read on each call and clamped to 0..32.
		int budget = Math.max(0, Math.min(32, GameChangeManager.getValueInt("module_yuji.particle_budget", 16)));
		// For example, budget 16, 10 used and 10 requested grants 6. A negative request grants 0.
		int granted = Math.min(Math.max(0, requested), Math.max(0, budget - counter.used));
		counter.used += granted;
		return granted;
	}
}
