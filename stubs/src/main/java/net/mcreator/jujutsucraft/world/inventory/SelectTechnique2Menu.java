// Stand-in for the base mod: SelectTechnique2Menu, with only what the mod calls.
package net.mcreator.jujutsucraft.world.inventory;

public class SelectTechnique2Menu {
	protected SelectTechnique2Menu() {
	}
}
