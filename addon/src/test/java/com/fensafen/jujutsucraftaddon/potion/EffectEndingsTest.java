/*
 * Checks effects whose end does the work and scene effects that stay only while a condition holds,
 * by granting them with /effect to the test player or to a spawned mob, ticking past their length
 * and reading persistent data, attributes, health, quest state and whether mobs are gone. The
 * skeleton helper spawns a mob at an offset from the player; tests whose mob may outlive them
 * discard it in finally. clear() removes only the player's effects, so tests reset the capability
 * fields, persistent keys and quest stage they change.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.quest.QuestEngine;
import com.fensafen.jujutsucraftaddon.util.quest.SixEyesQuest;

import java.util.UUID;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Skeleton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Effects whose end does the work (a cleanup, a kill, a revival), and scene effects that last until a domain or a
 * scene is over. Effects nothing in the mod applies are given with /effect, as an operator does in play.
 */
class EffectEndingsTest {
	private final StandInGame game = StandInGame.start();
	private final ServerPlayer player = game.player();

	@AfterEach
	void clear() {
		game.command("/effect clear Dev");
	}

	private void give(String target, String effect, int seconds) {
		// The target is the player's name or an entity's UUID string, both accepted by /effect;
		// the level is always 0.
		assertEquals(1, game.command("/effect give " + target + " jujutsucraftaddon:" + effect + " " + seconds + " 0"));
	}

	private Skeleton skeleton(double dx, double dz) {
		// The mob sits dx and dz from the player at the player's height, and is added to the
		// overworld so ticks update it.
		Skeleton s = EntityType.f_20524_.m_20615_(game.overworld());
		s.m_6034_(player.m_20185_() + dx, player.m_20186_(), player.m_20189_() + dz);
		game.overworld().standInAdd(s);
		return s;
	}

