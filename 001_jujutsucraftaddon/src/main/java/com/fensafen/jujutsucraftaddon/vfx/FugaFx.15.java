package com.fensafen.jujutsucraftaddon.vfx;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Декларативный движок визуальных эффектов: {@link VfxEffect} — иммутабельный сценарий
 * (слои и эмиттеры), {@link VfxInstance} — его экземпляр, привязанный к источнику.
 */
final class FugaFx {

    static ShaderInstance shader;

    /**
     * Одна анимационная кривая: ключи времени 0…1, значения, easing на каждый сегмент.
     */
    static final class Curve {
        public enum Easing { LINEAR, EASE_OUT_QUAD, EASE_OUT_CUBIC, EASE_IN_CUBIC, EASE_OUT_EXPO,
            EASE_OUT_BACK, EASE_IN_OUT_SINE, STEP }

        final float[] times;
        final float[] values;
        final Easing[] easings;

        Curve(float[] times, float[] values, Easing[] easings) {
            // The arrays are cloned so the varargs source and other curves cannot change this one.
            // ease() returns a new curve and leaves this one as it was.
            this.times = times.clone();
            this.values = values.clone();
            this.easings = easings.clone();
        }

        /** {@code of(0, 0, 0.5, 1, 1, 0)} — пары (время, значение) через varargs. */
        public static Curve of(float... tv) {
            // Times must be finite, within 0…1 and strictly increasing. That keeps the segment
            // width in at() nonzero.
            if (tv.length < 2 || (tv.length & 1) != 0) {
                throw new IllegalArgumentException("time/value pairs required");
            }
            float[] t = new float[tv.length / 2];
            float[] v = new float[t.length];
            Easing[] e = new Easing[t.length];
            for (int i = 0; i < t.length; i++) {
                t[i] = tv[i * 2];
                v[i] = tv[i * 2 + 1];
                e[i] = Easing.LINEAR;
                if (!Float.isFinite(t[i]) || !Float.isFinite(v[i]) || t[i] < 0.0F || t[i] > 1.0F
                        || i > 0 && t[i] <= t[i - 1]) {
                    throw new IllegalArgumentException("finite values and ordered times 0..1 required");
                }
            }
            return new Curve(t, v, e);
        }

        public static Curve constant(float value) {
            return of(0.0F, value);
        }

        /** Easing сегмента, заканчивающегося ключом {@code destinationKey}. */
        public Curve ease(int destinationKey, Easing easing) {
            Easing[] copy = easings.clone();
            copy[destinationKey] = easing;
            return new Curve(times, values, copy);
        }

        public float at(float time) {
            // Before the first key the first value holds, and past the last key the last value
            // holds. So a single-key curve from constant() returns its value at every time.
            if (time <= times[0]) return values[0];
            for (int i = 1; i < times.length; i++) {
                if (time <= times[i]) {
                    float u = Mth.m_14036_((time - times[i - 1]) / (times[i] - times[i - 1]), 0.0F, 1.0F);
                    u = switch (easings[i]) {
                        case LINEAR -> u;
                        case EASE_OUT_QUAD -> 1.0F - (1.0F - u) * (1.0F - u);
                        case EASE_OUT_CUBIC -> 1.0F - (float) Math.pow(1.0F - u, 3.0D);
                        case EASE_IN_CUBIC -> u * u * u;
                        case EASE_OUT_EXPO -> u >= 1.0F ? 1.0F : 1.0F - (float) Math.pow(2.0D, -10.0F * u);
                        case EASE_OUT_BACK -> {
                            float c1 = 1.70158F;
                            float c3 = 2.70158F;
                            // This easing overshoots the target. At u = 0.5 it gives about 1.088,
                            // so the value briefly passes values[i].
                            yield 1.0F + c3 * (float) Math.pow(u - 1.0F, 3.0D)
                                    + c1 * (u - 1.0F) * (u - 1.0F);
                        }
                        case EASE_IN_OUT_SINE -> (1.0F - (float) Math.cos(Math.PI * u)) * 0.5F;
                        case STEP -> u >= 1.0F ? 1.0F : 0.0F;
                    };
                    return Mth.m_14179_(u, values[i - 1], values[i]);
                }
            }
            return values[values.length - 1];
        }
    }

