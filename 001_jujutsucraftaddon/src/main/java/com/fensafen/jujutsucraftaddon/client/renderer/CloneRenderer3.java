/*
 * Armor render layer for CloneEntity, built on GeckoLib's ItemArmorGeoLayer, which asks it bone by
 * bone which equipped stack to draw, which equipment slot that stack counts as, and which part of
 * the vanilla humanoid armor model to copy onto the bone. The three overrides share one set of
 * bone names, so a name added to one switch but not the others gets no stack, the parent's slot or
 * the parent's model part. The id of the stack in the FEET slot decides which bone-to-part table
 * is used.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.CloneEntity;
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

class CloneRenderer3 extends ItemArmorGeoLayer<CloneEntity> {

    public CloneRenderer3(CloneRenderer parent, GeoRenderer<CloneEntity> renderer) {
        super(renderer);
    }

    /**
     * Names outside the list return null, so no armor is drawn on that bone. Both arm bones reuse
     * chestplateStack and all four foot-style bones reuse bootsStack, the stacks GeckoLib's layer
     * fills from the entity's equipment before rendering.
     */
    @Override
    @Nullable
    protected ItemStack getArmorItemForBone(GeoBone bone, CloneEntity animatable) {
        return switch (bone.getName()) {
            case "armorHead" -> this.helmetStack;
            case "armorBody", "armorArmLeft", "armorArmRight" -> this.chestplateStack;
            case "armorLeftLeg", "armorRightLeg" -> this.leggingsStack;
            case "armorLeftFoot", "armorRightFoot", "left_leg_boot", "right_leg_boot" -> this.bootsStack;
            default -> null;
        };
    }

    /**
     * Arm bones report CHEST so their slot matches the chestplate stack handed to them above;
     * unlisted names keep GeckoLib's default slot.
     */
    @Nonnull
    @Override
    protected EquipmentSlot getEquipmentSlotForBone(GeoBone bone, ItemStack stack, CloneEntity animatable) {
        return switch (bone.getName()) {
            case "armorHead" -> EquipmentSlot.HEAD;
            case "armorBody" -> EquipmentSlot.CHEST;
            case "armorRightLeg", "armorLeftLeg" -> EquipmentSlot.LEGS;
            case "armorLeftFoot", "armorRightFoot", "left_leg_boot", "right_leg_boot" -> EquipmentSlot.FEET;
            case "armorArmLeft", "armorArmRight" -> EquipmentSlot.CHEST;
            default -> super.getEquipmentSlotForBone(bone, stack, animatable);
        };
    }

    /**
     * Picks the baseModel part whose pose is copied onto the bone; any name a table lacks falls
     * back to the parent's choice.
     */
    @Nonnull
    @Override
    protected ModelPart getModelPartForBone(GeoBone bone, EquipmentSlot slot, ItemStack stack, CloneEntity animatable, HumanoidModel<?> baseModel) {
        // Zenin boots are placed on the dedicated boot bones instead of the foot bones
        String feetId = RegistryIdSafety.idOf(animatable instanceof LivingEntity livingEntity ? livingEntity.m_6844_(EquipmentSlot.FEET) : ItemStack.f_41583_);
        // If the animatable is not a LivingEntity, the id comes from the f_41583_ stack instead.
        // With a zenin_boot id, left_leg_boot and right_leg_boot take the leg parts, while
        // armorLeftFoot and armorRightFoot drop to the parent default.
        if (feetId.contains("zenin_boot")) {
            return switch (bone.getName()) {
                case "armorHead" -> baseModel.f_102808_;
                case "armorBody" -> baseModel.f_102810_;
                case "armorArmRight" -> baseModel.f_102811_;
                case "armorArmLeft" -> baseModel.f_102812_;
                case "armorRightLeg", "right_leg_boot" -> baseModel.f_102813_;
                case "armorLeftLeg", "left_leg_boot" -> baseModel.f_102814_;
                default -> super.getModelPartForBone(bone, slot, stack, animatable, baseModel);
            };
        }
        
        String legsId = RegistryIdSafety.idOf(animatable instanceof LivingEntity livingEntity ? livingEntity.m_6844_(EquipmentSlot.FEET) : ItemStack.f_41583_);
        if (legsId.contains("zenin_boot")) {
            return switch (bone.getName()) {
                case "armorHead" -> baseModel.f_102808_;
                case "armorBody" -> baseModel.f_102810_;
                case "armorArmRight" -> baseModel.f_102811_;
                case "armorArmLeft" -> baseModel.f_102812_;
                case "armorLeftLeg", "left_leg_boot" -> baseModel.f_102814_;
                case "armorRightLeg", "right_leg_boot" -> baseModel.f_102813_;
                default -> super.getModelPartForBone(bone, slot, stack, animatable, baseModel);
            };
        }
        
        // Without a zenin_boot id, each foot bone shares its leg's part, e.g. armorLeftFoot gives
        // f_102814_, the same part armorLeftLeg gets. left_leg_boot and right_leg_boot are not
        // listed here, so they fall to the parent default.
        return switch (bone.getName()) {
            case "armorHead" -> baseModel.f_102808_;
            case "armorBody" -> baseModel.f_102810_;
            case "armorLeftFoot", "armorLeftLeg" -> baseModel.f_102814_;
            case "armorRightFoot", "armorRightLeg" -> baseModel.f_102813_;
            case "armorArmRight" -> baseModel.f_102811_;
            case "armorArmLeft" -> baseModel.f_102812_;
            default -> super.getModelPartForBone(bone, slot, stack, animatable, baseModel);
        };
    }
}
