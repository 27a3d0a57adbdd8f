/*
 * Holds the reference content of an in-game guide and a text search over it. createChapters builds
 * a new mutable list by running seven private section builders in a fixed order. Each builder
 * appends chapters whose entries are made through the entry, entryImg and chapter factories and
 * wrapped in List.of, so no entry list can change afterwards. search walks any such list by index
 * and returns, in chapter-then-entry order, every entry whose own text or whose chapter title
 * contains the trimmed, lowercased query, keeping both indices with each hit. Rect, RenderedCard
 * and SearchResult are small final holders, and the class keeps no static state, so every call
 * works only on its arguments.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import java.util.ArrayList;
import java.util.List;

/**
 * GuideData — reference content for the in-game Guide.
 */
public final class GuideData {
    /**
     * Private, so no instance can ever be made; with the class also declared final, every caller
     * goes through the static factories, createChapters and search.
     */
    private GuideData() {}

    /**
     * One titled group of guide entries. Of its fields, search reads only title and entries;
     * category, subtitle and accent are carried for callers and never compared here. Every field
     * is final and stored by reference. Every chapter built in this class receives a List.of list,
     * so add or remove on entries throws UnsupportedOperationException for chapters made by
     * createChapters.
     */
    public static final class GuideChapter {
        /**
         * Group label shared by the consecutive chapters of one builder: BEGINNER, TECHNIQUES,
         * PROGRESSION, COMBAT, WORLD, REFERENCE or CHANGELOG. search never reads it, so a query
         * such as 'progression' selects no chapter through its category. It can only hit entries
         * whose own title, description, badge, tags or details hold that word.
         */
        public final String category;
        /**
         * Lowercased and tested with contains once per entry during search. Any substring of it
         * therefore pulls in the whole chapter: 'lan' matches Clans, and 'ct' matches RCT. It must
         * be non-null, since search calls toLowerCase on it with no check.
         */
        public final String title;
        /**
         * Second line of chapter text, for example 'Your first ten minutes'. search ignores it, so
         * words that appear only here can never be found by a query.
         */
        public final String subtitle;
        /**
         * Color-like int given per chapter. Every chapter in this class passes a literal whose top
         * byte is 0xFF. Nothing in this class reads the value.
         */
        public final int accent;
        /**
         * Entries in the order given. The position of an entry in this list is the entryIdx that
         * search records, so inserting or moving an entry changes the index of every later entry
         * in the same chapter.
         */
        public final List<GuideEntry> entries;
        /**
         * Stores the five arguments as given, with no copying and no null checks. A null title or
         * entries list only shows up later, when search dereferences it.
         */
        public GuideChapter(String category, String title, String subtitle, int accent, List<GuideEntry> entries) {
            this.category = category; this.title = title; this.subtitle = subtitle; this.accent = accent; this.entries = entries;
        }
    }

    /**
     * One card of content: a short badge, a title, a one-line description, a keyword string for
     * search, optional longer details and an optional image key. All fields are final. Every
     * factory ends in the six-argument constructor, so image stays null unless entryImg was used.
     */
    public static final class GuideEntry {
        /**
         * Short label such as Core, Tip, Legend or CT. It is searched like the other text fields,
         * so the query 'legend' returns every entry badged Legend. It also returns any entry whose
         * other text holds the letters, such as 'legendary'.
         */
        public final String badge;
        /**
         * Visible title. It is not unique across chapters: 'Server settings' ends both Professions
         * and Races, and 'Second technique' sits in both Techniques and Admin. Only the chapter
         * and entry indices kept by SearchResult tell two such hits apart.
         */
        public final String title;
        /**
         * One-line summary. It is searched and must be non-null, because matches lowercases it
         * without a guard.
         */
        public final String description;
        /**
         * Space-separated lowercase keywords that exist only for search. They let a query hit
         * words absent from the visible text: 'ultimate' reaches 'P: Profession special' in
         * Controls only through these tags. Matching is by substring over the whole string, so a
         * two-word query hits only where the words sit next to each other, as 'skill points' does
         * in the Training entry.
         */
        public final String tags;
        /**
         * Optional multi-line body, usually built by lines() with a newline between lines, or
         * given as one plain string. It is null when an entry is made with the four-argument
         * entry(), and both matches and hasDetails treat that as absent.
         */
        public final String details;

        /**
         * Optional image key, set only through entryImg. Every key passed in this class begins
         * with 'guide_' and is used by exactly one entry. search never reads it.
         */
        public final String image;

        /**
         * Delegates to the full constructor with a null image, so only entryImg can produce an
         * entry that has one.
         */
        public GuideEntry(String badge, String title, String description, String tags, String details) {
            this(badge, title, description, tags, details, null);
        }

        /**
         * Stores all six references unchanged; no argument is checked, trimmed or copied.
         */
        public GuideEntry(String badge, String title, String description, String tags, String details, String image) {
            this.badge = badge; this.title = title; this.description = description; this.tags = tags; this.details = details;
            this.image = image;
        }

        /**
         * True only when details holds at least one character. A null from the four-argument
         * entry() gives false, and so does an empty string. Five of the thirteen Controls entries,
         * among them the ones for the U and K keys, have no details and report false.
         */
        public boolean hasDetails() { return details != null && !details.isEmpty(); }
    }

    /**
     * Integer rectangle with origin (x, y) and extents w and h, immutable once built. Apart from
     * the empty() placeholder, its only behavior is the point test in contains.
     */
    public static final class Rect {
        /**
         * Edges run from x to x + w and from y to y + h; contains treats both ends of each range
         * as inside.
         */
        public final int x, y, w, h;
        /**
         * Accepts any ints, including negative w or h, with no normalising; such a rectangle
         * contains no point at all.
         */
        public Rect(int x, int y, int w, int h) { this.x = x; this.y = y; this.w = w; this.h = h; }
        /**
         * Placeholder with zero size at (-9999, -9999). contains is true for exactly that single
         * point and false for every other, so the placeholder can stand in for a rectangle without
         * matching ordinary coordinates.
         */
        public static Rect empty() { return new Rect(-9999, -9999, 0, 0); }
        /**
         * Inclusive on all four edges, so a rectangle covers w + 1 integer columns. Example:
         * Rect(10, 20, 100, 30) contains (10, 20) and (110, 50), but not (110.5, 50) or (9.9, 20).
         * The int fields widen to double for the compare. A negative w or h makes the test false
         * everywhere, because the upper bound then lies below the lower one.
         */
        public boolean contains(double mouseX, double mouseY) { return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h; }
    }

    /**
     * Binds an entry to a rectangle and to two ints named like the indices in SearchResult. All
     * four fields are final and stored by reference.
     */
    public static final class RenderedCard {
        /**
         * Nothing here checks that the indices are in range or that rect belongs to entry; the
         * constructor only stores what it is given.
         */
        public final GuideEntry entry; public final Rect rect; public final int chapterIdx; public final int entryIdx;
        public RenderedCard(GuideEntry entry, Rect rect, int chapterIdx, int entryIdx) { this.entry = entry; this.rect = rect; this.chapterIdx = chapterIdx; this.entryIdx = entryIdx; }
    }

    /**
     * One hit from search. chapter and entry are the very objects from the searched list, not
     * copies. chapterIdx and entryIdx are their positions in that list and in the chapter's
     * entries.
     */
    public static final class SearchResult {
        /**
         * The two indices point into the list passed to search. Entry positions cannot move, since
         * chapter lists from this class are List.of. The outer list is an ArrayList, though, so
         * the indices stay accurate only while the caller leaves that list's order alone.
         */
        public final GuideChapter chapter; public final GuideEntry entry; public final int chapterIdx; public final int entryIdx;
        public SearchResult(GuideChapter chapter, GuideEntry entry, int chapterIdx, int entryIdx) { this.chapter = chapter; this.entry = entry; this.chapterIdx = chapterIdx; this.entryIdx = entryIdx; }
    }

    /**
     * Four-argument form: details is null, so hasDetails returns false and matches skips the
     * details test for this entry.
     */
    public static GuideEntry entry(String badge, String title, String description, String tags) { return new GuideEntry(badge, title, description, tags, null); }
    /**
     * Five-argument form without an image. details may be a single string or a lines() join; both
     * are searched the same way.
     */
    public static GuideEntry entry(String badge, String title, String description, String tags, String details) { return new GuideEntry(badge, title, description, tags, details); }
    /**
     * The only factory that sets image. It builds the first entry of twelve chapters: Start,
     * Menus, Techniques, Training, Rebirth, Shop, Combat, Domains, Quests, Guilds, Admin and
     * What's New.
     */
    public static GuideEntry entryImg(String badge, String title, String description, String tags, String details, String image) { return new GuideEntry(badge, title, description, tags, details, image); }
    /**
     * Passes the entries list through unchanged. Every call in this class hands it a List.of list,
     * which already rejected any null element when it was built.
     */
    public static GuideChapter chapter(String category, String title, String subtitle, int accent, List<GuideEntry> entries) { return new GuideChapter(category, title, subtitle, accent, entries); }

    /**
     * Joins its arguments with a newline and adds none at the end. Lines a and b give a, a
     * newline, then b, and a single argument comes back unchanged. It is private, so only the
     * builders here use it.
     */
    private static String lines(String... lines) { return String.join("\n", lines); }

    /**
     * Finds entries for a free-text query. It returns a new ArrayList on each call, empty for a
     * null or blank query. Results follow chapter order, then entry order, and each entry appears
     * at most once. chapters, every chapter title and entries list, and the title, description,
     * badge and tags of each entry must be non-null, since they are dereferenced without checks;
     * details may be null.
     */
    public static List<SearchResult> search(List<GuideChapter> chapters, String query) {
        // Created before the blank check, so both exits hand back a fresh list that the caller
        // owns and may change.
        List<SearchResult> results = new ArrayList<>();
        // Without this exit, a whitespace-only query would trim to nothing, and a contains test
        // against nothing succeeds for every field, returning the whole guide. isBlank treats a
        // null-free string of spaces or tabs as blank, and the null test runs first so isBlank is
        // never called on null.
        if (query == null || query.isBlank()) return results;
        // Lowercased once here and then trimmed, so ' Gojo ' becomes 'gojo'. Inner spaces stay, so
        // 'black flash' only matches where those two words are adjacent. matches relies on this
        // step, since it never lowercases the query itself.
        String lower = query.toLowerCase().trim();
        // ci counts positions in the given list and becomes chapterIdx. For a list from
        // createChapters, 0 is Start and 27 is What's New.
        for (int ci = 0; ci < chapters.size(); ci++) {
            // Fetched by index, so the same counter both reaches the chapter and is stored in the
            // result; get is constant time on an ArrayList or a List.of list.
            GuideChapter ch = chapters.get(ci);
            // ei is the entry position inside this chapter and is recorded as entryIdx.
            for (int ei = 0; ei < ch.entries.size(); ei++) {
                // Fetched by ei for the same reason: the counter doubles as the stored entry
                // index.
                GuideEntry e = ch.entries.get(ei);
                // An entry is added when its own fields match or when its chapter title does, and
                // the single OR means it can never be added twice. Example: the query 'rct' is the
                // lowercased title of the RCT chapter, so all seven RCT entries come back. Entries
                // elsewhere whose text holds 'rct', such as the Healer profession, come back as
                // well. matches runs first, and the title is checked only when matches returns
                // false.
                if (matches(e, lower) || ch.title.toLowerCase().contains(lower)) results.add(new SearchResult(ch, e, ci, ei));
            }
        }
        // Order is chapter index, then entry index, because results are only ever appended inside
        // the nested loops.
        return results;
    }

    /**
     * Tests title, description, badge, tags and then details, stopping at the first field that
     * contains the query. The query must already be lowercase and trimmed, as search prepares it.
     * Called with 'Gojo', this method would never match, since only the fields are lowercased
     * here.
     */
    private static boolean matches(GuideEntry e, String query) {
        // The first four fields are dereferenced with no null check. Only details is guarded,
        // since the four-argument factory leaves it null.
        return e.title.toLowerCase().contains(query)
                || e.description.toLowerCase().contains(query)
                || e.badge.toLowerCase().contains(query)
                || e.tags.toLowerCase().contains(query)
                || (e.details != null && e.details.toLowerCase().contains(query));
    }

    /**
     * Builds all guide content from scratch on every call: a new list, new chapters and new
     * entries. Objects from two calls are therefore never the same instances, and a SearchResult
     * from one list does not point into another. The seven builders each append to the one list,
     * so their call order fixes every chapter index.
     */
    public static List<GuideChapter> createChapters() {
        // A mutable ArrayList, so the caller may add, drop or reorder whole chapters. The entry
        // list inside each chapter stays a fixed List.of list.
        List<GuideChapter> chapters = new ArrayList<>();

        // The order of these calls sets the chapter indices. The beginner block fills 0 to 4
        // (Start, Controls, Menus, Professions, Races), techniques 5 to 8, progression 9 to 13,
        // combat 14 to 17, world 18 to 23, reference 24 to 26 and the changelog 27. Moving a call
        // shifts the chapterIdx of every chapter after it.
        addBeginnerChapters(chapters);
        addTechniqueChapters(chapters);
        addProgressionChapters(chapters);
        addCombatChapters(chapters);
        addWorldChapters(chapters);
        addReferenceChapters(chapters);
        // Appended last, so What's New is the final chapter at index 27, and search lists its hits
        // after all others.
        addChangelogChapters(chapters);

        // Returns the list itself; the class keeps no reference to it afterwards.
        return chapters;
    }

