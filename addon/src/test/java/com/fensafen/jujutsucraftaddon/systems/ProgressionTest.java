package com.fensafen.jujutsucraftaddon.systems;

import static com.fensafen.jujutsucraftaddon.systems.Sys.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.BindingVowToggleMessage;
import com.fensafen.jujutsucraftaddon.network.ShopPurchaseMessage;
import com.fensafen.jujutsucraftaddon.network.SkillTreeUnlockMessage;
import com.fensafen.jujutsucraftaddon.util.FameLevelSystem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

/** Progression: fame level and caps, skill tree, shop, binding vows, awakenings. */
class ProgressionTest {
	private final StandInGame game = StandInGame.start();

	@Test
	void earningAnAdvancementRaisesTheLevelToWhatTheFameIsWorth() {
		ServerPlayer p = game.joinSecondPlayer("FameRiser");
		// two and a half levels' worth of fame above level 20
		jjc(p).PlayerFame = 2.5 * FameLevelSystem.getFamePerLevel();
		jjc(p).PlayerLevel = 5;
		award(p, "jujutsucraft:fame_riser_test");
		assertEquals(22, jjc(p).PlayerLevel);
	}

	@Test
	void theFameLevelStopsAtTwentyFiveAndNeverLowersALevel() {
		ServerPlayer p = game.joinSecondPlayer("FameCapped");
		jjc(p).PlayerFame = 9_000_000;
		award(p, "jujutsucraft:fame_cap_test_a");
		assertEquals(25, jjc(p).PlayerLevel);
		jjc(p).PlayerFame = 0;
		award(p, "jujutsucraft:fame_cap_test_b");
		assertEquals(25, jjc(p).PlayerLevel);
	}

	@Test
	void aPlayersAttackDamageIsClampedToTheCapEveryTick() {
		ServerPlayer p = game.joinSecondPlayer("PowerCapped");
		p.m_21051_(Attributes.f_22281_).m_22100_(80);
		game.tick(1);
		assertEquals(25, p.m_21051_(Attributes.f_22281_).m_22115_());
	}

	@Test
	void anUnlockedDefenseRootAddsFourMaxHealth() {
		ServerPlayer p = game.joinSecondPlayer("TreeRoot");
		double before = p.m_21233_();
		sendFrom(p, new SkillTreeUnlockMessage("def_root"));
		assertTrue(vars(p).skillTreeNodes.contains("def_root"));
		game.tick(100);
		assertEquals(before + 4, p.m_21233_());
	}

	@Test
	void aNodeIsRefusedWithoutItsPrerequisiteOrTheSkillPointsOrWhileTheTreeIsLocked() {
		ServerPlayer p = game.joinSecondPlayer("TreeGate");
		vars(p).Level = 2;
		sendFrom(p, new SkillTreeUnlockMessage("def_hp_1"));
		assertEquals("", vars(p).skillTreeNodes);
		sendFrom(p, new SkillTreeUnlockMessage("def_root"));
		vars(p).Level = 1;
		sendFrom(p, new SkillTreeUnlockMessage("def_hp_1"));
		assertFalse(vars(p).skillTreeNodes.contains("def_hp_1"));
		vars(p).Level = 2;
		game.server().m_129900_().m_46170_(JujutsucraftaddonModGameRules.JJKU_SKILL_TREE_ENABLED).m_46246_(false, game.server());
		try {
			sendFrom(p, new SkillTreeUnlockMessage("def_hp_1"));
		} finally {
			game.server().m_129900_().m_46170_(JujutsucraftaddonModGameRules.JJKU_SKILL_TREE_ENABLED).m_46246_(true, game.server());
		}
		assertFalse(vars(p).skillTreeNodes.contains("def_hp_1"));
		assertTrue(game.chatOf(p).contains("\u26D3 The skill tree is locked. (jjkuSkillTreeEnabled = false)"), game.chatOf(p).toString());
		sendFrom(p, new SkillTreeUnlockMessage("def_hp_1"));
		assertTrue(vars(p).skillTreeNodes.contains("def_hp_1"));
	}

	@Test
	void aCtRerollTicketIsBoughtWithCursedPoints() {
		ServerPlayer p = game.joinSecondPlayer("ShopBuyer");
		vars(p).cursedPoints = 300;
		sendFrom(p, new ShopPurchaseMessage("scroll_ct_reroll"));
		assertEquals(50, vars(p).cursedPoints);
		assertEquals(1, vars(p).RerollsCT);
		assertTrue(game.chatOf(p).contains("Purchased: CT Reroll Ticket"), game.chatOf(p).toString());
	}

	@Test
	void theShopRefusesAPurchaseWithoutEnoughPoints() {
		ServerPlayer p = game.joinSecondPlayer("ShopPoor");
		vars(p).cursedPoints = 100;
		sendFrom(p, new ShopPurchaseMessage("scroll_ct_reroll"));
		assertEquals(100, vars(p).cursedPoints);
		assertEquals(0, vars(p).RerollsCT);
		assertTrue(game.chatOf(p).contains("Not enough Cursed Coins, or item not found."), game.chatOf(p).toString());
	}

	@Test
	void aSwornGlassCannonVowMakesThePlayerTakeMoreDamage() {
		ServerPlayer sworn = game.joinSecondPlayer("VowGlass");
		ServerPlayer plain = game.joinSecondPlayer("VowPlain");
		sendFrom(sworn, new BindingVowToggleMessage("glass_cannon"));
		assertTrue(vars(sworn).activeBindingVows.contains("glass_cannon"));
		assertTrue(game.chatOf(sworn).contains("[Vow] Sworn: Glass Cannon Vow"), game.chatOf(sworn).toString());
		float swornBefore = sworn.m_21223_(), plainBefore = plain.m_21223_();
		sworn.m_6469_(sworn.m_269291_().m_269264_(), 4.0F);
		plain.m_6469_(plain.m_269291_().m_269264_(), 4.0F);
		assertEquals(1.3F * (plainBefore - plain.m_21223_()), swornBefore - sworn.m_21223_(), 0.001F);
	}

	@Test
	void aSecondVowNeedsAFreeSlot() {
		ServerPlayer p = game.joinSecondPlayer("VowSlots");
		sendFrom(p, new BindingVowToggleMessage("glass_cannon"));
		sendFrom(p, new BindingVowToggleMessage("poverty"));
		assertFalse(vars(p).activeBindingVows.contains("poverty"));
		assertTrue(game.chatOf(p).contains("No free vow slot. (1/1)"), game.chatOf(p).toString());
	}

	@Test
	void anActiveAwakeningEndsOnTheNextTickWhileAwakeningsAreSwitchedOff() {
		ServerPlayer p = game.joinSecondPlayer("Awakened");
		vars(p).awakening.active = true;
		vars(p).awakening.activeAwakeningId = "jujutsucraftaddon:yuta";
		game.tick(1);
		assertFalse(vars(p).awakening.active);
	}
}
