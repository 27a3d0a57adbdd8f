// Stand-in for Minecraft: BlockEntity, with only what the mod calls.
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity implements net.minecraftforge.common.capabilities.ICapabilityProvider {
	private final BlockEntityType<?> type;
	/** worldPosition */
	protected final net.minecraft.core.BlockPos f_58858_;
	private net.minecraft.world.level.block.state.BlockState blockState;
	/** level */
	protected net.minecraft.world.level.Level f_58857_;
	private boolean remove;
	private net.minecraft.nbt.CompoundTag persistentData;

	public BlockEntity(BlockEntityType<?> type, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState blockState) {
		this.type = type;
		this.f_58858_ = pos.m_7949_();
		this.blockState = blockState;
	}

	/** getBlockState */
	public net.minecraft.world.level.block.state.BlockState m_58900_() {
		return blockState;
	}

	/** setLevel */
	public void m_142339_(net.minecraft.world.level.Level level) {
		this.f_58857_ = level;
	}

	/** load */
	public void m_142466_(net.minecraft.nbt.CompoundTag tag) {
		// Only "ForgeData" is read here and written in saveAdditional; Forge also loads and saves
		// a "ForgeCaps" capability tag, which this stub drops.
		if (tag.m_128441_("ForgeData"))
			persistentData = tag.m_128469_("ForgeData");
	}

	/** saveAdditional */
	protected void m_183515_(net.minecraft.nbt.CompoundTag tag) {
		if (persistentData != null)
			tag.m_128365_("ForgeData", persistentData.m_6426_());
	}

	/** saveWithFullMetadata */
	public net.minecraft.nbt.CompoundTag m_187480_() {
		net.minecraft.nbt.CompoundTag tag = m_187482_();
		// An unregistered type gives the id "null" in this stub, unlike Minecraft, which throws
		// when the type has no key.
		tag.m_128359_("id", String.valueOf(net.minecraftforge.registries.ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(type)));
		tag.m_128405_("x", f_58858_.m_123341_());
		tag.m_128405_("y", f_58858_.m_123342_());
		tag.m_128405_("z", f_58858_.m_123343_());
		return tag;
	}

	/** saveWithoutMetadata */
	public net.minecraft.nbt.CompoundTag m_187482_() {
		net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
		m_183515_(tag);
		return tag;
	}

	/** getUpdateTag */
	public net.minecraft.nbt.CompoundTag m_5995_() {
		return new net.minecraft.nbt.CompoundTag();
	}

	/** Forge: the block entity's own saved tag for mods. */
	public net.minecraft.nbt.CompoundTag getPersistentData() {
		if (persistentData == null)
			persistentData = new net.minecraft.nbt.CompoundTag();
		return persistentData;
	}

	/** setChanged */
	public void m_6596_() {
	}

	/** setRemoved */
	public void m_7651_() {
		remove = true;
	}

	/** getUpdatePacket */
	public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_58483_() {
		return null;
	}
}
