/*
 * Handles use of the Kogane Points item, for server players only. While sneaking, the player opens
 * the KoganeUI menu through NetworkHooks at the given position. Otherwise the player's Points
 * value, rounded to a whole number, is shown in the action bar.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.world.inventory.KoganeUIMenu;

import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.network.NetworkHooks;

/**
 * Kogane Points: sneaking opens the Kogane (Culling Games) screen; otherwise the player is told
 * their points.
 */
public class KoganePointsRightclickedProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (!(entity instanceof ServerPlayer player))
			return;
		// Sneaking decides between opening the screen and showing the points; the two never happen
		// together.
		if (player.m_6144_()) {
			BlockPos _bpos = BlockPos.m_274561_(x, y, z);
			NetworkHooks.openScreen(player, new MenuProvider() {
				@Override
				public Component m_5446_() {
					return Component.m_237113_("KoganeUI");
				}

				@Override
				public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
					// The server-side menu gets a buffer holding the same position that openScreen
					// sends to the client, so both menus are built from one position.
					return new KoganeUIMenu(id, inventory, new FriendlyByteBuf(Unpooled.buffer()).m_130064_(_bpos));
				}
			}, _bpos);
		} else {
			// The true flag puts the text in the action bar instead of chat. A missing capability
			// reads as a new PlayerVariables with default Points.
			player.m_5661_(Component.m_237113_("Kogane Points: " + Math.round((player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Points)), true);
		}
	}
}
