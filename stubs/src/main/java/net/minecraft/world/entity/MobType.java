// Stand-in for Minecraft: MobType, with only what the mod calls.
package net.minecraft.world.entity;

public class MobType {
	/** UNDEFINED */
	public static final MobType f_21640_ = new MobType();

	public MobType() {
	}
}
