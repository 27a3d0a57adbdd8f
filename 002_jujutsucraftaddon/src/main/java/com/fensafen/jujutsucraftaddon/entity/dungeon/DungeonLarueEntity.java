/*
 * Defines the Larue dungeon boss, which has no equipment: the typed constructor only calls the
 * base constructor. It supplies a texture key, a white boss bar and an AI step delegated to
 * AILarueProcedure with the entity's world and position. createAttributes repeats Kusakabe's
 * values exactly.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.mcreator.jujutsucraft.procedures.AILarueProcedure;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.network.PlayMessages;

/**
 * ラルゥ (Larue) - ボス
 */
public class DungeonLarueEntity extends AbstractDungeonBossEntity {

    /**
     * Silences the warning from the unchecked cast below, which narrows the registered
     * DUNGEON_LARUE type for the typed constructor.
     */
    @SuppressWarnings("unchecked")
    public DungeonLarueEntity(PlayMessages.SpawnEntity packet, Level world) {
        this((EntityType<DungeonLarueEntity>) JujutsucraftaddonModEntities.DUNGEON_LARUE.get(), world);
    }

    public DungeonLarueEntity(EntityType<DungeonLarueEntity> type, Level world) {
        super(type, world);
        // 装備なし
    }

    @Override
    protected String getDefaultTexture() {
        return "larue";
    }

    @Override
    protected void executeAI(LevelAccessor world, double x, double y, double z) {
        // The procedure gets this entity as its last argument, together with the position the base
        // class supplies.
        AILarueProcedure.execute(world, x, y, z, this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        AttributeSupplier.Builder builder = Mob.m_21552_();
        // These are the same five values as Kusakabe (0.3, 300, 4, 8, 64). Each class builds its
        // own builder, so changing one leaves the other as it is.
        builder = builder.m_22268_(Attributes.f_22279_, 0.3);
        builder = builder.m_22268_(Attributes.f_22276_, 300.0);
        builder = builder.m_22268_(Attributes.f_22284_, 4.0);
        builder = builder.m_22268_(Attributes.f_22281_, 8.0);
        builder = builder.m_22268_(Attributes.f_22277_, 64.0);
        return builder;
    }

    @Override
    protected BossEvent.BossBarColor getBossBarColor() {
        return BossEvent.BossBarColor.WHITE;
    }
}
