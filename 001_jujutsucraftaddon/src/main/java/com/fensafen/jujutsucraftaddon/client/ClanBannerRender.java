package com.fensafen.jujutsucraftaddon.client;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Draws a clan emblem on a flat GUI cell. A pattern is up to 64 base-16 palette indices stored row
 * by row in an 8x8 grid; '.' means none.
 */
public final class ClanBannerRender {
    // 16 Banner-Töne.
    public static final int[] PALETTE = {
        0xFF1D1D1D, 0xFF9D9D97, 0xFFF9FFFE, 0xFFB02E26,
        0xFFF9801D, 0xFFFED83D, 0xFF80C71F, 0xFF5E7C16,
        0xFF169C9C, 0xFF3C44AA, 0xFF8932B8, 0xFFC74EBD,
        0xFFF38BAA, 0xFF835432, 0xFF474F52, 0xFF5D5D5D
    };

    /**
     * A character's position here is its palette index. Only lowercase hex draws, so 'A' to 'F'
     * are skipped like any unknown character.
     */
    public static final String CHARS = "0123456789abcdef";

    private ClanBannerRender() {
    }

    /**
     * Draws the 8x8 emblem at (x,y); each cell is a square of {@code px} by {@code px} pixels.
     */
    public static void drawEmblem(GuiGraphics graphics, String pattern, int x, int y, int px) {
        if (pattern == null || pattern.isEmpty() || px <= 0)
            return;
        // Characters past 64 are ignored, and a shorter pattern leaves the remaining cells empty.
        for (int i = 0; i < 64 && i < pattern.length(); i++) {
            char ch = pattern.charAt(i);
            if (ch == '.')
                continue;
            int pi = CHARS.indexOf(ch);
            if (pi < 0)
                continue;
            // Example: with i = 10 and px = 4, the cell lands in column 2, row 1, at (x+8, y+4).
            int dx = x + (i % 8) * px;
            int dy = y + (i / 8) * px;
            graphics.m_280509_(dx, dy, dx + px, dy + px, PALETTE[pi]);
        }
    }
}
