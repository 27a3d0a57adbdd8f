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
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Registry of named protected regions (axis-aligned boxes per dimension).
 *
 * <p>Persisted to {@code jjkur_protected_regions.json} in the world save directory.
 *
 * <p>API:
 * <ul>
 *   <li>{@link #add(ProtectedRegion)} / {@link #remove(String)} / {@link #all()}</li>
 *   <li>{@link #isProtected(Level, double, double, double)} — point check</li>
 *   <li>{@link #isInBufferZone(Level, double, double, double, int)} — point outside a region but within
 *   {@code buffer} blocks of its edge on every axis</li>
 * </ul>
 *
 * <p>Small AABB list, no spatial index.
 */
public final class ProtectedRegionRegistry {
    private ProtectedRegionRegistry() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type LIST_TYPE = new TypeToken<List<ProtectedRegion>>() {}.getType();
    private static final String FILE_NAME = "jjkur_protected_regions.json";

    /** Simple AABB record with persisted dimension. */
    public static final class ProtectedRegion {
        public String name;
        public String dimension;   // e.g. "minecraft:overworld"
        public int x1, y1, z1;     // inclusive low corner
        public int x2, y2, z2;     // inclusive high corner

        /**
         * Used by Gson. Loaded corners are taken as stored and are not reordered by min/max.
         */
        public ProtectedRegion() {}

        /**
         * Corners may be given in either order. With (5,0,2) and (1,4,8) the region is (1,0,2) ->
         * (5,4,8).
         */
        public ProtectedRegion(String name, ResourceLocation dim, BlockPos a, BlockPos b) {
            this.name = name;
            this.dimension = dim.toString();
            this.x1 = Math.min(a.m_123341_(), b.m_123341_());
            this.y1 = Math.min(a.m_123342_(), b.m_123342_());
            this.z1 = Math.min(a.m_123343_(), b.m_123343_());
            this.x2 = Math.max(a.m_123341_(), b.m_123341_());
            this.y2 = Math.max(a.m_123342_(), b.m_123342_());
            this.z2 = Math.max(a.m_123343_(), b.m_123343_());
        }

        /**
         * Bounds are block-inclusive: the high face is x2 + 1. With x1=0 and x2=9, x=10.0 counts
         * as inside and x=10.01 does not. A region in another dimension never matches.
         */
        public boolean contains(ResourceLocation dim, double x, double y, double z) {
            if (!dimension.equals(dim.toString())) return false;
            return x >= x1 && x <= (x2 + 1)
                && y >= y1 && y <= (y2 + 1)
                && z >= z1 && z <= (z2 + 1);
        }

        @Override
        public String toString() {
            return String.format(java.util.Locale.ROOT,
                "%s [%s] (%d,%d,%d) -> (%d,%d,%d)",
                name, dimension, x1, y1, z1, x2, y2, z2);
        }
    }

    /**
     * Copy-on-write lets isProtected and isInBufferZone iterate without the lock while the
     * synchronized mutators change the list.
     */
    private static final List<ProtectedRegion> REGIONS = new CopyOnWriteArrayList<>();
    /**
     * Stays false until load() runs. save() does nothing before then, so the file is never
     * overwritten with a list that was not read first.
     */
    private static boolean loaded = false;

    public static synchronized List<ProtectedRegion> all() {
        // Returns a copy; changing it does not touch the registry.
        return new ArrayList<>(REGIONS);
    }

    public static synchronized boolean add(ProtectedRegion region) {
        if (region == null || region.name == null || region.name.isEmpty()) return false;
        // Names are unique ignoring case, so adding "Spawn" replaces an existing "spawn".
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

    public static boolean isProtected(Level level, double x, double y, double z) {
        if (level == null || REGIONS.isEmpty()) return false;
        ResourceLocation dim = level.m_46472_().m_135782_();
        for (ProtectedRegion r : REGIONS) {
            if (r.contains(dim, x, y, z)) return true;
        }
        return false;
    }

    public static boolean isProtected(Level level, BlockPos pos) {
        // Block positions test the block's center.
        return isProtected(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
    }

    /**
     * Walks the regions of the level's dimension in order: returns false as soon as one contains
     * (x, y, z), and true as soon as the point lies within {@code buffer} blocks of one on every axis.
     *
     * <p>Returns false when the level is null or the registry is empty.
     */
    public static boolean isInBufferZone(Level level, double x, double y, double z, int buffer) {
        if (level == null || REGIONS.isEmpty()) return false;
        ResourceLocation dim = level.m_46472_().m_135782_();
        for (ProtectedRegion r : REGIONS) {
            if (!r.dimension.equals(dim.toString())) continue;
            if (r.contains(dim, x, y, z)) return false;
            // Per-axis gap between the point and the AABB (0 when within its span)
            double dx = Math.max(Math.max(r.x1 - x, 0.0), x - (r.x2 + 1));
            double dy = Math.max(Math.max(r.y1 - y, 0.0), y - (r.y2 + 1));
            double dz = Math.max(Math.max(r.z1 - z, 0.0), z - (r.z2 + 1));
            // Example: x1=0, x2=9 spans [0,10], so x=12 gives dx=2, which is inside a buffer of 2
            // or more. An axis where the point lies within the span gives 0.
            if (dx <= buffer && dy <= buffer && dz <= buffer) return true;
        }
        return false;
    }

    private static Path filePath() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server, load finds nothing and save writes nothing.
        if (server == null) return null;
        return server.m_129843_(LevelResource.f_78182_).resolve(FILE_NAME);
    }

    public static synchronized void load() {
        // Clears first, so a missing or unreadable file leaves the registry empty. It is marked
        // loaded only when no file exists or the file was read, so a failed read is never
        // overwritten by later saves.
        REGIONS.clear();
        loaded = false;
        Path path = filePath();
        if (path == null || !Files.exists(path)) {
            loaded = true;
            return;
        }
        try {
            String json = new String(Files.readAllBytes(path));
            List<ProtectedRegion> list = GSON.fromJson(json, LIST_TYPE);
            if (list != null) {
                for (ProtectedRegion r : list) {
                    // Entries without a name or dimension are dropped, because matching and
                    // removal call methods on both.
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
            Files.createDirectories(path.getParent());
            // The whole list is written each time, so every add, remove and clear rewrites the
            // file.
            String json = GSON.toJson(REGIONS, LIST_TYPE);
            Files.write(path, json.getBytes());
        } catch (IOException e) {
            JujutsucraftaddonMod.LOGGER.error("[JJKUR] Failed to save protected regions", e);
        }
    }
}
