/*
 * Defines a dungeon boss that holds an axe, takes its stats from createAttributes, routes each AI
 * call to AIMeiMeiProcedure and shows a white boss bar. It adds no tick logic and no spawn effect.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.AIMeiMeiProcedure;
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
 * Mei Mei Dungeon Boss
 * HP: 300, Power: 8, Armor: 4, Speed: 0.3
 */
public class DungeonMeiMeiEntity extends AbstractDungeonBossEntity {

    public DungeonMeiMeiEntity(PlayMessages.SpawnEntity packet, Level world) {
        // The packet is ignored. The registered DUNGEON_MEI_MEI type feeds the main constructor,
        // so client copies also get the axe.
        this(JujutsucraftaddonModEntities.DUNGEON_MEI_MEI.get(), world);
    }

    public DungeonMeiMeiEntity(EntityType<DungeonMeiMeiEntity> type, Level world) {
        super(type, world);
        
        // Only the main hand is filled on each construction, so all armor slots stay empty.
        this.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(JujutsucraftModItems.MEI_MEI_AXE.get()));
    }

    @Override
    protected String getDefaultTexture() {
        return "meimei";
    }

    @Override
    protected void executeAI(LevelAccessor world, double old_x, double old_y, double old_z) {
        // Passes the world, the previous coordinates and this entity straight through, so all
        // behaviour comes from the external procedure.
        AIMeiMeiProcedure.execute(world, old_x, old_y, old_z, this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // The builder starts from the mob defaults and each chained call returns the same builder.
        AttributeSupplier.Builder builder = Mob.m_21552_();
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
        // White, like DungeonNanamiEntity, which has the same HP, armor and power.
        return BossEvent.BossBarColor.WHITE;
    }
}
