/*
 * Spawns one Tanjerina as a natural spawn at -30, 64, -30. It checks that the mob holds the two
 * Jin-woo swords and carries the two mob effects, then removes it in finally so it doesn't stay in
 * the shared world.
 */
package com.fensafen.jujutsucraftaddon.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Natural addon mobs: Tanjerina comes into the world with Jin-woo's swords and its endless buffs. */
class NaturalMobTest {
	@Test
	void aSpawnedTanjerinaHoldsJinWoosSwordsAndItsBuffs() {
		StandInGame game = StandInGame.start();
		// NATURAL is the spawn type used, the way the mob enters the world on its own.
		LivingEntity tanjerina = JujutsucraftaddonModEntities.TANJERINA.get().m_262496_(game.overworld(), new BlockPos(-30, 64, -30), MobSpawnType.NATURAL);
		try {
			assertEquals(JujutsucraftaddonModItems.SWORD_JIN_WOO.get(), tanjerina.m_21205_().m_41720_());
			assertEquals(JujutsucraftaddonModItems.SWORD_JIN_WOO_TWO.get(), tanjerina.m_21206_().m_41720_());
			// The first effect's m_19564_ must be 3; the second is only checked through m_267577_.
			assertEquals(3, tanjerina.m_21124_(MobEffects.f_19606_).m_19564_());
			assertTrue(tanjerina.m_21124_(MobEffects.f_19596_).m_267577_());
		} finally {
			// Removal plus one tick runs even when an assertion fails.
			tanjerina.m_146870_();
			game.tick(1);
		}
	}
}
