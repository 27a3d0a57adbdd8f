// Stand-in for the base mod: GenericItemLayer, with only what the mod calls.
package net.mcreator.jujutsucraft;

public class GenericItemLayer extends software.bernie.geckolib.renderer.layer.BlockAndItemGeoLayer {
	protected GenericItemLayer() {
		super(null);
	}
	public GenericItemLayer(software.bernie.geckolib.renderer.DynamicGeoEntityRenderer<?> dynamicGeoEntityRenderer) {
		super((software.bernie.geckolib.renderer.GeoRenderer) dynamicGeoEntityRenderer);
	}
}
