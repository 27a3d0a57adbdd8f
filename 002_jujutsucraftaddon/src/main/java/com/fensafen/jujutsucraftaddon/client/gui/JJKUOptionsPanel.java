/*
 * Draws a gear button and a drop-down options panel inside a host screen that owns it. The host
 * calls setGearPosition first, then render every frame, and passes mouse clicks to mouseClicked.
 * render moves animProgress a step toward the expanded flag each frame. The panel grows with that
 * value, and its text fades in once it passes 0.3. mouseClicked tests hits against the same layout
 * numbers render uses. A chosen theme is kept only in pendingTheme until Apply sends it to the
 * server and writes it into the local player capability.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.JJKUOptionsMessage;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Player;

/**
 * Non-Screen embedded overlay drawn by a host screen.
 * The host screen calls render() and forwards mouseClicked()/mouseDragged()/
 * mouseReleased() to it.
 */
public class JJKUOptionsPanel {

    // ── Layout ────────────────────────────────────────────────────────────
    private static final int GEAR_SIZE = 14;
    // gear position is set per-screen via setGearPosition()
    private int gearX, gearY;

    /**
     * mouseClicked uses this full height for its outside-panel test, even while the drawn height
     * is still animating.
     */
    private static final int PANEL_W = 155;
    private static final int PANEL_H = 160;
    // panel appears just below the gear

    // ── State ─────────────────────────────────────────────────────────────
    private boolean expanded = false;
    /**
     * Runs from 0 (closed) to 1 (open). It changes once per render call, so the animation speed
     * follows the frame rate, not the clock.
     */
    private float animProgress = 0;

    // Pending values (don't send until Apply)

    private int pendingTheme;

