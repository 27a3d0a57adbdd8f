// Stand-in for Minecraft: ServerLevelAccessor, with only what the mod calls.
package net.minecraft.world.level;

public interface ServerLevelAccessor extends net.minecraft.world.level.LevelAccessor {
	default net.minecraft.world.level.Level m_6018_() {
		return null;
	}
}
