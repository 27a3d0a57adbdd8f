/*
 * Runs the Tengen technique's barrier abilities on the server: executeNative maps the resolved
 * skill slot to a mode toggle, one of four barrier casts or a domain cast, and each barrier cast
 * flows through castBarrier and createBarrierField into the shared ACTIVE_BARRIERS list. A
 * physical BarrierField swaps a wall-and-roof shell of blocks into the world and records each
 * previous state so restore can put it back. The server tick handler advances every field, which
 * pulses effects onto supported targets, repairs its shell for cursed energy and expires when its
 * owner fails the lookup or liveness checks, strays past a grace radius or runs out of time.
 * Separate handlers apply domain support, cap a lethal hit inside an active Tengen domain, and
 * restore every shell on shutdown.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.protection.JjkuSpawnProtectionService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.OtherDomainExpansionProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class TengenTechniqueProcedure {
	/**
	 * Passed to resolveSkillSlot and prepareCustomDomainCast, and compared with the stored
	 * jjkur_custom_domain_ct value within a tolerance of 0.0001 to recognise this technique's
	 * domain.
	 */
	public static final double CT_ID = 120;
	public static final double DOMAIN_STYLE_ID = 150;
	private static final String CT_NAME = "Tengen";
	/**
	 * Persistent-data flag; when the key is absent usesPhysicalBarrier treats the player as
	 * physical, so the first toggle switches to the open mode.
	 */
	private static final String TAG_PHYSICAL_BARRIER = "jjkur_tengen_physical_barrier";
	/**
	 * Read by getRecentChargeScale as the press duration in milliseconds that feeds barrier size.
	 */
	private static final String TAG_LAST_PRESS_MS = "jjkur_last_hotbar_press_ms";
	/**
	 * Game tick of the last press; a value more than 10 ticks old makes the charge count as zero.
	 */
	private static final String TAG_LAST_PRESS_TICK = "jjkur_last_hotbar_press_tick";
	/**
	 * Written by markBarrierSupport so a field clears effects only from entities it still owns.
	 */
	private static final String TAG_BARRIER_FIELD_ID = "jjkur_tengen_barrier_field_id";
	private static final String TAG_BARRIER_FIELD_UNTIL = "jjkur_tengen_barrier_field_until";
	/**
	 * 30 * 60 = 1800 ticks, which is 90 seconds at the standard 20 ticks per second.
	 */
	private static final int BARRIER_DURATION_TICKS = 30 * 60;
	/**
	 * Cursed energy spent by repairShell for each block it puts back.
	 */
	private static final int REPAIR_COST_PER_BLOCK = 3;
	/**
	 * Effect length for the first pulse of a field; later pulses use the shorter
	 * BARRIER_PULSE_EFFECT_TICKS and are renewed every 4 ticks.
	 */
	private static final int BARRIER_IMMEDIATE_EFFECT_TICKS = 24;
	private static final int BARRIER_PULSE_EFFECT_TICKS = 14;
	/**
	 * This list is shared by all levels and owners. It is added to by casts and shrinks through
	 * the tick loop, clearOwnerBarriers and server shutdown.
	 */
	private static final List<BarrierField> ACTIVE_BARRIERS = new ArrayList<>();

	/**
	 * Entry point for the technique: a non-player entity only has its cast cleared, and the chosen
	 * action depends on the slot returned by resolveSkillSlot for CT_ID.
	 */
	public static void executeNative(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (!(entity instanceof Player player)) {
			CustomTechniqueScaffoldSupport.clearTechniqueCast(entity);
			return;
		}
		// Returns without clearing the cast when m_5776_ holds for the player's level, so only the
		// server side changes state.
		if (player.m_9236_().m_5776_())
			return;

		// Slots 3 to 7 map to the toggle and four barrier casts, 20 to the domain; any other slot
		// just clears the cast.
		int slot = CustomTechniqueScaffoldSupport.resolveSkillSlot(player, CT_ID);
		switch (slot) {
			case 3 -> toggleBarrierMode(player);
			case 4 -> greyVeil(player);
			case 5 -> sanctuaryMesh(player);
			case 6 -> foldedRefuge(player);
			case 7 -> immortalKnot(player);
			// The custom domain is prepared first so OtherDomainExpansionProcedure runs with
			// Tengen's technique and style ids already set on the player.
			case 20 -> {
				CustomTechniqueDomainProcedure.prepareCustomDomainCast(player, CT_ID, DOMAIN_STYLE_ID);
				OtherDomainExpansionProcedure.execute(world, x, y, z, player);
			}
			default -> CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
		}
	}

	/**
	 * Called once per domain tick by domain code: picks living targets near center that pass
	 * isSupportedTarget and renews their support effects, with extra healing every 6 ticks and a
	 * cleanse every 12.
	 */
	public static void applyDomainSanctuary(ServerLevel serverLevel, Player owner, Vec3 center, double radius, long domainTick, boolean openDomain) {
		if (serverLevel == null || owner == null || center == null)
			return;
		// The query box reaches radius blocks horizontally but only 6 vertically, so targets far
		// above or below are skipped even inside the radius.
		List<LivingEntity> affected = serverLevel.m_6443_(LivingEntity.class, new AABB(center, center).m_82377_(radius, 6.0, radius),
				candidate -> candidate.m_6084_() && !candidate.m_213877_() && isSupportedTarget(owner, candidate));
		for (LivingEntity living : affected) {
			// Trims the box corners to a sphere; for radius 10 a target whose centre is 11 blocks
			// out (121 > 100) is skipped.
			if (living.m_20191_().m_82399_().m_82557_(center) > radius * radius)
				continue;
			// An open domain raises every amplifier by one or two levels over a closed one, e.g.
			// regeneration 5 instead of 4 and health boost 4 instead of 3.
			applySupportPackage(living, 50, openDomain ? 5 : 4, openDomain ? 5 : 4, openDomain ? 5 : 4, openDomain ? 3 : 2, openDomain ? 3 : 2,
					openDomain ? 4 : 3, true);
			// With domainTick 18 the heal runs (18 % 6 == 0) but the cleanse waits until tick 24.
			if ((domainTick % 6L) == 0L)
				living.m_5634_(openDomain ? 4.5F : 3.2F);
			if ((domainTick % 12L) == 0L)
				cleanseNegativeEffects(living);
		}
	}

	/**
	 * Advances every live barrier field once per server tick and drops the expired ones.
	 */
	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Only the END phase is handled, so each field ticks once per server tick rather than
		// twice.
		if (event.phase != TickEvent.Phase.END || ACTIVE_BARRIERS.isEmpty())
			return;
		Iterator<BarrierField> iterator = ACTIVE_BARRIERS.iterator();
		while (iterator.hasNext()) {
			BarrierField field = iterator.next();
			// tickAndShouldExpire has already restored the field when it returns true; removing
			// through the iterator avoids a concurrent-modification error while looping.
			if (field.tickAndShouldExpire())
				iterator.remove();
		}
	}

	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		// Every live field puts its shell back before the world is saved.
		for (BarrierField field : ACTIVE_BARRIERS)
			field.restore();
		// Cleared after restoring so no field survives into the next server start with stale level
		// references.
		ACTIVE_BARRIERS.clear();
	}

	/**
	 * When a hit would leave projectedHealth at zero or below for an entity inside an active
	 * Tengen domain, the damage is reduced and a strong support package plus healing is applied.
	 */
	@SubscribeEvent
	public static void onLivingHurt(LivingHurtEvent event) {
		LivingEntity living = event.getEntity();
		if (living.m_9236_().m_5776_())
			return;
		// Example: with health 5 and a hit of 10, projectedHealth is -5, so the hit is handled
		// here; a hit of 3 leaves 2 and returns early.
		float projectedHealth = living.m_21223_() - event.getAmount();
		if (projectedHealth > 0.0F || !isInsideTengenDomain(living))
			return;
		// The amount becomes health minus 1, so with health 5 the hit is cut to 4; with health
		// below 1 it becomes 0.
		event.setAmount(Math.max(0.0F, living.m_21223_() - 1.0F));
		living.m_21153_(Math.max(1.0F, living.m_21223_()));
		// Gives 80 ticks of the full package with keepAlive true, so the health-boost effect is
		// included.
		applySupportPackage(living, 80, 5, 5, 5, 3, 2, 4, true);
		living.m_5634_(6.0F);
	}

	/**
	 * With m_6144_ true this removes every field the player owns and reports the count; otherwise
	 * it flips between physical and open mode. Both paths clear the cast.
	 */
	private static void toggleBarrierMode(Player player) {
		if (player.m_6144_()) {
			int removed = clearOwnerBarriers(player);
			CustomTechniqueScaffoldSupport.sendActionBar(player,
					removed > 0 ? "Tengen: " + removed + " barreira(s) encerrada(s)." : "Tengen: nenhuma barreira ativa para romper.");
			CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
			return;
		}
		// usesPhysicalBarrier is true when the tag is missing, so a fresh player's first toggle
		// stores false and reports the open mode.
		boolean physical = !usesPhysicalBarrier(player);
		player.getPersistentData().m_128379_(TAG_PHYSICAL_BARRIER, physical);
		CustomTechniqueScaffoldSupport.sendActionBar(player, "Tengen: modo de barreira " + (physical ? "fisica" : "aberta") + " ativado.");
		CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
	}

	private static void greyVeil(Player player) {
		boolean physical = usesPhysicalBarrier(player);
		// Argument order follows BarrierProfile: name, shell block, two particles, immediate and
		// pulse heal, six amplifiers, then cleanse and keepAlive.
		BarrierProfile profile = new BarrierProfile("Grey Veil",
				Blocks.f_50208_.m_49966_(),
				ParticleTypes.f_123796_,
				ParticleTypes.f_123810_,
				4.5F,
				1.5F,
				2,
				3,
				2,
				1,
				0,
				2,
				true,
				false);
		// Base radius 5.8 and height 4 around the player's position with no radius bonus;
		// castBarrier scales both from the player's stats.
		castBarrier(player, profile, 5.8, 4, physical, player.m_20182_(), false, 0.0);
		CustomTechniqueScaffoldSupport.playSound(player.m_9236_(), player.m_20182_(), SoundEvents.f_276532_, SoundSource.PLAYERS, 0.7F, 1.25F);
		CustomTechniqueScaffoldSupport.playSound(player.m_9236_(), player.m_20182_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 0.45F, 1.1F);
		CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
	}

	private static void sanctuaryMesh(Player player) {
		boolean physical = usesPhysicalBarrier(player);
		BarrierProfile profile = new BarrierProfile("Sanctuary Mesh",
				Blocks.f_50209_.m_49966_(),
				ParticleTypes.f_123748_,
				ParticleTypes.f_123809_,
				7.5F,
				2.2F,
				3,
				4,
				3,
				2,
				1,
				3,
				true,
				true);
		// Larger base radius and height than Grey Veil plus a 0.35 radius bonus before scaling.
		castBarrier(player, profile, 6.8, 5, physical, player.m_20182_(), false, 0.35);
		CustomTechniqueScaffoldSupport.playSound(player.m_9236_(), player.m_20182_(), SoundEvents.f_11737_, SoundSource.PLAYERS, 0.55F, 1.25F);
		CustomTechniqueScaffoldSupport.playSound(player.m_9236_(), player.m_20182_(), SoundEvents.f_215670_, SoundSource.PLAYERS, 0.45F, 1.4F);
		CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
	}

	private static void foldedRefuge(Player player) {
		boolean physical = usesPhysicalBarrier(player);
		BarrierProfile profile = new BarrierProfile("Folded Refuge",
				Blocks.f_50211_.m_49966_(),
				ParticleTypes.f_123760_,
				ParticleTypes.f_123810_,
				5.0F,
				1.8F,
				2,
				3,
				2,
				4,
				1,
				2,
				true,
				false);
		// Trail start, one block above the old position, captured before the teleport moves the
		// player.
		Vec3 oldPos = player.m_20182_().m_82520_(0.0, 1.0, 0.0);
		// Dash reach grows with barrier scale: scale 1.0 gives 7 + 2.8 = 9.8 blocks.
		Vec3 destination = resolveDashDestination(player, 7.0 + getBarrierScale(player, physical) * 2.8);
		// Aborts only when the destination block cannot be modified and the destination is within
		// 0.2 blocks of the player (0.04 squared distance), i.e. the dash did not move.
		if (!JjkuSpawnProtectionService.canModifyBlock(player.m_9236_(), BlockPos.m_274446_(destination), player) && destination.m_82557_(player.m_20182_()) <= 0.04) {
			CustomTechniqueScaffoldSupport.sendActionBar(player, "Tengen: Refugio bloqueado em area protegida.");
			CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
			return;
		}
		// Moves the player to the destination, then zeroes f_19789_ and scales motion by 0.25 so
		// the dash ends almost at rest.
		player.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
		player.f_19789_ = 0.0F;
		player.m_20256_(player.m_20184_().m_82490_(0.25));
		applySupportPackage(player, 140, 3, 3, 3, 4, 1, 2, false);
		// dashCast is true so castBarrier skips its immediate heal; the support package above was
		// applied instead.
		castBarrier(player, profile, 5.4, 4, physical, destination, true, 0.15);
		CustomTechniqueScaffoldSupport.spawnLineBurst(player.m_9236_(), oldPos, destination.m_82520_(0.0, 1.0, 0.0), ParticleTypes.f_123760_,
				ParticleTypes.f_123810_, 16, 0.1, 0.01);
		CustomTechniqueScaffoldSupport.spawnImpactBurst(player.m_9236_(), destination.m_82520_(0.0, 1.0, 0.0), ParticleTypes.f_123760_, ParticleTypes.f_123810_, 2.0,
				24);
		// Clears a small cylinder at the landing spot with the player as the acting entity.
		CustomTechniqueScaffoldSupport.destroyBlocksCylinder(player.m_9236_(), destination, 1.35, 1, 1, player);
		CustomTechniqueScaffoldSupport.spawnParticles(player.m_9236_(), ParticleTypes.f_123760_, destination.m_82520_(0.0, 1.0, 0.0), 30, 1.1, 0.45, 1.1, 0.04);
		CustomTechniqueScaffoldSupport.playSound(player.m_9236_(), destination, SoundEvents.f_11757_, SoundSource.PLAYERS, 0.8F, 1.05F);
		CustomTechniqueScaffoldSupport.playSound(player.m_9236_(), destination, SoundEvents.f_11739_, SoundSource.PLAYERS, 0.5F, 1.2F);
		CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
	}

	private static void immortalKnot(Player player) {
		boolean physical = usesPhysicalBarrier(player);
		BarrierProfile profile = new BarrierProfile("Immortal Knot",
				Blocks.f_50210_.m_49966_(),
				ParticleTypes.f_123767_,
				ParticleTypes.f_123809_,
				9.5F,
				2.8F,
				4,
				5,
				4,
				2,
				3,
				4,
				true,
				true);
		castBarrier(player, profile, 6.0, 5, physical, player.m_20182_(), false, 0.5);
		CustomTechniqueScaffoldSupport.playSound(player.m_9236_(), player.m_20182_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 0.4F, 1.65F);
		CustomTechniqueScaffoldSupport.playSound(player.m_9236_(), player.m_20182_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 0.2F, 1.8F);
		CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
	}

	/**
	 * Replaces any barrier the player owns with a new one: radius and height are scaled by stats,
	 * the field is created, and burst and shockwave particles are sized from the final radius.
	 */
	private static void castBarrier(Player player, BarrierProfile profile, double baseRadius, int baseHeight, boolean physical, Vec3 center, boolean dashCast,
			double radiusBonus) {
		// Runs first so each owner has at most one field in ACTIVE_BARRIERS, and the old shell is
		// restored before the new one is placed.
		clearOwnerBarriers(player);
		double scale = getBarrierScale(player, physical);
		// Example: base 5.8, bonus 0, scale 1.4 gives 8.12, inside the clamp range 5.8 to 14.8; a
		// scale of 3 would give 17.4 and be clamped to 14.8.
		double radius = Mth.m_14008_((baseRadius + radiusBonus) * scale, baseRadius, baseRadius + 9.0);
		int height = getBarrierHeight(player, baseHeight, physical);
		createBarrierField(player, center, radius, height, BARRIER_DURATION_TICKS, physical, profile);
		CustomTechniqueScaffoldSupport.spawnImpactBurst(player.m_9236_(), center.m_82520_(0.0, 1.0, 0.0), profile.primaryParticle, profile.secondaryParticle,
				Math.min(3.4, radius * 0.42), physical ? 20 : 28);
		CustomTechniqueScaffoldSupport.spawnShockwave(player.m_9236_(), center.m_82520_(0.0, 1.0, 0.0), profile.primaryParticle, profile.secondaryParticle,
				Math.min(6.2, radius * 0.52), physical ? 18 : 24);
		// Dash casts skip this heal because foldedRefuge already gave its own support package.
		if (!dashCast)
			player.m_5634_(profile.immediateHeal);
	}

	/**
	 * Builds the shell (physical mode only), registers the field, pulses it once and spawns its
	 * particles; on a non-server level nothing happens.
	 */
	private static void createBarrierField(Player player, Vec3 center, double radius, int height, int duration, boolean physical, BarrierProfile profile) {
		if (!(player.m_9236_() instanceof ServerLevel serverLevel))
			return;
		// The anchor is found within 4 blocks above and 8 below the centre, so the shell sits on
		// ground rather than in the air.
		BlockPos anchor = findAnchor(serverLevel, BlockPos.m_274446_(center), 4, 8);
		if (anchor == null)
			return;
		List<BlockSwap> swaps = new ArrayList<>();
		if (physical) {
			// One extra block of margin covers the wall band's outer edge at radius + 0.35.
			int ir = (int) Math.ceil(radius + 1.0);
			for (int dx = -ir; dx <= ir; dx++) {
				for (int dz = -ir; dz <= ir; dz++) {
					double dist = Math.sqrt(dx * dx + dz * dz);
					// The wall band is about 1.3 blocks thick; for radius 8 columns with
					// horizontal distance from 7.05 to 8.35 are walls, e.g. dx 7, dz 3 gives 7.62.
					boolean wall = dist >= (radius - 0.95) && dist <= (radius + 0.35);
					boolean roof = dist <= (radius + 0.1);
					for (int dy = 0; dy <= height; dy++) {
						// Walls fill every layer from 0 to height, while the roof fills only the
						// top layer out to radius + 0.1.
						if (!(wall || (roof && dy == height)))
							continue;
						BlockPos place = anchor.m_7918_(dx, dy, dz);
						// Protected positions are skipped individually, so a shell can have gaps
						// instead of failing as a whole.
						if (!JjkuSpawnProtectionService.canModifyBlock(serverLevel, place, player))
							continue;
						BlockState existing = serverLevel.m_8055_(place);
						if (!canPlaceBarrierBlock(serverLevel, place, existing))
							continue;
						serverLevel.m_7731_(place, profile.barrierState, 3);
						// The previous state is recorded only for blocks actually replaced, so
						// restore and repairShell never touch positions that were skipped.
						swaps.add(new BlockSwap(place.m_7949_(), existing));
					}
				}
			}
		}
		// Mixes game time, owner id and swap count; at time 1000, owner id 42 and 10 swaps it is
		// (1000 << 32) ^ 42 ^ 2560 = 4294967298602.
		long fieldId = serverLevel.m_46467_() << 32 ^ (player.m_19879_() & 0xffffffffL) ^ ((long) swaps.size() << 8);
		// Centre is the top middle of the anchor block, so distance checks measure from the floor
		// the shell stands on.
		BarrierField field = new BarrierField(serverLevel, player.m_19879_(), fieldId, new Vec3(anchor.m_123341_() + 0.5, anchor.m_123342_() + 1.0, anchor.m_123343_() + 0.5),
				radius, height, duration, physical, profile, swaps);
		ACTIVE_BARRIERS.add(field);
		// The immediate pulse applies immediateHeal and the longer effect duration to everyone
		// inside right away.
		field.pulse(player, true);
		spawnBarrierParticles(serverLevel, field.center, field.radius, physical, profile);
	}

	/**
	 * Restores and removes every field whose owner entity id matches the player and returns how
	 * many went; 0 for a null player or an empty list.
	 */
	private static int clearOwnerBarriers(Player player) {
		if (player == null || ACTIVE_BARRIERS.isEmpty())
			return 0;
		int removed = 0;
		Iterator<BarrierField> iterator = ACTIVE_BARRIERS.iterator();
		while (iterator.hasNext()) {
			BarrierField field = iterator.next();
			if (!field.belongsTo(player))
				continue;
			field.restore();
			iterator.remove();
			removed++;
		}
		return removed;
	}

	/**
	 * Heals each supported target in range by immediateHeal, 35% more in open mode, and applies
	 * the immediate effect set.
	 */
	private static void supportNearbyPlayers(Player owner, Vec3 center, double radius, BarrierProfile profile, boolean physical) {
		for (LivingEntity living : getSupportedTargets(owner, center, radius)) {
			living.m_5634_(profile.immediateHeal * (physical ? 1.0F : 1.35F));
			applyProfileEffects(living, profile, physical, BARRIER_IMMEDIATE_EFFECT_TICKS, false);
			if (profile.cleanse)
				cleanseNegativeEffects(living);
		}
	}

	/**
	 * Open mode adds 1 to every amplifier, so an open Grey Veil gives regeneration 3 instead of 2,
	 * and health boost is applied when the profile, the caller or open mode asks for it.
	 */
	private static void applyProfileEffects(LivingEntity living, BarrierProfile profile, boolean physical, int duration, boolean forceKeepAlive) {
		int bonus = physical ? 0 : 1;
		applySupportPackage(living, duration, profile.regenAmplifier + bonus, profile.resistanceAmplifier + bonus, profile.absorptionAmplifier + bonus,
				profile.speedAmplifier + bonus, profile.damageAmplifier + bonus, profile.healthBoostAmplifier + bonus, forceKeepAlive || profile.keepAlive || !physical);
		if (profile.cleanse)
			cleanseNegativeEffects(living);
	}

	/**
	 * Tags the entity with the field id and an expiry tick; at game time 1000 with duration 14 the
	 * stored tick is 1016.
	 */
	private static void markBarrierSupport(LivingEntity living, long fieldId, int duration) {
		if (living == null || living.m_9236_() == null)
			return;
		living.getPersistentData().m_128356_(TAG_BARRIER_FIELD_ID, fieldId);
		living.getPersistentData().m_128356_(TAG_BARRIER_FIELD_UNTIL, living.m_9236_().m_46467_() + Math.max(1, duration) + 2L);
	}

	/**
	 * Clears the tags and the seven effects applySupportPackage can add, but only when the stored
	 * field id equals this one, so a field does not strip support another field has since tagged.
	 */
	private static void clearBarrierEffectsIfOwnedByField(LivingEntity living, long fieldId) {
		if (living == null)
			return;
		if (living.getPersistentData().m_128454_(TAG_BARRIER_FIELD_ID) != fieldId)
			return;
		living.getPersistentData().m_128473_(TAG_BARRIER_FIELD_ID);
		living.getPersistentData().m_128473_(TAG_BARRIER_FIELD_UNTIL);
		living.m_21195_(MobEffects.f_19605_);
		living.m_21195_(MobEffects.f_19606_);
		living.m_21195_(MobEffects.f_19617_);
		living.m_21195_(MobEffects.f_19596_);
		living.m_21195_(MobEffects.f_19600_);
		living.m_21195_(MobEffects.f_19607_);
		living.m_21195_(MobEffects.f_19616_);
	}

	/**
	 * Adds six effects with the given duration and amplifiers; the sixth always uses amplifier 0,
	 * and the seventh, using healthBoostAmplifier, is added only when keepAlive is true.
	 */
	private static void applySupportPackage(LivingEntity living, int duration, int regenAmplifier, int resistanceAmplifier, int absorptionAmplifier,
			int speedAmplifier, int damageAmplifier, int healthBoostAmplifier, boolean keepAlive) {
		if (living == null)
			return;
		CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19605_, duration, regenAmplifier);
		CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19606_, duration, resistanceAmplifier);
		CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19617_, duration, absorptionAmplifier);
		CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19596_, duration, speedAmplifier);
		CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19600_, duration, damageAmplifier);
		CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19607_, duration, 0);
		if (keepAlive)
			CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19616_, duration, healthBoostAmplifier);
	}

	/**
	 * Returns living entities that pass isSupportedTarget and lie within radius of center,
	 * measured from their bounding-box centre; the query box reaches only 4 blocks vertically.
	 */
	private static List<LivingEntity> getSupportedTargets(Player owner, Vec3 center, double radius) {
		if (owner == null || center == null)
			return List.of();
		return owner.m_9236_().m_6443_(LivingEntity.class, new AABB(center, center).m_82377_(radius, 4.0, radius),
				candidate -> candidate.m_6084_() && !candidate.m_213877_() && candidate.m_20191_().m_82399_().m_82557_(center) <= radius * radius
						&& isSupportedTarget(owner, candidate));
	}

	/**
	 * The owner always qualifies and non-player mobs never do; another player qualifies when
	 * either friend_num is 0 or both match, so owner 3 with target 0 passes and owner 3 with
	 * target 4 fails.
	 */
	private static boolean isSupportedTarget(Player owner, LivingEntity living) {
		if (owner == null || living == null || !living.m_6084_())
			return false;
		if (living == owner)
			return true;
		if (!(living instanceof Player))
			return false;
		double ownerFriend = owner.getPersistentData().m_128459_("friend_num");
		double targetFriend = living.getPersistentData().m_128459_("friend_num");
		return ownerFriend == 0.0 || targetFriend == 0.0 || ownerFriend == targetFriend;
	}

	/**
	 * Removes a fixed set of nine effects; it is run by profiles with cleanse set and by domain
	 * support every 12 ticks.
	 */
	private static void cleanseNegativeEffects(LivingEntity living) {
		if (living == null)
			return;
		living.m_21195_(MobEffects.f_19614_);
		living.m_21195_(MobEffects.f_19615_);
		living.m_21195_(MobEffects.f_19597_);
		living.m_21195_(MobEffects.f_19613_);
		living.m_21195_(MobEffects.f_19610_);
		living.m_21195_(MobEffects.f_19604_);
		living.m_21195_(MobEffects.f_19612_);
		living.m_21195_(MobEffects.f_19620_);
		living.m_21195_(MobEffects.f_19599_);
	}

	/**
	 * Walks along the look direction in 0.75-block steps from 1 block out, snapping each step to
	 * ground; returns the last step whose feet and head space are open and modifiable.
	 */
	private static Vec3 resolveDashDestination(Player player, double distance) {
		if (!(player.m_9236_() instanceof ServerLevel serverLevel))
			return player.m_20182_();
		Vec3 start = player.m_20182_();
		Vec3 view = player.m_20252_(1.0F).m_82541_();
		Vec3 best = start;
		// For distance 9.8 the steps are 1.0, 1.75 and so on up to 9.25, twelve in all.
		for (double step = 1.0; step <= distance; step += 0.75) {
			Vec3 candidate = start.m_82549_(view.m_82490_(step));
			BlockPos anchor = findAnchor(serverLevel, BlockPos.m_274446_(candidate), 4, 8);
			if (anchor == null)
				continue;
			Vec3 snapped = new Vec3(anchor.m_123341_() + 0.5, anchor.m_123342_() + 1.0, anchor.m_123343_() + 0.5);
			BlockPos feet = BlockPos.m_274446_(snapped);
			// The first blocked or protected step ends the walk, so the dash never passes through
			// a wall to open space behind it.
			if (!JjkuSpawnProtectionService.canModifyBlock(serverLevel, feet, player) || !JjkuSpawnProtectionService.canModifyBlock(serverLevel, feet.m_7494_(), player)
					|| !isOpenSpace(serverLevel, feet) || !isOpenSpace(serverLevel, feet.m_7494_())) {
				return best;
			}
			best = snapped;
		}
		return best;
	}

	/**
	 * Particle spread scales with radius; open mode spreads wider and adds a third burst.
	 */
	private static void spawnBarrierParticles(Level level, Vec3 center, double radius, boolean physical, BarrierProfile profile) {
		double xzSpread = radius * (physical ? 0.18 : 0.24);
		CustomTechniqueScaffoldSupport.spawnParticles(level, profile.primaryParticle, center.m_82520_(0.0, 1.0, 0.0), 24, xzSpread, 0.55, xzSpread, 0.02);
		CustomTechniqueScaffoldSupport.spawnParticles(level, profile.secondaryParticle, center.m_82520_(0.0, 1.25, 0.0), 18, xzSpread * 0.9, 0.6, xzSpread * 0.9, 0.01);
		if (!physical)
			CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123748_, center.m_82520_(0.0, 1.1, 0.0), 12, radius * 0.16, 0.5, radius * 0.16, 0.02);
	}

	/**
	 * Rejects a null state or one for which m_155947_ holds, and accepts a state when m_60795_
	 * holds or its m_60812_ shape satisfies m_83281_.
	 */
	private static boolean canPlaceBarrierBlock(LevelAccessor level, BlockPos pos, BlockState state) {
		if (state == null || state.m_155947_())
			return false;
		return state.m_60795_() || state.m_60812_(level, pos).m_83281_();
	}

	private static boolean isOpenSpace(LevelAccessor level, BlockPos pos) {
		BlockState state = level.m_8055_(pos);
		return state.m_60795_() || state.m_60812_(level, pos).m_83281_();
	}

	/**
	 * Scans top-down from up blocks above to down blocks below and returns the first block that
	 * fails m_60795_, passes m_280555_ and has open space above it.
	 */
	private static BlockPos findAnchor(ServerLevel level, BlockPos around, int up, int down) {
		for (int dy = up; dy >= -down; dy--) {
			BlockPos candidate = around.m_7918_(0, dy, 0);
			BlockState state = level.m_8055_(candidate);
			if (state.m_60795_())
				continue;
			if (!state.m_280555_())
				continue;
			if (!isOpenSpace(level, candidate.m_7494_()))
				continue;
			return candidate;
		}
		// Falls back to the starting position, so this method never returns null.
		return around;
	}

	/**
	 * True for a null player, a missing tag or a stored true; only an explicit false selects open
	 * mode.
	 */
	private static boolean usesPhysicalBarrier(Player player) {
		return player == null || !player.getPersistentData().m_128441_(TAG_PHYSICAL_BARRIER) || player.getPersistentData().m_128471_(TAG_PHYSICAL_BARRIER);
	}

	/**
	 * True when any player on the level has the domain effect, stores CT_ID as their custom domain
	 * technique, and counts this entity as a supported target inside the domain radius.
	 */
	private static boolean isInsideTengenDomain(LivingEntity living) {
		if (!(living.m_9236_() instanceof ServerLevel serverLevel))
			return false;
		for (Player player : serverLevel.m_6907_()) {
			if (!player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()))
				continue;
			if (Math.abs(player.getPersistentData().m_128459_("jjkur_custom_domain_ct") - CT_ID) > 0.0001)
				continue;
			Vec3 center = resolveDomainCenter(player);
			// The stored domain radius is raised to at least 8, so a radius of 5 is treated as 8.
			double radius = Math.max(8.0, JujutsucraftModVariables.MapVariables.get(serverLevel).DomainExpansionRadius);
			if (living.m_20191_().m_82399_().m_82557_(center) <= radius * radius && isSupportedTarget(player, living))
				return true;
		}
		return false;
	}

	/**
	 * Prefers the x_pos_doma values, then the custom centre keys, then the player's own position;
	 * a stored set counts as unset only when all three values are zero, and one block is added to
	 * y.
	 */
	private static Vec3 resolveDomainCenter(Player player) {
		double cx = player.getPersistentData().m_128459_("x_pos_doma");
		double cy = player.getPersistentData().m_128459_("y_pos_doma");
		double cz = player.getPersistentData().m_128459_("z_pos_doma");
		if (cx != 0.0 || cy != 0.0 || cz != 0.0)
			return new Vec3(cx, cy + 1.0, cz);
		double kx = player.getPersistentData().m_128459_("jjkur_custom_domain_center_x");
		double ky = player.getPersistentData().m_128459_("jjkur_custom_domain_center_y");
		double kz = player.getPersistentData().m_128459_("jjkur_custom_domain_center_z");
		if (kx != 0.0 || ky != 0.0 || kz != 0.0)
			return new Vec3(kx, ky + 1.0, kz);
		return player.m_20182_().m_82520_(0.0, 1.0, 0.0);
	}

	/**
	 * Example: range scale 1.0, CE ratio 0.5, max CE 1250 (pool 0.5), no charge gives 1 * (1 +
	 * 0.21 + 0.19) = 1.4; open mode multiplies by 1.16 to about 1.62.
	 */
	private static double getBarrierScale(Player player, boolean physical) {
		double charge = getRecentChargeScale(player);
		double ceRatio = getCeRatio(player);
		double cePool = Math.min(1.0, getMaxCe(player) / 2500.0);
		double scale = getRangeScale(player) * (1.0 + ceRatio * 0.42 + cePool * 0.38 + charge * 0.75);
		if (!physical)
			scale *= 1.16;
		return scale;
	}

	/**
	 * Example: base 4, charge 0.5, CE ratio 0.5 gives 1.75 + 1.5 = 3.25, converted by Mth.m_14143_
	 * to 3, so 7, plus 1 for physical is 8, clamped to 4 through 11.
	 */
	private static int getBarrierHeight(Player player, int baseHeight, boolean physical) {
		double charge = getRecentChargeScale(player);
		double ceRatio = getCeRatio(player);
		int height = baseHeight + Mth.m_14143_((float) (charge * 3.5 + ceRatio * 3.0));
		height += physical ? 1 : 0;
		return Mth.m_14045_(height, baseHeight, 11);
	}

	/**
	 * Counts only a press recorded at most 10 ticks ago; 1200 ms gives 0.8, and the 1.35 cap is
	 * reached at 2025 ms.
	 */
	private static double getRecentChargeScale(Player player) {
		if (player == null)
			return 0.0;
		long castTick = player.getPersistentData().m_128454_(TAG_LAST_PRESS_TICK);
		if (castTick <= 0L || player.m_9236_().m_46467_() - castTick > 10L)
			return 0.0;
		int pressMs = Math.max(0, player.getPersistentData().m_128451_(TAG_LAST_PRESS_MS));
		return Mth.m_14008_(pressMs / 1500.0, 0.0, 1.35);
	}

	/**
	 * Current CE divided by the largest of current, MAX and former; 600 against a MAX of 1000
	 * gives 0.6, and a zero maximum gives 0.
	 */
	private static double getCeRatio(Player player) {
		JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
		double maxCe = Math.max(vars.PlayerCursePower, Math.max(vars.PlayerCursePowerMAX, vars.PlayerCursePowerFormer));
		if (maxCe <= 0.0)
			return 0.0;
		return Mth.m_14008_(vars.PlayerCursePower / maxCe, 0.0, 1.0);
	}

	private static double getMaxCe(Player player) {
		JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
		return Math.max(vars.PlayerCursePower, Math.max(vars.PlayerCursePowerMAX, vars.PlayerCursePowerFormer));
	}

	/**
	 * A null player or non-positive amount counts as paid; a missing capability or too little CE
	 * returns false and changes nothing.
	 */
	private static boolean trySpendCe(Player player, int amount) {
		if (player == null || amount <= 0)
			return true;
		return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).map(capability -> {
			if (capability.PlayerCursePower < amount)
				return false;
			capability.PlayerCursePower = Math.max(0.0, capability.PlayerCursePower - amount);
			capability.syncPlayerVariables(player);
			return true;
		}).orElse(false);
	}

	/**
	 * Example: output level 5, output 20, mastery 200 gives 1 + 0.34 + 0.32 + 0.17 = 1.83, within
	 * the 1.0 to 2.9 clamp.
	 */
	private static double getRangeScale(Player player) {
		JujutsucraftaddonModVariables.PlayerVariables addonVars = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		double outputLevel = Math.max(1.0, addonVars.OutputLevel);
		double outputValue = Math.max(0.0, addonVars.Output);
		double masteryValue = Math.max(0.0, addonVars.TechniqueMastery);
		double levelBonus = Math.max(0.0, outputLevel - 1.0) * 0.085;
		double outputBonus = Math.min(1.1, outputValue * 0.016);
		double masteryBonus = Math.min(0.42, masteryValue * 0.00085);
		return Mth.m_14008_(1.0 + levelBonus + outputBonus + masteryBonus, 1.0, 2.9);
	}

	/**
	 * One live barrier: its level, owner entity id, centre and size are fixed at creation, while
	 * ticksLeft and the set of supported entity ids change on each tick.
	 */
	private static final class BarrierField {
		private final ServerLevel level;
		private final int ownerEntityId;
		private final long fieldId;
		private final Vec3 center;
		private final double radius;
		private final double radiusSq;
		private final int height;
		private final boolean physical;
		private final BarrierProfile profile;
		private final List<BlockSwap> swaps;
		/**
		 * Entity ids supported at the last pulse; entities missing from the next pulse lose
		 * effects tagged with this field's id.
		 */
		private final Set<Integer> supportedEntityIds = new HashSet<>();
		private int ticksLeft;

		private BarrierField(ServerLevel level, int ownerEntityId, long fieldId, Vec3 center, double radius, int height, int ticksLeft, boolean physical, BarrierProfile profile,
				List<BlockSwap> swaps) {
			this.level = level;
			this.ownerEntityId = ownerEntityId;
			this.fieldId = fieldId;
			this.center = center;
			this.radius = radius;
			this.radiusSq = radius * radius;
			this.height = height;
			this.ticksLeft = ticksLeft;
			this.physical = physical;
			this.profile = profile;
			this.swaps = swaps;
		}

		/**
		 * Returns true after restoring when the server is gone, the owner fails the lookup or
		 * liveness checks, the owner leaves the grace radius, or the timer reaches zero.
		 */
		private boolean tickAndShouldExpire() {
			if (level.m_7654_() == null) {
				restore();
				return true;
			}
			Player owner = level.m_6815_(ownerEntityId) instanceof Player player ? player : null;
			if (owner == null || !owner.m_6084_() || owner.m_213877_()) {
				restore();
				return true;
			}
			// The owner may stand slightly outside the shell: 1.35 extra blocks in physical mode,
			// 2.35 in open mode, so radius 8 physical allows 9.35.
			double ownerGraceRadius = radius + (physical ? 1.35 : 2.35);
			if (owner.m_20191_().m_82399_().m_82557_(center) > ownerGraceRadius * ownerGraceRadius) {
				restore();
				return true;
			}
			// Particles run every 5 ticks, repairs every 8 in physical mode, and pulses every 4,
			// all timed off the countdown.
			if ((ticksLeft % 5) == 0)
				spawnBarrierParticles(level, center, radius, physical, profile);
			if (physical && (ticksLeft % 8) == 0)
				repairShell(owner);
			if ((ticksLeft % 4) == 0)
				pulse(owner, false);
			// Decremented after the periodic checks, so a field created with 1800 ticks pulses on
			// its first tick because 1800 is divisible by 4.
			ticksLeft--;
			if (ticksLeft > 0)
				return false;
			restore();
			return true;
		}

		/**
		 * Supports everyone in the slightly enlarged radius, then strips support from ids that
		 * were in range last time but not now, and records the current set.
		 */
		private void pulse(Player owner, boolean immediate) {
			double radiusBonus = physical ? 0.5 : 2.0;
			Set<Integer> activeNow = new HashSet<>();
			for (LivingEntity living : getSupportedTargets(owner, center, radius + radiusBonus)) {
				// The bound is (radius + radiusBonus) squared. With radius 8 and an open bonus of
				// 2 that is 100, matching the query box reach of 10 blocks.
				if (living.m_20191_().m_82399_().m_82557_(center) > (radius + radiusBonus) * (radius + radiusBonus))
					continue;
				activeNow.add(living.m_19879_());
				// The immediate pulse uses immediateHeal unchanged; regular pulses use pulseHeal,
				// multiplied by 1.55 in open mode.
				living.m_5634_(immediate ? profile.immediateHeal : profile.pulseHeal * (physical ? 1.0F : 1.55F));
				int duration = immediate ? BARRIER_IMMEDIATE_EFFECT_TICKS : BARRIER_PULSE_EFFECT_TICKS;
				applyProfileEffects(living, profile, physical, duration, immediate);
				markBarrierSupport(living, fieldId, duration);
			}
			if (!supportedEntityIds.isEmpty()) {
				// Iterates a copy because ids are removed from supportedEntityIds inside the loop.
				for (Integer entityId : new HashSet<>(supportedEntityIds)) {
					if (activeNow.contains(entityId))
						continue;
					if (level.m_6815_(entityId) instanceof LivingEntity living)
						clearBarrierEffectsIfOwnedByField(living, fieldId);
					supportedEntityIds.remove(entityId);
				}
			}
			supportedEntityIds.addAll(activeNow);
		}

		/**
		 * Puts the barrier block back at each recorded position that no longer holds it and can
		 * take it, paying 3 CE each; with 10 CE and 5 gaps, 3 are rebuilt and the loop stops.
		 */
		private void repairShell(Player owner) {
			for (BlockSwap swap : swaps) {
				BlockState current = level.m_8055_(swap.pos());
				if (current.m_60713_(profile.barrierState.m_60734_()))
					continue;
				if (!canPlaceBarrierBlock(level, swap.pos(), current))
					continue;
				// Returns on the first failed payment, so the remaining positions wait for the
				// next 8-tick repair.
				if (!trySpendCe(owner, REPAIR_COST_PER_BLOCK))
					return;
				level.m_7731_(swap.pos(), profile.barrierState, 3);
			}
		}

		/**
		 * Matches by entity id, so it only finds fields whose owner entity id equals this player's
		 * current id.
		 */
		private boolean belongsTo(Player player) {
			return player != null && player.m_19879_() == ownerEntityId;
		}

		/**
		 * Clears this field's effects from tracked entities, then returns each recorded position
		 * to its previous state only if it still holds the barrier block; positions changed to
		 * something else are left as they are.
		 */
		private void restore() {
			for (Integer entityId : new HashSet<>(supportedEntityIds)) {
				if (level.m_6815_(entityId) instanceof LivingEntity living)
					clearBarrierEffectsIfOwnedByField(living, fieldId);
			}
			supportedEntityIds.clear();
			for (BlockSwap swap : swaps) {
				BlockState current = level.m_8055_(swap.pos());
				if (current.m_60713_(profile.barrierState.m_60734_()))
					level.m_7731_(swap.pos(), swap.previousState(), 3);
			}
		}
	}

	/**
	 * A replaced position and the state it held before the shell was placed.
	 */
	private record BlockSwap(BlockPos pos, BlockState previousState) {
	}

	/**
	 * Per-ability settings: shell block, particles, heal amounts, six effect amplifiers, and flags
	 * for cleansing and for adding the health-boost effect.
	 */
	private record BarrierProfile(
			String name,
			BlockState barrierState,
			ParticleOptions primaryParticle,
			ParticleOptions secondaryParticle,
			float immediateHeal,
			float pulseHeal,
			int regenAmplifier,
			int resistanceAmplifier,
			int absorptionAmplifier,
			int speedAmplifier,
			int damageAmplifier,
			int healthBoostAmplifier,
			boolean cleanse,
			boolean keepAlive) {
	}
}
