// Stand-in for Minecraft: MobType, with only what the mod calls.
package net.minecraft.world.entity;

public class MobType {
	protected MobType() {
	}
	public static net.minecraft.world.entity.MobType f_21640_;
}
