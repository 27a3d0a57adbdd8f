package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class VeilAcessProcedure {
	/**
	 * Binds the "Player" argument to the caller's veil: the target gets the caller's VeilUUID, so
	 * VeilBlockEntityCollidesInTheBlockProcedure lets it through. Works only while the
	 * jjkuEnableSukunaPVP game rule is on.
	 */
	public static void execute(LevelAccessor world, CommandContext<CommandSourceStack> arguments, Entity entity) {
		if (entity == null)
			return;
		if (!world.m_6106_().m_5470_().m_46207_(JujutsucraftaddonModGameRules.ENABLE_SUKUNA_PVP)) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("Veil access is disabled (jjkuEnableSukunaPVP = false)."), false);
			return;
		}
		Entity target = new Object() {
			public Entity getEntity() {
				try {
					return EntityArgument.m_91452_(arguments, "Player");
				} catch (CommandSyntaxException e) {
					e.printStackTrace();
					return null;
				}
			}
		}.getEntity();
		if (target == null)
			return;
		String veilId = entity.getPersistentData().m_128461_("VeilUUID");
		// An empty id means the caller is bound to no veil, so there is nothing to share.
		if (veilId.isEmpty()) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("You have no veil."), false);
			return;
		}
		target.getPersistentData().m_128359_("VeilUUID", veilId);
		if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
			_player.m_5661_(Component.m_237113_(target.m_7755_().getString() + " can now pass your veil."), false);
	}
}
