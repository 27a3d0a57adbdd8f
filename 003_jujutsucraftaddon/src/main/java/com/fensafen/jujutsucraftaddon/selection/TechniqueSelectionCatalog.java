/*
 * Holds the fixed, ordered list of techniques shown on the technique selection screen and the
 * paging maths for that screen. buildEntries runs once during class initialisation and numbers the
 * entries 1, 2, 3 in the order they are added. That order is what ties a GUI button id to its
 * entry: getByButtonId indexes straight into the list. Each entry has a kind, which
 * TechniqueSelectionController uses to pick the procedure that applies it. The entry also carries
 * the technique id and the action id that procedure needs. Adding, removing or reordering lines in
 * buildEntries changes which button maps to which technique and how the entries split across
 * pages.
 */
package com.fensafen.jujutsucraftaddon.selection;

import com.fensafen.jujutsucraftaddon.procedures.AbyssalGravityTechniqueProcedure;
import com.fensafen.jujutsucraftaddon.procedures.AshMenagerieTechniqueProcedure;
import com.fensafen.jujutsucraftaddon.procedures.CarrionRequiemTechniqueProcedure;
import com.fensafen.jujutsucraftaddon.procedures.CatacombMoldTechniqueProcedure;
import com.fensafen.jujutsucraftaddon.procedures.GallowsWeaveTechniqueProcedure;
import com.fensafen.jujutsucraftaddon.procedures.GilgameshGateOfBabylonTechniqueProcedure;
import com.fensafen.jujutsucraftaddon.procedures.IdolOfHungerTechniqueProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SacredTechniqueProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SharinganTechniqueProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TengenTechniqueProcedure;
import com.fensafen.jujutsucraftaddon.procedures.UdyrTechniqueProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ZeusTechniqueProcedure;

import java.util.ArrayList;
import java.util.List;

public final class TechniqueSelectionCatalog {
	/**
	 * Number of buttons per page, used by both pageCount and entriesForPage.
	 */
	public static final int PAGE_SIZE = 24;
	/**
	 * Built during class initialisation and not changed afterwards, so every caller shares the
	 * same list.
	 */
	private static final List<Entry> ENTRIES = buildEntries();

	private TechniqueSelectionCatalog() {
	}

	public static List<Entry> entries() {
		return ENTRIES;
	}

	public static int pageCount() {
		// Ceiling division with a floor of one page. With the 61 entries built below, (61 + 23) /
		// 24 = 3 pages. An empty list would still report 1 page.
		return Math.max(1, (ENTRIES.size() + PAGE_SIZE - 1) / PAGE_SIZE);
	}

	public static List<Entry> entriesForPage(int page) {
		// Out-of-range pages are clamped rather than rejected: 0 or below becomes page 1, and
		// anything past the last page becomes the last page.
		int safePage = Math.max(1, Math.min(page, pageCount()));
		int start = (safePage - 1) * PAGE_SIZE;
		// The last page is cut short at the list end. Page 3 gives start 48 and end min(72, 61) =
		// 61, so it holds 13 entries. The result is a view into ENTRIES, not a separate list.
		int end = Math.min(start + PAGE_SIZE, ENTRIES.size());
		return ENTRIES.subList(start, end);
	}

	public static Entry getByButtonId(int buttonId) {
		// Button ids are 1-based because buildEntries starts its counter at 1. Id 0, negative ids
		// and ids past the last entry return null, and the controller treats null as "not
		// handled".
		if (buttonId <= 0 || buttonId > ENTRIES.size())
			return null;
		return ENTRIES.get(buttonId - 1);
	}

	public static String pageLabel(int page) {
		// The label follows the clamped page number, not the kinds of the entries on it. Page 2
		// (entries 25 to 48) is labelled "Mod Base II" even though most of its entries are
		// BASE_PAGE_ONE kind. Any page from 3 up is "Addon Custom".
		return switch (Math.max(1, Math.min(page, pageCount()))) {
			case 1 -> "Mod Base I";
			case 2 -> "Mod Base II";
			default -> "Addon Custom";
		};
	}

