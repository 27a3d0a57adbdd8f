/*
 * Maps numeric CT ids to display names. nameOf covers ids 0 through 48, plus 948, 999, -1 and -99,
 * and falls back to a generic label for any other id. slotDisplayName uses those fixed names in
 * place of saved text for the two shared slots.
 */
package com.fensafen.jujutsucraftaddon.util;

/** CT id -> display name. */
public final class CtNames {

	private CtNames() {
	}

	/**
	 * Display name for a persisted slot; the shared slots 948 and 999 always
	 * use {@link #nameOf(int)} instead of the stored text.
	 */
	public static String slotDisplayName(int ctId, String savedName) {
		// For any other id the saved text is returned as given, even if it is null or empty.
		return (ctId == 948 || ctId == 999) ? nameOf(ctId) : savedName;
	}

	public static String nameOf(int id) {
		// The order of the cases is not numeric, but that does not matter. Any id that is not
		// listed, for example 52 or -5, yields "CT 52" or "CT -5".
		return switch (id) {
			case 0 -> "Random";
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
			case 35 -> "Junpei";
			case 36 -> "Nishimiya";
			case 42 -> "Combat";
			case 46 -> "Ranta";
			case 47 -> "Crystal Curse";
			case 48 -> "Dabura Karaba";
			case 37 -> "Dhruv";
			case 38 -> "Uro";
			case 39 -> "Yorozu";
			case 40 -> "Ino";
			case 41 -> "Kaori";
			case 43 -> "Rozetsu";
			case 44 -> "Reggie Star";
			case 45 -> "Hazenoki";
			case 948 -> "Planks";
			case 999 -> "Modulo Yuji";
			case -1 -> "Maki / Heavenly Restriction";
			case -99 -> "Non-Sorcerer";
			default -> "CT " + id;
		};
	}
}
