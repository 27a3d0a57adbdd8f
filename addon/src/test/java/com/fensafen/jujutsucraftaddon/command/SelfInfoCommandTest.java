/*
 * Runs the self-service commands as the player and reads the replies from that player's chat.
 * /jjkustats answers with one multi-line message and /jjkustatsbase with three lines. /jjkuFix
 * lowers CEPlus and CEPlusApplied to the step count CEFixProcedure.ceCap allows and refunds SP for
 * the excess.
 */
package com.fensafen.jujutsucraftaddon.command;

import java.util.List;

import com.fensafen.jujutsucraftaddon.procedures.CEFixProcedure;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.base;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.game;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.target;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.vars;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A player looks up their own stats and repairs their values. */
class SelfInfoCommandTest {

	@Test
	void jjkustatsShowsThePlayerTheirOwnStatus() {
		StandInGame game = game();
		ServerPlayer p = target("J21Stats");
		vars(p).CursedLevel = 1234;
		vars(p).Trait = "Gifted";
		vars(p).BFChance = 25;
		game.clearChat();
		assertEquals(1, game.commandAs(p, "/jjkustats"));
		assertEquals(1, game.chatOf(p).size());
		String stats = game.chatOf(p).get(0);
		assertTrue(stats.startsWith("J21Stats's Status\n"), stats);
		// (?s) lets . span newlines; each stat is a label, padded with spaces, then its value on
		// its own line, so 1234 shows as 1234.0.
		assertTrue(stats.matches("(?s).*\nCursed Level +1234\\.0\n.*"), stats);
		// The stored BFChance of 25 is shown as 2.5%, a tenth of the stored value.
		assertTrue(stats.matches("(?s).*\nBlack Flash Chance +2\\.5%\n.*"), stats);
		assertTrue(stats.matches("(?s).*\nTrait +Gifted\n.*"), stats);
	}

	@Test
	void jjkustatsbaseShowsPowerMasteryAndFame() {
		StandInGame game = game();
		ServerPlayer p = target("J21Base");
		// The effect's amplifier of 4 is what the command reports as Power.
		p.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 200, 4));
		base(p).PlayerTechniqueUsedNumber = 12;
		base(p).PlayerFame = 3500;
		game.clearChat();
		game.commandAs(p, "/jjkustatsbase");
		assertEquals(List.of("Your Power is: 4", "Your Cursed Technique Mastery is: 12.0", "Your Fame is: 3500.0"), game.chatOf(p));
	}

	@Test
	void jjkuFixRefundsCursedEnergyBoughtAboveTheCap() {
		StandInGame game = game();
		ServerPlayer p = target("J21Fix");
		// The allowed count is taken as floor(cap / 20); both fields are then set two steps above
		// it.
		double steps = Math.floor(CEFixProcedure.ceCap(p) / 20.0);
		vars(p).CEPlus = steps + 2;
		vars(p).CEPlusApplied = steps + 2;
		vars(p).sp = 10;
		game.clearChat();
		game.commandAs(p, "/jjkuFix");
		assertEquals(steps, vars(p).CEPlus);
		assertEquals(steps, vars(p).CEPlusApplied);
		// Two excess steps refund 200 SP, which is 100 per step, so sp goes from 10 to 210.
		assertEquals(210.0, vars(p).sp);
		assertEquals(List.of("The Cursed Energy cap was lowered. You got 200 SP back.", "Your CE and health values were repaired."), game.chatOf(p));
	}
}
