package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Detects leftover jujutsucraft barrier blocks around a domain's recorded center or around the
 *  entity itself. */
public final class DomainBlockSweep {

	private DomainBlockSweep() {
	}

	private static final TagKey<Block> BARRIER_TAG = BlockTags.create(new ResourceLocation("jujutsucraft", "barrier"));

	/** True when a non-air block tagged {@code jujutsucraft:barrier} lies within the scan radius
	 *  (domain radius + 4, clamped to 24..46) of the recorded domain center or of the entity. Pure
	 *  query: does not modify the world. */
	public static boolean hasLeftoverBlocks(ServerLevel level, Entity entity) {
		if (level == null || entity == null) {
			return false;
		}
		// Without the capability, a fresh PlayerVariables supplies the default RadiusDomain.
		JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(
				JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		// A radius of 16 gives 20, raised to 24; a radius of 50 gives 54, cut to 46. At 46 the
		// cube is 93 blocks wide, about 804,000 block reads per probe, and up to two probes run.
		int r = (int) Math.min(46.0, Math.max(24.0, addonVars.RadiusDomain + 4.0));

		double cx = entity.getPersistentData().m_128459_("x_pos_doma");
		double cy = entity.getPersistentData().m_128459_("y_pos_doma");
		double cz = entity.getPersistentData().m_128459_("z_pos_doma");
		// A center recorded at exactly 0,0,0 is treated as absent, and only the entity's own
		// surroundings are scanned.
		boolean hasCenter = cx != 0.0 || cy != 0.0 || cz != 0.0;
		if (hasCenter && probeAround(level, cx, cy, cz, r)) {
			return true;
		}
		// Close to the recorded center, the scan above already covered the entity's surroundings.
		if (hasCenter
				&& !(entity.m_20182_().m_82531_(cx, cy, cz) > 16.0)) {
			return false;
		}
		return probeAround(level, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), r);
	}

	/** Scans the full cube of half-size {@code r} around the point, stopping at the first barrier block. */
	private static boolean probeAround(ServerLevel level, double cx, double cy, double cz, int r) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int dx = -r; dx <= r; dx++) {
			for (int dy = -r; dy <= r; dy++) {
				for (int dz = -r; dz <= r; dz++) {
					pos.m_122169_(cx + dx, cy + dy, cz + dz);
					BlockState state = level.m_8055_(pos);
					// The air test runs first, so air blocks skip the tag lookup.
					if (!state.m_60795_() && state.m_204336_(BARRIER_TAG)) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
