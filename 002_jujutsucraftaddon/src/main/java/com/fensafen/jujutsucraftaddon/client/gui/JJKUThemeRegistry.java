/*
 * Keeps a fixed table of named colour themes and one custom theme built from static red, green and
 * blue values. Lookups by index are clamped into the table. The custom colour is stored as three
 * components clamped to 0–255, which can be read back one by one or packed into an int with the
 * top byte set to 0xFF. The components are static, so every caller shares and changes the same
 * colour.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

public class JJKUThemeRegistry {

    public record Theme(
            String name,
            int primary,
            int secondary,
            int accent,
            int panelBg,
            int panelBorder,
            int textPrimary,
            int textSecondary) {
    }

    /**
     * Six entries, indices 0 to 5. Negative values are ints with the top bit set; for example, -1
     * is 0xFFFFFFFF.
     */
    public static final Theme[] THEMES = {
            new Theme("Default", -29952, -10496, -16728065, -871296734, -10074966, -1, -3355444),
            new Theme("Ocean", -16746548, -16733441, -12263937, -871754200, -14527062, -2035457, -6242083),
            new Theme("Crimson", -3399134, -48060, -30720, -870708726, -7855582, -3856, -2250087),
            new Theme("Royal", -2448096, -10496, -1828, -870705912, -7637712, -1817, -3359864),
            new Theme("Emerald", -14505404, -12264090, -7798870, -871753202, -14514108, -983056, -6697814),
            new Theme("Cursed", -7851060, -5614081, -2258689, -871233510, -10083670, -990977, -4482595)
    };

    public static Theme get(int index) {
        // Clamps rather than throws: -3 gives Default at index 0, and 10 gives Cursed at index 5.
        return THEMES[Math.max(0, Math.min(index, THEMES.length - 1))];
    }

    /**
     * Each starts at 220, giving a packed value of 0xFFDCDCDC until changed.
     */
    private static int customR = 220, customG = 220, customB = 220;

    public static Theme getCustomTheme() {
        // Builds a new Theme on each call. Primary, secondary and accent all use the custom colour
        // with its top byte forced to 0xFF.
        int col = 0xFF000000 | (customR << 16) | (customG << 8) | customB;
        return new Theme("Custom", col, col, col, 0xCC111122, 0xFF6644AA, 0xFFFFFFFF, 0xFFCCCCCC);
    }

    public static void setCustomColor(int r, int g, int b) {
        // Out-of-range input is clamped; for example, 300 becomes 255 and -5 becomes 0. This keeps
        // each shifted component inside its own byte when packed.
        customR = Math.max(0, Math.min(255, r));
        customG = Math.max(0, Math.min(255, g));
        customB = Math.max(0, Math.min(255, b));
    }

    public static int getCustomColorR() {
        return customR;
    }

    public static int getCustomColorG() {
        return customG;
    }

    public static int getCustomColorB() {
        return customB;
    }

    public static int getCustomColorPacked() {
        return 0xFF000000 | (customR << 16) | (customG << 8) | customB;
    }

    public static void setCustomColorFromPacked(int packed) {
        // Masks each byte, so no clamping is needed, and the top byte is ignored. For example,
        // 0x12345678 gives 0x34, 0x56 and 0x78.
        customR = (packed >> 16) & 0xFF;
        customG = (packed >> 8) & 0xFF;
        customB = packed & 0xFF;
    }
}