	private static List<Entry> buildEntries() {
		List<Entry> entries = new ArrayList<>();
		// Post-incremented once per add, so each entry's buttonId equals its list index plus one.
		// That is the invariant getByButtonId relies on.
		int buttonId = 1;

		// Base entries: the fourth argument is the technique id recorded on the entry. The last
		// argument is the action id passed to the base mod's first-page button handler.
		entries.add(entry(buttonId++, "Gojo", "Gojo", 2, SelectionKind.BASE_PAGE_ONE, 1));
		entries.add(entry(buttonId++, "Megumi", "Megumi Fushiguro", 6, SelectionKind.BASE_PAGE_ONE, 2));
		entries.add(entry(buttonId++, "Maki", "Maki Zenin", -1, SelectionKind.BASE_PAGE_ONE, 3));
		entries.add(entry(buttonId++, "Sukuna", "Sukuna", 1, SelectionKind.BASE_PAGE_ONE, 4));
		entries.add(entry(buttonId++, "Inumaki", "Inumaki", 3, SelectionKind.BASE_PAGE_ONE, 5));
		entries.add(entry(buttonId++, "Okkotsu", "Okkotsu", 5, SelectionKind.BASE_PAGE_ONE, 6));
		entries.add(entry(buttonId++, "Jogo", "Jogo", 4, SelectionKind.BASE_PAGE_ONE, 7));
		entries.add(entry(buttonId++, "Kashimo", "Kashimo", 7, SelectionKind.BASE_PAGE_ONE, 8));
		entries.add(entry(buttonId++, "Dagon", "Dagon", 8, SelectionKind.BASE_PAGE_ONE, 9));
		entries.add(entry(buttonId++, "Tsukumo", "Tsukumo", 9, SelectionKind.BASE_PAGE_ONE, 10));
		entries.add(entry(buttonId++, "Choso", "Choso", 10, SelectionKind.BASE_PAGE_ONE, 11));
		entries.add(entry(buttonId++, "Mei Mei", "Mei Mei", 11, SelectionKind.BASE_PAGE_ONE, 12));
		entries.add(entry(buttonId++, "Ishigori", "Ishigori", 12, SelectionKind.BASE_PAGE_ONE, 13));
		entries.add(entry(buttonId++, "Nanami", "Nanami", 13, SelectionKind.BASE_PAGE_ONE, 14));
		entries.add(entry(buttonId++, "Hanami", "Hanami", 14, SelectionKind.BASE_PAGE_ONE, 15));
		entries.add(entry(buttonId++, "Mahito", "Mahito", 15, SelectionKind.BASE_PAGE_ONE, 16));
		entries.add(entry(buttonId++, "Mahoraga", "Mahoraga", 16, SelectionKind.BASE_PAGE_ONE, 17));
		entries.add(entry(buttonId++, "Non Sorc.", "Non Sorcerer", -99, SelectionKind.BASE_PAGE_ONE, 18));
		entries.add(entry(buttonId++, "Takaba", "Takaba", 17, SelectionKind.BASE_PAGE_ONE, 19));
		entries.add(entry(buttonId++, "Geto", "Geto", 18, SelectionKind.BASE_PAGE_ONE, 20));
		entries.add(entry(buttonId++, "Naoya", "Naoya", 19, SelectionKind.BASE_PAGE_ONE, 21));
		entries.add(entry(buttonId++, "Todo", "Todo", 20, SelectionKind.BASE_PAGE_ONE, 22));
		entries.add(entry(buttonId++, "Itadori", "Itadori", 21, SelectionKind.BASE_PAGE_ONE, 23));
		entries.add(entry(buttonId++, "Jinichi", "Jinichi", 22, SelectionKind.BASE_PAGE_ONE, 24));
		entries.add(entry(buttonId++, "Kurourushi", "Kurourushi", 23, SelectionKind.BASE_PAGE_ONE, 25));
		entries.add(entry(buttonId++, "Uraume", "Uraume", 24, SelectionKind.BASE_PAGE_ONE, 26));
		entries.add(entry(buttonId++, "Ogi", "Ogi", 26, SelectionKind.BASE_PAGE_ONE, 27));
		entries.add(entry(buttonId++, "Higuruma", "Higuruma", 27, SelectionKind.BASE_PAGE_ONE, 28));
		entries.add(entry(buttonId++, "Angel", "Angel", 28, SelectionKind.BASE_PAGE_ONE, 29));
		entries.add(entry(buttonId++, "Hakari", "Hakari", 29, SelectionKind.BASE_PAGE_ONE, 30));
		entries.add(entry(buttonId++, "Miguel", "Miguel", 30, SelectionKind.BASE_PAGE_ONE, 31));
		entries.add(entry(buttonId++, "Kusakabe", "Kusakabe", 31, SelectionKind.BASE_PAGE_ONE, 32));
		entries.add(entry(buttonId++, "Chojuro", "Chojuro", 32, SelectionKind.BASE_PAGE_ONE, 33));
		entries.add(entry(buttonId++, "Yaga", "Yaga", 33, SelectionKind.BASE_PAGE_ONE, 34));
		entries.add(entry(buttonId++, "Nobara", "Nobara Kugisaki", 34, SelectionKind.BASE_PAGE_ONE, 35));
		entries.add(entry(buttonId++, "Junpei", "Junpei", 35, SelectionKind.BASE_PAGE_ONE, 36));
		entries.add(entry(buttonId++, "Nishimiya", "Nishimiya", 36, SelectionKind.BASE_PAGE_ONE, 37));
		entries.add(entry(buttonId++, "Dhruv", "Dhruv Lakdawalla", 37, SelectionKind.BASE_PAGE_ONE, 38));
		entries.add(entry(buttonId++, "Yorozu", "Yorozu", 39, SelectionKind.BASE_PAGE_ONE, 39));
		entries.add(entry(buttonId++, "Uro", "Takako Uro", 38, SelectionKind.BASE_PAGE_ONE, 40));
		entries.add(entry(buttonId++, "Ino", "Ino", 40, SelectionKind.BASE_PAGE_ONE, 41));
		entries.add(entry(buttonId++, "Kaori", "Kaori", 41, SelectionKind.BASE_PAGE_ONE, 42));
		entries.add(entry(buttonId++, "Reggie", "Reggie Star", 44, SelectionKind.BASE_PAGE_ONE, 43));
		entries.add(entry(buttonId++, "Hazenoki", "Iori Hazenoki", 45, SelectionKind.BASE_PAGE_ONE, 44));
		entries.add(entry(buttonId++, "Ranta", "Ranta Zenin", 46, SelectionKind.BASE_PAGE_ONE, 45));

		// These action ids go to the base mod's second-page handler and are given in the order 0,
		// 3, 1, not in button order. Each value is tied to its line, not to its position.
		entries.add(entry(buttonId++, "Smallpox", "Smallpox Deity", 25, SelectionKind.BASE_PAGE_TWO, 0));
		entries.add(entry(buttonId++, "Crystal", "Crystal Curse", 47, SelectionKind.BASE_PAGE_TWO, 3));
		entries.add(entry(buttonId++, "Rozetsu", "Rozetsu", 43, SelectionKind.BASE_PAGE_TWO, 1));

		// Wukong's technique id is 100. That is outside the 111 to 122 range, so it skips the
		// custom unlock check. It is also not below 100, so a random pick of it does not run the
		// randomized-selection step in the controller.
		entries.add(entry(buttonId++, "Wukong", "Sun Wukong", 100, SelectionKind.ADDON_WUKONG, 100));
		entries.add(entry(buttonId++, "Zeus", "Zeus", ZeusTechniqueProcedure.ZEUS_CT_ID, SelectionKind.ADDON_ZEUS, 111));
		// For ADDON_CUSTOM entries the controller uses the technique id from the procedure class
		// and never reads the action id.
		entries.add(entry(buttonId++, "Carrion", "Carrion Requiem", CarrionRequiemTechniqueProcedure.CT_ID, SelectionKind.ADDON_CUSTOM, 112));
		entries.add(entry(buttonId++, "Gallows", "Gallows Weave", GallowsWeaveTechniqueProcedure.CT_ID, SelectionKind.ADDON_CUSTOM, 113));
		entries.add(entry(buttonId++, "Catacomb", "Catacomb Mold", CatacombMoldTechniqueProcedure.CT_ID, SelectionKind.ADDON_CUSTOM, 114));
		entries.add(entry(buttonId++, "Idol", "Idol of Hunger", IdolOfHungerTechniqueProcedure.CT_ID, SelectionKind.ADDON_CUSTOM, 115));
		entries.add(entry(buttonId++, "Ash", "Ash Menagerie", AshMenagerieTechniqueProcedure.CT_ID, SelectionKind.ADDON_CUSTOM, 116));
		entries.add(entry(buttonId++, "Udyr", "Udyr", UdyrTechniqueProcedure.CT_ID, SelectionKind.ADDON_CUSTOM, 117));
		entries.add(entry(buttonId++, "Sharingan", "Sharingan", SharinganTechniqueProcedure.CT_ID, SelectionKind.ADDON_CUSTOM, 118));
		entries.add(entry(buttonId++, "Gilgamesh", "Gilgamesh", GilgameshGateOfBabylonTechniqueProcedure.CT_ID, SelectionKind.ADDON_CUSTOM, 119));
		entries.add(entry(buttonId++, "Tengen", "Tengen", TengenTechniqueProcedure.CT_ID, SelectionKind.ADDON_CUSTOM, 120));
		entries.add(entry(buttonId++, "Darkness", "Darkness", AbyssalGravityTechniqueProcedure.CT_ID, SelectionKind.ADDON_CUSTOM, 121));
		entries.add(entry(buttonId++, "Sagrado", "Sagrado", SacredTechniqueProcedure.CT_ID, SelectionKind.ADDON_CUSTOM, 122));

		// List.copyOf makes the shared list unmodifiable, so callers of entries() and
		// entriesForPage cannot add, remove or swap entries.
		return List.copyOf(entries);
	}

