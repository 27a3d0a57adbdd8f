// Stand-in for Minecraft: TickableSoundInstance, with only what the mod calls.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends net.minecraft.client.resources.sounds.SoundInstance {
	boolean m_7801_();

	void m_7788_();
}
