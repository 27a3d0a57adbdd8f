/*
 * Holds the server's protected structure claims as saved data and stores them in NBT under a
 * "Claims" list. Each claim is keyed by its dimension plus its packed anchor position. There can
 * be at most one claim per anchor per dimension, and a later put on the same anchor replaces the
 * earlier one. Lookups by owner, by position and by overlap scan all claims in insertion order and
 * return the first match. put and a successful removeByAnchor mark the data dirty so that changes
 * get saved.
 */
package com.fensafen.jujutsucraftaddon.claim;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public class JjkuStructureClaimData extends SavedData {
    public static final String DATA_NAME = "jjku_structure_claims";

    /**
     * LinkedHashMap keeps insertion order, so the find methods give the oldest matching claim when
     * several could match.
     */
    private final Map<String, StructureClaim> claims = new LinkedHashMap<>();

    public static JjkuStructureClaimData get(MinecraftServer server) {
        // Loads the data set named DATA_NAME from the server's data storage, or creates an empty
        // one when none is saved.
        return server.m_129783_().m_8895_().m_164861_(JjkuStructureClaimData::load, JjkuStructureClaimData::new, DATA_NAME);
    }

    public static JjkuStructureClaimData load(CompoundTag tag) {
        JjkuStructureClaimData data = new JjkuStructureClaimData();
        // Only compound entries are read. A missing list yields no claims.
        ListTag savedClaims = tag.m_128437_("Claims", Tag.TAG_COMPOUND);
        for (int i = 0; i < savedClaims.size(); i++) {
            StructureClaim claim = StructureClaim.load(savedClaims.m_128728_(i));
            if (claim != null) {
                // Saved entries with the same dimension and anchor collapse to one key, and the
                // later entry in the list wins.
                data.claims.put(key(claim.dimension(), claim.anchor()), claim);
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag savedClaims = new ListTag();
        for (StructureClaim claim : this.claims.values()) {
            savedClaims.add(claim.save());
        }
        tag.m_128365_("Claims", savedClaims);
        return tag;
    }

    public Collection<StructureClaim> allClaims() {
        // Returns a new list, so callers can iterate while claims are added or removed.
        return new ArrayList<>(this.claims.values());
    }

    public StructureClaim findByAnchor(String dimension, BlockPos anchor) {
        return this.claims.get(key(dimension, anchor));
    }

    /**
     * Returns null when the owner has no claim. If an owner holds several claims, only the first
     * in insertion order is returned.
     */
    public StructureClaim findByOwner(UUID owner) {
        for (StructureClaim claim : this.claims.values()) {
            if (claim.owner().equals(owner)) {
                return claim;
            }
        }
        return null;
    }

    public StructureClaim findAt(String dimension, BlockPos pos) {
        for (StructureClaim claim : this.claims.values()) {
            if (claim.dimension().equals(dimension) && claim.contains(pos)) {
                return claim;
            }
        }
        return null;
    }

    /**
     * Returns the first claim in the same dimension whose box intersects the inclusive box
     * min..max. Callers pass min as the lower corner on every axis.
     */
    public StructureClaim findOverlapping(String dimension, BlockPos min, BlockPos max) {
        for (StructureClaim claim : this.claims.values()) {
            if (claim.dimension().equals(dimension) && claim.overlaps(min, max)) {
                return claim;
            }
        }
        return null;
    }

    public void put(StructureClaim claim) {
        this.claims.put(key(claim.dimension(), claim.anchor()), claim);
        this.m_77762_();
    }

    public boolean removeByAnchor(String dimension, BlockPos anchor) {
        boolean removed = this.claims.remove(key(dimension, anchor)) != null;
        if (removed) {
            this.m_77762_();
        }
        return removed;
    }

    private static String key(String dimension, BlockPos anchor) {
        // Combines the dimension string with the anchor's packed long. Example: anchor packing to
        // 123 in "d" gives "d|123".
        return dimension + "|" + anchor.m_121878_();
    }

    public static final class StructureClaim {
        private final UUID owner;
        private final String ownerName;
        private final String dimension;
        private final BlockPos anchor;
        private final BlockPos min;
        private final BlockPos max;

        public StructureClaim(UUID owner, String ownerName, String dimension, BlockPos anchor, BlockPos min, BlockPos max) {
            this.owner = owner;
            this.ownerName = ownerName;
            this.dimension = dimension;
            this.anchor = anchor;
            this.min = min;
            this.max = max;
        }

        /**
         * Returns null when Owner, Dimension or Anchor is missing, and load then drops the entry.
         * Missing Min or Max numbers read as 0 rather than rejecting the claim.
         */
        static StructureClaim load(CompoundTag tag) {
            if (!tag.m_128403_("Owner") || !tag.m_128441_("Dimension") || !tag.m_128441_("Anchor")) {
                return null;
            }
            BlockPos min = new BlockPos(tag.m_128451_("MinX"), tag.m_128451_("MinY"), tag.m_128451_("MinZ"));
            BlockPos max = new BlockPos(tag.m_128451_("MaxX"), tag.m_128451_("MaxY"), tag.m_128451_("MaxZ"));
            return new StructureClaim(
                    tag.m_128342_("Owner"),
                    tag.m_128461_("OwnerName"),
                    tag.m_128461_("Dimension"),
                    BlockPos.m_122022_(tag.m_128454_("Anchor")),
                    min,
                    max);
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Owner", this.owner);
            tag.m_128359_("OwnerName", this.ownerName);
            tag.m_128359_("Dimension", this.dimension);
            tag.m_128356_("Anchor", this.anchor.m_121878_());
            tag.m_128405_("MinX", this.min.m_123341_());
            tag.m_128405_("MinY", this.min.m_123342_());
            tag.m_128405_("MinZ", this.min.m_123343_());
            tag.m_128405_("MaxX", this.max.m_123341_());
            tag.m_128405_("MaxY", this.max.m_123342_());
            tag.m_128405_("MaxZ", this.max.m_123343_());
            return tag;
        }

        /**
         * Bounds are inclusive on both ends. A box from (0,0,0) to (10,10,10) contains (10,10,10)
         * but not (11,10,10).
         */
        public boolean contains(BlockPos pos) {
            return pos.m_123341_() >= this.min.m_123341_() && pos.m_123341_() <= this.max.m_123341_()
                    && pos.m_123342_() >= this.min.m_123342_() && pos.m_123342_() <= this.max.m_123342_()
                    && pos.m_123343_() >= this.min.m_123343_() && pos.m_123343_() <= this.max.m_123343_();
        }

        /**
         * Standard inclusive box test that needs intersection on every axis. Boxes that only share
         * a face still overlap. For example, max x 10 against another box's min x 10 counts.
         */
        public boolean overlaps(BlockPos otherMin, BlockPos otherMax) {
            return this.min.m_123341_() <= otherMax.m_123341_() && this.max.m_123341_() >= otherMin.m_123341_()
                    && this.min.m_123342_() <= otherMax.m_123342_() && this.max.m_123342_() >= otherMin.m_123342_()
                    && this.min.m_123343_() <= otherMax.m_123343_() && this.max.m_123343_() >= otherMin.m_123343_();
        }

        public UUID owner() {
            return owner;
        }

        public String ownerName() {
            return ownerName;
        }

        public String dimension() {
            return dimension;
        }

        public BlockPos anchor() {
            return anchor;
        }

        public BlockPos min() {
            return min;
        }

        public BlockPos max() {
            return max;
        }
    }
}
