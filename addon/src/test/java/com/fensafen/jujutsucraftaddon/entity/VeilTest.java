package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModBlocks;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The veil (VeilEntity, VeilEntityDiesProcedure): nothing in the addon raises one, so it is summoned as /summon would and
 * its blocks are set as a veil technique leaves them (the replaced block's id under "oldblock"); when it dies, the
 * blocks inside its size come back and those outside stay veil, while a blue ice block that holds no "oldblock" stays.
 * A curtain block placed by a player clears the unowned monsters around it.
 */
class VeilTest {
	private static void veilBlock(StandInGame game, BlockPos pos, net.minecraft.world.level.block.Block block, String oldBlock) {
		game.overworld().m_46597_(pos, block.m_49966_());
		game.overworld().m_7702_(pos).getPersistentData().m_128359_("oldblock", oldBlock);
	}

	@Test
	void aVeilThatDiesPutsBackTheBlocksItReplacedWithinItsSize() {
		StandInGame game = StandInGame.start();
		VeilEntity veil = JujutsucraftaddonModEntities.VEIL.get().m_262496_(game.overworld(), new BlockPos(1200, 64, 1200), MobSpawnType.COMMAND);
		veil.getPersistentData().m_128347_("TemporaryVeilsSize", 3.0D);
		BlockPos wall = new BlockPos(1202, 64, 1200);
		BlockPos curtain = new BlockPos(1200, 62, 1200);
		BlockPos outside = new BlockPos(1204, 64, 1200);
		veilBlock(game, wall, JujutsucraftaddonModBlocks.VEIL_BLOCK.get(), "minecraft:air");
		veilBlock(game, curtain, JujutsucraftaddonModBlocks.CURTAIN_BLOCK.get(), "minecraft:stone");
		veilBlock(game, outside, JujutsucraftaddonModBlocks.VEIL_BLOCK.get(), "minecraft:air");
		BlockPos ice = new BlockPos(1200, 65, 1201);
		game.overworld().m_46597_(ice, Blocks.f_50568_.m_49966_());
		try {
			veil.m_21153_(1.0F);
			game.attack(veil);
			assertTrue(veil.m_213877_());
			assertTrue(game.overworld().m_8055_(wall).m_60795_());
			assertSame(Blocks.f_50069_, game.overworld().m_8055_(curtain).m_60734_());
			assertSame(JujutsucraftaddonModBlocks.VEIL_BLOCK.get(), game.overworld().m_8055_(outside).m_60734_());
			assertSame(Blocks.f_50568_, game.overworld().m_8055_(ice).m_60734_());
		} finally {
			for (BlockPos pos : new BlockPos[] { wall, curtain, outside, ice })
				game.overworld().m_46597_(pos, (pos.m_123342_() < 64 ? Blocks.f_50069_ : Blocks.f_50016_).m_49966_());
		}
	}

	@Test
	void aPlacedCurtainBlockClearsTheUnownedMonstersAroundIt() {
		StandInGame game = StandInGame.start();
		BlockPos pos = new BlockPos(1300, 64, 1300);
		LivingEntity stray = JujutsucraftaddonModEntities.ADJUCHA.get().m_262496_(game.overworld(), new BlockPos(1310, 64, 1300), MobSpawnType.COMMAND);
		LivingEntity owned = JujutsucraftaddonModEntities.ADJUCHA.get().m_262496_(game.overworld(), new BlockPos(1290, 64, 1300), MobSpawnType.COMMAND);
		owned.getPersistentData().m_128359_("OWNER_UUID", game.player().m_20149_());
		try {
			assertTrue(game.placeBlock(game.player(), pos, JujutsucraftaddonModBlocks.CURTAIN_BLOCK.get().m_49966_()));
			game.tick(9);
			assertFalse(stray.m_213877_());
			game.tick(1);
			assertTrue(stray.m_213877_());
			assertFalse(owned.m_213877_());
		} finally {
			game.overworld().m_46597_(pos, Blocks.f_50016_.m_49966_());
			stray.m_146870_();
			owned.m_146870_();
		}
	}
}
