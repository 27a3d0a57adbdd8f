// Stand-in for Minecraft: Villager, with only what the mod calls.
package net.minecraft.world.entity.npc;

public class Villager extends net.minecraft.world.entity.npc.AbstractVillager {
	protected Villager() {
	}
}
