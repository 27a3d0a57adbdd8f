// Stand-in for Minecraft: MobEffectInstance, with only what the mod calls.
package net.minecraft.world.effect;

public class MobEffectInstance {
	// Stand-in state.
	private MobEffect standInEffect;
	private int standInDuration;
	private int standInAmplifier;
	private boolean standInAmbient;
	private boolean standInVisible = true;
	private boolean standInShowIcon = true;

	protected MobEffectInstance() {
	}

	private void standInSet(Object effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
		this.standInEffect = (MobEffect) effect;
		this.standInDuration = duration;
		this.standInAmplifier = amplifier;
		this.standInAmbient = ambient;
		this.standInVisible = visible;
		this.standInShowIcon = showIcon;
	}

	/** tick: the effect's tick runs when its rule says so, and the duration counts down (an infinite one, -1, stays); false when it has run out. */
	public boolean m_19552_(net.minecraft.world.entity.LivingEntity entity, Runnable onExpire) {
		// Never runs onExpire and keeps no hidden weaker effect, unlike Minecraft's tick, which,
		// when a stored hidden effect takes over at zero duration, restores it and then calls
		// onExpire.
		if (standInDuration == 0)
			return false;
		try {
			if (standInEffect.m_6584_(m_267577_() ? entity.tickCount : standInDuration, standInAmplifier))
				standInEffect.m_6742_(entity, standInAmplifier);
		} finally {
			if (standInDuration > 0)
				standInDuration--;
		}
		return standInDuration != 0;
	}

	@Override
	public String toString() {
		// Prints the effect object and always the x level, whereas Minecraft prints the
		// description id, leaves out the level at amplifier 0 and adds flags for hidden particles
		// or icon.
		return standInEffect + " x " + (standInAmplifier + 1) + ", Duration: " + standInDuration;
	}
	/** getAmplifier */
	public int m_19564_() {
		return standInAmplifier;
	}

	/** getDuration */
	public int m_19557_() {
		return standInDuration;
	}

	public MobEffectInstance(Object effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
		standInSet(effect, duration, amplifier, ambient, visible, showIcon);
	}

	public MobEffectInstance(Object effect, int duration, Object amplifier, boolean ambient, boolean visible) {
		standInSet(effect, duration, ((Number) amplifier).intValue(), ambient, visible, visible);
	}

	/** isInfiniteDuration */
	public boolean m_267577_() {
		return standInDuration == -1;
	}

	/** save: the effect (by registry id), amplifier, duration and flags, written into the tag, which is returned. */
	public net.minecraft.nbt.CompoundTag m_19555_(net.minecraft.nbt.CompoundTag compoundTag) {
		// Writes no hidden effect, unlike Minecraft's save, which nests one when present.
		net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS.getKey(standInEffect);
		compoundTag.m_128359_("forge:id", String.valueOf(id));
		compoundTag.m_128405_("Amplifier", standInAmplifier);
		compoundTag.m_128405_("Duration", standInDuration);
		compoundTag.m_128379_("Ambient", standInAmbient);
		compoundTag.m_128379_("ShowParticles", standInVisible);
		compoundTag.m_128379_("ShowIcon", standInShowIcon);
		return compoundTag;
	}

	/** load: the effect saved by m_19555_, or null when its effect is unknown. */
	public static net.minecraft.world.effect.MobEffectInstance m_19560_(net.minecraft.nbt.CompoundTag compoundTag) {
		net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(compoundTag.m_128461_("forge:id"));
		MobEffect effect = id == null ? null : net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS.getValue(id);
		if (effect == null)
			return null;
		MobEffectInstance instance = new MobEffectInstance();
		instance.standInSet(effect, compoundTag.m_128451_("Duration"), compoundTag.m_128451_("Amplifier"), compoundTag.m_128471_("Ambient"), compoundTag.m_128471_("ShowParticles"), compoundTag.m_128471_("ShowIcon"));
		return instance;
	}

	/** getEffect */
	public net.minecraft.world.effect.MobEffect m_19544_() {
		return standInEffect;
	}

	/** getDescriptionId */
	public String m_19576_() {
		return m_19544_() == null ? "effect.unknown" : m_19544_().m_19481_();
	}

	public MobEffectInstance(net.minecraft.world.effect.MobEffect mobEffect, int duration, int amplifier) {
		standInSet(mobEffect, duration, amplifier, false, true, true);
	}

	/** isVisible */
	public boolean m_19572_() {
		return standInVisible;
	}

	/** isAmbient */
	public boolean m_19571_() {
		return standInAmbient;
	}

	public MobEffectInstance(net.minecraft.world.effect.MobEffect mobEffect, int duration) {
		standInSet(mobEffect, duration, 0, false, true, true);
	}

	/** showIcon */
	public boolean m_19575_() {
		return standInShowIcon;
	}

	public MobEffectInstance(net.minecraft.world.effect.MobEffectInstance mobEffectInstance) {
		standInSet(mobEffectInstance.standInEffect, mobEffectInstance.standInDuration, mobEffectInstance.standInAmplifier, mobEffectInstance.standInAmbient, mobEffectInstance.standInVisible, mobEffectInstance.standInShowIcon);
	}

	public int getDuration() {
		return m_19557_();
	}

	public int getAmplifier() {
		return m_19564_();
	}
}
