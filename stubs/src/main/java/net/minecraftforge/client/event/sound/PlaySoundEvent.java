// Stand-in for Forge: PlaySoundEvent, posted when the client's sound engine is about to play a sound (it may be replaced; null plays nothing).
package net.minecraftforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

/** Forge's SoundEngine parameter (and its SoundEvent base) are left out: the stand-ins lack that type and the mod does not use it. */
public class PlaySoundEvent extends Event {
	private final String name;
	private final SoundInstance originalSound;
	private SoundInstance sound;

	public PlaySoundEvent(SoundInstance sound) {
		this.originalSound = sound;
		ResourceLocation location = sound == null ? null : sound.m_7904_();
		this.name = location == null ? null : location.m_135815_();
		this.sound = sound;
	}

	/** The path of the sound's id, e.g. "entity.player.levelup". */
	public String getName() {
		return name;
	}

	public SoundInstance getSound() {
		return sound;
	}

	public void setSound(SoundInstance newSound) {
		this.sound = newSound;
	}

	public SoundInstance getOriginalSound() {
		return originalSound;
	}
}
