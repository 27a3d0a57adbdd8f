/*
 * Sprays a straight horizontal line of points ahead of the player, damaging and slowing every
 * valid enemy near each point. Damage, range and effect length come from GameChangeManager, with
 * fixed defaults when a value is missing or not positive. Each step along the line builds a
 * 4-block box around its point, and targets inside take damage, Nausea and Slowness. A final
 * particle burst plays at the player's position.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class TakabaFantaSplashProcedure {

    public static void execute(ServerPlayer player) {
        // Needs a server-side level, since both particle sending and entity lookup go through
        // ServerLevel.
        if (player == null || !(player.m_9236_() instanceof ServerLevel serverLevel))
            return;

        double baseDmg = GameChangeManager.getValue("takaba_fanta_dmg", 6.0);
        double takabaDamageMult = GameChangeManager.getDamageMult("takaba_fanta");
        // A multiplier of 0, a negative one, or exactly 1 leaves the base untouched; for example,
        // base 6.0 with a multiplier of 1.5 gives 9.0.
        if (takabaDamageMult > 0.0 && takabaDamageMult != 1.0) {
            baseDmg *= takabaDamageMult;
        }
        // The vector is normalised in 3D but only x and z are used, so looking up or down shortens
        // each step. Looking straight up keeps every point at the player.
        Vec3 look = player.m_20154_().m_82541_();
        double ox = player.m_20185_();
        double oy = player.m_20186_() + 1.0; // altura de los ojos aprox
        double oz = player.m_20189_();

        // Recorrer el alcance configurado (por defecto 10 bloques) en la direccion horizontal del jugador
        int range = GameChangeManager.getValueInt("takaba_fanta_range", 10);
        // A zero or negative configured range falls back to 10 steps.
        if (range <= 0) range = 10;
        int slowTicks = GameChangeManager.getValueInt("takaba_fanta_duration", 60);
        if (slowTicks <= 0) slowTicks = 60;
        // Nausea lasts about five thirds of the slowness time, at least 1 tick; the default 60
        // gives round(100.0) = 100 ticks.
        int nauseaTicks = Math.max(1, Math.round(slowTicks * 1.66666666F));
        // Points are at most one block apart while each box spans 4 blocks, so one target can sit
        // in several boxes and be hit once per box.
        for (int i = 1; i <= range; i++) {
            double bx = ox + look.f_82479_ * i;
            double by = oy;
            double bz = oz + look.f_82481_ * i;

            // Particulas de spray en cada punto del rayo
            serverLevel.m_8767_(ParticleTypes.f_123804_,
                bx, by, bz, 8, 0.5, 0.3, 0.5, 0.05);

            // Area de impacto en cada posicion del rayo
            AABB hitBox = new AABB(bx - 2, by - 2, bz - 2, bx + 2, by + 2, bz + 2);
            List<LivingEntity> targets = serverLevel.m_6443_(LivingEntity.class, hitBox,
                t -> t != player && t.m_6084_() && AwakeningTargetFilter.isValidEnemyTarget(player, t));

            for (LivingEntity target : targets) {
                // Daño
                target.f_19802_ = 0;
                target.m_6469_(player.m_269291_().m_269075_(player), (float) baseDmg);
                // Nausea
                target.m_7292_(new MobEffectInstance(MobEffects.f_19604_, nauseaTicks, 1, false, false));
                // Slowness 1 (debil) durante slowTicks
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, slowTicks, 0, false, false));
                // Forzar sincronizacion del movimiento
                target.f_19864_ = true;
            }
        }

        // Particulas de cierre en el origen
        serverLevel.m_8767_(ParticleTypes.f_123769_,
            ox, oy, oz, 20, 0.4, 0.2, 0.4, 0.1);
    }
}
