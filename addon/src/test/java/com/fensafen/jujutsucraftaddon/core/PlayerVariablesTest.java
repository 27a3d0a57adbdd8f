/*
 * Checks the addon's per-player variables capability in four places: a save and load, a Forge
 * Clone after a death, a Clone that is no death, and the sync packet to the client. playerObject
 * builds each player with a UUID taken from its name, so two objects built from the same name
 * stand for the same player. vars reads the capability from them. Values are set on one object,
 * carried over by the mechanism under test, and read back from another.
 */
package com.fensafen.jujutsucraftaddon.core;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables.PlayerVariables;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A player's variables are saved with the player, carried over a respawn as the mod decides, and sent to its client. */
class PlayerVariablesTest {
	/**
	 * orElse(null) returns null when the capability is absent, so a missing capability shows up as
	 * a NullPointerException at the first field access in a test.
	 */
	private static PlayerVariables vars(Player player) {
		return player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	/** A player object as the server makes one when a player is loaded or respawns. */
	private static ServerPlayer playerObject(StandInGame game, String name) {
		// UUID.nameUUIDFromBytes gives the same UUID for the same name, so the loaded or respawned
		// object matches the saved or dead one.
		ServerPlayer player = new ServerPlayer(game.server(), game.overworld(), new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
		// Attaches the capabilities so that vars has a PlayerVariables to return.
		player.gatherCapabilities();
		return player;
	}

	@Test
	void variablesSurviveSaveAndLoad() {
		StandInGame game = StandInGame.start();
		ServerPlayer saved = playerObject(game, "T3Saved");
		PlayerVariables before = vars(saved);
		// Fields of several kinds are set: string, double, int, boolean, float, a long in a nested
		// object, a string in another nested object, and an NBT compound entry. The round trip
		// therefore covers each of these kinds.
		before.Clans = "T3Clan";
		before.sp = 7.5;
		before.ClanSaveSlots = 2;
		before.InfusedDomain = true;
		before.GuiScale = 1.5f;
		before.awakening.activeUntilGameTime = 123456789012L;
		before.questDisplay.rewardHint = "T3Reward";
		before.shadowStorageNBT.m_128359_("T3Slot", "T3Sword");
		// The capability's NBT as the player's save holds it (a copy: nothing is shared with the live player).
		CompoundTag save = saved.serializeCaps().m_6426_();

		ServerPlayer loaded = playerObject(game, "T3Saved");
		// The same NBT is read into a second object with the same UUID, as a player read back from
		// a save.
		loaded.deserializeCaps(save);
		PlayerVariables after = vars(loaded);
		assertEquals("T3Clan", after.Clans);
		assertEquals(7.5, after.sp);
		assertEquals(2, after.ClanSaveSlots);
		assertTrue(after.InfusedDomain);
		assertEquals(1.5f, after.GuiScale);
		assertEquals(123456789012L, after.awakening.activeUntilGameTime);
		assertEquals("T3Reward", after.questDisplay.rewardHint);
		assertEquals("T3Sword", after.shadowStorageNBT.m_128461_("T3Slot"));
	}

	@Test
	void deathKeepsProgressionAndTheDeathPersistTogglesButResetsTheCombatState() {
		StandInGame game = StandInGame.start();
		ServerPlayer dead = playerObject(game, "T3Dies");
		PlayerVariables old = vars(dead);
		// Fields from both sides of the rule are set before death. sp, Clans and the toggles must
		// carry over; Points, DomainType and Meditating must reset.
		old.sp = 12;
		old.Clans = "T3DeadClan";
		old.RCTMasteryOn = true;
		old.InfusedDomain = true;
		old.Points = 5;
		old.DomainType = 2;
		old.Meditating = true;
		// jjku_shop_hp lives in persistent data, outside the capability, yet it is also expected
		// to carry over.
		dead.getPersistentData().m_128405_("jjku_shop_hp", 3);
		// As Forge respawns a player: the dead one is removed (its capabilities invalidated), a new one made, Clone posted.
		dead.m_142687_(Entity.RemovalReason.KILLED);
		ServerPlayer respawned = playerObject(game, "T3Dies");
		// The third argument, true, marks this clone as a death.
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, dead, true));

		PlayerVariables now = vars(respawned);
		assertEquals(12, now.sp);
		assertEquals("T3DeadClan", now.Clans);
		// carried over by ToggleDeathPersistEvents
		assertTrue(now.RCTMasteryOn);
		assertTrue(now.InfusedDomain);
		assertEquals(3, respawned.getPersistentData().m_128451_("jjku_shop_hp"));
		// not carried over a death
		assertEquals(0, now.Points);
		assertEquals(0, now.DomainType);
		assertFalse(now.Meditating);
	}

	@Test
	void aCloneThatIsNoDeathKeepsTheCombatStateToo() {
		StandInGame game = StandInGame.start();
		ServerPlayer left = playerObject(game, "T3LeavesTheEnd");
		PlayerVariables old = vars(left);
		old.Points = 5;
		old.DomainType = 2;
		old.Meditating = true;
		// A removal for a dimension change, and a Clone with false, mean no death; here even the
		// combat state is kept.
		left.m_142687_(Entity.RemovalReason.CHANGED_DIMENSION);
		ServerPlayer back = playerObject(game, "T3LeavesTheEnd");
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(back, left, false));

		PlayerVariables now = vars(back);
		assertEquals(5, now.Points);
		assertEquals(2, now.DomainType);
		assertTrue(now.Meditating);
	}

	@Test
	void syncedVariablesReachTheClientPlayer() {
		StandInGame game = StandInGame.start();
		ServerPlayer host = game.player();
		PlayerVariables server = vars(host);
		// The host player is shared with other tests, so its skin name is saved here and restored
		// in finally.
		String skin = server.SkinName3;
		try {
			server.SkinName3 = "T3Skin";
			// The log is cleared so the check below sees only this sync's messages.
			SimpleChannel.clearLog();
			server.syncPlayerVariables(host);
			// The sync message must be both sent and delivered, and the client-side copy must then
			// hold the new skin name.
			assertTrue(SimpleChannel.log().stream().anyMatch(d -> d.messageType() == JujutsucraftaddonModVariables.PlayerVariablesSyncMessage.class && d.delivered()));
			assertEquals("T3Skin", vars(game.localPlayer()).SkinName3);
		} finally {
			server.SkinName3 = skin;
			// A second sync carries the restored value to the client copy as well.
			server.syncPlayerVariables(host);
		}
	}
}