	private JujutsucraftaddonModVariables.PlayerVariables vars() {
		return player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	@Test
	void theAnimationEffectsResetTheirAnimationWhenTheyEnd() {
		// Starts at 1 so the reset to 0 at the end can be seen.
		vars().AttackAnimation = 1;
		give("Dev", "animation_one", 1);
		game.tick(20);
		assertEquals(0, vars().AttackAnimation);
		// Toji's slash sends its slash particles while it runs
		vars().AnimationSlash = 1;
		game.overworld().standInClearParticles();
		give("Dev", "toji_effect", 1);
		game.tick(1);
		// A single tick sends 25 slash particles.
		assertEquals(25, game.overworld().standInParticlesSent(JujutsucraftaddonModParticleTypes.KAI.get()));
		// 19 more ticks make the full 20, and the end zeroes AnimationSlash.
		game.tick(19);
		assertEquals(0, vars().AnimationSlash);
	}

	@Test
	void removeOwnerFreesTheMobWhenItEnds() {
		Skeleton mob = skeleton(3, 0);
		try {
			// The mob is tied to the player's UUID string; after the effect's end the key reads as
			// an empty string.
			mob.getPersistentData().m_128359_("OWNER_UUID", player.m_20149_());
			give(mob.m_20149_(), "remove_owner", 1);
			game.tick(20);
			assertEquals("", mob.getPersistentData().m_128461_("OWNER_UUID"));
		} finally {
			mob.m_146870_();
		}
	}

	@Test
	void berserkTakesItsRageModifiersOffWhenItEnds() {
		// The end takes modifiers off by these ids, so the test adds its own under the same two
		// ids and checks both are gone.
		UUID damageId = UUID.fromString("54f8772b-3c2f-4f27-8c3b-3e2bd8df75af");
		UUID speedId = UUID.fromString("a03e0ac7-3f2f-4d5d-9d5f-1a7d3f2b2b10");
		player.m_21051_(Attributes.f_22281_).m_22125_(new AttributeModifier(damageId, "berserk", 4, AttributeModifier.Operation.ADDITION));
		player.m_21051_(Attributes.f_22279_).m_22125_(new AttributeModifier(speedId, "berserk", 0.1, AttributeModifier.Operation.ADDITION));
		give("Dev", "berserk", 1);
		game.tick(20);
		assertNull(player.m_21051_(Attributes.f_22281_).m_22111_(damageId));
		assertNull(player.m_21051_(Attributes.f_22279_).m_22111_(speedId));
	}

	@Test
	void blueForgetsItsCountersWhenItEnds() {
		// Any values serve; the end removes both keys outright rather than zeroing them.
		player.getPersistentData().m_128347_("cnt1", 7);
		player.getPersistentData().m_128347_("friend_num_worker", 2);
		give("Dev", "blue_effect", 1);
		game.tick(20);
		assertFalse(player.getPersistentData().m_128441_("cnt1"));
		assertFalse(player.getPersistentData().m_128441_("friend_num_worker"));
	}

	@Test
	void hahahahaKillsWhenItEnds() {
		Skeleton victim = skeleton(3, 3);
		give(victim.m_20149_(), "hahahaha", 1);
		// 20 ticks end the effect, and its end kills the mob, which both checks confirm.
		game.tick(20);
		assertTrue(victim.m_213877_());
		assertFalse(victim.m_6084_());
	}

	@Test
	void theSukunaEffectLeavesTheExpiredMarkAndTakesTheDemonsAway() {
		Skeleton demon = skeleton(5, 0);
		// Demon set to 1 marks the mob as one the Sukuna effect takes away when it ends.
		demon.getPersistentData().m_128347_("Demon", 1);
		give("Dev", "sukuna", 1);
		game.tick(20);
		assertTrue(demon.m_213877_());
		assertEquals(60, player.m_21124_(JujutsucraftaddonModMobEffects.EXPIRED.get()).m_19557_());
	}

	@Test
	void aBlackHoleHurtsWhatItPullsInAndVanishesWhenItEnds() {
		Skeleton hole = skeleton(8, 0);
		// The caught mob stands 2 blocks beyond the hole, close enough to be pulled in and hurt on
		// the first tick.
		Skeleton caught = skeleton(10, 0);
		try {
			float health = caught.m_21223_();
			give(hole.m_20149_(), "black_hole", 1);
			game.tick(1);
			// On failure the message shows the current and starting health.
			assertTrue(caught.m_21223_() < health, caught.m_21223_() + " of " + health);
			game.tick(19);
			assertTrue(hole.m_213877_());
		} finally {
			hole.m_146870_();
			caught.m_146870_();
		}
	}

	@Test
	void theShrineCutsTheAirUntilTheDomainIsOver() {
		// While skill_domain is set the effect stays, still there 20 ticks into its 10 seconds;
		// one tick after the key is removed it is gone.
		player.getPersistentData().m_128347_("skill_domain", 1);
		give("Dev", "shrine_effect", 10);
		game.tick(20);
		assertTrue(player.m_21023_(JujutsucraftaddonModMobEffects.SHRINE_EFFECT.get()));
		player.getPersistentData().m_128473_("skill_domain");
		game.tick(1);
		assertFalse(player.m_21023_(JujutsucraftaddonModMobEffects.SHRINE_EFFECT.get()));
	}

	@Test
	void aDomainBreakWithNoDomainOpenEndsOnceNoTechniqueIsSelected() {
		// A nonzero select keeps the break going; setting it to 0 ends it on the next tick, well
		// before its 10 seconds.
		player.getPersistentData().m_128347_("select", 5);
		give("Dev", "domain_break", 10);
		game.tick(2);
		assertTrue(player.m_21023_(JujutsucraftaddonModMobEffects.DOMAIN_BREAK.get()));
		player.getPersistentData().m_128347_("select", 0);
		game.tick(1);
		assertFalse(player.m_21023_(JujutsucraftaddonModMobEffects.DOMAIN_BREAK.get()));
	}

	@Test
	void theSokaMonaSceneAwakensTheSixEyesWhenItEnds() {
		JujutsucraftModVariables.PlayerVariables jjc = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		jjc.FlagSixEyes = false;
		game.command("/jjkusokamona Dev");
		// The length is read from the running effect, so one tick short of it the flag is still
		// false and the last tick sets it.
		int length = player.m_21124_(JujutsucraftaddonModMobEffects.SOKA_MONA.get()).m_19557_();
		game.tick(length - 1);
		assertFalse(jjc.FlagSixEyes);
		game.tick(1);
		assertFalse(player.m_21023_(JujutsucraftaddonModMobEffects.SOKA_MONA.get()));
		assertTrue(jjc.FlagSixEyes);
		jjc.FlagSixEyes = false;
	}

	@Test
	void whenTheSixEyesDeadFormEndsThePlayerRevivesIntoTheSokaScene() {
		// The old stage is saved and written back in finally, together with the flag the scene
		// sets.
		QuestEngine.PlayerQuestState state = QuestEngine.readState(player);
		int stage = state.sixEyesStage;
		state.sixEyesStage = SixEyesQuest.DEAD;
		QuestEngine.writeState(player, state);
		try {
			// Health 1 makes the full-health check below prove the revival.
			player.m_21153_(1.0F);
			give("Dev", "six_eyes_dead", 1);
			// 22 ticks outlast the 20-tick effect, so its end has already revived the player and
			// started the scene.
			game.tick(22);
			assertFalse(player.m_21023_(JujutsucraftaddonModMobEffects.SIX_EYES_DEAD.get()));
			assertEquals(SixEyesQuest.SCENE, SixEyesQuest.stage(player));
			assertEquals(player.m_21233_(), player.m_21223_());
			assertTrue(player.m_21023_(JujutsucraftaddonModMobEffects.SOKA_MONA.get()));
		} finally {
			// The scene started by the revival is removed so it doesn't carry into later tests.
			player.m_21195_(JujutsucraftaddonModMobEffects.SOKA_MONA.get());
			state = QuestEngine.readState(player);
			state.sixEyesStage = stage;
			QuestEngine.writeState(player, state);
			player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(v -> v.FlagSixEyes = false);
		}
	}
}
