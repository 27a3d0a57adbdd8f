package com.fensafen.jujutsucraftaddon.vfx;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client half of the JJKU cursed-energy aura restyle.
 *
 * JJKU's aura particles are found each tick, marked on the nearest player and retired;
 * every marked player then gets its own fleck aura drawn after the particle stage.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
final class CeAuraClient {
    /** JJKU particle classes that signal an active aura. */
    static final Set<String> JJKU_PARTICLES =
            Set.of("CursedEnergyAuraParticle", "CeSmokeParticle", "CeLightningParticle");

    /** Fleck counts per actor: bright swarm and dim mass. */
    static final int BRIGHT = 30;
    static final int DARK = 14;
    /** Textured flecks' period in ticks: one full rise+dissolve cycle per loop. */
    static final int LIFE = 13;
    /** Fade-in/out in ticks, so the effect swells in and melts out on release. */
    static final int FADE_IN = 6;
    static final int FADE_OUT = 8;
    /** Default CE color; a capability still holding it falls back to the technique color. */
    static final int JJKU_DEFAULT = 0x40E0E6;

    /** id -> {first ticks, last ticks}; entries retire once ticks - last > FADE_OUT. */
    static final Map<Integer, int[]> AURAS = new HashMap<>();
    /**
     * Counts only unpaused client ticks while a world is loaded, so fades stop while the game is
     * paused.
     */
    static int ticks;

    private static final ResourceLocation TEX =
            new ResourceLocation("jujutsucraftaddon", "textures/vfx/ce/fleck.png");

    private static boolean varsLooked;
    private static Capability<?> varsCap;
    private static Field red, green, blue;

    private CeAuraClient() {
    }

    static boolean on() {
        return VfxJjkuAddon.VFX_ENABLED.get() && VfxJjkuAddon.CE_AURA_VFX.get();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick; the START phase would otherwise advance the clock twice.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Entity ids mean nothing in another world, so the entries are dropped on leaving it.
        if (mc.f_91073_ == null) {
            AURAS.clear();
            return;
        }
        if (mc.m_91104_()) return;
        ticks++;
        // Retiring runs before the on() check, so switching the feature off still lets existing
        // auras expire.
        AURAS.values().removeIf(aura -> ticks - aura[1] > FADE_OUT);
        if (!on()) return; // feature off: leave JJKU's particles alone
        GraniteClient.eachParticle(mc, particle -> {
            if (!JJKU_PARTICLES.contains(particle.getClass().getSimpleName())) return;
            Vec3 at = particle.m_107277_().m_82399_();
            // Each particle belongs to the nearest player within 3.5 blocks of the centre of its
            // bounding box.
            Player p = mc.f_91073_.m_45924_(at.f_82479_, at.f_82480_, at.f_82481_, 3.5, false);
            if (p != null) {
                // The first tick is set only when the entry is created, and the last tick is
                // refreshed on every sighting. A steady aura therefore stays fully faded in.
                AURAS.computeIfAbsent(p.m_19879_(), id -> new int[]{ticks, ticks})[1] = ticks;
            }
            // The particle is hidden and removed even when no player claims it, so JJKU's own look
            // never shows while the feature is on.
            particle.m_6569_(0f);
            particle.m_107274_();
        });
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || AURAS.isEmpty() || !on()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        GojoFx.Frame f = new GojoFx.Frame(event.getPoseStack(), event.getCamera().m_90583_());
        float pt = event.getPartialTick();
        float t = ticks + pt;
        // Closures are collected first and queued in one step; BlueFx draws them later from QUEUE.
        List<Runnable> draws = new ArrayList<>();
        AURAS.forEach((id, aura) -> {
            // Entries for unloaded entities are skipped but kept, so they retire through the
            // normal timeout.
            Entity e = mc.f_91073_.m_6815_(id);
            if (e == null) return;
            int col = color(mc, e);
            // k is the smaller of the fade-in and fade-out ramps. With first = 100, last = 100 and
            // t = 103, this gives min(3/6, 1) = 0.5. At t = 104 it gives min(1, 1 - 4/8) = 0.5.
            float k = Math.min(Mth.m_14036_((t - aura[0]) / FADE_IN, 0f, 1f),
                    Mth.m_14036_(1f - (t - aura[1]) / FADE_OUT, 0f, 1f));
            Vec3 feet = e.m_20318_(pt);
            double wide = e.m_20205_(), tall = e.m_20206_();
            // Queued for BlueFx to draw.
            draws.add(() -> {
                // Dim mass: darkened flecks around the body.
                BufferBuilder bb = BlueFx.begin(BlueFx.alpha, TEX);
                // Dark seeds start at id*31+500, away from the bright range id*31+0..29. Since 30
                // < 31, consecutive ids never share bright seeds.
                for (int i = 0; i < DARK; i++)
                    fleck(bb, f, feet, wide, tall, id * 31 + 500 + i, t, k, col, false, false);
                BlueFx.end(bb);
                // Soft additive glow under every other bright fleck.
                bb = BlueFx.begin(BlueFx.add, BlueFx.GLOW);
                // Uses the same seeds as the even bright flecks, so each glow sits under its
                // fleck. Draw order is dark, then glow, then bright.
                for (int i = 0; i < BRIGHT; i += 2)
                    fleck(bb, f, feet, wide, tall, id * 31 + i, t, k, col, true, true);
                BlueFx.end(bb);
                // Bright flecks in the aura color.
                bb = BlueFx.begin(BlueFx.alpha, TEX);
                for (int i = 0; i < BRIGHT; i++)
                    fleck(bb, f, feet, wide, tall, id * 31 + i, t, k, col, true, false);
                BlueFx.end(bb);
            });
        });
        BlueFx.QUEUE.addAll(draws);
    }

