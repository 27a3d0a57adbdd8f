/*
 * Places manually created entities on nearby safe ground and marks them so that area restrictions
 * are skipped. createPreparedEntity resolves a position, builds and initialises the entity and
 * marks it, and addPreparedEntity then adds it to the level, so the two must be called in that
 * order. The persistent-data flag written by markAreaBypass is what shouldBypassAreaRestrictions
 * and shouldNormalizeManualSpawn read. resolveSpawnPos and isValidSpawnPos serve both entity
 * creation and snapEntityToSafeGround.
 */
package com.fensafen.jujutsucraftaddon.spawn;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class JjkuManualSpawnHelper {
	public static final String TAG_AREA_BYPASS = "jjku_spawn_area_bypass";
	public static final String TAG_SOURCE = "jjku_spawn_source";
	public static final String SOURCE_CONTRACT = "contract";
	public static final String SOURCE_MISSION = "mission";
	/**
	 * The search spans up to 4 blocks each way, a 9 by 9 area of 81 columns.
	 */
	private static final int SEARCH_RADIUS = 4;

	private JjkuManualSpawnHelper() {
	}

	/**
	 * Returns null on a null argument or a failed creation; a returned entity has not been added
	 * to the level yet.
	 */
	@Nullable
	public static Entity createPreparedEntity(ServerLevel level, EntityType<?> type, BlockPos preferredPos, MobSpawnType spawnType, String source) {
		if (level == null || type == null || preferredPos == null)
			return null;

		BlockPos spawnPos = resolveSpawnPos(level, preferredPos);
		Entity entity = type.m_20615_(level);
		if (entity == null)
			return null;

		entity.m_7678_(spawnPos.m_123341_() + 0.5D, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5D, level.m_213780_().m_188501_() * 360.0F, 0.0F);
		// Only Mob instances receive the m_6518_ setup; any other entity is only positioned.
		if (entity instanceof Mob mob)
			mob.m_6518_(level, level.m_6436_(spawnPos), spawnType, null, null);

		markAreaBypass(entity, source);
		return entity;
	}

	public static boolean addPreparedEntity(ServerLevel level, @Nullable Entity entity) {
		// Returns false if either argument is null, otherwise the result of m_7967_.
		return level != null && entity != null && level.m_7967_(entity);
	}

	public static void markAreaBypass(@Nullable Entity entity, String source) {
		if (entity == null)
			return;
		entity.getPersistentData().m_128379_(TAG_AREA_BYPASS, true);
		// A null or blank source still sets the bypass flag but leaves any earlier source value in
		// place.
		if (source != null && !source.isBlank())
			entity.getPersistentData().m_128359_(TAG_SOURCE, source);
	}

	public static boolean shouldBypassAreaRestrictions(@Nullable Entity entity, @Nullable MobSpawnType spawnType) {
		// These two spawn types bypass even with a null entity; any other type depends on the
		// persistent flag.
		if (spawnType == MobSpawnType.SPAWN_EGG || spawnType == MobSpawnType.MOB_SUMMONED)
			return true;
		return entity != null && entity.getPersistentData().m_128471_(TAG_AREA_BYPASS);
	}

	/**
	 * Unlike the bypass check, SPAWN_EGG alone does not trigger normalisation unless the entity
	 * carries the flag.
	 */
	public static boolean shouldNormalizeManualSpawn(@Nullable Entity entity, @Nullable MobSpawnType spawnType) {
		return spawnType == MobSpawnType.MOB_SUMMONED
			|| (entity != null && entity.getPersistentData().m_128471_(TAG_AREA_BYPASS));
	}

	public static void snapEntityToSafeGround(ServerLevel level, @Nullable Entity entity) {
		if (level == null || entity == null)
			return;

		BlockPos currentPos = entity.m_20183_();
		// A valid position keeps its exact coordinates; otherwise the entity moves to the block
		// centre of the resolved spot, keeping its rotation.
		if (isValidSpawnPos(level, currentPos))
			return;

		BlockPos safePos = resolveSpawnPos(level, currentPos);
		entity.m_7678_(safePos.m_123341_() + 0.5D, safePos.m_123342_(), safePos.m_123343_() + 0.5D, entity.m_146908_(), entity.m_146909_());
	}

	public static BlockPos resolveSpawnPos(ServerLevel level, BlockPos preferredPos) {
		// Rings are searched outward: radius 0 checks the column itself, radius 1 eight columns,
		// radius 2 sixteen. The first valid column wins, so nearer rings take priority.
		for (int radius = 0; radius <= SEARCH_RADIUS; radius++) {
			for (int dx = -radius; dx <= radius; dx++) {
				for (int dz = -radius; dz <= radius; dz++) {
					// only check the outer ring of each square radius
					if (radius > 0 && Math.max(Math.abs(dx), Math.abs(dz)) != radius)
						continue;

					BlockPos column = preferredPos.m_7918_(dx, 0, dz);
					BlockPos candidate = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
					if (isValidSpawnPos(level, candidate))
						return candidate;
				}
			}
		}

		// If no column passes, the block above is tried, and failing that the preferred position
		// is returned even though it is invalid.
		BlockPos fallback = preferredPos.m_7494_();
		return isValidSpawnPos(level, fallback) ? fallback : preferredPos;
	}

	private static boolean isValidSpawnPos(ServerLevel level, BlockPos feetPos) {
		if (!level.m_6857_().m_61937_(feetPos))
			return false;
		// Feet at or below m_141937_ are rejected.
		if (feetPos.m_123342_() <= level.m_141937_())
			return false;

		BlockPos groundPos = feetPos.m_7495_();
		BlockState groundState = level.m_8055_(groundPos);
		// The ground must not be air, must hold no fluid and must pass the UP face check.
		if (groundState.m_60795_() || !groundState.m_60819_().m_76178_() || !groundState.m_60783_(level, groundPos, Direction.UP))
			return false;

		// Both the feet block and the block above it must pass the m_60812_ and m_83281_ check, so
		// the check covers a two-block-tall space.
		return level.m_8055_(feetPos).m_60812_(level, feetPos).m_83281_()
			&& level.m_8055_(feetPos.m_7494_()).m_60812_(level, feetPos.m_7494_()).m_83281_();
	}
}
