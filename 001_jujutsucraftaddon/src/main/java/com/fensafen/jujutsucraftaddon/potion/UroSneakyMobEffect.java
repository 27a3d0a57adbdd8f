/*
 * Short-lived server-side cleanup effect. Each server tick, it defers a call by one tick. That
 * call removes invisibility only when it matches one of two specific shapes, then removes this
 * effect itself. Clients return at once.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import javax.annotation.Nonnull;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * 短暂效果：server 端在下一 tick 清除符合条件的隐身效果，并移除自身。
 */
public class UroSneakyMobEffect extends MobEffect {
    public UroSneakyMobEffect() {
        super(MobEffectCategory.BENEFICIAL, -1);
    }

    @Override
    public void m_6742_(@Nonnull LivingEntity entity, int amplifier) {
        if (entity.m_9236_().m_5776_()) return;
        // server：延后 1 tick 再清隐身，再自移除。
        JujutsucraftaddonMod.queueServerWork(1, () -> retireEffect(entity));
    }

    /**
     * Reads the invisibility as it stands one tick after scheduling, not at the time the work was
     * queued.
     */
    private void retireEffect(LivingEntity entity) {
        // 只处理非环境、无粒子、无图标的隐身效果
        MobEffectInstance inv = entity.m_21124_(MobEffects.f_19609_);
        if (inv != null && !inv.m_19571_() && !inv.m_19572_() && !inv.m_19575_()) {
            // 等级 254 的无限时长隐身
            if (inv.m_19564_() == 254 && inv.m_267577_()) {
                entity.m_21195_(MobEffects.f_19609_);
            }
            // 等级 0、剩余不超过 40 tick 的有限时长隐身
            else if (inv.m_19564_() == 0 && inv.m_19557_() <= 40 && !inv.m_267577_()) {
                // For example, a timed amplifier-0 invisibility with 30 ticks left is removed.
                // With 41 left, or at amplifier 1, it stays.
                entity.m_21195_(MobEffects.f_19609_);
            }
        }
        // Runs whether or not invisibility matched, so this effect ends after one deferred pass.
        entity.m_21195_(this);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // Returning true runs the tick hook every tick, which is what queues the cleanup.
        return true;
    }
}
