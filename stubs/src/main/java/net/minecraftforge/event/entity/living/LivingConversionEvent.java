// Stand-in for Forge: LivingConversionEvent, posted when a living entity is about to turn into another type (Pre: cancel to stop it).
package net.minecraftforge.event.entity.living;

import java.util.function.Consumer;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

public class LivingConversionEvent extends LivingEvent {
	public LivingConversionEvent(LivingEntity entity) {
		super(entity);
	}

	@Cancelable
	public static class Pre extends LivingConversionEvent {
		private final EntityType<? extends LivingEntity> outcome;
		private final Consumer<Integer> timer;

		public Pre(LivingEntity entity, EntityType<? extends LivingEntity> outcome, Consumer<Integer> timer) {
			super(entity);
			this.outcome = outcome;
			this.timer = timer;
		}

	}
}