    // ---------------------------------------------------------------------
    // GETTING STARTED — Start, Controls, Menus, Professions, Races.
    // ---------------------------------------------------------------------
    private static void addBeginnerChapters(List<GuideChapter> chapters) {
        // Chapter 0, with four entries. Only the first uses entryImg, with the key 'guide_start';
        // the other three have details but no image. Because search compares chapter titles with
        // contains, the query 'start' returns all four entries here through the title alone. It
        // then adds entries in later chapters whose own text holds the letters, such as Save slots
        // in Techniques, whose details say everyone starts with 0 open slots.
        chapters.add(chapter("BEGINNER", "Start", "Your first ten minutes", 0xFFB8A6FF, List.of(
                entryImg("Core", "Welcome to JJKU-Next gen",
                        "Beta 9.3.1. Press J for the menu.",
                        "welcome start jjku next gen beta 9.3.1 menu j addon",
                        lines(
                                "JJKU-Next gen is an addon for JujutsuCraft (JJC).",
                                "You need JJC ver51 or newer. The server and every player need the same JJKU file.",
                                "It adds rerolls, rebirths, quests, guilds, Domain trials and a lot more.",
                                "You are reading the Guide page of the J menu.",
                                "New here? Open First Steps next."),
                        "guide_start"),

                entry("Tip", "First Steps",
                        "Starter kit, first roll, first quest.",
                        "first steps beginner starter kit roll quest",
                        lines(
                                "You spawn with a random technique.",
                                "The first time you start JJC you also get a starter kit:",
                                "Clan Changer, Race Changer, Jujutsu Registry, Profession Chooser and Random CT Changer.",
                                "1. Right click the Random CT Changer and the Clan Changer. Each one gives you one reroll.",
                                "2. Press J, open the Reroll page and press ROLL CT or ROLL CLAN.",
                                "3. Right click the Race Changer and pick a race.",
                                "4. Right click the Profession Chooser and pick a job.",
                                "5. Open Quest For Awakening and start Story quest 1 with START.",
                                "6. Kill curses for Fame, Cursed Coins and Skill Points.")),

                entry("Tip", "Jujutsu Registry",
                        "Right click it to see your stats.",
                        "jujutsu registry stats status card jjkustats",
                        lines(
                                "It prints your status card in chat: Cursed Level, RCT, Black Flash mastery and chance, clan, subrace, trait and more.",
                                "The command /jjkustats shows the same card.")),

                entry("Core", "How this guide works",
                        "Sidebar, search box and arrow keys.",
                        "guide help navigation search arrow keys esc",
                        lines(
                                "Pick a chapter on the left. Click a card to open it, click it again to close it.",
                                "Type in the box at the top to search every chapter.",
                                "Arrow up and arrow down switch chapters.",
                                "ESC closes an open card or clears the search."))
        )));

        // Chapter 1, with thirteen entries. Five of them, the ones for J, U, K, F and I, are made
        // with the four-argument entry(), so they carry no details and hasDetails is false. The
        // key letters are plain text; nothing here binds a key. A query for 'kenjaku' returns the
        // entry for B and H at (1, 7) through its details and tags, ahead of the Kenjaku entries
        // in Techniques and Clans.
        chapters.add(chapter("BEGINNER", "Controls", "Default keys for JJC and JJKU", 0xFF88AADD, List.of(
                entry("JJC", "JJC keys",
                        "Z, R, X, C, V, G, N, M come from JJC.",
                        "jjc keys z r x c v g n m s space controls",
                        lines(
                                "These keys belong to JujutsuCraft (controls category Jujutsu Craft):",
                                "Z: use the selected technique",
                                "R: change technique",
                                "X: reset the technique selection",
                                "C: switch to your 1st or 2nd technique",
                                "V: use your main technique",
                                "G: Simple Domain",
                                "N: Domain Amplification",
                                "M: Reverse Cursed Technique",
                                "S: backstep (while jumping)",
                                "Space: double jump")),

                entry("Menu", "J: JJKU menu",
                        "Opens every JJKU page and this guide.",
                        "j menu key jjku"),

                entry("Menu", "U: Clan menu",
                        "Your player clan. Shift + U is for OPs.",
                        "u clan menu guild shift admin"),

                entry("Menu", "K: Binding Vows",
                        "Opens the Binding Vow screen.",
                        "k binding vow menu"),

                entry("Wheel", "L: Master wheel",
                        "Extension, RCT modes, Domain Mastery.",
                        "l master wheel cursed mastery extension rct domain mastery shift mode",
                        lines(
                                "L opens a wheel with Extension Tech, RCT Mode, RCT BurnOut, RCT Output and Domain Mastery.",
                                "Shift + L opens the mode wheel: Disabled, Damage Mode, Amplification Mode, FBE Mode and S-Domain Mode.")),

                entry("Wheel", "Period: technique wheel",
                        "The wheel of your active technique.",
                        "period dot technique wheel radial altar shift domain type",
                        lines(
                                "Press . (period) for the wheel of your current technique.",
                                "Shift + . opens a small wheel: Passive (CT), Cursed Fists, Domain Expansion and Domain Type.")),

                entry("Combat", "F: Ultimate",
                        "Technique ultimate or World Slash.",
                        "f ultimate world slash key"),

                entry("Combat", "B and H: technique keys",
                        "Special Interaction and Special Passive.",
                        "b h special interaction passive kenjaku",
                        lines(
                                "B is Special Interaction, H is Special Passive. What they do depends on your technique.",
                                "Kenjaku clan: H switches your body, Shift + H opens the body menu.")),

                entry("Combat", "P: Profession special",
                        "Hold 5 seconds to turn it on or off.",
                        "p profession special ultimate hold",
                        lines(
                                "Unlocks at profession level 5.",
                                "Hold P for 5 seconds to start it. Hold P for 5 seconds again to stop it early.",
                                "A short tap does nothing on purpose.")),

                entry("Other", "I: Shadow Storage",
                        "Only with Megumi's technique.",
                        "i shadow storage megumi"),

                entry("Other", "Numpad dot: mode key",
                        "Switches modes of some techniques.",
                        "numpad decimal singularity power mode key",
                        lines(
                                "In the controls it is called Singularity Power.",
                                "Examples: Kusakabe's New Shadow Style modes or Gojo's Tactical Mode.")),

                entry("Other", "Keys without a default",
                        "Burnout RCT, Counter and Z Target.",
                        "unbound burnout rct counter z target",
                        lines(
                                "These have no key at first. Bind them in the controls if you need them.",
                                "Counter is Shadow Counter while Megumi's Extension is on.")),

                entry("Tip", "A key does nothing?",
                        "Check the controls menu.",
                        "keys controls old profile options",
                        lines(
                                "All JJKU keys are in the controls under Jujutsu Kaisen Ultimate.",
                                "Older profiles can still have old key settings saved."))
        )));

        // Chapter 2, with eight entries; the first has image 'guide_menus'. 'Binding Vows (K)'
        // passes one plain string as details instead of lines(), which gives the same text as
        // lines with that single argument. Several wheels are described both here and in Controls,
        // so the query 'master wheel' returns one hit with chapterIdx 1 and one with chapterIdx 2.
        chapters.add(chapter("BEGINNER", "Menus", "Every menu and wheel", 0xFF99BBEE, List.of(
                entryImg("Menu", "The J menu",
                        "Ten pages. Clan has its own key (U).",
                        "j menu pages upgrade quests status reroll guide settings rebirth skill tree shop profession",
                        lines(
                                "Upgrade: spend Skill Points, Binding Vows, Meditation, Train Your Spirit.",
                                "Quest For Awakening: Story, Daily, Extension, Server, Domain and History quests.",
                                "Status: your build in cards.",
                                "Reroll: roll your technique and clan, save slots.",
                                "Guide: this guide.",
                                "Settings: colors for the menu, your name and your aura.",
                                "Rebirth: your bonuses and the next rebirth.",
                                "Skill Tree: locked for now.",
                                "Shop: spend Cursed Coins.",
                                "Profession: pick a job and see your level."),
                        "guide_menus"),

                entry("Menu", "Footer messages",
                        "The last server reply shows at the bottom.",
                        "footer message button nothing happens why",
                        lines(
                                "A button seems to do nothing? Look at the bottom of the menu.",
                                "The last server message stays there for a few seconds and tells you why.")),

                entry("Menu", "Second Page",
                        "Your personal on and off switches.",
                        "second page switches impact frames fog kokusen bar map music dash water walking combat animations cursed weapon menu",
                        lines(
                                "On the Upgrade page press Second Page.",
                                "Visual: Impact Frames, Fog, Kokusen Bar, Map Overlay",
                                "Audio: Music/OST",
                                "Movement: Dash, Water Walking, Combat Animations",
                                "Menus: Cursed Weapon Menu (imbue and enchant gear with SP)")),

                entry("Wheel", "Technique wheel (.)",
                        "Every move of your technique.",
                        "technique wheel radial period toggle extension shortcut",
                        lines(
                                "Press . for the wheel of your active technique.",
                                "Techniques with an Extension show Toggle Extension there.",
                                "Shift + . opens the shortcut wheel: Passive (CT), Cursed Fists, Domain Expansion, Domain Type.")),

                entry("Wheel", "Master wheel (L)",
                        "Extension, RCT and Domain Mastery.",
                        "master wheel l extension tech rct mode burnout output domain mastery",
                        lines(
                                "Extension Tech: turn your Extension on or off.",
                                "RCT Mode: auto RCT on or off.",
                                "RCT BurnOut and RCT Output: the other RCT modes.",
                                "Domain Mastery: needs Perfect Ryoiki Tenkai.",
                                "Shift + L: Disabled, Damage Mode, Amplification Mode, FBE Mode, S-Domain Mode.")),

                entry("Screen", "Binding Vows (K)",
                        "Swear and release vows.",
                        "binding vows k screen",
                        "Also on the Upgrade page. See the Vows chapter."),

                entry("Screen", "Clan menu (U)",
                        "Members, ranks, land and more.",
                        "clan menu u guild pages",
                        lines(
                                "Pages on the left: Home, Members, Ranks, Land, Rules, Diplomacy, Emblem and Settings.",
                                "See the Guilds chapter.")),

                entry("Screen", "Item screens",
                        "Race, job, technique and more.",
                        "race changer profession chooser jjc technique screen yuta ring kogane kenjaku body",
                        lines(
                                "Race Changer: pick your race.",
                                "Profession Chooser: pick your job.",
                                "JJC Cursed Technique Changer: pick a technique by hand. JJKU adds the buttons 2nd Technique, Modulo Yuji and Sun Wukong (OP only).",
                                "Yuta Ring: a storage for Yuta's technique.",
                                "Kogane Points: sneak and right click for the Culling Games screen.",
                                "Kenjaku clan: Shift + H opens the body menu."))
        )));

        // Chapter 3, with eight entries and no image. Numbers such as the EXP steps 300, 900,
        // 2,000 and 4,000 are literal text and are read from no setting here, so the guide only
        // matches other values while these strings are kept in step by hand. The last title,
        // 'Server settings', is repeated as the last entry of Races, so a query for it yields (3,
        // 7) and (4, 6) among its results.
        chapters.add(chapter("BEGINNER", "Professions", "Four jobs, five levels each", 0xFFCC88DD, List.of(
                entry("Core", "What a profession is",
                        "Your job. Not the same as your race.",
                        "profession job role choose healer blacksmith warrior sage",
                        lines(
                                "There are four: Healer, Blacksmith, Warrior and Jujutsu Sage.",
                                "Pick one on the Profession page of the J menu or with the Profession Chooser.",
                                "The Profession Chooser is not used up, so you can switch later.",
                                "Your race is a separate thing. See Races.")),

                entry("Core", "Levels 1 to 5",
                        "EXP: 300, 900, 2,000 and 4,000.",
                        "profession level exp threshold earn",
                        lines(
                                "You level by doing your job.",
                                "Warrior: 2 EXP per strong enemy you beat in melee.",
                                "Healer: 10 EXP for fully healing an ally (sneak + RCT), 30 second lockout. Your own RCT gives 0.2 EXP per tick.",
                                "Jujutsu Sage: 2 EXP per JJC kill.",
                                "Blacksmith: 0.5 EXP per element hit.",
                                "Level 2 needs 300 EXP, level 3 900, level 4 2,000, level 5 4,000.")),

                entry("Path", "Warrior",
                        "Melee job. Anti-Heal on your hits.",
                        "warrior melee anti heal fist black flash",
                        lines(
                                "Your hits can give Anti-Heal: 2 percent at level 1, then 3.5, 5, 7 and 10 percent at level 5.",
                                "On the Profession page you unlock three Fist tiers. Each needs 500 profession EXP.",
                                "Level 3 Fist gives the 120 percent mode through Black Flash at Output level 5 or higher.")),

                entry("Path", "Healer",
                        "Support job. Immune to Anti-Heal.",
                        "healer support rct fatigue anti heal ally",
                        lines(
                                "RCT fatigue is divided by 1.5 at level 1, then 1.75, 2, 2.5 and 3 at level 5.",
                                "Sneak while RCT is on to heal allies with real RCT. The cost hits you.")),

                entry("Path", "Jujutsu Sage",
                        "Much more Cursed Level per kill.",
                        "sage cursed level kill multiplier skill points",
                        lines(
                                "Cursed Level per kill: x2 at level 1, then x3, x4, x5 and x6 at level 5.",
                                "Skill Point drops from kills are bigger too: +2, or +5 from strong enemies.")),

                entry("Path", "Blacksmith",
                        "Pick an element for your hits.",
                        "blacksmith element lightning fire earth water wind",
                        lines(
                                "Pick one element on the Profession page. Its chance grows with your level, up to x1.6 at level 5.",
                                "Lightning: 5 percent per hit. A Thunder Impact strikes.",
                                "Fire: 10 percent per hit. The target burns for 15 seconds and a homing flame follows.",
                                "Earth: 5 percent per hit. A second strike does double damage. The recoil slows you.",
                                "Water: every hit gives Slowness II for 3 seconds.",
                                "Wind: 50 percent for a flying slash, 1 percent for a tornado.",
                                "Change the element with the Reset Element item.")),

                entry("Special", "Level 5 specials",
                        "Hold P for 5 seconds to start one.",
                        "special ultimate rage healing field tame black magic",
                        lines(
                                "Warrior, Rage Mode: 300 seconds of x2.5 damage and half damage taken. Then 600 seconds of x0.3 damage and x1.5 damage taken.",
                                "Healer, Healing Field: 300 seconds, radius 8, heals everyone inside.",
                                "Jujutsu Sage, Tame: pick a creature from your Kill List. It fights for you for 600 seconds. Then your CE drops to 0.",
                                "Blacksmith, Black Magic: 300 seconds with all elements. Hits drain 10 health and have a 10 percent chance for a small black hole.",
                                "After any special every profession waits 300 seconds.",
                                "Hold P for 5 seconds again to stop early. The Warrior penalty still comes.")),

                entry("System", "Server settings",
                        "Admins can tune every value.",
                        "server config jjkuserverchange professions tuning",
                        "EXP rates, level costs, element chances and all special values are in /jjkuserverchange under Professions.")
        )));

        // Chapter 4, with seven entries and no image. The first entry's tags already name all
        // three races, so a query such as 'incarnated' returns that entry as well as the
        // Incarnated Sorcerer entry, in that order. 'Which race fits you?' names each race again
        // in its details, so race-name queries also reach it. The closing Server settings entry
        // passes one string as details.
        chapters.add(chapter("BEGINNER", "Races", "Three races and the subraces", 0xFF88DDBB, List.of(
                entry("Core", "What a race is",
                        "What you are. Pick it with a Race Changer.",
                        "race what is change three sorcerer spirit incarnated",
                        lines(
                                "Right click the Race Changer, choose a race, and the item is used up.",
                                "Your race gives passive buffs. Your profession is a separate thing.")),

                entry("Race", "Jujutsu Sorcerer",
                        "CE regen and faster mastery.",
                        "jujutsu sorcerer race ce regen mastery",
                        lines(
                                "+1 cursed energy per second, even without a technique.",
                                "+20 percent technique mastery gain.")),

                entry("Race", "Cursed Spirit",
                        "Health regen, but no RCT.",
                        "cursed spirit race regeneration no rct",
                        lines(
                                "Passive Regeneration. It starts at I and goes up one level every 15,000 Cursed Level, up to IV.",
                                "A Cursed Spirit cannot use RCT unless the server turns on jjkuCursedSpiritRCT.",
                                "Players with Heavenly Restriction cannot become a Cursed Spirit.")),

                entry("Race", "Incarnated Sorcerer",
                        "Tanky fighter. CE from your damage.",
                        "incarnated sorcerer race health damage armor ce from damage",
                        lines(
                                "+4 max health, +2 attack damage, +2 armor, a bit more speed and attack speed.",
                                "You gain cursed energy equal to 50 percent of the damage you deal.")),

                entry("Sub", "Subraces",
                        "Rare extra tags on top of your race.",
                        "subrace perfect vessel tengen death painting disaster curses hybrid",
                        lines(
                                "Perfect Vessel: 0.01 percent chance on first join. Better odds to become Sukuna's vessel.",
                                "Tengen: eat the Tengen item. 0.1 percent chance per use.",
                                "Death Painting: eat a Cursed Womb with Yuji's technique. 15 percent chance per use.",
                                "Disaster Curses: as a Cursed Spirit, kill Jogo or Mahito. 1 percent chance per kill at the default drop rate.",
                                "Hybrid: admins only.",
                                "Right now only Perfect Vessel has a known effect.")),

                entry("Tip", "Which race fits you?",
                        "Pick by playstyle.",
                        "race choose which best comparison",
                        lines(
                                "Jujutsu Sorcerer: you cast a lot and want to learn fast.",
                                "Cursed Spirit: you want to tank and never stop healing.",
                                "Incarnated Sorcerer: you fight up close and want CE back from hits.")),

                entry("System", "Server settings",
                        "Admins can tune every race value.",
                        "race server config jjkuserverchange tuning",
                        "All race values are in /jjkuserverchange under Races.")
        )));
    }

