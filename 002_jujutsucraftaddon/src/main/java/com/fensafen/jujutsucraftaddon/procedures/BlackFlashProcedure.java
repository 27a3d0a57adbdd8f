package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;

/**
 * Black Flash — gives the striker the Zone effect (if not already active) and
 * spawns a Black Flash entity at the given position with a random rotation.
 */
public class BlackFlashProcedure {

    public static void execute(
            LevelAccessor world,
            double x, double y, double z,
            Entity entity
    ) {
        // Zone is granted only when absent, so repeated flashes never extend its 120 ticks.
        if (entity == null) return;

        // Zone buff on striker
        if (entity instanceof LivingEntity livingEntity
                && !livingEntity.m_21023_(JujutsucraftModMobEffects.ZONE.get()) && !livingEntity.m_9236_().m_5776_())
            livingEntity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.ZONE.get(), 120, 0, false, false));

        // Spawn Black Flash entity at impact point
        if (world instanceof ServerLevel _level) {
            EntityType<?> _entityToSpawn = JujutsucraftModEntities.ENTITY_BLACK_FLASH.get();
            // The spawn position is snapped to the block grid.
            Entity _ent = _entityToSpawn.m_262496_(_level,
                    BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED);
            // The spawn call may return null, and rotation is then skipped.
            if (_ent != null) {
                // The random yaw covers 0–360 degrees, and the second setter gets the same value
                // so both rotations agree.
                _ent.m_146922_(_level.m_213780_().m_188501_() * 360.0F);
                _ent.m_5616_(_ent.m_146908_());
            }
        }
    }
}
