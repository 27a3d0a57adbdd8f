/*
 * Three fixed visual styles, each with an id, a lowercase serialized name, a default radius, core
 * and glow colors and a band drift rate, plus lookups by id or name that fall back to MIWA.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import java.util.Locale;

/**
 * Estilos visuales del dominio simple: id, nombre serializado, radio por defecto, colores y
 * deriva de las bandas. Los valores desconocidos vuelven a {@link #MIWA}.
 */
public enum SimpleDomainStyle {
    /**
     * Columns are id, serialized name, default radius, core color, glow color and band drift per
     * second.
     */
    MIWA(0, "miwa", 2.21d, 0xFFFFFF, 0x73E7E0, 0.012d),
    KUSAKABE(1, "kusakabe", 4.0d, 0xFFFFFF, 0x8DEDE5, 0.016d),
    YUJI(2, "yuji", 2.75d, 0xFFFFFF, 0x62D8D2, 0.020d);

    private final int id;
    private final String serializedName;
    private final double defaultRadius;
    private final int coreColor;
    private final int glowColor;
    private final double bandDriftPerSecond;

    SimpleDomainStyle(int id, String serializedName, double defaultRadius, int coreColor, int glowColor, double bandDriftPerSecond) {
        this.id = id;
        this.serializedName = serializedName;
        this.defaultRadius = defaultRadius;
        this.coreColor = coreColor;
        this.glowColor = glowColor;
        this.bandDriftPerSecond = bandDriftPerSecond;
    }

    public int id() {
        return id;
    }

    public String serializedName() {
        return serializedName;
    }

    public double defaultRadius() {
        return defaultRadius;
    }

    public int coreColor() {
        return coreColor;
    }

    public int glowColor() {
        return glowColor;
    }

    public double bandDriftPerSecond() {
        return bandDriftPerSecond;
    }

    /**
     * Linear scan over values(); any id other than 0, 1 or 2 returns MIWA.
     */
    public static SimpleDomainStyle byId(int id) {
        for (SimpleDomainStyle style : values()) {
            if (style.id == id) {
                return style;
            }
        }
        return MIWA;
    }

    public static SimpleDomainStyle byName(String name) {
        // Matching ignores case through a root-locale lowercase, e.g. "Yuji" finds YUJI; null
        // matches no name and returns MIWA.
        String normalized = name == null ? "" : name.toLowerCase(Locale.ROOT);
        for (SimpleDomainStyle style : values()) {
            if (style.serializedName.equals(normalized)) {
                return style;
            }
        }
        return MIWA;
    }
}