    /**
     * Экранные эффекты. Эффекты пишут только значения этих полей, {@link #apply} передаёт их в
     * uniform'ы шейдера. Intensity-поля смешиваются через max (несколько одновременных источников
     * не перетирают друг друга); {@code *Ticks>0} держит эффект столько тиков; распад — по тикам
     * в {@link #tick}.
     */
    static final class ScreenFx {
        static float flashAlpha;
        static float tintAlpha;
        static float darken;
        static float vignette;
        static float blur;
        static float lines;
        static float invertStrength;
        static float impactFrame;
        static float chromatic;
        static int flashColor = 0xFFFFFF;
        static int vignetteColor = 0x8A0A00;
        static int tintTicks;
        static int invertTicks;
        static int impactTicks;
        /** Мировая точка, относительно которой считаются radial blur и chromatic aberration. */
        static Vec3 focus;
        static boolean preview;
        /** Импульс выставлен в этом тике; следующий тик пропускает затухание. */
        static boolean freshImpact;
        static float impactFocusStrength;
        static float impactFocusNear;

        public static void reset() {
            chromatic = impactFrame = invertStrength = lines = blur = vignette = darken = tintAlpha = flashAlpha = 0.0F;
            impactTicks = invertTicks = tintTicks = 0;
            focus = null;
            preview = freshImpact = false;
            impactFocusNear = impactFocusStrength = 0.0F;
        }

        public static boolean failed() { return false; }

        /** Есть ли активные визуальные импульсы. */
        public static boolean active() {
            // Inversion and the impact frame count as active through their tick counters, not
            // their strength.
            return flashAlpha > 0.001F || tintAlpha > 0.001F || darken > 0.001F || vignette > 0.001F
                    || blur > 0.001F || lines > 0.001F || invertTicks > 0 || impactTicks > 0
                    || chromatic > 0.001F;
        }

        public static void preview(float impactTick) {
            reset();
            preview = true;
            applyImpact(sampleImpact(impactTick), null, 1.0F, 1.0F);
        }

        public record ImpactAccent(float inversion, float flash, float darkness, float edge,
                                   float aberration, float radial) {}

