// Stand-in for Minecraft: AbstractVillager, with only what the mod calls.
package net.minecraft.world.entity.npc;

public abstract class AbstractVillager extends net.minecraft.world.entity.AgeableMob implements net.minecraft.world.entity.npc.Npc {
	protected AbstractVillager() {
	}
}
