/*
 * Describes a rank by name, priority and permission set; ClanManager compares priorities to decide
 * who may act on whom, with a smaller number ranking higher. Factory methods build the default
 * ranks, and the nested Serializer is registered with ClanManager's Gson to write and read ranks
 * as JSON objects.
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
 * Rank definition within a clan.
 * Priority: lower number = higher rank (-1 = owner).
 */
public class ClanRank {
    private String name;
    private int priority;
    /**
     * Always an EnumSet copy of what the constructor received, so later changes to the caller's
     * set do not reach the rank; getPermissions hands out this live set.
     */
    private final Set<ClanPermission> permissions;

    public ClanRank(String name, int priority, Set<ClanPermission> permissions) {
        this.name = name;
        this.priority = priority;
        this.permissions = EnumSet.noneOf(ClanPermission.class);
        this.permissions.addAll(permissions);
    }

    public String getName() { return name; }
    public int getPriority() { return priority; }
    public Set<ClanPermission> getPermissions() { return permissions; }

    public void setName(String name) { this.name = name; }
    public void setPriority(int priority) { this.priority = priority; }

    public boolean hasPermission(ClanPermission perm) {
        return permissions.contains(perm);
    }

    public void addPermission(ClanPermission perm) { permissions.add(perm); }
    public void removePermission(ClanPermission perm) { permissions.remove(perm); }

    /**
     * Factory methods for the default ranks.
     */
    public static ClanRank createOwner() {
        // Owner and Leader get every constant; -1 being below 0 lets the owner outrank a leader in
        // priority comparisons.
        return new ClanRank("Owner", -1, EnumSet.allOf(ClanPermission.class));
    }

    public static ClanRank createLeader() {
        return new ClanRank("Leader", 0, EnumSet.allOf(ClanPermission.class));
    }

    public static ClanRank createOfficer() {
        return new ClanRank("Officer", 1, EnumSet.of(
                ClanPermission.INVITE, ClanPermission.KICK, ClanPermission.EDIT_SETTINGS));
    }

    public static ClanRank createMember() {
        // Priority 99 places Member well below Officer (1), and this rank's hasPermission returns
        // false for every flag.
        return new ClanRank("Member", 99, EnumSet.noneOf(ClanPermission.class));
    }

    // ─── Gson Serializer ──────────────────────────────────────────

    public static class Serializer implements JsonSerializer<ClanRank>, JsonDeserializer<ClanRank> {
        @Override
        public JsonElement serialize(ClanRank src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            obj.addProperty("name", src.name);
            obj.addProperty("priority", src.priority);
            JsonArray perms = new JsonArray();
            for (ClanPermission p : src.permissions) {
                // Permissions are written by constant name, for example ["INVITE","KICK"].
                perms.add(p.name());
            }
            obj.add("permissions", perms);
            return obj;
        }

        @Override
        public ClanRank deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            // Name and priority must be present; a missing permissions array gives an empty set.
            String name = obj.get("name").getAsString();
            int priority = obj.get("priority").getAsInt();
            Set<ClanPermission> perms = EnumSet.noneOf(ClanPermission.class);
            if (obj.has("permissions")) {
                for (JsonElement e : obj.getAsJsonArray("permissions")) {
                    try {
                        // Names that are no longer constants of ClanPermission are skipped rather
                        // than failing the load.
                        perms.add(ClanPermission.valueOf(e.getAsString()));
                    } catch (IllegalArgumentException ignored) {}
                }
            }
            return new ClanRank(name, priority, perms);
        }
    }
}
