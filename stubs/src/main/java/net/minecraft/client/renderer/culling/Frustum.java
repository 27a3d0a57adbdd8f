// Stand-in for Minecraft: Frustum, with only what the mod calls.
package net.minecraft.client.renderer.culling;

public class Frustum {
	public Frustum(org.joml.Matrix4f frustum, org.joml.Matrix4f projection) {
	}

	public boolean m_113029_(net.minecraft.world.phys.AABB aabb) {
		return true;
	}
}
