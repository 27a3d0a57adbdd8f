// Stand-in for Minecraft: EntityDataSerializers, with only what the mod calls.
package net.minecraft.network.syncher;

/**
 * Every serializer here is an empty simple() one that neither reads, writes nor copies;
 * Minecraft's ITEM_STACK and COMPOUND_TAG serializers copy their values.
 */
public class EntityDataSerializers {
	protected EntityDataSerializers() {
	}

	/** BYTE */
	public static final EntityDataSerializer<Byte> f_135027_ = EntityDataSerializer.m_238095_();
	/** INT */
	public static final EntityDataSerializer<Integer> f_135028_ = EntityDataSerializer.m_238095_();
	/** LONG */
	public static final EntityDataSerializer<Long> f_244073_ = EntityDataSerializer.m_238095_();
	/** FLOAT */
	public static final EntityDataSerializer<Float> f_135029_ = EntityDataSerializer.m_238095_();
	/** STRING */
	public static final EntityDataSerializer<String> f_135030_ = EntityDataSerializer.m_238095_();
	/** ITEM_STACK */
	public static final EntityDataSerializer<net.minecraft.world.item.ItemStack> f_135033_ = EntityDataSerializer.m_238095_();
	/** BLOCK_STATE */
	public static final EntityDataSerializer<net.minecraft.world.level.block.state.BlockState> f_135034_ = EntityDataSerializer.m_238095_();
	/** BOOLEAN */
	public static final EntityDataSerializer<Boolean> f_135035_ = EntityDataSerializer.m_238095_();
	/** BLOCK_POS */
	public static final EntityDataSerializer<net.minecraft.core.BlockPos> f_135038_ = EntityDataSerializer.m_238095_();
	/** OPTIONAL_UUID */
	public static final EntityDataSerializer<java.util.Optional<java.util.UUID>> f_135041_ = EntityDataSerializer.m_238095_();
	/** COMPOUND_TAG */
	public static final EntityDataSerializer<net.minecraft.nbt.CompoundTag> f_135042_ = EntityDataSerializer.m_238095_();
	/** VECTOR3 */
	public static final EntityDataSerializer<org.joml.Vector3f> f_268676_ = EntityDataSerializer.m_238095_();
}
