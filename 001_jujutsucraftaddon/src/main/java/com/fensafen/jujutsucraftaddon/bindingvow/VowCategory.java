/*
 * Five vow categories, each carrying a display label that label() returns.
 */
package com.fensafen.jujutsucraftaddon.bindingvow;

public enum VowCategory {
    SELF("Self Vows"),
    WITH_OTHERS("Vows with Others"),
    SUKUNA("Sukuna"),
    CUSTOM("Custom Vows"),
    LEGACY("Legacy Upgrades");

    private final String label;

    VowCategory(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