    // ---------------------------------------------------------------------
    // TECHNIQUES — techniques, traits, clans and extensions.
    // ---------------------------------------------------------------------
    private static void addTechniqueChapters(List<GuideChapter> chapters) {
        // Chapter 5, with fourteen entries; the first has image 'guide_techniques'. The odds in
        // the first entry agree with the weights it quotes: 8 Legendary at 0.0125, 8 Rare at 1.5,
        // 10 Uncommon at 3.5 and 21 Common at 2.6 sum to 0.1 + 12 + 35 + 54.6 = 101.7. Then 0.0125
        // / 101.7 is about 0.012 percent and 3.5 / 101.7 about 3.4 percent. The tier counts also
        // sit in the titles Legendary (8) to Common (21), so changing a tier means editing those
        // titles too.
        chapters.add(chapter("TECHNIQUES", "Techniques", "Rolls, odds and special ones", 0xFFFFCC77, List.of(
                entryImg("Core", "How rolling works",
                        "Each technique has its own chance.",
                        "ct roll reroll odds weight chance legendary rare uncommon common",
                        lines(
                                "Open J, go to Reroll and press ROLL CT. Each roll uses one CT reroll.",
                                "Chance per roll with the default settings:",
                                "Legendary: about 0.012 percent each",
                                "Rare: about 1.5 percent each",
                                "Uncommon: about 3.4 percent each",
                                "Common: about 2.6 percent each",
                                "Every roll also has a 1 in 1,000,000 chance for Modulo Yuji.",
                                "Admins change the weights in /jjkuserverchange under CT Rate. The defaults are Legendary 0.0125, Rare 1.5, Uncommon 3.5 and Common 2.6, 101.7 in total."),
                        "guide_techniques"),

                entry("Legend", "Legendary (8)",
                        "Gojo, Sukuna, Yuta, Mahoraga and more.",
                        "legendary gojo sukuna yuta okkotsu mahoraga yuji itadori megumi fushiguro maki heavenly restriction dabura karaba",
                        lines(
                                "Gojo, Sukuna, Yuta Okkotsu, Mahoraga, Yuji Itadori, Megumi Fushiguro, Maki (Heavenly Restriction) and Dabura Karaba.",
                                "The Mythic Cursed Technique Changer gives one of these eight at random.")),

                entry("Rare", "Rare (8)",
                        "Jogo, Tsukumo, Kashimo, Mahito and more.",
                        "rare jogo tsukumo kashimo mahito geto naoya higuruma hakari",
                        "Jogo, Tsukumo, Kashimo, Mahito, Geto, Naoya, Higuruma and Hakari."),

                entry("Uncommon", "Uncommon (10)",
                        "Inumaki, Choso, Nanami, Todo and more.",
                        "uncommon inumaki dagon choso mei mei nanami hanami takaba todo uraume yorozu",
                        "Inumaki, Dagon, Choso, Mei Mei, Nanami, Hanami, Takaba, Todo, Uraume and Yorozu."),

                entry("Common", "Common (21)",
                        "Ishigori, Angel, Kusakabe and more.",
                        "common ishigori jinichi kurourushi smallpox ogi angel miguel kusakabe chojuro yaga kugisaki junpei nishimiya dhruv uro ino kaori reggie hazenoki ranta crystal",
                        lines(
                                "Ishigori, Jinichi, Kurourushi, Smallpox Deity, Ogi, Angel, Miguel and Kusakabe.",
                                "Chojuro, Yaga, Kugisaki, Junpei, Nishimiya, Dhruv, Takako Uro and Ino.",
                                "Kaori, Reggie Star, Hazenoki, Ranta and Crystal Curse.")),

                entry("New", "Dabura Karaba (48)",
                        "New in JJC ver51. Legendary.",
                        "dabura karaba 48 ver51 new legendary",
                        lines(
                                "Dabura Karaba came with JJC ver51. It is in the normal roll pool as Legendary.",
                                "Admins can switch it off in /jjkuserverchange (CT Tune, Dabura Karaba Enabled). This stops first join, the JJC changer and the Mythic changer.",
                                "For ROLL CT also set its CT Rate to 0.")),

                entry("Special", "Modulo Yuji (999)",
                        "Quest reward or 1 in 1,000,000.",
                        "modulo module yuji 999 quest strongest of today",
                        lines(
                                "Finish Strongest of Today (Quests, HISTORY tab) or hit the 1 in 1,000,000 roll.",
                                "Once you own it you can load it again from a CT save slot.",
                                "It has its own moves and its own Extension effects.")),

                entry("Admin", "Planks (948)",
                        "JJKU technique. Admins give it.",
                        "planks wood 948 shooting barrage slam follow domain admin",
                        lines(
                                "It cannot be rolled. An admin gives it with /jjkuCT Planks <player>.",
                                "Slot 3, Speed Attack: 50 CE.",
                                "Slot 5, Planks Shooting (500 CE): hold to charge, release to shoot. It is also on the main technique key.",
                                "Slot 6, Planks Shooting Barrage (750 CE): hold to build planks behind you, release for curved shots.",
                                "Slot 7, Planks Slam (1000 CE): grow a heavy block above you, then drop it on your target.",
                                "Slot 8, Planks Follow (300 CE): charge a plank mass, release and planks rain around you.",
                                "Slot 20, Domain Expansion: Planks (1250 CE).",
                                "Old saves with Planks as number 48 move to 948 on the next login.")),

                entry("Special", "Takako Uro (38)",
                        "Thin Ice Breaker works. Extension later.",
                        "uro takako thin ice breaker sky fold extension locked",
                        lines(
                                "Thin Ice Breaker is ready to use.",
                                "The Uro Extension (Sky Fold, Sky Pull, Sky Step, Sky Shatter) stays locked until it is finished.")),

                entry("Admin", "Admin techniques",
                        "Sun Wukong, Admin Gojo, Admin Set.",
                        "wukong admin gojo admin set 100 777 888",
                        lines(
                                "Sun Wukong (100): admins only, never rolled.",
                                "Admin Gojo (777) and Admin Set (888): admin tools with a fixed allow list.",
                                "Using those moves without being on the list kills you.")),

                entry("Core", "Other ways to get one",
                        "Changers, first join and admins.",
                        "first join random ct changer mythic changer jjc changer reroll ticket",
                        lines(
                                "First join: one random technique from 1 to 48 (42 is skipped), all with equal odds.",
                                "Random CT Changer: right click for +1 CT reroll.",
                                "CT Reroll Ticket: 250 CC in the Shop.",
                                "Mythic Cursed Technique Changer: right click to spin a wheel of the eight Legendary techniques, all with equal odds.",
                                "JJC Cursed Technique Changer: pick by hand on the JJC screen.",
                                "A change cleans up the old technique and gives the new starter items. Your inventory is backed up first.")),

                entry("Core", "Save slots",
                        "Store up to 3 techniques.",
                        "save slot load lock item ct slot",
                        lines(
                                "Everyone starts with 0 open slots. A Lock Item (from admins) opens one.",
                                "Right click it and choose a CT slot or a clan slot.",
                                "Save and load on the Reroll page. Loading is free.",
                                "The Reroll page always shows and saves your own technique, never Sukuna from a finger or a copied Yuta technique.",
                                "Some rewards only come from a paid change: Maki's weapons, Domain mastery for Higuruma and Hakari, Simple Domain for Kusakabe.")),

                entry("Core", "Second technique",
                        "Some things give you a second one.",
                        "second technique loudspeaker sukuna death painting choso switch",
                        lines(
                                "An unused Loudspeaker in your hand gives Inumaki.",
                                "The Sukuna effect gives Sukuna.",
                                "9 or more Death Paintings give Choso.",
                                "An admin can set one with /jjkuSecondCT.",
                                "The 2nd Technique button on the JJC technique screen stores your current second technique.",
                                "Switch between them with C.")),

                entry("Clan", "Kenjaku: stealing",
                        "Kill to steal a technique.",
                        "kenjaku steal technique body switch fatigue",
                        lines(
                                "Kenjaku is a clan. Its base technique is Geto, or Kaori in a vessel.",
                                "Kill someone with your base technique and their technique goes into a stolen slot. You have 2.",
                                "Press H to switch bodies. Each switch adds 60 seconds of Fatigue.",
                                "Shift + H opens the body menu.",
                                "Gojo and other strong techniques need the server rules jjkuCanStealGojoBody and jjkuKenjakuLimit."))
        )));

        // Chapter 6, with thirteen entries. The six common stat traits from Gifted to Healthy use
        // the four-argument entry(), so their only text is title, description and tags, and
        // hasDetails is false for them. A short query spreads widely: 'cursed' hits the Cursed
        // trait here, but also every entry elsewhere that holds phrases like Cursed Level or
        // Cursed Spirit, each returned once with its own pair of indices.
        chapters.add(chapter("TECHNIQUES", "Traits", "Stat bonuses you can roll", 0xFF55BBFF, List.of(
                entry("Core", "How traits work",
                        "One passive bonus. Kept on Rebirth.",
                        "trait roll recommendation odds",
                        lines(
                                "You get one free trait roll when you first start JJC.",
                                "A Trait Recommendation item rolls a new one and is used up.",
                                "Reroll odds with the default weights:",
                                "The Honored One about 0.13 percent, The Fallen One about 0.07 percent",
                                "Heavenly Restriction about 0.66 percent, Gifted about 6.6 percent, Cursed about 13.2 percent",
                                "Speedy, Strong, Resistant and Healthy about 19.8 percent each")),

                entry("Legend", "The Honored One",
                        "+0.08 speed, +3 damage, armor and HP.",
                        "honored one six eyes legendary",
                        lines(
                                "Also gives Six Eyes and the advancement Are You Satoru Gojo.",
                                "Six Eyes shows blue eyes on your skin. Sneak and keep looking at a player for 3 seconds to see their Cursed Energy.")),

                entry("Legend", "The Fallen One",
                        "+0.10 speed, +3 damage, armor and HP.",
                        "fallen one legendary ultimate power",
                        "Also gives the advancement Ultimate Power."),

                entry("Rare", "Heavenly Restriction",
                        "+0.15 speed, +1 damage, +1 HP.",
                        "heavenly restriction trait physical",
                        lines(
                                "Also +0.5 armor.",
                                "Extra multipliers: health x1.5, speed x1.2, damage x1.3.",
                                "It counts as native Heavenly Restriction for the vow of the same name.")),

                entry("Common", "Gifted",
                        "+0.2 speed, damage, armor and HP.",
                        "gifted balanced stats"),

                entry("Common", "Cursed",
                        "+0.1 speed, damage, armor and HP.",
                        "cursed weak balanced"),

                entry("Common", "Speedy",
                        "+0.1 movement speed.",
                        "speedy movement fast"),

                entry("Common", "Strong",
                        "+0.1 attack damage.",
                        "strong damage"),

                entry("Common", "Resistant",
                        "+0.1 armor.",
                        "resistant armor tank"),

                entry("Common", "Healthy",
                        "+0.1 max health.",
                        "healthy hp health"),

                entry("Admin", "Cursed Queen",
                        "Admins only. Changes Rika and copying.",
                        "cursed queen yuta rika copy admin",
                        "+0.2 to speed, damage, armor and HP. Damage x1.1, health x1.05."),

                entry("Admin", "Sword Master",
                        "Admins only. Comes with a sword.",
                        "sword master sword admin",
                        "+0.2 speed, +1 damage, +0.2 armor and HP. Damage x1.1, speed x1.05. Gives the Sword Master Sword."),

                entry("WIP", "Vessel One (WIP)",
                        "Not available yet. Becomes None.",
                        "vessel one wip none",
                        lines(
                                "Nobody can get it right now.",
                                "Players who still had it are set back to None.",
                                "/jjkuChangeTrait VesselOne and the admin menu also give None."))
        )));

        // Chapter 7, with eight entries. The chapter title test is a substring test, so the query
        // 'clan' matches the lowercased title 'clans' and returns all eight entries here. The
        // results list them in chapter order, after earlier hits such as the U-key entry in
        // Controls and before later ones in Guilds and Admin. The clan tier entries carry member
        // names in both tags and details, so a name query reaches them through either field.
        chapters.add(chapter("TECHNIQUES", "Clans", "23 bloodlines and their odds", 0xFF77CCEE, List.of(
                entry("Core", "Bloodline clans",
                        "Rolled like your technique.",
                        "clan bloodline roll reroll changer mythic save slot",
                        lines(
                                "Your bloodline clan (Gojo, Zenin, Kamo and so on) is rolled. It is not your player clan from /clan.",
                                "Clan Changer: right click for +1 clan reroll. Roll on the Reroll page with ROLL CLAN.",
                                "Mythic Clan Changer: right click to spin a wheel of Legendary clans.",
                                "Clan Reroll Ticket: 200 CC in the Shop.",
                                "You can save up to 3 clans (Lock Item, right click and choose a clan slot).",
                                "The chances below are per roll with the default settings. The settings add up to 101.55, so each one is scaled down a little.")),

                entry("Legend", "Legendary (5)",
                        "0.01 percent each.",
                        "legendary clan sukuna kenjaku gojo rejected zenin itadori",
                        "Sukuna, Kenjaku, Gojo, Rejected Zenin and Itadori."),

                entry("Rare", "Rare (6)",
                        "Fujiwara, Sugawara, Hakari and more.",
                        "rare clan fujiwara sugawara hakari uraume higuruma okkotsu",
                        "In percent: Fujiwara about 1.5, Sugawara 2, Hakari 2.5, Uraume 2.5, Higuruma 3, Okkotsu 3."),

                entry("Uncommon", "Uncommon (3)",
                        "About 4.9 percent each.",
                        "uncommon clan wu kashimo tsukumo",
                        "Wu, Kashimo and Tsukumo."),

                entry("Common", "Common (9)",
                        "About 7.9 percent each.",
                        "common clan zenin abe kamo fushiguro inumaki kusakabe kugisaki angel geto",
                        "Zenin, Abe, Kamo, Fushiguro, Inumaki, Kusakabe, Kugisaki, Angel and Geto."),

                entry("Bonus", "Clan bonuses",
                        "Melee, speed and health multipliers.",
                        "clan bonus multiplier melee speed health",
                        lines(
                                "Zenin: melee damage x1.1, speed x1.1",
                                "Kamo: health x1.1, melee damage x1.05",
                                "Gojo: speed x1.05",
                                "Fushiguro: melee damage x1.05",
                                "Okkotsu: melee damage x1.1",
                                "Tsukumo: health x1.1, melee damage x1.05",
                                "Kashimo: speed x1.05, melee damage x1.1",
                                "Melee bonuses only change normal hits, not techniques.")),

                entry("Bonus", "Special clan powers",
                        "Kenjaku, Okkotsu, Gojo and Sukuna.",
                        "kenjaku okkotsu gojo imbued power sukuna powers clan",
                        lines(
                                "Kenjaku: steal techniques on kills (see Techniques).",
                                "Okkotsu: fills stolen slots too, and Yuta's ring sends 300 CE every 20 seconds.",
                                "Gojo clan with Gojo's technique: Gojo Imbued Power.",
                                "Sukuna clan with Sukuna's technique: Sukuna Powers.",
                                "Both powers need jjkuOverpoweredMangaStuff (on by default).",
                                "Itadori, Sukuna and Gojo clans gain Black Flash mastery at half speed.")),

                entry("Admin", "Admin clans",
                        "Sung, Zaraki, Wukong, Majima, Kiryu.",
                        "admin clan sung zaraki wukong majima kiryu items",
                        lines(
                                "Only admins give these with /jjkuClan. Some come with items:",
                                "Sung: two Kamish Daggers",
                                "Zaraki: Nozarashi",
                                "Wukong: the True Wukong weapons and armor",
                                "Majima: a JJC Knife",
                                "Kiryu: Dragon of Dojima Armor"))
        )));

        // Chapter 8, with fifteen entries. Twelve per-technique entries, from Kusakabe to More
        // techniques, share the badge 'CT'. Badge matching is by substring like everything else,
        // so the query 'ct' is not limited to them. It also hits text such as 'tactical' or
        // 'effects', and through the title test it returns every entry of the RCT chapter, since
        // 'ct' lies inside 'rct'.
        chapters.add(chapter("TECHNIQUES", "Extensions", "Unlock, toggle and moves", 0xFF88CCFF, List.of(
                entry("Unlock", "How to unlock",
                        "Finish Story quest 28, Extension Trial.",
                        "extension unlock story trial quest 28",
                        lines(
                                "You need all four goals:",
                                "10 Black Flashes",
                                "Defeat 5 players (one Sukuna with 15 or more fingers fills it at once)",
                                "Kill 200 curses",
                                "Use a Domain 5 times",
                                "Reward: the Extension Technique advancement, 5,000 CC, 200 XP and 2 rare items.",
                                "The unlock stays after a Rebirth.")),

                entry("Core", "Turning it on",
                        "L wheel or the technique wheel.",
                        "extension toggle on off l wheel technique wheel",
                        lines(
                                "Press L and pick Extension Tech, or use Toggle Extension on the technique wheel (.).",
                                "You can switch once every 1.5 seconds. It stays on after death.",
                                "Any technique change turns it off.",
                                "Needs the server rule jjkuOverpoweredMangaStuff (on by default).")),

                entry("CT", "Kusakabe",
                        "Teleport strikes that turn into a barrage.",
                        "kusakabe new shadow style simple domain teleport barrage hazy moon",
                        lines(
                                "Without the Extension, New Shadow Style: Simple Domain (slot 5) stays at level 2: one strong hit, short reach.",
                                "Levels 2, 3 and 4 come with Grade 3, Grade 2 and Grade 1.",
                                "With the Extension on it uses your full level. You teleport straight to the target, even through walls.",
                                "From level 3 the hits chain into a barrage: up to 24 hits, 49 at level 4. You teleport again for every hit.",
                                "At level 4 it finds targets up to 16 blocks away.",
                                "You never land in lava, outside the world border, in a foreign claim or through a domain barrier.",
                                "Hazy Moon sword: sneak and right click to teleport.",
                                "Mode key, Offensive: 10 percent chance per hit to stop the target's technique for 2 seconds.",
                                "Mode key, Defensive: blocks arrows in your Simple Domain. Domain users who hit you can reset its cooldown (50 percent).")),

                entry("CT", "Geto",
                        "Absorb almost any mob you kill.",
                        "geto extension absorb any mob summon cursed spirit manipulation",
                        lines(
                                "Needs the server rule jjkuGetoAbsorbSpiritsOnKill (off by default) and the Extension unlock.",
                                "With the Extension on, almost every mob Geto kills himself is stored like a cursed spirit.",
                                "Pick it with R, summon it with Z, recall it with slot 10.",
                                "Not absorbed: players, bosses, slimes, JJC sorcerers, addon mobs, summons and pets.",
                                "Limit: 100 mobs (server setting).")),

                entry("CT", "Sukuna",
                        "Dismantle combos, Cleave Rush and more.",
                        "sukuna extension dismantle combo cleave rush net",
                        "Dismantle Combo I, II and III, Cleave Rush, Close-Range Dismantle and Dismantle Net."),

                entry("CT", "Gojo",
                        "Tactical Mode changes Red and Blue.",
                        "gojo extension tactical mode moving reversal red lapse blue",
                        "No extra slots. In Tactical Mode (mode key) Red and Blue turn into Moving Reversal: Red and Cursed Technique Moving Lapse: Blue."),

                entry("CT", "Yuta",
                        "Copy what you see.",
                        "yuta okkotsu extension copy mode",
                        lines(
                                "Shift + mode key switches between Passive and Active Copy Mode.",
                                "In Active Copy Mode you copy a technique used near the spot you look at. The copy lasts 5 minutes.")),

                entry("CT", "Megumi",
                        "Shadow moves and a dark aura.",
                        "megumi extension shadow transport stalk jutsu clones",
                        lines(
                                "Shadow Transport, Shadow Stalk and Shadow Jutsu (two shadow clones fight for you).",
                                "While it is on: +15 percent damage, Resistance I and a dark aura.")),

                entry("CT", "Tsukumo",
                        "Seven gravity moves.",
                        "tsukumo yuki extension mass punch garuda gravitational collapse",
                        "Mass Punch, Garuda Strike, Garuda Cannonball, Ground Breaker, Massless Dash, Infinite Mass and Gravitational Collapse."),

                entry("CT", "Mahito",
                        "Clone Gun and size changes.",
                        "mahito extension clone gun giant tiny",
                        "Clone Gun, Instant Giant, Tiny Form and Restore Size."),

                entry("CT", "Naoya",
                        "Frame moves and a barrage.",
                        "naoya extension frame impact dash barrage",
                        lines(
                                "Frame Impact, Frame Dash, 24 Frame Barrage and Back Push Punch.",
                                "Limitless Acceleration is switched off until it is finished.")),

                entry("CT", "Todo",
                        "Fake Clap, Multi-Swap and a swap vow.",
                        "todo extension fake clap multi swap vow",
                        lines(
                                "Swap with your Vow, Fake Clap and Multi-Swap.",
                                "Fake Clap makes enemies guard.",
                                "Swapping with something full of negative cursed energy gives you 30 seconds of Brain Damage.")),

                entry("CT", "Takaba",
                        "Joke moves and joke clothes.",
                        "takaba extension fanta boogie bomb confetti comedy",
                        lines(
                                "Fanta Splash, Boogie Bomb, Doctor's Checkup and Confetti Domain, plus HAHAHAHA, Comedy and Nuh uh.",
                                "Nearby targets can get their armor swapped for joke clothes (jjkuTakabaRemoveArmor).")),

                entry("CT", "More techniques",
                        "Choso, Dagon, Ishigori, Jinichi and more.",
                        "choso dagon ishigori jinichi uraume angel modulo yuji extension",
                        lines(
                                "Choso: Blood Senketsu, plus 2 Blood Edge swords when you turn it on.",
                                "Dagon: Regeneration and Resistance, stronger near water.",
                                "Ishigori: Granite Blast, a cone attack.",
                                "Jinichi: Maximum Technique: Nuclear Fist Machinegun.",
                                "Uraume: Uraume Frost.",
                                "Angel: Jacob's Ladder: Execute and Technique Extinguishment.",
                                "Modulo Yuji: its own Extension effects.")),

                entry("None", "No Extension",
                        "Nanami, Yorozu and Planks have none.",
                        "no extension nanami yorozu planks uro",
                        lines(
                                "Nanami and Yorozu have no Extension right now. Planks has none.",
                                "The Uro Extension stays locked until it is finished."))
        )));
    }

