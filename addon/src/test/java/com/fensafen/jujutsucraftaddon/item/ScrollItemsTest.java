/*
 * Checks one-use items by using each through the test game and reading the addon's player
 * variables, the inventory count, chat or action-bar lines, advancement progress or the
 * overworld's map variables. Spent items leave a count of 0; items refused on a second use, or
 * that only show something, stay at 1. Tests that change shared values such as CursedLevel,
 * rebirthLevel or the domain radius save them and write them back, and tests that leave a refused
 * item behind clear the inventory.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One-shot stat, unlock and debug items: a right-click raises a stat or grants an unlock and the item is spent, or shows a value. */
class ScrollItemsTest {
	private static JujutsucraftaddonModVariables.PlayerVariables vars(ServerPlayer p) {
		// Null if the player has no addon capability.
		return p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	private static int count(ServerPlayer p, Item item) {
		// Totals the item over all inventory slots, so 0 means every copy was spent.
		return p.m_150109_().m_18947_(item);
	}

	/** The advancement as the mod's data pack loads it. */
	private static Advancement advancement(StandInGame game, String id) {
		// The id is parsed as namespace:path and looked up among the advancements the server has
		// loaded.
		return game.server().m_129889_().m_136041_(new ResourceLocation(id));
	}

	private static boolean done(StandInGame game, Advancement advancement) {
		// True once every criterion of the advancement is awarded to the host player.
		return game.player().m_8960_().m_135996_(advancement).m_8193_();
	}

	@Test
	void theReverseLevelScrollAddsAHundredRctAndIsSpent() {
		StandInGame game = StandInGame.start();
		ServerPlayer p = game.player();
		double rct = vars(p).RCTCount;
		game.use("jujutsucraftaddon:reverse_level_scroll");
		// RCTCount is not written back, so the check is relative to the value read before the use.
		assertEquals(rct + 100, vars(p).RCTCount);
		assertEquals(0, count(p, JujutsucraftaddonModItems.REVERSE_LEVEL_SCROLL.get()));
	}

	@Test
	void theCursedPowerLevelScrollAddsAHundredCursedLevelsAndIsSpent() {
		StandInGame game = StandInGame.start();
		ServerPlayer p = game.player();
		double level = vars(p).CursedLevel;
		game.use("jujutsucraftaddon:cursed_power_level_scroll");
		assertEquals(level + 100, vars(p).CursedLevel);
		assertEquals(0, count(p, JujutsucraftaddonModItems.CURSED_POWER_LEVEL_SCROLL.get()));
		// CursedLevel is written back so later tests start from the earlier level.
		vars(p).CursedLevel = level;
	}

	@Test
	void theHealthScrollRaisesTheHealthBoostByOneLevelEachUse() {
		StandInGame game = StandInGame.start();
		ServerPlayer p = game.player();
		// Removing any health boost first makes the first use start from no effect and fixes the
		// base max health.
		p.m_21195_(MobEffects.f_19616_);
		float maxHealth = p.m_21233_();
		game.clearChat();
		game.use("jujutsucraftaddon:health_scroll");
		// Amplifier 1 after one use is the level II the next comment works from.
		assertEquals(1, p.m_21124_(MobEffects.f_19616_).m_19564_());
		// health boost II: 4 max health a level
		assertEquals(maxHealth + 8.0F, p.m_21233_());
		assertTrue(p.m_21124_(MobEffects.f_19616_).m_267577_());
		assertTrue(game.chat().contains("Added Health Points"), game.chat().toString());
		assertEquals(0, count(p, JujutsucraftaddonModItems.HEALTH_SCROLL.get()));
		game.use("jujutsucraftaddon:health_scroll");
		// The second use raises the amplifier to 2 and does not reset it.
		assertEquals(2, p.m_21124_(MobEffects.f_19616_).m_19564_());
		p.m_21195_(MobEffects.f_19616_);
		// With the effect gone the max health is back to the base read before the first use.
		assertEquals(maxHealth, p.m_21233_());
	}

	@Test
	void theElementRestClearsTheElementAndIsSpent() {
		StandInGame game = StandInGame.start();
		vars(game.player()).Element = "Fire";
		game.use("jujutsucraftaddon:element_rest");
		assertEquals("", vars(game.player()).Element);
		assertEquals(0, count(game.player(), JujutsucraftaddonModItems.ELEMENT_REST.get()));
	}

	@Test
	void theKokusenScrollUnlocksRampageOnce() {
		StandInGame game = StandInGame.start();
		ServerPlayer p = game.player();
		vars(p).Kokusen = 0;
		game.clearChat();
		game.use("jujutsucraftaddon:kokusen_scroll");
		assertEquals(1.0, vars(p).Kokusen);
		assertTrue(game.chat().contains("Kokusen: Rampage unlocked"), game.chat().toString());
		assertEquals(0, count(p, JujutsucraftaddonModItems.KOKUSEN_SCROLL.get()));
		// unlocked already: refused, the scroll is kept
		game.use("jujutsucraftaddon:kokusen_scroll");
		assertTrue(game.actionBar().contains("Kokusen: Rampage is already unlocked."), game.actionBar().toString());
		// use hands over a fresh scroll each time, so after the refusal the count is 1 again.
		assertEquals(1, count(p, JujutsucraftaddonModItems.KOKUSEN_SCROLL.get()));
		// The kept scroll is cleared so it does not count in later tests.
		p.m_150109_().m_6211_();
	}

	@Test
	void theSimpleDomainScrollGrantsItsAdvancementOnce() {
		StandInGame game = StandInGame.start();
		// This id is the advancement the simple domain scroll grants.
		Advancement simpleDomain = advancement(game, "jujutsucraftaddon:deleted_mod_element");
		// It starts ungranted, so the first use must be what grants it.
		assertFalse(done(game, simpleDomain));
		game.use("jujutsucraftaddon:simple_domain_scroll");
		assertTrue(done(game, simpleDomain));
		assertEquals(0, count(game.player(), JujutsucraftaddonModItems.SIMPLE_DOMAIN_SCROLL.get()));
		// granted already: the scroll is kept
		game.use("jujutsucraftaddon:simple_domain_scroll");
		assertEquals(1, count(game.player(), JujutsucraftaddonModItems.SIMPLE_DOMAIN_SCROLL.get()));
		game.player().m_150109_().m_6211_();
	}

	@Test
	void theStrongestOfHistoryRecommendationGrantsItsRank() {
		StandInGame game = StandInGame.start();
		Advancement rank = advancement(game, "jujutsucraftaddon:sorcerer_strongest_of_history");
		game.use("jujutsucraftaddon:strongest_of_history_recommendation");
		assertTrue(done(game, rank));
		assertEquals(0, count(game.player(), JujutsucraftaddonModItems.STRONGEST_OF_HISTORY_RECOMMENDATION.get()));
	}

	@Test
	void aGradeRecommendationGrantsItsRankAtTheRebirthItNeeds() {
		StandInGame game = StandInGame.start();
		ServerPlayer p = game.player();
		int rebirth = vars(p).rebirthLevel;
		// Rebirth 3 meets the need of all three items; the old level is written back after the
		// loop.
		vars(p).rebirthLevel = 3;
		String[][] items = { { "special_grade_1_recommendation", "special_grade_one" }, { "famous_grade_recommendation", "strong_sorcerer_grade" },
				{ "modern_era_sorcerer", "sorcerer_strongest_of_modern" } };
		for (String[] item : items) {
			Advancement rank = advancement(game, "jujutsucraftaddon:" + item[1]);
			game.use("jujutsucraftaddon:" + item[0]);
			assertTrue(done(game, rank), item[1]);
			// Each item is looked up in the Forge item registry by its id, so the loop needs no
			// named constant per item.
			assertEquals(0, p.m_150109_().m_18947_(net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new ResourceLocation("jujutsucraftaddon", item[0]))), item[0]);
		}
		vars(p).rebirthLevel = rebirth;
	}

