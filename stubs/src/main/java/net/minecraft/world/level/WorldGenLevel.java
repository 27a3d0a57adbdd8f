// Stand-in for Minecraft: WorldGenLevel, with only what the mod calls.
package net.minecraft.world.level;

public interface WorldGenLevel extends net.minecraft.world.level.ServerLevelAccessor {
}
