// Stand-in for Minecraft: BlockState, with only what the mod calls.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends net.minecraft.world.level.block.state.BlockBehaviour.BlockStateBase {
	private final Block owner;
	private final Map<Property<?>, Comparable<?>> values;

	public BlockState(Block owner) {
		this(owner, new LinkedHashMap<>());
	}

	protected BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
		this.owner = owner;
		this.values = values;
	}

	/** getBlock */
	public Block m_60734_() {
		return owner;
	}

	/** is(Block) */
	public boolean m_60713_(Block block) {
		return owner == block;
	}

	/** is(TagKey): the stand-in game has no tag contents. */
	public boolean m_204336_(net.minecraft.tags.TagKey<Block> tag) {
		return false;
	}

	/** isAir */
	public boolean m_60795_() {
		return owner == net.minecraft.world.level.block.Blocks.f_50016_;
	}

	public boolean isAir() {
		return m_60795_();
	}

	/** getDestroySpeed */
	public float m_60800_(BlockGetter level, BlockPos pos) {
		return owner.f_60439_ == null ? 0.0F : standInDestroyTime();
	}

	private float standInDestroyTime() {
		return BlockBehaviour.standInDestroyTime(owner.f_60439_);
	}

	/** hasBlockEntity: the block is an EntityBlock. */
	public boolean m_155947_() {
		return owner instanceof net.minecraft.world.level.block.EntityBlock;
	}

	/** getFluidState */
	public net.minecraft.world.level.material.FluidState m_60819_() {
		// Always gives the empty fluid, even for a liquid block, where Minecraft returns the fluid
		// state the block holds.
		return net.minecraft.world.level.material.FluidState.EMPTY;
	}

	/** getValues */
	public com.google.common.collect.ImmutableMap<Property<?>, Comparable<?>> m_61148_() {
		return com.google.common.collect.ImmutableMap.copyOf(values);
	}

	/** getValue */
	public <T extends Comparable<T>> T m_61143_(Property<T> property) {
		Comparable<?> value = values.get(property);
		if (value == null)
			throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
		return property.m_61709_().cast(value);
	}

	/** hasProperty */
	public <T extends Comparable<T>> boolean m_61138_(Property<T> property) {
		return values.containsKey(property);
	}

	/** setValue: the stand-in blocks declare no properties, so any property may be given a value. */
	public BlockState m_61124_(Property<?> property, Comparable<?> value) {
		Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
		changed.put(property, value);
		return new BlockState(owner, changed);
	}

	/** getCollisionShape */
	public net.minecraft.world.phys.shapes.VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
		// Only air and non-air are told apart here, where Minecraft asks the block for its own
		// collision shape.
		return m_60795_() ? net.minecraft.world.phys.shapes.Shapes.m_83040_() : net.minecraft.world.phys.shapes.Shapes.m_83144_();
	}

	/** getCollisionShape(context) */
	public net.minecraft.world.phys.shapes.VoxelShape m_60742_(BlockGetter level, BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
		return m_60812_(level, pos);
	}

	/** getSoundType */
	public net.minecraft.world.level.block.SoundType m_60827_() {
		return owner.m_49962_(this);
	}

	/** getRenderShape */
	public net.minecraft.world.level.block.RenderShape m_60799_() {
		return m_60795_() ? net.minecraft.world.level.block.RenderShape.INVISIBLE : net.minecraft.world.level.block.RenderShape.MODEL;
	}

	/** isSolidRender */
	public boolean m_60804_(BlockGetter level, BlockPos pos) {
		return !m_60795_();
	}

	/** isCollisionShapeFullBlock */
	public boolean m_60838_(BlockGetter level, BlockPos pos) {
		return !m_60795_();
	}

	/** isSuffocating */
	public boolean m_60828_(BlockGetter level, BlockPos pos) {
		return !m_60795_();
	}

	/** getSeed */
	public long m_60726_(BlockPos pos) {
		return pos.m_121878_();
	}

	/** canOcclude */
	public boolean m_60815_() {
		return !m_60795_();
	}

	/** isSolid */
	public boolean m_280555_() {
		return !m_60795_();
	}

	/** canBeReplaced */
	public boolean m_247087_() {
		return m_60795_();
	}

	/** isFaceSturdy */
	public boolean m_60783_(BlockGetter level, BlockPos pos, net.minecraft.core.Direction direction) {
		return !m_60795_();
	}

	public boolean isFaceSturdy(BlockGetter level, BlockPos pos, net.minecraft.core.Direction direction) {
		return m_60783_(level, pos, direction);
	}

	/** canSurvive */
	public boolean m_60710_(net.minecraft.world.level.LevelReader level, BlockPos pos) {
		// canSurvive is always true here, while Minecraft asks the block whether it may stay at
		// the position.
		return true;
	}

	public boolean isStickyBlock() {
		// Always false in this stub, where Forge treats slime and honey blocks as sticky.
		return false;
	}

	@Override
	public String toString() {
		return "Block{" + owner + "}" + (values.isEmpty() ? "" : values.toString());
	}
}