    // ---------------------------------------------------------------------
    // PROGRESSION — Fame and levels, grades, training, rebirth, shop.
    // ---------------------------------------------------------------------
    private static void addProgressionChapters(List<GuideChapter> chapters) {
        // Chapter 9, with three entries that have details but no image. The rule name
        // jjkuDomainFamePercent with its 50 percent is also written in the Domains chapter and in
        // the Domains group of Gamerules. These strings are independent literals, so a query for
        // that name returns hits in chapters 9, 16 and 25, and an edit to the value has to touch
        // all three.
        chapters.add(chapter("PROGRESSION", "Leveling", "Fame, Lv and where it caps", 0xFFFF9955, List.of(
                entry("Core", "Fame",
                        "Kill JJC mobs to earn Fame.",
                        "fame kill earn assist domain cap",
                        lines(
                                "Fame decides your Sorcerer Grade and your JJKU level.",
                                "No Fame from killing players.",
                                "At most 1,000 Fame per kill, also for assists.",
                                "Inside your own active Domain you get 50 percent of the Fame (jjkuDomainFamePercent).",
                                "Chat shows [FAME] for the killer and [Assist] for helpers.")),

                entry("Core", "JJKU level (Lv.)",
                        "Fame divided by 80. Max 25.",
                        "level lv hud fame max 25",
                        lines(
                                "The HUD shows Lv. and your Fame at the top left.",
                                "Up to level 20 your grade decides. Above 20 every level needs 100,000 Fame.",
                                "The max level is 25. Fame only raises it, it never drops.",
                                "Admins can freeze it with jjkuDisableFameLevel.")),

                entry("Core", "Grade-Up Difficulty",
                        "One setting scales the whole grind.",
                        "grade up difficulty fame per level",
                        lines(
                                "Grade-Up Difficulty is a JJC setting in /jjkuserverchange. The default is 2.",
                                "It multiplies the Fame for every Sorcerer Grade and the Fame per JJKU level."))
        )));

        // Chapter 10, with four entries. The rank table is one string per row, with a header row
        // naming the columns, and lines() joins the rows with no alignment. The extra damage
        // column grows by 5 percent per rank, from +5 at Special Grade One to +35 at Grade Yin
        // Yang, the same steps the Rebirth chapter lists for its permanent damage bonus.
        chapters.add(chapter("PROGRESSION", "Grades", "Grades, Cursed Level and ranks", 0xFFEEAA66, List.of(
                entry("Grade", "Sorcerer Grades",
                        "Fame unlocks each grade.",
                        "grade sorcerer fame special grade semi",
                        lines(
                                "Fame needed with the default difficulty of 2:",
                                "Grade 4: 100",
                                "Grade 3: 400",
                                "Semi-Grade 2: 1,000",
                                "Grade 2: 2,000",
                                "Semi-Grade 1: 3,500",
                                "Grade 1: 5,500",
                                "Special Grade: 8,000",
                                "Grade 3, 2, 1 and Special also need the matching JJC fame advancement.")),

                entry("Core", "Cursed Level",
                        "+5 per JJC kill, +50 for strong ones.",
                        "cursed level kill strong sage",
                        lines(
                                "Strong means Strength 18 or more.",
                                "A Jujutsu Sage multiplies it (x2 to x6).",
                                "Each such kill has a 20 percent chance for +1 SP, or +3 from strong enemies.",
                                "The server rule jjkuNoPowerProgress turns it off.")),

                entry("Rank", "Ranks after Special Grade",
                        "Seven ranks, each needs a Rebirth.",
                        "rank special grade one famous strongest wu ryomen yin yang",
                        lines(
                                "Rank: Cursed Level, Rebirth, Strength level, extra damage",
                                "Special Grade One: 2,400, Rebirth 1, 21, +5 percent",
                                "Famous Special Grade: 4,800, Rebirth 2, 23, +10 percent",
                                "Strongest Modern Sorcerer: 9,600, Rebirth 3, 25, +15 percent",
                                "Strongest Sorcerer of History: 20,000, Rebirth 4, 27, +20 percent",
                                "Grade Wu: 30,000, Rebirth 5, 28, +25 percent",
                                "Grade Ryomen Sage: 40,000, Rebirth 6, 30, +30 percent",
                                "Grade Yin Yang: 50,000, Rebirth 7, 32, +35 percent",
                                "You get a rank by itself once both match.")),

                entry("Item", "Rank items",
                        "They need the right Rebirth first.",
                        "rank item recommendation rebirth lock",
                        lines(
                                "Special Grade 1 Recommendation: Rebirth 1",
                                "Famous Grade Recommendation: Rebirth 2",
                                "Modern Era Sorcerer Grade: Rebirth 3, also +60 base CE",
                                "Strongest History Sorcerer Recommendation: Rebirth 4",
                                "Too low? You see This rank requires Rebirth N and keep the item.",
                                "The rank bonus only works once your Cursed Level is high enough."))
        )));

        // Chapter 11, with six entries; the first has image 'guide_training'. The list closes on a
        // line of its own after a blank line, which makes no difference to its content. The
        // Upgrade page costs are literals. At 100 SP per +20 max CE, the 2,400 extra CE cap quoted
        // there takes 2,400 / 20 = 120 purchases, or 12,000 SP.
        chapters.add(chapter("PROGRESSION", "Training", "SP and the Upgrade page", 0xFFDDAA55, List.of(
                entryImg("Core", "Skill Points (SP)",
                        "The main upgrade currency.",
                        "sp skill points earn train spirit meditation",
                        lines(
                                "Train Your Spirit: your own spirit fights you for 300 seconds. Every hit you land gives SP.",
                                "Meditation: +10 SP for every full minute.",
                                "JJC kills: 20 percent chance for +1 SP, or +3 from strong enemies.",
                                "Quests: some give SP, mostly server quests."),
                        "guide_training"),

                entry("Core", "Upgrade page",
                        "Spend SP on your core stats.",
                        "upgrade page health speed cursed energy armor damage cost",
                        lines(
                                "Health: 100 SP for +1 max health, up to the HP cap (300 by default).",
                                "Speed: 100 SP for x1.1 speed, up to 5 times.",
                                "Cursed Energy: 100 SP for +20 max CE. You can buy up to 2,400 extra CE (jjkuCursedEnergyCap). CE from levels does not count.",
                                "Armor: 200 SP for +1 armor, up to 20.",
                                "Damage: 1,000 SP for +1 attack damage, up to 25.")),

                entry("Core", "Train Your Spirit",
                        "A sparring partner that cannot die.",
                        "train your spirit training spirit sp",
                        lines(
                                "Press Train Your Spirit on the Upgrade page. One spirit per player.",
                                "It copies your technique and skin and hits 3x harder than normal.",
                                "It heals to full on every hit and leaves after 300 seconds.",
                                "SP per hit is your damage times the server SP settings.")),

                entry("Core", "Meditation",
                        "+10 SP for every full minute.",
                        "meditation sp blind slow",
                        lines(
                                "Press Meditation on the Upgrade page to start, press it again to stop.",
                                "You are blind and slow while you meditate.")),

                entry("Move", "Water Walking",
                        "Walk on water from Grade 1.",
                        "water walking walk on water grade 1 second page",
                        lines(
                                "Upgrade page, Second Page, Water Walking under Movement. Press it again to turn it off.",
                                "Needs Grade 1 or Special Grade and the server rule jjkuWaterWalking (on by default).",
                                "Sneak to sink. Falling onto water does not hurt.",
                                "Only water, not lava. Kelp, seagrass and bubble columns do not carry you.",
                                "Lose the grade, for example after a Rebirth, and it turns off by itself.")),

                entry("Lock", "Skill Tree",
                        "Locked for now. You can look at it.",
                        "skill tree locked branches nodes",
                        lines(
                                "The Skill Tree has 32 nodes in 4 branches: Offense, Defense, Technique and Mastery.",
                                "Nothing can be unlocked yet. It is being finished."))

                )));

        // Chapter 12, with six entries; the first has image 'guide_rebirth'. The requirement table
        // doubles the SP cost at each step, 500 times 2 to the power of one less than the rebirth,
        // so rebirth 7 costs 500 x 64 = 32,000. The Fame column rises by 30,000 each time, up to
        // 210,000. The health bonus starts at +10 and adds 5 per level, giving +40 at rebirth 7.
        chapters.add(chapter("PROGRESSION", "Rebirth", "Seven rebirths, real rewards", 0xFFFF7744, List.of(
                entryImg("Prestige", "How to rebirth",
                        "Needs Fame, a rank, Black Flashes and SP.",
                        "rebirth how button page",
                        lines(
                                "Open J and go to the Rebirth page. Press REBIRTH.",
                                "If something is missing, chat tells you exactly what.",
                                "You always need the JJC Black Flash advancement.",
                                "Rebirth 7 is the max."),
                        "guide_rebirth"),

                entry("Prestige", "Requirements",
                        "Rank, Fame, Black Flashes and SP.",
                        "rebirth requirements fame rank black flash sp cost",
                        lines(
                                "Rebirth: rank, Fame, Black Flashes since the last rebirth, SP",
                                "1: Special Grade, 30,000, the advancement is enough, 500",
                                "2: Special Grade One, 60,000, 10, 1,000",
                                "3: Famous Special Grade, 90,000, 20, 2,000",
                                "4: Strongest Modern Sorcerer, 120,000, 35, 4,000",
                                "5: Strongest Sorcerer of History, 150,000, 50, 8,000",
                                "6: Grade Wu, 180,000, 75, 16,000",
                                "7: Grade Ryomen Sage, 210,000, 100, 32,000",
                                "The SP are spent when you rebirth.")),

                entry("Keep", "What you keep",
                        "Technique, clan, trait, Extension.",
                        "rebirth keep",
                        "You keep your technique, bloodline clan, trait, race, profession, Extension, Rebirth level and the Rebirth bonuses."),

                entry("Lose", "What you lose",
                        "You start again at 0.",
                        "rebirth lose reset start zero level sp upgrades cursed level",
                        lines(
                                "Fame, your grade and your level.",
                                "All SP, every SP upgrade (Health, Speed, Cursed Energy, Armor, Damage) and your Cursed Level.",
                                "All JJC and JJKU advancements except the start ones. Your technique advancements come back at once.",
                                "Mastery, technique mastery and Output.",
                                "All Domain types, the Domain counter, Gojo trial progress and Domain Mastery.",
                                "From Rebirth 5 on, your Black Flash mastery goes back to 1.")),

                entry("Bonus", "Permanent bonuses",
                        "More HP and damage every rebirth.",
                        "rebirth bonus health damage armor strength resistance",
                        lines(
                                "Rebirth: max health, damage",
                                "1: +10, +5 percent",
                                "2: +15, +10 percent",
                                "3: +20, +15 percent",
                                "4: +25, +20 percent",
                                "5: +30, +25 percent",
                                "6: +35, +30 percent",
                                "7: +40, +35 percent",
                                "Every level also gives +2 armor, +1 toughness, +0.1 knockback resistance and a longer Simple Domain.",
                                "The Black Flash charge needs 3 less per level.",
                                "Rebirth 7 adds Strength II and Resistance I for good.")),

                entry("Admin", "Old rebirth mode",
                        "Server rule jjkuOldRebirth.",
                        "old rebirth grade mode gamerule",
                        "With jjkuOldRebirth on, the old grade rebirth (Wu, Ryomen Sage, Yin Yang) comes back on the Upgrade page. The new one is locked then.")
        )));

        // Chapter 13, with two entries; the first has image 'guide_shop'. The ticket prices 250 CC
        // and 200 CC also appear as literals in the Techniques and Clans chapters, so the query
        // 'reroll ticket' returns hits in chapters 5, 7 and 13, in that order.
        chapters.add(chapter("PROGRESSION", "Shop", "Cursed Coins and scrolls", 0xFFFFAA00, List.of(
                entryImg("Core", "The shop",
                        "Only reroll tickets are sold right now.",
                        "shop scrolls cc buy reroll ticket panda",
                        lines(
                                "Open J and go to the Shop page. Click a ticket, then BUY.",
                                "CT Reroll Ticket: 250 CC, +1 CT reroll",
                                "Clan Reroll Ticket: 200 CC, +1 clan reroll",
                                "Upgrades you bought before stay with you.",
                                "Admins can lock the shop with jjkuShopEnabled."),
                        "guide_shop"),

                entry("Core", "Earning Cursed Coins",
                        "Kills and quests pay CC.",
                        "cc cursed coins earn kill quest",
                        lines(
                                "Any kill: 5 CC",
                                "Monster: 10 CC",
                                "Strong enemy (50+ max health): 25 CC",
                                "Boss tier enemy (100+ max health): 50 CC",
                                "Player: 25 CC",
                                "Story quests pay 300 to 5,000 CC, daily quests 150 to 400 CC.",
                                "Kills by techniques, projectiles and shikigami count too.",
                                "The Vow of Poverty turns kill CC off."))

                )));
    }

