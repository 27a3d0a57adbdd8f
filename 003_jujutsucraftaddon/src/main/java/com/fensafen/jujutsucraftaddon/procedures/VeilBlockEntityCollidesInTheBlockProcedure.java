/*
 * Handles an entity inside a veil block. When the block entity there has its "pass" flag set, or
 * the entity's stored VeilUUID points to a live VeilEntity, the entity is teleported one block
 * along its look direction on the server.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.VeilEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public class VeilBlockEntityCollidesInTheBlockProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		BlockPos pos = BlockPos.containing(x, y, z);
		boolean pass = hasBlockFlag(world, pos, "pass");
		// The || short-circuits, so the veil lookup runs only when "pass" is unset.
		if (pass || isBoundToExistingVeil(world, entity)) {
			pushEntityForward(entity);
		}
	}

	private static boolean hasBlockFlag(LevelAccessor world, BlockPos pos, String tag) {
		BlockEntity blockEntity = world.getBlockEntity(pos);
		return blockEntity != null && blockEntity.getPersistentData().getBoolean(tag);
	}

	private static boolean isBoundToExistingVeil(LevelAccessor world, Entity entity) {
		// The lookup by UUID needs a ServerLevel; on any other world it reports unbound.
		if (!(world instanceof ServerLevel serverLevel)) {
			return false;
		}
		String veilId = entity.getPersistentData().getString("VeilUUID");
		if (veilId.isEmpty()) {
			return false;
		}
		// UUID.fromString throws on a malformed string, which is treated as unbound.
		try {
			Entity linked = serverLevel.getEntity(UUID.fromString(veilId));
			return linked instanceof VeilEntity;
		} catch (IllegalArgumentException ex) {
			return false;
		}
	}

	private static void pushEntityForward(Entity entity) {
		if (entity.level().isClientSide()) {
			return;
		}
		Vec3 direction = entity.getLookAngle();
		// A near-zero look vector cannot be normalized, so the entity is not moved.
		if (direction.lengthSqr() < 1.0E-6) {
			return;
		}
		// Normalizing makes the step exactly one block, including any vertical part of the look
		// direction.
		Vec3 target = entity.position().add(direction.normalize());
		entity.teleportTo(target.x, target.y, target.z);
	}
}
