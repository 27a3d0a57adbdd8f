/*
 * Defines a dungeon boss that wears a pendant and a full outfit, delegates its AI to
 * AITodoProcedure and shows a yellow bar. Its health, armor and power match
 * DungeonSukunaNoShirtEntity, but createAttributes also adds armor toughness. It has no tick
 * override and no spawn effect.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.AITodoProcedure;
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
 * Todo Aoi Dungeon Boss
 * HP: 700, Power: 20, Armor: 10, Speed: 0.3
 */
public class DungeonTodoEntity extends AbstractDungeonBossEntity {

    public DungeonTodoEntity(PlayMessages.SpawnEntity packet, Level world) {
        // The packet is ignored. The registered DUNGEON_TODO type is passed to the main
        // constructor.
        this(JujutsucraftaddonModEntities.DUNGEON_TODO.get(), world);
    }

    public DungeonTodoEntity(EntityType<DungeonTodoEntity> type, Level world) {
        super(type, world);
        
        // A pendant fills the head slot. All four armor slots are set and both hands stay empty.
        this.m_8061_(EquipmentSlot.HEAD, new ItemStack(JujutsucraftModItems.PENDANT_TODO_AOI.get()));
        this.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftModItems.MUSCULAR_BODY_CHESTPLATE.get()));
        this.m_8061_(EquipmentSlot.LEGS, new ItemStack(JujutsucraftModItems.CLOTHES_TODO_AOI_LEGGINGS.get()));
        this.m_8061_(EquipmentSlot.FEET, new ItemStack(JujutsucraftModItems.UNIFORM_GOJO_BOOTS.get()));
    }

    @Override
    protected String getDefaultTexture() {
        // Returning a different string here changes the texture name the parent class receives for
        // this boss.
        return "todo_aoi";
    }

    @Override
    protected void executeAI(LevelAccessor world, double old_x, double old_y, double old_z) {
        // Passes the world, the old coordinates and this entity unchanged to the external
        // procedure.
        AITodoProcedure.execute(world, old_x, old_y, old_z, this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        AttributeSupplier.Builder builder = Mob.m_21552_();
        // Mob defaults first, then each chained override replaces one base value.
        builder = builder.m_22268_(Attributes.f_22279_, 0.3D);
        builder = builder.m_22268_(Attributes.f_22276_, 700.0D);  // HP: 700
        builder = builder.m_22268_(Attributes.f_22284_, 10.0D);   // Armor: 10
        builder = builder.m_22268_(Attributes.f_22281_, 20.0D);   // Power: 20
        // A follow range of 64 is the distance within which the boss can track targets.
        builder = builder.m_22268_(Attributes.f_22277_, 64.0D);
        // Armor toughness keeps armor useful against big hits. With armor 10 against a 20-damage
        // hit, toughness 6 raises effective armor from 2 to about 4.3, so the damage cut grows
        // from 8% to about 17%.
        builder = builder.m_22268_(Attributes.f_22285_, 6.0D);
        return builder;
    }

    @Override
    protected BossEvent.BossBarColor getBossBarColor() {
        return BossEvent.BossBarColor.YELLOW;
    }
}
