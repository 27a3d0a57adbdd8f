/*
 * Keeps one client-side visual state per owner entity id in DOMAINS. The state comes from state()
 * calls driven by server packets. Each client tick advances every state, stops the ones whose
 * refresh window has lapsed, removes the long-stopped ones, and deletes dust particles inside any
 * dome whose center is known. After particles render, each visible state takes its center from the
 * owner's interpolated position, or from a frozen copy once stopped, and queues a flare draw on
 * BlueFx.QUEUE. A state is live while stopTick is Long.MAX_VALUE.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.DustParticle;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Renderer cliente de la cúpula del dominio simple. Solo visual: guarda un estado por dueño a
 * partir de los paquetes del server y dibuja los destellos después de las partículas. Se activa
 * con {@code VFX_ENABLED && SIMPLE_DOMAIN_VFX} (config cliente).
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class SimpleDomainRenderer {

    /**
     * Cap on tracked owners; state() evicts the earliest-inserted entries until there is room for
     * one more.
     */
    private static final int MAX_DOMAINS = 32;

    /** Estado por dueño (= por ownerId). */
    private static final class DomainVisual {
        /** Id de entidad del dueño del dominio. */
        private final int ownerId;
        /**
         * Target radius, already clamped; radiusAt blends toward it from fromRadius.
         */
        private double radius;
        private SimpleDomainStyle style;
        private final long seed;
        private final long startTick;
        /**
         * World time after which, with no further packet, the client tick stops the domain; every
         * packet moves it to now + 8.
         */
        private long endTick;
        /**
         * Long.MAX_VALUE means live; otherwise the world time at which stopDomain ran, used for
         * the dissolve age and for removal.
         */
        private long stopTick = Long.MAX_VALUE;
        private double centerX;
        private double centerY;
        private double centerZ;
        /**
         * Stays false until some owner position has been read; such domains are neither drawn nor
         * used to cull particles.
         */
        private boolean centerKnown;
        /**
         * When true the render pass no longer follows the owner, so a stopped dome dissolves where
         * it last was.
         */
        private boolean centerFrozen;
        /** Ticks de cliente desde que se creó el estado. */
        private int ticks;
        /** Radio desde el que se interpola tras un cambio de radio. */
        private double fromRadius;
        /** Valor de {@link #ticks} en el último cambio de radio. */
        private int setAt;
        /** Periodo fijado con el radio inicial. */
        private final double lap;

        /** Radio interpolado en 5 ticks desde el último cambio. */
        private double radiusAt(double ticksStamp) {
            // Progress is (stamp - setAt) / 5, capped at 1; e.g. a change from 2 to 4 at setAt 10
            // gives 3 at stamp 12.5 and stays 4 from stamp 15 on.
            return Mth.m_14139_(Math.min(1.0, (ticksStamp - setAt) / 5.0), fromRadius, radius);
        }

        /**
         * fromRadius starts equal to the clamped radius so a new dome has no grow-in; lap is fixed
         * from this first radius and later changes do not update it.
         */
        private DomainVisual(int ownerId, double radius, SimpleDomainStyle style, long seed,
                             long startTick, long endTick) {
            this.ownerId = ownerId;
            this.radius = SimpleDomainMath.clampRadius(radius);
            this.fromRadius = this.radius;
            this.lap = SimpleDomainFlares.lapTicks(this.radius);
            this.style = style;
            this.seed = seed;
            this.startTick = startTick;
            this.endTick = endTick;
        }
    }

    /**
     * Insertion order makes the first key the oldest entry, which is the one evicted first.
     */
    private static final Map<Integer, DomainVisual> DOMAINS = new LinkedHashMap<>();

    private SimpleDomainRenderer() {
    }

    /**
     * Both client config flags must be on; when off, states are still tracked and expired but
     * nothing is culled or drawn.
     */
    static boolean on() {
        return VfxJjkuAddon.VFX_ENABLED.get() && VfxJjkuAddon.SIMPLE_DOMAIN_VFX.get();
    }

    /** Estado recibido del server (reenviado cada 5 ticks mientras dure el efecto). */
    static void state(int ownerId, double radius) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        long now = mc.f_91073_.m_46467_();
        DomainVisual domain = DOMAINS.get(ownerId);
        // A packet for an already stopped domain discards it and starts a fresh state instead of
        // reviving the dissolving one.
        if (domain != null && domain.stopTick != Long.MAX_VALUE) {
            DOMAINS.remove(ownerId);
            domain = null;
        }
        if (domain == null) {
            // Límite de entradas: al llegar al máximo se descarta la más vieja.
            while (DOMAINS.size() >= MAX_DOMAINS) {
                Iterator<Integer> oldest = DOMAINS.keySet().iterator();
                oldest.next();
                oldest.remove();
            }
            // New states always use MIWA and seed ownerId * 31; endTick is now + 8, one 5-tick
            // refresh interval plus 3 ticks of slack.
            domain = new DomainVisual(ownerId, radius, SimpleDomainStyle.MIWA,
                    ownerId * 31L, now, now + 5L + 3L);
            // Uses the owner's position only if the entity is loaded; otherwise the render pass
            // picks it up later.
            rememberOwnerPosition(domain, mc.f_91073_.m_6815_(ownerId));
            DOMAINS.put(ownerId, domain);
        } else {
            // The blend starts from the currently shown radius, not the old target, so a change
            // arriving mid-blend does not jump.
            domain.fromRadius = domain.radiusAt(domain.ticks);
            domain.setAt = domain.ticks;
            domain.radius = SimpleDomainMath.clampRadius(radius);
            domain.endTick = now + 5L + 3L;
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so ticks grows by one per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            // With no level loaded, all states are dropped.
            DOMAINS.clear();
            return;
        }
        long now = mc.f_91073_.m_46467_();
        for (DomainVisual domain : DOMAINS.values()) {
            domain.ticks++;
            if (domain.stopTick == Long.MAX_VALUE && now > domain.endTick) {
                stopDomain(domain, now, mc);
            }
        }
        // Stopped states are removed once more than 20 ticks old; drawing already ends after 8.
        DOMAINS.values().removeIf(d -> d.stopTick != Long.MAX_VALUE && now - d.stopTick > 20L);
        if (!on() || DOMAINS.isEmpty()) {
            return;
        }
        // Las partículas de polvo dentro de una cúpula (con 1.5 de margen) se eliminan.
        GraniteClient.eachParticle(mc, particle -> {
            if (!(particle instanceof DustParticle)) {
                return;
            }
            Vec3 pos = particle.m_107277_().m_82399_();
            for (DomainVisual domain : DOMAINS.values()) {
                // The cull distance uses the target radius, not the interpolated one.
                double limit = domain.radius + 1.5;
                if (domain.centerKnown
                        && distanceToSqr(domain.centerX, domain.centerY, domain.centerZ, pos) < limit * limit) {
                    particle.m_107274_();
                    return;
                }
            }
        });
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || !on()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || DOMAINS.isEmpty()) {
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        // Fractional world time, compared with stopTick to get the dissolve age.
        double now = mc.f_91073_.m_46467_() + event.getPartialTick();
        GojoFx.Frame frame = new GojoFx.Frame(event.getPoseStack(), camera);
        for (DomainVisual domain : DOMAINS.values()) {
            Entity owner = mc.f_91073_.m_6815_(domain.ownerId);
            // A live domain follows its owner every frame, blending previous and current positions
            // by partial tick, with the same 0.02 lift as rememberOwnerPosition.
            boolean ownerPinned = !domain.centerFrozen && owner != null;
            if (ownerPinned) {
                double pt = event.getPartialTick();
                domain.centerX = Mth.m_14139_(pt, owner.f_19854_, owner.m_20185_());
                domain.centerY = Mth.m_14139_(pt, owner.f_19855_, owner.m_20186_()) + 0.02;
                domain.centerZ = Mth.m_14139_(pt, owner.f_19856_, owner.m_20189_());
                domain.centerKnown = true;
            }
            if (!domain.centerKnown) {
                continue;
            }
            // Tras el fin, la cúpula se disuelve durante 8 ticks.
            boolean live = domain.stopTick == Long.MAX_VALUE;
            double dissolveStop = live ? 0.0 : now - domain.stopTick;
            if (dissolveStop >= 8.0) {
                continue;
            }
            float dissolve = live ? 1f : (float) SimpleDomainMath.bandDissolveGlow(dissolveStop);
            Vec3 center = new Vec3(domain.centerX, domain.centerY, domain.centerZ);
            // Client-tick clock with partial tick; it drives both the radius blend and the flare
            // animation.
            double ticksStamp = domain.ticks + event.getPartialTick();
            double domainRadius = domain.radiusAt(ticksStamp);
            // Per-frame values go into locals so the queued lambda keeps this frame's numbers even
            // if the state changes before it runs.
            int seed = (int) domain.seed;
            double domainLap = domain.lap;
            BlueFx.QUEUE.add(() -> SimpleDomainFlares.draw(frame, center, domainRadius,
                    ticksStamp, seed, domainLap, dissolve));
        }
    }

    /**
     * Takes a last owner position if loaded, then freezes the center only when one is known;
     * otherwise a later render pass can still pin it to the owner.
     */
    private static void stopDomain(DomainVisual domain, long now, Minecraft mc) {
        rememberOwnerPosition(domain, mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(domain.ownerId));
        domain.centerFrozen = domain.centerKnown;
        domain.stopTick = now;
    }

    private static void rememberOwnerPosition(DomainVisual domain, Entity owner) {
        if (owner == null) {
            return;
        }
        domain.centerX = owner.m_20185_();
        domain.centerY = owner.m_20186_() + 0.02;
        domain.centerZ = owner.m_20189_();
        domain.centerKnown = true;
    }

    /**
     * Squared distance, compared against the squared limit so no square root is needed.
     */
    private static double distanceToSqr(double x, double y, double z, Vec3 pos) {
        double dx = x - pos.f_82479_;
        double dy = y - pos.f_82480_;
        double dz = z - pos.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }
}
