/*
 * An unbreakable block that keeps a 10-tick timer going from the moment it is placed, so
 * CurtainBlockOnTickUpdateProcedure runs at its position every half second for as long as it
 * stands. Each placed block also gets a CurtainBlockBlockEntity.
 */
package com.fensafen.jujutsucraftaddon.block;

import com.fensafen.jujutsucraftaddon.block.entity.CurtainBlockBlockEntity;
import com.fensafen.jujutsucraftaddon.procedures.CurtainBlockOnTickUpdateProcedure;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The veil's curtain: an unbreakable block that, on every scheduled tick, clears unowned monsters
 * around it (CurtainBlockOnTickUpdateProcedure) unless its block entity has "pass" set.
 */
public class CurtainBlockBlock extends Block implements EntityBlock {
	public CurtainBlockBlock() {
		super(BlockBehaviour.Properties.m_284310_().m_60913_(-1.0F, 3600000.0F).m_60955_());
	}

	@Override
	public void m_6807_(BlockState blockstate, Level world, BlockPos pos, BlockState oldState, boolean moving) {
		super.m_6807_(blockstate, world, pos, oldState, moving);
		// This first scheduled tick starts the loop. Without it the update procedure would never
		// run.
		world.m_186460_(pos, this, 10);
	}

	@Override
	public void m_213897_(BlockState blockstate, ServerLevel world, BlockPos pos, RandomSource random) {
		super.m_213897_(blockstate, world, pos, random);
		int x = pos.m_123341_();
		int y = pos.m_123342_();
		int z = pos.m_123343_();
		// The procedure gets plain integer coordinates of this block.
		CurtainBlockOnTickUpdateProcedure.execute(world, x, y, z);
		// Re-arming after each run keeps the procedure repeating every 10 ticks. If this line were
		// dropped it would run only once.
		world.m_186460_(pos, this, 10);
	}

	@Override
	public BlockEntity m_142194_(BlockPos pos, BlockState state) {
		return new CurtainBlockBlockEntity(pos, state);
	}
}
