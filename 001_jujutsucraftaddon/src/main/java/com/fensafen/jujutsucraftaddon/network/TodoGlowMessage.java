package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.TodoGlowClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class TodoGlowMessage {

    /**
     * The array is stored as passed in and written whole as one field.
     */
    private final int[] entityIds;

    public TodoGlowMessage(int[] entityIds) {
        this.entityIds = entityIds;
    }

    public TodoGlowMessage(FriendlyByteBuf buf) {
        this.entityIds = buf.m_130100_();
    }

    public static void buffer(TodoGlowMessage msg, FriendlyByteBuf buf) {
        buf.m_130089_(msg.entityIds);
    }

    public static void handler(TodoGlowMessage msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(
                () -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> TodoGlowClient.receive(msg.entityIds)));
        ctx.get().setPacketHandled(true);
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(TodoGlowMessage.class, TodoGlowMessage::buffer,
                TodoGlowMessage::new, TodoGlowMessage::handler);
    }
}
