/*
 * Enforces a cap of five live clones per player owner. canSpawnWukongClone counts, within 768
 * blocks on each axis of the owner, live entities of the three clone types whose resolved owner
 * UUID matches the owner's, and refuses once the count reaches the cap, optionally messaging the
 * player. Non-player owners and null arguments are never limited.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.entity.CloneEntity;
import com.fensafen.jujutsucraftaddon.entity.FakeClonesEntity;
import com.fensafen.jujutsucraftaddon.entity.FakePurpleClonesEntity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class WukongCloneLimitUtil {
	public static final int MAX_CLONES_PER_PLAYER = 5;
	private static final double COUNT_RADIUS = 768.0D;

	public static boolean canSpawnWukongClone(LevelAccessor world, Entity owner, boolean notifyPlayer) {
		if (world == null || owner == null) {
			return true;
		}
		if (!shouldApplyLimit(owner)) {
			return true;
		}
		int count = countOwnedWukongClones(world, owner);
		// Example: five matching clones give count 5, which is not below 5, so a sixth spawn is
		// refused.
		if (count >= MAX_CLONES_PER_PLAYER) {
			if (notifyPlayer && owner instanceof Player player) {
				player.m_5661_(Component.m_237113_("Limite de clones atingido (" + MAX_CLONES_PER_PLAYER + ")."), true);
			}
			return false;
		}
		return true;
	}

	public static int countOwnedWukongClones(LevelAccessor world, Entity owner) {
		if (world == null || owner == null) {
			return 0;
		}
		UUID ownerId = owner.m_20148_();
		// A zero-size box at the owner's position grown by COUNT_RADIUS on every side, so a
		// 1536-wide cube; clones outside it are not counted.
		AABB area = new AABB(
				new Vec3(owner.m_20185_(), owner.m_20186_(), owner.m_20189_()),
				new Vec3(owner.m_20185_(), owner.m_20186_(), owner.m_20189_()))
				.m_82400_(COUNT_RADIUS);
		int count = 0;
		count += countOwned(world.m_6443_(CloneEntity.class, area, entity -> entity != null && entity.m_6084_()), ownerId);
		count += countOwned(world.m_6443_(FakeClonesEntity.class, area, entity -> entity != null && entity.m_6084_()), ownerId);
		count += countOwned(world.m_6443_(FakePurpleClonesEntity.class, area, entity -> entity != null && entity.m_6084_()), ownerId);
		return count;
	}

	private static boolean shouldApplyLimit(Entity owner) {
		return owner instanceof Player;
	}

	private static boolean isCountedClone(Entity entity) {
		return entity instanceof CloneEntity
				|| entity instanceof FakeClonesEntity
				|| entity instanceof FakePurpleClonesEntity;
	}

	private static int countOwned(Iterable<? extends Entity> entities, UUID ownerId) {
		int count = 0;
		for (Entity entity : entities) {
			UUID entityOwner = resolveOwnerUuid(entity);
			if (ownerId.equals(entityOwner)) {
				count++;
			}
		}
		return count;
	}

	private static UUID resolveOwnerUuid(Entity entity) {
		// Owner lookup order: a tame owner, then the persistent Owner string, then ForgeData's
		// OWNER_UUID; the first valid UUID wins.
		if (entity instanceof TamableAnimal tamable) {
			UUID ownerUuid = tamable.m_21805_();
			if (ownerUuid != null) {
				return ownerUuid;
			}
		}
		String owner = entity.getPersistentData().m_128461_("Owner");
		if (!owner.isEmpty()) {
			// A malformed Owner string falls through to the ForgeData check rather than ending the
			// search.
			try {
				return UUID.fromString(owner);
			} catch (IllegalArgumentException ignored) {
				// ignore invalid string
			}
		}
		CompoundTag forgeData = entity.getPersistentData().m_128469_("ForgeData");
		String ownerUuid = forgeData.m_128461_("OWNER_UUID");
		if (!ownerUuid.isEmpty()) {
			try {
				return UUID.fromString(ownerUuid);
			} catch (IllegalArgumentException ignored) {
				// A malformed OWNER_UUID ends the search with null, so that clone is not counted.
				return null;
			}
		}
		return null;
	}
}
