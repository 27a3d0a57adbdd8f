/*
 * Draws a small gear toggle and, below it, a collapsible options panel where the player picks a
 * color theme, inside some parent screen that forwards render and mouse calls to it. Each render
 * call eases animProgress toward 1 or 0 depending on expanded, and the panel's height and alpha
 * follow that value. The theme rows and buttons appear only past 30% of the animation.
 * mouseClicked repeats the same layout arithmetic as render, so hit boxes and drawn boxes must
 * change together. pendingTheme is read from the player capability when the panel is built and
 * changed by clicks; applySettings sends it to the server and writes it back to the local
 * capability. setGearPosition should be called before rendering or clicks, since every position
 * derives from gearX and gearY, which start at 0,0.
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
 * Expandable in-HUD Options panel.
 *
 * A small ⚙ button is drawn at the gear position. Clicking it
 * expands a panel for color theme selection. Panel collapses on Apply,
 * on the X button, or by clicking the ⚙ again.
 */
public class JJKUOptionsPanel {

    /**
     * Width and height of the fully open panel, shared by render and the click hit tests.
     */
    private static final int PANEL_W    = 155;
    private static final int PANEL_H    = 160;
    /**
     * Side length of the square gear hit box and background.
     */
    private static final int GEAR_SIZE  = 14;

    // ── State ─────────────────────────────────────────────────────────────────

    private boolean expanded = false;
    /**
     * Ranges from 0 (collapsed) to 1 (fully open) and drives both height and fade.
     */
    private float   animProgress = 0.0f;
    /**
     * Index into JJKUThemeRegistry.THEMES; stays 0 when no player exists at construction.
     */
    private int     pendingTheme;

    // ── Constructor ───────────────────────────────────────────────────────────

    public JJKUOptionsPanel(Screen parent) {
        Player player = getPlayer();
        if (player != null) {
            // A missing capability falls back to a fresh PlayerVariables, so the default GuiTheme
            // is used.
            JujutsucraftaddonModVariables.PlayerVariables cap =
                player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
            pendingTheme    = cap.GuiTheme;
        }
    }

    // ── Gear position ─────────────────────────────────────────────────────────

    private int gearX, gearY;

    public void setGearPosition(int x, int y) { this.gearX = x; this.gearY = y; }

    // ── Render ────────────────────────────────────────────────────────────────

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        Font font = Minecraft.m_91087_().f_91062_;
        float target = expanded ? 1.0f : 0.0f;
        // Moves 18% of the remaining gap on every render call, so the speed follows frame rate:
        // from 0 toward 1 it reads 0.18, then 0.3276, then about 0.448.
        animProgress += (target - animProgress) * 0.18f;
        // Snaps to the target once within 0.005, so the value actually reaches 0 or 1.
        if (Math.abs(animProgress - target) < 0.005f) animProgress = target;

        // Gear button
        boolean hoverGear = mouseX >= gearX && mouseX < gearX + GEAR_SIZE
            && mouseY >= gearY && mouseY < gearY + GEAR_SIZE;
        int gearColor = hoverGear ? 0xFFFFD700 : 0xFFCCCCCC;
        g.m_280509_(gearX, gearY, gearX + GEAR_SIZE, gearY + GEAR_SIZE, 0x88000000);
        g.m_280056_(font, "\u2699", gearX + 2, gearY + 3, gearColor, true);

        // Nearly collapsed means only the gear is drawn.
        if (animProgress < 0.01f) return;

        // Panel
        int panelX = gearX;
        int panelY = gearY + GEAR_SIZE + 2;
        float a = animProgress;
        // The panel grows downward from below the gear; at a = 0.5 it is 80 px tall.
        int h = (int)(PANEL_H * a);
        // 0xDD alpha scaled by progress and shifted into the top byte; at a = 0.5 this is 110 <<
        // 24.
        int bgAlpha = (int)(0xDD * a) << 24;
        g.m_280509_(panelX, panelY, panelX + PANEL_W, panelY + h, bgAlpha | 0x0A0A18);
        // Border uses the theme's RGB with progress-scaled alpha, and it follows pendingTheme, so
        // a selection is previewed before Apply.
        int border = ((int)(255 * a) << 24) | (JJKUThemeRegistry.get(pendingTheme).panelBorder() & 0xFFFFFF);
        g.m_280509_(panelX, panelY, panelX + PANEL_W, panelY + 1, border);
        g.m_280509_(panelX, panelY + h - 1, panelX + PANEL_W, panelY + h, border);
        g.m_280509_(panelX, panelY, panelX + 1, panelY + h, border);
        g.m_280509_(panelX + PANEL_W - 1, panelY, panelX + PANEL_W, panelY + h, border);

        // Text and controls stay hidden until the panel is 30% open, matching the click guard in
        // mouseClicked.
        if (a < 0.3f) return;
        // Text alpha ramps from 0 at a = 0.3 to 255 at a = 1; at a = 0.65 it is 127.
        int ta = (int)(255 * Math.min(1f, (a - 0.3f) / 0.7f)) << 24;

        // Title
        g.m_280056_(font, "\u2699 Options", panelX + 6, panelY + 5, ta | 0xFFD700, true);
        // 12×12 close hit box at the top-right corner; the same bounds are tested in mouseClicked.
        boolean hoverClose = mouseX >= panelX + PANEL_W - 14 && mouseX < panelX + PANEL_W - 2
            && mouseY >= panelY + 2 && mouseY < panelY + 14;
        g.m_280056_(font, "X", panelX + PANEL_W - 12, panelY + 5, ta | (hoverClose ? 0xFF4444 : 0xAAAAAA), true);

