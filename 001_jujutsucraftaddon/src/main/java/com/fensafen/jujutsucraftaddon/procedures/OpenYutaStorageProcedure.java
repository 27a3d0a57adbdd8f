/*
 * Checks the player's jujutsucraft technique values before opening YutaStorageMenu through Forge's
 * NetworkHooks. The technique check comes first and sends a chat refusal. The entity.m_6144_()
 * check then decides whether anything opens. The menu provider and the client-data writer each
 * encode the block position and then a hand byte, so the menu built on the server and the data
 * sent to the client share one layout.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.world.inventory.YutaStorageMenu;

import io.netty.buffer.Unpooled;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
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

public class OpenYutaStorageProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null) return;
        // Without the capability this falls back to a new PlayerVariables, so the check below
        // reads that object's defaults instead of failing.
        JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        // Either technique slot counts: 5.0 in PlayerCurseTechnique or in PlayerCurseTechnique2
        // passes, and any other pair of values refuses.
        boolean hasYutaCt = (jjcVars.PlayerCurseTechnique == 5.0 || jjcVars.PlayerCurseTechnique2 == 5.0);
        if (!hasYutaCt) {
            // The refusal text goes only to a Player whose level's m_5776_() is false; any other
            // entity just returns.
            if (entity instanceof Player player && !player.m_9236_().m_5776_()) {
                player.m_5661_(Component.m_237113_("Only Yuta CT can open Yuta Storage"), false);
            }
            return;
        }
        if (!entity.m_6144_()) {
            JujutsucraftaddonMod.LOGGER.debug("Player Opens Yuta Storage");
            // Only a ServerPlayer opens the screen; other entities get past both checks and
            // nothing happens.
            if (entity instanceof ServerPlayer serverPlayer) {
                BlockPos pos = BlockPos.m_274561_(x, y, z);
                // openScreen builds the menu from this provider and passes the buffer filled by
                // the lambda below to the other side, so both writers must keep the same order:
                // position first, then the hand byte.
                NetworkHooks.openScreen(serverPlayer, new MenuProvider() {
                    @Override
                    public Component m_5446_() {
                        return Component.m_237113_("YutaStorage");
                    }

                    @Override
                    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
                        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer()).m_130064_(pos);

                        // Byte tells the menu which hand holds the ring: 0 main hand, 1 off hand
                        if (player.m_21205_().m_41720_() == JujutsucraftaddonModItems.YUTA_RING.get()) {
                            buf.writeByte(0);
                        } else if (player.m_21206_().m_41720_() == JujutsucraftaddonModItems.YUTA_RING.get()) {
                            buf.writeByte(1);
                        }

                        // The window id and inventory from openScreen pass straight through, with
                        // the buffer positioned for the menu to read.
                        return new YutaStorageMenu(id, inventory, buf);
                    }
                }, buf -> {
                    // Same data for the client-side menu
                    buf.m_130064_(pos);
                    if (serverPlayer.m_21205_().m_41720_() == JujutsucraftaddonModItems.YUTA_RING.get()) {
                        buf.writeByte(0);
                    } else if (serverPlayer.m_21206_().m_41720_() == JujutsucraftaddonModItems.YUTA_RING.get()) {
                        buf.writeByte(1);
                    }
                });
            }
        }
    }
}
