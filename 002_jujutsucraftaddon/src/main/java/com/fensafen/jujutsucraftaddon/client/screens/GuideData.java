/*
 * Builds and searches the in-game guide content. createChapters assembles a fresh list of chapters
 * by calling seven private add methods in a fixed order. Each chapter carries a category label,
 * title, subtitle, accent int and an ordered list of entries. search walks that list and returns,
 * in chapter then entry order, every entry whose own text or whose chapter title contains the
 * lowercased, trimmed query, tagging each hit with its chapter and entry positions. Rect,
 * RenderedCard and SearchResult are small holders that let screen code tie an entry to an
 * on-screen box or a search hit through the same index pair. There is no static state, and every
 * call builds new objects.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import java.util.ArrayList;
import java.util.List;

/**
 * Central data store for the comprehensive JJKU Guide.
 *
 * Each chapter holds an ordered list of entries. Chapters are grouped by
 * category for the main tab bar.
 *
 * Conventions:
 *  - Short descriptions are shown in the card view.
 *  - Long descriptions are stored in {@code GuideEntry.details}.
 *  - Categories are all-uppercase strings used as tab labels.
 */
public final class GuideData {

    /**
     * The private constructor leaves the class as a static-only holder. The nested types and
     * factory methods are reached through the class name, and no GuideData instance is ever
     * needed.
     */
    private GuideData() {}

    /* ===================================================================== */
    /*                           Data records                                */
    /* ===================================================================== */

    /** A single card / entry on a guide page. */
    public static final class GuideEntry {
        /**
         * Free-text label such as "Core" or "Legend". It is searched like the other fields, so a
         * query "legend" returns every entry badged "Legend" even when the word appears nowhere
         * else in that entry.
         */
        public final String badge;         // small tag displayed in the card header
        /**
         * The title must be non-null because matches lowercases it without a check. Only
         * contiguous substrings count: "Open the Menu" is found by "open the" but not by "menu
         * open", a sequence that appears only in a different keybind entry's tags.
         */
        public final String title;
        /**
         * Searched like the title and must be non-null. Unlike details, it has no null guard in
         * matches, so the four-argument factory still needs a real string here.
         */
        public final String description;  // short blurb shown in the card
        /**
         * Space-separated tokens in one string. matches lowercases it before comparing, so
         * mixed-case tokens such as "jjkuCT" in the admin chapter still match the query "jjkuct".
         * A query may span two adjacent tokens: "world slash" matches the tag string ending in
         * "cleave world slash".
         */
        public final String tags;          // lowercase search tokens
        /**
         * Null for entries made with the four-argument factory. matches tests details for null
         * before lowercasing, so null is allowed here and simply adds no match. Multi-line text is
         * kept in this one string, with newline characters between lines and a double newline
         * between blocks.
         */
        public final String details;       // long text (may be null)

        /**
         * Stores the five references exactly as given, with no copying or validation. A null
         * badge, title, description or tags is accepted here and only fails later, when search
         * reaches this entry and lowercases the field.
         */
        public GuideEntry(String badge, String title, String description, String tags, String details) {
            this.badge = badge;
            this.title = title;
            this.description = description;
            this.tags = tags;
            this.details = details;
        }

        /**
         * Returns true only when details is non-null and has at least one character. An empty
         * string counts as having no details, but a string of spaces counts as present, because
         * isEmpty is used rather than isBlank.
         */
        public boolean hasDetails() {
            return details != null && !details.isEmpty();
        }
    }

    /** A single chapter (displayed as a section on a page). */
    public static final class GuideChapter {
        /**
         * Grouping key for the top tab bar. createChapters adds chapters so that each category's
         * chapters sit next to each other, starting with BEGINNER and ending with CHANGELOG. Each
         * category therefore forms one contiguous run in the returned list.
         */
        public final String category;   // top-level tab label
        /**
         * The chapter title also takes part in search. When it contains the query, every entry in
         * the chapter is returned, whatever that entry's own text says.
         */
        public final String title;
        /**
         * Not read by search. A word that appears only here never produces a hit: for example,
         * "quick-start" does not reach the Start chapter through its subtitle.
         */
        public final String subtitle;
        /**
         * Colour-style int that is only stored. Every literal passed in createChapters is written
         * as eight hex digits beginning with FF, and search ignores this field.
         */
        public final int accent;
        /**
         * Kept by reference. Some chapters pass an unmodifiable List.of list and others an
         * ArrayList, so code holding a chapter must not assume it can add entries to or remove
         * entries from this list.
         */
        public final List<GuideEntry> entries;

        /**
         * Takes the list as is. Because no copy is made, later changes to a mutable list passed
         * here are visible through entries.
         */
        public GuideChapter(String category, String title, String subtitle, int accent, List<GuideEntry> entries) {
            this.category = category;
            this.title = title;
            this.subtitle = subtitle;
            this.accent = accent;
            this.entries = entries;
        }
    }

    /** A geometric rectangle used for hit testing. */
    public static final class Rect {
        /**
         * Left, top, width and height as ints. The right edge is x + w and the bottom edge is y +
         * h.
         */
        public final int x, y, w, h;
        /**
         * No validation. A negative width or height makes contains false for every point, since no
         * value can be both at least x and at most x + w when w is below zero.
         */
        public Rect(int x, int y, int w, int h) { this.x = x; this.y = y; this.w = w; this.h = h; }

        /**
         * A zero-sized rect placed far from the origin. Because contains uses inclusive bounds, it
         * still holds exactly the point (-9999, -9999). Any point with either coordinate different
         * from -9999 falls outside, so hit tests against it almost always fail.
         */
        public static Rect empty() { return new Rect(-9999, -9999, 0, 0); }

        /**
         * Both edges are inclusive. For Rect(10, 5, 100, 20), x from 10.0 to 110.0 and y from 5.0
         * to 25.0 all hit. Two rects that share an edge therefore both claim points lying exactly
         * on that edge.
         */
        public boolean contains(double mouseX, double mouseY) {
            // x + w and y + h are summed as ints and then widened to double for the comparison.
            // They would wrap only for values near Integer.MAX_VALUE.
            return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        }
    }

    /** Computed screen-coordinate rect for a rendered entry card. */
    public static final class RenderedCard {
        /**
         * The entry drawn in this card, held by reference. A click on the card leads back to the
         * same object that the chapter list holds.
         */
        public final GuideEntry entry;
        public final Rect rect;
        /**
         * Position of the chapter in the list returned by createChapters. With the current build
         * order, index 11 is the RCT chapter and index 3 is the CT chapter.
         */
        public final int chapterIdx;
        /**
         * Position inside that chapter's entries list. Inserting or removing an earlier entry
         * shifts this index for every later entry, so a stored pair is valid only against the list
         * it was computed from.
         */
        public final int entryIdx;

        /**
         * Plain field assignment with no checks. The indices are not verified against entry or
         * against any list.
         */
        public RenderedCard(GuideEntry entry, Rect rect, int chapterIdx, int entryIdx) {
            this.entry = entry;
            this.rect = rect;
            this.chapterIdx = chapterIdx;
            this.entryIdx = entryIdx;
        }
    }

    /** Search result tuple. */
    public static final class SearchResult {
        /**
         * The GuideChapter that holds the entry. Callers get its title, category and accent
         * directly instead of indexing back into the chapter list.
         */
        public final GuideChapter chapter;
        public final GuideEntry entry;
        /**
         * Same index scheme as RenderedCard: the ci and ei loop counters from search, so
         * chapter.entries.get(entryIdx) is entry.
         */
        public final int chapterIdx;
        public final int entryIdx;

        /**
         * Plain assignment. search is the only code shown that builds these, and it always passes
         * a consistent chapter, entry and index set.
         */
        public SearchResult(GuideChapter chapter, GuideEntry entry, int chapterIdx, int entryIdx) {
            this.chapter = chapter;
            this.entry = entry;
            this.chapterIdx = chapterIdx;
            this.entryIdx = entryIdx;
        }
    }

    /* ===================================================================== */
    /*                       Entry / chapter factories                       */
    /* ===================================================================== */

    public static GuideEntry entry(String badge, String title, String description, String tags) {
        // Four-argument form for card-only entries. details is null, so hasDetails returns false
        // and matches skips the details check.
        return new GuideEntry(badge, title, description, tags, null);
    }

    /**
     * Five-argument form. Passing an empty string here also makes hasDetails false, but matches
     * still lowercases that string and tests it, which can only succeed for an empty query, and
     * search never passes one.
     */
    public static GuideEntry entry(String badge, String title, String description, String tags, String details) {
        return new GuideEntry(badge, title, description, tags, details);
    }

    /**
     * Thin wrapper over the GuideChapter constructor so that content code reads as chapter(...)
     * calls. The entries list passes through uncopied.
     */
    public static GuideChapter chapter(String category, String title, String subtitle, int accent, List<GuideEntry> entries) {
        return new GuideChapter(category, title, subtitle, accent, entries);
    }

    /* ===================================================================== */
    /*                            Search                                   */
    /* ===================================================================== */

    public static List<SearchResult> search(List<GuideChapter> chapters, String query) {
        // A new list is made before any check, so every path returns a fresh, modifiable list and
        // never null.
        List<SearchResult> results = new ArrayList<>();
        // Null, empty and whitespace-only queries stop here with no results. Without this check an
        // empty query would be contained in every string and every entry of every chapter would be
        // returned.
        if (query == null || query.isBlank()) return results;
        // Lowercasing happens before trimming. Both the query and each field use toLowerCase with
        // the default locale, so the comparison is case-insensitive in the same way on both sides.
        // Interior spaces are kept: "  Hollow Purple " becomes "hollow purple".
        String lower = query.toLowerCase().trim();
        // Chapters are walked in list order, so results come out grouped by chapter and, within
        // each chapter, in entry order.
        for (int ci = 0; ci < chapters.size(); ci++) {
            // The chapters list and each chapter's entries must be non-null. Neither is checked
            // before size() and get() are called.
            GuideChapter ch = chapters.get(ci);
            for (int ei = 0; ei < ch.entries.size(); ei++) {
                // The index loops, rather than for-each, keep ci and ei available for the
                // SearchResult.
                GuideEntry e = ch.entries.get(ei);
                // A hit on the chapter title returns every entry in that chapter. Example: "ct" is
                // inside the titles "CT", "RCT" and "Protected Regions", so all 22, 10 and 11
                // entries of those three chapters come back. Entries elsewhere whose own text
                // contains "ct" are returned as well.
                if (matches(e, lower) || ch.title.toLowerCase().contains(lower)) {
                    // Each entry is added at most once per call, even when several fields and the
                    // title all match, because the whole condition leads to a single add.
                    results.add(new SearchResult(ch, e, ci, ei));
                }
            }
        }
        // An empty list here means nothing matched a non-blank query. It is a different list
        // object from the one returned for a blank query, but callers see the same emptiness.
        return results;
    }

    /**
     * Expects the query already lowercased and trimmed, as search passes it. matches itself
     * lowercases only the entry fields.
     */
    private static boolean matches(GuideEntry e, String query) {
        // Checks title, description, badge, tags, then details, stopping at the first field that
        // contains the query. Matching is by substring, so "heal" hits the Healer profession, the
        // Healthy trait and every text mentioning healing.
        return e.title.toLowerCase().contains(query)
            || e.description.toLowerCase().contains(query)
            || e.badge.toLowerCase().contains(query)
            || e.tags.toLowerCase().contains(query)
            || (e.details != null && e.details.toLowerCase().contains(query));
    }

    /* ===================================================================== */
    /*                         Content factory                                */
    /* ===================================================================== */

    public static List<GuideChapter> createChapters() {
        // A new list on every call. Each call creates new chapter and entry objects, so lists from
        // separate calls share no GuideChapter or GuideEntry instances.
        List<GuideChapter> chapters = new ArrayList<>();
        // Call order fixes chapter indices. BEGINNER takes 0 to 2, TECHNIQUES 3 to 5, PROGRESSION
        // 6 to 9, COMBAT 10 to 14, WORLD 15 to 18, REFERENCE 19 to 21 and CHANGELOG 22 to 24.
        // Moving a call changes the chapterIdx of every chapter after the moved block.
        addBeginnerChapters(chapters);
        // Adds CT, then Traits & Clans, then Extensions. The first two use ArrayList entries and
        // the third a List.of list.
        addTechniqueChapters(chapters);
        // Adds four chapters, all with List.of entry lists. Each has exactly one entry with
        // details, except Shop & CC, which has none.
        addProgressionChapters(chapters);
        // Adds five chapters. Of these, only Combat Basics, RCT and Domain Expansion contain
        // entries with details.
        addCombatChapters(chapters);
        // Adds Quests, Events, Protected Regions and Vows & Veils. Only Quests uses an ArrayList.
        addWorldChapters(chapters);
        // Adds Gamerules, Admin and Player, each from an ArrayList filled one add call at a time.
        addReferenceChapters(chapters);
        // Changelog chapters come last, newest first: v7.0, then v6.7, then v6.0. Every v7.0 entry
        // carries details, v6.7 has details only on its first two entries, and v6.0 has none.
        addChangelogChapters(chapters);
        // Returns the mutable ArrayList itself. Callers may reorder or extend it, but any change
        // alters the indices that search and RenderedCard use.
        return chapters;
    }

    /* --- BEGINNER ----------------------------------------------------- */