    // ---------------------------------------------------------------------
    // COMBAT AND FIGHTING — health and the HP bar, RCT, domains, Black Flash.
    // ---------------------------------------------------------------------
    private static void addCombatChapters(List<GuideChapter> chapters) {
        // Chapter 14, with six entries; the first has image 'guide_combat'. The HP cap of 300 and
        // its range of 20 to 1024 are stated here and again in Gamerules and Admin. Worked refund
        // from the text: a player at 320 max health before the cap is 20 over it and gets 20 x 100
        // = 2,000 SP back once.
        chapters.add(chapter("COMBAT", "Combat", "HP bar, caps and mob damage", 0xFFFF7766, List.of(
                entryImg("Core", "HP bar",
                        "Your hearts are a bar now.",
                        "hp bar health hearts absorption hud",
                        lines(
                                "One bar with a number, like 150/300.",
                                "Gold means absorption. The bar changes color when you are poisoned, withered or frozen.",
                                "Only your own hearts change. Mobs and bosses look normal."),
                        "guide_combat"),

                entry("Core", "HP cap",
                        "Max health is 300 by default. Every bonus counts.",
                        "hp cap 300 1024 max health refund",
                        lines(
                                "SP, scrolls, Rebirth, race, trait, clan, vows and admin bonuses all count. Absorption does not.",
                                "At the cap, buying more health is blocked and costs nothing.",
                                "Were you above 300 before? You got 100 SP back for each HP over the cap, once.",
                                "Admins can set it with jjkuHPCap (20 to 1024, the Minecraft limit).")),

                entry("Mobs", "Mob strength",
                        "jjkuMobDifficulty sets HP and damage.",
                        "mob difficulty hp damage percent",
                        lines(
                                "100 is normal, 200 is double.",
                                "Health is set when a mob spawns. Damage uses the current value on every hit against players and their summons.",
                                "Quest enemies are not changed.")),

                entry("Core", "Cooldowns",
                        "Every move uses the JJC cooldown.",
                        "cooldown jjc balance editor",
                        "Cooldowns use the JJC cooldown effects. Admins scale them per ability in /jjkugamechange."),

                entry("PvP", "Where you can fight",
                        "No PvP in claims or safe spots.",
                        "pvp claim safe spot friendly fire",
                        lines(
                                "Nobody can hurt another player while either one stands in a clan claim. Summons and projectiles count too.",
                                "In a safe spot no technique works at all.",
                                "Clan members cannot hurt each other unless friendly fire is on. Allied clans can never hurt each other.")),

                entry("Rule", "Optional combat rules",
                        "Limb loss, air combat and more.",
                        "limb loss air combat gamerule optional",
                        lines(
                                "Servers can turn these on:",
                                "jjkuLimbLoss: lose an arm or a leg when you get hit hard.",
                                "jjkuAirCombat: Air Combo with Rising and Down forms, no jumping while you hit. Off is normal JJC.",
                                "See the Gamerules chapter for all of them."))
        )));

        // Chapter 15, with seven entries; the last, RCT Level Scroll, has no details. The
        // three-letter title means any query that is a substring of 'rct' (r, c, t, rc, ct or rct)
        // returns all seven entries through the title test alone. The level entry also quotes the
        // alternative rule of RCT count divided by 50,000, under which a count of 150,000 gives
        // level 3.
        chapters.add(chapter("COMBAT", "RCT", "Healing with cursed energy", 0xFF66DDAA, List.of(
                entry("Core", "What RCT is",
                        "JJC healing on the M key.",
                        "rct reverse cursed technique heal m key",
                        lines(
                                "Reverse Cursed Technique works like in JJC. Use it with M.",
                                "JJKU adds RCT levels, auto RCT and some limits.")),

                entry("Core", "RCT count and level",
                        "Using RCT raises your RCT count.",
                        "rct count level mastery burnout advancement",
                        lines(
                                "Above 36,000 you get Reverse Cursed Mastery and Reverse Cursed Burnout.",
                                "RCT level while you heal: 3 up to 72,000, 7 up to 144,000, 9 up to 288,000, 14 above that.",
                                "With jjkuReverseCursedTechniqueLimit off it is RCT count divided by 50,000.",
                                "The cap is jjkuRCTLevelCap (default 20).")),

                entry("Auto", "Auto RCT",
                        "L wheel, RCT Mode.",
                        "auto rct mode l wheel mastery",
                        lines(
                                "Heals you on its own when you are hurt.",
                                "Needs Reverse Cursed Mastery and the rule jjkuAutoRCT (on by default).")),

                entry("Mode", "Burnout and Output",
                        "The other two RCT modes.",
                        "rct burnout output mode key",
                        "Both are in the L wheel as RCT BurnOut and RCT Output. The Burnout RCT key has no default key."),

                entry("Fatigue", "RCT fatigue",
                        "Healers tire much slower.",
                        "rct fatigue rate healer",
                        "The fatigue rate is jjkuReverseCursedTechniqueFatigueRate (default 20). Healers divide fatigue by 1.5 up to 3."),

                entry("Rule", "Who cannot use RCT",
                        "Cursed Spirits, unless allowed.",
                        "cursed spirit rct disable random",
                        lines(
                                "Cursed Spirits cannot use RCT unless jjkuCursedSpiritRCT is on.",
                                "jjkuDisableRCT turns off the JJKU RCT parts. JJC's own RCT key still works.",
                                "jjkuDisableRandomRCT stops random RCT unlocks when you take damage.")),

                entry("Item", "RCT Level Scroll",
                        "+100 RCT level. A mob drop.",
                        "rct level scroll drop")
        )));

        // Chapter 16, with nine entries; the first has image 'guide_domains'. Unlike most
        // chapters, the closing parenthesis of List.of sits at the end of the last entry's line,
        // and the chapter and add calls close on the next line. A new entry must therefore be
        // inserted before that parenthesis, or it falls outside the list and the call no longer
        // compiles.
        chapters.add(chapter("COMBAT", "Domains", "Types, Gojo trials, mastery", 0xFFDD5544, List.of(
                entryImg("Domain", "Domain basics",
                        "You need Domain Expansion Mastered.",
                        "domain expansion mastered unlock jjc",
                        lines(
                                "Domain Expansion, Simple Domain and Amplification work like in JJC.",
                                "JJC gives Domain Expansion Mastered in its usual ways: random in fights, a mastery item, picking Hakari or Higuruma, the Kenjaku NPC.",
                                "Servers can block the random ways with gamerules."),
                        "guide_domains"),

                entry("Domain", "Domain types",
                        "Normal, Compressed, Barrierless, Burst.",
                        "domain type normal compressed barrierless burst complete",
                        lines(
                                "Normal: the JJC domain, always there.",
                                "Compressed: closed, radius 12. Win Gojo's trial 1.",
                                "Barrierless: open, radius 40. Win trial 2. Sukuna keeps his normal Shrine.",
                                "0.2s Burst: open, radius 12. Win trial 3.",
                                "Complete Domain (Sukuna x Megumi): Sukuna technique or vessel, 20 fingers eaten and the Malevolent Shrine advancement.")),

                entry("Domain", "Perfect Ryoiki Tenkai",
                        "Cast 100 Domains.",
                        "perfect ryoiki tenkai 100 domains",
                        lines(
                                "Every Domain you cast counts. At 100 you get Perfect Ryoiki Tenkai.",
                                "It opens Domain Mastery and Gojo's Domain Trials.")),

                entry("Domain", "Domain Mastery",
                        "A switch for types and clash power.",
                        "domain mastery toggle clash level",
                        lines(
                                "Turn it on in the DOMAIN tab or in the L wheel.",
                                "While it is on you can switch types and your Domain clashes harder.",
                                "Clash bonus: x1.25 base, +0.05 and +1.5 per Domain level, +0.05 and +1.0 per Rebirth level.",
                                "Domain level: one level per 100 casts, max 10.")),

                entry("Gojo", "Gojo's Domain Trials",
                        "Three duels against trainer Gojo.",
                        "gojo trial duel call gojo train compressed barrierless burst",
                        lines(
                                "Press Call Gojo in the DOMAIN tab or type /jjkurTrainGojo. Then right click him.",
                                "Trial 1: needs Perfect Ryoiki Tenkai. Unlocks Compressed.",
                                "Trial 2: 200 Domain casts and 10,000 SP. Unlocks Barrierless.",
                                "Trial 3: 500 Domain casts, 20,000 SP and 5 Black Flashes after trial 3 opens. Unlocks 0.2s Burst.",
                                "The SP are paid when you win.")),

                entry("Gojo", "Trial rules",
                        "Be alone. Gojo never dies.",
                        "gojo trial rules alone peaceful claim spawn",
                        lines(
                                "No other player within 48 blocks. Day or night does not matter.",
                                "Not on Peaceful, not in a safe spot, not on any clan land.",
                                "No mobs spawn within 80 blocks while you train.",
                                "Gojo gives up below 10 HP. That counts as your win.",
                                "You lose if you die, run more than 500 blocks away or stop fighting for 5 minutes.",
                                "He gives no Fame, level or XP. /jjkurTrainGojo stop ends the training.")),

                entry("Domain", "Switching type",
                        "DOMAIN tab or Shift + period.",
                        "switch domain type",
                        lines(
                                "Needs Domain Mastery on.",
                                "DOMAIN tab: Switch Domain Type. Or press Shift + . and pick Domain Type.",
                                "Types you have not unlocked are skipped.")),

                entry("Rule", "Domain rules",
                        "Half Fame and the Domain Nerf.",
                        "domain fame percent nerf rebirth reset",
                        lines(
                                "Kills inside your own active Domain give 50 percent of the Fame (jjkuDomainFamePercent).",
                                "Domain Nerf (on by default): Sukuna slot 5, Gojo slot 15 and Jogo slot 5 are blocked inside your Domain.",
                                "A Rebirth resets all Domain types and trial progress.")),

                entry("Domain", "Simple Domain level",
                        "Use Simple Domain a lot to level it.",
                        "simple domain level perfect",
                        lines(
                                "After heavy use you get Perfect Simple Domain and Simple Domain level 3.",
                                "Every Rebirth level adds +1.")))

                ));

        // Chapter 17, with six entries and no image. The Kokusen bar text gives a full point of 50
        // minus 3 per Rebirth level, so at rebirth 7 it is 50 - 21 = 29. With a mastery of 10,
        // each hit adds 0.1 x 10 = 1, so 29 hits fill it. The Black Flash counts 10 to 100 for
        // rebirths 2 to 7 repeat the Rebirth chapter's table as separate literals.
        chapters.add(chapter("COMBAT", "Black Flash", "Kokusen, mastery, fatigue", 0xFFFFDD44, List.of(
                entry("Core", "Kokusen bar",
                        "Fills with every hit you land.",
                        "kokusen bar black flash charge",
                        lines(
                                "Each hit fills it by 0.1 times your Black Flash mastery.",
                                "It is full at 50, minus 3 per Rebirth level. Your next Black Flash then triggers the full Kokusen effect.",
                                "Hide the bar on the Second Page (Kokusen Bar).")),

                entry("Core", "Black Flash mastery",
                        "+0.2 per Black Flash, max 50.",
                        "black flash mastery cap clan",
                        lines(
                                "Itadori, Sukuna and Gojo bloodline clans get +0.1 instead.",
                                "The cap is jjkuBlackFlashMasteryCap (default 50).",
                                "From Rebirth 5 on, each Rebirth sets it back to 1.")),

                entry("Core", "Black Flash fatigue",
                        "A Black Flash can tire you out.",
                        "black flash fatigue nerf yuji",
                        lines(
                                "With jjkuBlackFlashNerf on (default):",
                                "Yuji (technique 21): 10 percent chance, 3 minutes.",
                                "Everyone else: 20 percent chance, 1 minute.",
                                "While you are tired the next Black Flashes are blocked.")),

                entry("Core", "Black Flashes for Rebirth",
                        "Every Black Flash counts.",
                        "black flash count rebirth",
                        "Rebirth 2 to 7 need 10, 20, 35, 50, 75 and 100 Black Flashes since your last rebirth."),

                entry("Item", "Kokusen Scroll",
                        "Unlocks Kokusen: Rampage.",
                        "kokusen scroll rampage",
                        "After that every Black Flash unlocks Rampage. Without it each Black Flash has a 0.5 percent chance. Only admins hand it out."),

                entry("Rule", "Server rules",
                        "Zone stack, cutscene and chance.",
                        "black flash zone stack cutscene chance gamerule",
                        lines(
                                "jjkuBlackFlashZoneStack: each Black Flash in The Zone raises it by one (cap 100).",
                                "jjkuBlackFlashCutscene true turns the cutscene off.",
                                "Global Black Flash Chance in /jjkugamechange: 0.5 percent keeps the JJC rules."))

                )));
    }

