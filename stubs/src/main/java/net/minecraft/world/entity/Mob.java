// Stand-in for Minecraft: Mob, with only what the mod calls.
package net.minecraft.world.entity;

public abstract class Mob extends net.minecraft.world.entity.LivingEntity {
	protected Mob() {
	}

	protected Mob(net.minecraft.world.entity.EntityType<? extends Mob> type, net.minecraft.world.level.Level level) {
		super(type, level);
	}
	public boolean m_21525_() {
		return false;
	}

	public net.minecraft.server.level.ServerPlayer getTarget() {
		return null;
	}

	public net.minecraft.world.entity.LivingEntity m_5448_() {
		return null;
	}

	public void m_21557_(boolean bValue) {
	}

	public void m_21530_() {
	}

	public void m_6710_(net.minecraft.world.entity.LivingEntity livingEntity) {
	}

	/** createMobAttributes */
	public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_21552_() {
		return LivingEntity.m_21183_().m_22268_(net.minecraft.world.entity.ai.attributes.Attributes.f_22277_, 16.0D).m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22282_);
	}

	@Override
	public boolean m_20049_(String string) {
		return super.m_20049_(string);
	}

	public boolean m_5912_() {
		return false;
	}

	public void setTarget(net.minecraft.world.entity.player.Player player) {
	}

	public void m_21553_(boolean bValue) {
	}

	public void m_21409_(net.minecraft.world.entity.EquipmentSlot equipmentSlot, float fValue) {
	}

	public String m_20078_() {
		return null;
	}

	public void m_8032_() {
	}

	public void m_21561_(boolean bValue) {
	}
	public void m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, net.minecraft.world.phys.Vec3 vec3) {
	}

	public net.minecraft.world.entity.SpawnGroupData m_6518_(net.minecraft.world.level.ServerLevelAccessor level, net.minecraft.world.DifficultyInstance difficulty, net.minecraft.world.entity.MobSpawnType reason, net.minecraft.world.entity.SpawnGroupData spawnData, net.minecraft.nbt.CompoundTag tag) {
		return spawnData;
	}

	/** goalSelector */
	public final net.minecraft.world.entity.ai.goal.GoalSelector f_21345_ = new net.minecraft.world.entity.ai.goal.GoalSelector();

	/** targetSelector */
	public final net.minecraft.world.entity.ai.goal.GoalSelector f_21346_ = new net.minecraft.world.entity.ai.goal.GoalSelector();

	public final net.minecraft.world.entity.ai.goal.GoalSelector goalSelector = f_21345_;

	public final net.minecraft.world.entity.ai.goal.GoalSelector targetSelector = f_21346_;

	private final net.minecraft.world.entity.ai.navigation.PathNavigation standInNavigation = new net.minecraft.world.entity.ai.navigation.PathNavigation(this);
	private final net.minecraft.world.entity.ai.control.LookControl standInLookControl = new net.minecraft.world.entity.ai.control.LookControl(this);
	private final net.minecraft.world.entity.ai.sensing.Sensing standInSensing = new net.minecraft.world.entity.ai.sensing.Sensing(this);

	/** getNavigation */
	public net.minecraft.world.entity.ai.navigation.PathNavigation m_21573_() {
		return standInNavigation;
	}

	public net.minecraft.world.entity.ai.navigation.PathNavigation getNavigation() {
		return m_21573_();
	}

	/** getLookControl */
	public net.minecraft.world.entity.ai.control.LookControl m_21563_() {
		return standInLookControl;
	}

	/** getSensing */
	public net.minecraft.world.entity.ai.sensing.Sensing m_21574_() {
		return standInSensing;
	}

	protected int f_21364_;

	protected void m_8099_() {
	}

	public boolean m_6785_(double distanceToClosestPlayer) {
		return true;
	}

	public boolean m_7327_(net.minecraft.world.entity.Entity entity) {
		return false;
	}
}
