// Stand-in for Minecraft: AbstractSoundInstance, with only what the mod calls.
package net.minecraft.client.resources.sounds;

public abstract class AbstractSoundInstance implements net.minecraft.client.resources.sounds.SoundInstance {
	protected final net.minecraft.sounds.SoundSource f_119571_;
	protected final net.minecraft.resources.ResourceLocation f_119572_;
	protected float f_119573_ = 1.0F;
	protected float f_119574_ = 1.0F;
	protected double f_119575_;
	protected double f_119576_;
	protected double f_119577_;
	protected boolean f_119578_;
	protected int f_119579_;
	protected net.minecraft.client.resources.sounds.SoundInstance.Attenuation f_119580_ = net.minecraft.client.resources.sounds.SoundInstance.Attenuation.LINEAR;
	protected boolean f_119582_;
	protected net.minecraft.util.RandomSource f_119581_;

	protected AbstractSoundInstance(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, net.minecraft.util.RandomSource random) {
		this(sound == null ? null : sound.m_11660_(), source, random);
	}

	protected AbstractSoundInstance(net.minecraft.resources.ResourceLocation location, net.minecraft.sounds.SoundSource source, net.minecraft.util.RandomSource random) {
		this.f_119572_ = location;
		this.f_119571_ = source;
		this.f_119581_ = random;
	}

	public net.minecraft.resources.ResourceLocation m_7904_() {
		return f_119572_;
	}

	public net.minecraft.sounds.SoundSource m_8070_() {
		return f_119571_;
	}

	public boolean m_7775_() {
		return f_119578_;
	}

	public int m_7766_() {
		return f_119579_;
	}

	public float m_7769_() {
		// Returns the field as it is; Minecraft multiplies it by a value sampled from the resolved
		// sound's volume.
		return f_119573_;
	}

	public float m_7783_() {
		// Also unscaled here; Minecraft samples the resolved sound's pitch in the same way.
		return f_119574_;
	}

	public double m_7772_() {
		return f_119575_;
	}

	public double m_7780_() {
		return f_119576_;
	}

	public double m_7778_() {
		return f_119577_;
	}

	public net.minecraft.client.resources.sounds.SoundInstance.Attenuation m_7438_() {
		return f_119580_;
	}

	public boolean m_7796_() {
		return f_119582_;
	}

	public String toString() {
		return "SoundInstance[" + f_119572_ + "]";
	}
}
