/*
 * Client-side store that decides, for each player UUID, whether the rig is drawn, which animation
 * name it plays and whether eyes or blindfold show. It merges the state synced from the server,
 * read through AdminGojoClientSync.state, with local overrides and tick deadlines measured against
 * its own clientTicks counter. register wires the sync receiver, the hair and coat physics gates
 * and the tick listener exactly once. onStateUpdate compares each new snapshot with the previous
 * one to schedule physics pulses and deactivation windows. onClientTick advances the counter,
 * drops expired deadlines, fires pulses that are due, and wipes all state whenever no world is
 * loaded.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.client.AdminGojoClientSync;
import com.fensafen.jujutsucraftaddon.client.physics.AdminGojoHairPhysics;
import com.fensafen.jujutsucraftaddon.client.physics.CoatPhysics;
import com.fensafen.jujutsucraftaddon.network.AdminGojoStateSyncMessage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

@OnlyIn(Dist.CLIENT)
public final class AdminGojoRigState {
    /**
     * Players under a local temporary override: while present, a player always renders and plays
     * "six_eyes_activation", regardless of synced state.
     */
    private static final Set<UUID> TEMPORARY = new HashSet<>();
    /**
     * Consulted only for players also in TEMPORARY; membership makes eyesVisible return true
     * during the override.
     */
    private static final Set<UUID> TEMPORARY_EYES = new HashSet<>();
    /**
     * Values are absolute deadlines in clientTicks. An entry counts as live while its deadline is
     * greater than clientTicks, and the tick handler removes it once the deadline is less than or
     * equal to clientTicks.
     */
    private static final Map<UUID, Long> DEACTIVATE_UNTIL = new HashMap<>();
    private static final Map<UUID, Long> CONTACT_UNTIL = new HashMap<>();
    private static final Map<UUID, Long> PULSE_AT = new HashMap<>();
    /**
     * Last snapshot seen by onStateUpdate, used to detect edges; it starts empty, so every player
     * in the first snapshot counts as new.
     */
    private static Map<UUID, AdminGojoStateSyncMessage.PlayerState> previous = Map.of();
    private static long clientTicks;
    private static boolean registered;

    private AdminGojoRigState() {
    }

    /**
     * The flag makes repeated calls no-ops, so listeners and physics gates are never registered
     * twice.
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        AdminGojoClientSync.registerStateReceiver(AdminGojoRigState::onStateUpdate);
        AdminGojoHairPhysics.register(AdminGojoRigState::shouldRender);
        CoatPhysics.register(AdminGojoRigState::shouldRender);
        MinecraftForge.EVENT_BUS.addListener(AdminGojoRigState::onClientTick);
    }

    public static boolean shouldRender(Player player) {
        if (player == null) {
            return false;
        }
        UUID playerId = player.m_20148_();
        // Drawn if any one holds: a temporary override, synced admin-and-six-eyes state, or an
        // open deactivation window, which keeps the rig visible for its closing animation.
        return TEMPORARY.contains(playerId)
                || isActive(playerId)
                || DEACTIVATE_UNTIL.getOrDefault(playerId, 0L) > clientTicks;
    }

    public static String animationFor(Entity entity) {
        if (entity == null) {
            return "admin_gojo_idle";
        }
        UUID playerId = entity.m_20148_();
        AdminGojoStateSyncMessage.PlayerState state = AdminGojoClientSync.state(playerId);
        // Checks run in priority order: temporary or activation sequence, then contact, then
        // deactivation, then active versus plain idle. For example, a player with both a contact
        // and a deactivation deadline pending gets "infinity_contact".
        if (TEMPORARY.contains(playerId)
                || state != null && state.activationSequenceRunning()) {
            return "six_eyes_activation";
        }
        if (CONTACT_UNTIL.getOrDefault(playerId, 0L) > clientTicks) {
            return "infinity_contact";
        }
        if (DEACTIVATE_UNTIL.getOrDefault(playerId, 0L) > clientTicks) {
            return "admin_gojo_deactivate";
        }
        return isActive(playerId) ? "six_eyes_active_idle" : "admin_gojo_idle";
    }

    public static boolean eyesVisible(Entity entity) {
        if (entity == null) {
            return false;
        }
        UUID playerId = entity.m_20148_();
        // During a temporary override, synced state is ignored entirely and eyes appear only after
        // revealTemporaryEyes.
        if (TEMPORARY.contains(playerId)) {
            return TEMPORARY_EYES.contains(playerId);
        }
        AdminGojoStateSyncMessage.PlayerState state = AdminGojoClientSync.state(playerId);
        // Unlike isActive, this test does not require adminGojoEnabled; eyes stay hidden while the
        // activation sequence is still running.
        return state != null && state.sixEyesActive() && !state.activationSequenceRunning();
    }

    public static void beginTemporary(UUID playerId) {
        if (playerId != null) {
            TEMPORARY.add(playerId);
            // Resets eye reveal so each override starts hidden, and drops any pending deactivation
            // window for the player.
            TEMPORARY_EYES.remove(playerId);
            DEACTIVATE_UNTIL.remove(playerId);
        }
    }

    public static void revealTemporaryEyes(UUID playerId) {
        if (playerId != null && TEMPORARY.contains(playerId)) {
            TEMPORARY_EYES.add(playerId);
        }
    }

    public static void endTemporary(UUID playerId) {
        if (playerId != null) {
            TEMPORARY.remove(playerId);
            TEMPORARY_EYES.remove(playerId);
        }
    }

    public static void contact(Player player, int durationTicks) {
        if (player != null) {
            // Overwrites any earlier deadline. With durationTicks of 0 at clientTicks 100, the
            // deadline becomes 101, so contact shows for the rest of tick 100 and is removed once
            // the counter reaches 101.
            CONTACT_UNTIL.put(player.m_20148_(), clientTicks + Math.max(1, durationTicks));
        }
    }

    public static void pulse(Player player) {
        AdminGojoHairPhysics.pulse(player);
        CoatPhysics.pulse(player, 3);
    }

    public static void resetPhysics() {
        AdminGojoHairPhysics.resetAll();
        CoatPhysics.resetAll();
    }

    private static boolean isActive(UUID playerId) {
        AdminGojoStateSyncMessage.PlayerState state = AdminGojoClientSync.state(playerId);
        return state != null && state.adminGojoEnabled() && state.sixEyesActive();
    }

    private static void onStateUpdate(Map<UUID, AdminGojoStateSyncMessage.PlayerState> current) {
        for (Map.Entry<UUID, AdminGojoStateSyncMessage.PlayerState> entry : current.entrySet()) {
            AdminGojoStateSyncMessage.PlayerState former = previous.get(entry.getKey());
            // Rising edge: a player whose sequence is now running, and who was absent before or
            // not running, gets a pulse scheduled 10 ticks ahead. For example, at clientTicks 200
            // the pulse is set for 210.
            if (entry.getValue().activationSequenceRunning()
                    && (former == null || !former.activationSequenceRunning())) {
                PULSE_AT.put(entry.getKey(), clientTicks + 10L);
            }
        }
        for (Map.Entry<UUID, AdminGojoStateSyncMessage.PlayerState> entry : previous.entrySet()) {
            AdminGojoStateSyncMessage.PlayerState former = entry.getValue();
            AdminGojoStateSyncMessage.PlayerState next = current.get(entry.getKey());
            // Falling edge: a player who had adminGojoEnabled and is now disabled or gone from the
            // snapshot gets a 10-tick deactivation window.
            if (former.adminGojoEnabled() && (next == null || !next.adminGojoEnabled())) {
                DEACTIVATE_UNTIL.put(entry.getKey(), clientTicks + 10L);
            }
        }
        // Stored only after both loops, since both compare against the old snapshot. Map.copyOf
        // makes an immutable copy and throws on null keys or values.
        previous = Map.copyOf(current);
    }

    private static void onClientTick(TickEvent.ClientTickEvent event) {
        // Counting only the END phase makes clientTicks rise by exactly one per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        clientTicks++;
        DEACTIVATE_UNTIL.entrySet().removeIf(entry -> entry.getValue() <= clientTicks);
        CONTACT_UNTIL.entrySet().removeIf(entry -> entry.getValue() <= clientTicks);
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != null) {
            // Due entries are removed even when the player is not found or is under a temporary
            // override; those cases simply skip the pulse. Entries not yet due stay in the map.
            PULSE_AT.entrySet().removeIf(entry -> {
                if (entry.getValue() > clientTicks) {
                    return false;
                }
                net.minecraft.world.entity.player.Player player =
                        minecraft.f_91073_.m_46003_(entry.getKey());
                if (player != null && !TEMPORARY.contains(entry.getKey())) {
                    pulse(player);
                }
                return true;
            });
        }
        // With no world loaded, every override, deadline, pulse and snapshot is discarded and
        // physics is reset, but clientTicks keeps counting.
        if (minecraft.f_91073_ == null) {
            TEMPORARY.clear();
            TEMPORARY_EYES.clear();
            DEACTIVATE_UNTIL.clear();
            CONTACT_UNTIL.clear();
            PULSE_AT.clear();
            previous = Map.of();
            resetPhysics();
        }
    }
}