        public static ImpactAccent sampleImpact(float tick) {
            if (!Float.isFinite(tick)) {
                return new ImpactAccent(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
            }
            // The schedule is in ticks. Inversion is on for ticks 1–2 and 23–25. Radial blur
            // starts at 0.85 on tick 26 and falls linearly to 0 by tick 46, so tick 36 gives
            // 0.425. Aberration falls from 0.02 to 0 over ticks 26–36.
            float inversion = tick >= 1.0F && tick < 3.0F || tick >= 23.0F && tick < 26.0F ? 1.0F : 0.0F;
            float flash = 0.0F;
            // erupt rises smoothly from 0 at tick 26 to 1 at tick 29. It stays at 1 until tick 95,
            // then falls back to 0 by tick 105. Darkness peaks at 0.18 and the edge at 0.28 (0.1 +
            // 0.18).
            float erupt = smooth((tick - 26.0F) / 3.0F) * (1.0F - smooth((tick - 95.0F) / 10.0F));
            float darkness = Math.max(flash, tick >= 4.0F && tick < 100.0F ? 0.18F * erupt : 0.0F);
            float radial = tick - 26.0F >= 0.0F && tick - 26.0F < 20.0F
                    ? 0.85F * (1.0F - (tick - 26.0F) / 20.0F) : 0.0F;
            float aberration = tick - 26.0F >= 0.0F && tick - 26.0F < 10.0F
                    ? 0.02F * (1.0F - (tick - 26.0F) / 10.0F) : 0.0F;
            return new ImpactAccent(inversion, flash, darkness,
                    tick >= 4.0F && tick < 105.0F ? 0.1F + 0.18F * erupt : 0.0F,
                    aberration, radial);
        }

        static void applyImpact(ImpactAccent accent, Vec3 focusPoint, float nearness, float visibility) {
            flashColor = 0xFFF0C8;
            flashAlpha = accent.flash * visibility;
            invertStrength = accent.inversion * visibility;
            // A single tick of inversion keeps apply() emitting Invert until the next decay tick.
            invertTicks = invertStrength > 0.0F ? 1 : 0;
            darken = accent.darkness * visibility;
            vignette = accent.edge * visibility;
            vignetteColor = 0x721606;
            chromatic = accent.aberration * nearness;
            blur = accent.radial * nearness;
            focus = focusPoint;
            impactFrame = 0.0F;
            impactTicks = 0;
        }

        public static void impactAccent(float tick, Vec3 point, float distance, float visibility) {
            // While a preview is shown, live accents are ignored until reset() clears the preview
            // flag.
            if (preview) return;
            // The distance argument is clamped to 0…1 and scales only the aberration and radial
            // blur, not the flash, darkness or edge.
            float nearness = clamp(distance);
            ImpactAccent accent = sampleImpact(tick);
            float distortion = Math.max(accent.aberration, accent.radial) * nearness;
            // The first accent after a client tick replaces the whole state through applyImpact.
            // Later accents in the same tick only raise each field by max, so the strongest source
            // wins per field.
            if (!freshImpact) {
                applyImpact(accent, point, nearness, visibility);
                impactFocusStrength = distortion;
                impactFocusNear = nearness;
            } else {
                flashAlpha = Math.max(flashAlpha, accent.flash * visibility);
                invertStrength = Math.max(invertStrength, accent.inversion * visibility);
                invertTicks = invertStrength > 0.0F ? 1 : 0;
                darken = Math.max(darken, accent.darkness * visibility);
                vignette = Math.max(vignette, accent.edge * visibility);
                chromatic = Math.max(chromatic, accent.aberration * nearness);
                blur = Math.max(blur, accent.radial * nearness);
                // The focus moves to the accent with the strongest distortion. Ties go to the
                // greater nearness, then to the lower coordinates by before(), so several sources
                // in one tick give the same focus whatever order they are applied in.
                if (distortion > impactFocusStrength
                        || distortion == impactFocusStrength && (nearness > impactFocusNear
                        || nearness == impactFocusNear && before(point, focus))) {
                    focus = point;
                    impactFocusStrength = distortion;
                    impactFocusNear = nearness;
                }
            }
            freshImpact = true;
        }

        /**
         * Ties are broken by the first coordinate, then the second, then the third. A null
         * candidate never wins, and a null current always loses.
         */
        static boolean before(Vec3 candidate, Vec3 current) {
            if (candidate == null) return false;
            if (current == null) return true;
            int order = Double.compare(candidate.f_82479_, current.f_82479_);
            if (order == 0) order = Double.compare(candidate.f_82480_, current.f_82480_);
            if (order == 0) order = Double.compare(candidate.f_82481_, current.f_82481_);
            return order < 0;
        }

        static boolean takeFreshImpact() {
            boolean sampled = freshImpact;
            freshImpact = false;
            return sampled;
        }

        public static void previewCharge(float tick) { previewCharge(tick, null); }

        public static void previewCharge(float tick, Vec3 handPoint) {
            reset();
            preview = true;
            // Darken and vignette ramp linearly and reach their 0.28 cap when tick equals
            // chargeTick(30). At half that tick they are 0.14.
            darken = Math.min(0.28F, tick / FugaTimeline.chargeTick(30) * 0.28F);
            vignette = Math.min(0.28F, tick / FugaTimeline.chargeTick(30) * 0.28F);
            vignetteColor = 0x721606;
            if (tick >= 130.0F && tick <= 130.0F) {
                lines = 0.12F;
                blur = 0.08F;
                focus = handPoint;
            }
        }

        public static void flash(int rgb, float alpha) {
            flashColor = rgb;
            flashAlpha = Math.max(flashAlpha, clamp(alpha));
        }

        public static void impactFrame(float alpha, int ticks) {
            impactFrame = Math.max(impactFrame, clamp(alpha));
            impactTicks = Math.max(impactTicks, ticks);
        }

        public static void chromatic(Vec3 point, float amount) {
            focus = point;
            chromatic = Math.max(chromatic, Math.max(0.0F, amount));
        }

        public static void tint(float alpha, int ticks) {
            tintAlpha = Math.max(tintAlpha, clamp(alpha));
            tintTicks = Math.max(tintTicks, ticks);
        }

        public static void invert(int ticks) { invert(1.0F, ticks); }

        public static void invert(float strength, int ticks) {
            if (strength <= 0.0F || ticks <= 0) {
                return;
            }
            invertStrength = Math.max(invertStrength, clamp(strength));
            invertTicks = Math.max(invertTicks, ticks);
        }

        public static void darken(float amount) { darken = Math.max(darken, clamp(amount)); }

        public static void vignette(int rgb, float amount) {
            vignetteColor = rgb;
            vignette = Math.max(vignette, clamp(amount));
        }

        public static void radialBlur(Vec3 center, float amount) {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
            if (mc.f_91074_ == null || center == null) {
                return;
            }
            // Proximity falls linearly to zero at 120 blocks, using the m_82554_ result as
            // distance. At 60 the blur is half the requested amount.
            float proximity = (float) Math.max(0.0D,
                    1.0D - mc.f_91074_.m_20182_().m_82554_(center) / 120.0D);
            focus = center;
            blur = Math.max(blur, clamp(amount) * proximity);
        }

        public static void speedLines(float amount) { lines = Math.max(lines, clamp(amount)); }

        static float clamp(float value) { return Math.max(0.0F, Math.min(1.0F, value)); }
        static float smooth(float value) {
            float t = clamp(value);
            return t * t * (3.0F - 2.0F * t);
        }

        /** Затухание импульсов раз в клиентский тик; в превью и на паузе значения держатся. */
        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            Minecraft mc = Minecraft.m_91087_();
            // With f_91073_ null, all state is cleared so nothing carries into the next world.
            if (mc.f_91073_ == null) {
                reset();
                return;
            }
            if (preview || mc.m_91104_()) {
                return;
            }
            // An accent set since the last tick is shown for one full tick before it decays. The
            // flag is cleared here, so the next accent starts a new overwrite.
            if (takeFreshImpact()) {
                return;
            }
            // These factors are per tick. Darken 0.28 becomes about 0.20 after one tick and about
            // 0.105 after three. Flash keeps only a tenth each tick.
            flashAlpha *= 0.1F;
            darken *= 0.72F;
            vignette *= 0.72F;
            blur *= 0.86F;
            lines *= 0.65F;
            chromatic *= 0.86F;
            // A counter of n keeps its alpha for n ticks. The alpha is zeroed on the tick after
            // the counter reaches 0.
            if (tintTicks > 0) {
                tintTicks--;
            } else {
                tintAlpha = 0.0F;
            }
            if (invertTicks > 0) {
                invertTicks--;
            } else {
                invertStrength = 0.0F;
            }
            if (impactTicks > 0) {
                impactTicks--;
            } else {
                impactFrame = 0.0F;
            }
        }

