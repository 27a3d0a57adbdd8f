package com.fensafen.jujutsucraftaddon.systems;

import static com.fensafen.jujutsucraftaddon.systems.Sys.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.MythicWheelMessage;
import com.fensafen.jujutsucraftaddon.network.NewTabButtonMessage;
import com.fensafen.jujutsucraftaddon.network.RaceChangeButtonMessage;
import com.fensafen.jujutsucraftaddon.network.SaveSlotUnlockMessage;
import com.fensafen.jujutsucraftaddon.procedures.TestProcedureeProcedure;
import com.fensafen.jujutsucraftaddon.util.CtHistoryStorage;
import com.fensafen.jujutsucraftaddon.util.TraitRerollHelper;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

/** Character build: cursed technique rolls and pins, save slots, traits, race, one-shot scrolls. */
class CharacterBuildTest {
	private final StandInGame game = StandInGame.start();

	@Test
	void theMythicCtChangerRollsATechniqueOfTheLegendaryPoolAndSpinsTheWheel() {
		ServerPlayer p = game.joinSecondPlayer("CtMythic");
		jjc(p).PlayerCurseTechnique = 20;
		SimpleChannel.clearLog();
		game.use(p, "jujutsucraftaddon:mythic_ct_changer");
		double ct = jjc(p).PlayerCurseTechnique;
		assertTrue(TestProcedureeProcedure.legendaryPool().stream().anyMatch(k -> NewTabButtonMessage.ctKeyToId(k) == ct), "CT " + ct);
		assertTrue(game.chatOf(p).stream().anyMatch(l -> l.startsWith("CT rolled: ")), game.chatOf(p).toString());
		assertEquals(0, p.m_150109_().m_18947_(JujutsucraftaddonModItems.MYTHIC_CT_CHANGER.get()));
		assertTrue(SimpleChannel.log().stream().anyMatch(d -> d.messageType() == MythicWheelMessage.class));
	}

	@Test
	void aLegendaryTechniqueIsOnlyRerolledWhileSneaking() {
		ServerPlayer p = game.joinSecondPlayer("CtLegend");
		double gojo = NewTabButtonMessage.ctKeyToId("GOJO");
		jjc(p).PlayerCurseTechnique = gojo;
		game.use(p, "jujutsucraftaddon:mythic_ct_changer");
		assertEquals(gojo, jjc(p).PlayerCurseTechnique);
		assertEquals(1, p.m_21205_().m_41613_());
		assertTrue(game.chatOf(p).contains("Your CT is Legendary. Sneak and use the item again to reroll it."), game.chatOf(p).toString());
	}

	@Test
	void aGameChangeOverridePinsTheTechniqueEveryTickAndIsSavedInTheWorld() throws Exception {
		ServerPlayer p = game.joinSecondPlayer("CtPinned");
		game.command("/jjkugamechange ct1 set CtPinned 2");
		try {
			jjc(p).PlayerCurseTechnique = 7;
			game.tick(1);
			assertEquals(2, jjc(p).PlayerCurseTechnique);
			String saved = Files.readString(game.gameDir().resolve("saves/World/serverconfig/jjku_ct_overrides.json"));
			assertTrue(saved.contains(p.m_20148_().toString()), saved);
		} finally {
			game.command("/jjkugamechange ct1 clear CtPinned");
		}
	}

	@Test
	void aTechniqueChangeIsWrittenToTheWorldsCtHistory() {
		ServerPlayer p = game.joinSecondPlayer("CtHistory");
		jjc(p).PlayerCurseTechnique = 2;
		game.tick(20);
		jjc(p).PlayerCurseTechnique = 5;
		game.tick(20);
		CtHistoryStorage history = CtHistoryStorage.get(game.overworld());
		assertEquals(5, history.getCurrent(p.m_20148_()).ctId);
		assertEquals(2, history.getHistory(p.m_20148_()).get(0).ctId);
		assertNotEquals(0, history.getHistory(p.m_20148_()).get(0).endTime);
		game.restartServer();
		assertTrue(Files.exists(game.gameDir().resolve("saves/World/data/jjkur_ct_history.dat")));
		assertEquals(5, CtHistoryStorage.get(game.overworld()).getCurrent(p.m_20148_()).ctId);
	}

	@Test
	void aLockUnlocksOneSaveSlotAndNoMoreThanThree() {
		ServerPlayer p = game.joinSecondPlayer("SlotLock");
		p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(JujutsucraftaddonModItems.LOCK_ITEM.get(), 2));
		int before = vars(p).CTSaveSlots;
		sendFrom(p, new SaveSlotUnlockMessage(false));
		assertEquals(before + 1, vars(p).CTSaveSlots);
		assertEquals(1, p.m_21205_().m_41613_());
		vars(p).ClanSaveSlots = 3;
		sendFrom(p, new SaveSlotUnlockMessage(true));
		assertEquals(3, vars(p).ClanSaveSlots);
		assertEquals(1, p.m_21205_().m_41613_());
		assertTrue(game.chatOf(p).contains("All Clan Save Slots already unlocked!"), game.chatOf(p).toString());
	}

	@Test
	void theTraitRecommendationRerollsWithinTheWeightedPoolAndIsUsedUp() {
		ServerPlayer p = game.joinSecondPlayer("TraitRoll");
		Map<String, Object> before = new HashMap<>();
		for (String key : TraitRerollHelper.ROLLABLE.keySet()) {
			before.put("Trait Roll Rates." + key, ServerConfigRegistry.getDouble("Trait Roll Rates." + key));
			ServerConfigRegistry.set("Trait Roll Rates." + key, key.equals("speedy") ? 5.0 : 0.0);
		}
		try {
			game.use(p, "jujutsucraftaddon:trait_recommendation");
			assertEquals("Speedy", vars(p).Trait);
			assertTrue(p.m_21205_().m_41619_());
			assertTrue(game.chatOf(p).contains("Trait rolled: Speedy"), game.chatOf(p).toString());
		} finally {
			before.forEach(ServerConfigRegistry::set);
		}
	}

	@Test
	void choosingTheCursedSpiritRaceGivesRegenerationEverySecond() {
		ServerPlayer p = game.joinSecondPlayer("RaceSpirit");
		game.use(p, "jujutsucraftaddon:race_changer");
		sendFrom(p, new RaceChangeButtonMessage(0, 0, 64, 0));
		assertTrue(vars(p).IsCursedSpirit);
		assertTrue(p.getPersistentData().m_128471_("CursedSpirit") || p.getPersistentData().m_128459_("CursedSpirit") == 1);
		game.tick(20);
		assertNotNull(p.m_21124_(MobEffects.f_19605_));
	}

	@Test
	void aCursedPowerLevelScrollAddsAHundredCursedLevels() {
		ServerPlayer p = game.joinSecondPlayer("ScrollUser");
		vars(p).CursedLevel = 50;
		game.use(p, "jujutsucraftaddon:cursed_power_level_scroll");
		assertEquals(150, vars(p).CursedLevel);
		assertTrue(p.m_21205_().m_41619_());
	}
}
