package com.fensafen.jujutsucraftaddon.events;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.jujutsucraft.entity.BulletSkullEntity;
import net.mcreator.jujutsucraft.entity.CrowEntity;
import net.mcreator.jujutsucraft.entity.DivineDogBlackEntity;
import net.mcreator.jujutsucraft.entity.DivineDogTotalityEntity;
import net.mcreator.jujutsucraft.entity.DivineDogWhiteEntity;
import net.mcreator.jujutsucraft.entity.DomainExpansionEntityEntity;
import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.entity.EntityRozetsuDomainEntity;
import net.mcreator.jujutsucraft.entity.EntitySkullEntity;
import net.mcreator.jujutsucraft.entity.GreatSerpentEntity;
import net.mcreator.jujutsucraft.entity.MahoragaDogEntity;
import net.mcreator.jujutsucraft.entity.MahoragaFrogEntity;
import net.mcreator.jujutsucraft.entity.MaxElephantEntity;
import net.mcreator.jujutsucraft.entity.NishimiyaMomoEntity;
import net.mcreator.jujutsucraft.entity.NueEntity;
import net.mcreator.jujutsucraft.entity.RabbitEscapeEntity;
import net.mcreator.jujutsucraft.entity.RoundDeerEntity;
import net.mcreator.jujutsucraft.entity.RozetsuShikigamiEntity;
import net.mcreator.jujutsucraft.entity.RozetsuShikigamiVessel2Entity;
import net.mcreator.jujutsucraft.entity.RozetsuShikigamiVesselEntity;
import net.mcreator.jujutsucraft.entity.ShikigamiHeterocephalusGlaberEntity;
import net.mcreator.jujutsucraft.entity.ShikigamiPterosaurEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shikigami fixes.
 *
 * (1) Shikigami summons drop nothing when they die (LivingDropsEvent listener).
 *
 * (2) Shikigami spawn handling (EntityJoinLevelEvent listener). Other shikigami can neither
 * pick up nor drop equipment; Rozetsu shikigami lose the Sukuna flag and effect.
 *
 * (3) DOMAIN ORBIT RING (EntityJoinLevelEvent + ServerTickEvent listeners).
 * Nishimiya domain shikigami spawning near a player with Nishimiya's technique are cancelled.
 * Instead, while that player's Domain Expansion is active, a single-item copy of every occupied
 * slot among the first 36 inventory slots orbits the domain center, moving between
 * ORBIT_RADIUS_MAX and ORBIT_RADIUS_MIN. An orbiting item that touches a mob damages it and
 * disappears. The ring is removed when the domain ends, the caster is gone, or no such
 * shikigami spawn has been seen for DOMAIN_IDLE_TIMEOUT_TICKS.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class ShikigamiDupeFixEvents {

    /** Curse technique id of Nishimiya. */
    private static final double CT_NISHIMIYA = 36.0;

    /**
     * All members are static; this class is never instantiated.
     */
    private ShikigamiDupeFixEvents() {
        // no external instantiation
    }

    /**
     * Check if an entity is one of the shikigami summoned by a Nishimiya domain.
     */
    private static boolean isNishimiyaDomainShikigami(Entity entity) {
        if (entity instanceof CrowEntity) { return true; }
        if (entity instanceof NishimiyaMomoEntity) { return true; }
        if (entity instanceof RozetsuShikigamiEntity) { return true; }
        if (entity instanceof RozetsuShikigamiVesselEntity) { return true; }
        if (entity instanceof RozetsuShikigamiVessel2Entity) { return true; }
        if (entity instanceof EntityRozetsuDomainEntity) { return true; }
        if (entity instanceof EntitySkullEntity) { return true; }
        if (entity instanceof BulletSkullEntity) { return true; }
        return false;
    }

    /**
     * Combined gate: is this entity any shikigami whose drops must be suppressed?
     */
    private static boolean isDupeProneShikigami(Entity entity) {
        // Start with Nishimiya domain shikigami
        if (isNishimiyaDomainShikigami(entity)) { return true; }

        // Divine dogs, Nue, Max Elephant, Mahoraga, and other summons
        if (entity instanceof DivineDogBlackEntity) { return true; }
        if (entity instanceof DivineDogWhiteEntity) { return true; }
        if (entity instanceof DivineDogTotalityEntity) { return true; }
        if (entity instanceof NueEntity) { return true; }
        if (entity instanceof MaxElephantEntity) { return true; }
        if (entity instanceof MahoragaDogEntity) { return true; }
        if (entity instanceof MahoragaFrogEntity) { return true; }
        if (entity instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity) { return true; }
        if (entity instanceof RabbitEscapeEntity) { return true; }
        if (entity instanceof RoundDeerEntity) { return true; }
        if (entity instanceof GreatSerpentEntity) { return true; }
        if (entity instanceof ShikigamiHeterocephalusGlaberEntity) { return true; }
        if (entity instanceof ShikigamiPterosaurEntity) { return true; }

        return false;
    }

    /**
     * Find the closest player within 32 blocks whose first or second curse technique
     * is Nishimiya's. Returns null if there is none.
     */
    private static ServerPlayer findNearbyNishimiyaCaster(Entity projectile) {
        // A client-side entity never has a caster.
        if (!(projectile.m_9236_() instanceof ServerLevel sl)) return null;
        ServerPlayer best = null;
        // Starting at 32² = 1024 limits the search to 32 blocks and avoids square roots. A later
        // player at an equal distance replaces the earlier one.
        double bestDistSqr = 32.0 * 32.0;
        for (ServerPlayer player : sl.m_6907_()) {
            double d2 = player.m_20280_(projectile);
            if (d2 > bestDistSqr) continue;
            // A missing capability falls back to a default instance instead of failing.
            JujutsucraftModVariables.PlayerVariables vars = player
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            // Matching either technique slot qualifies the player.
            if (vars.PlayerCurseTechnique != CT_NISHIMIYA
                    && vars.PlayerCurseTechnique2 != CT_NISHIMIYA) {
                continue;
            }
            best = player;
            bestDistSqr = d2;
        }
        return best;
    }

    // ============================================================================
    // (2) Shikigami spawn handling
    // ============================================================================

    /**
     * Replace Nishimiya domain shikigami near a Nishimiya caster with the orbit ring, and
     * strip equipment pickup/drops from every other shikigami.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onShikigamiSpawn(EntityJoinLevelEvent event) {
        Entity e = event.getEntity();
        // The cheap type check comes before the side check. Non-shikigami return at once.
        if (!isDupeProneShikigami(e)) return;
        if (e.m_9236_().m_5776_()) return;

        if (isNishimiyaDomainShikigami(e)) {
            ServerPlayer nishimiyaCaster = findNearbyNishimiyaCaster(e);
            // With no Nishimiya caster within 32 blocks, a domain shikigami falls through to the
            // equipment stripping like any other shikigami.
            if (nishimiyaCaster != null) {
                // Cancel the shikigami and start or refresh the caster's ring state instead.
                event.setCanceled(true);
                Vec3 casterPos = nishimiyaCaster.m_20182_();
                // An existing state is kept as is, orbit items included. casterPos only seeds a
                // new state, and tickCaster replaces the center every tick anyway. Repeated spawns
                // only refresh lastActivityTick, which keeps the ring from timing out.
                DomainState state = STATES.computeIfAbsent(nishimiyaCaster.m_20148_(),
                    u -> new DomainState(u, casterPos, currentTick));
                state.lastActivityTick = currentTick;
                return;
            }
        }

        // No equipment pickup and no equipment drops.
        if (e instanceof Mob mob) {
            // Mobs lose loot pickup, and every equipment slot gets drop chance 0.
            mob.m_21553_(false);
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                mob.m_21409_(slot, 0f);
            }
            // Clear the Sukuna flag and effect from Rozetsu shikigami.
            if (e instanceof RozetsuShikigamiEntity
                    || e instanceof RozetsuShikigamiVesselEntity
                    || e instanceof RozetsuShikigamiVessel2Entity) {
                // The flag is cleared both in NBT and in the capability, and the effect is
                // removed, so no copy of the Sukuna state remains.
                e.getPersistentData().m_128379_("flag_sukuna", false);
                e.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
                    vars.flag_sukuna = false;
                });
                if (e instanceof LivingEntity living) {
                    living.m_21195_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
                }
            }
            // Shikigami that are not Mobs pass through unchanged.
            return;
        }

    }

    // ============================================================================
    // (3) DOMAIN ORBIT RING: per-player orbit ring
    // ============================================================================

    /** Inventory slots mirrored into the ring. */
    private static final int ORBIT_SLOTS = 36;
    /** Ticks without a Nishimiya shikigami spawn after which the ring is removed. */
    private static final int DOMAIN_IDLE_TIMEOUT_TICKS = 100;

    /** Damage dealt to a mob touched by an orbiting item. */
    private static final float PROJECTILE_DAMAGE = 6.0f;
    /** Extra reach of an orbiting item's hitbox. */
    private static final double PROJECTILE_HITBOX_INFLATE = 0.5;

    /** Outer orbit radius. */
    private static final double ORBIT_RADIUS_MAX = 14.0;
    /** Inner orbit radius. */
    private static final double ORBIT_RADIUS_MIN = 3.0;
    /** Radians the ring turns per tick. */
    private static final double ORBIT_ANGULAR_SPEED = 0.18;
    /** Length of one in/out cycle in ticks. */
    private static final int ORBIT_CYCLE_TICKS = 60;
    /** Fraction of the cycle spent moving back out. */
    private static final double ORBIT_BURST_FRACTION = 0.2;
    /** Search radius for the domain center entity. */
    private static final double CENTER_ENTITY_SEARCH_RADIUS = 32.0;

    /** Height of the ring above its center. */
    private static final double RING_HEIGHT = 1.5;

    /**
     * NBT flag carried by ItemEntity orbit items, marking them as part of a
     * domain orbit ring.
     */
    static final String NBT_FLAG = "jjku_nishimiya_projectile";

    /**
     * The orbit item currently being added to the level, null otherwise.
     */
    static net.minecraft.world.entity.item.ItemEntity spawningOrbit;

    /**
     * NBT key holding the caster's UUID as a string on each orbit item.
     */
    private static final String NBT_CASTER_UUID = "jjku_nishimiya_caster";

    /** Player UUID to active domain state. */
    private static final Map<UUID, DomainState> STATES = new ConcurrentHashMap<>();

    /** Monotonically increasing server tick counter. */
    private static long currentTick = 0;

    /**
     * orbitSlots is indexed by inventory slot. Null means that slot has no orbit item.
     */
    private static final class DomainState {
        final UUID casterUuid;
        Vec3 centerPos;
        final ItemEntity[] orbitSlots = new ItemEntity[ORBIT_SLOTS];
        long lastActivityTick;

        DomainState(UUID casterUuid, Vec3 centerPos, long tick) {
            this.casterUuid = casterUuid;
            this.centerPos = centerPos;
            this.lastActivityTick = tick;
        }
    }

    @SubscribeEvent
    public static void onShikigamiDeath(LivingDropsEvent event) {
        Entity entity = (Entity)event.getEntity();

        if (!isDupeProneShikigami(entity)) {
            return; // Not a shikigami; allow normal drops.
        }

        // Clear all item drops and cancel the event so no item entities are spawned.
        event.getDrops().clear();
        // Clearing the drops as well as cancelling keeps the list empty for any listener that
        // still receives the cancelled event.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // currentTick advances once per server tick, on END only. Join events read it between
        // ticks.
        currentTick++;

        // Sweep expired domains.
        Iterator<Map.Entry<UUID, DomainState>> it = STATES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, DomainState> entry = it.next();
            DomainState state = entry.getValue();

            // The test is strict, so a ring with no spawn for 101 ticks is removed: 5 seconds at
            // 20 TPS.
            if (currentTick - state.lastActivityTick > DOMAIN_IDLE_TIMEOUT_TICKS) {
                cleanupAllOrbits(state);
                // Removing through the iterator is allowed on ConcurrentHashMap during iteration.
                it.remove();
                continue;
            }
            ServerPlayer caster = event.getServer().m_6846_()
                    .m_11259_(state.casterUuid);
            // A caster who is offline, dead or removed loses both the ring and the state.
            if (caster == null || !caster.m_6084_() || caster.m_213877_()) {
                cleanupAllOrbits(state);
                it.remove();
                continue;
            }

            if (caster.m_9236_() instanceof ServerLevel sl) {
                tickCaster(caster, sl, state);
            }
        }
    }

    private static void tickCaster(ServerPlayer caster, ServerLevel sl, DomainState state) {
        // Verify Domain Expansion active on caster.
        boolean domainActive = caster.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        // Orbits are cleared but the state is kept. If the domain resumes before the idle timeout,
        // the ring reappears.
        if (!domainActive) {
            cleanupAllOrbits(state);
            return;
        }

        Vec3 casterPos = caster.m_20182_();
        // Center on the nearest domain entity, or on the caster if there is none.
        DomainExpansionEntityEntity centerEntity = findDomainCenterEntity(caster, sl, casterPos);
        // The center follows the domain entity, or the caster, every tick.
        state.centerPos = centerEntity != null ? centerEntity.m_20182_() : casterPos;

        Inventory inv = caster.m_150109_();

        // Give each occupied slot its position on the ring; empty slots get -1.
        int[] ringPosition = new int[ORBIT_SLOTS];
        int occupied = 0;
        // Example: slots 0, 3 and 7 occupied gives ring positions 0, 1 and 2, with occupied = 3.
        // Every other slot gets -1.
        for (int i = 0; i < ORBIT_SLOTS; i++) {
            if (!inv.f_35974_.get(i).m_41619_()) {
                ringPosition[i] = occupied++;
            } else {
                ringPosition[i] = -1;
            }
        }
        // An empty inventory clears the orbits but keeps the state, the same as an inactive
        // domain.
        if (occupied == 0) {
            cleanupAllOrbits(state);
            return;
        }

        // At 0.18 rad per tick, one full turn takes about 35 ticks.
        double baseAngle = currentTick * ORBIT_ANGULAR_SPEED;
        // phase lies in [0, 1). With a 60-tick cycle and a 0.2 burst, ticks 0 to 47 shrink the
        // radius from 14 to 3 and ticks 48 to 59 expand it back. Examples: tick 24 gives phase
        // 0.4, tIn 0.5, radius 8.5. Tick 54 gives phase 0.9, tOut 0.5, radius 8.5.
        double phase = (currentTick % ORBIT_CYCLE_TICKS) / (double) ORBIT_CYCLE_TICKS;
        // Shrink linearly from max to min radius, then expand back during the burst fraction.
        double radius;
        if (phase < 1.0 - ORBIT_BURST_FRACTION) {
            double tIn = phase / (1.0 - ORBIT_BURST_FRACTION);
            radius = ORBIT_RADIUS_MAX - (ORBIT_RADIUS_MAX - ORBIT_RADIUS_MIN) * tIn;
        } else {
            double tOut = (phase - (1.0 - ORBIT_BURST_FRACTION)) / ORBIT_BURST_FRACTION;
            radius = ORBIT_RADIUS_MIN + (ORBIT_RADIUS_MAX - ORBIT_RADIUS_MIN) * tOut;
        }
        double yOffset = RING_HEIGHT;

        for (int slotIdx = 0; slotIdx < ORBIT_SLOTS; slotIdx++) {
            ItemEntity orbit = state.orbitSlots[slotIdx];
            // Forget entries whose entity is gone.
            if (orbit != null && (orbit.m_213877_() || !orbit.m_6084_())) {
                state.orbitSlots[slotIdx] = null;
                orbit = null;
            }
            if (ringPosition[slotIdx] < 0) {
                // Slot is now empty; despawn its orbit item.
                if (orbit != null) {
                    orbit.m_146870_();
                    state.orbitSlots[slotIdx] = null;
                }
                continue;
            }
            // Items are spaced evenly by ring position. With 3 occupied slots they sit 2π/3 apart.
            double angle = baseAngle + (double) ringPosition[slotIdx] / occupied * Math.PI * 2.0;
            if (orbit == null) {
                // The stack is read only at spawn. An orbit item keeps that item until it is
                // removed, even if the inventory slot changes.
                orbit = spawnOrbit(caster, sl, state.centerPos, angle, radius, yOffset,
                        inv.f_35974_.get(slotIdx));
                state.orbitSlots[slotIdx] = orbit;
            } else {
                tickOrbit(orbit, state.centerPos, angle, radius, yOffset);
            }
        }
    }

    private static ItemEntity spawnOrbit(ServerPlayer caster, ServerLevel sl, Vec3 center,
                                        double angle, double radius, double yOffset,
                                        ItemStack invStack) {
        double x = center.f_82479_ + Math.cos(angle) * radius;
        double y = center.f_82480_ + yOffset;
        double z = center.f_82481_ + Math.sin(angle) * radius;

        // Single-item display copy of the inventory stack.
        ItemStack display = invStack.m_41777_();
        // Only the copy is set to count 1. The inventory stack is left untouched.
        display.m_41764_(1);
        ItemEntity ie = new ItemEntity(sl, x, y, z, display, 0, 0, 0);
        // No gravity, invulnerable, and a pickup delay of 32767, which vanilla treats as never
        // pickable. tickOrbit re-applies these every tick.
        ie.m_20242_(true);
        ie.m_20331_(true);
        ie.m_32010_(32767);
        ie.f_19794_ = true;
        ie.m_149678_();

        // These tags mark the entity as a ring item and record which caster owns it.
        ie.getPersistentData().m_128379_(NBT_FLAG, true);
        ie.getPersistentData().m_128359_(NBT_CASTER_UUID, caster.m_20148_().toString());

        // Mark the entity as ours while it is added to the level.
        spawningOrbit = ie;
        try {
            sl.m_7967_(ie);
        } finally {
            spawningOrbit = null;
        }
        return ie;
    }

    private static void tickOrbit(ItemEntity ie, Vec3 center, double angle, double radius, double yOffset) {
        ie.m_32010_(32767);
        ie.m_20242_(true);
        ie.m_20331_(true);

        double tx = center.f_82479_ + Math.cos(angle) * radius;
        double ty = center.f_82480_ + yOffset;
        double tz = center.f_82481_ + Math.sin(angle) * radius;

        // Move to the target point within one tick.
        Vec3 current = ie.m_20182_();
        Vec3 delta = new Vec3(tx - current.f_82479_, ty - current.f_82480_, tz - current.f_82481_);
        // Setting the velocity to the full gap makes the next move land exactly on the target. The
        // flag below marks the motion for sending to clients.
        ie.m_20256_(delta);
        ie.f_19864_ = true;

        // Damage the first valid mob touched, then remove the orbit item.
        AABB box = ie.m_20191_().m_82400_(PROJECTILE_HITBOX_INFLATE);
        List<Mob> hits = ie.m_9236_().m_6443_(Mob.class, box,
            ShikigamiDupeFixEvents::isValidRingTarget);
        if (!hits.isEmpty()) {
            // Only the first mob in the list is damaged, once.
            Mob target = hits.get(0);
            target.m_6469_(ie.m_269291_().m_269264_(), PROJECTILE_DAMAGE);
            // The removed item is recreated on the next tick while its slot stays occupied.
            ie.m_146870_();
        }
    }

    private static DomainExpansionEntityEntity findDomainCenterEntity(ServerPlayer caster,
                                                                     ServerLevel sl, Vec3 casterPos) {
        // The search area is a 64-block cube around the caster, not a sphere. The closest
        // candidate is chosen by squared distance.
        AABB box = new AABB(casterPos, casterPos).m_82400_(CENTER_ENTITY_SEARCH_RADIUS);
        List<DomainExpansionEntityEntity> candidates = sl.m_6443_(
                DomainExpansionEntityEntity.class, box, LivingEntity::m_6084_);
        if (candidates.isEmpty()) return null;
        // Pick the entity closest to caster.
        DomainExpansionEntityEntity best = candidates.get(0);
        double bestDistSqr = best.m_20275_(casterPos.f_82479_, casterPos.f_82480_, casterPos.f_82481_);
        for (int i = 1; i < candidates.size(); i++) {
            double d = candidates.get(i).m_20275_(casterPos.f_82479_, casterPos.f_82480_, casterPos.f_82481_);
            if (d < bestDistSqr) {
                bestDistSqr = d;
                best = candidates.get(i);
            }
        }
        return best;
    }

    /**
     * Players are not Mobs, so the ring never hits them.
     */
    private static boolean isValidRingTarget(Mob m) {
        if (!m.m_6084_()) return false;
        // Shikigami are never hit by the ring.
        if (isDupeProneShikigami(m)) return false;
        return true;
    }

    /** Called from {@link ServerConfigLifecycleHandler} when the level unloads. */
    public static void forgetLevel(ServerLevel level) {
        // Only references are dropped here; the unloading level disposes of the entities.
        // tickCaster respawns items wherever the caster currently is.
        for (DomainState state : STATES.values()) {
            for (int i = 0; i < state.orbitSlots.length; i++) {
                if (state.orbitSlots[i] != null && state.orbitSlots[i].m_9236_() == level) {
                    state.orbitSlots[i] = null;
                }
            }
        }
    }

    private static void cleanupAllOrbits(DomainState state) {
        for (int i = 0; i < state.orbitSlots.length; i++) {
            ItemEntity ie = state.orbitSlots[i];
            // Items already removed are skipped. Every slot ends up null.
            if (ie != null && !ie.m_213877_()) {
                ie.m_146870_();
            }
            state.orbitSlots[i] = null;
        }
    }
}
