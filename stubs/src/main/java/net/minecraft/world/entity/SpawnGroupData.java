// Stand-in for Minecraft: SpawnGroupData, with only what the mod calls.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
