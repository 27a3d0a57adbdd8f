// Stand-in for Forge: IClientItemExtensions, with only what the mod calls.
package net.minecraftforge.client.extensions.common;

public interface IClientItemExtensions {
	default net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer getCustomRenderer() {
		// This stub returns null, unlike Forge, which returns the item renderer's block entity
		// renderer.
		return null;
	}

	default net.minecraft.client.model.HumanoidModel<?> getHumanoidArmorModel(net.minecraft.world.entity.LivingEntity livingEntity, net.minecraft.world.item.ItemStack itemStack, net.minecraft.world.entity.EquipmentSlot equipmentSlot, net.minecraft.client.model.HumanoidModel<?> original) {
		return original;
	}
}
