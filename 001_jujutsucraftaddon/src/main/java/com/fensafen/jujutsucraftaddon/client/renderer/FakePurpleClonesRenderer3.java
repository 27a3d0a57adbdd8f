/*
 * Chooses, for each bone of the fake purple clone's GeckoLib model, which worn armor stack to
 * draw, which equipment slot it counts as, and which part of the humanoid armor model to draw for
 * it. All three overrides match on the same bone names. Bones they don't recognize get no stack,
 * while the slot and model part fall back to the base layer. The model part mapping switches when
 * the id taken from the entity's FEET item contains "zenin_boot".
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.FakePurpleClonesEntity;
import com.fensafen.jujutsucraftaddon.util.RegistryIdSafety;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.ItemArmorGeoLayer;

class FakePurpleClonesRenderer3 extends ItemArmorGeoLayer<FakePurpleClonesEntity> {
	public FakePurpleClonesRenderer3(FakePurpleClonesRenderer clonesRenderer, GeoRenderer<FakePurpleClonesEntity> renderer) {
		super(renderer);
	}

	@Nullable
	@Override
	protected ItemStack getArmorItemForBone(GeoBone bone, FakePurpleClonesEntity animatable) {
		// Both pairs of foot bones use the boots stack, and the arm bones share the chestplate
		// stack with the body; a null result means that bone draws no armor.
		return switch (bone.getName()) {
			case "right_leg_boot", "left_leg_boot", "armorRightFoot", "armorLeftFoot" -> this.bootsStack;
			case "armorRightLeg", "armorLeftLeg" -> this.leggingsStack;
			case "armorBody", "armorArmRight", "armorArmLeft" -> this.chestplateStack;
			case "armorHead" -> this.helmetStack;
			default -> null;
		};
	}

	@Nonnull
	@Override
	protected EquipmentSlot getEquipmentSlotForBone(GeoBone bone, ItemStack stack, FakePurpleClonesEntity animatable) {
		// The arm bones report CHEST like the body, and unknown bones defer to the base layer's
		// choice of slot.
		return switch (bone.getName()) {
			case "right_leg_boot", "left_leg_boot", "armorRightFoot", "armorLeftFoot" -> EquipmentSlot.FEET;
			case "armorRightLeg", "armorLeftLeg" -> EquipmentSlot.LEGS;
			case "armorBody" -> EquipmentSlot.CHEST;
			case "armorArmRight", "armorArmLeft" -> EquipmentSlot.CHEST;
			case "armorHead" -> EquipmentSlot.HEAD;
			default -> super.getEquipmentSlotForBone(bone, stack, animatable);
		};
	}

	@Nonnull
	@Override
	protected ModelPart getModelPartForBone(GeoBone bone, EquipmentSlot slot, ItemStack stack, FakePurpleClonesEntity animatable,
			HumanoidModel<?> baseModel) {
		// Zenin boots use dedicated boot bones instead of the foot armor bones
		if (RegistryIdSafety.idOf(animatable instanceof LivingEntity _living ? _living.m_6844_(EquipmentSlot.FEET) : ItemStack.f_41583_).contains("zenin_boot")
				|| RegistryIdSafety.idOf(animatable instanceof LivingEntity _living ? _living.m_6844_(EquipmentSlot.FEET) : ItemStack.f_41583_).contains("zenin_boot")) {
			// With Zenin boots, right_leg_boot and left_leg_boot take the same model parts as
			// armorRightLeg and armorLeftLeg, while armorRightFoot and armorLeftFoot fall through
			// to the base layer.
			return switch (bone.getName()) {
				case "right_leg_boot", "armorRightLeg" -> baseModel.f_102813_;
				case "left_leg_boot", "armorLeftLeg" -> baseModel.f_102814_;
				case "armorBody" -> baseModel.f_102810_;
				case "armorArmRight" -> baseModel.f_102811_;
				case "armorArmLeft" -> baseModel.f_102812_;
				case "armorHead" -> baseModel.f_102808_;
				default -> super.getModelPartForBone(bone, slot, stack, animatable, baseModel);
			};
		}
		// Otherwise the roles swap: armorRightFoot and armorLeftFoot take the leg bones' parts,
		// and the two boot bones fall through to the base layer.
		return switch (bone.getName()) {
			case "armorRightFoot", "armorRightLeg" -> baseModel.f_102813_;
			case "armorLeftFoot", "armorLeftLeg" -> baseModel.f_102814_;
			case "armorBody" -> baseModel.f_102810_;
			case "armorArmLeft" -> baseModel.f_102812_;
			case "armorArmRight" -> baseModel.f_102811_;
			case "armorHead" -> baseModel.f_102808_;
			default -> super.getModelPartForBone(bone, slot, stack, animatable, baseModel);
		};
	}
}
