/*
 * Holds the fixed skill tree and the rules for unlocking nodes against a set of unlocked ids. The
 * static block registers 28 nodes, seven per branch, each with a tier, an SP cost and a
 * prerequisite id. parseUnlocked and serialize convert between a comma-separated string and that
 * set. canUnlock checks one node against the set and the spendable points, and totalSpentSP adds
 * up the costs of the set's nodes. The list and map are filled once when the class loads and are
 * only read after that.
 */
package com.fensafen.jujutsucraftaddon.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static registry of all skill tree nodes.
 * Tree layout per branch:
 *
 *  OFFENSE:     off_root → off_dmg_1 → off_dmg_2 → off_dmg_3 → off_mile
 *                                    ↘ off_crit
 *               off_crit → off_combo
 *
 *  DEFENSE:     def_root → def_hp_1 → def_hp_2 → def_hp_3 → def_mile
 *                                   ↘ def_armor
 *               def_armor → def_regen
 *
 *  TECHNIQUE:   tech_root → tech_ce_1 → tech_ce_2 → tech_ce_3 → tech_mile
 *                                     ↘ tech_regen
 *               tech_regen → tech_output
 *
 *  MASTERY:     mast_root → mast_bfm → mast_ext → mast_ext2 → mast_mile
 *                                   ↘ mast_domain → mast_dom2
 *               mast_bfm → mast_ext
 */
public final class SkillTreeData {

    private SkillTreeData() {}

    /**
     * Nodes in registration order, returned read-only by getAllNodes.
     */
    private static final List<SkillNode> ALL_NODES = new ArrayList<>();
    /**
     * Id lookup used by getNode, and through it by totalSpentSP.
     */
    private static final Map<String, SkillNode> NODE_MAP = new HashMap<>();

    static {
        // ── OFFENSE BRANCH
        add("off_root",   "Combat Training",   "+5% attack damage",          SkillNode.BRANCH_OFFENSE, 0, 0,  null);
        add("off_dmg_1",  "Power Strike",       "+5% attack damage",          SkillNode.BRANCH_OFFENSE, 1, 2,  "off_root");
        add("off_dmg_2",  "Brutal Force",       "+10% attack damage",         SkillNode.BRANCH_OFFENSE, 2, 3,  "off_dmg_1");
        add("off_crit",   "Critical Edge",      "+10% crit chance",           SkillNode.BRANCH_OFFENSE, 2, 3,  "off_dmg_1");
        add("off_dmg_3",  "Devastation",        "+15% attack damage",         SkillNode.BRANCH_OFFENSE, 3, 5,  "off_dmg_2");
        add("off_combo",  "Combo Master",       "Unlock combo attacks",       SkillNode.BRANCH_OFFENSE, 3, 5,  "off_crit");
        add("off_mile",   "Killing Intent",     "+25% attack damage",         SkillNode.BRANCH_OFFENSE, 4, 8,  "off_dmg_3");

        // ── DEFENSE BRANCH
        add("def_root",   "Fortitude",          "+2 max hearts",              SkillNode.BRANCH_DEFENSE, 0, 0,  null);
        add("def_hp_1",   "Iron Body",          "+2 max hearts",              SkillNode.BRANCH_DEFENSE, 1, 2,  "def_root");
        add("def_hp_2",   "Stone Skin",         "+4 max hearts",              SkillNode.BRANCH_DEFENSE, 2, 3,  "def_hp_1");
        add("def_armor",  "Cursed Armor",       "+4 armor",                   SkillNode.BRANCH_DEFENSE, 2, 3,  "def_hp_1");
        add("def_hp_3",   "Unbreakable",        "+6 max hearts",              SkillNode.BRANCH_DEFENSE, 3, 5,  "def_hp_2");
        add("def_regen",  "Regeneration",       "Passive HP regen",           SkillNode.BRANCH_DEFENSE, 3, 5,  "def_armor");
        add("def_mile",   "Immovable Object",   "+10 hearts + 6 armor",       SkillNode.BRANCH_DEFENSE, 4, 8,  "def_hp_3");

        // ── TECHNIQUE BRANCH
        add("tech_root",  "CE Control",         "+5% CE efficiency",          SkillNode.BRANCH_TECHNIQUE, 0, 0, null);
        add("tech_ce_1",  "Flow Control",       "+10% CE efficiency",         SkillNode.BRANCH_TECHNIQUE, 1, 2, "tech_root");
        add("tech_ce_2",  "CE Surge",           "+100 max CE",                SkillNode.BRANCH_TECHNIQUE, 2, 3, "tech_ce_1");
        add("tech_regen", "CE Recovery",        "+15% CE regen",              SkillNode.BRANCH_TECHNIQUE, 2, 3, "tech_ce_1");
        add("tech_ce_3",  "Limitless Pool",     "+200 max CE",                SkillNode.BRANCH_TECHNIQUE, 3, 5, "tech_ce_2");
        add("tech_output","Output Mastery",     "+1 Output Level",            SkillNode.BRANCH_TECHNIQUE, 3, 5, "tech_regen");
        add("tech_mile",  "Infinite Reserve",   "+500 CE + 25% regen",        SkillNode.BRANCH_TECHNIQUE, 4, 8, "tech_ce_3");

        // ── MASTERY BRANCH
        add("mast_root",  "Discipline",         "+5% technique mastery",      SkillNode.BRANCH_MASTERY, 0, 0,  null);
        add("mast_bfm",   "Black Flash Sense",  "+5% Black Flash chance",     SkillNode.BRANCH_MASTERY, 1, 2,  "mast_root");
        add("mast_ext",   "Extension Study",    "Unlock Extension Quest",     SkillNode.BRANCH_MASTERY, 2, 3,  "mast_bfm");
        add("mast_domain","Domain Insight",     "Reduced domain cooldown",    SkillNode.BRANCH_MASTERY, 2, 3,  "mast_bfm");
        add("mast_ext2",  "Extension Mastery",  "Extension damage +15%",      SkillNode.BRANCH_MASTERY, 3, 5,  "mast_ext");
        add("mast_dom2",  "Domain Mastery",     "Domain damage +20%",         SkillNode.BRANCH_MASTERY, 3, 5,  "mast_domain");
        add("mast_mile",  "Transcendence",      "All abilities enhanced",     SkillNode.BRANCH_MASTERY, 4, 8,  "mast_ext2");
    }

