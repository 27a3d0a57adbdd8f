package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.TodoPointClientState;
import com.fensafen.jujutsucraftaddon.util.TodoPointManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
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
public final class TodoPointSyncMessage {
	private final List<TodoPointManager.PointView> points;

	public TodoPointSyncMessage(List<TodoPointManager.PointView> points) {
		// List.copyOf makes an unmodifiable snapshot and throws on a null list or a null element.
		this.points = List.copyOf(points);
	}

	public TodoPointSyncMessage(FriendlyByteBuf buffer) {
		// The count read is clamped to 0..64, so a negative count decodes no points and a count of
		// 100 decodes only 64.
		int count = Math.max(0, Math.min(64, buffer.m_130242_()));
		List<TodoPointManager.PointView> decoded = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			UUID id = buffer.m_130259_();
			String name = buffer.m_130136_(24);
			int typeIndex = buffer.m_130242_();
			// An unknown type ordinal falls back to GROUND instead of failing the decode.
			TodoPointManager.PointType type = typeIndex >= 0 && typeIndex < TodoPointManager.PointType.values().length
					? TodoPointManager.PointType.values()[typeIndex]
					: TodoPointManager.PointType.GROUND;
			decoded.add(new TodoPointManager.PointView(id, name, type));
		}
		this.points = List.copyOf(decoded);
	}

	public static void buffer(TodoPointSyncMessage message, FriendlyByteBuf buffer) {
		buffer.m_130130_(message.points.size());
		for (TodoPointManager.PointView point : message.points) {
			buffer.m_130077_(point.id());
			buffer.m_130072_(point.name(), 24);
			buffer.m_130130_(point.type().ordinal());
		}
	}

	public static void handler(TodoPointSyncMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> TodoPointClientState.receive(message.points)));
		context.setPacketHandled(true);
	}

	public static void send(ServerPlayer player) {
		// PacketDistributor.PLAYER delivers only to the given player, so each player gets only
		// their own points.
		JujutsucraftaddonMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new TodoPointSyncMessage(TodoPointManager.views(player)));
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		try {
			JujutsucraftaddonMod.addNetworkMessage(TodoPointSyncMessage.class, TodoPointSyncMessage::buffer,
					TodoPointSyncMessage::new, TodoPointSyncMessage::handler);
		} catch (Throwable throwable) {
			JujutsucraftaddonMod.LOGGER.error("JJKUR: TodoPointSyncMessage registration failed", throwable);
		}
	}
}
