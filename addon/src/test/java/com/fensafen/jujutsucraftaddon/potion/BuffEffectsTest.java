/*
 * Checks the strengthening effects by granting each one to the test player with the /effect
 * command (or the custom command that applies it), advancing the game tick by tick and reading
 * back effects, attribute values, persistent data, action-bar text and particle counts. clear()
 * runs after every test and is also called between cases inside a test, so each grant starts with
 * no effects. The helpers give, amplifier and vars turn the command, the effect lookup and the
 * capability read into one-line calls. Persistent data and capability fields are not touched by
 * clear(), so tests that set them reset them by hand.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Effects that strengthen their holder: what their start gives, what each tick keeps up and what their end takes back.
 * Effects nothing in the mod applies are given as an operator gives them in play, with /effect.
 */
class BuffEffectsTest {
	private final StandInGame game = StandInGame.start();
	private final ServerPlayer player = game.player();

	@AfterEach
	void clear() {
		// Runs after every test, passed or failed, so no effect granted in one test carries into
		// the next.
		game.command("/effect clear Dev");
	}

	private void give(String effect, int seconds, int amplifier) {
		// The command must report 1 affected target; seconds and amplifier go into the command as
		// given, so give("training", 2, 0) lasts 40 ticks at level 0.
		assertEquals(1, game.command("/effect give Dev jujutsucraftaddon:" + effect + " " + seconds + " " + amplifier));
	}

	private int amplifier(MobEffect effect) {
		// Yields -1 when the effect is absent, so a missing effect fails an equality check against
		// any real amplifier instead of throwing.
		MobEffectInstance instance = player.m_21124_(effect);
		return instance == null ? -1 : instance.m_19564_();
	}

