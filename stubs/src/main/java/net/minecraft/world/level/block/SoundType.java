// Stand-in for Minecraft: SoundType, with only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * All four sound types here use one sound event for break, step, place, hit and fall, at volume
 * and pitch 1, where Minecraft gives each its own sounds.
 */
public class SoundType {
	/** STONE */
	public static final SoundType f_56742_ = new SoundType(1.0F, 1.0F, SoundEvents.f_12442_, SoundEvents.f_12442_, SoundEvents.f_12442_, SoundEvents.f_12442_, SoundEvents.f_12442_);
	/** MUD */
	public static final SoundType f_56746_ = new SoundType(1.0F, 1.0F, SoundEvents.f_12442_, SoundEvents.f_12442_, SoundEvents.f_12442_, SoundEvents.f_12442_, SoundEvents.f_12442_);
	/** AMETHYST */
	public static final SoundType f_154654_ = new SoundType(1.0F, 1.0F, SoundEvents.f_12442_, SoundEvents.f_12442_, SoundEvents.f_12442_, SoundEvents.f_12442_, SoundEvents.f_12442_);
	public static final SoundType f_56736_ = new SoundType(1.0F, 1.0F, SoundEvents.f_12442_, SoundEvents.f_12442_, SoundEvents.f_12442_, SoundEvents.f_12442_, SoundEvents.f_12442_);

	private final float volume;
	private final float pitch;
	private final SoundEvent breakSound;
	private final SoundEvent stepSound;
	private final SoundEvent placeSound;
	private final SoundEvent hitSound;
	private final SoundEvent fallSound;

	public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound, SoundEvent hitSound, SoundEvent fallSound) {
		this.volume = volume;
		this.pitch = pitch;
		this.breakSound = breakSound;
		this.stepSound = stepSound;
		this.placeSound = placeSound;
		this.hitSound = hitSound;
		this.fallSound = fallSound;
	}

	/** getBreakSound */
	public SoundEvent m_56775_() {
		return breakSound;
	}

}
