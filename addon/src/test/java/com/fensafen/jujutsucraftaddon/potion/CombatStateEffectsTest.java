/*
 * Checks effects that hold the test player, or mobs near them, in a fighting state, by granting
 * each with /effect or the key that starts it, ticking the game and reading effects, cooldown
 * lengths, action-bar text and the addon and base-mod capabilities. clear() runs after every test
 * to remove all effects; capability fields, persistent data, advancements and spawned mobs are
 * beyond its reach, so tests that change them restore them themselves, several in finally blocks.
 * The helpers give, amplifier, vars and jjc turn the command, the effect lookup and the two
 * capability reads into one-line calls.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Skeleton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Effects that hold a fighter in a state (a vow, a guard, a counter, a cutscene, a lost limb): what each tick keeps
 * up and what the end leaves. Effects nothing in the mod applies are given with /effect, as an operator does in play.
 */
class CombatStateEffectsTest {
	private final StandInGame game = StandInGame.start();
	private final ServerPlayer player = game.player();

	@AfterEach
	void clear() {
		// Runs after every test and between cases within a test, so every grant starts with no
		// effects on the player.
		game.command("/effect clear Dev");
	}

	private void give(String effect, int seconds, int amplifier) {
		// The command must report 1 affected target; the amplifier picks which variant an effect
		// gives, as the binding vow tests show.
		assertEquals(1, game.command("/effect give Dev jujutsucraftaddon:" + effect + " " + seconds + " " + amplifier));
	}

	private int amplifier(MobEffect effect) {
		MobEffectInstance instance = player.m_21124_(effect);
		// Yields -1 when the effect is absent, so a missing effect fails an equality check rather
		// than throwing.
		return instance == null ? -1 : instance.m_19564_();
	}

