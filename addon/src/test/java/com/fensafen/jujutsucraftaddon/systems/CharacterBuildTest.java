/*
 * Checks character build systems in one shared game: the world's technique history, what a player
 * keeps across a server restart, weighted trait rolls, off-hand item use and the Cursed Spirit
 * race. Each test joins its own named player. jjc, vars and sendFrom come from the static import
 * of Sys. Only the trait roll test restores what it changed, setting its config values back in
 * finally.
 */
package com.fensafen.jujutsucraftaddon.systems;

import static com.fensafen.jujutsucraftaddon.systems.Sys.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.RaceChangeButtonMessage;
import com.fensafen.jujutsucraftaddon.util.CtHistoryStorage;
import com.fensafen.jujutsucraftaddon.util.TraitRerollHelper;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

/** Character build: cursed technique pins and history, the trait roll pool, race buffs. */
class CharacterBuildTest {
	private final StandInGame game = StandInGame.start();

	@Test
	void aTechniqueChangeIsWrittenToTheWorldsCtHistory() {
		ServerPlayer p = game.joinSecondPlayer("CtHistory");
		// Two technique values with 20 ticks after each change. The test expects 5 as the current
		// entry and 2 as the first past entry, closed with a nonzero end time.
		jjc(p).PlayerCurseTechnique = 2;
		game.tick(20);
		jjc(p).PlayerCurseTechnique = 5;
		game.tick(20);
		CtHistoryStorage history = CtHistoryStorage.get(game.overworld());
		assertEquals(5, history.getCurrent(p.m_20148_()).ctId);
		assertEquals(2, history.getHistory(p.m_20148_()).get(0).ctId);
		assertNotEquals(0, history.getHistory(p.m_20148_()).get(0).endTime);
		// After the restart, the history is saved as a file in the world's data folder and is read
		// back with 5 still current.
		game.restartServer();
		assertTrue(Files.exists(game.gameDir().resolve("saves/World/data/jjkur_ct_history.dat")));
		assertEquals(5, CtHistoryStorage.get(game.overworld()).getCurrent(p.m_20148_()).ctId);
	}

	@Test
	void theBuildAPlayerEarnedIsHisAgainWhenHeJoinsTheWorldNextTime() {
		ServerPlayer p = game.joinSecondPlayer("Keeper");
		// The scroll is expected to bring CursedLevel to 100. The ring is used last and must still
		// be the held item after reopening.
		game.use(p, "jujutsucraftaddon:cursed_power_level_scroll");
		game.use(p, "jujutsucraftaddon:yuta_ring");
		// Casts the held item's handler to ItemStackHandler and puts a cursed fragment in slot 19,
		// so the check also covers the item's contents.
		p.m_21205_().getCapability(net.minecraftforge.common.capabilities.ForgeCapabilities.ITEM_HANDLER, null).ifPresent(h -> ((net.minecraftforge.items.ItemStackHandler) h).setStackInSlot(19, new net.minecraft.world.item.ItemStack(com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems.CURSED_FRAGMENT.get())));
		game.restartServer();
		// A new server on the saved world and a new player with the same profile, with
		// capabilities gathered and added to the player list, so the checked values must come from
		// the save.
		var reopened = new net.minecraft.client.server.IntegratedServer(game.gameDir().resolve("saves/World"), null);
		ServerPlayer next = new ServerPlayer(reopened, new net.minecraft.server.level.ServerLevel(reopened, net.minecraft.world.level.Level.f_46428_), p.m_36316_());
		next.gatherCapabilities();
		reopened.m_6846_().addPlayer(next);
		assertEquals(100, vars(next).CursedLevel);
		assertEquals("jujutsucraftaddon:yuta_ring", net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(next.m_21205_().m_41720_()).toString());
		assertEquals(com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems.CURSED_FRAGMENT.get(), next.m_21205_().getCapability(net.minecraftforge.common.capabilities.ForgeCapabilities.ITEM_HANDLER, null).orElseThrow(IllegalStateException::new).getStackInSlot(19).m_41720_());
	}

	@Test
	void aTraitRerollPicksOnlyFromTheTraitsThatHaveAWeight() {
		ServerPlayer p = game.joinSecondPlayer("TraitRoll");
		Map<String, Object> before = new HashMap<>();
		for (String key : TraitRerollHelper.ROLLABLE.keySet()) {
			before.put("Trait Roll Rates." + key, ServerConfigRegistry.getDouble("Trait Roll Rates." + key));
			// Only speedy keeps a weight, 5.0, and every other rollable trait gets 0, so the roll
			// can only give Speedy. The old values are kept in before and set back in finally.
			ServerConfigRegistry.set("Trait Roll Rates." + key, key.equals("speedy") ? 5.0 : 0.0);
		}
		try {
			game.use(p, "jujutsucraftaddon:trait_recommendation");
			assertEquals("Speedy", vars(p).Trait);
			assertTrue(game.chatOf(p).contains("Trait rolled: Speedy"), game.chatOf(p).toString());
		} finally {
			before.forEach(ServerConfigRegistry::set);
		}
	}

	@Test
	void aTraitRecommendationUsedFromTheOffHandIsTheOneUsedUp() {
		ServerPlayer p = game.joinSecondPlayer("TraitOffHand");
		// Three fragments in the main hand and two recommendations in the off hand. Calling use
		// with OFF_HAND must take one from the off hand, leaving 3 and 1.
		p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(JujutsucraftaddonModItems.CURSED_FRAGMENT.get(), 3));
		p.m_21008_(InteractionHand.OFF_HAND, new ItemStack(JujutsucraftaddonModItems.TRAIT_RECOMMENDATION.get(), 2));
		JujutsucraftaddonModItems.TRAIT_RECOMMENDATION.get().m_7203_(p.m_9236_(), p, InteractionHand.OFF_HAND);
		assertEquals(3, p.m_21205_().m_41613_());
		assertEquals(1, p.m_21206_().m_41613_());
	}

	@Test
	void choosingTheCursedSpiritRaceGivesRegenerationEverySecond() {
		ServerPlayer p = game.joinSecondPlayer("RaceSpirit");
		game.use(p, "jujutsucraftaddon:race_changer");
		// Chooses race option 0 as this player, through the race changer's button message.
		sendFrom(p, new RaceChangeButtonMessage(0, 0, 64, 0));
		assertTrue(vars(p).IsCursedSpirit);
		// The persistent CursedSpirit entry is accepted either as a true boolean or as the number
		// 1.
		assertTrue(p.getPersistentData().m_128471_("CursedSpirit") || p.getPersistentData().m_128459_("CursedSpirit") == 1);
		// After 20 ticks, one second, the effect must be on the player.
		game.tick(20);
		assertNotNull(p.m_21124_(MobEffects.f_19605_));
	}
}
