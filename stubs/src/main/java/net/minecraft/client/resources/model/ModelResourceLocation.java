// Stand-in for Minecraft: ModelResourceLocation, with only what the mod calls.
package net.minecraft.client.resources.model;

public class ModelResourceLocation extends net.minecraft.resources.ResourceLocation {
	public ModelResourceLocation(net.minecraft.resources.ResourceLocation location, String variant) {
		super(location.m_135827_(), location.m_135815_());
	}
}