	@Test
	void aGradeRecommendationIsRefusedBelowItsRebirthAndKept() {
		StandInGame game = StandInGame.start();
		ServerPlayer p = game.player();
		int rebirth = vars(p).rebirthLevel;
		// Rebirth 1 is below the 2 this rank asks for.
		vars(p).rebirthLevel = 1;
		Advancement rank = advancement(game, "jujutsucraftaddon:strong_sorcerer_grade");
		// The rank may already be done from an earlier test, so only an unchanged state is
		// checked, not its absence.
		boolean had = done(game, rank);
		game.clearChat();
		game.use("jujutsucraftaddon:famous_grade_recommendation");
		assertTrue(game.actionBar().contains("This rank requires Rebirth 2."), game.actionBar().toString());
		assertEquals(had, done(game, rank));
		assertEquals(1, count(p, JujutsucraftaddonModItems.FAMOUS_GRADE_RECOMMENDATION.get()));
		vars(p).rebirthLevel = rebirth;
		p.m_150109_().m_6211_();
	}

	@Test
	void theCellphoneShowsTheStatusCard() {
		StandInGame game = StandInGame.start();
		vars(game.player()).Trait = "Strong";
		game.clearChat();
		game.use("jujutsucraftaddon:cellphone");
		// The chat lines are joined so the checks can look across the whole card.
		String card = String.join("\n", game.chat());
		assertTrue(card.startsWith("Dev's Status"), card);
		assertTrue(card.contains("Trait") && card.contains("Strong"), card);
		// The cellphone only shows the card and is kept.
		assertEquals(1, count(game.player(), JujutsucraftaddonModItems.CELLPHONE.get()));
	}

