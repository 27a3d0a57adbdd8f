/*
 * Enforces structure claims: a player claims a box around an anchor block, and other code asks
 * whether a position is claimed and who may change it. Every entry point loads the same
 * server-wide store through JjkuStructureClaimData.get and keys claims by a dimension string, so
 * claiming and lookup must build that string the same way. claim and release report a ClaimResult
 * with a success flag and a player-facing message. The LevelAccessor helpers return empty or false
 * when no server is reachable, which makes canModify allow the change.
 */
package com.fensafen.jujutsucraftaddon.claim;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public final class JjkuStructureClaimService {
	/**
	 * Half-width of the claim box on X and Z, so a claim spans 2 * 112 + 1 = 225 blocks along each
	 * horizontal axis.
	 */
	private static final int RADIUS_XZ = 112;
	/**
	 * Vertical reach below and above the anchor, before it is clamped to the level's height
	 * limits.
	 */
	private static final int BELOW_ANCHOR = 32;
	private static final int ABOVE_ANCHOR = 160;

	private JjkuStructureClaimService() {
	}

	/**
	 * Checks run in a fixed order: an existing claim on this anchor, then the one-claim limit,
	 * then overlap with other boxes. The claim is stored only if all three pass, so a failed
	 * attempt leaves the store unchanged.
	 */
	public static ClaimResult claim(ServerPlayer player, ServerLevel level, BlockPos anchor) {
		JjkuStructureClaimData data = JjkuStructureClaimData.get(level.m_7654_());
		String dimension = dimension(level);
		JjkuStructureClaimData.StructureClaim anchorClaim = data.findByAnchor(dimension, anchor);
		if (anchorClaim != null) {
			// The same anchor gets a different message depending on whether the caller already
			// owns it.
			if (anchorClaim.owner().equals(player.m_20148_())) {
				return ClaimResult.fail("Esta estrutura ja esta claimada por voce.");
			}
			return ClaimResult.fail("Esta estrutura ja pertence a " + anchorClaim.ownerName() + ".");
		}
		// Players who do not pass canBypass may hold at most one claim in any dimension, because
		// findByOwner does not take the dimension.
		if (!canBypassLimit(player)) {
			JjkuStructureClaimData.StructureClaim playerClaim = data.findByOwner(player.m_20148_());
			if (playerClaim != null) {
				return ClaimResult.fail("Voce ja tem uma estrutura claimada. Agache e clique no nucleo dela para liberar.");
			}
		}

		// With anchor (100, 64, -50) the box runs from (-12, 32, -162) to (212, 224, 62), unless
		// the level's floor is above 32 or its top is below 225. The top bound subtracts 1, so max
		// Y stays a usable block height.
		BlockPos min = new BlockPos(anchor.m_123341_() - RADIUS_XZ, Math.max(level.m_141937_(), anchor.m_123342_() - BELOW_ANCHOR),
				anchor.m_123343_() - RADIUS_XZ);
		BlockPos max = new BlockPos(anchor.m_123341_() + RADIUS_XZ, Math.min(level.m_151558_() - 1, anchor.m_123342_() + ABOVE_ANCHOR),
				anchor.m_123343_() + RADIUS_XZ);
		// The whole new box is tested, not just the anchor, so two anchors closer than the box
		// size cannot both be claimed.
		JjkuStructureClaimData.StructureClaim overlapping = data.findOverlapping(dimension, min, max);
		if (overlapping != null) {
			return ClaimResult.fail("Esta area cruza com uma estrutura claimada por " + overlapping.ownerName() + ".");
		}

		JjkuStructureClaimData.StructureClaim claim = new JjkuStructureClaimData.StructureClaim(player.m_20148_(),
				player.m_36316_().getName(), dimension, anchor.m_7949_(), min.m_7949_(), max.m_7949_());
		data.put(claim);
		return ClaimResult.success("Estrutura claimada. Area protegida em 112 blocos ao redor do nucleo.");
	}

	/**
	 * Only the owner or a player passing canBypass may remove the claim on this exact anchor.
	 */
	public static ClaimResult release(ServerPlayer player, ServerLevel level, BlockPos anchor) {
		JjkuStructureClaimData data = JjkuStructureClaimData.get(level.m_7654_());
		String dimension = dimension(level);
		JjkuStructureClaimData.StructureClaim claim = data.findByAnchor(dimension, anchor);
		if (claim == null) {
			return ClaimResult.fail("Este nucleo ainda nao tem claim.");
		}
		if (!claim.owner().equals(player.m_20148_()) && !canBypass(player)) {
			return ClaimResult.fail("Apenas " + claim.ownerName() + " ou um admin pode liberar esta estrutura.");
		}
		data.removeByAnchor(dimension, anchor);
		return ClaimResult.success("Claim da estrutura liberado.");
	}

	/**
	 * Removes without any owner or permission check and reports whether a claim was removed. It
	 * returns false when no server can be reached.
	 */
	public static boolean removeClaimAt(LevelAccessor level, BlockPos anchor) {
		MinecraftServer server = server(level);
		if (server == null) {
			return false;
		}
		return JjkuStructureClaimData.get(server).removeByAnchor(dimension(level), anchor);
	}

	public static boolean isClaimed(LevelAccessor level, BlockPos pos) {
		return getClaimAt(level, pos).isPresent();
	}

	public static Optional<JjkuStructureClaimData.StructureClaim> getClaimAt(LevelAccessor level, BlockPos pos) {
		MinecraftServer server = server(level);
		if (server == null) {
			return Optional.empty();
		}
		return Optional.ofNullable(JjkuStructureClaimData.get(server).findAt(dimension(level), pos));
	}

	/**
	 * Positions outside every claim may be modified by any entity, including a null one.
	 */
	public static boolean canModify(LevelAccessor level, BlockPos pos, Entity entity) {
		Optional<JjkuStructureClaimData.StructureClaim> claim = getClaimAt(level, pos);
		if (claim.isEmpty()) {
			return true;
		}
		return canModifyClaim(claim.get(), entity);
	}

	/**
	 * Inside a claim, only a ServerPlayer who owns it or passes canBypass may modify it. Every
	 * other entity is refused.
	 */
	public static boolean canModifyClaim(JjkuStructureClaimData.StructureClaim claim, Entity entity) {
		if (entity instanceof ServerPlayer player) {
			return canBypass(player) || claim.owner().equals(player.m_20148_());
		}
		return false;
	}

	public static String deniedMessage(LevelAccessor level, BlockPos pos) {
		return getClaimAt(level, pos).map(claim -> "Area protegida por " + claim.ownerName() + ".").orElse("Area protegida.");
	}

	private static boolean canBypassLimit(ServerPlayer player) {
		return canBypass(player);
	}

	/**
	 * Passes 2 to the player's permission check. Both the admin override in release and the
	 * exemption from the one-claim limit use this test.
	 */
	private static boolean canBypass(ServerPlayer player) {
		return player.m_20310_(2);
	}

	private static MinecraftServer server(LevelAccessor level) {
		if (level instanceof ServerLevel serverLevel) {
			return serverLevel.m_7654_();
		}
		if (level instanceof Level realLevel) {
			return realLevel.m_7654_();
		}
		return null;
	}

	/**
	 * Accessors that are not a Level fall back to one fixed dimension key, so their lookups always
	 * use that dimension's claims.
	 */
	private static String dimension(LevelAccessor level) {
		if (level instanceof Level realLevel) {
			return realLevel.m_46472_().m_135782_().toString();
		}
		return Level.f_46428_.m_135782_().toString();
	}

	/**
	 * Immutable outcome of claim or release. Only this class's package can create it, through
	 * success and fail.
	 */
	public static final class ClaimResult {
		private final boolean success;
		private final String message;

		private ClaimResult(boolean success, String message) {
			this.success = success;
			this.message = message;
		}

		static ClaimResult success(String message) {
			return new ClaimResult(true, message);
		}

		static ClaimResult fail(String message) {
			return new ClaimResult(false, message);
		}

		public boolean success() {
			return success;
		}

		public String message() {
			return message;
		}
	}
}