    private static void addBeginnerChapters(List<GuideChapter> chapters) {
        // Chapter 0. Its entries come from List.of, so the list is unmodifiable and cannot hold
        // null. Only "First Steps" (entry 2) uses the five-argument factory, so it alone here has
        // details. A query found only in that walkthrough, such as "jogoat npc", still reaches it.
        chapters.add(chapter("BEGINNER", "Start",
            "Welcome to JJKU v6.0 \u2014 your quick-start guide.", 0xFFB8A6FF,
            List.of(
                entry("Core", "Open the Menu",
                        "Press J to open the JJKU Menu. From here you access Progression, Quests, Clans, Skill Tree, Shop, Rebirth and this Guide.",
                        "menu jjku navigation keybind"),
                entry("Core", "Guide Navigation",
                        "Use Left/Right arrows or scroll to switch pages. Up/Down arrows switch chapters. Click chapter chips at the top.",
                        "guide pages navigation scroll"),
                entry("Tip", "First Steps",
                        "1) Roll your Clan and CT in the Reroll tab. 2) Check your Trait in the Ability tab. 3) Start quests from Awakening tab. 4) Spend SP in the Skill Tree.",
                        "start first steps beginner",
                        "Full beginner walkthrough:\n" +
                        "1. Open the menu with J and go to the Reroll tab. Spin for a Clan and a Curse Technique. You have 3 save slots \u2014 try a few combinations until you like one.\n" +
                        "2. Go to the Ability tab and check your Trait, your stats and your Combat Pressure. Your Trait is fixed unless an admin or an item changes it.\n" +
                        "3. Open the Awakening tab and look for the first quest. Most beginners start with a Level Quest or a Story quest. Spawn the Jogoat NPC for Gojo / Sukuna quest lines.\n" +
                        "4. Kill cursed spirits and complete quests to gain EXP and CC. Use a Training Spirit (right-click the item) to grind SP safely.\n" +
                        "5. Spend SP in the Skill Tree on Health, Speed, Cursed Energy, Armor and Damage. Re-allocate any time using the reset button.\n" +
                        "6. At Level 50+ you unlock Rebirth. Each rebirth grants permanent stat multipliers and a star rating. Max 5 stars.\n" +
                        "7. Use the Guide chips at the top to jump between chapters: Traits, Clans, CT, Quests, Combat, Config and more."),
                entry("Tip", "Level Up",
                        "Kill cursed spirits and complete quests to gain EXP. Each level unlocks new abilities and quest stages. Check your level in the Ability tab.",
                        "level exp grind"),
                entry("New", "Version 6.0",
                        "This update brings SP config support, quest system fixes, Gojo quest fix, cooldown improvements and a fully rewritten Guide. Check the v6.0 tab for details.",
                        "version 6.0 new update"),
                entry("Menu", "Tab Overview",
                        "Progression = Skill Tree | Awakening = Quests | Ability = Your Build | Reroll = Roll CT/Clan | Info = This Guide | Settings = Config | Rebirth = Prestige | Shop = Items",
                        "tabs overview menu")
            )));

        // Chapter 1, with fifteen entries. Because the title is "Keybinds", the query "keybind"
        // returns all fifteen, plus "Open the Menu" in chapter 0, whose tags end in "keybind", and
        // the "Keybinds Summary" entry in the Player chapter.
        chapters.add(chapter("BEGINNER", "Keybinds",
            "All keybinds for combat, abilities and UI.", 0xFF88AADD,
            List.of(
                entry("Menu", "J \u2014 Open Menu",
                        "Opens the JJKU main menu with all tabs: Progression, Awakening, Ability, Reroll, Info, Settings, Rebirth, Shop.",
                        "j menu open"),
                entry("Combat", "Z \u2014 Ability 1",
                        "Primary cursed technique ability. Different per CT.",
                        "z ability primary"),
                entry("Combat", "X \u2014 Ability 2",
                        "Secondary cursed technique ability.",
                        "x ability secondary"),
                entry("Combat", "C \u2014 Ability 3",
                        "Tertiary cursed technique ability.",
                        "c ability tertiary"),
                entry("Combat", "V \u2014 Domain Expansion",
                        "Cast your Domain Expansion (requires mastery_domain_expansion advancement).",
                        "v domain expansion cast"),
                entry("Combat", "B \u2014 Simple Domain",
                        "Cast Simple Domain (requires mastery_simple_domain advancement).",
                        "b simple domain cast"),
                entry("Combat", "G \u2014 Domain Amplification",
                        "Activate Domain Amplification (requires mastery_domain_amplification advancement).",
                        "g domain amplification"),
                entry("Combat", "R \u2014 Reverse Cursed Technique",
                        "Toggle RCT for healing. Hold to heal. Builds RCT mastery over time.",
                        "r rct reverse cursed"),
                entry("Combat", "M \u2014 RCT Mastery Toggle",
                        "Toggle automatic RCT (requires reverse_cursed_mastery advancement + JJKU_AUTO_RCT gamerule).",
                        "m rct mastery auto"),
                entry("Combat", "N \u2014 RCT Burnout Toggle",
                        "Toggle RCT Burnout mode between Manual/Automatic (requires reverse_cursed_burnout advancement).",
                        "n rct burnout toggle"),
                entry("Combat", "Shift \u2014 Charge",
                        "Hold Shift to charge your current ability for more damage or range.",
                        "shift charge hold"),
                entry("Combat", "Left Click \u2014 Melee",
                        "Standard melee attack with cursed energy infusion.",
                        "left click melee"),
                entry("Combat", "Right Click \u2014 Block/Special",
                        "Block incoming attacks or use special right-click abilities.",
                        "right click block special"),
                entry("Move", "Q \u2014 Drop/Throw",
                        "Drop or throw held items. Some CTs use Q for special actions.",
                        "q drop throw"),
                entry("Move", "F \u2014 Swap Technique",
                        "Switch between available technique slots if you have multiple.",
                        "f swap technique slot")
            )));

        // Chapter 2, with eight entries and no details. Since "healer" appears in several
        // descriptions here, that query returns a run of consecutive results from this chapter,
        // ahead of later chapters that mention healers.
        chapters.add(chapter("BEGINNER", "Professions",
            "Sorcerer, Curse User and Healer paths.", 0xFFCC88DD,
            List.of(
                entry("Core", "What are Professions?",
                        "Professions determine your combat style and available abilities. Choose between Sorcerer, Curse User, or Healer.",
                        "profession choose role path"),
                entry("Path", "Sorcerer",
                        "Standard jujutsu sorcerer path. Balanced CE usage and technique access. Most CTs work best with this profession.",
                        "sorcerer standard balanced"),
                entry("Path", "Curse User",
                        "Dark sorcerer path. Some techniques behave differently. Access to curse-specific abilities.",
                        "curse user dark path"),
                entry("Path", "Healer",
                        "Support-focused profession. RCT fatigue rate is halved (fatigueRate / 2). Best for team play and sustain builds.",
                        "healer support rct fatigue half"),
                entry("System", "Switching",
                        "Profession can be changed via admin commands or specific quest completions. Your current profession is tracked in PlayerVariables.",
                        "switch change profession admin"),
                entry("System", "Profession Level",
                        "Separate leveling system for profession-specific activities. Tracked via ProfessionLevel variable.",
                        "profession level separate track"),
                entry("Tip", "Healer + RCT",
                        "Healers get half the RCT fatigue rate, making RCT much more sustainable. Combine with RCT Output for area healing.",
                        "healer rct tip sustain"),
                entry("Tip", "Best Combos",
                        "Sorcerer + Gojo for max versatility. Curse User + Sukuna for raw damage. Healer + any support CT for team play.",
                        "profession combo tip")
            )));
    }

    /* --- TECHNIQUES --------------------------------------------------- */

