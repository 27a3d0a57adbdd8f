/*
 * Maps a sorcerer style index and a technique type to an animation name. A static block fills
 * three tables, one per technique type, each keyed by style index with an array of variant names.
 * getAnimation picks the table by type, looks up the style and returns one variant.
 * hasStyleOverride checks only the attack table. The tables are filled once at class load and
 * never changed afterwards.
 */
package com.fensafen.jujutsucraftaddon.util;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Centralized mapping: (sorcererStyleIndex, techniqueType) → animation name
 */
public final class StyleAnimationMap {
	/**
	 * Private so the class is used only through its static members.
	 */
	private StyleAnimationMap() {
	}

	/**
	 * Each value array lists interchangeable variants; getAnimation returns one of them per call.
	 */
	private static final Map<Integer, String[]> ATTACK_ANIMS = new HashMap<>();
	private static final Map<Integer, String[]> BARRAGE_ANIMS = new HashMap<>();
	private static final Map<Integer, String[]> KNOCKBACK_ANIMS = new HashMap<>();

	// techniqueType constants
	public static final int TYPE_ATTACK = 0;
	/**
	 * The three TYPE_ values are the only techniqueType inputs that select a table; any other
	 * value makes getAnimation return null.
	 */
	public static final int TYPE_BARRAGE = 1;
	public static final int TYPE_KNOCKBACK = 2;

	static {
		// Styles 1 through 18 each get an entry in all three tables, so no style has attack
		// animations without barrage and knockback ones.
		ATTACK_ANIMS.put(1, new String[] { "gojostyle1", "gojostyle2", "gojostyle3", "gojostyle4", "gojostyle5" });
		BARRAGE_ANIMS.put(1, new String[] { "gojostylebarrage" });
		KNOCKBACK_ANIMS.put(1, new String[] { "bluefist" });

		ATTACK_ANIMS.put(2, new String[] { "yujistyle1", "yujistyle2", "yujistyle3", "yujistyle4", "yujistyle5",
				"yujistyle6" });
		BARRAGE_ANIMS.put(2, new String[] { "yujistylecombo" });
		KNOCKBACK_ANIMS.put(2, new String[] { "yujistylemanjikick" });

		ATTACK_ANIMS.put(3, new String[] { "kashimo1", "kashimo2", "kashimo3", "kashimo4", "kashimo5" });
		BARRAGE_ANIMS.put(3, new String[] { "kamutoke1", "kamutoke2", "kamutoke3", "kamutoke4" });
		KNOCKBACK_ANIMS.put(3, new String[] { "kashimo" });

		ATTACK_ANIMS.put(4, new String[] { "jogo1", "jogo2", "jogo3", "jogo4", "jogo5" });
		BARRAGE_ANIMS.put(4, new String[] { "fire1", "fire2" });
		KNOCKBACK_ANIMS.put(4, new String[] { "fuga" });

		ATTACK_ANIMS.put(5, new String[] { "maki1", "maki2", "maki3", "maki4", "maki5" });
		BARRAGE_ANIMS.put(5, new String[] { "barragemaki", "barragemaki2" });
		KNOCKBACK_ANIMS.put(5, new String[] { "kickfinish" });

		ATTACK_ANIMS.put(6, new String[] { "sukuna1", "sukuna2", "sukuna3", "sukuna4", "sukuna5", "sukuna6" });
		BARRAGE_ANIMS.put(6, new String[] { "sukunaslice1", "sukunaslice2", "sukunaslice3",
				"sukunaslice4", "sukunaslice5", "sukunaslice6" });
		KNOCKBACK_ANIMS.put(6, new String[] { "sukuna7" });

		ATTACK_ANIMS.put(7, new String[] { "itadorifist1", "itadorifist2", "itadorifist3",
				"itadorifist4", "itadorifist5" });
		// Style 7 shares its barrage name with style 2, but in a separate array; editing one entry
		// does not change the other.
		BARRAGE_ANIMS.put(7, new String[] { "yujistylecombo" });
		KNOCKBACK_ANIMS.put(7, new String[] { "itadorifistkoku" });

		ATTACK_ANIMS.put(8, new String[] { "punch1", "punch2", "punch3", "punch4", "punch5" });
		BARRAGE_ANIMS.put(8, new String[] { "barragepunch1", "barragepunch2" });
		KNOCKBACK_ANIMS.put(8, new String[] { "greatattack" });

		ATTACK_ANIMS.put(9, new String[] { "kick1", "kick2", "kick3", "kick4", "kick5" });
		BARRAGE_ANIMS.put(9, new String[] { "barragekick", "barragekick2" });
		KNOCKBACK_ANIMS.put(9, new String[] { "kickfinish2" });

		ATTACK_ANIMS.put(10, new String[] { "sword1", "sword2", "sword3", "sword4", "sword5" });
		BARRAGE_ANIMS.put(10, new String[] { "speedsword1", "speedsword2" });
		KNOCKBACK_ANIMS.put(10, new String[] { "swordultimate" });

		ATTACK_ANIMS.put(11, new String[] { "punch6", "punch7", "punch8", "punch9", "punch10" });
		BARRAGE_ANIMS.put(11, new String[] { "barragepunch1", "barragepunch2" });
		KNOCKBACK_ANIMS.put(11, new String[] { "comboender" });

		ATTACK_ANIMS.put(12, new String[] { "sword6", "sword7", "sword8", "sword9", "sword10" });
		BARRAGE_ANIMS.put(12, new String[] { "nanami" });
		KNOCKBACK_ANIMS.put(12, new String[] { "nanami_ratio" });

		// Style 13 repeats style 8's attack and barrage names and differs only in knockback.
		ATTACK_ANIMS.put(13, new String[] { "punch1", "punch2", "punch3", "punch4", "punch5" });
		BARRAGE_ANIMS.put(13, new String[] { "barragepunch1", "barragepunch2" });
		KNOCKBACK_ANIMS.put(13, new String[] { "pressure" });

		ATTACK_ANIMS.put(14, new String[] { "sword11", "sword12", "sword13", "sword14", "sword15" });
		BARRAGE_ANIMS.put(14, new String[] { "speedsword1", "speedsword2" });
		// Style 14 reuses style 10's barrage and knockback names and has its own sword attack set.
		KNOCKBACK_ANIMS.put(14, new String[] { "swordultimate" });

		ATTACK_ANIMS.put(15, new String[] { "basicstyle1", "basicstyle2", "basicstyle3", "basicstyle4" });
		BARRAGE_ANIMS.put(15, new String[] { "basicstylerush" });
		KNOCKBACK_ANIMS.put(15, new String[] { "basicstyleslam" });

		ATTACK_ANIMS.put(16, new String[] { "kick1", "kick2", "kick3", "kick4", "kick5", "kick6", "kick7" });
		BARRAGE_ANIMS.put(16, new String[] { "barragekick", "barragekick2" });
		KNOCKBACK_ANIMS.put(16, new String[] { "kickfinish1" });

		// Style 17 is identical to style 15 in all three tables.
		ATTACK_ANIMS.put(17, new String[] { "basicstyle1", "basicstyle2", "basicstyle3", "basicstyle4" });
		BARRAGE_ANIMS.put(17, new String[] { "basicstylerush" });
		KNOCKBACK_ANIMS.put(17, new String[] { "basicstyleslam" });

		ATTACK_ANIMS.put(18, new String[] { "inverted1", "inverted2", "inverted3", "inverted4", "inverted5" });
		BARRAGE_ANIMS.put(18, new String[] { "split1", "split2", "split3", "split4", "split5" });
		KNOCKBACK_ANIMS.put(18, new String[] { "toji5" });
	}

