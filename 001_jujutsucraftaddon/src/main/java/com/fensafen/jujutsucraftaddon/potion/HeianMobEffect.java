/*
 * Runs a beneficial effect through three hooks. When it is applied, it runs the started procedure.
 * On every tick, it runs the active-tick procedure. When it is removed, it strips two other
 * effects, but only instances shaped like its own grants: infinite duration with a fixed
 * amplifier. The tick hook fires every tick because the duration check always returns true.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.procedures.HeianEffectStartedappliedProcedure;
import com.fensafen.jujutsucraftaddon.procedures.HeianOnEffectActiveTickProcedure;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

/**
 * "平安京" 效果。
 *
 * <ul>
 *   <li>效果附加时执行 {@code HeianEffectStartedappliedProcedure}。</li>
 *   <li>每 tick 执行 {@code HeianOnEffectActiveTickProcedure}。</li>
 *   <li>效果结束时移除由本效果授予的无限时长效果。</li>
 * </ul>
 */
public class HeianMobEffect extends MobEffect {
    public HeianMobEffect() {
        super(MobEffectCategory.BENEFICIAL, -1);
    }

    @Override
    public void m_6385_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
        super.m_6385_(entity, attributeMap, amplifier);
        // 效果刚附加到实体时执行开始程序
        HeianEffectStartedappliedProcedure.execute(entity);
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        HeianOnEffectActiveTickProcedure.execute(entity);
    }

    @Override
    public void m_6386_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
        super.m_6386_(entity, attributeMap, amplifier);
        // Each effect is matched against its own amplifier: 1 for the first and 6 for the second.
        removeIfGrantedByHeian(entity, MobEffects.f_19605_, 1);
        removeIfGrantedByHeian(entity, MobEffects.f_19598_, 6);
    }

    // 只移除无限时长且等级与授予时一致的效果，其他来源的同类效果保留
    private static void removeIfGrantedByHeian(LivingEntity entity, MobEffect effect, int grantedAmplifier) {
        MobEffectInstance instance = entity.m_21124_(effect);
        // For example, an infinite instance of the second effect at amplifier 6 is removed. A
        // timed instance, or one at amplifier 5 from another source, stays.
        if (instance != null && instance.m_267577_() && instance.m_19564_() == grantedAmplifier) {
            entity.m_21195_(effect);
        }
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // Returning true makes the tick hook run on each game tick, so the active-tick procedure
        // runs for the whole duration.
        return true;
    }
}