	/**
	 * Keeps the long list of adds in buildEntries short. The arguments are stored unchanged.
	 */
	private static Entry entry(int buttonId, String buttonLabel, String displayName, double techniqueId, SelectionKind kind, int actionId) {
		return new Entry(buttonId, buttonLabel, displayName, techniqueId, kind, actionId);
	}

	/**
	 * Picks the procedure TechniqueSelectionController calls for a primary selection.
	 * BASE_PAGE_ONE and BASE_PAGE_TWO go to the base mod's two button handlers. The ADDON kinds go
	 * to the addon's select procedures.
	 */
	public enum SelectionKind {
		BASE_PAGE_ONE,
		BASE_PAGE_TWO,
		ADDON_WUKONG,
		ADDON_ZEUS,
		ADDON_CUSTOM
	}

	/**
	 * One selectable technique: its 1-based button id, a short label for the button, a longer name
	 * used when storing a second technique, the technique id, how to apply it, and the id passed
	 * to a base button handler.
	 */
	public record Entry(
			int buttonId,
			String buttonLabel,
			String displayName,
			double techniqueId,
			SelectionKind kind,
			int actionId
	) {
		public boolean usesCustomUnlockPolicy() {
			// The id is rounded before the range check, so a stored double such as 110.6 counts as
			// 111 and falls inside the range. Plain ids such as 21 or 100 fall outside it.
			int roundedId = (int) Math.round(techniqueId);
			return roundedId >= 111 && roundedId <= 122;
		}
	}
}
