package com.fensafen.jujutsucraftaddon.client.screens;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Replaces the vanilla heart row with a single health bar: a filled health segment,
 * a gold absorption segment after it, and a scaled {@code hp+abs/max} readout to the
 * right of the bar. The row still reserves its 10px in {@code leftHeight}.
 */
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class HealthBarOverlay {

    private static final int STRIP_W = 81, H = 9, GAP = 2;   // GAP = px between the bar and the readout
    private static final int MIN_BAR = 30, TEXT_END = 78;
    private static final int MAX_TEXT_W = 46;   // widest the readout may get before it is scaled down

    private static final int PANEL_BG    = 0xA0101520;
    private static final int PANEL_BORDER = 0x60334055;

    private static final int BAR_BG      = 0x60222838;     // unfilled track

    private static final int TEXT     = 0xFFFFFFFF;        // hp readout
    private static final int TEXT_MAX = 0xFFAABBCC;        // pale "/max"
    private static final int GOLD     = 0xFFFFC94A;        // absorption segment and "+abs"

    private HealthBarOverlay() {}

    @SubscribeEvent
    public static void onOverlay(RenderGuiOverlayEvent.Pre event) {
        // Every other overlay passes through untouched.
        if (!VanillaGuiOverlay.PLAYER_HEALTH.id().equals(event.getOverlay().id())) return;
        Minecraft mc = Minecraft.m_91087_();
        if (!(mc.f_91065_ instanceof ForgeGui gui)) return;
        if (mc.f_91066_.f_92062_ || !gui.shouldDrawSurvivalElements()) return;
        if (!(mc.m_91288_() instanceof Player player)) return;

        // Cancel the vanilla hearts; this bar takes their place.
        event.setCanceled(true);
        gui.setupOverlayRenderState(true, false);

        // Our slot replaces vanilla's, so re-anchor to its x: base - row offset.
        int x = event.getWindow().m_85445_() / 2 - 91;
        // y is read before leftHeight grows, so this bar takes the bottom slot and later rows
        // stack above it.
        int y = event.getWindow().m_85446_() - gui.leftHeight;
        gui.leftHeight += 10;

        float hp    = Math.max(0f, player.m_21223_());
        float maxHP = Math.max(player.m_21233_(), hp);
        int   abs   = Mth.m_14167_(player.m_6103_());
        // Integer display values, rounded up.
        int   shownMax = Mth.m_14167_(maxHP - 0.001F);
        int   shownHp  = Math.min(Mth.m_14167_(hp), shownMax);

        // Shown HP is clamped to the shown max; absorption is shown separately.
        String hpText = String.valueOf(shownHp);
        String absText = abs > 0 ? "+" + abs : "";
        String maxText = "/" + shownMax;

        Font font = mc.f_91062_;
        int wCur = font.m_92895_(hpText + absText + maxText);   // current readout width
        // Room for "+99" is reserved whenever there is absorption, so the bar width holds steady
        // as absorption changes.
        int wMax = Math.max(wCur, font.m_92895_(shownMax + (abs > 0 ? "+99" : "") + maxText)); // worst-case width
        int slot = Math.min(MAX_TEXT_W, wMax);
        // slot is at most 46, so barW is at least 78 - 2 - 46 = 30.
        int barW = TEXT_END - GAP - slot;
        GuiGraphics g = event.getGuiGraphics();
        g.m_280509_(x, y, x + barW, y + H, PANEL_BG);
        g.m_280637_(x, y, barW, H, PANEL_BORDER);            // crisp outline

        int bx = x + 1, by = y + 1;
        int bw = barW - 2, bh = H - 2;
        g.m_280509_(bx, by, bx + bw, by + bh, BAR_BG);

        // The bar spans max(maxHP, hp + abs): health fills first, absorption follows it.
        float total = Math.max(maxHP, hp + abs);
        // For example, with bw 34, hp 10, max 20 and abs 4, total is 20, so health fills 17 px and
        // absorption round(6.8) = 7 px.
        int filledW = total > 0 ? Math.round(bw * hp / total) : 0;
        if (hp > 0 && filledW == 0) filledW = 1;
        int surplusW = abs > 0 ? Math.max(1, Math.round(bw * abs / total)) : 0;
        // Rounding can overshoot the track. Absorption is kept and health is trimmed, but health
        // never drops below 1 px while hp > 0.
        if (filledW + surplusW > bw) { filledW = Math.max(hp > 0 ? 1 : 0, bw - surplusW); surplusW = bw - filledW; }
        if (filledW > 0) g.m_280509_(bx, by, bx + filledW, by + bh, fillColor(player));
        if (surplusW > 0) g.m_280509_(bx + filledW, by, bx + filledW + surplusW, by + bh, GOLD);

        // Text: hp, +abs, and /max laid out left-to-right just past the bar, scaled down
        // when the worst-case width exceeds the slot.
        float ts = Math.min(1f, (float) slot / wMax);
        double textX0 = x + barW + GAP;                          // GAP px clear gap from the bar
        // Centers 7 px of scaled glyph height within the 9 px row.
        double ty = y + (H - 7f * ts) / 2f;
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_((float) textX0, (float) ty, 0);
        pose.m_85841_(ts, ts, 1f);
        // Offsets advance in unscaled font units because the pose scale is applied on top of them.
        int cur = 0;
        g.m_280056_(font, hpText,  cur, 0, TEXT,     true); cur += font.m_92895_(hpText);
        if (abs > 0) { g.m_280056_(font, absText, cur, 0, GOLD, true); cur += font.m_92895_(absText); } // absorption in the segment's gold
        g.m_280056_(font, maxText,  cur, 0, TEXT_MAX,true);
        pose.m_85849_();
    }

    // Health fill: green under poison, gray under wither, icy blue when fully frozen, red otherwise.
    private static int fillColor(Player p) {
        // Effects are checked in this order, so poison wins over wither, and both win over
        // freezing.
        return p.m_21023_(MobEffects.f_19614_) ? 0xFF94A831
                : p.m_21023_(MobEffects.f_19615_) ? 0xFF9A9A9A
                : p.m_146890_() ? 0xFF8FD3FF
                : 0xFFD8323A;
    }
}
