/*
 * Registers each network message type the addon sends, each with its encoder, decoder and handler,
 * through JujutsucraftaddonMod.addNetworkMessage, and wraps PACKET_HANDLER sends with null checks.
 * A static flag guards registerMessages, so the list is registered at most once per class load
 * even when several callers reach it. The send helpers log and drop a null target or message
 * instead of handing it to the channel, so callers get no exception for those inputs.
 */
package com.fensafen.jujutsucraftaddon;

import com.fensafen.jujutsucraftaddon.network.AltarMessageAngel;
import com.fensafen.jujutsucraftaddon.network.AltarMessageHazenoki;
import com.fensafen.jujutsucraftaddon.network.AltarMessageRanta;
import com.fensafen.jujutsucraftaddon.network.AltarMessageReggie;
import com.fensafen.jujutsucraftaddon.network.AwakeningQuestSpawnMessage;
import com.fensafen.jujutsucraftaddon.network.CharacterStoryQuestSyncDataMessage;
import com.fensafen.jujutsucraftaddon.network.EaBeamVisualPacket;
import com.fensafen.jujutsucraftaddon.network.OpenMainMenuTabMessage;
import com.fensafen.jujutsucraftaddon.network.RebirthSyncDataMessage;
import com.fensafen.jujutsucraftaddon.network.RebirthSyncRequestMessage;
import com.fensafen.jujutsucraftaddon.network.RevampActionMessage;
import com.fensafen.jujutsucraftaddon.network.RevampSyncDataMessage;
import com.fensafen.jujutsucraftaddon.network.RevampSyncRequestMessage;
import com.fensafen.jujutsucraftaddon.network.TechniqueHotbarActionMessage;
import com.fensafen.jujutsucraftaddon.network.TechniqueHotbarSyncDataMessage;
import com.fensafen.jujutsucraftaddon.network.TechniqueHotbarSyncRequestMessage;
import com.fensafen.jujutsucraftaddon.network.TechniqueHotbarUseMessage;

import net.minecraftforge.network.PacketDistributor;

public class JujutsucraftaddonModNetworkHandler {
	/**
	 * Set only after the last registration call returns, so true means the whole list was
	 * registered, not just part of it.
	 */
	private static boolean registered = false;

