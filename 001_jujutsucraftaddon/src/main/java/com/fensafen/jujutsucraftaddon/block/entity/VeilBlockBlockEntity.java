/*
 * Block entity of the veil block with no fields of its own. It hands clients its saved data
 * through the update tag and a data packet built from this entity.
 */
package com.fensafen.jujutsucraftaddon.block.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class VeilBlockBlockEntity extends BlockEntity {
	public VeilBlockBlockEntity(BlockPos pos, BlockState blockState) {
		super((BlockEntityType) JujutsucraftaddonModBlockEntities.VEIL_BLOCK.get(), pos, blockState);
	}

	@Override
	public CompoundTag m_5995_() {
		// Clients get the same data the entity saves, without the position and type metadata.
		return this.m_187482_();
	}

	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.m_195640_(this);
	}

	/**
	 * Routed to getUpdatePacket, so both methods give the same packet.
	 */
	public Packet m_58483_() {
		return getUpdatePacket();
	}
}
