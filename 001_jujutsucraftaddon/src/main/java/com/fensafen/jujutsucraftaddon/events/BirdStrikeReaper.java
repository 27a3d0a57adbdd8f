/*
 * markNearbyShikigami writes a deadline into each qualifying shikigami's persistent data and into
 * the in-memory DOOMED map. The server tick walks that map and reaps every entry whose deadline
 * has passed. Because the deadline lives in NBT, onEntityJoin restores buffs and map entries when
 * a doomed mob is added again. It also records a summoner tag on freshly spawned shikigami, and
 * that tag is what later restricts marking to a player's own summons. The map only mirrors NBT and
 * is cleared when the server stops.
 */
package com.fensafen.jujutsucraftaddon.events;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.jujutsucraft.entity.DivineDogBlackEntity;
import net.mcreator.jujutsucraft.entity.DivineDogTotalityEntity;
import net.mcreator.jujutsucraft.entity.DivineDogWhiteEntity;
import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.entity.GreatSerpentEntity;
import net.mcreator.jujutsucraft.entity.MahoragaDogEntity;
import net.mcreator.jujutsucraft.entity.MahoragaFrogEntity;
import net.mcreator.jujutsucraft.entity.MaxElephantEntity;
import net.mcreator.jujutsucraft.entity.NueEntity;
import net.mcreator.jujutsucraft.entity.RabbitEscapeEntity;
import net.mcreator.jujutsucraft.entity.RoundDeerEntity;
import net.mcreator.jujutsucraft.entity.ShikigamiHeterocephalusGlaberEntity;
import net.mcreator.jujutsucraft.entity.ShikigamiPterosaurEntity;
import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * BIRD STRIKE SHIKIGAMI SACRIFICE
 * Nearby Shikigami summoned by the player are marked with [jjkuBirdStrikeDoom] and get
 * damage/speed boosts. After 600 ticks (30 s) each marked shikigami is killed.
 * The summoning player is recorded in [jjkuBirdStrikeSummoner] when the shikigami spawns.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class BirdStrikeReaper {
    private BirdStrikeReaper() {
    }

    // ---- Constants ----
    private static final double DMG_BOOST = 0.75;
    /**
     * Both boosts are MULTIPLY_TOTAL modifiers, which multiply the final attribute value by 1.75
     * and by 1.30 respectively.
     */
    private static final double SPD_BOOST = 0.30;
    private static final long DEATH_TICKS = 600L; // 30 seconds
    /**
     * Mobs are first gathered from the player's bounding box inflated by 8 blocks, then trimmed by
     * center distance to the same 8-block radius.
     */
    private static final double MARK_RADIUS = 8.0;
    private static final long MARK_INTERVAL = 10L;
    /**
     * A freshly spawned shikigami is attributed to the player the level lookup returns within 16
     * blocks of it.
     */
    private static final double SUMMON_TAG_RADIUS = 16.0;

    // ---- NBT keys ----
    private static final String NBT_DOOM = "jjkuBirdStrikeDoom";
    private static final String NBT_SUMMONER = "jjkuBirdStrikeSummoner";

    // ---- Attribute UUIDs (fixed so removal always finds the right modifier) ----
    private static final UUID DMG_MOD = UUID.fromString("b1a05721-0000-4000-a000-000000000001");
    private static final UUID SPD_MOD = UUID.fromString("b1a05721-0000-4000-a000-000000000002");

    // ---- Doom map: mob UUID -> gameTime deadline ----
    private static final Map<UUID, Long> DOOMED = new ConcurrentHashMap<>();

    // =========================================================
    // Marks all nearby shikigami summoned by the player for death in 30 s.
    // =========================================================
    public static void markNearbyShikigami(ServerPlayer player) {
        // Only server levels are handled.
        if (!(player.m_9236_() instanceof ServerLevel serverLevel))
            return;
        long now = now(player);
        // Staggers players by entity id. For example, at game time 1000 a player with id 7 gives
        // 1007, which is not a multiple of 10, so nothing happens; three ticks later the sum is
        // 1010 and marking runs. Each player is therefore processed once per 10 ticks.
        if ((now + player.m_19879_()) % MARK_INTERVAL != 0L)
            return;
        long doomAt = now + DEATH_TICKS;
        String myId = player.m_20149_();
        AABB box = player.m_20191_().m_82400_(MARK_RADIUS);
        // Candidates must be alive, one of the listed shikigami types, not already doomed, and
        // tagged with this player's UUID string. Because of the doom check, a mob is never
        // re-marked or given a later deadline.
        List<Mob> near = serverLevel.m_6443_(Mob.class, box,
                candidate -> candidate.m_6084_() && isSacrificeableShikigami(candidate)
                        && !candidate.getPersistentData().m_128441_(NBT_DOOM)
                        && myId.equals(candidate.getPersistentData().m_128461_(NBT_SUMMONER)));
        final double radiusSq = MARK_RADIUS * MARK_RADIUS;
        int marked = 0;
        for (Mob m : near) {
            // The inflated box reaches past 8 blocks at its corners, so the squared center
            // distance (64) trims the selection to a sphere.
            if (m.m_20280_(player) > radiusSq)
                continue;
            // The deadline is written to NBT so it survives unloading. The map entry lets the tick
            // handler find the mob without scanning the world.
            m.getPersistentData().m_128356_(NBT_DOOM, doomAt);
            applyBuffs(m);
            DOOMED.put(m.m_20148_(), doomAt);
            marked++;
        }
        // The action-bar message appears only when at least one shikigami was marked.
        if (marked > 0) {
            player.m_5661_(
                    Component.m_237113_("[Shikigami Sacrifice] " + marked
                            + " Shikigami sacrificed - power spike for 30s!").m_130940_(ChatFormatting.RED),
                    true);
        }
    }

    // =========================================================
    // SERVER TICK: check the doom queue, kill expired shikigami
    // =========================================================
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs after all levels have ticked, and an empty map returns immediately.
        if (event.phase != TickEvent.Phase.END)
            return;
        if (DOOMED.isEmpty())
            return;
        MinecraftServer server = event.getServer();
        if (server == null)
            return;
        // Uses the same server-level clock as now(), so marking and checking compare like with
        // like.
        long now = server.m_129783_().m_46467_();
        Iterator<Map.Entry<UUID, Long>> it = DOOMED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> entry = it.next();
            if (now < entry.getValue())
                continue;
            // Expired entries are removed whether or not the mob is found alive. An unloaded mob
            // keeps its NBT deadline; when it loads again, onEntityJoin re-queues it, and the next
            // tick reaps it because the deadline has already passed.
            Entity found = findEntity(server, entry.getKey());
            if (found instanceof Mob mob && mob.m_6084_() && !mob.m_213877_())
                reap(mob);
            // Iterator removal is supported on a ConcurrentHashMap entry set.
            it.remove();
        }
    }

    // =========================================================
    // ENTITY JOIN: restore buffs on chunk reload; tag newly spawned shikigami
    // =========================================================
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Client-side joins are ignored.
        if (event.getLevel().m_5776_())
            return;
        if (!(event.getEntity() instanceof Mob mob))
            return;
        if (!isSacrificeableShikigami(mob))
            return;
        CompoundTag data = mob.getPersistentData();
        // Only fresh spawns that have no tag get a summoner, while mobs loaded from disk keep
        // whatever was saved. For example, a Nue spawning 5 blocks from a player is tagged with
        // that player's UUID string.
        if (!event.loadedFromDisk() && !data.m_128441_(NBT_SUMMONER)) {
            Player summoner = event.getLevel().m_45930_(mob, SUMMON_TAG_RADIUS);
            if (summoner != null)
                data.m_128359_(NBT_SUMMONER, summoner.m_20149_());
        }
        // Any doomed mob being added regains its buffs, and addOrReplace prevents them from
        // stacking. Its saved deadline is queued again.
        if (data.m_128441_(NBT_DOOM)) {
            applyBuffs(mob);
            DOOMED.put(mob.m_20148_(), data.m_128454_(NBT_DOOM));
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Deadlines remain in NBT, so onEntityJoin rebuilds the entries as doomed mobs load after
        // the next start.
        DOOMED.clear();
    }

    // =========================================================
    // REAP: particle burst then kill
    // =========================================================
    private static void reap(Mob mob) {
        // Buffs are stripped before the kill.
        removeBuffs(mob);
        if (mob.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123746_, mob.m_20185_(),
                    mob.m_20186_() + mob.m_20206_() * 0.5, mob.m_20189_(),
                    20, 0.3, 0.3, 0.3, 0.02);
        }
        // Escalates in three steps: a Float.MAX_VALUE hit from the mob's own damage sources, then
        // m_6074_, then m_146870_. Each later step runs only if the m_6084_ check still passes, so
        // a mob that resists the damage is still handled.
        mob.m_6469_(mob.m_269291_().m_287172_(), Float.MAX_VALUE);
        if (mob.m_6084_())
            mob.m_6074_();
        if (mob.m_6084_() && !mob.m_213877_())
            mob.m_146870_();
    }

    // =========================================================
    // ATTRIBUTE HELPERS
    // =========================================================
    private static void applyBuffs(Mob mob) {
        addOrReplace(mob, Attributes.f_22281_, DMG_MOD, "bird_strike_dmg", DMG_BOOST);
        addOrReplace(mob, Attributes.f_22279_, SPD_MOD, "bird_strike_spd", SPD_BOOST);
    }

    private static void removeBuffs(Mob mob) {
        removeModifier(mob, Attributes.f_22281_, DMG_MOD);
        removeModifier(mob, Attributes.f_22279_, SPD_MOD);
    }

    /**
     * Because the modifier id is fixed, removing any existing modifier with that id before adding
     * keeps at most one boost per attribute. If the mob lacks the attribute, it is skipped.
     */
    private static void addOrReplace(Mob mob, Attribute attr, UUID id, String name, double amount) {
        AttributeInstance inst = mob.m_21051_(attr);
        if (inst == null)
            return;
        if (inst.m_22111_(id) != null)
            inst.m_22120_(id); // remove stale modifier first
        inst.m_22125_(new AttributeModifier(id, name, amount,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    private static void removeModifier(Mob mob, Attribute attr, UUID id) {
        AttributeInstance inst = mob.m_21051_(attr);
        if (inst != null && inst.m_22111_(id) != null)
            inst.m_22120_(id);
    }

    // =========================================================
    // HELPERS
    // =========================================================
    private static Entity findEntity(MinecraftServer server, UUID id) {
        // Searches every level, because a doomed mob may have moved to another dimension. Returns
        // null if no level has the mob loaded.
        for (ServerLevel level : server.m_129785_()) {
            Entity e = level.m_8791_(id);
            if (e != null)
                return e;
        }
        return null;
    }

    private static boolean isSacrificeableShikigami(Entity e) {
        return e instanceof DivineDogBlackEntity || e instanceof DivineDogWhiteEntity
                || e instanceof DivineDogTotalityEntity || e instanceof NueEntity
                || e instanceof MaxElephantEntity || e instanceof MahoragaDogEntity
                || e instanceof MahoragaFrogEntity || e instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity
                || e instanceof RabbitEscapeEntity || e instanceof RoundDeerEntity
                || e instanceof GreatSerpentEntity || e instanceof ShikigamiHeterocephalusGlaberEntity
                || e instanceof ShikigamiPterosaurEntity;
    }

    /**
     * Falls back to the player's own level time when no server reference is available.
     */
    private static long now(ServerPlayer player) {
        MinecraftServer srv = player.m_20194_();
        return srv != null ? srv.m_129783_().m_46467_() : player.m_9236_().m_46467_();
    }
}
