// Stand-in for Minecraft: SimpleSoundInstance, with only what the mod calls.
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance extends net.minecraft.client.resources.sounds.AbstractSoundInstance {
	public SimpleSoundInstance(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch, net.minecraft.util.RandomSource random, double x, double y, double z) {
		this(sound.m_11660_(), source, volume, pitch, random, false, 0, net.minecraft.client.resources.sounds.SoundInstance.Attenuation.LINEAR, x, y, z, false);
	}

	public SimpleSoundInstance(net.minecraft.resources.ResourceLocation location, net.minecraft.sounds.SoundSource source, float volume, float pitch, net.minecraft.util.RandomSource random, boolean looping, int delay, net.minecraft.client.resources.sounds.SoundInstance.Attenuation attenuation, double x, double y, double z, boolean relative) {
		super(location, source, random);
		this.f_119573_ = volume;
		this.f_119574_ = pitch;
		this.f_119575_ = x;
		this.f_119576_ = y;
		this.f_119577_ = z;
		this.f_119578_ = looping;
		this.f_119579_ = delay;
		this.f_119580_ = attenuation;
		this.f_119582_ = relative;
	}

	public static net.minecraft.client.resources.sounds.SimpleSoundInstance m_119752_(net.minecraft.sounds.SoundEvent sound, float pitch) {
		return m_119755_(sound, pitch, 0.25F);
	}

	public static net.minecraft.client.resources.sounds.SimpleSoundInstance m_119755_(net.minecraft.sounds.SoundEvent sound, float pitch, float volume) {
		return new net.minecraft.client.resources.sounds.SimpleSoundInstance(sound.m_11660_(), net.minecraft.sounds.SoundSource.MASTER, volume, pitch, net.minecraft.client.resources.sounds.SoundInstance.m_235150_(), false, 0, net.minecraft.client.resources.sounds.SoundInstance.Attenuation.NONE, 0.0D, 0.0D, 0.0D, true);
	}
}
