/*
 * Defines a dungeon boss with a main-hand weapon and a full four-slot outfit. Its stats come from
 * createAttributes, and its behaviour is delegated entirely to AINanamiKentoProcedure on each
 * executeAI call. Its stats and white bar match DungeonMeiMeiEntity; only the equipment, texture
 * name and AI procedure differ.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.AINanamiKentoProcedure;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.network.PlayMessages;

/**
 * Nanami Kento Dungeon Boss
 * HP: 300, Power: 8, Armor: 4, Speed: 0.3
 */
public class DungeonNanamiEntity extends AbstractDungeonBossEntity {

    public DungeonNanamiEntity(PlayMessages.SpawnEntity packet, Level world) {
        // The packet is ignored. The registered DUNGEON_NANAMI type is passed to the main
        // constructor, so every instance is equipped the same way.
        this(JujutsucraftaddonModEntities.DUNGEON_NANAMI.get(), world);
    }

    public DungeonNanamiEntity(EntityType<DungeonNanamiEntity> type, Level world) {
        super(type, world);
        
        // The main hand and all four armor slots are set on each construction; the boots item is
        // the same one DungeonMegumiEntity and DungeonSukunaEntity wear.
        this.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(JujutsucraftModItems.WEAPON_NANAMI.get()));
        this.m_8061_(EquipmentSlot.HEAD, new ItemStack(JujutsucraftModItems.CLOTHES_NANAMI_HELMET.get()));
        this.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftModItems.CLOTHES_NANAMI_CHESTPLATE.get()));
        this.m_8061_(EquipmentSlot.LEGS, new ItemStack(JujutsucraftModItems.CLOTHES_NANAMI_LEGGINGS.get()));
        this.m_8061_(EquipmentSlot.FEET, new ItemStack(JujutsucraftModItems.UNIFORM_NORMAL_BOOTS.get()));
    }

    @Override
    protected String getDefaultTexture() {
        // Returning a different string here changes the texture name the parent class receives for
        // this boss.
        return "nanami_kento";
    }

    @Override
    protected void executeAI(LevelAccessor world, double old_x, double old_y, double old_z) {
        // Passes the world, the old coordinates and this entity unchanged to the external
        // procedure, which decides all movement and combat.
        AINanamiKentoProcedure.execute(world, old_x, old_y, old_z, this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        AttributeSupplier.Builder builder = Mob.m_21552_();
        // Mob defaults come first, then each chained override replaces a single attribute's base
        // value.
        builder = builder.m_22268_(Attributes.f_22279_, 0.3D);
        builder = builder.m_22268_(Attributes.f_22276_, 300.0D);  // HP: 300
        builder = builder.m_22268_(Attributes.f_22284_, 4.0D);    // Armor: 4
        builder = builder.m_22268_(Attributes.f_22281_, 8.0D);    // Power: 8
        // A follow range of 64 is the distance within which the boss can track targets.
        builder = builder.m_22268_(Attributes.f_22277_, 64.0D);
        return builder;
    }

    @Override
    protected BossEvent.BossBarColor getBossBarColor() {
        return BossEvent.BossBarColor.WHITE;
    }
}
