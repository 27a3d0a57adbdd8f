package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.admin.AdminGojoStateManager;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks and bounds transient JJC projectiles (knives, strikes, blood, scissors,
 * needles, flames) plus falling blocks flagged through {@link #track}.
 *
 * <p>Every managed entity is removed once older than performance.jjc_projectile_max_age
 * ticks or once its position or motion is no longer finite. Managed entities
 * loaded back from disk are dropped on join.</p>
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class JjcTransientEntityReaper {

    /** Game-change key: maximum lifetime in ticks before a managed projectile is removed. */
    public static final String MAX_AGE_KEY = "performance.jjc_projectile_max_age";
    /** Game-change key enabling the throttled rotation probe log. */
    public static final String NAN_PROBE_KEY = "performance.nan_rotation_probe";

    /** Persistent-data flag marking hand-tracked transient entities. */
    private static final String TAG = "jjkuTransient";
    /**
     * Ageing is checked only on sweeps, so removal can lag the age cap by up to 19 ticks.
     */
    private static final int SWEEP_TICKS = 20;        // sweep once per second
    private static final int PROBE_LOG_TICKS = 1200;  // per-type log throttle

    /** Weak so entities that die by any other route drop out for free.
     *  Value = born server tick (for the lifetime sweep). */
    private static final Map<Entity, Integer> BORN = new WeakHashMap<>();
    /** Probe throttle: entity type -> server tick of the last probe log. */
    private static final Map<EntityType<?>, Integer> PROBE_LAST = new ConcurrentHashMap<>();

    private static Set<EntityType<?>> types;

    private JjcTransientEntityReaper() {
    }

    private static boolean managed(Entity e) {
        if (types == null) {
            types = Set.of(
                    JujutsucraftModEntities.BULLET_KNIFE.get(),
                    JujutsucraftModEntities.BULLET_KITCHEN_KNIFE.get(),
                    JujutsucraftModEntities.ENTITY_ATTACK_STRIKE.get(),
                    JujutsucraftModEntities.BULLET_BLOOD_PROJECTILE.get(),
                    JujutsucraftModEntities.ENTITY_SCISSORS.get(),
                    JujutsucraftModEntities.NEEDLE.get(),
                    JujutsucraftModEntities.BULLET_FLAME_PROJECTILE.get());
        }
        if (types.contains(e.m_6095_())) return true;
        // Falling blocks flagged through track() are managed too.
        return e instanceof FallingBlockEntity && e.getPersistentData().m_128471_(TAG);
    }

    /** Flags a just-spawned entity as a tracked transient and records its birth tick. */
    public static void track(Entity e) {
        if (e.m_9236_() instanceof ServerLevel sl) {
            e.getPersistentData().m_128379_(TAG, true);
            // putIfAbsent keeps the first birth tick, so the later join() call cannot reset it.
            BORN.putIfAbsent(e, sl.m_7654_().m_129921_());
        }
    }

    /** Cancels managed entities loaded back from disk, and Nishimiya orbit items
     *  other than the one currently being spawned. Server joins only. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void dropFromDisk(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel)) return;
        Entity e = event.getEntity();
        // Orbit items are cancelled on every server join, not only disk loads, unless the item is
        // the one ShikigamiDupeFixEvents is spawning right now.
        if ((event.loadedFromDisk() && managed(e))
                || (nishimiyaOrbit(e) && e != ShikigamiDupeFixEvents.spawningOrbit))
            event.setCanceled(true);
    }

    public static boolean nishimiyaOrbit(Entity e) {
        return e instanceof ItemEntity && e.m_20147_() && e.m_20068_() && e.getPersistentData().m_128471_("jjku_nishimiya_projectile");
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void join(EntityJoinLevelEvent event) {
        // At LOWEST, joins cancelled by an earlier handler are not delivered here, so they never
        // get a birth tick.
        if (!(event.getLevel() instanceof ServerLevel sl)) return;
        if (!managed(event.getEntity())) return;
        BORN.putIfAbsent(event.getEntity(), sl.m_7654_().m_129921_());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (BORN.isEmpty()) return;
        int now = event.getServer().m_129921_();
        if (now % SWEEP_TICKS != 0) return;
        // The default is 400 ticks. A value of 0 or less turns off the age cap, but non-finite
        // entities are still removed.
        int maxAge = GameChangeManager.getValueInt(MAX_AGE_KEY, 400);
        List<Entity> dead = new ArrayList<>();
        BORN.entrySet().removeIf(en -> {
            Entity e = en.getKey();
            if (e == null || e.m_213877_()) return true;
            // Stop tracking entities no longer in a live server level.
            Level entityLevel = e.m_9236_();
            // Also drops entities whose level is no longer the server's live level for that
            // dimension.
            if (!(entityLevel instanceof ServerLevel sl)
                    || sl.m_7654_().m_129880_(sl.m_46472_()) != sl) return true;
            // One NaN or infinite coordinate makes the whole sum non-finite, so a single check
            // covers all three. The squared motion length works the same way.
            boolean broken = !Double.isFinite(e.m_20185_() + e.m_20186_() + e.m_20189_())
                    || !Double.isFinite(e.m_20184_().m_82556_());
            // Born at tick 100 with maxAge 400, the entity is first removed on the sweep at 520,
            // when the age passes 400.
            boolean old = maxAge > 0 && now - en.getValue() > maxAge;
            // Held projectiles outlive the cap: restart their lifetime instead.
            if (old && !broken && AdminGojoStateManager.isHeldProjectile(e)) {
                en.setValue(now);
                return false;
            }
            if (!broken && !old) return false;
            // Removal runs after removeIf finishes, so the map is not walked and changed at the
            // same time.
            dead.add(e);
            return true;
        });
        for (Entity e : dead) {
            try {
                e.m_146870_();
            } catch (Throwable t) {
                JujutsucraftaddonMod.LOGGER.error("JJKUR JjcTransientEntityReaper could not remove {} (crash prevented)", e, t);
            }
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // Clears entries so that nothing from this run carries into a later server started in the
        // same process.
        BORN.clear();
        PROBE_LAST.clear();
    }

    /** Debug probe: logs the given rotation value with a short stack trace,
     *  throttled per entity type, when the probe setting is enabled. */
    public static void probeRotation(Entity e, String axis, float value) {
        if (!(e.m_9236_() instanceof ServerLevel sl) || GameChangeManager.getValueInt(NAN_PROBE_KEY, 0) <= 0) return;
        int now = sl.m_7654_().m_129921_();
        Integer last = PROBE_LAST.get(e.m_6095_());
        // Logged at tick 1000, the same type is not logged again before tick 2200.
        if (last != null && now - last < PROBE_LOG_TICKS) return;
        PROBE_LAST.put(e.m_6095_(), now);
        StackTraceElement[] stack = new Throwable().getStackTrace();
        StringBuilder trace = new StringBuilder();
        // Skips the first two frames and keeps at most eight (indexes 2 to 9).
        for (int i = 2; i < Math.min(stack.length, 10); i++) {
            trace.append("\n    at ").append(stack[i]);
        }
        JujutsucraftaddonMod.LOGGER.warn("[JJKU NaN probe] {} got {}={} at ({}, {}, {}) motion={}{}", EntityType.m_20613_(e.m_6095_()), axis, value, e.m_20185_(), e.m_20186_(), e.m_20189_(), e.m_20184_(), trace);
    }
}
