/*
 * Sends the full loot configuration, a map from boss key to entry list, from server to client as
 * one JSON string. On the client it is parsed into an insertion-ordered map, stored in
 * DungeonLootClientCache, and then the loot screen is opened. Copies that arrive on the server are
 * logged and ignored.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.dungeon.DungeonLootClientCache;
import com.fensafen.jujutsucraftaddon.dungeon.DungeonLootConfig;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * `DungeonLootSyncMessage`.
 *
 * S → C. Carries the full config map serialized as JSON
 * (`Map<bossKey, Entry[]>`) and opens the loot screen on the client.
 */
public class DungeonLootSyncMessage {

	private static final Gson GSON = new Gson();

	private final String jsonPayload;

	public DungeonLootSyncMessage(Map<String, List<DungeonLootConfig.Entry>> snapshot) {
		// The snapshot is serialized once, in the constructor, so encode only has to write the
		// string.
		this.jsonPayload = GSON.toJson(snapshot);
	}

	private DungeonLootSyncMessage(String jsonPayload) {
		this.jsonPayload = jsonPayload;
	}

	public static void encode(DungeonLootSyncMessage msg, FriendlyByteBuf buf) {
		// The length bound here matches the one in decode and must stay equal to it.
		buf.m_130072_(msg.jsonPayload, 262144);
	}

	public static DungeonLootSyncMessage decode(FriendlyByteBuf buf) {
		return new DungeonLootSyncMessage(buf.m_130136_(262144));
	}

	public static void handle(DungeonLootSyncMessage msg, Supplier<NetworkEvent.Context> ctx) {
		NetworkEvent.Context context = ctx.get();
		context.enqueueWork(() -> {
			// Server-side reception is a programmer error — sync is S→C only.
			if (context.getDirection().getReceptionSide().isServer()) {
				JujutsucraftaddonMod.LOGGER.warn("[JJKUR] Ignoring DungeonLootSyncMessage received on server (server→client only).");
				return;
			}
			try {
				// A LinkedHashMap is the target type, so bosses keep the order they have in the
				// JSON.
				Type listType = new TypeToken<LinkedHashMap<String, List<DungeonLootConfig.Entry>>>() {}.getType();
				Map<String, List<DungeonLootConfig.Entry>> data = GSON.fromJson(msg.jsonPayload, listType);
				// Gson returns null for an empty payload. Swapping in an empty map means the cache
				// and the screen still receive a map.
				if (data == null) data = new LinkedHashMap<>();
				DungeonLootClientCache.setData(data);
				DungeonLootClientCache.openScreen();
			} catch (Throwable t) {
				JujutsucraftaddonMod.LOGGER.error("[JJKUR] DungeonLootSyncMessage failed:", t);
			}
		});
		context.setPacketHandled(true);
	}
}
