/*
 * Defines an equipment-free dungeon boss. The constructor only calls the parent, createAttributes
 * sets its stats, each AI call goes to AIRozetsuProcedure, and the boss bar is yellow.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.mcreator.jujutsucraft.procedures.AIRozetsuProcedure;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.network.PlayMessages;

/**
 * Rozetsu Dungeon Boss
 * HP: 550, Power: 12, Armor: 8, Speed: 0.3
 */
public class DungeonRozetsuEntity extends AbstractDungeonBossEntity {

    public DungeonRozetsuEntity(PlayMessages.SpawnEntity packet, Level world) {
        // The packet is ignored. The registered DUNGEON_ROZETSU type is passed to the main
        // constructor.
        this(JujutsucraftaddonModEntities.DUNGEON_ROZETSU.get(), world);
    }

    public DungeonRozetsuEntity(EntityType<DungeonRozetsuEntity> type, Level world) {
        // No equipment is assigned, so every slot starts empty and the look rests on the texture
        // name alone.
        super(type, world);
    }

    @Override
    protected String getDefaultTexture() {
        return "rozetsu";
    }

    @Override
    protected void executeAI(LevelAccessor world, double old_x, double old_y, double old_z) {
        // Passes the world, the previous coordinates and this entity straight to the external
        // procedure.
        AIRozetsuProcedure.execute(world, old_x, old_y, old_z, this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        AttributeSupplier.Builder builder = Mob.m_21552_();
        // Mob defaults first, then each chained override sets one base value.
        builder = builder.m_22268_(Attributes.f_22279_, 0.3D);
        builder = builder.m_22268_(Attributes.f_22276_, 550.0D);  // HP: 550
        builder = builder.m_22268_(Attributes.f_22284_, 8.0D);    // Armor: 8
        builder = builder.m_22268_(Attributes.f_22281_, 12.0D);   // Power: 12
        // A follow range of 64 is the distance within which the boss can track targets.
        builder = builder.m_22268_(Attributes.f_22277_, 64.0D);
        return builder;
    }

    @Override
    protected BossEvent.BossBarColor getBossBarColor() {
        return BossEvent.BossBarColor.YELLOW;
    }
}
