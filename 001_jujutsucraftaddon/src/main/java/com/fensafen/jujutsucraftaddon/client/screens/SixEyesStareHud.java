/*
 * Tracks how long the local player holding the SIX_EYES effect keeps looking at one other player,
 * then shows that player's curse power in a panel below the crosshair. The client tick raises a
 * stare counter while the same player stays in view, and allows short gaps before dropping the
 * target. Once the counter reaches the configured threshold, it arms a 30-tick display that keeps
 * being refreshed while the stare holds. The GUI render pass reads this shared static state: it
 * draws a progress ring while the stare builds and a fading panel while the display is armed.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Locale;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class SixEyesStareHud {
    /**
     * Keys read through GameChangeManager for the stare threshold in ticks and the look distance
     * in blocks.
     */
    private static final String KEY_TICKS = "six_eyes.stare_ticks";
    private static final String KEY_RANGE = "six_eyes.stare_range";
    private static final int LOSE_AFTER_TICKS = 10;
    private static final int RING_DELAY_TICKS = 5;
    private static final int FADE_TICKS = 30;
    private static final int BLUE = 0xC8EAFB;
    private static final int BLUE_DIM = 0x9CCFE8;
    /**
     * Tick-side state: entity id being stared at (-1 for none), consecutive ticks on it, and ticks
     * since it was last seen.
     */
    private static int targetId = -1;
    private static int stare;
    private static int lost;
    /**
     * Display state: the entity id shown, the ticks of display left, and the ticks since the
     * display began, which drives the fade-in.
     */
    private static int shownId = -1;
    private static int shownTicks;
    private static int shownAge;
    private SixEyesStareHud() {}

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer me = mc.f_91074_;
        // Without the effect, the world or the player, all tracking and display state is cleared
        // so nothing carries over when the effect returns.
        if (me == null || mc.f_91073_ == null || !me.m_21023_(JujutsucraftModMobEffects.SIX_EYES.get())) {
            shownId = -1; targetId = -1; shownTicks = 0; stare = 0; return;
        }
        // The display countdown runs before the f_91080_ check, so the panel can still expire
        // while stare tracking is paused.
        if (shownTicks > 0) { shownTicks--; shownAge++; }
        if (mc.f_91080_ != null) return;
        // When m_6144_ is false the stare resets but the display does not, so an armed panel
        // finishes its countdown.
        if (!me.m_6144_()) { targetId = -1; stare = 0; return; }
        Player seen = look(mc, me);
        if (seen != null && seen.m_19879_() == targetId) {
            stare++; lost = 0;
        } else if (seen != null) {
            targetId = seen.m_19879_(); stare = 1; lost = 0;
        } else if (targetId != -1 && ++lost > LOSE_AFTER_TICKS) {
            targetId = -1; stare = 0;
        }
        if (targetId != -1 && stare >= needed()) {
            // The fade-in restarts only for a new target or after the display has expired;
            // refreshing the same shown target keeps shownAge, so the panel does not flicker.
            if (shownId != targetId || shownTicks == 0) shownAge = 0;
            shownId = targetId; shownTicks = FADE_TICKS;
        }
    }

    private static int needed() {
        // Clamped to at least 1 so that the progress ring's division by this value can never
        // divide by zero.
        return Math.max(1, GameChangeManager.getValueInt(KEY_TICKS, 60));
    }

    private static Player look(Minecraft mc, LocalPlayer me) {
        double range = GameChangeManager.getValue(KEY_RANGE, 32.0);
        Vec3 eye = me.m_146892_();
        Vec3 view = me.m_20252_(1);
        Vec3 end = eye.m_82549_(view.m_82490_(range));
        // The ray is shortened to the first block collider hit, so players behind walls are not
        // picked.
        HitResult wall = mc.f_91073_.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, me));
        if (wall.m_6662_() != HitResult.Type.MISS) end = wall.m_82450_();
        AABB box = me.m_20191_().m_82369_(view.m_82490_(range)).m_82400_(1.0);
        // Only players other than the viewer who fail m_5833_ count; the last argument limits
        // matches to the squared length of the shortened ray.
        EntityHitResult hit = ProjectileUtil.m_37287_(me, eye, end, box, e -> e instanceof Player && e != me && !e.m_5833_(), eye.m_82557_(end));
        return hit != null && hit.m_82443_() instanceof Player player ? player : null;
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91066_.f_92062_) return;
        GuiGraphics g = event.getGuiGraphics();
        int cx = event.getWindow().m_85445_() / 2;
        int cy = event.getWindow().m_85446_() / 2;
        int needed = needed();
        // The ring appears only after RING_DELAY_TICKS and vanishes once the threshold is reached,
        // when the panel takes over. With a threshold of 60, a stare of 30 and a partial tick of
        // 0.5 give a progress of 30.5 / 60 ≈ 0.51.
        if (targetId != -1 && stare >= RING_DELAY_TICKS && stare < needed && mc.f_91080_ == null) {
            ring(g, cx, cy, Mth.m_14036_((stare + event.getPartialTick()) / needed, 0, 1));
        }
        // If the shown id no longer resolves to a Player in the level, nothing is drawn even while
        // the countdown runs.
        if (shownTicks > 0 && mc.f_91073_.m_6815_(shownId) instanceof Player target) {
            // The alpha is the product of a fade-out over the last 10 display ticks and a fade-in
            // over the first 6; for example 5 ticks left and an age of 3 give 0.5 × 0.5 = 0.25.
            panel(mc, g, cx, cy + 16, target, Math.min(1, (shownTicks - event.getPartialTick()) / 10f)
                    * Math.min(1, (shownAge + event.getPartialTick()) / 6f));
        }
    }

    private static void ring(GuiGraphics g, int cx, int cy, float progress) {
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        g.m_280262_(); RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        // The segment count scales with progress from a full circle of 48, with at least one
        // segment, so a partial arc keeps the same smoothness.
        int steps = Math.max(1, Mth.m_14167_(48 * progress));
        // arc starts at the top and runs clockwise
        for (int i = 0; i < steps; i++) {
            // Angles start at −π/2; because screen y grows downward, this is the top of the circle
            // and rising angles sweep clockwise.
            float a0 = -1.5707964F + 6.2831855F * progress * i / steps;
            float a1 = -1.5707964F + 6.2831855F * progress * (i + 1) / steps;
            float c0 = Mth.m_14089_(a0), s0 = Mth.m_14031_(a0), c1 = Mth.m_14089_(a1), s1 = Mth.m_14031_(a1);
            float in = 7.5f, out = 9.0f;
            // Each segment is a quad between radius 7.5 and 9, emitted as two triangles to match
            // the TRIANGLES mode.
            vertex(b, m, cx + c0 * in, cy + s0 * in); vertex(b, m, cx + c0 * out, cy + s0 * out); vertex(b, m, cx + c1 * out, cy + s1 * out);
            vertex(b, m, cx + c0 * in, cy + s0 * in); vertex(b, m, cx + c1 * out, cy + s1 * out); vertex(b, m, cx + c1 * in, cy + s1 * in);
        }
        Tesselator.m_85913_().m_85914_(); RenderSystem.enableCull();
    }

    private static void vertex(BufferBuilder b, Matrix4f m, float x, float y) {
        // The color is BLUE with the alpha byte 0xE6 in ARGB form.
        b.m_252986_(m, x, y, 0).m_193479_(0xE6C8EAFB).m_5752_();
    }

    private static void panel(Minecraft mc, GuiGraphics g, int cx, int y, Player target, float alpha) {
        JujutsucraftModVariables.PlayerVariables vars = target.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        // Targets without the player-variables capability produce no panel.
        if (vars == null) return;
        String name = target.m_5446_().getString();
        String now = String.format(Locale.ROOT, "%,.0f", vars.PlayerCursePower);
        String max = String.format(Locale.ROOT, "/ %,.0f", vars.PlayerCursePowerMAX);
        // The current value is drawn at twice the scale, so its width is doubled for layout.
        int bigW = mc.f_91062_.m_92895_(now) * 2;
        // Panel width is the widest of the name or the value line, plus 16 pixels of padding, and
        // never less than 120.
        int width = Math.max(120, Math.max(mc.f_91062_.m_92895_(name), bigW + mc.f_91062_.m_92895_(max) + 4) + 16);
        int height = 44, x = cx - width / 2;
        g.m_280509_(x, y, x + width, y + height, InkUi.alpha(0x08131D, 0.72f * alpha));
        g.m_280509_(x, y, x + width, y + 1, InkUi.alpha(BLUE, alpha));
        g.m_280056_(mc.f_91062_, name, x + 8, y + 5, InkUi.alpha(0xE2F7FF, alpha), false);
        // A scaled pose is pushed around the large number, then popped, so that the later text and
        // bars are drawn unscaled.
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(x + 8, y + 16, 0); g.m_280168_().m_85841_(2, 2, 1);
        g.m_280056_(mc.f_91062_, now, 0, 0, InkUi.alpha(BLUE, alpha), false); g.m_280168_().m_85849_();
        g.m_280056_(mc.f_91062_, max, x + 8 + bigW + 4, y + 23, InkUi.alpha(BLUE_DIM, alpha), false);
        int barW = width - 16;
        // The fill ratio is clamped to 0..1 and falls back to 0 when the maximum is zero or
        // negative, so no division by zero occurs.
        float fill = vars.PlayerCursePowerMAX > 0 ? Mth.m_14036_((float) (vars.PlayerCursePower / vars.PlayerCursePowerMAX), 0, 1) : 0;
        g.m_280509_(x + 8, y + 37, x + 8 + barW, y + 40, InkUi.alpha(0x20384A, alpha));
        g.m_280509_(x + 8, y + 37, x + 8 + Math.round(barW * fill), y + 40, InkUi.alpha(BLUE, alpha));
    }
}
