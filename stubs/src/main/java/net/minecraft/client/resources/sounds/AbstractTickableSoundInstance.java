// Stand-in for Minecraft: AbstractTickableSoundInstance, with only what the mod calls.
package net.minecraft.client.resources.sounds;

public abstract class AbstractTickableSoundInstance extends net.minecraft.client.resources.sounds.AbstractSoundInstance implements net.minecraft.client.resources.sounds.TickableSoundInstance {
	private boolean stopped;

	protected AbstractTickableSoundInstance(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, net.minecraft.util.RandomSource random) {
		super(sound, source, random);
	}

	public boolean m_7801_() {
		return this.stopped;
	}

	protected final void m_119609_() {
		this.stopped = true;
		this.f_119578_ = false;
	}
}
