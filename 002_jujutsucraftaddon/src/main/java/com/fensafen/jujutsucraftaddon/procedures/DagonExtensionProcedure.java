/*
 * Grants buffs to a living entity whose addon capability has InfusedDomain set, stronger when the
 * entity is in water. In water on a ServerLevel it may also summon a clone tagged with its
 * summoner's UUID. The buffs last 40 ticks, so they persist only while execute keeps being called
 * before they run out. With no capability present, a new PlayerVariables is read and its default
 * InfusedDomain decides.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;

public class DagonExtensionProcedure {
    public static void execute(LevelAccessor world, Entity entity) {
        if (!(entity instanceof LivingEntity living)) return;

        boolean anyDomainForm = entity
                .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables()).InfusedDomain;

        if (!anyDomainForm) return;

        // All work is skipped while the level's m_5776_ flag is set.
        if (!living.m_9236_().m_5776_()) {
            boolean isInWater = living.m_20070_();

            // Effect amplifiers count from zero, so 2 is level III in water and 1 is level II
            // elsewhere.
            int regenLvl = isInWater ? 2 : 1;
            int resistLvl = isInWater ? 2 : 1;

            living.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 40, regenLvl, false, false));
            living.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40, resistLvl, false, false));
            if (isInWater) {
                living.m_7292_(new MobEffectInstance(MobEffects.f_19608_, 60, 0, false, false));
            }

            if (isInWater && world instanceof ServerLevel sl) {
                // About a 2% chance per qualifying call; at one call per tick that averages one
                // clone per 50 ticks spent in water.
                if (Math.random() <= 0.02) {
                    Entity clone = JujutsucraftaddonModEntities.CLONE.get()
                            .m_262496_(sl,
                                    BlockPos.m_274561_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_()),
                                    MobSpawnType.MOB_SUMMONED);

                    if (clone != null) {
                        // The summoner's m_20149_ string is stored under OWNER_UUID, linking the
                        // clone back to it.
                        clone.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());
                        if (clone instanceof LivingEntity livingClone) {
                            // Both clone effects last 600 ticks, 30 seconds at the standard 20
                            // ticks per second.
                            livingClone.m_7292_(new MobEffectInstance(MobEffects.f_19608_, 600, 0, false, false));
                            livingClone.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 600, 1, false, false));
                        }
                    }
                }
            }
        }
    }
}