    private static void addTechniqueChapters(List<GuideChapter> chapters) {
        // Curse Techniques
        List<GuideEntry> ctEntries = new ArrayList<>();
        // Entry 0 of the CT list (chapter 3) and the only CT entry given details. A query on a
        // word found only in that long text, such as "gojotp", reaches it. The same query also
        // matches the gamerule title at chapter 19, entry 15.
        ctEntries.add(entry("Legend", "Gojo / Limitless",
                "Blue (attraction), Red (repulsion), Hollow Purple (fusion), Infinity (passive barrier). The most versatile CT. Pairs with Gojo Clan and Six Eyes.",
                "gojo limitless blue red purple infinity",
                "Limitless techniques:\n" +
                "- Cursed Technique Lapse: Blue \u2014 pulls targets and objects toward a single point.\n" +
                "- Cursed Technique Reversal: Red \u2014 explosive repulsion shockwave, area damage.\n" +
                "- Hollow Purple \u2014 fusion of Blue and Red, ignores most resistances. Range scales with jjkuUnlimitedPurpleRange (default 15).\n" +
                "- Infinity \u2014 passive barrier that slows incoming attacks. Mostly automatic.\n\n" +
                "Synergies:\n" +
                "- Gojo Clan: x1.15 CE-regen multiplier.\n" +
                "- Six Eyes: x5 CE regen on top (jjkuMultiplierSixEyes, configurable).\n" +
                "- The Honored One trait: +3.0 to Damage / Armor / HP and +0.08 Speed.\n\n" +
                "Quest:\n" +
                "- Gojo Quest (GH 0-5) is bound to this CT. Talk to the Jogoat NPC to start.\n" +
                "- Six Eyes Quest is a separate progression that ultimately awards The Honored One trait.\n\n" +
                "Gamerules of interest:\n" +
                "- jjkuGojoTP (default 20) \u2014 teleport range.\n" +
                "- jjkuGojoOnlySixEyes \u2014 only players with Six Eyes can roll Gojo CT.\n" +
                "- jjkuCanStealGojoBody \u2014 Kenjaku body-swap into Gojo allowed."));
        // Entry 1, made with the four-argument form, so only badge, title, description and tags
        // are searched. "cleave" matches through both tags and description. "world slash" spans
        // two adjacent tag tokens and matches as one substring.
        ctEntries.add(entry("Legend", "Sukuna / Shrine",
                "Dismantle (slashing), Cleave (adaptive), World Slash (ultimate). Raw damage king. Requires Sukuna Clan for quest line.",
                "sukuna shrine dismantle cleave world slash"));
        // Entry 2. Its tag "legendary" contains "legend", so this entry matches a "legend" query
        // through its tags as well as its badge.
        ctEntries.add(entry("Legend", "Okkotsu / Rika",
                "Yuta's CT with Rika summoning. Pairs with Cursed Queen trait for CT copy mechanics.",
                "okkotsu yuta rika copy legendary"));
        // Entry 3, the last entry badged "Legend" in this list. Entries are grouped by badge only
        // because of the order of the add calls; nothing sorts them.
        ctEntries.add(entry("Legend", "Mahoraga",
                "Legendary adaptive shikigami CT. Adaptation mechanic makes it stronger over time.",
                "mahoraga legendary adaptive shikigami"));
        // Entry 4. The gamerule name in the description is compared in lowercase, so the query
        // "getoabsorbspiritsonkill" finds this card.
        ctEntries.add(entry("Rare", "Geto / CSM",
                "Cursed Spirit Manipulation. Absorb spirits on kill (jjkuGetoAbsorbSpiritsOnKill gamerule). Spirits persist through death with jjkuGetoKeepSpirits.",
                "geto csm spirit absorb gamerule"));
        // Entry 5. Its title contains a slash, which is plain text to search: "megumi / ten"
        // matches the title, while "megumi ten" matches the tags.
        ctEntries.add(entry("Rare", "Megumi / Ten Shadows",
                "Shikigami summoning path. Shadow storage dimension for captured shikigami. Extension abilities available.",
                "megumi ten shadows shikigami summon"));
        // Entry 6. Its tags include "death painting", so that query returns this card together
        // with the Death Painting rule in Combat Basics and the Yuji awakening entry.
        ctEntries.add(entry("Rare", "Itadori / Yuji",
                "Connected to Death Painting race and Enchain interactions. Long quest progression (20 stages).",
                "itadori yuji death painting enchain"));
        // Entry 7. The description uses "Idle Transfiguration" in full, while the title shortens
        // it. A query for the full word therefore matches the description and tags rather than the
        // title.
        ctEntries.add(entry("Rare", "Mahito / Idle Transfig",
                "Idle Transfiguration. Body manipulation with hit-based hooks. Unique touch-based combat.",
                "mahito idle transfiguration body touch"));
        ctEntries.add(entry("Rare", "Kashimo / Lightning",
                "Lightning-based attacks with charge mechanics. Fast burst damage style.",
                "kashimo lightning charge burst"));
        // Entry 9. The tags contain "altar", a word missing from the title and description, so the
        // query "altar" reaches this card through its tags alone.
        ctEntries.add(entry("Rare", "Hakari / Jackpot",
                "Unique gambling mechanic with specialized screen. Jackpot mode grants massive power spikes.",
                "hakari jackpot gambling screen altar"));
        ctEntries.add(entry("Rare", "Higuruma / Judgeman",
                "Courtroom-style CT. Confiscation mechanic removes enemy abilities. Pairs with Higuruma Clan.",
                "higuruma judgeman court confiscate"));
        // Entry 11. The apostrophe in "Jacob's" is part of the title and description, while the
        // tags write "jacobs". So "jacobs" matches through the tags and "jacob's" through the
        // other two fields.
        ctEntries.add(entry("Rare", "Angel / Jacob's Ladder",
                "Charge-based holy attacks. Extension: Technique Extinguishment nullifies enemy CT. Jacob's Ladder execute.",
                "angel jacobs ladder charge extension"));
        // Entry 12. Its description names Black Flash, so a "black flash" query lists this CT card
        // before the Black Flash chapter's own entries.
        ctEntries.add(entry("Rare", "Module Yuji",
                "Special mythic mode CT with Black Flash extension abilities. Unique rolling mode.",
                "module yuji mythic black flash"));
        // Entry 13, the first "Uncommon" entry. The tags split the ratio into "7 3", so the query
        // "7 3" matches here even though the description writes "7:3".
        ctEntries.add(entry("Uncommon", "Nanami / Ratio",
                "7:3 Ratio Technique. Overtime extension with charge-based Overtime Slash. Consistent reliable damage.",
                "nanami ratio 7 3 overtime extension"));
        // Entry 14. "cooldown" appears in both its description and tags, so a cooldown query
        // returns this card next to the Combat Basics and Extensions cooldown entries.
        ctEntries.add(entry("Uncommon", "Inumaki / Speech",
                "Cursed Speech. Uses original JJC cooldown logic. Inumaki Clan boosts CE capacity and speed.",
                "inumaki cursed speech cooldown"));
        ctEntries.add(entry("Uncommon", "Choso / Blood",
                "Blood Manipulation. Versatile mid-range CT with multiple blood techniques.",
                "choso blood manipulation range"));
        // Entry 16. The tag "extension" makes this card a hit for "extension", alongside the whole
        // Extensions chapter.
        ctEntries.add(entry("Uncommon", "Todo / Boogie Woogie",
                "Swap positions with targets. Extension ability for enhanced swapping.",
                "todo boogie woogie swap extension"));
        ctEntries.add(entry("Uncommon", "Tsukumo / Star Rage",
                "Charge-based gravity attacks. Gravitational Collapse ultimate. Pairs with Tsukumo Clan.",
                "tsukumo star rage gravity charge"));
        // Entry 18. "aoe" appears only in its tags and description, in lowercase and uppercase
        // forms respectively; both match "aoe" after lowercasing.
        ctEntries.add(entry("Uncommon", "Jogo / Flames",
                "Disaster Flame cursed spirit CT. Fire-based AoE damage.",
                "jogo disaster flames fire aoe"));
        // Entry 19 groups several techniques into one card. Search treats the description as a
        // single string, so any of the listed names returns this one card, not one card per name.
        ctEntries.add(entry("Uncommon", "Other Uncommon",
                "Dagon (Shikigami), Hanami (Plants), Yorozu, Uraume (Ice), Takaba (Comedian), Mei Mei \u2014 all uncommon tier with unique mechanics.",
                "uncommon other dagon hanami yorozu"));
        // Entry 20, the only "Common" CT entry. Each of its many listed names leads to this same
        // card.
        ctEntries.add(entry("Common", "Common CTs",
                "Maki, Kugisaki, Kusakabe, Naoya, Jinichi, Ogi, Ishigori, Nishimiya, Yaga, Miguel, Junpei, Uro, Reggie, Hazenoki, Ranta, Crystal Curse, Ino, Kaori and more.",
                "common ct list all"));
        // Entry 21, the last in the list. The rarity weights are plain text in the description;
        // nothing in this class reads or applies them.
        ctEntries.add(entry("System", "CT Rolling",
                "Use the Reroll tab to spin for a random CT. Weights: Legendary=1, Rare=3, Uncommon=6, Common=10. 3 save slots available. Server can configure all rates.",
                "ct roll reroll gacha weights"));
        // The chapter is created only after all 22 entries are in ctEntries. The ArrayList is
        // handed over without copying, so this chapter's entries list stays mutable.
        chapters.add(chapter("TECHNIQUES", "CT",
            "All 47 Curse Techniques by rarity.", 0xFFFFCC77, ctEntries));

        // Traits & Clans
        List<GuideEntry> traitClanEntries = new ArrayList<>();
        // The Honored One carries a long details text
        traitClanEntries.add(entry("Legend", "The Honored One",
                "Exclusive Gojo-tier trait. +0.08 Speed, +3.0 Damage, +3.0 Armor, +3.0 HP. Massive stat boost across the board. Requires Six Eyes quest completion.",
                "honored one gojo elite",
                "How to obtain:\n" +
                "- Roll Gojo Clan + Gojo CT (or have an admin set them).\n" +
                "- Complete the full Six Eyes Quest. SixEyesQuestStage must reach the final stage.\n" +
                "- The trait is awarded automatically the moment the final quest stage triggers.\n\n" +
                "Stats:\n" +
                "- +0.08 Movement Speed\n" +
                "- +3.0 Damage\n" +
                "- +3.0 Armor\n" +
                "- +3.0 Health\n\n" +
                "Notes:\n" +
                "- Stacks with Gojo Clan's CE-regen multiplier and Gojo CT abilities (Blue, Red, Hollow Purple, Infinity).\n" +
                "- jjkuMultiplierSixEyes (default 5) further multiplies Six-Eyes CE regen on top of this.\n" +
                "- Cannot be rolled in the Reroll tab \u2014 it is a quest reward only.\n" +
                "- Admins can grant it directly with /admingojo <player> <stage> by setting the final stage."));
        // Entry 1 of this list. Entry 0 is The Honored One, added just above with the
        // five-argument factory and so the only entry here with details.
        traitClanEntries.add(entry("Legend", "The Fallen One",
                "Dark counterpart to Honored One. +0.10 Speed, +3.0 Damage, +3.0 Armor, +3.0 HP. Slightly faster than Honored One.",
                "fallen one dark elite"));
        // Entry 2. Its description contains "Black Flash", so that query finds this trait card as
        // well as the Black Flash chapter.
        traitClanEntries.add(entry("Legend", "Vessel One",
                "Yuji/Sukuna vessel trait. +0.2 Speed, +0.2 Damage, +0.2 Armor, +0.2 HP, +2.0 Attack Speed, permanent Deep Concentration (Amp 10), 50% Black Flash on every hit.",
                "vessel one yuji sukuna"));
        // Entry 3. The tag "copy" is shared with the Okkotsu CT entry, so "copy" returns both, the
        // CT card first because its chapter comes earlier.
        traitClanEntries.add(entry("Legend", "Cursed Queen",
                "Yuta-path trait. +0.2 Speed, +0.2 Damage, +0.2 Armor, +0.2 HP. Enables CT copy consume mechanic. Required for Yuta progression.",
                "cursed queen yuta copy"));
        // Entry 4. The description says "sword" and the tags say "weapon melee", so both "sword"
        // and "melee" find it.
        traitClanEntries.add(entry("Rare", "Sword Master",
                "Weapon specialist trait. +0.2 Speed, +1.0 Damage, +0.2 Armor, +0.2 HP. Grants a unique sword with right-click special attacks.",
                "sword master weapon melee"));
        // Entry 5. The same title text appears in later changelog chapters, so "heavenly
        // restriction" returns this card first and the changelog cards afterwards, in chapter
        // order.
        traitClanEntries.add(entry("Rare", "Heavenly Restriction",
                "No cursed energy, pure physical power. +0.15 Speed, +1.0 Damage, +0.5 Armor, +1.0 HP. Trades CE for raw physical stats like Toji or Maki.",
                "heavenly restriction physical toji"));
        // Entry 6. The substring "gift" also occurs inside longer words in other entries' details,
        // which search counts as hits too.
        traitClanEntries.add(entry("Common", "Gifted",
                "A balanced boost across all stats. +0.2 Speed, +0.2 Damage, +0.2 Armor, +0.2 HP. A solid all-rounder trait for any build.",
                "gifted balanced stats"));
        // Entry 7. Its title "Cursed" is contained in many titles and descriptions, so the query
        // "cursed" returns a very long list with this card near its start.
        traitClanEntries.add(entry("Common", "Cursed",
                "A weaker version of Gifted. +0.1 Speed, +0.1 Damage, +0.1 Armor, +0.1 HP. Decent for early game but you may want to reroll later.",
                "cursed weak balanced"));
        // Entry 8. "speed" is a substring of "Speedy", so a speed query matches this title as well
        // as every description that lists a Speed bonus.
        traitClanEntries.add(entry("Common", "Speedy",
                "Pure movement speed focus. +0.1 Speed bonus. Best paired with hit-and-run playstyles or Inumaki clan for extra stacking speed.",
                "speedy movement fast"));
        traitClanEntries.add(entry("Common", "Strong",
                "Pure damage focus. +0.1 Damage bonus. Ideal for Sukuna or other damage-heavy CT builds.",
                "strong damage melee"));
        // Entry 10. The tag "tank" is shared with Kamo Clan, so "tank" returns both cards from
        // this same chapter.
        traitClanEntries.add(entry("Common", "Resistant",
                "Pure defense focus. +0.1 Armor bonus. Good for tank builds or pairing with Kamo clan HP bonus.",
                "resistant armor tank"));
        // Entry 11, the last trait. "heal" is a substring of "Healthy", so healing queries list
        // this card too.
        traitClanEntries.add(entry("Common", "Healthy",
                "Pure health focus. +0.1 HP bonus. Stacks well with Kamo clan's +1.1 Health multiplier.",
                "healthy hp health"));
        // Clans follow the twelve trait entries in the same list, making this entry 12. Search and
        // indices treat traits and clans alike; only the badge and text tell them apart.
        traitClanEntries.add(entry("Legend", "Gojo Clan",
                "CE Regen x1.15 multiplier. The strongest clan for sustained CE usage. Pairs perfectly with Limitless CT.",
                "gojo clan ce regen legendary"));
        // Entry 13. Both the title and the tags contain "quest", so this card appears in quest
        // searches before the Quests chapter.
        traitClanEntries.add(entry("Legend", "Sukuna Clan",
                "Damage-focused clan. Required for the Sukuna Quest line (SH progression). Must have Sukuna CT to start the quest.",
                "sukuna clan damage quest"));
        traitClanEntries.add(entry("Legend", "Kenjaku Clan",
                "Legendary tier clan with unique body-swap interactions. Powerful passive bonuses.",
                "kenjaku clan legendary body"));
        traitClanEntries.add(entry("Legend", "Itadori Clan",
                "Legendary tier. Connected to Yuji quest progression and vessel-related mechanics.",
                "itadori clan legendary yuji"));
        traitClanEntries.add(entry("Rare", "Okkotsu Clan",
                "Rare tier. Connected to Yuta and Cursed Queen progression paths.",
                "okkotsu clan rare yuta"));
        // Entry 17. A "zenin" query returns this card and Zenin Clan (entry 26), both in this
        // chapter, plus the Rejected Zenin quest.
        traitClanEntries.add(entry("Rare", "Rejected Zenin",
                "Berserk mode that caps power level at 25. Boosts Simple Domain duration by +160 ticks. Unique quest line.",
                "rejected zenin berserk special"));
        traitClanEntries.add(entry("Rare", "Uraume Clan",
                "Rare tier. Ice Formation synergies and support-oriented bonuses.",
                "uraume clan rare ice"));
        traitClanEntries.add(entry("Rare", "Higuruma Clan",
                "Rare tier. Pairs with Judgeman CT for courtroom-style combat.",
                "higuruma clan rare judge"));
        traitClanEntries.add(entry("Rare", "Hakari Clan",
                "Rare tier. Jackpot-oriented path with specialized altar and screen logic.",
                "hakari clan rare jackpot"));
        traitClanEntries.add(entry("Rare", "Fujiwara Clan",
                "Rare tier clan with unique passive bonuses.",
                "fujiwara clan rare"));
        traitClanEntries.add(entry("Rare", "Sugawara Clan",
                "Rare tier clan descended from ancient sorcerer lineage.",
                "sugawara clan rare ancient"));
        traitClanEntries.add(entry("Uncommon", "Tsukumo Clan",
                "Uncommon tier. Pairs with Star Rage CT. Charge-based ability synergies.",
                "tsukumo clan uncommon star"));
        traitClanEntries.add(entry("Uncommon", "Wu Clan",
                "Uncommon tier with balanced combat bonuses.",
                "wu clan uncommon"));
        traitClanEntries.add(entry("Uncommon", "Kashimo Clan",
                "Uncommon tier. Lightning synergy with Kashimo CT.",
                "kashimo clan uncommon lightning"));
        // Entry 26, the first "Common" clan. Its title also contains "zenin", so it matches the
        // same queries as Rejected Zenin.
        traitClanEntries.add(entry("Common", "Zenin Clan",
                "Physical Damage x1.1 multiplier. A reliable melee-focused clan for physical builds.",
                "zenin clan common damage physical"));
        // Entry 27. "health" in the description and "health" in the tags both match the same
        // query; the entry is still added once.
        traitClanEntries.add(entry("Common", "Kamo Clan",
                "Health Bonus x1.1 multiplier. Great for tanky builds, stacks well with Healthy trait.",
                "kamo clan common health tank"));
        traitClanEntries.add(entry("Common", "Inumaki Clan",
                "CE Capacity x1.1 multiplier and +0.04 Movement Speed. Excellent for Cursed Speech builds.",
                "inumaki clan common ce speed"));
        // Entry 29. Its tags contain "simple domain", so that query lists this card well before
        // the Domain Expansion chapter's own Simple Domain entry.
        traitClanEntries.add(entry("Common", "Kusakabe Clan",
                "Simple Domain specialist. Boosts SD duration with extension system. Perfect for defensive play.",
                "kusakabe clan common simple domain"));
        // Entry 30 folds five clans into one card, so each of those names leads to this single
        // entry.
        traitClanEntries.add(entry("Common", "Other Clans",
                "Kugisaki, Angel, Geto, Fushiguro, Abe \u2014 common tier clans with standard bonuses. Check the Clan tab for current stats.",
                "other clans common list"));
        // Entry 31, the last in the list. Its badge "System" and reroll wording mirror the CT
        // Rolling entry in chapter 3, so "reroll" returns both in order.
        traitClanEntries.add(entry("System", "Clan Rolling",
                "Use the Reroll tab to spin for a random clan. Rarity weights determine drop chance. You get 3 save slots to store loadouts.",
                "clan roll reroll gacha slots"));
        // Chapter 4, built from the ArrayList filled above (32 entries). Like the CT chapter, its
        // entries list stays mutable.
        chapters.add(chapter("TECHNIQUES", "Traits & Clans",
            "All 12 traits and 23 clans \u2014 rarities, bonuses and synergies.", 0xFF55BBFF, traitClanEntries));

        // Extensions
        chapters.add(chapter("TECHNIQUES", "Extensions",
            "Extension abilities for each Curse Technique.", 0xFF88CCFF,
            List.of(
                entry("Unlock", "How to Unlock",
                        "Complete the Extension Quest from the Awakening tab. Spawn a trial mob and defeat it to unlock your CT's extension moves.",
                        "extension unlock quest trial mob"),
                entry("CT", "Nanami Extension",
                        "Overtime Slash \u2014 a charged extension with damage scaling. Uses Nanami's charge system for powerful follow-up attacks.",
                        "nanami overtime slash charge extension"),
                entry("CT", "Tsukumo Extension",
                        "Gravitational Collapse \u2014 charge-based gravity ultimate. Tsukumo's extension charges over time for massive AoE damage.",
                        "tsukumo gravitational collapse charge"),
                entry("CT", "Angel Extension",
                        "Technique Extinguishment \u2014 nullifies enemy CT. Jacob's Ladder Execute \u2014 massive holy damage finisher.",
                        "angel technique extinguishment jacobs ladder"),
                entry("CT", "Megumi Extension",
                        "Ten Shadows extension moves. Enhanced shikigami abilities and shadow manipulation techniques.",
                        "megumi ten shadows shikigami extension"),
                entry("CT", "Choso Extension",
                        "Blood Manipulation extension (2 variants). Enhanced blood techniques for stronger ranged attacks.",
                        "choso blood manipulation extension variants"),
                entry("CT", "Todo Extension",
                        "Enhanced Boogie Woogie \u2014 improved swap mechanics with additional combat effects.",
                        "todo boogie woogie enhanced swap"),
                entry("CT", "Takaba Extension",
                        "Comedian extensions (2 variants). Unpredictable ability enhancements.",
                        "takaba comedian extension variants"),
                entry("CT", "Other Extensions",
                        "Higuruma, Dagon, Yaga, Ishigori, Junpei, Module Yuji, Yuki \u2014 all have unique extension abilities unlocked via the Extension Quest.",
                        "other extensions higuruma dagon yaga"),
                entry("System", "Cooldowns",
                        "Extension abilities have their own cooldowns separate from base CT. Cooldown values are configurable by the server.",
                        "extension cooldown separate config"),
                entry("System", "Spawn Protection",
                        "Extension quest mob spawn now only sets cooldown if the mob actually spawned. If spawn fails, you can retry immediately.",
                        "extension spawn cooldown fix v6")
            )));
    }

    /* --- PROGRESSION -------------------------------------------------- */

