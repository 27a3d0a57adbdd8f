/*
 * Drives a short-lived, non-saved plane entity that renders one of five technique styles. The
 * server writes orientation, size, phase and a snapshot of tunable values into synched data; the
 * getters read that data back. The thin-ice style is created and steered each tick by beforeNative
 * and followNative from the owner's skill stage counters, and ACTIVE holds one such surface per
 * owner. Fold, mantle, shatter and pull surfaces come from their own factory methods: fold and
 * pull scenes are tracked in static sets, and mantle and shatter need followMantle or
 * followShatter each tick or they expire. m_8119_ then advances phases from FORMING through HELD
 * to BREAKING or CLOSING and discards each surface when its timers, owner or level no longer
 * match.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.util.CinematicQuestHelper;
import com.fensafen.jujutsucraftaddon.util.CtRadialService;
import com.fensafen.jujutsucraftaddon.util.UroFoldPoseMotion;
import com.fensafen.jujutsucraftaddon.util.UroTechniqueHelper;
import com.fensafen.jujutsucraftaddon.util.UroTibGlassGeometry;
import com.fensafen.jujutsucraftaddon.util.UroTibHold;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.fensafen.jujutsucraftaddon.util.gamechange.ValueRegistry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.network.NetworkHooks;

public final class UroSkySurfaceEntity extends Entity {
	/**
	 * Phase codes are kept in PHASE, and setPhase stamps PHASE_START so that phase timers count
	 * from the moment of the change.
	 */
	public static final int FORMING = 0;
	public static final int HELD = 1;
	public static final int BREAKING = 2;
	public static final int CLOSING = 3;
	/**
	 * Style codes are kept in STYLE; each factory sets its style once, and most server methods
	 * return early when the style does not match.
	 */
	public static final int THIN_ICE_STYLE = 0;
	public static final int FOLD_STYLE = 1;
	public static final int MANTLE_STYLE = 2;
	public static final int SHATTER_STYLE = 3;
	public static final int PULL_STYLE = 4;
	/**
	 * Every accessor below is written on the server only and read through the public getters, so a
	 * client renders from whatever values the server last set.
	 */
	private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Float> YAW = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> PITCH = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> WIDTH = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> EFFECT_RADIUS = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Integer> IMPACT_TICKS = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Float> HEIGHT = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * PHASE_START and CAST_START hold game-time ticks, and most timers in m_8119_ are measured
	 * against them.
	 */
	private static final EntityDataAccessor<Long> PHASE_START = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_244073_);
	/**
	 * CHARGE holds the 0..1 charge for thin ice, but createFold stores the ground angle in degrees
	 * here, and foldGroundAngle converts it.
	 */
	private static final EntityDataAccessor<Float> CHARGE = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Integer> STYLE = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> CONTACT_ENTITY = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Long> CONTACT_TICK = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_244073_);
	private static final EntityDataAccessor<Float> CONTACT_X = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> CONTACT_Y = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Long> CAST_START = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_244073_);
	private static final EntityDataAccessor<Integer> CONTACT_BEND_TICKS = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> GRAB_SIDE = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * One compound tag carries several groups: "ground", "world", "grip" and "contacts" for fold,
	 * "pull_visual" for pull, and "mantle_visual" and "shatter_visual" for the other styles.
	 * Writers take m_6426_ of the current tag, change it and set the whole tag back.
	 */
	private static final EntityDataAccessor<CompoundTag> CONTACT_HISTORY = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135042_);
	private static final EntityDataAccessor<Long> TIB_STRIKE = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_244073_);
	private static final EntityDataAccessor<Integer> TIB_TARGET = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> TIB_HOLD = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> TIB_CRACK = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> TIB_CRACK_FULL = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> TIB_SHATTER = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> TIB_RING = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> TIB_SEED = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> TIB_FLASH = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> TIB_FREEZE = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> TIB_SHARD_LIFE = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Float> TIB_DOME_RADIUS = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> TIB_DOME_DARKNESS = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> TIB_PLANE_FULL = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Integer> FOLD_BUILD = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> FOLD_VISUAL = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> FOLD_TRAIL = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> FOLD_GRIP = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> FOLD_SWING = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> FOLD_HOLD = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> FOLD_RETURN = SynchedEntityData.m_135353_(UroSkySurfaceEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Holds one thin-ice surface per owner UUID. Only create adds entries, and the removal hook
	 * deletes an entry only while it still maps to the removed instance.
	 */
	private static final Map<UUID, UroSkySurfaceEntity> ACTIVE = new HashMap<>();
	/**
	 * Fold and pull scenes are kept so that they can be cleared by owner; onRemovedFromWorld takes
	 * each one out again.
	 */
	private static final Set<UroSkySurfaceEntity> FOLD_SCENES = new HashSet<>();
	private static final Set<UroSkySurfaceEntity> PULL_SCENES = new HashSet<>();
	/**
	 * Used as a set of players whose current cast came from an item; weak keys let a player who
	 * has left be dropped without a matching remove.
	 */
	private static final Map<ServerPlayer, Boolean> ITEM_CASTS = new WeakHashMap<>();

	/**
	 * Passing true marks the player and passing false clears the mark, so the latest call decides
	 * what isItemCast reports.
	 */
	public static void markCastOrigin(ServerPlayer player, boolean item) {
		if (item)
			ITEM_CASTS.put(player, Boolean.TRUE);
		else
			ITEM_CASTS.remove(player);
	}

	public static boolean isItemCast(ServerPlayer player) {
		return ITEM_CASTS.containsKey(player);
	}

	/**
	 * The owner UUID is known only on the server and is set by every factory; the registries use
	 * it to match scenes to owners, while OWNER holds the network id.
	 */
	private UUID ownerUuid;
	/**
	 * followNative and followMantle/followShatter refresh this tick, and m_8119_ discards a held
	 * surface once it is more than 2 ticks old.
	 */
	private long lastNativeUpdate;
	/**
	 * Makes the glass burst in m_8119_ happen once per surface.
	 */
	private boolean tibGlassSent;
	/**
	 * Once latched, followNative stops calling updateCharge, so the plane size stays fixed from
	 * then on.
	 */
	private boolean tibChargeReleased;
	/**
	 * The end tick for fold and pull scenes and for any surface in CLOSING; m_8119_ discards the
	 * surface once game time reaches it.
	 */
	private long foldExpiry;
	private boolean foldSecond;
	/**
	 * The SecondTechnique flag seen at cast time, passed to foldOwnerValid on every tick so that
	 * the scene checks against the loadout it started with.
	 */
	private boolean pullSecond;

	public UroSkySurfaceEntity(EntityType<? extends UroSkySurfaceEntity> type, Level level) {
		super(type, level);
		this.f_19794_ = true;
		this.m_20242_(true);
	}

	/**
	 * Runs before the native skill's own tick. It only acts during the charging stages ("cnt1" up
	 * to 10), and it makes sure a live surface exists and releases the charge once the button is
	 * up or the charge counter reaches its cap.
	 */
	public static void beforeNative(ServerPlayer player) {
		double stage = player.getPersistentData().m_128459_("cnt1");
		if (stage > 10)
			return;
		UroSkySurfaceEntity surface = ACTIVE.get(player.m_20148_());
		// A surface that was removed, sits in another level, or meets a restarted stage 0 is
		// unmapped. One already BREAKING is left alive so that its shatter finishes, and a fresh
		// surface replaces it in ACTIVE.
		if (surface != null && (surface.m_213877_() || surface.m_9236_() != player.m_9236_() || stage == 0)) {
			ACTIVE.remove(player.m_20148_(), surface);
			if (surface.phase() != BREAKING)
				surface.m_146870_();
			surface = null;
		}
		if (surface == null)
			surface = create(player);
		double id = player.getPersistentData().m_128459_("cnt6");
		// For example, "cnt6" = 5 releases the charge even while PRESS_Z is still held, and a
		// lower count releases only when the key is up.
		if (!surface.tibChargeReleased && (!player.getPersistentData().m_128471_("PRESS_Z") || id >= 5))
			surface.releaseCharge(id);
	}

	private void releaseCharge(double id) {
		this.tibChargeReleased = true;
		updateCharge(id);
	}

	/**
	 * Charge comes from the "cnt6" counter. The width is interpolated between the configured
	 * minimum and the full plane size recorded at creation, and the height is copied from the
	 * width, so the plane stays square.
	 */
	private void updateCharge(double id) {
		float charge = UroTibGlassGeometry.charge01(id);
		this.f_19804_.m_135381_(CHARGE, charge);
		this.f_19804_.m_135381_(WIDTH, UroTibGlassGeometry.chargedDiameter(tibValue("uro.tib.plane_size_min"), tibFullPlaneSize(), charge));
		this.f_19804_.m_135381_(HEIGHT, this.f_19804_.m_135370_(WIDTH));
	}

	/**
	 * Reports the latched charge only for a thin-ice surface in the player's current level; before
	 * release, or with any other style, it reports 0.
	 */
	public static float releaseCharge01(ServerPlayer player) {
		UroSkySurfaceEntity surface = ACTIVE.get(player.m_20148_());
		return surface != null && surface.m_9236_() == player.m_9236_() && surface.style() == THIN_ICE_STYLE && surface.tibChargeReleased ? surface.charge() : 0;
	}

	/**
	 * Called every tick with the native stage counter. Stages up to 10 charge and follow the
	 * player, stage 11 onward triggers the break, and stages above 20 or a dead owner end the
	 * cast.
	 */
	public static void followNative(ServerPlayer player, double stage, double id, boolean button) {
		UroSkySurfaceEntity surface = ACTIVE.get(player.m_20148_());
		if (surface != null && (surface.m_213877_() || surface.m_9236_() != player.m_9236_())) {
			ACTIVE.remove(player.m_20148_());
			surface.m_146870_();
			surface = null;
		}
		// A surface already in BREAKING is spared so that its glass timeline can run out in
		// m_8119_.
		if (stage > 20 || !player.m_6084_()) {
			if (surface != null && surface.phase() != BREAKING)
				surface.m_146870_();
			return;
		}
		// Past the charging stages, only stage 11 may start a new surface; later stages with no
		// surface do nothing.
		if (stage > 10 && surface == null && stage != 11)
			return;
		// Letting go of the button in stage 0 or 1 before the charge latched cancels the cast. For
		// example, stage 1 with button false and no surface returns without creating one.
		if (stage <= 10 && !button && stage < 2 && (surface == null || !surface.tibChargeReleased)) {
			if (surface != null)
				surface.m_146870_();
			return;
		}
		if (surface == null)
			surface = create(player);
		// Refreshing this tick keeps m_8119_ from discarding the surface for lack of updates.
		surface.lastNativeUpdate = player.m_9236_().m_46467_();
		if (!surface.tibChargeReleased) {
			if (!button || id >= 5)
				surface.releaseCharge(id);
			else
				surface.updateCharge(id);
		}
		if (stage <= 10) {
			surface.placeAtNativeAnchor(player);
			// A soft cue plays at stage 1 and a louder, lower one at stage 5; the surface counts
			// as HELD from stage 4.
			if (stage == 1 || stage == 5)
				player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11886_, SoundSource.PLAYERS, stage == 1 ? 0.16F : 0.25F, stage == 1 ? 1.65F : 1.25F);
			if (surface.phase() == FORMING && stage >= 4)
				surface.setPhase(HELD);
		} else if (stage >= 11 && surface.phase() != BREAKING) {
			// placeAtNativeAnchor overwrites YAW and PITCH with the current look, so the
			// orientation held while charging is saved here and restored after moving.
			float forming = surface.surfaceYaw();
			float forming_pitch = surface.surfacePitch();
			surface.placeAtNativeAnchor(player);
			// With no target, the surface stays at the anchor position set on the line before.
			surface.placeNearNativeTarget(player);
			surface.f_19804_.m_135381_(YAW, forming);
			surface.f_19804_.m_135381_(PITCH, forming_pitch);
			surface.startTibImpact(player);
			surface.setPhase(BREAKING);
			surface.shakeNearby();
		}
	}

	/**
	 * Builds and spawns a thin-ice surface and maps it in ACTIVE, replacing any earlier entry for
	 * the owner. TIB_PLANE_FULL records the starting width as the full size that tibSizeScale and
	 * updateCharge work against.
	 */
	private static UroSkySurfaceEntity create(ServerPlayer player) {
		UroSkySurfaceEntity surface = new UroSkySurfaceEntity(JujutsucraftaddonModEntities.URO_SKY_SURFACE.get(), player.m_9236_());
		surface.ownerUuid = player.m_20148_();
		surface.f_19804_.m_135381_(OWNER, player.m_19879_());
		surface.f_19804_.m_135381_(WIDTH, (float) GameChangeManager.getValue("uro.tib.plane_size", ValueRegistry.find("uro.tib.plane_size").def()));
		surface.f_19804_.m_135381_(TIB_PLANE_FULL, surface.f_19804_.m_135370_(WIDTH));
		surface.f_19804_.m_135381_(HEIGHT, surface.f_19804_.m_135370_(WIDTH));
		surface.f_19804_.m_135381_(STYLE, THIN_ICE_STYLE);
		surface.f_19804_.m_135381_(CAST_START, player.m_9236_().m_46467_());
		surface.f_19804_.m_135381_(IMPACT_TICKS, (int) Math.round(GameChangeManager.getValue("uro.tib.impact_ticks", ValueRegistry.find("uro.tib.impact_ticks").def())));
		surface.setPhase(FORMING);
		surface.placeAtNativeAnchor(player);
		((ServerLevel) player.m_9236_()).m_7967_(surface);
		ACTIVE.put(player.m_20148_(), surface);
		return surface;
	}

	/**
	 * The normal n is turned into yaw and pitch. For example, n = (0,0,1) gives yaw 0 and pitch 0,
	 * and n = (0,1,0) gives pitch -90. Config groups are snapshotted into CONTACT_HISTORY so that
	 * the client reads fixed values for the whole scene.
	 */
	public static UroSkySurfaceEntity createFold(ServerPlayer player, Vec3 point, Vec3 n, double r, double h, long expiry, int golden) {
		UroSkySurfaceEntity surface = new UroSkySurfaceEntity(JujutsucraftaddonModEntities.URO_SKY_SURFACE.get(), player.m_9236_());
		surface.ownerUuid = player.m_20148_();
		surface.f_19804_.m_135381_(OWNER, player.m_19879_());
		surface.f_19804_.m_135381_(STYLE, FOLD_STYLE);
		double radius = foldValue("uro.fold.ground_radius");
		surface.f_19804_.m_135381_(WIDTH, (float) (radius * 2));
		surface.f_19804_.m_135381_(HEIGHT, (float) (radius * 2));
		surface.f_19804_.m_135381_(EFFECT_RADIUS, (float) radius);
		// CHARGE is reused here to hold the ground angle in degrees.
		surface.f_19804_.m_135381_(CHARGE, (float) foldValue("uro.fold.ground_angle_deg"));
		CompoundTag history = new CompoundTag();
		CompoundTag ground = new CompoundTag();
		for (String value : new String[] {"subdivisions", "rim_segments", "ghost_delay_ticks", "ghost_alpha", "surface_offset", "strong_ticks"})
			ground.m_128347_(value, foldValue("uro.fold.ground_" + value));
		history.m_128365_("ground", ground);
		CompoundTag world = new CompoundTag();
		for (String value : new String[] {"radius", "angle_deg", "core_radius", "peak_radius", "smear_angle_deg", "samples", "height_min", "height_max", "height_fade", "fold_count", "fold_pitch", "light", "shadow", "glint", "glint_width", "air_min", "air_height", "air_fade", "air_strength", "air_pitch", "air_band_width", "air_whitening", "air_bend", "air_ego_clear"})
			world.m_128347_(value, foldValue("uro.fold.world_" + value));
		history.m_128365_("world", world);
		CompoundTag grip = new CompoundTag();
		for (String value : new String[] {"span", "depth", "fold_height", "lag_ticks", "fade_start", "fade_end", "strength_px"})
			grip.m_128347_(value, foldValue("uro.fold.grip_" + value));
		grip.m_128347_("camera_yaw_deg", foldValue("uro.fold.camera_yaw_deg"));
		grip.m_128347_("ego_forward_blocks", foldValue("uro.fold.ego_arm_forward_blocks"));
		history.m_128365_("grip", grip);
		surface.foldSecond = CtRadialService.variables(player).SecondTechnique;
		surface.f_19804_.m_135381_(YAW, (float) Math.toDegrees(Math.atan2(-n.f_82479_, n.f_82481_)));
		surface.f_19804_.m_135381_(PITCH, (float) -Math.toDegrees(Math.atan2(n.f_82480_, Math.hypot(n.f_82479_, n.f_82481_))));
		surface.f_19804_.m_135381_(GRAB_SIDE, golden);
		// The position must be set before the height shift below, because that shift reads the
		// surface's Y.
		surface.m_146884_(foldGroundAnchor(player, radius));
		// Heights are configured relative to the player and are shifted onto the ground anchor.
		// For example, a player at y 70 above an anchor at y 64 adds 6 to height_max.
		world.m_128347_("height_max", world.m_128459_("height_max") + player.m_20186_() - surface.m_20186_());
		// Only a positive air_height is shifted; zero or negative values are stored unchanged.
		if (world.m_128459_("air_height") > 0)
			world.m_128347_("air_height", world.m_128459_("air_height") + player.m_20186_() - surface.m_20186_());
		surface.f_19804_.m_135381_(CONTACT_HISTORY, history);
		surface.foldExpiry = expiry;
		surface.setPhase(FORMING);
		surface.f_19804_.m_135381_(CAST_START, player.m_9236_().m_46467_());
		((ServerLevel) player.m_9236_()).m_7967_(surface);
		FOLD_SCENES.add(surface);
		return surface;
	}

	/**
	 * Casts a ray from the player's position straight down for the given distance and returns the
	 * highest collision-box top of the hit block under the player's x/z column, using a 1e-7
	 * tolerance. For example, a bottom slab hit at block y 63 gives 63.5. With no hit, or no
	 * qualifying box, it returns the start position.
	 */
	private static Vec3 foldGroundAnchor(ServerPlayer player, double distance) {
		Vec3 eye = player.m_20182_();
		BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(eye, eye.m_82520_(0.0, -distance, 0.0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		if (hit.m_6662_() != HitResult.Type.BLOCK)
			return eye;
		BlockPos block = hit.m_82425_();
		double x = eye.m_7096_() - block.m_123341_();
		double z = eye.m_7094_() - block.m_123343_();
		double top = Double.NEGATIVE_INFINITY;
		for (AABB box : player.m_9236_().m_8055_(block).m_60742_(player.m_9236_(), block, CollisionContext.m_82750_(player)).m_83299_()) {
			double y = block.m_123342_() + box.f_82292_;
			if (x >= box.f_82288_ - 1e-7 && x <= box.f_82291_ + 1e-7 && z >= box.f_82290_ - 1e-7 && z <= box.f_82293_ + 1e-7 && y <= eye.m_7098_() + 1e-7 && y >= eye.m_7098_() - distance)
				top = Math.max(top, y);
		}
		return Double.isFinite(top) ? new Vec3(eye.m_7096_(), top, eye.m_7094_()) : eye;
	}

	/**
	 * A mantle is kept in no registry, so the caller must hold the returned surface and call
	 * followMantle every tick; otherwise m_8119_ discards it after 2 ticks.
	 */
	public static UroSkySurfaceEntity createMantle(ServerPlayer player, double width, double height) {
		UroSkySurfaceEntity surface = new UroSkySurfaceEntity(JujutsucraftaddonModEntities.URO_SKY_SURFACE.get(), player.m_9236_());
		surface.ownerUuid = player.m_20148_();
		surface.f_19804_.m_135381_(OWNER, player.m_19879_());
		surface.f_19804_.m_135381_(STYLE, MANTLE_STYLE);
		surface.setPhase(FORMING);
		surface.f_19804_.m_135381_(WIDTH, (float) width);
		surface.f_19804_.m_135381_(HEIGHT, (float) height);
		surface.f_19804_.m_135381_(CAST_START, player.m_9236_().m_46467_());
		// The surface is positioned and its profile frozen before it is spawned into the level.
		surface.followMantle(player);
		surface.freezeMantleVisualProfile();
		((ServerLevel) player.m_9236_()).m_7967_(surface);
		return surface;
	}

	/**
	 * Like createMantle, but the caller drives it with followShatter and may end it with
	 * breakScene or closeScene.
	 */
	public static UroSkySurfaceEntity createShatter(ServerPlayer player, double diameter, double effectRadius) {
		UroSkySurfaceEntity surface = new UroSkySurfaceEntity(JujutsucraftaddonModEntities.URO_SKY_SURFACE.get(), player.m_9236_());
		surface.ownerUuid = player.m_20148_();
		surface.f_19804_.m_135381_(OWNER, player.m_19879_());
		surface.f_19804_.m_135381_(STYLE, SHATTER_STYLE);
		surface.f_19804_.m_135381_(EFFECT_RADIUS, (float) effectRadius);
		surface.setPhase(FORMING);
		surface.f_19804_.m_135381_(WIDTH, (float) diameter);
		surface.f_19804_.m_135381_(HEIGHT, (float) diameter);
		surface.f_19804_.m_135381_(CAST_START, player.m_9236_().m_46467_());
		surface.followShatter(player);
		surface.freezeShatterVisualProfile();
		((ServerLevel) player.m_9236_()).m_7967_(surface);
		return surface;
	}

	/**
	 * Each owner keeps at most one pull scene: the set is pruned of removed scenes, then this
	 * owner's earlier scene is discarded. The loop walks a copy so that the set can change while
	 * it runs.
	 */
	public static UroSkySurfaceEntity createPull(ServerPlayer player) {
		PULL_SCENES.removeIf(Entity::m_213877_);
		for (UroSkySurfaceEntity old : List.copyOf(PULL_SCENES))
			if (player.m_20148_().equals(old.ownerUuid))
				old.m_146870_();
		UroSkySurfaceEntity surface = new UroSkySurfaceEntity(JujutsucraftaddonModEntities.URO_SKY_SURFACE.get(), player.m_9236_());
		surface.ownerUuid = player.m_20148_();
		surface.f_19804_.m_135381_(OWNER, player.m_19879_());
		surface.f_19804_.m_135381_(STYLE, PULL_STYLE);
		surface.f_19804_.m_135381_(CAST_START, player.m_9236_().m_46467_());
		surface.f_19804_.m_135381_(YAW, player.m_146908_());
		surface.f_19804_.m_135381_(PITCH, 0F);
		surface.pullSecond = CtRadialService.variables(player).SecondTechnique;
		CompoundTag history = new CompoundTag();
		CompoundTag visual = new CompoundTag();
		for (String value : new String[] {"visual_ticks", "grip_ticks", "pull_ticks", "tail_start", "visual_radius", "wave_height", "wave_width", "compression", "subdivisions", "rim_segments", "surface_offset", "world_height_min", "world_height_max", "world_height_fade", "grip_span", "grip_depth", "grip_fold_height", "grip_lag_ticks", "grip_strength_px", "center_clear", "near_fade_start", "near_fade_end"})
			visual.m_128347_(value, foldValue("uro.pull.visual_" + value));
		// The phase timings are clamped to fit visual_ticks. For example, with visual 20, grip 10
		// and pull 12, grip stays 10 and pull becomes min(12, 20 - 10 - 2) = 8, so tail_start
		// lands between 18 and 19.
		double totalGrip = Math.min(visual.m_128459_("grip_ticks"), visual.m_128459_("visual_ticks") - 3);
		double totalPull = Math.min(visual.m_128459_("pull_ticks"), visual.m_128459_("visual_ticks") - totalGrip - 2);
		visual.m_128347_("grip_ticks", totalGrip);
		visual.m_128347_("pull_ticks", totalPull);
		visual.m_128347_("tail_start", Math.min(Math.max(visual.m_128459_("tail_start"), totalGrip + totalPull), visual.m_128459_("visual_ticks") - 1));
		// Keeps the near-fade band at least 0.01 wide so that the fade never has a zero span.
		visual.m_128347_("near_fade_end", Math.max(visual.m_128459_("near_fade_end"), visual.m_128459_("near_fade_start") + .01));
		visual.m_128347_("range", foldValue("uro.pull.range"));
		visual.m_128347_("radius", foldValue("uro.pull.radius"));
		history.m_128365_("pull_visual", visual);
		surface.f_19804_.m_135381_(CONTACT_HISTORY, history);
		double r = visual.m_128459_("visual_radius");
		surface.f_19804_.m_135381_(WIDTH, (float) (r * 2));
		surface.f_19804_.m_135381_(HEIGHT, (float) (r * 2));
		surface.f_19804_.m_135381_(EFFECT_RADIUS, (float) r);
		// This is a horizontal forward vector from the yaw alone. The scene sits on the ground
		// below the player, moved forward by half the pull range.
		Vec3 forward = Vec3.m_82498_(0, player.m_146908_());
		surface.m_146884_(foldGroundAnchor(player, r).m_82549_(forward.m_82490_(visual.m_128459_("range") * .5)));
		// m_8119_ discards the scene exactly visual_ticks after the cast.
		surface.foldExpiry = player.m_9236_().m_46467_() + Math.round(visual.m_128459_("visual_ticks"));
		surface.setPhase(FORMING);
		player.m_284548_().m_7967_(surface);
		PULL_SCENES.add(surface);
		return surface;
	}

	/**
	 * Prefers the value snapshotted at cast time. Otherwise it falls back to the registry default,
	 * where range and radius live under "uro.pull." and every other name under "uro.pull.visual_";
	 * an unknown id gives 0.
	 */
	public double pullVisualValue(String name) {
		CompoundTag history = f_19804_.m_135370_(CONTACT_HISTORY);
		CompoundTag visual = history.m_128469_("pull_visual");
		if (visual.m_128441_(name))
			return visual.m_128459_(name);
		String id = "uro.pull." + (name.equals("range") || name.equals("radius") ? name : "visual_" + name);
		ValueRegistry.Value value = ValueRegistry.find(id);
		return value == null ? 0 : value.def();
	}

	/**
	 * A null owner clears every pull scene. The set is pruned after the discards so that removed
	 * entries do not linger.
	 */
	public static void clearPullScenes(UUID owner) {
		for (UroSkySurfaceEntity scene : List.copyOf(PULL_SCENES))
			if (owner == null || owner.equals(scene.ownerUuid))
				scene.m_146870_();
		PULL_SCENES.removeIf(Entity::m_213877_);
	}

	/**
	 * Centres the mantle on the player at half height and facing the player's yaw. It becomes HELD
	 * 5 ticks after the cast, and the cue fires whenever game time is a multiple of 40, not 40
	 * ticks after the cast.
	 */
	public void followMantle(ServerPlayer player) {
		if (style() != MANTLE_STYLE || m_9236_().m_5776_())
			return;
		m_6034_(player.m_20185_(), player.m_20186_() + player.m_20206_() * .5, player.m_20189_());
		f_19804_.m_135381_(YAW, player.m_146908_());
		f_19804_.m_135381_(PITCH, 0F);
		lastNativeUpdate = m_9236_().m_46467_();
		if (phase() == FORMING && m_9236_().m_46467_() - castStart() >= 5)
			setPhase(HELD);
		if (m_9236_().m_46467_() % 40 == 0)
			m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11886_, SoundSource.PLAYERS, .08F, 1.25F);
	}

	/**
	 * Keeps the plane 2 blocks ahead on the horizontal look direction and 0.4 up, laid flat with
	 * pitch 90. It becomes HELD 12 ticks after the cast.
	 */
	public void followShatter(ServerPlayer player) {
		if (style() != SHATTER_STYLE || m_9236_().m_5776_())
			return;
		Vec3 front = player.m_20154_().m_82542_(1, 0, 1).m_82541_();
		m_146884_(player.m_20182_().m_82549_(front.m_82490_(2)).m_82520_(0, .4, 0));
		f_19804_.m_135381_(YAW, player.m_146908_());
		f_19804_.m_135381_(PITCH, 90F);
		lastNativeUpdate = m_9236_().m_46467_();
		if (phase() == FORMING && m_9236_().m_46467_() - castStart() >= 12)
			setPhase(HELD);
	}

	/**
	 * m_8119_ discards a breaking shatter surface 12 ticks after the phase change.
	 */
	public void breakScene() {
		if (style() == SHATTER_STYLE && !m_9236_().m_5776_())
			setPhase(BREAKING);
	}

	/**
	 * Freezes the step visual values for the mantle's lifetime. grip_ticks is capped one below
	 * form_ticks; for example, form 6 and grip 8 give grip 5.
	 */
	private void freezeMantleVisualProfile() {
		CompoundTag profile = new CompoundTag();
		for (String value : new String[] {"form_ticks", "grip_ticks", "refraction_px", "patch_scale", "edge_width", "idle_flutter", "flight_flutter", "wind_speed", "lean_degrees", "steer_degrees", "near_fade_start", "near_fade_end", "ego_center_clear"})
			profile.m_128347_(value, foldValue("uro.step.visual_" + value));
		profile.m_128347_("grip_ticks", Math.min(profile.m_128459_("grip_ticks"), profile.m_128459_("form_ticks") - 1));
		CompoundTag history = f_19804_.m_135370_(CONTACT_HISTORY).m_6426_();
		history.m_128365_("mantle_visual", profile);
		f_19804_.m_135381_(CONTACT_HISTORY, history);
	}

	/**
	 * Reads the frozen value if present, then the registry default, then 0.
	 */
	public double mantleVisualValue(String name) {
		CompoundTag visual = f_19804_.m_135370_(CONTACT_HISTORY).m_128469_("mantle_visual");
		if (visual.m_128441_(name))
			return visual.m_128459_(name);
		var value = ValueRegistry.find("uro.step.visual_" + name);
		return value == null ? 0 : value.def();
	}

	private void freezeShatterVisualProfile() {
		CompoundTag profile = new CompoundTag();
		for (String value : new String[] {"form_start", "form_full", "crack_tick", "crack_full_tick", "shatter_tick", "ring_tick", "tail_tick", "visual_ticks", "dome_height", "fold_height", "grip_reach", "refraction_px", "plane_alpha", "glass_alpha", "glass_thickness", "crack_width", "edge_width", "ring_width", "shard_speed", "shard_spin", "center_clear", "near_fade_start", "near_fade_end", "core_screen_cap"})
			profile.m_128347_(value, foldValue("uro.shatter.visual_" + value));
		// These two timings come from the shatter settings themselves rather than the visual
		// group, which is why shatterVisualValue maps them without the "visual_" prefix.
		profile.m_128347_("rise_ticks", foldValue("uro.shatter.rise_ticks"));
		profile.m_128347_("windup_ticks", foldValue("uro.shatter.windup_ticks"));
		CompoundTag history = f_19804_.m_135370_(CONTACT_HISTORY).m_6426_();
		history.m_128365_("shatter_visual", profile);
		f_19804_.m_135381_(CONTACT_HISTORY, history);
	}

	public double shatterVisualValue(String name) {
		CompoundTag visual = f_19804_.m_135370_(CONTACT_HISTORY).m_128469_("shatter_visual");
		if (visual.m_128441_(name))
			return visual.m_128459_(name);
		String id = "uro.shatter." + (name.equals("rise_ticks") || name.equals("windup_ticks") ? name : "visual_" + name);
		ValueRegistry.Value value = ValueRegistry.find(id);
		return value == null ? 0 : value.def();
	}

	/**
	 * Moves a mantle or shatter surface to CLOSING for 8 ticks. Calling again while it is closing
	 * pushes the end 8 ticks past the new call, and a surface already BREAKING keeps its own
	 * timer.
	 */
	public void closeScene() {
		if ((style() == MANTLE_STYLE || style() == SHATTER_STYLE) && !m_9236_().m_5776_() && phase() != BREAKING) {
			setPhase(CLOSING);
			foldExpiry = m_9236_().m_46467_() + 8;
		}
	}

	/**
	 * Prunes removed scenes first, then discards every scene of the given owner, or all scenes for
	 * a null owner.
	 */
	public static void clearFoldScenes(UUID owner) {
		FOLD_SCENES.removeIf(Entity::m_213877_);
		for (UroSkySurfaceEntity scene : List.copyOf(FOLD_SCENES))
			if (owner == null || owner.equals(scene.ownerUuid))
				scene.m_146870_();
	}

	/**
	 * The count may include scenes discarded since the last prune that are still awaiting removal.
	 */
	public static int trackedFoldScenes() {
		return FOLD_SCENES.size();
	}

	/**
	 * Records a hit on a fold plane. It builds the plane basis (normal n, horizontal u, v = n × u)
	 * and stores the hit as coordinates scaled by half the plane size. For example, width 8 and
	 * local·u = 2 give contact X 0.5, and points on the plane fall within -1..1.
	 */
	public void contact(Entity entity, Vec3 p, int bendTicks) {
		if (style() != FOLD_STYLE || m_9236_().m_5776_())
			return;
		Vec3 n = Vec3.m_82498_(surfacePitch(), surfaceYaw()).m_82541_();
		double yaw = Math.toRadians(surfaceYaw());
		Vec3 u = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
		Vec3 v = n.m_82537_(u).m_82541_();
		Vec3 local = p.m_82546_(m_20182_());
		f_19804_.m_135381_(CONTACT_X, (float) (local.m_82526_(u) * 2 / surfaceWidth()));
		f_19804_.m_135381_(CONTACT_Y, (float) (local.m_82526_(v) * 2 / surfaceHeight()));
		f_19804_.m_135381_(CONTACT_TICK, m_9236_().m_46467_());
		f_19804_.m_135381_(CONTACT_BEND_TICKS, bendTicks);
		f_19804_.m_135381_(CONTACT_ENTITY, entity.m_19879_());
		// Each timing is floored at 1 tick. FOLD_BUILD is written before FOLD_VISUAL because the
		// visual length must exceed the build length by at least one tick.
		f_19804_.m_135381_(FOLD_BUILD, Math.max(1, (int) Math.round(foldValue("uro.fold.visual_build_ticks"))));
		f_19804_.m_135381_(FOLD_VISUAL, Math.max(foldBuildTicks() + 1, (int) Math.round(foldValue("uro.fold.visual_ticks"))));
		f_19804_.m_135381_(FOLD_TRAIL, Math.max(1, (int) Math.round(foldValue("uro.fold.trail_ticks"))));
		f_19804_.m_135381_(FOLD_GRIP, Math.max(1, (int) Math.round(foldValue("uro.fold.grip_ticks"))));
		f_19804_.m_135381_(FOLD_SWING, Math.max(1, (int) Math.round(foldValue("uro.fold.swing_ticks"))));
		f_19804_.m_135381_(FOLD_HOLD, Math.max(1, (int) Math.round(foldValue("uro.fold.pose_hold_ticks"))));
		f_19804_.m_135381_(FOLD_RETURN, Math.max(1, (int) Math.round(foldValue("uro.fold.return_ticks"))));
		// The fold's end is reset on every contact to the longest of grip plus visual, the summed
		// pose ticks and the helper's surface lifetime. It reads the timings written just above,
		// so this step must follow them.
		foldExpiry = m_9236_().m_46467_() + Math.max(Math.max(foldGripTicks() + foldVisualTicks(), foldPoseTicks()),
				UroFoldPoseMotion.surfaceLifetime(foldGripValue("fade_start"), foldGripValue("fade_end"), foldGripTicks(),
						foldSwingTicks(), foldHoldTicks(), foldReturnTicks()));
		CompoundTag history = f_19804_.m_135370_(CONTACT_HISTORY).m_6426_();
		CompoundTag grip = history.m_128469_("grip");
		grip.m_128347_("contact_x", p.f_82479_);
		grip.m_128347_("contact_y", p.f_82480_);
		grip.m_128347_("contact_z", p.f_82481_);
		history.m_128365_("grip", grip);
		// 10 = compound tag type
		ListTag contacts = history.m_128437_("contacts", 10);
		CompoundTag event = new CompoundTag();
		event.m_128405_("id", entity.m_19879_());
		event.m_128356_("tick", m_9236_().m_46467_());
		event.m_128405_("bend", bendTicks);
		// Only the last 16 contact events are kept; older ones are dropped from the front.
		contacts.add(event);
		while (contacts.size() > 16)
			contacts.remove(0);
		history.m_128365_("contacts", contacts);
		f_19804_.m_135381_(CONTACT_HISTORY, history);
	}

	/**
	 * For a fold, m_8119_ runs its own branch before any phase check, so a breaking fold still
	 * ends by foldExpiry or the owner checks rather than the 12-tick breaking rule.
	 */
	public void shatterFold() {
		if (style() == FOLD_STYLE && !m_9236_().m_5776_())
			setPhase(BREAKING);
	}

	/**
	 * Each key passed here needs a ValueRegistry entry, because its default is read
	 * unconditionally.
	 */
	private static double foldValue(String name) {
		return GameChangeManager.getValue(name, ValueRegistry.find(name).def());
	}

	/**
	 * The end tick can only be extended. With no contact yet, contactTick is Long.MIN_VALUE, the
	 * sum stays far negative, and the current foldExpiry is kept.
	 */
	public void finishFold() {
		if (style() == FOLD_STYLE && !m_9236_().m_5776_()) {
			setPhase(CLOSING);
			foldExpiry = Math.max(foldExpiry, contactTick() + Math.max(foldGripTicks() + foldVisualTicks(), foldPoseTicks()));
		}
	}

	/**
	 * Puts the surface width + 2 blocks out along the look direction from three-quarter height;
	 * adding 90 to the yaw turns Minecraft's facing into x/z. For example, yaw 0, pitch 0 and
	 * width 0.6 put it 2.6 blocks toward +z, and looking down lowers it.
	 */
	private void placeAtNativeAnchor(ServerPlayer player) {
		double yaw = Math.toRadians(player.m_146908_() + 90);
		double pitch = Math.toRadians(player.m_146909_());
		double d = player.m_20205_() + 2;
		m_6034_(player.m_20185_() + Math.cos(yaw) * Math.cos(pitch) * d, player.m_20186_() + player.m_20206_() * .75 - Math.sin(pitch) * d, player.m_20189_() + Math.sin(yaw) * Math.cos(pitch) * d);
		f_19804_.m_135381_(YAW, player.m_146908_());
		f_19804_.m_135381_(PITCH, player.m_146909_());
	}

	/**
	 * Moves the plane to 0.42 blocks in front of the first target's point at 55% of its height, on
	 * the side facing the owner's eye. It returns false and leaves the position alone when there
	 * is no target.
	 */
	private boolean placeNearNativeTarget(ServerPlayer player) {
		Vec3 eye = player.m_146892_();
		LivingEntity target = UroTibHold.firstTarget(player);
		if (target == null)
			return false;
		Vec3 center = target.m_20182_().m_82520_(0, target.m_20206_() * .55, 0);
		Vec3 direction = center.m_82546_(eye).m_82541_();
		m_146884_(center.m_82546_(direction.m_82490_(.42)));
		return true;
	}

	/**
	 * Copies the hold and crack timeline into synched data at the break. A missing strike tick
	 * falls back to now, and a missing target is stored as -1.
	 */
	private void startTibImpact(ServerPlayer player) {
		LivingEntity target = UroTibHold.firstTarget(player);
		long tick = UroTibHold.strikeTick(player);
		if (tick == Long.MIN_VALUE)
			tick = player.m_9236_().m_46467_();
		f_19804_.m_135381_(TIB_STRIKE, tick);
		f_19804_.m_135381_(TIB_TARGET, target == null ? -1 : target.m_19879_());
		f_19804_.m_135381_(TIB_HOLD, UroTibHold.setting("uro.tib.hold_ticks"));
		f_19804_.m_135381_(TIB_CRACK, UroTibHold.setting("uro.tib.crack_tick"));
		f_19804_.m_135381_(TIB_CRACK_FULL, UroTibHold.setting("uro.tib.crack_full_tick"));
		f_19804_.m_135381_(TIB_SHATTER, UroTibHold.setting("uro.tib.shatter_tick"));
		f_19804_.m_135381_(TIB_RING, UroTibHold.setting("uro.tib.ring_ticks"));
		// The seed mixes the owner's UUID hash with the strike tick, so any reader of tibSeed can
		// rebuild the same random layout the server uses for the glass burst.
		f_19804_.m_135381_(TIB_SEED, player.m_20148_().hashCode() ^ Long.hashCode(tick));
		f_19804_.m_135381_(TIB_FLASH, UroTibHold.setting("uro.tib.flash_ticks"));
		f_19804_.m_135381_(TIB_FREEZE, UroTibHold.setting("uro.tib.freeze_ticks"));
		f_19804_.m_135381_(TIB_SHARD_LIFE, UroTibHold.setting("uro.tib.shard_life"));
		f_19804_.m_135381_(TIB_DOME_RADIUS, (float) tibValue("uro.tib.dome_radius"));
		f_19804_.m_135381_(TIB_DOME_DARKNESS, (float) tibValue("uro.tib.dome_darkness"));
	}

private static double tibValue(String id) {
	return GameChangeManager.getValue(id, ValueRegistry.find(id).def());
}

/**
 * Needs both the global shake switch and a positive strength and duration. Players within 64
 * blocks (4096 squared) are shaken, with strength falling linearly to half at 64 blocks; for
 * example, at 32 blocks the factor is 0.75.
 */
private void shakeNearby() {
	if (tibValue("uro.camera_shake") <= 0)
		return;
	double strength = tibValue("uro.tib.shake_strength");
	int ticks = UroTibHold.setting("uro.tib.shake_ticks");
	if (strength <= 0 || ticks <= 0) return;
	for (ServerPlayer observer : ((ServerLevel) m_9236_()).m_6907_()) {
		double d2 = observer.m_20280_(this);
		if (d2 > 4096) continue;
		float scaled = (float) (strength * (1 - .5 * Math.sqrt(d2) / 64.0));
		CinematicQuestHelper.screenShake(observer, scaled, ticks);
	}
}

	/**
	 * Throws 208 glass particles from a disc of radius 0.45 × width; taking the square root of the
	 * random radius spreads them evenly over the area. The first 64 are the large kind. A count of
	 * 0 makes the three offsets act as each particle's motion: 2.2–3.6 along the normal plus 0.25
	 * outward, scaled with the plane size.
	 */
	private void sendTibGlassForward() {
		ServerLevel server = (ServerLevel) m_9236_();
		Vec3 n = Vec3.m_82498_(surfacePitch(), surfaceYaw()).m_82541_();
		double yaw = Math.toRadians(surfaceYaw());
		Vec3 u = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
		Vec3 v = n.m_82537_(u).m_82541_();
		Random random = new Random(tibSeed());
		for (int index = 0; index < 208; index++) {
			double angle = random.nextDouble() * Math.PI * 2, radius = Math.sqrt(random.nextDouble()) * surfaceWidth() * .45;
			Vec3 direction = u.m_82490_(Math.cos(angle)).m_82549_(v.m_82490_(Math.sin(angle)));
			Vec3 at = m_20182_().m_82549_(direction.m_82490_(radius)), velocity = n.m_82490_(2.2 + random.nextDouble() * 1.4).m_82549_(direction.m_82490_(.25)).m_82490_(tibSizeScale());
			SimpleParticleType kind = index < 64 ? JujutsucraftModParticleTypes.PARTICLE_BROKEN_GLASS.get() : JujutsucraftModParticleTypes.PARTICLE_BROKEN_GLASS_SMALL.get();
			server.m_8767_(kind, at.f_82479_, at.f_82480_, at.f_82481_, 0, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 1);
		}
	}

	/**
	 * Only a thin-ice surface that is already breaking is cut short; forming or held ones are left
	 * to followNative and m_8119_.
	 */
	public static void cancelTib(UUID owner) {
		UroSkySurfaceEntity surface = ACTIVE.get(owner);
		if (surface != null && surface.style() == THIN_ICE_STYLE && surface.phase() == BREAKING)
			surface.m_146870_();
	}

	private void setPhase(int value) {
		this.f_19804_.m_135381_(PHASE, value);
		this.f_19804_.m_135381_(PHASE_START, m_9236_().m_46467_());
	}

	public int ownerId() {
		return f_19804_.m_135370_(OWNER);
	}

	public float surfaceYaw() {
		return f_19804_.m_135370_(YAW);
	}

	public float surfacePitch() {
		return f_19804_.m_135370_(PITCH);
	}

	public float surfaceWidth() {
		return f_19804_.m_135370_(WIDTH);
	}

	public float surfaceHeight() {
		return f_19804_.m_135370_(HEIGHT);
	}

	public float effectRadius() {
		return f_19804_.m_135370_(EFFECT_RADIUS);
	}

	public int impactTicks() {
		return f_19804_.m_135370_(IMPACT_TICKS);
	}

	public int phase() {
		return f_19804_.m_135370_(PHASE);
	}

	public long phaseStart() {
		return f_19804_.m_135370_(PHASE_START);
	}

	public float charge() {
		return f_19804_.m_135370_(CHARGE);
	}

	public int style() {
		return f_19804_.m_135370_(STYLE);
	}

	public int contactEntityId() {
		return f_19804_.m_135370_(CONTACT_ENTITY);
	}

	public long contactTick() {
		return f_19804_.m_135370_(CONTACT_TICK);
	}

	public float contactX() {
		return f_19804_.m_135370_(CONTACT_X);
	}

	public float contactY() {
		return f_19804_.m_135370_(CONTACT_Y);
	}

	public long castStart() {
		return f_19804_.m_135370_(CAST_START);
	}

	public int contactBendTicks() {
		return f_19804_.m_135370_(CONTACT_BEND_TICKS);
	}

	public int grabSide() {
		return f_19804_.m_135370_(GRAB_SIDE);
	}

	/**
	 * Returns the contact events recorded by contact, oldest first, at most 16.
	 */
	public ListTag contactHistory() {
		return f_19804_.m_135370_(CONTACT_HISTORY).m_128437_("contacts", 10);
	}

	public int foldBuildTicks() {
		return f_19804_.m_135370_(FOLD_BUILD);
	}

	public int foldVisualTicks() {
		return f_19804_.m_135370_(FOLD_VISUAL);
	}

	public int foldTrailTicks() {
		return f_19804_.m_135370_(FOLD_TRAIL);
	}

	public int foldGripTicks() {
		return f_19804_.m_135370_(FOLD_GRIP);
	}

	public int foldSwingTicks() {
		return f_19804_.m_135370_(FOLD_SWING);
	}

	public int foldHoldTicks() {
		return f_19804_.m_135370_(FOLD_HOLD);
	}

	public int foldReturnTicks() {
		return f_19804_.m_135370_(FOLD_RETURN);
	}

	/**
	 * CHARGE holds degrees for the fold style, and this converts them to radians.
	 */
	public double foldGroundAngle() {
		return Math.toRadians(charge());
	}

	/**
	 * Reads the snapshot taken at cast time; a missing key reads as 0.
	 */
	public double foldGroundValue(String name) {
		return f_19804_.m_135370_(CONTACT_HISTORY).m_128469_("ground").m_128459_(name);
	}

	public double foldWorldValue(String name) {
		return f_19804_.m_135370_(CONTACT_HISTORY).m_128469_("world").m_128459_(name);
	}

	public double foldGripValue(String name) {
		CompoundTag group = f_19804_.m_135370_(CONTACT_HISTORY).m_128469_("grip");
		// Falls back to the registry default for grip values absent from the snapshot, such as
		// before the scene was built.
		return group.m_128441_(name) ? group.m_128459_(name) : ValueRegistry.find("uro.fold.grip_" + name).def();
	}

	/**
	 * The full arm-pose length: grip, swing, hold and return, each at least 1 tick once a contact
	 * set them.
	 */
	public int foldPoseTicks() {
		return foldGripTicks() + foldSwingTicks() + foldHoldTicks() + foldReturnTicks();
	}

	// 6 = double tag type
	public Vec3 foldContactPoint() {
		// Before any contact, the point falls back to the surface's own position.
		CompoundTag group = f_19804_.m_135370_(CONTACT_HISTORY).m_128469_("grip");
		return group.m_128425_("contact_x", 6) ? new Vec3(group.m_128459_("contact_x"), group.m_128459_("contact_y"), group.m_128459_("contact_z")) : m_20182_();
	}

	public double foldCameraYawDegrees() {
		CompoundTag group = f_19804_.m_135370_(CONTACT_HISTORY).m_128469_("grip");
		return group.m_128425_("camera_yaw_deg", 6) ? group.m_128459_("camera_yaw_deg") : 0;
	}

	public double foldEgoArmForwardBlocks() {
		CompoundTag group = f_19804_.m_135370_(CONTACT_HISTORY).m_128469_("grip");
		return group.m_128425_("ego_forward_blocks", 6) ? group.m_128459_("ego_forward_blocks") : 0;
	}

	public long tibStrikeTick() {
		return f_19804_.m_135370_(TIB_STRIKE);
	}

	public int tibTargetId() {
		return f_19804_.m_135370_(TIB_TARGET);
	}
	public int tibHoldTicks() {
		return f_19804_.m_135370_(TIB_HOLD);
	}

	public int tibCrackTick() {
		return f_19804_.m_135370_(TIB_CRACK);
	}

	public int tibCrackFullTick() {
		return f_19804_.m_135370_(TIB_CRACK_FULL);
	}

	public int tibShatterTick() {
		return f_19804_.m_135370_(TIB_SHATTER);
	}

	public int tibRingTicks() {
		return f_19804_.m_135370_(TIB_RING);
	}

	public int tibSeed() {
		return f_19804_.m_135370_(TIB_SEED);
	}

	public int tibFlashTicks() {
		return f_19804_.m_135370_(TIB_FLASH);
	}

	public int tibFreezeTicks() {
		return f_19804_.m_135370_(TIB_FREEZE);
	}

	public int tibShardLife() {
		return f_19804_.m_135370_(TIB_SHARD_LIFE);
	}

	public float tibDomeRadius() {
		return f_19804_.m_135370_(TIB_DOME_RADIUS);
	}

	public float tibDomeDarkness() {
		return f_19804_.m_135370_(TIB_DOME_DARKNESS);
	}

	public float tibFullPlaneSize() {
		return f_19804_.m_135370_(TIB_PLANE_FULL);
	}

	/**
	 * Below 1 while a charged plane is smaller than its full size; the glass particle speeds use
	 * it to shrink with the plane.
	 */
	public float tibSizeScale() {
		return surfaceWidth() / tibFullPlaneSize();
	}

	@Override
	protected void m_8097_() {
		this.f_19804_.m_135372_(OWNER, -1);
		this.f_19804_.m_135372_(YAW, 0F);
		this.f_19804_.m_135372_(PITCH, 0F);
		this.f_19804_.m_135372_(WIDTH, 1F);
		this.f_19804_.m_135372_(HEIGHT, 1F);
		this.f_19804_.m_135372_(EFFECT_RADIUS, 0F);
		this.f_19804_.m_135372_(IMPACT_TICKS, 0);
		this.f_19804_.m_135372_(PHASE, FORMING);
		this.f_19804_.m_135372_(PHASE_START, 0L);
		this.f_19804_.m_135372_(CHARGE, 0F);
		this.f_19804_.m_135372_(STYLE, THIN_ICE_STYLE);
		this.f_19804_.m_135372_(CONTACT_ENTITY, -1);
		this.f_19804_.m_135372_(CONTACT_TICK, Long.MIN_VALUE);
		this.f_19804_.m_135372_(CONTACT_X, 0F);
		this.f_19804_.m_135372_(CONTACT_Y, 0F);
		this.f_19804_.m_135372_(CAST_START, 0L);
		this.f_19804_.m_135372_(CONTACT_BEND_TICKS, 5);
		this.f_19804_.m_135372_(GRAB_SIDE, 0);
		this.f_19804_.m_135372_(CONTACT_HISTORY, new CompoundTag());
		this.f_19804_.m_135372_(TIB_STRIKE, Long.MIN_VALUE);
		this.f_19804_.m_135372_(TIB_TARGET, -1);
		this.f_19804_.m_135372_(TIB_HOLD, 10);
		this.f_19804_.m_135372_(TIB_CRACK, 0);
		this.f_19804_.m_135372_(TIB_CRACK_FULL, 3);
		this.f_19804_.m_135372_(TIB_SHATTER, 6);
		this.f_19804_.m_135372_(TIB_RING, 8);
		this.f_19804_.m_135372_(TIB_SEED, 0);
		this.f_19804_.m_135372_(TIB_FLASH, 4);
		this.f_19804_.m_135372_(TIB_FREEZE, 3);
		this.f_19804_.m_135372_(TIB_SHARD_LIFE, 18);
		this.f_19804_.m_135372_(TIB_DOME_RADIUS, 44F);
		this.f_19804_.m_135372_(TIB_DOME_DARKNESS, .88F);
		this.f_19804_.m_135372_(TIB_PLANE_FULL, 32F);
		this.f_19804_.m_135372_(FOLD_BUILD, 4);
		this.f_19804_.m_135372_(FOLD_VISUAL, 40);
		this.f_19804_.m_135372_(FOLD_TRAIL, 9);
		this.f_19804_.m_135372_(FOLD_GRIP, 3);
		this.f_19804_.m_135372_(FOLD_SWING, 3);
		this.f_19804_.m_135372_(FOLD_HOLD, 3);
		this.f_19804_.m_135372_(FOLD_RETURN, 5);
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		// All phase and lifetime logic runs on the server; clients only read the synched values.
		if (m_9236_().m_5776_())
			return;
		long time = m_9236_().m_46467_();
		// A pull scene ends at its expiry or when its owner is gone, in another level, or no
		// longer valid for the captured technique. It closes once tail_start ticks have passed
		// since the cast and becomes HELD after grip_ticks.
		if (style() == PULL_STYLE) {
			if (time >= foldExpiry || !(m_9236_().m_6815_(ownerId()) instanceof ServerPlayer owner) || owner.m_9236_() != m_9236_() || !UroTechniqueHelper.foldOwnerValid(owner, pullSecond))
				m_146870_();
			else if (time - castStart() >= pullVisualValue("tail_start") && phase() != CLOSING)
				setPhase(CLOSING);
			else if (time - castStart() >= pullVisualValue("grip_ticks") && phase() == FORMING)
				setPhase(HELD);
			return;
		}
		// A fold scene ends under the same owner rules. Ten ticks after a contact it is moved to
		// CLOSING, and without contact it becomes HELD 12 ticks after its phase started.
		if (style() == FOLD_STYLE) {
			if (time >= foldExpiry || !(m_9236_().m_6815_(ownerId()) instanceof ServerPlayer owner) || owner.m_9236_() != m_9236_() || !UroTechniqueHelper.foldOwnerValid(owner, foldSecond))
				m_146870_();
			else if (phase() != CLOSING && contactTick() != Long.MIN_VALUE && time - contactTick() >= 10)
				finishFold();
			else if (phase() == FORMING && time - phaseStart() >= 12)
				setPhase(HELD);
			return;
		}
		if (phase() == BREAKING) {
			if (style() == THIN_ICE_STYLE) {
				// The glass burst waits until the shatter tick after the strike and is sent once.
				if (!tibGlassSent && tibStrikeTick() != Long.MIN_VALUE && time - tibStrikeTick() >= tibShatterTick()) {
					tibGlassSent = true;
					sendTibGlassForward();
				}
				// The thin-ice surface lives until both the hold plus ring and the shatter plus
				// shard life have passed. With defaults that is max(10 + 8, 6 + 18) = 24 ticks
				// after the strike; with no strike recorded it goes at once.
				if (tibStrikeTick() == Long.MIN_VALUE || time - tibStrikeTick() >= Math.max(tibHoldTicks() + tibRingTicks(), tibShatterTick() + tibShardLife()))
					m_146870_();
			} else if (time - phaseStart() >= 12)
				m_146870_();
		} else if (phase() == CLOSING) {
			// Other styles that are breaking go 12 ticks after the phase change, and closing ones
			// at foldExpiry.
			if (time >= foldExpiry)
				m_146870_();
		} else if (style() == MANTLE_STYLE || style() == SHATTER_STYLE) {
			// A held mantle or shatter needs a follow call within the last 2 ticks and a living
			// owner in the same level.
			if (time - lastNativeUpdate > 2 || !(m_9236_().m_6815_(ownerId()) instanceof ServerPlayer owner) || !owner.m_6084_()
					|| owner.m_9236_() != m_9236_())
				m_146870_();
		} else if (time - lastNativeUpdate > 2 || !(m_9236_().m_6815_(ownerId()) instanceof ServerPlayer owner) || !owner.m_6084_() || owner.m_9236_() != m_9236_()
				// the thin-ice surface only lives while the owner's native skill is still active
				|| owner.getPersistentData().m_128459_("skill") != 3810)
			m_146870_();
	}

	@Override
	public void m_142687_(Entity.RemovalReason reason) {
		super.m_142687_(reason);
		if (!m_9236_().m_5776_() && ownerUuid != null)
			ACTIVE.remove(ownerUuid, this);
	}

	@Override
	public void onRemovedFromWorld() {
		super.onRemovedFromWorld();
		if (!m_9236_().m_5776_())
			FOLD_SCENES.remove(this);
		if (!m_9236_().m_5776_()) PULL_SCENES.remove(this);
	}

	@Override
	public boolean m_6087_() {
		return false;
	}

	@Override
	public boolean m_6097_() {
		return false;
	}

	@Override
	public boolean m_6783_(double distance) {
		return distance < 4096;
	}

	@Override
	public AABB m_6921_() {
		return m_20191_().m_82400_(Math.max(3.5, Math.max(surfaceWidth(), surfaceHeight())));
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
		this.m_146870_();
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}
}