	private JujutsucraftaddonModVariables.PlayerVariables vars() {
		return player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	private JujutsucraftModVariables.PlayerVariables jjc() {
		// The base mod's capability, holding the technique and cursed energy the counter and
		// Sukuna tests set.
		return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	@Test
	void aBindingVowGivesItsBoonAndWhenItEndsWeakensThePlayerAndStartsTheCooldown() {
		// Amplifier 1 picks a boon of one effect at level 0 for 200 ticks; amplifier 2 in the next
		// test picks another at level 1.
		give("binding_vow", 1, 1);
		assertEquals(0, amplifier(MobEffects.f_19600_));
		assertEquals(200, player.m_21124_(MobEffects.f_19600_).m_19557_());
		// 20 ticks end the one-second vow; its end adds one effect at level 9, another at level 0
		// and a 12000-tick cooldown.
		game.tick(20);
		assertFalse(player.m_21023_(JujutsucraftaddonModMobEffects.BINDING_VOW.get()));
		assertEquals(9, amplifier(MobEffects.f_19613_));
		assertEquals(0, amplifier(MobEffects.f_19597_));
		assertEquals(12000, player.m_21124_(JujutsucraftaddonModMobEffects.BINDING_VOW_COOLDOWN.get()).m_19557_());
	}

	@Test
	void theCooldownABindingVowLeavesWithholdsTheNextVowsBoon() {
		give("binding_vow", 1, 2);
		assertEquals(1, amplifier(MobEffects.f_19605_));
		game.tick(20);
		assertTrue(player.m_21023_(JujutsucraftaddonModMobEffects.BINDING_VOW_COOLDOWN.get()));
		// Removes the first vow's boon, so anything read after the second grant could only come
		// from that grant.
		player.m_21195_(MobEffects.f_19605_);
		give("binding_vow", 1, 2);
		// The second vow still applies, as give asserts, but while the cooldown lasts it grants no
		// boon.
		assertNull(player.m_21124_(MobEffects.f_19605_));
	}

	@Test
	void shadowGuardHardensMegumiEachTickAndEndsInItsCooldown() {
		game.clearChat();
		give("shadow_guard", 1, 0);
		// The hardening is applied on a tick, not at the grant, so one tick must pass before it
		// can be read.
		game.tick(1);
		assertEquals(1, amplifier(MobEffects.f_19606_));
		assertEquals(2, amplifier(MobEffects.f_19597_));
		// 19 more ticks make the full 20; the end starts a 240-tick cooldown and shows its end
		// message.
		game.tick(19);
		assertFalse(player.m_21023_(JujutsucraftaddonModMobEffects.SHADOW_GUARD.get()));
		assertEquals(240, player.m_21124_(JujutsucraftaddonModMobEffects.SHADOW_GUARD_CD.get()).m_19557_());
		assertTrue(game.actionBar().contains("Shadow Guard ended"), game.actionBar().toString());
	}

	@Test
	void aShadowCounterThatCatchesNoHitMissesAndCoolsDown() {
		// Technique 6 with 100 cursed energy lets the counter key start the effect; the finally
		// block sets both back to 0.
		jjc().PlayerCurseTechnique = 6;
		jjc().PlayerCursePower = 100;
		try {
			game.clearChat();
			game.key("counter");
			assertTrue(player.m_21023_(JujutsucraftaddonModMobEffects.SHADOW_COUNTER.get()));
			// Ticks exactly the remaining duration read from the effect, so the test holds
			// whatever the counter's length; with no hit in that time, the end reports a miss and
			// starts a 160-tick cooldown.
			game.tick(player.m_21124_(JujutsucraftaddonModMobEffects.SHADOW_COUNTER.get()).m_19557_());
			assertFalse(player.m_21023_(JujutsucraftaddonModMobEffects.SHADOW_COUNTER.get()));
			assertEquals(160, player.m_21124_(JujutsucraftaddonModMobEffects.SHADOW_COUNTER_CD.get()).m_19557_());
			assertTrue(game.actionBar().contains("Shadow Counter missed!"), game.actionBar().toString());
		} finally {
			jjc().PlayerCurseTechnique = 0;
			jjc().PlayerCursePower = 0;
		}
	}

	@Test
	void theHoldingEffectsRootThePlayerEachTick() {
		// Both holding effects, the counter and the cutscene, give the same effect at amplifier
		// 254 after one tick.
		give("counter", 1, 0);
		game.tick(1);
		assertEquals(254, amplifier(MobEffects.f_19597_));
		clear();
		give("sukuna_cutscene_3", 1, 0);
		game.tick(1);
		assertEquals(254, amplifier(MobEffects.f_19597_));
	}

	@Test
	void fugaInADomainFreezesEveryoneAroundAndLocksTheOthersCooldowns() {
		// A mob placed 3 blocks along x from the player stands within the area fuga reaches.
		Skeleton near = EntityType.f_20524_.m_20615_(game.overworld());
		near.m_6034_(player.m_20185_() + 3, player.m_20186_(), player.m_20189_());
		game.overworld().standInAdd(near);
		// the domain is let on a player who has mastered it (DomainExpansionAdvancementGuard)
		game.command("/advancement grant Dev only jujutsucraft:mastery_domain_expansion");
		try {
			// The base mod's domain effect is added directly for 200 ticks, so fuga finds a domain
			// open.
			player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 200, 0));
			assertTrue(player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
			give("fuga", 3, 0);
			game.tick(1);
			// One tick freezes the mob at 254 and gives it the base mod's cooldown; the holder is
			// frozen too but gets no cooldown.
			assertEquals(254, near.m_21124_(MobEffects.f_19597_).m_19564_());
			assertTrue(near.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()));
			assertEquals(254, amplifier(MobEffects.f_19597_));
			assertFalse(player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()));
		} finally {
			near.m_146870_();
			game.command("/advancement revoke Dev only jujutsucraft:mastery_domain_expansion");
			// the domain's end leaves a burnout that renews a Slowness each tick: the next tests start without it
			player.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
			// One tick lets the domain's end run before its burnout counter is deleted from the
			// nested persistent data.
			game.tick(1);
			player.getPersistentData().m_128469_("PlayerPersisted").m_128469_("jjkur_revamp").m_128473_("domain_burnout_ticks");
		}
	}

	@Test
	void aLostLimbWeakensOrSlowsWhileTheLimbsEffectLasts() {
		// Limb 1 gives one effect at amplifier 1 and not the other; Limb 2 gives the other at
		// amplifier 1.
		vars().Limb = 1;
		give("limbs_effect", 1, 0);
		game.tick(1);
		assertEquals(1, amplifier(MobEffects.f_19613_));
		assertNull(player.m_21124_(MobEffects.f_19597_));
		clear();
		vars().Limb = 2;
		give("limbs_effect", 1, 0);
		game.tick(1);
		assertEquals(1, amplifier(MobEffects.f_19597_));
		vars().Limb = 0;
	}

	@Test
	void fatigueWeakensAtItsOwnLevel() {
		// The amplifier granted, 2, is the amplifier read back.
		give("fatigue", 1, 2);
		game.tick(1);
		assertEquals(2, amplifier(MobEffects.f_19613_));
	}

	@Test
	void theOutlineMakesItsHolderGlowUntilItEnds() {
		give("outline_1", 1, 0);
		game.tick(1);
		// The glow is applied on a tick, and it leaves together with the outline once the 20 ticks
		// have run.
		assertTrue(player.m_21023_(MobEffects.f_19619_));
		game.tick(19);
		assertFalse(player.m_21023_(JujutsucraftaddonModMobEffects.OUTLINE_1.get()));
		assertFalse(player.m_21023_(MobEffects.f_19619_));
	}

	@Test
	void theOutLinerLeavesTheExpiredMarkWhenItEnds() {
		give("out_liner", 1, 0);
		game.tick(20);
		assertFalse(player.m_21023_(JujutsucraftaddonModMobEffects.OUT_LINER.get()));
		// The mark lasts 20 ticks here, against 60 left by the Sukuna effect.
		assertEquals(20, player.m_21124_(JujutsucraftaddonModMobEffects.EXPIRED.get()).m_19557_());
	}

	@Test
	void sukunasPowersStayOnlyWithASukunaClanVesselOfHisTechnique() {
		// The clan is saved and written back in finally, since clear() doesn't reach capability
		// fields.
		String clan = vars().Clans;
		vars().Clans = "Sukuna";
		jjc().PlayerCurseTechnique2 = 1;
		try {
			// The powers hold only while this game rule is on, so its value is asserted first.
			assertTrue(game.overworld().m_46469_().m_46207_(JujutsucraftaddonModGameRules.JJKU_OVERPOWERED_STUFF));
			give("sukuna_powers", 5, 0);
			game.tick(2);
			assertTrue(player.m_21023_(JujutsucraftaddonModMobEffects.SUKUNA_POWERS.get()));
			// Changing only the clan ends the powers on the very next tick, well before their 5
			// seconds.
			vars().Clans = "Gojo";
			game.tick(1);
			assertFalse(player.m_21023_(JujutsucraftaddonModMobEffects.SUKUNA_POWERS.get()));
		} finally {
			vars().Clans = clan;
			jjc().PlayerCurseTechnique2 = 0;
		}
	}

	@Test
	void uroSneakyClearsTheHiddenInvisibilityOnTheNextTickAndLeaves() {
		// An endless effect at 254 with all three display flags false, which uro_sneaky should
		// clear.
		player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, -1, 254, false, false, false));
		give("uro_sneaky", 5, 0);
		// After 3 ticks both are gone: the hidden effect is cleared and uro_sneaky removes itself
		// long before its 5 seconds.
		game.tick(3);
		assertFalse(player.m_21023_(MobEffects.f_19609_));
		assertFalse(player.m_21023_(JujutsucraftaddonModMobEffects.URO_SNEAKY.get()));
	}
}
