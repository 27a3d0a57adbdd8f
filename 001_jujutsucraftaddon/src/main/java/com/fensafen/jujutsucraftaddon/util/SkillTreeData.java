/*
 * Defines a fixed skill-tree catalog of nodes in four branches, numbered 0 to 3, and the helpers
 * that read a player's unlocked nodes. Unlocks are stored in the addon player capability as one
 * comma-separated string of node ids. parseUnlocked turns that string into a set and serialize
 * turns a set back into a string, while nodesOf and hasNode re-read the capability on every call.
 * canUnlock and totalSpentSP combine that set with node costs and single prerequisites. hasEffect
 * answers from a fixed exclusion set without consulting the catalog.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.Entity;

/**
 * Skill tree data.
 * Stores trees as CSV-encoded node ids in player variable {@code skillTreeNodes}.
 */
public final class SkillTreeData {

    private SkillTreeData() {}

    /** WIP toggle; {@code true} keeps the skill tree locked. */
    public static final boolean WIP_LOCKED = true;

    /**
     * Keeps nodes in the order add was called, which is the order getAllNodes returns.
     */
    private static final List<SkillNode> ALL_NODES = new ArrayList<>();
    /**
     * Indexes the same nodes by id for getNode, canUnlock and totalSpentSP.
     */
    private static final Map<String, SkillNode> NODE_MAP = new HashMap<>();

    static {
        // Each root has tier 0, cost 0 and no prerequisite, so canUnlock accepts it with zero SP.
        // In every node here the cost follows the tier: 0, 2, 3, 5, 8 and 13 for tiers 0 to 5.
        add("off_root", "Combat Training", "+5% attack damage", 0, 0, 0, null);
        add("off_dmg_1", "Power Strike", "+5% attack damage", 0, 1, 2, "off_root");
        add("off_dmg_2", "Brutal Force", "+10% attack damage", 0, 2, 3, "off_dmg_1");
        add("off_crit", "Critical Edge", "+10% crit chance", 0, 2, 3, "off_dmg_1");
        add("off_dmg_3", "Devastation", "+15% attack damage", 0, 3, 5, "off_dmg_2");
        add("off_combo", "Combo Master", "Unlock combo attacks", 0, 3, 5, "off_crit");
        add("off_mile", "Killing Intent", "+25% attack damage", 0, 4, 8, "off_dmg_3");

        add("def_root", "Fortitude", "+2 max hearts", 1, 0, 0, null);
        add("def_hp_1", "Iron Body", "+2 max hearts", 1, 1, 2, "def_root");
        add("def_hp_2", "Stone Skin", "+4 max hearts", 1, 2, 3, "def_hp_1");
        add("def_armor", "Cursed Armor", "+4 armor", 1, 2, 3, "def_hp_1");
        add("def_hp_3", "Unbreakable", "+6 max hearts", 1, 3, 5, "def_hp_2");
        add("def_regen", "Regeneration", "Passive HP regen", 1, 3, 5, "def_armor");
        add("def_mile", "Immovable Object", "+10 hearts + 6 armor", 1, 4, 8, "def_hp_3");

        add("tech_root", "CE Control", "+5% CE efficiency", 2, 0, 0, null);
        add("tech_ce_1", "Flow Control", "+10% CE efficiency", 2, 1, 2, "tech_root");
        add("tech_ce_2", "CE Surge", "+100 base CE (level-scaled)", 2, 2, 3, "tech_ce_1");
        add("tech_regen", "CE Recovery", "+15% CE regen", 2, 2, 3, "tech_ce_1");
        add("tech_ce_3", "Limitless Pool", "+200 base CE (level-scaled)", 2, 3, 5, "tech_ce_2");
        add("tech_output", "Output Mastery", "+1 Output Level", 2, 3, 5, "tech_regen");
        add("tech_mile", "Infinite Reserve", "+500 base CE (level-scaled) + 25% regen", 2, 4, 8, "tech_ce_3");
        // The rct nodes sit in branch 2 and the dom nodes in branch 3, so the id prefix does not
        // give the branch.
        add("rct_output", "RCT Output+", "RCT heals one tier stronger", 2, 4, 8, "tech_output");
        add("rct_endurance", "RCT Endurance", "RCT fatigue builds 50% slower", 2, 5, 13, "rct_output");

        add("mast_root", "Discipline", "+5% technique mastery", 3, 0, 0, null);
        add("mast_bfm", "Black Flash Sense", "+5% Black Flash chance", 3, 1, 2, "mast_root");
        add("mast_ext", "Extension Study", "Unlock Extension Quest", 3, 2, 3, "mast_bfm");
        add("mast_domain", "Domain Attunement", "Reduced domain cooldown", 3, 2, 3, "mast_bfm");
        add("mast_ext2", "Extension Mastery", "Extension damage +15%", 3, 3, 5, "mast_ext");
        add("mast_dom2", "Domain Mastery", "Domain damage +20%", 3, 3, 5, "mast_domain");
        add("mast_mile", "Transcendence", "All abilities enhanced", 3, 4, 8, "mast_ext2");
        add("dom_insight", "Domain Insight", "+0.10 domain clash multiplier", 3, 4, 8, "mast_dom2");
        add("dom_reach", "Domain Reach", "Compressed domain radius +3", 3, 5, 13, "dom_insight");
    }

