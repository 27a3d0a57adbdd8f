// Stand-in for the base mod: EightHandledSwordDivergentSilaDivineGeneralMahoragaRenderer, with only what the mod calls.
package net.mcreator.jujutsucraft.client.renderer;

public class EightHandledSwordDivergentSilaDivineGeneralMahoragaRenderer extends software.bernie.geckolib.renderer.GeoEntityRenderer<net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity> {
	protected EightHandledSwordDivergentSilaDivineGeneralMahoragaRenderer() {
		super(null, null);
	}
}
