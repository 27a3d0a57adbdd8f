/*
 * Sends a page number and a player UUID to the server. There, the sending player and the page go
 * to MasteryAction.execute on the server thread. Registration at common setup binds buffer, the
 * buffer constructor and handler. The constructor must read in the order buffer writes: the int
 * first, then the UUID.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.procedures.MasteryAction;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class AltarMessageMastery {
    int page;
    UUID playerUUID;

    public AltarMessageMastery(int page, UUID playerUUID) {
        this.page = page;
        this.playerUUID = playerUUID;
    }

    public AltarMessageMastery(FriendlyByteBuf buffer) {
        this.page = buffer.readInt();
        this.playerUUID = buffer.m_130259_();
    }

    public static void buffer(AltarMessageMastery message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.page);
        buffer.m_130077_(message.playerUUID);
    }

    public static void handler(AltarMessageMastery message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Nothing runs without a sending player. The work acts on that sender, and playerUUID
            // is decoded but never read here.
            if (player == null) return;
            MasteryAction.execute(player, message.page);
        });
        // The packet is marked handled at once, before the queued work runs.
        context.setPacketHandled(true);
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(AltarMessageMastery.class,
                AltarMessageMastery::buffer,
                AltarMessageMastery::new,
                AltarMessageMastery::handler);
    }
}
