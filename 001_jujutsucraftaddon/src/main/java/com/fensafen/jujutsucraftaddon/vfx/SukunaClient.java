/*
 * Tracks Sukuna technique casts sent by the server and draws them on the client. receive filters
 * each packet by config and caster, marks JJC dismantle effects for hiding, and either merges a
 * cleave hit into the cast already on that target or appends a new Cast to ACTIVE. The end-of-tick
 * handler prunes expired casts and removes JJC slash particles near the latest cleave target. The
 * render handler snapshots the camera into FRAME, moves target-following casts, then runs every
 * SukunaMath pass through SukunaDraw, with emit dispatching each cast to its renderer; FRAME.set
 * and follow must run before the passes because the renderers read both.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.event.GeoRenderEvent;

/**
 * Client side of the server-sent Sukuna techniques: keeps the active casts, hides the
 * matching JJC effects and draws the dismantle and cleave visuals.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class SukunaClient {
    /**
     * Casts in arrival order; receive appends, tick prunes, and render reads the list every frame.
     */
    private static final List<Cast> ACTIVE = new ArrayList<>();
    private static final Frame FRAME = new Frame();
    /**
     * Window in ticks shared by the dismantle projectile hiding, the dismantle particle marks and
     * the cleave particle hiding.
     */
    private static final int HIDE_JJC_TICKS = 30;
    private static EntityType<?> jjcSlash;
    /**
     * Half of Long.MIN_VALUE keeps now - lastDismantle from overflowing: at now = 0 the difference
     * is about 4.6e18, far above 30, so nothing is hidden before the first dismantle, whereas
     * Long.MIN_VALUE itself would wrap to a negative difference.
     */
    private static long lastDismantle = Long.MIN_VALUE / 2;

    private SukunaClient() {
    }

    /**
     * Technique 0 reads the dismantle flag and any other value reads the cleave flag; both also
     * need the global VFX flag.
     */
    static boolean on(int technique) {
        return VfxJjkuAddon.VFX_ENABLED.get()
                && (technique == 0 ? VfxJjkuAddon.DISMANTLE_VFX
                : VfxJjkuAddon.CLEAVE_VFX).get();
    }

    /**
     * Drops the packet when there is no world, the technique's effect is off, the caster entity is
     * not loaded here, or GojoClient.technique rejects the caster.
     */
    static void receive(SukunaServer.Cast packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !on(packet.technique())) {
            return;
        }
        Entity caster = mc.f_91073_.m_6815_(packet.caster());
        if (caster == null || !GojoClient.technique(caster, 1.0)) {
            return;
        }
        if (Boolean.getBoolean("vfxjjkuaddon.selftest")) {
            System.out.println("SELFTEST sukuna cast " + packet.technique() + " scale=" + packet.scale());
        }
        // now is the whole-tick time used for startTick, hit ticks and lastDismantle.
        long now = mc.f_91073_.m_46467_();
        if (packet.technique() == 0) {
            lastDismantle = now;
            // Hide JJC dismantle particles at points along the first stretch of the cast direction.
            Vec3 at = new Vec3(packet.x(), packet.y(), packet.z());
            Vec3 dir = Vec3.m_82498_(packet.pitch(), packet.yaw());
            // Four marks, at offsets of 0, 8, 16 and 24 times dir from the cast origin.
            for (int i = 0; i <= 3; i++) {
                JjcHide.mark(at.m_82549_(dir.m_82490_(i * 8.0)), 9.0, HIDE_JJC_TICKS, JJC_DISMANTLE);
            }
        }
        // A cleave whose target is not loaded is dropped entirely rather than stored without a
        // target.
        if (packet.technique() == 1) {
            Entity target = mc.f_91073_.m_6815_(packet.target());
            if (target == null) {
                return;
            }
            // Hits merge into an existing cleave on the same target; a scale above 1 marks the finisher.
            for (Cast c : ACTIVE) {
                // Matching is by target entity id, so two casters cleaving the same target share
                // one Cast and its seed.
                if (c.technique == 1 && c.target == packet.target()) {
                    c.hit(now, packet.scale() > 1.0F, target);
                    return;
                }
            }
            // The first hit creates the Cast and records that hit before the Cast is added.
            Cast c = new Cast(packet, now);
            c.hit(now, packet.scale() > 1.0F, target);
            // Cleave casts bypass the 32 limit, which is enforced only when a non-cleave cast is
            // added.
            ACTIVE.add(c);
        } else {
            // Keep at most 32 casts, dropping the oldest.
            if (ACTIVE.size() >= 32) {
                ACTIVE.remove(0);
            }
            ACTIVE.add(new Cast(packet, now));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so pruning happens once per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            // With no world loaded the list is emptied, so casts from a world that was left are
            // not kept.
            ACTIVE.clear();
            return;
        }
        long now = mc.f_91073_.m_46467_();
        // A cast with startTick 100 and lifetime 20 has endTick 121 and is removed at tick 122;
        // the now < startTick test drops casts whose start lies ahead of the current time, as
        // after the world time moves backwards.
        ACTIVE.removeIf(c -> now > c.endTick || now < c.startTick);
        hideJjcCleave(mc);
    }

    // JJC slash particles near a cleaved target are hidden while the cleave lasts.
    // CritParticle is included but limited by distance to the cleave's impact point.
    static final Set<String> JJC_CLEAVE =
            Set.of("ParticleSlashParticle", "ParticleSlashLargeParticle", "CritParticle");
    static final Set<String> JJC_DISMANTLE = Set.of("CritParticle", "HugeExplosion*");
    /**
     * Centre of the most recently seen cleave target; it stays set after its cast is gone, so
     * hiding continues for up to HIDE_JJC_TICKS after the last update.
     */
    private static Vec3 cleaveAt;
    private static long lastCleave = Long.MIN_VALUE / 2;

    private static void hideJjcCleave(Minecraft mc) {
        if (!on(1)) {
            return;
        }
        long now = mc.f_91073_.m_46467_();
        // Each loaded cleave target overwrites cleaveAt in turn, so with several cleaves only the
        // last one in ACTIVE sets the hiding point.
        for (Cast c : ACTIVE) {
            Entity t = c.technique == 1 ? mc.f_91073_.m_6815_(c.target) : null;
            if (t != null) {
                // The position raised by half the entity height gives its vertical middle.
                cleaveAt = t.m_20182_().m_82520_(0.0, t.m_20206_() / 2.0F, 0.0);
                lastCleave = now;
            }
        }
        // Example: lastCleave 200 and now 231 give 31 > 30, so hiding stops.
        if (cleaveAt == null || now - lastCleave > HIDE_JJC_TICKS) {
            return;
        }
        Vec3 at = cleaveAt;
        GraniteClient.eachParticle(mc, pa -> {
            // Particles are matched by class simple name, so no JJC class is referenced, and only
            // those within the 64.0 bound around the cleave point are removed.
            if (JJC_CLEAVE.contains(pa.getClass().getSimpleName())
                    && pa.m_107277_().m_82399_().m_82557_(at) < 64.0) {
                pa.m_107274_();
            }
        });
    }

    /** Hide JJC's slash projectile for a short time after a local dismantle. */
    @SubscribeEvent
    public static void hideJjcSlash(GeoRenderEvent.Entity.Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        // The type is looked up once and cached; while the lookup yields null it is retried on
        // each event and no entity matches.
        if (jjcSlash == null) {
            jjcSlash = VfxJjkuAddon.jjcType("projectile_slash");
        }
        // Compares by identity and hides any projectile_slash render within 30 ticks of the last
        // dismantle received, whoever cast it.
        if (event.getEntity().m_6095_() == jjcSlash && mc.f_91073_ != null && on(0)
                && mc.f_91073_.m_46467_() - lastDismantle < HIDE_JJC_TICKS) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws once per frame at AFTER_PARTICLES and skips all setup when no cast is active.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ACTIVE.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        Camera camera = event.getCamera();
        Vec3 position = camera.m_90583_();
        Vector3f left = camera.m_252775_();
        Vector3f up = camera.m_253028_();
        Vector3f look = camera.m_253058_();
        // The half-FOV tangent comes from the projection's m11; an implausible value falls back to 1.2.
        float m11 = event.getProjectionMatrix().m11();
        // Example: an m11 of 1.732 gives a tangent of about 0.577.
        double minHalf = m11 > 1.0e-6f ? 1.0 / m11 : 1.2;
        // The camera's left vector is negated to give right, and now adds the partial tick to the
        // whole-tick time so renderers animate between ticks.
        FRAME.set(event.getPoseStack().m_85850_().m_252922_(), position.f_82479_, position.f_82480_,
                position.f_82481_, mc.f_91073_.m_46467_() + event.getPartialTick(), mc.m_91268_().m_85442_(),
                -left.x(), -left.y(), -left.z(), up.x(), up.y(), up.z(), minHalf, look.x(), look.y(),
                look.z());
        // Casts with a target follow its render position.
        for (Cast c : ACTIVE) {
            c.follow(mc, event.getPartialTick());
        }
        try {
            // Each pass reopens the shared builder and calls emit, which walks all casts again, so
            // every cast is emitted once per pass in enum order.
            for (SukunaMath.Pass pass : SukunaMath.Pass.values()) {
                SukunaDraw.drawPass(pass, SukunaClient::emit);
            }
        } finally {
            // The finally resets blend, depth, cull and shader state even when a pass throws.
            SukunaDraw.restoreRenderState();
        }
    }

    private static void emit(BufferBuilder buffer, SukunaMath.Pass pass) {
        for (Cast c : ACTIVE) {
            // A square cull on X and Z around the camera; height is not checked.
            if (Math.abs(c.x - FRAME.cameraX()) > SukunaMath.MAX_RENDER_DISTANCE || Math.abs(c.z - FRAME.cameraZ()) > SukunaMath.MAX_RENDER_DISTANCE) {
                continue;
            }
            // Technique 0 goes to the dismantle renderer and every other value goes to the cleave
            // renderer.
            if (c.technique == 0) {
                DismantleRenderer.emit(buffer, pass, c, FRAME);
            } else {
                CleaveRenderer.emit(buffer, pass, c, FRAME);
            }
        }
    }

    /** Per-frame camera snapshot shared by all drawers. */
    static final class Frame {
        private Matrix4f matrix;
        private double cameraX;
        private double cameraY;
        private double cameraZ;
        /**
         * Fractional time: whole ticks plus the partial tick.
         */
        private double now;
        /**
         * Camera right axis, taken as the negated left vector.
         */
        private double rightX;
        private double rightY;
        private double rightZ;
        private double upX;
        private double upY;
        private double upZ;
        private double halfFovTangent;
        private double forwardX;
        private double forwardY;
        private double forwardZ;
        /**
         * Height handed to SukunaMath.minHalfWidth by minHalf.
         */
        private int framebufferHeight;

        Matrix4f matrix() {
            return matrix;
        }

        double cameraX() {
            return cameraX;
        }

        double cameraY() {
            return cameraY;
        }

        double cameraZ() {
            return cameraZ;
        }

        double now() {
            return now;
        }

        int framebufferHeight() {
            return framebufferHeight;
        }

        double rightX() {
            return rightX;
        }

        double rightY() {
            return rightY;
        }

        double rightZ() {
            return rightZ;
        }

        double upX() {
            return upX;
        }

        double upY() {
            return upY;
        }

        double upZ() {
            return upZ;
        }

        double halfFovTangent() {
            return halfFovTangent;
        }

        void set(Matrix4f matrix, double cameraX, double cameraY, double cameraZ, double now, int framebufferHeight,
                 double rightX, double rightY, double rightZ,
                 double upX, double upY, double upZ, double halfFovTangent,
                 double forwardX, double forwardY, double forwardZ) {
            this.matrix = matrix;
            this.cameraX = cameraX;
            this.cameraY = cameraY;
            this.cameraZ = cameraZ;
            this.now = now;
            this.framebufferHeight = framebufferHeight;
            this.rightX = rightX;
            this.rightY = rightY;
            this.rightZ = rightZ;
            this.upX = upX;
            this.upY = upY;
            this.upZ = upZ;
            this.halfFovTangent = halfFovTangent;
            this.forwardX = forwardX;
            this.forwardY = forwardY;
            this.forwardZ = forwardZ;
        }

        /**
         * Euclidean length of (x, y, z); for example (3, 4, 0) gives 5.
         */
        static double distance(double x, double y, double z) {
            return Math.sqrt(x * x + y * y + z * z);
        }

        /**
         * Combines the distance of (x, y, z) from the coordinate origin with framebufferHeight and
         * fullPixels through SukunaMath.minHalfWidth.
         */
        double minHalf(double x, double y, double z, double fullPixels) {
            return SukunaMath.minHalfWidth(distance(x, y, z), framebufferHeight,
                    fullPixels);
        }
    }

    /** Mutable client copy of a server cast. */
    static final class Cast {
        /**
         * 0 renders as dismantle; 1 takes the cleave paths in receive and hideJjcCleave.
         */
        final int technique;
        final long seed;
        final long startTick;
        final double lifetime;
        final double scale;
        /**
         * Target entity id; follow does nothing while it is negative.
         */
        final int target;
        double x;
        double y;
        double z;
        /**
         * Default body size, used until follow reads the target's size.
         */
        double bodyW = 0.6;
        double bodyH = 1.8;
        /**
         * Not final: each hit moves it to 35 ticks past that hit.
         */
        long endTick;
        /**
         * Per-slot hit data, where a tick of positive infinity marks a slot never hit;
         * CleaveMath.hits() must exceed FINISHER, since the finisher writes index FINISHER.
         */
        final double[] hitTick = new double[CleaveMath.hits()];
        final double[] hitX = new double[CleaveMath.hits()];
        final double[] hitY = new double[CleaveMath.hits()];
        final double[] hitZ = new double[CleaveMath.hits()];
        private int hits;
        /**
         * Nine doubles filled by SukunaMath.basisInto from yaw and pitch.
         */
        final double[] basis = new double[9];

        Cast(SukunaServer.Cast p, long startTick) {
            technique = p.technique();
            seed = p.seed();
            this.startTick = startTick;
            x = p.x();
            y = p.y();
            z = p.z();
            scale = p.scale();
            SukunaMath.basisInto(p.yaw(), p.pitch(), basis);
            lifetime = technique == 1
                    ? CleaveMath.lifetime()
                    : DismantleMath.totalLifetime(seed);
            this.target = p.target();
            // The lifetime is truncated and one tick added: start 100 and lifetime 20.7 give
            // endTick 121.
            endTick = startTick + (long) lifetime + 1;
            Arrays.fill(hitTick, Double.POSITIVE_INFINITY);
        }

        void hit(long now, boolean last, Entity target) {
            // The finisher always writes slot FINISHER; ordinary hits cycle through slots 0 to
            // FINISHER - 1 by the counter modulo FINISHER, so the hit after those slots fill
            // overwrites slot 0.
            int i = last ? CleaveMath.FINISHER
                    : (hits++) % CleaveMath.FINISHER;
            hitTick[i] = now;
            double h = target.m_20206_();
            double w = target.m_20205_();
            // Slash points are spread over the target's body.
            long s = seed + i * 104729L;
            // x and z are offset by range arguments of -0.5 to 0.5 times the width, and y by 0.30
            // to 0.85 times the height, from the entity's coordinates.
            hitX[i] = target.m_20185_() + SukunaMath.range(s, 1, -0.5, 0.5) * w;
            hitY[i] = target.m_20186_() + h * SukunaMath.range(s, 2, 0.30, 0.85);
            hitZ[i] = target.m_20189_() + SukunaMath.range(s, 3, -0.5, 0.5) * w;
            // Each hit replaces the lifetime-based end with 35 ticks after that hit, which can
            // shorten or extend the cast.
            endTick = now + 34L + 1L;
        }

        void follow(Minecraft mc, float partial) {
            // Casts without a target, or with no world, keep their stored position.
            if (target < 0 || mc.f_91073_ == null) {
                return;
            }
            Entity e = mc.f_91073_.m_6815_(target);
            if (e == null) {
                // When the target is unloaded, the last followed position stays.
                return;
            }
            Vec3 p = e.m_20318_(partial);
            x = p.f_82479_;
            // The centre is the interpolated position raised by half the height, the same point
            // hideJjcCleave uses.
            y = p.f_82480_ + e.m_20206_() * 0.5;
            z = p.f_82481_;
            bodyW = e.m_20205_();
            bodyH = e.m_20206_();
        }
    }
}
