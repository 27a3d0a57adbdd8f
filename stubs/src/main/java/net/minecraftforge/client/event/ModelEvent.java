// Stand-in for Forge: ModelEvent, the events about loading models (RegisterAdditional: handlers name models to load that no block or item uses).
package net.minecraftforge.client.event;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public abstract class ModelEvent extends Event {
	protected ModelEvent() {
	}

	public static class RegisterAdditional extends ModelEvent implements IModBusEvent {
		private final Set<ResourceLocation> models;

		public RegisterAdditional(Set<ResourceLocation> models) {
			this.models = models;
		}

		public void register(ResourceLocation model) {
			models.add(model);
		}
	}
}