    private static void addProgressionChapters(List<GuideChapter> chapters) {
        // Chapter 6, with four entries. "Cursed Coins (CC)" (entry 3) carries details naming shop
        // items, so "battle ration" returns it as well as the Battle Ration card at chapter 9,
        // entry 1.
        chapters.add(chapter("PROGRESSION", "Fame & Leveling",
            "Levels, SP, Rebirth, CC and all progression systems.", 0xFFFF9955,
            List.of(
                entry("Core", "Level System",
                        "Kill mobs and complete quests to earn EXP. Each level-up unlocks new quest stages and abilities. Check your level in the Ability tab.",
                        "level exp kill quest unlock"),
                entry("Core", "Fame System",
                        "PlayerFame tracks your reputation. Earned through notable actions. Higher fame unlocks unique interactions and determines your displayed level.",
                        "fame reputation actions unlock"),
                entry("Core", "Fame Level Cap",
                        "Player level is hard-capped at 25 via the fame system. Fame accumulates beyond cap but level stays at 25 until Rebirth.",
                        "fame level cap 25 hard"),
                entry("Core", "Cursed Coins (CC)",
                        "Kill Default: 5 CC | Kill Monster: 10 CC | Kill Strong (50+ HP): 25 CC | Kill Boss (100+ HP): 50 CC | Quest Small: 100 CC | Quest Medium: 250 CC.",
                        "cc cursed coins kill quest earn",
                        "Sources:\n" +
                        "- Any mob kill awards CC based on HP tier (5 / 10 / 25 / 50).\n" +
                        "- Quest completions pay fixed amounts (100 or 250 typically).\n" +
                        "- Daily quests add random bonus CC rolls.\n" +
                        "- The Rebirth Token shop item grants +2000 CC net (deposit for rebirth savings).\n\n" +
                        "Spending CC in the Shop:\n" +
                        "- Consumables from 30 CC (Battle Ration) up to 100 (Healing / CE Restore).\n" +
                        "- Reroll tickets 200-250 \u2014 save your CC for multi-reroll days.\n" +
                        "- Skill Reset Scroll 500 \u2014 the fastest way to re-spec SP.\n" +
                        "- Permanent upgrades (CE +50/+100, Health +2 hearts, Cursed Tool Fragment) 200-500.\n" +
                        "- Rebirth Token 1000.\n" +
                        "- Domain Trial Ticket 750 \u2014 60 s buff bundle.\n\n" +
                        "CC persists through death and rebirth. The tab in the menu shows your current balance.")
            )));

        // Chapter 7. The Skill Tree entry (entry 1) has details ending with an admin command, so
        // "jjkustatsbase" returns it together with the admin card at chapter 20, entry 9.
        chapters.add(chapter("PROGRESSION", "Skill & Training",
            "SP, Training Spirit, Skill Tree and Meditation.", 0xFFDDAA55,
            List.of(
                entry("Core", "Skill Points (SP)",
                        "Earned from Training Spirit combat. SP gain scales with sp_gain_rate config and training_spirit_sp_multiplier. Spend SP in the Skill Tree tab.",
                        "sp skill points training spirit config"),
                entry("Core", "Skill Tree",
                        "Allocate SP into Health, Speed, Cursed Energy, Armor and Damage. Access from the Progression tab or SkillTree tab.",
                        "skill tree health speed ce armor damage",
                        "Upgrade paths:\n" +
                        "- Health: adds +2 HP per tier up to a soft cap. Cost curve is gentle.\n" +
                        "- Speed: small +movement speed per tier. Great for kiters.\n" +
                        "- Cursed Energy: raises CECap. Stacks with Shop CE boosts.\n" +
                        "- Armor: flat armor attribute. Pairs with Resistant trait.\n" +
                        "- Damage: +0.5 attack per tier. Cost 1000 SP per tier. Hard cap at power level 25 (enforced every tick).\n\n" +
                        "Earning SP:\n" +
                        "- Kill Training Spirits for safe, predictable SP.\n" +
                        "- SP per hit = damageDealt * training_spirit_sp_multiplier * (sp_gain_rate / 100).\n" +
                        "- Session-end rewards are batched so a long training run pays in bulk.\n\n" +
                        "Reset:\n" +
                        "- Buy a Skill Reset Scroll from the Shop for 500 CC \u2014 clears all nodes and refunds SP.\n" +
                        "- Or /jjkuStatsBase <player> for admin-assisted resets."),
                entry("Core", "Training Spirit",
                        "Summon a Training Spirit entity to practice combat. SP earned per hit scales with damage dealt, sp_gain_rate and training_spirit_sp_multiplier configs.",
                        "training spirit entity sp per hit config"),
                entry("System", "Meditation",
                        "Meditation state effect boosts SP gain. Session-end SP reward formula: totalDamage x spMultiplier x (spGainRate/100). Configurable.",
                        "meditation sp gain session formula config"),
                entry("Mastery", "CT Mastery",
                        "Tracked via TechniqueMastery. Using your CT in combat increases mastery. Higher mastery unlocks stronger ability variants.",
                        "ct mastery technique combat unlock"),
                entry("Mastery", "Black Flash Mastery",
                        "Tracked via blackflashmastery. Vessel One trait gives 50% auto Black Flash. Global multiplier configurable by server.",
                        "black flash mastery vessel one auto"),
                entry("Mastery", "RCT Count",
                        "Using Reverse Cursed Technique builds RCT experience. Can be disabled via JJKU_DISABLE_RCT gamerule. Separate mastery path.",
                        "rct count experience disable gamerule"),
                entry("Prof", "Profession EXP",
                        "Separate from core EXP. Earned through profession-specific activities. Check via the Profession GUI.",
                        "profession exp separate activities")
            )));

        // Chapter 8, with eight entries; only entry 0 has details. The chapter title is "Rebirth",
        // so the query "rebirth" returns all eight entries, plus any other entry mentioning
        // rebirth.
        chapters.add(chapter("PROGRESSION", "Rebirth",
            "Requirements, bonuses per level, quest system.", 0xFFFF7744,
            List.of(
                entry("Prestige", "Rebirth System",
                        "Available at Level 25 (Fame Cap). Costs CC and requires quest completion. Up to 5 Rebirth levels. Each grants attribute multiplier bonuses and a star rating.",
                        "rebirth prestige level 25 stars",
                        "What rebirth does:\n" +
                        "- Resets your Level and progression-bound stats.\n" +
                        "- Grants permanent attribute multipliers that stack across rebirths.\n" +
                        "- Adds a star to your nameplate (max 5).\n\n" +
                        "How to rebirth:\n" +
                        "1. Reach Level 25 (fame hard cap).\n" +
                        "2. Have enough CC (Cursed Coins) to pay the cost.\n" +
                        "3. Complete the rebirth-prerequisite quest assigned for your current rebirthLevel.\n" +
                        "4. Use /jjkur rebirth command (GUI button is WIP).\n\n" +
                        "Tracking:\n" +
                        "- Variable: rebirthLevel (0 to 5).\n" +
                        "- Each level applies its own multiplier set via RebirthAttributeEvents.\n" +
                        "- Rebirth bonuses persist through normal death and respawn.\n\n" +
                        "Notes:\n" +
                        "- Rebirth does NOT reset your Trait, CT or Clan.\n" +
                        "- Skill Tree allocations reset \u2014 you redistribute SP after each rebirth.\n" +
                        "- A reverted CT/Clan can be re-rolled in the Reroll tab if you want a new build."),
                entry("Prestige", "Rebirth Bonuses",
                        "Each rebirth level adds permanent stat multipliers. Displayed as stars in the menu. Max 5 stars. Tracked via rebirthLevel variable.",
                        "rebirth bonuses stars multiplier max 5"),
                entry("Core", "CE Regen Bonus",
                        "Each rebirth level increases CE regeneration rate. Stacks with clan and trait bonuses.",
                        "rebirth ce regen bonus stack"),
                entry("Core", "Extra Health",
                        "Each rebirth level adds extra max hearts. Permanent across deaths.",
                        "rebirth health hearts permanent"),
                entry("Core", "Damage Bonus",
                        "Each rebirth level increases base damage output percentage.",
                        "rebirth damage bonus percent"),
                entry("Core", "Speed Bonus",
                        "Higher rebirth levels grant movement speed bonuses.",
                        "rebirth speed bonus movement"),
                entry("Cosmetic", "Golden Name",
                        "At high rebirth levels, your name displays in gold.",
                        "rebirth golden name cosmetic"),
                entry("Cosmetic", "Star Prefix",
                        "Each rebirth adds a star to your nameplate. Max 5 stars.",
                        "rebirth star prefix nameplate")
            )));

        // Chapter 9, with twelve entries and no details. Prices sit in the titles, so "500 cc"
        // matches the Skill Reset Scroll and Cursed Tool Fragment titles, among other entries
        // whose text contains it.
        chapters.add(chapter("PROGRESSION", "Shop & CC",
            "CC earning, shop categories and items.", 0xFFFFAA00,
            List.of(
                entry("Core", "Shop System",
                        "Spend Cursed Coins (CC) in the Shop tab. 22 items across 5 categories. Can be disabled with jjkuShopEnabled gamerule.",
                        "shop cc store items categories"),
                entry("Item", "Battle Ration (30 CC)",
                        "Consumable healing item. Quick HP restore during combat.",
                        "battle ration 30 ccheal"),
                entry("Item", "Healing Potion (100 CC)",
                        "Full healing consumable. Restores significant HP.",
                        "healing potion 100 ccfull"),
                entry("Item", "CE Restore (100 CC)",
                        "Restores cursed energy to maximum.",
                        "ce restore 100 ccenergy"),
                entry("Item", "Reroll Ticket (200 CC)",
                        "One free CT or Clan reroll in the Reroll tab.",
                        "reroll ticket 200 ccct clan"),
                entry("Item", "Skill Reset Scroll (500 CC)",
                        "Clears all Skill Tree nodes and refunds all SP.",
                        "skill reset scroll 500 ccsp"),
                entry("Item", "CE Boost +50 (200 CC)",
                        "Permanent +50 to max cursed energy.",
                        "ce boost 50 200 ccpermanent"),
                entry("Item", "CE Boost +100 (400 CC)",
                        "Permanent +100 to max cursed energy.",
                        "ce boost 100 400 ccpermanent"),
                entry("Item", "Extra Hearts (300 CC)",
                        "Permanent +2 max hearts (4 HP).",
                        "extra hearts 300 ccpermanent"),
                entry("Item", "Cursed Tool Fragment (500 CC)",
                        "Permanent +0.5 attack damage. Max 10 fragments (+5.0 total).",
                        "cursed tool fragment 500 ccdamage"),
                entry("Item", "Domain Trial Ticket (750 CC)",
                        "60-second buff bundle for domain practice.",
                        "domain trial ticket 750 ccbuff"),
                entry("Item", "Rebirth Token (1000 CC)",
                        "Grants +2000 CC net. Use as rebirth savings deposit.",
                        "rebirth token 1000 cc savings")
            )));
    }

    /* --- COMBAT ------------------------------------------------------- */

