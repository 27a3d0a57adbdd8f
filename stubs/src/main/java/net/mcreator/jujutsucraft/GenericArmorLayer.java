// Stand-in for the base mod: GenericArmorLayer, with only what the mod calls.
package net.mcreator.jujutsucraft;

public class GenericArmorLayer extends software.bernie.geckolib.renderer.layer.ItemArmorGeoLayer {
	protected GenericArmorLayer() {
		super(null);
	}
	public GenericArmorLayer(software.bernie.geckolib.renderer.DynamicGeoEntityRenderer<?> dynamicGeoEntityRenderer) {
		super((software.bernie.geckolib.renderer.GeoRenderer) dynamicGeoEntityRenderer);
	}
}
