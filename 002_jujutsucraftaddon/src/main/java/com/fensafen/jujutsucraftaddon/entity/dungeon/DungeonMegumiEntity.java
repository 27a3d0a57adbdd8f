/*
 * Defines a dungeon boss built on AbstractDungeonBossEntity. The constructor dresses it in a fixed
 * four-piece outfit, createAttributes supplies its base stats, and executeAI hands each AI call to
 * AIFushiguroMegumiProcedure. On every tick, after the parent tick, it raises thirteen
 * TenShadowsTechnique entries in its persistent data to at least 1. The texture name and yellow
 * bar colour are fixed overrides of parent hooks.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.AIFushiguroMegumiProcedure;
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
 * Fushiguro Megumi Dungeon Boss
 * HP: 500, Power: 15, Armor: 8, Speed: 0.3
 */
public class DungeonMegumiEntity extends AbstractDungeonBossEntity {

    public DungeonMegumiEntity(PlayMessages.SpawnEntity packet, Level world) {
        // The packet's contents are never read. The registered DUNGEON_MEGUMI type is looked up
        // and the main constructor does the rest, so copies built from a spawn packet get the same
        // equipment.
        this(JujutsucraftaddonModEntities.DUNGEON_MEGUMI.get(), world);
    }

    public DungeonMegumiEntity(EntityType<DungeonMegumiEntity> type, Level world) {
        super(type, world);
        
        // This runs on every construction, so each instance starts with all four armor slots
        // filled and both hands empty.
        this.m_8061_(EquipmentSlot.HEAD, new ItemStack(JujutsucraftModItems.HAIR_FUSHIGURO_MEGUMI_HELMET.get()));
        this.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftModItems.UNIFORM_NORMAL_CHESTPLATE.get()));
        this.m_8061_(EquipmentSlot.LEGS, new ItemStack(JujutsucraftModItems.UNIFORM_NORMAL_LEGGINGS.get()));
        this.m_8061_(EquipmentSlot.FEET, new ItemStack(JujutsucraftModItems.UNIFORM_NORMAL_BOOTS.get()));
    }

    @Override
    protected String getDefaultTexture() {
        return "fushiguro_megumi";
    }

    @Override
    public void m_6075_() {
        // The parent tick runs before these writes, so on the entity's first tick the parent's
        // work sees the keys unset.
        super.m_6075_();
        // Keys run from TenShadowsTechnique1 to TenShadowsTechnique13, with both ends included.
        for (int i = 1; i <= 13; i++) {
            String key = "TenShadowsTechnique" + i;
            // A missing key reads as 0, so the first tick writes all thirteen as 1. Later, a value
            // of 0 or below is raised back to 1 on the next tick, while a value above 1, such as
            // 3, is kept.
            if (this.getPersistentData().m_128459_(key) <= 0.0D) {
                this.getPersistentData().m_128347_(key, 1.0D);
            }
        }
    }

    @Override
    protected void executeAI(LevelAccessor world, double old_x, double old_y, double old_z) {
        AIFushiguroMegumiProcedure.execute(world, old_x, old_y, old_z, this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        AttributeSupplier.Builder builder = Mob.m_21552_();
        // The builder starts from the mob defaults and each chained call returns the same builder,
        // so reassigning it only keeps the chain going.
        builder = builder.m_22268_(Attributes.f_22279_, 0.3D);
        builder = builder.m_22268_(Attributes.f_22276_, 500.0D);  // HP: 500
        builder = builder.m_22268_(Attributes.f_22284_, 8.0D);    // Armor: 8
        builder = builder.m_22268_(Attributes.f_22281_, 15.0D);   // Power: 15
        // A follow range of 64 is the distance within which the boss can track a target.
        builder = builder.m_22268_(Attributes.f_22277_, 64.0D);
        return builder;
    }

    @Override
    protected BossEvent.BossBarColor getBossBarColor() {
        return BossEvent.BossBarColor.YELLOW;
    }
}
