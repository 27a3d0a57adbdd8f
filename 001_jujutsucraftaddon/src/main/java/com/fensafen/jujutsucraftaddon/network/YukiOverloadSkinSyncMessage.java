/*
 * Carries an entity id and an overload expiry from the server to a player and to everyone tracking
 * that player. sendToTrackers takes the id from the player itself. buffer writes an int then a
 * long, and the buffer constructor reads them in that order. On the client, handleClient finds the
 * entity in the current level and writes the value into the awakening data of its player-variables
 * capability.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Network message that synchronizes a player's Yuki Overload skin expiry to the clients tracking it.
 * <p>
 * Client side stores the value in the capability of the matching entity.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class YukiOverloadSkinSyncMessage {
    /**
     * This is the id from player.m_19879_() on the server; handleClient looks it up in the
     * client's current level.
     */
    private final int entityId;
    /**
     * Copied unchanged into yukiOverloadUntil; its unit is not interpreted in this class.
     */
    private final long overloadUntil;

    public YukiOverloadSkinSyncMessage(int entityId, long overloadUntil) {
        this.entityId = entityId;
        this.overloadUntil = overloadUntil;
    }

    public YukiOverloadSkinSyncMessage(FriendlyByteBuf buf) {
        this.entityId = buf.readInt();
        this.overloadUntil = buf.readLong();
    }

    public static void buffer(YukiOverloadSkinSyncMessage msg, FriendlyByteBuf buf) {
        // These are fixed widths, 4 bytes for writeInt and 8 for writeLong, so the payload is 12
        // bytes; the reader must keep the same order.
        buf.writeInt(msg.entityId);
        buf.writeLong(msg.overloadUntil);
    }

    public static void handler(YukiOverloadSkinSyncMessage msg, Supplier<NetworkEvent.Context> ctx) {
        // handleClient is reached only through the Dist.CLIENT guard, which keeps client-only
        // Minecraft classes from loading on a dedicated server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handleClient(msg)));
        ctx.get().setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(YukiOverloadSkinSyncMessage msg) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no client level the update is dropped and not retried.
        if (level == null) return;
        Entity entity = level.m_6815_(msg.entityId);
        // An entity not loaded on this client also drops the update silently.
        if (entity == null) return;
        entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(cap -> cap.awakening.yukiOverloadUntil = msg.overloadUntil);
    }

    /** Sends the current overload expiry to the player and all players tracking it. */
    public static void sendToTrackers(ServerPlayer player, long overloadUntil) {
        // A null player sends nothing.
        if (player == null) return;
        JujutsucraftaddonMod.PACKET_HANDLER.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), new YukiOverloadSkinSyncMessage(player.m_19879_(), overloadUntil));
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        // Registration is not wrapped in try/catch, so a failure propagates out of setup.
        JujutsucraftaddonMod.addNetworkMessage(YukiOverloadSkinSyncMessage.class, YukiOverloadSkinSyncMessage::buffer, YukiOverloadSkinSyncMessage::new, YukiOverloadSkinSyncMessage::handler);
    }
}
