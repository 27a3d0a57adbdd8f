// Stand-in for authlib: MinecraftProfileTexture, with only what the mod calls.
package com.mojang.authlib.minecraft;

public class MinecraftProfileTexture {
	protected MinecraftProfileTexture() {
	}

	public enum Type {
		SKIN,
		;
	}
}
