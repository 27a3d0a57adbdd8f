// Stand-in for Minecraft: SoundInstance, with only what the mod calls.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
	net.minecraft.resources.ResourceLocation m_7904_();

	net.minecraft.sounds.SoundSource m_8070_();

	boolean m_7775_();

	boolean m_7796_();

	int m_7766_();

	float m_7769_();

	float m_7783_();

	double m_7772_();

	double m_7780_();

	double m_7778_();

	net.minecraft.client.resources.sounds.SoundInstance.Attenuation m_7438_();

	default boolean m_7767_() {
		return false;
	}

	default boolean m_7784_() {
		return true;
	}

	static net.minecraft.util.RandomSource m_235150_() {
		return net.minecraft.util.RandomSource.m_216327_();
	}

	default net.minecraft.resources.ResourceLocation getLocation() {
		return m_7904_();
	}

	default double getX() {
		return m_7772_();
	}

	default double getY() {
		return m_7780_();
	}

	default double getZ() {
		return m_7778_();
	}

	default net.minecraft.sounds.SoundSource getSource() {
		return m_8070_();
	}

	public enum Attenuation {
		NONE,
		LINEAR;
	}
}
