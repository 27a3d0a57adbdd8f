// Stand-in for Minecraft: LevelResource, with only what the mod calls.
package net.minecraft.world.level.storage;

public class LevelResource {
	/** ROOT */
	public static final LevelResource f_78182_ = new LevelResource(".");

	private final String id;

	public LevelResource(String id) {
		this.id = id;
	}

}
