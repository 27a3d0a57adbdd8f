package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The Gilgamesh technique's portals (GilgameshPortalSkillSystem): a Gilgamesh boss fighting a player casts Gate of
 * Babylon through its technique caster, and the cast opens gates that fire weapons at the player.
 */
class GateOfBabylonTest {
	@Test
	void aGilgameshBossOpensGatesThatFireWeaponsAtThePlayer() {
		StandInGame game = StandInGame.start();
		ServerPlayer player = game.joinSecondPlayer("E8Gilgamesh");
		player.m_6034_(2108.5D, 64.0D, 2100.5D);
		GilgameshBossEntity boss = JujutsucraftaddonModEntities.GILGAMESH_BOSS.get().m_262496_(game.overworld(), new BlockPos(2100, 64, 2100), MobSpawnType.COMMAND);
		List<GilgameshGateEntity> gates = List.of();
		List<GilgameshWeaponProjectileEntity> weapons = List.of();
		try {
			// the boss waits out its opening delay (72 ticks) before its first technique
			for (int i = 0; i < 120 && gates.isEmpty(); i++) {
				game.tick(1);
				gates = game.overworld().m_6443_(GilgameshGateEntity.class, player.m_20191_().m_82400_(24.0D), e -> true);
			}
			// the weapons fly out of the open gates a few ticks later
			for (int i = 0; i < 60 && weapons.isEmpty(); i++) {
				game.tick(1);
				weapons = game.overworld().m_6443_(GilgameshWeaponProjectileEntity.class, player.m_20191_().m_82400_(24.0D), e -> true);
			}
			assertFalse(gates.isEmpty(), "no gate; errors " + game.errors());
			assertFalse(weapons.isEmpty(), "no weapon fired; errors " + game.errors());
		} finally {
			boss.m_146870_();
			game.tick(1);
			for (Entity e : game.overworld().m_6443_(Entity.class, player.m_20191_().m_82400_(64.0D), e -> e instanceof GilgameshGateEntity || e instanceof GilgameshWeaponProjectileEntity || e instanceof EmbeddedWeaponEntity))
				e.m_146870_();
			game.tick(1);
		}
	}
}
