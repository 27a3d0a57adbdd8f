/*
 * Checks what the HUD overlays draw in one frame for each tick. The frame covers the health number
 * that replaces the hearts, the rebirth, level and fame panel, and the manifestation countdown. It
 * also covers the Six Eyes panel showing a stared-at player's cursed energy and Sukuna's
 * future-sight warning. Each test sets server or client state, ticks so the state reaches the
 * client and a frame is drawn, then reads the recorded HUD texts. `finally` blocks restore health,
 * variables, effects, positions and extra players, because the game is shared.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.FameLevelSystem;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Skeleton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The HUD overlays draw the player's state in each frame (one a tick). */
class HudOverlaysTest {
	@AfterEach
	void closeTheScreen() {
		JobSteps.closeScreen();
	}

	/**
	 * HUD entries are "position text". Everything after the first space must equal the text
	 * exactly, so "7" will not match "17".
	 */
	private static boolean drawn(StandInGame game, String text) {
		return game.hud().stream().anyMatch(t -> t.substring(t.indexOf(' ') + 1).equals(text));
	}

	@Test
	void theHealthBarTakesThePlaceOfTheHearts() {
		StandInGame game = JobSteps.game();
		LocalPlayer me = game.localPlayer();
		ServerPlayer player = game.player();
		// Saved so the `finally` block can put the host's health back.
		float health = player.m_21223_();
		// the server's health reaches the client
		player.m_21153_(7.0F);
		try {
			game.tick(1);
			assertTrue(drawn(game, "7"), game.hud().toString());
			// The max is rounded up. A client maximum of 20.0 gives "/20".
			assertTrue(drawn(game, "/" + (int) Math.ceil(me.m_21233_())), game.hud().toString());
		} finally {
			player.m_21153_(health);
			game.tick(1);
		}
	}

	@Test
	void theLevelPanelShowsRebirthStarsLevelAndFame() {
		StandInGame game = JobSteps.game();
		ServerPlayer player = game.player();
		JujutsucraftModVariables.PlayerVariables jjc = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		JujutsucraftaddonModVariables.PlayerVariables vars = JobSteps.vars(player);
		int famePerLevel = FameLevelSystem.getFamePerLevel();
		jjc.PlayerLevel = 3;
		// If `famePerLevel` were 100, this gives level 3 and fame 310. The panel should then read
		// "Fame 310/400", since the target is the next level's threshold of 4 × 100.
		// `rebirthLevel` 2 draws two stars.
		jjc.PlayerFame = 3 * famePerLevel + 10;
		jjc.syncPlayerVariables(player);
		vars.rebirthLevel = 2;
		vars.syncPlayerVariables(player);
		try {
			game.tick(1);
			assertTrue(drawn(game, "★★ Lv. 3"), game.hud().toString());
			assertTrue(drawn(game, "Fame " + (3 * famePerLevel + 10) + "/" + 4 * famePerLevel), game.hud().toString());
		} finally {
			// Resets to zero, not to the earlier values.
			jjc.PlayerLevel = 0;
			jjc.PlayerFame = 0;
			jjc.syncPlayerVariables(player);
			vars.rebirthLevel = 0;
			vars.syncPlayerVariables(player);
		}
	}

