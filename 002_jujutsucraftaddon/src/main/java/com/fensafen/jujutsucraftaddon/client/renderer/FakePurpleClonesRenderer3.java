/*
 * Maps the bones of the clone's GeckoLib model to armor. For each bone it decides which equipped
 * stack the bone shows, which equipment slot it counts as, and which part of the vanilla humanoid
 * model supplies its geometry. The parent armor layer asks these three overrides bone by bone, and
 * a null stack leaves a bone without armor. The boot bones left_leg_boot and right_leg_boot count
 * as feet armor, like armorRightFoot and armorLeftFoot. The model part chosen for a bone changes
 * when the FEET item's registry name contains zenin_boot.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.FakePurpleClonesEntity;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.ItemArmorGeoLayer;

class FakePurpleClonesRenderer3 extends ItemArmorGeoLayer<FakePurpleClonesEntity> {
	public FakePurpleClonesRenderer3(FakePurpleClonesRenderer parentRenderer, GeoRenderer<FakePurpleClonesEntity> renderer) {
		super(renderer);
	}

	@Override
	@Nullable
	protected ItemStack getArmorItemForBone(GeoBone bone, FakePurpleClonesEntity animatable) {
		return switch (bone.getName()) {
			// Both arm bones share the chestplate with the body, so a chestplate covers the torso
			// and both arms.
			case "armorBody", "armorArmRight", "armorArmLeft" -> this.chestplateStack;
			case "armorRightFoot", "armorLeftFoot" -> this.bootsStack;
			case "armorRightLeg", "armorLeftLeg" -> this.leggingsStack;
			case "armorHead" -> this.helmetStack;
			// The boot bones reuse the boots stack, so feet armor can appear on both the foot
			// bones and these boot bones.
			case "left_leg_boot", "right_leg_boot" -> this.bootsStack;
			default -> null;
		};
	}

	@Override
	@Nonnull
	protected EquipmentSlot getEquipmentSlotForBone(GeoBone bone, ItemStack stack, FakePurpleClonesEntity animatable) {
		return switch (bone.getName()) {
			case "armorHead" -> EquipmentSlot.HEAD;
			case "armorBody" -> EquipmentSlot.CHEST;
			case "armorRightFoot", "armorLeftFoot", "left_leg_boot", "right_leg_boot" -> EquipmentSlot.FEET;
			case "armorRightLeg", "armorLeftLeg" -> EquipmentSlot.LEGS;
			case "armorArmRight", "armorArmLeft" -> EquipmentSlot.CHEST;
			// Any bone not listed falls back to the parent's slot choice.
			default -> super.getEquipmentSlotForBone(bone, stack, animatable);
		};
	}

	@Override
	@Nonnull
	protected ModelPart getModelPartForBone(GeoBone bone, EquipmentSlot slot, ItemStack stack, FakePurpleClonesEntity animatable, HumanoidModel<?> baseModel) {
		// When the registry name of the item from m_6844_(EquipmentSlot.FEET) contains zenin_boot,
		// the boot bones bind to the same parts as the legs. For example, right_leg_boot gets
		// f_102813_, as armorRightLeg does. In this branch armorRightFoot and armorLeftFoot have
		// no case, so they go to the parent.
		if (ForgeRegistries.ITEMS.getKey(animatable.m_6844_(EquipmentSlot.FEET).m_41720_()).toString().contains("zenin_boot") 
			|| ForgeRegistries.ITEMS.getKey(animatable.m_6844_(EquipmentSlot.FEET).m_41720_()).toString().contains("zenin_boot")) {
			return switch (bone.getName()) {
				case "armorRightLeg", "right_leg_boot" -> baseModel.f_102813_;
				case "armorLeftLeg", "left_leg_boot" -> baseModel.f_102814_;
				case "armorBody" -> baseModel.f_102810_;
				case "armorArmRight" -> baseModel.f_102811_;
				case "armorArmLeft" -> baseModel.f_102812_;
				case "armorHead" -> baseModel.f_102808_;
				default -> super.getModelPartForBone(bone, slot, stack, animatable, baseModel);
			};
		}
		// Otherwise the boot bones have no case and fall to the parent's default, while each foot
		// bone reuses the same part as the leg on its side.
		return switch (bone.getName()) {
			case "armorBody" -> baseModel.f_102810_;
			case "armorRightFoot" -> baseModel.f_102813_;
			case "armorLeftFoot" -> baseModel.f_102814_;
			case "armorRightLeg" -> baseModel.f_102813_;
			case "armorLeftLeg" -> baseModel.f_102814_;
			case "armorArmRight" -> baseModel.f_102811_;
			case "armorArmLeft" -> baseModel.f_102812_;
			case "armorHead" -> baseModel.f_102808_;
			default -> super.getModelPartForBone(bone, slot, stack, animatable, baseModel);
		};
	}
}
