// Stand-in for Minecraft: HangingEntity, with only what the mod calls.
package net.minecraft.world.entity.decoration;

public abstract class HangingEntity extends net.minecraft.world.entity.Entity {
	protected HangingEntity() {
	}
}
