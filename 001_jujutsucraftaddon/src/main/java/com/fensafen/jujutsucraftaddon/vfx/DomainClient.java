/*
 * Client-side visuals for two kinds of domain, tracked per caster entity. Each client tick, tick()
 * polls the reflected DomainClientState report (or uses entries made by fake()) to keep DOMS up to
 * date, closes and drops finished domains, spawns Sukuna effect records into the static lists, and
 * ages every record by the shared ticks counter. render() reads DOMS and those lists at several
 * RenderLevelStageEvent stages to draw backdrops, screen grading, post-process filters and the
 * effect records. fogColor() and fog() blend fog toward a per-kind color and distance using the
 * same phase curves. All timings are ticks since Dom.open, with the partial tick added when
 * drawing frames.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.client.Camera;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class DomainClient {
    /**
     * Kind codes: tick maps a caster whose technique check passes for 2.0 to GOJO and for 1.0 to
     * SUKUNA; a result of 0 means neither, and that report entry is skipped.
     */
    static final int GOJO = 2;
    static final int SUKUNA = 1;
    /**
     * Ticks over which ink() ramps a domain from 0 to 1 after opening; e.g. t = 3.5 gives 0.5.
     */
    static final int INK = 7;
    /**
     * Fade-out length after end(), used by ink() and as the removal tail of a domain that is not a
     * burst.
     */
    static final int CLOSE = 16;
    /**
     * A burst domain ends no earlier than this many ticks after opening, even when the close comes
     * sooner.
     */
    static final int BURST_HOLD = 18;
    /**
     * Removal tail of a burst; the burst tint in grade() reaches zero 60 ticks after the end, so
     * the entry lives just long enough for it to finish.
     */
    static final int TEAL = 60;
    /**
     * Whiteout rises from t = 73 and peaks at t = 76, where flood() switches off and cosmos()
     * switches on.
     */
    static final int FLASH = 73;
    static final int FLASH_TOP = 76;
    /**
     * Tick after opening at which the flecks in the closed Gojo backdrop start fading in, over 10
     * ticks.
     */
    static final int FLECK = 107;
    /**
     * A barrierless Sukuna domain stays at least 240 ticks after opening, whatever its close tick.
     */
    static final int SUK_MIN = 240;
    /**
     * A barrierless Sukuna domain ends this many ticks after its close at the earliest, and gray()
     * starts ramping this many ticks before end().
     */
    static final int GRAY = 50;
    /**
     * Tick after opening at which red() and the red-mix steps in animeFilter() begin.
     */
    static final int RED = 36;
    /**
     * D and HOLE give the void radius D × tan(HOLE°), about 13.4 blocks, used by voidDisc,
     * voidRing, voidBloom and hole at distances of 45 to 48 from the camera.
     */
    static final double D = 50.0;
    static final double HOLE = 15.0;

    /**
     * Per-caster domain state; open and close are stamps of the static ticks counter, with close
     * at -1 while the domain is open.
     */
    static final class Dom {
        final int caster;
        final int kind;
        final int open;
        /**
         * Center and radius are copied from the report while it is open, or passed to fake(); they
         * stay null or zero until then.
         */
        Vec3 c;
        /**
         * Point set once by aim(): 120 blocks out along the caster's facing, raised; eyeDir()
         * falls back to it.
         */
        Vec3 eye;
        Vec3 pin;
        double r;
        boolean barrierless;
        boolean fake;
        int close = -1;
        /**
         * Latched true once the camera is within r of the center while the domain is open;
         * within() then keeps the domain visible to that viewer after closing.
         */
        boolean viewer;
        /**
         * Consecutive ticks without a report; tick closes the domain once this exceeds
         * MISSING_GRACE.
         */
        int missing;
        /**
         * Nearest matching shrine or void entity found by jjcAnchor(); searched again whenever it
         * is null or removed.
         */
        Entity anchor;
        /**
         * Built lazily by render() the first time the bones are shown, then reused for the life of
         * the domain.
         */
        List<SukunaBones.Piece> bones;
        /** Wasseroberfläche; neu geprobt alle 10 Ticks. */
        double waterY = Double.NaN;
        /**
         * Tick of the last water probe, used with waterY to re-probe every ten ticks.
         */
        int waterAt;

        Dom(int caster, int kind, int open) {
            this.caster = caster;
            this.kind = kind;
            this.open = open;
        }

        /**
         * A Gojo domain closed within 20 ticks of opening counts as a burst; e.g. open 100 and
         * close 112 is a burst, close 125 is not.
         */
        boolean burst() {
            return kind == GOJO
                && close >= 0 && close - open < 20;
        }

        /**
         * Tick at which the domain is over, or -1 while open. A burst ends at max(close, open +
         * 18), e.g. open 100 close 105 ends 118. A barrierless Sukuna domain ends at max(close +
         * 50, open + 240), e.g. open 100 close 150 ends 340. Anything else ends at its close tick.
         */
        int end() {
            if (close < 0) return -1;
            if (burst()) return Math.max(close, open + BURST_HOLD);
            return kind == SUKUNA && barrierless
                ? Math.max(close + GRAY, open + SUK_MIN) : close;
        }

        /**
         * Ticks kept after end() before tick removes the entry, so the fade-out can play.
         */
        int tail() {
            return burst() ? TEAL : CLOSE;
        }

        /**
         * True while open or until the shared ticks counter reaches end().
         */
        boolean live() {
            return end() < 0 || ticks < end();
        }
    }

    /**
     * A slash drawn either straight from a to b or, when arc is set, as an arc around c in the u/v
     * plane from a0 over span; w scales its width and it is removed after 9 ticks.
     */
    record Slash(Vec3 a, Vec3 b, Vec3 c, Vec3 u, Vec3 v,
                 double R, double a0, double span, boolean arc, int born, double w) {
    }

    /**
     * A fleck that moves by vel per tick and falls by 0.025 × age²; col is the color, life the
     * ticks before removal, and seed fixes its orientation.
     */
    record Shard(Vec3 p, Vec3 vel, int born, double s, int seed, int col, int life) {
    }

    /**
     * Blood puffs are flat discs removed after 16 ticks; dust puffs grow, rise and are removed
     * after 40.
     */
    record Puff(Vec3 p, int born, double s, int seed, boolean blood) {
    }

    /** Ein einzelner Hieb als Band von Punkt zu Punkt. */
    record Cut(Vec3 a, Vec3 b, int born, int life, double w, boolean cleave, int seed) {
    }

    /**
     * Shrinks toward its middle over life ticks; size selects one of three looks in slashes(): 2,
     * 1, or any other value.
     */
    record Slice(Vec3 a, Vec3 b, int born, int life, int size, int seed) {
    }

    /**
     * Crack line on a block top; once SEAM_LIFE ticks old, tick turns it into a falling Plate and
     * shards.
     */
    record Seam(Vec3 a, Vec3 b, Vec3 nrm, int born, int seed, BlockState state) {
    }

    /**
     * Textured quad spanning ±u around its hinge and v outward; it tilts about the hinge toward
     * nrm and then falls.
     */
    record Plate(Vec3 hinge, Vec3 axis, Vec3 u, Vec3 v, Vec3 nrm, int born, BlockState state) {
    }

    /**
     * Arc around c in the u/v plane that shrinks toward its middle angle over life ticks.
     */
    record Crescent(Vec3 c, Vec3 u, Vec3 v, double R, double a0, double span, int born, int life) {
    }

    /**
     * Arc that grows, holds and retracts by the SWING_* timings; thick is its core width.
     */
    record Swing(Vec3 c, Vec3 u, Vec3 v, double R, double a0, double span, double thick, int born) {
    }

    /**
     * Arc whose center moves by slide each tick; after life ticks tick replaces it with beads
     * along its final position.
     */
    record Blade(Vec3 c, Vec3 u, Vec3 v, double R, double a0, double span, double thick, Vec3 slide, int born,
                 int life, int style) {
    }

    record Bead(Vec3 p, Vec3 vel, int born) {
    }

    /**
     * kind 0 is a glowing streak with a short tail, 1 and 2 are thin lines of two widths, 3 a
     * lingering cut mark that fades out over its last 12 ticks.
     */
    record Stroke(Vec3 a, Vec3 b, int born, int life, int kind) {
    }

    /**
     * Line from a to b given as offsets from the entity's position, so it follows the entity for
     * WOUND_LIFE ticks.
     */
    record Wound(int entity, Vec3 a, Vec3 b, int born) {
    }

    /**
     * Scratched ring on the surface at c facing nrm; after SWARM_LIFE ticks it breaks into three
     * plates of its block state.
     */
    record Swarm(Vec3 c, Vec3 nrm, int born, BlockState state) {
    }

    /**
     * A swing reaches full length after 3 ticks, holds 3, retracts over 4 and is removed at age
     * 10.
     */
    static final int SWING_T = 3;
    static final int SWING_HOLD = 3;
    static final int SWING_OUT = 4;
    static final int O_BW0 = 0;
    static final int O_BW1 = 0;
    /**
     * Tick after opening at which openSky() starts fading in its orbs, over 6 ticks.
     */
    static final int O_ORBS = 40;
    static final int O_RED0 = 0;
    static final int O_RED1 = 6;
    static final int O_CUT = 10;
    static final double O_HOLD = 0.6;
    /**
     * Ticks a reported domain may go unreported before tick closes it.
     */
    static final int MISSING_GRACE = 30;

    private DomainClient() {
    }

    /**
     * True only with the global effects switch and the switch for this kind both on; any kind
     * other than GOJO reads the Sukuna switch.
     */
    static boolean on(int kind) {
        return VfxJjkuAddon.VFX_ENABLED.get() && (kind == GOJO
            ? VfxJjkuAddon.GOJO_DOMAIN_VFX.get() : VfxJjkuAddon.SUKUNA_DOMAIN_VFX.get());
    }

    /**
     * Null-safe form used wherever a lookup such as inside() may return no domain.
     */
    static boolean on(Dom d) {
        return d != null && on(d.kind);
    }

    /**
     * Reflected accessors of the domain report; active stays null when the lookup fails or a later
     * call throws, and tick then skips polling.
     */
    private static Method active;
    private static Method cx, cy, cz, cr, cb, closing;
    /**
     * Set on the first live tick so the class lookup is attempted once per session.
     */
    private static boolean looked;

    /**
     * Resolves the report class, its static getActiveDomains and the record accessors of its
     * entries; any failure leaves active null, so only domains made through fake() appear.
     */
    private static void look() {
        looked = true;
        try {
            ClassLoader cl = DomainClient.class.getClassLoader();
            Class<?> s = Class.forName("com.fensafen.jujutsucraftaddon.client.DomainClientState", false, cl);
            Class<?> r = Class.forName("com.fensafen.jujutsucraftaddon.client.DomainClientState$DomainInfo", false, cl);
            active = s.getMethod("getActiveDomains");
            cx = r.getMethod("x");
            cy = r.getMethod("y");
            cz = r.getMethod("z");
            cr = r.getMethod("radius");
            cb = r.getMethod("barrierless");
            closing = r.getMethod("closingStart");
        } catch (ReflectiveOperationException | LinkageError x) {
            active = null;
        }
        System.out.println("[vfxjjkuaddon] Domain-Quelle JJKU " + (active != null ? "gefunden" : "fehlt"));
    }

    /** Opens or closes a domain that is not reported through JJKU. */
    static void fake(int caster, int kind, Vec3 c, double r, boolean barrierless, boolean open) {
        Dom d = DOMS.get(caster);
        // Opening a caster that already has an entry does nothing, and a close only stamps the
        // first close tick.
        if (open && d == null) {
            d = new Dom(caster, kind, ticks);
            d.fake = true;
            d.c = c;
            d.r = r;
            d.barrierless = barrierless;
            aim(d);
            DOMS.put(caster, d);
        } else if (!open && d != null && d.close < 0) {
            d.close = ticks;
        }
    }

    /**
     * Places the eye point 120 blocks horizontally along the caster's yaw, 85 blocks up for
     * barrierless domains and 28 otherwise; e.g. yaw 0 gives c + (0, 28, 120). A missing caster
     * entity is treated as yaw 0.
     */
    private static void aim(Dom d) {
        Entity e = Minecraft.m_91087_().f_91073_.m_6815_(d.caster);
        double yaw = Math.toRadians(e != null ? e.m_146908_() : 0.0);
        d.eye = d.c.m_82520_(-Math.sin(yaw) * 120.0, d.barrierless ? 85.0 : 28.0, Math.cos(yaw) * 120.0);
    }

    /**
     * Domains keyed by caster entity id, so one caster has at most one domain at a time.
     */
    static final Map<Integer, Dom> DOMS = new HashMap<>();
    /**
     * Effect records: appended by the Sukuna tick logic, aged and removed in tick, and drawn by
     * slashes() or platesTextured().
     */
    static final List<Slash> SLASHES = new ArrayList<>();
    static final List<Shard> SHARDS = new ArrayList<>();
    static final List<Puff> PUFFS = new ArrayList<>();
    static final List<Cut> CUTS = new ArrayList<>();
    static final List<Slice> SLICES = new ArrayList<>();
    static final List<Seam> SEAMS = new ArrayList<>();
    static final List<Plate> PLATES = new ArrayList<>();
    static final List<Crescent> CRESCENTS = new ArrayList<>();
    static final List<Swing> SWINGS = new ArrayList<>();
    static final List<Blade> BLADES = new ArrayList<>();
    static final List<Bead> BEADS = new ArrayList<>();
    static final List<Stroke> STROKES = new ArrayList<>();
    static final List<Wound> WOUNDS = new ArrayList<>();
    static final List<Swarm> SWARMS = new ArrayList<>();
    static final int BLADE_HOLD = 3;
    /**
     * A bead shrinks to nothing over 3 ticks.
     */
    static final int BEAD_LIFE = 3;
    /**
     * Ticks a wound stays attached to its entity.
     */
    static final int WOUND_LIFE = 60;
    /**
     * Ticks a swarm scratches its ring before breaking into plates.
     */
    static final int SWARM_LIFE = 18;
    /**
     * Age at which tick turns a seam into a plate; cutAlong and sweep date their seams back so
     * they break sooner.
     */
    static final int SEAM_LIFE = 20;
    /**
     * A plate tilts for 18 ticks, falls for 10, and is removed at age 28.
     */
    static final int PLATE_TILT = 18;
    static final int PLATE_FALL = 10;
    /**
     * Client tick counter, advanced only while a level exists and the game is not paused; every
     * age and phase in this class is measured against it.
     */
    static int ticks;
    static final Random RND = new Random();
    /**
     * Backdrop draw time summed over three frames for the self-test output, then reset.
     */
    static long backdropNs;
    static int backdropFrames;

    /**
     * Runs once per client tick: resets on leaving the level, freezes while paused, then updates
     * domains from the report, closes and drops finished ones, spawns Sukuna effects, ages all
     * effect lists, and handles particle removal and clouds for the Gojo domain around the camera.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the counter advances once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without a level every domain and effect is dropped and the saved cloud setting is put
        // back, so nothing carries into the next world.
        if (mc.f_91073_ == null) {
            DOMS.clear();
            SLASHES.clear();
            SHARDS.clear();
            PUFFS.clear();
            CUTS.clear();
            SLICES.clear();
            SEAMS.clear();
            PLATES.clear();
            CRESCENTS.clear();
            SWINGS.clear();
            BLADES.clear();
            BEADS.clear();
            STROKES.clear();
            WOUNDS.clear();
            SWARMS.clear();
            if (clouds != null) {
                mc.f_91066_.m_232050_().m_231514_(clouds);
                clouds = null;
            }
            return;
        }
        // While paused the counter stands still, so effects and phases freeze instead of expiring.
        if (mc.m_91104_()) return;
        ticks++;
        // The report lookup waits for the first tick inside a level.
        if (!looked) look();
        // With Gojo effects on, every entity whose type path is in GOJO_ANCHOR is recorded in
        // HIDDEN and switched with m_6842_(true); turning the effect off switches the recorded
        // ones back and forgets them.
        if (on(GOJO)) {
            for (Entity e : mc.f_91073_.m_104735_()) {
                ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
                if (id != null && GOJO_ANCHOR.contains(id.m_135815_())) {
                    HIDDEN.add(e.m_19879_());
                    if (!e.m_20145_()) e.m_6842_(true);
                }
            }
        } else if (!HIDDEN.isEmpty()) {
            for (int id : HIDDEN) {
                Entity e = mc.f_91073_.m_6815_(id);
                if (e != null) e.m_6842_(false);
            }
            HIDDEN.clear();
        }
        // With both kinds off the effect lists are emptied so no stale records draw when effects
        // are re-enabled; DOMS is kept so domains stay tracked.
        if (!on(GOJO) && !on(SUKUNA)) {
            SLASHES.clear();
            SHARDS.clear();
            PUFFS.clear();
            CUTS.clear();
            SLICES.clear();
            SEAMS.clear();
            PLATES.clear();
            CRESCENTS.clear();
            SWINGS.clear();
            BLADES.clear();
            BEADS.clear();
            STROKES.clear();
            WOUNDS.clear();
            SWARMS.clear();
        }
        // While an enabled barrierless Sukuna domain exists, foreign slash particles are removed
        // every tick.
        if (DOMS.values().stream().anyMatch(dom -> dom.kind == SUKUNA && dom.barrierless && on(dom))) {
            hideJjcSlashes(mc);
        }
        // Casters reported this tick; anyone in DOMS but not here counts as missing below.
        Set<Integer> live = new HashSet<>();
        if (active != null) {
            try {
                // Each report entry maps a caster entity id to its info record; the caster's
                // technique decides the kind, and casters that are absent or match neither
                // technique are skipped and so count as missing.
                for (var en : ((Map<?, ?>) active.invoke(null)).entrySet()) {
                    int id = (Integer) en.getKey();
                    Object info = en.getValue();
                    Entity e = mc.f_91073_.m_6815_(id);
                    int kind = e == null ? 0
                        : GojoClient.technique(e, 2.0) ? GOJO
                        : GojoClient.technique(e, 1.0) ? SUKUNA : 0;
                    if (kind == 0) continue;
                    live.add(id);
                    Dom d = DOMS.get(id);
                    // A nonzero closingStart means the domain is closing.
                    boolean closed = (Long) closing.invoke(info) != 0;
                    // A new entry is created when none exists, or when the stored one is already
                    // closed but the report shows it open again; a report that is already closing
                    // never creates one.
                    if (d == null || d.close >= 0 && !closed) {
                        if (closed) continue;
                        d = new Dom(id, kind, ticks);
                        DOMS.put(id, d);
                    }
                    // Center, radius and barrier flag are refreshed while open; once closing, the
                    // last values are kept unless none were ever set.
                    if (!closed || d.c == null) {
                        d.c = new Vec3((Double) cx.invoke(info), (Double) cy.invoke(info), (Double) cz.invoke(info));
                        d.r = (Double) cr.invoke(info);
                        d.barrierless = (Boolean) cb.invoke(info);
                    }
                    // A missing eye marks the first tick this entry is seen, so aiming and the log
                    // line happen once per entry.
                    if (d.eye == null) {
                        aim(d);
                        System.out.println("[vfxjjkuaddon] Domain offen " + (kind == GOJO ? "Gojo" : "Sukuna")
                            + " t=" + ticks + " r=" + d.r + " ohneBarriere=" + d.barrierless);
                    }
                    // Only the first closing report stamps the close tick; later ones leave it
                    // alone so end() stays fixed.
                    if (closed && d.close < 0) {
                        d.close = ticks;
                        System.out.println("[vfxjjkuaddon] Domain zu t=" + ticks
                            + " offen " + (ticks - d.open) + " Ticks");
                    }
                }
            } catch (ReflectiveOperationException | ClassCastException x) {
                active = null;
                System.out.println("[vfxjjkuaddon] Domain-Quelle JJKU aus: " + x);
                for (Dom d : DOMS.values()) {
                    if (!d.fake && d.close < 0) d.close = ticks;
                }
            }
        }
        for (Dom d : DOMS.values()) {
            if (live.contains(d.caster)) {
                d.missing = 0;
                continue;
            }
            // Fake domains are not closed just because the bridge does not report them.
            if (active != null && !d.fake && d.close < 0 && ++d.missing > MISSING_GRACE) {
                d.close = ticks;
            }
        }
        // Drops a domain once more than tail() ticks have passed since end(); e.g. a plain close
        // at tick 200 is removed at tick 217, since 217 − 200 = 17 > 16.
        DOMS.values().removeIf(dom -> dom.end() >= 0 && ticks - dom.end() > dom.tail());
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        for (Dom d : DOMS.values()) {
            // The viewer latch is set only while the domain is open, so stepping in after the
            // close does not count.
            if (d.c != null && d.close < 0 && cam.m_82554_(d.c) < d.r) d.viewer = true;
        }
        for (Dom d : DOMS.values()) {
            // The anchor search runs only when no live anchor is held, which keeps the entity scan
            // off most ticks.
            if (d.c != null && (d.anchor == null || d.anchor.m_213877_())) {
                d.anchor = jjcAnchor(mc, d);
            }
        }
        for (Dom d : DOMS.values()) {
            if (!on(d) || d.c == null) continue;
            // Only Sukuna domains spawn effects from the tick; Gojo visuals are computed purely at
            // render time.
            if (d.kind == SUKUNA) sukunaTick(d, cam);
        }
        // Slashes are removed at age 10, after their fade in slashes() has finished.
        SLASHES.removeIf(s -> ticks - s.born > 9);
        SHARDS.removeIf(s -> ticks - s.born > s.life);
        PUFFS.removeIf(p -> ticks - p.born > (p.blood ? 16 : 40));
        CUTS.removeIf(c -> ticks - c.born >= c.life);
        SLICES.removeIf(c -> ticks - c.born >= c.life);
        CRESCENTS.removeIf(c -> ticks - c.born >= c.life);
        // Swings are removed at age 10, when their retract has finished.
        SWINGS.removeIf(w -> ticks - w.born >= SWING_T + SWING_HOLD + SWING_OUT);
        // Expired blades break into beads along their arc.
        Iterator<Blade> it = BLADES.iterator();
        while (it.hasNext()) {
            Blade bl = it.next();
            if (ticks - bl.born < bl.life) continue;
            it.remove();
            // Between 4 and 6 beads are placed at the middles of equal sections of the arc at the
            // blade's final slid position, each drifting at a quarter of the slide speed plus a
            // small random jitter; e.g. 4 beads sit at a0 + span × 0.125, 0.375, 0.625 and 0.875.
            int nb = 4 + RND.nextInt(3);
            for (int k = 0; k < nb; k++) {
                double an = bl.a0 + bl.span * (k + 0.5) / nb;
                Vec3 q = bl.c.m_82549_(bl.slide.m_82490_(bl.life)).m_82549_(bl.u.m_82490_(Math.cos(an) * bl.R))
                    .m_82549_(bl.v.m_82490_(Math.sin(an) * bl.R));
                BEADS.add(new Bead(q, bl.slide.m_82490_(0.25)
                    .m_82520_(RND.nextGaussian() * 0.05, RND.nextGaussian() * 0.05, RND.nextGaussian() * 0.05), ticks));
            }
        }
        BEADS.removeIf(bd -> ticks - bd.born >= BEAD_LIFE);
        // Blade tips scrape the ground.
        if (mc.f_91073_ != null) {
            for (Blade bl : BLADES) {
                // Only at ages 0 and 1 is the point at angle 0 on the u axis sampled; for blades
                // from openStorm, whose arcs run from −span/2 to span/2, that is the middle of the
                // arc.
                if (ticks - bl.born > 1) continue;
                Vec3 tip = bl.c.m_82549_(bl.slide.m_82490_(ticks - bl.born)).m_82549_(bl.u.m_82490_(bl.R));
                BlockPos bp = BlockPos.m_274446_(tip);
                BlockState st = mc.f_91073_.m_8055_(bp);
                // Positions where m_60795_ holds for the block state are skipped; otherwise 3
                // block particles and one shard of fixed color are spawned there.
                if (st.m_60795_()) continue;
                for (int j = 0; j < 3; j++) {
                    mc.f_91073_.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, st),
                        tip.f_82479_, tip.f_82480_ + 0.5, tip.f_82481_, RND.nextGaussian() * 0.2,
                        0.2 + RND.nextDouble() * 0.3, RND.nextGaussian() * 0.2);
                }
                SHARDS.add(new Shard(tip.m_82520_(0, 0.5, 0),
                    new Vec3(RND.nextGaussian() * 0.1, 0.1 + RND.nextDouble() * 0.12, RND.nextGaussian() * 0.1),
                    ticks, 0.15 + RND.nextDouble() * 0.3, RND.nextInt(), -16121341, 26));
            }
        }
        STROKES.removeIf(s -> ticks - s.born >= s.life);
        WOUNDS.removeIf(w -> ticks - w.born >= WOUND_LIFE);
        // A swarm first scratches a shrinking ring, then breaks into falling plates.
        Iterator<Swarm> swarmIt = SWARMS.iterator();
        while (swarmIt.hasNext()) {
            Swarm sw = swarmIt.next();
            int age = ticks - sw.born;
            Vec3[] B = GojoFx.basis(sw.nrm);
            if (age < SWARM_LIFE) {
                // The ring shrinks linearly from radius 3.2 at age 0 to 0.6 at SWARM_LIFE; e.g.
                // age 9 of 18 gives 0.6 + 2.6 × 0.5 = 1.9.
                double rad = 0.6 + 2.6 * (1 - age / (double) SWARM_LIFE);
                for (int k = 0; k < 22; k++) {
                    double an = RND.nextDouble() * Math.PI * 2;
                    // Each of the 22 scratches per tick sits between 70 and 100 percent of that
                    // radius, lifted 0.04 along the normal, with a random in-plane direction and a
                    // half-length of 0.25 to 0.6.
                    double rr = rad * (0.7 + 0.3 * RND.nextDouble());
                    Vec3 q = sw.c.m_82549_(B[0].m_82490_(Math.cos(an) * rr)).m_82549_(B[1].m_82490_(Math.sin(an) * rr))
                        .m_82549_(sw.nrm.m_82490_(0.04));
                    Vec3 di = B[0].m_82490_(RND.nextGaussian()).m_82549_(B[1].m_82490_(RND.nextGaussian())).m_82541_()
                        .m_82490_(0.25 + RND.nextDouble() * 0.35);
                    // Each scratch lives a single tick.
                    STROKES.add(new Stroke(q.m_82546_(di), q.m_82549_(di), ticks, 1, 1));
                }
                continue;
            }
            // At SWARM_LIFE the swarm is removed and leaves three plates hinged within a few
            // blocks of its center, each hinged along B[0] and opening along −B[1], plus 14 block
            // particles.
            swarmIt.remove();
            for (int k = 0; k < 3; k++) {
                Vec3 h = sw.c.m_82549_(B[0].m_82490_(RND.nextGaussian() * 0.8))
                    .m_82549_(B[1].m_82490_(RND.nextGaussian() * 0.8));
                PLATES.add(new Plate(h, B[0],
                    B[0].m_82490_(0.5 + RND.nextDouble() * 0.4),
                    B[1].m_82490_(0.5 + RND.nextDouble() * 0.5).m_82490_(-1),
                    sw.nrm, ticks, sw.state));
            }
            Minecraft mcs = Minecraft.m_91087_();
            for (int k = 0; k < 14; k++) {
                mcs.f_91073_.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, sw.state),
                    sw.c.f_82479_, sw.c.f_82480_, sw.c.f_82481_,
                    RND.nextGaussian() * 0.2, 0.15 + RND.nextDouble() * 0.3, RND.nextGaussian() * 0.2);
            }
        }
        PLATES.removeIf(p -> ticks - p.born >= PLATE_TILT + PLATE_FALL);
        Iterator<Seam> seamIt = SEAMS.iterator();
        while (seamIt.hasNext()) {
            Seam sm = seamIt.next();
            // A seam ripens after SEAM_LIFE ticks of age; seams dated back at creation ripen
            // sooner.
            if (ticks - sm.born < SEAM_LIFE) continue;
            seamIt.remove();
            Vec3 axis = sm.b.m_82546_(sm.a);
            Vec3 mid = sm.a.m_165921_(sm.b, 0.5);
            // The plate hinges on the seam axis and opens perpendicular to both axis and normal,
            // flipped so it never points upward; e.g. a seam along x with normal +y gives
            // (1,0,0)×(0,1,0) = (0,0,1), which is kept.
            Vec3 down = axis.m_82541_().m_82537_(sm.nrm).m_82541_();
            if (down.f_82480_ > 0) down = down.m_82490_(-1);
            // The plate's half-width is half the seam length, so it covers the whole seam.
            double half = axis.m_82553_() * 0.5;
            PLATES.add(new Plate(mid, axis.m_82541_(),
                axis.m_82541_().m_82490_(half), down.m_82490_(0.6 + RND.nextDouble() * 0.9), sm.nrm, ticks, sm.state));
            // Ten shards burst along the seam upward and out along its normal; one in three uses
            // the second color.
            for (int j = 0; j < 10; j++) {
                SHARDS.add(new Shard(mid.m_82549_(axis.m_82490_(RND.nextDouble() - 0.5)),
                    sm.nrm.m_82490_(0.12 + RND.nextDouble() * 0.2)
                        .m_82520_(RND.nextGaussian() * 0.08, 0.12 + RND.nextDouble() * 0.18, RND.nextGaussian() * 0.08),
                    ticks, 0.06 + RND.nextDouble() * 0.16, RND.nextInt(),
                    j % 3 == 0 ? -197404 : -15465980, 22));
            }
        }
        // One tick before a plate is removed (age 27) a dust puff is placed 3 blocks below its
        // swung edge.
        for (Plate pl : PLATES) {
            if (ticks - pl.born == PLATE_TILT + PLATE_FALL - 1) {
                PUFFS.add(new Puff(pl.hinge.m_82549_(pl.v).m_82520_(0, -3, 0), ticks, 0.8 + RND.nextDouble() * 0.8,
                    RND.nextInt(), false));
            }
        }
        // Inside Gojo's domain, nearby particles are removed.
        Dom in = inside(cam);
        // Particles are removed only from the fourth tick after opening of a live Gojo domain that
        // contains the camera.
        if (on(in) && in.kind == GOJO && in.live() && ticks - in.open > 3) {
            voidParticles(mc, in);
        }
        // Clouds are turned off inside Gojo's domain and restored afterwards.
        boolean hide = on(in) && in.kind == GOJO;
        if (hide && clouds == null) {
            clouds = mc.f_91066_.m_232050_().m_231551_();
            mc.f_91066_.m_232050_().m_231514_(CloudStatus.OFF);
        } else if (!hide && clouds != null) {
            mc.f_91066_.m_232050_().m_231514_(clouds);
            clouds = null;
        }
    }

    /**
     * Saved cloud setting; non-null means the game's setting is currently forced off by this class
     * and must be restored.
     */
    private static CloudStatus clouds;
    /**
     * The engine's private particle map, read once by reflection and reused.
     */
    private static Map<ParticleRenderType, Queue<Particle>> particles;

    /**
     * Removes every particle whose box center lies within r + 90 of the domain center, comparing
     * squared distances; e.g. r = 30 gives a reach of 120 blocks, squared 14400. Each is scaled to
     * zero and ended through m_107274_.
     */
    private static void voidParticles(Minecraft mc, Dom d) {
        if (particles == null) {
            particles = ObfuscationReflectionHelper.getPrivateValue(
                ParticleEngine.class, mc.f_91061_, "f_107289_");
        }
        double r2 = (d.r + 90) * (d.r + 90);
        for (Queue<Particle> q : particles.values()) {
            for (Particle p : q) {
                if (p.m_107277_().m_82399_().m_82557_(d.c) < r2) p.m_6569_(0.0F).m_107274_();
            }
        }
    }

    /**
     * Entity ids switched by tick, kept so exactly those can be switched back.
     */
    static final Set<Integer> HIDDEN = new HashSet<>();
    /**
     * Entity type path used both to hide entities and to anchor Gojo domains.
     */
    static final Set<String> GOJO_ANCHOR = Set.of("entity_unlimited_void");

    /** True when the particle sits inside one of the given mob boxes. */
    static boolean atMob(Particle p, List<AABB> mobs) {
        Vec3 c = p.m_107277_().m_82399_();
        for (AABB b : mobs) {
            if (b.m_82390_(c)) return true;
        }
        return false;
    }

    /** Matches JJC slash particles by class name. */
    static boolean foreignCut(String n) {
        return JJC_SLASH.contains(n)
            || n.startsWith("Haiti") || n.startsWith("Kai")
            || n.startsWith("HorizontalSlash") || n.startsWith("HorizontalKai");
    }

    static final Set<String> JJC_SLASH = Set.of("ParticleSlashParticle",
        "ParticleSlashLargeParticle", "ParticleBloodRedParticle");
    /**
     * Field of ParticleEngine found by type in hideJjcSlashes and cached once found.
     */
    static Field particleMap;

    /** Removes JJC slash particles that are not close to a living mob. */
    static void hideJjcSlashes(Minecraft mc) {
        List<AABB> mobs = new ArrayList<>();
        for (Entity e : mc.f_91073_.m_104735_()) {
            // Boxes of living entities grown by 2 on each side; domain casters and entities whose
            // type path starts with "entity_" are left out, so slashes near the remaining mobs
            // stay visible.
            if (e instanceof LivingEntity && !DOMS.containsKey(e.m_19879_())) {
                ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
                if (id != null && id.m_135815_().startsWith("entity_")) continue;
                mobs.add(e.m_20191_().m_82400_(2.0));
            }
        }
        try {
            if (particleMap == null) {
                // Find the particle map by its type rather than by its name.
                for (Field fd : ParticleEngine.class.getDeclaredFields()) {
                    if (!Map.class.isAssignableFrom(fd.getType())) continue;
                    fd.setAccessible(true);
                    Map<?, ?> m = (Map<?, ?>) fd.get(mc.f_91061_);
                    // The first Map field whose first value is a Queue is taken; while the map is
                    // empty nothing qualifies, so the search repeats on later ticks until
                    // particles exist.
                    if (!m.isEmpty() && m.values().iterator().next() instanceof Queue) {
                        particleMap = fd;
                        break;
                    }
                }
            }
            if (particleMap == null) return;
            for (Object q : ((Map<?, ?>) particleMap.get(mc.f_91061_)).values()) {
                for (Object o : (Iterable<?>) q) {
                    if (o instanceof Particle pa
                        && foreignCut(pa.getClass().getSimpleName())
                        && !atMob(pa, mobs)) {
                        pa.m_6569_(0.0F).m_107274_();
                    }
                }
            }
            // Logs the particle classes present once a second.
            if (ticks % 20 == 0) {
                Map<String, Integer> dbg = new TreeMap<>();
                for (Object q : ((Map<?, ?>) particleMap.get(mc.f_91061_)).values()) {
                    for (Object o : (Iterable<?>) q) dbg.merge(o.getClass().getName(), 1, Integer::sum);
                }
                System.out.println("[vfxdbg] " + dbg);
            }
        } catch (IllegalAccessException | RuntimeException x) {
            System.out.println("[vfxjjkuaddon] JJC-Schnitte ausblenden fehlgeschlagen: " + x);
        }
    }

    /**
     * Clamps to the range 0 to 1, the input range of every phase curve.
     */
    static double clamp(double x) {
        return Mth.m_14008_(x, 0.0, 1.0);
    }

    /**
     * Smoothstep: 0 at or below 0, 1 at or above 1, 0.5 at 0.5, with zero slope at both ends.
     * Phases are written as smooth((t − start) / duration).
     */
    static double smooth(double x) {
        x = clamp(x);
        return x * x * (3.0 - 2.0 * x);
    }

    /** Fades in over the first ticks and out again after the domain ends. */
    static double ink(Dom d, double t) {
        // t is ticks since open. Example with open 100 and end 200: t = 3.5 gives 0.5 from the
        // rise; t = 108 is absolute 208, so the fall gives 1 − 8/16 = 0.5.
        double up = clamp(t / (double) INK);
        return d.end() < 0 ? up : Math.min(up, 1 - clamp((d.open + t - d.end()) / (double) CLOSE));
    }

    /**
     * Rises over t = 1..5 and stays at 1 until FLASH_TOP, where it drops to 0; a burst never
     * floods.
     */
    static double flood(Dom d, double t) {
        return d.burst() || t >= FLASH_TOP ? 0 : smooth((t - 1) / 4.0);
    }

    /**
     * A step from 0 to 1 at FLASH_TOP; a burst never shows the cosmos.
     */
    static double cosmos(Dom d, double t) {
        return d.burst() || t < FLASH_TOP ? 0 : 1;
    }

    static double whiteout(Dom d, double t) {
        if (d.burst()) return 0;
        // The larger of a fade over the first 3 ticks and the flash, which rises from 73 to 76 and
        // falls back by 81; e.g. t = 74.5 gives smooth(0.5) = 0.5.
        return Math.max(t < FLASH_TOP ? smooth((t - FLASH) / 3.0) : 1 - smooth((t - FLASH_TOP) / 5.0),
            1 - smooth(t / 3.0));
    }

    /** Grading into gray before a barrierless domain ends. */
    static double gray(Dom d, double t) {
        // Ramps over 8 ticks starting GRAY ticks before end(); e.g. open 100 and end 340 give a
        // start at absolute 290, which is t = 190, reaching 1 at t = 198. Zero while open or with
        // a barrier.
        return d.end() >= 0 && d.barrierless
            ? smooth((d.open + t - (d.end() - GRAY)) / 8.0) : 0;
    }

    static double red(Dom d, double t) {
        // Only barrierless domains turn red: it rises over t = 36..40, follows ink() and is
        // suppressed as gray rises.
        return !d.barrierless ? 0
            : smooth((t - RED) / 4.0) * ink(d, t) * (1 - gray(d, t));
    }

    static Dom inside(Vec3 cam) {
        // Returns the first domain in map order that contains the camera with a 0.3-block margin
        // inside the radius, or null.
        for (Dom d : DOMS.values()) {
            if (within(d, cam, -0.3)) return d;
        }
        return null;
    }

    static boolean within(Dom d, Vec3 cam, double pad) {
        // pad widens or narrows the sphere; e.g. sukunaTick uses 30 for nearby and 0 for inside.
        return d.c != null && (cam.m_82554_(d.c) < d.r + pad
            // After closing, viewers who were inside keep seeing the domain.
            || d.close >= 0 && d.viewer
            && (d.kind != SUKUNA || d.barrierless));
    }

    /**
     * Set by gojoLight() after it tints the shader color; render() resets the color at the next
     * AFTER_ENTITIES stage, so the tint covers the entities drawn in between.
     */
    static boolean figureLit;

    /**
     * Dispatches by stage: the sky and cutout stages draw the backdrop of the domain around the
     * camera, the translucent stage draws grading, barrierless Sukuna visuals or bones, and the
     * particles stage draws blots, shrine glow, the effect records and water.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        RenderLevelStageEvent.Stage st = event.getStage();
        // The color reset runs before the DOMS check, so it happens even when the domain vanished
        // since the tint was set.
        if (figureLit && st == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            RenderSystem.setShaderColor(1, 1, 1, 1);
            figureLit = false;
        }
        if (DOMS.isEmpty()) return;
        float pt = event.getPartialTick();
        GojoFx.Frame f = new GojoFx.Frame(event.getPoseStack(),
            event.getCamera().m_90583_());
        if (st == RenderLevelStageEvent.Stage.AFTER_SKY || st == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            Dom d = inside(f.cam());
            if (!on(d)) return;
            boolean sky = st == RenderLevelStageEvent.Stage.AFTER_SKY;
            // A barrierless Gojo backdrop is drawn at AFTER_SKY and a closed one at
            // AFTER_CUTOUT_BLOCKS; begin(false) turns the depth test off, so the closed backdrop
            // covers the blocks drawn before it.
            if (d.kind == GOJO && d.barrierless == sky) {
                long n0 = System.nanoTime();
                gojoBackdrop(f, d, ticks - d.open + pt);
                backdropNs += System.nanoTime() - n0;
                // Averaged over three frames.
                if (++backdropFrames == 3) {
                    if (System.getProperty("vfxjjkuaddon.selftest.mode", "")
                        .startsWith("domain")) {
                        System.out.println("SELFTEST kulisse t=" + (ticks - d.open)
                            + " ms=" + (backdropNs / 3 / 1_000 / 1_000.0));
                    }
                    backdropNs = 0;
                    backdropFrames = 0;
                }
            }
            if (d.kind == SUKUNA && sky) sukunaSky(f, d, ticks - d.open + pt);
            // The entity tint is set at the cutout stage so it is active for the entity stage that
            // follows; bursts are not tinted.
            if (d.kind == GOJO && !sky && !d.burst()) {
                gojoLight(d, ticks - d.open + pt);
            }
        } else if (st == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            for (Dom d : DOMS.values()) {
                if (d.c == null || !on(d)) continue;
                if (d.kind == SUKUNA) {
                    // Closed and barrierless Sukuna visuals appear only to a camera within the
                    // domain or latched as a viewer.
                    if (!within(d, f.cam(), 0)) continue;
                    double tt = ticks - d.open + pt;
                    if (d.barrierless) {
                        openGrade(f, d, tt, pt);
                        openSky(f, d, tt);
                        continue;
                    }
                    // Bones rise over t = 7..15 scaled by ink(); below 0.01 nothing is built or
                    // drawn.
                    float grow = (float) (smooth((tt - 7) / 8.0) * ink(d, tt));
                    if (grow > 0.01f) {
                        if (d.bones == null) d.bones = SukunaBones.build(d.r, d.caster);
                        SukunaBones.draw(d.bones, d.c, waterLevel(d, Minecraft.m_91087_()), f.cam(),
                            event.getPoseStack(), grow);
                    }
                    continue;
                }
                // Only Gojo domains reach this point, since both Sukuna branches above continue.
                grade(f, d, ticks - d.open + pt);
            }
        } else if (st == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            for (Dom d : DOMS.values()) {
                if (d.c == null || !on(d)) continue;
                double tt = ticks - d.open + pt;
                if (d.kind == GOJO) {
                    blots(f, d, tt);
                } else if (d.barrierless && d.anchor != null) {
                    shrineGlow(f, d, tt, pt);
                }
            }
            // slashes() runs only when a drawn list has records; swarms themselves are not drawn,
            // only the strokes and plates they produce.
            if (!SLASHES.isEmpty() || !SHARDS.isEmpty() || !PUFFS.isEmpty() || !CUTS.isEmpty()
                || !SLICES.isEmpty() || !SEAMS.isEmpty() || !PLATES.isEmpty() || !CRESCENTS.isEmpty()
                || !SWINGS.isEmpty() || !BLADES.isEmpty() || !BEADS.isEmpty() || !STROKES.isEmpty()
                || !WOUNDS.isEmpty()) {
                slashes(f, pt);
            }
            // Water only inside the closed shrine domain.
            for (Dom d : DOMS.values()) {
                if (d.c == null || !on(d) || d.kind != SUKUNA || d.barrierless
                    || !within(d, f.cam(), 0)) continue;
                water(d, ticks - d.open + pt, pt, f.cam(), event);
            }
        }
    }

    /**
     * Size the water chain was last resized to; -1 forces a resize and a new side target on the
     * next use.
     */
    static int waterW = -1;
    static int waterH = -1;
    /**
     * Set on the first failure; water stays off for the rest of the session.
     */
    static boolean waterFailed;
    /**
     * Passes of the water chain collected by reflection when it is built.
     */
    static List<PostPass> waterPasses;
    static PostChain anime;
    /**
     * Side target of the anime chain, recreated whenever the main target's size changes.
     */
    static TextureTarget depthSave;

    /** The water surface follows the ground below the center; probed every ten ticks. */
    static double waterLevel(Dom d, Minecraft mc) {
        // Starts one block above the center and steps down while the probed block's collision
        // shape is empty, at most 12 steps; the surface is 1.25 above the block where it stopped.
        // E.g. center y = 64.3: 65 and 64 are empty, 63 is not, giving 63 + 1 + 0.25 = 64.25.
        if (Double.isNaN(d.waterY) || ticks - d.waterAt >= 10) {
            d.waterAt = ticks;
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(
                d.c.f_82479_, d.c.f_82480_ + 1, d.c.f_82481_);
            for (int i = 0; i < 12 && mc.f_91073_.m_8055_(p)
                .m_60812_(mc.f_91073_, p).m_83281_(); i++) {
                p.m_122184_(0, -1, 0);
            }
            d.waterY = p.m_123342_() + 1 + 0.25;
        }
        return d.waterY;
    }

    /**
     * Runs the water post chain over the main target: built once, resized with the window, fed
     * camera matrices and domain uniforms, and wrapped in a copy of main into a side target and
     * back.
     */
    static void water(Dom d, double t, float pt, Vec3 cam, RenderLevelStageEvent event) {
        // Strength rises over t = 7..13 times ink(); at 0.01 or below nothing runs.
        float strength = (float) (smooth((t - 7) / 6.0) * ink(d, t));
        if (waterFailed || strength <= 0.01f) return;
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        try {
            if (waterChain == null) {
                waterChain = new PostChain(mc.m_91097_(), mc.m_91098_(), main,
                    new ResourceLocation("jujutsucraftaddon", "shaders/post/domain_water.json"));
                waterW = -1;
                waterPasses = new ArrayList<>();
                // Passes are gathered from every List field of PostChain that holds PostPass
                // items.
                for (Field fd : PostChain.class.getDeclaredFields()) {
                    if (!List.class.isAssignableFrom(fd.getType())) continue;
                    fd.setAccessible(true);
                    for (Object o : (List<?>) fd.get(waterChain)) {
                        if (o instanceof PostPass pp) waterPasses.add(pp);
                    }
                }
            }
            // A size change resizes the chain and replaces the side target with one of the new
            // size.
            if (waterW != main.f_83915_ || waterH != main.f_83916_) {
                waterChain.m_110025_(main.f_83915_, main.f_83916_);
                if (waterDepth != null) waterDepth.m_83930_();
                waterDepth = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
                waterW = main.f_83915_;
                waterH = main.f_83916_;
            }
            // View-projection built from the event's projection and the current pose; it and its
            // inverse are passed as VP and InvVP.
            Matrix4f vp = new Matrix4f(event.getProjectionMatrix())
                .mul(event.getPoseStack().m_85850_().m_252922_());
            Matrix4f inv = new Matrix4f(vp).invert();
            for (PostPass pass : waterPasses) {
                EffectInstance e = pass.m_110074_();
                e.m_108960_("VP").m_5679_(vp);
                e.m_108960_("InvVP").m_5679_(inv);
                // Heights and the center are given relative to the camera, matching the
                // camera-relative matrices; Center carries only x and z.
                e.m_108960_("WaterY").m_5985_((float) (waterLevel(d, mc) - cam.f_82480_));
                e.m_108960_("Center").m_7971_(
                    (float) (d.c.f_82479_ - cam.f_82479_), (float) (d.c.f_82481_ - cam.f_82481_));
                e.m_108960_("Radius").m_5985_((float) d.r);
                e.m_108960_("Time").m_5985_((float) t);
                e.m_108960_("Strength").m_5985_(strength);
            }
            // The side target is filled from main before the chain runs and main is refilled from
            // it afterwards.
            waterDepth.m_83945_(main);
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            waterChain.m_110023_(pt);
            main.m_83945_(waterDepth);
        } catch (IOException | ReflectiveOperationException | RuntimeException x) {
            waterFailed = true;
            System.out.println("[vfxjjkuaddon] Wasser aus: " + x);
        } finally {
            // The post chain leaves its own state behind; restore the main target and defaults.
            main.m_83947_(true);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }

    static int animeW = -1;
    static int animeH = -1;
    static boolean animeFailed;
    static List<PostPass> animePassList;

    /**
     * Returns the cached passes, or those in the first List field of PostChain that contains any
     * PostPass; throws when none is found, which runAnime() catches and turns into animeFailed.
     */
    static List<PostPass> animePasses() throws IllegalAccessException {
        if (animePassList != null) return animePassList;
        for (Field fd : PostChain.class.getDeclaredFields()) {
            if (!List.class.isAssignableFrom(fd.getType())) continue;
            fd.setAccessible(true);
            List<PostPass> found = new ArrayList<>();
            for (Object o : (List<?>) fd.get(anime)) {
                if (o instanceof PostPass pp) found.add(pp);
            }
            if (!found.isEmpty()) return animePassList = found;
        }
        throw new IllegalStateException("PostChain-Paesse nicht gefunden");
    }

    static void animeFilter(Dom d, double t, float pt, float mode, float redOverride) {
        // Skipped while ink() is below 0.5. A non-negative redOverride forces the mix; otherwise
        // it steps 0, 0.34, 0.67, 1 for t − 36 below 0, 8, 16 and beyond; e.g. t = 50 gives 14, so
        // 0.67.
        if (ink(d, t) < 0.5) return;
        // Red mix rises in steps after the red phase begins.
        double rt = t - RED;
        runAnime(pt, mode, 1f, redOverride >= 0 ? redOverride
            : rt < 0 ? 0 : rt < 8 ? 0.34f : rt < 16 ? 0.67f : 1f, (float) gray(d, t));
    }

    /**
     * Same pattern as water(): the chain is built once, resized with the window, given Mode,
     * Strength, RedMix and Gray, and run between copies into and out of depthSave; any failure
     * sets animeFailed and stops later runs.
     */
    static void runAnime(float pt, float mode, float strength, float redMix, float gray) {
        if (animeFailed) return;
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        try {
            if (anime == null) {
                anime = new PostChain(mc.m_91097_(), mc.m_91098_(), main,
                    new ResourceLocation("jujutsucraftaddon", "shaders/post/domain_anime.json"));
                animeW = -1;
                // A freshly built chain has new passes, so the cached list is cleared and found
                // again.
                animePassList = null;
            }
            if (animeW != main.f_83915_ || animeH != main.f_83916_) {
                anime.m_110025_(main.f_83915_, main.f_83916_);
                if (depthSave != null) depthSave.m_83930_();
                depthSave = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
                animeW = main.f_83915_;
                animeH = main.f_83916_;
            }
            for (PostPass pass : animePasses()) {
                EffectInstance e = pass.m_110074_();
                e.m_108960_("Mode").m_5985_(mode);
                e.m_108960_("Strength").m_5985_(strength);
                e.m_108960_("RedMix").m_5985_(redMix);
                e.m_108960_("Gray").m_5985_(gray);
            }
            depthSave.m_83945_(main);
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            anime.m_110023_(pt);
            main.m_83945_(depthSave);
        } catch (IOException | ReflectiveOperationException | RuntimeException x) {
            animeFailed = true;
            System.out.println("[vfxjjkuaddon] Anime-Filter aus: " + x);
        } finally {
            // The post chain leaves its own state behind; restore the main target and defaults.
            main.m_83947_(true);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }

    static void openGrade(GojoFx.Frame f, Dom d, double t, float pt) {
        if (t >= O_BW0 && t < O_BW1) animeFilter(d, t, pt, 3, 0);
        // Multiplies the finished image toward red.
        double m = 0.6 * smooth((t - 0) / 6.0) * ink(d, t) * (1 - gray(d, t));
        if (m <= 0) return;
        begin(false);
        // DST_COLOR with ZERO makes the result source × destination; lerpColor from -1 (every
        // channel full) at m = 0 leaves the image unchanged, and larger m pulls it toward the
        // target color.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.DST_COLOR,
            GlStateManager.DestFactor.ZERO);
        sphere(f, 3.0, GojoFx.lerpColor(-1, -9823722, m), 1f);
        finish();
    }

    /** Sky of the barrierless shrine: colored dome, streaks and glowing orbs. */
    static void openSky(GojoFx.Frame f, Dom d, double t) {
        // Orbs start at O_ORBS and the dome from t = 0, both scaled by ink() and fading out with
        // gray.
        double orbs = smooth((t - O_ORBS) / 6.0) * ink(d, t) * (1 - gray(d, t));
        double a = 0.6 * smooth((t - 0) / 6.0) * ink(d, t) * (1 - gray(d, t));
        if (a <= 0 && orbs <= 0) return;
        // Dome distance is 0.9 times the game renderer's m_172790_ value, capped at 300.
        double dist = Math.min(300, Minecraft.m_91087_().f_91063_.m_172790_() * 0.9);
        begin(true);
        BufferBuilder b = GojoFx.begin();
        if (a > 0) {
            // The dome's color is picked per vertex by elevation through a four-stop ramp;
            // directions more than slightly below the horizon get one fixed color.
            for (int[] tr : GojoFx.FINE.t()) {
                for (int idx : tr) {
                    Vec3 dir = GojoFx.FINE.v().get(idx);
                    double el = Math.max(0, dir.f_82480_);
                    int col = dir.f_82480_ < -0.05 ? -15072765
                        : GojoFx.ramp(Math.pow(el, 0.55), -12903, -37305, -8123648, -12975360);
                    GojoFx.v(b, f, at(f, dir, dist), col, (float) a);
                }
            }
        }
        GojoFx.end(b);
        // Streaks and orbs are added on top of the dome.
        additive();
        b = GojoFx.begin();
        if (a > 0) {
            // Five streaks, each a 17-point ribbon over a hashed yaw span of 0.8 to 1.7 radians,
            // bulging up to 0.25 radians in elevation at its middle.
            for (int i = 0; i < 5; i++) {
                double yaw0 = 2 * Math.PI * hash(i, 120);
                double el = Math.toRadians(10 + 35 * hash(i, 121));
                double spanY = 0.8 + 0.9 * hash(i, 122);
                Vec3[] pts = new Vec3[17];
                for (int m = 0; m <= 16; m++) {
                    double yw = yaw0 + spanY * m / 16.0;
                    double elevAt = el + Math.sin(Math.PI * m / 16.0) * 0.25;
                    pts[m] = at(f, new Vec3(Math.cos(yw) * Math.cos(elevAt), Math.sin(elevAt),
                        Math.sin(yw) * Math.cos(elevAt)), dist * 0.97);
                }
                ribbon(b, f, pts, dist * (0.03 + 0.03 * hash(i, 123)), -4704725, (float) (0.6 * a), 0f);
            }
        }
        if (orbs > 0) {
            // 26 orbs at hashed directions 3° to 33° up, each a faint halo of three times its
            // radius under a brighter core.
            for (int i = 0; i < 26; i++) {
                double yw = 2 * Math.PI * hash(i, 130);
                double el = Math.toRadians(3 + 30 * hash(i, 131));
                Vec3 dir = new Vec3(Math.cos(yw) * Math.cos(el), Math.sin(el), Math.sin(yw) * Math.cos(el));
                Vec3 c = at(f, dir, dist * 0.95);
                double R = dist * (0.008 + 0.014 * hash(i, 132));
                disc(b, f, c, dir.m_82490_(-1), R * 3, -1364686, (float) (0.35 * orbs), -1364686, 0, 24);
                disc(b, f, c, dir.m_82490_(-1), R, -30080, (float) (0.95 * orbs), -1364686, (float) (0.6 * orbs), 24);
            }
        }
        GojoFx.end(b);
        finish();
    }

    /** Screen grading: Gojo's burst tint, Sukuna's red and gray. */
    static void grade(GojoFx.Frame f, Dom d, double t) {
        double dist = f.cam().m_82554_(d.c);
        double m = 0;
        int col = -1;
        if (d.kind == GOJO) {
            // Gojo grading applies only to a burst and only within r + 30 of the center.
            if (!d.burst() || dist > d.r + 30) return;
            // e is the end relative to open, or BURST_HOLD while still open; the color shifts over
            // e − 2 .. e + 2, strength rises within 1.5 ticks and falls between e + 30 and e + 60.
            double e = d.end() < 0 ? BURST_HOLD : d.end() - d.open;
            col = GojoFx.lerpColor(-3879681, -10449250, smooth((t - e + 2) / 4.0));
            m = smooth(t / 1.5) * (1 - smooth((t - e - 30) / 30.0));
        } else {
            if (!within(d, f.cam(), 0)) return;
            col = -46020;
            // Closed Sukuna grading multiplies toward red at 35 percent of red().
            m = red(d, t) * 0.35;
        }
        begin(false);
        if (m > 0) {
            RenderSystem.blendFunc(GlStateManager.SourceFactor.DST_COLOR,
                GlStateManager.DestFactor.ZERO);
            sphere(f, 3.0, GojoFx.lerpColor(-1, col, m), 1f);
        }
        // The gray veil uses normal blending on top of the multiply, scaled by gray() and ink().
        if (d.kind == SUKUNA && within(d, f.cam(), 0)) {
            RenderSystem.defaultBlendFunc();
            sphere(f, 3.0, -5855578, (float) (0.4 * gray(d, t) * ink(d, t)));
        }
        finish();
    }

    /**
     * Shared setup for the position-color passes: blending on, culling off, depth writes off, and
     * the depth test only when depth is true; each caller ends with finish().
     */
    static void begin(boolean depth) {
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.enableBlend();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        if (depth) RenderSystem.enableDepthTest();
        else RenderSystem.disableDepthTest();
        RenderSystem.defaultBlendFunc();
    }

    /** Pass 0 draws the glow, pass 1 the white rim and dark core. */
    static void inkBlade(BufferBuilder b, GojoFx.Frame f, Vec3[] ctr, double[] prof,
                         double core, int pass, float a) {
        int n = ctr.length;
        Vec3[] off = new Vec3[n];
        for (int m = 0; m < n; m++) {
            // Each point's sideways direction is the tangent crossed with the direction to the
            // camera, so the band faces the viewer; a degenerate cross gives zero width.
            Vec3 o = ctr[Math.min(m + 1, n - 1)].m_82546_(ctr[Math.max(m - 1, 0)])
                .m_82537_(f.cam().m_82546_(ctr[m]));
            off[m] = o.m_82556_() < 1e-12 ? Vec3.f_82478_ : o.m_82541_();
        }
        // The rim is the core plus max(0.05, 0.7 × core); e.g. core 0.1 gives a rim of 0.17 and a
        // glow reaching 0.544.
        double rim = core + Math.max(0.05, core * 0.7);
        if (pass == 0) {
            inkBand(b, f, ctr, off, prof, rim, rim * 3.2, -1, 0.45f * a, 0f);
        } else if (a >= 1f) {
            inkBand(b, f, ctr, off, prof, 0, rim, -1, 1f, 1f);
            inkBand(b, f, ctr, off, prof, 0, core, -16449278, 1f, 1f);
        }
    }

    static void inkBand(BufferBuilder b, GojoFx.Frame f, Vec3[] ctr, Vec3[] off, double[] prof,
                        double w0, double w1, int col, float a0, float a1) {
        // Fills the strip between offsets w0 and w1, scaled by the profile, on both sides; inner
        // vertices get alpha a0 and outer ones a1, so a1 = 0 gives a soft outer edge.
        for (int side = -1; side <= 1; side += 2) {
            for (int m = 1; m < ctr.length; m++) {
                Vec3 p0 = ctr[m - 1].m_82549_(off[m - 1].m_82490_(side * w0 * prof[m - 1]));
                Vec3 p1 = ctr[m - 1].m_82549_(off[m - 1].m_82490_(side * w1 * prof[m - 1]));
                Vec3 q0 = ctr[m].m_82549_(off[m].m_82490_(side * w0 * prof[m]));
                Vec3 q1 = ctr[m].m_82549_(off[m].m_82490_(side * w1 * prof[m]));
                GojoFx.tri(b, f, p0, col, a0, q0, col, a0, q1, col, a1);
                GojoFx.tri(b, f, p0, col, a0, q1, col, a1, p1, col, a1);
            }
        }
    }

    /**
     * Adds source color weighted by its alpha to what is already drawn, used for glows.
     */
    static void additive() {
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
            GlStateManager.DestFactor.ONE);
    }

    /**
     * Restores the defaults begin() changed, ready for the game's own drawing.
     */
    static void finish() {
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /** Direction of the backdrop's center: toward another caster, otherwise the stored eye point. */
    static Vec3 eyeDir(GojoFx.Frame f, Dom d) {
        Minecraft mc = Minecraft.m_91087_();
        Entity caster = mc.f_91073_.m_6815_(d.caster);
        boolean own = caster != null && caster == mc.m_91288_();
        if (caster != null && !own) {
            Vec3 to = caster.m_146892_().m_82546_(f.cam());
            // Only a caster more than 0.5 blocks away (squared 0.25) is aimed at; the direction is
            // raised by a quarter of its length, e.g. 20 blocks level becomes (20, 5) before
            // normalizing.
            if (to.m_82556_() > 0.25) {
                return to.m_82520_(0, to.m_82553_() * 0.25, 0).m_82541_();
            }
        }
        return d.eye.m_82546_(f.cam()).m_82541_();
    }

    /**
     * Draws the Gojo backdrop around the camera in layers: an early whiteout shell at 59, the dome
     * at 58, then flood or cosmos layers between 44 and 51 blocks, and a late whiteout shell at
     * 10. Barrierless domains use the GojoCosmos3D flood and cosmos instead of the line field,
     * stars and void.
     */
    static void gojoBackdrop(GojoFx.Frame f, Dom d, double t) {
        double ink = ink(d, t);
        double fl = flood(d, t) * ink;
        double co = cosmos(d, t) * ink;
        double wo = whiteout(d, t);
        // Nothing is drawn once both the ink and the whiteout are gone.
        if (ink <= 0 && wo <= 0) return;
        Vec3 E = eyeDir(f, d);
        begin(false);
        // During the first 9 ticks the whiteout shell sits behind the dome at 59; afterwards it is
        // drawn in front at 10.
        if (t < 9) whiteSphere(f, wo, 59);
        base(f, d, E, ink, co);
        if (d.barrierless) {
            if (fl > 0) {
                nebula(f, E, fl, t);
                additive();
                floodGlow(f, E, fl, t);
                RenderSystem.defaultBlendFunc();
                GojoCosmos3D.flood(f, d, fl, t);
            }
            if (co > 0) GojoCosmos3D.cosmos(f, d, co, t, FLECK);
            if (t >= 9 && wo > 0) whiteSphere(f, wo * ink, 10);
            finish();
            return;
        }
        if (fl > 0) {
            nebula(f, E, fl, t);
            additive();
            floodGlow(f, E, fl, t);
            floodLines(f, E, fl, t);
            glitter(f, E, fl, t);
            RenderSystem.defaultBlendFunc();
        }
        if (co > 0) {
            additive();
            stars(f, co, t);
            RenderSystem.defaultBlendFunc();
            // The void layers are drawn only when the eye direction is within about 120° of the
            // camera's look (dot above −0.5).
            if (E.m_82526_(camLook()) > -0.5) {
                voidDisc(f, E, co, t);
                hole(f, E, co);
                voidGas(f, E, co, t);
                voidRing(f, E, co);
                voidBloom(f, E, co, t);
            }
            if (t >= FLECK) flecks(f, E, co * smooth((t - FLECK) / 10.0), t);
        }
        if (d.burst()) burstStar(f, d, E, ink, t);
        if (t >= 9 && wo > 0) whiteSphere(f, wo * ink, 10);
        finish();
    }

    /**
     * Palette for floodLines(), indexed by a hash of each line's seed.
     */
    static final int[] FLOOD_COLS = {
        -4111952, -7657275, -2345615, -2345615,
        -6478511, -11724899, -10740553, -6600568,
        -3766824, -8108644,
    };

    /** A lens shape from p0 to p1, widest at 35 percent of its length. */
    static void spindle(BufferBuilder b, GojoFx.Frame f, Vec3 p0, Vec3 p1,
                        Vec3 side, int col, float a) {
        // Full alpha only at the widest point m, with zero at both tips and both side points.
        Vec3 m = p0.m_165921_(p1, 0.35);
        Vec3 l = m.m_82549_(side), r = m.m_82546_(side);
        GojoFx.tri(b, f, p0, col, 0f, l, col, 0f, m, col, a);
        GojoFx.tri(b, f, p0, col, 0f, m, col, a, r, col, 0f);
        GojoFx.tri(b, f, m, col, a, l, col, 0f, p1, col, 0f);
        GojoFx.tri(b, f, m, col, a, p1, col, 0f, r, col, 0f);
    }

    /**
     * Draws 260 groups of 3 to 8 lens-shaped lines on a 50-block shell around axis V; each line
     * slides in polar angle from 2° to 167° as its phase u cycles, and its alpha follows
     * sin(πu)^0.6 so lines fade in and out at both ends.
     */
    static void floodLines(GojoFx.Frame f, Vec3 E, double alpha, double t) {
        Vec3 T = E.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        Vec3 N = T.m_82537_(E).m_82541_();
        Vec3 look = camLook();
        // The axis of the line field swings away from the eye direction and back.
        double psi = Math.toRadians(82) * (t < 46
            ? smooth((t - 11) / 17.0)
            : 1 - smooth((t - 46) / 8.0));
        // psi is 0 before t = 11, reaches 82° by 28, holds until 46 and is back to 0 by 54; a 12°
        // tilt follows over t = 57..63.
        double tilt = Math.toRadians(12) * smooth((t - 57) / 6.0);
        Vec3 V = E.m_82490_(Math.cos(psi)).m_82546_(T.m_82490_(Math.sin(psi))).m_82549_(N.m_82490_(Math.sin(tilt)))
            .m_82541_();
        Vec3 X = N.m_82537_(V).m_82541_(), Y = V.m_82537_(X).m_82541_();
        // Lines blend toward -1 by up to 30 percent over t = 60..73.
        double white = 0.30 * smooth((t - 60) / 13.0);
        BufferBuilder b = GojoFx.begin();
        for (int g = 0; g < 260; g++) {
            double h0 = hash(g, 53), h4 = hash(g, 54);
            // 30 percent of groups cluster within about 63° of φ = −90°; the rest take any
            // azimuth, with a slow sway of 0.03 radians.
            double phi = (h0 < 0.30 ? -Math.PI / 2 + (h4 - 0.5) * 2.2 : 2 * Math.PI * h4)
                + 0.03 * Math.sin(t * 0.04 + g);
            int lines = 3 + (int) (hash(g, 55) * 6);
            // Every fourth group draws its first two lines as wide bands with a thin core.
            boolean bands = g % 4 == 0;
            for (int i = 0; i < lines; i++) {
                int seed = g * 37 + i * 13;
                // u is frac(hash + t × speed) with a speed of 0.03 to 0.07 per tick, so a line
                // crosses the field in 14 to 33 ticks.
                double u = frac(hash(seed, 57) + t * (0.03 + 0.04 * hash(seed, 62)));
                double ph = phi + (hash(seed, 56) - 0.5) * 0.09;
                double th = Math.toRadians(2 + 165 * u);
                double len = Math.toRadians(14 + 46 * hash(seed, 58));
                Vec3 radial = X.m_82490_(Math.cos(ph)).m_82549_(Y.m_82490_(Math.sin(ph)));
                Vec3 dt = V.m_82490_(Math.cos(th)).m_82549_(radial.m_82490_(Math.sin(th)));
                Vec3 dh = V.m_82490_(Math.cos(th + len)).m_82549_(radial.m_82490_(Math.sin(th + len)));
                // Skip lines entirely behind the view.
                if (dt.m_82526_(look) < 0.10 && dh.m_82526_(look) < 0.10 && dt.m_82549_(dh).m_82526_(look) < 0.10) continue;
                Vec3 tl = at(f, dt, 50);
                Vec3 hd = at(f, dh, 50);
                Vec3 side = radial.m_82537_(V).m_82541_();
                int col = GojoFx.lerpColor(FLOOD_COLS[(int) (hash(seed, 59) * FLOOD_COLS.length)], -1, white);
                float a = (float) (alpha * (0.7 + 0.3 * hash(seed, 60)) * Math.pow(Math.sin(Math.PI * u), 0.6));
                if (bands && i < 2) {
                    spindle(b, f, tl, hd, side.m_82490_(0.9 + hash(seed, 61)), col, a * 0.75f);
                    spindle(b, f, tl, hd, side.m_82490_(0.18), -2052894, a);
                } else {
                    spindle(b, f, tl, hd, side.m_82490_(0.20 + 0.22 * hash(seed, 61)), col, a);
                    spindle(b, f, tl, hd, side.m_82490_(0.09), GojoFx.lerpColor(col, -1, 0.6), a);
                }
            }
        }
        GojoFx.end(b);
    }

    /**
     * Copies the camera's look vector into a Vec3 for dot tests against directions.
     */
    static Vec3 camLook() {
        Vector3f v = Minecraft.m_91087_().f_91063_.m_109153_().m_253058_();
        return new Vec3(v.x(), v.y(), v.z());
    }

    /** Soft colored patches placed around four spots relative to the eye direction. */
    static void nebula(GojoFx.Frame f, Vec3 E, double a, double t) {
        Vec3 T = E.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        Vec3 N = T.m_82537_(E).m_82541_();
        int[] cols = {-10798001, -8697754, -5603428, -11853479, -10935477};
        // Each spot is {x°, y°, x spread, y spread} relative to E.
        double[][] spots = {
            {-34, 22, 16, 9}, {30, -14, 16, 7}, {-8, -26, 18, 5}, {42, 20, 12, 5},
        };
        // Patches fade in over t = 4..14 and drift left by 0.06 to 0.12 degrees per tick.
        double up = smooth((t - 4) / 10.0);
        BufferBuilder b = GojoFx.begin();
        for (int n = 0; n < spots.length; n++) {
            for (int i = 0; i < 30; i++) {
                int seed = n * 50 + i;
                double x = spots[n][0] + (hash(seed, 200) + hash(seed, 203) - 1) * spots[n][2]
                    - t * 0.06 * (1 + hash(seed, 204));
                int col;
                double y;
                {
                    y = spots[n][1] + (hash(seed, 201) + hash(seed, 205) - 1) * spots[n][3];
                    col = cols[seed % cols.length];
                }
                Vec3 c = ang(f, E, T, N, x, y, 51);
                // Thirty discs per spot face the camera, fully tinted at the center and clear at
                // the rim.
                disc(b, f, c, f.cam().m_82546_(c).m_82541_(),
                    3.0 + 8 * hash(seed, 202), col, (float) (a * up * 0.22), col, 0f, 12);
            }
        }
        GojoFx.end(b);
    }

    /** Twinkling diamonds drifting across the flood. */
    static void glitter(GojoFx.Frame f, Vec3 E, double a, double t) {
        if (t < 11) return;
        Vec3 T = E.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        Vec3 N = T.m_82537_(E).m_82541_();
        BufferBuilder b = GojoFx.begin();
        // The cluster's center moves from (−16°, −3°) to (22°, 4°) over t = 52..62.
        double u = smooth((t - 52) / 10.0);
        double cx = -16 + 38 * u, cy = -3 + 7 * u;
        for (int i = 0; i < 46; i++) {
            int seed = i;
            double tw = Math.abs(Math.sin(t * 0.18 + i * 1.7));
            Vec3 c = ang(f, E, T, N, cx + (hash(seed, 210) + hash(seed, 211) - 1) * 5 - t * 0.05,
                cy + (hash(seed, 212) + hash(seed, 213) - 1) * 11, 49);
            // Sizes are biased small by the 2.5 power and pulse with |sin|, so each diamond
            // twinkles independently.
            double r = (0.08 + 0.35 * Math.pow(hash(seed, 214), 2.5)) * (0.5 + 0.5 * tw);
            Vec3[] B = GojoFx.basis(f.cam().m_82546_(c).m_82541_());
            Vec3 x = B[0].m_82490_(r), y = B[1].m_82490_(r * 1.8);
            GojoFx.tri(b, f, c.m_82549_(x), -1, (float) a, c.m_82549_(y), -1, (float) a, c.m_82546_(x), -12056,
                (float) (a * 0.6));
            GojoFx.tri(b, f, c.m_82549_(x), -1, (float) a, c.m_82546_(x), -12056, (float) (a * 0.6), c.m_82546_(y), -1,
                (float) a);
        }
        GojoFx.end(b);
    }

    /** The dark disc around the void with curved streaks at its edge. */
    static void voidDisc(GojoFx.Frame f, Vec3 E, double a, double t) {
        Vec3 T = E.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        Vec3 N = T.m_82537_(E).m_82541_();
        // About 13.4 blocks, from D × tan(HOLE°).
        double R = D * Math.tan(Math.toRadians(HOLE));
        Vec3 c = at(f, E, 47);
        int[] cols = {-16249319, -15391441, -13549225, -9272417, -4733996, -2365724};
        BufferBuilder b = GojoFx.begin();
        // A wide soft disc of 4.2R under a solid one of 2.2R, then two ring bands over 1.3R..2.2R.
        disc(b, f, c, E, R * 4.2, cols[1], (float) (a * 0.55), cols[0], 0f, 64);
        disc(b, f, c, E, R * 2.2, -16645627, (float) a, -16116704, (float) a, 64);
        ringBands(b, f, c, T, N, R, a, new double[][]{{1.3, 2.05, 0, 0.85, 4}, {2.05, 2.2, 0.85, 1, 4}});
        // 170 streaks start between 1.08R and 2.06R, rotate slowly with t, and spiral inward by 7
        // percent along their length; their width follows sin so both ends taper.
        for (int i = 0; i < 170; i++) {
            double rr = R * (1.08 + 0.98 * hash(i, 220));
            double a0 = 2 * Math.PI * hash(i, 221) + t * 0.004 * (1 + hash(i, 222));
            double span = 0.5 + 1.3 * hash(i, 223);
            Vec3[] ctr = new Vec3[17];
            Vec3[] off = new Vec3[17];
            double[] prof = new double[17];
            for (int m = 0; m <= 16; m++) {
                double an = a0 + span * m / 16.0;
                double r2 = rr * (1 - 0.07 * m / 16.0);
                Vec3 dir = T.m_82490_(Math.cos(an)).m_82549_(N.m_82490_(Math.sin(an)));
                ctr[m] = c.m_82549_(dir.m_82490_(r2));
                off[m] = dir;
                prof[m] = Math.sin(Math.PI * m / 16.0);
            }
            // 55 percent of streaks take one of the first three colors, the rest one of the last
            // three.
            int ci = hash(i, 226) < 0.55 ? (int) (hash(i, 227) * 3)
                : 3 + (int) (hash(i, 227) * 3);
            float al = (float) (a * (0.2 + 0.5 * hash(i, 224)));
            inkBand(b, f, ctr, off, prof, 0.0, 0.4 + 2.2 * Math.pow(hash(i, 225), 2), cols[ci], al, 0f);
        }
        GojoFx.end(b);
    }

    /** Gas patches, streaks and twinkles to one side of the void. */
    static void voidGas(GojoFx.Frame f, Vec3 E, double a, double t) {
        Vec3 T = E.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        Vec3 N = T.m_82537_(E).m_82541_();
        BufferBuilder b = GojoFx.begin();
        // Ninety gas discs spread 44° to 78° toward T from the eye direction, creeping outward
        // with t.
        for (int i = 0; i < 90; i++) {
            double x = 44 + 34 * hash(i, 237) + t * 0.015;
            double y = (hash(i, 238) + hash(i, 239) - 1) * 9 - 2;
            int col = i % 3 == 0 ? -13612197 : i % 3 == 1 ? -13549225 : -15391441;
            Vec3 c = ang(f, E, T, N, x, y, 46.6);
            disc(b, f, c, f.cam().m_82546_(c).m_82541_(), 0.8 + 3.2 * hash(i, 240), col, (float) (a * 0.45), col, 0f,
                14);
        }
        // Seventy discs between 27° and 51°, whose color, size and alpha shift along u so the
        // cloud thins with distance from the void.
        for (int i = 0; i < 70; i++) {
            double u = hash(i, 230);
            double x = 27 + 24 * u + t * 0.02, y = (hash(i, 231) + hash(i, 232) - 1) * (3 + 7 * u) + 2 - 5 * u;
            int col = GojoFx.ramp(u, -2365724, -4733996, -9272417);
            Vec3 c = ang(f, E, T, N, x, y, 46.5);
            disc(b, f, c, f.cam().m_82546_(c).m_82541_(), (1.0 + 3.6 * hash(i, 233)) * (1.2 - 0.4 * u), col,
                (float) (a * 0.3 * (1 - 0.55 * u)), col, 0f, 14);
        }
        // Twenty-six lens streaks running outward toward T, widened along N.
        for (int i = 0; i < 26; i++) {
            double x0 = 26 + 18 * hash(i, 241);
            double yy = (hash(i, 242) - 0.5) * 9;
            Vec3 p0 = ang(f, E, T, N, x0, yy, 46.4);
            Vec3 p1 = ang(f, E, T, N, x0 + 10 + 16 * hash(i, 243), yy + (hash(i, 244) - 0.5) * 5, 46.4);
            spindle(b, f, p0, p1, N.m_82490_(0.25 + 0.9 * hash(i, 245)), -2365724, (float) (a * 0.45));
        }
        GojoFx.end(b);
        additive();
        b = GojoFx.begin();
        // Sixty twinkles drawn additively over the gas, pulsing with |sin(0.12 t + i)|.
        for (int i = 0; i < 60; i++) {
            Vec3 c = ang(f, E, T, N, 46 + 28 * hash(i, 234) + t * 0.015, (hash(i, 235) - 0.5) * 11 - 2, 46.3);
            float tw = (float) (a * (0.4 + 0.6 * Math.abs(Math.sin(t * 0.12 + i))));
            disc(b, f, c, f.cam().m_82546_(c).m_82541_(), 0.2 + 0.9 * Math.pow(hash(i, 236), 2), -7350038, tw,
                -7350038, 0f, 10);
        }
        GojoFx.end(b);
        RenderSystem.defaultBlendFunc();
    }

    /** Bright ring at the edge of the void. */
    static void voidRing(GojoFx.Frame f, Vec3 E, double a) {
        Vec3 T = E.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        Vec3 N = T.m_82537_(E).m_82541_();
        double R = D * Math.tan(Math.toRadians(HOLE));
        BufferBuilder b = GojoFx.begin();
        // Rows are {inner, outer, inner alpha, outer alpha, tone mode}, radii in multiples of R.
        ringBands(b, f, at(f, E, 46), T, N, R, a, new double[][]{
            {2.10, 2.16, 0.95, 0.95, 1}, {2.16, 2.24, 1.0, 1.0, 2},
            {2.24, 2.32, 0.95, 0.7, 1},  {2.32, 2.40, 0.7, 0.3, 5},
            {2.40, 2.56, 0.45, 0.0, 3},  {2.30, 2.90, 0.22, 0.0, 2}});
        GojoFx.end(b);
    }

    /** Tints entities through the shader color; reset after the entity stage. */
    static void gojoLight(Dom d, double t) {
        double ink = ink(d, t), co = cosmos(d, t);
        // The tint strength is ink() minus the whiteout, so entities are untinted during the
        // flash.
        double m = ink * (1 - whiteout(d, t));
        // The mood color oscillates with a period of about 90 ticks during the cosmos and about 18
        // ticks during the flood.
        int mood = co > 0 ? GojoFx.lerpColor(-11903876, -10850672, 0.5 + 0.5 * Math.sin(t * 0.07))
            : GojoFx.lerpColor(-6653752, -3114808, 0.5 + 0.5 * Math.sin(t * 0.35));
        int c = GojoFx.lerpColor(-1, mood, m);
        // The color's red, green and blue bytes become shader color factors from 0 to 1, applied
        // to what is drawn until render() resets it.
        RenderSystem.setShaderColor(((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f, 1);
        figureLit = true;
    }

    static void floodGlow(GojoFx.Frame f, Vec3 E, double a, double t) {
        // Glow starts strong, dims as the line field swings away (t = 11..25), returns over 46..54
        // and grows over 58..73; e.g. at t = 30 side is 0, so nothing is drawn.
        double ramp = smooth((t - 58) / 15.0);
        double side = 1 - smooth((t - 11) / 14.0) + smooth((t - 46) / 8.0);
        double pulse = 0.8 + 0.2 * Math.sin(t * 0.35);
        double al = a * pulse * Math.min(1, side) * (0.3 + 0.7 * ramp);
        if (al <= 0) return;
        // The glow grows from 12 to 46 blocks as ramp goes from 0 to 1.
        double size = 12 + 34 * ramp;
        BufferBuilder b = GojoFx.begin();
        Vec3 c = at(f, E, 49);
        disc(b, f, c, E, size * 1.8, -7657275, (float) (al * 0.5), -11724899, 0f, 32);
        disc(b, f, c, E, size, -2052894, (float) (al * 0.7), -4111952, 0f, 32);
        disc(b, f, c, E, size * 0.3, -1, (float) al, -5900, 0f, 24);
        GojoFx.end(b);
    }

    /** Breathing halo and needles around the void's ring. */
    static void voidBloom(GojoFx.Frame f, Vec3 E, double a, double t) {
        Vec3 T = E.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        Vec3 N = T.m_82537_(E).m_82541_();
        double R = D * Math.tan(Math.toRadians(HOLE));
        // The halo breathes between 0.6 and 1.0 with a period of about 70 ticks.
        double breath = 0.8 + 0.2 * Math.sin(t * 0.09);
        Vec3 c = at(f, E, 45.8);
        additive();
        BufferBuilder b = GojoFx.begin();
        ringBands(b, f, c, T, N, R, a * breath, new double[][]{
            {1.9, 2.25, 0, 0.3, 4}, {2.25, 3.6, 0.3, 0, 4}});
        // Seventy needles start just outside 2.2R and reach out by 0.5R to 2R, dimmed by ringFade
        // like the ring.
        for (int i = 0; i < 70; i++) {
            double an = 2 * Math.PI * hash(i, 260) + t * 0.0025 * (hash(i, 261) - 0.5);
            double r0 = R * (2.2 + 0.15 * hash(i, 262));
            double len = R * (0.5 + 1.5 * hash(i, 263));
            Vec3 dir = T.m_82490_(Math.cos(an)).m_82549_(N.m_82490_(Math.sin(an)));
            Vec3 side = T.m_82490_(-Math.sin(an)).m_82549_(N.m_82490_(Math.cos(an)));
            float al = (float) (a * breath * ringFade(an) * (0.06 + 0.16 * hash(i, 264))
                * (0.7 + 0.3 * Math.sin(t * 0.10 + i)));
            spindle(b, f, c.m_82549_(dir.m_82490_(r0)), c.m_82549_(dir.m_82490_(r0 + len)),
                side.m_82490_(0.25 + 0.7 * hash(i, 265)), ringTone(an, 1), al);
        }
        GojoFx.end(b);
        RenderSystem.defaultBlendFunc();
    }

    /** Concentric bands; each row is {inner, outer, inner alpha, outer alpha, tone mode}. */
    static void ringBands(BufferBuilder b, GojoFx.Frame f, Vec3 c, Vec3 T, Vec3 N, double R,
                          double a, double[][] bands) {
        for (double[] bd : bands) {
            // Each row is cut into 120 angular segments, with alpha scaled by ringFade at both
            // segment edges.
            for (int k = 0; k < 120; k++) {
                double x0 = 2 * Math.PI * k / 120.0, x1 = 2 * Math.PI * (k + 1) / 120.0;
                int c0 = ringTone(x0, (int) bd[4]), c1 = ringTone(x1, (int) bd[4]);
                float f0 = (float) (a * ringFade(x0)), f1 = (float) (a * ringFade(x1));
                Vec3 d0 = T.m_82490_(Math.cos(x0)).m_82549_(N.m_82490_(Math.sin(x0)));
                Vec3 d1 = T.m_82490_(Math.cos(x1)).m_82549_(N.m_82490_(Math.sin(x1)));
                Vec3 i0 = c.m_82549_(d0.m_82490_(R * bd[0])), o0 = c.m_82549_(d0.m_82490_(R * bd[1]));
                Vec3 i1 = c.m_82549_(d1.m_82490_(R * bd[0])), o1 = c.m_82549_(d1.m_82490_(R * bd[1]));
                float ai = (float) bd[2], ao = (float) bd[3];
                GojoFx.tri(b, f, i0, c0, ai * f0, o0, c0, ao * f0, o1, c1, ao * f1);
                GojoFx.tri(b, f, i0, c0, ai * f0, o1, c1, ao * f1, i1, c1, ai * f1);
            }
        }
    }

    /** Angular weight of the ring: dimmed toward the +T side. */
    static double ringFade(double x) {
        // E.g. x = 0 gives cos 1, fully inside the ramp, so weight 0.08; x = π/2 gives cos 0,
        // below the ramp, so weight 1.
        return 1 - 0.92 * smooth((Math.cos(x) - 0.45) / 0.40);
    }

    /**
     * Modes 2, 3 and 4 return fixed colors and 5 splits by the sign of sin; any other mode blends
     * a warm tone toward a second one by the square of the leftward share −cos.
     */
    static int ringTone(double x, int mode) {
        if (mode == 2) return -1;
        if (mode == 3) return -13612197;
        if (mode == 4) return -3746339;
        if (mode == 5) return Math.sin(x) > 0 ? -1907566 : -1448758;
        double left = Math.max(0, -Math.cos(x));
        int warm = Math.sin(x) > 0 ? -3227487 : -6121339;
        return GojoFx.lerpColor(warm, -4074016, left * left);
    }

    /** Layered flecks in clustered masses, kept out of the central hole, plus dark heaps. */
    static void flecks(GojoFx.Frame f, Vec3 E, double a, double t) {
        Vec3 T = E.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        Vec3 N = T.m_82537_(E).m_82541_();
        // Each mass is {x°, y°, spread, count}; every layer draws twice count flecks per mass.
        double[][] masses = {{-44, 6, 15, 26}, {-24, 19, 12, 18}, {8, 25, 10, 14},
            {-52, -14, 11, 14}, {33, -17, 9, 12}, {50, 3, 7, 10}, {-14, -27, 6, 8},
            {24, 16, 5, 6}, {-34, -30, 10, 12}, {18, -33, 10, 12}, {52, -30, 8, 8}};
        Vec3 look = camLook();
        int[] tones = {-8615010, -5326397, -3616299, -2761762};
        double[] alpha = {0.48, 0.36, 0.32, 0.26};
        double[] size = {1.28, 1.12, 0.95, 0.62};
        double[] lift = {-1.1, -0.3, 0.3, 0.9};
        BufferBuilder b = GojoFx.begin();
        for (int layer = 0; layer < 4; layer++) {
            for (int m = 0; m < masses.length; m++) {
                for (int i = 0; i < masses[m][3] * 2; i++) {
                    int seed = m * 200 + i;
                    double x = masses[m][0] + (hash(seed, 240) + hash(seed, 241) - 1) * masses[m][2] * 1.5 + t * 0.012;
                    double y = masses[m][1] + (hash(seed, 242) + hash(seed, 243) - 1) * masses[m][2];
                    double dr = Math.max(1, Math.hypot(x, y));
                    // Each layer shifts its flecks radially by lift, so the layers sit at slightly
                    // different distances from the center.
                    x -= x / dr * lift[layer];
                    y -= y / dr * lift[layer];
                    // Flecks are cleared from a hole: zero within 12° of the center, full beyond
                    // 19.5°.
                    double hole = smooth((Math.hypot(x, y) - 12) / 7.5);
                    if (hole <= 0) continue;
                    double r = Math.toRadians(1.6 + 4.6 * Math.pow(hash(seed, 244), 1.4)) * 50 * size[layer];
                    Vec3 c = ang(f, E, T, N, x, y, 45 - layer * 0.05);
                    // Flecks whose direction is far from the view (dot below 0.15) are skipped.
                    if (c.m_82546_(f.cam()).m_82541_().m_82526_(look) < 0.15) continue;
                    // Brightness falls with angular distance: clamp(1.25 − dr/75) is 1 up to
                    // 18.75° and 0.25 at 75°.
                    int lit = GojoFx.lerpColor(-12826014, tones[layer], clamp(1.25 - dr / 75));
                    disc(b, f, c, f.cam().m_82546_(c).m_82541_(), r, lit, (float) (a * alpha[layer] * hole),
                        lit, 0f, 10);
                }
            }
        }
        // Dark heaps, each {x°, y°, spread, count}; every third item is one small disc, the rest
        // three overlapping discs along a random angle.
        double[][] heaps = {{0, -9, 14, 24}, {-16, 9, 9, 14}, {14, 8, 8, 12},
            {-40, 2, 12, 12}, {38, -14, 9, 10}, {16, 26, 7, 7}, {-55, -18, 7, 7},
            {-28, -30, 9, 10}, {26, -34, 8, 8}};
        for (int h = 0; h < heaps.length; h++) {
            for (int i = 0; i < heaps[h][3]; i++) {
                int seed = 900 + h * 100 + i;
                double x = heaps[h][0] + (hash(seed, 250) + hash(seed, 251) - 1) * heaps[h][2] + t * 0.012;
                double y = heaps[h][1] + (hash(seed, 252) + hash(seed, 253) - 1) * heaps[h][2];
                boolean small = i % 3 == 0;
                double r = Math.toRadians(small ? 0.25 + 0.45 * hash(seed, 254) : 0.9 + 2.6 * hash(seed, 254)) * 50;
                double rot = 2 * Math.PI * hash(seed, 255);
                int beans = small ? 1 : 3;
                for (int k = 0; k < beans; k++) {
                    double o = (k - (beans - 1) / 2.0) * 0.85;
                    Vec3 c = ang(f, E, T, N, x + o * Math.cos(rot) * Math.toDegrees(r / 50),
                        y + o * Math.sin(rot) * Math.toDegrees(r / 50), 44.5);
                    disc(b, f, c, f.cam().m_82546_(c).m_82541_(), r * (k == 1 ? 1.25 : 1), -16711675,
                        (float) (a * 0.9), -15789021, 0f, 22);
                }
            }
        }
        GojoFx.end(b);
    }

    /** Point at angular offsets x/y in degrees from E, at the given distance. */
    static Vec3 ang(GojoFx.Frame f, Vec3 E, Vec3 T, Vec3 N, double x, double y, double dist) {
        // Offsets are applied as tangents before normalizing, so x = 45 with y = 0 lies exactly
        // 45° from E toward T.
        return at(f, E.m_82549_(T.m_82490_(Math.tan(Math.toRadians(x))))
            .m_82549_(N.m_82490_(Math.tan(Math.toRadians(y)))).m_82541_(), dist);
    }

    /**
     * Same as the full form, with the rim in the center color.
     */
    static void lobed(BufferBuilder b, GojoFx.Frame f, Vec3 c, Vec3 normal, double R, int seed, int col, float a) {
        lobed(b, f, c, normal, R, seed, col, col, a);
    }

    /** A wobbly disc whose radius varies with two sine lobes. */
    static void lobed(BufferBuilder b, GojoFx.Frame f, Vec3 c, Vec3 normal, double R, int seed, int col, int edge,
                      float a) {
        Vec3[] B = GojoFx.basis(normal);
        Vec3 prev = null;
        for (int k = 0; k <= 60; k++) {
            double x = 2 * Math.PI * k / 60.0;
            // The radius wobbles between 0.44R and R from two sine lobes, phase-shifted by seed so
            // each puff differs.
            double rr = R * (0.72 + 0.17 * Math.sin(x * 3 + seed) + 0.11 * Math.sin(x * 7 + seed * 1.7));
            Vec3 q = c.m_82549_(B[0].m_82490_(Math.cos(x) * rr)).m_82549_(B[1].m_82490_(Math.sin(x) * rr));
            if (prev != null) {
                GojoFx.tri(b, f, c, col, a, prev, edge, a, q, edge, a);
            }
            prev = q;
        }
    }

    /** Star-shaped flash toward the caster when the domain bursts. */
    static void burstStar(GojoFx.Frame f, Dom d, Vec3 E, double ink, double t) {
        Entity e = Minecraft.m_91087_().f_91073_.m_6815_(d.caster);
        Vec3 to = e == null ? Vec3.f_82478_ : e.m_146892_().m_82546_(f.cam());
        // Aims at the caster's eyes when more than 1.5 blocks away, otherwise along E.
        Vec3 S = to.m_82553_() > 1.5 ? to.m_82541_() : E;
        Vec3[] B = GojoFx.basis(S);
        // k is the size of one degree at distance 46, about 0.8 blocks; the star's measures are
        // multiples of it.
        double k = Math.tan(Math.toRadians(1)) * 46;
        double grow = smooth(t / 2.0);
        float a = (float) (ink * smooth(t / 1.2));
        Vec3 c = at(f, S, 46);
        // The star's basis is horizontal plus an up-pointing second axis, falling back to the
        // generic basis when S is nearly vertical.
        Vec3 hz = new Vec3(0, 1, 0).m_82537_(S);
        hz = hz.m_82556_() < 0.0001 ? B[0] : hz.m_82541_();
        B = new Vec3[]{hz, S.m_82537_(hz).m_82541_().m_82490_(-1), S};
        if (B[1].f_82480_ < 0) B[1] = B[1].m_82490_(-1);
        additive();
        BufferBuilder b = GojoFx.begin();
        disc(b, f, c, S, 16 * k * grow, -1, a * 0.9f, -4665089, 0f, 32);
        // 120 rays start 2k to 10k out and reach further toward the horizontal (|cos| weighting),
        // growing with grow.
        for (int i = 0; i < 120; i++) {
            double an = 2 * Math.PI * hash(i, 96);
            double hor = Math.abs(Math.cos(an));
            double r0 = (2 + 8 * hash(i, 97)) * k;
            double r1 = r0 + (5 + 32 * hash(i, 98)) * (0.35 + 0.65 * hor) * k * grow;
            double w = (0.08 + 0.22 * hash(i, 99)) * k;
            Vec3 dir = B[0].m_82490_(Math.cos(an)).m_82549_(B[1].m_82490_(Math.sin(an)));
            Vec3 side = B[0].m_82490_(-Math.sin(an)).m_82549_(B[1].m_82490_(Math.cos(an)));
            Vec3 p0 = c.m_82549_(dir.m_82490_(r0));
            Vec3 p1 = c.m_82549_(dir.m_82490_(r1));
            GojoFx.tri(b, f, p0.m_82549_(side.m_82490_(w)), -1, a, p1, -3613441, 0f, p0.m_82546_(side.m_82490_(w)),
                -1, a);
        }
        GojoFx.end(b);
        RenderSystem.defaultBlendFunc();
        b = GojoFx.begin();
        // A 40-point outline: even points reach far and odd ones stay short; point 10 at the top
        // is forced to 50 and its neighbors to at least 9, giving one upward spike, while the
        // lower half is squashed to 0.45 and the shape widened 1.6 times.
        int n = 40;
        Vec3 prev = null;
        for (int i = 0; i <= n; i++) {
            double an = 2 * Math.PI * i / n;
            double up = Math.max(0, Math.sin(an));
            double rr = (i % 2 == 0 ? 3 + 9 * hash(i % n, 90) : 2 + 2 * hash(i % n, 91))
                * (0.6 + 0.4 * Math.abs(Math.cos(an)) + up * up * 1.2);
            rr *= 0.8;
            if (i % n == 10) rr = 50;
            if (i % n == 9 || i % n == 11) rr = Math.max(rr, 9);
            double sx = 1.6;
            double sy = Math.sin(an) < 0 ? 0.45 : 1;
            Vec3 q = c.m_82549_(B[0].m_82490_(Math.cos(an) * rr * k * grow * sx))
                .m_82549_(B[1].m_82490_(Math.sin(an) * rr * k * grow * sy));
            if (prev != null) {
                GojoFx.tri(b, f, c, -1, a, prev, -1773825, a, q, -1773825, a);
            }
            prev = q;
        }
        // 160 specks spread elliptically and drift outward slowly with t.
        for (int i = 0; i < 160; i++) {
            double an = 2 * Math.PI * hash(i, 93);
            double rr = (6 + 34 * hash(i, 94)) * k * (0.6 + 0.4 * grow + t * 0.025);
            Vec3 p = c.m_82549_(B[0].m_82490_(Math.cos(an) * rr * 1.3)).m_82549_(B[1].m_82490_(Math.sin(an) * rr * 0.8));
            double s = (0.15 + 0.55 * Math.pow(hash(i, 95), 2)) * k;
            GojoFx.tri(b, f, p.m_82549_(B[0].m_82490_(s)), -1, a, p.m_82549_(B[1].m_82490_(s)), -1, a,
                p.m_82546_(B[0].m_82490_(s)), -1, a);
        }
        GojoFx.end(b);
        // A thin ring flashes around t = 13, rising from t = 8 and gone by 18.
        double ringA = a * Math.max(0, 1 - Math.abs(t - 13) / 5.0);
        if (ringA > 0) {
            additive();
            b = GojoFx.begin();
            for (int s = 0; s < 64; s++) {
                band(b, f, c, B, 2 * Math.PI * s / 64.0, 2 * Math.PI * (s + 1) / 64.0, 17 * k, 18.5 * k,
                    -2036481, (float) ringA, -2036481, (float) ringA, 0.2f);
            }
            GojoFx.end(b);
        }
    }

    /**
     * Five planets placed at fixed yaw offsets from the eye direction and elevations of 14° to
     * 55°, lit from a sun direction on E's yaw raised by 0.4.
     */
    static void planets(GojoFx.Frame f, Vec3 E, double a, double t) {
        double yaw = Math.atan2(E.f_82481_, E.f_82479_);
        Vec3 sun = new Vec3(Math.cos(yaw), 0.4, Math.sin(yaw)).m_82541_();
        BufferBuilder b = GojoFx.begin();
        planet(b, f, sky(yaw + 0.9, 30), 13, new int[]{-7706044, -2574208, -859464, -4157344}, -0.35, sun, true,
            (float) a, t);
        planet(b, f, sky(yaw - 1.15, 20), 8, new int[]{-15058294, -12814120, -7419649, -10839320}, 0.2, sun, false,
            (float) a, t);
        planet(b, f, sky(yaw + 2.6, 42), 4.5, new int[]{-9823728, -4176856, -1538982, -6279136}, 0.5, sun, false,
            (float) a, t);
        planet(b, f, sky(yaw - 2.4, 55), 6, new int[]{-7697770, -3618606, -1184270, -5197636}, 0.0, sun, false,
            (float) a, t);
        planet(b, f, sky(yaw + 1.75, 14), 3, new int[]{-12969366, -8766776, -4157697, -7712552}, 0.8, sun, true,
            (float) a, t);
        GojoFx.end(b);
    }

    static Vec3 sky(double yaw, double elevDeg) {
        // Direction from a yaw in radians and an elevation in degrees.
        double el = Math.toRadians(elevDeg);
        return new Vec3(Math.cos(yaw) * Math.cos(el), Math.sin(el), Math.sin(yaw) * Math.cos(el));
    }

    /** Banded, cel-lit planet disc with an optional ring drawn behind and in front. */
    static void planet(BufferBuilder b, GojoFx.Frame f, Vec3 dir, double angR, int[] tone, double tilt, Vec3 sun,
                       boolean ring, float a, double t) {
        double dist = 51;
        // Radius from the given angular size at 51 blocks; e.g. 13° gives about 11.8.
        double R = dist * Math.tan(Math.toRadians(angR));
        Vec3 c = at(f, dir, dist);
        Vec3[] B = GojoFx.basis(dir);
        // The sun direction expressed in the disc's basis, with z pointing toward the camera, to
        // shade each disc point like a sphere.
        Vec3 L = new Vec3(sun.m_82526_(B[0]), sun.m_82526_(B[1]), -sun.m_82526_(dir)).m_82541_();
        double ct = Math.cos(tilt);
        double st = Math.sin(tilt);
        // The back half of the ring is drawn before the disc and the front half after it, so the
        // disc covers one half and the other covers the disc.
        if (ring) ringHalf(b, f, c, B, R, ct, st, tone, a, false);
        int rings = 12;
        int seg = 40;
        for (int ri = 0; ri < rings; ri++) {
            for (int k = 0; k < seg; k++) {
                double[][] q = {{ri, k}, {ri + 1, k}, {ri + 1, k + 1}, {ri, k + 1}};
                Vec3[] p = new Vec3[4];
                int[] col = new int[4];
                for (int j = 0; j < 4; j++) {
                    double rho = q[j][0] / rings;
                    double an = 2 * Math.PI * q[j][1] / seg;
                    double x = rho * Math.cos(an);
                    double y = rho * Math.sin(an);
                    // z is the height of a unit sphere over the disc point, so lighting follows a
                    // sphere shape on a flat disc.
                    double z = Math.sqrt(Math.max(0, 1 - rho * rho));
                    double lat = -x * st + y * ct;
                    // Bands follow the latitude, rotated by tilt, with a slow wobble over t.
                    double band = 0.5 + 0.5 * Math.sin(lat * 9 + Math.sin(lat * 23 + x * 3 + t * 0.01) * 0.8);
                    // Lighting is quantized into 4 cel steps before darkening the band color.
                    double lit = GojoFx.cel(clamp(0.15 + 0.85 * (x * L.f_82479_ + y * L.f_82480_ + z * L.f_82481_)), 4);
                    int base = GojoFx.ramp(band, tone);
                    col[j] = GojoFx.lerpColor(-16382964, base, 0.18 + 0.82 * lit);
                    p[j] = c.m_82549_(B[0].m_82490_(x * R)).m_82549_(B[1].m_82490_(y * R));
                }
                GojoFx.tri(b, f, p[0], col[0], a, p[1], col[1], a, p[2], col[2], a);
                GojoFx.tri(b, f, p[0], col[0], a, p[2], col[2], a, p[3], col[3], a);
            }
        }
        if (ring) ringHalf(b, f, c, B, R, ct, st, tone, a, true);
    }

    static void ringHalf(BufferBuilder b, GojoFx.Frame f, Vec3 c, Vec3[] B, double R, double ct, double st, int[] tone,
                         float a, boolean front) {
        double[][] bands = {{1.45, 1.85, 0.85}, {1.92, 2.35, 0.7}};
        for (double[] bd : bands) {
            for (int k = 0; k < 48; k++) {
                // Each half covers π radians of an ellipse flattened to 0.3 and rotated by tilt;
                // the front half adds π.
                double x0 = Math.PI * k / 48.0 + (front ? Math.PI : 0);
                double x1 = Math.PI * (k + 1) / 48.0 + (front ? Math.PI : 0);
                Vec3[] p = new Vec3[4];
                double[][] q = {{bd[0], x0}, {bd[1], x0}, {bd[1], x1}, {bd[0], x1}};
                for (int j = 0; j < 4; j++) {
                    double ex = Math.cos(q[j][1]) * q[j][0] * R;
                    double ey = Math.sin(q[j][1]) * q[j][0] * R * 0.3;
                    p[j] = c.m_82549_(B[0].m_82490_(ex * ct - ey * st)).m_82549_(B[1].m_82490_(ex * st + ey * ct));
                }
                // The inner band blends toward tone[2] and the outer toward tone[1].
                int col = GojoFx.lerpColor(tone[2], tone[1], (bd[0] - 1.45) * 1.5);
                float al = (float) (a * bd[2]);
                GojoFx.tri(b, f, p[0], col, al, p[1], col, al, p[2], col, al);
                GojoFx.tri(b, f, p[0], col, al, p[2], col, al, p[3], col, al);
            }
        }
    }

    /** Ink blots bursting out from the caster during the first ten ticks. */
    static void blots(GojoFx.Frame f, Dom d, double t) {
        double u = t / 10.0;
        if (u >= 1 || u < 0) return;
        Minecraft mc = Minecraft.m_91087_();
        Entity e = mc.f_91073_.m_6815_(d.caster);
        Vec3 o = e != null ? e.m_146892_() : d.c;
        // Blots fly out to at most 90 percent of min(r, 40) with a cubic ease-out.
        double reach = Math.min(d.r, 40) * 0.9;
        double ease = 1 - Math.pow(1 - u, 3);
        begin(true);
        BufferBuilder b = GojoFx.begin();
        // Full opacity until u = 0.65 (t = 6.5), then fading to zero at t = 10.
        float a = (float) (0.95 * (1 - smooth((u - 0.65) / 0.35)));
        for (int i = 0; i < 46; i++) {
            // 46 blots at fixed hashed directions and distances, each a 14-segment noisy outline
            // facing the camera.
            Vec3 p = o.m_82549_(hashDir(i, 40).m_82490_(reach * ease * (0.35 + 0.65 * hash(i, 41))));
            double s = (0.5 + 3.5 * ease) * (0.5 + hash(i, 42));
            Vec3[] B = GojoFx.basis(f.cam().m_82546_(p).m_82541_());
            int seg = 14;
            Vec3 prev = null;
            for (int k = 0; k <= seg; k++) {
                double ang = 2 * Math.PI * k / seg;
                double rr = s * (0.65 + 0.35 * GojoFx.noise(new Vec3(Math.cos(ang), Math.sin(ang), i), 0, i));
                Vec3 q = p.m_82549_(B[0].m_82490_(Math.cos(ang) * rr)).m_82549_(B[1].m_82490_(Math.sin(ang) * rr));
                if (prev != null) {
                    GojoFx.tri(b, f, p, -16449016, a, prev, -16120812, a, q, -16120812, a);
                }
                prev = q;
            }
        }
        GojoFx.end(b);
        finish();
    }

    /**
     * Point dist blocks along dir from the camera.
     */
    static Vec3 at(GojoFx.Frame f, Vec3 dir, double dist) {
        return f.cam().m_82549_(dir.m_82490_(dist));
    }

    static double frac(double x) {
        return x - Math.floor(x);
    }

    /**
     * Fractional part of a scaled sine: a fixed value in [0, 1) per (i, salt), so hashed
     * placements stay the same every frame.
     */
    static double hash(int i, int salt) {
        return frac(Math.sin(i * 91.345 + salt * 47.853) * 15731.743);
    }

    static Vec3 hashDir(int i, int salt) {
        // Uniform z with a uniform azimuth gives directions spread evenly over the sphere.
        double z = 2 * hash(i, salt) - 1;
        double a = 2 * Math.PI * hash(i, salt + 500);
        double s = Math.sqrt(1 - z * z);
        return new Vec3(s * Math.cos(a), z, s * Math.sin(a));
    }

    /** The dark dome, revealed from the caster's side outward as the ink rises. */
    static void base(GojoFx.Frame f, Dom d, Vec3 E, double ink, double co) {
        Entity e = Minecraft.m_91087_().f_91073_.m_6815_(d.caster);
        Vec3 from = (e != null ? e.m_146892_() : d.c).m_82546_(f.cam());
        Vec3 src = from.m_82556_() < 1 ? E.m_82490_(-1) : from.m_82541_();
        BufferBuilder b = GojoFx.begin();
        for (int[] tr : GojoFx.FINE.t()) {
            for (int idx : tr) {
                Vec3 dir = GojoFx.FINE.v().get(idx);
                double n = 0.5 + 0.5 * GojoFx.noise(dir.m_82490_(1.4), 0, 3.1);
                // gate is 0 for directions toward the caster and grows away from it, mixed with
                // noise; alpha is clamp((1.25 ink − gate) × 7), so the dome covers fully once ink
                // exceeds about 0.91. E.g. ink 0.4 and gate 0.45 give 0.35.
                double gate = 0.55 * n + 0.45 * (1 - dir.m_82526_(src)) / 2;
                // A barrierless dome never becomes fully opaque, staying at 93 percent.
                double a = (d.barrierless ? 0.93 : 1) * clamp((ink * 1.25 - gate) * 7);
                double toE = Math.max(0, dir.m_82526_(E));
                // Near E the dome lightens slightly; as the cosmos comes in, colors blend to a
                // second pair.
                int col = GojoFx.lerpColor(GojoFx.lerpColor(
                    -16120300, -14611170,
                    toE * toE * 0.8 + 0.15 * Math.max(0, -dir.f_82480_)),
                    GojoFx.lerpColor(-16645627, -16249319, toE * toE), co);
                GojoFx.v(b, f, at(f, dir, 58), col, (float) a);
            }
        }
        GojoFx.end(b);
    }

    /** Twinkling diamond stars at fixed hashed directions. */
    static void stars(GojoFx.Frame f, double a, double t) {
        BufferBuilder b = GojoFx.begin();
        // 220 stars at fixed directions 54 blocks away; sizes are biased small by the 4th power
        // and a quarter use the first color.
        for (int i = 0; i < 220; i++) {
            Vec3 dir = hashDir(i, 9);
            double s = 0.05 + 0.22 * Math.pow(hash(i, 10), 4);
            float tw = (float) (a * (0.45 + 0.55 * Math.abs(Math.sin(t * 0.15 * (1 + hash(i, 11)) + i))));
            int col = hash(i, 12) < 0.25 ? -5711617 : -1;
            Vec3 p = at(f, dir, 54);
            Vec3[] B = GojoFx.basis(dir);
            Vec3 x = B[0].m_82490_(s), y = B[1].m_82490_(s);
            GojoFx.tri(b, f, p.m_82549_(x), col, tw, p.m_82549_(y), col, tw, p.m_82546_(x), col, tw);
            GojoFx.tri(b, f, p.m_82549_(x), col, tw, p.m_82546_(x), col, tw, p.m_82546_(y), col, tw);
        }
        GojoFx.end(b);
    }

    static void hole(GojoFx.Frame f, Vec3 E, double a) {
        BufferBuilder b = GojoFx.begin();
        // The opaque center of the void, the same radius as voidDisc's R, drawn at 48 blocks.
        disc(b, f, at(f, E, 48), E,
            D * Math.tan(Math.toRadians(HOLE)), -16777216, (float) a, -16777216, (float) a, 48);
        GojoFx.end(b);
    }

    /** A glowing ring with colored halo and rotating streaks. */
    static void ringAt(GojoFx.Frame f, Vec3 c, Vec3[] B, double R, double a, double t) {
        // 96 segments of a bright core band, a hue-cycling halo that is brighter around angle 3.9
        // radians, and a wide faint glow, followed by 140 rotating streaks and 30 fast short arcs.
        int n = 96;
        BufferBuilder b = GojoFx.begin();
        for (int k = 0; k < n; k++) {
            double a0 = 2 * Math.PI * k / n, a1 = 2 * Math.PI * (k + 1) / n;
            double s0 = 0.5 + 0.5 * Math.max(0, Math.cos(a0 - 3.9));
            double s1 = 0.5 + 0.5 * Math.max(0, Math.cos(a1 - 3.9));
            int h0 = GojoFx.ramp(frac(a0 / (2 * Math.PI) + t * 0.004),
                -6625025, -2896, -20248, -6625025);
            int h1 = GojoFx.ramp(frac(a1 / (2 * Math.PI) + t * 0.004),
                -6625025, -2896, -20248, -6625025);
            band(b, f, c, B, a0, a1, R * 0.99, R * 1.09, -1, (float) a, -1, (float) a, 0.95f);
            band(b, f, c, B, a0, a1, R * 1.09, R * (1.4 + 0.25 * s0), h0, (float) (a * s0 * 0.85), h1,
                (float) (a * s1 * 0.85), 0f);
            band(b, f, c, B, a0, a1, R * 1.0, R * 2.6, -4664065, (float) (a * 0.22), -4664065,
                (float) (a * 0.22), 0f);
        }
        for (int i = 0; i < 140; i++) {
            double ang = 2 * Math.PI * hash(i, 40) + t * (0.01 + 0.02 * hash(i, 41));
            double span = 0.5 + 1.6 * hash(i, 42);
            double rr = R * (1.03 + 0.42 * Math.pow(hash(i, 43), 1.4));
            double wdt = R * (0.008 + 0.02 * hash(i, 44));
            int col = GojoFx.lerpColor(-7343873, -11654, clamp(0.5 + 0.5 * Math.cos(ang + span / 2 - 2.4)));
            if (hash(i, 45) < 0.3) col = -1;
            float sa = (float) (a * (0.25 + 0.55 * hash(i, 46)));
            band(b, f, c, B, ang, ang + span, rr, rr + wdt, col, sa, col, 0f, 1f);
        }
        for (int i = 0; i < 30; i++) {
            double ang = 2 * Math.PI * hash(i, 30) + t * (0.03 + 0.03 * hash(i, 31));
            double span = 0.15 + 0.35 * hash(i, 32);
            double rr = R * (1.04 + 0.3 * hash(i, 33));
            band(b, f, c, B, ang, ang + span, rr, rr + R * 0.03, -1, (float) (a * 0.9), -1, 0f, 1f);
        }
        GojoFx.end(b);
    }

    /** Red glow and rays behind JJC's shrine, seen from the camera. */
    static void shrineGlow(GojoFx.Frame f, Dom d, double t, float pt) {
        // Fades in over t = 8..18 with ink() and dims to 30 percent as gray rises.
        double a = smooth((t - 8) / 10.0) * ink(d, t) * (1 - 0.7 * gray(d, t));
        if (a <= 0) return;
        // The glow sits 6 blocks beyond the anchor's interpolated position at 60 percent of its
        // height, along the horizontal line from the camera, so the shrine stands in front of it.
        Vec3 p = d.anchor.m_20318_(pt).m_82520_(0, d.anchor.m_20206_() * 0.6, 0);
        Vec3 away = p.m_82546_(f.cam());
        away = new Vec3(away.f_82479_, 0, away.f_82481_).m_82541_();
        Vec3 c = p.m_82549_(away.m_82490_(6));
        Vec3 n = f.cam().m_82546_(c).m_82541_();
        Vec3[] B = GojoFx.basis(n);
        begin(true);
        additive();
        BufferBuilder b = GojoFx.begin();
        // Two camera-facing discs pulsing by 6 percent, plus 28 rays 18 to 44 blocks long.
        double pulse = 1 + 0.06 * Math.sin(t * 0.35);
        disc(b, f, c, n, 26 * pulse, -56304, (float) (0.8 * a), -10878972, 0f, 48);
        disc(b, f, c, n, 9 * pulse, -19846, (float) (0.45 * a), -50664, 0f, 40);
        for (int i = 0; i < 28; i++) {
            double an = 2 * Math.PI * hash(i, 60) + t * 0.004 * (hash(i, 61) - 0.5);
            double len = 18 + 26 * hash(i, 62);
            double w = 0.5 + 1.4 * hash(i, 63);
            Vec3 dir = B[0].m_82490_(Math.cos(an)).m_82549_(B[1].m_82490_(Math.sin(an)));
            Vec3 side = B[0].m_82490_(-Math.sin(an)).m_82549_(B[1].m_82490_(Math.cos(an)));
            float ra = (float) (a * (0.12 + 0.25 * hash(i, 64)) * (0.7 + 0.3 * Math.sin(t * 0.2 + i)));
            GojoFx.tri(b, f, c.m_82549_(side.m_82490_(w)), -38342, ra, c.m_82549_(dir.m_82490_(len)), -56304, 0f,
                c.m_82546_(side.m_82490_(w)), -38342, ra);
        }
        GojoFx.end(b);
        finish();
    }

    static void whiteSphere(GojoFx.Frame f, double a, double dist) {
        // A whiteout shell in color -1 at the given distance.
        sphere(f, dist, -1, (float) a);
    }

    /**
     * A camera-centered shell from the coarse mesh; zero or negative alpha draws nothing.
     */
    static void sphere(GojoFx.Frame f, double dist, int col, float a) {
        if (a <= 0) return;
        BufferBuilder b = GojoFx.begin();
        for (int[] tr : GojoFx.COARSE.t()) {
            for (int idx : tr) {
                GojoFx.v(b, f, at(f, GojoFx.COARSE.v().get(idx), dist), col, a);
            }
        }
        GojoFx.end(b);
    }

    /**
     * Entity type paths a Sukuna domain may anchor to.
     */
    static final Set<String> SUKUNA_ANCHOR = Set.of(
        "entity_malevolent_shrine", "entity_malevolent_shrine_2", "malevolent_shrine");

    /**
     * Water chain and its side target, built on first use in water() and rebuilt on resize.
     */
    static PostChain waterChain;
    static TextureTarget waterDepth;

    /** Nearest JJC domain entity of the matching kind near the domain center. */
    static Entity jjcAnchor(Minecraft mc, Dom d) {
        // Search radius is r + 12, compared by squared distance; returns null when nothing
        // matches.
        Set<String> ids = d.kind == GOJO ? GOJO_ANCHOR : SUKUNA_ANCHOR;
        Entity best = null;
        double bd = (d.r + 12) * (d.r + 12);
        for (Entity e : mc.f_91073_.m_104735_()) {
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
            if (id == null || !ids.contains(id.m_135815_())) continue;
            double q = e.m_20182_().m_82557_(d.c);
            if (q < bd) {
                bd = q;
                best = e;
            }
        }
        return best;
    }

    /**
     * Spawns Sukuna effects each tick. Inside a barrierless domain it tints the screen edge early
     * on; from t = 12 a live domain spawns ash once gray passes 0.3, the slash storm when
     * barrierless, or crescents around entities plus cut bundles when closed.
     */
    static void sukunaTick(Dom d, Vec3 cam) {
        int t = ticks - d.open;
        boolean near = within(d, cam, 30);
        boolean in = within(d, cam, 0);
        double g = gray(d, t);
        // The edge tint needs the camera inside a live barrierless domain from t = 6, and stops
        // once gray reaches 0.5.
        if (near && d.live() && d.barrierless && t >= 6 && in && g < 0.5) {
            FugaFx.ScreenFx.vignette(0x3A0005, 0.55f);
        }
        if (d.live() && t >= 12) {
            // A camera kept by the viewer latch but outside the radius takes heights from a point
            // 1.6 below itself; otherwise heights come from the center.
            Vec3 cc = in && cam.m_82554_(d.c) >= d.r
                ? cam.m_82520_(0, -1.6, 0) : d.c;
            Vec3 base = in ? cam : d.c;
            double vr = Math.min(d.r, in ? 26 : 40);
            Vector3f lv = Minecraft.m_91087_().f_91063_.m_109153_().m_253058_();
            Vec3 look = new Vec3(lv.x(), lv.y(), lv.z());
            // A closed domain starts spawning only once the red phase begins at t = 36.
            if (t < RED && !d.barrierless) return;
            if (g > 0.3) {
                // Gray phase: falling ash instead of cuts.
                for (int i = 0; i < 14; i++) {
                    Vec3 p = cam.m_82520_((RND.nextDouble() - 0.5) * 40, 6 + RND.nextDouble() * 10,
                        (RND.nextDouble() - 0.5) * 40);
                    int col = (new int[]{-16448251, -723724, -8750470})[RND.nextInt(3)];
                    SHARDS.add(new Shard(p, new Vec3(RND.nextGaussian() * 0.05, -0.25 - RND.nextDouble() * 0.2,
                        RND.nextGaussian() * 0.05), ticks, 0.2 + RND.nextDouble() * 0.5, RND.nextInt(), col, 30));
                }
                return;
            }
            if (d.barrierless) {
                openStorm(d, t, cam, look, cc);
                return;
            }
            cleaveV2(d, cam);
            // The cut bundles below are spawned every second tick.
            if (ticks % 2 != 0) return;
            Camera camObj = Minecraft.m_91087_().f_91063_.m_109153_();
            Vector3f lu = camObj.m_252775_(), ll = camObj.m_253028_();
            Vec3 right = new Vec3(-lu.x(), -lu.y(), -lu.z());
            Vec3 up = new Vec3(ll.x(), ll.y(), ll.z());
            // The bundle center is within ±70° of the view, 6 to 20 blocks away, and up to 5
            // blocks above the height base.
            double yaw = Math.toRadians((RND.nextDouble() - 0.5) * 140);
            double dist = 6 + RND.nextDouble() * 14;
            Vec3 fwd = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
            Vec3 side = fwd.m_82537_(new Vec3(0, 1, 0)).m_82541_();
            Vec3 p = cam.m_82549_(fwd.m_82490_(Math.cos(yaw) * dist))
                .m_82549_(side.m_82490_(Math.sin(yaw) * dist));
            p = new Vec3(p.f_82479_, cc.f_82480_ + RND.nextDouble() * 5, p.f_82481_);
            // Cuts are tilted 25° ± 10° from the camera's right toward its up, with perp across
            // them facing the camera.
            double th = Math.toRadians(25 + (RND.nextDouble() - 0.5) * 20);
            Vec3 dir = right.m_82490_(Math.cos(th)).m_82549_(up.m_82490_(Math.sin(th)))
                .m_82541_();
            Vec3 perp = dir.m_82537_(cam.m_82546_(p)).m_82541_();
            // A set of short parallel cuts around one point.
            int n = 6 + RND.nextInt(9);
            // Each bundle holds 6 to 14 cuts that live 2 or 3 ticks, 2.5 to 7 blocks long, spread
            // 6 blocks across and 4 along.
            int life = 2 + RND.nextInt(2);
            for (int i = 0; i < n; i++) {
                double tw = Math.toRadians((RND.nextDouble() - 0.5) * 20);
                Vec3 di = dir.m_82490_(Math.cos(tw)).m_82549_(perp.m_82490_(Math.sin(tw)))
                    .m_82541_();
                Vec3 q = p.m_82549_(perp.m_82490_((RND.nextDouble() - 0.5) * 6))
                    .m_82549_(di.m_82490_((RND.nextDouble() - 0.5) * 4));
                double len = 2.5 + RND.nextDouble() * 4.5;
                CUTS.add(new Cut(q.m_82546_(di.m_82490_(len / 2)), q.m_82549_(di.m_82490_(len / 2)),
                    ticks, life, 0.6 + RND.nextDouble() * 0.7, false, RND.nextInt()));
            }
            return;
        }
    }

    /** One tick of the barrierless shrine's slash storm. */
    static void openStorm(Dom d, int t, Vec3 cam, Vec3 look, Vec3 cc) {
        Minecraft mc = Minecraft.m_91087_();
        // Orange and dark dust rises around the camera from the first tick.
        if (t >= 0) {
            for (int k = 0; k < 3; k++) {
                mc.f_91073_.m_7106_(new DustParticleOptions(new Vector3f(0.97f, 0.54f, 0.15f), 0.8f),
                    cam.f_82479_ + RND.nextGaussian() * 10, cam.f_82480_ - 1 + RND.nextDouble() * 6,
                    cam.f_82481_ + RND.nextGaussian() * 10, 0, 0.06, 0);
            }
            for (int k = 0; k < 2; k++) {
                mc.f_91073_.m_7106_(new DustParticleOptions(new Vector3f(0.03f, 0.01f, 0.01f), 1.4f),
                    cam.f_82479_ + RND.nextGaussian() * 12, cam.f_82480_ + RND.nextDouble() * 8,
                    cam.f_82481_ + RND.nextGaussian() * 12, RND.nextGaussian() * 0.02, 0.01, RND.nextGaussian() * 0.02);
            }
        }
        // Blades and strokes begin at t = 10.
        if (t < 10) return;
        Vec3 fwd = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
        Vec3 side = fwd.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        Camera camObj = mc.f_91063_.m_109153_();
        Vector3f lu = camObj.m_252775_(), ll = camObj.m_253028_();
        Vec3 right = new Vec3(-lu.x(), -lu.y(), -lu.z()), up = new Vec3(ll.x(), ll.y(), ll.z());
        // Blades originate 2 blocks above a live anchor, or above the domain center without one.
        Vec3 origin = (d.anchor != null && !d.anchor.m_213877_() ? d.anchor.m_20182_() : d.c).m_82520_(0, 2, 0);
        double dome = Math.min(d.r, 110);
        double shrineH = d.anchor != null
            ? Math.min(14f, Math.max(4f, d.anchor.m_20206_())) : 8;
        // No new blades while more than 350 exist; otherwise 9 to 14 per tick.
        int nBlades = BLADES.size() > 350 ? 0 : 9 + RND.nextInt(6);
        for (int i = 0; i < nBlades; i++) {
            double cls = RND.nextDouble();
            // Radius classes: 45 percent are 2.5–5.5, 35 percent 6–12, 20 percent 13–27.
            double R = cls < 0.45 ? 2.5 + RND.nextDouble() * 3
                : cls < 0.8 ? 6 + RND.nextDouble() * 6 : 13 + RND.nextDouble() * 14;
            // Some blades sweep flat around the shrine's height.
            boolean band = RND.nextDouble() < 0.40;
            double yawOut = RND.nextDouble() * Math.PI * 2;
            double pitch = band ? Math.toRadians((RND.nextDouble() - 0.5) * 10)
                : Math.toRadians(-10 + RND.nextDouble() * 70);
            // T is the arc's u axis and P its v axis; a band roll near π/2 turns P nearly
            // horizontal, so band blades sweep flat.
            Vec3 T = new Vec3(Math.cos(yawOut) * Math.cos(pitch), Math.sin(pitch),
                Math.sin(yawOut) * Math.cos(pitch));
            Vec3 side0 = T.m_82537_(new Vec3(0, 1, 0)).m_82541_();
            Vec3 up0 = side0.m_82537_(T).m_82541_();
            double roll = band ? Math.PI / 2 + (RND.nextDouble() - 0.5) * 0.5
                : RND.nextDouble() * Math.PI;
            Vec3 P = up0.m_82490_(Math.cos(roll)).m_82549_(side0.m_82490_(Math.sin(roll)));
            // Blades live 5 to 12 ticks.
            int life = 5 + RND.nextInt(9);
            double yawAt = RND.nextDouble() * Math.PI * 2;
            // Half of the starts are spread evenly through the upper half of a ball of radius dome
            // (asin of a uniform value for elevation, cube root for radius); the rest lie on a
            // ring 6 to 40 blocks around the camera.
            double pitchAt = Math.asin(RND.nextDouble());
            Vec3 start = RND.nextDouble() < 0.5
                ? origin.m_82549_(new Vec3(Math.cos(yawAt) * Math.cos(pitchAt), Math.sin(pitchAt),
                Math.sin(yawAt) * Math.cos(pitchAt)).m_82490_(dome * Math.cbrt(RND.nextDouble())))
                : cam.m_82520_(Math.cos(yawAt) * (6 + RND.nextDouble() * 34), 0,
                Math.sin(yawAt) * (6 + RND.nextDouble() * 34));
            // Starts below the origin are lifted to a random height up to 24 above it.
            if (start.f_82480_ < origin.f_82480_) {
                start = new Vec3(start.f_82479_, origin.f_82480_ + RND.nextDouble() * 24, start.f_82481_);
            }
            // Band blades are placed within the shrine's height, clamped to 4–14 or 8 without an
            // anchor; others sit at least half their radius above the origin.
            if (band) start = new Vec3(start.f_82479_, origin.f_82480_ + RND.nextDouble() * shrineH, start.f_82481_);
            else if (start.f_82480_ < origin.f_82480_ + R * 0.5) {
                start = new Vec3(start.f_82479_, origin.f_82480_ + R * 0.5, start.f_82481_);
            }
            double span = 0.7 + RND.nextDouble() * 0.7;
            double style = RND.nextDouble();
            // The center is set back by R along T, so the arc point at angle 0, the middle of
            // −span/2..span/2, lands on the start; thickness is R × 0.012–0.022 clamped to
            // 0.07–0.3, e.g. R = 10 and 0.015 give 0.15.
            BLADES.add(new Blade(start.m_82546_(T.m_82490_(R)), T, P, R, -span / 2, span,
                Math.min(0.3, Math.max(0.07, R * (0.012 + RND.nextDouble() * 0.010))),
                Vec3.f_82478_, ticks, life, style < 0.6 ? 0 : style < 0.85 ? 1 : 2));
            // Some blades leave a lingering dark cut mark.
            if (RND.nextDouble() < 0.25) {
                // The mark crosses the arc along P at its chord midpoint, the start moved back by
                // the sagitta R(1 − cos(span/2)), with a half-length of 1.3 R sin(span/2); it
                // lasts 40 to 69 ticks.
                double h = R * Math.sin(span / 2) * 1.3;
                Vec3 mid = start.m_82546_(T.m_82490_(R * (1 - Math.cos(span / 2))));
                STROKES.add(new Stroke(mid.m_82546_(P.m_82490_(h)), mid.m_82549_(P.m_82490_(h)),
                    ticks, 40 + RND.nextInt(30), 3));
            }
        }
        // Short strokes around the camera, each ending in a small cross and blood.
        for (int i = 0; i < 26; i++) {
            // Stroke centers spread ±120° around the view and 4 to 50 blocks out, biased near, at
            // 1 to 25 blocks above the origin.
            double yaw = Math.toRadians((RND.nextDouble() - 0.5) * 240);
            double dist = 4 + Math.pow(RND.nextDouble(), 0.8) * 46;
            Vec3 q = cam.m_82549_(fwd.m_82490_(Math.cos(yaw) * dist)).m_82549_(side.m_82490_(Math.sin(yaw) * dist));
            q = new Vec3(q.f_82479_, origin.f_82480_ + 1 + RND.nextDouble() * 24, q.f_82481_);
            Vec3 di = new Vec3(RND.nextGaussian(), RND.nextGaussian() * 0.8, RND.nextGaussian()).m_82541_();
            double len = 2 + RND.nextDouble() * 4;
            Vec3 a = q.m_82546_(di.m_82490_(len / 2)), b = q.m_82549_(di.m_82490_(len / 2));
            STROKES.add(new Stroke(a, b, ticks, 1 + RND.nextInt(2),
                RND.nextDouble() < 0.5 ? 0 : 1));
            // A third of strokes get a second stroke crossing them, living one tick.
            if (RND.nextDouble() < 0.35) {
                Vec3 stepDir = di.m_82537_(up).m_82541_().m_82549_(di.m_82490_(0.3)).m_82541_();
                STROKES.add(new Stroke(q.m_82546_(stepDir.m_82490_(len * 0.4)), q.m_82549_(stepDir.m_82490_(len * 0.4)),
                    ticks, 1, RND.nextDouble() < 0.5 ? 0 : 1));
            }
            // Two kind-2 strokes form the small cross at the stroke's end point b.
            Vec3 slide = di.m_82537_(up).m_82541_().m_82490_(0.25);
            STROKES.add(new Stroke(b.m_82546_(slide), b.m_82549_(slide), ticks, 1, 2));
            STROKES.add(new Stroke(b.m_82546_(up.m_82490_(0.25)), b.m_82549_(up.m_82490_(0.25)), ticks, 1, 2));
            // Seventy percent of strokes spray three blood dust particles along their direction
            // from b.
            if (RND.nextDouble() < 0.7) {
                for (int k = 0; k < 3; k++) {
                    mc.f_91073_.m_7106_(new DustParticleOptions(new Vector3f(0.63f, 0.09f, 0.09f), 1.2f),
                        b.f_82479_, b.f_82480_, b.f_82481_, di.f_82479_ * 0.25 + RND.nextGaussian() * 0.05,
                        di.f_82480_ * 0.25 + 0.05, di.f_82481_ * 0.25 + RND.nextGaussian() * 0.05);
                }
            }
        }
        // Every 12 ticks, while fewer than 6 swarms exist, a ray within ±60° of the view and 18
        // blocks long may place one; hits more than 2 blocks below the origin are ignored. The
        // normal comes from the face that was hit.
        if (ticks % 12 == 0 && SWARMS.size() < 6) {
            BlockHitResult hit = blockHitResult(mc, cam, fwd, side, 120, 18);
            if (hit != null && hit.m_82450_().f_82480_ >= origin.f_82480_ - 2) {
                SWARMS.add(new Swarm(hit.m_82450_(), Vec3.m_82528_(hit.m_82434_().m_122436_()),
                    ticks, mc.f_91073_.m_8055_(hit.m_82425_())));
            }
        }
    }

    /** Chips blocks along an arc segment: block particles, shards and occasional seams. */
    static void cutAlong(Minecraft mc, Vec3 cam, Vec3 c, Vec3[] B, double R, double a0, double span) {
        // Nine samples along the arc; positions within 5 blocks of the camera or where m_60795_
        // holds are skipped.
        for (int k = 0; k <= 8; k++) {
            double an = a0 + span * k / 8;
            Vec3 q = c.m_82549_(B[0].m_82490_(Math.cos(an) * R)).m_82549_(B[1].m_82490_(Math.sin(an) * R));
            BlockPos bp = BlockPos.m_274446_(q);
            BlockState st = mc.f_91073_.m_8055_(bp);
            if (st.m_60795_() || q.m_82554_(cam) < 5) continue;
            for (int j = 0; j < 4; j++) {
                mc.f_91073_.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, st),
                    q.f_82479_, q.f_82480_ + 0.6, q.f_82481_, RND.nextGaussian() * 0.2, 0.2 + RND.nextDouble() * 0.3,
                    RND.nextGaussian() * 0.2);
            }
            for (int j = 0; j < 2; j++) {
                SHARDS.add(new Shard(q.m_82520_(0, 0.6, 0), new Vec3(RND.nextGaussian() * 0.1,
                    0.08 + RND.nextDouble() * 0.12, RND.nextGaussian() * 0.1),
                    ticks, 0.15 + RND.nextDouble() * 0.3, RND.nextInt(), -16121341, 30));
            }
            // Seams are capped at 24; each crosses the block top perpendicular to the arc angle,
            // and is dated back so it ripens 10 ticks after creation.
            if (RND.nextDouble() < 0.4 && SEAMS.size() < 24) {
                Vec3 di = new Vec3(-Math.sin(an), 0, Math.cos(an));
                Vec3 top = Vec3.m_82512_(bp).m_82520_(0, 0.52, 0);
                SEAMS.add(new Seam(top.m_82546_(di.m_82490_(1.2)), top.m_82549_(di.m_82490_(1.2)),
                    new Vec3(0, 1, 0), ticks - SEAM_LIFE + 10, RND.nextInt(), st));
            }
        }
    }

    /** A large swing arc near the camera that chips the blocks it crosses. */
    static void sweep(Minecraft mc, Vec3 cam, Vec3 fwd, Vec3 side, Vec3 cc) {
        for (int i = 0; i < 1; i++) {
            // Places one swing 10 to 60 blocks out within ±100° of the view, 2 to 16 blocks above
            // the height base, with radius 9 to 35 and a random plane.
            double yaw = Math.toRadians((RND.nextDouble() - 0.5) * 200);
            double dist = 10 + Math.pow(RND.nextDouble(), 0.7) * 50;
            Vec3 c = cam.m_82549_(fwd.m_82490_(Math.cos(yaw) * dist)).m_82549_(side.m_82490_(Math.sin(yaw) * dist));
            c = new Vec3(c.f_82479_, cc.f_82480_ + 2 + RND.nextDouble() * 14, c.f_82481_);
            Vec3 nrm = new Vec3(RND.nextGaussian(), RND.nextGaussian() * 0.7, RND.nextGaussian()).m_82541_();
            Vec3[] B = GojoFx.basis(nrm);
            double R = 9 + RND.nextDouble() * 26;
            double span = 1.4 + RND.nextDouble() * 1.4;
            // Thickness is 1.5 percent of the radius, at most 0.5.
            double thick = Math.min(0.5, R * 0.015);
            double a0 = RND.nextDouble() * Math.PI * 2;
            SWINGS.add(new Swing(c, B[0], B[1], R, a0, span, thick, ticks));
            for (int k = 0; k <= 10; k++) {
                double an = a0 + span * k / 10;
                Vec3 q = c.m_82549_(B[0].m_82490_(Math.cos(an) * R)).m_82549_(B[1].m_82490_(Math.sin(an) * R));
                BlockPos bp = BlockPos.m_274446_(q);
                BlockState st = mc.f_91073_.m_8055_(bp);
                if (st.m_60795_() || q.m_82554_(cam) < 5) continue;
                for (int j = 0; j < 4; j++) {
                    mc.f_91073_.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, st),
                        q.f_82479_, q.f_82480_ + 0.6, q.f_82481_, RND.nextGaussian() * 0.2,
                        0.2 + RND.nextDouble() * 0.3, RND.nextGaussian() * 0.2);
                }
                for (int j = 0; j < 3; j++) {
                    SHARDS.add(new Shard(q.m_82520_(0, 0.6, 0), new Vec3(RND.nextGaussian() * 0.12,
                        0.08 + RND.nextDouble() * 0.15, RND.nextGaussian() * 0.12),
                        ticks, 0.15 + RND.nextDouble() * 0.35, RND.nextInt(), -16121341, 30));
                }
                // Seams here are dated back so they ripen 6 ticks after creation.
                if (RND.nextDouble() < 0.35 && SEAMS.size() < 24) {
                    Vec3 di = new Vec3(-Math.sin(an), 0, Math.cos(an));
                    Vec3 top = Vec3.m_82512_(bp).m_82520_(0, 0.52, 0);
                    SEAMS.add(new Seam(top.m_82546_(di.m_82490_(1.2)), top.m_82549_(di.m_82490_(1.2)),
                        new Vec3(0, 1, 0), ticks - SEAM_LIFE + 6, RND.nextInt(), st));
                }
            }
        }
    }

    /** Crescents, slices, sparks and blood on living entities inside the domain. */
    static void cleaveV2(Dom d, Vec3 cam) {
        Minecraft mc = Minecraft.m_91087_();
        for (Entity e : mc.f_91073_.m_104735_()) {
            // Skips the caster, non-living entities, entities failing m_6084_, and those outside
            // the radius unless the latched viewer has them within 40 blocks. Each remaining
            // entity fires when (ticks + 7 id) mod (2 + id mod 3) is 0, i.e. every 2, 3 or 4 ticks
            // by id; e.g. id 5 fires every 4 ticks.
            if (!(e instanceof LivingEntity) || e.m_19879_() == d.caster || !e.m_6084_()
                || e.m_20182_().m_82554_(d.c) > d.r
                && !(d.viewer && e.m_20182_().m_82554_(cam) < 40)
                || Math.floorMod(ticks + e.m_19879_() * 7, 2 + Math.floorMod(e.m_19879_(), 3)) != 0) continue;
            double h = e.m_20206_();
            // The crescent radius is 0.7 of the larger of width and height, centered at 55 percent
            // of the height.
            double R = Math.max(e.m_20205_(), h) * 0.7;
            Vec3 c = e.m_20182_().m_82520_(0, h * 0.55, 0);
            Vec3 toCam = cam.m_82546_(c).m_82541_();
            // The crescent faces the camera with random jitter, so each one shows at a different
            // slant.
            Vec3 nrm = toCam.m_82520_(RND.nextGaussian() * 0.5, RND.nextGaussian() * 0.5, RND.nextGaussian() * 0.5)
                .m_82541_();
            Vec3[] B = GojoFx.basis(nrm);
            CRESCENTS.add(new Crescent(c, B[0], B[1], R, RND.nextDouble() * Math.PI * 2, 1.7 + RND.nextDouble() * 0.8,
                ticks, 3));
            // Two slices through the center, each 1.6 to 2.6 times the entity's height and living
            // 2 ticks.
            for (int i = 0; i < 2; i++) {
                Vec3 di = new Vec3(RND.nextGaussian(), RND.nextGaussian() * 0.6, RND.nextGaussian())
                    .m_82541_();
                double len = h * (1.6 + RND.nextDouble());
                SLICES.add(new Slice(c.m_82546_(di.m_82490_(len / 2)), c.m_82549_(di.m_82490_(len / 2)),
                    ticks, 2, 0, RND.nextInt()));
            }
            // Six sparks fly out to one side at 0.35 to 0.65 per tick and last 8 ticks, followed
            // by three blood dust particles.
            Vec3 sideDir = B[0].m_82490_(RND.nextBoolean() ? 1 : -1);
            for (int j = 0; j < 6; j++) {
                SHARDS.add(new Shard(c.m_82549_(sideDir.m_82490_(R * 0.5)),
                    sideDir.m_82490_(0.35 + RND.nextDouble() * 0.3)
                        .m_82520_(RND.nextGaussian() * 0.08, 0.05 + RND.nextDouble() * 0.15, RND.nextGaussian() * 0.08),
                    ticks, 0.04 + RND.nextDouble() * 0.06, RND.nextInt(), -1, 8));
            }
            for (int j = 0; j < 3; j++) {
                mc.f_91073_.m_7106_(new DustParticleOptions(new Vector3f(0.72f, 0.02f, 0.1f), 1.6f),
                    c.f_82479_ + RND.nextGaussian() * 0.3, c.f_82480_ + RND.nextGaussian() * 0.4,
                    c.f_82481_ + RND.nextGaussian() * 0.3, 0, 0.02, 0);
            }
        }
    }

    /** Random ray in front of the camera; returns a block hit farther than four blocks, or null. */
    static BlockHitResult blockHitResult(Minecraft mc, Vec3 cam, Vec3 fwd, Vec3 side,
                                         double spreadDeg, double range) {
        double yaw = Math.toRadians((RND.nextDouble() - 0.5) * spreadDeg);
        // Pitch runs from −24° to +16°, biased downward; the clip uses collider shapes, ignores
        // fluids and passes the player entity.
        double pit = Math.toRadians((RND.nextDouble() - 0.6) * 40);
        Vec3 ray = fwd.m_82490_(Math.cos(yaw)).m_82549_(side.m_82490_(Math.sin(yaw)))
            .m_82490_(Math.cos(pit)).m_82520_(0, Math.sin(pit), 0).m_82541_();
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(
            cam, cam.m_82549_(ray.m_82490_(range)), ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, mc.f_91074_));
        return hit.m_6662_() == HitResult.Type.BLOCK
            && hit.m_82450_().m_82554_(cam) > 4 ? hit : null;
    }

    static Vec3 blockHit(Minecraft mc, Vec3 cam, Vec3 fwd, Vec3 side,
                         double spreadDeg, double range) {
        // Returns only the hit position of blockHitResult(), or null when it finds nothing.
        BlockHitResult h = blockHitResult(mc, cam, fwd, side, spreadDeg, range);
        return h == null ? null : h.m_82450_();
    }

    /** Rising light pillars around the domain center during the first sixteen ticks. */
    static void pillars(GojoFx.Frame f, Dom d, double t) {
        // Eighteen pillars on a ring 4 to 4 + min(r, 30) blocks out; they rise within 4 ticks,
        // widen eightfold over t = 4..11 and fade over 12..16.
        if (t < 0 || t > 16) return;
        double rise = smooth(t / 4.0);
        double fade = 1 - smooth((t - 12) / 4.0);
        double wide = 1 + 7 * smooth((t - 4) / 7.0);
        begin(true);
        BufferBuilder b = GojoFx.begin();
        for (int i = 0; i < 18; i++) {
            double ang = 2 * Math.PI * (i + hash(i, 50) * 0.6) / 18;
            double rr = 4 + hash(i, 51) * Math.min(d.r, 30);
            Vec3 foot = d.c.m_82520_(Math.cos(ang) * rr, -1, Math.sin(ang) * rr);
            double h = (35 + 30 * hash(i, 52)) * rise;
            double w = (0.5 + 1.1 * hash(i, 53)) * wide;
            // Each pillar is a camera-facing quad pair, opaque along its axis and clear at its
            // sides.
            Vec3 side = f.cam().m_82546_(foot).m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(w);
            Vec3 top = foot.m_82520_(0, h, 0);
            float a = (float) fade;
            for (int s = -1; s <= 1; s += 2) {
                Vec3 fo = foot.m_82549_(side.m_82490_(s)), to = top.m_82549_(side.m_82490_(s));
                GojoFx.tri(b, f, foot, -1, a, top, -1, a, to, -1512193, 0f);
                GojoFx.tri(b, f, foot, -1, a, to, -1512193, 0f, fo, -1512193, 0f);
            }
        }
        GojoFx.end(b);
        finish();
    }

    /**
     * Draws every effect record: puffs and shards in one buffer, then the textured plates, then
     * two passes over slashes, slices, blades, beads, strokes, wounds, swings, crescents, seams
     * and cuts.
     */
    static void slashes(GojoFx.Frame f, float pt) {
        begin(true);
        BufferBuilder b = GojoFx.begin();
        for (Puff s : PUFFS) {
            double age = ticks - s.born + pt;
            if (s.blood) {
                // Blood appears within 1.5 ticks and fades over ages 10..16, matching its removal
                // at 16.
                float a = (float) (smooth(age / 1.5) * (1 - smooth((age - 10) / 6.0)));
                disc(b, f, s.p, f.cam().m_82546_(s.p).m_82541_(),
                    s.s, -3665894, a, -3665894, a, 20);
                continue;
            }
            // Dust puffs grow and drift upward.
            double sz = s.s * (1 + 1.6 * (1 - Math.pow(1 - clamp(age / 40.0), 2)));
            Vec3 p = s.p.m_82520_(0, 0.06 * age, 0);
            Vec3 n = f.cam().m_82546_(p).m_82541_();
            float a = (float) (0.85 * smooth(age / 4.0) * (1 - smooth((age - 25) / 15.0)));
            lobed(b, f, p.m_82520_(0, -sz * 0.18, 0), n, sz, s.seed, -4705238, a);
            lobed(b, f, p.m_82520_(0, sz * 0.12, 0).m_82549_(n.m_82490_(0.05)), n, sz * 0.78, s.seed + 3, -25474, a);
        }
        // Shards fly ballistically.
        for (Shard s : SHARDS) {
            double age = ticks - s.born + pt;
            Vec3 p = s.p.m_82549_(s.vel.m_82490_(age)).m_82520_(0, -0.025 * age * age, 0);
            // Shards fade over the last 8 ticks of their life.
            float a = (float) (1 - smooth((age - s.life + 8) / 8.0));
            // The low 10 bits of the seed pick a fixed orientation, so a shard does not spin from
            // frame to frame.
            Vec3[] B = GojoFx.basis(hashDir(s.seed & 0x3FF, 60));
            double sz = s.s;
            GojoFx.tri(b, f, p.m_82549_(B[0].m_82490_(sz)), s.col, a, p.m_82549_(B[1].m_82490_(sz * 0.6)), s.col, a,
                p.m_82546_(B[0].m_82490_(sz * 0.8)), s.col, a);
        }
        GojoFx.end(b);
        if (!PLATES.isEmpty()) platesTextured(f, pt);
        // Pass 0 adds the glow additively, pass 1 draws the cores with normal blending.
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 0) additive();
            else RenderSystem.defaultBlendFunc();
            b = GojoFx.begin();
            for (Slash s : SLASHES) {
                double age = ticks - s.born + pt;
                // Slashes draw out within 1.2 ticks; arcs start fading at age 3 over 6 ticks,
                // straight ones at 1.5 over 5.
                double grow = clamp(age / 1.2);
                double fade = 1 - smooth((age - (s.arc ? 3 : 1.5)) / (s.arc ? 6 : 5));
                if (fade <= 0) continue;
                double w = s.arc ? (pass == 0 ? 1.1 : 0.38) * s.w * (pass == 1 ? 0.5 + 0.5 * fade : 1)
                    : (pass == 0 ? 0.5 : 0.07) * s.w * (pass == 1 ? 0.4 + 0.6 * fade : 1);
                int col = s.arc ? (pass == 0 ? -38360 : -3886)
                    : (pass == 0 ? -57766 : -5904);
                float a = (float) (pass == 0 ? 0.8 * fade : fade);
                int n = s.arc ? 32 : 14;
                Vec3[] pts = new Vec3[n + 1];
                for (int k = 0; k <= n; k++) {
                    double u = grow * k / n;
                    if (!s.arc) pts[k] = s.a.m_165921_(s.b, u);
                    else {
                        double ang = s.a0 + s.span * u;
                        pts[k] = s.c.m_82549_(s.u.m_82490_(Math.cos(ang) * s.R))
                            .m_82549_(s.v.m_82490_(Math.sin(ang) * s.R));
                    }
                }
                ribbon(b, f, pts, w, col, a, pass == 0 ? 0f : a);
            }
            // Slices shrink toward their middle.
            for (Slice c : SLICES) {
                // A slice's half-length scales by 1 − u², so it shrinks slowly at first and fast
                // at the end.
                double u = clamp((ticks - c.born + pt) / c.life);
                double k = 1 - u * u;
                Vec3 mid = c.a.m_165921_(c.b, 0.5);
                Vec3 half = c.b.m_82546_(mid).m_82490_(k);
                Vec3[] pts = new Vec3[9];
                for (int m = 0; m <= 8; m++) pts[m] = mid.m_82546_(half).m_165921_(mid.m_82549_(half), m / 8.0);
                if (c.size == 2) {
                    if (pass == 1) {
                        ribbon(b, f, pts, 0.22, -1, 1, 1);
                        ribbon(b, f, pts, 0.13, -16449278, 1, 1);
                    } else ribbon(b, f, pts, 0.7, -1, 0.5f, 0f);
                } else if (c.size == 1) {
                    if (pass == 0) ribbon(b, f, pts, 0.7 * k, -6137242, 0.8f, 0f);
                    else ribbon(b, f, pts, 0.2 * k, -2310, 1, 1);
                } else {
                    // Two thin parallel white lines over a soft band.
                    Vec3 off = mid.m_82546_(f.cam()).m_82537_(c.b.m_82546_(c.a)).m_82541_().m_82490_(0.09);
                    if (pass == 0) ribbon(b, f, pts, 0.38 * k, -8470, 0.55f, 0f);
                    else for (int sign = -1; sign <= 1; sign += 2) {
                        Vec3[] shifted = new Vec3[9];
                        for (int m = 0; m <= 8; m++) shifted[m] = pts[m].m_82549_(off.m_82490_(sign));
                        ribbon(b, f, shifted, 0.045 * k, -1, 1, 1);
                    }
                }
            }
            for (Blade bl : BLADES) {
                double age = ticks - bl.born + pt;
                // The first tick of a blade is drawn 1.4 times thicker.
                double flash = age < 1 ? 1.4 : 1;
                // The arc is revealed within about 2 ticks with a 0.3-tick head start; its width
                // follows sin^0.7 with a soft leading edge over the last sixth of what is shown.
                double lead = clamp((age + 0.3) / 2.0);
                // Pass 0 adds two fading afterimages behind the blade.
              for (int ghost = pass == 0 ? 2 : 0; ghost >= 0; ghost--) {
                // Each afterimage is drawn 0.8 ticks further back along the slide.
                Vec3 centre = bl.c.m_82549_(bl.slide.m_82490_(age - ghost * 0.8));
                Vec3[] ctr = new Vec3[25];
                double[] prof = new double[25];
                for (int m = 0; m <= 24; m++) {
                    double along = lead * m / 24.0;
                    double an = bl.a0 + bl.span * along;
                    ctr[m] = centre.m_82549_(bl.u.m_82490_(Math.cos(an) * bl.R))
                        .m_82549_(bl.v.m_82490_(Math.sin(an) * bl.R));
                    prof[m] = Math.pow(Math.sin(Math.PI * along), 0.7)
                        * (lead < 1 ? clamp((lead - along) * 6) : 1);
                }
                inkBlade(b, f, ctr, prof, bl.thick * flash, pass,
                    ghost == 0 ? 1f : ghost == 1 ? 0.45f : 0.2f);
              }
            }
            for (Bead bd : BEADS) {
                double age = ticks - bd.born + pt;
                // Beads shrink and fade linearly over BEAD_LIFE.
                double k = 1 - age / (double) BEAD_LIFE;
                if (k <= 0) continue;
                Vec3 q = bd.p.m_82549_(bd.vel.m_82490_(age));
                Vec3 n = f.cam().m_82546_(q).m_82541_();
                if (pass == 0) disc(b, f, q, n, 0.35 * k, -2828, (float) (0.5 * k), -2828, 0f, 16);
                else disc(b, f, q, n, 0.1 * k, -1, 1f, -1, (float) k, 16);
            }
            for (Stroke st : STROKES) {
                Vec3[] pts = new Vec3[7];
                // Strokes are sampled at seven points so ribbon() can taper them.
                for (int m = 0; m <= 6; m++) pts[m] = st.a.m_165921_(st.b, m / 6.0);
                if (st.kind == 0) {
                    if (pass == 0) {
                        ribbon(b, f, pts, 0.28, -21595, 0.7f, 0f);
                        Vec3[] tail = new Vec3[4];
                        for (int m = 0; m <= 3; m++) tail[m] = st.a.m_165921_(st.b, 0.5 * m / 3.0);
                        ribbon(b, f, tail, 0.20, -536183, 0.55f, 0f);
                    } else ribbon(b, f, pts, 0.05, -268310, 1, 1);
                } else if (st.kind == 3) {
                    // Lingering cut marks fade out over their last twelve ticks.
                    float fa = (float) (1 - smooth((ticks - st.born + pt - st.life + 12f) / 12f));
                    if (pass == 1 && fa > 0) ribbon(b, f, pts, 0.05, -16449278, fa, fa);
                } else if (pass == 1) {
                    ribbon(b, f, pts, st.kind == 1 ? 0.07 : 0.035, st.kind == 1 ? -15465980 : -1, 1, 1);
                }
            }
            // Wounds follow their entity; gone entities are skipped.
            if (pass == 1) for (Wound w : WOUNDS) {
                Entity e = Minecraft.m_91087_().f_91073_.m_6815_(w.entity);
                if (e == null) continue;
                Vec3 base = e.m_20318_(pt);
                Vec3[] pts = new Vec3[5];
                for (int m = 0; m <= 4; m++) pts[m] = base.m_82549_(w.a).m_165921_(base.m_82549_(w.b), m / 4.0);
                ribbon(b, f, pts, 0.045, -4717282, 1, 1);
            }
            // Swing arcs grow, hold, then retract from their tail.
            for (Swing w : SWINGS) {
                double age = ticks - w.born + pt;
                double lead = clamp(age / SWING_T);
                // E.g. age 8: lead is 1 and tail (8 − 6)/4 = 0.5, so only the second half of the
                // arc is drawn.
                double tail = clamp((age - SWING_T - SWING_HOLD) / SWING_OUT);
                if (lead <= tail) continue;
                Vec3[] ctr = new Vec3[29];
                double[] prof = new double[29];
                for (int m = 0; m <= 28; m++) {
                    double along = tail + (lead - tail) * m / 28.0;
                    double an = w.a0 + w.span * along;
                    ctr[m] = w.c.m_82549_(w.u.m_82490_(Math.cos(an) * w.R))
                        .m_82549_(w.v.m_82490_(Math.sin(an) * w.R));
                    prof[m] = Math.pow(Math.sin(Math.PI * along), 0.8);
                }
                inkBlade(b, f, ctr, prof, w.thick * 0.6, pass, 1);
            }
            // Crescents shrink toward their middle angle.
            for (Crescent cr : CRESCENTS) {
                double u = clamp((ticks - cr.born + pt) / cr.life);
                // Crescents shrink as 1 − u², keeping their middle angle fixed.
                double k = 1 - u * u;
                double span = cr.span * k;
                double mid = cr.a0 + cr.span / 2;
                Vec3[] pts = new Vec3[17];
                for (int m = 0; m <= 16; m++) {
                    double an = mid - span / 2 + span * m / 16;
                    pts[m] = cr.c.m_82549_(cr.u.m_82490_(Math.cos(an) * cr.R))
                        .m_82549_(cr.v.m_82490_(Math.sin(an) * cr.R));
                }
                if (pass == 0) ribbon(b, f, pts, cr.R * 0.32 * k, -32856, 0.75f, 0f);
                else ribbon(b, f, pts, cr.R * 0.09 * k, -1, 1, 1);
            }
            // Seams are drawn as four dashes.
            for (Seam sm : SEAMS) {
                double age = ticks - sm.born + pt;
                for (int piece = 0; piece < 4; piece++) {
                    double u0 = piece / 4.0;
                    double u1 = u0 + 0.18;
                    Vec3[] pts = new Vec3[5];
                    for (int m = 0; m <= 4; m++) pts[m] = sm.a.m_165921_(sm.b, u0 + (u1 - u0) * m / 4.0);
                    // During a seam's first tick its dashes are drawn wider.
                    if (pass == 0) ribbon(b, f, pts, age < 1 ? 0.7 : 0.4, -259012, 0.85f, 0f);
                    else ribbon(b, f, pts, age < 1 ? 0.14 : 0.08, -197404, 1, 1);
                }
            }
            // Cuts: one dash for cleaves, otherwise one to three dashes.
            for (Cut c : CUTS) {
                double age = ticks - c.born + pt;
                float a = c.cleave && age < 1 ? 1 : pass == 0 ? 0.85f : 1;
                int col = pass == 0 ? -6053214 : -197380;
                double w = c.cleave ? (pass == 0 ? 0.55 : 0.1) * (age < 1 ? 1.6 : 1)
                    : (pass == 0 ? 0.28 : 0.045) * c.w;
                // Non-cleave cuts draw 1 to 3 dashes by seed; with more than one, each covers 78
                // percent of its share, leaving gaps.
                int dashes = c.cleave ? 1 : 1 + Math.floorMod(c.seed, 3);
                for (int k = 0; k < dashes; k++) {
                    double u0 = (double) k / dashes, u1 = u0 + 1.0 / dashes * (dashes > 1 ? 0.78 : 1);
                    Vec3[] pts = new Vec3[9];
                    for (int m = 0; m <= 8; m++) pts[m] = c.a.m_165921_(c.b, u0 + (u1 - u0) * m / 8.0);
                    ribbon(b, f, pts, w, col, a, pass == 0 ? 0f : a);
                }
            }
            GojoFx.end(b);
        }
        finish();
    }

    /** Block-textured plates that tilt about their hinge and then fall. */
    static void platesTextured(GojoFx.Frame f, float pt) {
        Minecraft mc = Minecraft.m_91087_();
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, InventoryMenu.f_39692_);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        Matrix4f m = f.ps().m_85850_().m_252922_();
        for (Plate pl : PLATES) {
            double age = ticks - pl.born + pt;
            // Tilt eases to 0.45 radians over 18 ticks, then adds 0.25 per tick; the fall is
            // 0.1125 (age − 18)². E.g. age 22 gives tilt 1.45 and a fall of 1.8.
            double tilt = age < PLATE_TILT ? 0.45 * smooth(age / (double) PLATE_TILT)
                : 0.45 + (age - PLATE_TILT) * 0.25;
            double fall = age < PLATE_TILT ? 0 : 0.45 * Math.pow(age - PLATE_TILT, 2) * 0.25;
            // v is rotated toward the normal by the tilt, keeping its length.
            Vec3 vRot = pl.v.m_82490_(Math.cos(tilt)).m_82549_(pl.nrm.m_82490_(pl.v.m_82553_() * Math.sin(tilt)));
            // While falling the plate also drifts out along its normal by 15 percent of the fall.
            Vec3 o = pl.hinge.m_82520_(0, -fall, 0).m_82549_(pl.nrm.m_82490_(fall * 0.15));
            Vec3[] q = {o.m_82546_(pl.u), o.m_82549_(pl.u), o.m_82549_(pl.u).m_82549_(vRot),
                o.m_82546_(pl.u).m_82549_(vRot)};
            // The sprite comes from the block renderer's lookup for the plate's state, and its
            // corners map to the quad corners.
            TextureAtlasSprite sp = mc.m_91289_().m_110907_().m_110882_(pl.state);
            float[][] uv = {{sp.m_118409_(), sp.m_118411_()}, {sp.m_118410_(), sp.m_118411_()},
                            {sp.m_118410_(), sp.m_118412_()}, {sp.m_118409_(), sp.m_118412_()}};
            // Shade darkens from 0.9 to 0.55 and below as the plate tilts.
            int shade = (int) (255 * (0.55 + 0.35 * Math.cos(tilt)));
            for (int k = 0; k < 4; k++) {
                b.m_252986_(m, (float) (q[k].f_82479_ - f.cam().f_82479_), (float) (q[k].f_82480_ - f.cam().f_82480_),
                    (float) (q[k].f_82481_ - f.cam().f_82481_)).m_7421_(uv[k][0], uv[k][1])
                    .m_6122_(shade, shade, shade, 255).m_5752_();
            }
        }
        // The textured quads are uploaded at once and the position-color shader is set again for
        // the ribbons that follow.
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.setShader(GameRenderer::m_172811_);
    }

    /** Camera-facing band along the points, tapered at both ends. */
    static void ribbon(BufferBuilder b, GojoFx.Frame f, Vec3[] pts, double w, int col,
                       float a, float edge) {
        int n = pts.length - 1;
        Vec3 pl = null, pr = null, pc = null;
        for (int k = 0; k <= n; k++) {
            // The width follows sin(πk/n)^0.7, so both end points have zero width.
            Vec3 tan = pts[Math.min(n, k + 1)].m_82546_(pts[Math.max(0, k - 1)]);
            Vec3 side = tan.m_82537_(f.cam().m_82546_(pts[k])).m_82541_()
                .m_82490_(w * Math.pow(Math.sin(Math.PI * k / n), 0.7));
            Vec3 l = pts[k].m_82549_(side), r = pts[k].m_82546_(side);
            // Each segment is four triangles fanned from the previous center point: center
            // vertices get alpha a, side vertices edge.
            if (pc != null) {
                GojoFx.tri(b, f, pc, col, a, pl, col, edge, l, col, edge);
                GojoFx.tri(b, f, pc, col, a, l, col, edge, pts[k], col, a);
                GojoFx.tri(b, f, pc, col, a, pts[k], col, a, r, col, edge);
                GojoFx.tri(b, f, pc, col, a, r, col, edge, pr, col, edge);
            }
            pl = l;
            pr = r;
            pc = pts[k];
        }
    }

    /** Sukuna's sky: dark for the closed domain, a red gradient with streaks when barrierless. */
    static void sukunaSky(GojoFx.Frame f, Dom d, double t) {
        double g = gray(d, t);
        // A barrierless sky follows ink(); a closed one darkens over t = 9..12 with ink, or
        // follows red() if that is larger.
        double a = d.barrierless ? ink(d, t)
            : Math.max(smooth((t - 9) / 3.0) * ink(d, t), red(d, t));
        if (a <= 0) return;
        begin(false);
        BufferBuilder b = GojoFx.begin();
        for (int[] tr : GojoFx.FINE.t()) {
            for (int idx : tr) {
                Vec3 dir = GojoFx.FINE.v().get(idx);
                double up = Math.pow(Math.max(0, dir.f_82480_), 0.6);
                int col = !d.barrierless ? -16514044
                    : dir.f_82480_ < 0 ? -16121599
                    : GojoFx.ramp(up, -5237730, -10745070, -15072764, -16449536);
                // As gray rises each vertex blends toward a gray ramp by elevation.
                if (g > 0) col = GojoFx.lerpColor(col, GojoFx.ramp(up, -1776412, -5723992, -10855846), g);
                GojoFx.v(b, f, at(f, dir, 58), col, (float) a);
            }
        }
        GojoFx.end(b);
        // Streaks only for the barrierless sky, fading out with gray.
        a *= !d.barrierless ? 0 : 1 - g;
        additive();
        b = GojoFx.begin();
        // Sixty streaks at elevations 8° to 48°, rotating slowly with t, each a flat diamond lit
        // at its top and bottom and clear at its ends.
        for (int i = 0; i < 60; i++) {
            double yaw = 2 * Math.PI * hash(i, 70) + t * 0.002;
            double el = Math.toRadians(8 + 40 * hash(i, 71));
            Vec3 dir = new Vec3(Math.cos(yaw) * Math.cos(el), Math.sin(el), Math.sin(yaw) * Math.cos(el));
            Vec3 tang = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
            Vec3 c = at(f, dir, 54);
            double len = 6 + 14 * hash(i, 72);
            double h = 0.4 + 1.2 * hash(i, 73);
            float al = (float) (a * (0.25 + 0.35 * hash(i, 74)));
            Vec3 up = dir.m_82537_(tang).m_82541_().m_82490_(h);
            GojoFx.tri(b, f, c.m_82546_(tang.m_82490_(len)), -50646, 0f, c.m_82549_(up), -50646, al,
                c.m_82549_(tang.m_82490_(len)), -50646, 0f);
            GojoFx.tri(b, f, c.m_82546_(tang.m_82490_(len)), -50646, 0f, c.m_82549_(tang.m_82490_(len)), -50646, 0f,
                c.m_82546_(up), -50646, al);
        }
        GojoFx.end(b);
        finish();
    }

    /** Triangle-fan disc around c with seg segments. */
    static void disc(BufferBuilder b, GojoFx.Frame f, Vec3 c, Vec3 normal, double R,
                     int c0, float a0, int c1, float a1, int seg) {
        Vec3[] B = GojoFx.basis(normal);
        for (int k = 0; k < seg; k++) {
            double x0 = 2 * Math.PI * k / seg, x1 = 2 * Math.PI * (k + 1) / seg;
            GojoFx.tri(b, f, c, c0, a0,
                c.m_82549_(B[0].m_82490_(Math.cos(x0) * R)).m_82549_(B[1].m_82490_(Math.sin(x0) * R)), c1, a1,
                c.m_82549_(B[0].m_82490_(Math.cos(x1) * R)).m_82549_(B[1].m_82490_(Math.sin(x1) * R)), c1, a1);
        }
    }

    /** One annulus segment between angles x0/x1 and radii r0/r1. */
    static void band(BufferBuilder b, GojoFx.Frame f, Vec3 c, Vec3[] B, double x0, double x1, double r0, double r1,
                     int col0, float a0, int col1, float a1, float outer) {
        // Inner corners take a0 and a1; outer corners are scaled by outer, so outer = 0 fades the
        // rim out.
        Vec3 p00 = c.m_82549_(B[0].m_82490_(Math.cos(x0) * r0)).m_82549_(B[1].m_82490_(Math.sin(x0) * r0));
        Vec3 p01 = c.m_82549_(B[0].m_82490_(Math.cos(x0) * r1)).m_82549_(B[1].m_82490_(Math.sin(x0) * r1));
        Vec3 p10 = c.m_82549_(B[0].m_82490_(Math.cos(x1) * r0)).m_82549_(B[1].m_82490_(Math.sin(x1) * r0));
        Vec3 p11 = c.m_82549_(B[0].m_82490_(Math.cos(x1) * r1)).m_82549_(B[1].m_82490_(Math.sin(x1) * r1));
        GojoFx.tri(b, f, p00, col0, a0, p01, col0, a0 * outer, p11, col1, a1 * outer);
        GojoFx.tri(b, f, p00, col0, a0, p11, col1, a1 * outer, p10, col1, a1);
    }

    /**
     * Fog strength: zero when effects are off; Gojo only for a barrierless domain during the
     * cosmos; Sukuna the larger of red() and gray × ink.
     */
    static double fogK(Dom d) {
        if (!on(d)) return 0;
        double t = ticks - d.open;
        return d.kind == GOJO
            ? d.barrierless ? cosmos(d, t) * ink(d, t) : 0
            : Math.max(red(d, t), gray(d, t) * ink(d, t));
    }

    @SubscribeEvent
    public static void fogColor(ViewportEvent.ComputeFogColor event) {
        Dom d = inside(event.getCamera().m_90583_());
        double k = d == null ? 0 : fogK(d);
        if (k <= 0) return;
        double g = d.kind == SUKUNA ? gray(d, ticks - d.open) : 0;
        float[] c = d.kind == GOJO ? new float[]{0.02F, 0.01F, 0.06F}
            : new float[]{(float) Mth.m_14139_(g, 0.30, 0.62), (float) Mth.m_14139_(g, 0.015, 0.62),
            (float) Mth.m_14139_(g, 0.03, 0.62)};
        event.setRed((float) Mth.m_14139_(k, event.getRed(), c[0]));
        event.setGreen((float) Mth.m_14139_(k, event.getGreen(), c[1]));
        event.setBlue((float) Mth.m_14139_(k, event.getBlue(), c[2]));
    }

    @SubscribeEvent
    public static void fog(ViewportEvent.RenderFog event) {
        Dom d = inside(event.getCamera().m_90583_());
        double k = d == null ? 0 : fogK(d);
        if (k <= 0) return;
        float far = d.kind == GOJO ? 70f
            : d.barrierless ? 80f : (float) Math.max(10, d.r - 3);
        event.setFarPlaneDistance((float) Mth.m_14139_(k, event.getFarPlaneDistance(), far));
        event.setNearPlaneDistance((float) Mth.m_14139_(k, event.getNearPlaneDistance(),
            d.kind == GOJO ? 8.0 : 1.0));
        // The event is canceled so that Forge applies the changed distances.
        event.setCanceled(true);
    }
}
