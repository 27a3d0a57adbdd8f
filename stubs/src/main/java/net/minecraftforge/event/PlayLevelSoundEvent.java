// Stand-in for Forge: PlayLevelSoundEvent, posted when a sound is played in a level at an entity or a position (sound, volume and pitch may change; cancel for silence).
package net.minecraftforge.event;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class PlayLevelSoundEvent extends Event {
	private final Level level;
	private final float originalVolume;
	private final float originalPitch;
	private Holder<SoundEvent> sound;
	private SoundSource source;
	/**
	 * newVolume and newPitch always keep the values given to the constructor. This stub has no
	 * setNewVolume, setNewPitch or setSource, unlike Forge, where handlers can change the volume,
	 * the pitch and the source.
	 */
	private float newVolume;
	private float newPitch;

	public PlayLevelSoundEvent(Level level, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
		this.level = level;
		this.sound = sound;
		this.source = source;
		this.newVolume = volume;
		this.newPitch = pitch;
		this.originalVolume = volume;
		this.originalPitch = pitch;
	}

	public Level getLevel() {
		return level;
	}

	/** The sound played; null plays nothing. */
	public Holder<SoundEvent> getSound() {
		return sound;
	}

	public void setSound(Holder<SoundEvent> sound) {
		this.sound = sound;
	}

	public SoundSource getSource() {
		return source;
	}

	public float getOriginalVolume() {
		return originalVolume;
	}

	public float getOriginalPitch() {
		return originalPitch;
	}

	public float getNewVolume() {
		return newVolume;
	}

	public float getNewPitch() {
		return newPitch;
	}

	public static class AtEntity extends PlayLevelSoundEvent {
		private final Entity entity;

		public AtEntity(Entity entity, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
			super(entity.m_9236_(), sound, source, volume, pitch);
			this.entity = entity;
		}

		public Entity getEntity() {
			return entity;
		}
	}

	public static class AtPosition extends PlayLevelSoundEvent {
		private final Vec3 position;

		public AtPosition(Level level, Vec3 position, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
			super(level, sound, source, volume, pitch);
			this.position = position;
		}

		public Vec3 getPosition() {
			return position;
		}
	}
}