        // Color Theme
        int themeY = panelY + 22;
        g.m_280056_(font, "Color Theme", panelX + 6, themeY, ta | 0xEEEEEE, true);

        // Rows start 13 px below the heading and are 16 px apart, each with a 12 px swatch.
        themeY += 13;
        for (int i = 0; i < JJKUThemeRegistry.THEMES.length; i++) {
            JJKUThemeRegistry.Theme th = JJKUThemeRegistry.THEMES[i];
            int btnX = panelX + 8, btnY = themeY + i * 16;
            g.m_280509_(btnX, btnY, btnX + 12, btnY + 12, ta | (th.primary() & 0xFFFFFF));
            // The selected swatch gets a 1 px white outline drawn as four strips.
            if (i == pendingTheme) {
                g.m_280509_(btnX - 1, btnY - 1, btnX + 13, btnY, ta | 0xFFFFFF);
                g.m_280509_(btnX - 1, btnY + 12, btnX + 13, btnY + 13, ta | 0xFFFFFF);
                g.m_280509_(btnX - 1, btnY, btnX, btnY + 12, ta | 0xFFFFFF);
                g.m_280509_(btnX + 12, btnY, btnX + 13, btnY + 12, ta | 0xFFFFFF);
            }
            // The hover area spans the swatch and name across PANEL_W - 16, the same width the
            // click test uses.
            boolean hover = mouseX >= btnX && mouseX < btnX + PANEL_W - 16 && mouseY >= btnY && mouseY < btnY + 12;
            int nameColor = hover ? 0xFFFFFF : (i == pendingTheme ? 0xFFD700 : 0xBBBBBB);
            g.m_280056_(font, th.name(), btnX + 16, btnY + 2, ta | nameColor, true);
        }

        // Apply button
        int applyY = themeY + JJKUThemeRegistry.THEMES.length * 16 + 4;
        // 50×16 button starting 52 px from the panel's left edge.
        boolean hoverApply = mouseX >= panelX + 52 && mouseX < panelX + 102 && mouseY >= applyY && mouseY < applyY + 16;
        g.m_280509_(panelX + 52, applyY, panelX + 102, applyY + 16, ta | (hoverApply ? 0x446644 : 0x333344));
        g.m_280509_(panelX + 52, applyY, panelX + 102, applyY + 1, ta | 0x66AA66);
        g.m_280056_(font, "Apply", panelX + 52 + 13, applyY + 4, ta | (hoverApply ? 0x88FF88 : 0xCCCCCC), true);
    }

    // ── Input ─────────────────────────────────────────────────────────────────

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Gear button
        if (mouseX >= gearX && mouseX < gearX + GEAR_SIZE && mouseY >= gearY && mouseY < gearY + GEAR_SIZE) {
            // The gear is tested first, so it toggles in any animation state.
            expanded = !expanded;
            return true;
        }
        // Clicks are ignored until the panel is 30% open, when its content becomes visible; false
        // lets the parent handle the click.
        if (!expanded || animProgress < 0.3f) return false;

        int panelX = gearX, panelY = gearY + GEAR_SIZE + 2;
        // Bounds use the full PANEL_H, not the animated height, and the right and bottom edges
        // count as inside.
        if (mouseX < panelX || mouseX > panelX + PANEL_W || mouseY < panelY || mouseY > panelY + PANEL_H) return false;

        // Close
        if (mouseX >= panelX + PANEL_W - 14 && mouseX < panelX + PANEL_W - 2 && mouseY >= panelY + 2 && mouseY < panelY + 14) {
            expanded = false;
            return true;
        }

        // Theme buttons
        int themeY = panelY + 22 + 13;
        for (int i = 0; i < JJKUThemeRegistry.THEMES.length; i++) {
            int btnY = themeY + i * 16;
            if (mouseX >= panelX + 8 && mouseX < panelX + PANEL_W - 8 && mouseY >= btnY && mouseY < btnY + 12) {
                // Only the pending choice changes; nothing is sent until Apply.
                pendingTheme = i;
                return true;
            }
        }

        // Apply
        int applyY = themeY + JJKUThemeRegistry.THEMES.length * 16 + 4;
        if (mouseX >= panelX + 52 && mouseX < panelX + 102 && mouseY >= applyY && mouseY < applyY + 16) {
            applySettings();
            return true;
        }

        // Any other click inside the panel is consumed so it does not reach what lies beneath.
        return true; // consume click inside panel
    }

    /**
     * Drags and releases are never consumed by the panel.
     */
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }
    public boolean mouseReleased(double mouseX, double mouseY, int button) { return false; }

    // ── Apply ─────────────────────────────────────────────────────────────────

    private void applySettings() {
        // The multiplier sent with the theme is fixed at 1.0.
        float mult = 1.0f;
        // The server is told first, then the client-side capability is updated too, so local reads
        // of GuiTheme see the new index at once.
        JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new JJKUOptionsMessage(mult, pendingTheme));
        Player player = getPlayer();
        if (player != null) {
            player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(cap -> {
                    cap.GuiTheme    = pendingTheme;
                });
        }
        // Collapsing starts the fade-out animation on the next render calls.
        expanded = false;
    }

    public boolean isExpanded() { return expanded; }
    /**
     * Returns null when there is no client instance or no local player, and callers then skip the
     * capability work.
     */
    private static Player getPlayer() {
        Minecraft mc = Minecraft.m_91087_();
        return mc != null ? mc.f_91074_ : null;
    }
}
