/*
 * Opens the addon's CT Changer menu for a server player, at the block position under the given
 * coordinates. The server-side menu gets a buffer with that position followed by the unified flag
 * set to false. Any other entity, or a client-side call, does nothing.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.world.inventory.CTChangerMenu;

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
 * Opens the addon's CT Changer menu (not the unified technique library) for a server player.
 */
public class CustomCursedTechniqueChangerRightclickedProcedureProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof ServerPlayer player) {
			BlockPos _bpos = BlockPos.m_274561_(x, y, z);
			// Forge sends the position as the extra data for the client's copy of the menu; the
			// provider below builds the server's copy.
			NetworkHooks.openScreen(player, new MenuProvider() {
				@Override
				public Component m_5446_() {
					return Component.m_237113_("CTChanger");
				}

				@Override
				public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
					// The menu reads the position first, then the unified flag.
					FriendlyByteBuf data = new FriendlyByteBuf(Unpooled.buffer());
					data.m_130064_(_bpos);
					// False selects the addon's own changer mode.
					data.writeBoolean(false);
					return new CTChangerMenu(id, inventory, data);
				}
			}, _bpos);
		}
	}
}
