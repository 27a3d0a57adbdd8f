/*
 * A server-sent message with no payload that opens GameChangeScreen on the client that receives
 * it. The encoder and decoder read and write nothing, so the packet's arrival is the whole signal.
 * handler defers the screen change to the client's main thread.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.gui.GameChangeScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> Client: opens the /jjkugamechange screen. It carries no data; the values arrive
 * before it in GameChangeSyncPacket.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class OpenGameChangeScreenPacket {

	public OpenGameChangeScreenPacket() {
	}

	public OpenGameChangeScreenPacket(FriendlyByteBuf buffer) {
	}

	/**
	 * The encoder and decoder must stay matched. Both are empty now, so adding a field means
	 * writing it here and reading it in the buffer constructor, in the same order.
	 */
	public static void buffer(OpenGameChangeScreenPacket message, FriendlyByteBuf buffer) {
	}

	public static void handler(OpenGameChangeScreenPacket message, Supplier<NetworkEvent.Context> ctxSupplier) {
		NetworkEvent.Context ctx = ctxSupplier.get();
		// enqueueWork moves the work off the network thread. DistExecutor resolves the method
		// reference only on the client, so a dedicated server never loads openScreen or the screen
		// class.
		ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> OpenGameChangeScreenPacket::openScreen));
		ctx.setPacketHandled(true);
	}

	@OnlyIn(Dist.CLIENT)
	private static void openScreen() {
		Minecraft mc = Minecraft.m_91087_();
		// With no local player no world is loaded, so the packet is dropped.
		if (mc.f_91074_ != null)
			mc.m_91152_(new GameChangeScreen());
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(OpenGameChangeScreenPacket.class,
				OpenGameChangeScreenPacket::buffer,
				OpenGameChangeScreenPacket::new,
				OpenGameChangeScreenPacket::handler);
	}
}
