/*
 * Tests how players advance and where they are held back: fame turning into level on an
 * advancement, attribute and health caps enforced on ticks, skill tree and vow messages, awakening
 * and domain gates, profession EXP, combat operations, swap vows and enchain bonds. Each test sets
 * a player's stored fields through jjc or vars, or sends the message a client would. It then ticks
 * the game or triggers the event and checks the stored field, attribute, chat line or saved file.
 * Game rules changed during a test are reset in finally blocks.
 */
package com.fensafen.jujutsucraftaddon.systems;

import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.*;
import static com.fensafen.jujutsucraftaddon.systems.Sys.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.BindingVowToggleMessage;
import com.fensafen.jujutsucraftaddon.network.RevampActionMessage;
import com.fensafen.jujutsucraftaddon.network.SkillTreeUnlockMessage;
import com.fensafen.jujutsucraftaddon.network.TodoVowActionMessage;
import com.fensafen.jujutsucraftaddon.bindingvow.TodoVowSavedData;

import java.nio.file.Files;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.util.FameLevelSystem;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

/** Progression: fame level and caps, skill tree, binding vows and enchain, awakenings, domain gate, professions, combat operations. */
class ProgressionTest {
	private final StandInGame game = StandInGame.start();

	@Test
	void earningAnAdvancementRaisesTheLevelToWhatTheFameIsWorth() {
		ServerPlayer p = game.joinSecondPlayer("FameRiser");
		// two and a half levels' worth of fame above level 20
		jjc(p).PlayerFame = 2.5 * FameLevelSystem.getFamePerLevel();
		// The level starts at 5, and the award recomputes it from fame: 2.5 levels above 20 gives
		// 22, with the half level dropped.
		jjc(p).PlayerLevel = 5;
		award(p, "jujutsucraft:start_jujutsu_craft");
		assertEquals(22, jjc(p).PlayerLevel);
	}

	@Test
	void theFameLevelStopsAtTwentyFiveAndNeverLowersALevel() {
		ServerPlayer p = game.joinSecondPlayer("FameCapped");
		jjc(p).PlayerFame = 9_000_000;
		award(p, "jujutsucraft:start_jujutsu_craft");
		// 9,000,000 fame would reach far past the cap, so the level stops at 25.
		assertEquals(25, jjc(p).PlayerLevel);
		jjc(p).PlayerFame = 0;
		// With fame at 0, the second award would compute a lower level, but the stored 25 is kept.
		award(p, "jujutsucraft:advancement_select_technique");
		assertEquals(25, jjc(p).PlayerLevel);
	}

	@Test
	void aPlayersAttackDamageIsClampedToTheCapEveryTick() {
		ServerPlayer p = game.joinSecondPlayer("PowerCapped");
		// The value set to 80 must read back as 25 after a single tick.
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
		// The +4 max health is not checked at once; it appears within 100 ticks of the unlock.
		game.tick(100);
		assertEquals(before + 4, p.m_21233_());
	}

	@Test
	void aNodeIsRefusedWithoutItsPrerequisiteOrTheSkillPointsOrWhileTheTreeIsLocked() {
		ServerPlayer p = game.joinSecondPlayer("TreeGate");
		// Level 2 rules out skill points as the cause, so def_hp_1 fails here only because
		// def_root is not unlocked yet.
		vars(p).Level = 2;
		sendFrom(p, new SkillTreeUnlockMessage("def_hp_1"));
		// Nothing unlocked is stored as empty text.
		assertEquals("", vars(p).skillTreeNodes);
		sendFrom(p, new SkillTreeUnlockMessage("def_root"));
		// With def_root now held, Level 1 leaves too few points, so def_hp_1 is refused again.
		vars(p).Level = 1;
		sendFrom(p, new SkillTreeUnlockMessage("def_hp_1"));
		assertFalse(vars(p).skillTreeNodes.contains("def_hp_1"));
		vars(p).Level = 2;
		// The rule is turned back on in finally, before the chat assertion runs, so a failed check
		// cannot leave the tree locked.
		game.server().m_129900_().m_46170_(JujutsucraftaddonModGameRules.JJKU_SKILL_TREE_ENABLED).m_46246_(false, game.server());
		try {
			sendFrom(p, new SkillTreeUnlockMessage("def_hp_1"));
		} finally {
			game.server().m_129900_().m_46170_(JujutsucraftaddonModGameRules.JJKU_SKILL_TREE_ENABLED).m_46246_(true, game.server());
		}
		assertFalse(vars(p).skillTreeNodes.contains("def_hp_1"));
		assertTrue(game.chatOf(p).contains("\u26D3 The skill tree is locked. (jjkuSkillTreeEnabled = false)"), game.chatOf(p).toString());
		// With the prerequisite, the points and the rule all in place, the same request succeeds.
		sendFrom(p, new SkillTreeUnlockMessage("def_hp_1"));
		assertTrue(vars(p).skillTreeNodes.contains("def_hp_1"));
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
		// Both players take the same 4.0 damage, and the sworn player's loss must be 1.3 times the
		// plain loss, within 0.001.
		assertEquals(1.3F * (plainBefore - plain.m_21223_()), swornBefore - sworn.m_21223_(), 0.001F);
	}

