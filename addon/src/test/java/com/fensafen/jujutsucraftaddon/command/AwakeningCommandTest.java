/*
 * Covers the operator awakening commands on fresh target players from PlayerJobSupport. The tests
 * read the stored awakening fields: unlockCache, charge, selectedIndex and cooldownUntilGameTime.
 * They also check which advancements the target holds. Each advancement a test later checks with
 * has is first passed to advancement(...). Bounds come from the command arguments, so an
 * out-of-range gauge or mode returns 0 and leaves the stored values as they were. Force Black
 * Flash sets fixed buffs and adds one to the daily count per use.
 */
package com.fensafen.jujutsucraftaddon.command;

import java.util.List;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.advancement;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.base;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.game;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.has;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.target;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.vars;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An operator unlocks, charges and resets a player's awakening and forces a Black Flash.
 * The built awakening system (folder 001, AwakeningSystem.DISABLED) ends awakenings and clears the unlock flag each
 * tick, so these tests check what the commands store and grant, not a running awakening.
 */
class AwakeningCommandTest {
	/**
	 * The root awakening advancement and the per-character unlocks that the commands grant or
	 * revoke.
	 */
	private static final String ROOT = "jujutsucraftaddon:awakening";
	private static final String GOJO = "jujutsucraftaddon:gojo_awakening_unlock";
	private static final String SUKUNA = "jujutsucraftaddon:sukuna_awakening_unlock";
	private static final String YUJI = "jujutsucraftaddon:yuji_awakening_unlock";

	@Test
	void jjkuAwakeningUnlockGrantsTheAwakeningAndTellsThePlayer() {
		StandInGame game = game();
		ServerPlayer p = target("J17Unlock");
		advancement(ROOT);
		advancement(YUJI);
		// Technique 21 gets the Yuji unlock in addition to the root.
		base(p).PlayerCurseTechnique = 21;
		game.clearChat();
		assertEquals(1, game.command("/jjkuAwakening unlock J17Unlock"));
		assertTrue(vars(p).awakening.unlockCache);
		assertTrue(has(p, ROOT));
		assertTrue(has(p, YUJI));
		// chatOf(p) holds only what the target was told, so the message must be exactly this one
		// line.
		assertEquals(List.of("Awakening unlocked"), game.chatOf(p));
	}

	@Test
	void aTechniqueWithoutItsOwnAwakeningGetsTheGojoAndSukunaUnlocksAndLockTakesThemBack() {
		StandInGame game = game();
		ServerPlayer p = target("J17Lock");
		advancement(ROOT);
		advancement(GOJO);
		advancement(SUKUNA);
		// Charges the gauge to 40 first so the lock below can be seen dropping it to 0.
		game.command("/jjkuAwakening gauge 40 J17Lock");
		game.command("/jjkuAwakening unlock J17Lock");
		// A target with no technique of its own gets both the Gojo and Sukuna unlocks.
		assertTrue(has(p, GOJO));
		assertTrue(has(p, SUKUNA));

		game.command("/jjkuAwakening lock J17Lock");
		assertFalse(has(p, ROOT));
		assertFalse(has(p, GOJO));
		assertFalse(has(p, SUKUNA));
		assertFalse(vars(p).awakening.unlockCache);
		assertEquals(0.0, vars(p).awakening.charge);
	}

