package com.fensafen.jujutsucraftaddon.clan;

import java.lang.reflect.Field;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Post-load repair for {@link ClanData} records read back from storage: restores
 * missing map fields, backfills the built-in rank definitions when none were loaded,
 * and runs the one-time permission-schema migration.
 */
final class ClanDataHealer {

    private ClanDataHealer() {}

    /**
     * Run every heal step against a freshly loaded clan. Idempotent -- safe to call on
     * an already-healed instance.
     */
    static void healAfterLoad(ClanData clan) {
        // 1. Map fields -- seeded via reflection when null or of the wrong type.
        ensureMap(clan, "members");
        // The map fields must exist before the backfill below reads getRankDefinitions.
        ensureMap(clan, "rankDefinitions");
        ensureMap(clan, "pendingInvites");

        // 2. Backfill the 4 built-in rank definitions if the loaded map is empty.
        if (clan.getRankDefinitions() != null && clan.getRankDefinitions().isEmpty()) {
            // Only an empty map is refilled; a map missing some built-ins is left as loaded.
            // Migration runs after this, so backfilled ranks pass through it too.
            clan.getRankDefinitions().put("owner", com.fensafen.jujutsucraftaddon.clan.ClanRank.createOwner());
            clan.getRankDefinitions().put("leader", com.fensafen.jujutsucraftaddon.clan.ClanRank.createLeader());
            clan.getRankDefinitions().put("officer", com.fensafen.jujutsucraftaddon.clan.ClanRank.createOfficer());
            clan.getRankDefinitions().put("member", com.fensafen.jujutsucraftaddon.clan.ClanRank.createMember());
        }

        // 3. One-time permission-schema migration (legacy saves only).
        migratePermissions(clan);
    }

    /**
     * One-time rank-permission migration, gated by the persisted schema version
     * ({@code permSchema < PERM_SCHEMA}).
     *
     * Owner and leader get every permission. Every other rank gets BUILD, CONTAINERS
     * and INTERACT, plus BAN / ASSIGN_RANKS / UNCLAIM when it already holds KICK /
     * EDIT_RANKS / MANAGE_TERRITORY. Afterwards movable rank priorities are
     * normalized and the schema version is bumped.
     */
    private static void migratePermissions(ClanData clan) {
        // Each step only adds to sets or renumbers priorities, so rerunning after a failure
        // part-way gives the same result.
        if (clan.getPermSchema() >= ClanData.PERM_SCHEMA) return; // already migrated
        Map<String, ClanRank> defs = clan.getRankDefinitions();
        if (defs == null) return;

        for (Map.Entry<String, ClanRank> e : defs.entrySet()) {
            Set<ClanPermission> p = e.getValue().getPermissions();
            if ("owner".equals(e.getKey()) || "leader".equals(e.getKey())) {
                p.addAll(EnumSet.allOf(ClanPermission.class));
                continue;
            }
            p.add(ClanPermission.BUILD);
            p.add(ClanPermission.CONTAINERS);
            p.add(ClanPermission.INTERACT);
            // Example: a rank that already has KICK also gains BAN.
            if (p.contains(ClanPermission.KICK)) p.add(ClanPermission.BAN);
            if (p.contains(ClanPermission.EDIT_RANKS)) p.add(ClanPermission.ASSIGN_RANKS);
            if (p.contains(ClanPermission.MANAGE_TERRITORY)) p.add(ClanPermission.UNCLAIM);
        }
        // Repair stale legacy priorities into a compact layer.
        clan.normalizeRankPriorities();
        // The version is bumped last, so a failure earlier leaves the clan to be migrated again on
        // the next load.
        clan.setPermSchema(ClanData.PERM_SCHEMA);
    }

    private static void ensureMap(ClanData clan, String fieldName) {
        try {
            // The name must match a declared ClanData field. After a rename this logs and skips
            // the field. Reflection is used because these fields are final and have no setter.
            Field f = ClanData.class.getDeclaredField(fieldName);
            f.setAccessible(true);
            Object current = f.get(clan);
            if (current == null) {
                // setAccessible(true) above lets Field.set write a final instance field.
                f.set(clan, new LinkedHashMap<>());
            } else if (!(current instanceof Map)) {
                // Field holds something other than a map -- replace it with a fresh empty map.
                f.set(clan, new LinkedHashMap<>());
            }
        } catch (ReflectiveOperationException e) {
            // Field missing or inaccessible; log and continue -- healing must never throw.
            System.err.println("[JJKUR Clans] Healer failed for field '" + fieldName + "': " + e.getMessage());
        }
    }
}