    // ---------------------------------------------------------------------
    // THE WORLD — Quest For Awakening, guilds, bosses, events, zones and vows.
    // ---------------------------------------------------------------------
    private static void addWorldChapters(List<GuideChapter> chapters) {
        // Chapter 18, with seven entries; the first has image 'guide_quests'. The 28 story quests
        // are split over two entries of 14 numbered lines each, plus notes, so a query like '23.'
        // finds only the second entry. Rewards are literal text per line: quest 12 pays 5,000 CC,
        // the top of the 300 to 5,000 range quoted in the Shop chapter.
        chapters.add(chapter("WORLD", "Quests", "Story, Daily, Server, History", 0xFFE2B85D, List.of(
                entryImg("Core", "Quest tabs",
                        "Six tabs on the Quest page.",
                        "quest tabs story daily extension server domain history",
                        lines(
                                "Open J and go to Quest For Awakening.",
                                "STORY: 28 quests, one after another.",
                                "DAILY: 3 new quests every day.",
                                "EXTENSION: shows if your Extension is unlocked.",
                                "SERVER: quests from your admins.",
                                "DOMAIN: Domain types and Gojo's trials.",
                                "HISTORY: Strongest of Today."),
                        "guide_quests"),

                entry("Story", "Story 1 to 14",
                        "Cursed Womb to Train Your Technique.",
                        "story quest list 1 14",
                        lines(
                                "1. Cursed Womb: meditate once, beat 10 cursed spirits (300 CC)",
                                "2. Sukuna's Vessel: hand in 1 Sukuna finger (400 CC)",
                                "3. Jujutsu High: beat 1 Special Grade curse (500 CC, item)",
                                "4. Idle Transfiguration: beat Mahito (600 CC)",
                                "5. The Goodwill Event: beat the summoned Todo (700 CC)",
                                "6. Death Paintings: beat 3 Death Paintings (800 CC, item)",
                                "7. Shibuya Eve: 1 Black Flash and 1 Domain Expansion, no Domain yet: Simple Domain counts (1,000 CC)",
                                "8. The Sealing: beat the summoned Geto (1,200 CC)",
                                "9. Shibuya: The Chaos: summon Jogo with the button and beat him (1,500 CC, item)",
                                "10. Sukuna's Awakening: summon Sukuna with the button and beat him (2,000 CC, rare item)",
                                "11. The Culling Game: summon Culling Game players with the button and beat 5 (2,500 CC, rare item)",
                                "12. The Strongest: reach level 20 (5,000 CC, 2 rare items)",
                                "13. Unleash Cursed Energy: charge cursed energy once (300 CC)",
                                "14. Train Your Technique: use your technique 10 times (300 CC)")),

                entry("Story", "Story 15 to 28",
                        "Show Your Strength to Extension Trial.",
                        "story quest list 15 28 extension trial",
                        lines(
                                "15. Show Your Strength: deal 500 damage (350 CC)",
                                "16. Grow Stronger: reach level 22 (400 CC, item)",
                                "17. Endure: survive 120 seconds against your own spirit (400 CC)",
                                "18. Explore the World: travel 1,600 blocks, teleports do not count (450 CC)",
                                "19. Preparation: pick up 16 JujutsuCraft or JJKU items (450 CC)",
                                "20. Cursed Tool: use a cursed tool once (500 CC)",
                                "21. Offer a Finger: hand in 1 Sukuna finger (700 CC, item)",
                                "22. Ascension: reach level 25 (900 CC)",
                                "23. Black Flash Mastery: land 3 Black Flashes (600 CC, 30 XP)",
                                "24. Domain Expansion: use it 2 times (800 CC, 40 XP)",
                                "25. Gather the Curse: hand in 5 Sukuna fingers (1,000 CC, 50 XP, item)",
                                "26. Curse Hunter: beat 100 cursed spirits (1,500 CC, 60 XP, rare item)",
                                "27. Beyond the Strongest: beat 5 Special Grade curses (3,000 CC, 100 XP, 2 rare items)",
                                "28. Extension Trial: unlocks your Extension (see Extensions)",
                                "Heavenly Restriction (Toji, Maki): each Black Flash or Domain counts as one Special Grade kill instead (quest 7: 2, 23: 3, 24: 2, 28: 15).",
                                "With no cursed energy at all, the charge goal of quest 13 counts as done.",
                                "Kusakabe and Mahoraga: each Domain counts as one Special Grade kill instead (quest 7: 1, 24: 2, 28: 5). A Simple Domain also counts.",
                                "Level means your JJKU level. XP is normal experience.")),

                entry("Story", "Buttons and rewards",
                        "Summon buttons, random and rare items.",
                        "story summon todo geto spirit hand in finger random rare item",
                        lines(
                                "Buttons under the card: Summon Todo, Summon Geto, Summon your Spirit, Hand in Sukuna Finger.",
                                "Summoned enemies always spawn, but not on Peaceful, in safe spots or on clan land. They give no Fame, CC or XP.",
                                "Random items: Random CT Changer, Clan Changer, Trait Recommendation, Race Changer, two Artifacts or a Famous Grade Recommendation.",
                                "Rare items: Mythic CT Changer, Mythic Clan Changer, Artifact Of Faith, Undying or Damage, or one of three rank items.")),

                entry("Daily", "Daily quests",
                        "3 new quests every in game day.",
                        "daily quest pool reward",
                        lines(
                                "Pool of 12, for example Defeat Spirits (20), Black Flash (3) or Survive (300 seconds).",
                                "Rewards: 150 to 400 CC and 200 to 500 XP.",
                                "Admins can add their own or turn them off with jjkuDailyQuests.")),

                entry("Server", "Server quests",
                        "Made by your admins.",
                        "server quest admin",
                        "Admins create them in /jjkugamechange. They can give items, CC, XP and SP."),

                entry("Yuji", "Strongest of Today",
                        "20 hard Yuji stages. Unlocks Modulo Yuji.",
                        "strongest of today yuji quest history modulo stages",
                        lines(
                                "Needs Yuji's technique (Itadori) or Modulo Yuji. Open the HISTORY tab.",
                                "Goals are 4 times the base by default. Stage 1 needs 160 bare hand kills of 24 kinds.",
                                "Stages 2 to 16 also need 2 hours of real time each. The time runs while you are offline.",
                                "Stage 20: Ryomen Sukuna with 20 fingers, 40,000 HP, no time limit.",
                                "Win and you can pick Modulo Yuji at the technique altar."))
        )));

        // Chapter 19, with eight entries; the first has image 'guide_guilds'. The claim limit text
        // is consistent: 100 chunks at level 1, plus 15 for each of the 19 levels up to 20, gives
        // 100 + 285 = 385. The rights entry lists exactly the 14 rights it announces. The last
        // entry, Teams, repeats the team commands of the Commands chapter as separate literals.
        chapters.add(chapter("WORLD", "Guilds", "Player clans, ranks and land", 0xFF77DD99, List.of(
                entryImg("Core", "Player clans",
                        "Found your own clan with /clan create.",
                        "guild player clan create name u menu",
                        lines(
                                "Player clans are groups you found yourself. In game they are called Clan (key U, command /clan).",
                                "They are not your rolled bloodline clan.",
                                "Name: 1 to 10 letters, digits, spaces, underscore or dash. Two clans cannot share a name."),
                        "guide_guilds"),

                entry("Core", "Clan level",
                        "Level 1 to 20. Buffs for every member.",
                        "clan level xp members buffs regeneration",
                        lines(
                                "XP for a level up: 100 times the current level.",
                                "Clan XP: 5 per curse, monster or boss kill, 50 per quest, 20 per Domain, 500 for a won war.",
                                "Members: 20 at level 1, +1 every 2 levels, 30 at level 20.",
                                "Every level gives members +0.5 max health, +0.1 attack damage and +0.25 armor.",
                                "From level 15 members also get Regeneration I.",
                                "The Vow of Solitude turns these buffs off for you.")),

                entry("Core", "Ranks and rights",
                        "Owner, Leader, Officer and Member.",
                        "clan rank rights owner leader officer member",
                        lines(
                                "Owner and Leader have every right.",
                                "Officer: Invite, Kick, Ban, Settings, Build, Chests, Doors.",
                                "Member: Build, Chests, Doors.",
                                "All 14 rights: Invite, Kick, Settings, Ranks, Claim, Leader, Build, Chests, Doors, Diplo, Rename, Unclaim, Ban, Assign.",
                                "With the Ranks right you add ranks and change their rights on the Ranks page.")),

                entry("Land", "Land claims",
                        "100 chunks, +15 per level.",
                        "clan claim land chunk limit",
                        lines(
                                "Stand in a chunk and use /clan claim or the Land page. /clan unclaim frees it.",
                                "Limit: 100 chunks at level 1, +15 per level, 385 at level 20.",
                                "No claims inside safe spots.")),

                entry("Land", "Protection",
                        "Strangers cannot build on your land.",
                        "clan claim protection grief op bypass",
                        lines(
                                "Without the right rank nobody can build, open chests, or use doors, buttons, buckets, item frames or armor stands.",
                                "Explosions only break blocks if a member with Build caused them. Mobs cannot grief.",
                                "No hostile mobs or JJC creatures spawn naturally in claims.",
                                "No PvP in any claim, also not between members or allies.",
                                "OPs can do everything in foreign claims.")),

                entry("Diplo", "Alliances and wars",
                        "Ally up, or fight to 25 kills.",
                        "clan ally war diplo",
                        lines(
                                "Allied clans cannot hurt each other: /clan ally, allyaccept, allydecline, unally.",
                                "/clan war starts a war. The first clan to 25 kills wins 500 clan XP.",
                                "Wars only happen outside claims.")),

                entry("Cmd", "All /clan commands",
                        "Every subcommand in one list.",
                        "clan commands subcommands list",
                        lines(
                                "create, invite, accept, decline, leave, kick, ban, unban, disband",
                                "info, members, list, claims",
                                "settings friendlyfire, settings tag, settings color",
                                "settings rules add, remove, list, clear",
                                "rename, transfer, promote",
                                "claim, unclaim",
                                "ally, allyaccept, allydecline, unally, war",
                                "/jjkuclantop [limit] lists clans by size.")),

                entry("Team", "Teams",
                        "Small groups, not clans.",
                        "team create invite join leave",
                        lines(
                                "/jjkuCreateTeam <name>, /jjkuInviteTeam <player>, /jjkuTeamJoin <team>, /jjkuLeaveTeam",
                                "One team per player. Wait 30 seconds between two new teams.",
                                "Click the invite in chat to join."))

        )));

        // Chapter 20, with six entries and no image. The dungeon boss names are split over two
        // detail lines of eleven and ten names, which add up to the 21 in the description. The
        // seven bosses in 'The hardest ones' all come from the second line. The last entry passes
        // a single string as details.
        chapters.add(chapter("WORLD", "Bosses", "Dungeon and world bosses", 0xFFCC6699, List.of(
                entry("Dungeon", "Dungeon bosses",
                        "21 bosses. Beat 5 for Dungeon Master.",
                        "dungeon boss list advancement dungeon master",
                        lines(
                                "Kusakabe, Nanami, Mei Mei, Larue, Geto, Megumi, Rozetsu, Choso, Dagon, Todo and Sukuna (No Shirt).",
                                "Hanami, Yuki, Mahito, Gojo, Sukuna (Full Power), Toji, Yuji, Yuta, Hakari and Maki Zenin.",
                                "Each one has its own advancement. 5 different ones give Dungeon Master.",
                                "The dungeon maps run on the server. Admins edit the loot with /jjkudungeonloot.")),

                entry("Dungeon", "The hardest ones",
                        "Seven dungeon bosses with 3,000 HP.",
                        "dungeon boss hp hardest",
                        lines(
                                "Gojo, Sukuna (Full Power), Toji, Yuji, Yuta, Hakari and Maki Zenin have 3,000 HP.",
                                "The others have 300 to 900 HP.",
                                "These are base values before Mob Difficulty.")),

                entry("World", "Event bosses",
                        "They spawn during a Boss Event.",
                        "event boss shadow progeny jjkuevent",
                        lines(
                                "Sukuna's Shadow Progeny (6,000 HP) and JJC bosses like Jogo, Mahito, Hanami, Gojo, Kashimo and Yorozu.",
                                "Admins start it with /jjkuevent boss.")),

                entry("World", "Jogoat",
                        "A Jogo with 100x health.",
                        "jogoat jogo boss",
                        "Admins spawn it with /jjkuJogoat. Killing it gives the advancement Jogoat God."),

                entry("World", "Heian and Void bosses",
                        "Only through admin summons.",
                        "heian calamity sukuna void devourer boss",
                        lines(
                                "Sukuna, Heian Calamity: 6,800 HP.",
                                "The Void Devourer: 10,500 HP.",
                                "They only appear through /summon or /jjkuentities.")),

                entry("Quest", "Quest enemies",
                        "Fixed stats. Mob Difficulty skips them.",
                        "quest enemy trainer gojo story todo geto spirit ryomen sukuna",
                        "Trainer Gojo (200 HP), Story Todo, Story Geto, your own Spirit and Ryomen Sukuna with 20 fingers (Strongest of Today).")
        )));

        // Chapter 21, with six entries. Only the first joins several lines; the other five each
        // pass one string as details. Event lengths live in the descriptions (30, 30, 20 and 15
        // minutes). Because matching is by substring, '30 min' hits both the Boss Event entry,
        // which says '30 minutes', and the Culling Games entry, which uses the short form.
        chapters.add(chapter("WORLD", "Events", "Server events run by admins", 0xFFDD88FF, List.of(
                entry("Core", "How events work",
                        "One at a time, started by an admin.",
                        "event jjkuevent countdown",
                        lines(
                                "An admin starts it with /jjkuevent. With a countdown everyone sees a title first.",
                                "Chat reminds you 5 minutes, 1 minute, 30 seconds and 10 seconds before the end.")),

                entry("Boss", "Boss Event",
                        "Bosses spawn for everyone. 30 minutes.",
                        "boss event",
                        "Random JJC bosses spawn at the admin or at world spawn. No PvP."),

                entry("PvP", "Culling Games",
                        "Free for all, most kills wins. 30 min.",
                        "culling games pvp kills",
                        "Every player kill counts. PvP is on."),

                entry("Team", "Clan War",
                        "Fight other clans. 20 minutes.",
                        "clan war event",
                        "Players in the same player clan cannot hurt each other. Everyone else can."),

                entry("Loot", "Treasure Hunt",
                        "First to grab the item wins. 15 min.",
                        "treasure hunt loot item",
                        "A random JJC item drops in loaded chunks within 1,500 blocks of world spawn. It glows and cannot be destroyed."),

                entry("Points", "Culling Games points",
                        "Kogane points with jjkuCullingGames.",
                        "kogane culling games points",
                        "With the rule on, every kill gives 1 point. Admins hand out the Kogane Points item with /jjkuKogane. Sneak and right click it for the Kogane screen.")
        )));

        // Chapter 22, with four entries. The first entry's tags hold both 'safe spot' and
        // 'savespot', and its details name the command that contains the second spelling, so
        // either spelling reaches it. The 25-block buffer and the 20 damage in the third entry are
        // text only and read from no setting here.
        chapters.add(chapter("WORLD", "Safe Spots", "Areas where powers stop", 0xFF8FE388, List.of(
                entry("Core", "What a safe spot is",
                        "No JJK powers inside.",
                        "safe spot savespot protected area",
                        lines(
                                "Admins mark them with /jjkusavespot.",
                                "Inside, cursed energy stays at 0, so nobody can cast. Open domains end.",
                                "No JJC mobs or curses spawn there.",
                                "JJK damage, projectiles, block changes and explosions are blocked.",
                                "Normal damage like swords or falling still works.",
                                "You get Night Vision and a message when you enter.")),

                entry("Core", "Leaving",
                        "Everything comes back, CE refilled.",
                        "safe spot leave exit refill",
                        "Cooldowns and brain damage are removed, harmful effects are cleared, fire goes out and your CE is refilled to max."),

                entry("Rule", "Buffer zone",
                        "No open domains within 25 blocks.",
                        "safe spot buffer domain punish",
                        "Open a domain within 25 blocks of a safe spot and it ends. You also get heavy debuffs and 20 magic damage."),

                entry("Rule", "Other limits",
                        "No claims and no quest summons.",
                        "safe spot claim quest summon gojo",
                        "You cannot claim clan land in a safe spot. Quest enemies cannot be summoned there, and Gojo does not come for trials.")
        )));

        // Chapter 23, with eight entries. The two vow list entries pack 11 and 10 vows into their
        // details, and their tags repeat the vow names, so 'poverty' returns part 1 even though
        // its title names no vow. It also returns the Shop entry on earning coins, whose details
        // mention the Vow of Poverty, and that hit comes first since chapter 13 precedes 23.
        chapters.add(chapter("WORLD", "Vows", "Binding Vows and Veils", 0xFFBB99DD, List.of(
                entry("Core", "How vows work",
                        "Trade a restriction for a bonus.",
                        "binding vow slot talisman k",
                        lines(
                                "Press K or use Binding Vows on the Upgrade page.",
                                "Click a vow to swear it, click it again to release it.",
                                "You have 1 vow slot. Extra slots come later (the Vow Slot Talisman is work in progress).",
                                "The screen tells you what is missing, like a grade or the right technique.")),

                entry("Vow", "Vow list, part 1",
                        "Heavenly Restriction to Exorcist's Vow.",
                        "vow list heavenly restriction no domain honesty solitude pacifism mastery berserker glass cannon poverty restraint exorcist",
                        lines(
                                "Vow of Heavenly Restriction: lose all CE for good. +200 percent physical damage, +50 percent speed, +100 percent HP.",
                                "Vow of No Domain: no Domain Expansion. +50 percent technique damage, 30 percent shorter cooldowns.",
                                "Vow of Honesty: never harm players. +100 percent damage against mobs.",
                                "Vow of Solitude: no clan bonuses. +30 percent CE regen.",
                                "Vow of Pacifism: never deal damage. +200 percent domain size, +100 percent ally healing.",
                                "Vow of Mastery: half speed. +50 percent technique mastery gain.",
                                "Vow of the Berserker: 20 percent less max health. +40 percent damage below half health.",
                                "Glass Cannon Vow: take +30 percent damage, deal +30 percent damage.",
                                "Vow of Poverty: no CC from kills. +25 percent damage.",
                                "Vow of Restraint: much faster CE regen.",
                                "Exorcist's Vow (Semi-Grade 2): +25 percent damage taken from players, +40 percent damage to cursed spirits.")),

                entry("Vow", "Vow list, part 2",
                        "No Retreat to Domain Refinement.",
                        "vow list no retreat sacrifice revealing never swing overtime shikigami healing jumping armor domain refinement",
                        lines(
                                "Vow of No Retreat: no sprinting. Take 25 percent less damage, deal +15 percent.",
                                "Vow of Sacrifice (Semi-Grade 2): 30 percent less max health, +25 percent damage.",
                                "Revealing One's Hand: +30 percent damage taken if you switch technique, +25 percent damage while you keep it.",
                                "Never Swing Again: one x5 strike, then your power is sealed for 5 minutes.",
                                "Overtime (Grade 2): 20 percent less max health. Every 60 seconds, 10 seconds of +60 percent damage and +25 percent speed.",
                                "Shikigami Sacrifice (Megumi): nearby shikigami die after 30 seconds but hit much harder.",
                                "No Healing: no healing at all. +30 percent damage.",
                                "No Jumping: +25 percent speed.",
                                "No Armor: +35 percent damage without armor.",
                                "Domain Refinement (Grade 1): a smaller domain, but the sure hit lands twice as often.")),

                entry("Vow", "Legacy upgrades",
                        "Stacking clicks. You cannot release them.",
                        "legacy upgrade body power output sage",
                        lines(
                                "Body (Health): 60 seconds of Resistance V, up to 10 clicks.",
                                "Power (Strength): +2 Vow Power, up to 30 Vow Power.",
                                "Output (Technique): Output 30 for 150 seconds, up to 10 clicks.",
                                "Sage (Meditation): +1,000 Cursed Level, up to 5 clicks.")),

                entry("Vow", "Swap with your Vow",
                        "Todo players swap with a partner.",
                        "swap with your vow todo partner accept",
                        lines(
                                "Needs Todo's technique. The partner accepts with [Accept] in chat.",
                                "Then you can swap places across any distance in the same dimension.")),

                entry("Vow", "Sukuna Enchain",
                        "A vow between a vessel and a holder.",
                        "sukuna enchain vessel holder transfer",
                        lines(
                                "/enchain propose, accept, decline, release, transfer, status.",
                                "Only a Sukuna vessel can propose. A transfer works 5 percent of the time by default. If it fails, Sukuna breaks out.",
                                "Needs jjkuSukunaEnchain (on by default).")),

                entry("Veil", "Veils",
                        "Raise a dome with a Veil Talisman.",
                        "veil talisman summon access dome",
                        lines(
                                "Hold a Veil Talisman and type /jjkuVeilSummon <size> <minutes> <letPeoplePass>.",
                                "Size 2 to 32, time 0.1 to 60 minutes. One veil per player.",
                                "/jjkuVeilAccess <player> lets someone in. It only works with jjkuEnableSukunaPVP on.")),

                entry("Admin", "Turning vows off",
                        "jjkuBindingVows true turns them off.",
                        "binding vows gamerule off clear",
                        lines(
                                "The name works the other way round: false means vows are on.",
                                "/jjkuClearVows (OP) clears your own vows. The Artifact Of Faith does the same for players."))

                )));
    }