    /**
     * Starts pendingTheme at the player's saved theme so the selection ring begins on the current
     * choice. With no player, pendingTheme keeps its default of 0. With no capability, a fresh
     * PlayerVariables supplies the value.
     */
    public JJKUOptionsPanel(Screen screen) {
        Player player = getPlayer();
        if (player != null) {

            JujutsucraftaddonModVariables.PlayerVariables vars = player
                    .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftaddonModVariables.PlayerVariables());

            this.pendingTheme = vars.GuiTheme;
        }
    }

    /**
     * Gear and panel positions both come from these values, which stay 0 until this is called.
     */
    public void setGearPosition(int gx, int gy) {
        this.gearX = gx;
        this.gearY = gy;
    }

    // ═════════════════════════════════════════════════════════════════════
    // Rendering
    // ═════════════════════════════════════════════════════════════════════

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;

        // Animate panel open/close
        float target = expanded ? 1f : 0f;
        // Moves 18% of the remaining distance each frame. Opening from 0 gives 0.18, then 0.3276,
        // and so on. The snap below lets it reach exactly 1 or 0 instead of creeping toward it
        // forever.
        animProgress += (target - animProgress) * 0.18f;
        if (Math.abs(animProgress - target) < 0.005f)
            animProgress = target;

        // ── Gear button (always visible) ──────────────────────────────────
        boolean hoverGear = mouseX >= gearX && mouseX < gearX + GEAR_SIZE
                && mouseY >= gearY && mouseY < gearY + GEAR_SIZE;
        int gearColor = hoverGear ? 0xFFFFD700 : 0xFFCCCCCC;
        g.m_280509_(gearX, gearY, gearX + GEAR_SIZE, gearY + GEAR_SIZE, 0x88000000);
        g.m_280056_(font, "⚙", gearX + 2, gearY + 3, gearColor, true);

        // ── Panel (only when animProgress > 0.01) ────────────────────────
        if (animProgress < 0.01f)
            return;

        // The panel's left edge lines up with the gear, and it sits 2 px below it.
        int px = gearX; // panel left-aligned with gear
        int py = gearY + GEAR_SIZE + 2; // panel below gear
        float a = animProgress;
        int panelH = (int) (PANEL_H * a);
        // The background alpha scales with the animation. At a=1 it is 0xDD. At a=0.5 it is
        // (int)110.5 = 110.
        int alpha = (int) (0xDD * a) << 24;

        // Panel background
        g.m_280509_(px, py, px + PANEL_W, py + panelH, alpha | 0x0A0A18);

        // Panel border (re-compute alpha channel manually)
        int borderA = (int) (0xFF * a);
        // Uses the RGB of the pending theme's border with the animated alpha, so a picked theme is
        // previewed before Apply.
        int border = (borderA << 24) | (JJKUThemeRegistry.get(pendingTheme).panelBorder() & 0xFFFFFF);
        g.m_280509_(px, py, px + PANEL_W, py + 1, border); // top
        g.m_280509_(px, py + panelH - 1, px + PANEL_W, py + panelH, border); // bottom
        g.m_280509_(px, py, px + 1, py + panelH, border); // left
        g.m_280509_(px + PANEL_W - 1, py, px + PANEL_W, py + panelH, border); // right

        // Only draw content once panel is mostly open
        if (a < 0.3f)
            return;

        // Text alpha goes from 0 at a=0.3 up to 255 at a=1. At a=0.65, (0.35/0.7)=0.5 gives 127.
        int ta = (int) (0xFF * Math.min(1f, (a - 0.3f) / 0.7f)) << 24; // text alpha

        // Title
        g.m_280056_(font, "⚙ Options", px + 6, py + 5, ta | 0xFFD700, true);

        // Close button (X) top-right
        boolean hoverClose = mouseX >= px + PANEL_W - 14 && mouseX < px + PANEL_W - 2
                && mouseY >= py + 2 && mouseY < py + 14;
        g.m_280056_(font, "X", px + PANEL_W - 12, py + 5,
                ta | (hoverClose ? 0xFF4444 : 0xAAAAAA), true);

        int rowY = py + 22;

        // ── Theme palette ─────────────────────────────────────────────────
        g.m_280056_(font, "Color Theme", px + 6, rowY, ta | 0xEEEEEE, true);
        rowY += 13;
        // Each row is 16 px tall with a 12x12 colour swatch. The index i is the value stored in
        // pendingTheme.
        for (int i = 0; i < JJKUThemeRegistry.THEMES.length; i++) {
            JJKUThemeRegistry.Theme th = JJKUThemeRegistry.THEMES[i];
            int bx = px + 8;
            int by = rowY + i * 16;
            g.m_280509_(bx, by, bx + 12, by + 12, ta | (th.primary() & 0xFFFFFF));
            if (i == pendingTheme) {
                // White selection ring
                g.m_280509_(bx - 1, by - 1, bx + 13, by, ta | 0xFFFFFF);
                g.m_280509_(bx - 1, by + 12, bx + 13, by + 13, ta | 0xFFFFFF);
                g.m_280509_(bx - 1, by, bx, by + 12, ta | 0xFFFFFF);
                g.m_280509_(bx + 12, by, bx + 13, by + 12, ta | 0xFFFFFF);
            }
            // The hover area runs from the swatch to px+PANEL_W-8, which matches the click area in
            // mouseClicked.
            boolean hov = mouseX >= bx && mouseX < bx + PANEL_W - 16
                    && mouseY >= by && mouseY < by + 12;
            int nc = hov ? 0xFFFFFF : (i == pendingTheme ? 0xFFD700 : 0xBBBBBB);
            g.m_280056_(font, th.name(), bx + 16, by + 2, ta | nc, true);
        }
        // The 4 px gap here means the Apply button's y position depends on how many themes there
        // are.
        rowY += JJKUThemeRegistry.THEMES.length * 16 + 4;

        // ── Apply button ──────────────────────────────────────────────────
        int applyX = px + PANEL_W / 2 - 25;
        boolean hApply = mouseX >= applyX && mouseX < applyX + 50
                && mouseY >= rowY && mouseY < rowY + 16;
        g.m_280509_(applyX, rowY, applyX + 50, rowY + 16,
                ta | (hApply ? 0x446644 : 0x333344));
        g.m_280509_(applyX, rowY, applyX + 50, rowY + 1, ta | 0x66AA66);
        g.m_280056_(font, "Apply", applyX + 13, rowY + 4,
                ta | (hApply ? 0x88FF88 : 0xCCCCCC), true);
    }

    // ═════════════════════════════════════════════════════════════════════
    // Event forwarding — return true if the panel consumed the event
    // ═════════════════════════════════════════════════════════════════════

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Gear button
        if (mouseX >= gearX && mouseX < gearX + GEAR_SIZE
                && mouseY >= gearY && mouseY < gearY + GEAR_SIZE) {
            expanded = !expanded;
            return true;
        }

        // While the panel is closed, or opened less than 30%, clicks pass through to the host.
        // This includes a panel that is still fading out after closing.
        if (!expanded || animProgress < 0.3f)
            return false;

        // These offsets must match render. The bounds test that follows includes the right and
        // bottom edges.
        int px = gearX;
        int py = gearY + GEAR_SIZE + 2;

        // Click outside panel → don't consume
        if (mouseX < px || mouseX > px + PANEL_W || mouseY < py || mouseY > py + PANEL_H)
            return false;

        // Close X
        if (mouseX >= px + PANEL_W - 14 && mouseX < px + PANEL_W - 2
                && mouseY >= py + 2 && mouseY < py + 14) {
            expanded = false;
            return true;
        }

        // 22 px skips the title and 13 px skips the "Color Theme" heading, the same as render.
        int rowY = py + 22 + 13;

        // Theme rows
        for (int i = 0; i < JJKUThemeRegistry.THEMES.length; i++) {
            int by = rowY + i * 16;
            if (mouseX >= px + 8 && mouseX < px + PANEL_W - 8
                    && mouseY >= by && mouseY < by + 12) {
                // Only the pending choice changes here; nothing is sent until Apply.
                pendingTheme = i;
                return true;
            }
        }
        rowY += JJKUThemeRegistry.THEMES.length * 16 + 4;

        // Apply
        int applyX = px + PANEL_W / 2 - 25;
        if (mouseX >= applyX && mouseX < applyX + 50 && mouseY >= rowY && mouseY < rowY + 16) {
            applySettings();
            return true;
        }

        // Clicks on empty space inside the open panel are swallowed so the host screen does not
        // react to them.
        return true; // consume everything else while panel is open
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    // ═════════════════════════════════════════════════════════════════════
    // Apply
    // ═════════════════════════════════════════════════════════════════════

    private void applySettings() {
        // Sends 1.0F as the first argument along with the theme. It then updates the local
        // capability, so getActiveTheme reflects the change right away. If the capability is
        // absent, that local update is skipped.
        JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new JJKUOptionsMessage(1.0F, pendingTheme));
        Player player = getPlayer();
        if (player != null) {
            player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .ifPresent(cap -> cap.GuiTheme = pendingTheme);
        }
        expanded = false;
    }

    // ═════════════════════════════════════════════════════════════════════
    // Accessors
    // ═════════════════════════════════════════════════════════════════════

    public boolean isExpanded() {
        return expanded;
    }

    private static Player getPlayer() {
        Minecraft mc = Minecraft.m_91087_();
        // Returns null when the client instance is null. Callers check the result before using it.
        return mc != null ? mc.f_91074_ : null;
    }
}
