// Stand-in for Minecraft: MobEffects, with only what the mod calls.
package net.minecraft.world.effect;

/**
 * Only f_19616_ carries an attribute modifier here; in Minecraft the speed, slowness, strength,
 * weakness and mining-fatigue effects also change attributes, and regeneration, poison and others
 * act each tick through their own classes, which these plain MobEffect objects, whose tick rule
 * always says no, never do.
 */
public class MobEffects {
	protected MobEffects() {
	}

	public static final MobEffect f_19597_ = new MobEffect(MobEffectCategory.HARMFUL, 0x8BAFE0);
	public static final MobEffect f_19606_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x9146F0);
	public static final MobEffect f_19617_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x2552A5);
	public static final MobEffect f_19596_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x33EBFF);
	public static final MobEffect f_19600_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xFFC700);
	public static final MobEffect f_19610_ = new MobEffect(MobEffectCategory.HARMFUL, 0x1F1F23);
	public static final MobEffect f_19613_ = new MobEffect(MobEffectCategory.HARMFUL, 0x484D48);
	/** HEALTH_BOOST: 4 max health a level; when it ends, health above the max comes down to it. */
	public static final MobEffect f_19616_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xF87D23) {
		@Override
		public void m_6386_(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.entity.ai.attributes.AttributeMap attributeMap, int amplifier) {
			super.m_6386_(entity, attributeMap, amplifier);
			if (entity.m_21223_() > entity.m_21233_())
				entity.m_21153_(entity.m_21233_());
		}
	}.m_19472_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_, "101f25da-b870-48be-901d-5e5cf05695be", 4.0D, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION);
	public static final MobEffect f_19607_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xFF9900);
	public static final MobEffect f_19605_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xCD5CAB);
	public static final MobEffect f_19614_ = new MobEffect(MobEffectCategory.HARMFUL, 0x87A363);
	public static final MobEffect f_19615_ = new MobEffect(MobEffectCategory.HARMFUL, 0x736156);
	public static final MobEffect f_19618_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xF82423);
	public static final MobEffect f_19611_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xC2FF66);
	public static final MobEffect f_19619_ = new MobEffect(MobEffectCategory.NEUTRAL, 0x94A061);
	public static final MobEffect f_19604_ = new MobEffect(MobEffectCategory.HARMFUL, 0x551D4A);
	public static final MobEffect f_216964_ = new MobEffect(MobEffectCategory.HARMFUL, 0x292721);
	public static final MobEffect f_19599_ = new MobEffect(MobEffectCategory.HARMFUL, 0x4A4217);
	public static final MobEffect f_19612_ = new MobEffect(MobEffectCategory.HARMFUL, 0x587653);
	public static final MobEffect f_19620_ = new MobEffect(MobEffectCategory.HARMFUL, 0xCEFFFF);
	public static final MobEffect f_19591_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xF3CFB9);
	public static final MobEffect f_19598_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xD9C043);
	public static final MobEffect f_19609_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xF6F6F6);
	public static final MobEffect f_19603_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xFDFF84);
	public static final MobEffect f_19608_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x98DAC0);
	public static final MobEffect f_19593_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x88A3BE);
	public static final MobEffect f_19592_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x1DC2D1);
	public static final MobEffect f_19601_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xF82423);
	public static final MobEffect f_19590_ = new MobEffect(MobEffectCategory.HARMFUL, 0xC0A44D);
	public static final MobEffect DAMAGE_BOOST = f_19600_;
	public static final MobEffect MOVEMENT_SPEED = f_19596_;
	public static final MobEffect DAMAGE_RESISTANCE = f_19606_;
	public static final MobEffect REGENERATION = f_19605_;
	public static final MobEffect FIRE_RESISTANCE = f_19607_;
	public static final MobEffect ABSORPTION = f_19617_;
	public static final MobEffect POISON = f_19614_;
	public static final MobEffect MOVEMENT_SLOWDOWN = f_19597_;
	public static final MobEffect CONFUSION = f_19604_;
	public static final MobEffect GLOWING = f_19619_;
	public static final MobEffect WEAKNESS = f_19613_;
	public static final MobEffect DIG_SLOWDOWN = f_19599_;
	public static final MobEffect INVISIBILITY = f_19609_;
	public static final MobEffect BLINDNESS = f_19610_;
}
