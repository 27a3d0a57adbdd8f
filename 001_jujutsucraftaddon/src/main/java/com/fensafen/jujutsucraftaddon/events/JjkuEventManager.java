/*
 * Runs one timed server-wide event mode at a time (boss fight, player-kill contest, clan war or
 * treasure hunt), with an optional delayed start shown to players as on-screen titles. A start or
 * schedule call fills the static state fields, and the Forge listeners read that state to cancel
 * player attacks, count kills or detect the treasure pickup. The server tick handler first runs
 * any pending countdown and then starts the event. Otherwise it announces time checkpoints and
 * calls endEvent once the overworld game time reaches endTick. endEvent and server shutdown both
 * return every field to its idle value through resetState.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.util.MahoragaPerformance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Central manager for limited-time event modes.
 *
 * <p>Only one event runs (or counts down) at a time. Each mode subscribes to
 * whatever Forge events it needs; rules are gated on {@link #current()} so
 * listeners no-op cheaply when no event is active.</p>
 *
 * <p>All state is cleared on {@link ServerStoppingEvent}.</p>
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class JjkuEventManager {

	/**
	 * NONE is the idle value for both the running event and the pending countdown type.
	 */
	public enum EventType { NONE, BOSS, CULLING_GAMES, CLAN_WAR, TREASURE_HUNT }

	private static EventType current = EventType.NONE;
	/**
	 * Start and end of the running event, measured in overworld game-time ticks; one minute is
	 * 1200 ticks.
	 */
	private static long startTick = 0L;
	private static long endTick = 0L;

	// Culling Games
	private static final Map<UUID, Integer> scores = new HashMap<>();
	/**
	 * Last seen name of each scorer, so the winner can still be named after logging out.
	 */
	private static final Map<UUID, String> scoreNames = new HashMap<>();

	// Treasure Hunt
	private static UUID treasureEntityId = null;
	/**
	 * Dimension and display name of the dropped treasure; together with its UUID they let endEvent
	 * and shutdown find and discard it.
	 */
	private static ResourceKey<Level> treasureLevelKey = null;
	private static String treasureItemName = null;

	// Countdown
	private static EventType pendingType = EventType.NONE;
	/**
	 * countdownEnd is the game tick at which the pending event starts. lastAnnouncedMinute stops
	 * the same minute title from being sent on many ticks.
	 */
	private static long countdownEnd = 0L;
	private static UUID pendingCallerUuid = null;
	private static int lastAnnouncedMinute = -1;

	// ---- public API ----

	public static EventType current() {
		return current;
	}

	public static boolean isActive() {
		return current != EventType.NONE;
	}

	// ---- starters ----

	public static boolean startBoss(MinecraftServer server, Player caller) {
		// Refuses while an event runs, so a second start cannot overwrite the live state. A
		// pending countdown does not block it here.
		if (isActive()) return false;
		resetState();
		current = EventType.BOSS;
		startTick = gameTime(server);
		// With the 30-minute fallback: 20 × 60 × 30 = 36000 ticks after the start tick.
		endTick = startTick + 20L * 60L * cfgMinutes("boss_duration_min", 30);
		// Spawn the configured number of random bosses; announce the first one that spawned.
		int bossCount = ServerConfigRegistry.getInt("Event Settings.boss_count");
		// Zero or negative config values still spawn one boss.
		if (bossCount < 1) bossCount = 1;
		String bossName = null;
		for (int i = 0; i < bossCount; i++) {
			String n = spawnRandomBoss(server, caller);
			// Keeps the first name that is not null, so one failed spawn does not hide a later
			// success from the announcement.
			if (bossName == null) bossName = n;
		}
		broadcast(server, ChatFormatting.GOLD,
				"\u2694 BOSS EVENT STARTED \u2014 player friendly-fire is DISABLED. Mobs still hurt!");
		if (bossName != null)
			broadcast(server, ChatFormatting.RED, "\u2620 A boss has appeared: " + bossName + "! Team up and take it down!");
		sendEventStartTitle(server, "Boss Event");
		return true;
	}

	/**
	 * Spawns a single random boss near the caller.
	 * The entity is chosen either from the custom resource-location
	 * override or from the list of configured booleans.
	 * Spawn pos = player pos + random offset within ±3 blocks, one block up.
	 *
	 * @return the display name of the spawned boss, or {@code null} on failure.
	 */
	private static String spawnRandomBoss(MinecraftServer server, Player caller) {
		// Spawns in the caller's own dimension when the caller is a server player. Otherwise it
		// uses the overworld.
		ServerLevel level = (caller instanceof ServerPlayer sp)
				? sp.serverLevel() : server.overworld();
		if (level == null) return null;

		java.util.Random rng = new java.util.Random();

		// Use caller's position, or fall back to world spawn if no caller.
		net.minecraft.core.BlockPos base = (caller != null)
				? caller.blockPosition()
				: level.getSharedSpawnPos();
		// nextInt(7) − 3 gives −3..3 on each horizontal axis, placed one block above the base
		// position.
		BlockPos pos = base.offset(rng.nextInt(7) - 3, 1, rng.nextInt(7) - 3);

		EntityType<?> type = randomBossType(rng);
		// type.spawn returns null when the entity cannot be created. The method then reports
		// failure with null.
		Entity boss = type.spawn(level, pos, MobSpawnType.MOB_SUMMONED);
		if (boss == null) return null;

		boss.setYRot(rng.nextFloat() * 360f);

		// ---- buff the boss from config ----
		if (boss instanceof LivingEntity le && !le.level().isClientSide()) {
			// A duration of −1 makes the effect infinite. Amplifier 2 is Strength III and
			// amplifier 1 is Speed II; the hidden particles and icon keep the buffs invisible.
			le.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, -1, 2, false, false));
			le.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, -1, 1, false, false));

			double hpMult     = ServerConfigRegistry.getDouble("Event Settings.boss_hp_mult");
			double dmgMult    = ServerConfigRegistry.getDouble("Event Settings.boss_damage_mult");

			// HP multiplier — multiply MAX_HEALTH attribute BEFORE healing
			if (hpMult > 0 && hpMult != 1.0) {
				var hpAttr = le.getAttribute(Attributes.MAX_HEALTH);
				if (hpAttr != null) hpAttr.setBaseValue(hpAttr.getBaseValue() * hpMult);
			}

			// Damage multiplier — stored as persistent tag
			if (dmgMult > 0 && dmgMult != 1.0) {
				// Only stores the multiplier under this key on the entity; nothing in this class
				// reads it back.
				le.getPersistentData().putDouble("jjku_event_boss_dmg_mult", dmgMult);
			}

			// ---- buffs ----
			if (ServerConfigRegistry.getBool("Event Settings.boss_infinity"))
				le.addEffect(new MobEffectInstance(JujutsucraftModMobEffects.INFINITY_EFFECT.get(), -1, 0, false, false));

			int resistance = ServerConfigRegistry.getInt("Event Settings.boss_resistance_level");
			// The config value is a 1-based level: 3 becomes amplifier 2, which is Resistance III.
			// A value of 0 adds nothing.
			if (resistance > 0)
				le.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, -1, resistance - 1, false, false));

			if (ServerConfigRegistry.getBool("Event Settings.boss_regen"))
				le.addEffect(new MobEffectInstance(MobEffects.REGENERATION, -1, 1, false, false));

			if (ServerConfigRegistry.getBool("Event Settings.boss_fire_res"))
				le.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, -1, 0, false, false));

			int absorption = ServerConfigRegistry.getInt("Event Settings.boss_absorption");
			// Same 1-based mapping as resistance: a value of 2 gives amplifier 1, which is
			// Absorption II.
			if (absorption > 0)
				le.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, -1, absorption - 1, false, false));

			if (ServerConfigRegistry.getBool("Event Settings.boss_knockback_res")) {
				var kb = le.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
				if (kb != null) kb.setBaseValue(1.0);
			}

			// Runs after every health change above so the boss starts at its full, possibly
			// multiplied, maximum.
			le.setHealth(le.getMaxHealth());
		}
		if (boss instanceof Mob mob && caller != null) {
			// A mob boss aggroes the caller right away; with no caller it keeps its default
			// targeting.
			mob.setTarget(caller);
		}
		return boss.getName().getString();
	}

	/** Returns a minute value from config, falling back to the supplied default. */
	private static int cfgMinutes(String key, int fallback) {
		int v = ServerConfigRegistry.getInt("Event Settings." + key);
		// Zero or negative config values fall back to the default minutes.
		return v > 0 ? v : fallback;
	}

	/**
	 * Picks a random boss from the configured pool.
	 * If {@code boss_custom_id} is set, that specific resource location
	 * takes priority over the random list.
	 */
	private static EntityType<?> randomBossType(java.util.Random rng) {
		// ---- custom override ----
		String customId = ServerConfigRegistry.getString("Event Settings.boss_custom_id").trim();
		// An id that does not parse or is not registered falls through to the random pool instead
		// of failing.
		if (!customId.isEmpty()) {
			ResourceLocation rl = ResourceLocation.tryParse(customId);
			if (rl != null) {
				EntityType<?> customType = ForgeRegistries.ENTITY_TYPES.getValue(rl);
				if (customType != null) return customType;
			}
		}

		List<EntityType<?>> pool = new ArrayList<>();
		if (ServerConfigRegistry.getBool("Event Settings.boss_jogo"))
			pool.add(JujutsucraftModEntities.JOGO.get());
		if (ServerConfigRegistry.getBool("Event Settings.boss_mahito"))
			pool.add(JujutsucraftModEntities.MAHITO.get());
		if (ServerConfigRegistry.getBool("Event Settings.boss_hanami"))
			pool.add(JujutsucraftModEntities.HANAMI.get());
		if (ServerConfigRegistry.getBool("Event Settings.boss_sukuna"))
			pool.add(JujutsucraftModEntities.SUKUNA_FUSHIGURO.get());
		if (ServerConfigRegistry.getBool("Event Settings.boss_gojo"))
			pool.add(JujutsucraftModEntities.GOJO_SATORU.get());
		if (ServerConfigRegistry.getBool("Event Settings.boss_kashimo"))
			pool.add(JujutsucraftModEntities.KASHIMO_HAJIME.get());
		if (ServerConfigRegistry.getBool("Event Settings.boss_yorozu"))
			pool.add(JujutsucraftModEntities.YOROZU.get());
		if (ServerConfigRegistry.getBool("Event Settings.boss_shadow_progeny"))
			pool.add(JujutsucraftaddonModEntities.SHADOW_PROGENY.get());

		// If every boolean is false, fall back to all bosses so the event
		// doesn't silently do nothing.
		if (pool.isEmpty()) {
			pool.add(JujutsucraftModEntities.JOGO.get());
			pool.add(JujutsucraftModEntities.MAHITO.get());
			pool.add(JujutsucraftModEntities.HANAMI.get());
			pool.add(JujutsucraftModEntities.SUKUNA_FUSHIGURO.get());
			pool.add(JujutsucraftModEntities.GOJO_SATORU.get());
			pool.add(JujutsucraftModEntities.KASHIMO_HAJIME.get());
			pool.add(JujutsucraftModEntities.YOROZU.get());
			pool.add(JujutsucraftaddonModEntities.SHADOW_PROGENY.get());
		}
		// Every enabled boss has the same chance.
		return pool.get(rng.nextInt(pool.size()));
	}

	public static boolean startCullingGames(MinecraftServer server, Player caller) {
		if (isActive()) return false;
		// Clears leftover scores and countdown fields before the new mode starts.
		resetState();
		current = EventType.CULLING_GAMES;
		startTick = gameTime(server);
		int cullingMinutes = cfgMinutes("culling_duration_min", 30);
		endTick = startTick + 20L * 60L * cullingMinutes;
		broadcast(server, ChatFormatting.RED,
				"\u2620 CULLING GAMES STARTED \u2014 Free-for-all! Most player kills in " + cullingMinutes + " minutes wins.");
		sendEventStartTitle(server, "Culling Games");
		return true;
	}

	public static boolean startClanWar(MinecraftServer server, Player caller) {
		if (isActive()) return false;
		resetState();
		current = EventType.CLAN_WAR;
		startTick = gameTime(server);
		// The default is 20 minutes, or 24000 ticks.
		endTick = startTick + 20L * 60L * cfgMinutes("clanwar_duration_min", 20);
		broadcast(server, ChatFormatting.DARK_PURPLE,
				"\u2694 CLAN WAR STARTED \u2014 Same-clan friendly fire is OFF. Fight rival clans!");
		sendEventStartTitle(server, "Clan War");
		return true;
	}

	public static boolean startTreasureHunt(MinecraftServer server, Player caller) {
		if (isActive()) return false;
		resetState();
		current = EventType.TREASURE_HUNT;
		startTick = gameTime(server);
		// endTick is set before the world check. The resetState on failure undoes it so no
		// half-started event remains.
		endTick = startTick + 20L * 60L * cfgMinutes("treasure_duration_min", 15);

		ServerLevel overworld = server.overworld();
		if (overworld == null) {
			resetState();
			return false;
		}
		net.minecraft.core.BlockPos spawn = overworld.getSharedSpawnPos();
		Random rng = new Random();
		int radius = ServerConfigRegistry.getInt("Event Settings.treasure_radius");
		// Zero or negative radius falls back to 1500 blocks.
		if (radius < 1) radius = 1500;

		BlockPos spot = findLoadedTreasureSpot(overworld, spawn, radius, rng);
		int x = spot.getX();
		int z = spot.getZ();
		int y = spot.getY();
		// Keeps the drop above the world's lowest block layer when the search returns a very low
		// height.
		if (y < overworld.getMinBuildHeight() + 1) y = overworld.getMinBuildHeight() + 1;

		ItemStack prize = pickRandomJjcItem(rng);
		String prizeName = prize.getHoverName().getString();

		// Centred on the block, one block above the found surface. lifespan, invulnerability and
		// no gravity keep the item floating in place until someone picks it up.
		ItemEntity drop = new ItemEntity(overworld, x + 0.5, y + 1, z + 0.5, prize.copy());
		drop.lifespan = Integer.MAX_VALUE;
		drop.setInvulnerable(true);
		drop.setNoGravity(true);
		overworld.addFreshEntity(drop);

		// The UUID is what onTreasurePickup matches against, so only this exact entity counts as
		// the prize.
		treasureEntityId = drop.getUUID();
		treasureLevelKey = overworld.dimension();
		treasureItemName = prizeName;

		broadcast(server, ChatFormatting.AQUA,
				"\u2728 TREASURE HUNT STARTED \u2014 A random JJC item has been dropped somewhere in the overworld. First to grab it wins! Player damage is OFF.");
		broadcast(server, ChatFormatting.GOLD, "Treasure: " + prizeName);
		broadcast(server, ChatFormatting.GRAY,
				"Hint: within " + radius + " blocks of world spawn (" + spawn.getX() + ", " + spawn.getZ() + ").");
		sendEventStartTitle(server, "Treasure Hunt");
		return true;
	}

	/**
	 * Chooses a random surface position, preferring already-loaded chunks.
	 * Falls back to world spawn if no loaded spot is found.
	 */
	private static BlockPos findLoadedTreasureSpot(ServerLevel level, net.minecraft.core.BlockPos spawn,
			int radius, Random rng) {
		// First 32 random points in the square of side 2 × radius + 1 centred on spawn. With
		// radius 1500 that is −1500..1500 on each axis, and only already-loaded chunks count.
		for (int i = 0; i < 32; i++) {
			int x = spawn.getX() + rng.nextInt(radius * 2 + 1) - radius;
			int z = spawn.getZ() + rng.nextInt(radius * 2 + 1) - radius;
			BlockPos p = loadedSurface(level, x, z);
			if (p != null) return p;
		}
		// Try loaded areas around world spawn, then around players (those within the radius first).
		List<ServerPlayer> players = new ArrayList<>(level.players());
		Collections.shuffle(players, rng);
		// List.sort is stable, so players stay in shuffled order within each group, and those
		// within the radius (Chebyshev distance from spawn) come before those outside it.
		players.sort(Comparator.comparingInt(p -> Math.max(Math.abs(p.getBlockX() - spawn.getX()), Math.abs(p.getBlockZ() - spawn.getZ())) <= radius ? 0 : 1));
		List<net.minecraft.core.BlockPos> anchors = new ArrayList<>();
		anchors.add(spawn);
		for (ServerPlayer p : players) anchors.add(p.blockPosition());
		for (net.minecraft.core.BlockPos anchor : anchors) {
			for (int i = 0; i < 16; i++) {
				// Offsets are 16..64 blocks on each axis with a random sign, so candidates lie at
				// least a chunk's width away from the anchor. Each anchor gets 16 tries, spawn
				// first.
				int ox = 16 + rng.nextInt(49);
				int oz = 16 + rng.nextInt(49);
				ox *= rng.nextBoolean() ? 1 : -1;
				oz *= rng.nextBoolean() ? 1 : -1;
				BlockPos p = loadedSurface(level, anchor.getX() + ox, anchor.getZ() + oz);
				if (p != null) return p;
			}
		}
		BlockPos p = loadedSurface(level, spawn.getX(), spawn.getZ());
		// As a last resort it uses the spawn column's surface, or the raw spawn position if even
		// that chunk is not loaded.
		return p != null ? p : spawn;
	}

	private static BlockPos loadedSurface(ServerLevel level, int x, int z) {
		// getChunkNow only returns a chunk that is already loaded and never loads or generates
		// one; null means the spot is skipped. The arithmetic shift also handles negatives, for
		// example x = −1 gives chunk −1 and local x 15.
		LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
		if (chunk == null) return null;
		// WORLD_SURFACE height plus one is the first air position above the top block of that
		// column.
		return new BlockPos(x, chunk.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE,
				x & 15, z & 15) + 1, z);
	}

	private static ItemStack pickRandomJjcItem(Random rng) {
		List<Item> pool = new ArrayList<>();
		for (var e : ForgeRegistries.ITEMS.getEntries().stream()
				.map(en -> java.util.Map.entry(en.getKey().location(), en.getValue())).toList()) {
			// Only items registered under the jujutsucraft namespace qualify, and spawn eggs are
			// excluded.
			if (!e.getKey().getNamespace().equals("jujutsucraft")) continue;
			String path = e.getKey().getPath();
			if (path.endsWith("_spawn_egg")) continue;
			pool.add(e.getValue());
		}
		// If no such item is registered, the prize is a diamond.
		if (pool.isEmpty()) return new ItemStack(Items.DIAMOND);
		return new ItemStack(pool.get(rng.nextInt(pool.size())));
	}

	/** Ends the current event (or cancels a countdown) and broadcasts. Returns false if nothing was active. */
	public static boolean endEvent(MinecraftServer server) {
		// A pending countdown is cancelled first and the method returns. The running-event fields
		// are not touched on this path.
		if (isCountdownActive()) {
			broadcast(server, ChatFormatting.YELLOW, "\u25fc Event countdown CANCELLED.");
			sendTitleToAll(server, Component.literal("Event Cancelled").withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
					Component.empty(), 5, 40, 10);
			pendingType = EventType.NONE;
			countdownEnd = 0;
			pendingCallerUuid = null;
			lastAnnouncedMinute = -1;
			return true;
		}
		if (!isActive()) return false;
		EventType ending = current;
		if (ending == EventType.CULLING_GAMES) {
			// Runs before resetState, which clears the scores the winner is taken from.
			announceCullingWinner(server);
		}
		// If the treasure was already picked up its UUID is null, so nothing is removed here.
		if (ending == EventType.TREASURE_HUNT && treasureEntityId != null && treasureLevelKey != null) {
			ServerLevel lvl = server.getLevel(treasureLevelKey);
			if (lvl != null) {
				Entity e = lvl.getEntity(treasureEntityId);
				if (e instanceof ItemEntity ie && ie.isAlive()) ie.discard();
			}
		}
		// The ending type was saved above because resetState below sets current to NONE.
		broadcast(server, ChatFormatting.YELLOW, "\u25fc Event ENDED \u2014 all rules restored. (" + ending.name() + ")");
		sendTitleToAll(server, Component.literal("Event Ended").withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
				Component.literal(eventLabel(ending)).withStyle(ChatFormatting.GRAY), 5, 40, 10);
		resetState();
		return true;
	}

	// ---- countdown / scheduling ----

	public static boolean isCountdownActive() {
		return pendingType != EventType.NONE;
	}

	public static String eventLabel(EventType t) {
		// NONE and any other value show the generic label "Event".
		return switch (t) {
			case BOSS -> "Boss Event";
			case CULLING_GAMES -> "Culling Games";
			case CLAN_WAR -> "Clan War";
			case TREASURE_HUNT -> "Treasure Hunt";
			default -> "Event";
		};
	}

	/**
	 * Schedules an event to start after the given delay.
	 * If {@code delayMinutes <= 0} the event starts immediately.
	 * Otherwise a title-block countdown begins.
	 * Only one event can be scheduled (or active) at a time.
	 *
	 * @return {@code false} if an event is already active or pending.
	 */
	public static boolean scheduleEvent(MinecraftServer server, Player caller,
			EventType type, int delayMinutes) {
		// A running event or a pending countdown both block scheduling, so only one of either
		// exists at a time.
		if (isActive() || isCountdownActive()) return false;
		if (type == EventType.NONE) return false;
		if (delayMinutes <= 0) {
			return startEventNow(server, caller, type);
		}
		pendingType = type;
		pendingCallerUuid = (caller != null) ? caller.getUUID() : null;
		// For example, 5 minutes scheduled at game time 1000 gives countdownEnd = 1000 + 6000 =
		// 7000.
		countdownEnd = gameTime(server) + 20L * 60L * delayMinutes;
		lastAnnouncedMinute = delayMinutes; // so the server-tick handler doesn't double-announce
		String label = eventLabel(type);
		broadcast(server, ChatFormatting.YELLOW,
				"\u23f1 " + label + " starts in " + delayMinutes
						+ " minute" + (delayMinutes == 1 ? "" : "s") + "!");
		sendTitleToAll(server,
				Component.literal(label).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
				Component.literal("Starts in " + delayMinutes
						+ " minute" + (delayMinutes == 1 ? "" : "s")).withStyle(ChatFormatting.YELLOW),
				10, 60, 10);
		return true;
	}

	/** Routes to the appropriate start method for a given event type. */
	private static boolean startEventNow(MinecraftServer server, Player caller, EventType type) {
		// Each start method checks isActive again, so a false result here can also mean another
		// event began first.
		return switch (type) {
			case BOSS -> startBoss(server, caller);
			case CULLING_GAMES -> startCullingGames(server, caller);
			case CLAN_WAR -> startClanWar(server, caller);
			case TREASURE_HUNT -> startTreasureHunt(server, caller);
			default -> false;
		};
	}

	// ---- forge event handlers ----

	/** Friendly-fire controls for PvP-style modes. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onLivingAttack(LivingAttackEvent event) {
		// HIGH priority lets this run ahead of normal-priority listeners for the same attack.
		// Cancelling the event stops the damage.
		if (!isActive()) return;
		if (!(event.getEntity() instanceof Player victim)) return;
		Entity src = event.getSource().getEntity();
		if (!(src instanceof Player attacker)) return;
		// Self-inflicted attacks are never cancelled.
		if (victim == attacker) return;
		switch (current) {
			case BOSS, TREASURE_HUNT -> event.setCanceled(true);
			case CLAN_WAR -> {
				String vClan = clanOf(victim);
				String aClan = clanOf(attacker);
				// Only cancels when both players have a clan id and the ids match ignoring case; a
				// clanless player can hit and be hit by anyone.
				if (vClan != null && aClan != null && vClan.equalsIgnoreCase(aClan)) {
					event.setCanceled(true);
				}
			}
			default -> { /* culling games: anything goes */ }
		}
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		// Catches every Throwable and logs it, so a failure in scoring does not break the death
		// event.
		try {
			handleLivingDeath(event);
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER.error("JJKUR handler JjkuEventManager.onLivingDeath failed (crash prevented)", t);
		}
	}

	private static void handleLivingDeath(LivingDeathEvent event) {
		if (current != EventType.CULLING_GAMES) return;
		if (!(event.getEntity() instanceof Player)) return;
		Entity src = event.getSource().getEntity();
		if (!(src instanceof Player killer)) return;
		// Only kills of other players by a player count; suicides and mob kills are ignored.
		if (killer == event.getEntity()) return;
		// merge adds 1 to an existing score or starts a new one at 1.
		scores.merge(killer.getUUID(), 1, Integer::sum);
		scoreNames.put(killer.getUUID(), killer.getName().getString());
		MinecraftServer server = killer.getServer();
		if (server != null) {
			int total = scores.get(killer.getUUID());
			broadcast(server, ChatFormatting.RED,
					"\u2620 " + killer.getName().getString() + " scored a kill! (" + total + ")");
		}
	}

	@SubscribeEvent
	public static void onTreasurePickup(EntityItemPickupEvent event) {
		if (current != EventType.TREASURE_HUNT) return;
		if (treasureEntityId == null) return;
		ItemEntity item = event.getItem();
		if (item == null) return;
		// Ignores every pickup except the one registered treasure entity.
		if (!treasureEntityId.equals(item.getUUID())) return;
		// Only counts when the player has room to actually take the item.
		var inv = event.getEntity().getInventory();
		// A full inventory with no stack to merge into makes the pickup not count, and the
		// treasure stays active for others.
		if (inv.getFreeSlot() < 0 && inv.getSlotWithRemainingSpace(item.getItem()) < 0) return;
		// Cleared before ending so a repeated pickup event for the same item cannot win twice, and
		// so endEvent does not discard the item being picked up.
		treasureEntityId = null;
		Player p = event.getEntity();
		MinecraftServer server = p.getServer();
		if (server == null) return;
		String who = p.getName().getString();
		String what = treasureItemName != null ? treasureItemName : "the treasure";
		broadcast(server, ChatFormatting.GOLD, "\u2728 " + who + " FOUND " + what + "! Event won!");
		// endEvent is queued on the server thread instead of called inside the pickup event, so
		// the event state is reset after this pickup finishes.
		server.execute(() -> endEvent(server));
	}

	// ---- tick driver (auto-end when duration elapses) ----

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// The timing is recorded in the finally block, so every early return is measured too.
		long perfStarted = MahoragaPerformance.start();
		try {
			// Only the END phase counts, so the logic runs once per server tick.
			if (event.phase != TickEvent.Phase.END) return;
			MinecraftServer server = event.getServer();
			if (server == null) return;
			// Defer until the overworld is ready.
			ServerLevel overworld = server.overworld();
			if (overworld == null) return;

			// countdown phase — takes priority over active-event logic
			if (isCountdownActive()) {
				// While a countdown is pending, the active-event branch below is skipped on every
				// tick.
				long now = gameTime(server);
				long remainTicks = countdownEnd - now;
				if (remainTicks <= 0) {
					EventType type = pendingType;
					Player caller = pendingCallerUuid != null
							? server.getPlayerList().getPlayer(pendingCallerUuid) : null;
					// The countdown fields are cleared before starting, so the countdown ends even
					// if the start call fails. An offline caller becomes null, and a boss then
					// spawns at world spawn.
					pendingType = EventType.NONE;
					countdownEnd = 0;
					pendingCallerUuid = null;
					lastAnnouncedMinute = -1;
					startEventNow(server, caller, type);
					return;
				}

				// ---- countdown title announcements ----
				int remainSeconds = (int)(remainTicks / 20);
				// Rounds up to whole minutes: 119 seconds gives 2 and 60 seconds gives 1. With a
				// 3-minute delay the first title here shows at 120 seconds, because 3 was already
				// announced by scheduleEvent.
				int remainMinutes = (remainSeconds + 59) / 60;

				// minute mark — announce remaining minutes (only on whole seconds)
				if (remainMinutes > 0 && remainMinutes != lastAnnouncedMinute
						&& remainTicks % 20 == 0) {
					lastAnnouncedMinute = remainMinutes;
					String label = eventLabel(pendingType);
					sendTitleToAll(server,
							Component.literal(label).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
							Component.literal("Starts in " + remainMinutes
									+ " minute" + (remainMinutes == 1 ? "" : "s"))
									.withStyle(ChatFormatting.YELLOW),
							10, 40, 10);
				}

				// final 10-second countdown
				if (remainSeconds <= 10 && remainSeconds > 0 && remainTicks % 20 == 0) {
					sendTitleToAll(server,
							Component.literal(String.valueOf(remainSeconds))
									.withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
							Component.literal(eventLabel(pendingType) + " starting...")
									.withStyle(ChatFormatting.YELLOW),
							0, 25, 0);
				}

				// 30-second warning
				if (remainTicks == 20 * 30L) {
					sendTitleToAll(server,
							Component.literal(eventLabel(pendingType))
									.withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
							Component.literal("Starts in 30 seconds").withStyle(ChatFormatting.YELLOW),
							10, 40, 10);
				}
				return;
			}

			if (!isActive()) return;
			// An endTick of 0 means no end time is set, and auto-ending is skipped.
			if (endTick <= 0) return;
			long now = gameTime(server);
			long remain = endTick - now;
			// announce at checkpoints once
			if (remain == 20L * 60L * 5L) {
				broadcast(server, ChatFormatting.RED, "\u23f1 5 minutes remaining.");
			} else if (remain == 20L * 60L) {
				broadcast(server, ChatFormatting.RED, "\u23f1 1 minute remaining.");
			} else if (remain == 20L * 30L) {
				broadcast(server, ChatFormatting.RED, "\u23f1 30 seconds remaining.");
			} else if (remain == 20L * 10L) {
				broadcast(server, ChatFormatting.RED, "\u23f1 10 seconds remaining!");
			}
			if (now >= endTick) {
				endEvent(server);
			}
		} finally {
			MahoragaPerformance.event("JjkuEventManager", perfStarted);
		}
	}

	// ---- helpers ----

	private static long gameTime(MinecraftServer server) {
		ServerLevel w = server.overworld();
		// Returns 0 when the overworld is missing, and all durations and countdowns are measured
		// from that clock.
		return w == null ? 0L : w.getGameTime();
	}

	private static void announceCullingWinner(MinecraftServer server) {
		if (scores.isEmpty()) {
			broadcast(server, ChatFormatting.GRAY, "Culling Games ended with no kills recorded.");
			return;
		}
		UUID top = null;
		int best = -1;
		for (Map.Entry<UUID, Integer> e : scores.entrySet()) {
			// Strict greater-than means a tie keeps whichever entry the map iterates first.
			if (e.getValue() > best) {
				best = e.getValue();
				top = e.getKey();
			}
		}
		if (top == null) return;
		Player winner = server.getPlayerList().getPlayer(top);
		String name = winner != null
				? winner.getName().getString()
				: scoreNames.getOrDefault(top, top.toString());
		broadcast(server, ChatFormatting.GOLD, "\u2620 WINNER: " + name + " with " + best + " kill" + (best == 1 ? "" : "s") + "!");
	}

	/**
	 * Resets both the running-event fields and the countdown fields, so any start call also
	 * cancels a stale countdown.
	 */
	private static void resetState() {
		current = EventType.NONE;
		startTick = 0;
		endTick = 0;
		scores.clear();
		scoreNames.clear();
		treasureEntityId = null;
		treasureLevelKey = null;
		treasureItemName = null;
		pendingType = EventType.NONE;
		countdownEnd = 0;
		pendingCallerUuid = null;
		lastAnnouncedMinute = -1;
	}

	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		// Clean up any loose treasure entity if the event hasn't been properly ended.
		if (current == EventType.TREASURE_HUNT && treasureEntityId != null && treasureLevelKey != null) {
			ServerLevel lvl = event.getServer().getLevel(treasureLevelKey);
			if (lvl != null) {
				Entity e = lvl.getEntity(treasureEntityId);
				if (e instanceof ItemEntity ie && ie.isAlive()) ie.discard();
			}
		}
		resetState();
	}

	private static String clanOf(Player p) {
		// Returns the clan id stored for this player's UUID; onLivingAttack treats a null result
		// as no clan.
		return ClanManager.getPlayerClanId(p.getUUID());
	}

	private static void broadcast(MinecraftServer server, ChatFormatting color, String msg) {
		Component c = Component.literal(msg).withStyle(color);
		// Sends only to players online at that moment; later joiners do not see earlier messages.
		for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
			sp.sendSystemMessage(c);
		}
	}

	/** Sends a title/subtitle block to every online player. */
	private static void sendTitleToAll(MinecraftServer server, Component title,
			Component subtitle, int fadeIn, int stay, int fadeOut) {
		for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
			// The timing and subtitle are sent before the title text because the title packet is
			// what shows the block on the client.
			sp.connection.send(new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));
			sp.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
			sp.connection.send(new ClientboundSetTitleTextPacket(title));
		}
	}

	/** Sends a big "<label>" / "Event has started!" title block to every online player. */
	private static void sendEventStartTitle(MinecraftServer server, String label) {
		// Stays 60 ticks (3 seconds) with a 20-tick fade-out, longer than the countdown titles.
		sendTitleToAll(server,
				Component.literal(label).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
				Component.literal("Event has started!").withStyle(ChatFormatting.GREEN),
				10, 60, 20);
	}
}
