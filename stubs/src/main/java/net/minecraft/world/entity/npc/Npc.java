// Stand-in for Minecraft: Npc, with only what the mod calls.
package net.minecraft.world.entity.npc;

public interface Npc {
}
