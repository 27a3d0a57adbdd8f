// Stand-in for Minecraft: WorldOpenFlows, with only what the mod calls.
package net.minecraft.client.gui.screens.worldselection;

/**
 * Both level methods have empty bodies here, so no world is created or opened, unlike Minecraft's
 * WorldOpenFlows.
 */
public class WorldOpenFlows {
	public WorldOpenFlows() {
	}

	/** createFreshLevel */
	public void m_233157_(String levelName, net.minecraft.world.level.LevelSettings levelSettings, net.minecraft.world.level.levelgen.WorldOptions worldOptions, java.util.function.Function<net.minecraft.core.RegistryAccess, ?> dimensionsGetter) {
	}

	public void createFreshLevel(String levelName, net.minecraft.world.level.LevelSettings levelSettings, net.minecraft.world.level.levelgen.WorldOptions worldOptions, java.util.function.Function<net.minecraft.core.RegistryAccess, ?> dimensionsGetter) {
		m_233157_(levelName, levelSettings, worldOptions, dimensionsGetter);
	}

	/** loadLevel */
	public void m_233133_(net.minecraft.client.gui.screens.Screen lastScreen, String levelName) {
	}

	public void loadLevel(net.minecraft.client.gui.screens.Screen lastScreen, String levelName) {
		m_233133_(lastScreen, levelName);
	}
}
