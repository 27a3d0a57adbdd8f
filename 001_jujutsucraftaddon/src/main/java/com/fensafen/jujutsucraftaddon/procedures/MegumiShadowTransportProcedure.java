/*
 * Toggles a shadow mode for a server player, stored as inShadowMode in the player-variables
 * capability and synced after each change. Entering sets the flag, calls m_6842_(true), clears mob
 * targets on the player, and adds a speed modifier scaled by the number of shadow-storage entries.
 * It also schedules an automatic exit 1200 ticks later. exitShadow clears the flag, reverses
 * m_6842_, removes the modifier and plays dispersion effects; execute routes there when the flag
 * is already set. A per-player session token in a weak map lets only the latest entry's timer
 * trigger the automatic exit.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MegumiShadowTransportProcedure {
    /**
     * 1200 ticks is 60 seconds at 20 ticks per second.
     */
    private static final int MAX_SHADOW_TICKS = 1200; // 60 seconds
    /**
     * This fixed UUID identifies the one modifier this class adds, so removal can find it on any
     * later call.
     */
    private static final UUID SHADOW_SPEED_MODIFIER_UUID = UUID.fromString("a3f2d8e1-7b4c-4f9a-8e6d-1c5b3a2d9f0e");
    private static final String SHADOW_SPEED_MODIFIER_NAME = "jjku.shadow_storage_weight";
    /**
     * Holds the token of each player's latest entry; weak keys let the map drop players that
     * nothing else references.
     */
    private static final Map<ServerPlayer, Object> SHADOW_SESSIONS = new WeakHashMap<>();

    public static void execute(ServerPlayer player) {
        if (player == null) return;
        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        // The orElse fallback is a fresh PlayerVariables that is not attached to the player; the
        // writes below use ifPresent, so they do nothing when the capability is absent.
        var cap = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());

        // Toggle: exit if already in shadow mode
        if (cap.inShadowMode) {
            // A second call while the flag is set acts as the off switch and skips all entry
            // steps.
            exitShadow(player);
            return;
        }

        // ═══ ANIMATION on entry ═══
        ExtensionAnimPlayPacket.sendToTrackers(player, "megumi_shadow_stalk_enter");
        com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod.queueServerWork(12, () -> {
            if (!player.m_6084_()) return;
            // Re-check still in shadow mode
            var c = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
            // If the player left shadow mode within the 12 ticks, the loop animation is not sent.
            if (!c.inShadowMode) return;
            ExtensionAnimPlayPacket.sendToTrackers(player, "megumi_shadow_loop");
        });

        // ═══ SHADOW RIPPLE PARTICLES ═══
        int[] rippleTicks = {0, 4, 9};
        double[] radii = {0.3, 0.7, 1.2};
        int[] counts = {8, 12, 16};
        double[] speeds = {1.2, 1.5, 1.8};
        // Ring r fires at rippleTicks[r] and uses index r of each array, from 8 points at radius
        // 0.3 up to 16 at 1.2.
        for (int r = 0; r < rippleTicks.length; r++) {
            final int cnt = counts[r];
            final double rad = radii[r];
            final double spd = speeds[r];
            com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod.queueServerWork(rippleTicks[r], () -> {
                if (!player.m_6084_()) return;
                double px = player.m_20185_();
                double py = player.m_20186_() + 0.05;
                double pz = player.m_20189_();
                for (int i = 0; i < cnt; i++) {
                    double a = 2 * Math.PI * i / cnt;
                    level.m_8767_(JujutsucraftaddonModParticleTypes.SHADOW_RIPPLE.get(),
                            px + Math.cos(a) * rad, py, pz + Math.sin(a) * rad,
                            1, Math.cos(a) * spd, 0, Math.sin(a) * spd, 0);
                }
                // Only the 0.3 ring gets the three-particle centre burst.
                if (rad < 0.5) {
                    level.m_8767_(JujutsucraftaddonModParticleTypes.SHADOW_RIPPLE.get(),
                            px, py, pz, 3, 0.15, 0, 0.15, 0);
                }
            });
        }

        // Set shadow mode
        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            // The flag must be set here, because the loop-animation check and the auto-exit timer
            // read it later.
            vars.inShadowMode = true;
            vars.syncPlayerVariables(player);
        });

        // Set invisible
        player.m_6842_(true);

        // Clear all mobs targeting this player
        for (net.minecraft.world.entity.Entity entity : level.m_8583_()) {
            if (entity instanceof net.minecraft.world.entity.Mob mob) {
                // Only mobs targeting the player at this moment are cleared; mobs that pick the
                // player afterwards are not touched.
                if (mob.m_5448_() == player) {
                    mob.m_6710_(null);
                }
            }
        }

        // Apply speed modifier based on storage weight
        applyShadowSpeedModifier(player, cap);

        // Enter particles
        level.m_8767_(ParticleTypes.f_123755_, player.m_20185_(), player.m_20186_(), player.m_20189_(), 20, 0.5, 0.1, 0.5, 0.02);

        // Schedule auto-exit after MAX_SHADOW_TICKS
        final Object session = new Object();
        // put replaces any earlier token for this player, which disarms that entry's pending
        // timer.
        SHADOW_SESSIONS.put(player, session);
        com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod.queueServerWork(MAX_SHADOW_TICKS, () -> {
            // Example: enter with token A, leave, re-enter 100 ticks later with token B; A's timer
            // finds B, remove fails and nothing happens, and B's timer ends the session. The
            // two-argument remove also clears the token when m_6084_ fails.
            if (SHADOW_SESSIONS.remove(player, session) && player.m_6084_()) {
                var c2 = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
                if (c2.inShadowMode) {
                    exitShadow(player);
                }
            }
        });
    }

    /**
     * Dereferences player with no null check, so callers must pass a live instance. It does not
     * consult the flag; on a player not in shadow mode it still plays every effect.
     */
    public static void exitShadow(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        // Clear shadow mode
        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            vars.inShadowMode = false;
            vars.syncPlayerVariables(player);
        });

        // ═══ ANIMATION on exit ═══
        ExtensionAnimPlayPacket.sendToTrackers(player, "megumi_shadow_stalk_exit");

        // ═══ DISPERSION RIPPLE ═══
        int[] exitTicks = {0, 5};
        double[] eRadii = {0.4, 0.9};
        int[] eCounts = {10, 14};
        double[] eSpeeds = {1.4, 1.8};
        // The exit uses two rings at ticks 0 and 5, 10 points at 0.4 and 14 at 0.9, with no centre
        // burst.
        for (int r = 0; r < exitTicks.length; r++) {
            final int cnt = eCounts[r];
            final double rad = eRadii[r];
            final double spd = eSpeeds[r];
            com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod.queueServerWork(exitTicks[r], () -> {
                if (!player.m_6084_()) return;
                double px = player.m_20185_();
                double py = player.m_20186_() + 0.05;
                double pz = player.m_20189_();
                for (int i = 0; i < cnt; i++) {
                    double a = 2 * Math.PI * i / cnt;
                    level.m_8767_(JujutsucraftaddonModParticleTypes.SHADOW_RIPPLE.get(),
                            px + Math.cos(a) * rad, py, pz + Math.sin(a) * rad,
                            1, Math.cos(a) * spd, 0, Math.sin(a) * spd, 0);
                }
            });
        }

        // Dispersion smoke burst
        level.m_8767_(ParticleTypes.f_123755_, player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(), 25, 0.5, 0.4, 0.5, 0.05);
        // These bursts fire at once at the current position, while the rings follow the player for
        // 5 ticks.
        level.m_8767_(ParticleTypes.f_123746_, player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(), 8, 0.3, 0.3, 0.3, 0.03);

        // Clear invisibility
        player.m_6842_(false);

        // Remove speed modifier
        removeShadowSpeedModifier(player);
    }

    /**
     * Tiers by entry count: 0 gives +0.40, 1 to 9 gives +0.20, 10 to 17 gives none, 18 to 22 gives
     * -0.20, and 23 or more gives -0.40. The count comes from cap as read at entry.
     */
    private static void applyShadowSpeedModifier(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables cap) {
        int filledSlots = countFilledSlots(cap);
        double speedMultiplier;
        if (filledSlots == 0) {
            speedMultiplier = 0.40; // +40%
        } else if (filledSlots <= 9) {
            speedMultiplier = 0.20; // +20%
        } else if (filledSlots <= 17) {
            speedMultiplier = 0.0; // no change
        } else if (filledSlots <= 22) {
            speedMultiplier = -0.20; // -20%
        } else {
            speedMultiplier = -0.40; // -40%
        }

        // Remove old modifier first
        removeShadowSpeedModifier(player);

        // Only apply if there's actually a change
        if (speedMultiplier != 0.0) {
            // MULTIPLY_TOTAL scales the final speed by 1 + amount, so 20 entries give -0.20 and
            // 0.8 times normal speed. The 10 to 17 tier adds nothing, and because removal ran
            // first, no older modifier is left behind.
            AttributeInstance speedAttr = player.m_21051_(Attributes.f_22279_);
            if (speedAttr != null) {
                speedAttr.m_22118_(new AttributeModifier(
                    SHADOW_SPEED_MODIFIER_UUID,
                    SHADOW_SPEED_MODIFIER_NAME,
                    speedMultiplier,
                    AttributeModifier.Operation.MULTIPLY_TOTAL
                ));
            }
        }
    }

    private static void removeShadowSpeedModifier(ServerPlayer player) {
        AttributeInstance speedAttr = player.m_21051_(Attributes.f_22279_);
        if (speedAttr != null) {
            // Only the modifier with this class's UUID is removed; other speed modifiers stay in
            // place.
            speedAttr.m_22120_(SHADOW_SPEED_MODIFIER_UUID);
        }
    }

    private static int countFilledSlots(JujutsucraftaddonModVariables.PlayerVariables cap) {
        // A null or m_128456_ compound counts as zero entries, which is the +40% tier.
        if (cap.shadowStorageNBT == null || cap.shadowStorageNBT.m_128456_()) return 0;
        // "Items" must be an NBT list of compounds; any other type there counts as 0.
        if (!cap.shadowStorageNBT.m_128425_("Items", Tag.TAG_LIST)) return 0;
        var list = cap.shadowStorageNBT.m_128437_("Items", Tag.TAG_COMPOUND);
        // Each compound in the list counts as one filled slot whatever it holds, so 23 compounds
        // reach the -0.40 tier.
        return list.size();
    }
}
