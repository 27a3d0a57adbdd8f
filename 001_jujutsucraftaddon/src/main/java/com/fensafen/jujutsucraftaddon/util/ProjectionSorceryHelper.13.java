package com.fensafen.jujutsucraftaddon.util;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.jujutsucraft.entity.EntityProjectionSorceryEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class ProjectionSorceryHelper {
	private static final UUID LIMITLESS_SPEED_UUID = UUID.fromString("6b0f6b77-4c90-4f3b-aed5-dc065312b849");
	private static final Map<UUID, Set<UUID>> LIMITLESS_CLONES = new ConcurrentHashMap<>();
	private static final Map<UUID, Set<UUID>> LIMITLESS_TRAIL_CLONES = new ConcurrentHashMap<>();
	private static final Map<UUID, Set<UUID>> BARRAGE_CLONES = new ConcurrentHashMap<>();
	private static final Map<UUID, Set<UUID>> BACK_PUSH_CLONES = new ConcurrentHashMap<>();

	@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
	public static final class ProjectionEntityIndex {
		/**
		 * Weak keys let clones drop out of the index once nothing else references them, so the
		 * index never keeps a removed clone alive.
		 */
		static final Set<EntityProjectionSorceryEntity> ENTITIES = Collections
				.newSetFromMap(new WeakHashMap<EntityProjectionSorceryEntity, Boolean>());

		@SubscribeEvent(priority = EventPriority.LOWEST)
		public static void onJoin(EntityJoinLevelEvent event) {
			// Only server-side joins are indexed.
			if (event.getLevel().m_5776_())
				return;
			if (event.getEntity() instanceof EntityProjectionSorceryEntity projection) {
				ENTITIES.add(projection);
			}
		}
	}

	private static void spawnFrameImpactCrackStar(ServerLevel level, LivingEntity target, int stacks) {
		int spokes = Math.min(32, limitlessInt("naoya.frame_impact.crack_rays", 8, 1));
		double startDistance = limitlessValue("naoya.frame_impact.crack_base_length", 2.5, 0.25);
		double segmentScale = limitlessValue("naoya.frame_impact.crack_length_per_stack", 0.4, 0.0);
		// Negative stacks count as 0. With 8 spokes, start 2.5 and 0.4 per stack, 5 stacks reach
		// 4.5, so each spoke gets 18 samples at 0.25 spacing.
		double endDistance = startDistance + Math.max(0, stacks) * segmentScale;
		double segmentStep = 0.25D;

		for (int spoke = 0; spoke < spokes; spoke++) {
			double angle = Math.PI * 2.0D * spoke / spokes;
			double dx = Math.cos(angle);
			double dz = Math.sin(angle);
			// Sampling starts one step out, so no particle lands on the target's own position.
			for (double distance = segmentStep; distance <= endDistance; distance += segmentStep) {
				double x = target.m_20185_() + dx * distance;
				double z = target.m_20189_() + dz * distance;
				BlockPos groundPos = findCrackGround(level, x, target.m_20186_(), z);
				// Samples with no suitable ground nearby are skipped, leaving gaps in the ray.
				if (groundPos == null)
					continue;
				// Place the particle just above the top of the found block so it rests on the
				// surface.
				double y = groundPos.m_7494_().m_123342_() + 0.04D;
				level.m_8767_(
						nn(JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get()),
						x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
				// Accent particles appear on every third sample, offset by the spoke index so
				// neighbouring spokes stagger.
				if (((int) (distance / segmentStep) + spoke) % 3 == 0) {
					level.m_8767_(
							nn(JujutsucraftaddonModParticleTypes.BLUEE.get()),
							x, y, z, 1, 0.015D, 0.01D, 0.015D, 0.02D);
				}
			}
		}
	}

	/**
	 * Checks the start position and the three below it. Returns the first that passes the block
	 * checks, or null if none does.
	 */
	private static BlockPos findCrackGround(ServerLevel level, double x, double startY, double z) {
		BlockPos pos = BlockPos.m_274561_(x, startY, z);
		for (int i = 0; i <= 3; i++) {
			BlockPos checkPos = pos.m_6625_(i);
			BlockState state = level.m_8055_(checkPos);
			if (state.m_60795_() || !state.m_60819_().m_76178_()
					|| state.m_60812_(level, checkPos).m_83281_())
				continue;
			return checkPos;
		}
		return null;
	}

	private static boolean spawnProjectionClone(ServerLevel level, LivingEntity user, Vec3 pos, int slot, int duration,
			String purpose) {
		// Uses the user's current facing for the clone.
		return spawnProjectionClone(level, user, pos, slot, duration, purpose, user.m_146908_(), user.m_146909_());
	}

	private static boolean spawnProjectionClone(ServerLevel level, LivingEntity user, Vec3 pos, int slot, int duration,
			String purpose, float yaw, float pitch) {
		EntityProjectionSorceryEntity clone = JujutsucraftModEntities.ENTITY_PROJECTION_SORCERY.get()
				.m_20615_(level);
		// If the entity type cannot create an instance, nothing is set up or tracked.
		if (clone == null)
			return false;

		clone.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
		clone.m_146922_(yaw);
		clone.m_146926_(pitch);
		clone.m_5616_(yaw);
		clone.m_5618_(yaw);
		clone.m_21557_(true);
		// Only limitless and limitless trail clones get this flag.
		if ("limitless".equals(purpose) || "limitless_trail".equals(purpose))
			clone.m_6858_(true);
		clone.m_20242_(true);
		clone.m_20331_(true);
		clone.m_20225_(true);
		clone.f_19794_ = true;
		clone.setTexture("entity_projection_sorcery");
		int ownerId = user.m_19879_();
		clone.m_20088_().m_135381_(EntityProjectionSorceryEntity.DATA_cnt_skin, projectionRenderState(ownerId, purpose));
		double rangedId = user.getPersistentData().m_128459_("NameRanged");
		// A stored value of 0 means unset. The derived id is the absolute value of the remainder
		// plus 1, so it is always in 1..1,000,000 and never 0. For example, a remainder of -123456
		// gives 123457.
		if (rangedId == 0.0D) {
			rangedId = Math.abs(user.m_20148_().getMostSignificantBits() % 1000000L) + 1.0D;
			user.getPersistentData().m_128347_("NameRanged", rangedId);
		}

		long gameTime = level.m_46467_();
		clone.getPersistentData().m_128379_("JJKU_LimitlessAccelerationClone", true);
		clone.getPersistentData().m_128359_("JJKU_LimitlessAccelerationOwner", user.m_20149_());
		clone.getPersistentData().m_128356_("JJKU_LimitlessAccelerationBorn", gameTime);
		// Expiry is at least one tick after birth, even for a zero or negative duration.
		clone.getPersistentData().m_128356_("JJKU_LimitlessAccelerationExpire", gameTime + Math.max(1, duration));
		clone.getPersistentData().m_128405_("JJKU_LimitlessAccelerationSlot", slot);
		clone.getPersistentData().m_128359_("JJKU_ProjectionClonePurpose", safeString(purpose));

		clone.getPersistentData().m_128359_("OWNER_UUID", user.m_20149_());
		clone.getPersistentData().m_128347_("NameRanged_ranged", rangedId);
		clone.getPersistentData().m_128347_("cnt1", 0.0D);
		clone.getPersistentData().m_128347_("cnt2", 1.0D);
		clone.getPersistentData().m_128347_("cnt5", 1000000.0D);
		clone.getPersistentData().m_128347_("x_pos", clone.m_20185_());
		clone.getPersistentData().m_128347_("y_pos", clone.m_20186_());
		clone.getPersistentData().m_128347_("z_pos", clone.m_20189_());
		// Tracking happens only after the level accepts the clone, so a failed add leaves no stale
		// id.
		if (!level.m_7967_(clone))
			return false;
		// Frame dash, frame impact and limitless clones all share LIMITLESS_CLONES, so getters on
		// that set must filter by purpose.
		cloneTrackingMap(purpose).computeIfAbsent(user.m_20148_(), ignored -> ConcurrentHashMap.newKeySet())
				.add(clone.m_20148_());
		return true;
	}

	// Packs the owner's entity id into the skin value, offset by a base that depends on the clone purpose.
	private static int projectionRenderState(int ownerId, String purpose) {
		if (ownerId < 0)
			return 24024;
		// Render bands stay disjoint and within int range: a trail clone gets 2,000,000,000 plus
		// the owner id, and the id cap of 147,483,647 keeps the sum at most Integer.MAX_VALUE
		// (2,147,483,647). For example, owner id 42 gives 2,000,000,042.
		if ("limitless_trail".equals(purpose) && ownerId <= 147483647)
			return 2000000000 + ownerId;
		// Limitless clones fall in [1,000,000,000, 2,000,000,000), so they never overlap the trail
		// band.
		if ("limitless".equals(purpose) && ownerId < 1000000000)
			return 1000000000 + ownerId;
		// Other purposes get 24025 plus the id; the cap keeps this below 1,000,000,000, out of the
		// limitless band. Any id that fits no band gets 24024.
		if (ownerId < 999975975)
			return 24025 + ownerId;
		return 24024;
	}

	private static Map<UUID, Set<UUID>> cloneTrackingMap(String purpose) {
		if ("limitless_trail".equals(purpose))
			return LIMITLESS_TRAIL_CLONES;
		if ("barrage".equals(purpose))
			return BARRAGE_CLONES;
		if ("back_push".equals(purpose))
			return BACK_PUSH_CLONES;
		return LIMITLESS_CLONES;
	}

	private static List<EntityProjectionSorceryEntity> getOwnedLimitlessClones(LivingEntity owner) {
		List<EntityProjectionSorceryEntity> clones = new ArrayList<>();
		Set<UUID> ids = LIMITLESS_CLONES.get(owner.m_20148_());
		if (ids == null || ids.isEmpty() || !(owner.m_9236_() instanceof ServerLevel level))
			return clones;
		// Iterate over a copy so that ids can be removed from the live set during the loop.
		for (UUID id : new HashSet<>(ids)) {
			Entity entity = findEntity(level, id);
			// Ids of live visual clones with another purpose in this shared set are kept, not
			// pruned. Only missing or non-visual entries are removed.
			if (entity instanceof EntityProjectionSorceryEntity clone && isProjectionVisualClone(clone)) {
				if (isLimitlessAccelerationClone(clone))
					clones.add(clone);
			} else {
				ids.remove(id);
			}
		}
		// Drop the owner key once its set is empty, so the map does not keep empty sets.
		if (ids.isEmpty())
			LIMITLESS_CLONES.remove(owner.m_20148_());
		return clones;
	}

	private static List<EntityProjectionSorceryEntity> getOwnedLimitlessTrailClones(LivingEntity owner) {
		List<EntityProjectionSorceryEntity> clones = new ArrayList<>();
		Set<UUID> ids = LIMITLESS_TRAIL_CLONES.get(owner.m_20148_());
		if (ids == null || ids.isEmpty() || !(owner.m_9236_() instanceof ServerLevel level))
			return clones;
		for (UUID id : new HashSet<>(ids)) {
			Entity entity = findEntity(level, id);
			if (entity instanceof EntityProjectionSorceryEntity clone && isProjectionVisualClone(clone)
					&& hasClonePurpose(clone, "limitless_trail")) {
				clones.add(clone);
			} else {
				ids.remove(id);
			}
		}
		if (ids.isEmpty())
			LIMITLESS_TRAIL_CLONES.remove(owner.m_20148_());
		return clones;
	}

	private static List<EntityProjectionSorceryEntity> getOwnedFrameDashClones(LivingEntity owner) {
		List<EntityProjectionSorceryEntity> clones = new ArrayList<>();
		Set<UUID> ids = LIMITLESS_CLONES.get(owner.m_20148_());
		if (ids == null || ids.isEmpty() || !(owner.m_9236_() instanceof ServerLevel level))
			return clones;
		for (UUID id : new HashSet<>(ids)) {
			Entity entity = findEntity(level, id);
			if (entity instanceof EntityProjectionSorceryEntity clone && isProjectionVisualClone(clone)) {
				if (hasClonePurpose(clone, "frame_dash"))
					clones.add(clone);
			} else {
				ids.remove(id);
			}
		}
		if (ids.isEmpty())
			LIMITLESS_CLONES.remove(owner.m_20148_());
		return clones;
	}

	private static List<EntityProjectionSorceryEntity> getOwnedBarrageClones(LivingEntity owner) {
		List<EntityProjectionSorceryEntity> clones = new ArrayList<>();
		Set<UUID> ids = BARRAGE_CLONES.get(owner.m_20148_());
		if (ids == null || ids.isEmpty() || !(owner.m_9236_() instanceof ServerLevel level))
			return clones;
		for (UUID id : new HashSet<>(ids)) {
			Entity entity = findEntity(level, id);
			if (entity instanceof EntityProjectionSorceryEntity clone && isProjectionVisualClone(clone)
					&& hasClonePurpose(clone, "barrage")) {
				clones.add(clone);
			} else {
				ids.remove(id);
			}
		}
		if (ids.isEmpty())
			BARRAGE_CLONES.remove(owner.m_20148_());
		return clones;
	}

	private static List<EntityProjectionSorceryEntity> getOwnedBackPushClones(LivingEntity owner) {
		List<EntityProjectionSorceryEntity> clones = new ArrayList<>();
		Set<UUID> ids = BACK_PUSH_CLONES.get(owner.m_20148_());
		if (ids == null || ids.isEmpty() || !(owner.m_9236_() instanceof ServerLevel level))
			return clones;
		for (UUID id : new HashSet<>(ids)) {
			Entity entity = findEntity(level, id);
			if (entity instanceof EntityProjectionSorceryEntity clone && isProjectionVisualClone(clone)
					&& hasClonePurpose(clone, "back_push")) {
				clones.add(clone);
			} else {
				ids.remove(id);
			}
		}
		if (ids.isEmpty())
			BACK_PUSH_CLONES.remove(owner.m_20148_());
		return clones;
	}

	private static Entity findEntity(ServerLevel ownerLevel, UUID entityId) {
		// Every level on the server is searched, since a clone may sit in a different dimension
		// from its owner. Returns null if no level holds the id.
		for (ServerLevel searchLevel : ownerLevel.m_7654_().m_129785_()) {
			Entity entity = searchLevel.m_8791_(entityId);
			if (entity != null)
				return entity;
		}
		return null;
	}

	/**
	 * Returns the lowest slot in [0, desired) that no clone holds, or -1 if all are taken or
	 * desired is 0 or less. For example, with slots 0 and 2 taken and desired 3, the result is 1.
	 */
	private static int findFreeCloneSlot(List<EntityProjectionSorceryEntity> clones, int desired) {
		for (int slot = 0; slot < desired; slot++) {
			final int currentSlot = slot;
			boolean occupied = clones.stream()
					.anyMatch(clone -> clone.getPersistentData()
							.m_128451_("JJKU_LimitlessAccelerationSlot") == currentSlot);
			if (!occupied)
				return slot;
		}
		return -1;
	}

	public static void cleanupProjectionClones(LivingEntity owner) {
		cleanupProjectionClones(owner, null);
		// Clear the pending timers so that a later tick does not repeat a cleanup that has already
		// been done.
		owner.getPersistentData().m_128473_("JJKU_FrameImpactCloneCleanup");
		owner.getPersistentData().m_128473_("JJKU_FrameDashCloneCleanup");
		owner.getPersistentData().m_128473_("JJKU_BarrageCloneCleanup");
	}

	private static void cleanupProjectionClones(LivingEntity owner, String purpose) {
		if (!(owner.m_9236_() instanceof ServerLevel level))
			return;
		Set<UUID> originalIds = LIMITLESS_CLONES.get(owner.m_20148_());
		Set<UUID> trailIds = LIMITLESS_TRAIL_CLONES.get(owner.m_20148_());
		Set<UUID> barrageIds = BARRAGE_CLONES.get(owner.m_20148_());
		Set<UUID> backPushIds = BACK_PUSH_CLONES.get(owner.m_20148_());
		boolean cleanOriginalTracking = purpose == null
				|| (!"barrage".equals(purpose) && !"limitless_trail".equals(purpose) && !"back_push".equals(purpose));
		boolean cleanTrailTracking = purpose == null || "limitless_trail".equals(purpose);
		boolean cleanBarrageTracking = purpose == null || "barrage".equals(purpose);
		boolean cleanBackPushTracking = purpose == null || "back_push".equals(purpose);
		boolean hasOriginals = cleanOriginalTracking && originalIds != null && !originalIds.isEmpty();
		boolean hasTrail = cleanTrailTracking && trailIds != null && !trailIds.isEmpty();
		boolean hasBarrages = cleanBarrageTracking && barrageIds != null && !barrageIds.isEmpty();
		boolean hasBackPush = cleanBackPushTracking && backPushIds != null && !backPushIds.isEmpty();
		boolean hasPendingCleanup = owner.getPersistentData().m_128441_("JJKU_FrameImpactCloneCleanup")
				|| owner.getPersistentData().m_128441_("JJKU_FrameDashCloneCleanup")
				|| owner.getPersistentData().m_128441_("JJKU_BarrageCloneCleanup");
		// Return early so the index is not scanned when nothing is tracked and no timed cleanup is
		// pending.
		if (!hasOriginals && !hasTrail && !hasBarrages && !hasBackPush && !hasPendingCleanup)
			return;
		List<LivingEntity> clones = new ArrayList<>();
		// The scan uses the weak index instead of the tracking maps, so clones that lost their
		// tracking entry are still found by their stored owner tag. It iterates a snapshot of the
		// index.
		for (EntityProjectionSorceryEntity projectionEntity : new ArrayList<>(ProjectionEntityIndex.ENTITIES)) {
			// Skip entities from another server, and stale objects that are no longer the live
			// entity for their UUID.
			if (!(projectionEntity.m_9236_() instanceof ServerLevel entityLevel)
					|| entityLevel.m_7654_() != level.m_7654_()
					|| entityLevel.m_8791_(projectionEntity.m_20148_()) != projectionEntity)
				continue;
			if (isProjectionVisualClone(projectionEntity)
					&& owner.m_20149_().equals(
							projectionEntity.getPersistentData().m_128461_("JJKU_LimitlessAccelerationOwner"))
					&& (purpose == null || hasClonePurpose(projectionEntity, purpose)))
				clones.add(projectionEntity);
		}
		clones.forEach(ProjectionSorceryHelper::discardProjectionClone);
		// For frame dash, frame impact or limitless cleanup, no map is dropped here. Those ids
		// were already untracked one by one in discardProjectionClone, and other purposes' ids in
		// the shared set must survive.
		if (purpose == null) {
			LIMITLESS_CLONES.remove(owner.m_20148_());
			LIMITLESS_TRAIL_CLONES.remove(owner.m_20148_());
			BARRAGE_CLONES.remove(owner.m_20148_());
			BACK_PUSH_CLONES.remove(owner.m_20148_());
		} else if ("limitless_trail".equals(purpose)) {
			LIMITLESS_TRAIL_CLONES.remove(owner.m_20148_());
		} else if ("barrage".equals(purpose)) {
			BARRAGE_CLONES.remove(owner.m_20148_());
		} else if ("back_push".equals(purpose)) {
			BACK_PUSH_CLONES.remove(owner.m_20148_());
		}
	}

	private static void tickProjectionCloneCleanup(LivingEntity owner, long gameTime) {
		cleanupProjectionClonesWhenDue(owner, "JJKU_FrameImpactCloneCleanup", "frame_impact", gameTime);
		cleanupProjectionClonesWhenDue(owner, "JJKU_FrameDashCloneCleanup", "frame_dash", gameTime);
		cleanupProjectionClonesWhenDue(owner, "JJKU_BarrageCloneCleanup", "barrage", gameTime);
	}

	private static void cleanupProjectionClonesWhenDue(LivingEntity owner, String key, String purpose, long gameTime) {
		long cleanupAt = owner.getPersistentData().m_128454_(key);
		// A missing or non-positive time means no cleanup is scheduled. The key is removed after
		// firing, so each scheduled cleanup runs only once.
		if (cleanupAt <= 0L || gameTime < cleanupAt)
			return;
		cleanupProjectionClones(owner, purpose);
		owner.getPersistentData().m_128473_(key);
	}

	private static boolean hasClonePurpose(Entity clone, String expectedPurpose) {
		String purpose = safeString(clone.getPersistentData().m_128461_("JJKU_ProjectionClonePurpose"));
		// A clone stored without a purpose counts as a limitless clone.
		if (purpose.isEmpty())
			purpose = "limitless";
		return expectedPurpose.equals(purpose);
	}

	private static void discardProjectionClone(LivingEntity clone) {
		String ownerUuidText = safeString(clone.getPersistentData().m_128461_("JJKU_LimitlessAccelerationOwner"));
		// An owner tag that is not a UUID skips untracking, but the clone is still discarded.
		try {
			UUID ownerUuid = UUID.fromString(ownerUuidText);
			// Remove the id from every map, since the clone's purpose is not checked here.
			removeTrackedClone(LIMITLESS_CLONES, ownerUuid, clone.m_20148_());
			removeTrackedClone(LIMITLESS_TRAIL_CLONES, ownerUuid, clone.m_20148_());
			removeTrackedClone(BARRAGE_CLONES, ownerUuid, clone.m_20148_());
			removeTrackedClone(BACK_PUSH_CLONES, ownerUuid, clone.m_20148_());
		} catch (IllegalArgumentException ignored) {
		}
		clone.m_146870_();
	}

	private static void removeTrackedClone(Map<UUID, Set<UUID>> tracking, UUID ownerUuid, UUID cloneUuid) {
		Set<UUID> ids = tracking.get(ownerUuid);
		if (ids == null)
			return;
		ids.remove(cloneUuid);
		if (ids.isEmpty())
			tracking.remove(ownerUuid);
	}

	private static void applyLimitlessSpeedModifier(LivingEntity user, int progress, int progressMax) {
		AttributeInstance speed = user.m_21051_(nn(Attributes.f_22279_));
		if (speed == null)
			return;
		// Remove any previous modifier before adding a new one, so repeated calls replace the
		// bonus instead of stacking it.
		speed.m_22120_(LIMITLESS_SPEED_UUID);
		double maxBonus = limitlessValue("naoya.limitless.max_speed_bonus", 2.5D, 0.0D);
		// The bonus grows linearly with progress. With a maximum of 2.5 and progress 3 of 10, the
		// amount is 0.75; under MULTIPLY_TOTAL that makes speed ×1.75.
		double amount = maxBonus * (double) progress / (double) progressMax;
		// A zero or negative amount leaves no modifier applied.
		if (amount > 0.0D)
			speed.m_22118_(new AttributeModifier(nn(LIMITLESS_SPEED_UUID),
					"jjku_limitless_acceleration_speed", amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
	}

	private static void removeLimitlessSpeedModifier(LivingEntity user) {
		AttributeInstance speed = user.m_21051_(nn(Attributes.f_22279_));
		if (speed != null)
			speed.m_22120_(LIMITLESS_SPEED_UUID);
	}

	private static boolean isInfusedDomain(Entity entity) {
		return entity.getCapability(nn(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).InfusedDomain;
	}

	private static void limitlessDenied(LivingEntity user, String message) {
		// The message goes only to players, and only on the server side.
		if (user instanceof Player player && !player.m_9236_().m_5776_())
			player.m_5661_(Component.m_237113_("Limitless Acceleration: " + message), true);
	}

}
