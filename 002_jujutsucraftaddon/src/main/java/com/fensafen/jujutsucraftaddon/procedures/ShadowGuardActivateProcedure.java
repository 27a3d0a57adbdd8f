/*
 * Starts ShadowGuard on a living entity on the server side. It refuses if the entity already has
 * ShadowGuard, its cooldown, neutralization or domain expansion. Otherwise it charges Cursed
 * Energy, applies a 100-tick ShadowGuard effect and plays a particle and sound burst. The cooldown
 * it checks for is the one the expiry procedure applies, so activation, the per-tick procedure and
 * expiry form one repeating cycle.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;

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
 * Gives ShadowGuard (defense buff), costs CE, checks that neutralization and domains are inactive.
 */
public class ShadowGuardActivateProcedure {

    // How long ShadowGuard lasts (in ticks)
    private static final int DURATION = 100;

    /**
     * Charged only when the entity carries the player-variables capability, so an entity without
     * it gets ShadowGuard for free.
     */
    private static final double CE_COST = 80.0;

    /**
     * Every guard clause returns silently except the energy check, which tells a player why it
     * failed. The checks run in this order, so a neutralized or domain-expanding entity is refused
     * before any energy is spent.
     */
    public static void execute(LevelAccessor world, Entity entity) {
        if (entity == null)
            return;
        // Effects, energy and messages are changed only on the server side, so a client-side call
        // does nothing.
        if (world.m_5776_())
            return;

        if (!(entity instanceof LivingEntity living))
            return;

        // Already in ShadowGuard
        if (living.m_21023_(JujutsucraftaddonModMobEffects.SHADOW_GUARD.get()))
            return;

        // Check ShadowGuard cooldown
        if (living.m_21023_(JujutsucraftaddonModMobEffects.SHADOW_GUARD_CD.get()))
            return;

        // Cannot use while neutralized
        if (living.m_21023_(JujutsucraftModMobEffects.NEUTRALIZATION.get()))
            return;

        // Cannot use while domain is active
        if (living.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()))
            return;

        // Check CE
        if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).isPresent()) {
            JujutsucraftModVariables.PlayerVariables cap = entity
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            // Example: with 79.5 energy the check fails and nothing is spent, while with exactly
            // 80 it passes and leaves 0.
            if (cap.PlayerCursePower < CE_COST) {
                if (entity instanceof Player player)
                    player.m_5661_(Component.m_237113_("§cNot enough Cursed Energy!"), true);
                return;
            }
            // Energy is deducted and synced before the effect is applied, so every earlier refusal
            // returns without having charged anything.
            cap.PlayerCursePower -= CE_COST;
            cap.syncPlayerVariables(entity);
        }

        // Apply ShadowGuard
        living.m_7292_(new MobEffectInstance(
                JujutsucraftaddonModMobEffects.SHADOW_GUARD.get(),
                DURATION, 0, false, false));

        // Particles — dark/protective burst
        if (world instanceof ServerLevel level) {
            double x = entity.m_20185_(), y = entity.m_20186_(), z = entity.m_20189_();
            // Three bursts are stacked at y+1, y+0.5 and y. Each lower burst spreads wider
            // horizontally (0.5, 0.6, 0.8), and two sounds follow at the entity's block position.
            level.m_8767_(ParticleTypes.f_123746_, x, y + 1, z, 20, 0.5, 0.5, 0.5, 0.08);
            level.m_8767_(ParticleTypes.f_123765_, x, y + 0.5, z, 15, 0.6, 0.4, 0.6, 0.03);
            level.m_8767_(ParticleTypes.f_123755_, x, y, z, 10, 0.8, 0.1, 0.8, 0.02);
            level.m_5594_(null, entity.m_20183_(), SoundEvents.f_215762_, SoundSource.PLAYERS, 1f, 0.5f);
            level.m_5594_(null, entity.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 0.6f, 0.6f);
        }

        // The action bar confirmation comes after the effect is applied, so it appears only on a
        // successful activation.
        if (entity instanceof Player player)
            player.m_5661_(Component.m_237113_("§8§lShadow Guard §7activated"), true);
    }
}