	@Test
	void koganePointsShowThePointsAndOpenTheShopWhileSneaking() {
		StandInGame game = StandInGame.start();
		vars(game.player()).Points = 12;
		game.clearChat();
		game.use("jujutsucraftaddon:kogane_points");
		assertTrue(game.actionBar().contains("Kogane Points: 12"), game.actionBar().toString());
		// Sneaking switches the item from showing points to opening the shop; it is unset right
		// after so later uses don't sneak.
		game.player().m_20260_(true);
		game.use("jujutsucraftaddon:kogane_points");
		game.player().m_20260_(false);
		assertEquals("KoganeUIScreen", game.lastScreen());
		// Closes the shop screen so later tests start with none open.
		game.escape();
	}

	@Test
	void theDomainSizeItemsSetAndShowTheDomainRadius() {
		StandInGame game = StandInGame.start();
		JujutsucraftModVariables.MapVariables map = JujutsucraftModVariables.MapVariables.get(game.overworld());
		double radius = map.DomainExpansionRadius;
		// Starting from a known 5 makes the plain use give 6 and the sneaking use 5 again.
		map.DomainExpansionRadius = 5;
		game.clearChat();
		game.use("jujutsucraftaddon:item_domain_size_set");
		assertEquals(6, map.DomainExpansionRadius);
		// The message has two spaces before the number.
		assertEquals("Domain Size now Is:  6", game.chat().get(0));
		game.player().m_20260_(true);
		game.use("jujutsucraftaddon:item_domain_size_set");
		game.player().m_20260_(false);
		// A use while sneaking lowers the radius by one.
		assertEquals(5, map.DomainExpansionRadius);
		game.clearChat();
		game.use("jujutsucraftaddon:display_domain");
		assertEquals("Domain Size now Is:  5", game.chat().get(0));
		// The radius read before the test is written back.
		map.DomainExpansionRadius = radius;
	}

	@Test
	void theDebugItemsPrintWhatTheyShow() {
		StandInGame game = StandInGame.start();
		ServerPlayer p = game.player();
		JujutsucraftModVariables.PlayerVariables base = p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		base.PlayerSelectCurseTechnique = 3;
		base.PlayerSelectCurseTechniqueName = "Red";
		base.PlayerCurseTechnique = 2;
		game.clearChat();
		game.use("jujutsucraftaddon:display_skill");
		assertEquals("Skill: 3 Red", game.chat().get(0));
		// the CT number shows only while a display_skill item is carried
		p.m_150109_().m_6836_(8, new ItemStack(JujutsucraftaddonModItems.DISPLAY_SKILL.get()));
		game.clearChat();
		game.use("jujutsucraftaddon:display_ct_number");
		// The technique is a double, so it prints as 2.0.
		assertEquals("Number: 2.0", game.chat().get(0));
		p.getPersistentData().m_128359_("T9Tag", "seen");
		game.clearChat();
		game.use("jujutsucraftaddon:tagging");
		// The tagging item prints the persistent data with the string value in quotes.
		assertTrue(game.chat().get(0).contains("T9Tag:\"seen\""), game.chat().toString());
		game.clearChat();
		game.use("jujutsucraftaddon:nuh_uh");
		assertEquals("Nuh uh", game.chat().get(0));
		game.clearChat();
		game.use("jujutsucraftaddon:vow_slot_talisman");
		assertTrue(game.chat().contains("Vow Slot Talisman (WIP) is not available yet."), game.chat().toString());
		p.getPersistentData().m_128473_("T9Tag");
		// Removes the tag and every item the test left in the inventory.
		p.m_150109_().m_6211_();
	}
}
