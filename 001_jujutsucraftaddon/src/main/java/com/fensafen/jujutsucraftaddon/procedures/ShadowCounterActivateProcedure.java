/*
 * Starts the Shadow Counter buff for a living entity. execute checks, in order, that the entity
 * exists, that the world is not client side, and that the entity has none of these effects: Shadow
 * Counter, its cooldown, Domain Expansion or Neutralization. It then charges cursed energy and
 * applies a short effect, followed by particles, a sound and a message for players. Any failed
 * check returns with nothing changed.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.util.JJKURCEMath;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

/**
 * Shadow Counter activation.
 * CE cost: 60. Grants 30 ticks of Shadow Counter buff.
 * Cannot be used while already active, on cooldown, during Domain or Neutralization.
 */
public class ShadowCounterActivateProcedure {

    /**
     * 30 ticks is about 1.5 seconds at the normal 20 ticks per second.
     */
    private static final int DURATION = 30;
    private static final double CE_COST = 60.0;

    public static void execute(LevelAccessor world, Entity entity) {
        if (entity == null) return;
        if (world.m_5776_()) return;
        if (!(entity instanceof LivingEntity livingEntity)) return;

        // Already active
        if (livingEntity.m_21023_(JujutsucraftaddonModMobEffects.SHADOW_COUNTER.get())) return;
        // Blocked by Shadow Counter CD
        if (livingEntity.m_21023_(JujutsucraftaddonModMobEffects.SHADOW_COUNTER_CD.get())) return;
        // Blocked during domain
        if (livingEntity.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) return;
        // Blocked during Neutralization
        if (livingEntity.m_21023_(JujutsucraftModMobEffects.NEUTRALIZATION.get())) return;

        // CE check
        var cap = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null);
        // An entity without the capability skips the charge entirely but still receives the buff
        // below.
        if (cap.isPresent()) {
            var vars = cap.orElse(new JujutsucraftModVariables.PlayerVariables());
            // With 50 energy, 50 < 60, so a player sees the message and nothing is spent or
            // applied. With exactly 60, the check passes.
            if (vars.PlayerCursePower < CE_COST) {
                if (entity instanceof Player p) {
                    p.m_5661_(Component.m_237113_("§cNot enough Cursed Energy!"), true);
                }
                return;
            }
            // Energy is spent only after every blocking check has passed, and before the effect is
            // added.
            vars.PlayerCursePower = JJKURCEMath.spend(vars.PlayerCursePower, CE_COST);
            vars.syncPlayerVariables(entity);
        }

        // Apply Shadow Counter effect
        livingEntity.m_7292_(new MobEffectInstance(
                JujutsucraftaddonModMobEffects.SHADOW_COUNTER.get(),
                DURATION, 0, false, false));

        if (world instanceof ServerLevel sl) {
            double x = entity.m_20185_(), y = entity.m_20186_(), z = entity.m_20189_();
            // Two bursts are sent only on a ServerLevel, one 1.0 and one 0.5 above the entity's
            // base Y position. They are cosmetic and do not change game state.
            sl.m_8767_(ParticleTypes.f_123746_, x, y + 1.0, z, 8, 0.3, 0.3, 0.3, 0.05);
            sl.m_8767_(ParticleTypes.f_123762_, x, y + 0.5, z, 6, 0.4, 0.2, 0.4, 0.02);
            sl.m_5594_(null, entity.m_20183_(), SoundEvents.f_215768_, SoundSource.PLAYERS, 0.4f, 1.5f);
        }

        if (entity instanceof Player p) {
            p.m_5661_(Component.m_237113_("§5§lShadow Counter §7ready..."), true);
        }
    }
}
