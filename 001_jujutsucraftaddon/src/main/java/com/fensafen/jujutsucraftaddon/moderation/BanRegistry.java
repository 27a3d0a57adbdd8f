package com.fensafen.jujutsucraftaddon.moderation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-side, persisted ban and mute registry with an optional finite expiration
 * time. Stored as a {@link SavedData} file under
 * {@code <world>/data/jjkur_moderation.dat} so ban state survives server
 * restarts.
 *
 * <p>All times are stored as Unix milliseconds since epoch. A value of {@code 0}
 * means the entry is permanently in effect, and any other value is the unix time
 * (in ms) at which it expires. Per-call expiry getters lazily prune
 * entries whose deadline has already passed.
 */
public final class BanRegistry extends SavedData {
    /**
     * This id also names the saved-data file, so a different id would not find the bans and mutes
     * saved under this one.
     */
    public static final String DATA_ID = "jjkur_moderation";

    /** A single ban or mute record. Stored inside the parent registry; this value-object is immutable. */
    public static final class Entry {
        public final UUID target;
        public final String reason;
        /**
         * Unix-millis epoch at which the entry stops applying, or {@code 0} for permanent.
         */
        public final long expiresAtMillis;
        /** UUID of the staff member who issued the entry, or {@code null} if none was given. */
        public final UUID issuer;

        public Entry(UUID target, String reason, long expiresAtMillis, UUID issuer) {
            this.target = target;
            this.reason = reason;
            this.expiresAtMillis = expiresAtMillis;
            this.issuer = issuer;
        }

        /**
         * Only a positive deadline can expire, so 0 or a negative value never does. The deadline
         * itself counts as expired: expires 1000 with now 1000 gives true.
         */
        public boolean isExpired(long nowMillis) {
            return expiresAtMillis > 0L && nowMillis >= expiresAtMillis;
        }

        public long remainingMillis(long nowMillis) {
            // Permanent entries report Long.MAX_VALUE and others clamp at 0. With expires 5000,
            // now 3000 gives 2000 and now 6000 gives 0.
            if (expiresAtMillis == 0L) return Long.MAX_VALUE;
            return Math.max(0L, expiresAtMillis - nowMillis);
        }

        CompoundTag toTag() {
            CompoundTag t = new CompoundTag();
            t.m_128362_("target", target);
            // A null reason is written as an empty string, so fromTag returns "" rather than null.
            t.m_128359_("reason", reason != null ? reason : "");
            t.m_128356_("expiresAtMillis", expiresAtMillis);
            // The key is omitted for a null issuer; fromTag checks whether the key is present to
            // restore null.
            if (issuer != null) t.m_128362_("issuer", issuer);
            return t;
        }

        static Entry fromTag(CompoundTag t) {
            UUID target = t.m_128342_("target");
            String reason = t.m_128461_("reason");
            long exp = t.m_128454_("expiresAtMillis");
            UUID issuer = t.m_128403_("issuer") ? t.m_128342_("issuer") : null;
            return new Entry(target, reason, exp, issuer);
        }
    }

    /**
     * Keyed by target, so each player holds at most one ban and one mute, and a new one replaces
     * the old.
     */
    private final Map<UUID, Entry> bans = new HashMap<>();
    private final Map<UUID, Entry> mutes = new HashMap<>();

    // ─── Obtention ───

    /** Get (or create) the registry attached to the overworld. */
    public static BanRegistry get(MinecraftServer server) {
        // Unlike tryGet, a missing server or overworld is an error here.
        if (server == null) {
            throw new IllegalStateException("BanRegistry.get called with null server");
        }
        ServerLevel overworld = server.m_129783_();
        if (overworld == null) {
            throw new IllegalStateException("BanRegistry not available: overworld not loaded yet");
        }
        return overworld.m_8895_().m_164861_(
                BanRegistry::load,
                BanRegistry::new,
                DATA_ID);
    }

