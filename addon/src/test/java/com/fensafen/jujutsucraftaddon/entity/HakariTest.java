package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.MobSpawnType;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

/** Hakari (a mob of the addon's roster, summoned as /summon would; nothing in the addon spawns it): its tick runs AIHakariProcedure, which picks its technique skills. */
class HakariTest {
	@Test
	void aHakariPicksATechniqueSkillAsItLives() {
		StandInGame game = StandInGame.start();
		HakariEntity hakari = JujutsucraftaddonModEntities.HAKARI.get().m_262496_(game.overworld(), new BlockPos(1700, 64, 1700), MobSpawnType.COMMAND);
		try {
			// a tick picks a skill only by chance (several percent a tick): 200 ticks without a pick are vanishingly rare
			for (int i = 0; i < 200 && hakari.getPersistentData().m_128459_("skill") == 0.0D; i++)
				game.tick(1);
			assertNotEquals(0.0D, hakari.getPersistentData().m_128459_("skill"));
		} finally {
			hakari.m_146870_();
			game.tick(1);
		}
	}
}
