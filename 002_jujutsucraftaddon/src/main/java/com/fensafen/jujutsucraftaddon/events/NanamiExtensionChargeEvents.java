package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.util.NanamiExtensionTechniqueHelper;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side Nanami Extension charge ticking and charge particles.
 *
 * Each server tick advances the charge via NanamiExtensionTechniqueHelper and,
 * while charging, spawns particles that grow with charge progress:
 *   • a ring around the player every 2 ticks, widening with charge
 *   • a rising column every 3 ticks, spreading with charge
 *   • a flash burst every 4 ticks once charge reaches 80%
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class NanamiExtensionChargeEvents {

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player == null || player.m_9236_().m_5776_()) return;

        // Charge advances first, so the visuals read this tick's updated state.
        NanamiExtensionTechniqueHelper.tickCharge(player);
        tickChargeVisualsServer(player);
    }

    private static void tickChargeVisualsServer(Player player) {
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return;
        boolean isCharging = player.getPersistentData().m_128471_("jjku_nanami_charge_active");
        if (!isCharging) return;

        int ticks = player.getPersistentData().m_128451_("jjku_nanami_charge_ticks");
        int skill = player.getPersistentData().m_128451_("jjku_nanami_charge_skill");
        // Skill 1327 charges to 48 ticks; every other skill charges to 32.
        int maxCharge = skill == 1327 ? 48 : 32;
        // For example, 16 of 32 ticks gives ratio 0.5.
        double ratio = Math.min(1.0, (double) ticks / maxCharge);

        // Charge ring around the player every 2 ticks
        if (ticks % 2 == 0) {
            // Ring radius grows with charge
            double ringRadius = 1.0 + ratio * 2.5;
            // At ratio 0.5 this gives a ring radius of 2.25 with 14 particles; at full charge, 3.5
            // with 20.
            int particleCount = (int)(8 + ratio * 12);

            for (int i = 0; i < particleCount; i++) {
                double angle = 2 * Math.PI * i / particleCount;
                double px = player.m_20185_() + Math.cos(angle) * ringRadius;
                double pz = player.m_20189_() + Math.sin(angle) * ringRadius;
                // Even indexes use one particle type and odd indexes the other, at slightly
                // different heights.
                if (i % 2 == 0) {
                    serverLevel.m_8767_(ParticleTypes.f_123809_, px, player.m_20186_() + 1.2, pz, 1, 0, 0, 0, 0);
                } else {
                    serverLevel.m_8767_(ParticleTypes.f_123745_, px, player.m_20186_() + 1.0, pz, 1, 0, 0, 0, 0);
                }
            }
        }

        // Vertical energy column on the player, denser and wider with charge
        if (ticks % 3 == 0) {
            // At ratio 0.5 this gives 5 particles, stacked up to 1.75 blocks and scattered up to
            // ±0.2 horizontally.
            int columnParticles = (int)(2 + ratio * 6);
            for (int i = 0; i < columnParticles; i++) {
                double yOffset = (double) i / Math.max(1, columnParticles) * (1.5 + ratio * 0.5);
                double spreadX = (player.m_217043_().m_188500_() - 0.5) * ratio * 0.8;
                double spreadZ = (player.m_217043_().m_188500_() - 0.5) * ratio * 0.8;
                serverLevel.m_8767_(ParticleTypes.f_123797_,
                        player.m_20185_() + spreadX, player.m_20186_() + 0.5 + yOffset, player.m_20189_() + spreadZ,
                        1, 0, 0.05, 0, 0);
            }
        }

        // Flash burst at 80%+ charge
        if (ratio >= 0.8 && ticks % 4 == 0) {
            serverLevel.m_8767_(ParticleTypes.f_123747_,
                    player.m_20185_(), player.m_20186_() + 1.2, player.m_20189_(), 2, 0.05, 0.05, 0.05, 0);
        }
    }
}