    // ---------------------------------------------------------------------
    // LOOKUP — the commands, gamerules and admin menus and tools.
    // ---------------------------------------------------------------------
    private static void addReferenceChapters(List<GuideChapter> chapters) {
        // Chapter 24, with twelve entries. Titles keep the mixed case of the commands, but search
        // lowercases them, so 'jjkuveilsummon' finds '/jjkuVeilSummon'. Substring matching also
        // means '/jjkustats' hits both '/jjkustats' and '/jjkustatsbase' here, and first the
        // Jujutsu Registry entry in Start, whose details name the command.
        chapters.add(chapter("REFERENCE", "Commands", "Commands for every player", 0xFF66CCFF, List.of(
                entry("Self", "/jjkustats",
                        "Your status card in chat.",
                        "jjkustats stats status card self",
                        lines(
                                "Cursed Level, RCT, profession mastery, Black Flash mastery and chance, Shrine mastery, clan, subrace, trait, fighting style and team.",
                                "Small letters only. It is the same card as the Jujutsu Registry.")),

                entry("Self", "/jjkustatsbase",
                        "Your Power, mastery and Fame.",
                        "jjkustatsbase power mastery fame self",
                        "Power is the level of your Strength effect. Small letters only."),

                entry("Clan", "/clan",
                        "Run your player clan.",
                        "clan command guild",
                        "See the Guilds chapter for every subcommand. Many need a right from your clan rank."),

                entry("Clan", "/jjkuclantop [limit]",
                        "Top player clans by size.",
                        "jjkuclantop clan top leaderboard",
                        "Limit 1 to 50, default 10. On a tie the older clan comes first."),

                entry("Team", "Team commands",
                        "Create, invite, join and leave.",
                        "team create invite join leave",
                        lines(
                                "/jjkuCreateTeam <name>",
                                "/jjkuInviteTeam <player>",
                                "/jjkuTeamJoin <team name>",
                                "/jjkuLeaveTeam")),

                entry("Vow", "/enchain",
                        "Sukuna Enchain between two players.",
                        "enchain sukuna vow",
                        "/enchain propose <player>. The other subcommands are accept, decline, release, transfer and status."),

                entry("Vow", "/jjkuacceptswapvow",
                        "Runs when you click [Accept].",
                        "accept swap vow todo",
                        "Accepts a Swap with your Vow request from a Todo player. Requests expire after 60 seconds."),

                entry("Veil", "/jjkuVeilSummon",
                        "Raise a veil with a Veil Talisman.",
                        "veil summon talisman",
                        "/jjkuVeilSummon <size> <minutes> <letPeoplePass>"),

                entry("Veil", "/jjkuVeilAccess <player>",
                        "Let a player into your veil.",
                        "veil access",
                        "Only works while jjkuEnableSukunaPVP is on (on by default)."),

                entry("Gojo", "/jjkurTrainGojo [stop]",
                        "Call or send away trainer Gojo.",
                        "train gojo domain trial",
                        "Needs Perfect Ryoiki Tenkai. See the Domains chapter."),

                entry("Megumi", "/jjkuAgito",
                        "Auto-Made Agito for Ten Shadows.",
                        "agito ten shadows megumi",
                        "Needs the JJC Special Grade advancement. It sets three Ten Shadows shikigami to destroyed."),

                entry("Note", "Commands that need OP",
                        "Many /jjku commands are OP only.",
                        "op commands friend music hakari ultimate fighting style clear vows",
                        "Friend, music, Hakari Dance, Ultimate, Fighting Style and Clear Vows commands need OP level 2. See the Admin chapter.")
        )));

        // Chapter 25, with ten entries. Each rule line reads as the name, its default in
        // parentheses, then a colon and the effect. Rule names are literal text, so a query such
        // as 'jjkuhpcap' also returns the Combat chapter's HP cap entry, which quotes it. The
        // first entry singles out the three rules whose true value means off or the reverse.
        chapters.add(chapter("REFERENCE", "Gamerules", "All 92 rules for admins", 0xFFAACC88, List.of(
                entry("Core", "How gamerules work",
                        "/gamerule <name> <value> (OP).",
                        "gamerule how change tab reversed",
                        lines(
                                "92 rules, all start with jjku. Type /gamerule jjku and press Tab.",
                                "They are saved per world. All of them are also in /jjkuserverchange. Hover an entry to read what it does.",
                                "Three work the other way round:",
                                "jjkuBlackFlashCutscene true: no cutscene",
                                "jjkuBindingVows true: vows are off",
                                "jjkuKenjakuLimit true: strong techniques can be stolen")),

                entry("Rules", "Black Flash and melee",
                        "9 rules.",
                        "gamerule black flash melee limb air combat",
                        lines(
                                "jjkuBlackFlashReworked (true): JJKU Black Flash with the Kokusen build up",
                                "jjkuBlackFlashNerf (true): Black Flash fatigue",
                                "jjkuBlackFlashCutscene (false): true turns the cutscene off",
                                "jjkuBlackFlashZoneStack (true): each Black Flash in The Zone stacks it",
                                "jjkuBlackFlashZoneStackCap (100): highest Zone level",
                                "jjkuBlackFlashMasteryCap (50): highest Black Flash mastery",
                                "jjkuAirCombat (false): Air Combo, Rising and Down forms, no jumping while you hit",
                                "jjkuLimbLoss (false): lose arms or legs from hits",
                                "jjkuLimbLossSpeed (1): old chance factor")),

                entry("Rules", "Player limits",
                        "13 rules.",
                        "gamerule player limits hp cap ce cap shop skill tree rebirth water walking",
                        lines(
                                "jjkuHPCap (300): max health, kept between 20 and 1024",
                                "jjkuCursedEnergyCap (2400): max CE you can buy with SP",
                                "jjkuPowerCap (0): 0 is normal, above 0 a fixed Strength level",
                                "jjkuNoPowerProgress (false): no Cursed Level from kills",
                                "jjkuSystemUpgradeDifficulty (1): multiplies Cursed Level thresholds",
                                "jjkuDisableFameLevel (false): freezes the JJKU level",
                                "jjkuOldRebirth (false): old grade rebirth",
                                "jjkuShopEnabled (true): shop on or off",
                                "jjkuSkillTreeEnabled (true): Upgrade page and Skill Tree on or off",
                                "jjkuDailyQuests (true): daily quests on or off",
                                "jjkuBindingVows (false): true turns vows off",
                                "jjkuOverpoweredMangaStuff (true): manga extras like World Slash and Extensions",
                                "jjkuWaterWalking (true): Water Walking from Grade 1")),

                entry("Rules", "RCT and healing",
                        "8 rules.",
                        "gamerule rct healing fatigue cursed spirit healer",
                        lines(
                                "jjkuDisableRCT (false): turns the JJKU RCT parts off",
                                "jjkuAutoRCT (true): allows auto RCT",
                                "jjkuReverseCursedTechniqueLimit (true): fixed RCT level steps",
                                "jjkuRCTLevelCap (20): highest RCT level",
                                "jjkuReverseCursedTechniqueFatigueRate (20): RCT fatigue",
                                "jjkuCursedSpiritRCT (false): Cursed Spirits may use RCT",
                                "jjkuDisableRandomRCT (false): no random RCT unlocks",
                                "jjkuHealerHealsEnemies (false): Healers also heal hostile targets")),

                entry("Rules", "Domains",
                        "6 rules.",
                        "gamerule domain nerf fame mastery random",
                        lines(
                                "jjkuDomainNerf (true): blocks three heavy moves inside a Domain",
                                "jjkuNoOpenForSukuna (false): Sukuna cannot use Barrierless",
                                "jjkuDisableRandomSimpleDomain (false): blocks the random JJC grant",
                                "jjkuDisableRandomDomainExpansion (false): blocks the random JJC grant",
                                "jjkuDisableRandomDomainAmplification (false): blocks the random JJC grant",
                                "jjkuDomainFamePercent (50): Fame in your own Domain, 0 to 100")),

                entry("Rules", "Technique rules",
                        "17 rules.",
                        "gamerule technique gojo six eyes sukuna kenjaku mahoraga yorozu mahito jogo takaba rika",
                        lines(
                                "jjkuGojoOnlySixEyes (false): only Gojo keeps Six Eyes",
                                "jjkuMultiplierSixEyes (5): Six Eyes cost factor, 10 is normal",
                                "jjkuGojoTP (20): Gojo teleport cooldown in minutes",
                                "jjkuUnlimitedPurpleRange (15): Hollow Purple size",
                                "jjkuMultiplierSukunaCE (12): Sukuna switch cost factor",
                                "jjkuSukunaDismantleEntityMode (true): players use the JJC flying Dismantle",
                                "jjkuKenjakuLimit (false): true allows stealing strong techniques",
                                "jjkuCanStealGojoBody (true): Gojo can be stolen",
                                "jjkuExtractorAllow (false): the extractor works for every technique",
                                "jjkuRandomCTChanger (false): kill drops give the Random CT Changer",
                                "jjkuMahoragaCanAdaptEverything (false): adapt to every damage type",
                                "jjkuRegenerateShikigami (true): Ten Shadows shikigami come back every 10 minutes",
                                "jjkuRikaPureLove (2): size of Rika's Pure Love beam",
                                "jjkuYorozuSphereSizeLimit (30): Yorozu's sphere size limit",
                                "jjkuIdleTransfigurationPowerMultiplier (1): Mahito damage and range",
                                "jjkuSkillDestructionLevel (1): range of Jogo's flames",
                                "jjkuTakabaRemoveArmor (true): Takaba swaps armor for joke clothes")),

                entry("Rules", "Sukuna",
                        "12 rules.",
                        "gamerule sukuna vessel finger possession enchain",
                        lines(
                                "jjkuSukunaPossession (true): Sukuna can take over his vessel",
                                "jjkuSukunaPossessionRate (1): possession chance factor",
                                "jjkuSukunaHealthPossession (40): possession only at or below this max health",
                                "jjkuSukunaVesselLockAbilities (true): vessels need their own RCT and Domain unlocks",
                                "jjkuOnlyOneSukunaVessel (false): one vessel per server",
                                "jjkuRareSukunaFingers (false): finger drops and the first finger of Yuji and Megumi only 1 percent by default (Game Balance, Sukuna Fingers), 15 percent in the Sukuna or Itadori clan",
                                "jjkuFingerReset (false): no effect right now",
                                "jjkuCanTameSukuna (false): 10 percent chance to tame Sukuna with a finger",
                                "jjkuCanSukunaGetAdvancements (false): true gives kill advancements under the Sukuna effect",
                                "jjkuEnableSukunaPVP (true): enables /jjkuVeilAccess",
                                "jjkuSukunaEnchain (true): Sukuna Enchain on or off",
                                "jjkuSukunaEnchainTransferRate (5): transfer chance in percent")),

                entry("Rules", "Geto",
                        "2 rules.",
                        "gamerule geto keep spirits absorb",
                        lines(
                                "jjkuGetoKeepSpirits (false): keep cursed spirits on death",
                                "jjkuGetoAbsorbSpiritsOnKill (false): absorb spirits on kill, and almost any mob with the Extension")),

                entry("Rules", "Mobs and spawning",
                        "17 rules.",
                        "gamerule mob spawn difficulty vanilla stevenson armory spawn changer regen fists ai hardcore",
                        lines(
                                "jjkuMobDifficulty (100): mob health and damage in percent",
                                "jjkuMobSpawningRateJJC (100): JJC natural spawn chance",
                                "jjkuMobCursedSpiritSpawningRate (100): all cursed spirits",
                                "jjkuMobCurseUsersSpawningRate (100): all curse users",
                                "jjkuMobSorcerersSpawningRate (100): all sorcerers",
                                "jjkuMobSukunaSpawningRate (100): JJC Sukuna mobs",
                                "jjkuMobGojoSpawningRate (100): JJC Gojo mobs",
                                "jjkuMobTojiSpawningRate (100): JJC Toji mobs",
                                "jjkuNoVanilla (true): no vanilla mobs",
                                "jjkuNoStevenson (false): no Stevenson Screen",
                                "jjkuNoArmorySpirit (false): no Armory Spirit",
                                "jjkuMobSpawnChanger (false): some JJC mobs bring a JJKU mob along",
                                "jjkuCursedSpiritRegenRate (0): Regeneration level for every cursed spirit",
                                "jjkuMobFistsEffects (true): JJC mobs use cursed fist effects",
                                "jjkuSukunaMobNativeAi (true): Sukuna mobs open the JJC domain",
                                "jjkuTojiMobNativeAi (true): Toji mobs use the JJC AI",
                                "jjkuHardcoreMode (false): no effect right now")),

                entry("Rules", "Drops, Culling Games, music",
                        "7 rules.",
                        "gamerule drops culling games music ost wukong tuca donca",
                        lines(
                                "jjkuItemDropRate (100): scales JJKU kill drops",
                                "jjkuNoDrops (false): no JJKU kill drops",
                                "jjkuCullingGames (false): Culling Games points",
                                "jjkuOstPlayer (true): player fight music",
                                "jjkuMobOsts (true): mob fight music",
                                "jjkuWukongBGM (false): Wukong theme in very strong fights",
                                "jjkuPlayTucaDonca (true): Hakari's Jackpot plays Tuca Donca"))

        )));

        // Chapter 26, with twenty-seven entries; the first has image 'guide_admin'. Its 'Second
        // technique' entry at entryIdx 13 shares a title with entry 12 of Techniques, so the query
        // 'second technique' returns (5, 12) before (26, 13), along with any other entry whose
        // text holds the phrase. Command syntax is kept as written, with angle brackets, square
        // brackets and bars, and is never parsed here.
        chapters.add(chapter("REFERENCE", "Admin", "Every OP command and menu", 0xFFFF66AA, List.of(
                entryImg("Menu", "Admin menus",
                        "Seven screens for admins.",
                        "admin menu screens serverchange gamechange changeplayerstats entities dungeonloot",
                        lines(
                                "Everything in this chapter needs OP level 2.",
                                "/jjkuserverchange: server settings, 656 values in 14 tabs.",
                                "/jjkuevent config: only the event settings.",
                                "/jjkugamechange: the Game Balance Editor for every ability.",
                                "/jjkuchangeplayerstats [player]: stats, technique, clan, trait and inventory backups.",
                                "/jjkuentities: entity gallery, click an entry to spawn it.",
                                "/jjkudungeonloot: dungeon boss loot editor.",
                                "Shift + U: clan admin panel."),
                        "guide_admin"),

                entry("Menu", "/jjkuserverchange",
                        "Server settings menu.",
                        "jjkuserverchange server settings reload reset save normalize",
                        lines(
                                "Also: reload, reset, save, normalize ct, normalize clan.",
                                "Tabs: Traits, Clans, CT Rate, Clan percent, Trait percent, CT Tune, Misc, CC, Mobs, Rules, Events, Prof, Races, General.",
                                "Save sends only what you changed. Reset Tab and Reset All only fill in defaults until you press Save.",
                                "The reset command has no confirm step.")),

                entry("Menu", "/jjkugamechange",
                        "Balance editor for every ability.",
                        "jjkugamechange balance editor damage cooldown ce charge",
                        lines(
                                "Tabs: Damage, Cooldown, CE Cost, Charge, Black Flash, Anti-Infinity, Values, Misc, Daily Quests, Story Rewards.",
                                "Sliders go from 0x to 3x, 1x is normal. Changes save at once.",
                                "reload reads the file again. reset sets everything back, server quests stay.",
                                "ct1, ct2 and clearct force techniques (see Forced techniques).")),

                entry("Menu", "/jjkuchangeplayerstats",
                        "Player stats and inventory backups.",
                        "jjkuchangeplayerstats admin player stats backup inventory restore give",
                        lines(
                                "Pick an online player. You can set:",
                                "Six Eyes",
                                "Bonus max HP: 0 to 1,000 (the 300 cap still applies)",
                                "Bonus damage: minus 100 to 1,000 percent",
                                "Level, Fame, base CE and SP",
                                "Rebirth: 0 to 7",
                                "Black Flash mastery: 0 to 10,000",
                                "Technique, clan and trait",
                                "Backups: the last 20 inventory states, taken on login, logout, death, every 5 minutes on change and before JJKU removes items.",
                                "Give single items back or restore a whole state. A restore saves the current state first.")),

                entry("Server", "Ban and mute",
                        "/jjkuban, /jjkumute and undo.",
                        "jjkuban jjkuunban jjkumute jjkuunmute moderation",
                        lines(
                                "/jjkuban <player> <minutes> <reason>: 0 minutes is permanent. Kicks at once.",
                                "/jjkuunban <player>",
                                "/jjkumute <player> <minutes> [reason]: 0 is permanent.",
                                "/jjkuunmute <player>",
                                "Bans and mutes are saved with the world.")),

                entry("Server", "/jjkuaudit",
                        "Read the audit log.",
                        "jjkuaudit audit log tail player category search notify clear",
                        lines(
                                "No argument: the last 20 entries.",
                                "/jjkuaudit tail <count> (1 to 200)",
                                "/jjkuaudit player <name>",
                                "/jjkuaudit category <category>",
                                "/jjkuaudit search <text>",
                                "/jjkuaudit notify on or off: live chat alerts for important entries",
                                "/jjkuaudit clear: empties the memory, the day files stay",
                                "Categories: ADMIN, SECURITY, CONFIG, PROGRESS, VESSEL, ADAPT, CT, CLAN, REBIRTH, DOMAIN, GENERIC")),

                entry("Server", "/jjkusavespot",
                        "Mark safe spots.",
                        "jjkusavespot safe spot save here remove list clear",
                        lines(
                                "/jjkusavespot save <name> <pos1> <pos2>",
                                "/jjkusavespot here <name> <radius> (1 to 256)",
                                "/jjkusavespot remove <name>",
                                "/jjkusavespot list",
                                "/jjkusavespot clear (deletes all safe spots)")),

                entry("Server", "/jjkuevent",
                        "Start or end a server event.",
                        "jjkuevent boss culling games clan war treasure hunt config end",
                        lines(
                                "/jjkuevent <boss|culling_games|clan_war|treasure_hunt> [minutes]: minutes is a countdown, 1 to 60.",
                                "/jjkuevent config: event settings.",
                                "/jjkuevent end: stops it.",
                                "/jjkuevent alone: usage and status.")),

                entry("Server", "Debug commands",
                        "/jjkudebugbalance and /jjkur damage.",
                        "jjkudebugbalance jjkur damage debug",
                        lines(
                                "/jjkudebugbalance [on|off]: a chat line with the balance multiplier for each of your casts and hits.",
                                "/jjkur damage list|reset: prints an old file. These values do nothing right now.")),

                entry("Server", "/gamerule",
                        "92 JJKU rules.",
                        "gamerule jjku",
                        "See the Gamerules chapter."),

                entry("CT", "/jjkuCT <technique> <player>",
                        "Set a player's technique.",
                        "jjkuct technique set force planks wood dabura",
                        lines(
                                "A full cleanup like a reroll. The inventory is backed up first, then the new starter items come.",
                                "Maki, NonSorcerer, Sukuna, Gojo, Inumaki, Jogo, Okkotsu, Megumi, Kashimo, Dagon, Tsukumo, Choso",
                                "MeiMei, Ishigori, Nanami, Hanami, Mahito, Mahoraga, Takaba, Geto, Naoya, Todo, Itadori, Jinichi",
                                "Kurourushi, Uraume, SmallDeity, Ogi, Higuruma, Angel, Hakari, Miguel, Kusakabe, Chojuro, Yaga, Nobara",
                                "Junpei, Nishimiya, Dhruv, Uro, Yorozu, Ino, Dabura, Wukong, Planks (or Wood), ModuleYuji",
                                "Kaori, Rozetsu, Reggie Star, Hazenoki, Ranta and Crystal Curse have no name here.")),

                entry("CT", "Technique slots and log",
                        "/jjkuctslot and /jjkuctlog.",
                        "jjkuctslot jjkuctlog slot history",
                        lines(
                                "/jjkuctslot <player>: shows the 3 save slots.",
                                "/jjkuctslot <player> set <slot> <ctId>, clear <slot>, unlock <count>",
                                "/jjkuctlog list, /jjkuctlog <player>, /jjkuctlog clear <player>: technique history")),

                entry("CT", "Forced techniques",
                        "/jjkugamechange ct1, ct2 and clearct.",
                        "jjkugamechange ct1 ct2 clearct override force",
                        lines(
                                "/jjkugamechange ct1 set <player> <ctId> (or ct2) forces a technique every tick until you clear it.",
                                "/jjkugamechange ct1 clear <player>, /jjkugamechange clearct <player>",
                                "Overrides survive restarts. Rolls cannot change a forced technique.")),

                entry("CT", "Second technique",
                        "/jjkuSecondCT and friends.",
                        "jjkusecondct jjkusecondtechnique jjkuctnum",
                        lines(
                                "/jjkuSecondCT <technique> <player>, /jjkuSecondCT remove <player>",
                                "/jjkuSecondTechnique <player> <true|false>: allow or block the stored second technique",
                                "/jjkuCTNum <number>: sets your own active technique number")),

                entry("CT", "Special technique tools",
                        "Modulo Yuji, Mahoraga, Sukuna and more.",
                        "jjkumoduleyuji jjkumahoragawheel jjkuultimate jjkuoutput2 jjkusukuna jjkurextension",
                        lines(
                                "/jjkuModuleYuji <player>: gives Modulo Yuji and ownership",
                                "/jjkuMahoragaWheel Enable|Disable <player>: Mahoraga adaptation on or off",
                                "/jjkuUltimate: fires your ultimate (Output 4 or more)",
                                "/jjkuOutput2 <level> <player>: Output level 0 to 5",
                                "/jjkuSukuna [player]: starts Sukuna possession",
                                "/jjkurExtension <player>: Extension on or off (does not give the unlock)")),

                entry("CT", "Admin Gojo and Admin Set",
                        "/admingojo and /adminset.",
                        "admingojo adminset admin gojo admin set allow list",
                        lines(
                                "/admingojo [activate|deactivate|infinity passive|infinity hostile|infinity off|status|demo sixeyes|cancel]",
                                "Admin Gojo is technique 777. It needs OP and the built in allow list.",
                                "/adminset [on|off]: Admin Set, technique 888. Its moves also need the allow list.",
                                "Using these moves without the allow list kills the player.")),

                entry("Domain", "Domain commands",
                        "Type, unlocks, progress, Simple Domain.",
                        "jjkurdomaintype jjkurunlockdomain jjkurdomainprogress jjkusimpledomainlevel",
                        lines(
                                "/jjkurDomainType <type> <player>: 0 Normal, 1 Compressed, 2 Barrierless, 3 0.2s Burst",
                                "/jjkurUnlockDomain <level> <player>: 0 to 3 types unlocked",
                                "/jjkurDomainProgress <uses> <flashes> <bosses> <player>: unlock counters",
                                "/jjkuSimpleDomainLevel <level> <player>")),

                entry("Stats", "Stat setters",
                        "Level, Fame, CE, Cursed Level and more.",
                        "jjkuchangeplayerlevel jjkuchangefame jjkuchangectmastery jjkuchangecemax jjkuchangeceformer jjkucursedlevel jjkublackflash jjkuoutput jjkubasece jjkurctlevel jjkuspadd jjkublackflashmastery",
                        lines(
                                "Value first, then the player:",
                                "/jjkuChangePlayerLevel, /jjkuChangeFame, /jjkuChangeCTMastery",
                                "/jjkuChangeCEMax (current max only), /jjkuChangeCEformer (lasting base CE)",
                                "/jjkuCursedLevel, /jjkuBlackFlash (chance out of 1000), /jjkuOutput",
                                "/jjkuBaseCe (no visible effect right now)",
                                "/jjkuRCTLevel, /jjkuSPAdd (a negative number takes SP), /jjkuBlackFlashMastery")),

                entry("Stats", "Profession and rebirth",
                        "/jjkuProfessionLevel and /jjkur rebirth.",
                        "jjkuprofessionlevel jjkur rebirth get set reset perform quest progress",
                        lines(
                                "/jjkuProfessionLevel <player> <level>: 1 to 5",
                                "/jjkur rebirth get|set|reset|perform <player>",
                                "/jjkur rebirth setquest, removequest, quests: saved, but not checked right now",
                                "/jjkur rebirth progress get|set|reset")),

                entry("Who", "Identity commands",
                        "Trait, race, clan, subrace, job, style.",
                        "jjkuchangetrait jjkuchangerace jjkuclan jjkusubrace jjkuresetsubrace jjkusetprofession jjkufightingstyle jjkurmoveset jjkuremovebrokenbrain",
                        lines(
                                "/jjkuChangeTrait <trait> <player>: VesselOne gives None for now",
                                "/jjkuChangeRace <JujutsuSorcerer|CurseUser|CursedSpirit> <player>",
                                "/jjkuClan <clan> <player>: also Sung, Zaraki, Wukong, Majima and Kiryu with items",
                                "/jjkuSubRace <Tengen|PerfectVessel|DeathPainting|Hybrid|DisasterCurse> <player>",
                                "/jjkuResetSubrace: clears your own subrace",
                                "/jjkuSetProfession <Healer|Sage|Warrior|Blacksmith> <player>",
                                "/jjkuFightingStyle <style> <player>, /jjkurMoveset <number> <player>",
                                "/jjkuRemoveBrokenBrain: resets your own brain damage counter")),

                entry("Clan", "Clan admin",
                        "/clanadmin and Shift + U.",
                        "clanadmin list info delete kick edit shift u",
                        lines(
                                "/clanadmin list, info <clanId>, delete <clanId>, kick <player>",
                                "/clanadmin edit <clanId> name <newName>, /clanadmin edit <clanId> tag <newTag>",
                                "Shift + U opens the clan admin panel.",
                                "OPs can build, open and fight in any claim.")),

                entry("Clan", "Allies and PvP matches",
                        "/jjkuFriend, /jjkuPVP and rewards.",
                        "jjkufriend jjkuunfriend jjkupvp jjkusetpvpbase jjkusetpvpreward battle flag",
                        lines(
                                "/jjkuFriend <player>: makes them your ally. /jjkuUnfriend removes your own ally link.",
                                "/jjkuPVP Enable|Disable: your own PvP switch",
                                "/jjkuSetPVPBase Team1|Team2: saves a base at your position",
                                "/jjkuPVP Battle <team> <player>, /jjkuPVP Flag <team> <player>: start a match",
                                "/jjkuSetPVPReward Reward1 to Reward5 <rate> <amount>: the item in your hand becomes a reward")),

                entry("Mobs", "Mob and entity tools",
                        "Spawn, clone and give effects.",
                        "jjkuentities jjkudungeonloot jjkurspawnspirit jjkujogoat jjkumirrortrial jjkuclone jjkureffect jjkutp",
                        lines(
                                "/jjkuentities: entity gallery",
                                "/jjkudungeonloot [menu|show|add|remove|clear|reset]: dungeon loot",
                                "/jjkurSpawnSpirit <ct> <player>: a Training Spirit, ct from -1 to 38",
                                "/jjkuJogoat: spawns Jogoat",
                                "/jjkuMirrorTrial [stop]: fight your own mirror",
                                "/jjkuClone: a clone that fights for you",
                                "/jjkurEffect <effect> <duration> <amplifier> <player>, /jjkurEffect remove <effect> <player>",
                                "/jjkuTP Location <x> <y> <z> or /jjkuTP Player <player>: Gojo users only")),

                entry("Music", "Music commands",
                        "/jjkuBGM, /jjkuostplayer, /jjkumobOST.",
                        "jjkubgm jjkuostplayer jjkumobost music",
                        lines(
                                "/jjkuBGM: background music on or off for you. The chat message is reversed.",
                                "/jjkuostplayer [true|false]: sets jjkuOstPlayer",
                                "/jjkumobOST [true|false]: sets jjkuMobOsts")),

                entry("Test", "Test and fun tools",
                        "God Mode, Black Flash, copy and more.",
                        "jjkurgodmode jjkurforceblackflash jjkurcopy jjkufix jjkusokamona jjkuhakaridance jjkuclearvows jjkukogane",
                        lines(
                                "/jjkurGodMode <player>: 99999 CE and strong buffs, run it again to turn it off",
                                "/jjkurForceBlackFlash <player>: an instant Black Flash boost",
                                "/jjkurCopy <from> <to>: copies a build",
                                "/jjkuFix: repairs your own CE and health values",
                                "/jjkusokamona and /jjkuHakariDance: effects on yourself",
                                "/jjkuClearVows: clears your own vows",
                                "/jjkuKogane: a Kogane Points item while Culling Games is on")),

                entry("Item", "Admin only items",
                        "Lock Item, Kokusen Scroll and more.",
                        "admin item lock item vow slot talisman kokusen scroll give",
                        lines(
                                "Lock Item: opens a technique or clan save slot.",
                                "Vow Slot Talisman: work in progress, does nothing yet.",
                                "Kokusen Scroll and Reset Element: creative only.",
                                "Any item works with /give @s jujutsucraftaddon:<id>.")),

                entry("Note", "Locked or without effect",
                        "Good to know before you test.",
                        "wip locked no effect awakening developer",
                        lines(
                                "Locked: Uro Extension, Vessel One, Vow Slot Talisman, Skill Tree, Naoya's Limitless Acceleration, the Planks Steve mob.",
                                "No effect right now: jjkuHardcoreMode, jjkuFingerReset, the CT Tune cooldown values, /jjkur damage, /jjkuBaseCe.",
                                "The Awakening system is switched off.",
                                "Developer only: /uro_sky_capture and /jjkur_capture (client screenshots)."))

        )));
    }

