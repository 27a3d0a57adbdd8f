// Stand-in for Minecraft: ModelLayers, with only what the mod calls.
package net.minecraft.client.model.geom;

public class ModelLayers {
	protected ModelLayers() {
	}

	/**
	 * Unlike Minecraft, which records every layer and throws on a duplicate, this stub records
	 * nothing.
	 */
	private static net.minecraft.client.model.geom.ModelLayerLocation main(String name, String layer) {
		return new net.minecraft.client.model.geom.ModelLayerLocation(new net.minecraft.resources.ResourceLocation("minecraft", name), layer);
	}

	public static final net.minecraft.client.model.geom.ModelLayerLocation f_171162_ = main("player", "main");

	public static final net.minecraft.client.model.geom.ModelLayerLocation f_171164_ = main("player", "inner_armor");

	public static final net.minecraft.client.model.geom.ModelLayerLocation f_171165_ = main("player", "outer_armor");

	public static final net.minecraft.client.model.geom.ModelLayerLocation f_171166_ = main("player_slim", "main");

}
