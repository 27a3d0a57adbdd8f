/*
 * Defines the Gojo dungeon boss on top of AbstractDungeonBossEntity: a texture key, a red boss
 * bar, a chest, legs and feet uniform, and an AI step delegated to AIGojoSchoolDaysProcedure.
 * Unlike the other bosses here it extends onBossSpawn. It keeps the base behaviour and then
 * applies two mob effects, so the entity carries them from the point the base class runs its spawn
 * hook. createAttributes gives it the largest f_22281_ value in this set (40) plus one extra
 * attribute entry.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.AIGojoSchoolDaysProcedure;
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
 * 五条悟 - 高校時代ボス
 *
 * 特徴:
 * - 六眼 (Six Eyes) と無下限 (Infinity) の効果を出現時から常時付与
 */
public class DungeonGojoEntity extends AbstractDungeonBossEntity {

    /**
     * Silences the warning from the unchecked cast below, which narrows the registered
     * DUNGEON_GOJO type to EntityType<DungeonGojoEntity>. The packet itself is not used.
     */
    @SuppressWarnings("unchecked")
    public DungeonGojoEntity(PlayMessages.SpawnEntity packet, Level world) {
        this((EntityType<DungeonGojoEntity>) JujutsucraftaddonModEntities.DUNGEON_GOJO.get(), world);
    }

    public DungeonGojoEntity(EntityType<DungeonGojoEntity> type, Level world) {
        super(type, world);
        // No head or hand item is set. Each slot gets a new ItemStack per instance, so no stack is
        // shared between bosses.
        m_8061_(EquipmentSlot.CHEST,
            new ItemStack(JujutsucraftModItems.UNIFORM_GOJO_CHESTPLATE.get()));
        m_8061_(EquipmentSlot.LEGS,
            new ItemStack(JujutsucraftModItems.UNIFORM_GOJO_LEGGINGS.get()));
        m_8061_(EquipmentSlot.FEET,
            new ItemStack(JujutsucraftModItems.UNIFORM_GOJO_BOOTS.get()));
    }

    @Override
    protected String getDefaultTexture() {
        return "gojo_satoru";
    }

    @Override
    protected void onBossSpawn() {
        // super.onBossSpawn() runs first so the base spawn handling happens before the effects are
        // added; dropping it would skip that handling. In the effects below, duration -1 is what
        // the class comment calls always applied. Amplifier 4 on Six Eyes is level 5 in the
        // zero-based count, while Infinity stays at 0.
        super.onBossSpawn();

        // Six Eyes (六眼) + Infinity MobEffect
        m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SIX_EYES.get(), -1, 4, false, false));
        // The two false flags make both effects non-ambient and hide their particles.
        m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.INFINITY_EFFECT.get(), -1, 0, false, false));
    }

    @Override
    protected void executeAI(LevelAccessor world, double x, double y, double z) {
        // The procedure receives this entity as its last argument, together with the position the
        // base class passes in.
        AIGojoSchoolDaysProcedure.execute(world, x, y, z, this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        AttributeSupplier.Builder builder = Mob.m_21552_();
        builder = builder.m_22268_(Attributes.f_22279_, 0.3);
        builder = builder.m_22268_(Attributes.f_22276_, 3000.0);   // 高HP
        builder = builder.m_22268_(Attributes.f_22284_, 20.0);
        builder = builder.m_22268_(Attributes.f_22281_, 40.0);
        builder = builder.m_22268_(Attributes.f_22277_, 64.0);
        // Only the three 3000-value bosses (Gojo, Hakari, Maki) set this sixth entry, f_22278_,
        // each to 1.0. The other five leave it out.
        builder = builder.m_22268_(Attributes.f_22278_, 1.0);
        return builder;
    }

    @Override
    protected BossEvent.BossBarColor getBossBarColor() {
        return BossEvent.BossBarColor.RED;
    }
}
