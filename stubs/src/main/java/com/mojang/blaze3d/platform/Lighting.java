// Stand-in for Minecraft's renderer (Blaze3D): Lighting, with only what the mod calls.
package com.mojang.blaze3d.platform;

public class Lighting {
	protected Lighting() {
	}
	public static void m_84931_() {
	}
}
