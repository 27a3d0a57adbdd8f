// Stand-in for Forge: LivingKnockBackEvent, posted when a living entity is knocked back (values may change; cancel for none).
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingKnockBackEvent extends LivingEvent {
	protected float strength;
	protected double ratioX, ratioZ;
	protected final float originalStrength;
	protected final double originalRatioX, originalRatioZ;

	public LivingKnockBackEvent(LivingEntity target, float strength, double ratioX, double ratioZ) {
		super(target);
		this.strength = this.originalStrength = strength;
		this.ratioX = this.originalRatioX = ratioX;
		this.ratioZ = this.originalRatioZ = ratioZ;
	}

	public void setStrength(float strength) {
		this.strength = strength;
	}

}
