package com.fensafen.jujutsucraftaddon.block;

import com.fensafen.jujutsucraftaddon.block.entity.VeilBlockBlockEntity;
import com.fensafen.jujutsucraftaddon.procedures.VeilBlockEntityCollidesInTheBlockProcedure;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The veil's wall: unbreakable. An entity inside it is passed through
 * (VeilBlockEntityCollidesInTheBlockProcedure) when the block has "pass" set or the entity belongs
 * to a live veil. The block entity keeps the block that stood there before the veil.
 */
public class VeilBlockBlock extends Block implements EntityBlock {
	public VeilBlockBlock() {
		super(BlockBehaviour.Properties.m_284310_().m_60913_(-1.0F, 3600000.0F).m_60955_());
	}

	@Override
	public void m_7892_(BlockState blockstate, Level world, BlockPos pos, Entity entity) {
		super.m_7892_(blockstate, world, pos, entity);
		VeilBlockEntityCollidesInTheBlockProcedure.execute(world, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), entity);
	}

	@Override
	public BlockEntity m_142194_(BlockPos pos, BlockState state) {
		return new VeilBlockBlockEntity(pos, state);
	}
}
