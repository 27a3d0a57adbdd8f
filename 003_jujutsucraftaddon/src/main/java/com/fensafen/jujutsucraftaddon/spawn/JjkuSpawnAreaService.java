package com.fensafen.jujutsucraftaddon.spawn;

import com.fensafen.jujutsucraftaddon.clan.ClanManager;
import com.fensafen.jujutsucraftaddon.claim.JjkuStructureClaimService;
import com.fensafen.jujutsucraftaddon.protection.JjkuSpawnProtectionService;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Area rule for addon spawns: no spawn inside spawn protection, a protected region, a structure
 * claim or a clan's claimed chunk. Entities tagged by JjkuManualSpawnHelper skip the rule.
 */
public final class JjkuSpawnAreaService {
	private JjkuSpawnAreaService() {
	}

	public static boolean allowsSpawn(ServerLevel level, BlockPos pos, @Nullable Entity entity) {
		if (JjkuManualSpawnHelper.shouldBypassAreaRestrictions(entity, null))
			return true;
		if (JjkuSpawnProtectionService.isProtected(level, pos) || ProtectedRegionRegistry.isProtected(level, pos)
				|| JjkuStructureClaimService.isClaimed(level, pos))
			return false;
		return ClanManager.getClanIdAtChunk(level.m_46472_().m_135782_().toString(), pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null;
	}
}
