// Stand-in for Minecraft: Level, with only what the mod calls.
package net.minecraft.world.level;

public abstract class Level implements net.minecraft.world.level.LevelAccessor,net.minecraftforge.common.capabilities.ICapabilityProvider {
	protected Level() {
		this(null, false);
	}

	// Stand-in state: the level's entities (in the order they joined), side, dimension and clocks.
	private final java.util.List<net.minecraft.world.entity.Entity> standInEntities = new java.util.concurrent.CopyOnWriteArrayList<>();
	private net.minecraft.resources.ResourceKey<Level> standInDimension;
	private long standInGameTime;
	private long standInDayTime;

	/** Stand-in: a level of the given dimension on the client or the server side. */
	protected Level(net.minecraft.resources.ResourceKey<Level> dimension, boolean clientSide) {
		this.standInDimension = dimension;
		this.f_46443_ = clientSide;
		this.isClientSide = clientSide;
		this.f_46441_ = net.minecraft.util.RandomSource.m_216327_();
		this.random = this.f_46441_;
	}

	/** Stand-in: the entities in the level, live view (the game ticks them). */
	public java.util.List<net.minecraft.world.entity.Entity> standInEntities() {
		return standInEntities;
	}

	/** Stand-in: puts an entity in the level's list without the join event (the game's players). */
	public void standInAdd(net.minecraft.world.entity.Entity entity) {
		entity.level = this;
		if (!standInEntities.contains(entity))
			standInEntities.add(entity);
	}

	/** Stand-in: takes an entity out of the level's list. */
	public void standInRemove(net.minecraft.world.entity.Entity entity) {
		standInEntities.remove(entity);
	}

	/** Stand-in: the clocks advance one tick; on the server the block ticks now due run (Block.tick), each if its block is still there. */
	public void standInTickTime() {
		standInGameTime++;
		standInDayTime++;
		if (m_5776_() || !(this instanceof net.minecraft.server.level.ServerLevel serverLevel))
			return;
		java.util.List<java.util.Map.Entry<Long, Object[]>> due = new java.util.ArrayList<>();
		standInBlockTicks.entrySet().removeIf(e -> (Long) e.getValue()[1] <= standInGameTime && due.add(e));
		for (java.util.Map.Entry<Long, Object[]> e : due) {
			net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.m_122022_(e.getKey());
			net.minecraft.world.level.block.state.BlockState state = m_8055_(pos);
			if (state.m_60734_() == e.getValue()[0])
				state.m_60734_().m_213897_(state, serverLevel, pos, f_46441_);
		}
	}

	// Stand-in state: the block ticks scheduled, by position: the block and the game time it is due.
	private final java.util.Map<Long, Object[]> standInBlockTicks = new java.util.LinkedHashMap<>();

