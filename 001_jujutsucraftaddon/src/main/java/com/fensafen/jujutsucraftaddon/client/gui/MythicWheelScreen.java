/*
 * Shows a spinning prize wheel that eases to a fixed, already-chosen result and then reveals it,
 * drawn either as a cursed-technique or clan variant depending on kind. open checks its input and
 * installs the screen, and progress and angle turn elapsed time into a wheel angle on each render.
 * Render passes that angle to sounds, wheel, labels and pointer, and sounds flips the revealed
 * flag once the spin ends. Clicks and three keys first skip to the end and then close, and the
 * static hideHud handler suppresses HUD overlays while this screen is showing.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.client.screens.InkUi;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class MythicWheelScreen extends Screen {

    /**
     * SPIN_MS is the full spin length that progress divides by. CLOSE_DELAY_MS is the minimum gap
     * after the reveal before an input may close the screen.
     */
    private static final long SPIN_MS = 5200, CLOSE_DELAY_MS = 300;
    private static final int TURNS = 6, GOLD = 0xFFCF9A2B, GOLD_DARK = 0xFF8E6416, GOLD_LIGHT = 0xFFF6D877;

    private final int kind;
    private final int result;
    private final String[] options;
    /**
     * wedge is the angle of one option in radians, and spinTarget is the total rotation reached
     * when progress hits 1.
     */
    private final float wedge, spinTarget;
    private final int colorA, colorB;

    private long started;
    /**
     * skip is added to elapsed time, so setting it to SPIN_MS forces progress to 1 on the next
     * frame.
     */
    private long skip;
    /**
     * lastCrossing holds the wedge index under the pointer on the last frame and starts at 0,
     * matching rotation 0. Because of this the first frame plays no tick.
     */
    private int lastCrossing;
    private boolean revealed;
    private long revealedAt;

    private MythicWheelScreen(int kind, String[] options, int result) {
        super(Component.m_237113_(kind == 0 ? "Mythic Cursed Technique Changer" : "Mythic Clan Changer"));
        this.kind = kind;
        this.options = options;
        this.result = result;
        this.wedge = (float) (Math.PI * 2) / options.length;
        // The jitter is at most ±0.35 of a wedge, which stays inside the half-wedge margin, so the
        // pointer never lands on a neighbouring option.
        float jitter = (new Random().nextFloat() - 0.5f) * wedge * 0.7f;
        // Full turns, then stop with the centre of the result wedge under the pointer
        this.spinTarget = (TURNS * 2 * (float) Math.PI) - (result + 0.5f) * wedge + jitter;
        // The result wedge starts at rotation + result·wedge − π/2, so at spinTarget its centre
        // sits at TURNS·2π − π/2, straight up under the pointer. For example, with 8 options,
        // result 2 and no jitter, spinTarget = 12π − 2.5·(π/4) ≈ 35.74.
        this.colorA = kind == 0 ? 0xFF47207F : 0xFF9A2318;
        this.colorB = kind == 0 ? 0xFF1C1030 : 0xFF2A0F0C;
    }

    public static void open(int kind, String[] options, int result) {
        // An empty option list or an out-of-range result silently opens nothing, which also guards
        // the division by options.length in the constructor.
        if (options.length == 0 || result < 0 || result >= options.length) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null && mc.f_91074_ != null) mc.f_91074_.m_6915_();
        mc.m_91152_(new MythicWheelScreen(kind, options, result));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @SubscribeEvent
    public static void hideHud(RenderGuiOverlayEvent.Pre event) {
        // Cancels every overlay pre-event for as long as the current screen is a wheel.
        if (Minecraft.m_91087_().f_91080_ instanceof MythicWheelScreen) event.setCanceled(true);
    }

    private float progress() {
        // The clock starts on the first render, not at construction, so time spent before the
        // first frame is not counted.
        if (started == 0) started = Util.m_137550_();
        return Mth.m_14036_((Util.m_137550_() - started + skip) / (float) SPIN_MS, 0f, 1f);
    }

    private float angle(float p) {
        float rest = 1 - p;
        // Quartic ease-out from 0 to spinTarget. At p = 0.5, rest⁴ = 0.0625, so the wheel has
        // already covered 93.75% of its turn and then crawls.
        return spinTarget * (1 - rest * rest * rest * rest);
    }

    private void finishOrClose() {
        // The first input only skips the spin. Once revealed, input within CLOSE_DELAY_MS is
        // ignored so a rapid double click cannot dismiss the result unseen.
        if (!revealed) {
            skip = SPIN_MS;
        } else if (Util.m_137550_() - revealedAt > CLOSE_DELAY_MS) {
            m_7379_();
        }
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Only three key codes act, but every key press returns true and is consumed.
        if (key == 256 || key == 32 || key == 257) finishOrClose();
        return true;
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        finishOrClose();
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        float p = progress();
        float rotation = angle(p);
        sounds(rotation, p);

        // The radius fits both dimensions. At 427×240 this is min(120−34, 142) = 86.
        int radius = Math.min(f_96544_ / 2 - 34, f_96543_ / 3);
        int cx = f_96543_ / 2, cy = f_96544_ / 2 + 4;
        // pulse swings between 0 and 1 after the reveal and is held at 0 while spinning.
        float pulse = revealed ? 0.5f + 0.5f * Mth.m_14031_((Util.m_137550_() - revealedAt) / 180f) : 0f;

        boolean ct = kind == 0;
        InkUi.light(g, cx, cy, radius * 2,
                (ct ? 0.42f : 0.85f), 0.12f, (ct ? 0.85f : 0.1f), 0.4f + pulse * 0.2f);

        g.m_280262_();
        wheel(g, cx, cy, radius, rotation, pulse);
        labels(g, cx, cy, radius, rotation);
        pointer(g, cx, cy, radius, rotation, p);

        ItemStack icon = new ItemStack(ct ? JujutsucraftaddonModItems.MYTHIC_CT_CHANGER.get()
                : JujutsucraftaddonModItems.MYTHIC_CLAN_CHANGER.get());
        // Scales the 16-pixel item so it spans 1.3 × the hub radius. It is offset by half its size
        // to centre it and raised to z 200 so it draws over the wheel.
        float s = radius * 0.27f * 1.3f / 16f;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx - 8 * s, cy - 8 * s, 200);
        g.m_280168_().m_85841_(s, s, 1f);
        g.m_280480_(icon, 0, 0);
        g.m_280168_().m_85849_();

        g.m_280653_(f_96547_, f_96539_, cx, 8, 0xFFEFE9DC);
        if (revealed) reveal(g, cx, cy, radius, pulse);
        else g.m_280137_(f_96547_, "Click or press Space to skip", cx, f_96544_ - 14, 0xFFA89F8C);

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void sounds(float rotation, float p) {
        SoundManager manager = Minecraft.m_91087_().m_91106_();
        // floor(rotation / wedge) changes each time a wedge boundary passes the pointer, giving
        // one tick per boundary. After a skip the angle jumps in one frame, so only a single tick
        // plays.
        int crossing = Mth.m_14143_(rotation / wedge);
        if (crossing != lastCrossing) {
            lastCrossing = crossing;
            // The tick pitch rises from 1.1 at the start to 1.9 at the end of the spin.
            manager.m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12490_.m_203334_(), 1.1f + p * 0.8f, 0.35f));
        }
        // The revealed flag is set only here, exactly once, at the first frame where progress
        // reaches 1.
        if (p >= 1f && !revealed) {
            revealed = true;
            revealedAt = Util.m_137550_();
            manager.m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12496_, 1.0f, 0.8f));
        }
    }

    private void wheel(GuiGraphics g, int cx, int cy, int radius, float rotation, float pulse) {
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is turned off so triangle winding order does not matter, and it is turned back
        // on after drawing.
        RenderSystem.disableCull();

        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);

        // Two full circles slightly larger than the wheel form a dark and a light gold rim behind
        // the wedges.
        fan(b, m, cx, cy, radius + 5f, 0, (float) (Math.PI * 2), GOLD_DARK);
        fan(b, m, cx, cy, radius + 3f, 0, (float) (Math.PI * 2), GOLD);

        for (int i = 0; i < options.length; i++) {
            float a = rotation + i * wedge - (float) Math.PI / 2;
            int color = i % 2 == 0 ? colorA : colorB;
            // With an odd count, the last and first wedges would both get colorA and touch, so the
            // last one uses the midpoint colour instead.
            if (i == options.length - 1 && options.length % 2 == 1) color = lerpColor(colorA, colorB, 0.5f);
            if (revealed) {
                // After the reveal, the winner pulses between two golds and every other wedge is
                // darkened 55% toward black.
                color = (i == result) ? lerpColor(GOLD, GOLD_LIGHT, pulse) : lerpColor(color, 0xFF000000, 0.55f);
            }
            int edge = lerpColor(color, 0xFF000000, 0.6f);
            // The centre vertex gets the darker edge colour, so each wedge shades from dark at the
            // hub to full colour at the rim.
            fan(b, m, cx, cy, radius, a, a + wedge, color, edge);
        }

        // The hub is a gold ring and a dark disc at 0.27 × radius, drawn over the inner ends of
        // the wedges.
        fan(b, m, cx, cy, radius * 0.27f + 2f, 0, (float) (Math.PI * 2), GOLD);
        fan(b, m, cx, cy, radius * 0.27f, 0, (float) (Math.PI * 2), 0xFF0C0B0A);

        for (int i = 0; i < options.length; i++) {
            float a = rotation + i * wedge - (float) Math.PI / 2;
            float c = Mth.m_14089_(a), s = Mth.m_14031_(a);
            // A spoke runs from the hub to the rim along each wedge boundary, with a small bright
            // tick just outside the rim.
            line(b, m, cx + c * radius * 0.27f, cy + s * radius * 0.27f, cx + c * radius, cy + s * radius, 0.6f, GOLD);
            float px = cx + c * (radius + 1f), py = cy + s * (radius + 1f);
            line(b, m, px - 1.6f, py, px + 1.6f, py, 1.6f, 0xFFE8E0CE);
        }

        Tesselator.m_85913_().m_85914_();
        RenderSystem.enableCull();
    }

    private static void fan(BufferBuilder b, Matrix4f m, float cx, float cy, float r, float from, float to, int color) {
        fan(b, m, cx, cy, r, from, to, color, color);
    }

    private static void fan(BufferBuilder b, Matrix4f m, float cx, float cy, float r, float from, float to, int color, int center) {
        // About one triangle per 0.06 radians, with a minimum of 2. A full circle gives
        // ceil(2π/0.06) = 105 triangles.
        int steps = Math.max(2, Mth.m_14167_((to - from) / 0.06f));
        for (int i = 0; i < steps; i++) {
            float a0 = from + (to - from) * i / steps;
            float a1 = from + (to - from) * (i + 1) / steps;
            vertex(b, m, cx, cy, center);
            vertex(b, m, cx + Mth.m_14089_(a0) * r, cy + Mth.m_14031_(a0) * r, color);
            vertex(b, m, cx + Mth.m_14089_(a1) * r, cy + Mth.m_14031_(a1) * r, color);
        }
    }

    private static void line(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1, float half, int color) {
        float dx = x1 - x0, dy = y1 - y0;
        // The 0.001 floor keeps a zero-length segment from dividing by zero.
        float len = Math.max(0.001f, Mth.m_14116_(dx * dx + dy * dy));
        // (nx, ny) is the unit normal scaled to half the width. The segment is emitted as two
        // triangles forming a quad of width 2·half.
        float nx = -dy / len * half, ny = dx / len * half;
        vertex(b, m, x0 - nx, y0 - ny, color);
        vertex(b, m, x1 - nx, y1 - ny, color);
        vertex(b, m, x1 + nx, y1 + ny, color);
        vertex(b, m, x0 - nx, y0 - ny, color);
        vertex(b, m, x1 + nx, y1 + ny, color);
        vertex(b, m, x0 + nx, y0 + ny, color);
    }

    private static void vertex(BufferBuilder b, Matrix4f m, float x, float y, int color) {
        b.m_252986_(m, x, y, 0).m_193479_(color).m_5752_();
    }

    private static int lerpColor(int a, int b, float f) {
        // Alpha in both inputs is ignored and the result is always opaque. Channel steps are
        // truncated toward zero by the int cast.
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int r = ar + (int) ((((b >> 16) & 0xFF) - ar) * f);
        int gr = ag + (int) ((((b >> 8) & 0xFF) - ag) * f);
        int bl = ab + (int) (((b & 0xFF) - ab) * f);
        return 0xFF000000 | (r << 16) | (gr << 8) | bl;
    }

    private void labels(GuiGraphics g, int cx, int cy, int radius, float rotation) {
        float inner = radius * 0.27f;
        float room = radius - inner - 6;
        for (int i = 0; i < options.length; i++) {
            // Labels sit at wedge centres, at (i + 0.5)·wedge, while the wedges and spokes start
            // at whole multiples.
            float a = rotation + (i + 0.5f) * wedge - (float) Math.PI / 2;
            String text = options[i];
            // The text is scaled to fit the radial band between hub and rim, capped at 1.5×. A
            // width of 0 is treated as 1 to avoid dividing by zero.
            float scale = Math.min(1.5f, room / Math.max(1, f_96547_.m_92895_(text)));

            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, cy, 10);
            g.m_280168_().m_252781_(Axis.f_252403_.m_252961_(a));
            g.m_280168_().m_252880_(inner + room * 0.5f + 3, 0, 0);
            // On the left half of the wheel (cos < 0), the label is turned half a turn so it never
            // reads upside down.
            if (Mth.m_14089_(a) < 0) g.m_280168_().m_252781_(Axis.f_252403_.m_252961_((float) Math.PI));
            g.m_280168_().m_85841_(scale, scale, 1f);
            boolean winner = revealed && i == result;
            int color = winner ? 0xFF0C0B0A : (revealed ? 0xFFA89F8C : 0xFFEFE9DC);
            // The winning label is dark and has no shadow so it reads on the gold wedge.
            g.m_280056_(f_96547_, text, -f_96547_.m_92895_(text) / 2, -4, color, !winner);
            g.m_280168_().m_85849_();
        }
    }

    private void pointer(GuiGraphics g, int cx, int cy, int radius, float rotation, float p) {
        // into is how far the wheel has moved into the current wedge, from 0 to 1. rotation never
        // goes negative, so % stays in that range.
        float into = (rotation / wedge) % 1f;
        // The pointer kicks during the first quarter of each wedge, at most 0.5 and shrinking as
        // the spin slows. This moves the tip left by up to 4 pixels.
        float kick = p >= 1f ? 0f : Math.max(0f, 1f - into * 4f) * (1f - p) * 0.5f;
        float tipY = cy - radius + 8, baseY = cy - radius - 8;
        float tipX = cx - kick * 8;

        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        g.m_280262_();
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.disableCull();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);

        int dark = 0xFF0C0B0A, light = 0xFFD8321F;
        // The dark triangle is drawn first and sits 2 pixels larger on every side, so it shows as
        // an outline around the red triangle drawn after it.
        vertex(b, m, tipX, tipY + 2, dark);
        vertex(b, m, cx - 10, baseY - 2, dark);
        vertex(b, m, cx + 10, baseY - 2, dark);
        vertex(b, m, tipX, tipY, light);
        vertex(b, m, cx - 8, baseY, light);
        vertex(b, m, cx + 8, baseY, light);

        Tesselator.m_85913_().m_85914_();
        RenderSystem.enableCull();
    }

    private void reveal(GuiGraphics g, int cx, int cy, int radius, float pulse) {
        String head = kind == 0 ? "LEGENDARY CURSED TECHNIQUE" : "LEGENDARY CLAN";
        String name = options[result];
        // The name is scaled to fit the screen width minus a 48-pixel margin, capped at 3×.
        float scale = Math.min(3f, (f_96543_ - 48f) / Math.max(1, f_96547_.m_92895_(name)));
        int boxW = Math.max(f_96547_.m_92895_(head), (int) (f_96547_.m_92895_(name) * scale)) + 24, boxH = 44;
        int x = cx - boxW / 2, y = cy + radius / 2 - boxH / 2 + 6;

        g.m_280168_().m_85836_();
        // z 300 puts the banner above the wheel and the 200-level item icon.
        g.m_280168_().m_252880_(0, 0, 300);
        g.m_280509_(x - 2, y - 2, x + boxW + 2, y + boxH + 2, GOLD);
        g.m_280509_(x, y, x + boxW, y + boxH, 0xFF0C0B0A);
        g.m_280137_(f_96547_, head, cx, y + 6, 0xFFE6DC5A);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, y + 18f, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280137_(f_96547_, name, 0, 0, lerpColor(0xFFEFE9DC, GOLD_LIGHT, pulse));
        g.m_280168_().m_85849_();
        g.m_280168_().m_85849_();
        g.m_280137_(f_96547_, "Click or press Space to close", cx, f_96544_ - 14, 0xFFA89F8C);
    }
}