        public static void drawOverlay(GuiGraphics graphics) {}

        /** Передаёт состояние в uniform'ы; фокус проецируется в экранные координаты 0..1. */
        public static void apply(EffectInstance shader, Matrix4f view, Vec3 camera) {
            float[] flash = color(flashColor, flashAlpha);
            float[] tint = color(0xE02A00, tintAlpha);
            float[] vig = color(vignetteColor, vignette);
            shader.m_108960_("ScreenFlash").m_5805_(flash[0], flash[1], flash[2], flash[3]);
            shader.m_108960_("ScreenTint").m_5805_(tint[0], tint[1], tint[2], tint[3]);
            shader.m_108960_("VignetteColor").m_5805_(vig[0], vig[1], vig[2], vig[3]);
            shader.m_108960_("Darken").m_5985_(darken);
            shader.m_108960_("Invert").m_5985_(invertTicks > 0 ? invertStrength : 0.0F);
            shader.m_108960_("RadialBlur").m_5985_(blur);
            shader.m_108960_("SpeedLines").m_5985_(lines);
            shader.m_108960_("ImpactFrame").m_5985_(impactTicks > 0 ? impactFrame : 0.0F);
            shader.m_108960_("Chromatic").m_5985_(chromatic);
            float sx = 0.5F;
            float sy = 0.5F;
            if (focus != null && view != null && camera != null) {
                Vector4f p = new Vector4f((float) (focus.f_82479_ - camera.f_82479_),
                        (float) (focus.f_82480_ - camera.f_82480_), (float) (focus.f_82481_ - camera.f_82481_), 1.0F);
                // The copy keeps the shared projection matrix unchanged. The point is
                // camera-relative, so only the view rotation and projection apply.
                new Matrix4f(RenderSystem.getProjectionMatrix()).mul(view).transform(p);
                // A w near zero or negative means the point is at or behind the camera plane, so
                // the focus stays at screen centre. Otherwise clip space −1…1 maps to 0…1: x = −1
                // gives 0, x = 0 gives 0.5.
                if (p.w > 0.0001) {
                    sx = clamp(p.x / p.w * 0.5F + 0.5F);
                    sy = clamp(p.y / p.w * 0.5F + 0.5F);
                }
            }
            shader.m_108960_("ScreenFocus").m_7971_(sx, sy);
        }

