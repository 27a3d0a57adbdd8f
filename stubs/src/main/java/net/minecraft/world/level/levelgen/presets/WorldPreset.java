// Stand-in for Minecraft: WorldPreset, with only what the mod calls.
package net.minecraft.world.level.levelgen.presets;

public class WorldPreset {
	public WorldPreset() {
	}

	/** createWorldDimensions */
	public net.minecraft.world.level.levelgen.WorldDimensions m_247748_() {
		return new net.minecraft.world.level.levelgen.WorldDimensions();
	}

	public net.minecraft.world.level.levelgen.WorldDimensions createWorldDimensions() {
		return m_247748_();
	}
}
