/*
 * Trades skill points for cursed energy. A purchase needs at least 100 SP and a CEPlus step count
 * below the cap; otherwise the player gets a fail message, and a fail sound if short of SP. On
 * success the capability loses 100 SP and gains one CEPlus step and is synced. Then CEFixProcedure
 * applies the step, a level-up sound plays and a confirmation is sent. Sounds play on whichever
 * side runs this, but chat messages go out only on the server.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Upgrade page, Cursed Energy: 100 SP for +20 max CE (one CEPlus step), up to jjkuCursedEnergyCap
 * bought CE (cap / 20 steps). CEFixProcedure then applies the step to the JJC maximum.
 */
public class CursedEnergyUpgradeProcedure {
	/**
	 * Price of one step; the fail message hard-codes the same 100.
	 */
	private static final double COST = 100.0;

	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (!(entity instanceof Player player))
			return;
		JujutsucraftaddonModVariables.PlayerVariables vars = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		double sp = vars.sp;
		if (sp < COST) {
			playFail(world, x, y, z);
			if (!player.m_9236_().m_5776_())
				player.m_5661_(Component.m_237113_("You Need 100 SP for Cursed Energy Upgrade!"), false);
			return;
		}
		// Example: a cap of 500 gives 25 steps and a cap of 30 gives 1. A negative cap gives 0, so
		// any CEPlus blocks the purchase. A player at CEPlus 25 with cap 500 sees "Max (500
		// bought)".
		double capSteps = Math.max(0, Math.floor(CEFixProcedure.ceCap(player) / 20.0));
		// Reaching the cap returns before any SP is charged.
		if (vars.CEPlus >= capSteps) {
			if (!player.m_9236_().m_5776_())
				player.m_5661_(Component.m_237113_("Cursed Energy is already at Max (" + (long) (capSteps * 20) + " bought)."), false);
			return;
		}
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
			// Uses the SP read before the checks, so 250 SP becomes 150. If the capability is
			// absent, nothing is written, but the success steps below still run.
			cap.sp = sp - COST;
			cap.CEPlus = cap.CEPlus + 1;
			cap.syncPlayerVariables(player);
		});
		// Runs after the capability update, so CEFixProcedure sees the new CEPlus.
		CEFixProcedure.execute(world, player);
		playSuccess(world, x, y, z);
		if (!player.m_9236_().m_5776_())
			player.m_5661_(Component.m_237113_("Upgraded Cursed Energy!"), false);
	}

	private static void playSuccess(LevelAccessor world, double x, double y, double z) {
		if (!(world instanceof Level level))
			return;
		// On the server the sound goes to nearby players (no player excluded); on the client it
		// plays only locally.
		if (!level.m_5776_()) {
			level.m_5594_(null, BlockPos.m_274561_(x, y, z), ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.levelup")), SoundSource.NEUTRAL, 1, 1);
		} else {
			level.m_7785_(x, y, z, ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.levelup")), SoundSource.NEUTRAL, 1, 1, false);
		}
	}

	private static void playFail(LevelAccessor world, double x, double y, double z) {
		if (!(world instanceof Level level))
			return;
		if (!level.m_5776_()) {
			level.m_5594_(null, BlockPos.m_274561_(x, y, z), ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.hurt")), SoundSource.NEUTRAL, 1, 1);
		} else {
			level.m_7785_(x, y, z, ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.hurt")), SoundSource.NEUTRAL, 1, 1, false);
		}
	}
}