	@Test
	void anActiveAwakeningEndsOnTheNextTickWhileAwakeningsAreSwitchedOff() {
		ServerPlayer p = game.joinSecondPlayer("Awakened");
		// No setting is changed before the tick, so the test expects awakenings to be off in the
		// default configuration.
		vars(p).awakening.active = true;
		vars(p).awakening.activeAwakeningId = "jujutsucraftaddon:yuta";
		game.tick(1);
		assertFalse(vars(p).awakening.active);
	}

	@Test
	void aCastDomainExpansionIsDeniedWithoutTheMasteryAdvancement() {
		ServerPlayer p = game.joinSecondPlayer("DomainLearner");
		MobEffect domain = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
		// Adding the effect is refused and leaves no effect on the player; after the award the
		// same call succeeds, and the effect is then removed.
		assertFalse(p.m_7292_(new MobEffectInstance(domain, 200, 0)));
		assertNull(p.m_21124_(domain));
		award(p, "jujutsucraft:mastery_domain_expansion");
		assertTrue(p.m_7292_(new MobEffectInstance(domain, 200, 0)));
		p.m_21195_(domain);
	}

	@Test
	void aProfessionGainsExpFromKillingASorcererAndLevelsUp() {
		// a kill thousands of ticks in, when the JVM has long compiled the event bus: every death handler still runs
		game.tick(8000);
		ServerPlayer p = game.joinSecondPlayer("ProWarrior");
		vars(p).Profession = "Warrior";
		// 299 plus the kill's gain must give 301, so the kill adds 2 EXP and the level-up message
		// has to follow.
		vars(p).ProfessionEXP = 299;
		Entity sorcerer = JujutsucraftModEntities.SUKUNA.get().m_20615_(game.overworld());
		sorcerer.m_6034_(4, 64, 4);
		game.overworld().m_7967_(sorcerer);
		sorcerer.getPersistentData().m_128379_("JujutsuSorcerer", true);
		((LivingEntity) sorcerer).m_6469_(p.m_269291_().m_269075_(p), 100000);
		assertEquals(301, vars(p).ProfessionEXP);
		assertTrue(game.chatOf(p).contains("✪ Profession Level Up! Warrior Lv.2"), game.chatOf(p).toString());
	}

	@Test
	void anAcceptedCombatOperationIsCompletedByItsKillsAndPaysCoins() {
		ServerPlayer p = game.joinSecondPlayer("OpsRunner");
		p.m_6034_(3500.5, 64, 3500.5);
		sendFrom(p, new RevampActionMessage("operation_accept"));
		// The operation state is nested as PlayerPersisted, then jjkur_revamp, and is fetched
		// again after the kills instead of reusing this reference.
		CompoundTag data = p.getPersistentData().m_128469_("PlayerPersisted").m_128469_("jjkur_revamp");
		assertTrue(data.m_128471_("op_accepted"), game.chatOf(p).toString());
		// The goal comes from the accepted operation, so the loop kills exactly that many targets.
		int goal = data.m_128451_("op_goal");
		for (int i = 0; i < goal; i++) {
			Entity target = JujutsucraftModEntities.SUKUNA.get().m_20615_(game.overworld());
			target.m_6034_(3502, 64, 3500);
			for (String flag : new String[] {"CursedSpirit", "JujutsuSorcerer", "jjkur_revamp_elite"})
				target.getPersistentData().m_128379_(flag, true);
			game.overworld().m_7967_(target);
			((LivingEntity) target).m_6469_(p.m_269291_().m_269075_(p), 100000);
		}
		data = p.getPersistentData().m_128469_("PlayerPersisted").m_128469_("jjkur_revamp");
		assertEquals(1, data.m_128451_("ops_completed"));
		assertFalse(data.m_128471_("op_accepted"));
		// The coin payout is checked only as at least one.
		assertTrue(p.m_150109_().m_18947_(JujutsucraftaddonModItems.JUJUTSU_COIN.get()) >= 1);
		assertTrue(game.chatOf(p).stream().anyMatch(l -> l.startsWith("Operacao concluida. Recompensas entregues.")), game.chatOf(p).toString());
		// Every non-player entity within 64 blocks of the player is removed so leftovers do not
		// reach other tests.
		for (Entity e : game.overworld().m_6443_(Entity.class, new AABB(p.m_20183_()).m_82400_(64), e -> !(e instanceof ServerPlayer)))
			e.m_146870_();
	}

