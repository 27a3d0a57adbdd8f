/*
 * Registers every network message class of the mod with the shared packet channel, binding each
 * class to its encoder, decoder and handler. It also offers two thin send helpers over that
 * channel. registerMessages must run before send or sendToServer is used with any of these
 * classes, because the channel can only serialize message types it has been told about. The
 * helpers only forward to JujutsucraftaddonMod.PACKET_HANDLER; what happens on arrival is decided
 * by each message's own handle method.
 */
package com.fensafen.jujutsucraftaddon;

import com.fensafen.jujutsucraftaddon.network.AdminDamageConfigMessage;
import com.fensafen.jujutsucraftaddon.network.AdminPlayerStatsC2SMessage;
import com.fensafen.jujutsucraftaddon.network.AdminPlayerStatsS2CMessage;
import com.fensafen.jujutsucraftaddon.network.AltarMessageAngel;
import com.fensafen.jujutsucraftaddon.network.AltarMessageHazenoki;
import com.fensafen.jujutsucraftaddon.network.AltarMessageRanta;
import com.fensafen.jujutsucraftaddon.network.AltarMessageReggie;
import com.fensafen.jujutsucraftaddon.network.AwakeningQuestSpawnMessage;
import com.fensafen.jujutsucraftaddon.network.CharacterStoryQuestSyncDataMessage;
import com.fensafen.jujutsucraftaddon.network.ColorSyncMessage;
import com.fensafen.jujutsucraftaddon.network.DungeonLootSyncMessage;
import com.fensafen.jujutsucraftaddon.network.DungeonLootUpdateMessage;
import com.fensafen.jujutsucraftaddon.network.EaBeamVisualPacket;
import com.fensafen.jujutsucraftaddon.network.JjkuRebirthPerformMessage;
import com.fensafen.jujutsucraftaddon.network.MegumiShadowStorageMessage;
import com.fensafen.jujutsucraftaddon.network.OpenMainMenuTabMessage;
import com.fensafen.jujutsucraftaddon.network.RebirthMessage;
import com.fensafen.jujutsucraftaddon.network.RebirthSyncDataMessage;
import com.fensafen.jujutsucraftaddon.network.RebirthSyncRequestMessage;
import com.fensafen.jujutsucraftaddon.network.RevampActionMessage;
import com.fensafen.jujutsucraftaddon.network.RevampSyncDataMessage;
import com.fensafen.jujutsucraftaddon.network.RevampSyncRequestMessage;
import com.fensafen.jujutsucraftaddon.network.ServerConfigRequestMessage;
import com.fensafen.jujutsucraftaddon.network.ServerConfigSyncMessage;
import com.fensafen.jujutsucraftaddon.network.ServerConfigUpdateMessage;
import com.fensafen.jujutsucraftaddon.network.ShopPurchaseMessage;
import com.fensafen.jujutsucraftaddon.network.SkillTreeUnlockMessage;
import com.fensafen.jujutsucraftaddon.network.TechniqueHotbarActionMessage;
import com.fensafen.jujutsucraftaddon.network.TechniqueHotbarSyncDataMessage;
import com.fensafen.jujutsucraftaddon.network.TechniqueHotbarSyncRequestMessage;
import com.fensafen.jujutsucraftaddon.network.TechniqueHotbarUseMessage;

import net.minecraftforge.network.PacketDistributor;

public class JujutsucraftaddonModNetworkHandler {

