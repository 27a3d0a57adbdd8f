// Stand-in for Minecraft: Vex, with only what the mod calls.
package net.minecraft.world.entity.monster;

public class Vex extends net.minecraft.world.entity.monster.Monster implements net.minecraft.world.entity.TraceableEntity {
	protected Vex() {
	}
}
