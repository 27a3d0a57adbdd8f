/*
 * Enumerates the daily quest types, each pairing a quest id with an English display name.
 * fromQuestId resolves an id back to its constant through the shared VALUES array.
 */
package com.fensafen.jujutsucraftaddon.util.gamechange;

/**
 * Typ des Tagesauftrags mit Quest-ID und englischem Anzeigenamen.
 */
public enum DailyType {
    GEISTER_BESIEGEN("daily_geister_besiegen", "Defeat Spirits"),
    CURSED_ENERGY("daily_cursed_energy", "Cursed Energy"),
    DOMAIN_EXPANSION("daily_domain_expansion", "Domain Expansion"),
    TECHNIK_ZEICHEN("daily_technik_zeichen", "Draw Technique"),
    TRAINING("daily_training", "Training"),
    FLUCH_KOENIG("daily_fluch_koenig", "Curse King"),
    SAMMELN("daily_sammeln", "Collect"),
    /**
     * The display name is read from this field, so it is what users see regardless of the
     * constant's name.
     */
    VERBUENDETER("daily_verbuendeter", "Black Flash"),
    SCHADEN("daily_schaden", "Damage"),
    UEBERLEBEN("daily_ueberleben", "Survive"),
    ERKUNDEN("daily_erkunden", "Explore"),
    VERFLUCHTES_WERKZEUG("daily_verfluchtes_werkzeug", "Cursed Tool");

    public final String questId;
    public final String displayName;

    /**
     * values() builds a new array on every call, so the array is built once here and shared by
     * every lookup.
     */
    public static final DailyType[] VALUES = values();

    DailyType(String questId, String displayName) {
        this.questId = questId;
        this.displayName = displayName;
    }

    /** Typ zu einer Quest-ID; {@code null}, wenn unbekannt. */
    public static DailyType fromQuestId(String id) {
        // This is a linear search in declaration order over the twelve constants.
        for (DailyType t : VALUES) {
            // The equals call is made on the stored id, so a null argument matches no constant and
            // the method returns null.
            if (t.questId.equals(id)) return t;
        }
        return null;
    }
}