	@Test
	void gaugeAndModeAreStoredWithinTheirBoundsAndInfoShowsThem() {
		StandInGame game = game();
		ServerPlayer p = target("J17Gauge");
		game.command("/jjkuAwakening gauge 75 J17Gauge");
		// Mode 2 is stored as selectedIndex 1, one lower than the typed mode. info shows it back
		// as "Mode: 2".
		game.command("/jjkuAwakening mode 2 J17Gauge");
		assertEquals(75.0, vars(p).awakening.charge);
		assertEquals(1, vars(p).awakening.selectedIndex);
		game.clearChat();
		// 101 is above the gauge limit of 100 and mode 3 is out of range. Both return 0 and the
		// charge stays 75.
		assertEquals(0, game.command("/jjkuAwakening gauge 101 J17Gauge"));
		assertEquals(0, game.command("/jjkuAwakening mode 3 J17Gauge"));
		assertEquals(75.0, vars(p).awakening.charge);
		// The first chat line comes from the argument parser, because the gauge refusal happened
		// before the mode one.
		assertEquals("Integer must not be more than 100, found 101", game.chat().get(0));

		game.command("/jjkuAwakening info J17Gauge");
		List<String> told = game.chat();
		assertTrue(told.contains("Gauge: 75%") && told.contains("Mode: 2"), told.toString());
	}

	@Test
	void resetClearsTheStateButNotTheUnlock() {
		StandInGame game = game();
		ServerPlayer p = target("J17Reset");
		// ready fills the charge to 100. No unlock command runs in this test, so the unlockCache
		// asserted true after the reset is set by these commands.
		game.command("/jjkuAwakening ready J17Reset");
		game.command("/jjkuAwakening mode 2 J17Reset");
		assertEquals(100.0, vars(p).awakening.charge);
		game.command("/jjkuAwakening reset J17Reset");
		assertTrue(vars(p).awakening.unlockCache);
		assertEquals(0.0, vars(p).awakening.charge);
		assertEquals(0, vars(p).awakening.selectedIndex);
	}

	@Test
	void forceAwakenGrantsTheAwakeningAdvancementsAndFillsTheGauge() {
		StandInGame game = game();
		ServerPlayer p = target("J17Force");
		advancement(ROOT);
		advancement(GOJO);
		advancement(SUKUNA);
		// A far-off cooldown, which the force awaken must reset to 0.
		vars(p).awakening.cooldownUntilGameTime = 999999L;
		game.clearChat();
		assertEquals(1, game.command("/jjkurForceAwaken J17Force"));
		assertTrue(has(p, ROOT) && has(p, GOJO) && has(p, SUKUNA));
		assertEquals(100.0, vars(p).awakening.charge);
		assertEquals(0L, vars(p).awakening.cooldownUntilGameTime);
		assertEquals(List.of("Force awakened J17Force"), game.chat());
	}

	@Test
	void forceBlackFlashGivesTheBuffsAndCountsTowardsTheDailyBlackFlashes() {
		StandInGame game = game();
		ServerPlayer p = target("J17Flash");
		// Starting mastery is 15, which two forced flashes leave unchanged.
		vars(p).blackflashmastery = 15;
		game.clearChat();
		game.command("/jjkurForceBlackFlash J17Flash");
		game.command("/jjkurForceBlackFlash J17Flash");
		assertEquals(15.0, vars(p).blackflashmastery);
		assertEquals(100.0, vars(p).BlackFlashBonusChance);
		assertEquals(1.0, vars(p).Kokusen);
		// Two uses give a daily count of 2. Each use sets the bonus chance to 100 and Kokusen to
		// 1.
		assertEquals(2.0, vars(p).DailyBlackFlashCount);
		assertNotNull(p.m_21124_(JujutsucraftaddonModMobEffects.KOKUSEN_EFFECT.get()));
		MobEffectInstance strength = p.m_21124_(MobEffects.f_19600_);
		// Strength at amplifier 3 for 200 ticks, alongside the KOKUSEN effect.
		assertEquals(3, strength.m_19564_());
		assertEquals(200, strength.m_19557_());
		assertEquals(List.of("Black Flash applied to J17Flash", "Black Flash applied to J17Flash"), game.chat());

		ServerPlayer q = target("J17Flash4");
		vars(q).blackflashmastery = 4;
		game.command("/jjkurForceBlackFlash J17Flash4");
		// A mastery of 4 is raised to 10 by one use, while 15 stayed 15 above.
		assertEquals(10.0, vars(q).blackflashmastery);
	}
}
