/*
 * Runs SummonPartialRikaProcedure as a multi-tick cast that has its own copy of the player's skill
 * keys. Each tick swaps the scene tag's KEYS into the player's persistent data, runs the
 * procedure, and copies the results back into the scene. It then restores the player's own values
 * and queues the next step one tick later. The cast ends when a check fails, the scene's skill
 * reaches 0, the step limit is hit, or the procedure throws.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.procedures.SummonPartialRikaProcedure;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class CtRadialRikaCast {
	private static final Map<ServerPlayer, CompoundTag> ACTIVE = new WeakHashMap<>();

	private static final String[] KEYS = {"skill", "cnt1", "cnt2", "cnt3", "cnt4", "cnt5", "cnt6",
			"cnt7", "cnt8", "cnt9", "cnt10", "x_pos", "y_pos", "z_pos", "yaw", "pitch"};

	private CtRadialRikaCast() {
	}

	public static boolean active(ServerPlayer player) {
		return ACTIVE.containsKey(player);
	}

	public static void start(ServerPlayer player) {
		if (active(player)) {
			return;
		}
		CompoundTag scene = new CompoundTag();
		scene.m_128347_("skill", 501.0);
		ACTIVE.put(player, scene);
		tick(player, scene, player.m_9236_(), 0);
	}

	private static void tick(ServerPlayer player, CompoundTag scene, Level level, int step) {
		// Identity check: a queued step from an older scene stops once ACTIVE holds a different
		// scene or none.
		if (ACTIVE.get(player) != scene) {
			return;
		}
		// CtNames names id 5 Okkotsu. Switching CT, no longer being alive or changing level ends
		// the cast.
		if (!player.m_6084_() || player.m_9232_() || player.m_9236_() != level
				|| CtRadialService.activeCt(player) != 5.0) {
			ACTIVE.remove(player);
			return;
		}
		// Swap the cast's own skill state into the player's data, run one step, then restore.
		CompoundTag live = player.getPersistentData();
		CompoundTag saved = new CompoundTag();
		for (String key : KEYS) {
			if (live.m_128441_(key)) {
				saved.m_128365_(key, live.m_128423_(key).m_6426_());
			}
			if (scene.m_128441_(key)) {
				live.m_128365_(key, scene.m_128423_(key).m_6426_());
			} else {
				live.m_128473_(key);
			}
		}
		try {
			SummonPartialRikaProcedure.execute(level, player);
			for (String key : KEYS) {
				if (live.m_128441_(key)) {
					scene.m_128365_(key, live.m_128423_(key).m_6426_());
				} else {
					scene.m_128473_(key);
				}
			}
		} catch (RuntimeException | Error failure) {
			ACTIVE.remove(player);
			throw failure;
		} finally {
			for (String key : KEYS) {
				if (saved.m_128441_(key)) {
					live.m_128365_(key, saved.m_128423_(key).m_6426_());
				} else {
					live.m_128473_(key);
				}
			}
		}
		// Steps run from 0 up to the limit inclusive, so with the default of 12 the procedure runs
		// at most 13 times.
		if (scene.m_128459_("skill") != 0.0
				&& step < GameChangeManager.getValueInt("radial_partial_rika_max_steps", 12)) {
			JujutsucraftaddonMod.queueServerWork(1,
					() -> tick(player, scene, level, step + 1));
		} else {
			ACTIVE.remove(player);
		}
	}
}
