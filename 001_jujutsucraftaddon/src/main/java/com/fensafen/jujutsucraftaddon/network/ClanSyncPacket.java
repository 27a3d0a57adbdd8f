/*
 * Carries a player's current clan from server to client as one JSON string and uses it to replace
 * the client's clan cache. sendToPlayer looks up the clan, writes the computed claim limit into
 * it, serializes it, checks the size, and either sends the packet or warns the player. An empty
 * string stands for "no clan". On arrival, handler queues handleClient on the client side only.
 * handleClient clears the cache for an empty string or for JSON that fails to parse.
 * registerMessage adds the codec and handler to the mod network during common setup.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;
import com.fensafen.jujutsucraftaddon.clan.ClanRank;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class ClanSyncPacket {

	/**
	 * One instance serves both serializing in sendToPlayer and parsing in handleClient, so
	 * ClanRank goes through the same Serializer adapter in both directions.
	 */
	private static final Gson GSON = new GsonBuilder()
		.registerTypeAdapter(ClanRank.class, new ClanRank.Serializer())
		.create();

	/**
	 * The same bound is passed when reading and when writing, so the two must stay equal.
	 * sendToPlayer checks against it before sending.
	 */
	private static final int MAX_JSON_CHARS = 262144; // 256K characters per string

	private final String clanJson;

	public ClanSyncPacket(String clanJson) {
		this.clanJson = clanJson;
	}

	public ClanSyncPacket(FriendlyByteBuf buf) {
		this.clanJson = buf.m_130136_(MAX_JSON_CHARS);
	}

	public static void buffer(ClanSyncPacket msg, FriendlyByteBuf buf) {
		buf.m_130072_(msg.clanJson, MAX_JSON_CHARS);
	}

	/**
	 * The work runs later on the main thread, and DistExecutor makes it do nothing outside the
	 * client. The packet is marked handled right away in either case.
	 */
	public static void handler(ClanSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
			Dist.CLIENT, () -> () -> ClanSyncPacket.handleClient(msg)));
		ctx.get().setPacketHandled(true);
	}

	private static void handleClient(ClanSyncPacket msg) {
		// An empty string is the "no clan" marker that sendToPlayer sends, so it clears the cache
		// without any parsing.
		if (msg.clanJson == null || msg.clanJson.isEmpty()) {
			ClanClientCache.setCurrentClan(null);
			return;
		}
		try {
			ClanData clan = GSON.fromJson(msg.clanJson, ClanData.class);
			ClanClientCache.setCurrentClan(clan);
		} catch (Exception e) {
			// A payload that fails to parse also clears the cache, so the previous clan does not
			// stay on screen.
			ClanClientCache.setCurrentClan(null);
		}
	}

	/** Serialize the player's current clan (or null) and send to the client. */
	public static void sendToPlayer(ServerPlayer player) {
		ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
		// Override stored claimLimit with dynamic value
		if (clan != null) {
			// The claim limit is written before serialization, so the client sees the value
			// ClanManager computes rather than the stored field.
			clan.setClaimLimit(ClanManager.claimLimit(clan));
		}
		String json;
		if (clan != null) {
			json = GSON.toJson(clan);
		} else {
			json = "";
		}
		// Packet size pre-check
		if (json.length() > MAX_JSON_CHARS || json.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 786432) {
			JujutsucraftaddonMod.LOGGER.error(
				"JJKUR: clan sync too large for {} ({} chars, limit {}). Packet NOT sent.",
				player.m_7755_().getString(), json.length(), MAX_JSON_CHARS
			);
			player.m_213846_(net.minecraft.network.chat.Component.m_237113_(
				"[Clan] Your clan data is too large to sync (" + json.length() + " chars). "
				+ "Ask an admin to lower the claim limit."
			).m_130940_(net.minecraft.ChatFormatting.RED));
			return;
		}
		JujutsucraftaddonMod.PACKET_HANDLER.sendTo(
			new ClanSyncPacket(json),
			player.f_8906_.f_9742_,
			net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT
		);
	}

	/**
	 * This runs on the mod event bus during common setup, so the message is registered before any
	 * play traffic.
	 */
	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(
			ClanSyncPacket.class,
			ClanSyncPacket::buffer,
			ClanSyncPacket::new,
			ClanSyncPacket::handler
		);
	}
}
