/*
 * Supplies the armor layer for clone entities, telling GeckoLib's armor layer which worn stack,
 * equipment slot and vanilla model part belong to each named bone of the clone model. The three
 * overrides share one set of bone names: foot bones take boots, the head takes the helmet, leg
 * bones take leggings, and body and arm bones take the chestplate. Which foot bones are tied to
 * the leg parts depends on whether the clone's feet slot holds an item whose registry id contains
 * "zenin_boot".
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.CloneEntity;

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

class CloneRenderer3 extends ItemArmorGeoLayer<CloneEntity> {
	private final CloneRenderer cloneRenderer;

	public CloneRenderer3(CloneRenderer cloneRenderer, GeoRenderer<CloneEntity> renderer) {
		super(renderer);
		this.cloneRenderer = cloneRenderer;
	}

	@Override
	@Nullable
	protected ItemStack getArmorItemForBone(GeoBone bone, CloneEntity animatable) {
		ItemStack outStack;
		String boneName = bone.getName();
		switch (boneName) {
			// Both foot bone naming schemes map to boots, so either model variant can draw the
			// boot stack; any other bone gets null.
			case "armorRightFoot", "armorLeftFoot", "right_leg_boot", "left_leg_boot" -> outStack = this.bootsStack;
			case "armorHead" -> outStack = this.helmetStack;
			case "armorRightLeg", "armorLeftLeg" -> outStack = this.leggingsStack;
			case "armorBody", "armorArmRight", "armorArmLeft" -> outStack = this.chestplateStack;
			default -> outStack = null;
		}

		return outStack;
	}

	@Override
	@Nonnull
	protected EquipmentSlot getEquipmentSlotForBone(GeoBone bone, ItemStack stack, CloneEntity animatable) {
		EquipmentSlot slot;
		String boneName = bone.getName();
		switch (boneName) {
			case "armorRightFoot":
			case "armorLeftFoot":
			case "right_leg_boot":
			case "left_leg_boot":
				slot = EquipmentSlot.FEET;
				break;
			case "armorHead":
				slot = EquipmentSlot.HEAD;
				break;
			case "armorRightLeg":
			case "armorLeftLeg":
				slot = EquipmentSlot.LEGS;
				break;
			case "armorBody":
				slot = EquipmentSlot.CHEST;
				break;
			// Arm bones resolve to CHEST, matching getArmorItemForBone, so the arm pieces come
			// from the chestplate stack.
			case "armorArmRight":
			case "armorArmLeft":
				slot = EquipmentSlot.CHEST;
				break;
			default:
				// Bones not named above keep the parent layer's own slot choice.
				slot = super.getEquipmentSlotForBone(bone, stack, animatable);
		}

		return slot;
	}


	@Override
	@Nonnull
	protected ModelPart getModelPartForBone(GeoBone bone, EquipmentSlot slot, ItemStack stack, CloneEntity animatable, HumanoidModel<?> baseModel) {
		// The feet item is read on every call, so the branch follows whatever boots the clone
		// wears at render time.
		if (!ForgeRegistries.ITEMS.getKey(animatable.m_6844_(EquipmentSlot.FEET).m_41720_()).toString().contains("zenin_boot")
				&& !ForgeRegistries.ITEMS.getKey(animatable.m_6844_(EquipmentSlot.FEET).m_41720_()).toString().contains("zenin_boot")
		) {
			ModelPart part;
			String boneName = bone.getName();
			switch (boneName) {
				// Without zenin boots, each armor*Foot bone follows the same base-model part as
				// the leg on its side, while the *_leg_boot bones fall through to the parent's
				// default.
				case "armorRightLeg":
				case "armorRightFoot":
					part = baseModel.f_102813_;
					break;
				case "armorHead":
					part = baseModel.f_102808_;
					break;
				case "armorLeftFoot":
				case "armorLeftLeg":
					part = baseModel.f_102814_;
					break;
				case "armorBody":
					part = baseModel.f_102810_;
					break;
				case "armorArmRight":
					part = baseModel.f_102811_;
					break;
				case "armorArmLeft":
					part = baseModel.f_102812_;
					break;
				default:
					part = super.getModelPartForBone(bone, slot, stack, animatable, baseModel);
			}

			return part;
		} else {
			// Zenin boots attach through the *_leg_boot bones instead of the foot bones
			ModelPart part;
			String boneName = bone.getName();
			switch (boneName) {
				case "right_leg_boot":
				case "armorRightLeg":
					part = baseModel.f_102813_;
					break;
				case "armorHead":
					part = baseModel.f_102808_;
					break;
				case "left_leg_boot":
				case "armorLeftLeg":
					part = baseModel.f_102814_;
					break;
				case "armorBody":
					part = baseModel.f_102810_;
					break;
				case "armorArmRight":
					part = baseModel.f_102811_;
					break;
				case "armorArmLeft":
					part = baseModel.f_102812_;
					break;
				// In this branch the armor*Foot bones are not listed, so they take the parent's
				// default instead.
				default:
					part = super.getModelPartForBone(bone, slot, stack, animatable, baseModel);
			}

			return part;
		}
	}
}
