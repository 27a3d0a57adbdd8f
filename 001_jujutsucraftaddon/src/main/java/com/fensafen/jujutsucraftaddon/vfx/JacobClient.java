/*
 * Client-side staging of the Jacob's ladder VFX. Each client tick it finds jjc circle entities
 * that have a technique-28 caster within 64 blocks and keeps a Ladder for each, keyed by entity
 * id, along with a set of seen angel entities. The first new angel near a ladder fixes that
 * ladder's beam tick. The shared ticks counter then drives the summon, hold, strike, beam and fade
 * sounds, a single camera shake and the ladder's end. While the VFX are active, the jjc entities
 * are hidden, jjc particles and lightning sounds near a ladder are removed, and JacobFx draws the
 * ladders after particles. A level change clears all tracked state, and the toggle key flips the
 * global VFX switch.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.CritParticle;
import net.minecraft.client.particle.EndRodParticle;
import net.minecraft.client.particle.FireworkParticles;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class JacobClient {
    /** Ticks from an angel's appearance to the beam. */
    static final int ANGEL_TO_BEAM = 9;
    /** Ticks from the release to the angel's appearance. */
    static final int RELEASE_TO_ANGEL = 8;

    static final int FULL_CHARGE = 50;

    /** Toggle VFX on/off (bound in Controls, category vfxjjkuaddon). */
    static final KeyMapping TOGGLE = new KeyMapping(
            "key.vfxjjkuaddon.toggle", InputConstants.Type.KEYSYM,
            296, "key.categories.vfxjjkuaddon");

    /**
     * Timing state of one ladder, with each tick value read against JacobClient.ticks: seen is the
     * tick it was first tracked, beam the tick the beam starts, gone the tick it ended and release
     * the estimated release tick, each -1 until set; sounded and shook make the strike sounds and
     * the shake happen once.
     */
    static final class Ladder {
        /** The jjc circle entity this ladder follows. */
        final Entity circle;
        final int seen;
        int beam = -1, gone = -1, release = -1;
        boolean sounded, shook;
        HoldSound hold;
        /** Follows the circle so the ladder moves with it. */
        Vec3 top;
        /** Ground height beneath the circle. */
        double ground;
        /** Size of the circle entity, from GojoClient.size. */
        double size = 1;

        Ladder(Entity circle, int seen) {
            this.circle = circle;
            this.seen = seen;
            top = circle.m_20182_();
            // A placeholder 30 below the circle, kept until the first ray cast replaces it.
            ground = top.f_82480_ - 30;
        }

        /** Render scale derived from the size. */
        double scale(double now) {
            // now is ignored; size 1 gives 4/22 ≈ 0.18 and size 11 gives 2.
            return 4 * this.size / 22.0;
        }
    }

    static final Map<Integer, Ladder> LADDERS = new HashMap<>();
    /** Ladder angels seen and not yet removed. */
    private static final Set<Entity> ANGELS = new HashSet<>();
    static int ticks;
    private static ClientLevel lastLevel;
    private static EntityType<?> circleType, angelType;
    private static boolean looked;
    private static Map<ParticleRenderType, Queue<Particle>> particles;

    private JacobClient() {}

    /** Re-checked per use so a config change takes effect without a restart. */
    static boolean active() {
        return VfxJjkuAddon.VFX_ENABLED.get() && VfxJjkuAddon.JACOB_VFX.get();
    }

    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    static final class Keys {
        @SubscribeEvent
        public static void register(RegisterKeyMappingsEvent e) {
            e.register(TOGGLE);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // The loop consumes every queued press, so two presses in one tick switch the setting off
        // and back on. Only VFX_ENABLED flips, not JACOB_VFX, and it is saved at once.
        while (TOGGLE.m_90859_()) {
            boolean on = !VfxJjkuAddon.VFX_ENABLED.get();
            VfxJjkuAddon.VFX_ENABLED.set(on);
            VfxJjkuAddon.VFX_ENABLED.save();
            mc.f_91065_.m_93063_(
                    Component.m_237115_(on ? "msg.vfxjjkuaddon.on" : "msg.vfxjjkuaddon.off"), false);
        }
        // This runs ahead of the null check below, so leaving a world also empties both maps.
        if (mc.f_91073_ != lastLevel) { // a new level starts with no ladders
            LADDERS.clear();
            ANGELS.clear();
            lastLevel = mc.f_91073_;
        }
        // This returns before ticks advances, so every tick-based timing below waits as well.
        if (mc.f_91073_ == null
                || mc.m_91104_()) return;
        // Entity types are resolved only once. If the circle type is not found, every later tick
        // stops here and ticks never advances.
        if (!looked) {
            circleType = VfxJjkuAddon.jjcType("entity_jacobs_ladder_circle");
            angelType = VfxJjkuAddon.jjcType("entity_jacobs_ladder_angel");
            looked = true;
        }
        if (circleType == null)
            return;
        ticks++;
        // Ladders are tracked even while the VFX are off.
        boolean on = active();
        // Removed angels leave the set first, so the hiding and particle checks see only live
        // ones.
        ANGELS.removeIf(Entity::m_213877_);
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (e.m_6095_() == circleType && !LADDERS.containsKey(e.m_19879_())) {
                // A circle only counts with a caster of the technique nearby.
                if (!angelNear(mc, e.m_20182_()))
                    continue;
                Ladder l = new Ladder(e, ticks);
                LADDERS.put(e.m_19879_(), l);
                // When the VFX are off at creation, no summon sound plays, and the ground keeps
                // its placeholder until the loop below ray-casts it.
                if (on) {
                    l.ground = ground(mc, l.top);
                    play(mc, l, "jacob_summon");
                }
            } else if (e.m_6095_() == angelType && ANGELS.add(e)) {
                // The first angel near a ladder times its beam.
                Ladder l = nearest(e.m_20182_(), 64);
                if (l != null && l.beam < 0) {
                    // Example: a first angel seen at tick 100 gives beam 100 + 9 - 4 = 105 and
                    // release max(seen, 92); a ladder seen at 95 gets release 95, so release never
                    // precedes seen.
                    l.beam = ticks + ANGEL_TO_BEAM - 4;
                    l.release = Math.max(l.seen, ticks - RELEASE_TO_ANGEL);
                }
            }
        }
        for (var it = LADDERS.values().iterator(); it.hasNext(); ) {
            Ladder l = it.next();
            // Ends when the circle is removed or after 900 ticks.
            if (l.gone < 0 && ((l.circle.m_213877_()) || ticks - l.seen > 900)) {
                l.gone = ticks;
                // The fade sound only follows a ladder that fired its beam.
                if (on && l.beam >= 0)
                    play(mc, l, "jacob_fade");
            }
            if (l.gone < 0) {
                l.top = l.circle.m_20182_(); // follows the circle
                // Ground follows the circle only until the beam starts, so the beam's foot stays
                // fixed once it fires.
                if (l.beam < 0 || ticks < l.beam)
                    l.ground = ground(mc, l.top);
                l.circle.m_6842_(on); // the circle entity is hidden while the VFX draw
                if (l.circle instanceof LivingEntity le)
                    l.size = GojoClient.size(le);
            }
            // The looping hold sound starts once the ladder is 30 ticks old and still has no beam;
            // hold being set keeps it from starting twice.
            if (on && l.hold == null && l.gone < 0 && l.beam < 0
                    && ticks - l.seen >= 30) {
                l.hold = new HoldSound(l);
                mc.m_91106_().m_120367_(l.hold);
            }
            // With beam at 105, the strike and beam sounds play at 106 and the shake at 109.
            if (on && l.beam >= 0 && ticks >= l.beam + 1 && !l.sounded) {
                l.sounded = true;
                play(mc, l, "jacob_strike");
                play(mc, l, "jacob_beam");
            }
            // Camera shake fades with the distance from the beam's foot.
            if (on && l.beam >= 0 && ticks >= l.beam + 4 && !l.shook
                    && mc.f_91074_ != null) {
                l.shook = true;
                // near is 1 at the beam's foot and falls linearly to 0 at 45 blocks; at 9 blocks
                // it is 0.8, giving add 0.72 and kick 4.
                float near = (float) Math.max(0, 1
                        - mc.f_91074_.m_20182_().m_82554_(new Vec3(l.top.f_82479_, l.ground, l.top.f_82481_)) / 45);
                ClientShake.add(0.9F * near);
                ClientShake.kick(5 * near);
            }
            // An entry stays for 31 ticks after gone, so JacobFx still receives ended ladders over
            // that span, while the LadderSound fade reaches 0 at 30.
            if (l.gone >= 0 && ticks - l.gone > 30)
                it.remove();
        }
        // on is written every tick, so angels become visible again as soon as the VFX are off.
        for (Entity a : ANGELS)
            a.m_6842_(on);
        if (on && !LADDERS.isEmpty())
            removeJjcParticles(mc);
        // Keeps jjc's own effects near ladders and angels hidden.
        if (on && ticks % 5 == 0) {
            for (Ladder l : LADDERS.values())
                JjcHide.mark(l.top, 64, 20, JJC);
            for (Entity a : ANGELS)
                JjcHide.mark(a.m_20182_(), 16, 20, JJC);
        }
    }

    /** Whether a caster using technique 28 stands within 64 blocks horizontally. */
    private static boolean angelNear(Minecraft mc, Vec3 at) {
        // Despite its name, this checks casters, not angels: it returns true for the first caster
        // within 64 blocks horizontally (4096 squared) whose technique is 28, and height is
        // ignored.
        for (LivingEntity p : GojoClient.casters(mc.f_91073_)) {
            double dx = p.m_20185_() - at.f_82479_, dz = p.m_20189_() - at.f_82481_;
            if (dx * dx + dz * dz < 64 * 64 && GojoClient.technique(p, 28))
                return true;
        }
        return false;
    }

    /**
     * Picks the closest live ladder by horizontal distance strictly under max. Ladders exactly max
     * away, or already gone, are never returned, and null means there are none.
     */
    private static Ladder nearest(Vec3 p, double max) {
        Ladder best = null;
        double bd = max * max;
        for (Ladder l : LADDERS.values()) {
            double dx = l.top.f_82479_ - p.f_82479_, dz = l.top.f_82481_ - p.f_82481_, d = dx * dx + dz * dz;
            if (l.gone < 0 && d < bd) {
                bd = d;
                best = l;
            }
        }
        return best;
    }

    /** Height of the first block up to 128 below the circle, or 40 below it on a miss. */
    private static double ground(Minecraft mc, Vec3 top) {
        // Casts straight down 128 blocks against block colliders, ignores fluids, and uses the
        // player as the context entity.
        var hit = mc.f_91073_.m_45547_(new ClipContext(top, top.m_82520_(0, -128, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
        return hit.m_6662_() == HitResult.Type.MISS ? top.f_82480_ - 40 : hit.m_82450_().f_82480_;
    }

    private static void play(Minecraft mc, Ladder l, String name) {
        mc.m_91106_().m_120367_(new LadderSound(l, name));
    }

    /** A ladder sound halfway down the column that fades out with the ladder. */
    static final class LadderSound extends AbstractTickableSoundInstance {
        private final Ladder l;
        private final String name;

        /**
         * Placed once at mid height between top and ground and never moved after that; it starts
         * at volume 4, does not loop and uses linear attenuation.
         */
        LadderSound(Ladder l, String name) {
            super(SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", name)), SoundSource.PLAYERS, RandomSource.m_216327_());
            this.l = l;
            this.name = name;
            this.f_119573_ = 4;
            this.f_119579_ = 0;
            this.f_119582_ = false;
            this.f_119580_ = SoundInstance.Attenuation.LINEAR;
            this.f_119575_ = l.top.f_82479_;
            this.f_119576_ = (l.top.f_82480_ + l.ground) / 2;
            this.f_119577_ = l.top.f_82481_;
        }

        @Override
        public boolean m_7784_() {
            return true;
        }

        @Override
        public void m_7788_() {
            if (this.m_7801_())
                return;
            // Turning the VFX off stops the sound at once, even before the ladder ends.
            if (!active()) {
                this.m_119609_();
                return;
            }
            if (l.gone < 0)
                return;
            // Volume is set to k itself, so it is 1 on the tick the ladder ends and 0.5 fifteen
            // ticks later; at 30 ticks the sound stops and FugaSelfTest receives its name.
            float k = 1 - (ticks - l.gone) / 30f;
            this.f_119573_ = Math.max(k, 0);
            if (k <= 0) {
                this.m_119609_();
                FugaSelfTest.stopped(name);
            }
        }
    }

    /**
     * Looping hold sound that follows the circle and fades out once the beam starts,
     * the ladder ends or the VFX are turned off.
     */
    static final class HoldSound extends AbstractTickableSoundInstance {
        private final Ladder l;
        private int fade = -1;

        HoldSound(Ladder l) {
            super(SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "jacob_hold")), SoundSource.PLAYERS, RandomSource.m_216327_());
            this.l = l;
            this.f_119573_ = 3;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119582_ = false;
            this.f_119580_ = SoundInstance.Attenuation.LINEAR;
            this.f_119575_ = l.top.f_82479_;
            this.f_119576_ = l.top.f_82480_;
            this.f_119577_ = l.top.f_82481_;
        }

        @Override
        public void m_7788_() {
            this.f_119575_ = l.top.f_82479_;
            this.f_119576_ = l.top.f_82480_;
            this.f_119577_ = l.top.f_82481_;
            // Fading starts only once, when the ladder ends, its beam tick is reached or the VFX
            // go off.
            if (fade < 0 && (l.gone >= 0 || l.beam >= 0 && ticks >= l.beam || !active()))
                fade = 4;
            if (fade >= 0) {
                // fade runs 4, 3, 2, 1, 0, which gives volumes 3, 2.25, 1.5, 0.75 and 0; the sound
                // stops on the tick fade is 0, five ticks after fading began.
                this.f_119573_ = 3f * fade / 4;
                if (fade-- == 0)
                    this.m_119609_();
            }
        }
    }

    /** Lightning sounds near any ladder are silenced while the VFX are enabled. */
    @SubscribeEvent
    public static void sound(net.minecraftforge.client.event.sound.PlaySoundEvent event) {
        if (event.getSound() == null || LADDERS.isEmpty() || !active())
            return;
        String path = event.getSound().m_7904_().toString();
        if (!path.equals("minecraft:entity.lightning_bolt.thunder")
                && !path.equals("minecraft:entity.lightning_bolt.impact"))
            return;
        Vec3 at = new Vec3(event.getSound().m_7772_(), event.getSound().m_7780_(), event.getSound().m_7778_());
        for (Ladder l : LADDERS.values())
            if (new Vec3(l.top.f_82479_, Math.max(l.ground, Math.min(at.f_82480_, l.top.f_82480_)), l.top.f_82481_).m_82557_(at) < 64) {
                event.setSound(null);
                return;
            }
    }

    /**
     * Passed to JjcHide.mark; the three particle names match the classes removeJjcParticles
     * filters.
     */
    static final Set<String> JJC = Set.of("EndRodParticle", "OverlayParticle", "CritParticle", "SOUND");

    /**
     * Removes end rod, firework overlay and crit particles inside a ladder's column
     * or within 3 blocks of an angel.
     */
    private static void removeJjcParticles(Minecraft mc) {
        // The particle engine's private map from render type to queue is read once by reflection
        // and cached, and removals act on the live queues.
        if (particles == null)
            particles = ObfuscationReflectionHelper.getPrivateValue(ParticleEngine.class, mc.f_91061_, "f_107289_");
        for (Queue<Particle> q : particles.values())
            q.removeIf(p -> {
                if (!(p instanceof EndRodParticle) && !(p instanceof FireworkParticles.OverlayParticle)
                        && !(p instanceof CritParticle))
                    return false;
                Vec3 c = p.m_107277_().m_82399_();
                for (Ladder l : LADDERS.values()) {
                    double dx = c.f_82479_ - l.top.f_82479_, dz = c.f_82481_ - l.top.f_82481_;
                    // A particle is inside a column when it is under 30 blocks away horizontally
                    // (900 squared) and between 10 below ground and 30 above top; angels also
                    // claim particles within 3 blocks (9 squared).
                    if (dx * dx + dz * dz < 900 && c.f_82480_ > l.ground - 10 && c.f_82480_ < l.top.f_82480_ + 30)
                        return true;
                }
                for (Entity a : ANGELS)
                    if (a.m_20182_().m_82557_(c) < 9)
                        return true;
                return false;
            });
    }

    @SubscribeEvent
    public static void render(net.minecraftforge.client.event.RenderLevelStageEvent event) {
        // Drawing happens only at the after-particles stage, with at least one ladder tracked and
        // the VFX active.
        if (event.getStage() != net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || LADDERS.isEmpty()
                || !active())
            return;
        JacobFx.render(event, LADDERS.values(), ticks);
    }
}
