/*
 * Checks the admin self-power commands on the host and on one second player. JUnit makes a new
 * instance per test, so each test gets its own game and host fields. noteTheHost captures the
 * technique, cursed power, CE and CE cap before each test, and restoreTheHost writes them back
 * after. The tests cover: /adminset switching technique 888 and 99999 power on and off;
 * /jjkurGodMode toggling its persistent flag; /jjkurEffect resolving bare effect names; /admingojo
 * refusing the host.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Admin self-powers: /adminset, /jjkurGodMode, /jjkurEffect, /admingojo. */
class AdminPowerCommandTest {
	private final StandInGame game = StandInGame.start();
	private final ServerPlayer host = game.player();
	/**
	 * Captured in noteTheHost. Assigning to these objects' fields is how the tests both read and
	 * reset the host's values.
	 */
	private JujutsucraftModVariables.PlayerVariables base;
	private JujutsucraftaddonModVariables.PlayerVariables addon;
	private double oldCt, oldPower, oldCe, oldCeCap;

	/** The host's technique and cursed energy are as before each test afterwards. */
	@BeforeEach
	void noteTheHost() {
		base = host.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		addon = host.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		// The getCapability lookups rely on orElse(null) giving real objects for a joined player;
		// any access to a null here would throw.
		oldCt = base.PlayerCurseTechnique;
		oldPower = base.PlayerCursePower;
		oldCe = addon.CE;
		oldCeCap = addon.CECap;
	}

	@AfterEach
	void restoreTheHost() {
		base.PlayerCurseTechnique = oldCt;
		base.PlayerCursePower = oldPower;
		addon.CE = oldCe;
		addon.CECap = oldCeCap;
	}

	@Test
	void anAdminTurnsTheAdminMovesetOnAndOff() {
		game.clearChat();
		game.command("/adminset on");
		assertTrue(game.chat().contains("✦ Admin Moveset — Activated | CT set to Admin Set"), game.chat().toString());
		// Activation swaps in technique 888 and power 99999. Off must restore the technique saved
		// before it.
		assertEquals(888.0D, base.PlayerCurseTechnique);
		assertEquals(99999.0D, base.PlayerCursePower);
		assertTrue(host.m_21023_(MobEffects.f_19606_));
		game.command("/adminset off");
		assertTrue(game.chat().contains("✦ Admin Moveset — Deactivated | CT restored"), game.chat().toString());
		assertEquals(oldCt, base.PlayerCurseTechnique);
		assertFalse(host.m_21023_(MobEffects.f_19606_));
	}

	@Test
	void aSecondActivationIsRefusedAndKeepsTheTechniqueToRestore() {
		game.command("/adminset on");
		try {
			game.clearChat();
			// The second on returns 0 and must not overwrite the saved technique. If it did, off
			// would restore 888 instead of oldCt.
			assertEquals(0, game.command("/adminset on"));
			assertTrue(game.chat().contains("Admin Moveset is already active."), game.chat().toString());
		} finally {
			game.command("/adminset off");
		}
		assertEquals(oldCt, base.PlayerCurseTechnique);
	}

	@Test
	void anAdminWhoDiesWithTheMovesetOnStillGetsHisTechniqueBack() {
		ServerPlayer admin = game.joinSecondPlayer("AdminSetDies");
		// Op level 2 allows this second player to run /adminset himself.
		game.server().m_6846_().op(admin.m_36316_(), 2);
		JujutsucraftModVariables.PlayerVariables vars = admin.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		vars.PlayerCurseTechnique = 0.0D;
		game.commandAs(admin, "/adminset on");
		// respawn gives a new player object. Turning the moveset off on it must still restore
		// technique 0 saved before the death.
		admin = game.respawn(admin);
		game.commandAs(admin, "/adminset off");
		// Fetched again because the respawned player carries its own capability instance.
		vars = admin.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		assertEquals(0.0D, vars.PlayerCurseTechnique);
	}

	@Test
	void godModeGivesEndlessCursedEnergyUntilItIsToggledOff() {
		game.clearChat();
		// Dev is the host's name. A second run of the same command turns God Mode off.
		game.command("/jjkurGodMode Dev");
		assertTrue(game.chat().contains("God Mode: ON"), game.chat().toString());
		assertTrue(host.getPersistentData().m_128471_("jjkur_godmode"));
		assertEquals(99999.0D, base.PlayerCursePower);
		assertEquals(99999.0D, addon.CE);
		assertTrue(host.m_21023_(MobEffects.f_19605_));
		game.command("/jjkurGodMode Dev");
		assertTrue(game.chat().contains("God Mode: OFF"), game.chat().toString());
		assertFalse(host.getPersistentData().m_128471_("jjkur_godmode"));
		assertFalse(host.m_21023_(MobEffects.f_19605_));
	}

	@Test
	void anAdminGivesAPlayerAnEffectByItsBareNameAndTakesItAway() {
		try {
			game.clearChat();
			// A bare name that the jujutsucraft mod registers resolves to its jujutsucraft id.
			// Amplifier 1 and 200 ticks are echoed back in chat.
			game.command("/jjkurEffect cooldown_time 200 1 Dev");
			assertTrue(game.chat().contains("Effect applied: jujutsucraft:cooldown_time (Dur: 200, Amp: 1)"), game.chat().toString());
			assertEquals(1, host.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()).m_19564_());
			game.command("/jjkurEffect remove cooldown_time Dev");
			assertTrue(game.chat().contains("Effect removed: jujutsucraft:cooldown_time"), game.chat().toString());
			assertFalse(host.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()));
		} finally {
			host.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
		}
	}

	@Test
	void aBareNameNoModHasIsTheVanillaEffect() {
		try {
			game.clearChat();
			// speed is not one of the mod's effects, so the bare name falls back to
			// minecraft:speed.
			game.command("/jjkurEffect speed 200 1 Dev");
			assertTrue(game.chat().contains("Effect applied: minecraft:speed (Dur: 200, Amp: 1)"), game.chat().toString());
			assertEquals(1, host.m_21124_(MobEffects.f_19596_).m_19564_());
		} finally {
			host.m_21195_(MobEffects.f_19596_);
		}
	}

	@Test
	void adminGojoIsRefusedToAnOperatorOutsideItsAllowlist() {
		game.clearChat();
		// A return of 0 plus the denial message, with the technique unchanged, shows the command
		// did nothing.
		assertEquals(0, game.command("/admingojo"));
		assertTrue(game.chat().contains("Access denied. You are not authorized to use Admin Gojo."), game.chat().toString());
		assertEquals(oldCt, base.PlayerCurseTechnique);
	}
}
