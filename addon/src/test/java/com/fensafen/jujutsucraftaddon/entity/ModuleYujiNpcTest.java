package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.entity.dungeon.ModuleYujiNpcEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Module Yuji NPC (summoned as /summon would; nothing in the addon spawns it): attacked by a player 12 blocks away, it
 * fights back with a ranged move of its own technique kit (High Output), whose slash flies out and cuts the player.
 */
class ModuleYujiNpcTest {
	private static boolean kitEntity(Entity e) {
		return e instanceof ModuleYujiVisualEntity || e instanceof ModuleYujiHighOutputSlashEntity || e instanceof ModuleYujiDebrisEntity
				|| e instanceof ModuleYujiBloodNeedleEntity || e instanceof ModuleYujiSwarmEntity || e instanceof ModuleYujiBloodShieldEntity;
	}

	@Test
	void aModuleYujiAttackedByAPlayerAtRangePicksARangedMove() {
		StandInGame game = StandInGame.start();
		ServerPlayer player = game.joinSecondPlayer("E8ModuleYuji");
		player.m_6034_(2512.5D, 64.0D, 2500.5D);
		ModuleYujiNpcEntity yuji = JujutsucraftaddonModEntities.MODULE_YUJI.get().m_262496_(game.overworld(), new BlockPos(2500, 64, 2500), MobSpawnType.COMMAND);
		// its rolls always come out low: it prefers its own kit and takes the first kit move it may use
		yuji.f_19796_ = new RandomSource() {
		};
		try {
			game.tick(2);
			float health = player.m_21223_();
			// the player opens the fight
			game.attack(player, yuji);
			double slashFlew = 0.0D;
			for (int i = 0; i < 200 && (slashFlew <= 6.0D || player.m_21223_() >= health); i++) {
				game.tick(1);
				for (ModuleYujiHighOutputSlashEntity slash : game.overworld().m_6443_(ModuleYujiHighOutputSlashEntity.class, yuji.m_20191_().m_82400_(48.0D), e -> true))
					slashFlew = Math.max(slashFlew, slash.m_20270_(yuji));
			}
			assertTrue(slashFlew > 6.0D, "the slash flew " + slashFlew + " blocks; errors " + game.errors());
			assertTrue(player.m_21223_() < health, "health " + player.m_21223_());
		} finally {
			yuji.m_146870_();
			game.tick(1);
			game.overworld().m_6443_(Entity.class, yuji.m_20191_().m_82400_(64.0D), ModuleYujiNpcTest::kitEntity).forEach(Entity::m_146870_);
			player.m_21153_(player.m_21233_());
			game.tick(1);
		}
	}
}
