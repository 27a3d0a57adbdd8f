/*
 * Moves two JSON strings, story then daily, as UTF-8 byte arrays from server to client. encode
 * writes them with m_130087_, and the buffer constructor reads them back in the same order with
 * m_130101_, capped by MAX_BYTES. On the client the handler queues ClientQuestSyncHandler.apply.
 * On the server the packet is still marked handled but does nothing.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.ClientQuestSyncHandler;

import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> Client packet carrying the player's story and daily quest JSON
 * to ClientQuestSyncHandler.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class QuestSyncPacket {

	public final String storyJson;
	public final String dailyJson;

	/** Upper bound on the size of each JSON payload when reading. */
	private static final int MAX_BYTES = 512 * 1024;

	public QuestSyncPacket(String storyJson, String dailyJson) {
		// A null argument becomes "[]", so encode never dereferences null and the client always
		// receives JSON array text.
		this.storyJson = storyJson == null ? "[]" : storyJson;
		this.dailyJson = dailyJson == null ? "[]" : dailyJson;
	}

	public QuestSyncPacket(FriendlyByteBuf buf) {
		this.storyJson = new String(buf.m_130101_(MAX_BYTES), StandardCharsets.UTF_8);
		this.dailyJson = new String(buf.m_130101_(MAX_BYTES), StandardCharsets.UTF_8);
	}

	public static void encode(QuestSyncPacket pkt, FriendlyByteBuf buf) {
		buf.m_130087_(pkt.storyJson.getBytes(StandardCharsets.UTF_8));
		buf.m_130087_(pkt.dailyJson.getBytes(StandardCharsets.UTF_8));
	}

	public static void handle(QuestSyncPacket pkt, Supplier<NetworkEvent.Context> ctx) {
		NetworkEvent.Context context = ctx.get();
		if (context.getDirection().getReceptionSide().isClient()) {
			context.enqueueWork(() -> ClientQuestSyncHandler.apply(pkt.storyJson, pkt.dailyJson));
		}
		context.setPacketHandled(true);
	}

	@SubscribeEvent
	public static void register(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(QuestSyncPacket.class,
				QuestSyncPacket::encode, QuestSyncPacket::new, QuestSyncPacket::handle);
	}
}
