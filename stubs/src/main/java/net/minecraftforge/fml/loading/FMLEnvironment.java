// Stand-in for Forge: FMLEnvironment, the physical side of this process: the stand-in game runs client and integrated server, so CLIENT.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
	public static final Dist dist = Dist.CLIENT;
	public static final boolean production = false;

	private FMLEnvironment() {
	}
}