    private static void addCombatChapters(List<GuideChapter> chapters) {
        // Chapter 10, with seven entries. Entry 2, Combat Pressure, is the only one with details,
        // so words found only in that text reach this chapter through that single card.
        chapters.add(chapter("COMBAT", "Combat Basics",
            "Cooldowns, guard, charge and melee system.", 0xFFFF7766,
            List.of(
                entry("Core", "Charge System",
                        "Hold to charge attacks for more damage or range. The charge bar shows your current charge level. Release to fire.",
                        "charge hold damage range bar"),
                entry("Core", "Cooldown System",
                        "Cooldowns apply to abilities, not items. Each technique has its own cooldown timer. Displayed in the HUD overlays.",
                        "cooldown ability timer hud"),
                entry("Core", "Combat Pressure",
                        "Your power level is shown in the Ability tab as Combat Pressure. Based on DAMAGE_BOOST effect amplifier.",
                        "combat pressure power level ability",
                        "Reading the number:\n" +
                        "- Combat Pressure is ultimately your ATTACK_DAMAGE base value minus vanilla 1.0.\n" +
                        "- The Ability tab displays it as Power Level for readability.\n\n" +
                        "Hard cap:\n" +
                        "- Maximum power level is 25 (enforced every tick in PowerLevelGuardEvents).\n" +
                        "- The Damage upgrade button in Progression stops at 25 and costs 1000 SP per tier.\n" +
                        "- No item, admin command or plugin can push you above 25 \u2014 the tick guard forces it back.\n\n" +
                        "Getting there:\n" +
                        "- Start: 0 power level (1.0 base attack damage).\n" +
                        "- Cursed Tool Fragments from the Shop add +0.5 per fragment, capped at 10 (so +5.0 total).\n" +
                        "- Rebirth multipliers also contribute.\n" +
                        "- The rest must come from SP-bought Damage tiers."),
                entry("System", "Binding Vows",
                        "Vow system for build tuning. Restricts certain abilities in exchange for boosted others. Managed via the Pact screen.",
                        "binding vow pact restriction boost"),
                entry("Rule", "Geto Spirits",
                        "jjkuGetoKeepSpirits: spirits persist through death. jjkuGetoAbsorbSpiritsOnKill: auto-absorb on kill credit.",
                        "geto spirits gamerule keep absorb"),
                entry("Rule", "Cursed Spirit RCT",
                        "jjkuCursedSpiritRCT controls whether Cursed Spirit race players can use RCT. Server-configurable.",
                        "cursed spirit rct gamerule restrict"),
                entry("Rule", "Death Painting",
                        "Death Painting race is bound to Yuji or Itadori CT. Cannot be selected with other techniques.",
                        "death painting race restriction yuji")
            )));

        // Chapter 11, with ten entries; entries 2 and 3 have details. Because the title is "RCT",
        // any query that is a substring of "rct", even the single letter "r", returns all ten.
        chapters.add(chapter("COMBAT", "RCT",
            "Manual, auto, mastery, output, burnout and fatigue.", 0xFF66DDAA,
            List.of(
                entry("Core", "What is RCT?",
                        "Reverse Cursed Technique converts negative cursed energy into positive, enabling healing. Press R to activate manually.",
                        "rct reverse cursed technique heal basics"),
                entry("Core", "Manual RCT",
                        "Press and hold R to activate RCT. Heals you while active. Consumes CE and builds RCT mastery (RCTCount).",
                        "manual rct press r hold heal"),
                entry("Core", "RCT Mastery (RCTCount)",
                        "Every time RCT is active, RCTCount increases by 1-2. Higher RCTCount unlocks stronger RCT levels and advancements.",
                        "rctcount mastery increase progression",
                        "RCTCount thresholds:\n" +
                        "- 36,000: Unlocks reverse_cursed_mastery advancement (enables Auto RCT)\n" +
                        "- 36,000: Unlocks reverse_cursed_burnout advancement (enables Burnout mode)\n" +
                        "- 72,000: RCT Level 3 (when RCT Limit is ON)\n" +
                        "- 144,000: RCT Level 7\n" +
                        "- 288,000: RCT Level 9\n" +
                        "- 576,000: RCT Level 14\n\n" +
                        "Without RCT Limit:\n" +
                        "- Level = RCTCount / 50,000 (capped by JJKU_RCT_LEVEL_CAP gamerule, default 20)\n\n" +
                        "Healer profession gets half the fatigue rate, so RCTCount builds faster."),
                entry("Auto", "Auto RCT (Mastery)",
                        "Press M to toggle automatic RCT. Requires reverse_cursed_mastery advancement (RCTCount > 36,000) + JJKU_AUTO_RCT gamerule enabled.",
                        "auto rct mastery m key toggle",
                        "How Auto RCT works:\n" +
                        "- When toggled ON (RCTMasteryOn = true), the system checks your health every tick.\n" +
                        "- If health < maxHealth - 0.5 AND CE >= 1000, RCT activates automatically.\n" +
                        "- If health >= maxHealth - 0.5, RCT deactivates automatically.\n" +
                        "- Requires the JJKU_AUTO_RCT gamerule to be true (default: true).\n" +
                        "- Requires reverse_cursed_mastery advancement (earned at RCTCount > 36,000)."),
                entry("Output", "RCT Output",
                        "Area healing for nearby allies. Toggle with the RCT Output key. Heals entities within range when active.",
                        "rct output area heal allies toggle"),
                entry("Burnout", "RCT Burnout",
                        "Press N to toggle burnout mode between Manual and Automatic. Requires reverse_cursed_burnout advancement (RCTCount > 36,000).",
                        "rct burnout n key manual automatic"),
                entry("Fatigue", "RCT Fatigue",
                        "Fatigue rate is configurable via JJKU_FATIGUE_RATE gamerule (default 20). Healer profession halves this rate. Higher fatigue = slower RCT healing.",
                        "rct fatigue rate gamerule healer"),
                entry("System", "RCT Limit Mode",
                        "When JJKU_RCT_LIMIT gamerule is ON, RCT level is determined by fixed thresholds. When OFF, level = RCTCount / 50,000 up to JJKU_RCT_LEVEL_CAP.",
                        "rct limit mode gamerule threshold"),
                entry("Gamerule", "JJKU_DISABLE_RCT",
                        "When true, all RCT functionality is disabled globally. No healing, no mastery, no advancements.",
                        "disable rct gamerule global"),
                entry("Gamerule", "JJKU_RCT_LEVEL_CAP",
                        "Maximum RCT level achievable (default 20). Only applies when RCT Limit is OFF.",
                        "rct level cap gamerule 20")
            )));

        // Chapter 12, with seven entries; entry 0 has details. The title contains "domain", so
        // that query returns every entry here, plus the domain keybinds, quests and gamerules
        // elsewhere.
        chapters.add(chapter("COMBAT", "Domain Expansion",
            "Simple Domain, Amplification, JJKU nerfs, SaveSpot blocking.", 0xFFDD5544,
            List.of(
                entry("Domain", "Domain Expansion",
                        "Per-technique domain damage multipliers are configurable. Global Domain Multiplier defaults to 1.0x. Domains are the ultimate ability.",
                        "domain expansion multiplier global technique",
                        "How to unlock:\n" +
                        "- Earn the mastery_domain_expansion advancement.\n" +
                        "- Vanilla JJC paths: random LivingHurtEvent grant, Stevenson Screen drops (mastery item, weight 5), Hakari / Higuruma CT selection, Kenjaku NPC right-click.\n" +
                        "- All vanilla paths can be blocked individually with the new gamerule jjkuDisableRandomDomainExpansion.\n\n" +
                        "How it works:\n" +
                        "- Cast key: V (configurable).\n" +
                        "- Damage scales with your CT's domain multiplier (configurable per CT) AND the global Domain Multiplier (default 1.0x).\n" +
                        "- jjkuDomainNerf (default true) halves domain damage when you are NOT inside your own domain area.\n" +
                        "- Domain radius can be overridden with /jjkuDomainSizeSet <player> <radius>.\n\n" +
                        "Inside Safe Spots:\n" +
                        "- Casting is blocked entirely (energy held at 0).\n" +
                        "- Existing domains are cleared on the boundary."),
                entry("Domain", "Simple Domain",
                        "Defensive barrier technique. Kusakabe Clan gets +160 tick duration boost. Vow system enables Perfect Simple Domain. Configurable multiplier.",
                        "simple domain kusakabe vow perfect"),
                entry("Domain", "Domain Amplification",
                        "Offensive technique that nullifies enemy cursed techniques while active. Requires mastery_domain_amplification advancement.",
                        "domain amplification nullify technique"),
                entry("Nerf", "Domain Nerf",
                        "jjkuDomainNerf (default true) halves domain damage when caster is outside their own domain. Prevents long-range domain sniping.",
                        "domain nerf half damage outside"),
                entry("Nerf", "SaveSpot Blocking",
                        "Domain Expansion cannot be cast inside Safe Spots. Energy is held at 0 and existing domains are cleared on boundary.",
                        "domain savespot blocked safe spot"),
                entry("System", "Domain Size",
                        "Domain radius can be overridden per player with /jjkuDomainSizeSet <player> <radius>.",
                        "domain size radius override command"),
                entry("Mastery", "Random DE Grant Block",
                        "jjkuDisableRandomDomainExpansion (default false) blocks ALL vanilla domain mastery grant paths. Custom grants still work via JjkuMasteryGrants.grantWithBypass().",
                        "disable random domain expansion grant block")
            )));

        // Chapter 13, with six entries and no details. The title makes "black", "flash" and "black
        // flash" return the whole chapter.
        chapters.add(chapter("COMBAT", "Black Flash",
            "Mastery, zone stack, reworked BF, nerf.", 0xFFFFDD44,
            List.of(
                entry("Core", "What is Black Flash?",
                        "A critical hit mechanic that applies cursed energy at the point of impact. Multiplies damage significantly.",
                        "black flash critical hit damage multiply"),
                entry("Core", "Black Flash Mastery",
                        "Tracked via blackflashmastery variable. Higher mastery increases chance of triggering Black Flash.",
                        "black flash mastery variable chance"),
                entry("Trait", "Vessel One Auto-BF",
                        "Vessel One trait grants 50% automatic Black Flash on every hit. No mastery requirement.",
                        "vessel one auto black flash 50 percent"),
                entry("Rework", "Reworked Black Flash",
                        "jjkuBlackFlashReworked (default true) uses the new Black Flash logic with zone stacking and improved calculations.",
                        "reworked black flash gamerule new logic"),
                entry("System", "Zone Stack",
                        "Consecutive Black Flashes build a zone stack that increases damage multiplier. Resets on miss or timeout.",
                        "zone stack consecutive multiplier reset"),
                entry("Config", "Server Config",
                        "Global Black Flash multiplier is configurable by the server. Affects all players equally.",
                        "black flash config multiplier server")
            )));

        // Chapter 14, with eight entries and no details. "awaken" is inside the chapter title, so
        // it returns the whole chapter along with the Awakening mentions in other chapters.
        chapters.add(chapter("COMBAT", "Awakening",
            "Per-character awakenings, charge system.", 0xFFFF66AA,
            List.of(
                entry("Core", "What is Awakening?",
                        "A transformation that unlocks your character's full potential. Provides massive stat boosts and unlocks ultimate abilities.",
                        "awakening transformation unlock potential"),
                entry("Core", "How to Awaken",
                        "Complete specific quest requirements. Each CT has different awakening conditions. Check the Awakening tab for progress.",
                        "awaken quest requirements conditions"),
                entry("System", "Awakening Charge",
                        "Some awakenings use a charge system. Build charge through combat actions until you can trigger the awakening.",
                        "awakening charge build combat trigger"),
                entry("System", "AwakeningUnlocked",
                        "Tracked via AwakeningUnlocked boolean. Once unlocked, awakening is permanent (persists through death).",
                        "awakening unlocked permanent persist"),
                entry("Admin", "Force Awaken",
                        "/jjkurForceAwaken <player> \u2014 force-trigger an awakening regardless of quest conditions.",
                        "force awaken admin command bypass"),
                entry("Gojo", "Six Eyes Awakening",
                        "Gojo's awakening grants The Honored One trait and Six Eyes powers. Requires completing the Six Eyes Quest.",
                        "six eyes awakening gojo honored one"),
                entry("Sukuna", "Sukuna Awakening",
                        "Sukuna's awakening unlocks World Slash and enhanced Shrine abilities. Requires Sukuna Quest completion.",
                        "sukuna awakening world slash shrine"),
                entry("Yuji", "Yuji Awakening",
                        "Vessel One awakening with Death Painting synergies. Requires completing all 20 Yuji quest stages.",
                        "yuji awakening vessel death painting")
            )));
    }

    /* --- WORLD -------------------------------------------------------- */

