// Stand-in for Minecraft: ModelManager, with only what the mod calls.
package net.minecraft.client.resources.model;

public class ModelManager {
	public ModelManager() {
	}

	public net.minecraft.client.resources.model.BakedModel m_119422_(net.minecraft.client.resources.model.ModelResourceLocation location) {
		return m_119409_();
	}

	public net.minecraft.client.resources.model.BakedModel getModel(net.minecraft.resources.ResourceLocation location) {
		return m_119409_();
	}

	public net.minecraft.client.resources.model.BakedModel m_119409_() {
		// Null here; Minecraft returns the baked missing model.
		return null;
	}

}
