/*
 * Carries a mastery choice from the client to the server. The int and the UUID are written and
 * read in the same order, and the handler applies the choice for the sending player on the server
 * thread.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.procedures.SelectMastery;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent by GreatScreen: page is the chosen mode, 0 to 4 (Disabled, Damage, Amplification, FBE,
 * Simple Domain).
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class AltarMessageMasteryTwo {
    int page;
    UUID playerUUID;

    public AltarMessageMasteryTwo(int page, UUID playerUUID) {
        this.page = page;
        this.playerUUID = playerUUID;
    }

    /**
     * The read order must mirror buffer(): the int first, then the UUID. Changing the order on one
     * side only would misread the packet.
     */
    public AltarMessageMasteryTwo(FriendlyByteBuf buffer) {
        this.page = buffer.readInt();
        this.playerUUID = buffer.m_130259_();
    }

    public static void buffer(AltarMessageMasteryTwo message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.page);
        buffer.m_130077_(message.playerUUID);
    }

    public static void handler(AltarMessageMasteryTwo message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The work is queued to the main thread because network handlers run off it. getSender is
        // null when the packet did not come from a player, and in that case nothing happens.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            SelectMastery.execute(player.m_9236_(), player, message.page);
        });
        // The packet is marked handled at once, before the queued work runs.
        context.setPacketHandled(true);
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(AltarMessageMasteryTwo.class,
                AltarMessageMasteryTwo::buffer,
                AltarMessageMasteryTwo::new,
                AltarMessageMasteryTwo::handler);
    }
}