	@Test
	void theManifestationTimerShowsTheSecondsLeft() {
		StandInGame game = JobSteps.game();
		ServerPlayer player = game.player();
		LocalPlayer me = game.localPlayer();
		JujutsucraftaddonModVariables.PlayerVariables vars = JobSteps.vars(player);
		double timeLeft = vars.TimeLeft;
		vars.TimeLeft = 90;
		vars.syncPlayerVariables(player);
		// the effect as the server shows it to the client
		me.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.MANIFESTATION.get(), 200, 0));
		try {
			game.tick(1);
			// With TimeLeft 90, both 4 and 5 are accepted, so the test does not fix how the value
			// is rounded into seconds.
			assertTrue(game.hud().stream().anyMatch(t -> t.matches("\\S+ Time Left: [45]s")), game.hud().toString());
		} finally {
			me.m_21195_(JujutsucraftaddonModMobEffects.MANIFESTATION.get());
			vars.TimeLeft = timeLeft;
			vars.syncPlayerVariables(player);
		}
		game.tick(1);
		// Once the effect is gone, no timer line is drawn.
		assertFalse(game.hud().stream().anyMatch(t -> t.contains("Time Left: ")), game.hud().toString());
	}

	@Test
	void staringAtAPlayerWithSixEyesShowsHisCursedEnergy() {
		StandInGame game = JobSteps.game();
		ServerPlayer host = game.player();
		LocalPlayer me = game.localPlayer();
		// the host stands away from the players other tests left at the spawn, looking ahead (+z)
		host.m_6034_(-3000.5D, 64.0D, 0.5D);
		// The server and client copies are placed the same. Yaw 0 and pitch 0 face +z, toward the
		// spot five blocks ahead.
		me.m_6034_(-3000.5D, 64.0D, 0.5D);
		me.m_146922_(0.0F);
		me.m_146926_(0.0F);
		ServerPlayer seen = game.joinSecondPlayer("T35Seen");
		// Drawn as "1,234", with the thousands grouped.
		seen.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null).PlayerCursePower = 1234;
		// five blocks ahead of the host: the server starts tracking him for the host's client
		seen.m_6034_(-3000.5D, 64.0D, 5.5D);
		// "Dev" is the host's name, so the command gives the host Six Eyes for 20 seconds.
		game.command("/effect give Dev jujutsucraft:six_eyes 20");
		game.sneak(host, true);
		try {
			// After 20 ticks of sneaking and staring, nothing shows yet. After 65 in total, the
			// name and energy appear.
			game.tick(20);
			assertFalse(drawn(game, "T35Seen"), "the panel shows only after a long stare");
			game.tick(45);
			assertTrue(drawn(game, "T35Seen"), game.hud().toString());
			assertTrue(drawn(game, "1,234"), game.hud().toString());
		} finally {
			game.sneak(host, false);
			host.m_21195_(JujutsucraftModMobEffects.SIX_EYES.get());
			host.m_6034_(0.5D, 64.0D, 0.5D);
			me.m_6034_(0.5D, 64.0D, 0.5D);
			// The second player must leave so later tests see only the host.
			StandInGame.disconnect(seen, Component.m_237113_("test over"));
			game.tick(1);
		}
	}

	@Test
	void sukunasFutureSightWarnsOfACasterAimingAtThePlayer() {
		StandInGame game = JobSteps.game();
		LocalPlayer me = game.localPlayer();
		// The warning is drawn as this translation key, not as translated text, so the check
		// compares the raw key.
		String warning = "gui.jujutsucraftaddon.future_sight_sukuna.label_someone_is_aiming_a_cursed_techn";
		me.m_146922_(0.0F);
		me.m_146926_(0.0F);
		me.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), 200, 0));
		// a caster five blocks away with its technique out, facing the player
		Skeleton caster = EntityType.f_20524_.m_20615_(me.m_9236_());
		caster.m_6034_(me.m_20185_(), me.m_20186_(), me.m_20189_() + 5.0D);
		caster.m_146922_(180.0F);
		caster.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), 200, 0));
		// Added only to the client world, which is where the overlay looks for casters.
		me.m_9236_().standInAdd(caster);
		try {
			game.tick(1);
			assertTrue(drawn(game, warning), game.hud().toString());
			// Yaw 90 points it sideways, away from the player, so the next frame must not warn.
			caster.m_146922_(90.0F);
			game.tick(1);
			assertFalse(drawn(game, warning), "a caster looking away is no warning: " + game.hud());
		} finally {
			// Removes the caster and the effect even if an assert failed, so later HUD tests see
			// no warning.
			me.m_9236_().standInRemove(caster);
			me.m_21195_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
		}
	}
}
