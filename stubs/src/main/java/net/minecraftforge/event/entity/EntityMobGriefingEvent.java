// Stand-in for Forge: EntityMobGriefingEvent, asks whether an entity may grief (ALLOW, DENY, or DEFAULT for the game rule).
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

@Event.HasResult
public class EntityMobGriefingEvent extends EntityEvent {
	public EntityMobGriefingEvent(Entity entity) {
		super(entity);
	}
}
