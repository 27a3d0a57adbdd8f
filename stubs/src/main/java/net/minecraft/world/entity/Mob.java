// Stand-in for Minecraft: Mob, with only what the mod calls.
package net.minecraft.world.entity;

public abstract class Mob extends net.minecraft.world.entity.LivingEntity {
	protected Mob() {
	}

	/** As in the game: a mob made on the server registers its goals (registerGoals) when it is made. */
	protected Mob(net.minecraft.world.entity.EntityType<? extends Mob> type, net.minecraft.world.level.Level level) {
		super(type, level);
		if (level != null && !level.m_5776_())
			m_8099_();
	}

	// Stand-in state: the mob's target and its no-AI flag.
	private net.minecraft.world.entity.LivingEntity standInTarget;
	private boolean standInNoAi;

	/** isNoAi */
	public boolean m_21525_() {
		return standInNoAi;
	}

	public net.minecraft.world.entity.LivingEntity getTarget() {
		return m_5448_();
	}

	/** getTarget */
	public net.minecraft.world.entity.LivingEntity m_5448_() {
		return standInTarget;
	}

	/** setNoAi */
	public void m_21557_(boolean noAi) {
		standInNoAi = noAi;
	}

	/** serverAiStep: unless it has no AI, the target goals run, then the other goals (GoalSelector.tick), then the navigation steps. */
	@Override
	protected void standInServerAiStep() {
		if (m_21525_())
			return;
		f_21346_.m_25373_();
		f_21345_.m_25373_();
		m_21573_().m_7638_();
	}

	/** doHurtTarget: the target is hurt by a mob attack for the ATTACK_DAMAGE attribute; a hurt target becomes the last one hurt. */
	public boolean m_7327_(net.minecraft.world.entity.Entity entity) {
		float damage = (float) m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_);
		boolean hurt = entity.m_6469_(m_269291_().m_269333_(this), damage);
		if (hurt)
			m_21335_(entity);
		return hurt;
	}

	public void m_21530_() {
	}

	/** setTarget: Forge's LivingChangeTargetEvent first (canceled: the target stays; a handler may change the new one). */
	public void m_6710_(net.minecraft.world.entity.LivingEntity livingEntity) {
		net.minecraftforge.event.entity.living.LivingChangeTargetEvent event = new net.minecraftforge.event.entity.living.LivingChangeTargetEvent(this, livingEntity, net.minecraftforge.event.entity.living.LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
		if (standin.StandInGame.post(event))
			return;
		standInTarget = event.getNewTarget();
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
		m_6710_(player);
	}

	public void m_21553_(boolean bValue) {
	}

	public void m_21409_(net.minecraft.world.entity.EquipmentSlot equipmentSlot, float fValue) {
	}

	/** getEncodeId: the entity type's id. */
	public String m_20078_() {
		net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(m_6095_());
		return id == null ? null : id.toString();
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

}
