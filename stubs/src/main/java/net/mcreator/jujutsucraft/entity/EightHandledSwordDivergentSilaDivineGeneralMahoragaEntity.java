// Stand-in for the base mod: EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity extends net.minecraft.world.entity.monster.Monster implements software.bernie.geckolib.animatable.GeoEntity {
	protected EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity() {
	}

	public EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity(net.minecraft.world.entity.EntityType<? extends EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}

	public void registerControllers(software.bernie.geckolib.core.animation.AnimatableManager.ControllerRegistrar controllers) {
	}

	/**
	 * Gives null in this stub, where a GeckoLib entity returns its instance cache.
	 */
	public software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache getAnimatableInstanceCache() {
		return null;
	}
}
