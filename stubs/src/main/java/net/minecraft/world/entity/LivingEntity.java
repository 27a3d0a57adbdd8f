// Stand-in for Minecraft: LivingEntity, with only what the mod calls.
package net.minecraft.world.entity;

public abstract class LivingEntity extends net.minecraft.world.entity.Entity {
	protected LivingEntity() {
	}

	protected LivingEntity(net.minecraft.world.entity.EntityType<? extends LivingEntity> type, net.minecraft.world.level.Level level) {
		super(type, level);
	}
	private net.minecraft.world.entity.ai.attributes.AttributeMap standInAttributes;

	/** createLivingAttributes */
	public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_21183_() {
		return net.minecraft.world.entity.ai.attributes.AttributeSupplier.m_22244_().m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_).m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22278_).m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_).m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22284_).m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22285_);
	}

	/** getAttributes: made when first asked for; every attribute is there at its default value until set. */
	public net.minecraft.world.entity.ai.attributes.AttributeMap m_21204_() {
		if (standInAttributes == null)
			standInAttributes = new net.minecraft.world.entity.ai.attributes.AttributeMap(null);
		return standInAttributes;
	}

	/** getAttribute */
	public net.minecraft.world.entity.ai.attributes.AttributeInstance m_21051_(net.minecraft.world.entity.ai.attributes.Attribute attribute) {
		return m_21204_().m_22146_(attribute);
	}

	// Stand-in state: health (the max health until first set), the active effects, and the items held or worn.
	private float standInHealth = Float.NaN;
	private final java.util.Map<net.minecraft.world.effect.MobEffect, net.minecraft.world.effect.MobEffectInstance> standInEffects = new java.util.LinkedHashMap<>();
	private final java.util.Map<net.minecraft.world.entity.EquipmentSlot, net.minecraft.world.item.ItemStack> standInSlots = new java.util.EnumMap<>(net.minecraft.world.entity.EquipmentSlot.class);

	/** tick: Forge's LivingTickEvent (cancel skips the tick), then the effects tick; on the server an effect that runs out is removed after MobEffectEvent.Expired. */
	@Override
	public void m_8119_() {
		if (standin.StandInGame.post(new net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent(this)))
			return;
		super.m_8119_();
		standInTickEffects();
	}

	private void standInTickEffects() {
		for (net.minecraft.world.effect.MobEffectInstance instance : new java.util.ArrayList<>(standInEffects.values())) {
			boolean[] running = { true };
			standin.StandInGame.run(net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS.getKey(instance.m_19544_()) + " effect tick", () -> running[0] = instance.m_19552_(this, () -> {
			}));
			if (!running[0] && level != null && !level.m_5776_()) {
				standInEffects.remove(instance.m_19544_());
				standin.StandInGame.post(new net.minecraftforge.event.entity.living.MobEffectEvent.Expired(this, instance));
				standin.StandInGame.run(net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS.getKey(instance.m_19544_()) + " effect removed", () -> instance.m_19544_().m_6386_(this, m_21204_(), instance.m_19564_()));
			}
		}
	}

	/** getActiveEffectsMap */
	public java.util.Map<net.minecraft.world.effect.MobEffect, net.minecraft.world.effect.MobEffectInstance> m_21221_() {
		return standInEffects;
	}

	/** getActiveEffects */
	public java.util.Collection<net.minecraft.world.effect.MobEffectInstance> m_21220_() {
		return standInEffects.values();
	}

	public java.util.Collection<net.minecraft.world.effect.MobEffectInstance> getActiveEffects() {
		return m_21220_();
	}

	/** addEffect, with the entity that caused it: MobEffectEvent.Applicable may deny it; Added is posted; a weaker or shorter one does not replace a stronger one. */
	public boolean m_147207_(net.minecraft.world.effect.MobEffectInstance instance, net.minecraft.world.entity.Entity source) {
		net.minecraftforge.event.entity.living.MobEffectEvent.Applicable check = new net.minecraftforge.event.entity.living.MobEffectEvent.Applicable(this, instance);
		net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(check);
		if (check.getResult() == net.minecraftforge.eventbus.api.Event.Result.DENY)
			return false;
		net.minecraft.world.effect.MobEffectInstance old = standInEffects.get(instance.m_19544_());
		net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.MobEffectEvent.Added(this, old, instance, source));
		if (old == null) {
			standInEffects.put(instance.m_19544_(), instance);
			instance.m_19544_().m_6385_(this, m_21204_(), instance.m_19564_());
			return true;
		}
		if (instance.m_19564_() > old.m_19564_() || instance.m_19564_() == old.m_19564_() && (instance.m_19557_() > old.m_19557_() || instance.m_267577_())) {
			standInEffects.put(instance.m_19544_(), instance);
			return true;
		}
		return false;
	}

	/** getEffect */
	public net.minecraft.world.effect.MobEffectInstance m_21124_(net.minecraft.world.effect.MobEffect mobEffect) {
		return standInEffects.get(mobEffect);
	}

	/** getMainHandItem */
	public net.minecraft.world.item.ItemStack m_21205_() {
		return m_6844_(net.minecraft.world.entity.EquipmentSlot.MAINHAND);
	}

	private final net.minecraft.util.RandomSource standInRandom = net.minecraft.util.RandomSource.m_216327_();

	/** isAlive: not removed and not dead. */
	@Override
	public boolean m_6084_() {
		return !m_213877_() && m_21223_() > 0.0F;
	}

	/** getRandom */
	public net.minecraft.util.RandomSource m_217043_() {
		return standInRandom;
	}

	/** getMaxHealth: the MAX_HEALTH attribute's value. */
	public float m_21233_() {
		return (float) m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_);
	}

	public boolean m_20142_() {
		return false;
	}

	public void m_6858_(boolean bValue) {
	}

	/** getHealth: the max health until set. */
	public float m_21223_() {
		if (Float.isNaN(standInHealth))
			standInHealth = m_21233_();
		return standInHealth;
	}

	public float m_6103_() {
		return 0.0F;
	}

	/** hasEffect */
	public boolean m_21023_(net.minecraft.world.effect.MobEffect mobEffect) {
		return standInEffects.containsKey(mobEffect);
	}

	public java.util.List<net.minecraft.world.item.ItemStack> m_6168_() {
		return null;
	}

	public net.minecraft.world.entity.HumanoidArm m_5737_() {
		return null;
	}

	public float f_20883_;

	/** addEffect */
	public boolean m_7292_(net.minecraft.world.effect.MobEffectInstance mobEffectInstance) {
		return m_147207_(mobEffectInstance, null);
	}

	/** getScoreboardName */
	@Override
	public String m_6302_() {
		return m_20149_();
	}

	/** removeAllEffects: each effect that a MobEffectEvent.Remove handler does not keep. */
	public boolean m_21219_() {
		boolean any = false;
		for (net.minecraft.world.effect.MobEffect effect : new java.util.ArrayList<>(standInEffects.keySet()))
			any |= m_21195_(effect);
		return any;
	}

	public float getHealth() {
		return m_21223_();
	}

	public boolean removeEffect(net.minecraft.world.effect.MobEffect mobEffect) {
		return m_21195_(mobEffect);
	}

	public float f_20886_;

	public float f_20884_;

	public float m_21230_() {
		return 0.0F;
	}

	/** isDeadOrDying */
	public boolean m_21224_() {
		return m_21223_() <= 0.0F;
	}

	public boolean m_142582_(net.minecraft.world.entity.LivingEntity livingEntity) {
		return false;
	}

	public boolean f_20911_;

	public float f_20885_;

	public void m_20254_(int iValue) {
	}

	/** heal */
	public void m_5634_(float fValue) {
		if (m_21223_() > 0.0F)
			m_21153_(m_21223_() + fValue);
	}

	public net.minecraft.core.BlockPos m_20097_() {
		return null;
	}

	/** getItemBySlot: EMPTY when nothing is there. */
	public net.minecraft.world.item.ItemStack m_6844_(net.minecraft.world.entity.EquipmentSlot equipmentSlot) {
		net.minecraft.world.item.ItemStack stack = standInSlots.get(equipmentSlot);
		return stack == null ? net.minecraft.world.item.ItemStack.f_41583_ : stack;
	}

	public boolean m_5803_() {
		return false;
	}

	public boolean m_21254_() {
		return false;
	}

	/** getOffhandItem */
	public net.minecraft.world.item.ItemStack m_21206_() {
		return m_6844_(net.minecraft.world.entity.EquipmentSlot.OFFHAND);
	}

	public int f_20916_;

	public void m_6074_() {
	}

	public void m_147240_(double dValue, double dValue2, double dValue3) {
	}

	public net.minecraft.core.BlockPos blockPosition() {
		return m_20183_();
	}

	public float getMaxHealth() {
		return m_21233_();
	}

	public net.minecraft.world.entity.LivingEntity m_21232_() {
		return this;
	}

	public void m_20095_() {
	}

	/** setItemSlot */
	public void m_8061_(net.minecraft.world.entity.EquipmentSlot equipmentSlot, net.minecraft.world.item.ItemStack itemStack) {
		standInSlots.put(equipmentSlot, itemStack);
	}

	public boolean hasEffect(net.minecraft.world.effect.MobEffect mobEffect) {
		return m_21023_(mobEffect);
	}

	public boolean isRemoved() {
		return m_213877_();
	}

	public boolean hurtMarked;

	public int invulnerableTime;

	public boolean hurt(net.minecraft.world.damagesource.DamageSource damageSource, float fValue) {
		return m_6469_(damageSource, fValue);
	}

	public void m_5810_() {
	}

	public net.minecraft.world.item.ItemStack getMainHandItem() {
		return m_21205_();
	}

	public net.minecraft.world.damagesource.DamageSource m_21225_() {
		return null;
	}

	public void m_146917_(int iValue) {
	}

	public void m_20153_() {
	}

	public boolean m_20223_(net.minecraft.nbt.CompoundTag compoundTag) {
		return false;
	}

	/** canBeSeenAsEnemy */
	public boolean m_5789_() {
		return !m_20147_();
	}

	/** canBeAffected */
	public boolean m_7301_(net.minecraft.world.effect.MobEffectInstance effect) {
		return true;
	}

	public boolean canBeAffected(net.minecraft.world.effect.MobEffectInstance effect) {
		return m_7301_(effect);
	}

	public boolean isSpectator() {
		return m_5833_();
	}

	public int tickCount;

	public boolean isDeadOrDying() {
		return m_21224_();
	}

	public float m_6080_() {
		return 0.0F;
	}

	/** getAttributeValue */
	public double m_21133_(net.minecraft.world.entity.ai.attributes.Attribute attribute) {
		net.minecraft.world.entity.ai.attributes.AttributeInstance instance = m_21051_(attribute);
		return instance == null ? 0.0D : instance.m_22135_();
	}

	/** push */
	public void m_5997_(double dValue, double dValue2, double dValue3) {
	}

	public boolean m_20070_() {
		return false;
	}

	public int getTicksFrozen() {
		return 0;
	}

	public net.minecraft.world.entity.LivingEntity m_21188_() {
		return this;
	}

	public boolean m_6117_() {
		return false;
	}

	public int m_20146_() {
		return 0;
	}

	public int m_6062_() {
		return 0;
	}
	/** removeEffect */
	public boolean m_21195_(net.minecraft.world.effect.MobEffect mobEffect) {
		net.minecraft.world.effect.MobEffectInstance instance = standInEffects.get(mobEffect);
		if (instance == null || net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.MobEffectEvent.Remove(this, instance)))
			return false;
		standInEffects.remove(mobEffect);
		mobEffect.m_6386_(this, m_21204_(), instance.m_19564_());
		return true;
	}

	/** setHealth: kept between 0 and the max health. */
	public void m_21153_(float fValue) {
		standInHealth = Math.max(0.0F, Math.min(fValue, m_21233_()));
	}

	public net.minecraft.world.entity.ai.attributes.AttributeInstance getAttribute(net.minecraft.world.entity.ai.attributes.Attribute attribute) {
		return m_21051_(attribute);
	}

	/** setItemInHand */
	public void m_21008_(net.minecraft.world.InteractionHand interactionHand, net.minecraft.world.item.ItemStack itemStack) {
		m_8061_(interactionHand == net.minecraft.world.InteractionHand.MAIN_HAND ? net.minecraft.world.entity.EquipmentSlot.MAINHAND : net.minecraft.world.entity.EquipmentSlot.OFFHAND, itemStack);
	}

	public boolean addEffect(net.minecraft.world.effect.MobEffectInstance mobEffectInstance) {
		return m_7292_(mobEffectInstance);
	}

	public void setHealth(float fValue) {
		m_21153_(fValue);
	}

	public double getAttributeValue(net.minecraft.world.entity.ai.attributes.Attribute attribute) {
		return m_21133_(attribute);
	}

	public void m_21011_(net.minecraft.world.InteractionHand interactionHand, boolean bValue) {
	}

	public net.minecraft.world.effect.MobEffectInstance getEffect(net.minecraft.world.effect.MobEffect mobEffect) {
		return m_21124_(mobEffect);
	}

	public void setDeltaMovement(double dValue, double dValue2, double dValue3) {
		m_20334_(dValue, dValue2, dValue3);
	}

	public void setTicksFrozen(int iValue) {
	}

	public void m_20301_(int iValue) {
	}

	public net.minecraft.world.phys.AABB getBoundingBox() {
		return m_20191_();
	}

	public void m_7601_(net.minecraft.world.level.block.state.BlockState blockState, net.minecraft.world.phys.Vec3 vec3) {
	}

	public net.minecraft.world.entity.MobType m_6336_() {
		return net.minecraft.world.entity.MobType.f_21640_;
	}

	protected net.minecraft.sounds.SoundEvent m_7975_(net.minecraft.world.damagesource.DamageSource source) {
		return null;
	}

	protected net.minecraft.sounds.SoundEvent m_5592_() {
		return null;
	}

	protected void m_7324_(net.minecraft.world.entity.Entity entity) {
	}

	protected void m_6138_() {
	}

	private int standInArrowCount;

	public int m_21234_() {
		return standInArrowCount;
	}

	public void m_21317_(int count) {
		standInArrowCount = count;
	}

	public void m_6667_(net.minecraft.world.damagesource.DamageSource source) {
	}
	/** swing (readable name; hands on to m_21011_) */
	public void swing(net.minecraft.world.InteractionHand hand, boolean updateSelf) {
		m_21011_(hand, updateSelf);
	}
	/** travel: the stand-in entity does not move by itself. */
	public void m_7023_(net.minecraft.world.phys.Vec3 travelVector) {
	}
	/** travel (readable name; hands on to m_7023_) */
	public void travel(net.minecraft.world.phys.Vec3 travelVector) {
		m_7023_(travelVector);
	}
}
