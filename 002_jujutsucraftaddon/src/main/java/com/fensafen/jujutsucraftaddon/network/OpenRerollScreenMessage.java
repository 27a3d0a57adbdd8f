/*
 * Server-to-client message that opens RerollScreen on the receiving client with three integer
 * coordinates. The handler queues openScreen onto the client's main thread, and openScreen hands
 * the local player and the coordinates to the screen. registerMessage adds the message to the
 * channel at common setup.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.gui.RerollScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class OpenRerollScreenMessage {
    /**
     * The coordinates are passed unchanged to RerollScreen, and nothing here checks them.
     */
    private final int x;
    private final int y;
    private final int z;

    public OpenRerollScreenMessage(FriendlyByteBuf buffer) {
        this.x = buffer.readInt();
        this.y = buffer.readInt();
        this.z = buffer.readInt();
    }

    public OpenRerollScreenMessage(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Order is x, y, z, matching the reading constructor.
     */
    public static void buffer(OpenRerollScreenMessage message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.x);
        buffer.writeInt(message.y);
        buffer.writeInt(message.z);
    }

    public static void handler(OpenRerollScreenMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Screen changes are made from the main thread, so the call is queued rather than run
        // where the packet arrives.
        context.enqueueWork(() -> openScreen(message.x, message.y, message.z));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void openScreen(int x, int y, int z) {
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        // With no local player, the screen is not opened and the message has no effect.
        if (player != null) {
            mc.m_91152_(new RerollScreen(player, x, y, z));
        }
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(OpenRerollScreenMessage.class, OpenRerollScreenMessage::buffer, OpenRerollScreenMessage::new, OpenRerollScreenMessage::handler);
    }
}
