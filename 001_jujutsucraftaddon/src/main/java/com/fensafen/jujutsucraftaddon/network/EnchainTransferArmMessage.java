/*
 * Carries no payload: buffer writes nothing and the buffer constructor reads nothing, so the
 * message serves only as a signal. handler queues the work on the main thread and hands the
 * sending ServerPlayer to SukunaEnchainManager.armTransfer.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.bindingvow.enchain.SukunaEnchainManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent by the binding vow menu's Sukuna Enchain entry: arms the sender's next melee hit as an
 * enchain transfer.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class EnchainTransferArmMessage {

    public EnchainTransferArmMessage() {
    }

    /**
     * Reads nothing, matching buffer, which writes nothing.
     */
    public EnchainTransferArmMessage(FriendlyByteBuf buf) {
    }

    public static void buffer(EnchainTransferArmMessage msg, FriendlyByteBuf buf) {
    }

    public static void handler(EnchainTransferArmMessage msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A null sender, which occurs when the packet did not come from a player connection,
            // arms nothing.
            if (player == null) return;
            SukunaEnchainManager.armTransfer(player);
        });
        // The packet is marked handled before the queued work runs.
        ctx.get().setPacketHandled(true);
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(EnchainTransferArmMessage.class, EnchainTransferArmMessage::buffer, EnchainTransferArmMessage::new, EnchainTransferArmMessage::handler);
    }
}
