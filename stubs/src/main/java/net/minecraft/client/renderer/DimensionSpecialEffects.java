// Stand-in for Minecraft: DimensionSpecialEffects, with only what the mod calls.
package net.minecraft.client.renderer;

public abstract class DimensionSpecialEffects {
	private final float cloudLevel;

	/**
	 * Keeps only cloudLevel here; Minecraft also stores the other four settings.
	 */
	public DimensionSpecialEffects(float cloudLevel, boolean hasGround, net.minecraft.client.renderer.DimensionSpecialEffects.SkyType skyType, boolean forceBrightLightmap, boolean constantAmbientLight) {
		this.cloudLevel = cloudLevel;
	}

	public float m_108871_() {
		return cloudLevel;
	}

	public enum SkyType {
		NONE,
		NORMAL,
		END;
	}

	public static class OverworldEffects extends net.minecraft.client.renderer.DimensionSpecialEffects {
		public OverworldEffects() {
			super(192.0F, true, net.minecraft.client.renderer.DimensionSpecialEffects.SkyType.NORMAL, false, false);
		}
	}
}
