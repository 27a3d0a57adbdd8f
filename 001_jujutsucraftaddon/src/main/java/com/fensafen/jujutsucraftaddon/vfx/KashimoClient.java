/*
 * Replays lightning events received from the server as timed Strike records and draws them as
 * additive tubes, while hiding JJC particles that would overlap them. receive() is the only place
 * strikes are added; it also sets the shared hiding anchors (cleanAt/cleanTick, amberAt/amberTick)
 * that tick() and render() read back. tick() advances the ticks clock, expires strikes by
 * mode-specific lifetimes and runs the particle hiding. render() repeats the hiding at AFTER_SKY,
 * then at AFTER_PARTICLES queues a deferred draw on a snapshot of the strikes: orb bodies first,
 * then a glow pass and a core pass. Each mode routine builds zigzag paths and hands them to
 * channel(), which turns them into tubes.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client half of Kashimo's lightning: replays the server's bolt feed as
 * additive tube channels (strikes, beams, auras, charges, bursts, screams
 * and orbs) and hides the JJC particles that would otherwise overlap them.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
final class KashimoClient {

    private KashimoClient() {}

    /** One live lightning, replayed from the server feed. */
    record Strike(boolean amber, Vec3 from, Vec3 to, int born, int seed, int mode, int owner) {}
    /**
     * Live strikes in arrival order. receive() caps it at 60, tick() expires entries, and it is
     * emptied when no level is loaded or VFX is off. render() draws from a copy, so later changes
     * here do not reach a queued draw.
     */
    static final List<Strike> STRIKES = new ArrayList<>();
    /**
     * Client tick clock used for birth stamps and ages. It only advances in tick() while a level
     * is loaded and the game is not paused, so ages and lifetimes freeze during a pause.
     */
    static int ticks;

    static void receive(KashimoServer.Bolt p) {
        // When 60 strikes are live, the incoming packet is dropped rather than an older strike
        // being evicted.
        if (!VfxJjkuAddon.VFX_ENABLED.get() || STRIKES.size() >= 60) return;
        // An amber packet starts the blue-spark hiding around its far end for SPARK_TICKS ticks.
        if (p.amber()) { amberTick = ticks; amberAt = new Vec3(p.x1(), p.y1(), p.z1()); }
        // A newer effect of the same kind from the same owner replaces the old one.
        if (p.mode() >= 3)
            STRIKES.removeIf(s -> s.mode() == p.mode() && s.owner() == p.owner());
        // An orb hit ends that owner's orb flight.
        if (p.mode() == 9)
            STRIKES.removeIf(s -> s.mode() == 8
                    && s.owner() == p.owner());
        // The orb hit shakes nearby witnesses.
        if (p.mode() == 9 && Minecraft.m_91087_().f_91074_ != null
                && Minecraft.m_91087_().f_91074_.m_20182_().m_82554_(
                        new Vec3(p.x0(), p.y0(), p.z0())) < 40.0)
            ClientShake.add(0.5F);
        // The burst shakes witnesses close to its owner.
        if (p.mode() == 5) {
            // The owner is looked up by entity id; if it is not present on this client, the burst
            // causes no shake.
            Entity pin = Minecraft.m_91087_().f_91073_.m_6815_(p.owner());
            if (pin != null && Minecraft.m_91087_().f_91074_ != null
                    && pin.m_20270_(Minecraft.m_91087_().f_91074_) < 40.0F) ClientShake.add(BURST_SHAKE);
        }
        // Plain strikes and beams clean their launch point of stray particles.
        if (p.mode() == 1 || p.mode() == 2)
        { cleanTick = ticks; cleanAt = new Vec3(p.x0(), p.y0(), p.z0()); }
        // The removals above run before this add; if the order were reversed, the mode >= 3 filter
        // would also delete the strike just added. The birth stamp is the current tick, so its age
        // starts at 0.
        STRIKES.add(new Strike(p.amber(),
                new Vec3(p.x0(), p.y0(), p.z0()), new Vec3(p.x1(), p.y1(), p.z1()), ticks,
                p.seed(), p.mode(), p.owner()));
        // Mark both ends plus the owner so the JJC particles there vanish
        // underneath this layer.
        JjcHide.mark(new Vec3(p.x0(), p.y0(), p.z0()), 10.0, 40, JJC);
        JjcHide.mark(new Vec3(p.x1(), p.y1(), p.z1()), 10.0, 40, JJC);
        // The owner is marked once, at its position on arrival; later movement is not followed
        // here.
        Entity own = Minecraft.m_91087_().f_91073_.m_6815_(p.owner());
        if (own != null) JjcHide.mark(own.m_20182_(), 10.0, 40, JJC);
    }

    /** JJC particle names hidden around a lightning. */
    static final Set<String> JJC = Set.of("ParticleThunder*", "ParticleFlamePurpleParticle",
            "ParticleShockHitParticle", "ParticleCursePowerBlueParticle", "CritParticle",
            "HugeExplosion*", "PlayerCloudParticle", "OverlayParticle", "EndRodParticle",
            "jujutsucraft:entity_attack_strike", "jujutsucraft:entity_attack_slash",
            "jujutsucraft:energy_ball_white");

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each client tick is counted exactly once.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no level there is nothing to draw against, so all strikes are dropped before a new
        // world can show stale ones. The return also skips ticks++.
        if (mc.f_91073_ == null) { STRIKES.clear(); return; }
        // Returning before ticks++ keeps ages fixed while paused, so effects resume where they
        // stopped.
        if (mc.m_91104_()) return;
        ticks++;
        // Disabling VFX clears the list but lets the clock keep running. Each mode then expires
        // once its age reaches its lifetime: a plain strike born at tick 10 with LIFE 5 is removed
        // at tick 15, so it draws ages 0 to 4. Mode 7 lives 3 ticks, and mode 1 or any unlisted
        // mode uses LIFE.
        if (!VfxJjkuAddon.VFX_ENABLED.get()) { STRIKES.clear(); }
        // Each mode has its own lifetime in ticks.
        STRIKES.removeIf(s -> ticks - s.born() >= (
                s.mode() == 2 ? BEAM_LIFE
                : s.mode() == 3 ? AURA_LIFE
                : s.mode() == 4 ? CHARGE_LIFE
                : s.mode() == 5 ? BURST_LIFE
                : s.mode() == 6 ? SCREAM_LIFE
                : s.mode() == 7 ? 3
                : s.mode() == 8 ? ORB_LIFE
                : s.mode() == 9 ? ORB_HIT_LIFE : LIFE));
        // A live amber effect drags the spark-hiding anchor with its owner.
        for (Strike s : STRIKES) {
            // While an amber effect of mode 3 or above is live and its owner exists, the anchor
            // follows the owner and amberTick is refreshed. Hiding therefore lasts SPARK_TICKS
            // beyond the effect's last tick.
            if (s.amber() && s.mode() >= 3
                    && mc.f_91073_.m_6815_(s.owner()) != null) {
                amberTick = ticks;
                amberAt = mc.f_91073_.m_6815_(s.owner()).m_20182_();
            }
        }
        // These hiding passes also run at AFTER_SKY in render(), which catches particles spawned
        // between ticks.
        hideStrikeClouds(mc);
        hideOrb(mc);
        // Blue sparks are hidden around the amber anchor.
        if (ticks - amberTick < SPARK_TICKS)
            GraniteClient.eachParticle(mc, pa -> {
                // Squared distances are compared against 40 squared, so no square root is needed.
                if (BLUE_SPARKS.contains(pa.getClass().getSimpleName())
                        && pa.m_107277_().m_82399_().m_82557_(amberAt) < 40.0 * 40.0) {
                    pa.m_6569_(0.0F).m_107274_();
                }
            });
    }

    /** Hides crit particles around a charging orb and explosion clouds around an orb hit. */
    private static void hideOrb(Minecraft mc) {
        // Only orb charges (mode 7) and orb hits (mode 9) hide particles.
        for (Strike s : STRIKES) {
            if (s.mode() != 7 && s.mode() != 9)
                continue;
            boolean bolt = s.mode() == 9;
            Entity own = mc.f_91073_.m_6815_(s.owner());
            // A hit is centered on its stored impact point. A charge follows its owner and is
            // skipped when the owner is absent.
            Vec3 at = bolt ? s.from() : (own != null ? own.m_20182_() : null);
            if (at == null) continue;
            GraniteClient.eachParticle(mc, pa -> {
                String name = pa.getClass().getSimpleName();
                // A hit hides every ORB_HIDE name within 30 blocks; a charge hides only
                // CritParticle within 10 blocks.
                if ((bolt ? ORB_HIDE.contains(name) : name.equals("CritParticle"))
                        && pa.m_107277_().m_82399_().m_82557_(at) < (bolt ? 30 * 30 : 10 * 10)) {
                    pa.m_6569_(0.0F).m_107274_();
                }
            });
        }
    }

    private static void hideStrikeClouds(Minecraft mc) {
        // The pass is active for CLEAN_TICKS ticks after the latest mode 1 or 2 strike. With
        // cleanTick 100, it runs for ticks 100 to 111. The initial -100 keeps it off at startup,
        // because 0 - (-100) = 100 ≥ 12.
        if (ticks - cleanTick >= CLEAN_TICKS) return;
        GraniteClient.eachParticle(mc, pa -> {
            // The radius is large (130 blocks) because strikes and beams can span long distances
            // from their launch point.
            if (STRIKE_HIDE.contains(pa.getClass().getSimpleName())
                    && pa.m_107277_().m_82399_().m_82557_(cleanAt) < 130.0 * 130.0) {
                pa.m_6569_(0.0F).m_107274_();
            }
        });
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Hiding again just after the sky is drawn, and before particles, removes particles
        // spawned since the last tick before they can render for a frame.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            hideStrikeClouds(Minecraft.m_91087_());
            hideOrb(Minecraft.m_91087_());
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || STRIKES.isEmpty()) return;
        // The partial tick is kept in a static so the draw helpers can interpolate owner
        // positions. The queued lambda reads it when it runs, after this frame has set it.
        partial = event.getPartialTick();
        GojoFx.Frame f = new GojoFx.Frame(event.getPoseStack(), event.getCamera().m_90583_());
        // The snapshot is immutable, so the deferred draw sees a fixed set even if tick() or
        // receive() changes STRIKES first.
        List<Strike> now = List.copyOf(STRIKES);
        // Drawing is deferred through BlueFx.QUEUE on a snapshot of the strikes.
        BlueFx.QUEUE.add(() -> {
            // Orb bodies issue their own shell and sphere draws, so they run before the two
            // batched buffers are opened.
            for (Strike s : now) orbBody(f, s);
            // Both passes draw without depth testing. Glow is emitted first and cores second, so
            // cores land on top.
            RenderSystem.disableDepthTest();
            BufferBuilder glow = BlueFx.begin(BlueFx.alpha, BlueFx.GLOW);
            for (Strike s : now) draw(glow, f, s, true);
            BlueFx.end(glow);
            BufferBuilder core = BlueFx.begin(BlueFx.alpha, BlueFx.GLOW);
            for (Strike s : now) draw(core, f, s, false);
            BlueFx.end(core);
            RenderSystem.enableDepthTest();
        });
    }

    /**
     * Modes 2 to 9 each have a routine; mode 1 and any other value fall through to the plain
     * strike below.
     */
    static void draw(BufferBuilder b, GojoFx.Frame f, Strike s, boolean glowPass) {
        int age = ticks - s.born();
        if (s.mode() == 2) { beam(b, f, s, age, glowPass); return; }
        if (s.mode() == 3) { aura(b, f, s, age, glowPass); return; }
        if (s.mode() == 4) { charge(b, f, s, glowPass); return; }
        if (s.mode() == 5) { burst(b, f, s, age, glowPass); return; }
        if (s.mode() == 6) { scream(b, f, s, age, glowPass); return; }
        if (s.mode() == 7) { orbCharge(b, f, s, glowPass); return; }
        if (s.mode() == 8) { orbFlight(b, f, s, age, glowPass); return; }
        if (s.mode() == 9) { orbHit(b, f, s, age, glowPass); return; }
        // Plain strike: flickers on every other tick.
        if (age % 2 == 1) return;
        // The fixed seed keeps the coarse shape; flash changes by 31 each tick, so the fine zigzag
        // detail rerolls. Odd ages are skipped above, so with LIFE 5 a strike draws at ages 0, 2
        // and 4.
        int flash = s.seed() + age * 31;
        int col = s.amber() ? PURPLE : BLUE;
        int core = s.amber() ? PURPLE_CORE : BLUE_CORE;
        // The last drawn age (4) uses 60% thickness, and the return below also drops the two side
        // strands and the forks.
        double fade = age == 4 ? 0.6 : 1.0;
        Vec3[] main = zigzag(s.from(), s.to(), 0.075, s.seed(), flash);
        channel(b, f, main, 0.06 * fade, col, core, flash, glowPass);
        if (age == 4) return;
        for (int i = 1; i <= 2; i++)
            channel(b, f, zigzag(s.from(), s.to(), 0.05, s.seed() + i * 71, flash + i), 0.022, col, core,
                    flash + i * 7, glowPass);
        // Short side forks branching off the main channel.
        for (int i = 0; i < 3; i++) {
            // The fork start is a point on the main path, indexed at 0.15 + 0.7·hash of its
            // length.
            Vec3 at = main[(int) (main.length * (0.15 + 0.7 * DomainClient.hash(flash + i, 760)))];
            // The fork heads along the strike direction bent by a hashed direction scaled 1.1,
            // then renormalized, with a length of 1.5 + 3.5·hash.
            Vec3 to = at.m_82549_(s.to().m_82546_(s.from()).m_82541_()
                    .m_82549_(DomainClient.hashDir(flash + i, 761).m_82490_(1.1)).m_82541_()
                    .m_82490_(1.5 + 3.5 * DomainClient.hash(flash + i, 762)));
            channel(b, f, zigzag(at, to, 0.14, flash + i * 13, flash + i * 17), 0.016, col, core,
                    flash + i * 19, glowPass);
        }
    }

    static void beam(BufferBuilder b, GojoFx.Frame f, Strike s, int age, boolean glowPass) {
        // Width is full for ages 0 to 6, then drops by 0.2 per tick: age 7 gives 0.8 and age 10
        // gives 0.2. Age 10 is the last drawn age under BEAM_LIFE 11.
        double width = age < 7 ? 1.0 : 1.0 - (age - 6) * 0.2;
        int flash = s.seed() + age * 31;
        // The roughness of 0.012 keeps the main beam nearly straight; the thinner strands around
        // it use 0.035.
        Vec3[] main = zigzag(s.from(), s.to(), 0.012, s.seed(), flash);
        channel(b, f, main, 0.24 * width, PURPLE, PURPLE_CORE, flash, glowPass);
        for (int i = 1; i <= BEAM_STRANDS; i++)
            channel(b, f, zigzag(s.from(), s.to(), 0.035, s.seed() + i * 71, flash + i), 0.05 * width,
                    PURPLE, PURPLE_CORE, flash + i * 7, glowPass);
        // Six short side branches, each 2 + 4·hash long, come off random points of the beam.
        for (int i = 0; i < 6; i++) {
            Vec3 at = main[(int) (main.length * (0.05 + 0.9 * DomainClient.hash(flash + i, 767)))];
            channel(b, f, zigzag(at, at.m_82549_(DomainClient.hashDir(flash + i, 768)
                            .m_82490_(2.0 + 4.0 * DomainClient.hash(flash + i, 769))), 0.14,
                            flash + i * 13, flash + i * 17),
                    0.025, PURPLE, PURPLE_CORE, flash + i * 19, glowPass);
        }
    }

    static void charge(BufferBuilder b, GojoFx.Frame f, Strike s, boolean glowPass) {
        Entity own = Minecraft.m_91087_().f_91073_.m_6815_(s.owner());
        // The seed carries the charge counter; sparks get denser as it grows.
        int cnt = s.seed();
        // The seed carries the charge counter. Below 6, only multiples of 3 draw; below 12, only
        // even values; after that, every value. Ages are not used, and each new mode 4 packet
        // replaces the previous one in receive().
        if (own == null || cnt % (cnt < 6 ? 3 : cnt < 12 ? 2 : 1) != 0) return;
        double g = cnt / 20.0;
        int flash = s.owner() * 37 + cnt * 31;
        // Worked example at cnt 20, so g = 1: 1 + 7 = 8 arcs, reach 8.8 and thickness 0.022. At
        // cnt 10, so g = 0.5: 2 arcs with reach 0.8 + 8·0.5·0.707 ≈ 3.63.
        crackle(b, f, own, flash, 1 + (int) (7.0 * g * g), 0.8 + CHARGE_REACH * g * Math.sqrt(g),
                0.01 + 0.012 * g, BLUE, BLUE_CORE, flash, glowPass);
    }

    static void burst(BufferBuilder b, GojoFx.Frame f, Strike s, int age, boolean glowPass) {
        Entity own = Minecraft.m_91087_().f_91073_.m_6815_(s.owner());
        if (own == null) return;
        // Positions come from partial-tick interpolation, so the burst tracks a moving owner
        // smoothly between ticks.
        Vec3 feet = own.m_20318_(partial);
        int flash = s.seed() + age * 31;
        // A bolt from the sky onto the owner.
        if (age < SKY_TICKS) {
            // The sky bolt is full for ages 0 to 2, then fades to 0.75, 0.5 and 0.25 at ages 3 to
            // 5. SKY_TICKS 6 ends it there.
            double fade = age < 3 ? 1.0 : 1.0 - (age - 2) / 4.0;
            // The top sits SKY_HEIGHT above the feet, shifted horizontally by (hash - 0.5)·14 on
            // each axis, and keeps that offset for the whole bolt because it uses the fixed seed.
            Vec3 top = feet.m_82520_((DomainClient.hash(s.seed(), 780) - 0.5) * 14.0, SKY_HEIGHT,
                    (DomainClient.hash(s.seed(), 781) - 0.5) * 14.0);
            Vec3 hit = feet.m_82520_(0.0, 0.9, 0.0);
            channel(b, f, zigzag(top, hit, 0.05, s.seed(), flash), 0.06 * fade, PURPLE, PURPLE_CORE, flash,
                    glowPass);
            for (int i = 1; i <= 4; i++)
                channel(b, f, zigzag(top, hit, 0.07, s.seed() + i * 71, flash + i), 0.012 * fade,
                        PURPLE, PURPLE_CORE, flash + i * 7, glowPass);
        }
        // Radial arcs running out along the ground, every fourth one upward.
        if (age < RADIAL_TICKS) {
            // Radial arcs keep full strength through age 7, then fade to 1 - 6/7 ≈ 0.14 at age 13.
            // Their reach grows from 0.2 at age 0 to 1 at age 4.
            double fade = age < 8 ? 1.0 : 1.0 - (age - 7) / 7.0;
            double reach = Math.min(1.0, (age + 1) / 5.0);
            for (int i = 0; i < RADIAL_ARCS; i++) {
                int id = s.seed() + i * 71;
                // Each of the 16 arcs owns an equal angular sector and is jittered up to 0.7 of
                // that sector.
                double angle = (i + DomainClient.hash(id, 782) * 0.7) / RADIAL_ARCS * Math.PI * 2.0;
                double far = RADIAL_REACH * (0.45 + 0.55 * DomainClient.hash(id, 783)) * reach;
                Vec3 at = feet.m_82520_(Math.cos(angle) * 0.4, 0.1 + 1.4 * DomainClient.hash(id, 784),
                        Math.sin(angle) * 0.4);
                // Arcs 3, 7, 11 and 15 rise diagonally; the other twelve end on the ground,
                // snapped by ground().
                Vec3 to = i % 4 == 3
                        ? at.m_82520_(Math.cos(angle) * far * 0.55, far * 0.75, Math.sin(angle) * far * 0.55)
                        : ground(feet.m_82520_(Math.cos(angle) * far, 0.0, Math.sin(angle) * far));
                Vec3[] main = zigzag(at, to, 0.11, id, flash + i);
                channel(b, f, main, 0.02 * fade, PURPLE, PURPLE_CORE, flash + i * 7, glowPass);
                // Sub-branches hash on id + age, so they reroll every tick while the main arc
                // keeps its fixed seed.
                Vec3 from = main[(int) (main.length * (0.3 + 0.5 * DomainClient.hash(id + age, 785)))];
                channel(b, f, zigzag(from, from.m_82549_(DomainClient.hashDir(id + age, 786)
                                .m_82490_(2.0 + 3.0 * DomainClient.hash(id + age, 787))), 0.16, id + 1,
                                flash + i * 13),
                        0.008 * fade, PURPLE, PURPLE_CORE, flash + i * 19, glowPass);
            }
        }
        // Two expanding ground rings, the second one delayed and smaller.
        for (int w = 0; w < 2; w++) {
            // The second ring runs 5 ticks behind the first. Each ring draws for its own ages 1 to
            // RING_TICKS - 1.
            int a = age - w * 5;
            if (a < 1 || a >= RING_TICKS) continue;
            double u = a / (double) RING_TICKS;
            // The ring expands with an ease-out curve. For the first ring at u = 0.5: 1 - 0.25 =
            // 0.75, so the radius is 2 + 19.5 = 21.5. The second ring is 35% smaller.
            double radius = (1.0 - w * 0.35) * (2.0 + 26.0 * (1.0 - (1.0 - u) * (1.0 - u)));
            // 96 jittered points plus a copy of the first one close the loop.
            Vec3[] ring = new Vec3[97];
            for (int i = 0; i < 96; i++) {
                double angle = i / 96.0 * Math.PI * 2.0;
                double r = radius + (DomainClient.hash(flash + i + w * 500, 788) - 0.5) * 1.1;
                ring[i] = ground(feet.m_82520_(Math.cos(angle) * r, 0.0, Math.sin(angle) * r));
            }
            ring[96] = ring[0];
            channel(b, f, ring, 0.02 * (1.0 - u), PURPLE, PURPLE_CORE, flash + w, glowPass);
        }
        // Crackle draws every tick before age 25 and every other tick after that.
        if (age % (age < 25 ? 1 : 2) == 0) {
            // g falls linearly from 1 at age 0 (7 arcs, reach 5) to 0.02 at age 49. The seed term
            // age / 3 * 1013 uses integer division, so the arc layout changes only every 3 ticks.
            double g = 1.0 - age / (double) BURST_LIFE;
            crackle(b, f, own, s.seed() + age / 3 * 1013, 1 + (int) (6.0 * g * g), 1.0 + 4.0 * g,
                    0.01 + 0.012 * g, PURPLE, PURPLE_CORE, flash, glowPass);
        }
    }

    /** Snaps a point onto the terrain surface when it lies within 6 blocks of it. */
    static Vec3 ground(Vec3 at) {
        // Reads the MOTION_BLOCKING heightmap for the block column under the point.
        int top = Minecraft.m_91087_().f_91073_
                .m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(at.f_82479_), (int) Math.floor(at.f_82481_));
        // The point snaps only when the surface is within 6 blocks vertically. Example: y = 64.5
        // with a surface of 62 gives 62.08; with a surface of 80 it stays at 64.58. Either way it
        // is lifted 0.08.
        return new Vec3(at.f_82479_,
                top <= at.f_82480_ + 6.0 && top >= at.f_82480_ - 6.0 ? top + 0.08 : at.f_82480_ + 0.08, at.f_82481_);
    }

    static void crackle(BufferBuilder b, GojoFx.Frame f, Entity own, int seed, int n, double reach, double thick,
            int col, int core, int flash, boolean glowPass) {
        Vec3 feet = own.m_20318_(partial);
        // Each arc starts 0.3 out from the feet at a hashed fraction of the entity height. Its
        // endpoint is clamped to at least 0.05 above the feet, so no arc dips under the ground.
        for (int i = 0; i < n; i++) {
            int id = seed + i * 71;
            Vec3 dir = DomainClient.hashDir(id, 770);
            Vec3 at = feet.m_82520_(dir.f_82479_ * 0.3, own.m_20206_() * DomainClient.hash(id, 771),
                    dir.f_82481_ * 0.3);
            Vec3 to = at.m_82549_(dir.m_82490_(reach * (0.5 + 0.5 * DomainClient.hash(id, 772))));
            channel(b, f, zigzag(at, new Vec3(to.f_82479_, Math.max(to.f_82480_, feet.f_82480_ + 0.05),
                            to.f_82481_), 0.16, id, flash + i),
                    thick, col, core, flash + i * 7, glowPass);
        }
    }

    /** Point in front of the owner's view where a charging orb is held. */
    static Vec3 orbHand(Entity own) {
        Vec3 look = own.m_20252_(partial);
        Vec3 pos = own.m_20318_(partial);
        // The orb sits 1.5 plus the entity width ahead along the look vector, at three quarters of
        // the entity height.
        double d = 1.5 + own.m_20205_();
        return new Vec3(pos.f_82479_ + look.f_82479_ * d, pos.f_82480_ + own.m_20206_() * 0.75 + look.f_82480_ * d,
                pos.f_82481_ + look.f_82481_ * d);
    }

    static void orbBody(GojoFx.Frame f, Strike s) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        int col = s.amber() ? PURPLE : BLUE;
        // Hit flashes: u = (age + partial) / 7, so they draw through age 6. At u = 0.5 the outer
        // shell has radius 5 and alpha 0.4.
        if (s.mode() == 9) {
            // Expanding flash shells at the hit point.
            float u = (ticks - s.born() + partial) / (float) ORB_HIT_FLASH;
            if (u < 1.0F) {
                RenderSystem.disableDepthTest();
                BlueFx.shell(BlueFx.alpha, f, s.from(), 1.5 + 7.0 * u, col, 0.8F * (1.0F - u), 1.2, GojoFx.FINE);
                BlueFx.shell(BlueFx.alpha, f, s.from(), 0.8 + 3.0F * u, s.amber() ? PURPLE_CORE : BLUE_CORE,
                        0.9F * (1.0F - u), 1.6, GojoFx.FINE);
                RenderSystem.enableDepthTest();
            }
            return;
        }
        if (s.mode() != 7 && s.mode() != 8) return;
        Entity own = level.m_6815_(s.owner());
        if (own == null) return;
        boolean flying = s.mode() == 8;
        // A flying orb is centered on its owner's mid-height; a charging one sits at orbHand().
        Vec3 c = flying ? own.m_20318_(partial).m_82520_(0.0, own.m_20206_() * 0.5, 0.0) : orbHand(own);
        // While charging, the orb grows with the charge fraction carried in to.x.
        double r = flying ? ORB_RADIUS : 0.2 + (0.6 - 0.2) * s.to().f_82479_;
        // The charging radius is 0.2 + 0.4·to.x, so a charge fraction of 0.5 gives 0.4. The outer
        // shell is drawn at 2.4 times the radius without depth testing, and the sphere is drawn
        // after it.
        RenderSystem.disableDepthTest();
        BlueFx.shell(BlueFx.alpha, f, c, r * 2.4, col, 0.5F, 1.4, GojoFx.FINE);
        RenderSystem.enableDepthTest();
        BlueFx.sphere(f, c, r, (ticks + partial) / 20.0, s.amber() ? 2 : 0);
    }

    static void orbCharge(BufferBuilder b, GojoFx.Frame f, Strike s, boolean glowPass) {
        Entity own = Minecraft.m_91087_().f_91073_.m_6815_(s.owner());
        if (own == null) return;
        double g = s.to().f_82479_;
        Vec3 c = orbHand(own);
        int col = s.amber() ? PURPLE : BLUE;
        int core = s.amber() ? PURPLE_CORE : BLUE_CORE;
        // The charge fraction travels in to.x. g = 1 gives 2 + 5 = 7 arcs.
        int n = 2 + (int) (5.0 * g);
        // Arcs drawn inward from around the orb.
        for (int i = 0; i < n; i++) {
            // The ids depend on the seed, not the age, so the inward arcs keep their shape until a
            // new packet replaces the strike.
            int id = s.seed() * 31 + i * 71;
            channel(b, f, zigzag(c.m_82549_(DomainClient.hashDir(id, 800)
                            .m_82490_(1.6 + 1.8 * DomainClient.hash(id, 801))), c, 0.13, id, id + 1),
                    0.012 + 0.008 * g, col, core, id + 2, glowPass);
        }
    }

    static void orbFlight(BufferBuilder b, GojoFx.Frame f, Strike s, int age, boolean glowPass) {
        Entity own = Minecraft.m_91087_().f_91073_.m_6815_(s.owner());
        if (own == null) return;
        Vec3 c = own.m_20318_(partial).m_82520_(0.0, own.m_20206_() * 0.5, 0.0);
        Vec3 way = c.m_82546_(s.from());
        int flash = s.seed() + age * 31;
        int col = s.amber() ? PURPLE : BLUE;
        int core = s.amber() ? PURPLE_CORE : BLUE_CORE;
        // Six arcs leave from a 0.63-radius shell around the orb and are rerolled every tick
        // through flash.
        for (int i = 0; i < 6; i++) {
            int id = flash + i * 71;
            Vec3 d = DomainClient.hashDir(id, 802);
            Vec3 at = c.m_82549_(d.m_82490_(0.63));
            channel(b, f, zigzag(at, at.m_82549_(d.m_82549_(DomainClient.hashDir(id, 803).m_82490_(0.7))
                            .m_82541_().m_82490_(0.6 + 1.3 * DomainClient.hash(id, 804))), 0.16, id, id + 1),
                    0.014, col, core, id + 2, glowPass);
        }
        // Trailing arcs back along the path flown so far.
        double back = way.m_82553_();
        // The trail appears only once the orb is at least 1 block from its launch point, which
        // also avoids dividing by a near-zero length below.
        if (back < 1.0) return;
        Vec3 dir = way.m_82490_(1.0 / back);
        for (int i = 0; i < 3; i++) {
            int id = flash + i * 131;
            // Each trail is at most as long as the distance flown, or 5 + 5·hash when that is
            // shorter, and its tip is jittered by 1.1.
            Vec3 to = c.m_82546_(dir.m_82490_(Math.min(back, 5.0 + 5.0 * DomainClient.hash(id, 805))))
                    .m_82549_(DomainClient.hashDir(id, 806).m_82490_(1.1));
            channel(b, f, zigzag(c, to, 0.09, id, id + 1), 0.02, col, core, id + 2, glowPass);
        }
    }

    static void orbHit(BufferBuilder b, GojoFx.Frame f, Strike s, int age, boolean glowPass) {
        Vec3 c = s.from();
        int flash = s.seed() + age * 31;
        int col = s.amber() ? PURPLE : BLUE;
        int core = s.amber() ? PURPLE_CORE : BLUE_CORE;
        // Fade is full for ages 0 to 6, then drops by 1/16 per tick; the last drawn age, 21, gives
        // 0.0625.
        double fade = age < 7 ? 1.0 : Math.max(0.0, 1.0 - (age - 6) / 16.0);
        // The arcs reach full length by age 2.
        double reach = Math.min(1.0, (age + 1) / 3.0);
        for (int i = 0; i < ORB_HIT_ARCS; i++) {
            int id = s.seed() + i * 71;
            Vec3 d = DomainClient.hashDir(id, 807);
            double far = ORB_HIT_REACH * (0.4 + 0.6 * DomainClient.hash(id, 808)) * reach;
            // Every third arc (i % 3 == 0) is pulled down by 0.6 of its reach. An arc ending more
            // than 1 block below the center is snapped onto the ground.
            Vec3 to = c.m_82520_(d.f_82479_ * far, Math.abs(d.f_82480_) * far * 0.8 - (i % 3 == 0 ? far * 0.6 : 0.0),
                    d.f_82481_ * far);
            if (to.f_82480_ < c.f_82480_ - 1.0) to = ground(to);
            channel(b, f, zigzag(c, to, 0.11, id, flash + i), 0.02 * fade, col, core, flash + i * 7, glowPass);
        }
        // Expanding ground ring.
        if (age < ORB_HIT_RING) {
            double u = age / (double) ORB_HIT_RING;
            // Same ease-out as the burst rings: at u = 0.5, radius = 1.5 + 17·0.75 = 14.25.
            double radius = 1.5 + ORB_RING_RADIUS * (1.0 - (1.0 - u) * (1.0 - u));
            Vec3[] ring = new Vec3[73];
            for (int i = 0; i < 72; i++) {
                double angle = i / 72.0 * Math.PI * 2.0;
                double r = radius + (DomainClient.hash(flash + i, 809) - 0.5) * 0.9;
                ring[i] = ground(c.m_82520_(Math.cos(angle) * r, 0.0, Math.sin(angle) * r));
            }
            ring[72] = ring[0];
            channel(b, f, ring, 0.018 * (1.0 - u), col, core, flash, glowPass);
        }
    }

    static void scream(BufferBuilder b, GojoFx.Frame f, Strike s, int age, boolean glowPass) {
        Entity own = Minecraft.m_91087_().f_91073_.m_6815_(s.owner());
        // Odd ages are skipped, so a scream flickers, drawing at ages 0, 2, … 16.
        if (own == null || age % 2 == 1) return;
        // Bolts fanning out from just below the owner's eyes.
        Vec3 dir = s.to().m_82546_(s.from()).m_82541_();
        Vec3 start = own.m_20299_(partial).m_82549_(dir.m_82490_(0.3)).m_82520_(0.0, -0.18, 0.0);
        int flash = s.seed() + age * 31;
        int col = s.amber() ? PURPLE : BLUE;
        int core = s.amber() ? PURPLE_CORE : BLUE_CORE;
        for (int i = 0; i < SCREAM_BOLTS; i++) {
            int id = flash + i * 71;
            // Each bolt bends the main direction by a hashed direction scaled by SCREAM_SPREAD and
            // reaches 4 + 6·hash.
            Vec3 to = start.m_82549_(dir.m_82549_(DomainClient.hashDir(id, 790).m_82490_(SCREAM_SPREAD)).m_82541_()
                    .m_82490_(SCREAM_MIN + SCREAM_ADD * DomainClient.hash(id, 791)));
            channel(b, f, zigzag(start, to, 0.1, id, flash + i), 0.022, col, core, flash + i * 7, glowPass);
        }
    }

    static void aura(BufferBuilder b, GojoFx.Frame f, Strike s, int age, boolean glowPass) {
        Entity own = Minecraft.m_91087_().f_91073_.m_6815_(s.owner());
        // Draw cadence is every 4 ticks before age 8, every 2 before 16, then every tick: ages 0,
        // 4, 8, 10, 12, 14, 16, 17, 18 and onward.
        if (own == null || age % (age < 8 ? 4 : age < 16 ? 2 : 1) != 0) return;
        // Grows over AURA_GROW ticks, then fades out until AURA_LIFE.
        double g = Math.min(1.0, age / (double) AURA_GROW);
        // Fade starts after age 25; at age 30 it is 1 - 5/30·6 = 1 - 5/6 ≈ 0.17.
        double fade = age > AURA_GROW ? 1.0 - (age - AURA_GROW) / (double) (AURA_LIFE - AURA_GROW) : 1.0;
        int flash = s.seed() + age * 31;
        int col = s.amber() ? PURPLE : BLUE;
        int core = s.amber() ? PURPLE_CORE : BLUE_CORE;
        // Arc count grows with g². At age 12, g = 0.48, so 1 + (int)(9·0.23) = 3 arcs. At age 25
        // there are 10 arcs.
        int n = 1 + (int) (AURA_ARCS * g * g * fade);
        Vec3 feet = own.m_20318_(partial);
        for (int i = 0; i < n; i++) {
            // The id term age / 3 * 1013 moves the arc layout only every 3 ticks.
            int id = s.seed() + i * 71 + age / 3 * 1013;
            Vec3 dir = DomainClient.hashDir(id, 770);
            Vec3 at = feet.m_82520_(dir.f_82479_ * 0.3, own.m_20206_() * DomainClient.hash(id, 771),
                    dir.f_82481_ * 0.3);
            Vec3 to = at.m_82549_(dir.m_82490_(0.8
                    + AURA_REACH * g * Math.sqrt(g) * (0.5 + 0.5 * DomainClient.hash(id, 772))));
            to = new Vec3(to.f_82479_, Math.max(to.f_82480_, feet.f_82480_ + 0.05), to.f_82481_);
            Vec3[] main = zigzag(at, to, 0.16, id, flash + i);
            channel(b, f, main, (0.01 + 0.024 * g) * fade, col, core, flash + i * 7, glowPass);
            // Secondary forks need g ≥ 0.5, i.e. age ≥ 12.5; with the cadence above, they first
            // appear at age 14.
            if (g < 0.5) continue;
            Vec3 from = main[(int) (main.length * (0.2 + 0.6 * DomainClient.hash(id, 773)))];
            Vec3 tip = from.m_82549_(DomainClient.hashDir(id, 774).m_82490_(1.0 + 2.0 * g));
            channel(b, f, zigzag(from, new Vec3(tip.f_82479_, Math.max(tip.f_82480_, feet.f_82480_ + 0.05),
                            tip.f_82481_), 0.16, id + 1, flash + i * 13),
                    0.012 * fade, col, core, flash + i * 19, glowPass);
        }
    }

    /**
     * Midpoint-displacement lightning path from a to z. The first two levels
     * use the fixed seed, the finer ones the flickering seed.
     */
    static Vec3[] zigzag(Vec3 a, Vec3 z, double rough, int fix, int flash) {
        // The number of levels is ceil(log2(len / 0.3)), clamped to 3–7. A 10-block path gives
        // log2(33.3) ≈ 5.06, so 6 levels and 2^6 + 1 = 65 points. Paths shorter than 1 block still
        // get 3 levels, which is 9 points.
        double len = z.m_82546_(a).m_82553_();
        Vec3[] basis = GojoFx.basis(z.m_82546_(a).m_82541_());
        // Each level inserts a displaced midpoint into every segment, doubling the segment count.
        // Displacement starts at len·rough and shrinks by a factor of 0.58 per level.
        List<Vec3> p = new ArrayList<>(List.of(a, z));
        double d = len * rough;
        int levels = Math.max(3, Math.min(7, (int) Math.ceil(Math.log(Math.max(len, 1.0) / 0.3) / Math.log(2.0))));
        for (int l = 0; l < levels; l++) {
            List<Vec3> q = new ArrayList<>();
            // The first two levels use the fixed seed, so the coarse outline holds steady across
            // ticks while finer levels flicker with flash.
            int seed = l < 2 ? fix + l * 1009 : flash + l * 1009;
            for (int i = 0; i + 1 < p.size(); i++) {
                q.add(p.get(i));
                q.add(p.get(i).m_82549_(p.get(i + 1)).m_82490_(0.5)
                        .m_82549_(basis[0].m_82490_((DomainClient.hash(seed + i, 763) - 0.5) * 2.0 * d))
                        .m_82549_(basis[1].m_82490_((DomainClient.hash(seed + i, 764) - 0.5) * 2.0 * d)));
            }
            // The end point is appended after the loop because the loop only adds each segment's
            // start and midpoint.
            q.add(z);
            p = q;
            d *= 0.58;
        }
        return p.toArray(new Vec3[0]);
    }

    /** Draws one channel as a tube: wide blotchy glow or thin jittery core, faded near the camera. */
    static void channel(BufferBuilder b, GojoFx.Frame f, Vec3[] p, double thick, int col, int core, int seed,
            boolean glowPass) {
        int n = p.length;
        double[] r = new double[n];
        int[] c = new int[n];
        float[] a = new float[n];
        for (int i = 0; i < n; i++) {
            // The radius is tapered at both ends: points within 1/12 of either end shrink toward
            // zero, so u = 0.04 gives half radius.
            double u = i / (n - 1.0);
            double tip = Math.min(1.0, Math.min(u, 1.0 - u) * 12.0);
            // Alpha is 0 within 1.5 blocks of the camera and rises to full at 4 blocks, so
            // channels passing through the viewer do not fill the screen.
            double near = Math.min(1.0, Math.max(0.0, (p[i].m_82554_(f.cam()) - 1.5) / 2.5));
            if (glowPass) {
                // The glow radius blends two hashed values across blocks of 12 points, which gives
                // smooth blotches.
                double blot = Mth.m_14139_(i % 12 / 12.0, DomainClient.hash(seed + i / 12, 765),
                        DomainClient.hash(seed + i / 12 + 1, 765));
                // The glow radius runs from 2.5 to 9.5 times the thickness, capped at GLOW_MAX; a
                // beam's 0.24 thickness gives 0.6 to 2.28, capped at 0.7. The added 0.002 keeps
                // the tapered tips above zero.
                r[i] = Math.min(GLOW_MAX, (thick * 2.5 + thick * 7.0 * blot) * tip) + 0.002;
            } else {
                // The core radius is rerolled every 2 points between 0.45 and 1.55 times the
                // thickness, which gives the jitter.
                r[i] = thick * (0.45 + 1.1 * DomainClient.hash(seed + i / 2, 766)) * tip + 0.002;
            }
            c[i] = glowPass ? col : core;
            a[i] = (glowPass ? 0.6F : 1.0F) * (float) near;
        }
        BlueFx.tube(b, f, p, r, c, a, glowPass ? 12 : 5, glowPass ? 1.6 : 0.0);
    }

    /**
     * Particle names cleared within 130 blocks of the latest strike or beam launch point for
     * CLEAN_TICKS ticks.
     */
    static final Set<String> STRIKE_HIDE = Set.of(
            "OverlayParticle", "ExplodeParticle", "HugeExplosionParticle",
            "HugeExplosionSeedParticle", "PlayerCloudParticle", "EndRodParticle",
            "ParticleThunderBlueParticle", "ParticleThunderBlueMiniParticle");
    static final int CLEAN_TICKS = 12;
    /**
     * Starting far in the past keeps the hiding window closed until the first strike arrives.
     */
    static int cleanTick = -100;
    static Vec3 cleanAt = Vec3.f_82478_; // launch point of the latest strike or beam

    /**
     * Colors are 0xRRGGBB. The outer colors feed the glow pass and the *_CORE colors feed the core
     * pass.
     */
    static final int BLUE = 0x6090F0;
    static final int BLUE_CORE = 0xF2FAFF;
    static final int PURPLE = 0xF050F0, PURPLE_CORE = 0xFFF6FF;

    // Plain strike.
    static final int LIFE = 5;
    /**
     * Upper bound on glow tube radius in channel().
     */
    static final double GLOW_MAX = 0.7;

    // Beam.
    static final int BEAM_LIFE = 11, BEAM_STRANDS = 7;

    // Aura.
    static final int AURA_GROW = 25;
    /**
     * The lifetime for mode 3 in tick(). The last drawn age, 30, still fades to 1 - 5/6 ≈ 0.17.
     */
    static final int AURA_LIFE = 31;
    /**
     * Maximum number of extra aura arcs at full growth and no fade.
     */
    static final int AURA_ARCS = 9;
    static final double AURA_REACH = 6.0;

    // Charge and burst.
    static final int CHARGE_LIFE = 3;
    /**
     * The lifetime for mode 5 in tick(). At the last drawn age, 49, the crackle factor is 0.02.
     */
    static final int BURST_LIFE = 50;
    /**
     * Ages, in burst ticks, for the sky bolt, the radial arcs and the ground rings.
     */
    static final int SKY_TICKS = 6;
    static final int RADIAL_TICKS = 14;
    static final int RADIAL_ARCS = 16;
    static final int RING_TICKS = 16;
    /**
     * Added reach of charge crackle at a full counter of 20.
     */
    static final double CHARGE_REACH = 8.0;
    static final double SKY_HEIGHT = 70.0;
    static final double RADIAL_REACH = 24.0;
    static final double RING_RADIUS = 28.0;
    /**
     * Shake strength added for witnesses within 40 blocks of a burst's owner.
     */
    static final float BURST_SHAKE = 0.8F;

    // Scream.
    static final int SCREAM_LIFE = 17, SCREAM_BOLTS = 4;
    /**
     * Scream bolt bend and length range: 4 to 10 before the hash term is applied.
     */
    static final double SCREAM_SPREAD = 0.4, SCREAM_MIN = 4.0, SCREAM_ADD = 6.0;

    // Orb.
    static final int ORB_LIFE = 24, ORB_HIT_LIFE = 22;
    static final int ORB_HIT_ARCS = 18, ORB_HIT_RING = 11;
    /**
     * Radius of a flying orb; charging orbs use 0.2 to 0.6 instead.
     */
    static final double ORB_RADIUS = 0.7;
    /**
     * ORB_HIT_FLASH is the number of ticks the hit flash shells take to expand and fade.
     */
    static final double ORB_HIT_REACH = 15.0, ORB_HIT_FLASH = 7.0;
    static final double ORB_RING_RADIUS = 17.0;
    /**
     * Particle names cleared within 30 blocks of an orb hit while it lives.
     */
    static final Set<String> ORB_HIDE = Set.of(
            "HugeExplosionParticle", "HugeExplosionSeedParticle", "ExplodeParticle",
            "PlayerCloudParticle", "CritParticle");

    /**
     * Particle names cleared within 40 blocks of the amber anchor.
     */
    static final Set<String> BLUE_SPARKS = Set.of(
            "ParticleThunderBlueParticle", "ParticleThunderBlueMiniParticle");

    /** Partial tick of the frame being rendered. */
    static float partial;

    /**
     * Like cleanTick, this starts far in the past so spark hiding is off until an amber strike
     * arrives. amberAt is only meaningful while ticks - amberTick < SPARK_TICKS.
     */
    static int amberTick = -100;
    static final int SPARK_TICKS = 12;
    static Vec3 amberAt = Vec3.f_82478_;
}
