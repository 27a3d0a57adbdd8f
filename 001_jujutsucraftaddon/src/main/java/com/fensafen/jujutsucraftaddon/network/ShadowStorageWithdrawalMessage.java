/*
 * Tells clients that a player took an item out of shadow storage. sendToTrackers sends it on the
 * server to that player and every client tracking them. Each receiving client passes the player's
 * entity id and the stack to ShadowStorageWithdrawalClient.start. registerMessage adds the buffer
 * writer, buffer constructor and handler to the mod channel during common setup.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.ShadowStorageWithdrawalClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ShadowStorageWithdrawalMessage {
    /**
     * Network entity id from m_19879_, looked up again on the receiving client.
     */
    private final int playerId;
    private final ItemStack withdrawn;

    public ShadowStorageWithdrawalMessage(int playerId, ItemStack withdrawn) {
        this.playerId = playerId;
        this.withdrawn = withdrawn.m_41777_();
    }

    public ShadowStorageWithdrawalMessage(FriendlyByteBuf buffer) {
        this.playerId = buffer.m_130242_();
        this.withdrawn = buffer.m_130267_();
    }

    /**
     * Writes the id and then the stack; the buffer constructor reads them in this same order.
     */
    public static void buffer(ShadowStorageWithdrawalMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.playerId);
        buffer.m_130055_(message.withdrawn);
    }

    public static void handler(ShadowStorageWithdrawalMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // DistExecutor calls handleClient only on the client dist, so a receiving dedicated server
        // does nothing.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> handleClient(message)));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ShadowStorageWithdrawalMessage message) {
        ShadowStorageWithdrawalClient.start(message.playerId, message.withdrawn);
    }

    public static void sendToTrackers(ServerPlayer player, ItemStack withdrawn) {
        // Returns without sending when either argument is null or the stack passes the m_41619_
        // check.
        if (player == null || withdrawn == null || withdrawn.m_41619_())
            return;
        JujutsucraftaddonMod.PACKET_HANDLER.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new ShadowStorageWithdrawalMessage(player.m_19879_(), withdrawn));
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(ShadowStorageWithdrawalMessage.class,
                ShadowStorageWithdrawalMessage::buffer, ShadowStorageWithdrawalMessage::new,
                ShadowStorageWithdrawalMessage::handler);
    }
}
