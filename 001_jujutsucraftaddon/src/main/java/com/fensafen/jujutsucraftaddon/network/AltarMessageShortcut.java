/*
 * Sends a page number and a player UUID to the server, where the sending player and page are given
 * to ShortCutAction.execute on the server thread. At common setup, buffer, the buffer constructor
 * and handler are registered. The constructor's read order, the int then the UUID, must match
 * buffer's write order.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.procedures.ShortCutAction;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class AltarMessageShortcut {
    int page;
    UUID playerUUID;

    public AltarMessageShortcut(int page, UUID playerUUID) {
        this.page = page;
        this.playerUUID = playerUUID;
    }

    public AltarMessageShortcut(FriendlyByteBuf buffer) {
        this.page = buffer.readInt();
        this.playerUUID = buffer.m_130259_();
    }

    public static void buffer(AltarMessageShortcut message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.page);
        buffer.m_130077_(message.playerUUID);
    }

    public static void handler(AltarMessageShortcut message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Work is skipped when there is no sender. The action targets the sender, and
            // playerUUID is decoded but never read here.
            if (player == null) return;
            ShortCutAction.execute(player, message.page);
        });
        // The packet is marked handled right away, before the queued work executes.
        context.setPacketHandled(true);
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(AltarMessageShortcut.class,
                AltarMessageShortcut::buffer,
                AltarMessageShortcut::new,
                AltarMessageShortcut::handler);
    }
}