    private static void addWorldChapters(List<GuideChapter> chapters) {
        // Quests
        List<GuideEntry> questEntries = new ArrayList<>();
        // Entry 0 of chapter 15 and the only quest entry with details. Stage cards that follow
        // repeat parts of that text, so "last hope" returns both this entry and GH Stage 4 (entry
        // 5).
        questEntries.add(entry("Gojo", "Gojo Quest (GH)",
                "5-stage quest for Gojo CT players. Spawn quest mobs via Jogoat NPC. Kill GH-tagged mobs to advance GH from 0 to 5. Awards training advancements at each stage.",
                "gojo quest gh stages jogoat",
                "Requirements:\n" +
                "- Gojo CT must be active.\n" +
                "- Spawn the quest-giver Jogoat NPC (admin: /jjkuJogoat).\n\n" +
                "Stages:\n" +
                "- GH 0: Beat Jogo (3x HP, Damage Boost). Solo fight.\n" +
                "- GH 1: Beat Jogo + Hanami + Mahito + Choso simultaneously. Mob brawl.\n" +
                "- GH 2: Beat Kenjaku boss (3x HP).\n" +
                "- GH 3: Beat Itadori Yuji (Shinjuku) + Okkotsu Yuta \u2014 your two pupils.\n" +
                "- GH 4: Beat Sukuna Fushiguro (3x HP). Survive a single near-death (Last Hope).\n" +
                "- GH 5: Quest complete. Final advancement awarded.\n\n" +
                "v6.0 fix:\n" +
                "- GH was completely broken before \u2014 killing quest mobs did not advance GH at all.\n" +
                "- GHProcedure is now properly wired into the death event so kills count again.\n" +
                "- Spawn cooldowns also only trigger when mobs actually appear; failed spawns let you retry."));
        // Entry 1. The single quotes around the quoted message are ordinary characters in a Java
        // string literal and take part in matching.
        questEntries.add(entry("Gojo", "GH Stage 0",
                "Beat Jogo. A single powerful cursed spirit with 3x HP and Damage Boost. Message: 'Beat Jogoat!'",
                "gojo gh 0 jogo beat"));
        questEntries.add(entry("Gojo", "GH Stage 1",
                "Beat Jogo + Hanami + Mahito + Choso. Multiple enemies at once. Message: 'Smash Hanami In The Wall'",
                "gojo gh 1 multi hanami"));
        questEntries.add(entry("Gojo", "GH Stage 2",
                "Beat Kenjaku. Single powerful boss with 3x HP. Message: 'Beat That Jin-Itadori Wife'",
                "gojo gh 2 kenjaku boss"));
        questEntries.add(entry("Gojo", "GH Stage 3",
                "Beat Itadori Yuji (Shinjuku) + Okkotsu Yuta. Train your pupils! Two strong fighters at once.",
                "gojo gh 3 yuji yuta train"));
        // Entry 5, the last GH stage card. Its description and the details of entry 0 both contain
        // "last hope", which is why that query yields two consecutive quest hits.
        questEntries.add(entry("Gojo", "GH Stage 4",
                "Beat Sukuna Fushiguro. The final boss at 3x HP. Survive death at GH=4 (Last Hope). Message: '12/24'",
                "gojo gh 4 sukuna final boss"));

        // Entry 6 starts the SH cards. Entries 7 to 10 each cover one or two stages, so a stage
        // number query such as "sh 4" matches through the tags.
        questEntries.add(entry("Sukuna", "Sukuna Quest (SH)",
                "7-stage quest for Sukuna CT + Sukuna Clan. Spawn via Jogoat NPC. Kill GH-tagged mobs to advance SH. Uses World Slash for stage 5.",
                "sukuna quest sh stages jogoat"));
        questEntries.add(entry("Sukuna", "SH Stage 0-1",
                "Stage 0: Kill a Grade 01 Cursed Spirit. Message: 'Give This Weak Curse a Showtime'. Stage 1: Kill Jogo with 3x HP.",
                "sukuna sh 0 1 cursed spirit jogo"));
        questEntries.add(entry("Sukuna", "SH Stage 2-3",
                "Stage 2: Kill Mahoraga (2x HP). Stage 3: Kill Yuji Shinjuku + Zenin Maki. Message: 'Beat Those Two Brats'",
                "sukuna sh 2 3 mahoraga yuji maki"));
        questEntries.add(entry("Sukuna", "SH Stage 4-5",
                "Stage 4: Kill Yorozu. 'Time For A Test-Drive'. Stage 5: Kill Gojo Satoru with World Slash active! Summons Mahoraga wheel.",
                "sukuna sh 4 5 yorozu gojo world slash"));
        // Entry 10. "ultimate" appears in its description and tags, so it matches alongside the
        // Player chapter's ultimate command.
        questEntries.add(entry("Sukuna", "SH Stage 6",
                "Kill Kashimo Hajime. The final fight. Completing SH=7 grants 'Ultimate Power' advancement.",
                "sukuna sh 6 kashimo final ultimate"));

        // Entry 11. Its tags begin with "six eyes", shared with the Six Eyes awakening card and
        // several trait texts, so that query spans several chapters.
        questEntries.add(entry("6 Eyes", "Six Eyes Quest",
                "Multi-stage awakening for Six Eyes. Requires Gojo CT active. Separate from GH quest but connected. Track via SixEyesQuestStage.",
                "six eyes quest awakening stage"));
        questEntries.add(entry("Yuji", "Yuji Quest",
                "20-stage long progression. Tracked via YujiQuestStage. Boss bars show progress during trials. Clears on logout.",
                "yuji quest 20 stages boss bar"));
        questEntries.add(entry("Extend", "Extension Quest",
                "Unlock extension abilities for your CT. Spawn a trial mob and defeat it. Cooldown only triggers on successful spawn.",
                "extension quest unlock ability trial"));
        questEntries.add(entry("Level", "Level Quests",
                "Level 1/2/3 quests require reaching specific EXP thresholds. Server validates your current level before allowing advancement.",
                "level quest 1 2 3 exp threshold"));
        questEntries.add(entry("Daily", "Daily Quests",
                "Random daily objectives that refresh. Tracked by the RandomQuestEvents system. Rewards include CC and items.",
                "daily quest random refresh reward"));
        // Entry 16. Its badge "RCT" means the query "rct" matches through the badge, the title and
        // the tags.
        questEntries.add(entry("RCT", "RCT Mastery Quest",
                "Kill RCT-tagged mobs at Mastery level 3 to advance to Mastery 4. Awards 40000 RCTCount2. Use more RCT to unlock progression.",
                "rct mastery quest kill mob"));
        questEntries.add(entry("SD", "Simple Domain Quest",
                "Progress through Simple Domain mastery stages. Stage 4: 'Use Simple Domain Till Unlock Level 2'. Vow system for Perfect SD.",
                "simple domain quest vow mastery"));
        // Entry 18. Numeric ranges such as "Quest1-Quest14" are plain text, so "quest14" finds
        // this card.
        questEntries.add(entry("Story", "Story Mode",
                "14 story quests (Quest1-Quest14) following the Hidden Inventory arc and beyond. Tracked via History variable (1-15+).",
                "story mode quest 14 chapters history"));
        questEntries.add(entry("Zenin", "Rejected Zenin Quest",
                "Special quest for Rejected Zenin clan. Berserk-related progression with unique quest events.",
                "rejected zenin quest berserk special"));
        // Chapter 15, built from 20 entries in an ArrayList. Its title "Quests" makes any query
        // that is a substring of "quests", such as "quest", return all 20.
        chapters.add(chapter("WORLD", "Quests",
            "Every quest system \u2014 Gojo, Sukuna, Yuji, Six Eyes and more.", 0xFFE2B85D, questEntries));

        // Events
        chapters.add(chapter("WORLD", "Events",
            "Boss events, Culling Games, Treasure Hunt.", 0xFFDD88FF,
            List.of(
                entry("Core", "Event System",
                        "Server-wide events that trigger periodically or on admin command. All players in the world are notified.",
                        "event system server wide trigger"),
                entry("Boss", "Boss Events",
                        "Powerful boss mobs spawn for all players to fight. Rewards include rare items and large CC payouts.",
                        "boss event spawn fight rewards"),
                entry("PvP", "Culling Games",
                        "PvP tournament event inspired by the manga. Players compete in a bracketed elimination format.",
                        "culling games pvp tournament bracket"),
                entry("Team", "Clan War",
                        "Team-based event where clans compete for territory and rewards. Requires clan membership.",
                        "clan war team territory event"),
                entry("Loot", "Treasure Hunt",
                        "Random JJC item spawned in the overworld as a glowing, invulnerable drop. First player to grab it wins!",
                        "treasure hunt loot random overworld"),
                entry("System", "Countdown Timer",
                        "Events use a countdown timer visible to all players. Timer displayed in the HUD.",
                        "countdown timer hud visible"),
                entry("Admin", "Event Commands",
                        "Admins can force-start events, set parameters, and end events early via commands.",
                        "admin event commands force start"),
                entry("Config", "Event Config",
                        "Event frequency, rewards, difficulty and spawn parameters are all server-configurable.",
                        "event config frequency rewards difficulty")
            )));

        // SaveSpots
        chapters.add(chapter("WORLD", "Protected Regions",
            "SaveSpot commands, rules, brain damage prevention.", 0xFF8FE388,
            List.of(
                entry("Core", "What it is",
                        "A Safe Spot is a server-defined cuboid where 100% of JJK abilities, damage, summons, domains, projectile impacts, ability blocks and ability terrain destruction are blocked. Vanilla and plugin NPCs/mobs/items are NOT affected.",
                        "safe spot what protected region zone",
                        "Zone properties:\n" +
                        "- Defined by two block corners or /jjkusavespot here <radius>.\n" +
                        "- Stored in <world>/jjkur_protected_regions.json and auto-reloaded on restart.\n" +
                        "- Each region has a name, a dimension id and an AABB.\n\n" +
                        "Inside a Safe Spot (per tick):\n" +
                        "- PlayerCursePower is forced to 0 every tick, so no ability can cast.\n" +
                        "- Weakness IV, Mining Fatigue X and Slowness II are re-applied invisibly as a belt-and-suspenders fallback.\n" +
                        "- JJC projectiles that cross the boundary are destroyed on impact.\n" +
                        "- JJC spawns inside the region are cancelled.\n" +
                        "- Ability-placed blocks (flames, ice, cuts) are prevented.\n\n" +
                        "Leaving a Safe Spot (v6.7):\n" +
                        "- The first tick nowInside == false and wasInside == true, we refill CE to MAX and sync.\n" +
                        "- You see a green toast confirming the exit.\n\n" +
                        "NOT affected:\n" +
                        "- Vanilla damage (sword, fall, fire, lava, drowning).\n" +
                        "- Plugin NPCs, plugin entities, mob farms.\n" +
                        "- Mining, building and ordinary inventory actions."),
                entry("Core", "Inside vs Outside",
                        "While a player stands inside, their PlayerCursePower is held at 0 every tick so abilities can't be cast at all. Weakness IV / Mining Fatigue X / Slowness II are also re-applied invisibly. The moment they leave, everything works again.",
                        "inside outside drain energy effects"),
                entry("Cmd", "/jjkusavespot save",
                        "Create a region between two block positions. Example: /jjkusavespot save spawn 100 60 100 200 120 200.",
                        "save coords corner cuboid"),
                entry("Cmd", "/jjkusavespot here",
                        "Create a region centered on you with given radius. Quick way to wrap a small area.",
                        "here radius quick wrap"),
                entry("Cmd", "/jjkusavespot remove",
                        "Delete a region by name. Tab-completes existing region names.",
                        "remove delete name region"),
                entry("Cmd", "/jjkusavespot list",
                        "List every region in the current world: name, dimension and bounds.",
                        "list audit regions"),
                entry("Cmd", "/jjkusavespot clear",
                        "Wipe ALL regions in the world. Cannot be undone.",
                        "clear wipe all"),
                entry("Block", "What's blocked",
                        "JJC entity spawns, JJK damage, projectile impacts, ability-placed blocks, ability-broken blocks, JJK explosions, and player ability casting.",
                        "blocked entities damage projectile"),
                entry("Allow", "What's allowed",
                        "Plugin NPCs, vanilla mobs, items, sword/fall/fire damage, normal mining and building, vanilla TNT.",
                        "allowed plugins vanilla npc"),
                entry("Tip", "Spawn protection",
                        "Wrap your server spawn or PvP lobby with a Safe Spot to guarantee no JJK ability ever fires there.",
                        "spawn lobby pvp protect"),
                entry("OP", "Permission",
                        "All /jjkusavespot subcommands require permission level 2 (OP).",
                        "permission op level 2")
            )));

        // Vows & Veils
        chapters.add(chapter("WORLD", "Vows & Veils",
            "Binding Vows and Veil system.", 0xFFBB99DD,
            List.of(
                entry("Core", "Binding Vows",
                        "Restrict one ability to power up another. Managed via the Pact screen in the menu.",
                        "binding vow restrict power boost pact"),
                entry("Core", "How Vows Work",
                        "Choose a restriction (e.g., 'I cannot use Domain Expansion') and receive a buff in return (e.g., '+50% CE Regen'). The restriction is enforced by the server.",
                        "vow restriction buff enforce server"),
                entry("System", "Vow Types",
                        "Combat vows (damage/defense tradeoffs), CE vows (regen/capacity tradeoffs), Technique vows (ability restrictions for power).",
                        "vow types combat ce technique"),
                entry("System", "Breaking Vows",
                        "Breaking a binding vow has severe penalties. The system tracks violations and applies debuffs.",
                        "breaking vow penalty debuff violation"),
                entry("Cmd", "/jjkuClearVows",
                        "Player command to clear all active binding vows. Removes all restrictions AND bonuses.",
                        "clear vows command player self"),
                entry("Veil", "Veil System",
                        "Server-configurable area effects that modify combat rules within a boundary.",
                        "veil system area boundary rules")
            )));
    }

    /* --- REFERENCE ---------------------------------------------------- */

