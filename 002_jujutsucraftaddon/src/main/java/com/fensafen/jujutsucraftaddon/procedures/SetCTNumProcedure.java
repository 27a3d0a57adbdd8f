/*
 * Stores the Num argument as the caller's technique in the base mod's player variables, syncs it,
 * and tells a player caller the technique changed.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class SetCTNumProcedure {
	public static void execute(LevelAccessor world, CommandContext<CommandSourceStack> arguments, Entity entity) {
		if (entity == null)
			return;
		// The number is stored as given into both technique fields of the command's own entity,
		// the way CTSet1Procedure switches a technique.
		double num = DoubleArgumentType.getDouble(arguments, "Num");
		// If the entity has no such capability nothing is stored, yet the message below is still
		// sent.
		entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.PlayerCurseTechnique2 = num;
			capability.PlayerCurseTechnique = num;
			// One sync after both writes sends the two values to clients together.
			capability.syncPlayerVariables(entity);
		});
		if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
			_player.m_5661_(Component.m_237113_("Changed Technique"), false);
	}
}
