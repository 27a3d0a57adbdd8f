/*
 * Carries an empty signal from server to client that opens EntityViewerScreen. It is registered at
 * common setup with encode, decode and handle. Encode writes nothing and decode always returns a
 * fresh instance, so the two sides only need to agree on the message type.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.gui.EntityViewerScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> Client message telling a player to open the Entity Viewer.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class OpenEntityViewerMessage {

	public static void encode(OpenEntityViewerMessage msg, FriendlyByteBuf buf) {
		// empty payload - the message is just a "please open the viewer" signal
	}

	public static OpenEntityViewerMessage decode(FriendlyByteBuf buf) {
		return new OpenEntityViewerMessage();
	}

	public static void handle(OpenEntityViewerMessage msg, Supplier<NetworkEvent.Context> ctx) {
		NetworkEvent.Context context = ctx.get();
		// The open call runs on the main thread through enqueueWork. A copy that arrives on the
		// server is ignored, and any Throwable from opening the screen is logged instead of
		// propagating.
		context.enqueueWork(() -> {
			if (context.getDirection().getReceptionSide().isServer())
				return;
			try {
				EntityViewerScreen.open();
			} catch (Throwable t) {
				JujutsucraftaddonMod.LOGGER.error("[JJKUR] Failed to open EntityViewerScreen:", t);
			}
		});
		context.setPacketHandled(true);
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(OpenEntityViewerMessage.class,
				OpenEntityViewerMessage::encode,
				OpenEntityViewerMessage::decode,
				OpenEntityViewerMessage::handle);
	}
}
