/*
 * Covers the Tsukumo/Yuki extension on a second player with technique 9. /jjkurExtension turns it
 * on and sets InfusedDomain. The same command in the finally block turns it back off. With attack
 * damage set to 5, one hit must take 6 health and give Star Rage at amplifier 5. A player with 0
 * cursed power who runs the three Tsukumo procedures directly must gain none of the four checked
 * effects.
 */
package com.fensafen.jujutsucraftaddon.combat;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoGravitationalCollapseProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoPullingGarudaProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoStarRageOverloadProcedure;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Tsukumo/Yuki extension: with the extension on, Yuki's hits gain mass (+20%) and she gains Star Rage; a refused cast gives nothing. */
class YukiKitTest {
	@Test
	void yukisExtensionAddsMassToHerHits() {
		StandInGame game = StandInGame.start();
		ServerPlayer player = game.joinSecondPlayer("T38Yuki");
		KitTestSupport.jjc(player).PlayerCurseTechnique = 9;
		// The command toggles, so running it once here and once in finally leaves the extension
		// off.
		game.command("/jjkurExtension T38Yuki");
		LivingEntity target = KitTestSupport.spawn(game, JujutsucraftaddonModEntities.ADJUCHA.get(), 3, 5);
		// Base attack damage 5.0. Adding 20% mass gives 5 × 1.2 = 6, the health loss asserted
		// below.
		player.m_21051_(Attributes.f_22281_).m_22100_(5.0D);
		try {
			assertTrue(KitTestSupport.addon(player).InfusedDomain);
			float health = target.m_21223_();
			game.attack(player, target);
			assertEquals(health - 6.0F, target.m_21223_(), 0.001F);
			assertEquals(5, player.m_21124_(JujutsucraftModMobEffects.STAR_RAGE.get()).m_19564_());
		} finally {
			game.command("/jjkurExtension T38Yuki");
			KitTestSupport.jjc(player).PlayerCurseTechnique = 0;
			player.m_21051_(Attributes.f_22281_).m_22100_(2.0D);
			player.m_21195_(JujutsucraftModMobEffects.STAR_RAGE.get());
			target.m_146870_();
		}
	}

	@Test
	void aCastRefusedForWantOfCursedEnergyGivesNoBuffs() {
		StandInGame game = StandInGame.start();
		ServerPlayer player = game.joinSecondPlayer("T38YukiBroke");
		// With no cursed power, each of the three casts below is refused.
		KitTestSupport.jjc(player).PlayerCursePower = 0;
		TsukumoStarRageOverloadProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
		TsukumoPullingGarudaProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
		TsukumoGravitationalCollapseProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
		assertFalse(player.m_21023_(JujutsucraftModMobEffects.STAR_RAGE.get()));
		assertFalse(player.m_21023_(MobEffects.f_19606_));
		assertFalse(player.m_21023_(MobEffects.f_19617_));
		assertFalse(player.m_21023_(MobEffects.f_19600_));
	}
}
