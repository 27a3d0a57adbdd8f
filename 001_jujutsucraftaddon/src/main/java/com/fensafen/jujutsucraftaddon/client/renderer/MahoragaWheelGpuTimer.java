/*
 * Times GPU work with a ring of eight OpenGL time-elapsed queries. begin and end bracket the work,
 * and poll reads finished results in order without waiting for the GPU, adding them to the total,
 * max and sample count. Support is checked on the first poll, so begin does nothing until poll or
 * warm has run. clear deletes the queries and resets all counters.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GLCapabilities;

final class MahoragaWheelGpuTimer {
    /**
     * Ring of query ids; head is the oldest pending query, tail the next free slot, and active is
     * the slot with an open query, or -1.
     */
    private final int[] queries = new int[8];
    private int head, tail, pendingCount, active = -1;
    private boolean checked, supported;
    private long nanos, maxNanos, samples, skipped;

    void poll() {
        if (!checked) {
            GLCapabilities capabilities = GL.getCapabilities();
            supported = capabilities.OpenGL33 || capabilities.GL_ARB_timer_query;
            checked = true;
        }
        if (!supported) return;
        while (pendingCount > 0) {
            int query = queries[head];
            // Stops at the first result that is not ready, so reads keep their order and never
            // block.
            if (GL33.glGetQueryObjecti(query, GL33.GL_QUERY_RESULT_AVAILABLE) == 0) break;
            long value = GL33.glGetQueryObjectui64(query, GL33.GL_QUERY_RESULT);
            head = (head + 1) % queries.length;
            pendingCount--;
            nanos += value;
            maxNanos = Math.max(maxNanos, value);
            samples++;
        }
    }

    void warm() {
        poll();
        if (!supported) return;
        for (int i = 0; i < queries.length; i++) {
            // Creates all query ids ahead of time so begin does not create them mid-frame.
            if (queries[i] == 0) queries[i] = GL33.glGenQueries();
        }
    }

    void begin() {
        if (!supported) return;
        // Skips when another time-elapsed query is already open, since only one can be open at a
        // time.
        if (GL33.glGetQueryi(GL33.GL_TIME_ELAPSED, GL33.GL_CURRENT_QUERY) != 0) {
            skipped++;
            return;
        }
        // Skips when all eight queries still await results.
        if (pendingCount == queries.length) {
            skipped++;
            return;
        }
        if (queries[tail] == 0) queries[tail] = GL33.glGenQueries();
        GL33.glBeginQuery(GL33.GL_TIME_ELAPSED, queries[tail]);
        active = tail;
    }

    void end() {
        // Does nothing unless begin opened a query, so an unmatched end is harmless.
        if (active < 0) return;
        GL33.glEndQuery(GL33.GL_TIME_ELAPSED);
        pendingCount++;
        tail = (tail + 1) % queries.length;
        active = -1;
    }

    boolean supported() {
        return supported;
    }

    double averageMs() {
        // Dividing by at least 1 makes an empty window give 0.
        return nanos / 1_000_000.0 / Math.max(1, samples);
    }

    double maximumMs() {
        return maxNanos / 1_000_000.0;
    }

    long samples() {
        return samples;
    }

    long skipped() {
        return skipped;
    }

    void resetWindow() {
        nanos = maxNanos = samples = skipped = 0;
    }

    /**
     * Closes any open query first, so no query is deleted while still open.
     */
    void clear() {
        end();
        for (int i = 0; i < queries.length; i++) {
            if (queries[i] != 0) GL33.glDeleteQueries(queries[i]);
            queries[i] = 0;
        }
        pendingCount = tail = head = 0;
        resetWindow();
    }
}
