// Stand-in for Minecraft: Block, with only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends net.minecraft.world.level.block.state.BlockBehaviour implements net.minecraft.world.level.ItemLike {
	private final StateDefinition<Block, BlockState> stateDefinition = new StateDefinition<>(this);
	private BlockState defaultBlockState;

	protected Block() {
		this(BlockBehaviour.Properties.m_284310_());
	}

	public Block(BlockBehaviour.Properties properties) {
		super(properties);
	}

	/** defaultBlockState */
	public BlockState m_49966_() {
		// The default state is built on first call with no property values, whereas Minecraft's
		// block sets it from its state definition when the block is made.
		if (defaultBlockState == null)
			defaultBlockState = new BlockState(this);
		return defaultBlockState;
	}

	/** getStateDefinition */
	public StateDefinition<Block, BlockState> m_49965_() {
		return stateDefinition;
	}

	/** getSoundType */
	public SoundType m_49962_(BlockState state) {
		return f_60446_;
	}

	/** asItem */
	@Override
	public net.minecraft.world.item.Item m_5456_() {
		return net.minecraft.world.item.Items.f_41852_;
	}

	/** getId */
	public static int m_49956_(BlockState state) {
		// getId is always 0 in this stub, while Minecraft returns the state's id in the block
		// state registry.
		return 0;
	}

	public boolean m_7420_(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
		return false;
	}

	public int m_7753_(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
		return 0;
	}

	public net.minecraft.world.InteractionResult m_6227_(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
		return net.minecraft.world.InteractionResult.PASS;
	}

	public void m_214162_(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random) {
	}

	public net.minecraft.world.phys.shapes.VoxelShape m_5939_(BlockState state, net.minecraft.world.level.BlockGetter world, net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
		return net.minecraft.world.phys.shapes.Shapes.m_83144_();
	}

	public void m_141947_(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState state, net.minecraft.world.entity.Entity entity) {
	}

	public void m_7892_(BlockState state, net.minecraft.world.level.Level world, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.Entity entity) {
	}

	/** tick (scheduled block tick) */
	public void m_213897_(BlockState state, net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random) {
	}

	/** onPlace */
	public void m_6807_(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState oldState, boolean moving) {
	}

	/** isShapeFullBlock */
	public static boolean m_49916_(net.minecraft.world.phys.shapes.VoxelShape shape) {
		return !shape.m_83281_() && shape.m_83215_().m_82362_() >= 1.0D && shape.m_83215_().m_82376_() >= 1.0D && shape.m_83215_().m_82385_() >= 1.0D;
	}
}
