/*
 * Drives a short camera accent when a boss arena visual first opens near the viewer. Each
 * end-of-tick pass prunes SEEN and drops an active arena that has expired or is clashing. It then
 * records every arena still in its fresh age window and activates the nearest one that is in
 * range, in front of the view and unobstructed, starting a 120-tick cooldown. The two viewport
 * handlers read that shared active arena each frame to add an FOV squeeze and a roll. All state is
 * static, and reset clears it on logout or when the level changes.
 */
package com.fensafen.jujutsucraftaddon.client.boss;

import com.fensafen.jujutsucraftaddon.client.cutscene.CutscenePlayback;
import com.fensafen.jujutsucraftaddon.entity.boss.BossArenaVisualEntity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class BossDomainPresentation {
    /**
     * Maps the UUIDs of arenas already considered to the level time they were first seen.
     * Insertion order lets the 128-entry cap evict the oldest entry first.
     */
    private static final Map<UUID, Long> SEEN = new LinkedHashMap<>();
    private static ClientLevel observedLevel;
    private static BossArenaVisualEntity active;
    /**
     * Level time before which no new opening may become active. It is 0 after reset, so the first
     * opening is never delayed.
     */
    private static long nextOpeningAt;

    private BossDomainPresentation() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // A new level, or leaving one, discards every stored arena, the active reference and the
        // cooldown, because they belong to the old level.
        if (observedLevel != minecraft.f_91073_) {
            reset();
            observedLevel = minecraft.f_91073_;
        }
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            reset();
            return;
        }
        if (minecraft.m_91104_()) {
            return;
        }
        long now = minecraft.f_91073_.m_46467_();
        // Forgets arenas first seen more than 1200 ticks (20 × 60) ago.
        SEEN.entrySet().removeIf(entry -> now - entry.getValue() > 20L * 60L);
        boolean canPresent = available(minecraft);
        // The active accent ends when effects become unavailable, the arena is removed or
        // clashing, or its visual age reaches INTRO_TICKS (18).
        if (!canPresent || active != null && (active.m_213877_() || active.isClashing()
            || active.visualAge(0.0F) >= BossPresentationMath.INTRO_TICKS)) {
            active = null;
        }

        BossArenaVisualEntity nearest = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            // Passing Long.MIN_VALUE means only the 0 to 3 tick age window applies here. Every
            // fresh arena is marked seen even when it cannot be presented, so it can never trigger
            // later.
            if (!(entity instanceof BossArenaVisualEntity arena) || arena.m_213877_()
                || SEEN.containsKey(arena.m_20148_()) || !BossPresentationMath.freshOpening(arena.visualAge(0.0F), now, Long.MIN_VALUE)) {
                continue;
            }
            SEEN.put(arena.m_20148_(), now);
            while (SEEN.size() > 128) {
                SEEN.remove(SEEN.keySet().iterator().next());
            }
            // This second call adds the cooldown check. An arena that fails here is already in
            // SEEN, so it is skipped for good.
            if (!canPresent || active != null || arena.isClashing() || !BossPresentationMath.freshOpening(arena.visualAge(0.0F), now, nextOpeningAt)) {
                continue;
            }
            Vec3 eye = minecraft.f_91074_.m_146892_();
            Vec3 focus = arena.m_20182_().m_82520_(0.0D, arena.isShrine() ? 2.5D : 12.0D, 0.0D);
            double distance = eye.m_82557_(arena.m_20182_());
            // Example: a radius of 20 gives a range of 32, which is compared with 1024 because
            // distance is a squared value. Any radius of 36 or more caps the range at 48.
            double range = Math.min(48.0D, arena.radius() + 12.0D);
            Vec3 toward = focus.m_82546_(eye);
            // Also skips a focus almost at the eye, which could not be normalized. It skips any
            // arena whose unit direction has a dot product below 0.15 with the m_20154_ vector.
            if (distance > range * range || distance >= nearestDistance || toward.m_82556_() < 0.01D
                || minecraft.f_91074_.m_20154_().m_82526_(toward.m_82541_()) < 0.15D) {
                continue;
            }
            // Of the arenas that pass, only the nearest one with an unobstructed ray to its focus
            // is kept.
            if (BossPresentationVisibility.visible(minecraft, eye, focus)) {
                nearest = arena;
                nearestDistance = distance;
            }
        }
        if (nearest != null) {
            active = nearest;
            // Example: an opening chosen at time 5000 blocks the next one until 5120.
            nextOpeningAt = now + BossPresentationMath.INTRO_INTERVAL_TICKS;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onFov(ViewportEvent.ComputeFov event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!available(minecraft) || active == null || active.m_213877_()
            || active.m_9236_() != minecraft.f_91073_ || active.isClashing()
            || !BossClientConfig.cinematicsEnabled()) {
            return;
        }
        // The pulse peaks at 1 between ages 4 and 7. At the default strength of 0.75, the FOV
        // narrows by up to 3.
        double pulse = BossPresentationMath.introPulse(active.visualAge((float) event.getPartialTick()));
        event.setFOV(event.getFOV() - 4.0D * BossClientConfig.motionStrength() * pulse);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!available(minecraft) || active == null || active.m_213877_()
            || active.m_9236_() != minecraft.f_91073_ || active.isClashing()) {
            return;
        }
        double age = active.visualAge((float) event.getPartialTick());
        double pulse = BossPresentationMath.introPulse(age);
        // Shrine arenas roll the opposite way. At full pulse and default strength, the roll is
        // ±0.09.
        double roll = BossClientConfig.cinematicsEnabled() ? (active.isShrine() ? -0.12D : 0.12D)
            * BossClientConfig.motionStrength() * pulse : 0.0D;
        if (BossClientConfig.shakeEnabled()) {
            // Shake is a sine of the visual age scaled by pulse, adding at most 0.045 at the
            // default strength of 0.5. It applies even when cinematics are off.
            roll += Math.sin(age * 1.7D) * 0.09D * BossClientConfig.shakeStrength() * pulse;
        }
        event.setRoll((float) (event.getRoll() + roll));
    }

    private static boolean available(Minecraft minecraft) {
        // Returns false while a screen is open, while a cutscene runs, or when m_91288_ differs
        // from f_91074_. It also returns false when both effects are turned off. Arenas that open
        // during these times are still marked seen.
        return minecraft.f_91073_ != null && minecraft.f_91074_ != null && !minecraft.f_91074_.m_21224_()
            && !minecraft.f_91074_.m_5833_() && !minecraft.m_91104_() && minecraft.f_91080_ == null
            && minecraft.m_91288_() == minecraft.f_91074_ && !CutscenePlayback.get().isRunning()
            && (BossClientConfig.cinematicsEnabled() || BossClientConfig.shakeEnabled());
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }

    private static void reset() {
        active = null;
        observedLevel = null;
        nextOpeningAt = 0L;
        SEEN.clear();
    }
}
