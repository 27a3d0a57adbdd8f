/*
 * Replaces the death drops of the 21 dungeon bosses with the per-boss override lists stored in the
 * world's DungeonLootConfig, and leaves vanilla drops alone for any boss without one. A boss is
 * found by looking up the dying entity's exact class in a fixed table, which gives the string key
 * the config is indexed by. The handler then clears the event's drop list and rolls each override
 * entry: first its probability, then a count between its min and max. Each hit becomes an item
 * entity added to that same list, so the game spawns them like any other drop.
 */
package com.fensafen.jujutsucraftaddon.dungeon;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonChosoEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonDagonEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonGetoEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonGojoEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonHakariEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonHanamiEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonKusakabeEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonLarueEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonMahitoEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonMakiZeninEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonMegumiEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonMeiMeiEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonNanamiEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonRozetsuEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonSukunaEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonSukunaNoShirtEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonTodoEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonTojiEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonYujiEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonYukiEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonYutaEntity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Intercepts boss drops on death. If the player has set a custom loot override for
 * this boss (via the Dungeon Loot menu), we clear the vanilla drop list and roll the
 * override instead. Otherwise vanilla drops pass through untouched.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class DungeonLootManager {

    /**
     * Keys must be spelled as in DungeonLootConfig.BOSS_KEYS, because setOverride rejects any
     * other key and such a boss could never get an override.
     */
    private static final Map<Class<? extends Entity>, String> BOSS_KEYS;

    static {
        // The map is keyed by exact class, so a subclass of one of these entities gets no key and
        // keeps its vanilla drops.
        LinkedHashMap<Class<? extends Entity>, String> m = new LinkedHashMap<>();
        m.put(DungeonKusakabeEntity.class, "kusakabe");
        m.put(DungeonNanamiEntity.class, "nanami");
        m.put(DungeonMeiMeiEntity.class, "mei_mei");
        m.put(DungeonLarueEntity.class, "larue");
        m.put(DungeonTodoEntity.class, "todo");
        m.put(DungeonYukiEntity.class, "yuki");
        m.put(DungeonChosoEntity.class, "choso");
        m.put(DungeonRozetsuEntity.class, "rozetsu");
        m.put(DungeonMahitoEntity.class, "mahito");
        m.put(DungeonDagonEntity.class, "dagon");
        m.put(DungeonHanamiEntity.class, "hanami");
        m.put(DungeonSukunaNoShirtEntity.class, "sukuna_no_shirt");
        m.put(DungeonMegumiEntity.class, "megumi");
        m.put(DungeonGetoEntity.class, "geto");
        m.put(DungeonGojoEntity.class, "gojo");
        m.put(DungeonSukunaEntity.class, "sukuna");
        m.put(DungeonTojiEntity.class, "toji");
        m.put(DungeonYujiEntity.class, "yuji");
        m.put(DungeonYutaEntity.class, "yuta");
        m.put(DungeonHakariEntity.class, "hakari");
        m.put(DungeonMakiZeninEntity.class,  "maki_zenin");
        BOSS_KEYS = Collections.unmodifiableMap(m);
    }

    /**
     * LOW priority makes this run after handlers at NORMAL or higher, so clearing the list below
     * also removes drops those handlers added.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onBossDropLoot(LivingDropsEvent event) {
        Entity dying = event.getEntity();
        if (dying == null || dying.m_9236_().m_5776_()) return;
        if (!(dying.m_9236_() instanceof ServerLevel serverLevel)) return;

        String bossKey = BOSS_KEYS.get(dying.getClass());
        if (bossKey == null) return;

        // If the server has no overworld, get returns a fresh empty config, so override is null
        // and vanilla drops stay.
        DungeonLootConfig cfg = DungeonLootConfig.get(serverLevel.m_7654_());
        List<DungeonLootConfig.Entry> override = cfg.getOverride(bossKey);
        if (override == null) return; // no customization — vanilla passes through

        // Vanilla drops are removed only once an override exists; null means no customization,
        // while an empty list means drop nothing.
        event.getDrops().clear();

        // Empty override list means "drop nothing"
        if (override.isEmpty()) return;

        BlockPos pos = dying.m_20183_();
        RandomSource rng = serverLevel.m_213780_();

        for (DungeonLootConfig.Entry entry : override) {
            // The roll is a float in [0, 1), so with probability 0.25 a roll of 0.4 skips the
            // entry and 0.1 keeps it; at 1.0 the entry always drops.
            if (rng.m_188501_() > entry.probability) continue;
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(entry.itemId));
            // An id with no registered item is logged and skipped; the remaining entries still
            // roll.
            if (item == null) {
                JujutsucraftaddonMod.LOGGER.warn(
                        "[JJKUR] DungeonLoot: unknown item id `{}` in override for boss `{}` — skipping",
                        entry.itemId, bossKey);
                continue;
            }
            // Entry's constructor keeps maxCount at or above minCount. With min 2 and max 5 the
            // bound is 4, nextInt gives 0 to 3, and count ends up between 2 and 5 inclusive.
            int count = entry.minCount;
            if (entry.maxCount > entry.minCount) {
                count += rng.m_188503_(entry.maxCount - entry.minCount + 1);
            }
            ItemStack stack = new ItemStack(item, count);
            // The item is placed at the centre of the block the boss died in, and the game spawns
            // it along with the rest of the drop list.
            ItemEntity ie = new ItemEntity(serverLevel,
                    pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack);
            event.getDrops().add(ie);
        }
    }
}
