/*
 * Runs a chain of position swaps between an entity and random nearby targets. execute does the
 * first swap at once, then stores the swaps still left and the game tick of the next swap in the
 * entity's persistent data under two keys. tickChain reads those keys on each call, waits until
 * the stored tick, swaps again and counts down. The chain is cleared when the count runs out, no
 * target is found, a swap fails or an exception is thrown. With SWAP_COUNT 10 that is one swap in
 * execute plus nine from tickChain.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.TodoSwapHelper;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

/**
 * Multi Swap: swaps with a random nearby target up to SWAP_COUNT times,
 * one swap every SWAP_INTERVAL_TICKS ticks.
 */
public class TodoMultiSwapProcedure {
	public static final int SWAP_COUNT = 10;
	public static final int SWAP_INTERVAL_TICKS = 2;

	public static final String CHAIN_LEFT_KEY = "jjku_todo_multiswap_left";
	public static final String CHAIN_NEXT_KEY = "jjku_todo_multiswap_next";
	private static final int PARTICLE_COUNT = 25;

	public static boolean execute(Entity entity, LevelAccessor world) {
		if (entity == null || entity.level().isClientSide())
			return false;
		if (!(world instanceof ServerLevel))
			return false;
		try {
			if (!swapOnce(entity))
				return false;
			// The first swap has already happened, so 10 becomes 9 left; the next swap is due
			// SWAP_INTERVAL_TICKS after the current game time.
			entity.getPersistentData().putInt(CHAIN_LEFT_KEY, SWAP_COUNT - 1);
			entity.getPersistentData().putLong(CHAIN_NEXT_KEY,
					entity.level().getGameTime() + SWAP_INTERVAL_TICKS);
			if (entity instanceof Player player) {
				player.displayClientMessage(Component.translatable("jujutsucraftaddon.todo.multi_swap.start"), true);
			}
			return true;
		} catch (Exception e) {
			JujutsucraftaddonMod.LOGGER.error("TodoMultiSwapProcedure failed", e);
			// Removes both keys so a failed start cannot leave a chain that tickChain would go on
			// running.
			clearChain(entity);
			return false;
		}
	}

	public static void tickChain(Entity entity) {
		if (entity == null || entity.level().isClientSide())
			return;
		int left = entity.getPersistentData().getInt(CHAIN_LEFT_KEY);
		// A missing key reads as 0, so an entity with no chain lands here too; clearing is then
		// harmless.
		if (left <= 0) {
			clearChain(entity);
			return;
		}
		// Gate on game time: a swap at tick T sets the next at T+2, so calls at T+1 return without
		// acting.
		if (entity.level().getGameTime() < entity.getPersistentData().getLong(CHAIN_NEXT_KEY))
			return;
		try {
			// A step that finds nothing to swap with ends the whole chain instead of waiting for a
			// later target.
			if (!swapOnce(entity)) {
				clearChain(entity);
				return;
			}
			entity.getPersistentData().putInt(CHAIN_LEFT_KEY, left - 1);
			entity.getPersistentData().putLong(CHAIN_NEXT_KEY,
					entity.level().getGameTime() + SWAP_INTERVAL_TICKS);
		} catch (Exception e) {
			JujutsucraftaddonMod.LOGGER.error("TodoMultiSwapProcedure chain step failed", e);
			clearChain(entity);
		}
	}

	/**
	 * True only while at least one swap is still owed; 0 or a missing key means no chain.
	 */
	public static boolean hasActiveChain(Entity entity) {
		return entity != null && entity.getPersistentData().getInt(CHAIN_LEFT_KEY) > 0;
	}

	public static void clearChain(Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().remove(CHAIN_LEFT_KEY);
		entity.getPersistentData().remove(CHAIN_NEXT_KEY);
	}

	/* Swaps with one random nearby target; returns false when there is no
	 * target or the swap fails, which ends the chain. */
	private static boolean swapOnce(Entity caster) {
		List<Entity> targets = TodoSwapHelper.findDirectTargets(caster, TodoSwapHelper.normalRange());
		if (targets.isEmpty())
			return false;
		// The list is known to be non-empty here, so nextInt(size) picks a uniform index from 0 to
		// size-1.
		Entity target = targets.get(caster.level().getRandom().nextInt(targets.size()));
		// Positions are taken before the swap, because afterwards the two entities have traded
		// places; the particles mark both starting spots.
		Vec3 from = caster.position();
		Vec3 to = target.position();
		if (!SwapTodo.swapInstant(caster, target))
			return false;
		if (caster.level() instanceof ServerLevel serverLevel) {
			SimpleParticleType curseBlue = JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_BLUE.get();
			// Raised 1 block to sit around the body, spread 0.4/0.6/0.4 with speed 0.02.
			serverLevel.sendParticles(curseBlue, from.x, from.y + 1.0, from.z,
					PARTICLE_COUNT, 0.4, 0.6, 0.4, 0.02);
			serverLevel.sendParticles(curseBlue, to.x, to.y + 1.0, to.z,
					PARTICLE_COUNT, 0.4, 0.6, 0.4, 0.02);
		}
		return true;
	}
}
