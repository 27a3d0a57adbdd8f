// Stand-in for Minecraft: WorldPresets, with only what the mod calls.
package net.minecraft.world.level.levelgen.presets;

public class WorldPresets {
	protected WorldPresets() {
	}

	/** FLAT */
	public static final net.minecraft.resources.ResourceKey<WorldPreset> f_226438_ = net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256729_, new net.minecraft.resources.ResourceLocation("minecraft", "flat"));
	public static final net.minecraft.resources.ResourceKey<WorldPreset> FLAT = f_226438_;
}
