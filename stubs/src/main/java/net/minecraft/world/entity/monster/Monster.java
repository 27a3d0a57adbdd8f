// Stand-in for Minecraft: Monster, with only what the mod calls.
package net.minecraft.world.entity.monster;

public abstract class Monster extends net.minecraft.world.entity.PathfinderMob implements net.minecraft.world.entity.monster.Enemy {
	protected Monster() {
	}

	protected Monster(net.minecraft.world.entity.EntityType<? extends Monster> type, net.minecraft.world.level.Level level) {
		super(type, level);
	}
	/**
	 * Empty: Minecraft registers the entity's synched data here.
	 */
	protected void m_8097_() {
	}

	protected void m_8099_() {
	}

	/** tick: as LivingEntity's. */
	public void m_8119_() {
		super.m_8119_();
	}

	/** doHurtTarget: as Mob's. */
	public boolean m_7327_(net.minecraft.world.entity.Entity target) {
		return super.m_7327_(target);
	}

	/** hurt: as LivingEntity's. */
	public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
		return super.m_6469_(source, amount);
	}

	/** addEffect: as LivingEntity's. */
	public boolean m_147207_(net.minecraft.world.effect.MobEffectInstance effect, net.minecraft.world.entity.Entity source) {
		return super.m_147207_(effect, source);
	}

	/** die: as LivingEntity's. */
	public void m_6667_(net.minecraft.world.damagesource.DamageSource source) {
		super.m_6667_(source);
	}

	/**
	 * Empty: Minecraft's tickDeath counts deathTime and removes the entity after 20 ticks.
	 */
	protected void m_6153_() {
	}

	/**
	 * Empty: Minecraft's chain writes LivingEntity and Mob data; here no save data is written.
	 */
	public void m_7380_(net.minecraft.nbt.CompoundTag tag) {
	}

	/**
	 * Empty as well, so loading restores nothing, unlike Minecraft.
	 */
	public void m_7378_(net.minecraft.nbt.CompoundTag tag) {
	}

	/**
	 * Null here; Minecraft's Monster gives the hostile hurt sound, and the death sound below
	 * likewise.
	 */
	protected net.minecraft.sounds.SoundEvent m_7975_(net.minecraft.world.damagesource.DamageSource source) {
		return null;
	}

	protected net.minecraft.sounds.SoundEvent m_5592_() {
		return null;
	}

	public boolean m_6783_(double distance) {
		return false;
	}

	public net.minecraft.world.phys.AABB m_6921_() {
		return null;
	}

	public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_5654_() {
		return null;
	}

	/** baseTick: as Entity's. */
	public void m_6075_() {
		super.m_6075_();
	}

	/** remove: as Entity's. */
	public void m_142687_(net.minecraft.world.entity.Entity.RemovalReason reason) {
		super.m_142687_(reason);
	}

	protected void m_8024_() {
	}

	public void m_6457_(net.minecraft.server.level.ServerPlayer player) {
	}

	public void m_6452_(net.minecraft.server.level.ServerPlayer player) {
	}

	/** setCustomName: as Entity's. */
	public void m_6593_(net.minecraft.network.chat.Component name) {
		super.m_6593_(name);
	}

	/**
	 * Always false here; Minecraft's Mob answers true, letting monsters despawn when far away.
	 */
	public boolean m_6785_(double distanceToClosestPlayer) {
		return false;
	}

	public boolean m_6072_() {
		return false;
	}

	/** getMobType: as LivingEntity's. */
	public net.minecraft.world.entity.MobType m_6336_() {
		return super.m_6336_();
	}

	/** setHealth: as LivingEntity's. */
	public void m_21153_(float health) {
		super.m_21153_(health);
	}

	/** removeEffect: as LivingEntity's. */
	public boolean m_21195_(net.minecraft.world.effect.MobEffect effect) {
		return super.m_21195_(effect);
	}

	/** canBeAffected: as LivingEntity's. */
	public boolean m_7301_(net.minecraft.world.effect.MobEffectInstance effect) {
		return super.m_7301_(effect);
	}

	protected void m_7285_(net.minecraft.world.effect.MobEffectInstance effect) {
	}

	public double m_6049_() {
		return 0.0D;
	}

	/** finalizeSpawn: as Mob's. */
	public net.minecraft.world.entity.SpawnGroupData m_6518_(net.minecraft.world.level.ServerLevelAccessor world, net.minecraft.world.DifficultyInstance difficulty, net.minecraft.world.entity.MobSpawnType reason, net.minecraft.world.entity.SpawnGroupData spawnDataIn, net.minecraft.nbt.CompoundTag dataTag) {
		return super.m_6518_(world, difficulty, reason, spawnDataIn, dataTag);
	}

	public boolean m_5829_() {
		return false;
	}

	public boolean m_6094_() {
		return false;
	}

	protected void m_6138_() {
	}

	public boolean m_6673_(net.minecraft.world.damagesource.DamageSource src) {
		return false;
	}

	public boolean m_6097_() {
		return false;
	}

	public void m_6043_() {
	}

	public net.minecraft.world.entity.EntityDimensions m_6972_(net.minecraft.world.entity.Pose pose) {
		return null;
	}

	protected void m_7472_(net.minecraft.world.damagesource.DamageSource source, int looting, boolean recentlyHit) {
	}

	public boolean m_6128_() {
		return false;
	}

	public boolean m_5825_() {
		return false;
	}

	public int f_21364_;

	public void m_274367_(float fValue) {
	}

	/** createMonsterAttributes */
	public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_33035_() {
		return net.minecraft.world.entity.Mob.m_21552_().m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_);
	}

	public double f_20919_;

	public void m_21226_() {
	}

	public boolean m_6000_(double dValue, double dValue2, double dValue3) {
		return false;
	}

	/** checkSpawnObstruction: the level holds nothing in the way (isUnobstructed). */
	public boolean m_6914_(net.minecraft.server.level.ServerLevel serverLevel) {
		return serverLevel.m_45786_(this);
	}
	public float m_21324_(float fValue) {
		return 0.0F;
	}

	public void m_7911_(float fValue) {
	}
}