        /**
         * Each channel is scaled to 0…1. For example, 0xFFF0C8 gives about (1.0, 0.941, 0.784).
         */
        static float[] color(int rgb, float alpha) {
            return new float[]{(rgb >> 16 & 0xff) / 255.0F, (rgb >> 8 & 0xff) / 255.0F, (rgb & 0xff) / 255.0F, alpha};
        }
    }

    static final class VfxInstance {
        public final VfxEffect effect;
        public final long seed;
        final Vec3 anchor;
        final Vec3 forward;
        Function<Float, Vec3> anchorSupplier, forwardSupplier;
        Function<Float, Span> spanSupplier;
        /** Опциональный внешний источник времени. */
        Function<Float, Float> timeSupplier;
        BooleanSupplier alive = () -> true;
        double startTime;
        Float frozenTime;
        Float fixedGeometryTime;
        float visualPhase;
        boolean removed;
        boolean persistent;
        public float scale = 1.0F;
        ParticleSystem particles;

        /** Статически размещённая геометрия. */
        public VfxInstance(VfxEffect effect, Vec3 anchor, Vec3 forward, long seed) {
            this.effect = Objects.requireNonNull(effect);
            this.anchor = anchor;
            this.forward = forward;
            this.seed = seed;
            this.startTime = worldTime();
        }

        static double worldTime() {
            // Время эффекта — тики мира; без мира 0.
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
            return mc == null || mc.f_91073_ == null ? 0.0D : mc.f_91073_.m_46467_();
        }

        /** Следовать за координатами источника. Функция получает частичный тик кадра. */
        public VfxInstance follow(Function<Float, Vec3> anchorOf, Function<Float, Vec3> forwardOf) {
            this.anchorSupplier = anchorOf;
            this.forwardSupplier = forwardOf;
            this.spanSupplier = null;
            return this;
        }

        /**
         * Отрезок от {@code from} до {@code to}: центр служит якорем кадра, разность — его размахом.
         */
        public record Span(Vec3 from, Vec3 to, Vec3 facing) {
            public Span(Vec3 from, Vec3 to) { this(from, to, null); }
            /**
             * For example, from (0,0,0) to (4,0,2) gives the centre (2,0,1) and the delta (4,0,2).
             */
            public Vec3 center() { return from.m_82549_(to).m_82490_(0.5D); }
            public Vec3 delta() { return to.m_82546_(from); }
        }
        public record Frame(Vec3 anchor, Vec3 forward, Vec3 span) {}

        public VfxInstance followSpan(Function<Float, Span> span, Function<Float, Vec3> forwardOf) {
            this.spanSupplier = Objects.requireNonNull(span);
            this.forwardSupplier = forwardOf;
            return this;
        }

        public Frame frame(float rot) {
            Vec3 baseForward = forwardSupplier == null ? forward : forwardSupplier.apply(rot);
            // A span supplier overrides the anchor supplier, and a non-null facing overrides the
            // forward. follow() clears the span, but followSpan() leaves the anchor supplier in
            // place.
            if (spanSupplier != null) {
                Span source = spanSupplier.apply(rot);
                return new Frame(source.center(), source.facing() == null ? baseForward : source.facing(),
                        source.delta());
            }
            return new Frame(anchorSupplier == null ? anchor : anchorSupplier.apply(rot),
                    baseForward, Vec3.f_82478_);
        }

        /** Показывать эффект, пока {@code condition} истинно. */
        public VfxInstance whileAlive(BooleanSupplier condition) { this.alive = condition; return this; }

        /** Эффект без таймаута до явного {@link #remove}. */
        public VfxInstance persistent() { this.persistent = true; return this; }

        /** Uniform geometric scale. */
        public VfxInstance scaled(float value) { this.scale = value; return this; }

