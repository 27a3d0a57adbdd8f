package com.fensafen.jujutsucraftaddon.client.screens;

/**
 * Kleine Animationshelfer, die mit einer übergebenen Zeit {@code now} in Millisekunden rechnen.
 *
 * <ul>
 *   <li>{@link V} — ein Wert, der zu jedem Ziel <em>hingleitet</em> (statt zu springen);<br>
 *       wird das Ziel geändert, wandert er vom <em>aktuellen</em> Stand – ohne Sprung.</li>
 *   <li>{@link #stagger} — Staffelung mehrerer Reihen mit gedeckeltem Gesamtversatz.</li>
 *   <li>{@link Shake} — Stoss, der abklingt.</li>
 * </ul>
 */
public final class Tw {

    /**
     * Holds only static helpers and nested types, so it is never instantiated.
     */
    private Tw() {
    }

    /** Fortschritt {@code t} in {@code [0,1]} auf den Wert in {@code [0,1]} dieser Kurve. */
    @FunctionalInterface
    public interface Ease {
        float at(float t);
    }

    /** Langsam auslaufend. */
    public static final Ease OUT_CUBIC = t -> {
        float i = 1f - t;
        return 1f - i * i * i;
    };

    /** Noch stärker auslaufend als {@link #OUT_CUBIC}. */
    public static final Ease OUT_QUINT = t -> {
        float i = 1f - t;
        return 1f - i * i * i * i * i;
    };

    /** Beschleunigend. */
    public static final Ease IN_CUBIC = t -> t * t * t;

    public static float clamp01(float t) {
        return t < 0f ? 0f : (t > 1f ? 1f : t);
    }

    /**
     * Fortschritt der {@code i}-ten Reihe (0 zuerst) einer Staffel aus {@code n} Reihen, in {@code 0..1}.
     * Die Reihe startet nach {@code i × Schritt}; jede läuft {@code durationMs} lang.
     *
     * <p>Der Schritt ist {@code staggerMs}, höchstens aber {@code maxTotalMs/(n−1)}, sodass die letzte
     * Reihe spätestens {@code maxTotalMs} nach der ersten startet.
     */
    public static float stagger(long now, long start, int i, int n, int staggerMs,
            int maxTotalMs, int durationMs, Ease e) {
        // With n <= 1 the step is 0, which avoids dividing by zero. Example: n=10, staggerMs=50,
        // maxTotalMs=90 gives step = min(50, 90/9) = 10, so row 9 starts 90 ms after row 0.
        int step = n <= 1 ? 0 : Math.min(staggerMs, maxTotalMs / (n - 1));
        // The long cast keeps i × step from overflowing int. Before a row's start t is negative
        // and clamps to 0.
        long t = now - start - (long) i * step;
        // durationMs must be positive, otherwise the division yields an infinity or NaN.
        return e.at(clamp01((float) t / durationMs));
    }

    /**
     * Ein Wert auf dem Weg zu seinem Ziel. Startet eingerastet ({@code to == from}).
     */
    public static final class V {
        private float from;
        private float to;
        private long start;
        private int dur = 1;
        private Ease ease = OUT_CUBIC;

        public V(float initial) {
            this.to = initial;
            this.from = initial;
        }

        /** Aktueller Stand zum Zeitpunkt {@code now}. */
        public float get(long now) {
            // dur is always at least 1, so there is no division by zero. With from == to the
            // result is constant whatever ease returns.
            return from + (to - from) * ease.at(clamp01((float) (now - start) / dur));
        }

        /**
         * Setzt ein neues Ziel. Die Bewegung startet vom <em>aktuellen</em> Stand
         * (per {@link #get now}); ein unverändertes Ziel wird ignoriert.
         */
        public void set(float target, int durationMs, Ease e, long now) {
            // This is an exact float compare. Setting the same target again does not restart the
            // timing.
            if (target == this.to) {
                return;
            }
            // Must run before to, start and dur are overwritten, so the new motion begins where
            // the old one currently is.
            this.from = get(now);
            this.to = target;
            this.start = now;
            this.dur = Math.max(1, durationMs);
            this.ease = e;
        }
    }

    /**
     * Ein Stoss: {@link #hit} löst ihn aus, danach klingt der Versatz quadratisch ab.
     */
    public static final class Shake {
        /**
         * Half of MIN_VALUE keeps now - start from overflowing. Before any hit, t is huge and
         * dx/dy return 0.
         */
        private long start = Long.MIN_VALUE / 2;
        private int dur = 1;
        private float amp;

        /** Stoss auslösen: Amplitude in GUI-px, Dauer in ms, aktuelle Zeit. */
        public void hit(float ampPx, int durationMs, long now) {
            this.amp = ampPx;
            this.dur = Math.max(1, durationMs);
            this.start = now;
        }

        /** Waagerechter Versatz in GUI-px; {@code 0} ausserhalb der Stossdauer. */
        public float dx(long now) {
            return off(now, 0.083f);
        }

        /** Senkrechter Versatz, mit anderer Frequenz als {@link #dx}. */
        public float dy(long now) {
            return off(now, 0.061f);
        }

        private float off(long now, float rad) {
            float t = (float) (now - start) / dur;
            // A t below 0 means now is earlier than the hit.
            if (t >= 1f || t < 0f) {
                return 0f;
            }
            // sin takes radians per ms. dx and dy use different rates, so the motion does not run
            // along a line. Example: at t=0.5 the peak is amp × 0.25.
            return amp * (1f - t) * (1f - t) * (float) Math.sin((now - start) * rad);
        }
    }

    /** Selbsttest ohne Minecraft; Assertions mit {@code -ea} aktivieren. */
    public static void main(String[] args) {
        // V: trifft Start und Ende genau, Zielwechsel springt nicht
        V v = new V(0f);
        v.set(1f, 100, OUT_CUBIC, 1000L);
        assert v.get(1000L) == 0f : "Start";
        assert v.get(1100L) == 1f : "Ende";
        float mid = v.get(1050L);
        v.set(0f, 100, OUT_CUBIC, 1050L);
        assert v.get(1050L) == mid : "Zielwechsel springt nicht";

        // Staffel: n=10, Schritt auf 10 ms gekappt, Ende nach 90 ms + 100 ms
        assert stagger(1000L, 1000L, 9, 10, 50, 90, 100, OUT_CUBIC) == 0f : "Staffel wartet";
        // Row 9 starts after 9 × 10 = 90 ms and runs 100 ms, so at 1190 it is complete.
        assert stagger(1190L, 1000L, 9, 10, 50, 90, 100, OUT_CUBIC) == 1f : "Staffel-Deckel 90 ms + 100 ms";

        // Stoss: klingt ab und bleibt in der Amplitude
        Shake s = new Shake();
        s.hit(2f, 80, 1000L);
        assert s.dx(1080L) == 0f && s.dy(2000L) == 0f : "Stoss klingt ab";
        assert Math.abs(s.dx(1010L)) <= 2f : "Stoss bleibt in der Amplitude";
        System.out.println("PASS Tw");
    }
}
