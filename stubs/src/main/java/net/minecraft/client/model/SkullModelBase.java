// Stand-in for Minecraft: SkullModelBase, with only what the mod calls.
package net.minecraft.client.model;

public abstract class SkullModelBase extends net.minecraft.client.model.Model {
	public SkullModelBase() {
		super(net.minecraft.client.renderer.RenderType::m_110458_);
	}
}
