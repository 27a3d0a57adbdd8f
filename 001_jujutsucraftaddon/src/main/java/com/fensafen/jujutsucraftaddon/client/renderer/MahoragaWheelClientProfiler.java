/*
 * Profiles client frames for the Mahoraga wheel, active only while a level is loaded and the
 * "mahoraga.wheel.debug" value is above 0. startFrame runs at the start of each render tick. It
 * resets the state whenever the level or the enabled flag changes and warms the three wheel models
 * once they load. endFrame runs at the end of the tick and records frame time in a histogram. It
 * also reads integrated-server tick times, counts Mahoraga entities and particles, logs up to five
 * slow frames, and every 5 seconds passes a summary to MahoragaWheelRenderQueue.report. The render
 * pre and post events time each Mahoraga draw, while wheel() adds time reported by other code in
 * this package.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.event.GeoRenderEvent;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class MahoragaWheelClientProfiler {
    private static final List<GarbageCollectorMXBean> COLLECTORS = ManagementFactory.getGarbageCollectorMXBeans();
    /**
     * Buckets of 0.1 ms (frame nanos / 100_000); index 10_000 collects every frame of 1000 ms or
     * more.
     */
    private static final int[] HISTOGRAM = new int[10_001];
    /**
     * Last level seen; a new level clears the warm references and forces a reset.
     */
    private static Level level;
    private static boolean enabled;
    private static boolean firstWheel = true;
    private static boolean frameFirst;
    private static long previousEnd, windowStart, frameWheel, frameRender, renderStarted, renderPreparation,
        frameCount, renderFrames, renderTotal, renderMax, frameMax, gcBefore, gcWindow, firstWheelCpu;
    /**
     * slowLines limits slow-frame logs to five per 5-second window.
     */
    private static int slowLines, mahoragaCount, particles, initialParticles;
    /**
     * Smallest distance to any Mahoraga; infinity when none was found.
     */
    private static double nearest = Double.POSITIVE_INFINITY;
    private static long censusAt;
    /**
     * Integrated-server tick stats; serverTick is the index of the last tick already read.
     */
    private static long serverTotal, serverMax, serverSamples, serverLost, serverLastNanos;
    private static MinecraftServer server;
    private static int serverTick;
    /**
     * Entity currently being timed; only one is timed at a time.
     */
    private static Entity rendering;
    /**
     * Models last warmed, compared by reference so a reload triggers a new warm.
     */
    private static StaticMeshModelData.Model warmOriginal, warmLod, warmLod2;

    private MahoragaWheelClientProfiler() {
    }

    static boolean enabled() {
        return enabled;
    }

    /**
     * Adds wheel CPU time to the current frame. The first call with firstCount > 0 after a reset
     * or warm records that time and flags the frame as the first wheel frame.
     */
    static void wheel(long nanos, int firstCount) {
        if (!enabled) return;
        frameWheel += nanos;
        if (firstCount > 0 && firstWheel) {
            firstWheel = false;
            frameFirst = true;
            firstWheelCpu = nanos;
        }
    }

    /**
     * Sums GC time over all collectors, skipping the negative values a bean returns when its time
     * is undefined.
     */
    private static long gcMillis() {
        long total = 0;
        for (GarbageCollectorMXBean bean : COLLECTORS) {
            long value = bean.getCollectionTime();
            if (value >= 0) total += value;
        }
        return total;
    }

    /**
     * HIGHEST priority, so this runs before other start-phase handlers.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void startFrame(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        boolean now = mc.f_91073_ != null && GameChangeManager.getValueInt("mahoraga.wheel.debug", 0) > 0;
        if (level != mc.f_91073_ || enabled != now) {
            if (level != mc.f_91073_) {
                warmOriginal = warmLod = warmLod2 = null;
                firstWheel = true;
            }
            level = mc.f_91073_;
            enabled = now;
            // previousEnd 0 makes the next endFrame measure a frame of 0 and skip the histogram,
            // so the gap across the reset is not counted.
            previousEnd = 0;
            // A census time of 0 forces a census on the next endFrame.
            censusAt = 0;
            rendering = null;
            resetWindow(System.nanoTime());
            MahoragaWheelRenderQueue.resetDiagnostics();
            // Enabling debug with models already warm only rewarms the queue timer and logs how
            // long that took.
            if (enabled && warmOriginal != null) {
                long warmStart = System.nanoTime();
                MahoragaWheelRenderQueue.warmTimer(true);
                JujutsucraftaddonMod.LOGGER.info(
                    "[MahoragaWheel] warm ms={} draws=0 reason=debugEnabled",
                    (System.nanoTime() - warmStart) / 1_000_000.0);
            }
            // A null server makes sampleServer resync to the latest tick instead of reading the
            // backlog.
            server = null;
            if (enabled) {
                census();
                initialParticles = particles;
            } else {
                initialParticles = particles = mahoragaCount = 0;
                nearest = Double.POSITIVE_INFINITY;
            }
            gcBefore = gcWindow = enabled ? gcMillis() : 0;
        }
        // Per-frame counters are cleared every frame, even when disabled.
        renderStarted = frameRender = frameWheel = 0;
        rendering = null;
        frameFirst = false;
        if (level != null) warm();
    }

    /**
     * Warms only when all three models are loaded and at least one differs from the last warmed
     * set. It then resets firstWheel so the next first-wheel cost is recorded again.
     */
    private static void warm() {
        StaticMeshModelData.Model current = MahoragaWheelModelData.RELOAD_LISTENER.current();
        StaticMeshModelData.Model currentLod = MahoragaWheelModelData.ENTITY_LOD.current();
        StaticMeshModelData.Model currentLod2 = MahoragaWheelModelData.LOD2.current();
        if (!current.isLoaded() || !currentLod.isLoaded() || !currentLod2.isLoaded()
            || (current == warmOriginal && currentLod == warmLod && currentLod2 == warmLod2)) return;
        long start = System.nanoTime();
        current.warm();
        currentLod.warm();
        currentLod2.warm();
        MahoragaWheelRenderQueue.warmTimer(enabled);
        warmOriginal = current;
        warmLod = currentLod;
        warmLod2 = currentLod2;
        firstWheel = true;
        if (enabled) {
            JujutsucraftaddonMod.LOGGER.info(
                "[MahoragaWheel] warm ms={} draws=0 reason=joinOrReload",
                (System.nanoTime() - start) / 1_000_000.0);
        }
    }

    /**
     * LOWEST priority, so the frame's end time comes after other end-phase handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void endFrame(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !enabled) return;
        long now = System.nanoTime();
        long frame = previousEnd == 0 ? 0 : now - previousEnd;
        previousEnd = now;
        sampleServer();
        long gc = gcMillis();
        // A census runs every 0.5 s, or at once on a frame over 40 ms while fewer than five slow
        // lines were logged.
        if (now >= censusAt || (frame > 40_000_000 && slowLines < 5)) {
            census();
            censusAt = now + 500_000_000;
        }
        renderFrames++;
        renderTotal += frameRender;
        renderMax = Math.max(renderMax, frameRender);
        if (frame > 0) {
            // A 16.7 ms frame is 16_700_000 / 100_000 = bucket 167; anything over 1000 ms goes
            // into the last bucket.
            HISTOGRAM[(int) Math.min(HISTOGRAM.length - 1, frame / 100_000)]++;
            frameCount++;
            frameMax = Math.max(frameMax, frame);
        }
        // The frame time and distance checks come first, so slowLines only grows on real slow
        // frames near a Mahoraga; the post-increment allows five logs (values 0 to 4).
        if (frame > 40_000_000 && nearest <= 64 && slowLines++ < 5) {
            Minecraft mc = Minecraft.m_91087_();
            JujutsucraftaddonMod.LOGGER.info(
                "[MahoragaWheel] slowframe ms={} mahoragaRenderMs={} wheelMs={} particles={} serverTickMs={} gcPauseMs={} firstWheelFrame={}",
                frame / 1_000_000.0, frameRender / 1_000_000.0, frameWheel / 1_000_000.0,
                mc.f_91061_.m_107403_(), serverLatest(), Math.max(0, gc - gcBefore), frameFirst);
        }
        // Updated every frame so the slow-frame GC delta covers only one frame.
        gcBefore = gc;
        // Window is 5 seconds; the GC baseline for the whole window is gcWindow, not gcBefore.
        if (now - windowStart >= 5_000_000_000L) {
            census();
            double seconds = (now - windowStart) / 1e9;
            // particlesPerSec is the net change in the particle count over the window, so it can
            // be negative.
            String sample = String.format(Locale.ROOT,
                " frameMsP50=%.3f frameMsP95=%.3f frameMsMax=%.3f mahoragaRenderMsAvg=%.6f mahoragaRenderMsMax=%.6f mahoragaCount=%d nearestBlocks=%s particles=%d particlesPerSec=%.3f particlesMetric=netPopulationDelta serverTickMsAvg=%s serverTickMsMax=%s serverSamples=%d serverSamplesLost=%d serverRollingAvgMs=%s gcPauseMs=%d firstWheelCpuMs=%s renderMetric=eventCpuIncludingLayers",
                percentile(.5), percentile(.95), frameMax / 1_000_000.0,
                renderTotal / 1_000_000.0 / Math.max(1, renderFrames), renderMax / 1_000_000.0, mahoragaCount,
                Double.isFinite(nearest) ? String.format(Locale.ROOT, "%.2f", nearest) : "n/a",
                particles, (particles - initialParticles) / seconds,
                serverAverage(), serverMaximum(),
                serverSamples, serverLost, server == null ? "n/a" : Float.toString(server.m_129903_()),
                Math.max(0, gc - gcWindow),
                firstWheelCpu == 0 ? "n/a" : Double.toString(firstWheelCpu / 1_000_000.0));
            MahoragaWheelRenderQueue.report(sample, seconds);
            resetWindow(now);
            initialParticles = particles;
            gcWindow = gc;
        }
    }

    /**
     * Recounts Mahoraga entities and keeps the smallest square root of m_20238_ measured to the
     * camera position. It then parses the particle text, using 0 when the text is not a number.
     */
    private static void census() {
        Minecraft mc = Minecraft.m_91087_();
        mahoragaCount = 0;
        nearest = Double.POSITIVE_INFINITY;
        if (mc.f_91073_ == null) return;
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (entity instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity) {
                mahoragaCount++;
                nearest = Math.min(nearest, Math.sqrt(entity.m_20238_(mc.f_91063_.m_109153_().m_90583_())));
            }
        }
        try {
            particles = Integer.parseInt(mc.f_91061_.m_107403_());
        } catch (NumberFormatException ignored) {
            particles = 0;
        }
    }

    /**
     * When the server instance changes, only resyncs to its newest completed tick. Otherwise it
     * reads each tick duration from the f_129748_ ring since the last read. Example with ring
     * length 100: serverTick 10 and completed 150 gives lost 150-10-99 = 41 and serverTick 51,
     * then ticks 52 to 150 are read.
     */
    private static void sampleServer() {
        IntegratedServer current = Minecraft.m_91087_().m_91092_();
        if (current != server) {
            server = current;
            serverTick = current == null ? 0 : current.m_129921_() - 1;
            serverLastNanos = 0;
            return;
        }
        if (server == null) return;
        int completed = server.m_129921_() - 1;
        int available = server.f_129748_.length - 1;
        if (completed - serverTick > available) {
            serverLost += completed - serverTick - available;
            serverTick = completed - available;
        }
        while (serverTick < completed) {
            // floorMod keeps the ring index in range even for a negative tick number.
            long duration = server.f_129748_[Math.floorMod(++serverTick, server.f_129748_.length)];
            serverLastNanos = duration;
            serverTotal += duration;
            serverMax = Math.max(serverMax, duration);
            serverSamples++;
        }
    }

    private static String serverAverage() {
        return server == null || serverSamples == 0 ? "n/a" : Double.toString(serverTotal / 1_000_000.0 / serverSamples);
    }

    private static String serverMaximum() {
        return server == null || serverSamples == 0 ? "n/a" : Double.toString(serverMax / 1_000_000.0);
    }

    private static String serverLatest() {
        return server == null || serverLastNanos == 0 ? "n/a" : Double.toString(serverLastNanos / 1_000_000.0);
    }

    /**
     * Nearest-rank percentile. For 200 frames at p .95, wanted is 190, and the result is the upper
     * edge (i+1)*0.1 ms of the first bucket whose running count reaches 190. The overflow bucket
     * reports frameMax instead.
     */
    private static double percentile(double p) {
        long wanted = (long) Math.ceil(frameCount * p), seen = 0;
        if (wanted == 0) return 0;
        for (int i = 0; i < HISTOGRAM.length; i++) {
            seen += HISTOGRAM[i];
            if (seen >= wanted) return i == HISTOGRAM.length - 1 ? frameMax / 1_000_000.0 : (i + 1) * .1;
        }
        return 0;
    }

    /**
     * Clears window stats and takes the current particle count as the new baseline; GC baselines
     * are set by the callers.
     */
    private static void resetWindow(long now) {
        Arrays.fill(HISTOGRAM, 0);
        windowStart = now;
        firstWheelCpu = 0;
        frameMax = renderMax = renderTotal = renderFrames = frameCount = 0;
        slowLines = 0;
        initialParticles = particles;
        serverLost = serverSamples = serverMax = serverTotal = 0;
    }

    /**
     * Only a Mahoraga starts timing, and only when no entity is being timed, so nested Geo and
     * Living events time one draw once. It records the queue's preparation time so that time can
     * be subtracted at the end.
     */
    private static void begin(Entity entity) {
        if (!enabled || !(entity instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity)) return;
        if (rendering != null) return;
        rendering = entity;
        renderPreparation = MahoragaWheelRenderQueue.preparationNanos();
        renderStarted = System.nanoTime();
    }

    private static void end(Entity entity) {
        if (enabled && rendering == entity && renderStarted != 0) {
            long preparationDelta = MahoragaWheelRenderQueue.preparationNanos() - renderPreparation;
            // Removes preparation time spent during the draw and clamps at 0.
            frameRender += Math.max(0, System.nanoTime() - renderStarted - preparationDelta);
            rendering = null;
            renderStarted = 0;
        }
    }

    /**
     * Pre handlers at HIGHEST and post handlers at LOWEST, so other handlers' time is inside the
     * measured span.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void geoPre(GeoRenderEvent.Entity.Pre e) {
        begin(e.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void geoPost(GeoRenderEvent.Entity.Post e) {
        end(e.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void livingPre(RenderLivingEvent.Pre<?, ?> e) {
        begin(e.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void livingPost(RenderLivingEvent.Post<?, ?> e) {
        end(e.getEntity());
    }
}