    private static void addReferenceChapters(List<GuideChapter> chapters) {
        // Gamerules
        List<GuideEntry> grEntries = new ArrayList<>();
        // Entry 0 of chapter 19. Each gamerule title ends with its default in parentheses, so
        // "(true)" matches every title showing that default.
        grEntries.add(entry("Menu", "jjkuShopEnabled (true)", "When false the Shop tab is locked.", "shop enabled gamerule"));
        grEntries.add(entry("Menu", "jjkuSkillTreeEnabled (true)", "When false the Skill Tree tab is locked.", "skill tree enabled gamerule"));
        // Four-argument entries like this fit on one source line. None of them has details, so
        // only the title, description, badge and tags are searched.
        grEntries.add(entry("Spawn", "jjkuMobSpawningRateJJC (1)", "Master multiplier for JJC mob spawn rate.", "mob spawn rate jjc"));
        grEntries.add(entry("Spawn", "jjkuNoVanilla (true)", "Suppresses natural vanilla hostile mob spawns.", "no vanilla suppress"));
        grEntries.add(entry("Spawn", "jjkuMobDifficulty (100)", "Global JJC mob difficulty multiplier.", "mob difficulty global"));
        grEntries.add(entry("Combat", "jjkuNoCooldown (false)", "Disable all ability cooldowns.", "no cooldown disable"));
        grEntries.add(entry("Combat", "jjkuDomainNerf (true)", "Halves domain damage outside caster's domain.", "domain nerf damage"));
        grEntries.add(entry("Combat", "jjkuBlackFlashReworked (true)", "Use the new Black Flash logic.", "black flash reworked"));
        // The "0 = uncapped" rule lives only in this description string; this class does not read
        // or apply gamerule values.
        grEntries.add(entry("Combat", "jjkuPowerCap (0)", "Max power level. 0 = uncapped.", "power cap level"));
        grEntries.add(entry("Combat", "jjkuHPCap (1000)", "Max HP achievable by players.", "hp cap max health"));
        grEntries.add(entry("Combat", "jjkuCursedEnergyCap (2400)", "Max cursed energy a player can pool.", "ce cap energy max"));
        grEntries.add(entry("Combat", "jjkuRCTLevelCap (20)", "Max RCT mastery level.", "rct level cap"));
        grEntries.add(entry("Combat", "jjkuDisableRCT (false)", "Globally disable RCT.", "disable rct global"));
        grEntries.add(entry("Combat", "jjkuMultiplierSixEyes (5)", "Six Eyes CE-regen multiplier.", "six eyes multiplier"));
        grEntries.add(entry("Combat", "jjkuMultiplierSukunaCE (12)", "Sukuna's CE-regen multiplier.", "sukuna ce multiplier"));
        // Entry 15. It is the other "gojotp" hit besides the details of CT entry 0.
        grEntries.add(entry("Combat", "jjkuGojoTP (20)", "Gojo's teleport range.", "gojo tp range"));
        grEntries.add(entry("Combat", "jjkuUnlimitedPurpleRange (15)", "Range of Hollow Purple.", "purple range"));
        grEntries.add(entry("Combat", "jjkuSukunaPossession (true)", "Sukuna possession on death.", "sukuna possession"));
        grEntries.add(entry("Combat", "jjkuMahoragaCanAdaptAll (false)", "Mahoraga adapts to any damage type.", "mahoraga adapt everything"));
        grEntries.add(entry("Spirit", "jjkuGetoKeepSpirits (false)", "Geto's spirits persist through death.", "geto keep spirits"));
        grEntries.add(entry("Spirit", "jjkuGetoAbsorbOnKill (false)", "Auto-absorb cursed spirits on kill.", "geto absorb on kill"));
        grEntries.add(entry("Drop", "jjkuItemDropRate (100)", "Global item drop multiplier.", "item drop rate"));
        grEntries.add(entry("Quest", "jjkuNoPowerProgress (false)", "Freeze power progression.", "no power progress"));
        // Entry 23 and the first gamerule with details. Its details and entry 24's both list
        // "MasterSkillsProcedure", so that query returns both consecutively.
        grEntries.add(entry("Mastery", "jjkuDisableRandomSD (false)", "Blocks ALL Simple Domain mastery grants.", "disable random simple domain",
            "What this gamerule does:\n" +
            "When set to true, the mastery_simple_domain advancement can NEVER be earned through any vanilla JJC path.\n\n" +
            "Blocked grant paths:\n" +
            "- Stevenson Screen loot table\n" +
            "- MasterSkillsProcedure\n" +
            "- SelectKusakabeProcedure\n" +
            "- TsukumoYukiRightClickedOnEntityProcedure\n\n" +
            "Custom triggers still work via JjkuMasteryGrants.grantWithBypass()."));
        // Entry 24. The details list procedure names that appear nowhere else in this chapter, so
        // each of them reaches this card, and 1095 where shared.
        grEntries.add(entry("Mastery", "jjkuDisableRandomDE (false)", "Blocks ALL Domain Expansion mastery grants.", "disable random domain expansion",
            "What this gamerule does:\n" +
            "When set to true, the mastery_domain_expansion advancement can NEVER be earned through any vanilla JJC path.\n\n" +
            "Blocked grant paths:\n" +
            "- WhenBeforeEntityisHurtNoSourceProcedure (random combat grant)\n" +
            "- Stevenson Screen loot table\n" +
            "- MasterSkillsProcedure\n" +
            "- SelectHakariProcedure / SelectHigurumaProcedure\n" +
            "- KenjakuRightClickedOnEntityProcedure\n\n" +
            "Custom triggers still work via JjkuMasteryGrants.grantWithBypass()."));
        // Entry 25 has no details. A query for a grant path name therefore finds entries 23 and 24
        // but not this one.
        grEntries.add(entry("Mastery", "jjkuDisableRandomDA (false)", "Blocks ALL Domain Amplification mastery grants.", "disable random domain amplification"));
        grEntries.add(entry("Lv", "jjkuDisableFameLevel (false)", "Freezes the JJKU Lv. system.", "disable fame level"));
        grEntries.add(entry("Misc", "jjkuMobFistsEffects (true)", "JJC mobs trigger fist visual effects.", "mob fists effects"));
        grEntries.add(entry("Music", "jjkuOstPlayer (true)", "Player-character OST overlay.", "ost player"));
        grEntries.add(entry("Music", "jjkuMobOsts (true)", "Mob encounter OST tracks.", "mob osts"));
        // Entry 30. Uppercase gamerule titles are matched after lowercasing, so "jjku_auto_rct"
        // finds this card and the RCT and keybind cards whose descriptions name it.
        grEntries.add(entry("RCT", "JJKU_AUTO_RCT (true)", "Enable/disable Auto RCT mastery toggle. When false, pressing M does nothing.", "auto rct gamerule toggle"));
        // Entry 31. Numbers inside parentheses are plain text, so "(20)" also matches the other
        // titles showing a default of 20.
        grEntries.add(entry("RCT", "JJKU_FATIGUE_RATE (20)", "RCT fatigue rate. Higher = slower fatigue buildup. Healers get half this value.", "fatigue rate rct gamerule"));
        // Entry 32, the last in the list. "72k" appears only in this description, so that query
        // returns this card alone from this chapter.
        grEntries.add(entry("RCT", "JJKU_RCT_LIMIT (false)", "Enable fixed-threshold RCT leveling (72k/144k/288k/576k) instead of linear RCTCount/50000.", "rct limit fixed threshold gamerule"));
        // Chapter 19, built from 33 entries. The subtitle's count is not derived from the list,
        // and search ignores subtitles.
        chapters.add(chapter("REFERENCE", "Gamerules",
            "All 93+ JJKU server gamerules.", 0xFFAACC88, grEntries));

        // Admin Commands
        List<GuideEntry> adminEntries = new ArrayList<>();
        // Entry 0 of chapter 20. The angle brackets in the title are plain characters, so
        // "<player>" matches every command title that shows that placeholder.
        adminEntries.add(entry("Set", "/adminset <player> <field> <val>",
                "Universal stat setter. Fields: level, exp, fame, ce_max, ce, mastery, blackflashmastery, rctcount, sp, cp, profession_level.",
                "adminset universal stat field"));
        adminEntries.add(entry("Set", "/admingojo <player> <stage>",
                "Set Gojo Six Eyes / Honored One quest stage.",
                "admingojo six eyes stage"));
        adminEntries.add(entry("CT", "/jjkuCT <player> <ct>",
                "Force a curse technique on a player.",
                "jjkuCT force curse technique"));
        adminEntries.add(entry("CT", "/jjkuCTNum <player> <num>",
                "Set CT by raw number ID.",
                "jjkuCTNum number id raw"));
        adminEntries.add(entry("CT", "/jjkuSecondTechnique",
                "Set second CT slot (Mahoraga, Yuta, Kenjaku).",
                "secondtechnique slot two"));
        adminEntries.add(entry("Clan", "/jjkuClan <player> <clan>",
                "Force a clan on a player.",
                "jjkuClan force clan name"));
        adminEntries.add(entry("Race", "/jjkuChangeRace <player>",
                "Set sub-race: NonSorcerer, JujutsuSorcerer, CursedSpirit, etc.",
                "jjkuChangeRace subrace"));
        // Entry 7. Titles with the "jjkur" prefix contain "jjku", so the query "jjku" matches both
        // prefix families.
        adminEntries.add(entry("Trait", "/jjkurMoveset <player>",
                "Set trait: Gifted, Cursed, TheHonoredOne, VesselOne, etc.",
                "moveset trait set"));
        adminEntries.add(entry("Stats", "/jjkuStats <player> <stat>",
                "Set individual stat: speed, damage, armor, hp, ce_regen.",
                "jjkuStats stat value"));
        // Entry 9, the second "jjkustatsbase" hit, after the Skill Tree details in chapter 7.
        adminEntries.add(entry("Stats", "/jjkuStatsBase <player>",
                "Reset stats to base values (clears skill tree).",
                "jjkuStatsBase reset base"));
        adminEntries.add(entry("Stats", "/jjkuBaseCe <player> <val>",
                "Set base cursed energy capacity.",
                "jjkuBaseCe base ce"));
        adminEntries.add(entry("Lvl", "/jjkurStats <player>",
                "Print all stats and progression values (read-only).",
                "jjkurStats print diagnostic"));
        adminEntries.add(entry("SP", "/jjkuSPAdd <player> <amount>",
                "Grant skill points directly.",
                "jjkuSPAdd skill points grant"));
        adminEntries.add(entry("Quest", "/jjkuAwakening <player>",
                "Set Six Eyes / Awakening quest stage.",
                "jjkuAwakening quest stage"));
        adminEntries.add(entry("Quest", "/jjkuResetQuest <player>",
                "Reset a specific quest's progress.",
                "jjkuResetQuest reset specific"));
        // Entry 15. The same command appears in the Awakening chapter's Force Awaken description,
        // so a query for it returns that earlier card first.
        adminEntries.add(entry("Quest", "/jjkurForceAwaken",
                "Force-trigger an awakening regardless of conditions.",
                "jjkurForceAwaken force trigger"));
        adminEntries.add(entry("Quest", "/jjkurExtension <player>",
                "Manually unlock a CT extension.",
                "jjkurExtension unlock manual"));
        adminEntries.add(entry("Mastery", "/jjkuBlackFlashMastery",
                "Set Black Flash mastery counter.",
                "jjkuBlackFlashMastery bf"));
        adminEntries.add(entry("Mastery", "/jjkuRCTLevel <player>",
                "Set RCT mastery level.",
                "jjkuRCTLevel rct mastery"));
        adminEntries.add(entry("Mastery", "/jjkuSimpleDomainLevel",
                "Set Simple Domain mastery level.",
                "jjkuSimpleDomainLevel sd"));
        adminEntries.add(entry("Domain", "/jjkuDomainSizeSet",
                "Override domain expansion radius.",
                "jjkuDomainSizeSet domain radius"));
        adminEntries.add(entry("Combat", "/jjkurGodMode <player>",
                "Toggle JJK god mode.",
                "jjkurGodMode invulnerable"));
        // Entry 22. The vertical bar inside "<on|off>" is a literal character in the title and is
        // matched like any other.
        adminEntries.add(entry("Combat", "/jjkurPVP <on|off>",
                "Toggle PvP mode globally.",
                "jjkurPVP global pvp"));
        // Entry 23. Its tag "jjkuJogoat npc quest" lowercases to contain "jogoat npc", so it joins
        // the other "jogoat npc" hits.
        adminEntries.add(entry("Spawn", "/jjkuJogoat",
                "Spawn the Jogoat quest-giver NPC.",
                "jjkuJogoat npc quest"));
        adminEntries.add(entry("Spawn", "/jjkuKogane",
                "Spawn Kogane NPC for Higuruma.",
                "jjkuKogane npc higuruma"));
        adminEntries.add(entry("Spawn", "/jjkuMahoragaWheel",
                "Summon Mahoraga's adaptation wheel.",
                "jjkuMahoragaWheel summon"));
        adminEntries.add(entry("Spawn", "/jjkuClone <player>",
                "Spawn a hostile clone for sparring.",
                "jjkuClone hostile clone"));
        adminEntries.add(entry("Util", "/jjkuFix <player>",
                "Fix corrupted player data.",
                "jjkuFix fix corrupted"));
        adminEntries.add(entry("Util", "/jjkurprint <player>",
                "Dump every JJK variable for debugging.",
                "jjkurprint dump debug"));
        adminEntries.add(entry("Music", "/jjkuBGM <track>",
                "Play a JJKU background music track.",
                "jjkuBGM bgm music"));
        adminEntries.add(entry("Skin", "/setSkinOverlay <player>",
                "Force a skin overlay (blindfold, marks).",
                "setSkinOverlay skin"));
        // Chapter 20, built from 31 entries in the order of the add calls above.
        chapters.add(chapter("REFERENCE", "Admin",
            "All admin / OP commands.", 0xFFFF66AA, adminEntries));

        // Player Commands & Keybinds
        List<GuideEntry> playerEntries = new ArrayList<>();
        // Entry 0 of chapter 21. Team commands are entries 0 to 3, each added in one line with the
        // four-argument factory.
        playerEntries.add(entry("Team", "/jjkuCreateTeam <name>", "Create a team. You become the leader.", "createteam team leader"));
        playerEntries.add(entry("Team", "/jjkuInviteTeam", "Invite a player to your team.", "inviteteam invite member"));
        playerEntries.add(entry("Team", "/jjkuTeamJoin", "Accept or reject a pending team invitation.", "teamjoin accept reject"));
        playerEntries.add(entry("Team", "/jjkuLeaveTeam", "Leave your current team.", "leaveteam leave dissolve"));
        // Entry 4. "aoe" appears in both its description and tags, so it is among the hits for
        // "aoe" and is added once.
        playerEntries.add(entry("Friend", "/jjkuFriend <player>",
                "Add a player to your friend list. Friends are exempt from your AoE attacks.",
                "friend add list aoe"));
        playerEntries.add(entry("Friend", "/jjkuUnfriend <player>", "Remove a player from your friend list.", "unfriend remove"));
        // Entry 6. The same command is the title of a card in Vows & Veils, so a query for it
        // returns that WORLD card first, then this one.
        playerEntries.add(entry("Self", "/jjkuClearVows", "Clear your own active Binding Vows.", "clearvows self clear"));
        playerEntries.add(entry("Self", "/jjkuHakariDance", "Trigger Hakari's domain dance animation.", "hakaridance hakari"));
        playerEntries.add(entry("Self", "/jjkuUltimate", "Trigger your CT's ultimate ability.", "ultimate ct trigger"));
        playerEntries.add(entry("Self", "/jjkuFightingStyle", "Switch between unarmed fighting styles.", "fightingstyle martial"));
        // Entry 10 summarises the keybind chapter in one description. The "|" separators are plain
        // text, so "j = menu" matches here but not in chapter 1, whose titles use a different
        // separator.
        playerEntries.add(entry("Key", "Keybinds Summary",
                "J = Menu | Z/X/C = Abilities | V = Domain | B = Simple Domain | G = Amplification | R = RCT | M = Auto RCT | N = Burnout | Shift = Charge",
                "keybinds j z x c v b g r m n shift"));
        // Entry 11, the last in the list. "f = swap" matches this combined description, while
        // chapter 1 keeps the same key as a separate card.
        playerEntries.add(entry("Key", "Combat Keys",
                "Left-click = Melee | Right-click = Block/Special | Q = Drop/Throw | F = Swap technique",
                "combat keys click q f"));
        // Chapter 21 closes the REFERENCE run. The changelog chapters added next take indices 22
        // to 24.
        chapters.add(chapter("REFERENCE", "Player",
            "Player commands and keybinds.", 0xFF66CCFF, playerEntries));
    }

    /* --- CHANGELOG ---------------------------------------------------- */

