package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Items that change the character build (A. clan, CT, trait, race), right-clicked by the player. */
class CharacterItemsTest {
	private static JujutsucraftaddonModVariables.PlayerVariables vars(ServerPlayer p) {
		return p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	private static JujutsucraftModVariables.PlayerVariables baseVars(ServerPlayer p) {
		return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	private static int count(ServerPlayer p, Item item) {
		return p.m_150109_().m_18947_(item);
	}

	/** Puts one more of the item in a hotbar slot away from the hand, so that what a use spends shows in the count. */
	private static void spare(ServerPlayer p, Item item) {
		p.m_150109_().m_6836_(8, new ItemStack(item));
	}

	@Test
	void theClanChangerGrantsOneClanRerollAndIsSpent() {
		StandInGame game = StandInGame.start();
		int before = vars(game.player()).RerollsClan;
		game.clearChat();
		game.use("jujutsucraftaddon:clan_changer");
		assertEquals(before + 1, vars(game.player()).RerollsClan);
		assertEquals("+1 Clan Reroll (" + (before + 1) + ")", game.actionBar().get(game.actionBar().size() - 1));
		assertEquals(0, count(game.player(), JujutsucraftaddonModItems.CLAN_CHANGER.get()));
	}

	@Test
	void theMythicClanChangerRollsALegendaryClanAndSpinsTheWheel() {
		StandInGame game = StandInGame.start();
		vars(game.player()).Clans = "";
		game.clearChat();
		game.use("jujutsucraftaddon:mythic_clan_changer");
		game.tick(2);
		String clan = vars(game.player()).Clans.replaceAll("§.", "").trim();
		assertTrue(java.util.List.of("Sukuna", "Kenjaku", "Gojo", "Rejected Zenin", "Itadori").contains(clan), clan);
		assertTrue(game.chat().contains("Clan rolled: " + clan + " [Legendary]"), game.chat().toString());
		assertEquals("MythicWheelScreen", game.lastScreen());
		assertEquals(0, count(game.player(), JujutsucraftaddonModItems.MYTHIC_CLAN_CHANGER.get()));
		game.escape();
		game.player().getPersistentData().m_128473_("JJKU_MythicClanChanger");
	}

	@Test
	void aLegendaryClanIsOnlyRerolledWhileSneaking() {
		StandInGame game = StandInGame.start();
		vars(game.player()).Clans = "Gojo";
		game.clearChat();
		game.use("jujutsucraftaddon:mythic_clan_changer");
		assertEquals("Gojo", vars(game.player()).Clans);
		assertTrue(game.actionBar().contains("Your clan is Legendary. Sneak and use the item again to reroll it."), game.actionBar().toString());
		assertEquals(1, count(game.player(), JujutsucraftaddonModItems.MYTHIC_CLAN_CHANGER.get()));
		vars(game.player()).Clans = "";
	}

	@Test
	void theRandomCtChangerRollsATechniqueAndIsSpent() {
		StandInGame game = StandInGame.start();
		baseVars(game.player()).PlayerCurseTechnique = 0;
		spare(game.player(), JujutsucraftaddonModItems.RANDOM_CT_CHANGER.get());
		game.clearChat();
		game.use("jujutsucraftaddon:random_ct_changer");
		assertTrue(game.chat().stream().anyMatch(l -> l.startsWith("CT rolled: ")), game.chat().toString());
		assertNotEquals(0.0, baseVars(game.player()).PlayerCurseTechnique);
		assertEquals(1, count(game.player(), JujutsucraftaddonModItems.RANDOM_CT_CHANGER.get()));
		game.player().m_150109_().m_6211_();
	}

	@Test
	void theMythicCtChangerRollsALegendaryTechniqueAndSpinsTheWheel() {
		StandInGame game = StandInGame.start();
		baseVars(game.player()).PlayerCurseTechnique = 0;
		game.clearChat();
		game.use("jujutsucraftaddon:mythic_ct_changer");
		game.tick(2);
		assertTrue(com.fensafen.jujutsucraftaddon.procedures.TestProcedureeProcedure.isLegendaryCt(baseVars(game.player()).PlayerCurseTechnique), String.valueOf(baseVars(game.player()).PlayerCurseTechnique));
		assertTrue(game.chat().stream().anyMatch(l -> l.startsWith("CT rolled: ")), game.chat().toString());
		assertEquals("MythicWheelScreen", game.lastScreen());
		assertEquals(0, count(game.player(), JujutsucraftaddonModItems.MYTHIC_CT_CHANGER.get()));
		game.escape();
		game.player().m_150109_().m_6211_();
	}

	@Test
	void aLegendaryTechniqueIsOnlyRerolledWhileSneaking() {
		StandInGame game = StandInGame.start();
		game.use("jujutsucraftaddon:mythic_ct_changer");
		game.escape();
		double ct = baseVars(game.player()).PlayerCurseTechnique;
		game.player().m_150109_().m_6211_();
		game.clearChat();
		game.use("jujutsucraftaddon:mythic_ct_changer");
		assertEquals(ct, baseVars(game.player()).PlayerCurseTechnique);
		assertTrue(game.actionBar().contains("Your CT is Legendary. Sneak and use the item again to reroll it."), game.actionBar().toString());
		assertEquals(1, count(game.player(), JujutsucraftaddonModItems.MYTHIC_CT_CHANGER.get()));
		game.player().m_150109_().m_6211_();
	}

	@Test
	void theRaceChangerOpensTheRaceMenu() {
		StandInGame game = StandInGame.start();
		game.use("jujutsucraftaddon:race_changer");
		assertEquals("RaceChangeScreen", game.lastScreen());
		game.escape();
	}

	@Test
	void theProfessionItemOpensTheProfessionMenu() {
		StandInGame game = StandInGame.start();
		game.use("jujutsucraftaddon:profession");
		assertEquals("ProfessionGUIScreen", game.lastScreen());
		game.escape();
	}

	@Test
	void theTraitRecommendationRollsATraitAndIsSpent() {
		StandInGame game = StandInGame.start();
		vars(game.player()).Trait = "";
		game.clearChat();
		game.use("jujutsucraftaddon:trait_recommendation");
		String trait = vars(game.player()).Trait;
		assertNotEquals("", trait);
		assertTrue(game.chat().contains("Trait rolled: " + trait), game.chat().toString());
		assertEquals(0, count(game.player(), JujutsucraftaddonModItems.TRAIT_RECOMMENDATION.get()));
	}

	@Test
	void theLockItemUnlocksTheSaveSlotPickedOnItsScreen() {
		StandInGame game = StandInGame.start();
		vars(game.player()).CTSaveSlots = 1;
		game.clearChat();
		game.use("jujutsucraftaddon:lock_item");
		assertEquals("SaveSlotScreen", game.lastScreen());
		clickButton(game, "Unlock CT Slot");
		assertEquals(2, vars(game.player()).CTSaveSlots);
		assertTrue(game.actionBar().contains("+1 CT Save Slot"), game.actionBar().toString());
		assertEquals(0, count(game.player(), JujutsucraftaddonModItems.LOCK_ITEM.get()));
		game.escape();
	}

	@Test
	void theLockItemIsKeptWhenAllSlotsAreUnlocked() {
		StandInGame game = StandInGame.start();
		vars(game.player()).ClanSaveSlots = 3;
		game.clearChat();
		game.use("jujutsucraftaddon:lock_item");
		clickButton(game, "Unlock Clan Slot");
		assertEquals(3, vars(game.player()).ClanSaveSlots);
		assertTrue(game.actionBar().contains("All Clan Save Slots already unlocked!"), game.actionBar().toString());
		assertEquals(1, count(game.player(), JujutsucraftaddonModItems.LOCK_ITEM.get()));
		game.escape();
		vars(game.player()).ClanSaveSlots = 1;
		game.player().m_150109_().m_6211_();
	}

	@Test
	void theCursedWombIsEatenOnlyByAYujiTechniqueUser() {
		StandInGame game = StandInGame.start();
		baseVars(game.player()).PlayerCurseTechnique = 1;
		baseVars(game.player()).PlayerCurseTechnique2 = 0;
		game.clearChat();
		game.use("jujutsucraftaddon:cursed_womb");
		game.tick(40);
		assertTrue(game.actionBar().contains("Nah uh"), game.actionBar().toString());
		assertEquals(1, count(game.player(), JujutsucraftaddonModItems.CURSED_WOMB.get()));

		baseVars(game.player()).PlayerCurseTechnique = 21;
		game.use("jujutsucraftaddon:cursed_womb");
		game.tick(31);
		assertEquals(1, count(game.player(), JujutsucraftaddonModItems.CURSED_WOMB.get()));
		game.tick(1);
		assertEquals(0, count(game.player(), JujutsucraftaddonModItems.CURSED_WOMB.get()));
		baseVars(game.player()).PlayerCurseTechnique = 0;
	}

	@Test
	void theTengenIsEatenByAnyone() {
		StandInGame game = StandInGame.start();
		game.use("jujutsucraftaddon:tengen");
		game.tick(32);
		assertEquals(0, count(game.player(), JujutsucraftaddonModItems.TENGEN.get()));
	}

	/** Clicks the middle of the open screen's button with that label. */
	private static void clickButton(StandInGame game, String label) {
		for (net.minecraft.client.gui.components.events.GuiEventListener child : game.screen().m_6702_())
			if (child instanceof net.minecraft.client.gui.components.AbstractWidget w && w.m_6035_() != null && w.m_6035_().getString().equals(label)) {
				game.click(w.m_252754_() + w.m_5711_() / 2.0, w.m_252907_() + w.m_93694_() / 2.0);
				return;
			}
		throw new AssertionError("no button " + label + " on " + game.lastScreen());
	}
}
