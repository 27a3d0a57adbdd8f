// Stand-in for the base mod: SukunaPerfectEntity, with only what the mod calls.
package net.mcreator.jujutsucraft.entity;

public class SukunaPerfectEntity extends net.minecraft.world.entity.monster.Monster implements software.bernie.geckolib.animatable.GeoEntity {
	protected SukunaPerfectEntity() {
	}

	public SukunaPerfectEntity(net.minecraft.world.entity.EntityType<? extends SukunaPerfectEntity> type, net.minecraft.world.level.Level world) {
		super(type, world);
	}
	public void m_6075_() {
	}

	public net.minecraft.world.entity.SpawnGroupData m_6518_(net.minecraft.world.level.ServerLevelAccessor world, net.minecraft.world.DifficultyInstance difficulty, net.minecraft.world.entity.MobSpawnType reason, net.minecraft.world.entity.SpawnGroupData data, net.minecraft.nbt.CompoundTag tag) {
		return null;
	}

	public void registerControllers(software.bernie.geckolib.core.animation.AnimatableManager.ControllerRegistrar controllers) {
	}

	/**
	 * Empty, so LivingEntity's death countdown and removal never run.
	 */
	protected void m_6153_() {
	}

	public String getTexture() {
		return null;
	}

	public void triggerAnim(String string, String string2) {
	}

	/**
	 * Null here, though GeckoLib expects a cache.
	 */
	public software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache getAnimatableInstanceCache() {
		return null;
	}
}