    private static void addChangelogChapters(List<GuideChapter> chapters) {
        // v7.0 (Latest)
        chapters.add(chapter("CHANGELOG", "v7.0 (Latest)",
            "Patch 7.0 \u2014 30+ Bugfixes, Meditation, Maki HR, JJSK compat.", 0xFFFFCC00,
            List.of(
                entry("Critical", "Mahito 9999 One-Shot FIXED",
                        "Mahito + InfusedDomain at <50% HP dealt 9999 damage \u2014 one-shot every boss. Now caps at min(hp+10, 80).",
                        "mahito 9999 execute one shot cap",
                        "What was wrong:\n" +
                        "- Mahito3Procedure.java line 47 had `target.hurt(source, 9999.0f)` hardcoded.\n" +
                        "- Triggered on every hit when attacker was Mahito (CT2=15) with InfusedDomain AND target HP <= 50% max.\n" +
                        "- Bypassed boss armor / absorption / damage caps.\n\n" +
                        "Fix:\n" +
                        "- Clamps finisher damage: Math.min(hp + 10, 80).\n" +
                        "- Respects ServerConfigRegistry mahito_idle_transfig multiplier.\n" +
                        "- Still kills low-HP targets (intended mechanic) but no more boss one-shots."),
                entry("Critical", "DAMAGE_BOOST Infinite Stacking FIXED (9 files)",
                        "Naoya, Gojo, Itadori, Heian, Kenjaku, Miguel, 120 awakenings all had stack-refresh exploit (_amp + N per re-trigger). Now capped.",
                        "damage boost stack awakening exploit",
                        "Affected procedures (all patched):\n" +
                        "- NaoyaAwakeningEffectStartedapplied1 \u2192 Fixed Strength IV\n" +
                        "- GojoAwakeningEffectStartedapplied \u2192 Fixed Strength IV\n" +
                        "- ItadoriAwakeningEffectStartedapplied \u2192 Fixed Strength II + Speed II\n" +
                        "- HeianEffectStartedapplied \u2192 Fixed Strength V\n" +
                        "- OneHundredAndTwentyEffectStartedapplied \u2192 Fixed Strength III + Haste III\n" +
                        "- KenjakuClanProcedure \u2192 30s duration, amp cap 3 (was duration=-1 INFINITE)\n" +
                        "- MiguelAttackedProcedure \u2192 amp cap 3 (was unbounded per Hit)\n" +
                        "- GojoAwakeningOnEffectActiveTick \u2192 duration=40 self-refresh (was -1 permanent)\n" +
                        "- GojoAwakening1EffectExpires \u2192 only removes awakening buffs (was removeAllEffects!)"),
                entry("Critical", "Naoya Projection Overcharge FIXED",
                        "Max stacks allowed cnt6 to run to 120 (vanilla cap = 5). Damage scaled by 13x. Now capped at 5.",
                        "naoya projection charge overflow exploit",
                        "What was wrong:\n" +
                        "- ProjectionSorceryHelper.java:143 had Math.min(current + 0.08*stacks, 120.0).\n" +
                        "- Damage formula: base * (1 + cnt6 * 0.1).\n" +
                        "- At cnt6=120: base * 13 = 8x OP vs intended 1.5x.\n\n" +
                        "Fix:\n" +
                        "- Cap at 5.0 (vanilla max).\n" +
                        "- Naoya still charges faster with stacks, just can't overcharge."),
                entry("Critical", "IdleTransfiguration Unbounded Damage FIXED",
                        "cnt2 counter grew infinitely \u2192 damage formula scaled forever. Now capped cnt1=10, cnt2=100.",
                        "idle transfiguration unbounded damage",
                        "Author's own comment: 'Need be fixed in v40'.\n" +
                        "- Damage = 24 + cnt2 * 0.1 * gameRuleLevel.\n" +
                        "- Unbounded cnt2 \u2192 10s\u219243dmg, 1min\u2192143dmg, forever growing.\n" +
                        "- Now max damage = 24 + 10*gameRuleLevel."),
                entry("HR", "Maki Heavenly Restriction \u2014 4 Bugs FIXED",
                        "HR players lost CE status on death, lost trait on reroll, got random Six Eyes. All fixed.",
                        "maki heavenly restriction hr fix",
                        "Fix 1 \u2014 CE restored after death:\n" +
                        "- PowerLevelHealMigration detected HR (CE Max=0) as 'stuck bug' \u2192 pumped CE to 100.\n" +
                        "- Now checks 'completely_physically_gifted' advancement \u2192 preserves HR state.\n\n" +
                        "Fix 2 \u2014 Trait persisted after reroll:\n" +
                        "- CtRerollHelper never cleared addon.Trait field.\n" +
                        "- Now resets to '\\\"Y\\\"' + strips trait attribute modifiers.\n\n" +
                        "Fix 3 \u2014 HR lost on reroll:\n" +
                        "- With advancement, CE is now PERMANENTLY 0 regardless of CT rolled.\n\n" +
                        "Fix 4 \u2014 Auto Six Eyes for HR:\n" +
                        "- PhysicalGiftedMixin called DisplayOverlayProcedure every tick.\n" +
                        "- Removed: HR = purely physical like vanilla JJC."),
                entry("Progression", "Rerolls survive death",
                        "RerollsCT, RerollsClan, CTSaveSlots, CTSlot1/2/3, GUI settings, shadow storage now all persist across death.",
                        "rerolls tokens death persist",
                        "Meta-progression moved out of !isWasDeath block in JujutsucraftaddonModVariables.clonePlayer.\n" +
                        "Combat state (TimeLeft, Points, DomainType, etc.) still resets correctly."),
                entry("Gamerule", "NEW: /gamerule jjkuDisableRandomRCT",
                        "Blocks random Reverse Cursed Technique unlock from hurt events. Matches the 3 existing Domain gamerules.",
                        "gamerule disable random rct reverse cursed",
                        "JJC's WhenBeforeEntityisHurtNoSourceProcedure has 0.5-5% chance to grant RCT_1 / RCT_2 on hurt.\n" +
                        "Set to true to block all random grants (players can still get RCT via items/quests).\n\n" +
                        "Available Mastery Gamerules:\n" +
                        "- jjkuDisableRandomSimpleDomain\n" +
                        "- jjkuDisableRandomDomainExpansion\n" +
                        "- jjkuDisableRandomDomainAmplification\n" +
                        "- jjkuDisableRandomRCT (NEW)\n" +
                        "- jjkuDisableRCT (existed: disables RCT entirely)"),
                entry("Server", "Mastery Advancement Anti-Spam",
                        "When gamerules block mastery grants, JJC no longer re-grants spam. Counter-reset + 60s silent window per player.",
                        "mastery advancement spam 60s silent window",
                        "Problem before:\n" +
                        "- Gamerule on \u2192 Grant happens \u2192 Guard revokes \u2192 JJC re-grants next tick \u2192 spam loop.\n\n" +
                        "Fix:\n" +
                        "- Counter-based grants (simple/expansion): reset PlayerTechniqueUsedNumber to 0.\n" +
                        "- Chance-based grants (amplification, RCT_1/2): 60s silent window per advancement per player.\n" +
                        "- First revoke shows message, next 60s silent."),
                entry("GUI", "/jjkuserverchange GUI Overhaul",
                        "New TOTAL summary bar, NORMALIZE + EQUAL buttons, Discard + Reload buttons, Orange dot on modified tabs.",
                        "serverchange gui normalize equal discard",
                        "Rate tabs (CT + Clan):\n" +
                        "- Live TOTAL %: green if ~100%, yellow if off, red if heavy.\n" +
                        "- NORMALIZE button: proportional scale to exactly 100%.\n" +
                        "- EQUAL button: distribute evenly (100/count per entry).\n\n" +
                        "Footer (4 \u2192 6 buttons):\n" +
                        "- Save | Discard (NEW) | Reset Tab | Reset ALL | Reload (NEW) | Close.\n\n" +
                        "Change tracking:\n" +
                        "- Orange dot on each tab with unsaved edits.\n\n" +
                        "New commands:\n" +
                        "- /jjkuserverchange normalize ct\n" +
                        "- /jjkuserverchange normalize clan"),
                entry("Fix", "NPE Safety \u2014 AdvancementSafety helper",
                        "13 advancement checks in 11 files were NPE-unsafe. New util/AdvancementSafety.isDone() provides null-safe check.",
                        "npe advancement safety null check helper",
                        "Fixed files:\n" +
                        "- WorldSlashKey, WorldSlashQuest (actual crash reported)\n" +
                        "- UltimatesProcedure, UnlockExtensionProcedure\n" +
                        "- WaterWalkingOnKeyPressed, WhenHitPlayer\n" +
                        "- TestKey, TodoHitProcedure, SwordKusakabeTwo\n" +
                        "- TechniqueMasteryProgression, WSCleaveWeb"),
                entry("Compat", "JJKU + JJSK 4.1 Coexistence",
                        "12 Mixin priority + conditional cancel fixes for both mods to coexist without silencing each other.",
                        "jjsk jjku compatibility coexist mixin priority",
                        "Raised JJKU priority from -10000 \u2192 1000000 (above JJSK's 999999 max).\n\n" +
                        "Conditional cancels (fallthrough for JJSK):\n" +
                        "- WhenRespawnMixin: only ServerPlayer (non-player \u2192 JJSK)\n" +
                        "- PlayerSecondTechniqueMixin: only Player\n" +
                        "- CursedToolsHabilityMixin: fallthrough on Mahoraga\n" +
                        "- SukunaFingerFoodEaten: only Sukuna/Itadori clan, 'Fallen One' trait, 'Perfect Vessel' subrace"),
                entry("Meditation", "Meditation COMPLETELY Rewritten",
                        "Meditation didn't work due to stack-refresh bug. Now works, effects don't leak, resume on cancel supported.",
                        "meditation fix rewrite stack refresh",
                        "4 bugs fixed:\n" +
                        "1. _amp + 254 per tick \u2192 byte wrap, meditation broken after 1-2 ticks.\n" +
                        "   Fix: Fixed amps (Blindness III, Slowdown V), 40-tick self-refresh.\n\n" +
                        "2. Infinite Blindness (duration=-1, amp=255) on start.\n" +
                        "   Fix: No inline effects \u2014 all via Passive-Tick.\n\n" +
                        "3. Cancel only removed 2/5 effects (CANCEL_CT, UNSTABLE, COOLDOWN lingered 5 min).\n" +
                        "   Fix: Remove all 5 effects on cancel.\n\n" +
                        "4. Completion didn't remove effects (Blindness stayed 5 min after reward).\n" +
                        "   Fix: Remove all 5 effects on completion.\n\n" +
                        "New features:\n" +
                        "- Progress percentage on cancel: 'Meditation paused at 45%'\n" +
                        "- Resume supported (cnt_m not reset on cancel)."),
                entry("SafeSpot", "Domain blocked BEFORE activation in SaveSpot",
                        "Domains are now cancelled at the mixin level before casting \u2014 no wasted CE, no barrier flash.",
                        "savespot domain blocked mixin prevent",
                        "Added savespot checks to:\n" +
                        "- DomainExpansionEffectStartedappliedProcedureMixin (all Domain Expansions)\n" +
                        "- SimpleDomainKeyMixin (Simple Domain at key press)\n\n" +
                        "Message: '\u26a0 Domains are disabled inside safe zones.'\n\n" +
                        "Also works when: BrainDamage == 5 (100%):\n" +
                        "- Full brain damage now blocks domain formation.\n" +
                        "- Message: '\u2620 Brain Damage 100% \u2014 you cannot form a Domain in this state!'"),
                entry("SafeSpot", "Leave SaveSpot = Full Cleanup",
                        "Leaving a safe spot now removes ALL negative effects + brain damage + refills CE + extinguishes fire.",
                        "savespot exit cleanup debuffs brain",
                        "On leaving the protected region:\n" +
                        "1. JJK cooldowns removed (COOLDOWN_TIME, COMBAT, UNSTABLE, NIGHT_VISION)\n" +
                        "2. BROKEN_BRAIN effect removed + BrainDamage capability reset to 0\n" +
                        "3. ALL harmful mob effects stripped (vanilla + modded \u2014 Poison, Wither, Blindness, Slowness, etc.)\n" +
                        "4. CE refilled to max\n" +
                        "5. Fire extinguished (edge case)\n" +
                        "6. Beneficial effects (Regen, Strength, Speed, Resistance) are PRESERVED"),
                entry("Rename", "CP \u2192 CC (Cursed Coins)",
                        "All user-visible 'CP' / 'Cursed Points' renamed to 'CC' / 'Cursed Coins'. Internal config keys unchanged.",
                        "cp cc cursed points coins rename",
                        "User-visible changes:\n" +
                        "- ServerChangeScreen tab label + description\n" +
                        "- All tooltips in config (9 entries)\n" +
                        "- CursedPointsConfig file comments\n" +
                        "- GuideData chapters, items, prices (~20 places)\n" +
                        "- RebirthManager javadoc\n\n" +
                        "Preserved for compat:\n" +
                        "- CAT_CURSED_POINTS registry key\n" +
                        "- 'Cursed Points.kill_default' config path\n" +
                        "- 'JJKUR Cursed Points.toml' file name\n" +
                        "- NBT cursedPoints field"),
                entry("Build", "Version 6.7 \u2192 7.0",
                        "30+ bugfixes, 15+ critical/exploit level. 5 new features. 147 MB jar.",
                        "version 7.0 patch build deploy",
                        "Stats:\n" +
                        "- Build: BUILD SUCCESSFUL\n" +
                        "- Files modified: ~40+\n" +
                        "- New utility classes: AdvancementSafety\n" +
                        "- New gamerules: jjkuDisableRandomRCT\n" +
                        "- New commands: /jjkuserverchange normalize ct|clan")
            )));

        // v6.7
        chapters.add(chapter("CHANGELOG", "v6.7", "Latest fixes & balance.", 0xFFFFAA44,
            List.of(
                entry("Fix", "CT Reroll CE Bug FIXED",
                        "Rolling a new CT now gives correct starting CE (600 at Level 1) using JJC's exact formula.", "ct reroll ce fix",
                        "What was wrong:\n" +
                        "- The old CT reroll handler set CE with a broken formula.\n" +
                        "- JJC's real formula: PowerMAX = PlayerCursePowerFormer * round((2 + PlayerLevel) / 1.1).\n" +
                        "- Former = 400 if Okkotsu (ID 5), otherwise 200.\n\n" +
                        "Expected values at Level 1:\n" +
                        "- Normal CT: 200 * 3 = 600 CE.\n" +
                        "- Okkotsu: 400 * 3 = 1200 CE."),
                entry("Fix", "CT Reroll Full Reset", "Rerolling now mirrors JJC's WhenRespawnProcedure: clears FlagSixEyes, PhysicalAttack, PassiveTechnique, resets MAX_HEALTH/SPEED/DAMAGE to vanilla defaults, clears all effects and flags.", "ct reroll full reset six eyes physical",
                        "What gets cleared on reroll (matches JJC bytecode):\n" +
                        "- FlagSixEyes = false (re-rolled 1% on respawn)\n" +
                        "- PhysicalAttack = false, PassiveTechnique = false\n" +
                        "- MAX_HEALTH base = 20, MOVEMENT_SPEED = 0.1, ATTACK_DAMAGE = 1.0\n" +
                        "- OVERLAY1/2 = empty, PlayerProfession = 0, PlayerFlag_A/B = false\n" +
                        "- SecondTechnique = false, BodyItem = empty, flag_sukuna = false\n" +
                        "- All mob effects removed (including Sukuna effect)\n" +
                        "- CE recomputed with JJC formula\n" +
                        "- Player healed to full after reset\n\n" +
                        "PPA ticker will re-raise attributes for the new CT on next tick."),
                entry("Fix", "Damage Cap = 25 (Hard)", "Player ATTACK_DAMAGE is hard-capped at 25 every tick. Damage upgrade costs 1000 SP and stops at 25.", "damage cap 25 hard"),
                entry("Fix", "RCT System Fixed", "RCT mastery progression (RCTCount) was never being called \u2014 now wired into RCTActiveMixin. Auto RCT, Burnout and Output all work.", "rct system fixed mastery wired"),
                entry("New", "Shop System (CC Store)", "Spend Cursed Coins in the Shop tab. 22 items across 5 categories.", "shop cc store items"),
                entry("Safe", "Safe Spot CE Refill", "Leaving a Safe Spot now restores CE to maximum.", "safe spot exit refill"),
                entry("New", "Treasure Hunt Event", "Random JJC item spawned in the overworld as a glowing, invulnerable drop. First to grab it wins!", "treasure hunt event jjc item"),
                entry("Form", "CE Formula (Reference)", "PlayerCursePowerMAX = Former * round((2 + Level) / 1.1). Former = 400 for Okkotsu, 200 otherwise.", "ce formula reference"),
                entry("Upgrade", "Skill Tree Damage", "Damage upgrade: 1000 SP per tier, stops at power level 25.", "skill tree damage 1000 25")
            )));

        // v6.0
        chapters.add(chapter("CHANGELOG", "v6.0", "What's new in version 6.0.", 0xFFFF5555,
            List.of(
                entry("Fix", "Gojo Quest Fixed", "GH progression was completely broken \u2014 killing quest mobs did not advance GH. Now fixed.", "gojo quest gh fix"),
                entry("Fix", "Quest Cooldowns", "Spawn cooldowns only trigger when mobs actually spawn. Failed spawns show retry message.", "cooldown spawn fix"),
                entry("Fix", "Yuji UUID Crash", "UUID parsing crash on empty strings fixed.", "yuji uuid crash fix"),
                entry("Fix", "Boss Bar Leak", "Boss bar cleanup on disconnect added.", "boss bar leak fix"),
                entry("Fix", "White Wool Exploit", "QuestOutput1 now consumes the 64 White Wool.", "white wool exploit fix"),
                entry("Fix", "Level Skip Exploit", "Server-side level validation added to prevent level skipping.", "level skip exploit fix"),
                entry("New", "SP Config System", "sp_gain_rate and training_spirit_sp_multiplier now work correctly.", "sp config system"),
                entry("New", "Heavenly Restriction", "New trait: +0.15 Speed, +1.0 Damage, +0.5 Armor, +1.0 HP.", "heavenly restriction trait"),
                entry("New", "Mastery Grant Blockers", "Three gamerules to block all vanilla mastery grants.", "mastery grant block"),
                entry("Update", "Version 6.0", "All quest systems audited and fixed. SP config wired. Guide rewritten.", "version 6 0 update")
            )));
    }
}