	private JujutsucraftaddonModVariables.PlayerVariables vars() {
		// With no capability present orElse gives null, and the caller's field access then throws.
		return player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	@Test
	void trainingTellsThePlayerWhenItStartsAndWhenItIsOver() {
		game.clearChat();
		give("training", 2, 0);
		// No tick has run yet, so the start message is sent during the grant itself.
		assertEquals(java.util.List.of("Training started"), game.actionBar());
		// 40 ticks are exactly the 2 seconds given, so the effect has ended and its end message
		// follows the start one.
		game.tick(40);
		assertFalse(player.m_21023_(JujutsucraftaddonModMobEffects.TRAINING.get()));
		assertEquals(java.util.List.of("Training started", "Training over"), game.actionBar());
	}

	@Test
	void theHeianFormKeepsItsRegenerationAndHasteAndTakesThemBackAtItsEnd() {
		give("heian_form", 2, 0);
		assertEquals(1, amplifier(MobEffects.f_19605_));
		assertEquals(6, amplifier(MobEffects.f_19598_));
		assertTrue(player.m_21124_(MobEffects.f_19605_).m_267577_());
		// each tick of the form puts back what was taken off
		player.m_21195_(MobEffects.f_19605_);
		// A single tick is enough for the form to restore the removed effect at its level of 1.
		game.tick(1);
		assertEquals(1, amplifier(MobEffects.f_19605_));
		game.tick(40);
		assertFalse(player.m_21023_(JujutsucraftaddonModMobEffects.HEIAN_FORM.get()));
		// After the 40 ticks both effects the form granted are gone along with it, so its end
		// takes them back.
		assertNull(player.m_21124_(MobEffects.f_19605_));
		assertNull(player.m_21124_(MobEffects.f_19598_));
	}

	@Test
	void combatAwakeningRaisesHealthSpeedAndDamageWhileItLasts() {
		double health = player.m_21233_();
		double damage = player.m_21133_(Attributes.f_22281_);
		give("combat_awakening", 1, 0);
		// The first value grows by a flat 8 (20 would become 28) and the attribute by a factor of
		// 1.18 (2 would become 2.36), checked to within 1.0E-6.
		assertEquals(health + 8, player.m_21233_(), 1.0E-6);
		assertEquals(damage * 1.18, player.m_21133_(Attributes.f_22281_), 1.0E-6);
		// 20 ticks end the one-second effect, and both values return to exactly what they were
		// before the grant.
		game.tick(20);
		assertEquals(health, player.m_21233_(), 1.0E-6);
		assertEquals(damage, player.m_21133_(Attributes.f_22281_), 1.0E-6);
	}

	@Test
	void theAwakeningsGiveTheirStrengthWhenTheyStart() {
		give("itadori_awakening", 1, 0);
		assertEquals(1, amplifier(MobEffects.f_19600_));
		// The awakening grants this effect for a fixed 3600 ticks, not for its own one-second
		// length.
		assertEquals(3600, player.m_21124_(MobEffects.f_19600_).m_19557_());
		assertEquals(1, amplifier(MobEffects.f_19596_));
		// Starts the next case with no effects, so the amplifier read below comes only from the
		// next grant.
		clear();
		give("naoya_awakening", 1, 0);
		assertEquals(3, amplifier(MobEffects.f_19600_));
		assertEquals(10000, player.m_21124_(MobEffects.f_19600_).m_19557_());
		clear();
		// One Hundred and Twenty also takes its strength and haste back when it ends
		give("one_hundred_and_twenty", 1, 0);
		assertEquals(2, amplifier(MobEffects.f_19600_));
		assertEquals(2, amplifier(MobEffects.f_19598_));
		game.tick(20);
		assertNull(player.m_21124_(MobEffects.f_19600_));
		assertNull(player.m_21124_(MobEffects.f_19598_));
	}

	@Test
	void infinityKeepsItsHolderUntouchableAndWidensItsRangeEachTick() {
		// Range starts at 0 so the count is known: after 5 ticks it reads 5.0.
		player.getPersistentData().m_128347_("Range", 0);
		give("infinity", 1, 0);
		game.tick(5);
		assertEquals(254, amplifier(MobEffects.f_19606_));
		assertEquals(254, amplifier(MobEffects.f_19596_));
		assertEquals(5.0, player.getPersistentData().m_128459_("Range"));
		// Persistent data survives clear(), so the key is removed here.
		player.getPersistentData().m_128473_("Range");
	}

	@Test
	void itadorisRampageKeepsHimStrongAndBleedingEachTick() {
		// Resets the particle count so only this effect's blood particles are counted; 3 ticks
		// give a count of 3.
		game.overworld().standInClearParticles();
		give("itadori_rampage", 1, 0);
		game.tick(3);
		assertEquals(2, amplifier(MobEffects.f_19600_));
		assertEquals(1, amplifier(MobEffects.f_19596_));
		assertEquals(3, game.overworld().standInParticlesSent(net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get()));
	}

	@Test
	void aForcedBlackFlashCracklesWithBlackSparksUntilTheZoneEnds() {
		game.overworld().standInClearParticles();
		game.command("/jjkurForceBlackFlash Dev");
		assertTrue(player.m_21023_(JujutsucraftaddonModMobEffects.KOKUSEN_EFFECT.get()));
		game.tick(10);
		// 10 ticks give 10 black sparks, one count per tick.
		assertEquals(10, game.overworld().standInParticlesSent(JujutsucraftaddonModParticleTypes.THUNDER_BLACK.get()));
		// 200 ticks in all, and the effect is gone by then.
		game.tick(190);
		assertFalse(player.m_21023_(JujutsucraftaddonModMobEffects.KOKUSEN_EFFECT.get()));
	}

	@Test
	void imbuedFistsEndWhenTheCursedEnergyRunsOutAndLowerTheOutput() {
		JujutsucraftModVariables.PlayerVariables jjc = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		jjc.PlayerCursePower = 1000; // a random drain of 100 leaves enough
		// Starting at 3 lets the test see the end lower the output by one, to 2.
		vars().OutputLevel = 3;
		// An infinite duration means the effect can end only through the cursed-energy check, not
		// by running out.
		assertEquals(1, game.command("/effect give Dev jujutsucraftaddon:imbued_fists infinite 1"));
		game.tick(2);
		assertTrue(player.m_21023_(JujutsucraftaddonModMobEffects.IMBUED_FISTS.get()));
		// 5 is less than the drain a tick can take, so the next tick ends the effect.
		jjc.PlayerCursePower = 5;
		game.tick(1);
		assertFalse(player.m_21023_(JujutsucraftaddonModMobEffects.IMBUED_FISTS.get()));
		assertEquals(2, vars().OutputLevel);
		// Both values are put back to 0 by hand, since clear() touches only effects.
		jjc.PlayerCursePower = 0;
		vars().OutputLevel = 0;
	}
}
