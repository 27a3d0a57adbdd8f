/*
 * On each call, reapplies two mob effects on the server with no end (duration -1), amplifier 254,
 * and ambient and particles both off. It then adds one to the entity's persistent Range value.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class InfinityOnEffectActiveTickProcedure
{
    public static void execute(final Entity entity) {
        if (entity == null) {
            return;
        }
        if (entity instanceof LivingEntity) {
            final LivingEntity _livEnt = (LivingEntity)entity;
            if (!_livEnt.m_9236_().m_5776_()) {
                _livEnt.m_7292_(new MobEffectInstance(MobEffects.f_19606_, -1, 254, false, false));
            }
        }
        if (entity instanceof LivingEntity) {
            final LivingEntity _livEnt = (LivingEntity)entity;
            if (!_livEnt.m_9236_().m_5776_()) {
                _livEnt.m_7292_(new MobEffectInstance(MobEffects.f_19596_, -1, 254, false, false));
            }
        }
        // This runs on both sides and has no cap. An unset Range (0) reaches 20 after twenty
        // calls.
        entity.getPersistentData().m_128347_("Range", entity.getPersistentData().m_128459_("Range") + 1.0);
    }
}
