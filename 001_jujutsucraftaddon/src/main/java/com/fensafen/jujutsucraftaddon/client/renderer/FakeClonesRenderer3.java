/*
 * Armor render layer for FakeClonesEntity on GeckoLib's ItemArmorGeoLayer: for each bone it picks
 * the equipped stack to draw, the slot that stack counts as and the vanilla humanoid armor part to
 * copy onto the bone. The bone names must stay in step across all three switches, or a bone gets
 * no stack, the parent's slot or the parent's part. The id of the stack m_6844_ returns for FEET
 * chooses between the boot-bone and foot-bone tables.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.FakeClonesEntity;
import com.fensafen.jujutsucraftaddon.util.RegistryIdSafety;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.ItemArmorGeoLayer;

class FakeClonesRenderer3 extends ItemArmorGeoLayer<FakeClonesEntity> {

    public FakeClonesRenderer3(FakeClonesRenderer parent, GeoRenderer<FakeClonesEntity> renderer) {
        super(renderer);
    }

    /**
     * Unlisted bones return null and get no armor drawn. The arm bones take chestplateStack, and
     * the four foot-style bones all take bootsStack, which GeckoLib's layer sets from the entity's
     * equipment.
     */
    @Override
    @Nullable
    protected ItemStack getArmorItemForBone(GeoBone bone, FakeClonesEntity animatable) {
        return switch (bone.getName()) {
            case "armorHead" -> this.helmetStack;
            case "armorBody", "armorArmLeft", "armorArmRight" -> this.chestplateStack;
            case "armorLeftLeg", "armorRightLeg" -> this.leggingsStack;
            case "armorLeftFoot", "armorRightFoot", "left_leg_boot", "right_leg_boot" -> this.bootsStack;
            default -> null;
        };
    }

    /**
     * Arms count as CHEST to match the chestplate stack they receive; unknown names keep the
     * parent's default slot.
     */
    @Nonnull
    @Override
    protected EquipmentSlot getEquipmentSlotForBone(GeoBone bone, ItemStack stack, FakeClonesEntity animatable) {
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
     * Chooses the baseModel part copied onto the bone; names missing from a table defer to the
     * parent.
     */
    @Nonnull
    @Override
    protected ModelPart getModelPartForBone(GeoBone bone, EquipmentSlot slot, ItemStack stack, FakeClonesEntity animatable, HumanoidModel<?> baseModel) {
        // Zenin boots are placed on the dedicated boot bones instead of the foot bones
        String feetId = RegistryIdSafety.idOf(animatable.m_6844_(EquipmentSlot.FEET));
        // With a zenin_boot id, the boot bones take the leg parts, e.g. right_leg_boot gives
        // f_102813_, and armorLeftFoot and armorRightFoot fall to the parent default.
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
        
        String legsId = RegistryIdSafety.idOf(animatable.m_6844_(EquipmentSlot.FEET));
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
        
        // Otherwise the foot bones reuse the leg parts, e.g. armorRightFoot gives f_102813_, and
        // left_leg_boot and right_leg_boot fall to the parent default.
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
