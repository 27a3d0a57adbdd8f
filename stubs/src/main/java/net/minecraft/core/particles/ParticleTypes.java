// Stand-in for Minecraft: ParticleTypes, with only what the mod calls.
package net.minecraft.core.particles;

/**
 * Each type here is a plain object that is never registered, unlike Minecraft, where every
 * particle type is registered under its name in the particle type registry.
 */
public class ParticleTypes {
	protected ParticleTypes() {
	}

	public static final SimpleParticleType f_123747_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123810_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_175830_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123813_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123755_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123745_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123750_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123809_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123762_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123808_ = new SimpleParticleType(false);
	public static final ParticleType<BlockParticleOption> f_123794_ = new ParticleType<>(false) {};
	public static final SimpleParticleType f_123759_ = new SimpleParticleType(false);
	public static final ParticleType<ItemParticleOption> f_123752_ = new ParticleType<>(false) {};
	public static final SimpleParticleType f_123789_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123766_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123796_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123797_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123792_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123746_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123765_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123748_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123769_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123795_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123753_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123777_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123744_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_235898_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_175833_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123760_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123800_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123812_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123799_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123804_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_175827_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_235902_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123815_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123771_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123798_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123776_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123758_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_175821_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123756_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123783_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123790_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123749_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_175828_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_276452_ = new SimpleParticleType(false);
	public static final SimpleParticleType f_123767_ = new SimpleParticleType(false);
	public static final ParticleType<BlockParticleOption> BLOCK = f_123794_;
	public static final SimpleParticleType END_ROD = f_123810_;
	public static final SimpleParticleType ELECTRIC_SPARK = f_175827_;
	public static final SimpleParticleType ENCHANT = f_123809_;
	public static final SimpleParticleType SWEEP_ATTACK = f_123766_;
	public static final SimpleParticleType ENCHANTED_HIT = f_123808_;
	public static final SimpleParticleType CRIT = f_123797_;
	public static final SimpleParticleType FLASH = f_123747_;
	public static final SimpleParticleType SOUL_FIRE_FLAME = f_123745_;
	public static final SimpleParticleType PORTAL = f_123760_;
}
