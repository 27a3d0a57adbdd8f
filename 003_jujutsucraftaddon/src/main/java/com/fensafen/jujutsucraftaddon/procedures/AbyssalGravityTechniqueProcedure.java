/*
 * Runs the Darkness cursed technique on the server. executeNative maps the player's resolved skill
 * slot to one of six abilities or to the domain cast, and each ability pulls and damages nearby
 * enemies, turns ground into DARKNESS_MIRE blocks and clears block columns. Mire placements are
 * tracked as MireZone entries in the static ACTIVE_ZONES list, and domain shells as DomainShell
 * entries in ACTIVE_DOMAIN_SHELLS, keyed by owner UUID. onServerTick advances both kinds and
 * expires them once per server tick, in the END phase. Devour stacks from Liberation Feast are
 * kept in the player's persistent data and raise the empowerment factor that scales the other
 * abilities, while onLivingHurt raises some damage and cuts other damage for players who hold the
 * technique.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.block.DarknessMireBlock;
import com.fensafen.jujutsucraftaddon.entity.DarknessBossEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModBlocks;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.protection.JjkuSpawnProtectionService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.OtherDomainExpansionProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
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
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class AbyssalGravityTechniqueProcedure {
	/**
	 * Kept as a double because it is compared against the double technique fields in player
	 * capabilities and passed to the slot and domain helpers.
	 */
	public static final double CT_ID = 121.0;
	/**
	 * Compared against an entity's skill_domain value in isDarknessAligned and passed to the
	 * custom domain cast.
	 */
	public static final double DOMAIN_STYLE_ID = 151.0;
	private static final String CT_NAME = "Darkness";
	/**
	 * Persistent-data key for the devour stack count. It is read through getValidDevourStacks,
	 * which resets expired stacks on read.
	 */
	private static final String TAG_DEVOUR_STACKS = "jjkur_darkness_devour_stacks";
	/**
	 * Game time of the last successful devour; stacks are discarded once more than 2400 ticks have
	 * passed since this value.
	 */
	private static final String TAG_DEVOUR_LAST = "jjkur_darkness_devour_last";
	/**
	 * Per-target game time of the last air drain, so overlapping zones drain air at most once per
	 * tick.
	 */
	private static final String TAG_BURIAL_AIR_TICK = "jjkur_darkness_burial_air_tick";
	/**
	 * Per-target game time of the last burial damage, which spaces damage by 8 or 12 ticks across
	 * all zones together.
	 */
	private static final String TAG_BURIAL_DAMAGE_TICK = "jjkur_darkness_burial_damage_tick";
	/**
	 * Upper and lower bound arguments for the shell radius in computeDomainShellRadius.
	 */
	private static final int DOMAIN_MAX_RADIUS = 200;
	private static final int DOMAIN_MIN_RADIUS = 48;
	/**
	 * Keys for the base mod's combat and curse damage types, checked first in isTechniqueLikeHit.
	 */
	private static final ResourceKey<DamageType> JJC_DAMAGE_COMBAT = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("jujutsucraft:damage_combat"));
	private static final ResourceKey<DamageType> JJC_DAMAGE_CURSE = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("jujutsucraft:damage_curse"));
	/**
	 * Holds every live mire zone from every player. onServerTick removes an entry when its
	 * countdown ends, and clearOwnerZones or absorbNearbyDarkness can remove it earlier.
	 */
	private static final List<MireZone> ACTIVE_ZONES = new ArrayList<>();
	/**
	 * Holds one shell per owner UUID; a new shell for the same player replaces the old entry.
	 */
	private static final Map<UUID, DomainShell> ACTIVE_DOMAIN_SHELLS = new HashMap<>();

	/**
	 * Entry point for a cast. Non-players have their cast cleared, and players are dispatched by
	 * the slot that resolveSkillSlot returns for CT_ID. Every ability branch ends by clearing the
	 * cast itself, and an unknown slot clears it in the default branch.
	 */
	public static void executeNative(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (!(entity instanceof Player player)) {
			CustomTechniqueScaffoldSupport.clearTechniqueCast(entity);
			return;
		}
		// When this level check is true, no ability runs and the cast is not cleared.
		if (player.m_9236_().m_5776_()) {
			return;
		}
		int slot = CustomTechniqueScaffoldSupport.resolveSkillSlot(player, CT_ID);
		switch (slot) {
			case 3 -> blackWorld(player);
			case 4 -> kurouzu(player);
			case 5 -> darkMatter(player);
			case 6 -> liberationFeast(player);
			case 7 -> blackRoad(player);
			case 8 -> abyssBreak(player);
			// Slot 20 casts the domain. Old zones and shells are cleared and the refresh timer is
			// zeroed first, so the first refreshDomainField call afterwards rebuilds the mire at
			// once instead of waiting 18 ticks. cnt2 is set to 1.0 before the custom domain is
			// prepared and the base domain procedure runs.
			case 20 -> {
				prepareDomainSea(player);
				player.getPersistentData().m_128347_("cnt2", 1.0);
				CustomTechniqueDomainProcedure.prepareCustomDomainCast(player, CT_ID, DOMAIN_STYLE_ID);
				OtherDomainExpansionProcedure.execute(world, x, y, z, player);
			}
			default -> CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
		}
	}

	/**
	 * Called with the domain's center and radius. Each call drops the owner's shell, and at most
	 * once per 18 game ticks it replaces all of the owner's zones, domain zones included, with one
	 * 90-tick domain mire zone. As long as calls keep arriving, that zone is replaced well before
	 * its countdown ends.
	 */
	public static void refreshDomainField(Player player, Vec3 center, double domainRadius, boolean openDomain) {
		if (player == null || !(player.m_9236_() instanceof ServerLevel)) {
			return;
		}
		// Runs on every call, including calls that the throttle below turns away.
		clearDomainShell(player);
		long now = player.m_9236_().m_46467_();
		// Rebuild the domain mire at most every 18 ticks
		if (player.getPersistentData().m_128454_("jjkur_darkness_domain_refresh") + 18L > now) {
			return;
		}
		player.getPersistentData().m_128356_("jjkur_darkness_domain_refresh", now);
		// Removed zones only leave ACTIVE_ZONES; the blocks they placed stay in the world.
		clearOwnerZones(player, true);
		// Closed domains use 76% of the domain radius and open domains 92%, bounded by 16 and 32.
		// Example: a closed radius of 30 gives 22.8, while an open radius of 40 gives 36.8, which
		// is past the upper bound 32.
		double radius = Mth.m_14008_(domainRadius * (openDomain ? 0.92 : 0.76), 16.0, 32.0);
		createMireZone(player, center, radius, 90, 0.34, 6.6f, true, true, 6);
	}

	/**
	 * Runs once per server tick, in the END phase only. It advances every zone and shell and drops
	 * each one that reports expiry, removing it through the iterator during the loop.
	 */
	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		if (!ACTIVE_ZONES.isEmpty()) {
			Iterator<MireZone> iterator = ACTIVE_ZONES.iterator();
			while (iterator.hasNext()) {
				MireZone zone = iterator.next();
				if (zone.tickAndShouldExpire()) {
					iterator.remove();
				}
			}
		}
		if (!ACTIVE_DOMAIN_SHELLS.isEmpty()) {
			Iterator<DomainShell> iterator = ACTIVE_DOMAIN_SHELLS.values().iterator();
			while (iterator.hasNext()) {
				DomainShell shell = iterator.next();
				if (shell.tickAndShouldExpire()) {
					iterator.remove();
				}
			}
		}

	}

	/**
	 * Acts only when a player is hurt for a positive amount and holds Darkness in either technique
	 * slot. Sources of type DamageTypes.f_286979_ pass through unchanged.
	 */
	@SubscribeEvent
	public static void onLivingHurt(LivingHurtEvent event) {
		if (!(event.getEntity() instanceof Player player) || player.m_9236_().m_5776_() || event.getAmount() <= 0f) {
			return;
		}
		if (!isDarknessEquipped(player)) {
			return;
		}
		DamageSource source = event.getSource();
		if (source.m_276093_(DamageTypes.f_286979_)) {
			return;
		}
		// Darkness users are weak to plain physical hits and resist technique damage
		if (isPurePhysicalHit(source)) {
			event.setAmount(event.getAmount() * 2f);
			return;
		}
		// Checked only after the physical test has returned, so the catch-all in
		// isTechniqueLikeHit never sees a pure physical source here. Example: a 10-point
		// technique-like hit becomes 1.5, and a 10-point physical hit above became 20; sources
		// matching neither check keep their amount.
		if (isTechniqueLikeHit(source)) {
			event.setAmount(event.getAmount() * 0.15f);
		}
	}

	/**
	 * Centers on the ground under the player's feet and scales with both range scale and
	 * empowerment. The mire radius is 6.2 × scale × empowerment, bounded by 6.2 and 12.2. The
	 * depth is 3 plus a term from the same product, bounded by 1 and 4.
	 */
	private static void blackWorld(Player player) {
		Level level = player.m_9236_();
		double empowerment = getDarknessEmpowerment(player);
		double radius = Mth.m_14008_(6.2 * getRangeScale(player) * empowerment, 6.2, 12.2);
		int depth = 3 + Mth.m_14143_(Mth.m_14036_((float) (getRangeScale(player) * empowerment), 1f, 4f));
		Vec3 center = resolveFootCenter(player);
		int placed = createMireZone(player, center, radius, 180, 0.26 * empowerment, 4.6f * (float) empowerment, true, false, depth);
		// Runs after the mire is placed, and removeBlocksToVoid also accepts darkness blocks, so
		// the cleared core cuts through the mire just laid. The core is at least 2.6 blocks wide,
		// and its depth is at least 3.
		int removed = removeBlocksToVoid(player, center, Math.max(2.6, radius * 0.42), Math.max(3, depth - 1), true);
		// Enemies within radius + 1.1 get the heavy variant of the pull, damage and effects.
		int hits = affectEnemies(player, center, radius + 1.1, 6.8f * (float) empowerment, 0.72 * empowerment, -0.18, true);
		CustomTechniqueScaffoldSupport.spawnImpactBurst(level, center.m_82520_(0.0, 0.8, 0.0), ParticleTypes.f_123765_, ParticleTypes.f_123799_, radius * 0.34, 34);
		CustomTechniqueScaffoldSupport.spawnShockwave(level, center.m_82520_(0.0, 0.7, 0.0), ParticleTypes.f_123765_, ParticleTypes.f_123762_, Math.min(6.8, radius * 0.72), 28);
		CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123765_, center.m_82520_(0.0, 0.9, 0.0), 34, radius * 0.18, 0.22, radius * 0.18, 0.01);
		CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123762_, center.m_82520_(0.0, 0.8, 0.0), 26, radius * 0.2, 0.18, radius * 0.2, 0.02);
		CustomTechniqueScaffoldSupport.playSound(level, center, SoundEvents.f_215778_, SoundSource.PLAYERS, 0.7f, 0.5f);
		CustomTechniqueScaffoldSupport.playSound(level, center, SoundEvents.f_12287_, SoundSource.PLAYERS, 0.35f, 0.7f);
		// The feedback message appears only when nothing was placed, removed or hit.
		if (placed <= 0 && removed <= 0 && hits == 0) {
			CustomTechniqueScaffoldSupport.sendActionBar(player, CT_NAME + ": Black World sem ancora.");
		}
		CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
	}

	/**
	 * Targets the entity that findLookTarget(18.0, 1.8) returns, or else a ground point 12 blocks
	 * along the look direction. Every valid living entity within 7 blocks of that point is pulled
	 * toward it and damaged. The focus gets a stronger pull (1.65 instead of 1.05 × empowerment),
	 * more damage (10.8 instead of 6.8), a higher effect level and one extra effect.
	 */
	private static void kurouzu(Player player) {
		Level level = player.m_9236_();
		double empowerment = getDarknessEmpowerment(player);
		LivingEntity focus = CustomTechniqueScaffoldSupport.findLookTarget(player, 18.0, 1.8);
		// The snap point is the center of the focus's bounding box, so the mire search starts at
		// body height rather than at the feet.
		Vec3 snapPoint = focus != null ? focus.m_20191_().m_82399_() : resolveGroundCenter(player, 12.0);
		Vec3 pullPoint = snapPoint;
		spawnDarkTrace(level, player.m_20299_(1.0f), snapPoint);
		int hits = 0;
		for (LivingEntity living : CustomTechniqueScaffoldSupport.livingAroundPoint(player, snapPoint, 7.0)) {
			pullTowardPoint(living, pullPoint, living == focus ? 1.65 * empowerment : 1.05 * empowerment, -0.18);
			living.m_7601_(Blocks.f_50016_.m_49966_(), new Vec3(0.18, 0.04, 0.18));
			if (CustomTechniqueScaffoldSupport.hurtWithFallback(player, living, living == focus ? 10.8f : 6.8f)) {
				hits++;
			}
			CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19597_, 90, living == focus ? 5 : 3);
			CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19613_, 70, 1);
			if (living == focus) {
				CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19610_, 40, 0);
			}
		}
		// The mire radius is 3.3 × empowerment, bounded by 3.1 and 5.4. At the maximum empowerment
		// of 1.75 the product is 5.775, which is past the upper bound.
		double radius = Mth.m_14008_(3.3 * empowerment, 3.1, 5.4);
		int placed = createMireZone(player, pullPoint, radius, 120, 0.34 * empowerment, 4.2f * (float) empowerment, true, false, 4);
		int removed = removeBlocksToVoid(player, pullPoint, Math.max(1.8, radius * 0.58), 4, true);
		CustomTechniqueScaffoldSupport.spawnLineBurst(level, player.m_20299_(1.0f), pullPoint, ParticleTypes.f_123789_, ParticleTypes.f_123765_, 14, 0.1, 0.01);
		CustomTechniqueScaffoldSupport.spawnImpactBurst(level, pullPoint, ParticleTypes.f_123789_, ParticleTypes.f_123765_, radius * 0.32, 28);
		CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123789_, pullPoint, 24, 0.6, 0.3, 0.6, 0.08);
		CustomTechniqueScaffoldSupport.playSound(level, pullPoint, SoundEvents.f_11850_, SoundSource.PLAYERS, 0.5f, 0.55f);
		if (hits == 0 && placed <= 0 && removed <= 0) {
			CustomTechniqueScaffoldSupport.sendActionBar(player, CT_NAME + ": Kurouzu sem alvo.");
		}
		CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
	}

	/**
	 * Works like kurouzu with a larger reach and area. The impact point is the aimed entity, or
	 * else a ground point 18 blocks ahead. The mire radius is 4.8 × empowerment, bounded by 4.2
	 * and 7.2, and everyone within radius + 1.2 is hit: the focus for 12.8 and others for 8.4. The
	 * mire and the cleared core are created before the entity loop, so the terrain has already
	 * changed when targets are pulled.
	 */
	private static void darkMatter(Player player) {
		Level level = player.m_9236_();
		double empowerment = getDarknessEmpowerment(player);
		LivingEntity focus = CustomTechniqueScaffoldSupport.findLookTarget(player, 20.0, 2.0);
		Vec3 impact = focus != null ? focus.m_20191_().m_82399_() : resolveGroundCenter(player, 18.0);
		spawnDarkTrace(level, player.m_20299_(1.0f), impact);
		double radius = Mth.m_14008_(4.8 * empowerment, 4.2, 7.2);
		int placed = createMireZone(player, impact, radius, 150, 0.34 * empowerment, 6.8f * (float) empowerment, true, false, 5);
		int removed = removeBlocksToVoid(player, impact, Math.max(2.4, radius * 0.46), 5, true);
		int hits = 0;
		for (LivingEntity living : CustomTechniqueScaffoldSupport.livingAroundPoint(player, impact, radius + 1.2)) {
			pullTowardPoint(living, impact, 1.15 * empowerment, -0.26);
			living.m_7601_(Blocks.f_50016_.m_49966_(), new Vec3(0.12, 0.02, 0.12));
			if (CustomTechniqueScaffoldSupport.hurtWithFallback(player, living, living == focus ? 12.8f : 8.4f)) {
				hits++;
			}
			CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19597_, 100, 4);
			CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19613_, 60, 1);
			CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19610_, 34, 0);
		}
		CustomTechniqueScaffoldSupport.spawnLineBurst(level, player.m_20299_(1.0f), impact, ParticleTypes.f_123765_, ParticleTypes.f_123799_, 16, 0.1, 0.01);
		CustomTechniqueScaffoldSupport.spawnImpactBurst(level, impact.m_82520_(0.0, 0.8, 0.0), ParticleTypes.f_123765_, ParticleTypes.f_123799_, radius * 0.34, 34);
		CustomTechniqueScaffoldSupport.spawnShockwave(level, impact.m_82520_(0.0, 0.8, 0.0), ParticleTypes.f_123799_, ParticleTypes.f_123765_, Math.min(6.0, radius * 0.78), 28);
		CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123765_, impact.m_82520_(0.0, 0.8, 0.0), 30, 1.2, 0.4, 1.2, 0.03);
		CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123799_, impact.m_82520_(0.0, 1.0, 0.0), 22, 1.0, 0.4, 1.0, 0.01);
		CustomTechniqueScaffoldSupport.playSound(level, impact, SoundEvents.f_12563_, SoundSource.PLAYERS, 0.45f, 1.5f);
		if (hits == 0 && placed <= 0 && removed <= 0) {
			CustomTechniqueScaffoldSupport.sendActionBar(player, CT_NAME + ": Dark Matter se desfez no vazio.");
		}
		CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
	}

	/**
	 * Consumes the caster's nearby non-domain zones and every darkness block connected to them or
	 * lying within 22 blocks, and turns the totals into devour stacks, healing and effects.
	 * Example: 2 zones and 90 blocks add 2·16 + 90/3 = 62 stacks (the total is capped at 260),
	 * heal min(14, 2.5 + 2.8 + 4.5) = 9.8, and give amplifiers 2, 1, 0 and 0 to the four effects.
	 */
	private static void liberationFeast(Player player) {
		AbsorbResult result = absorbNearbyDarkness(player, 22.0);
		// absorbNearbyDarkness reports at least one zone whenever it removed a block, so this
		// branch is taken exactly when some block was devoured.
		if (result.zoneCount > 0 && result.blockCount > 0) {
			// getValidDevourStacks is read before the new timestamp is written, so stacks older
			// than 2400 ticks are reset instead of added to.
			int newStacks = Math.min(260, getValidDevourStacks(player) + result.zoneCount * 16 + result.blockCount / 3);
			player.getPersistentData().m_128405_(TAG_DEVOUR_STACKS, newStacks);
			player.getPersistentData().m_128356_(TAG_DEVOUR_LAST, player.m_9236_().m_46467_());
			player.m_5634_(Math.min(14f, 2.5f + result.zoneCount * 1.4f + result.blockCount * 0.05f));
			CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19617_, 180, Math.min(3, 1 + result.zoneCount / 2));
			CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19605_, 120, Math.min(2, 1 + result.zoneCount / 3));
			CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19606_, 120, Math.min(1, result.zoneCount / 3));
			CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19600_, 140, Math.min(2, result.zoneCount / 4));
			CustomTechniqueScaffoldSupport.spawnImpactBurst(player.m_9236_(), player.m_20182_().m_82520_(0.0, 1.0, 0.0), ParticleTypes.f_123765_, ParticleTypes.f_123762_, 2.2, 28);
			CustomTechniqueScaffoldSupport.spawnParticles(player.m_9236_(), ParticleTypes.f_123765_, player.m_20182_().m_82520_(0.0, 1.0, 0.0), 22, 0.9, 0.4, 0.9, 0.02);
			CustomTechniqueScaffoldSupport.spawnParticles(player.m_9236_(), ParticleTypes.f_123762_, player.m_20182_().m_82520_(0.0, 0.9, 0.0), 26, 0.8, 0.3, 0.8, 0.03);
			CustomTechniqueScaffoldSupport.playSound(player.m_9236_(), player.m_20182_(), SoundEvents.f_215762_, SoundSource.PLAYERS, 0.45f, 0.75f);
			CustomTechniqueScaffoldSupport.sendActionBar(player, CT_NAME + ": Liberation devorou " + result.blockCount + " blocos e reforcou os feiticos.");
			CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
			return;
		}
		CustomTechniqueScaffoldSupport.sendActionBar(player, CT_NAME + ": nenhum bloco de escuridao para devorar.");
		CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
	}

	/**
	 * Lays five overlapping mire zones along the line from the player's feet to a ground point 15
	 * blocks ahead, each one wider as progress grows. Segment 1 has radius (2.9 + 0.22)·emp =
	 * 3.12·emp, and segment 5 has 4.0·emp, both bounded by 2.8 and 5.4.
	 */
	private static void blackRoad(Player player) {
		Level level = player.m_9236_();
		double empowerment = getDarknessEmpowerment(player);
		Vec3 start = player.m_20182_().m_82520_(0.0, 0.1, 0.0);
		Vec3 end = resolveGroundCenter(player, 15.0);
		Vec3 delta = end.m_82546_(start);
		// A path whose squared length is below 1 aborts here with a message and clears the cast.
		if (delta.m_82556_() < 1.0) {
			CustomTechniqueScaffoldSupport.sendActionBar(player, CT_NAME + ": Black Road sem trajeto.");
			CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
			return;
		}
		int segments = 5;
		int placed = 0;
		int removed = 0;
		int hits = 0;
		for (int i = 1; i <= segments; ++i) {
			double progress = (double) i / segments;
			Vec3 point = start.m_82549_(delta.m_82490_(progress));
			double radius = Mth.m_14008_((2.9 + progress * 1.1) * empowerment, 2.8, 5.4);
			// Segments 4 and 5 (progress 0.8 and 1.0) dig 4 deep and are the only heavy segments;
			// earlier segments dig 3.
			int depth = progress >= 0.75 ? 4 : 3;
			placed += createMireZone(player, point, radius, 120, 0.22 * empowerment, 3.8f * (float) empowerment, i >= segments - 1, false, depth);
			// Blocks are cleared only at segments 2, 4 and 5.
			if (i % 2 == 0 || i == segments) {
				removed += removeBlocksToVoid(player, point, Math.max(1.4, radius * 0.34), depth, true);
			}
			// affectEnemies runs once per segment, so an entity inside several overlapping circles
			// goes through it several times.
			hits += affectEnemies(player, point, radius + 1.0, 5.2f * (float) empowerment, 0.5 * empowerment, -0.14, false);
		}
		CustomTechniqueScaffoldSupport.spawnLineBurst(level, start.m_82520_(0.0, 0.6, 0.0), end.m_82520_(0.0, 0.6, 0.0), ParticleTypes.f_123765_, ParticleTypes.f_123762_, 18, 0.1, 0.01);
		CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123765_, end.m_82520_(0.0, 0.7, 0.0), 32, 1.2, 0.25, 1.2, 0.01);
		CustomTechniqueScaffoldSupport.playSound(level, end, SoundEvents.f_12404_, SoundSource.PLAYERS, 0.6f, 0.7f);
		if (placed <= 0 && removed <= 0 && hits == 0) {
			CustomTechniqueScaffoldSupport.sendActionBar(player, CT_NAME + ": Black Road nao encontrou terreno.");
		}
		CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
	}

	/**
	 * Scales with how much darkness already lies within 14 blocks of the target point.
	 * countNearbyOwnedBlocks counts every mire or NO_DOMAIN block in range, whoever placed it.
	 */
	private static void abyssBreak(Player player) {
		Level level = player.m_9236_();
		double empowerment = getDarknessEmpowerment(player);
		LivingEntity focus = CustomTechniqueScaffoldSupport.findLookTarget(player, 18.0, 2.2);
		Vec3 center = focus != null ? focus.m_20191_().m_82399_() : resolveGroundCenter(player, 11.0);
		int darkBlocks = countNearbyOwnedBlocks(player, center, 14.0);
		// Example at empowerment 1: 100 nearby blocks give 8.4 + 5 = 13.4 damage and a radius of
		// 4.8 + 1.0 = 5.8. The block bonus to damage stops growing at 160 blocks, where it reaches
		// 8 points.
		float burstDamage = 8.4f * (float) empowerment + Math.min(8f, darkBlocks * 0.05f);
		double burstRadius = Mth.m_14008_(4.8 * empowerment + darkBlocks * 0.01, 4.8, 8.8);
		// The mire is 1.1 blocks narrower than the burst and pulses for 60% of the burst damage.
		createMireZone(player, center, burstRadius - 1.1, 140, 0.38 * empowerment, burstDamage * 0.6f, true, false, 5);
		int removed = removeBlocksToVoid(player, center, Math.max(2.2, burstRadius * 0.4), 5, true);
		int hits = 0;
		for (LivingEntity living : CustomTechniqueScaffoldSupport.livingAroundPoint(player, center, burstRadius)) {
			pullTowardPoint(living, center, 1.1 * empowerment, -0.24);
			living.m_7601_(Blocks.f_50016_.m_49966_(), new Vec3(0.1, 0.02, 0.1));
			if (CustomTechniqueScaffoldSupport.hurtWithFallback(player, living, burstDamage)) {
				hits++;
			}
			CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19597_, 100, 4);
			CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19613_, 80, 1);
			CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19610_, 36, 0);
		}
		CustomTechniqueScaffoldSupport.spawnImpactBurst(level, center.m_82520_(0.0, 0.9, 0.0), ParticleTypes.f_123799_, ParticleTypes.f_123765_, burstRadius * 0.34, 36);
		CustomTechniqueScaffoldSupport.spawnShockwave(level, center.m_82520_(0.0, 0.8, 0.0), ParticleTypes.f_123765_, ParticleTypes.f_123799_, Math.min(7.0, burstRadius * 0.84), 30);
		CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123799_, center.m_82520_(0.0, 1.0, 0.0), 28, 1.4, 0.45, 1.4, 0.01);
		CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123765_, center.m_82520_(0.0, 0.8, 0.0), 36, 1.5, 0.35, 1.5, 0.02);
		CustomTechniqueScaffoldSupport.playSound(level, center, SoundEvents.f_215769_, SoundSource.PLAYERS, 0.35f, 0.8f);
		if (hits == 0 && removed <= 0) {
			CustomTechniqueScaffoldSupport.sendActionBar(player, CT_NAME + ": Abyss Break abriu sem atingir ninguem.");
		}
		CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
	}

	/**
	 * Shared pass of pull, damage and effects, used by blackWorld and blackRoad. It returns how
	 * many targets hurtWithFallback reported as hit. heavy lengthens and strengthens the two
	 * effects and adds a third effect lasting 24 ticks.
	 */
	private static int affectEnemies(Player player, Vec3 center, double radius, float damage, double pullStrength, double sinkVelocity, boolean heavy) {
		int hits = 0;
		for (LivingEntity living : CustomTechniqueScaffoldSupport.livingAroundPoint(player, center, radius)) {
			pullTowardPoint(living, center, pullStrength, sinkVelocity);
			living.m_7601_(Blocks.f_50016_.m_49966_(), new Vec3(heavy ? 0.08 : 0.12, 0.02, heavy ? 0.08 : 0.12));
			if (CustomTechniqueScaffoldSupport.hurtWithFallback(player, living, damage)) {
				hits++;
			}
			CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19597_, heavy ? 80 : 60, heavy ? 3 : 2);
			CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19613_, heavy ? 60 : 40, heavy ? 1 : 0);
			if (heavy) {
				CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19610_, 24, 0);
			}
		}
		return hits;
	}

	/**
	 * Turns a disc of ground columns around the center into DARKNESS_MIRE blocks and registers a
	 * MireZone that holds what each block was before. It returns the number of blocks placed. A
	 * MireZone is added only when that number is positive, so a call that places nothing leaves no
	 * ticking zone.
	 */
	private static int createMireZone(Player player, Vec3 center, double radius, int duration, double pullStrength, float pulseDamage, boolean heavy, boolean domain, int depth) {
		if (!(player.m_9236_() instanceof ServerLevel serverLevel)) {
			return 0;
		}
		// Domain zones anchor to terrain near the center's own Y (4 up, 16 down). Other zones take
		// the highest surface within 5 blocks above and 10 below.
		BlockPos centerPos = domain
				? findTerrainAnchorNearFoot(serverLevel, BlockPos.m_274446_(center), Mth.m_14107_(center.f_82480_), 4, 16)
				: findSurfaceAnchor(serverLevel, BlockPos.m_274446_(center), 5, 10);
		if (centerPos == null) {
			return 0;
		}
		List<BlockSwap> swaps = new ArrayList<>();
		Set<BlockPos> seen = new HashSet<>();
		int ir = (int) Math.ceil(radius);
		double radiusSq = radius * radius;
		for (int dx = -ir; dx <= ir; ++dx) {
			for (int dz = -ir; dz <= ir; ++dz) {
				// Disc test with 0.75 of slack. For radius 3.3 (r² 10.89), the offset (3,1) with
				// 10 is kept and (3,2) with 13 is skipped.
				if (dx * dx + dz * dz > radiusSq + 0.75) {
					continue;
				}
				// Each column finds its own anchor, so the mire follows uneven terrain instead of
				// forming a flat layer.
				BlockPos anchor = domain
						? findTerrainAnchorNearFoot(serverLevel, centerPos.m_7918_(dx, 0, dz), centerPos.m_123342_(), 4, 16)
						: findSurfaceAnchor(serverLevel, centerPos.m_7918_(dx, 0, dz), 3, 8);
				if (anchor == null || !JjkuSpawnProtectionService.canModifyBlock(serverLevel, anchor, player)) {
					continue;
				}
				double distance = Math.sqrt(dx * dx + dz * dz);
				// Columns near the center sink deeper
				int columnDepth = Math.max(1, depth + (distance <= radius * 0.45 ? 2 : 0) + (heavy && distance <= radius * 0.65 ? 1 : 0));
				for (int dy = 0; dy < columnDepth; ++dy) {
					BlockPos place = anchor.m_6625_(dy);
					if (!JjkuSpawnProtectionService.canModifyBlock(serverLevel, place, player) || !seen.add(place.m_7949_())) {
						continue;
					}
					BlockState existing = serverLevel.m_8055_(place);
					// Already-dark blocks are skipped, so overlapping casts never record a mire
					// block as the earlier state of another mire block.
					if (!canReplaceSurface(serverLevel, place, existing) || isDarknessBlock(existing)) {
						continue;
					}
					serverLevel.m_7731_(place, JujutsucraftaddonModBlocks.DARKNESS_MIRE.get().m_49966_(), 3);
					swaps.add(new BlockSwap(place.m_7949_(), existing));
				}
			}
		}
		if (!swaps.isEmpty()) {
			// The zone's center is the middle of the anchor block raised by 0.1, not the raw
			// center passed in. duration becomes the tick countdown.
			ACTIVE_ZONES.add(new MireZone(serverLevel, player.m_19879_(), new Vec3(centerPos.m_123341_() + 0.5, centerPos.m_123342_() + 0.1, centerPos.m_123343_() + 0.5), radius, duration, depth, pullStrength, pulseDamage, heavy, domain, swaps));
		}
		return swaps.size();
	}

	/**
	 * Called before a domain cast. It removes all of the player's zones and the shell, and zeroes
	 * the refresh time so the next refreshDomainField rebuilds at once.
	 */
	private static void prepareDomainSea(Player player) {
		clearOwnerZones(player, true);
		clearDomainShell(player);
		player.getPersistentData().m_128356_("jjkur_darkness_domain_refresh", 0L);
	}

	/**
	 * Public teardown with the same effect as prepareDomainSea, guarded against a null player.
	 * Removed zones leave their blocks in place.
	 */
	public static void cleanupDomainSea(Player player) {
		if (player == null) {
			return;
		}
		clearOwnerZones(player, true);
		clearDomainShell(player);
		player.getPersistentData().m_128356_("jjkur_darkness_domain_refresh", 0L);
	}

	/**
	 * Removes the player's zones from ACTIVE_ZONES, matching by the owner's entity id; domain
	 * zones are removed only when includeDomain is true. The blocks those zones placed are left as
	 * they are.
	 */
	private static void clearOwnerZones(Player player, boolean includeDomain) {
		if (player == null || ACTIVE_ZONES.isEmpty()) {
			return;
		}
		Iterator<MireZone> iterator = ACTIVE_ZONES.iterator();
		while (iterator.hasNext()) {
			MireZone zone = iterator.next();
			if (zone.belongsTo(player, includeDomain)) {
				iterator.remove();
			}
		}
	}

	/**
	 * Takes seeds from the caster's own non-domain zones whose center lies within radius of the
	 * player, removing those zones from the list. It then adds loose darkness blocks from a local
	 * scan and flood-fills from all seeds. When blocks were eaten but no own zone matched, it
	 * credits one zone per 24 blocks, at least one; for example, 50 loose blocks count as 2 zones.
	 */
	private static AbsorbResult absorbNearbyDarkness(Player player, double radius) {
		int zones = 0;
		Set<BlockPos> seeds = new HashSet<>();
		Iterator<MireZone> iterator = ACTIVE_ZONES.iterator();
		while (iterator.hasNext()) {
			MireZone zone = iterator.next();
			if (!zone.belongsTo(player, false) || !zone.isNear(player.m_20182_(), radius)) {
				continue;
			}
			++zones;
			seeds.addAll(zone.collectDarknessSeeds());
			iterator.remove();
		}
		seeds.addAll(collectNearbyDarknessSeeds(player, player.m_20182_(), radius));
		int blocks = consumeLinkedDarknessBlocks(player, seeds);
		if (blocks > 0 && zones == 0) {
			zones = Math.max(1, blocks / 24);
		}
		return new AbsorbResult(zones, blocks);
	}

	/**
	 * Counts every devourable block in range without removing any; no owner check is made.
	 */
	private static int countNearbyOwnedBlocks(Player player, Vec3 center, double radius) {
		if (player == null || center == null || !(player.m_9236_() instanceof ServerLevel serverLevel)) {
			return 0;
		}
		return countDarknessMireBlocks(serverLevel, center, radius);
	}

	/**
	 * Projects range blocks from the eye along the normalized look vector and snaps to the highest
	 * replaceable surface between 5 above and 10 below that point. It falls back to the player's
	 * own position when no surface is found, for example when the projected point lies far above
	 * the ground.
	 */
	private static Vec3 resolveGroundCenter(Player player, double range) {
		if (!(player.m_9236_() instanceof ServerLevel serverLevel)) {
			return player.m_20182_();
		}
		Vec3 eye = player.m_20299_(1.0f);
		Vec3 view = player.m_20252_(1.0f).m_82541_();
		Vec3 target = eye.m_82549_(view.m_82490_(range));
		BlockPos anchor = findSurfaceAnchor(serverLevel, BlockPos.m_274446_(target), 5, 10);
		if (anchor == null) {
			return player.m_20182_();
		}
		return new Vec3(anchor.m_123341_() + 0.5, anchor.m_123342_() + 0.1, anchor.m_123343_() + 0.5);
	}

	/**
	 * Looks for ground 0.35 blocks under the feet, then retries from the block below the player's
	 * block position, and uses the player's position if both searches fail. The returned point
	 * sits 0.1 above the middle of the anchor block.
	 */
	private static Vec3 resolveFootCenter(Player player) {
		if (!(player.m_9236_() instanceof ServerLevel serverLevel)) {
			return player.m_20182_();
		}
		BlockPos around = BlockPos.m_274561_(player.m_20185_(), player.m_20186_() - 0.35, player.m_20189_());
		BlockPos anchor = findSurfaceAnchor(serverLevel, around, 2, 8);
		if (anchor == null) {
			anchor = findSurfaceAnchor(serverLevel, player.m_20183_().m_7495_(), 2, 8);
		}
		if (anchor == null) {
			return player.m_20182_();
		}
		return new Vec3(anchor.m_123341_() + 0.5, anchor.m_123342_() + 0.1, anchor.m_123343_() + 0.5);
	}

	/**
	 * Scans one column straight down, from up blocks above to down blocks below. It returns the
	 * first, and so highest, block that canReplaceSurface accepts and that has open space above
	 * it, or null when the column has none.
	 */
	private static BlockPos findSurfaceAnchor(ServerLevel level, BlockPos around, int up, int down) {
		for (int dy = up; dy >= -down; --dy) {
			BlockPos candidate = around.m_7918_(0, dy, 0);
			BlockState ground = level.m_8055_(candidate);
			if (!canReplaceSurface(level, candidate, ground) || !isOpenSpace(level, candidate.m_7494_())) {
				continue;
			}
			return candidate;
		}
		return null;
	}

	/**
	 * Works like findSurfaceAnchor but around a fixed baseline Y, with the scan kept inside the
	 * bounds read from m_151558_ and m_141937_. A candidate more than 3 blocks from the baseline
	 * is taken only if the block beneath it also passes m_280555_. Example: baseline 64 with up 4
	 * and down 16 scans from 68 down to 48.
	 */
	private static BlockPos findTerrainAnchorNearFoot(ServerLevel level, BlockPos around, int baselineY, int up, int down) {
		if (level == null || around == null) {
			return null;
		}
		int ceiling = Math.min(level.m_151558_() - 2, baselineY + Math.max(0, up));
		int floor = Math.max(level.m_141937_() + 1, baselineY - Math.max(1, down));
		for (int y = ceiling; y >= floor; --y) {
			BlockPos candidate = new BlockPos(around.m_123341_(), y, around.m_123343_());
			BlockState ground = level.m_8055_(candidate);
			if (!canReplaceSurface(level, candidate, ground)) {
				continue;
			}
			BlockPos above = candidate.m_7494_();
			if (!isOpenSpace(level, above)) {
				continue;
			}
			if (Math.abs(candidate.m_123342_() - baselineY) <= 3 || level.m_8055_(candidate.m_7495_()).m_280555_()) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Accepts a block for mire or removal only if it is not a darkness block, passes m_280555_,
	 * has a non-negative m_60800_ value and is neither Blocks.f_50752_ nor Blocks.f_50375_. Null
	 * states and states that pass m_60795_ or m_155947_ are refused first.
	 */
	private static boolean canReplaceSurface(LevelAccessor level, BlockPos pos, BlockState state) {
		if (state == null || state.m_60795_() || isDarknessBlock(state) || state.m_155947_()) {
			return false;
		}
		if (!state.m_280555_() || state.m_60800_(level, pos) < 0f) {
			return false;
		}
		return !state.m_60713_(Blocks.f_50752_) && !state.m_60713_(Blocks.f_50375_);
	}

	/**
	 * Same tests as canReplaceSurface without the m_280555_ requirement, so the domain shell
	 * accepts a wider range of blocks than the mire does.
	 */
	private static boolean canReplaceDomainBlock(LevelAccessor level, BlockPos pos, BlockState state) {
		if (state == null || state.m_60795_() || isDarknessBlock(state) || state.m_155947_()) {
			return false;
		}
		return state.m_60800_(level, pos) >= 0f && !state.m_60713_(Blocks.f_50752_) && !state.m_60713_(Blocks.f_50375_);
	}

	/**
	 * A position counts as open when its state passes m_60795_ or its m_60812_ shape reports
	 * m_83281_.
	 */
	private static boolean isOpenSpace(LevelAccessor level, BlockPos pos) {
		BlockState state = level.m_8055_(pos);
		return state.m_60795_() || state.m_60812_(level, pos).m_83281_();
	}

	private static boolean isDarknessBlock(BlockState state) {
		return state.m_60713_(JujutsucraftaddonModBlocks.DARKNESS_MIRE.get());
	}

	private static int countDarknessMireBlocks(ServerLevel level, Vec3 center, double radius) {
		return scanDarknessMireBlocks(level, center, radius, false);
	}

	/**
	 * Collects seeds within radius of a point and flood-fills from them, returning the number of
	 * blocks removed.
	 */
	private static int consumeNearbyDarknessBlocks(Player player, Vec3 center, double radius) {
		if (player == null || center == null || !(player.m_9236_() instanceof ServerLevel serverLevel)) {
			return 0;
		}
		return consumeLinkedDarknessBlocks(player, collectNearbyDarknessSeeds(serverLevel, center, radius));
	}

	/**
	 * Scans a cylinder of columns within the radius (with 0.75 of slack), from 10 below to 6 above
	 * the center block. It keeps blocks whose center lies within radius² + 6 of the point, counts
	 * the devourable ones and, when consume is true, replaces each with Blocks.f_50016_.
	 */
	private static int scanDarknessMireBlocks(ServerLevel level, Vec3 center, double radius, boolean consume) {
		if (level == null || center == null || radius <= 0.0) {
			return 0;
		}
		BlockPos origin = BlockPos.m_274446_(center);
		int horizontal = Mth.m_14165_(radius);
		int verticalUp = 6;
		int verticalDown = 10;
		double radiusSq = radius * radius;
		int matches = 0;
		for (int dx = -horizontal; dx <= horizontal; ++dx) {
			for (int dz = -horizontal; dz <= horizontal; ++dz) {
				double flatDistSq = dx * dx + dz * dz;
				if (flatDistSq > radiusSq + 0.75) {
					continue;
				}
				for (int dy = -verticalDown; dy <= verticalUp; ++dy) {
					BlockPos pos = origin.m_7918_(dx, dy, dz);
					if (center.m_82531_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) > radiusSq + 6.0) {
						continue;
					}
					if (!isDevourableDarknessBlock(level.m_8055_(pos))) {
						continue;
					}
					++matches;
					if (consume) {
						level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
					}
				}
			}
		}
		return matches;
	}

	/**
	 * Clears up to depth blocks downward from the surface of each column in a disc around the
	 * center, replacing them with Blocks.f_50016_, and returns the count. With coreOnly, only
	 * columns within 80% of the radius are used: radius 5 keeps squared offsets up to 16, that is,
	 * distance 4.
	 */
	private static int removeBlocksToVoid(Player player, Vec3 center, double radius, int depth, boolean coreOnly) {
		if (!(player.m_9236_() instanceof ServerLevel serverLevel)) {
			return 0;
		}
		BlockPos centerPos = findSurfaceAnchor(serverLevel, BlockPos.m_274446_(center), 5, 10);
		if (centerPos == null) {
			return 0;
		}
		int removed = 0;
		int ir = (int) Math.ceil(radius);
		double radiusSq = radius * radius;
		for (int dx = -ir; dx <= ir; ++dx) {
			for (int dz = -ir; dz <= ir; ++dz) {
				double distSq = dx * dx + dz * dz;
				if (distSq > radiusSq + 0.2) {
					continue;
				}
				if (coreOnly && distSq > radiusSq * 0.64) {
					continue;
				}
				BlockPos anchor = findSurfaceAnchor(serverLevel, centerPos.m_7918_(dx, 0, dz), 3, 8);
				if (anchor == null) {
					continue;
				}
				for (int dy = 0; dy < depth; ++dy) {
					BlockPos place = anchor.m_6625_(dy);
					if (!JjkuSpawnProtectionService.canModifyBlock(serverLevel, place, player)) {
						continue;
					}
					BlockState existing = serverLevel.m_8055_(place);
					// Darkness blocks pass this test even though canReplaceSurface rejects them,
					// so mire placed just before can be cleared.
					if (!canReplaceSurface(serverLevel, place, existing) && !isDarknessBlock(existing)) {
						continue;
					}
					if (existing.m_60795_()) {
						continue;
					}
					serverLevel.m_7731_(place, Blocks.f_50016_.m_49966_(), 3);
					++removed;
				}
			}
		}
		return removed;
	}

	/**
	 * Replaces most of the target's velocity. It keeps 35% of the horizontal motion and adds a
	 * horizontal pull of the given strength toward the center. Vertical speed becomes at most
	 * sinkVelocity, which every caller passes as a negative value: with sink −0.18, an upward 0.5
	 * becomes −0.18 and a downward −1 becomes −0.2. A target already at the center's x and z is
	 * pulled along +z.
	 */
	private static void pullTowardPoint(LivingEntity target, Vec3 center, double strength, double sinkVelocity) {
		if (target == null || center == null) {
			return;
		}
		Vec3 delta = center.m_82546_(target.m_20191_().m_82399_());
		Vec3 horizontal = new Vec3(delta.f_82479_, 0.0, delta.f_82481_);
		if (horizontal.m_82556_() < 1.0E-4) {
			horizontal = new Vec3(0.0, 0.0, 1.0);
		}
		Vec3 pull = horizontal.m_82541_().m_82490_(strength);
		target.m_20334_(target.m_20184_().f_82479_ * 0.35 + pull.f_82479_, Math.min(target.m_20184_().f_82480_ * 0.2, sinkVelocity), target.m_20184_().f_82481_ * 0.35 + pull.f_82481_);
		target.f_19864_ = true;
	}

	/**
	 * Acts only on targets not aligned with darkness whose body point (35% of m_20206_ up), the
	 * block under that point, or the eye block is a mire block. Air drops from at most 35 by 6
	 * when heavy or 4 otherwise, never below −20. Example: a heavy zone takes full air through 29,
	 * 23, 17, 11, 5 and −1, so damage becomes possible on the sixth tick.
	 */
	private static void applyBurialPressure(ServerLevel level, Player owner, LivingEntity target, boolean heavy) {
		if (level == null || target == null || !target.m_6084_()) {
			return;
		}
		if (isDarknessAligned(target)) {
			return;
		}
		BlockPos bodyPos = BlockPos.m_274561_(target.m_20185_(), target.m_20186_() + Math.max(0.1, target.m_20206_() * 0.35), target.m_20189_());
		BlockPos eyePos = BlockPos.m_274446_(target.m_146892_().m_82492_(0.0, 0.05, 0.0));
		boolean buried = isDarknessBlock(level.m_8055_(bodyPos)) || isDarknessBlock(level.m_8055_(bodyPos.m_7495_())) || isDarknessBlock(level.m_8055_(eyePos));
		if (!buried) {
			return;
		}
		long now = level.m_46467_();
		// Drain air once per tick while buried
		if (target.getPersistentData().m_128454_(TAG_BURIAL_AIR_TICK) != now) {
			target.getPersistentData().m_128356_(TAG_BURIAL_AIR_TICK, now);
			target.m_20301_(Math.max(-20, Math.min(target.m_20146_(), 35) - (heavy ? 6 : 4)));
		}
		if (target.m_20146_() > 0) {
			return;
		}
		// Once air is at or below zero, burial damage of 3.0 (heavy) or 1.8 lands at most every 8
		// or 12 ticks. The interval is tracked per target, so overlapping zones share it.
		long interval = heavy ? 8L : 12L;
		if (now - target.getPersistentData().m_128454_(TAG_BURIAL_DAMAGE_TICK) < interval) {
			return;
		}
		target.getPersistentData().m_128356_(TAG_BURIAL_DAMAGE_TICK, now);
		applyBurialExecutionDamage(level, owner, target, heavy ? 3.0f : 1.8f);
	}

	/**
	 * Tries owner-attributed damage first and falls back to DarknessMireBlock's own burial damage
	 * when there is no owner or the hit did not land. If the target survives with an m_21223_
	 * value of at most 1, or with m_21224_ true, executeBurialKill finishes it.
	 */
	private static void applyBurialExecutionDamage(ServerLevel level, Player owner, LivingEntity target, float damage) {
		if (level == null || target == null || damage <= 0f || !target.m_6084_()) {
			return;
		}
		boolean hit = owner != null && CustomTechniqueScaffoldSupport.hurtWithFallback(owner, target, damage);
		if (!hit) {
			DarknessMireBlock.applyBurialExecutionDamage(target, damage);
		}
		if (target.m_6084_() && (target.m_21223_() <= 1.0f || target.m_21224_())) {
			executeBurialKill(level, owner, target);
		}
	}

	/**
	 * Escalates until the m_6084_ check fails: first an owner-attributed 999999 hit, then a second
	 * 999999 hit from another source, then setting m_21153_ to zero, and finally m_6074_.
	 * resetIFrames is called between the steps.
	 */
	private static void executeBurialKill(ServerLevel level, Player owner, LivingEntity target) {
		if (level == null || target == null || !target.m_6084_()) {
			return;
		}
		CustomTechniqueScaffoldSupport.resetIFrames(target);
		if (owner != null) {
			target.m_6469_(level.m_269111_().m_269075_(owner), 999999f);
		}
		if (!target.m_6084_()) {
			return;
		}
		CustomTechniqueScaffoldSupport.resetIFrames(target);
		target.m_6469_(level.m_269111_().m_269425_(), 999999f);
		if (!target.m_6084_()) {
			return;
		}
		target.m_21153_(0f);
		CustomTechniqueScaffoldSupport.resetIFrames(target);
		if (target.m_6084_()) {
			target.m_6074_();
		}
	}

	/**
	 * Draws a particle line with about 2.2 points per block and at least 8 steps. A 10-block line
	 * uses 22 steps and 23 points, and every even step adds a second particle type.
	 */
	private static void spawnDarkTrace(Level level, Vec3 start, Vec3 end) {
		Vec3 delta = end.m_82546_(start);
		int steps = Math.max(8, (int) (delta.m_82553_() * 2.2));
		for (int i = 0; i <= steps; ++i) {
			double progress = (double) i / steps;
			Vec3 point = start.m_82549_(delta.m_82490_(progress));
			CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123765_, point, 1, 0.02, 0.02, 0.02, 0.0);
			if (i % 2 == 0) {
				CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123762_, point, 1, 0.03, 0.03, 0.03, 0.0);
			}
		}
	}

	/**
	 * Reads the base mod's player variables, using a fresh default instance if the capability is
	 * absent. It compares both technique slots to 121 within 0.0001, since the values are doubles.
	 */
	private static boolean isDarknessEquipped(Player player) {
		if (player == null) {
			return false;
		}
		JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		return Math.abs(vars.PlayerCurseTechnique - CT_ID) < 0.0001 || Math.abs(vars.PlayerCurseTechnique2 - CT_ID) < 0.0001;
	}

	/**
	 * Decides who is spared from zone effects and burial: players holding the technique, the
	 * darkness boss, entities whose skill value lies in [12100, 12200), and entities whose
	 * skill_domain equals DOMAIN_STYLE_ID.
	 */
	public static boolean isDarknessAligned(Entity entity) {
		if (entity == null) {
			return false;
		}
		if (entity instanceof Player player) {
			return isDarknessEquipped(player);
		}
		if (entity instanceof DarknessBossEntity) {
			return true;
		}
		double skill = entity.getPersistentData().m_128459_("skill");
		if (skill >= 12100.0 && skill < 12200.0) {
			return true;
		}
		return Math.abs(entity.getPersistentData().m_128459_("skill_domain") - DOMAIN_STYLE_ID) < 0.0001;
	}

	private static boolean isPurePhysicalHit(DamageSource source) {
		return source.m_276093_(DamageTypes.f_268464_) || source.m_276093_(DamageTypes.f_268566_) || source.m_276093_(DamageTypes.f_268511_);
	}

	/**
	 * The final clause treats any source with a non-null m_7639_ entity as technique damage,
	 * unless it is one of the three pure physical types.
	 */
	private static boolean isTechniqueLikeHit(DamageSource source) {
		if (source.m_276093_(JJC_DAMAGE_COMBAT) || source.m_276093_(JJC_DAMAGE_CURSE)) {
			return true;
		}
		return source.m_276093_(DamageTypes.f_268515_)
				|| source.m_276093_(DamageTypes.f_268565_)
				|| source.m_276093_(DamageTypes.f_268448_)
				|| source.m_276093_(DamageTypes.f_268534_)
				|| source.m_276093_(DamageTypes.f_268739_)
				|| source.m_276093_(DamageTypes.f_268714_)
				|| source.m_276093_(DamageTypes.f_268482_)
				|| source.m_276093_(DamageTypes.f_268450_)
				|| source.m_7639_() != null && !isPurePhysicalHit(source);
	}

	/**
	 * Stacks are reset to 0 in storage, as well as reported as 0, once more than 2400 ticks have
	 * passed since TAG_DEVOUR_LAST. Negative stored values read as 0.
	 */
	private static int getValidDevourStacks(Player player) {
		if (player == null) {
			return 0;
		}
		long now = player.m_9236_().m_46467_();
		long last = player.getPersistentData().m_128454_(TAG_DEVOUR_LAST);
		// Stacks expire 2400 ticks after the last devour
		if (now - last > 2400L) {
			player.getPersistentData().m_128405_(TAG_DEVOUR_STACKS, 0);
			return 0;
		}
		return Math.max(0, player.getPersistentData().m_128451_(TAG_DEVOUR_STACKS));
	}

	/**
	 * Empowerment is 1 plus 0.0035 per valid stack, capped at +0.75. 100 stacks give 1.35, and any
	 * count from 215 stacks up gives 1.75, well below the 260-stack cap.
	 */
	private static double getDarknessEmpowerment(Player player) {
		return 1.0 + Math.min(0.75, getValidDevourStacks(player) * 0.0035);
	}

	/**
	 * Example: output level 3, Output 20 and mastery 200 give 1 + 0.17 + 0.32 + 0.17 = 1.66. The
	 * output bonus caps at 1.1 (reached at Output 68.75), the mastery bonus caps at 0.42 (about
	 * 494 mastery), and the total is bounded by 1.0 and 2.9.
	 */
	private static double getRangeScale(Player player) {
		JujutsucraftaddonModVariables.PlayerVariables addonVars = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		double outputLevel = Math.max(1.0, addonVars.OutputLevel);
		double outputValue = Math.max(0.0, addonVars.Output);
		double masteryValue = Math.max(0.0, addonVars.TechniqueMastery);
		double levelBonus = Math.max(0.0, outputLevel - 1.0) * 0.085;
		double outputBonus = Math.min(1.1, outputValue * 0.016);
		double masteryBonus = Math.min(0.42, masteryValue * 0.00085);
		return Mth.m_14008_(1.0 + levelBonus + outputBonus + masteryBonus, 1.0, 2.9);
	}

	/**
	 * Keeps the owner's shell in line with the current center. It calls restore() on the old shell
	 * and builds a new one when the level changes, the center moves more than 3.5 blocks, the
	 * radius shifts by more than 3 or the thickness changes. Otherwise the existing shell is
	 * updated and keeps filling from where its cursor stopped.
	 */
	private static void syncDomainShell(Player player, Vec3 center, boolean openDomain) {
		if (!(player.m_9236_() instanceof ServerLevel serverLevel) || center == null) {
			return;
		}
		double radius = computeDomainShellRadius(player, openDomain);
		int shellThickness = computeDomainShellThickness(radius);
		DomainShell shell = ACTIVE_DOMAIN_SHELLS.get(player.m_20148_());
		if (shell == null || !shell.matches(serverLevel, center, radius, shellThickness)) {
			if (shell != null) {
				shell.restore();
			}
			shell = new DomainShell(serverLevel, player.m_20148_(), center, radius, shellThickness, computeDomainShellBudget(radius));
			ACTIVE_DOMAIN_SHELLS.put(player.m_20148_(), shell);
		}
		shell.sync(player, center, radius, shellThickness, computeDomainShellBudget(radius));
		shell.process(player);
	}

	private static void clearDomainShell(Player player) {
		if (player == null) {
			return;
		}
		DomainShell shell = ACTIVE_DOMAIN_SHELLS.remove(player.m_20148_());
		if (shell != null) {
			shell.restore();
		}
	}

	/**
	 * Example: CECap 400 and output level 4 give 32 + 20·1.85 + 5 = 74. An open domain multiplies
	 * this by 1.08 to 79.92, and the result is bounded by 48 and 200.
	 */
	private static double computeDomainShellRadius(Player player, boolean openDomain) {
		JujutsucraftaddonModVariables.PlayerVariables addonVars = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		double ceCap = Math.max(addonVars.CECap, addonVars.CEFormer);
		double outputLevel = Math.max(1.0, addonVars.OutputLevel);
		double scaled = 32.0 + Math.sqrt(Math.max(0.0, ceCap)) * 1.85 + outputLevel * 1.25;
		if (openDomain) {
			scaled *= 1.08;
		}
		return Mth.m_14008_(scaled, DOMAIN_MIN_RADIUS, DOMAIN_MAX_RADIUS);
	}

	/**
	 * Thickness grows by one per 55 blocks of radius, from 3 up to at most 6: radius 74 gives 4,
	 * and a radius of 165 or more gives 6.
	 */
	private static int computeDomainShellThickness(double radius) {
		return Mth.m_14045_(3 + Mth.m_14107_(radius / 55.0), 3, 6);
	}

	/**
	 * Sets how many blocks one process call may place: radius 74 gives 2048 + 3108 = 5156, and
	 * radius 200 gives 10448, under the 12288 bound.
	 */
	private static int computeDomainShellBudget(double radius) {
		return Mth.m_14045_(2048 + Mth.m_14107_(radius * 42.0), 2048, 12288);
	}

	/**
	 * One mire area with its owner, strength and the blocks it turned to mire, together with their
	 * earlier states. onServerTick ticks it until ticksLeft runs out.
	 */
	private static final class MireZone {
		private final ServerLevel level;
		/**
		 * Owner id from m_19879_, resolved in the level again each tick. The domain flag marks
		 * zones created by refreshDomainField.
		 */
		private final int ownerEntityId;
		private final Vec3 center;
		private final double radius;
		private final double radiusSq;
		private final int depth;
		private final double pullStrength;
		private final float pulseDamage;
		private final boolean heavy;
		private final boolean domain;
		private final List<BlockSwap> swaps;
		private int ticksLeft;

		private MireZone(ServerLevel level, int ownerEntityId, Vec3 center, double radius, int ticksLeft, int depth, double pullStrength, float pulseDamage, boolean heavy, boolean domain, List<BlockSwap> swaps) {
			this.level = level;
			this.ownerEntityId = ownerEntityId;
			this.center = center;
			this.radius = radius;
			this.radiusSq = radius * radius;
			this.ticksLeft = ticksLeft;
			this.depth = depth;
			this.pullStrength = pullStrength;
			this.pulseDamage = pulseDamage;
			this.heavy = heavy;
			this.domain = domain;
			this.swaps = swaps;
		}

		/**
		 * Returns true when the zone should expire, and does so at once if m_7654_ returns null.
		 * Particles fire when ticksLeft is a multiple of 4 and pulse damage when it is a multiple
		 * of 10, so a 180-tick zone pulses 18 times. If the owner cannot be found as a Player, the
		 * zone only shows particles and counts down.
		 */
		private boolean tickAndShouldExpire() {
			if (level.m_7654_() == null) {
				return true;
			}
			Player owner = level.m_6815_(ownerEntityId) instanceof Player player ? player : null;
			if (ticksLeft % 4 == 0) {
				CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123762_, center.m_82520_(0.0, 0.7, 0.0), heavy ? 20 : 14, radius * 0.35, 0.15, radius * 0.35, 0.015);
				CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123765_, center.m_82520_(0.0, 0.75 - depth * 0.02, 0.0), heavy ? 16 : 10, radius * 0.28, 0.15, radius * 0.28, 0.01);
			}
			if (owner != null) {
				// The box extends radius sideways and 2.6 vertically around the center. The
				// distance check below then trims it to a sphere of radius² + 1 around the zone
				// center, measured from each entity's bounding-box center.
				for (LivingEntity living : level.m_6443_(LivingEntity.class, new AABB(center, center).m_82377_(radius, 2.6, radius), candidate -> candidate.m_6084_() && !candidate.m_213877_())) {
					if (living == owner || !CustomTechniqueScaffoldSupport.isValidEnemy(owner, living)) {
						continue;
					}
					if (living.m_20191_().m_82399_().m_82557_(center) > radiusSq + 1.0) {
						continue;
					}
					if (AbyssalGravityTechniqueProcedure.isDarknessAligned(living)) {
						continue;
					}
					// A target for which DarknessMireBlock.tryBreakOutWithSkill returns true skips
					// all of this tick's effects.
					if (DarknessMireBlock.tryBreakOutWithSkill(level, living)) {
						continue;
					}
					living.m_7601_(Blocks.f_50016_.m_49966_(), new Vec3(heavy ? 0.035 : 0.06, 0.01, heavy ? 0.035 : 0.06));
					pullTowardPoint(living, center, pullStrength * 0.58, heavy ? -0.1 : -0.065);
					// Runs every tick for every target caught in the zone; the per-target tags
					// inside keep air drain and damage on their own schedules.
					AbyssalGravityTechniqueProcedure.applyBurialPressure(this.level, owner, living, heavy);
					CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19597_, 36, heavy ? 4 : 2);
					CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19613_, 30, heavy ? 1 : 0);
					if (heavy) {
						CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19610_, 18, 0);
					}
					if (ticksLeft % 10 == 0) {
						CustomTechniqueScaffoldSupport.hurtWithFallback(owner, living, heavy ? pulseDamage + 1.4f : pulseDamage);
					}
				}
			}
			--ticksLeft;
			if (ticksLeft > 0) {
				return false;
			}
			return true;
		}

		/**
		 * Matches by the owner's entity id. Domain zones match only when includeDomain is true,
		 * which keeps absorbNearbyDarkness from eating a domain's mire.
		 */
		private boolean belongsTo(Player player, boolean includeDomain) {
			return player != null && player.m_19879_() == ownerEntityId && (includeDomain || !domain);
		}

		/**
		 * Distance is measured from the zone center, so a zone whose edge reaches the player but
		 * whose center lies outside the radius does not match.
		 */
		private boolean isNear(Vec3 target, double radius) {
			return target != null && center.m_82557_(target) <= radius * radius;
		}

		/**
		 * Counts only the recorded positions that still hold a devourable block, so blocks removed
		 * since placement are not counted.
		 */
		private int blockCount() {
			int blocks = 0;
			for (BlockSwap swap : swaps) {
				if (AbyssalGravityTechniqueProcedure.isDevourableDarknessBlock(level.m_8055_(swap.pos))) {
					++blocks;
				}
			}
			return blocks;
		}

		/**
		 * Seeds are the recorded positions that still hold darkness; the flood fill then reaches
		 * any darkness connected to them.
		 */
		private Set<BlockPos> collectDarknessSeeds() {
			Set<BlockPos> seeds = new HashSet<>();
			for (BlockSwap swap : swaps) {
				if (AbyssalGravityTechniqueProcedure.isDevourableDarknessBlock(level.m_8055_(swap.pos))) {
					seeds.add(swap.pos.m_7949_());
				}
			}
			return seeds;
		}

		/**
		 * Replaces each recorded position that still holds darkness with Blocks.f_50016_ and
		 * returns how many it changed.
		 */
		private int devour() {
			int removed = 0;
			for (BlockSwap swap : swaps) {
				BlockState current = level.m_8055_(swap.pos);
				if (!AbyssalGravityTechniqueProcedure.isDevourableDarknessBlock(current)) {
					continue;
				}
				level.m_7731_(swap.pos, Blocks.f_50016_.m_49966_(), 3);
				++removed;
			}
			return removed;
		}

		private void restore() {
		}
	}

	/**
	 * Fills a hollow sphere around a domain center with Blocks.f_50505_, placing up to a budget of
	 * blocks per process call. Each replaced state is recorded under the packed position from
	 * m_121878_, so a position is recorded only once.
	 */
	private static final class DomainShell {
		private final ServerLevel level;
		private final UUID ownerUuid;
		private final Map<Long, BlockSwap> swaps = new HashMap<>();
		private Vec3 center;
		private int radius;
		private int shellThickness;
		private int budgetPerTick;
		private int cursorX;
		private int cursorY;
		private int cursorZ;
		private boolean finished;

		private DomainShell(ServerLevel level, UUID ownerUuid, Vec3 center, double radius, int shellThickness, int budgetPerTick) {
			this.level = level;
			this.ownerUuid = ownerUuid;
			this.center = center;
			// The radius is stored in whole blocks, converted by m_14165_ and at least 1.
			this.radius = Math.max(1, Mth.m_14165_(radius));
			this.shellThickness = shellThickness;
			this.budgetPerTick = budgetPerTick;
			resetCursor();
		}

		/**
		 * 12.25 is 3.5 squared, so the center may drift up to 3.5 blocks before a new shell is
		 * needed.
		 */
		private boolean matches(ServerLevel level, Vec3 center, double radius, int shellThickness) {
			if (this.level != level) {
				return false;
			}
			if (this.center.m_82557_(center) > 12.25) {
				return false;
			}
			return Math.abs(this.radius - Mth.m_14165_(radius)) <= 3 && this.shellThickness == shellThickness;
		}

		/**
		 * Always takes the new center and budget, but restarts the sweep only when the radius
		 * grows or the thickness changes. A shrinking radius keeps the larger one already stored.
		 */
		private void sync(Player player, Vec3 center, double radius, int shellThickness, int budgetPerTick) {
			this.center = center;
			this.budgetPerTick = budgetPerTick;
			int newRadius = Math.max(1, Mth.m_14165_(radius));
			if (newRadius <= this.radius && shellThickness == this.shellThickness) {
				return;
			}
			this.radius = newRadius;
			this.shellThickness = shellThickness;
			this.finished = false;
			resetCursor();
		}

		// Walks the bounding cube a limited number of positions per call, filling the spherical shell
		private void process(Player player) {
			if (player == null || finished) {
				return;
			}
			BlockPos centerPos = BlockPos.m_274446_(center);
			int processed = 0;
			int checks = 0;
			// Each call may check 4 × budget cube positions and stops early once budget blocks
			// have been placed; budget 5156 allows 20624 checks. A radius-74 cube has 149³, about
			// 3.3 million, positions, so a full sweep takes about 160 calls when few blocks are
			// placed.
			int maxChecks = budgetPerTick * 4;
			int minShellRadius = Math.max(0, radius - shellThickness);
			int radiusSq = radius * radius;
			int minRadiusSq = minShellRadius * minShellRadius;
			while (!finished && processed < budgetPerTick && checks < maxChecks) {
				int x = cursorX;
				int y = cursorY;
				int z = cursorZ;
				advanceCursor();
				++checks;
				int distSq = x * x + y * y + z * z;
				// Keeps only offsets between the inner radius (radius − thickness) and the outer
				// radius, inclusive. Radius 74 with thickness 4 keeps squared distances from 4900
				// to 5476.
				if (distSq > radiusSq || distSq < minRadiusSq) {
					continue;
				}
				BlockPos pos = centerPos.m_7918_(x, y, z);
				// A position that fails m_46805_ or protection is skipped and not revisited in
				// this sweep, because the cursor has already moved past it.
				if (!level.m_46805_(pos) || !JjkuSpawnProtectionService.canModifyBlock(level, pos, player)) {
					continue;
				}
				BlockState existing = level.m_8055_(pos);
				if (!AbyssalGravityTechniqueProcedure.canReplaceDomainBlock(level, pos, existing)) {
					continue;
				}
				long key = pos.m_121878_();
				// A recorded position is never replaced again, even when a growing radius restarts
				// the sweep over cells placed earlier.
				if (swaps.containsKey(key)) {
					continue;
				}
				level.m_7731_(pos, Blocks.f_50505_.m_49966_(), 3);
				swaps.put(key, new BlockSwap(pos.m_7949_(), existing));
				++processed;
			}
		}

		/**
		 * Expires and forgets its recorded states once the owner is missing, fails m_6084_ or no
		 * longer has the DOMAIN_EXPANSION effect.
		 */
		private boolean tickAndShouldExpire() {
			Player owner = level.m_46003_(ownerUuid);
			if (owner == null || !owner.m_6084_()) {
				swaps.clear();
				return true;
			}
			if (!owner.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
				swaps.clear();
				return true;
			}
			return false;
		}

		private void restore() {
			swaps.clear();
		}

		private void resetCursor() {
			cursorX = -radius;
			cursorY = -radius;
			cursorZ = -radius;
		}

		/**
		 * Advances z fastest, then x, then y, each from −radius to radius. After the last cell the
		 * shell is marked finished, and later process calls return at once until sync restarts the
		 * sweep.
		 */
		private void advanceCursor() {
			if (finished) {
				return;
			}
			++cursorZ;
			if (cursorZ <= radius) {
				return;
			}
			cursorZ = -radius;
			++cursorX;
			if (cursorX <= radius) {
				return;
			}
			cursorX = -radius;
			++cursorY;
			if (cursorY <= radius) {
				return;
			}
			finished = true;
		}
	}

	/**
	 * Zones and blocks eaten by absorbNearbyDarkness.
	 */
	private record AbsorbResult(int zoneCount, int blockCount) {
	}

	/**
	 * A changed position and the state it held before the change.
	 */
	private record BlockSwap(BlockPos pos, BlockState previousState) {
	}

	private static Set<BlockPos> collectNearbyDarknessSeeds(Player player, Vec3 center, double radius) {
		if (player == null || center == null || !(player.m_9236_() instanceof ServerLevel serverLevel)) {
			return Set.of();
		}
		return collectNearbyDarknessSeeds(serverLevel, center, radius);
	}

	/**
	 * Uses the same cylinder and distance test as scanDarknessMireBlocks, but returns the matching
	 * positions instead of counting them.
	 */
	private static Set<BlockPos> collectNearbyDarknessSeeds(ServerLevel level, Vec3 center, double radius) {
		Set<BlockPos> seeds = new HashSet<>();
		if (level == null || center == null || radius <= 0.0) {
			return seeds;
		}
		BlockPos origin = BlockPos.m_274446_(center);
		int horizontal = Mth.m_14165_(radius);
		int verticalUp = 6;
		int verticalDown = 10;
		double radiusSq = radius * radius;
		for (int dx = -horizontal; dx <= horizontal; ++dx) {
			for (int dz = -horizontal; dz <= horizontal; ++dz) {
				double flatDistSq = dx * dx + dz * dz;
				if (flatDistSq > radiusSq + 0.75) {
					continue;
				}
				for (int dy = -verticalDown; dy <= verticalUp; ++dy) {
					BlockPos pos = origin.m_7918_(dx, dy, dz);
					if (center.m_82531_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) > radiusSq + 6.0) {
						continue;
					}
					if (!isDevourableDarknessBlock(level.m_8055_(pos))) {
						continue;
					}
					seeds.add(pos.m_7949_());
				}
			}
		}
		return seeds;
	}

	// Flood-fills from the seeds through connected darkness blocks, removing them
	private static int consumeLinkedDarknessBlocks(Player player, Set<BlockPos> seeds) {
		if (player == null || seeds == null || seeds.isEmpty() || !(player.m_9236_() instanceof ServerLevel serverLevel)) {
			return 0;
		}
		// Breadth-first search over the six face neighbours. The fill can run far past the scan
		// radius along connected blocks, and it stops after 131072 visited positions or 65536
		// removed blocks. A block refused by spawn protection is neither removed nor expanded, so
		// protected areas cut the fill off.
		ArrayDeque<BlockPos> queue = new ArrayDeque<>(seeds);
		Set<BlockPos> visited = new HashSet<>(Math.max(32, seeds.size() * 2));
		int removed = 0;
		int maxVisited = 131072;
		int maxRemoved = 65536;
		while (!queue.isEmpty() && visited.size() < maxVisited && removed < maxRemoved) {
			BlockPos current = queue.pollFirst();
			// Positions queued more than once are dropped here by the visited set.
			if (current == null || !visited.add(current)) {
				continue;
			}
			BlockState state = serverLevel.m_8055_(current);
			if (!isDevourableDarknessBlock(state)) {
				continue;
			}
			if (!JjkuSpawnProtectionService.canModifyBlock(serverLevel, current, player)) {
				continue;
			}
			serverLevel.m_7731_(current, Blocks.f_50016_.m_49966_(), 3);
			++removed;
			for (Direction direction : Direction.values()) {
				BlockPos next = current.m_121945_(direction);
				if (visited.contains(next)) {
					continue;
				}
				if (!isDevourableDarknessBlock(serverLevel.m_8055_(next))) {
					continue;
				}
				queue.addLast(next.m_7949_());
			}
		}
		return removed;
	}

	/**
	 * Both DARKNESS_MIRE and NO_DOMAIN blocks count as darkness for scanning, devouring and the
	 * flood fill, while isDarknessBlock matches only DARKNESS_MIRE.
	 */
	private static boolean isDevourableDarknessBlock(BlockState state) {
		return state != null && (state.m_60713_(JujutsucraftaddonModBlocks.DARKNESS_MIRE.get()) || state.m_60713_(JujutsucraftaddonModBlocks.NO_DOMAIN.get()));
	}
}
