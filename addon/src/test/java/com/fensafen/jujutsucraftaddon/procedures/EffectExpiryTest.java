package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each effect's expiry undoes what its start or its ticks did (the *EffectStartedapplied / *EffectExpires procedures). */
class EffectExpiryTest {
	private final StandInGame game = ProcedureSteps.game();
	private final ServerPlayer player = game.player();

	/** An operator gives the host the effect for one second (20 ticks). */
	private void giveHost(String effect) {
		assertEquals(1, game.command("/effect give Dev jujutsucraftaddon:" + effect + " 1"));
	}

	private LivingEntity mob(int x) {
		return JujutsucraftaddonModEntities.ADJUCHA.get().m_262496_(game.overworld(), new BlockPos(x, 64, 60), MobSpawnType.COMMAND);
	}

	@Test
	void oneHundredAndTwentyGivesStrengthAndHasteThreeUntilItExpires() {
		giveHost("one_hundred_and_twenty");
		assertEquals(2, player.m_21124_(MobEffects.f_19600_).m_19564_());
		assertEquals(2, player.m_21124_(MobEffects.f_19598_).m_19564_());

		game.tick(21);

		assertNull(player.m_21124_(MobEffects.f_19600_));
		assertNull(player.m_21124_(MobEffects.f_19598_));
	}

	@Test
	void heianFormKeepsRegenerationAndHasteWhileItLastsAndTakesThemAtItsEnd() {
		giveHost("heian_form");
		MobEffectInstance regeneration = player.m_21124_(MobEffects.f_19605_);
		assertNotNull(regeneration);
		assertTrue(regeneration.m_267577_());
		assertEquals(1, regeneration.m_19564_());
		assertEquals(6, player.m_21124_(MobEffects.f_19598_).m_19564_());

		game.tick(21);

		assertNull(player.m_21124_(MobEffects.f_19605_));
		assertNull(player.m_21124_(MobEffects.f_19598_));
	}

	@Test
	void anOutlinedPlayerGlowsUntilTheOutlineExpires() {
		giveHost("outline_1");
		game.tick(5);
		assertTrue(player.m_21023_(MobEffects.f_19619_));

		game.tick(16);

		assertFalse(player.m_21023_(MobEffects.f_19619_));
	}

	@Test
	void trainingAnnouncesItsStartAndItsEnd() {
		giveHost("training");
		assertTrue(game.actionBar().contains("Training started"), game.actionBar().toString());
		assertFalse(game.actionBar().contains("Training over"));

		game.tick(21);

		assertTrue(game.actionBar().contains("Training over"), game.actionBar().toString());
	}

	@Test
	void tojisSlashAnimationRunsWhileTheEffectLastsAndStopsAtItsEnd() {
		ProcedureSteps.vars(player).AnimationSlash = 1;
		giveHost("toji_effect");
		game.tick(10);
		assertTrue(ProcedureSteps.vars(player).AnimationSlash > 1);

		game.tick(11);

		assertEquals(0, ProcedureSteps.vars(player).AnimationSlash);
	}

	@Test
	void theSokaSceneEndsByAwakeningTheSixEyes() {
		JujutsucraftModVariables.PlayerVariables jjc = ProcedureSteps.jjc(player);
		boolean sixEyes = jjc.FlagSixEyes;
		try {
			jjc.FlagSixEyes = false;
			giveHost("soka_mona");
			assertTrue(ExtensionAnimPlayPacket.isClipLocked(player, "soka"));

			game.tick(21);

			assertFalse(ExtensionAnimPlayPacket.isClipLocked(player, "soka"));
			assertTrue(jjc.FlagSixEyes);
		} finally {
			jjc.FlagSixEyes = sixEyes;
		}
	}

	@Test
	void aMobLosesItsOwnerWhenRemoveOwnerEnds() {
		LivingEntity mob = mob(60);
		mob.getPersistentData().m_128359_("OWNER_UUID", player.m_20149_());
		mob.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.REMOVE_OWNER.get(), 20, 0));
		game.tick(10);
		assertEquals(player.m_20149_(), mob.getPersistentData().m_128461_("OWNER_UUID"));

		game.tick(11);

		assertEquals("", mob.getPersistentData().m_128461_("OWNER_UUID"));
		mob.m_146870_();
	}

	@Test
	void aBlackHoleIsRemovedWhenItsEffectEndsButAPlayerHoldingItStays() {
		LivingEntity hole = mob(90);
		hole.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.BLACK_HOLE.get(), 20, 0));
		giveHost("black_hole");

		game.tick(21);

		assertTrue(hole.m_213877_());
		assertFalse(player.m_213877_());
	}
}
