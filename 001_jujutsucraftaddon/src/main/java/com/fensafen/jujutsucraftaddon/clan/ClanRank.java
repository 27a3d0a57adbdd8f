/*
 * Models a clan rank as a mutable name and priority plus a permission set, offers four preset
 * ranks, and converts ranks to and from JSON through the nested Gson Serializer. Permission checks
 * are plain set lookups. With lower priority meaning higher authority, the presets order Owner
 * (-1) above Leader (0), Officer (1) and Member (99).
 */
package com.fensafen.jujutsucraftaddon.clan;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.EnumSet;
import java.util.Set;

/**
 * A named rank inside a clan. Preset priorities: -1 = Owner, 0 = Leader, 1 = Officer, 99 = Member.
 */
public class ClanRank {

    private String name;         // display name, e.g. "Commander"
    private int priority;        // lower = higher authority
    private final Set<ClanPermission> permissions;

    public ClanRank(String name, int priority, Set<ClanPermission> permissions) {
        this.name = name;
        this.priority = priority;
        // Copies into a fresh EnumSet so later changes to the caller's set do not reach this rank;
        // a null argument would fail on addAll.
        this.permissions = EnumSet.noneOf(ClanPermission.class);
        this.permissions.addAll(permissions);
    }

    public String getName() { return name; }
    public int getPriority() { return priority; }
    /**
     * Returns the live set, so callers that modify it change this rank's permissions directly.
     */
    public Set<ClanPermission> getPermissions() { return permissions; }

    public void setName(String name) { this.name = name; }
    public void setPriority(int priority) { this.priority = priority; }

    public boolean hasPermission(ClanPermission perm) { return permissions.contains(perm); }
    public void addPermission(ClanPermission perm) { permissions.add(perm); }
    public void removePermission(ClanPermission perm) { permissions.remove(perm); }

    // ---- presets ----

    public static ClanRank createOwner() {
        return new ClanRank("Owner", -1, EnumSet.allOf(ClanPermission.class));
    }

    public static ClanRank createLeader() {
        // Same full permission set as Owner; the two presets differ only in name and priority.
        return new ClanRank("Leader", 0, EnumSet.allOf(ClanPermission.class));
    }

    public static ClanRank createOfficer() {
        // Officers get seven permissions and lack rank editing, territory, leadership, diplomacy,
        // rename, unclaim and rank-assignment rights.
        return new ClanRank("Officer", 1, EnumSet.of(
                ClanPermission.INVITE, ClanPermission.KICK, ClanPermission.BAN,
                ClanPermission.EDIT_SETTINGS, ClanPermission.BUILD,
                ClanPermission.CONTAINERS, ClanPermission.INTERACT));
    }

    public static ClanRank createMember() {
        return new ClanRank("Member", 99, EnumSet.of(
                ClanPermission.BUILD, ClanPermission.CONTAINERS, ClanPermission.INTERACT));
    }

    // ---- GSON ----

    public static class Serializer implements JsonSerializer<ClanRank>, JsonDeserializer<ClanRank> {
        @Override
        public JsonElement serialize(ClanRank src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            obj.addProperty("name", src.name);
            obj.addProperty("priority", src.priority);
            JsonArray perms = new JsonArray();
            // EnumSet iterates in declaration order, so the array lists permissions in enum order,
            // e.g. ["INVITE","KICK","BUILD"], regardless of insertion order.
            for (ClanPermission p : src.permissions) perms.add(p.name());
            obj.add("permissions", perms);
            return obj;
        }

        @Override
        public ClanRank deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            // Missing fields fall back to the Member preset's name and priority, but a missing
            // permissions array yields an empty set, not Member's three permissions.
            String name = obj.has("name") ? obj.get("name").getAsString() : "Member";
            int priority = obj.has("priority") ? obj.get("priority").getAsInt() : 99;
            Set<ClanPermission> perms = EnumSet.noneOf(ClanPermission.class);
            if (obj.has("permissions")) {
                for (JsonElement e : obj.getAsJsonArray("permissions")) {
                    // unknown permission names are skipped
                    try { perms.add(ClanPermission.valueOf(e.getAsString())); } catch (IllegalArgumentException ignored) { }
                }
            }
            return new ClanRank(name, priority, perms);
        }
    }
}