    // ---------------------------------------------------------------------
    // CHANGELOG
    // ---------------------------------------------------------------------
    private static void addChangelogChapters(List<GuideChapter> chapters) {
        // Chapter 27 and the last, with eleven entries; the first has image 'guide_whats_new' and
        // a badge of its own, while the other ten share one badge. The method ends with a blank
        // line before its closing brace, which changes nothing. Words such as 'crash' appear both
        // in the tags and in the title or description of the last two entries, so either field
        // finds them.
        chapters.add(chapter("CHANGELOG", "What's New", "Everything new in beta 9.3.1", 0xFFFFCC00, List.of(
                entryImg("New", "Beta 9.3.1 at a glance",
                        "Bug fixes from the server.",
                        "beta 9.3.1 new version jjc ver51 fixes",
                        lines(
                                "This is JJKU-Next gen beta 9.3.1. It fixes bugs found on the server.",
                                "It needs JujutsuCraft ver51 or newer. The server and every player need the same files.",
                                "Back up your world before you switch."),
                        "guide_whats_new"),

                entry("Fix", "Bought Cursed Energy stays",
                        "After reroll, respawn and dimension change.",
                        "cursed energy ce bought sp upgrade reroll respawn dimension cap reached 4400",
                        "Before, a reroll lost it and the menu still showed Cap reached. Max cursed energy after a buy now uses the JJC formula, so high levels are no longer stuck at 4400."),

                entry("Fix", "Lowering the CE cap works",
                        "Buys above it give SP back.",
                        "cursed energy cap lower refund sp jjkuCursedEnergyCap",
                        "When admins lower the cap, every buy above it is refunded with 100 SP. The value of the overworld counts in every world."),

                entry("Fix", "Reroll keeps your trait",
                        "Only the technique changes.",
                        "reroll trait keep bonus",
                        "Your trait and its bonuses stay when you reroll your technique."),

                entry("Fix", "Trait chances in Server Change",
                        "Values stay after saving.",
                        "server change trait percent chance save",
                        "Changed trait percent values no longer jump back after you save."),

                entry("Fix", "Yuta after death",
                        "You come back as Yuta.",
                        "yuta copy death respawn technique",
                        "If you die while a copied technique is active, you respawn with your own Yuta technique."),

                entry("Fix", "Sukuna domain like JJC",
                        "Malevolent Shrine again.",
                        "sukuna domain malevolent shrine yuji tree domain type",
                        "Sukuna players get the JJC Malevolent Shrine again instead of the tree domain of Yuji. JJKU domain types still work and can be switched."),

                entry("Fix", "Auto RCT like the M key",
                        "Same fatigue, off always works.",
                        "auto rct fatigue sneak guard healer gamerule jjkuAutoRCT",
                        "RCT fatigue only grows while RCT really heals you. Auto RCT pauses while you sneak or guard, but Healers keep healing allies. It only stops RCT that it started itself. Turning it off in the L wheel always works."),

                entry("Fix", "RCT Output like JJC",
                        "Own RCT only, heals allies.",
                        "rct output ally enemy own rct",
                        "RCT Output only works with your own RCT and heals allies, not enemies."),

                entry("Fix", "Six Eyes cost like JJC",
                        "Running CE cost is the JJC value.",
                        "six eyes cost gojo second technique jjkuGojoOnlySixEyes",
                        "With jjkuGojoOnlySixEyes on, Gojo as second technique keeps Six Eyes, and other players really lose the effect."),

                entry("Fix", "Backpack crash",
                        "Worn backpacks no longer crash the game.",
                        "crash backpack sophisticated backpacks curios render inventory third person",
                        "Wearing a Sophisticated Backpack on the back or chest crashed the game when your player was drawn. This is fixed."),

                entry("Fix", "Server crash from delayed hits",
                        "A hit after the attacker left.",
                        "server crash delayed hit attacker left logout terramity",
                        "A delayed hit from another mod, after the attacking player had left, could crash the server. This is fixed.")
        )));

    }
}
