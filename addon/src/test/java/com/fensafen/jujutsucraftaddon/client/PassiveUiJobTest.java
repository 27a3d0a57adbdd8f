/*
 * Checks screens that open without a menu click on the shared game. A SIX_EYES_DEAD effect applied
 * on the server opens SixEyesDeadScreen within one tick, and removing the effect closes it on the
 * next tick. Setting the base mod's SelectTechniqueScreen leaves InkSelectTechniqueScreen open in
 * its place. An UnlimitedVoidCutsceneMessage sent to the player starts CutscenePlayback, and a
 * single key press stops it.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.cutscene.CutscenePlayback;
import com.fensafen.jujutsucraftaddon.client.gui.SixEyesDeadScreen;
import com.fensafen.jujutsucraftaddon.client.screens.select.InkSelectTechniqueScreen;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.UnlimitedVoidCutsceneMessage;

import io.netty.buffer.Unpooled;

import net.mcreator.jujutsucraft.client.gui.SelectTechniqueScreen;
import net.mcreator.jujutsucraft.world.inventory.SelectTechniqueMenu;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What comes by itself: the Six Eyes death screen while its effect lasts, the ink select screen in place of the base mod's, a cutscene that any key skips. */
class PassiveUiJobTest {
	@AfterEach
	void closeTheScreen() {
		JobSteps.closeScreen();
	}

	@Test
	void theSixEyesDeathScreenLastsAsLongAsItsEffect() {
		StandInGame game = JobSteps.game();
		// the effect as the server puts it on the player (the client is told)
		game.player().m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.SIX_EYES_DEAD.get(), 100, 0));
		try {
			// One tick lets the effect reach the client and the screen open.
			game.tick(1);
			assertInstanceOf(SixEyesDeadScreen.class, game.screen());
			assertTrue(JobSteps.texts(game).stream().anyMatch(t -> t.contains("Reverse Cursed Technique: ")), JobSteps.texts(game).toString());
		} finally {
			game.player().m_21195_(JujutsucraftaddonModMobEffects.SIX_EYES_DEAD.get());
		}
		// Runs outside finally, so the closing is checked only after the opening assertions
		// passed.
		game.tick(1);
		assertNull(game.screen());
	}

	@Test
	void theBaseModsSelectScreenOpensAsTheInkOne() {
		StandInGame game = JobSteps.game();
		LocalPlayer me = game.localPlayer();
		SelectTechniqueMenu menu = new SelectTechniqueMenu(0, me.m_150109_(), new FriendlyByteBuf(Unpooled.buffer()).m_130064_(BlockPos.f_121853_));
		// The base screen goes through the same call MenuClicks.closeScreen makes with null, and
		// the ink screen must be what ends up open.
		game.minecraft().m_91152_(new SelectTechniqueScreen(menu, me.m_150109_(), Component.m_237113_("Select")));
		assertInstanceOf(InkSelectTechniqueScreen.class, game.screen());
	}

	@Test
	void anyKeySkipsACutscene() {
		StandInGame game = JobSteps.game();
		// Sent over the mod's channel to the host player, and checked right after with no tick, so
		// delivery has to start the cutscene at once.
		JujutsucraftaddonMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(game::player), new UnlimitedVoidCutsceneMessage(60));
		assertTrue(CutscenePlayback.get().isRunning(), "the cutscene did not start");
		game.pressKey(65); // A
		// Any key, here A, must end playback with no tick in between.
		assertFalse(CutscenePlayback.get().isRunning(), "the key did not skip it");
	}
}