    /**
     * A repeated id would add a second list entry while the map kept only the later node.
     */
    private static void add(String id, String name, String desc, int branch, int tier, int cost, String prereq) {
        SkillNode node = new SkillNode(id, name, desc, branch, tier, cost, prereq);
        ALL_NODES.add(node);
        NODE_MAP.put(id, node);
    }

    public static List<SkillNode> getAllNodes() { return Collections.unmodifiableList(ALL_NODES); }
    /**
     * Null for an id that was never registered.
     */
    public static SkillNode getNode(String id) { return NODE_MAP.get(id); }

    /** Parses the comma-separated unlocked nodes string into a Set. */
    public static Set<String> parseUnlocked(String csv) {
        // Splits on commas, trims each piece and drops empty ones, so a, ,b,a gives the set {a,
        // b}. Null or empty input gives an empty set.
        Set<String> set = new HashSet<>();
        if (csv == null || csv.isEmpty()) return set;
        for (String s : csv.split(",")) {
            String trimmed = s.trim();
            if (!trimmed.isEmpty()) set.add(trimmed);
        }
        return set;
    }

    /** Serializes unlocked set back to comma-separated string. */
    public static String serialize(Set<String> unlocked) {
        // Joins in the set's iteration order, which for a HashSet is not fixed, so the saved
        // string may change order from one save to the next; parseUnlocked still reads it back to
        // the same set. An empty set gives an empty string.
        return String.join(",", unlocked);
    }

    /** Returns true if a node can be unlocked given current state. */
    public static boolean canUnlock(SkillNode node, Set<String> unlocked, int availableSP) {
        // Checks run in order: already unlocked, cost above availableSP, prerequisite not
        // unlocked; any hit gives false. Equal cost passes, so a 3-SP node unlocks with exactly 3
        // SP. Only the direct prerequisite is checked, not the whole chain above it.
        if (unlocked.contains(node.id())) return false;
        if (node.cost() > availableSP) return false;
        if (node.prerequisiteId() != null && !unlocked.contains(node.prerequisiteId())) return false;
        return true;
    }

    /** Computes total spent SP based on unlocked nodes. */
    public static int totalSpentSP(Set<String> unlocked) {
        // Ids with no registered node add nothing. For example, {off_root, off_dmg_1, unknown}
        // gives 0 + 2 = 2.
        int total = 0;
        for (String id : unlocked) {
            SkillNode node = getNode(id);
            if (node != null) total += node.cost();
        }
        return total;
    }
}
