/*
 * A client-to-server request with no payload. The only input the server uses is who sent it, taken
 * from the network context. handler answers on the main server thread by sending that player a
 * ClanInvitesSyncPacket.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

/** Client → Server: asks for the sender's pending clan invites, answered by ClanInvitesSyncPacket. */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class RequestClanInvitesPacket {

    public RequestClanInvitesPacket() {
    }

    /**
     * The decoder and encoder are both empty, so the packet is zero bytes on the wire. Any future
     * field must be added to both.
     */
    public RequestClanInvitesPacket(FriendlyByteBuf buf) {
    }

    public static void buffer(RequestClanInvitesPacket msg, FriendlyByteBuf buf) {
    }

    public static void handler(RequestClanInvitesPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The context supplier is read again inside the lambda, when the queued work runs on
            // the main thread.
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            // The reply goes only to the player who asked. A request with no sender gets no reply.
            ClanInvitesSyncPacket.sendToPlayer(player);
        });
        ctx.get().setPacketHandled(true);
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(
                RequestClanInvitesPacket.class,
                RequestClanInvitesPacket::buffer,
                RequestClanInvitesPacket::new,
                RequestClanInvitesPacket::handler);
    }
}