	/**
	 * Synchronized on the class, so two threads calling at once cannot both pass the flag check
	 * and register the same messages twice.
	 */
	public static synchronized void registerMessages() {
		// A repeat call does nothing apart from the warning; no message is registered again.
		if (registered) {
			JujutsucraftaddonMod.LOGGER.warn("Skipping duplicate JJKUR network bootstrap");
			return;
		}
		// Each call passes the message class plus static references: encode writes a message into
		// a buffer, decode builds a new message from a buffer, and handle receives the message
		// with a context supplier.
		JujutsucraftaddonMod.addNetworkMessage(TextureSyncPacket.class, TextureSyncPacket::encode,
				TextureSyncPacket::decode, TextureSyncPacket::handle);
		JujutsucraftaddonMod
				.addNetworkMessage(AltarMessageReggie.class, AltarMessageReggie::encode, AltarMessageReggie::decode,
						AltarMessageReggie::handle);
		JujutsucraftaddonMod
				.addNetworkMessage(AltarMessageAngel.class, AltarMessageAngel::encode, AltarMessageAngel::decode,
						AltarMessageAngel::handle);
		JujutsucraftaddonMod
				.addNetworkMessage(AltarMessageHazenoki.class, AltarMessageHazenoki::encode,
						AltarMessageHazenoki::decode, AltarMessageHazenoki::handle);
		JujutsucraftaddonMod
				.addNetworkMessage(AltarMessageRanta.class, AltarMessageRanta::encode, AltarMessageRanta::decode,
						AltarMessageRanta::handle);
		// This message uses differently named members: buffer writes it, the constructor reference
		// serves as the decoder, so that constructor must read its fields from the buffer, and
		// handler processes it.
		JujutsucraftaddonMod
				.addNetworkMessage(AwakeningQuestSpawnMessage.class, AwakeningQuestSpawnMessage::buffer,
						AwakeningQuestSpawnMessage::new, AwakeningQuestSpawnMessage::handler);
		JujutsucraftaddonMod
				.addNetworkMessage(CharacterStoryQuestSyncDataMessage.class, CharacterStoryQuestSyncDataMessage::encode,
						CharacterStoryQuestSyncDataMessage::decode, CharacterStoryQuestSyncDataMessage::handle);
		JujutsucraftaddonMod
				.addNetworkMessage(EaBeamVisualPacket.class, EaBeamVisualPacket::encode, EaBeamVisualPacket::decode,
						EaBeamVisualPacket::handle);
		JujutsucraftaddonMod
				.addNetworkMessage(OpenMainMenuTabMessage.class, OpenMainMenuTabMessage::encode,
						OpenMainMenuTabMessage::decode, OpenMainMenuTabMessage::handle);
		JujutsucraftaddonMod
				.addNetworkMessage(RevampSyncDataMessage.class, RevampSyncDataMessage::encode,
						RevampSyncDataMessage::decode, RevampSyncDataMessage::handle);
		JujutsucraftaddonMod
				.addNetworkMessage(RevampSyncRequestMessage.class, RevampSyncRequestMessage::encode,
						RevampSyncRequestMessage::decode, RevampSyncRequestMessage::handle);
		JujutsucraftaddonMod
				.addNetworkMessage(RevampActionMessage.class, RevampActionMessage::encode, RevampActionMessage::decode,
						RevampActionMessage::handle);
		JujutsucraftaddonMod
				.addNetworkMessage(RebirthSyncDataMessage.class, RebirthSyncDataMessage::encode,
						RebirthSyncDataMessage::decode, RebirthSyncDataMessage::handle);
		JujutsucraftaddonMod
				.addNetworkMessage(RebirthSyncRequestMessage.class, RebirthSyncRequestMessage::encode,
						RebirthSyncRequestMessage::decode, RebirthSyncRequestMessage::handle);
		JujutsucraftaddonMod
				.addNetworkMessage(TechniqueHotbarSyncDataMessage.class, TechniqueHotbarSyncDataMessage::encode,
						TechniqueHotbarSyncDataMessage::decode, TechniqueHotbarSyncDataMessage::handle);
		JujutsucraftaddonMod
				.addNetworkMessage(TechniqueHotbarSyncRequestMessage.class, TechniqueHotbarSyncRequestMessage::encode,
						TechniqueHotbarSyncRequestMessage::decode, TechniqueHotbarSyncRequestMessage::handle);
		JujutsucraftaddonMod
				.addNetworkMessage(TechniqueHotbarActionMessage.class, TechniqueHotbarActionMessage::encode,
						TechniqueHotbarActionMessage::decode, TechniqueHotbarActionMessage::handle);
		JujutsucraftaddonMod
				.addNetworkMessage(TechniqueHotbarUseMessage.class, TechniqueHotbarUseMessage::encode,
						TechniqueHotbarUseMessage::decode, TechniqueHotbarUseMessage::handle);
		// If any registration above throws, this line is not reached and the flag stays false, so
		// a later call would start again from the first message.
		registered = true;
	}

	/**
	 * Forwards to PACKET_HANDLER; a null target or message is logged at warn level and dropped
	 * rather than passed on.
	 */
	public static void send(PacketDistributor.PacketTarget target, Object message) {
		if (target == null || message == null) {
			JujutsucraftaddonMod.LOGGER.warn("Ignoring packet send with target={} message={}", target, message);
			return;
		}
		JujutsucraftaddonMod.PACKET_HANDLER.send(target, message);
	}

	/**
	 * Client-to-server counterpart of send with the same null handling; no target is needed
	 * because the server is the only destination.
	 */
	public static void sendToServer(Object message) {
		if (message == null) {
			JujutsucraftaddonMod.LOGGER.warn("Ignoring null packet sendToServer");
			return;
		}
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(message);
	}
}