	/**
	 * Get the animation name, or null if style has no override.
	 * Picks a random variant when multiple exist.
	 */
	public static String getAnimation(int sorcererStyle, int techniqueType) {
		// The switch turns the type constant into the matching table. An unknown type gives a null
		// table, which is caught just below.
		Map<Integer, String[]> pool = switch (techniqueType) {
			case TYPE_ATTACK -> ATTACK_ANIMS;
			case TYPE_BARRAGE -> BARRAGE_ANIMS;
			case TYPE_KNOCKBACK -> KNOCKBACK_ANIMS;
			default -> null;
		};
		if (pool == null)
			return null;

		// Styles with no entry, such as 0 or 19, return null here. Callers must handle null as "no
		// override" rather than as a missing animation.
		String[] anims = pool.get(sorcererStyle);
		if (anims == null || anims.length == 0)
			return null;

		// Single-variant entries skip the random draw, so they return the same name every call.
		if (anims.length == 1)
			return anims[0];
		// The index bounds passed are 0 and length - 1. For example, the five gojostyle names give
		// bounds 0 and 4.
		return anims[Mth.m_216271_(RandomSource.m_216327_(), 0, anims.length - 1)];
	}

	/**
	 * Only the attack table is checked. With the entries above, a true result also means barrage
	 * and knockback entries exist.
	 */
	public static boolean hasStyleOverride(int sorcererStyle) {
		return ATTACK_ANIMS.containsKey(sorcererStyle);
	}
}
