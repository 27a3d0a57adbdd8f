// Stand-in for Minecraft: PrimedTnt, with only what the mod calls.
package net.minecraft.world.entity.item;

public class PrimedTnt extends net.minecraft.world.entity.Entity implements net.minecraft.world.entity.TraceableEntity {
	protected PrimedTnt() {
	}
}
