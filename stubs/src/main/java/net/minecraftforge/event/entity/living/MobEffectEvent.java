// Stand-in for Forge: MobEffectEvent, the events about a mob effect on a living entity (added, applicable, removed, expired).
package net.minecraftforge.event.entity.living;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class MobEffectEvent extends LivingEvent {
	protected final MobEffectInstance effectInstance;

	public MobEffectEvent(LivingEntity living, MobEffectInstance effectInstance) {
		super(living);
		this.effectInstance = effectInstance;
	}

	/** May be null (e.g. Remove of an effect the entity does not have). */
	public MobEffectInstance getEffectInstance() {
		return effectInstance;
	}

	/** Posted when an effect is removed (not when it runs out); cancel to keep it. */
	@Cancelable
	public static class Remove extends MobEffectEvent {
		private final MobEffect effect;

		public Remove(LivingEntity living, MobEffect effect) {
			super(living, living.m_21124_(effect));
			this.effect = effect;
		}

		public Remove(LivingEntity living, MobEffectInstance effectInstance) {
			super(living, effectInstance);
			this.effect = effectInstance.m_19544_();
		}

		public MobEffect getEffect() {
			return effect;
		}
	}

	/** Asks whether an effect may be applied: ALLOW, DENY, or DEFAULT for the effect's own rule. */
	@Event.HasResult
	public static class Applicable extends MobEffectEvent {
		public Applicable(LivingEntity living, MobEffectInstance effectInstance) {
			super(living, effectInstance);
		}
	}

	/** Posted when an effect is added or updated; the old instance is null when the effect is new. */
	public static class Added extends MobEffectEvent {
		private final MobEffectInstance oldEffectInstance;
		private final Entity source;

		public Added(LivingEntity living, MobEffectInstance oldEffectInstance, MobEffectInstance newEffectInstance, Entity source) {
			super(living, newEffectInstance);
			this.oldEffectInstance = oldEffectInstance;
			this.source = source;
		}

		public MobEffectInstance getOldEffectInstance() {
			return oldEffectInstance;
		}

	}

	/** Posted when an effect runs out. */
	public static class Expired extends MobEffectEvent {
		public Expired(LivingEntity living, MobEffectInstance effectInstance) {
			super(living, effectInstance);
		}
	}
}