        /** Положение текущего кадра. */
        public Vec3 anchor(float rot) { return frame(rot).anchor(); }

        /** Ориентация текущего кадра. */
        public Vec3 forward(float rot) { return frame(rot).forward(); }

        /** Перенастроить прошедшее время экземпляра в тиках. */
        public VfxInstance seek(float time) { this.startTime = worldTime() - time; return this; }

        /** Внешний источник времени экземпляра. */
        public VfxInstance followTime(Function<Float, Float> clock) {
            this.timeSupplier = Objects.requireNonNull(clock);
            return this;
        }

        /** Fix the time used for geometry. */
        public VfxInstance geometryAt(float time) {
            if (!Float.isFinite(time) || time < 0.0F) {
                throw new IllegalArgumentException("finite nonnegative geometry time required");
            }
            fixedGeometryTime = time;
            return this;
        }

        /** Shift material timing by an offset. */
        public VfxInstance visualPhase(float offset) {
            if (!Float.isFinite(offset)) {
                throw new IllegalArgumentException("finite visual phase required");
            }
            visualPhase = offset;
            return this;
        }

        public float paintTime(float baseTime) {
            // Visual phase shifts material time, floored at 0. A base of 3 with a phase of −5
            // gives 0.
            return Math.max(0.0F, baseTime + visualPhase);
        }

        public float geometryTime(float baseTime) {
            // A fixed geometry time ignores both the base time and the visual phase.
            return fixedGeometryTime == null ? paintTime(baseTime) : fixedGeometryTime;
        }

        /** Задержать эффект в заданной фазе. */
        public void freeze(float time) {
            if (!Float.isFinite(time) || time < 0.0F) {
                throw new IllegalArgumentException("finite nonnegative time required");
            }
            this.frozenTime = time;
        }

        /** Возобновить с замороженной фазы. */
        public void unfreeze() {
            // The start time is rebased so time() continues from the frozen phase instead of
            // jumping to the world clock.
            if (frozenTime != null) { startTime = worldTime() - frozenTime; frozenTime = null; }
        }

        /** Прошедшее время экземпляра в тиках. */
        public float time(float rot) {
            // Time sources take precedence in this order: frozen phase, then the external clock,
            // then world ticks plus the partial tick. seek() only has an effect when neither of
            // the first two is set.
            if (frozenTime != null) return frozenTime;
            if (timeSupplier != null) return timeSupplier.apply(rot);
            return (float) (worldTime() - startTime) + rot;
        }

        public boolean frozen() { return frozenTime != null; }

        /** Эффект может быть удалён: закончил lifetime или условие {@code alive} стало ложным. */
        public boolean finished(float rot) {
            // remove() and a false alive() always end the effect. Persistent or frozen instances
            // never time out on lengthTicks.
            return removed || !alive.getAsBoolean()
                    || !persistent && frozenTime == null && time(rot) >= effect.lengthTicks();
        }

        /** Снять с очереди со следующим кадром рендера. */
        public void remove() { this.removed = true; }

        public ParticleSystem particles() {
            // The particle system is created on first use and then reused for this instance.
            if (particles == null) particles = new ParticleSystem(this);
            return particles;
        }
    }

    enum VfxBlend {
        ALPHA,
        ADDITIVE,
        SOFT_ADD,
        DISTORTION
    }

    record VfxEffect(int lengthTicks, List<VfxLayer> layers, List<VfxEmitter> emitters) {
        public VfxEffect {
            if (lengthTicks <= 0) {
                throw new IllegalArgumentException("positive effect length required");
            }
            // The lists are copied, so later changes to the caller's lists do not affect the
            // effect. withEmitter() builds a new effect instead of mutating this one.
            layers = List.copyOf(layers);
            emitters = List.copyOf(emitters);
        }

        public VfxEffect(int lengthTicks, List<VfxLayer> layers) {
            this(lengthTicks, layers, List.of());
        }

        public static VfxEffect of(int lengthTicks, VfxLayer... layers) {
            return new VfxEffect(lengthTicks, List.of(layers), List.of());
        }

        public VfxEffect withEmitter(VfxEmitter emitter) {
            ArrayList<VfxEmitter> result = new ArrayList<>(emitters);
            result.add(emitter);
            return new VfxEffect(lengthTicks, layers, result);
        }
    }

}
