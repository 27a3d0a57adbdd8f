/*
 * On the server only, gives a living entity three mob effects with duration -1, which never runs
 * out, at amplifiers 30, 9 and 3 (levels 31, 10 and 4), with no particles and no ambient flag.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class ItadoriShinjukuEffectsProcedure {
    public static void execute(Entity entity) {
        if (entity == null)
            return;
        // Each effect is applied in its own step; an entity that isn't living receives none of
        // them.
        if (entity instanceof LivingEntity _livingEntity0 && !_livingEntity0.m_9236_().m_5776_())
            _livingEntity0.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, 30, false, false));
        if (entity instanceof LivingEntity _livingEntity1 && !_livingEntity1.m_9236_().m_5776_())
            _livingEntity1.m_7292_(new MobEffectInstance(MobEffects.f_19596_, -1, 9, false, false));
        if (entity instanceof LivingEntity _livingEntity2 && !_livingEntity2.m_9236_().m_5776_())
            _livingEntity2.m_7292_(new MobEffectInstance(MobEffects.f_19606_, -1, 3, false, false));
    }
}
