/*
 * Decides whether a block position in a server level lies inside a WorldGuard cuboid region whose
 * build, block-break or pvp flag resolves to deny, and acts on that for players and for entities
 * from the two mod namespaces. Region data is read from each world folder's regions.yml under the
 * WorldGuard worlds directory. It is parsed line by line into an immutable snapshot, held in a
 * volatile field and rebuilt under a class lock once its reload tick has passed. Each level is
 * matched to region folders through a list of name aliases. onServerTick applies debuffs and
 * removals each tick, while the other public methods answer single position or entity queries.
 */
package com.fensafen.jujutsucraftaddon.protection;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class JjkuSpawnProtectionService {

	private static final Logger LOGGER = LogManager.getLogger(JjkuSpawnProtectionService.class);
	/**
	 * Resolved against the process working directory, so the folder is only found when the server
	 * runs from the directory that holds plugins.
	 */
	private static final String WORLDGUARD_REGION_FILE = "regions.yml";
	private static final String WORLDGUARD_WORLD_ROOT = "plugins/WorldGuard/worlds";
	/**
	 * At 20 ticks per second, a snapshot loaded at tick 1000 stays in use until tick 1200.
	 */
	private static final long RELOAD_INTERVAL_TICKS = 200L;
	/**
	 * Dangerous-entity cleanup runs only on ticks divisible by this, for example 100, 105 and 110.
	 */
	private static final int ENTITY_CLEANUP_INTERVAL = 5;
	private static final int BROKEN_BRAIN_DURATION = 20;
	private static final int DOMAIN_BREAK_DURATION = 80;
	/**
	 * Matches one axis entry such as "x: -12" in an inline min or max map, capturing the axis
	 * letter and a signed integer.
	 */
	private static final Pattern COORDINATE_PATTERN = Pattern.compile("([xyz]):\\s*(-?\\d+)");
	/**
	 * Only these three flags with allow or deny values are kept; every other WorldGuard flag is
	 * ignored when parsing.
	 */
	private static final Pattern TARGET_FLAG_PATTERN = Pattern.compile("(build|block-break|pvp)\\s*:\\s*(allow|deny)");
	/**
	 * Matched as substrings of the registry path, so any path containing "blue" or "slash" counts,
	 * not only exact names.
	 */
	private static final Set<String> DANGEROUS_ENTITY_TOKENS = Set.of(
			"attack_slash",
			"attack_sweep",
			"black_hole",
			"blue",
			"dismantle",
			"domain_expansion_entity",
			"flame_arrow",
			"gilgamesh_embedded_weapon",
			"gilgamesh_gate",
			"gilgamesh_weapon_projectile",
			"malevolent_shrine",
			"meteor",
			"projectile_slash",
			"purple",
			"red",
			"slash",
			"world_slash"
	);

	/**
	 * Starts with reload tick 0, so the first lookup at any tick count of zero or more always
	 * triggers a load.
	 */
	private static volatile CachedRegions cachedRegions = CachedRegions.empty();
	/**
	 * Keeps the missing-files warning to one log line until a load finds regions again.
	 */
	private static volatile boolean warnedNoRegionFiles = false;
	/**
	 * Holds alias combinations already warned about, so each unmatched level is logged once per
	 * server run.
	 */
	private static final Set<String> warnedUnmatchedWorlds = Collections.synchronizedSet(new HashSet<>());

	private JjkuSpawnProtectionService() {
	}

	/**
	 * Converts the exact position to the block position that contains it, then applies the block
	 * rule.
	 */
	public static boolean isProtected(LevelAccessor world, Vec3 pos) {
		return isProtected(world, BlockPos.m_274446_(pos));
	}

	/**
	 * Returns the same alias list used for matching region folders, or an empty list for client or
	 * non-server levels.
	 */
	public static List<String> getWorldAliases(LevelAccessor world) {
		if (world instanceof ServerLevel serverLevel) {
			return resolveWorldCandidates(serverLevel);
		}
		return List.of();
	}

	/**
	 * Unlike isProtected, this ignores the game rule and the flags: it returns the id of the first
	 * region containing the position in the priority-sorted list, or null when none contains it.
	 */
	@Nullable
	public static String getHighestPriorityRegionId(LevelAccessor world, BlockPos pos) {
		if (world instanceof ServerLevel serverLevel) {
			CachedRegions snapshot = getCachedRegions(serverLevel.m_7654_());
			List<ParsedRegion> regions = resolveLevelRegions(snapshot, serverLevel);
			if (regions.isEmpty()) {
				return null;
			}
			for (ParsedRegion region : regions) {
				if (region.contains(pos)) {
					return region.id();
				}
			}
		}
		return null;
	}

	/**
	 * Protection needs a server level with the feature enabled, at least one region matched to the
	 * level, and a deny on one of the three flags after priority resolution at this exact block.
	 */
	public static boolean isProtected(LevelAccessor world, BlockPos pos) {
		if (world instanceof ServerLevel serverLevel && isEnabled(serverLevel)) {
			CachedRegions snapshot = getCachedRegions(serverLevel.m_7654_());
			List<ParsedRegion> regions = resolveLevelRegions(snapshot, serverLevel);
			if (regions.isEmpty()) {
				return false;
			}
			return resolvesToProtected(regions, pos);
		}
		return false;
	}

	/**
	 * Outside protection anyone may modify, a null actor included; inside, only a bypassing player
	 * may.
	 */
	public static boolean canModifyBlock(LevelAccessor world, BlockPos pos, @Nullable Entity actor) {
		if (!isProtected(world, pos)) {
			return true;
		}
		return hasBypass(actor);
	}

	/**
	 * The cheap registry check runs first, so region lookups happen only for entity types from the
	 * two mod namespaces.
	 */
	public static boolean shouldCancelDangerousSpawn(Entity entity) {
		return isDangerousEntity(entity)
				&& isProtected(entity.m_9236_(), entity.m_20183_())
				&& !hasBypass(entity);
	}

	/**
	 * Players inside protection are always denied, whatever their type key; other entities are
	 * denied only when they come from the two mod namespaces.
	 */
	public static boolean shouldDenyMobGriefing(Entity entity) {
		if (entity == null || hasBypass(entity) || !isProtected(entity.m_9236_(), entity.m_20183_())) {
			return false;
		}
		if (entity instanceof Player) {
			return true;
		}
		ResourceLocation entityKey = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
		return entityKey != null && (
				"jujutsucraft".equals(entityKey.m_135827_())
						|| "jujutsucraftaddon".equals(entityKey.m_135827_()));
	}

	/**
	 * Must be driven once per server tick: it debuffs players on every call and discards dangerous
	 * entities every fifth tick, skipping levels with the rule off or no protective regions.
	 */
	public static void onServerTick(MinecraftServer server) {
		if (server == null || !server.m_6982_()) {
			return;
		}

		// Fetching the snapshot here also performs the periodic reload, even on ticks where no
		// level ends up being processed.
		CachedRegions snapshot = getCachedRegions(server);
		if (snapshot.isEmpty()) {
			return;
		}

		for (ServerLevel level : server.m_129785_()) {
			if (!isEnabled(level)) {
				continue;
			}
			List<ParsedRegion> protectiveRegions = resolveProtectiveRegions(snapshot, level);
			if (protectiveRegions.isEmpty()) {
				continue;
			}

			suppressPlayers(level, protectiveRegions);
			if (server.m_129921_() % ENTITY_CLEANUP_INTERVAL == 0) {
				cleanupDangerousEntities(level, protectiveRegions);
			}
		}
	}

	/**
	 * Unlike the tick sweep, this always applies the domain-break effect, whether or not a domain
	 * effect was active.
	 */
	public static void suppressDomain(Entity entity) {
		if (!(entity instanceof ServerPlayer player) || hasBypass(player)) {
			return;
		}

		player.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.BROKEN_BRAIN.get(), BROKEN_BRAIN_DURATION, 0, false, false));
		// Written alongside the effect; the value 2.0 is stored on the player's persistent data
		// under the same key the tick sweep uses.
		player.getPersistentData().m_128347_("brokenBrain", 2.0D);

		if (player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
			player.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		}

		player.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.DOMAIN_BREAK.get(), DOMAIN_BREAK_DURATION, 0, false, false));
	}

	/**
	 * The server must pass its own check as well as the game rule, so the rule alone does not
	 * enable protection.
	 */
	private static boolean isEnabled(ServerLevel level) {
		return level.m_7654_() != null
				&& level.m_7654_().m_6982_()
				&& level.m_46469_().m_46207_(JujutsucraftaddonModGameRules.JJKU_SPAWN_PROTECTION);
	}

	/**
	 * Players are re-applied a 20-tick effect every tick while inside, so the debuff lasts only
	 * about one second after leaving.
	 */
	private static void suppressPlayers(ServerLevel level, List<ParsedRegion> protectiveRegions) {
		for (ParsedRegion region : protectiveRegions) {
			// The one-block margin keeps players on the edge in the search; the exact check below
			// then uses their block position against all regions and priorities.
			AABB regionBox = region.toAabb().m_82400_(1.0D);
			for (ServerPlayer player : level.m_6443_(ServerPlayer.class, regionBox, candidate -> !candidate.m_5833_())) {
				// The recheck is needed because a higher-priority region with allow can override
				// this region's deny at the player's position.
				if (hasBypass(player) || !isProtected(level, player.m_20183_())) {
					continue;
				}
				player.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.BROKEN_BRAIN.get(), BROKEN_BRAIN_DURATION, 0, false, false));
				player.getPersistentData().m_128347_("brokenBrain", 2.0D);
				if (player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
					player.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
					// Domain break is added only when an active domain effect was just removed,
					// unlike suppressDomain.
					player.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.DOMAIN_BREAK.get(), DOMAIN_BREAK_DURATION, 0, false, false));
				}
			}
		}
	}

	private static void cleanupDangerousEntities(ServerLevel level, List<ParsedRegion> protectiveRegions) {
		for (ParsedRegion region : protectiveRegions) {
			// The wider eight-block margin catches projectiles and effects near the edge, but they
			// are discarded only if their exact position is protected.
			AABB regionBox = region.toAabb().m_82400_(8.0D);
			for (Entity entity : level.m_6443_(Entity.class, regionBox, JjkuSpawnProtectionService::isDangerousEntity)) {
				if (hasBypass(entity) || !isProtected(level, entity.m_20182_())) {
					continue;
				}
				entity.m_146870_();
			}
		}
	}

	/**
	 * Only server players can bypass: those in creative mode or with permission level 2 or higher;
	 * a null or non-player entity never does.
	 */
	private static boolean hasBypass(@Nullable Entity actor) {
		if (actor instanceof ServerPlayer serverPlayer) {
			return serverPlayer.m_7500_() || serverPlayer.m_20310_(2);
		}
		return false;
	}

	private static boolean isDangerousEntity(@Nullable Entity entity) {
		if (entity == null) {
			return false;
		}
		ResourceLocation entityKey = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
		if (entityKey == null) {
			return false;
		}
		String namespace = entityKey.m_135827_();
		if (!"jujutsucraft".equals(namespace) && !"jujutsucraftaddon".equals(namespace)) {
			return false;
		}
		// Lowercased before matching, so a path such as "Purple_Orb" still matches the token
		// "purple".
		String path = entityKey.m_135815_().toLowerCase(Locale.ROOT);
		for (String token : DANGEROUS_ENTITY_TOKENS) {
			if (path.contains(token)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Double-checked locking: the volatile read serves most calls without a lock, and the second
	 * check inside the lock stops several threads from loading the same files.
	 */
	private static CachedRegions getCachedRegions(MinecraftServer server) {
		CachedRegions snapshot = cachedRegions;
		if (snapshot.isFresh(server.m_129921_())) {
			return snapshot;
		}

		synchronized (JjkuSpawnProtectionService.class) {
			snapshot = cachedRegions;
			if (snapshot.isFresh(server.m_129921_())) {
				return snapshot;
			}

			// The new snapshot is published only after it is fully built, so readers see either
			// the old or the new map, never a partial one.
			CachedRegions loaded = loadRegions(server, server.m_129921_());
			cachedRegions = loaded;
			return loaded;
		}
	}

	/**
	 * Every outcome, failure included, returns a snapshot valid for another 200 ticks, so a
	 * missing or unreadable folder is retried at that pace rather than every tick.
	 */
	private static CachedRegions loadRegions(MinecraftServer server, long tickCount) {
		Path worldsRoot = Paths.get(WORLDGUARD_WORLD_ROOT);
		if (!Files.isDirectory(worldsRoot)) {
			warnNoRegionFiles(worldsRoot);
			return new CachedRegions(Map.of(), tickCount + RELOAD_INTERVAL_TICKS);
		}

		try {
			Map<String, List<ParsedRegion>> regionsByWorld = new HashMap<>();
			try (Stream<Path> stream = Files.list(worldsRoot)) {
				// Each subfolder name becomes the world key; folders without a regions.yml, or
				// with no usable cuboid region, add nothing.
				for (Path worldPath : stream.filter(Files::isDirectory).toList()) {
					Path regionFile = worldPath.resolve(WORLDGUARD_REGION_FILE);
					if (!Files.isRegularFile(regionFile)) {
						continue;
					}
					List<ParsedRegion> regions = parseRegions(regionFile);
					if (!regions.isEmpty()) {
						regionsByWorld.put(worldPath.getFileName().toString(), regions);
					}
				}
			}
			if (regionsByWorld.isEmpty()) {
				warnNoRegionFiles(worldsRoot);
			} else {
				// Re-arms the warning so a later run with no files logs again.
				warnedNoRegionFiles = false;
			}
			return new CachedRegions(regionsByWorld, tickCount + RELOAD_INTERVAL_TICKS);
		} catch (IOException exception) {
			LOGGER.error("Falha ao carregar protecao de spawn do WorldGuard em {}", worldsRoot, exception);
			return new CachedRegions(Map.of(), tickCount + RELOAD_INTERVAL_TICKS);
		}
	}

	private static void warnNoRegionFiles(Path worldsRoot) {
		if (!warnedNoRegionFiles) {
			LOGGER.warn("JJKU SpawnProtection: nenhum regions.yml com flags deny foi encontrado em '{}'.", worldsRoot);
			warnedNoRegionFiles = true;
		}
	}

	private static void warnUnmatchedWorld(ServerLevel level, CachedRegions snapshot) {
		List<String> candidates = resolveWorldCandidates(level);
		// The key joins the aliases with "|", for example "world|overworld|minecraft:overworld".
		String warningKey = String.join("|", candidates);
		if (!candidates.isEmpty() && warnedUnmatchedWorlds.add(warningKey)) {
			LOGGER.warn(
					"JJKU SpawnProtection: nenhuma regiao protegida do WorldGuard corresponde ao mundo atual. Aliases testados: {}. Mundos com protecao: {}.",
					candidates,
					snapshot.worldNames());
		}
	}

	/**
	 * Regions from every alias folder that exists are merged and sorted by descending priority, so
	 * a level matching two folders gets both sets.
	 */
	private static List<ParsedRegion> resolveLevelRegions(CachedRegions snapshot, ServerLevel level) {
		if (snapshot.isEmpty()) {
			return List.of();
		}

		List<ParsedRegion> matchedRegions = new ArrayList<>();
		for (String worldName : resolveWorldCandidates(level)) {
			matchedRegions.addAll(snapshot.regionsForWorld(worldName));
		}

		// When the snapshot has worlds but none of this level's aliases match, a warning is logged
		// once and the level is treated as unprotected.
		if (matchedRegions.isEmpty() && !snapshot.worldNames().isEmpty()) {
			warnUnmatchedWorld(level, snapshot);
			return List.of();
		}

		matchedRegions.sort(Comparator.comparingInt(ParsedRegion::priority).reversed());
		return matchedRegions;
	}

	/**
	 * Keeps only regions that deny something directly; an allow-only region still counts in
	 * isProtected rechecks but never triggers a sweep.
	 */
	private static List<ParsedRegion> resolveProtectiveRegions(CachedRegions snapshot, ServerLevel level) {
		List<ParsedRegion> protectiveRegions = new ArrayList<>();
		for (ParsedRegion region : resolveLevelRegions(snapshot, level)) {
			if (region.hasProtectiveFlag()) {
				protectiveRegions.add(region);
			}
		}
		return protectiveRegions;
	}

	/**
	 * Aliases are tried in insertion order with duplicates dropped, for example a Bukkit name,
	 * then "overworld", then "minecraft:overworld", then the saved level name.
	 */
	private static List<String> resolveWorldCandidates(ServerLevel level) {
		LinkedHashSet<String> candidates = new LinkedHashSet<>();
		addCandidate(candidates, tryGetBukkitWorldName(level));
		ResourceLocation dimensionLocation = level.m_46472_().m_135782_();
		addCandidate(candidates, dimensionLocation.m_135815_());
		addCandidate(candidates, dimensionLocation.toString());

		// Dimension keys get the level name with "_nether" or "_the_end" appended, so level name
		// "world" yields "world_nether" for the nether; other dimensions get no such alias.
		String defaultWorldName = level.m_7654_().m_129910_().m_5462_();
		if (Level.f_46428_.equals(level.m_46472_())) {
			addCandidate(candidates, defaultWorldName);
		} else if (Level.f_46429_.equals(level.m_46472_())) {
			addCandidate(candidates, defaultWorldName + "_nether");
		} else if (Level.f_46430_.equals(level.m_46472_())) {
			addCandidate(candidates, defaultWorldName + "_the_end");
		}

		return List.copyOf(candidates);
	}

	private static void addCandidate(Set<String> candidates, @Nullable String value) {
		if (value != null && !value.isBlank()) {
			candidates.add(value);
		}
	}

	// Looks up the Bukkit world name by reflection when the server exposes one.
	@Nullable
	private static String tryGetBukkitWorldName(ServerLevel level) {
		Object world = invokeNoArg(level, "getWorld");
		if (world == null) {
			world = invokeNoArg(level, "bridge$getWorld");
		}
		if (world == null) {
			world = invokeNoArg(level, "getBukkitWorld");
		}
		Object worldName = world == null ? null : invokeNoArg(world, "getName");
		return worldName instanceof String ? (String) worldName : null;
	}

	/**
	 * Any reflective failure, a missing method included, is reported as null so that the caller
	 * can try the next method name.
	 */
	@Nullable
	private static Object invokeNoArg(Object target, String methodName) {
		try {
			Method method = target.getClass().getMethod(methodName);
			return method.invoke(target);
		} catch (ReflectiveOperationException exception) {
			return null;
		}
	}

	// Line-based reader for WorldGuard regions.yml; keeps only cuboid regions.
	private static List<ParsedRegion> parseRegions(Path regionFile) throws IOException {
		// The whole file is read at once; a read failure propagates and ends the load for all
		// worlds.
		List<String> lines = Files.readAllLines(regionFile, StandardCharsets.UTF_8);
		List<ParsedRegion> parsedRegions = new ArrayList<>();
		RegionBuilder current = null;
		boolean inRegions = false;
		boolean inFlags = false;
		int flagsIndent = -1;

		for (int index = 0; index < lines.size(); index++) {
			String rawLine = lines.get(index);
			String trimmed = rawLine.trim();
			if (trimmed.isEmpty() || trimmed.startsWith("#")) {
				continue;
			}

			// Indent is counted in leading whitespace characters, so tabs and spaces each count as
			// one.
			int indent = rawLine.length() - rawLine.stripLeading().length();
			// Lines before the "regions:" key are skipped.
			if (!inRegions) {
				if ("regions:".equals(trimmed)) {
					inRegions = true;
				}
				continue;
			}

			// A key at exactly four spaces ending in ":" starts a region, for example "    spawn:"
			// gives id "spawn"; the previous region is finished first.
			if (indent == 4 && trimmed.endsWith(":")) {
				if (current != null) {
					current.build().ifPresent(parsedRegions::add);
				}
				current = new RegionBuilder(trimmed.substring(0, trimmed.length() - 1));
				inFlags = false;
				continue;
			}

			// Skips region-level lines that appear before any region header.
			if (current == null) {
				continue;
			}

			// Leaving the indented flags block when a line is at or above the indent of "flags:".
			if (inFlags && indent <= flagsIndent) {
				inFlags = false;
			}

			if (trimmed.startsWith("min: {")) {
				fillCoordinates(trimmed, current.minValues);
				continue;
			}
			if (trimmed.startsWith("max: {")) {
				fillCoordinates(trimmed, current.maxValues);
				continue;
			}
			if (trimmed.startsWith("priority:")) {
				// An unparseable priority keeps the previous value, which starts at 0.
				current.priority = parseInteger(trimmed.substring("priority:".length()).trim(), current.priority);
				continue;
			}
			if (trimmed.startsWith("type:")) {
				current.type = trimmed.substring("type:".length()).trim();
				continue;
			}
			// Inline maps such as "flags: {build: deny," continue over following lines until one
			// contains "}"; an empty value instead opens a block whose deeper lines are scanned.
			if (trimmed.startsWith("flags:")) {
				String inlineFlags = trimmed.substring("flags:".length()).trim();
				if (!inlineFlags.isEmpty()) {
					StringBuilder combinedFlags = new StringBuilder(inlineFlags);
					while (!combinedFlags.toString().contains("}") && index + 1 < lines.size()) {
						// Consumed continuation lines advance the outer index, so they are not
						// parsed again as region keys.
						index++;
						combinedFlags.append(' ').append(lines.get(index).trim());
					}
					captureTargetFlags(combinedFlags.toString(), current.flags);
				} else {
					inFlags = true;
					flagsIndent = indent;
				}
				continue;
			}

			// Inside a flags block, every deeper line is scanned for the three target flags.
			if (inFlags) {
				captureTargetFlags(trimmed, current.flags);
			}
		}

		// The last region has no following header, so it is finished here.
		if (current != null) {
			current.build().ifPresent(parsedRegions::add);
		}

		// The sort is stable, so regions of equal priority keep their file order.
		parsedRegions.sort(Comparator.comparingInt(ParsedRegion::priority).reversed());
		return parsedRegions;
	}

	/**
	 * Axes missing from the line keep any earlier value; a number too large for an int is stored
	 * as 0.
	 */
	private static void fillCoordinates(String line, Map<String, Integer> target) {
		Matcher matcher = COORDINATE_PATTERN.matcher(line);
		while (matcher.find()) {
			target.put(matcher.group(1), parseInteger(matcher.group(2), 0));
		}
	}

	/**
	 * A flag seen twice overwrites the earlier value, so the last one in the file wins.
	 */
	private static void captureTargetFlags(String text, Map<String, String> flags) {
		Matcher matcher = TARGET_FLAG_PATTERN.matcher(text);
		while (matcher.find()) {
			flags.put(matcher.group(1), matcher.group(2).toLowerCase(Locale.ROOT));
		}
	}

	private static int parseInteger(String value, int fallback) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException exception) {
			return fallback;
		}
	}

	/**
	 * Each flag is resolved on its own, so a deny on any one of the three protects the block even
	 * if another resolves to allow.
	 */
	private static boolean resolvesToProtected(List<ParsedRegion> regions, BlockPos pos) {
		String buildDecision = resolveFlag(regions, pos, "build");
		String blockBreakDecision = resolveFlag(regions, pos, "block-break");
		String pvpDecision = resolveFlag(regions, pos, "pvp");
		return "deny".equals(buildDecision)
				|| "deny".equals(blockBreakDecision)
				|| "deny".equals(pvpDecision);
	}

	/**
	 * Among regions containing the position that set this flag, the highest priority wins. Because
	 * the check uses >= over a list sorted by descending priority, ties go to the later region:
	 * two regions at priority 5 with deny then allow resolve to allow. Returns null if none sets
	 * the flag.
	 */
	@Nullable
	private static String resolveFlag(List<ParsedRegion> regions, BlockPos pos, String flagName) {
		int highestPriority = Integer.MIN_VALUE;
		String resolvedValue = null;
		for (ParsedRegion region : regions) {
			if (!region.contains(pos)) {
				continue;
			}
			String flagValue = region.flags().get(flagName);
			if (flagValue == null) {
				continue;
			}
			if (region.priority() >= highestPriority) {
				highestPriority = region.priority();
				resolvedValue = flagValue;
			}
		}
		return resolvedValue;
	}

	/**
	 * Immutable once built; the constructor copies the map and each list so that the shared
	 * snapshot cannot change after publishing.
	 */
	private static final class CachedRegions {
		private final Map<String, List<ParsedRegion>> regionsByWorld;
		private final long reloadAfterTick;

		private CachedRegions(Map<String, List<ParsedRegion>> regionsByWorld, long reloadAfterTick) {
			Map<String, List<ParsedRegion>> copy = new HashMap<>();
			for (Map.Entry<String, List<ParsedRegion>> entry : regionsByWorld.entrySet()) {
				copy.put(entry.getKey(), List.copyOf(entry.getValue()));
			}
			this.regionsByWorld = Map.copyOf(copy);
			this.reloadAfterTick = reloadAfterTick;
		}

		private static CachedRegions empty() {
			return new CachedRegions(Map.of(), 0L);
		}

		/**
		 * Fresh strictly before the reload tick: with reloadAfterTick 1200, tick 1199 is fresh and
		 * tick 1200 reloads.
		 */
		private boolean isFresh(long tickCount) {
			return tickCount < reloadAfterTick;
		}

		private boolean isEmpty() {
			return regionsByWorld.isEmpty();
		}

		private List<ParsedRegion> regionsForWorld(String worldName) {
			return regionsByWorld.getOrDefault(worldName, List.of());
		}

		/**
		 * Sorted into a new list so log messages show world names in a stable order.
		 */
		private List<String> worldNames() {
			List<String> worlds = new ArrayList<>(regionsByWorld.keySet());
			Collections.sort(worlds);
			return worlds;
		}
	}

	/**
	 * Mutable accumulator filled by parseRegions while it reads one region's lines.
	 */
	private static final class RegionBuilder {
		private final String id;
		private final Map<String, Integer> minValues = new HashMap<>();
		private final Map<String, Integer> maxValues = new HashMap<>();
		private final Map<String, String> flags = new HashMap<>();
		private int priority = 0;
		private String type = "";

		private RegionBuilder(String id) {
			this.id = id;
		}

		/**
		 * Only cuboid regions, with the type compared case-insensitively, and only those with x, y
		 * and z on both corners become regions; others are dropped.
		 */
		private Optional<ParsedRegion> build() {
			if (!"cuboid".equalsIgnoreCase(type)) {
				return Optional.empty();
			}
			if (!minValues.keySet().containsAll(Set.of("x", "y", "z"))
					|| !maxValues.keySet().containsAll(Set.of("x", "y", "z"))) {
				return Optional.empty();
			}
			return Optional.of(new ParsedRegion(
					id,
					minValues.get("x"),
					minValues.get("y"),
					minValues.get("z"),
					maxValues.get("x"),
					maxValues.get("y"),
					maxValues.get("z"),
					priority,
					Map.copyOf(flags)));
		}
	}

	private record ParsedRegion(
			String id,
			int minX,
			int minY,
			int minZ,
			int maxX,
			int maxY,
			int maxZ,
			int priority,
			Map<String, String> flags) {

		/**
		 * Corners are normalized, so a region stored with min x 10 and max x -3 still covers x
		 * from -3 to 10 inclusive.
		 */
		private boolean contains(BlockPos pos) {
			int minBlockX = Math.min(minX, maxX);
			int maxBlockX = Math.max(minX, maxX);
			int minBlockY = Math.min(minY, maxY);
			int maxBlockY = Math.max(minY, maxY);
			int minBlockZ = Math.min(minZ, maxZ);
			int maxBlockZ = Math.max(minZ, maxZ);
			return pos.m_123341_() >= minBlockX
					&& pos.m_123341_() <= maxBlockX
					&& pos.m_123342_() >= minBlockY
					&& pos.m_123342_() <= maxBlockY
					&& pos.m_123343_() >= minBlockZ
					&& pos.m_123343_() <= maxBlockZ;
		}

		/**
		 * Converts inclusive block bounds into a box that spans whole blocks: x from -3 to 10
		 * becomes -3.0 to 11.0.
		 */
		private AABB toAabb() {
			return new AABB(
					Math.min(minX, maxX),
					Math.min(minY, maxY),
					Math.min(minZ, maxZ),
					Math.max(minX, maxX) + 1.0D,
					Math.max(minY, maxY) + 1.0D,
					Math.max(minZ, maxZ) + 1.0D);
		}

		/**
		 * Looks only at this region's own flags, without priority resolution against overlapping
		 * regions.
		 */
		private boolean hasProtectiveFlag() {
			return "deny".equals(flags.get("build"))
					|| "deny".equals(flags.get("block-break"))
					|| "deny".equals(flags.get("pvp"));
		}
	}
}