    /** One fleck of the aura: born around the body, staggered by hash so they rise
     *  continuously while playing a flipbook frame. {@code bright} flecks are tinted
     *  from the aura color, the others darkened; {@code soft} draws an untextured,
     *  oversized, faint glow instead. */
    private static void fleck(BufferBuilder buf, GojoFx.Frame f, Vec3 feet, double w, double h,
                              int s, float t, float k, int col, boolean bright, boolean soft) {
        // The hash offsets each fleck's phase, and u is its age in [0, 1) within the current loop.
        // With t = 26 and hash 0.5, raw = (26 + 6.5) / 13 = 2.5, so this is loop 2 with u = 0.5.
        double raw = (t + LIFE * DomainClient.hash(s, 1)) / LIFE;
        double u = raw - Math.floor(raw);
        // The seed changes with each loop, so every new cycle rolls a fresh angle, radius and
        // height.
        int g = s + (int) Math.floor(raw) * 97;
        double ha = DomainClient.hash(g, 3), rd = DomainClient.hash(g, 4), hh = DomainClient.hash(g, 5), hb = DomainClient.hash(g, 6);
        double ang = 2 * Math.PI * ha;
        // ring around the body that widens and climbs as the fleck ages
        double dist = w * (0.55 + 0.85 * rd) + 0.5 * u * hh;
        double rise = (0.8 + 2.4 * hb) * u;
        Vec3 pos = feet.m_82520_(Math.cos(ang) * dist,
                h * (0.02 + 0.85 * hh) + rise,
                Math.sin(ang) * dist);
        Vec3 cam = f.cam();
        Vec3 to = cam.m_82546_(pos);
        Vec3 mid = feet.m_82520_(0, h * 0.85, 0);
        Vec3 toCam = cam.m_82546_(mid);
        // skip flecks close to the head on the camera's side, so they don't paint over the model
        if (pos.m_82546_(mid).m_82553_() < w * 0.9
                && pos.m_82546_(mid).m_82541_().m_82526_(toCam.m_82541_()) > 0.2) return;
        double dd = to.m_82553_();
        // Guards the division below when the fleck sits on the camera.
        if (dd < 0.01) return;
        to = to.m_82490_(1 / dd);
        Vec3 right = new Vec3(0, 1, 0).m_82537_(to).m_82541_();
        Vec3 up = to.m_82537_(right);
        double size = bright
                ? (0.22 + 0.30 * rd) * (0.75 + 0.25 * Math.sin(Math.PI * u))
                : (0.30 + 0.36 * rd) * (0.75 + 0.25 * Math.sin(Math.PI * u));
        // Frame index 0..11 on a 6x2 atlas; min guards u*12 reaching 12. For u = 0.5, fr = 6,
        // which gives tu = 0 and tv = 0.5 (the second row).
        int fr = Math.min(11, (int) (u * 12));
        float tu = (fr % 6) / 6f, tv = (fr / 6) / 2f, du = 1 / 6f, dv = 0.5f;
        // Full alpha until u = 0.75, then a linear fade to zero at the end of the loop. It also
        // fades in between 0.6 and 1.6 blocks from the camera.
        float a = k * (bright ? 1f : 0.42f) * Mth.m_14036_((float) ((1 - u) * 4), 0f, 1f)
                * Mth.m_14036_((float) ((dd - 0.6) / 1), 0f, 1f);
        // Dark flecks are pulled 72% toward black. A channel of 64 becomes 64 - 64*0.72 ≈ 17.
        int tinted = bright ? tone(col, DomainClient.hash(g, 8)) : mix(col, -0.72f);
        Matrix4f pm = f.ps().m_85850_().m_252922_();
        // soft glow: whole texture, oversized and faint
        if (soft) {
            size *= 2.3;
            tv = 0; tu = 0; dv = 1; du = 1;
            a *= 0.2f;
        }
        // Each corner is {right sign, up sign, u, v}, in quad winding order.
        for (double[] c : new double[][]{{-1, -1, 0, 1}, {1, -1, 1, 1}, {1, 1, 1, 0}, {-1, 1, 0, 0}}) {
            Vec3 p = pos.m_82549_(right.m_82490_(c[0] * size)).m_82549_(up.m_82490_(c[1] * size));
            BlueFx.vert(buf, pm, p.f_82479_ - cam.f_82479_, p.f_82480_ - cam.f_82480_, p.f_82481_ - cam.f_82481_,
                    tu + du * (float) c[2], tv + dv * (float) c[3], tinted, a);
        }
    }

