// Stand-in for Minecraft: SoundEvent, with only what the mod calls.
package net.minecraft.sounds;

public class SoundEvent {
	private final net.minecraft.resources.ResourceLocation location;

	protected SoundEvent(net.minecraft.resources.ResourceLocation location) {
		this.location = location;
	}

	public static SoundEvent m_262824_(net.minecraft.resources.ResourceLocation location) {
		return new SoundEvent(location);
	}

	public net.minecraft.resources.ResourceLocation m_11660_() {
		return location;
	}
	/** getRange: how far the sound carries at the volume. */
	public float m_215668_(float volume) {
		return volume > 1.0F ? 16.0F * volume : 16.0F;
	}
}
