/*
 * Sends one boss's replacement loot list from client to server. The constructor turns the entry
 * list into JSON. encode writes the boss key and then the JSON, and decode reads them back in that
 * order. On the server, handle applies three checks in sequence: that it is running on the server
 * side, that the sender passes the permission check with level 2, and that the boss key is in
 * BOSS_KEYS. Only then does it parse the JSON and call setOverride on the server's
 * DungeonLootConfig. Each rejection or failure is logged and changes nothing.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.dungeon.DungeonLootConfig;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * `DungeonLootUpdateMessage`.
 *
 * C → S. Sent by an op (perm level 2+) to replace the loot entries of one boss.
 * The new list of entries is serialized as JSON in `entriesJson` to keep the packet
 * codec simple — GSON handles the {@link DungeonLootConfig.Entry} POJO
 * shape directly. On the server, this sets the override for the boss key.
 */
public class DungeonLootUpdateMessage {

	private static final Gson GSON = new Gson();

	/**
	 * Any string can travel here. Only handle checks it against DungeonLootConfig.BOSS_KEYS.
	 */
	private final String bossKey;
	private final String entriesJson;

	public DungeonLootUpdateMessage(String bossKey, List<DungeonLootConfig.Entry> entries) {
		this.bossKey = bossKey;
		this.entriesJson = GSON.toJson(entries);
	}

	private DungeonLootUpdateMessage(String bossKey, String entriesJson) {
		this.bossKey = bossKey;
		this.entriesJson = entriesJson;
	}

	public static void encode(DungeonLootUpdateMessage msg, FriendlyByteBuf buf) {
		// The 64 and 131072 bounds match the ones in decode. Java evaluates arguments left to
		// right, so decode reads the key first, in the same order as these writes.
		buf.m_130072_(msg.bossKey, 64);
		buf.m_130072_(msg.entriesJson, 131072);
	}

	public static DungeonLootUpdateMessage decode(FriendlyByteBuf buf) {
		return new DungeonLootUpdateMessage(buf.m_130136_(64), buf.m_130136_(131072));
	}

	public static void handle(DungeonLootUpdateMessage msg, Supplier<NetworkEvent.Context> ctx) {
		NetworkEvent.Context context = ctx.get();
		context.enqueueWork(() -> {
			// A copy received on a client is logged and dropped, since only the server applies
			// overrides.
			if (context.getDirection().getReceptionSide().isClient()) {
				JujutsucraftaddonMod.LOGGER.warn("[JJKUR] Ignoring DungeonLootUpdateMessage received on client (client→server only).");
				return;
			}
			ServerPlayer sender = context.getSender();
			// A null sender or a failed level-2 check rejects the update. The log then shows
			// "<null>" or the sender's name.
			if (sender == null || !sender.m_20310_(2)) {
				JujutsucraftaddonMod.LOGGER.warn("[JJKUR] DungeonLootUpdateMessage rejected: sender {} is not op.",
						sender == null ? "<null>" : sender.m_36316_().getName());
				return;
			}
			// An unknown key is rejected before parsing, so no override is ever stored for a boss
			// outside BOSS_KEYS.
			if (!DungeonLootConfig.BOSS_KEYS.contains(msg.bossKey)) {
				JujutsucraftaddonMod.LOGGER.warn("[JJKUR] DungeonLootUpdateMessage rejected: unknown boss key `{}`.", msg.bossKey);
				return;
			}
			try {
				Type listType = new TypeToken<ArrayList<DungeonLootConfig.Entry>>() {}.getType();
				List<DungeonLootConfig.Entry> entries = GSON.fromJson(msg.entriesJson, listType);
				// An empty payload parses to null and becomes an empty list, so setOverride then
				// receives zero entries.
				if (entries == null) entries = new ArrayList<>();
				DungeonLootConfig.get(sender.f_8924_).setOverride(msg.bossKey, entries);
				JujutsucraftaddonMod.LOGGER.info("[JJKUR] {} updated dungeon loot for boss `{}` ({} entries).",
						sender.m_36316_().getName(), msg.bossKey, entries.size());
			} catch (Throwable t) {
				// A failure here, in parsing or in setOverride, is logged together with the boss
				// key and does not escape the queued task.
				JujutsucraftaddonMod.LOGGER.error("[JJKUR] DungeonLootUpdateMessage parse failed for boss `{}`:", msg.bossKey, t);
			}
		});
		// The packet is marked handled right away, even though the checks and the update run later
		// on the main thread.
		context.setPacketHandled(true);
	}
}
