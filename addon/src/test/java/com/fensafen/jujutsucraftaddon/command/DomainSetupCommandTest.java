/*
 * Sets a player's domain from the console through jjkurDomainType, jjkurUnlockDomain and
 * jjkurDomainProgress, and reads the result from vars(p). Type 2 is barrierless with radius 40 and
 * style 0, type 3 is barrierless with radius 12 and style 1, and type 0 clears the barrierless
 * flag. Types above 3 fail the argument bound. Unlock levels switch variants on up to the given
 * level, and the progress command sets three daily counters and refuses negatives.
 */
package com.fensafen.jujutsucraftaddon.command;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.game;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.target;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.vars;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** An operator sets up a player's domain expansion (type, unlocked variants, unlock progress). */
class DomainSetupCommandTest {

	@Test
	void jjkurDomainTypeMakesThePlayersDomainBarrierless() {
		StandInGame game = game();
		ServerPlayer p = target("J16Type");
		game.clearChat();
		// Type 2 sets DomainType, a RadiusDomain of 40, BarrierlessDomain and style 0, and both
		// the player and the console get a line naming it Barrierless.
		assertEquals(1, game.command("/jjkurDomainType 2 J16Type"));
		assertEquals(2.0, vars(p).DomainType);
		assertEquals(40.0, vars(p).RadiusDomain);
		assertTrue(vars(p).BarrierlessDomain);
		assertEquals(0.0, vars(p).domainStyle);
		assertEquals(List.of("Domain Type set to: Barrierless"), game.chatOf(p));
		assertEquals(List.of("Set domain type to Barrierless for J16Type"), game.chat());
	}

	@Test
	void theBurstTypeIsACompressedBarrierlessDomainOfStyleOne() {
		StandInGame game = game();
		ServerPlayer p = target("J16Burst");
		game.command("/jjkurDomainType 3 J16Burst");
		assertEquals(12.0, vars(p).RadiusDomain);
		assertTrue(vars(p).BarrierlessDomain);
		assertEquals(1.0, vars(p).domainStyle);
		// Going back to type 0 clears both the barrierless flag and the style 1 left by type 3.
		game.command("/jjkurDomainType 0 J16Burst");
		assertFalse(vars(p).BarrierlessDomain);
		assertEquals(0.0, vars(p).domainStyle);
	}

	@Test
	void aTypeAboveThreeIsRefused() {
		StandInGame game = game();
		ServerPlayer p = target("J16Bad");
		game.clearChat();
		// The refused call returns 0 and leaves DomainType at 0.0.
		assertEquals(0, game.command("/jjkurDomainType 4 J16Bad"));
		assertEquals(0.0, vars(p).DomainType);
		assertEquals("Integer must not be more than 3, found 4", game.chat().get(0));
	}

	@Test
	void unlockingALevelUnlocksTheVariantsUpToItOnly() {
		StandInGame game = game();
		ServerPlayer p = target("J16Unlock");
		game.clearChat();
		// Level 2 unlocks Compress and Barrierless but not Burst. Level 0 then locks both again,
		// so the command sets the flags rather than only adding to them.
		game.command("/jjkurUnlockDomain 2 J16Unlock");
		assertTrue(vars(p).DomainCompressUnlocked);
		assertTrue(vars(p).DomainBarrierlessUnlocked);
		assertFalse(vars(p).DomainBurstUnlocked);
		assertEquals(List.of("Domain variants unlocked up to level: 2"), game.chatOf(p));
		game.command("/jjkurUnlockDomain 0 J16Unlock");
		assertFalse(vars(p).DomainCompressUnlocked);
		assertFalse(vars(p).DomainBarrierlessUnlocked);
	}

	@Test
	void domainProgressSetsTheDailyCountersAndRefusesNegativeOnes() {
		StandInGame game = game();
		ServerPlayer p = target("J16Progress");
		game.clearChat();
		game.command("/jjkurDomainProgress 3 4 5 J16Progress");
		assertEquals(3.0, vars(p).DailyDomainUseCount);
		assertEquals(4.0, vars(p).DailyBlackFlashCount);
		assertEquals(5.0, vars(p).DailyBossKillCount);
		assertEquals(List.of("Domain progress set: 3 uses, 4 black flashes, 5 bosses"), game.chatOf(p));
		// A single -1 rejects the whole call, so the black-flash count keeps the 4 from the call
		// before.
		assertEquals(0, game.command("/jjkurDomainProgress 3 -1 5 J16Progress"));
		assertEquals(4.0, vars(p).DailyBlackFlashCount);
	}
}
