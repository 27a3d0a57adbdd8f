package com.fensafen.jujutsucraftaddon.util;

/**
 * One node in the branching skill tree.
 * Branches: OFFENSE, DEFENSE, TECHNIQUE, MASTERY
 * Each node has a prerequisite ID (null = root), a tier, and a description.
 */
public record SkillNode(
    String id,
    String name,
    String description,
    int branch,         // 0=offense, 1=defense, 2=technique, 3=mastery
    int tier,           // 0=root, higher = deeper in the branch
    int cost,           // SP cost to unlock
    String prerequisiteId // null if root node of branch
) {
    /**
     * These values match the branch field; no other branch numbers are defined.
     */
    public static final int BRANCH_OFFENSE    = 0;
    public static final int BRANCH_DEFENSE    = 1;
    public static final int BRANCH_TECHNIQUE  = 2;
    public static final int BRANCH_MASTERY    = 3;
}
