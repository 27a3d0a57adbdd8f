/*
 * An empty message from the client to the server for the air-follow key. It carries no data, so
 * buffer and the buffer constructor do nothing. The handler calls AirFollowCombat.keyPressed for
 * the sending player on the server main thread. The message registers itself on the shared channel
 * during common setup.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.AirFollowCombat;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)

public class AirFollowKeyMessage {
	public AirFollowKeyMessage() {
	}

	public AirFollowKeyMessage(FriendlyByteBuf buffer) {
	}

	public static void buffer(AirFollowKeyMessage message, FriendlyByteBuf buffer) {
	}

	public static void handler(AirFollowKeyMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			// The sender is null when no player is behind the packet, and then the key press is
			// ignored.
			if (player != null) AirFollowCombat.keyPressed(player);
		});
		context.setPacketHandled(true);
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(AirFollowKeyMessage.class, AirFollowKeyMessage::buffer, AirFollowKeyMessage::new, AirFollowKeyMessage::handler);
	}
}