	@Test
	void theRapidCycleVowShortensARunningCooldown() {
		ServerPlayer p = game.joinSecondPlayer("OpsRapid");
		sendFrom(p, new RevampActionMessage("vow_rapid"));
		p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 200, 0));
		game.tick(10);
		// A 200-tick cooldown has 190 left after 10 normal ticks, so 180 or less shows the vow cut
		// at least 10 more.
		assertTrue(p.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()).m_19557_() <= 180);
	}

	@Test
	void aSwapVowIsBondedWhenThePartnerAcceptsAndIsKeptWithTheWorld() throws Exception {
		ServerPlayer todo = game.joinSecondPlayer("V13Todo");
		ServerPlayer partner = game.joinSecondPlayer("V13Partner");
		jjc(todo).PlayerCurseTechnique = 20;
		vars(todo).InfusedDomain = true;
		sendFrom(todo, new TodoVowActionMessage(TodoVowActionMessage.Action.PROPOSE, "V13Partner"));
		// the [Accept] button of the request
		game.commandAs(partner, "/jjkuacceptswapvow " + todo.m_20148_());
		try {
			assertTrue(game.chatOf(partner).contains("You accepted the Swap Vow with V13Todo."), game.chatOf(partner).toString());
			game.restartServer();
			assertTrue(Files.exists(game.gameDir().resolve("saves/World/data/jjku_todo_swap_vows.dat")));
			// After the restart the bond is read back from saved data, keyed by the proposer, and
			// must name the partner's UUID.
			assertEquals(partner.m_20148_(), TodoVowSavedData.get(game.server()).partnerOf(todo.m_20148_()).partnerId());
		} finally {
			sendFrom(todo, new TodoVowActionMessage(TodoVowActionMessage.Action.END, ""));
		}
		// Ending the vow from the proposer's side must also clear the lookup from the partner's
		// side.
		assertNull(TodoVowSavedData.get(game.server()).partnerOf(partner.m_20148_()));
	}

	@Test
	void maxHealthAboveTheHpCapRuleIsHeldAtTheCap() {
		ServerPlayer p = game.joinSecondPlayer("HpCapped");
		var rule = game.server().m_129900_().m_46170_(JujutsucraftaddonModGameRules.JJKU_HP_CAP);
		int before = rule.m_46288_();
		// Cap 60 with max health 90 gives 60 after one tick; raising the cap to 120 lets the full
		// 90 return, so the 90 was held back but not lost.
		rule.m_151489_(60, game.server());
		try {
			p.m_21051_(Attributes.f_22276_).m_22100_(90);
			game.tick(1);
			assertEquals(60, p.m_21233_(), 1e-4);
			rule.m_151489_(120, game.server());
			game.tick(1);
			assertEquals(90, p.m_21233_(), 1e-4);
		} finally {
			rule.m_151489_(before, game.server());
		}
	}

	@Test
	void anEnchainedHolderTurnsDormantWhenItsVesselLogsOut() {
		ServerPlayer vessel = game.joinSecondPlayer("V13Vessel");
		ServerPlayer holder = game.joinSecondPlayer("V13Holder");
		jjc(vessel).flag_sukuna = true;
		jjc(vessel).PlayerCursePower = 100;
		game.commandAs(vessel, "/enchain propose V13Holder");
		game.commandAs(holder, "/enchain accept");
		try {
			assertEquals(vessel.m_20149_(), vars(holder).enchainPartner);
			assertFalse(vars(holder).enchainDormant);
			// Disconnecting the vessel alone must turn the holder dormant, with no tick in
			// between.
			StandInGame.disconnect(vessel, Component.m_237113_("left"));
			assertTrue(vars(holder).enchainDormant);
		} finally {
			// The holder releases the bond even if an assertion fails, so no bond is left for
			// later tests.
			game.commandAs(holder, "/enchain release");
		}
	}
}
