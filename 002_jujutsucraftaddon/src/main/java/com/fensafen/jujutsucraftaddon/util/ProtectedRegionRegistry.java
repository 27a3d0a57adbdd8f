/*
 * Keeps an in-memory list of named, dimension-bound block cuboids and answers whether a point lies
 * inside one, or just outside one within a buffer distance. Every public method is synchronized on
 * the class, so REGIONS and the loaded flag are read and changed under one lock. The add, remove
 * and clear methods write the whole list back as a pretty-printed JSON array through save. save
 * does nothing until load has run without a read or parse error, so load should run once a server
 * exists, since both methods find the file through the current server.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * JJKUR: Named protected regions, each bound to one dimension.
 * Persisted as JSON in the world folder of the running server.
 */
public final class ProtectedRegionRegistry {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The captured generic type makes Gson build a ProtectedRegion for each array element on load
     * and write the list in the same shape on save.
     */
    private static final Type LIST_TYPE = new TypeToken<List<ProtectedRegion>>() {}.getType();
    private static final String FILE_NAME = "jjkur_protected_regions.json";

    private static final List<ProtectedRegion> REGIONS = new ArrayList<>();
    /**
     * Stays false until load completes, and save checks it, so a save before load or after a
     * failed load never replaces the file on disk.
     */
    private static boolean loaded = false;

    private ProtectedRegionRegistry() {}

    /** A single named protected cube. Coordinates are inclusive block ranges. */
    public static final class ProtectedRegion {
        public String name;
        public String dimension;

        public int x1, y1, z1;
        public int x2, y2, z2;

        public ProtectedRegion() {}

        /**
         * Corners may come in any order because each axis is sorted: corners (5,64,-3) and
         * (1,70,2) give x 1..5, y 64..70 and z -3..2, so x1<=x2, y1<=y2 and z1<=z2 always hold.
         */
        public ProtectedRegion(String name, ResourceLocation dim, BlockPos corner1, BlockPos corner2) {
            this.name = name;
            this.dimension = dim.toString();
            this.x1 = Math.min(corner1.m_123341_(), corner2.m_123341_());
            this.y1 = Math.min(corner1.m_123342_(), corner2.m_123342_());
            this.z1 = Math.min(corner1.m_123343_(), corner2.m_123343_());
            this.x2 = Math.max(corner1.m_123341_(), corner2.m_123341_());
            this.y2 = Math.max(corner1.m_123342_(), corner2.m_123342_());
            this.z2 = Math.max(corner1.m_123343_(), corner2.m_123343_());
        }