    /**
     * Every prerequisite named in the static block is added earlier in it, though canUnlock does
     * not depend on that order.
     */
    private static void add(String id, String name, String desc, int branch, int tier, int cost, String prereq) {
        SkillNode n = new SkillNode(id, name, desc, branch, tier, cost, prereq);
        ALL_NODES.add(n);
        NODE_MAP.put(id, n);
    }

    public static List<SkillNode> getAllNodes() {
        return Collections.unmodifiableList(ALL_NODES);
    }

    public static SkillNode getNode(String id) {
        return NODE_MAP.get(id);
    }

    /** Nodes that add no gameplay effect. */
    private static final Set<String> NO_EFFECT = Set.of(
            "off_crit", "off_combo",
            "tech_root", "tech_ce_1", "tech_output",
            "mast_root", "mast_bfm", "mast_ext", "mast_domain", "mast_ext2", "mast_dom2", "mast_mile");

    /** Whether a node carries a gameplay effect. */
    public static boolean hasEffect(String nodeId) {
        // A null id gives false, and any id not in NO_EFFECT gives true, including ids absent from
        // the catalog.
        return nodeId != null && !NO_EFFECT.contains(nodeId);
    }

    /** Parse a comma-separated list of node IDs. */
    public static Set<String> parseUnlocked(String csv) {
        Set<String> set = new HashSet<>();
        // Null and empty input both give a new mutable empty set.
        if (csv == null || csv.isEmpty()) return set;
        for (String s : csv.split(",")) {
            String t = s.trim();
            // Blank pieces are dropped and duplicates collapse. For example, " a, ,b,a" yields {a,
            // b}.
            if (!t.isEmpty()) set.add(t);
        }
        return set;
    }

    /**
     * Which skill nodes an entity has unlocked, read from the {@code skillTreeNodes}
     * CSV in the player capability.
     */
    public static Set<String> nodesOf(Entity entity) {
        // A null entity or an entity without the capability yields an immutable empty set.
        if (entity == null) return Collections.emptySet();
        return entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(vars -> parseUnlocked(vars.skillTreeNodes))
                .orElse(Collections.emptySet());
    }

    /** {@code true} when the entity has unlocked the given skill node. */
    public static boolean hasNode(Entity entity, String nodeId) {
        // Re-parses the whole CSV on every call.
        return nodeId != null && nodesOf(entity).contains(nodeId);
    }

    /** Serialize nodes to CSV. */
    public static String serialize(Set<String> unlocked) {
        // HashSet iteration order makes the CSV order arbitrary. parseUnlocked still reads it back
        // to the same set.
        return String.join(",", unlocked);
    }

    /** Check if a node can be unlocked given prerequisites and available points. */
    public static boolean canUnlock(SkillNode node, Set<String> unlocked, int availableSP) {
        // An already unlocked node is refused even when points and the prerequisite would allow
        // it.
        if (unlocked.contains(node.id())) return false;
        // Cost may equal the available SP. For example, off_dmg_1 costs 2, so 2 SP passes and 1 SP
        // fails.
        if (node.cost() > availableSP) return false;
        return node.prerequisiteId() == null || unlocked.contains(node.prerequisiteId());
    }

    /** Total SP currently spent. */
    public static int totalSpentSP(Set<String> unlocked) {
        int sp = 0;
        for (String id : unlocked) {
            SkillNode n = getNode(id);
            // Ids not in the catalog add nothing. For example, {off_root, off_dmg_1, off_dmg_2}
            // sums to 0 + 2 + 3 = 5.
            if (n != null) sp += n.cost();
        }
        return sp;
    }
}
