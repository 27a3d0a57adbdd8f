/*
 * Applies the Shadow Guard effect on the server side only, after a chain of early returns: the
 * entity must be living and must not already have Shadow Guard, its cooldown effect, Domain
 * Expansion or Neutralization. Cursed Energy is then checked and deducted. Any failed check ends
 * the method before anything is applied. After the effect is added for 100 ticks at amplifier 0,
 * particles and two sounds play at the entity's position, and players see an action-bar message.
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.common.util.LazyOptional;

/**
 * Shadow Guard active ability — applies the Shadow Guard effect for 5 seconds.
 *
 * Adds the Shadow Guard effect,
 * plays activation particles + sounds, and gives brief feedback.
 */
public class ShadowGuardActivateProcedure {

    private static final int    DURATION = 100; // 5 seconds
    private static final double CE_COST  = 80.0;

    public static void execute(LevelAccessor world, Entity entity) {
        if (entity == null) return;
        // Client side — skip. Server side — do everything.
        if (world.m_5776_()) return;

        // Only living entities can hold mob effects, so every other entity type is ignored.
        if (!(entity instanceof net.minecraft.world.entity.LivingEntity le)) return;

        // Don't reapply if already active
        if (le.m_21023_(JujutsucraftaddonModMobEffects.SHADOW_GUARD.get())) return;

        // ── Cooldown check ──
        if (le.m_21023_(JujutsucraftaddonModMobEffects.SHADOW_GUARD_CD.get())) return;

        // ── Domain expansion / neutralization guard ──
        if (le.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) return;
        if (le.m_21023_(JujutsucraftModMobEffects.NEUTRALIZATION.get()))   return;

        // ── Cursed Energy check + consume ──
        {
            LazyOptional<JujutsucraftModVariables.PlayerVariables> capHolder = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null);
            // If the entity has no player-variables capability, the whole cost block is skipped
            // and the guard still activates without charging anything.
            if (capHolder.isPresent()) {
                // The fallback object is never used, because presence was just checked.
                JujutsucraftModVariables.PlayerVariables cap = capHolder.orElse(new JujutsucraftModVariables.PlayerVariables());
                // With less than 80 energy the player gets an action-bar warning and no effect is
                // applied.
                if (cap.PlayerCursePower < CE_COST) {
                    if (entity instanceof Player _p) _p.m_5661_(Component.m_237113_("§cNot enough Cursed Energy!"), true);
                    return;
                }
                cap.PlayerCursePower = JJKURCEMath.spend(cap.PlayerCursePower, CE_COST);
                // The new energy value is synced right away so the client shows the cost.
                cap.syncPlayerVariables(entity);
            }
        }

        // ── Apply the effect ──
        le.m_7292_(new MobEffectInstance(
                JujutsucraftaddonModMobEffects.SHADOW_GUARD.get(),
                DURATION, 0, false, false
        ));

        // ── Particles & sound ──
        if (world instanceof ServerLevel _level) {
            double px = entity.m_20185_(), py = entity.m_20186_(), pz = entity.m_20189_();

            // Particles are stacked in three layers at the feet, feet plus 0.5 and feet plus 1.0.
            _level.m_8767_(ParticleTypes.f_123746_, px, py + 1.0, pz, 20, 0.5, 0.5, 0.5, 0.08);
            _level.m_8767_(ParticleTypes.f_123765_, px, py + 0.5, pz, 15, 0.6, 0.4, 0.6, 0.03);
            _level.m_8767_(ParticleTypes.f_123755_, px, py,       pz, 10, 0.8, 0.1, 0.8, 0.02);

            _level.m_5594_(null, entity.m_20183_(), SoundEvents.f_215762_, SoundSource.PLAYERS, 1.0f, 0.5f);
            _level.m_5594_(null, entity.m_20183_(), SoundEvents.f_11852_,  SoundSource.PLAYERS, 0.6f, 0.6f);
        }

        // ── Feedback ──
        if (entity instanceof Player _player) {
            _player.m_5661_(Component.m_237113_("§8§lShadow Guard §7activated"), true);
        }
    }
}
