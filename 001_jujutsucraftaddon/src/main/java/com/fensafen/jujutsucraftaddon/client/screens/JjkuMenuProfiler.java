/*
 * Times menu rendering per frame and per phase, but only while the game-change value
 * "menu.debug_metrics" is above zero. A frame begins with begin, then calls phase with a phase
 * index as each stage finishes, and ends with end. Each phase call records the time since the
 * previous mark, and end records the whole frame under index 0 ("render"). Every five seconds, end
 * logs the P50, P95 and maximum of each phase from 0.1 ms histograms and starts a new window. The
 * window also restarts when metrics are turned back on or the tab changes.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.Arrays;
import java.util.Locale;

final class JjkuMenuProfiler {
    private static final String[] PHASES = {
            "render",
            "background",
            "widgets",
            "window",
            "tab",
            "overlay",
            "tooltips"
    };

    /**
     * Each phase has 10001 buckets: buckets 0 to 9999 each cover 0.1 ms, and bucket 10000 holds
     * everything from 1000 ms up.
     */
    private final int[][] histograms = new int[PHASES.length][10001];
    private final long[] maxima = new long[PHASES.length];
    private long windowStart;
    private long frameStart;
    private long phaseStart;
    private int samples;
    private boolean enabled;
    private boolean firstRender = true;
    private String tab = "";

    void initialized(long nanos) {
        if (GameChangeManager.getValueInt("menu.debug_metrics", 0) > 0) {
            JujutsucraftaddonMod.LOGGER.info("[JjkuMenu] initMs={} metric=screenInitCpu", nanos / 1_000_000.0D);
        }
    }

    void begin(String currentTab) {
        boolean next = GameChangeManager.getValueInt("menu.debug_metrics", 0) > 0;
        if (!next) {
            enabled = false;
            return;
        }
        long now = System.nanoTime();
        // Turning metrics back on, or switching tabs, discards the old samples so that each logged
        // window covers a single tab.
        if (!enabled || !tab.equals(currentTab)) {
            reset(now);
            tab = currentTab;
        }
        enabled = true;
        phaseStart = frameStart = now;
    }

    void phase(int index) {
        if (!enabled) {
            return;
        }
        long now = System.nanoTime();
        sample(index, now - phaseStart);
        phaseStart = now;
    }

    void end() {
        if (!enabled) {
            return;
        }
        long now = System.nanoTime();
        // Only end increments samples, so percentiles for every phase are ranked against the frame
        // count.
        sample(0, now - frameStart);
        samples++;
        if (firstRender) {
            firstRender = false;
            JujutsucraftaddonMod.LOGGER.info("[JjkuMenu] firstRender tab={} renderMs={} metric=cpuSubmitIncludingFlush",
                    tab, (now - frameStart) / 1_000_000.0D);
        }
        // 5_000_000_000 ns is five seconds. Until that much time has passed since windowStart,
        // samples keep accumulating without being logged.
        if (now - windowStart < 5_000_000_000L) {
            return;
        }

        StringBuilder line = new StringBuilder("[JjkuMenu] tab=").append(tab).append(" samples=").append(samples);
        for (int i = 0; i < PHASES.length; i++) {
            line.append(String.format(Locale.ROOT, " %sMsP50=%.3f %sMsP95=%.3f %sMsMax=%.3f",
                    PHASES[i], percentile(i, 0.50D), PHASES[i], percentile(i, 0.95D), PHASES[i], maxima[i] / 1_000_000.0D));
        }
        line.append(" metric=cpuSubmitIncludingFlush");
        JujutsucraftaddonMod.LOGGER.info(line.toString());
        reset(now);
    }

    private void sample(int index, long nanos) {
        // 0.1 ms buckets; the last bucket collects everything slower
        int bucket = (int) Math.min(histograms[index].length - 1, nanos / 100_000L);
        histograms[index][bucket]++;
        maxima[index] = Math.max(maxima[index], nanos);
    }

    private double percentile(int index, double quantile) {
        // For example, with 40 frames, P95 targets ceil(38.0) = 38, and the scan walks the buckets
        // until it has seen 38 counts.
        int target = (int) Math.ceil(samples * quantile);
        int seen = 0;
        for (int i = 0; i < histograms[index].length; i++) {
            seen += histograms[index][i];
            if (seen >= target) {
                // Reports the bucket's upper edge, so bucket 23 gives 2.4 ms. The overflow bucket
                // has no upper edge, so it reports the recorded maximum.
                return i == histograms[index].length - 1 ? maxima[index] / 1_000_000.0D : (i + 1) * 0.1D;
            }
        }
        return 0.0D;
    }

    private void reset(long now) {
        for (int[] histogram : histograms) {
            Arrays.fill(histogram, 0);
        }
        Arrays.fill(maxima, 0L);
        samples = 0;
        windowStart = now;
    }
}
