/*
 * Defines a high-HP dungeon boss with chest, legs and feet gear and a permanent hidden effect
 * applied when the parent's spawn hook fires. AI is delegated to AIFushiguroTojiProcedure, and the
 * bar is red. Its attributes give it the same HP as DungeonSukunaEntity but lower armor and power,
 * with full knockback resistance and no attack knockback. Unlike the other Sukuna and Megumi
 * bosses, it writes no persistent-data flags.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.AIFushiguroTojiProcedure;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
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
 * Fushiguro Toji Dungeon Boss
 * HP: 3000, Power: 30, Armor: 15, Speed: 0.3, Knockback resistance: 1.0
 */
public class DungeonTojiEntity extends AbstractDungeonBossEntity {

    public DungeonTojiEntity(PlayMessages.SpawnEntity packet, Level world) {
        // The packet is ignored. The registered DUNGEON_TOJI type is passed to the main
        // constructor.
        this(JujutsucraftaddonModEntities.DUNGEON_TOJI.get(), world);
    }

    public DungeonTojiEntity(EntityType<DungeonTojiEntity> type, Level world) {
        super(type, world);
        
        // Chest, legs and feet are set on every construction; the head and both hands stay empty.
        this.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftModItems.CLOTHES_FUSHIGURO_TOJI_CHESTPLATE.get()));
        this.m_8061_(EquipmentSlot.LEGS, new ItemStack(JujutsucraftModItems.CLOTHES_FUSHIGURO_TOJI_LEGGINGS.get()));
        this.m_8061_(EquipmentSlot.FEET, new ItemStack(JujutsucraftModItems.UNIFORM_GOJO_BOOTS.get()));
    }

    @Override
    protected String getDefaultTexture() {
        // Returning a different string here changes the texture name the parent class receives for
        // this boss.
        return "fushiguro_toji";
    }

    @Override
    protected void onBossSpawn() {
        // The parent's spawn handling runs before this boss's own effect is added.
        super.onBossSpawn();
        // Amplifier 4 means effect level 5. Duration -1 makes the effect permanent, and the false
        // flags mark it non-ambient and hide its particles.
        this.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get(), -1, 4, false, false));
    }

    @Override
    protected void executeAI(LevelAccessor world, double old_x, double old_y, double old_z) {
        // Passes the world, the old coordinates and this entity straight to the external
        // procedure, which decides all behaviour.
        AIFushiguroTojiProcedure.execute(world, old_x, old_y, old_z, this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        AttributeSupplier.Builder builder = Mob.m_21552_();
        // Mob defaults first, then each chained override replaces one base value.
        builder = builder.m_22268_(Attributes.f_22279_, 0.3D);
        builder = builder.m_22268_(Attributes.f_22276_, 3000.0D);  // HP: 3000
        builder = builder.m_22268_(Attributes.f_22284_, 15.0D);    // Armor: 15
        builder = builder.m_22268_(Attributes.f_22281_, 30.0D);    // Power: 30
        // A follow range of 64 is the distance within which the boss can track targets.
        builder = builder.m_22268_(Attributes.f_22277_, 64.0D);
        // 1.0 is this attribute's ceiling, so no hit moves the boss backward.
        builder = builder.m_22268_(Attributes.f_22278_, 1.0D);     // Knockback resistance: 1
        return builder;
    }

    @Override
    protected BossEvent.BossBarColor getBossBarColor() {
        // Red, the same colour as DungeonSukunaEntity, the other boss with 3000 HP.
        return BossEvent.BossBarColor.RED;
    }
}