    /** Per-roll shade: mostly the aura color, some lightened, the rest hue-shifted either way. */
    private static int tone(int c, double r) {
        // Rolls below 0.40 keep the colour. Rolls in 0.40–0.65 are lightened halfway. Rolls in
        // 0.65–0.83 shift the hue by +0.055, and the rest shift it by -0.055.
        if (r < 0.40) return c;
        if (r < 0.65) return mix(c, 0.5f);
        float[] hsv = Color.RGBtoHSB((c >> 16) & 255, (c >> 8) & 255, c & 255, null);
        // Brightness is raised 10% and capped at 1. The mask drops the alpha byte that HSBtoRGB
        // sets.
        return Color.HSBtoRGB(hsv[0] + (r < 0.83 ? 0.055f : -0.055f), hsv[1],
                Math.min(1f, hsv[2] * 1.10f)) & 0xFFFFFF;
    }

    /** Lerp a color toward black (t < 0, dull shading) or toward white (t > 0). */
    private static int mix(int c, float t) {
        int t8 = t > 0 ? 255 : 0;
        float k = Math.abs(t);
        int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
        // Each channel moves |t| of the way to 0 or 255, and the casts truncate toward zero.
        return (int) (r + (t8 - r) * k) << 16 | (int) (g + (t8 - g) * k) << 8 | (int) (b + (t8 - b) * k);
    }

