package com.fensafen.jujutsucraftaddon.dungeon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-side persistent storage for per-boss custom loot overrides.
 *
 * <p>For each of the 21 dungeon bosses the player can attach a list of
 * {@link Entry entries} that override the vanilla loot table. When a boss entity
 * dies, {@link DungeonLootManager} checks this config in its {@code LivingDropsEvent}
 * handler and — if an override exists — clears the vanilla drops and rolls its own list.
 *
 * <p>Bosses without an override keep their vanilla drops. Bosses with "no drops the
 * player wants" can be customized to an empty list via the menu.
 *
 * <p>The data lives in the world save (overworld dim's data storage), so it
 * travels with the world.
 */
public final class DungeonLootConfig extends SavedData {
    /**
     * Saved data is stored under this key. Renaming it leaves existing overrides behind in old
     * saves.
     */
    public static final String DATA_ID = "jjkur_dungeon_loot";

    /** Canonical list of dungeon bosses supported by the loot system. */
    public static final List<String> BOSS_KEYS = List.of(
            "kusakabe", "nanami", "mei_mei", "larue", "todo", "yuki",
            "choso", "rozetsu", "mahito", "dagon", "hanami",
            "sukuna_no_shirt", "megumi", "geto", "gojo", "sukuna",
            "toji", "yuji", "yuta", "hakari", "maki_zenin");

    /** One drop rule on a boss. */
    public static final class Entry {
        /** Full item resource id. */
        public final String itemId;
        public final int minCount;
        /**
         * Raised to at least minCount, so (3, 1) becomes a fixed count of 3. minCount itself is
         * not clamped.
         */
        public final int maxCount;
        /** 0.0 .. 1.0 — chance the entry rolls at all. */
        public final float probability;

        public Entry(String itemId, int minCount, int maxCount, float probability) {
            this.itemId = itemId;
            this.minCount = minCount;
            this.maxCount = Math.max(minCount, maxCount);
            // Clamped to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
            this.probability = Math.max(0f, Math.min(1f, probability));
        }

        CompoundTag toTag() {
            CompoundTag t = new CompoundTag();
            // The keys "id", "min", "max" and "p" make up the saved format. Renaming them breaks
            // worlds that are already saved.
            t.m_128359_("id", itemId);
            t.m_128405_("min", minCount);
            t.m_128405_("max", maxCount);
            t.m_128350_("p", probability);
            return t;
        }

        static Entry fromTag(CompoundTag t) {
            return new Entry(
                    t.m_128461_("id"),
                    t.m_128451_("min"),
                    t.m_128451_("max"),
                    t.m_128457_("p"));
        }

        /**
         * Lenient variant: returns {@code null} for an empty id or one whose parse
         * throws. Used by {@link #load(CompoundTag)} so a single corrupt entry can't
         * prevent the whole world from loading.
         */
        static Entry fromTagSafe(CompoundTag t) {
            String id = t.m_128461_("id");
            if (id == null || id.isEmpty()) return null;
            try {
                // Parsed only to check the id. A null result means the id is invalid.
                if (ResourceLocation.m_135820_(id) == null) return null;
            } catch (Throwable ignored) {
                return null;
            }
            return new Entry(id,
                    t.m_128451_("min"),
                    t.m_128451_("max"),
                    t.m_128457_("p"));
        }

        @Override public String toString() {
            // For example, "minecraft:diamond × 1-3 (50%)", or "× 2" when min equals max.
            return itemId + " × " + (minCount == maxCount ? minCount : (minCount + "-" + maxCount))
                    + " (" + Math.round(probability * 100) + "%)";
        }
    }

    private final Map<String, List<Entry>> overrides = new LinkedHashMap<>();

    public static DungeonLootConfig get(MinecraftServer server) {
        ServerLevel overworld = server.m_129783_();
        // The fresh instance is not attached to any storage, so changes made to it are not
        // persisted.
        if (overworld == null) return new DungeonLootConfig();
        return overworld.m_8895_().m_164861_(
                DungeonLootConfig::load, DungeonLootConfig::new, DATA_ID);
    }

    /** Returns the override for {@code bossKey}, or {@code null} if none. */
    public List<Entry> getOverride(String bossKey) {
        return overrides.get(bossKey);
    }

    public boolean hasOverride(String bossKey) {
        return overrides.containsKey(bossKey);
    }

    public void setOverride(String bossKey, List<Entry> entries) {
        // An unknown boss key is silently ignored.
        if (!BOSS_KEYS.contains(bossKey)) return;
        // A copy, so later changes to the caller's list can't alter the stored override.
        overrides.put(bossKey, new ArrayList<>(entries));
        // Each change to overrides is followed by this call. clearOverride and resetAll skip it
        // when nothing changed.
        m_77762_();
    }

    public void clearOverride(String bossKey) {
        if (overrides.remove(bossKey) != null) m_77762_();
    }

    public void resetAll() {
        if (!overrides.isEmpty()) {
            overrides.clear();
            m_77762_();
        }
    }

    /** Snapshot of the full override map (copied lists). */
    public Map<String, List<Entry>> snapshot() {
        Map<String, List<Entry>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<Entry>> e : overrides.entrySet()) {
            // The lists are immutable copies, so callers can't change the stored overrides through
            // the snapshot.
            copy.put(e.getKey(), List.copyOf(e.getValue()));
        }
        return Collections.unmodifiableMap(copy);
    }

    public static DungeonLootConfig load(CompoundTag root) {
        DungeonLootConfig c = new DungeonLootConfig();
        // A missing or wrongly typed "overrides" tag gives an empty config, so every boss keeps
        // its vanilla drops.
        if (!root.m_128425_("overrides", Tag.TAG_COMPOUND)) return c;
        CompoundTag overridesTag = root.m_128469_("overrides");
        for (String bossKey : overridesTag.m_128431_()) {
            // Unknown keys are discarded here, so the next save no longer writes them.
            if (!BOSS_KEYS.contains(bossKey)) continue;
            ListTag list = overridesTag.m_128437_(bossKey, Tag.TAG_COMPOUND);
            List<Entry> entries = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                Entry e = Entry.fromTagSafe(list.m_128728_(i));
                // Corrupt entries are dropped. A boss whose entries are all dropped keeps an empty
                // override and then drops nothing.
                if (e != null) entries.add(e);
            }
            c.overrides.put(bossKey, entries);
        }
        return c;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        // Empty lists are written too, so a "drop nothing" override survives a reload.
        CompoundTag overridesTag = new CompoundTag();
        for (Map.Entry<String, List<Entry>> e : overrides.entrySet()) {
            ListTag list = new ListTag();
            for (Entry entry : e.getValue()) list.add(entry.toTag());
            overridesTag.m_128365_(e.getKey(), list);
        }
        root.m_128365_("overrides", overridesTag);
        return root;
    }
}
