package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Helper functions for rendering JJKU themed GUIs.
 */
public class JJKUGuiHelper {

    // Standard colors for JJKU themed GUIs
    public static final int COLOR_PRIMARY = 0xFF8C00; // Orange
    public static final int COLOR_SECONDARY = 0xFFD700; // Gold
    public static final int COLOR_ACCENT = 0x00BFFF; // Blue accent
    public static final int COLOR_BACKGROUND = 0x111122; // Dark background
    public static final int COLOR_TEXT_PRIMARY = 0xFFFFFF; // White text
    public static final int COLOR_TEXT_SECONDARY = 0xCCCCCC; // Light gray text
    public static final int COLOR_TEXT_DISABLED = 0x808080; // Disabled text
    public static final int COLOR_OUTLINE = 0x6644AA; // Outline color

    /**
     * Draws a JJKU themed panel with a border and background texture.
     *
     * 
     * @param width        Panel width
     * @param height       Panel height
     * @param backgroundEl Background texture (optional, can be null)
     */
    public static void drawPanel(GuiGraphics guiGraphics, int x, int y, int width, int height,
            ResourceLocation backgroundEl) {
        // Background
        if (backgroundEl != null) {
            // Passing width and height as both the drawn size and the texture size treats the
            // image as exactly panel-sized, so it maps 1:1 with no tiling.
            guiGraphics.m_280163_(backgroundEl, x, y, 0f, 0f, width, height, width, height);
        } else {
            // Without a texture, two translucent fills stack. The inner one is inset by 1 pixel,
            // so the outer 1-pixel ring is lighter than the interior. Arguments are corner
            // coordinates, not sizes.
            guiGraphics.m_280509_(x, y, x + width, y + height, 0x80000000);
            guiGraphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, 0x40000000);
        }

        // Border
        guiGraphics.m_280509_(x, y, x + width, y + 1, 0xFFFFD700); // Top
        // Each border edge is 1 pixel thick and lies inside x..x+width, y..y+height. The border is
        // drawn after the background, so it sits on top.
        guiGraphics.m_280509_(x, y + height - 1, x + width, y + height, 0xFFFFD700); // Bottom
        guiGraphics.m_280509_(x, y, x + 1, y + height, 0xFFFFD700); // Left
        guiGraphics.m_280509_(x + width - 1, y, x + width, y + height, 0xFFFFD700); // Right
    }

    /**
     * Draws a title with the JJKU theme color.
     *
     * 
     * @param text  Text to draw
     * @param color Text color (null = use primary color)
     */
    public static void drawTitle(GuiGraphics guiGraphics, Font font, Component text, int x, int y, Integer color) {
        // A null color falls back to COLOR_PRIMARY. Unboxing happens only when color is non-null.
        int textColor = color != null ? color : COLOR_PRIMARY;
        guiGraphics.m_280614_(font, text, x, y, textColor, false);
    }

    /**
     * Creates a pulsating effect.
     *
     */
    public static float pulsate(float baseValue, float speed, float amplitude) {
        // time cycles from 0 to 1 every 2000 ms of wall clock, so every caller pulses in phase,
        // independent of frame rate.
        float time = System.currentTimeMillis() % 2000L / 2000F;
        // The multiplier ranges from 1 - 2*amplitude up to 1. For example, amplitude 0.2 scales
        // baseValue between 0.6 and 1.0.
        float pulse = (float) Math.sin(time * Math.PI * 2 * speed) * amplitude + (1.0F - amplitude);
        return baseValue * pulse;
    }

    /**
     * Checks if two rectangles overlap.
     *
     * 
     * @param w2 Width of the second rectangle
     * @param h2 Height of the second rectangle
     */
    public static boolean rectanglesOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // The comparisons are strict, so rectangles that only share an edge do not count as
        // overlapping.
        return x1 < x2 + w2 &&
                x1 + w1 > x2 &&
                y1 < y2 + h2 &&
                y1 + h1 > y2;
    }

    /**
     * Restricts a value to the range [min, max].
     *
     */
    public static int clamp(int value, int min, int max) {
        // If min exceeds max, min wins, because Math.max is applied last.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Returns the active theme for the given player.
     *
     */
    public static JJKUThemeRegistry.Theme getActiveTheme(Player player) {
        // A null player gets theme 0. A missing capability falls back to a fresh PlayerVariables,
        // and its default GuiTheme picks the theme.
        if (player == null) return JJKUThemeRegistry.get(0);
        JujutsucraftaddonModVariables.PlayerVariables cap = player.getCapability(
                JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        return JJKUThemeRegistry.get(cap.GuiTheme);
    }
}
