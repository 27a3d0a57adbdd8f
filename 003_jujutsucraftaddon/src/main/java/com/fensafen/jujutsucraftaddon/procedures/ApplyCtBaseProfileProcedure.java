/*
 * Command handler that sets the "Player" target's base cursed energy to the BaseCE argument. It
 * keeps the amounts by which the former and maximum values exceeded the previous base, and clamps
 * current energy into the new range.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.world.entity.Entity;

public class ApplyCtBaseProfileProcedure {

	public static void execute(final CommandContext<CommandSourceStack> arguments) {
		final Entity entity = getEntity(arguments);
		if (entity == null)
			return;

		// Negative input is clamped to 0.
		double newBase = Math.max(0.0, DoubleArgumentType.getDouble(arguments, "BaseCE"));
		// A missing capability yields fresh defaults so the arithmetic still runs, but the writes
		// below use ifPresent and then change nothing.
		final JujutsucraftModVariables.PlayerVariables jjcVars =
				entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftModVariables.PlayerVariables());
		final JujutsucraftaddonModVariables.PlayerVariables addonVars =
				entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftaddonModVariables.PlayerVariables());

		// The old base comes from CEFormer when it is positive. Otherwise it is former capped by
		// the larger of newBase and MAX. If that is still not positive, it falls back to newBase,
		// so both bonuses are measured against the new base.
		double oldBase = addonVars.CEFormer > 0.0 ? addonVars.CEFormer
				: Math.min(jjcVars.PlayerCursePowerFormer, Math.max(newBase, jjcVars.PlayerCursePowerMAX));
		if (oldBase <= 0.0)
			oldBase = newBase;

		// Example: oldBase 1000, former 1500, MAX 2000, newBase 800 gives formerBonus 500,
		// maxBonus 1000, newFormer 1300, newMax 1800, and current is clamped into 0..1800.
		double formerBonus = Math.max(0.0, jjcVars.PlayerCursePowerFormer - oldBase);
		double maxBonus = Math.max(0.0, jjcVars.PlayerCursePowerMAX - oldBase);
		double newFormer = Math.max(newBase, newBase + formerBonus);
		// Guarantees the maximum never falls below the former value.
		double newMax = Math.max(newFormer, newBase + maxBonus);
		double newCurrent = Math.min(Math.max(0.0, jjcVars.PlayerCursePower), newMax);

		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			// Recording newBase here makes it the old base on the next call.
			capability.CEFormer = newBase;
			capability.syncPlayerVariables(entity);
		});
		entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.PlayerCursePowerFormer = newFormer;
			capability.PlayerCursePowerMAX = newMax;
			capability.PlayerCursePower = newCurrent;
			capability.syncPlayerVariables(entity);
		});
	}

	/**
	 * Returns null after printing the stack trace when the "Player" argument cannot be resolved,
	 * which makes execute a no-op.
	 */
	private static Entity getEntity(final CommandContext<CommandSourceStack> arguments) {
		try {
			return EntityArgument.m_91452_(arguments, "Player");
		} catch (CommandSyntaxException exception) {
			exception.printStackTrace();
		}
		return null;
	}
}
