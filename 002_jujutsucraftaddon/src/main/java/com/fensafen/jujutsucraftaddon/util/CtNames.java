/*
 * Turns a numeric technique id into a display name through one switch expression. Ids -1 through
 * 47 have fixed names, and -1 and 0 are the only values below 1. Any other id becomes "CT "
 * followed by the number.
 */
package com.fensafen.jujutsucraftaddon.util;

/**
 * Name lookup for JJC cursed-technique ids (PlayerVariables.PlayerCurseTechnique).
 * Unknown ids fall back to "CT n".
 */
public final class CtNames {

    /**
     * A private constructor with no other constructor means the class can't be instantiated, and
     * nameOf is used statically.
     */
    private CtNames() {
    }

    public static String nameOf(int id) {
        return switch (id) {
            case -1 -> "Maki / Heavenly Restriction";
            case 0 -> "Non-Sorcerer";
            case 1 -> "Sukuna";
            case 2 -> "Gojo";
            case 3 -> "Inumaki";
            case 4 -> "Jogo";
            case 5 -> "Okkotsu";
            case 6 -> "Megumi";
            case 7 -> "Kashimo";
            case 8 -> "Dagon";
            case 9 -> "Tsukumo";
            case 10 -> "Choso";
            case 11 -> "Mei Mei";
            case 12 -> "Ishigori";
            case 13 -> "Nanami";
            case 14 -> "Hanami";
            case 15 -> "Mahito";
            case 16 -> "Mahoraga";
            case 17 -> "Takaba";
            case 18 -> "Geto";
            case 19 -> "Naoya";
            case 20 -> "Todo";
            case 21 -> "Itadori";
            case 22 -> "Jinichi";
            case 23 -> "Kurourushi";
            case 24 -> "Uraume";
            case 25 -> "Smallpox Deity";
            case 26 -> "Ogi";
            case 27 -> "Higuruma";
            case 28 -> "Angel";
            case 29 -> "Hakari";
            case 30 -> "Miguel";
            case 31 -> "Kusakabe";
            case 32 -> "Chojuro";
            case 33 -> "Yaga";
            case 34 -> "Kugisaki";
            case 35 -> "Nobara";
            case 36 -> "Dhruv";
            case 37 -> "Uro";
            case 38 -> "Yorozu";
            case 39 -> "Ranta";
            case 40 -> "Ino";
            case 41 -> "Kaori";
            case 42 -> "Crystal Curse";
            case 43 -> "Junpei";
            case 44 -> "Reggie Star";
            case 45 -> "Hazenoki";
            case 46 -> "Module Yuji";
            case 47 -> "Yaga (2)";
            // Out-of-range ids still get a name, for example 99 gives "CT 99" and -5 gives "CT
            // -5".
            default -> "CT " + id;
        };
    }
}