        public boolean contains(ResourceLocation dim, double x, double y, double z) {
            if (!this.dimension.equals(dim.toString())) return false;
            // The +1 turns the inclusive block range into the outer face of the last block: for
            // x1=0 and x2=2, any x from 0.0 to 3.0 matches, including a point exactly on the far
            // face.
            return x >= x1 && x <= x2 + 1
                && y >= y1 && y <= y2 + 1
                && z >= z1 && z <= z2 + 1;
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "%s [%s] (%d,%d,%d) -> (%d,%d,%d)",
                name, dimension, x1, y1, z1, x2, y2, z2);
        }
    }

    /**
     * Returns a new list holding the same region objects, so callers can iterate it without the
     * lock, but changing a region's fields changes the stored entry.
     */
    public static synchronized List<ProtectedRegion> all() {
        return new ArrayList<>(REGIONS);
    }

    public static synchronized boolean add(ProtectedRegion region) {
        if (region == null || region.name == null || region.name.isEmpty()) return false;
        // Names are unique regardless of case, so adding "Spawn" replaces an existing "spawn"
        // instead of creating a second entry.
        REGIONS.removeIf(r -> r.name.equalsIgnoreCase(region.name));
        REGIONS.add(region);
        save();
        return true;
    }

    public static synchronized boolean remove(String name) {
        if (name == null) return false;
        boolean removed = REGIONS.removeIf(r -> r.name.equalsIgnoreCase(name));
        if (removed) save();
        return removed;
    }

    public static synchronized void clear() {
        REGIONS.clear();
        save();
    }

    /** Returns true when (x,y,z) in the given level lies inside any protected region. */
    public static synchronized boolean isProtected(Level level, double x, double y, double z) {
        if (level == null || REGIONS.isEmpty()) return false;
        ResourceLocation dim = level.m_46472_().m_135782_();
        for (ProtectedRegion r : REGIONS) {
            if (r.contains(dim, x, y, z)) return true;
        }
        return false;
    }

    public static synchronized boolean isProtected(Level level, BlockPos pos) {
        // Block positions test the block's center.
        return isProtected(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
    }

    /**
     * Returns true when (x,y,z) lies outside a region of the same dimension but within
     * {@code buffer} blocks of its border on every axis. Being inside a region yields false.
     */
    public static synchronized boolean isInBufferZone(Level level, double x, double y, double z, int buffer) {
        if (level == null || REGIONS.isEmpty()) return false;
        ResourceLocation dim = level.m_46472_().m_135782_();
        for (ProtectedRegion r : REGIONS) {
            // Regions in other dimensions are skipped here and not only by contains, so their
            // distances are never measured.
            if (!r.dimension.equals(dim.toString())) continue;
            // Regions are checked in list order, and the first one that either contains the point
            // or has it within buffer decides the result.
            if (r.contains(dim, x, y, z)) return false;
            // Distance to the box on one axis, which is zero when the coordinate lies within the
            // box's span: for x1=0, x2=2 and x=5.0 it is max(max(-5,0), 5-3) = 2.
            double dx = Math.max(Math.max(r.x1 - x, 0), x - (r.x2 + 1));
            double dy = Math.max(Math.max(r.y1 - y, 0), y - (r.y2 + 1));
            double dz = Math.max(Math.max(r.z1 - z, 0), z - (r.z2 + 1));
            // All three axes must be within buffer. A point outside the box has some axis distance
            // above zero, so a buffer of 0 or less never returns true.
            if (dx <= buffer && dy <= buffer && dz <= buffer) return true;
        }
        return false;
    }

    private static Path filePath() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Without a running server there is no world folder, so load treats the registry as empty
        // and save skips writing.
        if (server == null) return null;
        return server.m_129843_(LevelResource.f_78182_).resolve(FILE_NAME);
    }

    public static synchronized void load() {
        // State is reset first, so a failed read leaves an empty list with loaded still false.
        REGIONS.clear();
        loaded = false;
        Path path = filePath();
        if (path == null || !Files.exists(path)) {
            // A missing file means an empty registry that is still marked loaded, so the next save
            // creates the file.
            loaded = true;
            return;
        }
        try {
            String json = new String(java.nio.file.Files.readAllBytes(path));
            List<ProtectedRegion> list = GSON.fromJson(json, LIST_TYPE);
            if (list != null) {
                for (ProtectedRegion r : list) {
                    // Entries without a name or dimension are dropped, because contains and the
                    // name matching in add and remove dereference those fields.
                    if (r != null && r.name != null && r.dimension != null) REGIONS.add(r);
                }
            }
            loaded = true;
            JujutsucraftaddonMod.LOGGER.info("[JJKUR] Loaded {} protected region(s)", REGIONS.size());
        } catch (IOException | JsonParseException e) {
            JujutsucraftaddonMod.LOGGER.error("[JJKUR] Failed to load protected regions", e);
        }
    }

    public static synchronized void save() {
        if (!loaded) return;
        Path path = filePath();
        if (path == null) return;
        try {
            // The parent folder is created if absent, and the whole list is rewritten on each
            // save.
            java.nio.file.Files.createDirectories(path.getParent());
            String json = GSON.toJson(REGIONS, LIST_TYPE);
            java.nio.file.Files.write(path, json.getBytes());
        } catch (IOException e) {
            JujutsucraftaddonMod.LOGGER.error("[JJKUR] Failed to save protected regions", e);
        }
    }
}
