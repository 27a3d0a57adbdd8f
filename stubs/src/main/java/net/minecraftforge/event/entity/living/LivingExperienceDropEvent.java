// Stand-in for Forge: LivingExperienceDropEvent, posted when a living entity drops experience (amount may change; cancel for none).
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingExperienceDropEvent extends LivingEvent {
	private final Player attackingPlayer;
	private final int originalExperiencePoints;
	private int droppedExperiencePoints;

	public LivingExperienceDropEvent(LivingEntity entity, Player attackingPlayer, int originalExperience) {
		super(entity);
		this.attackingPlayer = attackingPlayer;
		this.originalExperiencePoints = this.droppedExperiencePoints = originalExperience;
	}

}