    /**
     * Aura color for an actor. The local player uses the ceColorR/G/B fields of the
     * addon's player capability (looked up reflectively once) unless they hold the
     * default; everyone else gets their technique's color.
     */
    private static int color(Minecraft mc, Entity e) {
        // The lookup is tried once. Any failure leaves varsCap null, and from then on every actor
        // gets its technique colour.
        if (!varsLooked) {
            varsLooked = true;
            try {
                ClassLoader cl = CeAuraClient.class.getClassLoader();
                varsCap = (Capability<?>) Class.forName("com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables",
                        false, cl).getField("PLAYER_VARIABLES_CAPABILITY").get(null);
                Class<?> vars = Class.forName("com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables$PlayerVariables",
                        false, cl);
                red = vars.getField("ceColorR");
                green = vars.getField("ceColorG");
                blue = vars.getField("ceColorB");
            } catch (ReflectiveOperationException | ClassCastException x) {
                varsCap = null;
            }
        }
        // Only the local player's capability is read; other players always use the technique
        // colour.
        if (varsCap != null && e == mc.f_91074_) {
            Object v = mc.f_91074_.getCapability(varsCap).resolve().orElse(null);
            try {
                // A missing capability counts as the default. The channels are packed as R<<16 |
                // G<<8 | B.
                int own = v == null ? JJKU_DEFAULT : red.getInt(v) << 16 | green.getInt(v) << 8 | blue.getInt(v);
                if (own != JJKU_DEFAULT) return own;
            } catch (IllegalAccessException x) {
                return techColor(GojoClient.techniqueId(e));
            }
        }
        return techColor(GojoClient.techniqueId(e));
    }

    /** Aura color per technique id; unknown ids get a golden-ratio hue. */
    static int techColor(int technique) {
        return switch (technique) {
            case 1 -> 0xD4143C;
            case 2 -> 0x3D8BFF;
            case 3 -> 0x8E7BEF;
            case 4 -> 0xFF6A13;
            case 5 -> 0xA61012;
            case 6 -> 0x2B2F8B;
            case 7 -> 0x7FE3FF;
            case 8 -> 0x1F9E9E;
            case 9 -> 0xFFC34D;
            case 10 -> 0x6A0F3B;
            case 11 -> 0x4A4A5C;
            case 12 -> 0x35D0F0;
            case 13 -> 0xB9A83F;
            case 14 -> 0x4FA83D;
            case 15 -> 0x7FC8B0;
            case 16 -> 0xF2F2E6;
            case 17 -> 0xFF7AC8;
            case 18 -> 0x5B3A8C;
            case 19 -> 0xB8F04A;
            case 20 -> 0xC46A2B;
            case 21 -> 0xE8457A;
            case 22 -> 0x8A6B4A;
            case 23 -> 0x857A20;
            case 24 -> 0xBFE9FF;
            case 25 -> 0x9FA65A;
            case 26 -> 0xE0401F;
            case 27 -> 0xD9D2B0;
            case 28 -> 0xFFF4B0;
            case 29 -> 0x38E08A;
            case 30 -> 0x8A4FD0;
            case 31 -> 0x2F88B8;
            case 32 -> 0xD08A1E;
            case 33 -> 0xA88BB0;
            case 34 -> 0xFF3FA0;
            case 35 -> 0x3F5FA0;
            case 36 -> 0x9AC1E8;
            case 37 -> 0x5A8F2E;
            case 44 -> 0xF0F060;
            case 45 -> 0x2E6B4F;
            case 46 -> 0x7E8CA0;
            case 47 -> 0xA0F0E0;
            case 38 -> 0x7FA8F8;
            case 39 -> 0xB03FC0;
            case 40 -> 0x6F7FD8;
            case 48 -> 0x8C2F1A;
            case 777 -> 0xE6C0FF;
            case 948 -> 0x7B5A2E;
            case 41 -> 0xE89B8F;
            // Adding 1 keeps the hue non-negative for negative ids. HSBtoRGB uses only the
            // fractional part, and the mask strips alpha.
            default -> Color.HSBtoRGB((technique * 0.618f) % 1f + 1f, 0.8f, 0.9f) & 0xFFFFFF;
        };
    }
}
