/*
 * Rights a rank can hold, each with a readable label; saved ranks store constant names, so a
 * renamed constant is dropped when ranks are loaded.
 */
package com.fensafen.jujutsucraftaddon.clan;

/**
 * Clan permission flags for member actions.
 */
public enum ClanPermission {
    INVITE("Invite Players"),
    KICK("Kick Members"),
    EDIT_SETTINGS("Edit Clan Settings"),
    EDIT_RANKS("Manage Ranks"),
    MANAGE_TERRITORY("Manage Territory"),
    TRANSFER_LEADERSHIP("Transfer Leadership");

    private final String displayName;

    ClanPermission(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() { return displayName; }
}
