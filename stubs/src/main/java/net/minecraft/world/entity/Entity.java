// Stand-in for Minecraft: Entity, with only what the mod calls.
package net.minecraft.world.entity;

public abstract class Entity implements net.minecraft.world.level.entity.EntityAccess,net.minecraft.commands.CommandSource,net.minecraftforge.common.capabilities.ICapabilityProvider {
	private EntityType<?> type;
	public net.minecraft.world.level.Level level;

	// Stand-in state: the entity's identity, place, motion and flags (the game and the mod read and change these).
	private static final java.util.concurrent.atomic.AtomicInteger NEXT_ID = new java.util.concurrent.atomic.AtomicInteger(1);
	private int standInId = NEXT_ID.getAndIncrement();
	private java.util.UUID standInUuid = java.util.UUID.randomUUID();
	private double standInX, standInY, standInZ;
	private float standInXRot, standInYRot;
	private net.minecraft.world.phys.Vec3 standInMotion = new net.minecraft.world.phys.Vec3(0.0D, 0.0D, 0.0D);
	private net.minecraft.network.chat.Component standInCustomName;
	private net.minecraft.nbt.CompoundTag standInPersistentData;
	private RemovalReason standInRemoval;
	private boolean standInNoGravity, standInInvisible, standInShiftKeyDown, standInOnGround = true;

	protected Entity() {
	}

	public Entity(EntityType<?> type, net.minecraft.world.level.Level level) {
		this.type = type;
		this.level = level;
		// As in the game: the entity's synched values are defined when it is made.
		m_8097_();
	}

	public EntityType<?> m_6095_() {
		return type;
	}

	public net.minecraft.world.level.Level m_9236_() {
		return level;
	}

	// Capabilities attached through AttachCapabilitiesEvent<Entity> (Forge's CapabilityProvider part of Entity).
	private final net.minecraftforge.common.capabilities.CapabilityDispatcher capabilities = new net.minecraftforge.common.capabilities.CapabilityDispatcher(Entity.class, this);

	/** Posts AttachCapabilitiesEvent<Entity> once; the game calls it when the entity is made (getCapability also does). */
	public final void gatherCapabilities() {
		capabilities.gather();
	}

