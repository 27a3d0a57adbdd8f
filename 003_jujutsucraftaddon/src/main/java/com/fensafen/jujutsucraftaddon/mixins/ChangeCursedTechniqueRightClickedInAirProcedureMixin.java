/*
 * Redirects the screen-opening call in the technique changer's right-click-in-air procedure so
 * that the player gets a CTChangerMenu flagged as unified instead of the procedure's own menu. A
 * permission check runs first and can cancel the opening entirely.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.util.JjkuPermissionUtil;
import com.fensafen.jujutsucraftaddon.world.inventory.CTChangerMenu;

import io.netty.buffer.Unpooled;

import net.mcreator.jujutsucraft.procedures.ChangeCursedTechniqueRightClickedInAirProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Technique change GUI routing.
 * Replaces the screen opened by the technique changer with the unified technique library menu,
 * unless the permission check rejects the player.
 */
@Mixin(value = ChangeCursedTechniqueRightClickedInAirProcedure.class, priority = -10000)
public class ChangeCursedTechniqueRightClickedInAirProcedureMixin {

	/**
	 * The procedure's own provider is dropped; the block position it passed is reused both as the
	 * openScreen argument and inside the server-side menu's data buffer.
	 */
	@Redirect(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraftforge/network/NetworkHooks;openScreen(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/world/MenuProvider;Lnet/minecraft/core/BlockPos;)V"), remap = false)
	private static void jjku$openUnifiedTechniqueScreen(ServerPlayer player, MenuProvider ignoredProvider, BlockPos blockPos) {
		// A rejection opens nothing at all, so the original screen is suppressed too.
		if (JjkuPermissionUtil.rejectTechniqueList(player)) return;
		NetworkHooks.openScreen(player, new MenuProvider() {
			public Component m_5446_() {
				return Component.m_237113_("TechniqueLibrary");
			}
			// Runs on the server; the client-side menu gets its extra data from the blockPos
			// argument of openScreen, while this buffer feeds only the server instance, position
			// first and then the flag.
			public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player menuPlayer) {
				FriendlyByteBuf data = new FriendlyByteBuf(Unpooled.buffer());
				data.m_130064_(blockPos);
				data.writeBoolean(true); // unified
				return new CTChangerMenu(id, inventory, data);
			}
		}, blockPos);
	}

}
