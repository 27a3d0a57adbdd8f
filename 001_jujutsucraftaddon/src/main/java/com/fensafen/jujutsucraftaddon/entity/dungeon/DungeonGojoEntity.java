/*
 * Defines a dungeon boss that reuses GojoSatoruSchoolDaysEntity and only layers extras on top of
 * it. The constructors fill four armor slots. Spawn finalization adds two permanent-style effects
 * after the parent has finished its own setup. The overridden per-call method runs the parent's
 * logic and then forces the sorcerer faction flags through DungeonBossSupport. Unlike the other
 * bosses in this package it does not extend AbstractDungeonBossEntity, so it names
 * AbstractDungeonBossEntity.NpcFaction directly instead of overriding getFaction.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.entity.GojoSatoruSchoolDaysEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.network.PlayMessages;

/**
 * Dungeon ボス: 五条悟（学生時代）。
 * 既存の GojoSatoruSchoolDaysEntity をベースに、以下を付加する:
 *   - 六眼 SIX_EYES と無限 INFINITY_EFFECT をスポーン時に付与
 *   - サングラスと制服の装備
 *   - 毎 tick 術師陣営のフラグを適用
 */
public class DungeonGojoEntity extends GojoSatoruSchoolDaysEntity {

    /**
     * Packet constructor: the packet is not read; it resolves the registered DUNGEON_GOJO type and
     * delegates to the main constructor, so client-built instances get the same equipment.
     */
    public DungeonGojoEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(JujutsucraftaddonModEntities.DUNGEON_GOJO.get(), world);
    }

    /**
     * Equipment is assigned right after super, so every instance starts in sunglasses and the full
     * Gojo uniform, whichever constructor created it.
     */
    public DungeonGojoEntity(EntityType<DungeonGojoEntity> type, Level world) {
        super(type, world);
        this.m_8061_(EquipmentSlot.HEAD,
                new ItemStack(JujutsucraftModItems.SUNGLASSES_HELMET.get()));
        this.m_8061_(EquipmentSlot.CHEST,
                new ItemStack(JujutsucraftModItems.UNIFORM_GOJO_CHESTPLATE.get()));
        this.m_8061_(EquipmentSlot.LEGS,
                new ItemStack(JujutsucraftModItems.UNIFORM_GOJO_LEGGINGS.get()));
        this.m_8061_(EquipmentSlot.FEET,
                new ItemStack(JujutsucraftModItems.UNIFORM_GOJO_BOOTS.get()));
    }

    @Override
    public void m_6075_() {
        // Calling super first keeps the inherited behaviour intact; the faction flags are then
        // reapplied on every call, not only at spawn.
        super.m_6075_();
        DungeonBossSupport.applyFactionFlags(this, AbstractDungeonBossEntity.NpcFaction.SORCERER);
    }

    @Override
    @Deprecated
    public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty,
            MobSpawnType reason, @Nullable SpawnGroupData data, @Nullable CompoundTag tag) {
        // The parent's spawn data is captured and returned unchanged; the effects are added after
        // super so the parent's spawn setup happens first.
        SpawnGroupData spawnData = super.m_6518_(world, difficulty, reason, data, tag);
        // SIX_EYES with duration -1 and amplifier 4 (level five); the two false flags make it
        // non-ambient and hide its particles.
        this.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SIX_EYES.get(),
                -1, 4, false, false));
        // INFINITY_EFFECT uses the same duration and flags but amplifier 0, so it is level one.
        this.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.INFINITY_EFFECT.get(),
                -1, 0, false, false));
        return spawnData;
    }

    public static void init() {}

    /**
     * Starts from the base mob attribute set and overrides six values. Each one is the largest or
     * tied for largest among these bosses: f_22276_ is 3000, the same as Maki and ten times
     * Larue's and Mei Mei's 300.
     */
    public static AttributeSupplier.Builder createAttributes() {
        AttributeSupplier.Builder builder = Mob.m_21552_();
        builder = builder.m_22268_(Attributes.f_22279_, 0.3);
        builder = builder.m_22268_(Attributes.f_22276_, 3000);
        builder = builder.m_22268_(Attributes.f_22284_, 20);
        builder = builder.m_22268_(Attributes.f_22281_, 40);
        builder = builder.m_22268_(Attributes.f_22277_, 64);
        builder = builder.m_22268_(Attributes.f_22278_, 1);
        return builder;
    }
}
