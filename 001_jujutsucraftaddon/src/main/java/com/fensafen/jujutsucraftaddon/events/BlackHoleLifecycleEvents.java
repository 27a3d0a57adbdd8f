package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.jujutsucraft.entity.BlackHoleEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lifecycle manager for {@link BlackHoleEntity}.
 *
 * <p>Each black hole is tagged with a spawn tick and a lifetime in ticks. While active it
 * pulls nearby living entities toward its center and damages those close to it. It is
 * discarded once its lifetime expires or its owner dies.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class BlackHoleLifecycleEvents {

    private BlackHoleLifecycleEvents() {}

    private static final String NBT_SPAWN_TICK = "jjku_bh_spawn_tick";
    private static final String NBT_LIFETIME = "jjku_bh_lifetime";
    private static final double PULL_RADIUS = 12.0D;
    private static final double DAMAGE_RADIUS = 4.0D;
    private static final double PULL_STRENGTH = 0.15D;
    private static final float PER_TICK_DAMAGE = 3.0F;

    /** Active black holes we care about — refreshed by entity join/leave events. */
    private static final Set<BlackHoleEntity> ACTIVE_HOLES = ConcurrentHashMap.newKeySet();

    /**
     * Tag freshly-spawned BlackHoleEntity instances with our own lifetime counter and
     * start tracking them. See {@link #onServerTick} for the removal mechanism.
     */
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onBlackHoleSpawn(EntityJoinLevelEvent event) {
        Entity e = event.getEntity();
        if (!(e instanceof BlackHoleEntity bh)) return;
        if (e.m_9236_().m_5776_()) return; // server-side only
        // Tag only once, so an entity that joins again keeps its original spawn tick and its
        // lifetime is not reset. A lifetime already set by whoever spawned the hole is kept; 300
        // is only the fallback when none is present.
        if (!e.getPersistentData().m_128441_(NBT_SPAWN_TICK)) {
            long now = e.m_9236_().m_46467_();
            e.getPersistentData().m_128356_(NBT_SPAWN_TICK, now);
            if (!e.getPersistentData().m_128441_(NBT_LIFETIME)) {
                e.getPersistentData().m_128405_(NBT_LIFETIME, 300); // ~15s fallback
            }
        }
        ACTIVE_HOLES.add(bh);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ACTIVE_HOLES.clear();
    }

    @SubscribeEvent
    public static void onBlackHoleLeave(EntityLeaveLevelEvent event) {
        Entity e = event.getEntity();
        if (e instanceof BlackHoleEntity bh) {
            ACTIVE_HOLES.remove(bh);
        }
    }

    /**
     * Discards black holes whose owner died. Any exception is logged instead of
     * propagating.
     */
    @SubscribeEvent
    public static void onOwnerDeath(LivingDeathEvent event) {
        // Throwable is caught so a failure in this handler cannot escape into the death event.
        try {
            handleOwnerDeath(event);
        } catch (Throwable t) {
            JujutsucraftaddonMod.LOGGER.error(
                    "JJKUR handler BlackHoleLifecycleEvents.onOwnerDeath failed (crash prevented)", t);
        }
    }

    private static void handleOwnerDeath(LivingDeathEvent event) {
        LivingEntity dying = event.getEntity();
        if (dying == null) return;
        UUID dyingUuid = dying.m_20148_();
        Iterator<BlackHoleEntity> it = ACTIVE_HOLES.iterator();
        while (it.hasNext()) {
            BlackHoleEntity hole = it.next();
            // Stale entries are pruned during this scan as well as in the tick.
            if (hole == null || hole.m_213877_()) { it.remove(); continue; }
            // The owner is stored as a UUID string. If it is missing or malformed, the hole is
            // never discarded by an owner's death.
            UUID ownerUuid = tryParseUuid(hole.getPersistentData().m_128461_("OWNER_UUID"));
            if (ownerUuid == null || !ownerUuid.equals(dyingUuid)) continue;
            hole.m_146870_();
            it.remove();
        }
    }

    /**
     * Server-side per-tick: updates every black hole in {@link #ACTIVE_HOLES}, dropping
     * ones that are removed, dead or whose level is no longer loaded.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick. Without the phase check the update would run at both START
        // and END.
        if (event.phase != TickEvent.Phase.END) return;
        Iterator<BlackHoleEntity> it = ACTIVE_HOLES.iterator();
        while (it.hasNext()) {
            BlackHoleEntity hole = it.next();
            if (hole == null || hole.m_213877_() || !hole.m_6084_()) { it.remove(); continue; }
            if (!(hole.m_9236_() instanceof ServerLevel sl)) continue;
            // stop tracking the hole if its level has been torn down
            if (sl.m_7654_().m_129880_(sl.m_46472_()) != sl) { it.remove(); continue; }
            tickHole(hole, sl);
        }
    }

    /** Stops tracking all black holes in the given level. */
    public static void forgetLevel(ServerLevel level) {
        // Lets callers drop every tracked hole of one level at once.
        ACTIVE_HOLES.removeIf(hole -> hole.m_9236_() == level);
    }

    private static void tickHole(BlackHoleEntity hole, ServerLevel sl) {
        long now = sl.m_46467_();
        long spawnTick = hole.getPersistentData().m_128454_(NBT_SPAWN_TICK);
        int lifetime = hole.getPersistentData().m_128451_(NBT_LIFETIME);
        // A zero spawn tick or lifetime counts as untagged, and the hole gets a fresh 300-tick
        // lifetime starting now.
        if (spawnTick == 0L || lifetime == 0) {
            // Re-tag holes that are missing their lifetime data.
            hole.getPersistentData().m_128356_(NBT_SPAWN_TICK, now);
            hole.getPersistentData().m_128405_(NBT_LIFETIME, 300);
            spawnTick = now;
            lifetime = 300;
        }
        // Strictly greater: a hole spawned at tick 1000 with lifetime 300 is still updated at tick
        // 1300 and discarded at 1301.
        if (now - spawnTick > lifetime) {
            // Lifetime expired.
            hole.m_146870_();
            return;
        }

        UUID ownerUuid = tryParseUuid(hole.getPersistentData().m_128461_("OWNER_UUID"));
        Vec3 center = hole.m_20182_();
        // The box is a cube reaching 12 blocks each way, so corner targets can be up to about 20.8
        // blocks from the center.
        AABB box = new AABB(center, center)
                .m_82400_(PULL_RADIUS);

        Player ownerPlayer = ownerUuid != null ? sl.m_46003_(ownerUuid) : null;
        List<LivingEntity> nearby = sl.m_6443_(LivingEntity.class, box, le -> {
            if (le == hole) return false;
            if (!le.m_6084_()) return false;
            // The owner is never affected, even when no owner player is found in this level.
            if (ownerUuid != null && ownerUuid.equals(le.m_20148_())) return false;
            // The enemy filter only applies when the owner is a player present in this level.
            if (ownerPlayer != null
                    && !AwakeningTargetFilter.isValidEnemyTarget(ownerPlayer, le)) return false;
            return true;
        });

        // Damage is credited to the owner player when one was found. Otherwise a source without an
        // owner player is used.
        DamageSource source = ownerPlayer != null
                ? hole.m_269291_().m_269104_(hole, ownerPlayer)
                : hole.m_269291_().m_269425_();

        for (LivingEntity target : nearby) {
            Vec3 toward = center.m_82546_(target.m_20182_());
            double distance = toward.m_82553_();
            // A target at the center has no usable direction, so it is neither pulled nor damaged.
            if (distance < 0.01D) continue;
            // The scale is 1 up to 12 blocks away and drops beyond that. For example, at 16 blocks
            // it is 0.75, giving a pull of 0.1125 per tick.
            double strengthScale = Math.min(1.0D, PULL_RADIUS / Math.max(1.0D, distance));
            Vec3 pull = toward.m_82541_().m_82490_(PULL_STRENGTH * strengthScale);
            target.m_20256_(target.m_20184_().m_82549_(pull));
            target.f_19864_ = true;
            // Inside 4 blocks the target takes 3 damage every tick, which is 60 per second at 20
            // ticks per second.
            if (distance <= DAMAGE_RADIUS) {
                target.f_19802_ = 0;
                target.m_6469_(source, PER_TICK_DAMAGE);
            }
        }
    }

    private static UUID tryParseUuid(String s) {
        if (s == null || s.isEmpty()) return null;
        try { return UUID.fromString(s); } catch (IllegalArgumentException ignored) { return null; }
    }
}
