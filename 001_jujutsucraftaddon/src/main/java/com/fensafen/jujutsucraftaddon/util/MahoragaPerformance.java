/*
 * Times server ticks and gathers entity and handler statistics while the game-change value
 * mahoraga.wheel.debug is above zero, and writes them to the log. On the START phase, tick
 * refreshes the settings, clears the per-tick state and stamps started. During the tick, other
 * code reports through start/event, scan, aiStart/aiEnd and summon, and listeners count Mahoraga
 * ticks, level tick time, chunk loads and saves. On the END phase, tick adds the tick's time to
 * the totals. It may log a spike line, at most once a second, and logs a summary every 100 ticks
 * before calling reset.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MahoragaPerformance {
	/**
	 * Holds the debug setting as read at the last tick START; when it flips, tick calls reset
	 * first, so the 100-tick totals never mix on and off periods.
	 */
	private static boolean enabled;
	private static MinecraftServer server;
	private static double spikeMs = 50;

	/**
	 * nanoTime stamp of the current tick's START, or 0 between END and the next START; measuring()
	 * treats 0 as not measuring.
	 */
	private static long started;
	private static int ticks;
	private static int currentMahoragas;
	private static int mahoragaTicks;
	private static long total;
	private static long max;
	private static long summonCalls;
	private static long summonNanos;
	private static long aiCalls;
	private static long aiNanos;
	private static long aiMax;
	/**
	 * lastSpike and spikeLogged limit spike lines to one per second; reset leaves them, and only
	 * stop clears them.
	 */
	private static long lastSpike;
	private static boolean spikeLogged;
	private static long worldNanos;
	private static int chunkLoads;
	private static int saves;

	/**
	 * Stack, so nested aiStart/aiEnd pairs each pop their own stamp; it is cleared at every tick
	 * START, so unmatched stamps never reach a later tick.
	 */
	private static final ArrayDeque<Long> AI_STARTED = new ArrayDeque<>();
	// per name: [0] nanos, [1] calls, [2] scans, [3] scan matches
	private static final Map<String, long[]> EVENTS = new LinkedHashMap<>();
	private static final Map<String, Long> TICK_EVENTS = new LinkedHashMap<>();
	private static final Map<ServerLevel, Long> WORLD_STARTED = new LinkedHashMap<>();

	private MahoragaPerformance() {
	}

	/**
	 * All four must hold: the setting is on, a START has been seen without its END, a server is
	 * captured, and its m_18695_() returns true; every recorder checks this first.
	 */
	private static boolean measuring() {
		return enabled && started != 0L && server != null && server.m_18695_();
	}

	public static long start() {
		return measuring() ? System.nanoTime() : 0L;
	}

	/**
	 * Elapsed nanos go to the name's total [0] and call count [1] for the summary, and to
	 * TICK_EVENTS for this tick; a start of 1,000 and an end of 251,000 add 250,000 ns.
	 */
	public static void event(String name, long start) {
		if (start == 0L || !measuring())
			return;
		long nanos = System.nanoTime() - start;
		long[] value = EVENTS.computeIfAbsent(name, ignored -> new long[4]);
		value[0] += nanos;
		value[1]++;
		TICK_EVENTS.merge(name, nanos, Long::sum);
	}

	/**
	 * Returns the list unchanged; a list of 3 adds 1 to scans [2] and 3 to matches [3].
	 */
	public static <T> List<T> scan(String name, List<T> entities) {
		if (measuring()) {
			long[] value = EVENTS.computeIfAbsent(name, ignored -> new long[4]);
			value[2]++;
			value[3] += entities.size();
		}
		return entities;
	}

	public static void aiStart() {
		if (measuring())
			AI_STARTED.push(System.nanoTime());
	}

	/**
	 * An aiEnd with no stamp, for example one whose aiStart ran while not measuring, is ignored.
	 */
	public static void aiEnd() {
		if (!measuring() || AI_STARTED.isEmpty())
			return;
		long nanos = System.nanoTime() - AI_STARTED.pop();
		aiNanos += nanos;
		aiCalls++;
		aiMax = Math.max(aiMax, nanos);
	}

	@SubscribeEvent
	public static void living(LivingEvent.LivingTickEvent event) {
		if (measuring() && !event.getEntity().m_9236_().m_5776_()
				&& event.getEntity() instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity)
			currentMahoragas++;
	}

	public static void summon(long nanos) {
		if (measuring()) {
			summonNanos += nanos;
			summonCalls++;
		}
	}

	/**
	 * START runs at HIGHEST and END at LOWEST, so the measured span encloses the other handlers of
	 * the same server tick.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void begin(TickEvent.ServerTickEvent event) {
		if (event.phase == TickEvent.Phase.START)
			tick(event);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void end(TickEvent.ServerTickEvent event) {
		if (event.phase == TickEvent.Phase.END)
			tick(event);
	}

	public static void tick(TickEvent.ServerTickEvent event) {
		if (event.phase == TickEvent.Phase.START) {
			server = event.getServer();
			boolean value = GameChangeManager.getValueInt("mahoraga.wheel.debug", 0) > 0;
			if (value != enabled)
				reset();
			enabled = value;
			started = enabled ? System.nanoTime() : 0L;
			currentMahoragas = 0;
			AI_STARTED.clear();
			TICK_EVENTS.clear();
			WORLD_STARTED.clear();
			worldNanos = 0L;
			chunkLoads = 0;
			saves = 0;
			if (enabled) {
				spikeMs = GameChangeManager.getValue("mahoraga.wheel.server_spike_ms", 50.0);
			}
			return;
		}
		if (!measuring())
			return;
		long end = System.nanoTime();
		long nanos = end - started;
		total += nanos;
		max = Math.max(max, nanos);
		mahoragaTicks += currentMahoragas;
		// A spike needs a tick longer than spikeMs, plus either no earlier spike or at least one
		// second since the last one; with spikeMs 50, a 62 ms tick 0.4 s after the last spike is
		// not logged, but 1.2 s after it is.
		boolean spiked = nanos / 1_000_000D > spikeMs && (!spikeLogged || end - lastSpike >= 1_000_000_000L);
		boolean summary = ++ticks >= 100;
		// census walks every entity, so it runs only when a line will be logged, and only once
		// even when both lines are.
		String census = spiked || summary ? census(server) : "";
		if (spiked) {
			lastSpike = end;
			spikeLogged = true;
			// outside is the tick time not spent in level ticks, clamped at 0; an 80 ms tick with
			// 30 ms in levels gives 50 ms and phase outsideWorldTick.
			long outside = Math.max(0L, nanos - worldNanos);
			JujutsucraftaddonMod.LOGGER.info(
					"[MahoragaWheel] spike tickMs={} phase={} worldTickMs={} outsideWorldTickMs={} entityPhase=unavailable chunkSaveMs=unavailable chunkLoads={} saveEvents={} topAddonHandlers={} census={}",
					nanos / 1_000_000D, worldNanos >= outside ? "worldTick" : "outsideWorldTick", worldNanos / 1_000_000D,
					outside / 1_000_000D,
					chunkLoads, saves, top(TICK_EVENTS, 3, true), census);
		}
		if (summary) {
			long handlerNanos = EVENTS.values().stream().mapToLong(value -> value[0]).sum();
			JujutsucraftaddonMod.LOGGER.info(
					"[MahoragaWheel] server ticks={} mahoragaTicks={} serverMsAvg={} serverMsMax={} summonHookCalls={} summonHookMs={} aiCalls={} aiMsPerMahoragaTick={} aiMsTotal={} aiMsMax={} addonEvents={} addonMsTotal={} addonMsPerTick={} census={} adaptationHooks=disabled cleanup=rerollOnly",
					ticks, mahoragaTicks, total / 1_000_000D / ticks, max / 1_000_000D, summonCalls, summonNanos / 1_000_000D,
					aiCalls, aiNanos / 1_000_000D / Math.max(1L, mahoragaTicks), aiNanos / 1_000_000D, aiMax / 1_000_000D,
					eventMetrics(), handlerNanos / 1_000_000D, handlerNanos / 1_000_000D / ticks, census);
			reset();
		}
		// Clearing started closes the tick, so recorders called before the next START do nothing.
		started = 0L;
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void worldBegin(TickEvent.LevelTickEvent event) {
		if (measuring() && event.phase == TickEvent.Phase.START && event.level instanceof ServerLevel level)
			WORLD_STARTED.put(level, System.nanoTime());
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void worldEnd(TickEvent.LevelTickEvent event) {
		if (!measuring() || event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level))
			return;
		Long value = WORLD_STARTED.remove(level);
		if (value != null)
			worldNanos += System.nanoTime() - value;
	}

	@SubscribeEvent
	public static void chunkLoad(ChunkEvent.Load event) {
		if (measuring() && event.getLevel() instanceof ServerLevel)
			chunkLoads++;
	}

	@SubscribeEvent
	public static void save(LevelEvent.Save event) {
		if (measuring() && event.getLevel() instanceof ServerLevel)
			saves++;
	}

	/**
	 * Walks every entity of every level from m_129785_, counting items, projectiles and each
	 * EntityType.m_20613_ key; it sums each level's m_8482_ as chunks and times its own run as
	 * censusMs.
	 */
	private static String census(MinecraftServer value) {
		long nanos = System.nanoTime();
		int entities = 0;
		int items = 0;
		int projectiles = 0;
		int chunks = 0;
		Map<String, Long> types = new LinkedHashMap<>();
		StringBuilder dimensions = new StringBuilder();
		for (ServerLevel level : value.m_129785_()) {
			int count = 0;
			for (Entity entity : level.m_8583_()) {
				count++;
				if (entity instanceof ItemEntity)
					items++;
				if (entity instanceof Projectile)
					projectiles++;
				types.merge(EntityType.m_20613_(entity.m_6095_()).toString(), 1L, Long::sum);
			}
			int loaded = level.m_7726_().m_8482_();
			chunks += loaded;
			entities += count;
			dimensions.append(level.m_46472_().m_135782_()).append("{entities=").append(count).append(",chunks=")
					.append(loaded).append("} ");
		}
		return "entities=" + entities + " items=" + items + " projectiles=" + projectiles + " chunks=" + chunks
				+ " dimensions=[" + dimensions + "] topTypes=[" + top(types, 5, false) + "] censusMs="
				+ (System.nanoTime() - nanos) / 1_000_000D;
	}

	private static String top(Map<String, Long> values, int limit, boolean millis) {
		// Sorts by value descending, breaks ties by key ascending, and keeps limit entries; {a=3,
		// b=5, c=3} with limit 2 gives b=5,a=3.
		return values.entrySet().stream()
				.sorted(Map.Entry.<String, Long>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
				.limit(limit)
				.map(value -> value.getKey() + "=" + (millis ? Double.toString(value.getValue() / 1_000_000D)
						: Long.toString(value.getValue())))
				.collect(Collectors.joining(","));
	}

	@SubscribeEvent
	public static void stop(ServerStoppedEvent event) {
		// Unlike reset, it also clears the spike throttle and the per-tick state, so a later
		// server in the same process starts from scratch.
		reset();
		enabled = false;
		server = null;
		started = 0L;
		currentMahoragas = 0;
		lastSpike = 0L;
		spikeLogged = false;
		TICK_EVENTS.clear();
		WORLD_STARTED.clear();
	}

	private static String eventMetrics() {
		StringBuilder value = new StringBuilder();
		EVENTS.forEach((name, metrics) -> value.append(name).append("{ms=").append(metrics[0] / 1_000_000D)
				.append(",calls=").append(metrics[1]).append(",scans=").append(metrics[2]).append(",matches=")
				.append(metrics[3]).append("} "));
		return value.toString();
	}

	private static void reset() {
		// Clears only the summary totals, EVENTS and the AI stack; enabled, the per-tick counters
		// and the spike throttle are left for tick and stop.
		ticks = 0;
		mahoragaTicks = 0;
		total = 0L;
		max = 0L;
		summonCalls = 0L;
		summonNanos = 0L;
		aiCalls = 0L;
		aiNanos = 0L;
		aiMax = 0L;
		EVENTS.clear();
		AI_STARTED.clear();
	}
}
