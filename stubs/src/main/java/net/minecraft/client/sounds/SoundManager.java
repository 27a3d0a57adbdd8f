// Stand-in for Minecraft: SoundManager, with only what the mod calls.
package net.minecraft.client.sounds;

public class SoundManager {
	private final java.util.List<net.minecraft.client.resources.sounds.SoundInstance> playing = new java.util.ArrayList<>();

	public SoundManager() {
	}

	public void m_120367_(net.minecraft.client.resources.sounds.SoundInstance sound) {
		playing.add(sound);
	}

	public void m_120358_(net.minecraft.sounds.SoundSource source, float volume) {
	}

}
