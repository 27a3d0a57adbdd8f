package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.MegumiShadowTransportProcedure;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handles Limited Shadow Transformation:
 * - Keeps the player invisible and clears mob targeting
 * - Prevents entities from damaging the player while transformed
 * - Prevents the player from attacking while transformed
 * - Exits transformation on sneak
 * - Displays shadow particle trail
 */
@Mod.EventBusSubscriber
public class MegumiShadowTransportEvents {

    /**
     * Exits the transformation on sneak, keeps the player invisible,
     * clears mobs targeting the player and spawns shadow particles.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player.m_9236_().m_5776_()) return;
        if (!(player instanceof ServerPlayer sp)) return;

        var cap = sp.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        // The whole tick body runs only while inShadowMode is set.
        if (!cap.inShadowMode) return;

        // Exit transformation on sneak
        if (sp.m_6047_()) {
            // Sneaking exits before invisibility or particles are applied, so that tick ends
            // straight away.
            MegumiShadowTransportProcedure.exitShadow(sp);
            return;
        }

        // Keep the player invisible
        if (!sp.m_20145_()) {
            // Reapplied on every tick the flag is off, so anything that clears invisibility is
            // undone on the next tick.
            sp.m_6842_(true);
        }

        // Clear mobs targeting the player — every 20 ticks
        if (sp.f_19797_ % 20 == 0) {
            if (sp.m_9236_() instanceof ServerLevel serverLevel) {
                // Scans every entity in the level once per second, so the cost grows with the
                // entity count. Only mobs currently targeting this player are cleared. New targets
                // in between are blocked by onLivingChangeTarget.
                for (Entity entity : serverLevel.m_8583_()) {
                    if (entity instanceof Mob mob) {
                        if (mob.m_5448_() == sp) {
                            mob.m_6710_(null);
                        }
                    }
                }
            }
        }

        // Particles on tick intervals
        if (sp.m_9236_() instanceof ServerLevel level) {
            // Shadow particle trail — every 5 ticks
            if (sp.f_19797_ % 5 == 0) {
                level.m_8767_(
                    ParticleTypes.f_123762_,
                    sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                    3, 0.3, 0.05, 0.3, 0.005
                );
            }

            // Extra ambient particles — every 15 ticks
            if (sp.f_19797_ % 15 == 0) {
                level.m_8767_(
                    ParticleTypes.f_123746_,
                    sp.m_20185_(), sp.m_20186_() + 0.4, sp.m_20189_(),
                    2, 0.2, 0.2, 0.2, 0.01
                );
            }

            // Ground ripple — every 25 ticks (circular particle ring at feet)
            if (sp.f_19797_ % 25 == 0) {
                // The ring is 8 points spaced 45° apart at radius 0.5, sitting 0.05 above the
                // feet. The velocity arguments carry each point's outward direction.
                double px = sp.m_20185_();
                double py = sp.m_20186_() + 0.05;
                double pz = sp.m_20189_();
                int ringCount = 8;
                double radius = 0.5;

                for (int i = 0; i < ringCount; i++) {
                    // Example: i = 2 gives π/2, which places the point at (px, pz + 0.5) with
                    // outward direction +Z.
                    double angle = 2 * Math.PI * i / ringCount;
                    double rx = px + Math.cos(angle) * radius;
                    double rz = pz + Math.sin(angle) * radius;
                    level.m_8767_(
                        (SimpleParticleType) JujutsucraftaddonModParticleTypes.SHADOW_RIPPLE.get(),
                        rx, py, rz,
                        0,
                        Math.cos(angle) * 1.0, 0.0, Math.sin(angle) * 1.0,
                        1.0
                    );
                }
            }
        }
    }

    /**
     * 그림자 변신 상태에서 플레이어가 피해를 받는 것을 차단.
     * LivingHurtEvent HIGHEST priority로 다른 데미지 로직보다 먼저 취소시도.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        // Cancels every hurt event on a player in shadow mode, whatever the damage source.
        if (event.getEntity() instanceof ServerPlayer victim) {
            var cap = victim.getCapability(
                    JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
            if (cap.inShadowMode) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * 그림자 변신 중 플레이어 공격(AttackEntityEvent) 차단.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        // Any melee attack started by a player in shadow mode is cancelled.
        if (event.getEntity() instanceof ServerPlayer attacker) {
            var cap = attacker.getCapability(
                    JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
            if (cap.inShadowMode) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * 몬스터가 그림자 변신 중인 플레이어를 대상으로 지정하는 것을 차단.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        // Only player targets are checked. A null new target passes, so mobs can still drop their
        // target.
        if (event.getNewTarget() instanceof ServerPlayer target) {
            var cap = target.getCapability(
                    JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
            if (cap.inShadowMode) {
                event.setCanceled(true);
            }
        }
    }
}
