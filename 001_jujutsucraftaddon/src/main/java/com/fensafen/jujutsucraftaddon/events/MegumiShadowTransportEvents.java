/*
 * Keeps a player in shadow mode hidden and untouchable on the server. Each end-of-tick pass reads
 * the inShadowMode flag from the addon's player capability. It ends the mode when the player
 * sneaks, reapplies invisibility, periodically clears mobs' hold on the player and emits smoke,
 * soul and ripple particles. Three high-priority handlers read the same flag to cancel damage
 * dealt to the player, attacks made by the player and any mob switching its target onto the
 * player. The tick path is timed with MahoragaPerformance: timing starts before the body and is
 * reported in a finally block.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.MegumiShadowTransportProcedure;
import com.fensafen.jujutsucraftaddon.util.MahoragaPerformance;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")

public class MegumiShadowTransportEvents {

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Timing starts only for a non-null server-side player; otherwise the value is 0L, which
        // is still handed to the report in the finally block.
        final long perfStart = event.player != null && !event.player.m_9236_().m_5776_() ? MahoragaPerformance.start() : 0L;

        try {
            // Player ticks fire in both START and END phases, so filtering to END makes the body
            // run once per tick.
            if (event.phase != TickEvent.Phase.END)
                return;

            Player player = event.player;
            if (player.m_9236_().m_5776_())
                return;

            if (!(player instanceof ServerPlayer sp))
                return;

            // When the capability is absent, the check reads a freshly built default instance
            // instead of throwing.
            JujutsucraftaddonModVariables.PlayerVariables cap = sp
                    .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftaddonModVariables.PlayerVariables());

            if (!cap.inShadowMode)
                return;

            // ── Exit on sneak ─────────────────────────────────────────────────────
            if (sp.m_6047_()) {
                // Sneaking ends the mode through exitShadow and returns at once, so invisibility
                // and particles are not reapplied on the exit tick.
                MegumiShadowTransportProcedure.exitShadow(sp);
                return;
            }

            // ── Stay invisible ────────────────────────────────────────────────────
            if (!sp.m_20145_())
                sp.m_6842_(true);

            // ── Every 40 ticks, clear the target of any nearby mob aimed at the player
            if (sp.f_19797_ % 40 == 0) {
                // The bounding box grows by 32 blocks on each side, and only mobs whose current
                // target is this player are collected and cleared. This covers mobs that already
                // held the player as a target, which onLivingChangeTarget cannot stop because it
                // only blocks new targeting.
                if (sp.m_9236_() instanceof ServerLevel serverLevel) {
                    AABB box = sp.m_20191_().m_82400_(32.0);
                    for (Mob mob : MahoragaPerformance.scan("MegumiShadowTransportEvents",
                            serverLevel.m_6443_(Mob.class, box,
                            m -> m.m_5448_() == sp))) {
                        mob.m_6710_(null);
                    }
                }
            }

            // Particle sending needs a ServerLevel, so this second pattern match binds one for the
            // remaining steps.
            if (!(sp.m_9236_() instanceof ServerLevel level))
                return;

            // ── Dark smoke at feet ────────────────────────────────────────────────
            if (sp.f_19797_ % 5 == 0) {
                level.m_8767_(
                        ParticleTypes.f_123762_,
                        sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                        3, 0.3, 0.05, 0.3, 0.005);
            }

            // ── Soul (spirit-world) particles ─────────────────────────────────────
            if (sp.f_19797_ % 15 == 0) {
                level.m_8767_(
                        ParticleTypes.f_123746_,
                        sp.m_20185_(), sp.m_20186_() + 0.4, sp.m_20189_(),
                        2, 0.2, 0.2, 0.2, 0.01);
            }

            // ── Shadow ripple: expanding ring of particles at feet ──────────────────
            if (sp.f_19797_ % 25 == 0) {
                double px = sp.m_20185_();
                double py = sp.m_20186_() + 0.05;
                double pz = sp.m_20189_();
                int ringCount = 8;
                double radius = 0.5;
                for (int i = 0; i < ringCount; i++) {
                    // Eight points are spaced 2π/8 apart. For i = 2 the angle is π/2, which places
                    // the particle 0.5 along +z with outward motion (0, 0, 1).
                    double angle = 2 * Math.PI * i / ringCount;
                    // With a count of zero, sendParticles treats the three offset values as a
                    // direction scaled by the final speed argument. Each particle therefore
                    // travels outward along its own spoke instead of scattering randomly.
                    level.m_8767_(
                            JujutsucraftaddonModParticleTypes.SHADOW_RIPPLE.get(),
                            px + Math.cos(angle) * radius,
                            py,
                            pz + Math.sin(angle) * radius,
                            0,
                            Math.cos(angle) * 1.0, 0, Math.sin(angle) * 1.0,
                            1.0);
                }
            }
        } finally {
            // This runs even after the early returns above, so every server-side tick is reported
            // against its start time.
            MahoragaPerformance.event("MegumiShadowTransportEvents", perfStart);
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Invulnerability while in shadow — cancel all damage
    // ══════════════════════════════════════════════════════════════════════════

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        // Only server-side player victims are checked; other entities take damage normally.
        if (event.getEntity() instanceof ServerPlayer victim) {
            JujutsucraftaddonModVariables.PlayerVariables cap = victim
                    .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
            if (cap.inShadowMode) {
                // HIGHEST priority lets the cancellation happen before normal-priority hurt
                // handlers see the event.
                event.setCanceled(true);
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Cannot attack while in shadow — cancel outgoing attacks
    // ══════════════════════════════════════════════════════════════════════════

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        // This reads the same capability flag as the tick handler, so a player in shadow mode
        // cannot land melee attacks.
        if (event.getEntity() instanceof ServerPlayer attacker) {
            JujutsucraftaddonModVariables.PlayerVariables cap = attacker
                    .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
            if (cap.inShadowMode) {
                event.setCanceled(true);
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Mobs cannot target the player while in shadow
    // ══════════════════════════════════════════════════════════════════════════

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        // Only a switch onto a shadow-mode player is cancelled; switching to any other target, or
        // to none, proceeds.
        if (event.getNewTarget() instanceof ServerPlayer target) {
            JujutsucraftaddonModVariables.PlayerVariables cap = target
                    .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
            if (cap.inShadowMode) {
                event.setCanceled(true);
            }
        }
    }
}