	/**
	 * Contains no side check, so calling it runs the same registrations on client and server
	 * alike. The two sides stay compatible only while both run this same list.
	 */
	public static void registerMessages() {
		// TextureSyncPacket needs no import because it sits in this same package, unlike the
		// network-package messages below.
		JujutsucraftaddonMod.addNetworkMessage(TextureSyncPacket.class, TextureSyncPacket::encode, TextureSyncPacket::decode, TextureSyncPacket::handle);
		JujutsucraftaddonMod.addNetworkMessage(AltarMessageReggie.class, AltarMessageReggie::encode, AltarMessageReggie::decode, AltarMessageReggie::handle);
		JujutsucraftaddonMod.addNetworkMessage(AltarMessageAngel.class, AltarMessageAngel::encode, AltarMessageAngel::decode, AltarMessageAngel::handle);
		JujutsucraftaddonMod.addNetworkMessage(AltarMessageHazenoki.class, AltarMessageHazenoki::encode, AltarMessageHazenoki::decode, AltarMessageHazenoki::handle);
		JujutsucraftaddonMod.addNetworkMessage(AltarMessageRanta.class, AltarMessageRanta::encode, AltarMessageRanta::decode, AltarMessageRanta::handle);
		// This message has a different shape. buffer writes it, its constructor taking the buffer
		// reads it back, and handler processes it, so the method names differ from the
		// encode/decode/handle trio used elsewhere.
		JujutsucraftaddonMod.addNetworkMessage(AwakeningQuestSpawnMessage.class, AwakeningQuestSpawnMessage::buffer,
				AwakeningQuestSpawnMessage::new, AwakeningQuestSpawnMessage::handler);
		// Color sync
		JujutsucraftaddonMod.addNetworkMessage(ColorSyncMessage.class, ColorSyncMessage::encode, ColorSyncMessage::decode, ColorSyncMessage::handle);
		// Rebirth
		JujutsucraftaddonMod.addNetworkMessage(RebirthMessage.class, RebirthMessage::encode, RebirthMessage::decode, RebirthMessage::handle);
		// Registered next to RebirthMessage but as a separate type, so each keeps its own payload
		// layout and handler.
		JujutsucraftaddonMod.addNetworkMessage(JjkuRebirthPerformMessage.class, JjkuRebirthPerformMessage::encode, JjkuRebirthPerformMessage::decode, JjkuRebirthPerformMessage::handle);
		// Skill tree unlock
		JujutsucraftaddonMod.addNetworkMessage(SkillTreeUnlockMessage.class, SkillTreeUnlockMessage::encode, SkillTreeUnlockMessage::decode, SkillTreeUnlockMessage::handle);
		// Shop
		JujutsucraftaddonMod.addNetworkMessage(ShopPurchaseMessage.class, ShopPurchaseMessage::encode, ShopPurchaseMessage::decode, ShopPurchaseMessage::handle);
		// Admin damage config
		JujutsucraftaddonMod.addNetworkMessage(AdminDamageConfigMessage.class, AdminDamageConfigMessage::encode, AdminDamageConfigMessage::decode, AdminDamageConfigMessage::handle);
		// Megumi shadow storage
		JujutsucraftaddonMod.addNetworkMessage(MegumiShadowStorageMessage.class, MegumiShadowStorageMessage::encode, MegumiShadowStorageMessage::decode, MegumiShadowStorageMessage::handle);
		// Server config
		JujutsucraftaddonMod.addNetworkMessage(ServerConfigSyncMessage.class, ServerConfigSyncMessage::encode, ServerConfigSyncMessage::decode, ServerConfigSyncMessage::handle);
		// The config messages split into sync, update and request types. Each needs its own
		// registration, and leaving one out makes that message unsendable.
		JujutsucraftaddonMod.addNetworkMessage(ServerConfigUpdateMessage.class, ServerConfigUpdateMessage::encode, ServerConfigUpdateMessage::decode, ServerConfigUpdateMessage::handle);
		JujutsucraftaddonMod.addNetworkMessage(ServerConfigRequestMessage.class, ServerConfigRequestMessage::encode, ServerConfigRequestMessage::decode, ServerConfigRequestMessage::handle);
		// Admin player stats
		JujutsucraftaddonMod.addNetworkMessage(AdminPlayerStatsS2CMessage.class, AdminPlayerStatsS2CMessage::encode, AdminPlayerStatsS2CMessage::decode, AdminPlayerStatsS2CMessage::handle);
		// Both stats types go through the same registration path. A message sent in either
		// direction needs its class registered here.
		JujutsucraftaddonMod.addNetworkMessage(AdminPlayerStatsC2SMessage.class, AdminPlayerStatsC2SMessage::encode, AdminPlayerStatsC2SMessage::decode, AdminPlayerStatsC2SMessage::handle);
		// Dungeon loot
		JujutsucraftaddonMod.addNetworkMessage(DungeonLootSyncMessage.class, DungeonLootSyncMessage::encode, DungeonLootSyncMessage::decode, DungeonLootSyncMessage::handle);
		// Loot update is registered beside loot sync. Adding a new loot message means adding
		// another addNetworkMessage call with its three functions.
		JujutsucraftaddonMod.addNetworkMessage(DungeonLootUpdateMessage.class, DungeonLootUpdateMessage::encode, DungeonLootUpdateMessage::decode, DungeonLootUpdateMessage::handle);
		// Story quest catalog
		JujutsucraftaddonMod.addNetworkMessage(CharacterStoryQuestSyncDataMessage.class, CharacterStoryQuestSyncDataMessage::encode, CharacterStoryQuestSyncDataMessage::decode, CharacterStoryQuestSyncDataMessage::handle);
		// Beam visual
		JujutsucraftaddonMod.addNetworkMessage(EaBeamVisualPacket.class, EaBeamVisualPacket::encode, EaBeamVisualPacket::decode, EaBeamVisualPacket::handle);
		// Main menu tab
		JujutsucraftaddonMod.addNetworkMessage(OpenMainMenuTabMessage.class, OpenMainMenuTabMessage::encode, OpenMainMenuTabMessage::decode, OpenMainMenuTabMessage::handle);
		// Revamp menu actions and snapshot
		JujutsucraftaddonMod.addNetworkMessage(RevampSyncDataMessage.class, RevampSyncDataMessage::encode, RevampSyncDataMessage::decode, RevampSyncDataMessage::handle);
		// Request and action types for the revamp menu follow the same registration pattern. Each
		// handle method is passed as a method reference, so its signature must fit what
		// addNetworkMessage expects.
		JujutsucraftaddonMod.addNetworkMessage(RevampSyncRequestMessage.class, RevampSyncRequestMessage::encode, RevampSyncRequestMessage::decode, RevampSyncRequestMessage::handle);
		JujutsucraftaddonMod.addNetworkMessage(RevampActionMessage.class, RevampActionMessage::encode, RevampActionMessage::decode, RevampActionMessage::handle);
		// Rebirth snapshot
		JujutsucraftaddonMod.addNetworkMessage(RebirthSyncDataMessage.class, RebirthSyncDataMessage::encode, RebirthSyncDataMessage::decode, RebirthSyncDataMessage::handle);
		// Rebirth request follows rebirth data. Both are separate from RebirthMessage and
		// JjkuRebirthPerformMessage, which are registered earlier.
		JujutsucraftaddonMod.addNetworkMessage(RebirthSyncRequestMessage.class, RebirthSyncRequestMessage::encode, RebirthSyncRequestMessage::decode, RebirthSyncRequestMessage::handle);
		// Technique hotbar
		JujutsucraftaddonMod.addNetworkMessage(TechniqueHotbarSyncDataMessage.class, TechniqueHotbarSyncDataMessage::encode, TechniqueHotbarSyncDataMessage::decode, TechniqueHotbarSyncDataMessage::handle);
		// Request, action and use messages join the sync data type above as four hotbar types,
		// each registered once.
		JujutsucraftaddonMod.addNetworkMessage(TechniqueHotbarSyncRequestMessage.class, TechniqueHotbarSyncRequestMessage::encode, TechniqueHotbarSyncRequestMessage::decode, TechniqueHotbarSyncRequestMessage::handle);
		JujutsucraftaddonMod.addNetworkMessage(TechniqueHotbarActionMessage.class, TechniqueHotbarActionMessage::encode, TechniqueHotbarActionMessage::decode, TechniqueHotbarActionMessage::handle);
		JujutsucraftaddonMod.addNetworkMessage(TechniqueHotbarUseMessage.class, TechniqueHotbarUseMessage::encode, TechniqueHotbarUseMessage::decode, TechniqueHotbarUseMessage::handle);
	}

	/**
	 * Hands the message to the channel with a target the caller builds, for example
	 * PacketDistributor.PLAYER.with(...) for one player or PacketDistributor.ALL.noArg() for every
	 * player. The message must be an instance of a class registered in registerMessages.
	 */
	public static void send(PacketDistributor.PacketTarget target, Object message) {
		JujutsucraftaddonMod.PACKET_HANDLER.send(target, message);
	}

	/**
	 * Sends from the client to the server. No target is taken because a client connection has only
	 * the server to reach, and the same registration rule as send applies.
	 */
	public static void sendToServer(Object message) {
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(message);
	}
}
