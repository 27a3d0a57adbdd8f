/*
 * Counts shortcut presses per sending player on the server and runs ShortCutAction.execute on each
 * second press, using the page carried by that second message. Encoding writes the page and then a
 * UUID, and decoding reads them in the same order. The static pressCounter map is shared by all
 * players and is touched only inside enqueued main-thread work.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.procedures.ShortCutAction;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class AltarMessageShortcut {
	int page;
	/**
	 * Serialized with the message, but the handler keys its counter on the sender's own id, not on
	 * this value.
	 */
	UUID playerUUID;

	/**
	 * Holds 1 for a player with one pending press, and the entry is removed once the action fires.
	 */
	private static final Map<UUID, Integer> pressCounter = new HashMap<>();

	public AltarMessageShortcut(int page, UUID playerUUID) {
		this.page = page;
		this.playerUUID = playerUUID;
	}

	/**
	 * Read order (int, then UUID) must mirror buffer.
	 */
	public AltarMessageShortcut(FriendlyByteBuf buffer) {
		this.page = buffer.readInt();
		this.playerUUID = buffer.m_130259_(); // Deserialize UUID
	}

	public static void buffer(AltarMessageShortcut message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.page);
		buffer.m_130077_(message.playerUUID); // Serialize UUID
	}

	public static void handler(AltarMessageShortcut message, Supplier<NetworkEvent.Context> contextSupplier) {
	    NetworkEvent.Context context = contextSupplier.get();
	    context.enqueueWork(() -> {
	        // Safely get the ServerPlayer instance
	        ServerPlayer serverPlayer = context.getSender();
	        if (serverPlayer == null) return;

	        // The action always applies to the player who sent the message
	        Player targetPlayer = serverPlayer;
	        // The key comes from the server-side sender, so the client cannot pick whose counter
	        // moves.
	        UUID senderUUID = serverPlayer.m_20148_();

	        // Increment press counter
	        int currentCount = pressCounter.getOrDefault(senderUUID, 0);
	        currentCount++;

	        // Execute the action on every second press
	        if (currentCount >= 2) {
	            ShortCutAction.execute(targetPlayer, message.page);
	            pressCounter.remove(senderUUID); // Reset counter
	        } else {
	            pressCounter.put(senderUUID, currentCount);
	        }
	    });
	    context.setPacketHandled(true);
	}

	/**
	 * Registers the codec and handler with the mod's channel during common setup.
	 */
	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(AltarMessageShortcut.class, AltarMessageShortcut::buffer, AltarMessageShortcut::new,
				AltarMessageShortcut::handler);
	}
}
