// Stand-in for Minecraft: ServerLevel, with only what the mod calls.
package net.minecraft.server.level;

public class ServerLevel extends net.minecraft.world.level.Level implements net.minecraft.world.level.WorldGenLevel {
	protected ServerLevel() {
		this(null, net.minecraft.world.level.Level.f_46428_);
	}

	private final net.minecraft.server.MinecraftServer standInServer;
	private net.minecraft.world.level.storage.DimensionDataStorage standInDataStorage;

	/** Stand-in: the server's level of the given dimension; its saved data lives in the world folder's data/ (the overworld's) or dimensions/NS/PATH/data/. */
	public ServerLevel(net.minecraft.server.MinecraftServer server, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
		super(dimension, false);
		this.standInServer = server;
		standInReloadData();
	}

	/** Stand-in: the level's saved data is read again from its folder (the world opened again); what was not saved is gone. */
	public void standInReloadData() {
		java.nio.file.Path root = standInServer == null ? null : standInServer.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_);
		if (root == null) {
			standInDataStorage = new net.minecraft.world.level.storage.DimensionDataStorage();
			return;
		}
		net.minecraft.resources.ResourceLocation id = m_46472_().m_135782_();
		java.nio.file.Path folder = m_46472_() == net.minecraft.world.level.Level.f_46428_ ? root.resolve("data") : root.resolve("dimensions").resolve(id.m_135827_()).resolve(id.m_135815_()).resolve("data");
		standInDataStorage = new net.minecraft.world.level.storage.DimensionDataStorage(folder.toFile());
	}

	/** Stand-in for save (as the server does on stopping): the level's saved data is written (data/NAME.dat), and with the overworld the world's level.dat. */
	public void standInSaveData() {
		standInDataStorage.m_78151_();
		if (standInServer != null && m_46472_() == net.minecraft.world.level.Level.f_46428_)
			standInServer.standInSaveLevelData();
	}

	/** getServer */
	@Override
	public net.minecraft.server.MinecraftServer m_7654_() {
		return standInServer;
	}

	public net.minecraft.server.MinecraftServer getServer() {
		return m_7654_();
	}

	/** getGameRules: the server's. */
	@Override
	public net.minecraft.world.level.GameRules m_46469_() {
		return standInServer == null ? null : standInServer.m_129900_();
	}

	/** players: the server players in this level. */
	@SuppressWarnings("unchecked")
	@Override
	public java.util.List<net.minecraft.server.level.ServerPlayer> m_6907_() {
		return (java.util.List<net.minecraft.server.level.ServerPlayer>) (java.util.List<?>) m_6443_(net.minecraft.server.level.ServerPlayer.class, null, p -> true);
	}
	/** getDataStorage */
	public net.minecraft.world.level.storage.DimensionDataStorage m_8895_() {
		return standInDataStorage;
	}

	/** setDayTime */
	public void m_8615_(long time) {
		standInSetDayTime(time);
	}

	/** getEntity: by UUID, null when none. */
	public net.minecraft.world.entity.Entity m_8791_(java.util.UUID uUID) {
		for (net.minecraft.world.entity.Entity e : standInEntities())
			if (e.m_20148_().equals(uUID))
				return e;
		return null;
	}

	/** getEntity(UUID), the readable name some code calls: hands on to m_8791_. */
	public net.minecraft.world.entity.Entity getEntity(java.util.UUID uUID) {
		return m_8791_(uUID);
	}

	/** isLoaded: every position counts as loaded, as in Level. */
	public boolean m_46749_(net.minecraft.core.BlockPos blockPos) {
		return super.m_46749_(blockPos);
	}

	/** getAllEntities */
	public java.util.List<net.minecraft.world.entity.Entity> m_8583_() {
		return new java.util.ArrayList<>(standInEntities());
	}

	public boolean m_45756_(net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.AABB aABB) {
		return true;
	}

	/** getSharedSpawnPos: the world spawn, on the flat ground at the origin. */
	public net.minecraft.core.BlockPos m_220360_() {
		return new net.minecraft.core.BlockPos(0, 64, 0);
	}

	public net.minecraft.core.BlockPos getSharedSpawnPos() {
		return m_220360_();
	}

	public int getMinBuildHeight() {
		return m_141937_();
	}

	public boolean addFreshEntity(net.minecraft.world.entity.Entity entity) {
		return m_7967_(entity);
	}

	public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension() {
		return m_46472_();
	}

	// Stand-in state: how many times each particle (a particle type, or the class of other options) was sent to players.
	private final java.util.Map<Object, Integer> standInParticles = new java.util.concurrent.ConcurrentHashMap<>();

	/** sendParticles: the particles go to each player of this level within 32 blocks; the number of players they reached. */
	public int m_8767_(net.minecraft.core.particles.ParticleOptions particleOptions, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
		int reached = 0;
		for (net.minecraft.server.level.ServerPlayer p : m_6907_())
			if (p.m_20275_(x, y, z) <= 1024.0D)
				reached++;
		if (reached > 0 && particleOptions != null)
			standInParticles.merge(particleOptions instanceof net.minecraft.core.particles.ParticleType<?> ? particleOptions : particleOptions.getClass(), 1, Integer::sum);
		return reached;
	}

	/** Stand-in: how many times players were sent this particle (a particle type, or an options class) since the last standInClearParticles. */
	public int standInParticlesSent(Object particle) {
		return standInParticles.getOrDefault(particle, 0);
	}

	/** Stand-in: forgets the particles sent so far. */
	public void standInClearParticles() {
		standInParticles.clear();
	}

	/** getMaxBuildHeight */
	public int m_151558_() {
		return net.minecraft.world.level.WorldGenLevel.super.m_151558_();
	}

	public <T extends net.minecraft.core.particles.ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
		return m_8767_(particle, x, y, z, count, xDist, yDist, zDist, speed);
	}

	public void m_47205_(net.minecraft.world.entity.Entity entity) {
	}

	public net.minecraft.world.Difficulty getDifficulty() {
		return m_46791_();
	}

	public java.util.List<net.minecraft.world.entity.Entity> getAllEntities() {
		return m_8583_();
	}

	public boolean m_46953_(net.minecraft.core.BlockPos blockPos, boolean dropBlock, net.minecraft.world.entity.Entity entity) {
		return super.m_46953_(blockPos, dropBlock, entity);
	}

	public void m_8606_(int iValue, int iValue2, boolean bValue, boolean bValue2) {
	}

	/** getDifficulty */
	public net.minecraft.world.Difficulty m_46791_() {
		return net.minecraft.world.level.WorldGenLevel.super.m_46791_();
	}

	/** isUnobstructed: the stand-in world has no collisions between entities. */
	public boolean m_45786_(net.minecraft.world.entity.monster.Monster monster) {
		return true;
	}

	public net.minecraft.world.DifficultyInstance m_6436_(net.minecraft.core.BlockPos blockPos) {
		return null;
	}
	/** isPositionEntityTicking: every chunk of the stand-in world is loaded and ticks. */
	public boolean m_143340_(net.minecraft.core.BlockPos blockPos) {
		return true;
	}

	private net.minecraft.server.ServerScoreboard standInScoreboard;

	/** getScoreboard */
	@Override
	public net.minecraft.server.ServerScoreboard m_6188_() {
		if (standInScoreboard == null)
			standInScoreboard = new net.minecraft.server.ServerScoreboard();
		return standInScoreboard;
	}

	public void m_6325_(int iValue, int iValue2) {
	}

	/** destroyBlockProgress */
	public void m_6801_(int breakerId, net.minecraft.core.BlockPos blockPos, int progress) {
	}

	public void playSound(net.minecraft.world.entity.player.Player player, net.minecraft.core.BlockPos blockPos, net.minecraft.sounds.SoundEvent soundEvent, net.minecraft.sounds.SoundSource soundSource, float volume, float pitch) {
		m_5594_(player, blockPos, soundEvent, soundSource, volume, pitch);
	}

	/** sendParticles to one player */
	public <T extends net.minecraft.core.particles.ParticleOptions> boolean m_8624_(net.minecraft.server.level.ServerPlayer serverPlayer, T particle, boolean bValue, double dValue, double dValue2, double dValue3, int iValue, double dValue4, double dValue5, double dValue6, double dValue7) {
		return false;
	}

	/** noCollision(AABB) */
	@Override
	public boolean m_45772_(net.minecraft.world.phys.AABB box) {
		return net.minecraft.world.level.WorldGenLevel.super.m_45772_(box);
	}

	public java.util.List<net.minecraft.server.level.ServerPlayer> players() {
		return m_6907_();
	}

	/** explode, with a damage source and calculator */
	public net.minecraft.world.level.Explosion m_254877_(net.minecraft.world.entity.Entity source, net.minecraft.world.damagesource.DamageSource damageSource, net.minecraft.world.level.ExplosionDamageCalculator damageCalculator, double x, double y, double z, float radius, boolean fire, net.minecraft.world.level.Level.ExplosionInteraction interaction) {
		return null;
	}

	/** getChunkSource */
	@Override
	public net.minecraft.server.level.ServerChunkCache m_7726_() {
		return standInChunkSource;
	}

	private final net.minecraft.server.level.ServerChunkCache standInChunkSource = new net.minecraft.server.level.ServerChunkCache(this);

	public net.minecraft.server.level.ServerChunkCache getChunkSource() {
		return m_7726_();
	}

	private final net.minecraft.world.level.border.WorldBorder standInWorldBorder = new net.minecraft.world.level.border.WorldBorder();

	/** getWorldBorder */
	public net.minecraft.world.level.border.WorldBorder m_6857_() {
		return standInWorldBorder;
	}

	/** structureManager */
	public net.minecraft.world.level.StructureManager m_215010_() {
		return new net.minecraft.world.level.StructureManager();
	}

	/** getEntities by type test */
	public <T extends net.minecraft.world.entity.Entity> java.util.List<? extends T> m_143280_(net.minecraft.world.level.entity.EntityTypeTest<net.minecraft.world.entity.Entity, T> typeTest, java.util.function.Predicate<? super T> test) {
		java.util.List<T> found = new java.util.ArrayList<>();
		for (net.minecraft.world.entity.Entity e : standInEntities()) {
			T t = typeTest.m_141992_(e);
			if (t != null && test.test(t))
				found.add(t);
		}
		return found;
	}

	public boolean m_46597_(net.minecraft.core.BlockPos blockPos, net.minecraft.world.level.block.state.BlockState blockState) {
		return super.m_46597_(blockPos, blockState);
	}

	/** getLevel */
	@Override
	public ServerLevel m_6018_() {
		return this;
	}
}
