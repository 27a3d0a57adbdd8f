/*
 * Runs when the counter buff ends on the server. If the persistent flag jjku_counter_consumed is
 * set, it only clears the flag. Otherwise it gives a living entity an 8-second cooldown and tells
 * a player the counter missed.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;

import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Shadow Counter 効果が失効した時に呼び出される。
 * カウンター発動せずにそのまま失効した場合、クールダウン ({@code SHADOW_COUNTER_CD}) を付与する。
 * カウンター発動時は {@code jjku_counter_consumed} NBT フラグが立っているので skip する。
 */
public class ShadowCounterExpiresProcedure {

    public static void execute(Entity entity) {
        if (entity == null) return;
        if (entity.m_9236_().m_5776_()) return;

        boolean consumed = entity.getPersistentData().m_128471_("jjku_counter_consumed");
        if (consumed) {
            // 発動済み → cd は付けない。フラグ cleanup
            entity.getPersistentData().m_128473_("jjku_counter_consumed");
            return;
        }

        // 未発動 → 8 秒クールダウン
        if (entity instanceof LivingEntity living) {
            // 160 ticks is 8 seconds, and while this effect lasts ShadowCounterActivateProcedure
            // refuses to arm again.
            living.m_7292_(new MobEffectInstance(
                JujutsucraftaddonModMobEffects.SHADOW_COUNTER_CD.get(),
                160, 0, false, false));
        }
        // This runs for a player even though the cooldown branch above covers any living entity.
        if (entity instanceof Player player) {
            player.m_5661_(Component.m_237113_("§8Shadow Counter §cmissed!"), true);
        }
    }
}
