/*
 * Sends a binding vow id string from client to server, where BindingVowManager.toggle is called
 * for the sender with that id. The id is written and read with a 64-character limit.
 * registerMessage adds the class to the mod's channel at common setup.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.bindingvow.BindingVowManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class BindingVowToggleMessage {
    private final String vowId;

    public BindingVowToggleMessage(String vowId) {
        // Null becomes an empty string, so buffer always has a non-null string to write.
        this.vowId = vowId == null ? "" : vowId;
    }

    public static void buffer(BindingVowToggleMessage msg, FriendlyByteBuf buf) {
        // The 64 limit must match the read limit in the buffer constructor; a longer id fails to
        // encode.
        buf.m_130072_(msg.vowId, 64);
    }

    public BindingVowToggleMessage(FriendlyByteBuf buf) {
        this.vowId = buf.m_130136_(64);
    }

    public static void handler(BindingVowToggleMessage msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // With no sending player the queued work ends without toggling anything.
            if (player == null) return;
            BindingVowManager.toggle(player, msg.vowId);
        });
        ctx.get().setPacketHandled(true);
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(BindingVowToggleMessage.class, BindingVowToggleMessage::buffer, BindingVowToggleMessage::new, BindingVowToggleMessage::handler);
    }
}
