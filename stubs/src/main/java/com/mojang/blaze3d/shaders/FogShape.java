// Stand-in for Minecraft: FogShape, the shape of the fog (with only what the mod reads through Forge's ViewportEvent.RenderFog).
package com.mojang.blaze3d.shaders;

public enum FogShape {
	SPHERE, CYLINDER;
}
