// Stand-in for the base mod: EntityProjectionSorceryRenderer, with only what the mod calls.
package net.mcreator.jujutsucraft.client.renderer;

public class EntityProjectionSorceryRenderer {
	protected EntityProjectionSorceryRenderer() {
	}
}
