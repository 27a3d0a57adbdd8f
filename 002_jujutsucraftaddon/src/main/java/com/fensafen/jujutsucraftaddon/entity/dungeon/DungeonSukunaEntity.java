/*
 * Defines a dungeon boss that wears a partial outfit and gains a permanent hidden effect when the
 * parent's spawn hook fires. Each tick it re-asserts three groups of persistent-data flags:
 * CurseUser, FlagSukuna and fourteen TenShadowsTechnique keys. AI runs through AISukunaProcedure,
 * which DungeonSukunaNoShirtEntity also calls; the two differ in stats, equipment, effect
 * amplifier and the technique keys. Its createAttributes adds knockback resistance and attack
 * knockback on top of the common stats.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.AISukunaProcedure;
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
 * Sukuna Dungeon Boss
 * HP: 3000, Power: 40, Armor: 20, Speed: 0.3, Knockback resistance: 1.0
 */
public class DungeonSukunaEntity extends AbstractDungeonBossEntity {

    public DungeonSukunaEntity(PlayMessages.SpawnEntity packet, Level world) {
        // The packet is ignored. The registered DUNGEON_SUKUNA type is passed to the main
        // constructor.
        this(JujutsucraftaddonModEntities.DUNGEON_SUKUNA.get(), world);
    }

    public DungeonSukunaEntity(EntityType<DungeonSukunaEntity> type, Level world) {
        super(type, world);
        
        // Chest, legs and feet are set on each construction; the head and both hands stay empty.
        this.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftModItems.UNIFORM_ITADORI_CHESTPLATE.get()));
        this.m_8061_(EquipmentSlot.LEGS, new ItemStack(JujutsucraftModItems.UNIFORM_ITADORI_LEGGINGS.get()));
        this.m_8061_(EquipmentSlot.FEET, new ItemStack(JujutsucraftModItems.UNIFORM_NORMAL_BOOTS.get()));
    }

    @Override
    protected String getDefaultTexture() {
        return "sukuna";
    }

    @Override
    protected void onBossSpawn() {
        // The parent's spawn handling runs before the effect is added. Duration -1 makes the
        // effect permanent, and the two false flags make it non-ambient with no particles.
        super.onBossSpawn();
        // Sukuna starts with Sukuna Effect level 20 (19)
        this.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), -1, 19, false, false));
    }

    @Override
    public void m_6075_() {
        // The parent tick runs before these writes, so on the first tick the parent's work sees
        // all three groups of keys unset.
        super.m_6075_();
        // Tested with == 0, so a missing key, which reads as 0, becomes 1, but a negative value is
        // left alone, unlike the technique keys below, which use <= 0.
        if (this.getPersistentData().m_128459_("CurseUser") == 0.0D) {
            this.getPersistentData().m_128347_("CurseUser", 1.0D);
        }
        // Same rule as CurseUser: only an exact 0, including a missing key, is replaced by 1.
        if (this.getPersistentData().m_128459_("FlagSukuna") == 0.0D) {
            this.getPersistentData().m_128347_("FlagSukuna", 1.0D);
        }
        // Fourteen keys, TenShadowsTechnique1 to TenShadowsTechnique14, one more than
        // DungeonMegumiEntity keeps.
        for (int i = 1; i <= 14; i++) {
            String key = "TenShadowsTechnique" + i;
            // Any value at or below 0, for example -2, is raised to 1 on the next tick; a larger
            // value such as 5 stays.
            if (this.getPersistentData().m_128459_(key) <= 0.0D) {
                this.getPersistentData().m_128347_(key, 1.0D);
            }
        }
    }

    @Override
    protected void executeAI(LevelAccessor world, double old_x, double old_y, double old_z) {
        // Passes the world, the old coordinates and this entity to the shared procedure, so this
        // boss and DungeonSukunaNoShirtEntity behave alike apart from their own data and effects.
        AISukunaProcedure.execute(world, old_x, old_y, old_z, this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        AttributeSupplier.Builder builder = Mob.m_21552_();
        builder = builder.m_22268_(Attributes.f_22279_, 0.3D);
        builder = builder.m_22268_(Attributes.f_22276_, 3000.0D);  // HP: 3000
        builder = builder.m_22268_(Attributes.f_22284_, 20.0D);    // Armor: 20
        builder = builder.m_22268_(Attributes.f_22281_, 40.0D);    // Power: 40
        // A follow range of 64 is the distance within which the boss can track targets.
        builder = builder.m_22268_(Attributes.f_22277_, 64.0D);
        // 1.0 is the top of this attribute's range, so hits push the boss back not at all.
        builder = builder.m_22268_(Attributes.f_22278_, 1.0D);     // Knockback resistance: 1
        // An attack knockback of 3 adds extra push to each of the boss's melee hits.
        builder = builder.m_22268_(Attributes.f_22282_, 3.0D);
        return builder;
    }

    @Override
    protected BossEvent.BossBarColor getBossBarColor() {
        return BossEvent.BossBarColor.RED;
    }
}
