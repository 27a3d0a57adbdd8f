/*
 * Sends an int id from server to client so the client shows GojoQuestChoiceScreen for it. The id
 * is written as one int by buffer and read back by the buffer constructor, which is also the
 * decoder at registration. The handler defers to the main thread and reaches the client-only
 * openScreen through DistExecutor, so the screen class is touched only on the client.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.gui.GojoQuestChoiceScreen;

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

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class OpenGojoQuestChoiceMessage {

	/**
	 * Passed unchanged to GojoQuestChoiceScreen; no check on its value is made here.
	 */
	private final int gojoId;

	public OpenGojoQuestChoiceMessage(int gojoId) {
		this.gojoId = gojoId;
	}

	public OpenGojoQuestChoiceMessage(FriendlyByteBuf buffer) {
		this.gojoId = buffer.readInt();
	}

	public static void buffer(OpenGojoQuestChoiceMessage message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.gojoId);
	}

	public static void handler(OpenGojoQuestChoiceMessage message, Supplier<NetworkEvent.Context> ctxSupplier) {
		NetworkEvent.Context ctx = ctxSupplier.get();
		ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> openScreen(message.gojoId)));
		ctx.setPacketHandled(true);
	}

	@OnlyIn(Dist.CLIENT)
	private static void openScreen(int gojoId) {
		Minecraft mc = Minecraft.m_91087_();
		// The screen is opened only when f_91074_ is set, so a message that arrives while that
		// field is null does nothing.
		if (mc.f_91074_ != null)
			mc.m_91152_(new GojoQuestChoiceScreen(gojoId));
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(OpenGojoQuestChoiceMessage.class,
				OpenGojoQuestChoiceMessage::buffer,
				OpenGojoQuestChoiceMessage::new,
				OpenGojoQuestChoiceMessage::handler);
	}
}
