/*
 * Tells a client to start a QuestCameraShake with a given intensity and duration in ticks. buffer
 * writes the float and then the int, and the buffer constructor reads them in that same order, so
 * changing the order on one side would corrupt both values. The handler queues the trigger on the
 * main thread and runs it only on the client dist.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.screens.QuestCameraShake;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class QuestScreenShakeMessage {

	/**
	 * Both values are passed to QuestCameraShake.trigger unchecked; zero or negative values are
	 * not filtered here.
	 */
	private final float intensity;
	private final int ticks;

	public QuestScreenShakeMessage(float intensity, int ticks) {
		this.intensity = intensity;
		this.ticks = ticks;
	}

	public QuestScreenShakeMessage(FriendlyByteBuf buffer) {
		this.intensity = buffer.readFloat();
		this.ticks = buffer.readInt();
	}

	public static void buffer(QuestScreenShakeMessage message, FriendlyByteBuf buffer) {
		buffer.writeFloat(message.intensity);
		buffer.writeInt(message.ticks);
	}

	public static void handler(QuestScreenShakeMessage message, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> QuestCameraShake.trigger(message.intensity, message.ticks)));
		ctx.get().setPacketHandled(true);
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(QuestScreenShakeMessage.class, QuestScreenShakeMessage::buffer,
				QuestScreenShakeMessage::new, QuestScreenShakeMessage::handler);
	}
}
