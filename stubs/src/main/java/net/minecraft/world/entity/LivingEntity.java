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

	/** getAttributes: made when first asked for, from the supplier registered for the entity's type (DefaultAttributes). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public net.minecraft.world.entity.ai.attributes.AttributeMap m_21204_() {
		if (standInAttributes == null)
			standInAttributes = new net.minecraft.world.entity.ai.attributes.AttributeMap(net.minecraft.world.entity.ai.attributes.DefaultAttributes.m_22297_((net.minecraft.world.entity.EntityType) m_6095_()));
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

	/** tick: Forge's LivingTickEvent (cancel skips the tick), then the effects tick; on the server an effect that runs out is removed after MobEffectEvent.Expired, the AI runs and one on the ground steps on the block under it. */
	@Override
	public void m_8119_() {
		if (standin.StandInGame.post(new net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent(this)))
			return;
		super.m_8119_();
		standInTickEffects();
		standInUpdatingUsingItem();
		if (level != null && !level.m_5776_() && !m_21224_() && !m_213877_()) {
			standInServerAiStep();
			// Entity.move: one on the ground steps on the block under its feet (Block.stepOn) each tick.
			if (m_20096_()) {
				net.minecraft.core.BlockPos on = m_20097_();
				net.minecraft.world.level.block.state.BlockState state = level.m_8055_(on);
				state.m_60734_().m_141947_(level, on, state, this);
			}
		}
	}

	/** serverAiStep (part of aiStep, run in the tick on the server): a mob's goals run here. */
	protected void standInServerAiStep() {
	}

	/** canAttack: the target can be seen as an enemy (alive and not invulnerable). */
	public boolean m_6779_(net.minecraft.world.entity.LivingEntity target) {
		return target != null && target.m_6084_() && !target.m_20147_();
	}

	// Stand-in state: the living entity this one hurt last, and when (its tick count); when it was hurt last by a mob.
	private net.minecraft.world.entity.LivingEntity standInLastHurtMob;
	private int standInLastHurtMobTimestamp;
	private int standInLastHurtByMobTimestamp;

	/** getLastHurtMob */
	public net.minecraft.world.entity.LivingEntity m_21214_() {
		return standInLastHurtMob;
	}

	/** getLastHurtMobTimestamp */
	public int m_21215_() {
		return standInLastHurtMobTimestamp;
	}

	/** setLastHurtMob */
	public void m_21335_(net.minecraft.world.entity.Entity entity) {
		standInLastHurtMob = entity instanceof net.minecraft.world.entity.LivingEntity living ? living : null;
		standInLastHurtMobTimestamp = f_19797_;
	}

	/** getLastHurtByMobTimestamp */
	public int m_21213_() {
		return standInLastHurtByMobTimestamp;
	}

	// Stand-in state of an item in use (eaten, charged): the stack, the hand and the ticks left.
	private net.minecraft.world.item.ItemStack standInUseItem = net.minecraft.world.item.ItemStack.f_41583_;
	private net.minecraft.world.InteractionHand standInUseHand = net.minecraft.world.InteractionHand.MAIN_HAND;
	private int standInUseItemRemaining;

	/** startUsingItem: the stack in the hand is in use for its use duration (nothing when it has none or another use goes on). */
	public void m_6672_(net.minecraft.world.InteractionHand hand) {
		net.minecraft.world.item.ItemStack stack = m_21120_(hand);
		if (stack.m_41619_() || m_6117_() || stack.m_41779_() <= 0)
			return;
		standInUseItem = stack;
		standInUseHand = hand;
		standInUseItemRemaining = stack.m_41779_();
	}

	/** getItemInHand */
	public net.minecraft.world.item.ItemStack m_21120_(net.minecraft.world.InteractionHand hand) {
		return m_6844_(hand == net.minecraft.world.InteractionHand.MAIN_HAND ? net.minecraft.world.entity.EquipmentSlot.MAINHAND : net.minecraft.world.entity.EquipmentSlot.OFFHAND);
	}

	/** isUsingItem */
	public boolean m_6117_() {
		return !standInUseItem.m_41619_();
	}

	/** getUseItem */
	public net.minecraft.world.item.ItemStack m_21211_() {
		return standInUseItem;
	}

	/** getUseItemRemainingTicks */
	public int m_21212_() {
		return standInUseItemRemaining;
	}

	/** getUsedItemHand */
	public net.minecraft.world.InteractionHand m_7655_() {
		return standInUseHand;
	}

	/** stopUsingItem */
	public void m_5810_() {
		standInUseItem = net.minecraft.world.item.ItemStack.f_41583_;
		standInUseItemRemaining = 0;
	}

	/** releaseUsingItem: the use button is let go; the item's releaseUsing runs with the ticks left. */
	public void m_21253_() {
		if (!standInUseItem.m_41619_())
			standInUseItem.m_41674_(level, this, standInUseItemRemaining);
		m_5810_();
	}

	/** updatingUsingItem (each tick): the item's onUseTick; when the ticks run out, on the server, finishUsingItem and its result goes into the hand. Another item in the hand stops the use. */
	private void standInUpdatingUsingItem() {
		if (!m_6117_())
			return;
		net.minecraft.world.item.ItemStack inHand = m_21120_(standInUseHand);
		if (inHand.m_41619_() || inHand.m_41720_() != standInUseItem.m_41720_()) {
			m_5810_();
			return;
		}
		standInUseItem = inHand;
		if (standInUseItemRemaining > 0)
			standin.StandInGame.run("use tick", () -> standInUseItem.m_41731_(level, this, standInUseItemRemaining));
		if (--standInUseItemRemaining == 0 && level != null && !level.m_5776_()) {
			net.minecraft.world.item.ItemStack[] result = { standInUseItem };
			standin.StandInGame.run("finish using " + standInUseItem, () -> result[0] = standInUseItem.m_41671_(level, this));
			if (result[0] != standInUseItem)
				m_21008_(standInUseHand, result[0]);
			m_5810_();
		}
	}

	/** eat: the stack goes down by one unless the player builds instantly (creative). */
	public net.minecraft.world.item.ItemStack m_5584_(net.minecraft.world.level.Level level, net.minecraft.world.item.ItemStack stack) {
		if (!(this instanceof net.minecraft.world.entity.player.Player player && player.m_150110_().f_35937_))
			stack.m_41774_(1);
		return stack;
	}

	private void standInTickEffects() {
		for (net.minecraft.world.effect.MobEffectInstance instance : new java.util.ArrayList<>(standInEffects.values())) {
			boolean[] running = { true };
			standin.StandInGame.run(net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS.getKey(instance.m_19544_()) + " effect tick", () -> running[0] = instance.m_19552_(this, () -> {
			}));
			if (!running[0] && level != null && !level.m_5776_()) {
				// as Forge: Expired is posted while the effect is still on, then it is removed
				standin.StandInGame.post(new net.minecraftforge.event.entity.living.MobEffectEvent.Expired(this, instance));
				standInEffects.remove(instance.m_19544_(), instance);
				standin.StandInGame.run(net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS.getKey(instance.m_19544_()) + " effect removed", () -> instance.m_19544_().m_6386_(this, m_21204_(), instance.m_19564_()));
				m_7285_(instance);
			}
		}
	}

	/** onEffectAdded: a server player tells its client. */
	protected void m_142540_(net.minecraft.world.effect.MobEffectInstance instance, net.minecraft.world.entity.Entity source) {
	}

	/** onEffectUpdated: a server player tells its client. */
	protected void m_141973_(net.minecraft.world.effect.MobEffectInstance instance, boolean reapply, net.minecraft.world.entity.Entity source) {
	}

	/** onEffectRemoved: a server player tells its client. */
	protected void m_7285_(net.minecraft.world.effect.MobEffectInstance instance) {
	}

	/** Stand-in: the client takes the effect the server sent (forceAddEffect: no events). */
	public void standInForceEffect(net.minecraft.world.effect.MobEffectInstance instance) {
		standInEffects.put(instance.m_19544_(), instance);
	}

	/** Stand-in: the client drops the effect the server removed (removeEffectNoUpdate: no events). */
	public void standInDropEffect(net.minecraft.world.effect.MobEffect effect) {
		standInEffects.remove(effect);
	}

	/** getActiveEffects */
	public java.util.Collection<net.minecraft.world.effect.MobEffectInstance> m_21220_() {
		return standInEffects.values();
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
			// onEffectAdded: the start (addAttributeModifiers) runs on the server
			if (level == null || !level.m_5776_())
				instance.m_19544_().m_6385_(this, m_21204_(), instance.m_19564_());
			m_142540_(instance, source);
			return true;
		}
		if (instance.m_19564_() > old.m_19564_() || instance.m_19564_() == old.m_19564_() && (instance.m_19557_() > old.m_19557_() || instance.m_267577_())) {
			standInEffects.put(instance.m_19544_(), instance);
			// onEffectUpdated: on the server the effect's modifiers are taken off and put on again at the new strength
			if (level != null && !level.m_5776_()) {
				old.m_19544_().m_6386_(this, m_21204_(), old.m_19564_());
				instance.m_19544_().m_6385_(this, m_21204_(), instance.m_19564_());
			}
			m_141973_(instance, true, source);
			return true;
		}
		return false;
	}

	/** forceAddEffect: no events; the effect replaces the old one whatever its strength or time. */
	public void m_147215_(net.minecraft.world.effect.MobEffectInstance instance, net.minecraft.world.entity.Entity source) {
		if (!m_7301_(instance))
			return;
		net.minecraft.world.effect.MobEffectInstance old = standInEffects.put(instance.m_19544_(), instance);
		if (level != null && !level.m_5776_()) {
			if (old != null)
				old.m_19544_().m_6386_(this, m_21204_(), old.m_19564_());
			instance.m_19544_().m_6385_(this, m_21204_(), instance.m_19564_());
		}
		if (old == null)
			m_142540_(instance, source);
		else
			m_141973_(instance, true, source);
	}

	public void forceAddEffect(net.minecraft.world.effect.MobEffectInstance instance, net.minecraft.world.entity.Entity source) {
		m_147215_(instance, source);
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

	/** isPickable: a living entity can be aimed at while it is not removed. */
	@Override
	public boolean m_6087_() {
		return !m_213877_();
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

	/** getArmorSlots: feet, legs, chest, head. */
	public java.util.List<net.minecraft.world.item.ItemStack> m_6168_() {
		return java.util.List.of(m_6844_(EquipmentSlot.FEET), m_6844_(EquipmentSlot.LEGS), m_6844_(EquipmentSlot.CHEST), m_6844_(EquipmentSlot.HEAD));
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

	/** hasLineOfSight: the entity is in the same level, its eyes within 128 blocks of these, with no block between them. */
	public boolean m_142582_(net.minecraft.world.entity.Entity entity) {
		if (entity == null || entity.m_9236_() != m_9236_())
			return false;
		net.minecraft.world.phys.Vec3 from = new net.minecraft.world.phys.Vec3(m_20185_(), m_20188_(), m_20189_());
		net.minecraft.world.phys.Vec3 to = new net.minecraft.world.phys.Vec3(entity.m_20185_(), entity.m_20188_(), entity.m_20189_());
		return to.m_82554_(from) <= 128.0D && m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this)).m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS;
	}

	public boolean f_20911_;

	public float f_20885_;

	public void m_20254_(int iValue) {
	}

	/** heal */
	public void m_5634_(float amount) {
		if (m_21223_() > 0.0F)
			m_21153_(m_21223_() + amount);
	}

	/** getOnPos: the block under the entity's feet (0.2 below them). */
	public net.minecraft.core.BlockPos m_20097_() {
		return new net.minecraft.core.BlockPos((int) Math.floor(m_20185_()), (int) Math.floor(m_20186_() - 0.2D), (int) Math.floor(m_20189_()));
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

	/** kill: hurt by generic kill damage for the most there is. */
	public void m_6074_() {
		m_6469_(m_269291_().m_287172_(), Float.MAX_VALUE);
	}

	public void m_147240_(double dValue, double dValue2, double dValue3) {
	}

	public net.minecraft.core.BlockPos blockPosition() {
		return m_20183_();
	}

	public float getMaxHealth() {
		return m_21233_();
	}

	/** getKillCredit: the living entity that hurt this one last (null when none did). */
	public net.minecraft.world.entity.LivingEntity m_21232_() {
		return standInLastHurtByMob;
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

	public boolean hurt(net.minecraft.world.damagesource.DamageSource damageSource, float amount) {
		return m_6469_(damageSource, amount);
	}


	public net.minecraft.world.item.ItemStack getMainHandItem() {
		return m_21205_();
	}

	public net.minecraft.world.item.ItemStack getOffhandItem() {
		return m_21206_();
	}

	/** getLastDamageSource */
	public net.minecraft.world.damagesource.DamageSource m_21225_() {
		return standInLastDamageSource;
	}

	public void m_146917_(int iValue) {
	}

	public void m_20153_() {
	}

	/** saveAsPassenger: the entity's type id and its own saved data (addAdditionalSaveData); false when removed or of no registered type. */
	public boolean m_20223_(net.minecraft.nbt.CompoundTag compoundTag) {
		net.minecraft.resources.ResourceLocation id = net.minecraft.world.entity.EntityType.m_20613_(m_6095_());
		if (id == null || m_213877_())
			return false;
		compoundTag.m_128359_("id", id.toString());
		m_7380_(compoundTag);
		return true;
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

	/** getLastHurtByMob */
	public net.minecraft.world.entity.LivingEntity m_21188_() {
		return standInLastHurtByMob;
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
		// onEffectRemoved: the removal hook (removeAttributeModifiers) runs on the server
		if (level == null || !level.m_5776_())
			mobEffect.m_6386_(this, m_21204_(), instance.m_19564_());
		m_7285_(instance);
		return true;
	}

	/** setHealth: kept between 0 and the max health. */
	public void m_21153_(float health) {
		standInHealth = Math.max(0.0F, Math.min(health, m_21233_()));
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

	public void setHealth(float health) {
		m_21153_(health);
	}

	public double getAttributeValue(net.minecraft.world.entity.ai.attributes.Attribute attribute) {
		return m_21133_(attribute);
	}

	public void m_21011_(net.minecraft.world.InteractionHand interactionHand, boolean bValue) {
	}

	public net.minecraft.world.effect.MobEffectInstance getEffect(net.minecraft.world.effect.MobEffect mobEffect) {
		return m_21124_(mobEffect);
	}

	public void setDeltaMovement(double x, double y, double z) {
		m_20334_(x, y, z);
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

	// Stand-in state of the damage path: what hurt the entity last, and whether it has died.
	private net.minecraft.world.entity.LivingEntity standInLastHurtByMob;
	private net.minecraft.world.damagesource.DamageSource standInLastDamageSource;
	private boolean standInDead;

	/**
	 * hurt: Forge's LivingAttackEvent first (canceled: no damage). Then on the server, unless the entity is dead or
	 * invulnerable: LivingHurtEvent (the amount may change; canceled or nothing left: no damage), LivingDamageEvent
	 * (the same), and the health goes down by the amount (the stand-in has no armor or absorption). The causing living
	 * entity becomes the last attacker; at 0 health the entity dies (m_6667_).
	 */
	@Override
	public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
		if (standin.StandInGame.post(new net.minecraftforge.event.entity.living.LivingAttackEvent(this, source, amount)))
			return false;
		if (m_20147_() || level == null || level.m_5776_() || m_21224_())
			return false;
		net.minecraftforge.event.entity.living.LivingHurtEvent hurt = new net.minecraftforge.event.entity.living.LivingHurtEvent(this, source, amount);
		if (!standin.StandInGame.post(hurt) && hurt.getAmount() > 0.0F) {
			net.minecraftforge.event.entity.living.LivingDamageEvent damage = new net.minecraftforge.event.entity.living.LivingDamageEvent(this, source, hurt.getAmount());
			if (!standin.StandInGame.post(damage) && damage.getAmount() != 0.0F)
				m_21153_(m_21223_() - damage.getAmount());
		}
		standInLastDamageSource = source;
		if (source != null && source.m_7639_() instanceof net.minecraft.world.entity.LivingEntity attacker) {
			standInLastHurtByMob = attacker;
			standInLastHurtByMobTimestamp = f_19797_;
		}
		if (m_21224_())
			m_6667_(source);
		return true;
	}

	/**
	 * die: Forge's LivingDeathEvent (canceled: the entity lives on at the health it has). Else it is dead: on the
	 * server the player given the kill counts it, its drops (standInDeathDrops) go through LivingDropsEvent (canceled: none) into the level, and an entity
	 * that is no player is removed (KILLED); a player waits to respawn (StandInGame.respawn).
	 */
	public void m_6667_(net.minecraft.world.damagesource.DamageSource source) {
		if (standin.StandInGame.post(new net.minecraftforge.event.entity.living.LivingDeathEvent(this, source)))
			return;
		if (m_213877_() || standInDead)
			return;
		standInDead = true;
		// awardKillScore: a player given the kill counts it in its stats (ENTITY_KILLED of this entity's type)
		if (level != null && !level.m_5776_() && m_21232_() instanceof net.minecraft.server.level.ServerPlayer killer) {
			net.minecraft.stats.Stat<?> killed = net.minecraft.stats.Stats.f_12986_.m_12902_(m_6095_());
			killer.m_8951_().m_6085_(killer, killed, killer.m_8951_().m_13015_(killed) + 1);
		}
		if (level != null && !level.m_5776_()) {
			java.util.List<net.minecraft.world.entity.item.ItemEntity> drops = new java.util.ArrayList<>(standInDeathDrops());
			if (!standin.StandInGame.post(new net.minecraftforge.event.entity.living.LivingDropsEvent(this, source, drops, 0, standInLastHurtByMob instanceof net.minecraft.world.entity.player.Player)))
				for (net.minecraft.world.entity.item.ItemEntity drop : drops)
					level.m_7967_(drop);
		}
		if (!(this instanceof net.minecraft.world.entity.player.Player))
			m_142687_(net.minecraft.world.entity.Entity.RemovalReason.KILLED);
	}

	/** The items the entity drops when it dies (the stand-in has no loot tables: none; a player drops its inventory). */
	protected java.util.List<net.minecraft.world.entity.item.ItemEntity> standInDeathDrops() {
		return java.util.List.of();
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
