/*
 * On the server only, removes two mob effects from a living entity and then reapplies both at
 * amplifier 1 (level II) for 3600 ticks, which is three minutes at 20 ticks per second, with no
 * particles and no ambient flag.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class ItadoriAwakeningEffectStartedappliedProcedure {
    public static void execute(Entity entity) {
        if (entity == null)
            return;
        if (entity instanceof LivingEntity _livingEntity0 && !_livingEntity0.m_9236_().m_5776_())
            _livingEntity0.m_21195_(MobEffects.f_19600_);
        if (entity instanceof LivingEntity _livingEntity1 && !_livingEntity1.m_9236_().m_5776_())
            _livingEntity1.m_21195_(MobEffects.f_19596_);
        // Because the effects were removed first, these instances start fresh rather than merging
        // with longer or stronger ones that were already active.
        if (entity instanceof LivingEntity _livingEntity2 && !_livingEntity2.m_9236_().m_5776_())
            _livingEntity2.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 3600, 1, false, false));
        if (entity instanceof LivingEntity _livingEntity3 && !_livingEntity3.m_9236_().m_5776_())
            _livingEntity3.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 3600, 1, false, false));
    }
}