	/** scheduleTick: the block ticks at the position after the delay (once, however often it is asked for meanwhile). */
	@Override
	public void m_186460_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block block, int delay) {
		standInBlockTicks.putIfAbsent(pos.m_121878_(), new Object[] {block, standInGameTime + delay});
	}

	/** Stand-in: the day clock is set (ServerLevel.setDayTime). */
	protected void standInSetDayTime(long time) {
		standInDayTime = time;
	}

	/** isClientSide */
	@Override
	public boolean m_5776_() {
		return f_46443_;
	}

	/** getEntitiesOfClass: the entities of the class (or a subclass) whose box meets the area and that pass the test. */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends net.minecraft.world.entity.Entity> java.util.List<T> m_6443_(Class<T> type, net.minecraft.world.phys.AABB area, java.util.function.Predicate<? super T> test) {
		java.util.List<T> out = new java.util.ArrayList<>();
		for (net.minecraft.world.entity.Entity e : standInEntities)
			if (type.isInstance(e) && !e.m_213877_() && (area == null || e.m_20191_().m_82381_(area)) && (test == null || test.test((T) e)))
				out.add((T) e);
		return out;
	}

	public enum ExplosionInteraction {
		NONE,
		MOB,
		TNT,
		;
	}
	public boolean f_46443_;

	/** getEntities: every entity but the one given whose box meets the area. */
	public java.util.List<net.minecraft.world.entity.Entity> m_45933_(net.minecraft.world.entity.Entity except, net.minecraft.world.phys.AABB aABB) {
		return m_6249_(except, aABB, e -> true);
	}

	/** getGameTime */
	public long m_46467_() {
		return standInGameTime;
	}

	/** addFreshEntity: the entity joins the level (its capabilities are gathered; EntityJoinLevelEvent may cancel). */
	public boolean m_7967_(net.minecraft.world.entity.Entity entity) {
		entity.level = this;
		entity.gatherCapabilities();
		if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityJoinLevelEvent(entity, this)))
			return false;
		standInAdd(entity);
		return true;
	}

	/** getEntities: every entity but the one given whose box meets the area and that passes the test. */
	public java.util.List<net.minecraft.world.entity.Entity> m_6249_(net.minecraft.world.entity.Entity except, net.minecraft.world.phys.AABB area, java.util.function.Predicate<? super net.minecraft.world.entity.Entity> test) {
		java.util.List<net.minecraft.world.entity.Entity> out = new java.util.ArrayList<>();
		for (net.minecraft.world.entity.Entity e : m_6443_(net.minecraft.world.entity.Entity.class, area, test))
			if (e != except)
				out.add(e);
		return out;
	}

	private net.minecraft.world.level.GameRules standInGameRules;

	/** getGameRules (the server's levels use the server's rules). */
	public net.minecraft.world.level.GameRules m_46469_() {
		if (standInGameRules == null)
			standInGameRules = new net.minecraft.world.level.GameRules();
		return standInGameRules;
	}

	/** OVERWORLD */
	public static final net.minecraft.resources.ResourceKey<Level> f_46428_ = net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.resources.ResourceKey.<Level>m_135788_(new net.minecraft.resources.ResourceLocation("minecraft", "dimension")), new net.minecraft.resources.ResourceLocation("minecraft", "overworld"));

	public static final net.minecraft.resources.ResourceKey<Level> OVERWORLD = f_46428_;

	/** dimension */
	public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> m_46472_() {
		return standInDimension;
	}

	/** getEntity: by network id, null when none. */
	public net.minecraft.world.entity.Entity m_6815_(int integer) {
		for (net.minecraft.world.entity.Entity e : standInEntities)
			if (e.m_19879_() == integer)
				return e;
		return null;
	}

	public net.minecraft.server.MinecraftServer m_7654_() {
		return null;
	}

	public void m_7605_(net.minecraft.world.entity.Entity entity, byte bValue) {
	}

	public net.minecraft.util.RandomSource f_46441_;

	/** getBlockCollisions: the collision shapes of the blocks in the box, each moved to its block (none where all is air). */
	public java.util.List<net.minecraft.world.phys.shapes.VoxelShape> m_186434_(net.minecraft.world.entity.PathfinderMob pathfinderMob, net.minecraft.world.phys.AABB aABB) {
		java.util.List<net.minecraft.world.phys.shapes.VoxelShape> out = new java.util.ArrayList<>();
		net.minecraft.world.phys.shapes.CollisionContext context = net.minecraft.world.phys.shapes.CollisionContext.m_82750_(pathfinderMob);
		for (int x = net.minecraft.util.Mth.m_14107_(aABB.f_82288_); x <= net.minecraft.util.Mth.m_14107_(aABB.f_82291_); x++)
			for (int y = net.minecraft.util.Mth.m_14107_(aABB.f_82289_); y <= net.minecraft.util.Mth.m_14107_(aABB.f_82292_); y++)
				for (int z = net.minecraft.util.Mth.m_14107_(aABB.f_82290_); z <= net.minecraft.util.Mth.m_14107_(aABB.f_82293_); z++) {
					net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(x, y, z);
					net.minecraft.world.phys.shapes.VoxelShape shape = m_8055_(pos).m_60742_(this, pos, context);
					if (!shape.m_83281_())
						out.add(shape.m_83216_(x, y, z));
				}
		return out;
	}

	/** hasChunk: the stand-in world has every chunk loaded. */
	public boolean m_7232_(int iValue, int iValue2) {
		return true;
	}

	public int m_141937_() {
		return 0;
	}

	public net.minecraft.world.entity.Entity getEntity(Object object) {
		return object instanceof Integer id ? m_6815_(id) : null;
	}

	public long getGameTime() {
		return m_46467_();
	}

	public java.util.List<? extends net.minecraft.world.entity.player.Player> players() {
		return m_6907_();
	}

	/** players */
	@Override
	public java.util.List<? extends net.minecraft.world.entity.player.Player> m_6907_() {
		return m_6443_(net.minecraft.world.entity.player.Player.class, null, p -> true);
	}

	public float m_7717_(net.minecraft.core.Direction direction, boolean bValue) {
		return 0.0F;
	}

	/** removeBlock: the block becomes its fluid's block (air). */
	public boolean m_7471_(net.minecraft.core.BlockPos blockPos, boolean moving) {
		return m_7731_(blockPos, m_6425_(blockPos).m_76188_(), 3 | (moving ? 64 : 0));
	}

	// Stand-in state: the blocks set in the level, by position (BlockPos.asLong), and their block entities. Elsewhere
	// the world is flat ground: stone below y 64, air from y 64 up (the heightmap's ground top is y 63).
	private final java.util.Map<Long, net.minecraft.world.level.block.state.BlockState> standInBlocks = new java.util.concurrent.ConcurrentHashMap<>();
	private final java.util.Map<Long, net.minecraft.world.level.block.entity.BlockEntity> standInBlockEntities = new java.util.concurrent.ConcurrentHashMap<>();

	/** getBlockState: the block set there, else the flat ground's. */
	@Override
	public net.minecraft.world.level.block.state.BlockState m_8055_(net.minecraft.core.BlockPos pos) {
		net.minecraft.world.level.block.state.BlockState state = standInBlocks.get(pos.m_121878_());
		if (state != null)
			return state;
		return (pos.m_123342_() < 64 ? net.minecraft.world.level.block.Blocks.f_50069_ : net.minecraft.world.level.block.Blocks.f_50016_).m_49966_();
	}

	/** getBlockEntity: the one made when its block was set. */
	@Override
	public net.minecraft.world.level.block.entity.BlockEntity m_7702_(net.minecraft.core.BlockPos pos) {
		return standInBlockEntities.get(pos.m_121878_());
	}

	/**
	 * setBlock: false outside the build height or when the state is already there. A block entity stays while the
	 * block stays the same; it is removed when the block changes, and a new EntityBlock makes its own.
	 */
	@Override
	public boolean m_7731_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
		if (state == null || pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_())
			return false;
		net.minecraft.world.level.block.state.BlockState old = m_8055_(pos);
		if (old.equals(state))
			return false;
		long key = pos.m_121878_();
		standInBlocks.put(key, state);
		// onPlace, on the server
		if (!m_5776_())
			state.m_60734_().m_6807_(state, this, pos, old, false);
		net.minecraft.world.level.block.entity.BlockEntity blockEntity = standInBlockEntities.get(key);
		if (blockEntity != null && old.m_60734_() != state.m_60734_()) {
			blockEntity.m_7651_();
			standInBlockEntities.remove(key);
			blockEntity = null;
		}
		if (blockEntity == null && state.m_60734_() instanceof net.minecraft.world.level.block.EntityBlock entityBlock) {
			net.minecraft.world.level.block.entity.BlockEntity made = entityBlock.m_142194_(pos.m_7949_(), state);
			if (made != null) {
				made.m_142339_(this);
				standInBlockEntities.put(key, made);
			}
		}
		return true;
	}

	/** setBlockAndUpdate */
	public boolean m_46597_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
		return m_7731_(pos, state, 3);
	}

	/** destroyBlock */
	@Override
	public boolean m_46961_(net.minecraft.core.BlockPos pos, boolean dropBlock) {
		return m_46953_(pos, dropBlock, null);
	}

	/** destroyBlock by an entity: false on air; else the block becomes its fluid's block (the stand-in drops nothing). */
	public boolean m_46953_(net.minecraft.core.BlockPos pos, boolean dropBlock, net.minecraft.world.entity.Entity entity) {
		net.minecraft.world.level.block.state.BlockState state = m_8055_(pos);
		if (state.m_60795_())
			return false;
		return m_7731_(pos, m_6425_(pos).m_76188_(), 3);
	}

	/** getDayTime */
	public long m_46468_() {
		return standInDayTime;
	}

	/** getPlayerByUUID */
	public net.minecraft.world.entity.player.Player m_46003_(java.util.UUID uUID) {
		for (net.minecraft.world.entity.player.Player p : m_6907_())
			if (p.m_20148_().equals(uUID))
				return p;
		return null;
	}

	public boolean m_46461_() {
		return false;
	}

	/** hasChunkAt: the stand-in world has every chunk loaded. */
	public boolean m_46805_(net.minecraft.core.BlockPos blockPos) {
		return true;
	}

	/** getEntitiesOfClass */
	public <T extends net.minecraft.world.entity.Entity> java.util.List<T> m_45976_(Class<T> cValue, net.minecraft.world.phys.AABB aABB) {
		return m_6443_(cValue, aABB, e -> true);
	}

	public net.minecraft.world.phys.BlockHitResult m_45547_(net.minecraft.world.level.ClipContext clipContext) {
		return LevelAccessor.super.m_45547_(clipContext);
	}

	public net.minecraft.world.level.GameRules getGameRules() {
		return m_46469_();
	}

	public boolean isClientSide() {
		return m_5776_();
	}
	/** playSound at a block */
	public void m_5594_(net.minecraft.world.entity.player.Player player, net.minecraft.core.BlockPos blockPos, net.minecraft.sounds.SoundEvent soundEvent, net.minecraft.sounds.SoundSource soundSource, float fValue, float fValue2) {
	}

	/** playSound at a point */
	public void m_6263_(net.minecraft.world.entity.player.Player player, double dValue, double dValue2, double dValue3, net.minecraft.sounds.SoundEvent soundEvent, net.minecraft.sounds.SoundSource soundSource, float fValue, float fValue2) {
	}

	public void m_7785_(double dValue, double dValue2, double dValue3, net.minecraft.sounds.SoundEvent soundEvent, net.minecraft.sounds.SoundSource soundSource, float fValue, float fValue2, boolean bValue) {
	}

	/** getHeight: the flat ground's first free y, as getHeightmapPos. */
	public int m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types types, int iValue, int iValue2) {
		return 64;
	}

	/** levelEvent */
	public void m_46796_(int iValue, net.minecraft.core.BlockPos blockPos, int iValue2) {
	}

	/** getHeightmapPos: the stand-in world is flat, its ground top at y 63. */
	public net.minecraft.core.BlockPos m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types types, net.minecraft.core.BlockPos blockPos) {
		return new net.minecraft.core.BlockPos(blockPos.m_123341_(), 64, blockPos.m_123343_());
	}

	/** isLoaded: every position counts as loaded. */
	public boolean m_46749_(net.minecraft.core.BlockPos blockPos) {
		return true;
	}

	public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension() {
		return m_46472_();
	}

	public net.minecraft.util.RandomSource random;

	public void m_254849_(net.minecraft.world.entity.LivingEntity livingEntity, double dValue, double dValue2, double dValue3, float fValue, net.minecraft.world.level.Level.ExplosionInteraction explosionInteraction) {
	}

	public void explode(net.minecraft.world.entity.Entity entity, double dValue, double dValue2, double dValue3, int iValue, boolean bValue, net.minecraft.world.level.Level.ExplosionInteraction explosionInteraction) {
	}

	public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos) {
		return m_8055_(pos);
	}

	public void m_255391_(net.minecraft.world.entity.Entity entity, double x, double y, double z, float radius, boolean fire, net.minecraft.world.level.Level.ExplosionInteraction explosionInteraction) {
	}

	public void playSound(net.minecraft.world.entity.player.Player player, double x, double y, double z, net.minecraft.sounds.SoundEvent soundEvent, net.minecraft.sounds.SoundSource soundSource, float volume, float pitch) {
		m_6263_(player, x, y, z, soundEvent, soundSource, volume, pitch);
	}

	public net.minecraft.world.level.storage.LevelData getLevelData() {
		return m_6106_();
	}

	private net.minecraft.world.scores.Scoreboard standInScoreboard;

	/** getScoreboard */
	public net.minecraft.world.scores.Scoreboard m_6188_() {
		if (standInScoreboard == null)
			standInScoreboard = new net.minecraft.world.scores.Scoreboard();
		return standInScoreboard;
	}

	/** getLevelData: its rules are the level's. */
	@Override
	public net.minecraft.world.level.storage.LevelData m_6106_() {
		return this::m_46469_;
	}

	/** NETHER */
	public static final net.minecraft.resources.ResourceKey<Level> f_46429_ = net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, new net.minecraft.resources.ResourceLocation("minecraft", "the_nether"));
	/** END */
	public static final net.minecraft.resources.ResourceKey<Level> f_46430_ = net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, new net.minecraft.resources.ResourceLocation("minecraft", "the_end"));

	private net.minecraft.world.damagesource.DamageSources standInDamageSources;

	/** damageSources */
	public net.minecraft.world.damagesource.DamageSources m_269111_() {
		if (standInDamageSources == null)
			standInDamageSources = new net.minecraft.world.damagesource.DamageSources(m_9598_());
		return standInDamageSources;
	}

	public net.minecraft.world.damagesource.DamageSources damageSources() {
		return m_269111_();
	}

	/** getRandom */
	@Override
	public net.minecraft.util.RandomSource m_213780_() {
		return f_46441_;
	}

	public net.minecraft.util.RandomSource getRandom() {
		return m_213780_();
	}

	public boolean isClientSide;

	/** noCollision(Entity, AABB): the stand-in game's blocks do not collide. */
	public boolean m_45756_(net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.AABB aABB) {
		return true;
	}
}
