package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.TodoVowClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TodoVowStatusMessage {
	private final String partnerName;

	public TodoVowStatusMessage(String partnerName) {
		// Null is stored as empty, so the client receives an empty name when no partner is given.
		this.partnerName = partnerName == null ? "" : partnerName;
	}

	public TodoVowStatusMessage(FriendlyByteBuf buffer) {
		// The limit of 16 must match the one in buffer, or names accepted on one side are rejected
		// on the other.
		this.partnerName = buffer.m_130136_(16);
	}

	public static void buffer(TodoVowStatusMessage message, FriendlyByteBuf buffer) {
		buffer.m_130072_(message.partnerName, 16);
	}

	public static void handler(TodoVowStatusMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// The work is queued on the main thread and runs only on a physical client, so the
		// client-state class is never touched on a dedicated server.
		context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> TodoVowClientState.receive(message.partnerName)));
		context.setPacketHandled(true);
	}

	public static void send(ServerPlayer player, String partnerName) {
		// PacketDistributor.PLAYER sends only to this player, not to the partner.
		JujutsucraftaddonMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new TodoVowStatusMessage(partnerName));
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		try {
			// A registration failure is logged rather than thrown.
			JujutsucraftaddonMod.addNetworkMessage(TodoVowStatusMessage.class, TodoVowStatusMessage::buffer,
					TodoVowStatusMessage::new, TodoVowStatusMessage::handler);
		} catch (Throwable throwable) {
			JujutsucraftaddonMod.LOGGER.error("JJKUR: TodoVowStatusMessage registration failed", throwable);
		}
	}
}