    /**
     * Attempts to retrieve the attached registry; returns {@code null} instead
     * of throwing if there is no server or the overworld isn't loaded yet.
     */
    @Nullable
    public static BanRegistry tryGet(MinecraftServer server) {
        if (server == null) return null;
        ServerLevel overworld = server.m_129783_();
        if (overworld == null) return null;
        return overworld.m_8895_().m_164861_(
                BanRegistry::load,
                BanRegistry::new,
                DATA_ID);
    }

    // ─── Bans ───

    public void ban(UUID target, String reason, long expiresAtMillis, @Nullable UUID issuer) {
        bans.put(target, new Entry(target, reason, expiresAtMillis, issuer));
        m_77762_();
    }

    public void unban(UUID target) {
        if (bans.remove(target) != null) m_77762_();
    }

    /**
     * Returns the active ban entry for {@code target}, or {@code null} if
     * there is no ban OR if the ban has already expired. When the ban is found
     * but expired, it is removed from the registry as a side effect.
     */
    @Nullable
    public Entry getBan(UUID target) {
        Entry e = bans.get(target);
        if (e == null) return null;
        // A lookup can change the registry: an expired entry is removed and m_77762_ is called.
        if (e.isExpired(System.currentTimeMillis())) {
            bans.remove(target);
            m_77762_();
            return null;
        }
        return e;
    }

    public boolean isBanned(UUID target) {
        return getBan(target) != null;
    }

    // ─── Mutes ───

    public void mute(UUID target, String reason, long expiresAtMillis, @Nullable UUID issuer) {
        mutes.put(target, new Entry(target, reason, expiresAtMillis, issuer));
        m_77762_();
    }

    public void unmute(UUID target) {
        if (mutes.remove(target) != null) m_77762_();
    }

    @Nullable
    public Entry getMute(UUID target) {
        Entry e = mutes.get(target);
        if (e == null) return null;
        if (e.isExpired(System.currentTimeMillis())) {
            mutes.remove(target);
            m_77762_();
            return null;
        }
        return e;
    }

    public boolean isMuted(UUID target) {
        return getMute(target) != null;
    }

    /**
     * Drops every ban/mute whose deadline has elapsed, without waiting for
     * individual {@link #getBan} / {@link #getMute} hits.
     */
    public void pruneExpired() {
        long now = System.currentTimeMillis();
        // |= rather than || so mutes are pruned even when a ban was already dropped.
        boolean anyDropped = bans.values().removeIf(e -> e.isExpired(now));
        anyDropped |= mutes.values().removeIf(e -> e.isExpired(now));
        if (anyDropped) m_77762_();
    }

    // ─── SavedData IO ───

    public static BanRegistry load(CompoundTag root) {
        BanRegistry r = new BanRegistry();
        // A missing or differently typed key leaves the map empty instead of failing.
        if (root.m_128425_("bans", Tag.TAG_LIST)) {
            ListTag list = root.m_128437_("bans", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                // Expired entries load as they are and go only on lookup or pruneExpired. When a
                // target repeats, the last entry read wins.
                Entry e = Entry.fromTag(list.m_128728_(i));
                r.bans.put(e.target, e);
            }
        }
        if (root.m_128425_("mutes", Tag.TAG_LIST)) {
            ListTag list = root.m_128437_("mutes", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                Entry e = Entry.fromTag(list.m_128728_(i));
                r.mutes.put(e.target, e);
            }
        }
        return r;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        ListTag bansList = new ListTag();
        // Entries are written in HashMap order, which load does not depend on because it keys them
        // by target. Both lists are written even when empty.
        for (Entry e : bans.values()) bansList.add(e.toTag());
        root.m_128365_("bans", bansList);

        ListTag mutesList = new ListTag();
        for (Entry e : mutes.values()) mutesList.add(e.toTag());
        root.m_128365_("mutes", mutesList);
        return root;
    }
}