	@Override
	public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> cap, net.minecraft.core.Direction side) {
		return capabilities.getCapability(cap, side);
	}

	public void invalidateCaps() {
		capabilities.invalidate();
	}

	public void reviveCaps() {
		capabilities.revive();
	}

	/** The attached capabilities' saved data, by capability key (Forge keeps it under "ForgeCaps"). */
	public net.minecraft.nbt.CompoundTag serializeCaps() {
		return capabilities.serializeNBT();
	}

	public void deserializeCaps(net.minecraft.nbt.CompoundTag tag) {
		capabilities.deserializeNBT(tag);
	}

	public enum RemovalReason {
		UNLOADED_TO_CHUNK,
		KILLED,
		DISCARDED,
		CHANGED_DIMENSION,
		;
		/** shouldDestroy */
		public boolean m_146965_() {
			return this == KILLED || this == DISCARDED;
		}
	}
	/** remove: as in Forge, the removed entity's capabilities are invalidated (revive() brings both back). */
	public void m_142687_(net.minecraft.world.entity.Entity.RemovalReason reason) {
		m_142467_(reason);
		invalidateCaps();
	}

	/** Forge's revive: the entity is no longer removed and its capabilities answer again. */
	public void revive() {
		standInRemoval = null;
		reviveCaps();
	}

	public void onRemovedFromWorld() {
	}

	protected void m_8097_() {
	}

	/** damageSources */
	public net.minecraft.world.damagesource.DamageSources m_269291_() {
		return m_9236_().m_269111_();
	}

	/** getTeam: the team of the entity's scoreboard name on its level's scoreboard. */
	public net.minecraft.world.scores.Team m_5647_() {
		net.minecraft.world.scores.Scoreboard scoreboard = m_9236_() == null ? null : m_9236_().m_6188_();
		return scoreboard == null ? null : scoreboard.m_83500_(m_6302_());
	}

	private final java.util.Set<String> standInTags = new java.util.LinkedHashSet<>();

	/** getTags */
	public java.util.Set<String> m_19880_() {
		return standInTags;
	}

	/** addTag */
	public boolean m_20049_(String tag) {
		return standInTags.size() < 1024 && standInTags.add(tag);
	}

	public java.util.Set<String> getTags() {
		return m_19880_();
	}

	public boolean addTag(String tag) {
		return m_20049_(tag);
	}

	/** getScoreboardName */
	public String m_6302_() {
		return m_20149_();
	}

	/** entityData: the entity's synched values (defined in defineSynchedData, m_8097_). */
	public final net.minecraft.network.syncher.SynchedEntityData f_19804_ = new net.minecraft.network.syncher.SynchedEntityData(this);

	/** getEntityData */
	public net.minecraft.network.syncher.SynchedEntityData m_20088_() {
		return f_19804_;
	}

	/** tick: the stand-in entity has no movement of its own; subclasses add theirs. As in Minecraft, it runs baseTick (m_6075_). */
	public void m_8119_() {
		m_6075_();
	}

	/** baseTick. */
	public void m_6075_() {
	}

	public boolean m_6783_(double distance) {
		return false;
	}

	public net.minecraft.world.phys.AABB m_6921_() {
		return null;
	}

	public boolean m_6087_() {
		return false;
	}

	public boolean m_6097_() {
		return false;
	}

	public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
		return false;
	}

	protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {
	}

	protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
	}

	public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_5654_() {
		return null;
	}

	public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
	}

	public void m_7822_(byte event) {
	}

	public void m_7350_(net.minecraft.network.syncher.EntityDataAccessor<?> key) {
	}

	protected net.minecraft.world.phys.AABB m_142242_() {
		return null;
	}

	public boolean m_142391_() {
		return false;
	}

	public boolean m_5829_() {
		return false;
	}

	public boolean m_6094_() {
		return false;
	}

	public void m_142036_() {
	}

	protected boolean m_7310_(net.minecraft.world.entity.Entity passenger) {
		return false;
	}

	/** getServer */
	public net.minecraft.server.MinecraftServer m_20194_() {
		return level == null ? null : level.m_7654_();
	}

	public net.minecraft.server.MinecraftServer getServer() {
		return m_20194_();
	}

	/** position */
	public net.minecraft.world.phys.Vec3 m_20182_() {
		return new net.minecraft.world.phys.Vec3(standInX, standInY, standInZ);
	}

	/** getEyeHeight */
	public float m_20192_() {
		return this instanceof LivingEntity ? 1.62F : 0.0F;
	}

	/** getEyeY */
	public double m_20188_() {
		return m_20186_() + m_20192_();
	}

	/** getLookAngle: the unit vector the entity looks along, from its rotation. */
	public net.minecraft.world.phys.Vec3 m_20154_() {
		return m_20252_(1.0F);
	}

	/** getBoundingBox: 0.6 wide and 1.8 high at the feet. */
	public net.minecraft.world.phys.AABB m_20191_() {
		return new net.minecraft.world.phys.AABB(standInX - 0.3D, standInY, standInZ - 0.3D, standInX + 0.3D, standInY + 1.8D, standInZ + 0.3D);
	}

	/** getYRot */
	public float m_146908_() {
		return standInYRot;
	}

	/** blockPosition */
	public net.minecraft.core.BlockPos m_20183_() {
		return new net.minecraft.core.BlockPos((int) Math.floor(standInX), (int) Math.floor(standInY), (int) Math.floor(standInZ));
	}

	/** setDeltaMovement */
	public void m_20334_(double x, double y, double z) {
		m_20256_(new net.minecraft.world.phys.Vec3(x, y, z));
	}

	/** discard */
	public void m_146870_() {
		m_142687_(RemovalReason.DISCARDED);
	}

	public boolean f_19864_;
	/** blocksBuilding */
	public boolean f_19850_;

	/** getX */
	public double m_20185_() {
		return standInX;
	}

	/** getY */
	public double m_20186_() {
		return standInY;
	}

	/** getZ */
	public double m_20189_() {
		return standInZ;
	}

	/** getDeltaMovement */
	public net.minecraft.world.phys.Vec3 m_20184_() {
		return standInMotion;
	}

	public float f_19789_;

	/** Forge: the entity's own saved tag for mods. */
	public net.minecraft.nbt.CompoundTag getPersistentData() {
		if (standInPersistentData == null)
			standInPersistentData = new net.minecraft.nbt.CompoundTag();
		return standInPersistentData;
	}

	public float m_20206_() {
		return 0.0F;
	}

	public boolean f_19812_;

	public int f_19797_;

	/** setNoGravity */
	public void m_20242_(boolean noGravity) {
		standInNoGravity = noGravity;
	}

	/** getUUID */
	public java.util.UUID m_20148_() {
		return standInUuid;
	}

	/** getXRot */
	public float m_146909_() {
		return standInXRot;
	}

	/** getStringUUID */
	public String m_20149_() {
		return standInUuid.toString();
	}

	/** getName: the custom name, else the type's name. */
	public net.minecraft.network.chat.Component m_7755_() {
		if (standInCustomName != null)
			return standInCustomName;
		EntityType<?> t = m_6095_();
		return t != null && t.m_20676_() != null ? t.m_20676_() : net.minecraft.network.chat.Component.m_237113_(getClass().getSimpleName());
	}

	/** getEyePosition(partialTicks) */
	public net.minecraft.world.phys.Vec3 m_20299_(float partialTicks) {
		return m_146892_();
	}

	/** getViewVector */
	public net.minecraft.world.phys.Vec3 m_20252_(float partialTicks) {
		float pitch = m_146909_() * ((float) Math.PI / 180F);
		float yaw = -m_146908_() * ((float) Math.PI / 180F);
		double cosYaw = Math.cos(yaw), sinYaw = Math.sin(yaw), cosPitch = Math.cos(pitch), sinPitch = Math.sin(pitch);
		return new net.minecraft.world.phys.Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
	}

	/** setDeltaMovement */
	public void m_20256_(net.minecraft.world.phys.Vec3 vec3) {
		standInMotion = vec3;
	}

	/** setSecondsOnFire */
	public void m_20254_(int seconds) {
	}

	/** isRemoved */
	public boolean m_213877_() {
		return standInRemoval != null;
	}

	/** getEyePosition */
	public net.minecraft.world.phys.Vec3 m_146892_() {
		return new net.minecraft.world.phys.Vec3(m_20185_(), m_20188_(), m_20189_());
	}

	/** getId */
	public int m_19879_() {
		return standInId;
	}

	/** setId: a client's copy of an entity takes the id the server's spawn packet carries. */
	public void m_20234_(int id) {
		standInId = id;
	}

	public boolean m_7307_(net.minecraft.world.entity.Entity entity) {
		return false;
	}

	public double f_19854_;

	public double f_19855_;

	public double f_19856_;

	/** onGround */
	public boolean m_20096_() {
		return standInOnGround;
	}

	public boolean m_20069_() {
		return false;
	}

	public boolean m_20159_() {
		return false;
	}

	/** kill: the entity is removed (KILLED); a living entity dies instead. */
	public void m_6074_() {
		m_142687_(net.minecraft.world.entity.Entity.RemovalReason.KILLED);
	}

	/** isShiftKeyDown */
	public boolean m_6144_() {
		return standInShiftKeyDown;
	}

	/** setShiftKeyDown */
	public void m_20260_(boolean keyDown) {
		standInShiftKeyDown = keyDown;
	}

	/** createCommandSourceStack: the entity as a command source, with its permission level. */
	public net.minecraft.commands.CommandSourceStack m_20203_() {
		return new net.minecraft.commands.CommandSourceStack(this, m_20182_(), new net.minecraft.world.phys.Vec2(standInXRot, standInYRot), level instanceof net.minecraft.server.level.ServerLevel sl ? sl : null, m_8088_(), m_7755_().getString(), m_5446_(), m_20194_(), this);
	}

	/** getPermissionLevel: 0; players have their op level. */
	public int m_8088_() {
		return 0;
	}

	/** distanceToSqr */
	public double m_20280_(net.minecraft.world.entity.Entity entity) {
		return m_20275_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
	}

	/** isAlive */
	public boolean m_6084_() {
		return !m_213877_();
	}

	/** chunkPosition: the chunk of the entity's block position. */
	public net.minecraft.world.level.ChunkPos m_146902_() {
		return new net.minecraft.world.level.ChunkPos(m_20183_());
	}

	public int getId() {
		return m_19879_();
	}

	public boolean f_19794_;

	public float f_19860_;

	/** isInvisible */
	public boolean m_20145_() {
		return standInInvisible;
	}

	/** distanceToSqr */
	public double m_20238_(net.minecraft.world.phys.Vec3 vec3) {
		return m_20275_(vec3.f_82479_, vec3.f_82480_, vec3.f_82481_);
	}

	/** setPos */
	public void m_146884_(net.minecraft.world.phys.Vec3 vec3) {
		m_6034_(vec3.f_82479_, vec3.f_82480_, vec3.f_82481_);
	}

	public boolean m_5833_() {
		return false;
	}

	/** getBbWidth: the type's width. */
	public float m_20205_() {
		EntityType<?> t = m_6095_();
		return t == null || t.m_20680_() == null ? 0.0F : t.m_20680_().f_20377_;
	}

	public int f_19802_;

	/** moveTo: position, yaw and pitch. */
	public void m_7678_(double x, double y, double z, float yRot, float xRot) {
		m_6034_(x, y, z);
		standInYRot = yRot;
		standInXRot = xRot;
	}

	public boolean m_20147_() {
		return false;
	}

	/** distanceTo */
	public float m_20270_(net.minecraft.world.entity.Entity entity) {
		return (float) Math.sqrt(m_20280_(entity));
	}

	/** setYRot */
	public void m_146922_(float yRot) {
		standInYRot = yRot;
	}

	/** setXRot */
	public void m_146926_(float xRot) {
		standInXRot = xRot;
	}

	public void setNoGravity(boolean noGravity) {
		m_20242_(noGravity);
	}

	public void setYRot(float yRot) {
		m_146922_(yRot);
	}

	public float yRotO;

	public void setXRot(float xRot) {
		m_146926_(xRot);
	}

	public float xRotO;

	public net.minecraft.world.phys.Vec3 getLookAngle() {
		return m_20154_();
	}

	public double getX() {
		return m_20185_();
	}

	public double getY() {
		return m_20186_();
	}

	public double getZ() {
		return m_20189_();
	}

	public float getYRot() {
		return m_146908_();
	}

	public net.minecraft.world.phys.Vec3 position() {
		return m_20182_();
	}

	public net.minecraft.world.phys.Vec3 getEyePosition() {
		return m_146892_();
	}

	public net.minecraft.world.phys.Vec3 getDeltaMovement() {
		return m_20184_();
	}

	public net.minecraft.world.level.Level level() {
		return m_9236_();
	}

	/** getPosition(partialTicks): the stand-in keeps no position of the last tick to lerp from, so the position now. */
	public net.minecraft.world.phys.Vec3 m_20318_(float fValue) {
		return m_20182_();
	}

	public float f_19859_;

	public void m_5616_(float fValue) {
	}

	/** isNoGravity */
	public boolean m_20068_() {
		return standInNoGravity;
	}

	/** setPos */
	public void m_6034_(double x, double y, double z) {
		standInX = x;
		standInY = y;
		standInZ = z;
	}

	public double f_19790_;

	public double f_19791_;

	public double f_19792_;

	/** getRemovalReason */
	public net.minecraft.world.entity.Entity.RemovalReason m_146911_() {
		return standInRemoval;
	}

	public boolean f_19862_;

	public void m_20331_(boolean bValue) {
	}

	public void m_5618_(float fValue) {
	}

	/**
	 * saveWithoutId: the UUID, the tags, Forge's persistent data ("ForgeData") and capabilities ("ForgeCaps"), then the
	 * entity's own data (addAdditionalSaveData). The stand-in leaves out position and motion.
	 */
	public net.minecraft.nbt.CompoundTag m_20240_(net.minecraft.nbt.CompoundTag compoundTag) {
		compoundTag.m_128362_("UUID", m_20148_());
		if (!standInTags.isEmpty()) {
			net.minecraft.nbt.ListTag tags = new net.minecraft.nbt.ListTag();
			for (String tag : standInTags)
				tags.add(net.minecraft.nbt.StringTag.m_129297_(tag));
			compoundTag.m_128365_("Tags", tags);
		}
		compoundTag.m_128365_("ForgeData", getPersistentData().m_6426_());
		compoundTag.m_128365_("ForgeCaps", serializeCaps());
		m_7380_(compoundTag);
		return compoundTag;
	}

	/** load: what saveWithoutId wrote (UUID, tags, ForgeData, ForgeCaps), then the entity's own data (readAdditionalSaveData); position and motion stay. */
	public void m_20258_(net.minecraft.nbt.CompoundTag compoundTag) {
		if (compoundTag.m_128403_("UUID"))
			standInUuid = compoundTag.m_128342_("UUID");
		if (compoundTag.m_128425_("Tags", 9)) {
			standInTags.clear();
			net.minecraft.nbt.ListTag tags = compoundTag.m_128437_("Tags", 8);
			for (int i = 0; i < tags.size(); i++)
				standInTags.add(tags.m_128778_(i));
		}
		if (compoundTag.m_128425_("ForgeData", 10))
			standInPersistentData = compoundTag.m_128469_("ForgeData");
		if (compoundTag.m_128425_("ForgeCaps", 10))
			deserializeCaps(compoundTag.m_128469_("ForgeCaps"));
		m_7378_(compoundTag);
	}

	/** setUUID */
	public void m_20084_(java.util.UUID uUID) {
		standInUuid = uUID;
	}

	public boolean f_19863_;

	public void m_19915_(float fValue, float fValue2) {
	}

	/** setInvisible */
	public void m_6842_(boolean invisible) {
		standInInvisible = invisible;
	}

	public java.util.UUID getUUID() {
		return m_20148_();
	}

	public double distanceToSqr(Object object) {
		if (object instanceof Entity e)
			return m_20280_(e);
		if (object instanceof net.minecraft.world.phys.Vec3 v)
			return m_20238_(v);
		return 0.0D;
	}

	public net.minecraft.world.phys.Vec3 getEyePosition(float partialTicks) {
		return m_20299_(partialTicks);
	}

	/** getBlockX */
	public int m_146903_() {
		return (int) Math.floor(standInX);
	}

	/** getBlockY */
	public int m_146904_() {
		return (int) Math.floor(standInY);
	}

	/** getBlockZ */
	public int m_146907_() {
		return (int) Math.floor(standInZ);
	}

	/** distanceToSqr */
	public double m_20275_(double x, double y, double z) {
		double dx = standInX - x, dy = standInY - y, dz = standInZ - z;
		return dx * dx + dy * dy + dz * dz;
	}

	public void m_6210_() {
	}

	public boolean isAlive() {
		return m_6084_();
	}

	public void discard() {
		m_146870_();
	}

	public void m_20340_(boolean bValue) {
	}

	public void m_6853_(boolean bValue) {
	}

	/** getRotationVector: (x rotation, y rotation). */
	public net.minecraft.world.phys.Vec2 m_20155_() {
		return new net.minecraft.world.phys.Vec2(m_146909_(), m_146908_());
	}

	public boolean isShiftKeyDown() {
		return m_6144_();
	}

	public float getBbHeight() {
		return 0.0F;
	}

	public EntityType<?> getType() {
		return m_6095_();
	}

	public void m_8127_() {
	}

	public boolean m_20160_() {
		return false;
	}

	/** getPickRadius */
	public float m_6143_() {
		return 0.0F;
	}

	public String getStringUUID() {
		return m_20149_();
	}

	public float m_5675_(float fValue) {
		return 0.0F;
	}

	public float m_5686_(float fValue) {
		return 0.0F;
	}

	public boolean isInvisible() {
		return m_20145_();
	}

	public void setInvisible(boolean invisible) {
		m_6842_(invisible);
	}

	public net.minecraft.world.phys.Vec3 getViewVector(float partialTicks) {
		return m_20252_(partialTicks);
	}

	public void m_146868_(boolean bValue) {
	}

	public double getStepHeight() {
		return 0.0D;
	}

	public net.minecraft.nbt.CompoundTag saveWithoutId(net.minecraft.nbt.CompoundTag compoundTag) {
		return m_20240_(compoundTag);
	}

	public void load(net.minecraft.nbt.CompoundTag compoundTag) {
		m_20258_(compoundTag);
	}

	/** getDirection: the horizontal facing of the yaw. */
	public net.minecraft.core.Direction m_6350_() {
		int i = net.minecraft.util.Mth.m_14107_(m_146908_() / 90.0F + 0.5D) & 3;
		return new net.minecraft.core.Direction[] { net.minecraft.core.Direction.SOUTH, net.minecraft.core.Direction.WEST, net.minecraft.core.Direction.NORTH, net.minecraft.core.Direction.EAST }[i];
	}
	public void m_6478_(net.minecraft.world.entity.MoverType moverType, net.minecraft.world.phys.Vec3 vec3) {
	}

	public void setDeltaMovement(net.minecraft.world.phys.Vec3 vec3) {
		m_20256_(vec3);
	}

	public void setPos(double x, double y, double z) {
		m_6034_(x, y, z);
	}

	/** setRemoved: the entity leaves its level's list; the game posts EntityLeaveLevelEvent. */
	public void m_142467_(net.minecraft.world.entity.Entity.RemovalReason removalReason) {
		if (standInRemoval == null)
			standInRemoval = removalReason;
	}

	public void m_20225_(boolean bValue) {
	}

	/** random: each entity has its own. */
	public net.minecraft.util.RandomSource f_19796_ = net.minecraft.util.RandomSource.m_216327_();

	/** getDisplayName */
	public net.minecraft.network.chat.Component m_5446_() {
		return m_7755_();
	}

	public net.minecraft.network.chat.Component getName() {
		return m_7755_();
	}

	/** teleportTo */
	public void m_6021_(double x, double y, double z) {
		m_6034_(x, y, z);
	}

	public boolean m_41619_() {
		return false;
	}

	public Object m_41720_() {
		return null;
	}

	public boolean m_150930_(net.minecraft.world.item.Item item) {
		return false;
	}

	public void m_41764_(int iValue) {
	}

	public void teleportTo(double x, double y, double z) {
		m_6021_(x, y, z);
	}

	public net.minecraft.nbt.CompoundTag m_41783_() {
		return null;
	}

	public net.minecraft.world.item.ItemStack m_41777_() {
		return null;
	}

	/** setCustomName */
	public void m_6593_(net.minecraft.network.chat.Component component) {
		standInCustomName = component;
	}

	public void m_274367_(double dValue) {
	}
}
