// Stand-in for the base mod: SelectTechniqueMenu, with only what the mod calls.
package net.mcreator.jujutsucraft.world.inventory;

public class SelectTechniqueMenu {
	protected SelectTechniqueMenu() {
	}
	public static java.util.Map<String, Object> guistate;
}
