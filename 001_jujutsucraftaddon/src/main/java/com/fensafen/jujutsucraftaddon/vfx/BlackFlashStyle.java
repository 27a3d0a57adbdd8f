/*
 * Lists the Black Flash styles, each with an int id and a serialized name, plus lookups from
 * either one. Both lookups map unknown input to CLIENT, so id() and serializedName() round-trip
 * through byId and byName for every constant, including CLIENT's -1 and "client".
 */
package com.fensafen.jujutsucraftaddon.vfx;

/** Black Flash art direction styles. */
public enum BlackFlashStyle {
    CLIENT(-1, "client"),
    ANIME(0, "anime"),
    SHIBUYA(1, "shibuya"),
    MANGA(2, "manga"),
    YUTA(3, "yuta");

    private final int id;
    private final String serializedName;

    BlackFlashStyle(int id, String serializedName) {
        this.id = id;
        this.serializedName = serializedName;
    }

    public int id() { return id; }

    public String serializedName() { return serializedName; }

    public static BlackFlashStyle byId(int id) {
        return switch (id) {
            case 0 -> ANIME;
            case 1 -> SHIBUYA;
            case 2 -> MANGA;
            case 3 -> YUTA;
            default -> CLIENT;
        };
    }

    /**
     * A null name throws NullPointerException from the string switch instead of returning CLIENT.
     */
    public static BlackFlashStyle byName(String name) {
        return switch (name) {
            case "anime" -> ANIME;
            case "shibuya" -> SHIBUYA;
            case "manga" -> MANGA;
            case "yuta" -> YUTA;
            default -> CLIENT;
        };
    }
}
