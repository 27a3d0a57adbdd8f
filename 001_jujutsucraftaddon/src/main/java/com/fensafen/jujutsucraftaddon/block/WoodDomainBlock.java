package com.fensafen.jujutsucraftaddon.block;

import com.fensafen.jujutsucraftaddon.block.entity.WoodDomainBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Barrier block of the wood domain (outside, inside and floor variants share this class). It
 * cannot be broken, and its block entity keeps the "old_block" that stood there before the domain,
 * so the domain can put it back.
 */
public class WoodDomainBlock extends Block implements EntityBlock {
	public WoodDomainBlock() {
		super(BlockBehaviour.Properties.m_284310_().m_60918_(SoundType.f_56736_).m_60913_(-1.0F, 3600000.0F));
	}

	@Override
	public BlockEntity m_142194_(BlockPos pos, BlockState state) {
		return new WoodDomainBlockEntity(pos, state);
	}
}
