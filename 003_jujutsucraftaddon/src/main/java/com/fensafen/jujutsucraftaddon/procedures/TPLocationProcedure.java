/*
 * Teleports the command's entity to the X, Y and Z arguments when its player variables show curse
 * technique 2, refusing while the cooldown effect is active or when the target block or the one
 * above it is protected. A successful teleport sends a chat message and starts a cooldown whose
 * length comes from a game rule.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.protection.JjkuSpawnProtectionService;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class TPLocationProcedure {
	public static void execute(LevelAccessor world, CommandContext<CommandSourceStack> arguments, Entity entity) {
		if (entity == null)
			return;
		// A missing capability falls back to a fresh PlayerVariables, so the technique check reads
		// its default value instead of failing.
		if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique == 2) {
			if (entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(JujutsucraftaddonModMobEffects.COOLDOWN_TP.get()) == true) {
				if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
					_player.m_5661_(Component.m_237113_("§9§lMugen on Cooldown"), false);
			} else {
				double x = DoubleArgumentType.getDouble(arguments, "X");
				double y = DoubleArgumentType.getDouble(arguments, "Y");
				double z = DoubleArgumentType.getDouble(arguments, "Z");
				// The doubles are floored into the block containing the point, e.g. (10.7, 64.2,
				// -3.5) gives block (10, 64, -4).
				BlockPos targetPos = BlockPos.m_274561_(x, y, z);

				// Both the target block and the one above it must be outside protected areas
				if (!JjkuSpawnProtectionService.canModifyBlock(world, targetPos, entity)
						|| !JjkuSpawnProtectionService.canModifyBlock(world, targetPos.m_7494_(), entity)) {
					if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
						_player.m_5661_(Component.m_237113_("Nao pode se teleportar para area protegida."), false);
					return;
				}

				entity.m_6021_(x, y, z);
				// Server players also have their connection told the new position, keeping the
				// current yaw and pitch, so the client follows the server-side move.
				if (entity instanceof ServerPlayer _serverPlayer)
					_serverPlayer.f_8906_.m_9774_(x, y, z, entity.m_146908_(), entity.m_146909_());
				if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
					_player.m_5661_(Component.m_237113_("§9§lMugen"), false);
				// Cooldown length is 1200 ticks per game rule unit: a rule value of 3 gives 3600
				// ticks, three minutes at 20 ticks a second; the effect is non-ambient and hides
				// particles.
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.COOLDOWN_TP.get(),
							1200 * world.m_6106_().m_5470_().m_46215_(JujutsucraftaddonModGameRules.JJKU_GOJO_TP), 1, false, false));
			}
		}
	}
}
