/*
 * Enumerates the fourteen clan permissions; each constant fixes a one-character key, a short label
 * and a longer description at construction and only exposes them through getters.
 */
package com.fensafen.jujutsucraftaddon.clan;

/**
 * Granular per-member permissions, each with a single-letter key, a short label and a description.
 */
public enum ClanPermission {
    /**
     * Constant names are what ClanRank's serializer stores, and its loader skips names it cannot
     * resolve, so renaming a constant silently drops that permission from saved ranks.
     */
    INVITE('I',"Invite",           "Invite players"),
    KICK('K',"Kick",             "Kick members"),
    EDIT_SETTINGS('S',"Settings",         "Edit tag, color, rules, emblem"),
    EDIT_RANKS('R',"Ranks",            "Create, edit, sort and delete ranks"),
    MANAGE_TERRITORY('T',"Claim",            "Claim land (chunks)"),
    TRANSFER_LEADERSHIP('L',"Leader",           "Appoint leaders"),
    BUILD('B',"Build",            "Build: blocks, buckets, frames, armor stands"),
    CONTAINERS('C',"Chests",           "Open chests and other containers"),
    INTERACT('U',"Doors",            "Use doors, levers, buttons and other blocks"),
    DIPLOMACY('D',"Diplo",            "Alliances and wars"),
    RENAME('N',"Rename",           "Rename the clan"),
    UNCLAIM('F',"Unclaim",          "Unclaim land (free chunks)"),
    BAN('E',"Ban",              "Ban and unban players"),
    ASSIGN_RANKS('A',"Assign",           "Give members a rank");

    private final char key;
    private final String label;
    /**
     * Holds the third constructor argument, the long description, not the label.
     */
    private final String displayName;

    ClanPermission(char key, String label, String displayName) { this.key = key; this.label = label; this.displayName = displayName; }

    public char getKey() { return key; }
    public String getLabel() { return label; }
    public String getDisplayName() { return displayName; }
}
