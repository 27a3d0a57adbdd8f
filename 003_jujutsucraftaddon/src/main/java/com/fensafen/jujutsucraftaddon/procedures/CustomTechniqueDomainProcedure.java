/*
 * Runs the server-side life of the addon's custom-technique domain expansions, keeping all state
 * in entity persistent data. A cast seeds that state through prepareCustomDomainCast or
 * bootstrapClosedDomain. While the caster holds the DOMAIN_EXPANSION effect, executeDomainTick is
 * driven each call: it re-asserts the tags, counts ticks, resolves center and radius, then
 * dispatches sure-hit, ambience, sound and per-technique hooks by CT id. onDomainEffectExpired or
 * cleanupStaleDomainContext ends the domain by running technique cleanup, sweeping leftover blocks
 * and clearing the tags. The jjkur_ tags and the base mod's select, skill_domain, skill, cnt2 and
 * x/y/z_pos_doma keys form the shared state, which the resolvers read in fixed priority orders.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.ct.gilgamesh.GilgameshPortalSkillSystem;

import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.LogicAttackDomainProcedure;
import net.mcreator.jujutsucraft.procedures.OtherDomainExpansionProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

/**
 * Stateless holder of static procedures; every bit of per-domain state lives in the caster's or
 * victim's persistent data under the keys below, so it persists with the entity rather than with
 * this class.
 */
public class CustomTechniqueDomainProcedure {
	/**
	 * CT id of the technique whose domain is running; resolveActiveCt trusts it first when it
	 * names a managed technique.
	 */
	private static final String TAG_CUSTOM_DOMAIN_CT = "jjkur_custom_domain_ct";
	/**
	 * Domain style id, the third fallback in resolveActiveStyle after the base mod's select and
	 * skill_domain keys.
	 */
	private static final String TAG_CUSTOM_DOMAIN_STYLE = "jjkur_custom_domain_style";
	/**
	 * Tick counter for the running domain, incremented once per executeDomainTick call and reset
	 * to 0 on cast and on clear; a value above 0 is read as proof the domain actually opened.
	 */
	private static final String TAG_CUSTOM_DOMAIN_TICK = "jjkur_custom_domain_tick";
	/**
	 * Boolean that alone is enough for hasCustomDomainContext to report a live custom domain.
	 */
	private static final String TAG_CUSTOM_DOMAIN_ACTIVE = "jjkur_custom_domain_active";
	/**
	 * Cached center coordinates, stored one block lower than the center Vec3 used for hits so that
	 * resolveDomainCenter's +1.0 lift round-trips exactly; all three at 0 means "no cache".
	 */
	private static final String TAG_CUSTOM_DOMAIN_CENTER_X = "jjkur_custom_domain_center_x";
	private static final String TAG_CUSTOM_DOMAIN_CENTER_Y = "jjkur_custom_domain_center_y";
	private static final String TAG_CUSTOM_DOMAIN_CENTER_Z = "jjkur_custom_domain_center_z";
	/**
	 * Level tick reading taken when the cast was prepared; cleanupStaleDomainContext uses it for a
	 * 120-tick grace window, and 0 means unset.
	 */
	private static final String TAG_CUSTOM_DOMAIN_PREP_TICK = "jjkur_custom_domain_prep_tick";
	// Per-target sure-hit bookkeeping.
	private static final String TAG_CUSTOM_DOMAIN_HIT_LAST = "jjkur_custom_domain_hit_last";
	/**
	 * Per-victim hit count written by applyCtDomainHit under the same literal string, capped at
	 * 50; the Sharingan branch reads it back to scale damage.
	 */
	private static final String TAG_CUSTOM_DOMAIN_HIT_STACK = "jjkur_custom_domain_hit_stack";

	/**
	 * Player overload that only widens the type; all checks happen in the Entity version.
	 */
	public static void prepareCustomDomainCast(Player player, double ctId, double styleId) {
		prepareCustomDomainCast((Entity) player, ctId, styleId);
	}

	/**
	 * Seeds a fresh domain context on the server, but only when both the CT id and the style id
	 * are in the managed lists; otherwise nothing is written, so callers can pass unvetted ids. It
	 * also writes the style into the base mod's select key, so resolveActiveStyle finds it on its
	 * first lookup.
	 */
	public static void prepareCustomDomainCast(Entity entity, double ctId, double styleId) {
		if (entity == null || entity.m_9236_().m_5776_() || !isManagedCustomCt(ctId) || !isManagedCustomStyle(styleId))
			return;
		entity.getPersistentData().m_128347_(TAG_CUSTOM_DOMAIN_CT, ctId);
		entity.getPersistentData().m_128347_(TAG_CUSTOM_DOMAIN_STYLE, styleId);
		// Resetting the tick counter here makes the first executeDomainTick of this cast see ticks
		// == 1, which is what triggers the immediate first sure-hit and visuals.
		entity.getPersistentData().m_128356_(TAG_CUSTOM_DOMAIN_TICK, 0);
		entity.getPersistentData().m_128379_(TAG_CUSTOM_DOMAIN_ACTIVE, true);
		// The caster's position at cast time becomes the fallback center, used whenever the base
		// mod has not yet written x/y/z_pos_doma.
		entity.getPersistentData().m_128347_(TAG_CUSTOM_DOMAIN_CENTER_X, entity.m_20185_());
		entity.getPersistentData().m_128347_(TAG_CUSTOM_DOMAIN_CENTER_Y, entity.m_20186_());
		entity.getPersistentData().m_128347_(TAG_CUSTOM_DOMAIN_CENTER_Z, entity.m_20189_());
		entity.getPersistentData().m_128356_(TAG_CUSTOM_DOMAIN_PREP_TICK, entity.m_9236_().m_46467_());
		entity.getPersistentData().m_128347_("select", styleId);
	}

	/**
	 * Public wrapper over the private managed-CT check, for callers outside this class.
	 */
	public static boolean isManagedCustomCtId(double ctId) {
		return isManagedCustomCt(ctId);
	}

	/**
	 * Maps a managed CT id to its domain style id by straight comparison in a fixed order; any
	 * other id, including 0, yields 0, which isManagedCustomStyle then rejects.
	 */
	public static double resolveStyleId(double ctId) {
		if (ctId == CarrionRequiemTechniqueProcedure.CT_ID) return CarrionRequiemTechniqueProcedure.DOMAIN_STYLE_ID;
		if (ctId == GallowsWeaveTechniqueProcedure.CT_ID) return GallowsWeaveTechniqueProcedure.DOMAIN_STYLE_ID;
		if (ctId == CatacombMoldTechniqueProcedure.CT_ID) return CatacombMoldTechniqueProcedure.DOMAIN_STYLE_ID;
		if (ctId == IdolOfHungerTechniqueProcedure.CT_ID) return IdolOfHungerTechniqueProcedure.DOMAIN_STYLE_ID;
		if (ctId == AshMenagerieTechniqueProcedure.CT_ID) return AshMenagerieTechniqueProcedure.DOMAIN_STYLE_ID;
		if (ctId == UdyrTechniqueProcedure.CT_ID) return UdyrTechniqueProcedure.DOMAIN_STYLE_ID;
		if (ctId == SharinganTechniqueProcedure.CT_ID) return SharinganTechniqueProcedure.DOMAIN_STYLE_ID;
		if (ctId == GilgameshGateOfBabylonTechniqueProcedure.CT_ID) return GilgameshGateOfBabylonTechniqueProcedure.DOMAIN_STYLE_ID;
		if (ctId == TengenTechniqueProcedure.CT_ID) return TengenTechniqueProcedure.DOMAIN_STYLE_ID;
		if (ctId == AbyssalGravityTechniqueProcedure.CT_ID) return AbyssalGravityTechniqueProcedure.DOMAIN_STYLE_ID;
		if (ctId == SacredTechniqueProcedure.CT_ID) return SacredTechniqueProcedure.DOMAIN_STYLE_ID;
		return 0;
	}

	/**
	 * Starts a closed domain directly from code: seeds the context, encodes the cast as skill =
	 * ctId * 100 + 20 with zero cost and PRESS_Z off, runs the base mod's domain procedure twice
	 * at the entity's position, then resets the cast keys. For a CT id of 7 the skill value is
	 * 720, which isCustomDomainCastInProgress splits back into CT 7 and slot 20. The return value
	 * reports whether a custom context still exists after those calls; it is false up front for
	 * client side, null input, or an unmanaged CT or style.
	 */
	public static boolean bootstrapClosedDomain(LevelAccessor world, Entity entity, double ctId) {
		if (entity == null || world == null || entity.m_9236_().m_5776_() || !isManagedCustomCt(ctId))
			return false;
		double styleId = resolveStyleId(ctId);
		if (!isManagedCustomStyle(styleId))
			return false;
		prepareCustomDomainCast(entity, ctId, styleId);
		entity.getPersistentData().m_128347_("skill", ctId * 100 + 20);
		entity.getPersistentData().m_128347_("used_technique_cost", 0);
		entity.getPersistentData().m_128379_("PRESS_Z", false);
		OtherDomainExpansionProcedure.execute(world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
		OtherDomainExpansionProcedure.execute(world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
		// skill_domain is set to the CT id here, not the style id; clearCustomDomainContext later
		// accepts either kind of id when clearing this key.
		entity.getPersistentData().m_128347_("skill_domain", ctId);
		// With select zeroed, resolveActiveStyle falls through to skill_domain and then to the
		// stored style tag, until executeDomainTick re-asserts select.
		entity.getPersistentData().m_128347_("select", 0);
		entity.getPersistentData().m_128347_("skill", 0.0);
		entity.getPersistentData().m_128347_("cnt2", 0.0);
		entity.getPersistentData().m_128347_("cnt_domain_cancel", 0.0);
		entity.getPersistentData().m_128379_("Failed", false);
		entity.getPersistentData().m_128379_("Cover", false);
		return hasCustomDomainContext(entity);
	}

	/**
	 * Just before expiry handling, writes the best-known style back into select and skill_domain
	 * so later readers of those keys still see the custom style. It does nothing on the client or
	 * when no context is present, and writes nothing if neither resolveActiveStyle nor the stored
	 * style tag yields a managed id.
	 */
	public static void prepareExpireCleanupContext(Entity entity) {
		if (entity == null || entity.m_9236_().m_5776_())
			return;
		if (!hasCustomDomainContext(entity))
			return;
		double styleId = resolveActiveStyle(entity);
		if (!isManagedCustomStyle(styleId)) {
			styleId = entity.getPersistentData().m_128459_(TAG_CUSTOM_DOMAIN_STYLE);
		}
		if (isManagedCustomStyle(styleId)) {
			enforceDomainStyle(entity, styleId);
		}
	}

	/**
	 * Tears down a custom domain context left behind after the DOMAIN_EXPANSION effect is gone.
	 * Several guards let it bail out: the effect still present, no context, a cast still in
	 * progress, or the construction grace window. Block sweeping and style-specific cleanup only
	 * run when the domain appears to have opened; the Sacred and Gilgamesh hooks keyed on the
	 * stored CT and the final tag clear run whenever the guards pass.
	 */
	public static void cleanupStaleDomainContext(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null || !(world instanceof ServerLevel serverLevel) || entity.m_9236_().m_5776_())
			return;
		// If the domain effect still exists, never treat this as stale cleanup.
		if (entity instanceof LivingEntity livingEntity && livingEntity.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()))
			return;
		if (!hasCustomDomainContext(entity))
			return;
		// Do not clean up while a custom domain cast is still in its preparation phase.
		if (isCustomDomainCastInProgress(entity))
			return;
		double styleId = resolveActiveStyle(entity);
		if (!isManagedCustomStyle(styleId)) {
			styleId = entity.getPersistentData().m_128459_(TAG_CUSTOM_DOMAIN_STYLE);
		}
		long now = entity.m_9236_().m_46467_();
		long prepTick = entity.getPersistentData().m_128454_(TAG_CUSTOM_DOMAIN_PREP_TICK);
		long ctTick = entity.getPersistentData().m_128454_(TAG_CUSTOM_DOMAIN_TICK);
		// Grace lasts 120 ticks after preparation. Example: prepared at tick 1000, now 1100 with
		// the tick counter still 0, so the method returns; at tick 1121 cleanup proceeds. A prep
		// tick of 0 means unset and gives no grace.
		boolean inConstructionGrace = prepTick > 0 && (now - prepTick) <= 120L;
		if (inConstructionGrace && ctTick <= 0)
			return;
		// Any of these signals counts as "opened": a counted tick, a non-zero base-mod domain
		// position, or a managed style in skill_domain. Without one, only the tags are cleared and
		// no blocks are swept.
		boolean likelyOpened = ctTick > 0
				|| entity.getPersistentData().m_128459_("x_pos_doma") != 0
				|| entity.getPersistentData().m_128459_("y_pos_doma") != 0
				|| entity.getPersistentData().m_128459_("z_pos_doma") != 0
				|| isManagedCustomStyle(entity.getPersistentData().m_128459_("skill_domain"));
		if (likelyOpened && isManagedCustomStyle(styleId)) {
			Vec3 center = resolveDomainCenter(entity, x, y, z);
			if (styleId == AbyssalGravityTechniqueProcedure.DOMAIN_STYLE_ID && entity instanceof Player sourcePlayer) {
				AbyssalGravityTechniqueProcedure.cleanupDomainSea(sourcePlayer);
			} else if (styleId == SacredTechniqueProcedure.DOMAIN_STYLE_ID && entity instanceof Player sourcePlayer) {
				SacredTechniqueProcedure.cleanupDomainBlessing(sourcePlayer);
			}
			// Passing false keeps the sweep at base radius + 2, one block tighter than the expiry
			// sweep.
			sweepCustomDomainResidualBlocks(serverLevel, center, styleId, false);
		}
		// These CT-keyed hooks run even when likelyOpened is false, so a Sacred caster may get
		// cleanupDomainBlessing twice in one call; the style check above and this CT check are
		// independent.
		if (entity instanceof Player sourcePlayer && entity.getPersistentData().m_128459_(TAG_CUSTOM_DOMAIN_CT) == SacredTechniqueProcedure.CT_ID) {
			SacredTechniqueProcedure.cleanupDomainBlessing(sourcePlayer);
		}
		if (entity instanceof Player sourcePlayer && entity.getPersistentData().m_128459_(TAG_CUSTOM_DOMAIN_CT) == GilgameshGateOfBabylonTechniqueProcedure.CT_ID) {
			GilgameshPortalSkillSystem.onDomainEnd(sourcePlayer);
		}
		// Clearing last matters: the checks above read TAG_CUSTOM_DOMAIN_CT, which this call
		// zeroes.
		clearCustomDomainContext(entity);
	}

	/**
	 * Per-tick driver for an active custom domain; it only acts for a server-side Player who
	 * currently has the DOMAIN_EXPANSION effect and whose style and CT both resolve to managed
	 * ids. The tags are rewritten every tick, so the context heals even if the base mod overwrote
	 * select or skill_domain in between.
	 */
	public static void executeDomainTick(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (!(entity instanceof Player player) || !(world instanceof ServerLevel serverLevel) || player.m_9236_().m_5776_())
			return;
		if (!player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()))
			return;
		double styleId = resolveActiveStyle(player);
		if (!isManagedCustomStyle(styleId))
			return;
		double ctId = resolveActiveCt(player, styleId);
		if (!isManagedCustomCt(ctId))
			return;

		player.getPersistentData().m_128379_(TAG_CUSTOM_DOMAIN_ACTIVE, true);
		player.getPersistentData().m_128347_(TAG_CUSTOM_DOMAIN_CT, ctId);
		player.getPersistentData().m_128347_(TAG_CUSTOM_DOMAIN_STYLE, styleId);
		enforceDomainStyle(player, styleId);
		// Backfills the prep tick for domains that started without prepareCustomDomainCast, so
		// stale cleanup has a reference time.
		if (player.getPersistentData().m_128454_(TAG_CUSTOM_DOMAIN_PREP_TICK) <= 0) {
			player.getPersistentData().m_128356_(TAG_CUSTOM_DOMAIN_PREP_TICK, player.m_9236_().m_46467_());
		}
		// Incrementing before use makes the counter 1-based: the first tick of a cast is 1, and
		// modulo cadences below count from there.
		long ticks = player.getPersistentData().m_128454_(TAG_CUSTOM_DOMAIN_TICK) + 1;
		player.getPersistentData().m_128356_(TAG_CUSTOM_DOMAIN_TICK, ticks);

		Vec3 center = resolveDomainCenter(player, x, y, z);
		// Caching the resolved center keeps later cleanup aiming at the same spot even if the base
		// mod's domain position keys are reset first.
		cacheCenter(player, center);
		boolean openDomain = isOpenDomain(player);
		// These techniques always behave as open domains.
		if (ctId == GilgameshGateOfBabylonTechniqueProcedure.CT_ID || ctId == AbyssalGravityTechniqueProcedure.CT_ID || ctId == SacredTechniqueProcedure.CT_ID) {
			openDomain = true;
		}
		// Example: a map DomainExpansionRadius of 16 gives 16 closed and 23.2 open; Gilgamesh then
		// scales the forced-open radius to 30.16. A map value below 8 is lifted to 8 first.
		double radius = getDomainRadius(serverLevel, openDomain);
		// Per-technique radius scaling.
		if (ctId == GilgameshGateOfBabylonTechniqueProcedure.CT_ID) {
			radius *= 1.30;
		} else if (ctId == AbyssalGravityTechniqueProcedure.CT_ID) {
			radius *= 1.12;
		} else if (ctId == SacredTechniqueProcedure.CT_ID) {
			radius *= 1.18;
		}

		// Technique 120 applies its sanctuary instead of the regular sure-hit.
		if (ctId == TengenTechniqueProcedure.CT_ID) {
			TengenTechniqueProcedure.applyDomainSanctuary(serverLevel, player, center, radius, ticks, openDomain);
		} else if (ticks == 1 || (ticks % (openDomain ? 3L : 4L)) == 0) {
			applySureHit(serverLevel, player, center, radius, ticks, ctId, openDomain);
		}
		if (ctId == AbyssalGravityTechniqueProcedure.CT_ID) {
			AbyssalGravityTechniqueProcedure.refreshDomainField(player, center, radius, openDomain);
		} else if (ctId == SacredTechniqueProcedure.CT_ID) {
			SacredTechniqueProcedure.refreshDomainBlessing(player, center, radius, openDomain);
		}
		// Ambience runs on tick 1 and every 6th tick; the pulse sound below runs only every 20th,
		// so none plays on tick 1.
		if (ticks == 1 || ticks % 6 == 0) {
			spawnDomainAmbientVisuals(serverLevel, player, center, radius, ctId, ticks);
		}
		if ((ticks % 20) == 0) {
			playDomainPulseSound(serverLevel, center, ctId);
		}
		if (ctId == GilgameshGateOfBabylonTechniqueProcedure.CT_ID) {
			GilgameshPortalSkillSystem.onDomainTick(serverLevel, player, center, radius, ticks, openDomain);
		}
	}

	/**
	 * Final teardown when the domain effect runs out. It has no client-side guard of its own and
	 * only touches blocks and particles when given a ServerLevel. It resolves the style the same
	 * way as stale cleanup, sweeps with the wider expiry radius, spawns a burst 1.2 blocks above
	 * the center, runs the CT-keyed hooks, and clears the context last.
	 */
	public static void onDomainEffectExpired(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if (!hasCustomDomainContext(entity))
			return;
		double styleId = resolveActiveStyle(entity);
		if (!isManagedCustomStyle(styleId)) {
			styleId = entity.getPersistentData().m_128459_(TAG_CUSTOM_DOMAIN_STYLE);
		}
		if (world instanceof ServerLevel serverLevel && isManagedCustomStyle(styleId)) {
			Vec3 center = resolveDomainCenter(entity, x, y, z);
			if (styleId == AbyssalGravityTechniqueProcedure.DOMAIN_STYLE_ID && entity instanceof Player sourcePlayer) {
				AbyssalGravityTechniqueProcedure.cleanupDomainSea(sourcePlayer);
			} else if (styleId == SacredTechniqueProcedure.DOMAIN_STYLE_ID && entity instanceof Player sourcePlayer) {
				SacredTechniqueProcedure.cleanupDomainBlessing(sourcePlayer);
			}
			// true widens the sweep to base radius + 3.
			sweepCustomDomainResidualBlocks(serverLevel, center, styleId, true);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123796_, center.m_82520_(0, 1.2, 0), 24, 1.2, 0.7, 1.2, 0.01);
		}
		if (entity instanceof Player sourcePlayer && entity.getPersistentData().m_128459_(TAG_CUSTOM_DOMAIN_CT) == SacredTechniqueProcedure.CT_ID) {
			SacredTechniqueProcedure.cleanupDomainBlessing(sourcePlayer);
		}
		if (entity instanceof Player sourcePlayer && entity.getPersistentData().m_128459_(TAG_CUSTOM_DOMAIN_CT) == GilgameshGateOfBabylonTechniqueProcedure.CT_ID) {
			GilgameshPortalSkillSystem.onDomainEnd(sourcePlayer);
		}
		clearCustomDomainContext(entity);
	}

	/**
	 * Gathers living targets in a cube of half-size radius around the center that pass
	 * canDomainSureHitTarget, nearest first, then hits them until the cap of 10 (open) or 6
	 * (closed) successful hits. The cube corners lie outside the sphere, so squared distance is
	 * rechecked per victim. Failed hits do not use up the cap, so farther targets can still be
	 * reached.
	 */
	private static void applySureHit(ServerLevel serverLevel, Player sourcePlayer, Vec3 center, double radius, long ticks, double ctId, boolean openDomain) {
		List<LivingEntity> entityList = serverLevel.m_6443_(
				LivingEntity.class,
				new AABB(center, center).m_82400_(radius),
				livingEntity -> canDomainSureHitTarget(serverLevel, sourcePlayer, livingEntity));
		entityList.sort(Comparator.comparingDouble(target -> target.m_20238_(center)));
		int maxTargets = openDomain ? 10 : 6;
		int applied = 0;
		for (LivingEntity victim : entityList) {
			if (applied >= maxTargets)
				break;
			if (victim.m_20238_(center) > radius * radius)
				continue;
			if (applyCtDomainHit(serverLevel, sourcePlayer, victim, ctId, ticks, openDomain)) {
				applied++;
			}
		}
	}

	/**
	 * Applies one technique-specific sure-hit and reports whether it landed. Each branch hurts
	 * first and returns false if the hurt fails, so no effects, particles or hit-stack updates
	 * happen on a blocked hit. The Tengen CT and unknown ids always return false. Only successful
	 * hits reach the shared bookkeeping at the end.
	 */
	private static boolean applyCtDomainHit(ServerLevel serverLevel, Player sourcePlayer, LivingEntity victim, double ctId, long ticks, boolean openDomain) {
		if (serverLevel == null || sourcePlayer == null || victim == null)
			return false;
		// Particles are centered on the victim's bounding box middle rather than its feet.
		Vec3 impactPos = victim.m_20191_().m_82399_();
		if (ctId == CarrionRequiemTechniqueProcedure.CT_ID) {
			// The timed stack is reset to 0 when more than 200 ticks passed since the last mark.
			// Example: a closed domain with stack 3 deals 4.0 + 3 * 0.8 = 6.4; a stack of 10 is
			// capped at 8 and deals 10.4.
			int stack = readTimedStack(sourcePlayer, victim, "jjkur_carrion_mark_stack", "jjkur_carrion_mark_last", 200L);
			float damage = (openDomain ? 5.0f : 4.0f) + Math.min(8, stack) * (openDomain ? 1.15f : 0.8f);
			if (!CustomTechniqueScaffoldSupport.hurtWithFallback(sourcePlayer, victim, damage))
				return false;
			CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19615_, openDomain ? 80 : 50, stack >= 4 ? 1 : 0);
			CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19597_, 45, 1);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123746_, impactPos, 12, 0.25, 0.35, 0.25, 0.03);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123771_, impactPos, 8, 0.2, 0.3, 0.2, 0.05);
		} else if (ctId == GallowsWeaveTechniqueProcedure.CT_ID) {
			float damage = openDomain ? 6.5f : 5.0f;
			if (!CustomTechniqueScaffoldSupport.hurtWithFallback(sourcePlayer, victim, damage))
				return false;
			CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19597_, openDomain ? 60 : 40, openDomain ? 4 : 2);
			CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19613_, 40, 0);
			// The extra 12-tick effect lands only on sure-hit ticks that are also multiples of 12;
			// closed sure-hits fall on multiples of 4, so every third one qualifies.
			if (ticks % 12 == 0) {
				CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19620_, 12, 0);
			}
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123797_, impactPos, 12, 0.25, 0.35, 0.25, 0.08);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123809_, impactPos, 10, 0.25, 0.35, 0.25, 0.08);
		} else if (ctId == CatacombMoldTechniqueProcedure.CT_ID) {
			int stack = readTimedStack(sourcePlayer, victim, "jjkur_mold_spore_stack", "jjkur_mold_spore_last", 220L);
			// Spore stack counts up to 10. Example: an open domain with stack 5 deals 4.8 + 5 *
			// 0.9 = 9.3 and raises the first effect's amplifier to 1.
			float damage = (openDomain ? 4.8f : 3.8f) + Math.min(10, stack) * (openDomain ? 0.9f : 0.6f);
			if (!CustomTechniqueScaffoldSupport.hurtWithFallback(sourcePlayer, victim, damage))
				return false;
			CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19614_, openDomain ? 100 : 60, stack >= 5 ? 1 : 0);
			CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19612_, 80, 0);
			CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19597_, 35, 1);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123749_, impactPos, 14, 0.25, 0.35, 0.25, 0.03);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123771_, impactPos, 6, 0.18, 0.25, 0.18, 0.03);
		} else if (ctId == IdolOfHungerTechniqueProcedure.CT_ID) {
			int stack = readTimedStack(sourcePlayer, victim, "jjkur_idol_hunger_stack", "jjkur_idol_hunger_last", 220L);
			float damage = (openDomain ? 6.0f : 4.5f) + Math.min(12, stack) * (openDomain ? 1.0f : 0.7f);
			if (!CustomTechniqueScaffoldSupport.hurtWithFallback(sourcePlayer, victim, damage))
				return false;
			CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19612_, 100, 1);
			CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19613_, 60, stack >= 4 ? 1 : 0);
			// Heals the caster once per victim hit on ticks divisible by 8, capped at 4 stacks:
			// 0.8 + 4 * 0.15 = 1.4 at most per victim.
			if (ticks % 8 == 0) {
				float heal = 0.8f + Math.min(4, stack) * 0.15f;
				sourcePlayer.m_5634_(heal);
			}
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123798_, impactPos, 12, 0.25, 0.35, 0.25, 0.08);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123746_, impactPos, 8, 0.18, 0.25, 0.18, 0.03);
		} else if (ctId == AshMenagerieTechniqueProcedure.CT_ID) {
			int stack = readTimedStack(sourcePlayer, victim, "jjkur_ash_brand_stack", "jjkur_ash_brand_last", 220L);
			float damage = (openDomain ? 5.8f : 4.2f) + Math.min(10, stack) * (openDomain ? 1.05f : 0.75f);
			if (!CustomTechniqueScaffoldSupport.hurtWithFallback(sourcePlayer, victim, damage))
				return false;
			victim.m_20254_(openDomain ? 3 : 2);
			CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19597_, 35, 1);
			if (stack >= 3) {
				CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19613_, 40, 0);
			}
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123783_, impactPos, 14, 0.25, 0.35, 0.25, 0.03);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123744_, impactPos, 10, 0.2, 0.3, 0.2, 0.02);
		} else if (ctId == UdyrTechniqueProcedure.CT_ID) {
			// Maps the tick onto phases 1 to 4, with a remainder of 0 becoming 4, so the default
			// branch is phase 4. Example: tick 9 gives phase 1, tick 12 gives phase 4.
			int phase = (int) (ticks % 4);
			if (phase == 0)
				phase = 4;
			float damage = openDomain ? 6.5f : 5.0f;
			if (!CustomTechniqueScaffoldSupport.hurtWithFallback(sourcePlayer, victim, damage))
				return false;
			switch (phase) {
				case 1 -> {
					CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19597_, 35, 1);
					CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19615_, 30, 0);
					CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123797_, impactPos, 12, 0.25, 0.35, 0.25, 0.08);
				}
				case 2 -> {
					CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19613_, 45, 1);
					CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19597_, 35, 2);
					CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_175828_, impactPos, 10, 0.25, 0.35, 0.25, 0.03);
				}
				case 3 -> {
					CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19597_, 45, 4);
					CustomTechniqueScaffoldSupport.knockbackFrom(sourcePlayer, victim, 0.35, 0.18);
					CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123744_, impactPos, 12, 0.25, 0.35, 0.25, 0.02);
				}
				default -> {
					victim.m_20254_(2);
					CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19597_, 35, 1);
					CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_175830_, impactPos, 12, 0.25, 0.35, 0.25, 0.12);
					CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123744_, impactPos, 8, 0.2, 0.3, 0.2, 0.01);
				}
			}
		} else if (ctId == SharinganTechniqueProcedure.CT_ID) {
			// Reads the shared per-victim hit counter, so damage climbs with every earlier custom
			// domain hit the victim took, from any technique, up to 12. Example: open with 12
			// stacks gives 6.8 + 12 * 0.45 = 12.2.
			int reverseStacks = Math.min(12, victim.getPersistentData().m_128451_("jjkur_custom_domain_hit_stack"));
			float damage = (openDomain ? 6.8f : 5.4f) + reverseStacks * (openDomain ? 0.45f : 0.30f);
			if (!CustomTechniqueScaffoldSupport.hurtWithFallback(sourcePlayer, victim, damage))
				return false;
			CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19597_, openDomain ? 55 : 40, openDomain ? 3 : 2);
			CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19613_, openDomain ? 55 : 40, 1);
			CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19610_, openDomain ? 45 : 28, 0);
			CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19619_, 35, 0);
			// The extra burn and effects trigger on ticks divisible by 6 (open) or 9 (closed),
			// only when they coincide with a sure-hit tick.
			if (ticks % (openDomain ? 6L : 9L) == 0L) {
				victim.m_20254_(openDomain ? 3 : 2);
				CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19615_, openDomain ? 60 : 40, 0);
				CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19604_, 45, 0);
			}
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123809_, impactPos, 12, 0.25, 0.35, 0.25, 0.08);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123799_, impactPos, 10, 0.2, 0.3, 0.2, 0.02);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123745_, impactPos, 10, 0.2, 0.3, 0.2, 0.015);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123762_, impactPos, 8, 0.22, 0.28, 0.22, 0.01);
		} else if (ctId == GilgameshGateOfBabylonTechniqueProcedure.CT_ID) {
			float damage = openDomain ? 6.2f : 4.8f;
			if (!CustomTechniqueScaffoldSupport.hurtWithFallback(sourcePlayer, victim, damage))
				return false;
			CustomTechniqueScaffoldSupport.knockbackFrom(sourcePlayer, victim, openDomain ? 0.45 : 0.30, openDomain ? 0.15 : 0.10);
			CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19619_, 30, 0);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123797_, impactPos, openDomain ? 14 : 10, 0.22, 0.30, 0.22, 0.08);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123810_, impactPos, openDomain ? 12 : 8, 0.20, 0.28, 0.20, 0.02);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_175830_, impactPos, openDomain ? 10 : 6, 0.20, 0.25, 0.20, 0.03);
		} else if (ctId == SacredTechniqueProcedure.CT_ID) {
			float damage = openDomain ? 7.6f : 5.6f;
			if (!CustomTechniqueScaffoldSupport.hurtWithFallback(sourcePlayer, victim, damage))
				return false;
			CustomTechniqueScaffoldSupport.knockbackFrom(sourcePlayer, victim, openDomain ? 0.55 : 0.34, openDomain ? 0.16 : 0.10);
			CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19619_, openDomain ? 70 : 45, 0);
			CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19613_, openDomain ? 70 : 45, openDomain ? 1 : 0);
			// The periodic effect lands on ticks divisible by 8 (open) or 12 (closed) that are
			// also sure-hit ticks.
			if (ticks % (openDomain ? 8L : 12L) == 0L) {
				CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19597_, openDomain ? 45 : 30, 1);
			}
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123810_, impactPos, openDomain ? 16 : 10, 0.24, 0.32, 0.24, 0.02);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_276452_, impactPos.m_82520_(0.0, 0.2, 0.0), openDomain ? 18 : 12, 0.30, 0.25, 0.30, 0.01);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, new DustParticleOptions(new Vector3f(1.0f, 0.86f, 0.2f), openDomain ? 1.45f : 1.1f), impactPos, openDomain ? 16 : 10, 0.24, 0.30, 0.24, 0.01);
		} else if (ctId == TengenTechniqueProcedure.CT_ID) {
			return false;
		} else if (ctId == AbyssalGravityTechniqueProcedure.CT_ID) {
			// Recomputes the center from the caster's stored domain keys, using the caster's
			// position only as the last fallback, instead of reusing the center passed to
			// applySureHit.
			Vec3 warpCenter = resolveDomainCenter(sourcePlayer, sourcePlayer.m_20185_(), sourcePlayer.m_20186_(), sourcePlayer.m_20189_());
			float damage = openDomain ? 8.4f : 6.0f;
			if (!CustomTechniqueScaffoldSupport.hurtWithFallback(sourcePlayer, victim, damage))
				return false;
			// Pulls the victim horizontally toward the center and caps its vertical speed at a
			// downward value: -0.24 open, -0.14 closed.
			pullTowardCenter(victim, warpCenter, openDomain ? 1.05 : 0.72, openDomain ? -0.24 : -0.14);
			CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19597_, openDomain ? 90 : 60, openDomain ? 5 : 3);
			CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19613_, openDomain ? 70 : 45, openDomain ? 2 : 1);
			CustomTechniqueScaffoldSupport.addEffect(victim, MobEffects.f_19610_, openDomain ? 40 : 24, 0);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123765_, impactPos, openDomain ? 14 : 10, 0.22, 0.26, 0.22, 0.01);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123799_, impactPos, openDomain ? 16 : 10, 0.22, 0.30, 0.22, 0.01);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123762_, impactPos, openDomain ? 18 : 12, 0.25, 0.30, 0.25, 0.02);
		} else {
			return false;
		}

		// Reached only after a successful hit: records the hit time and increments the shared hit
		// counter, saturating at 50.
		victim.getPersistentData().m_128356_("jjkur_custom_domain_hit_last", serverLevel.m_46467_());
		int currentHits = victim.getPersistentData().m_128451_("jjkur_custom_domain_hit_stack");
		victim.getPersistentData().m_128405_("jjkur_custom_domain_hit_stack", Math.min(50, currentHits + 1));
		return true;
	}

	/**
	 * Spawns one technique's ambient particles, mostly at a fixed height above the center with
	 * horizontal spread proportional to the radius. Example: a radius of 20 gives the Carrion
	 * first layer a spread of 3.6. An unmatched CT id spawns nothing.
	 */
	private static void spawnDomainAmbientVisuals(ServerLevel serverLevel, Player sourcePlayer, Vec3 center, double radius, double ctId, long ticks) {
		if (ctId == CarrionRequiemTechniqueProcedure.CT_ID) {
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123746_, center.m_82520_(0, 1.0, 0), 24, radius * 0.18, 0.8, radius * 0.18, 0.03);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123762_, center.m_82520_(0, 0.8, 0), 18, radius * 0.12, 0.5, radius * 0.12, 0.015);
		} else if (ctId == GallowsWeaveTechniqueProcedure.CT_ID) {
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123809_, center.m_82520_(0, 1.2, 0), 20, radius * 0.20, 0.8, radius * 0.20, 0.05);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123797_, center.m_82520_(0, 1.0, 0), 12, radius * 0.15, 0.6, radius * 0.15, 0.06);
		} else if (ctId == CatacombMoldTechniqueProcedure.CT_ID) {
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123749_, center.m_82520_(0, 0.9, 0), 28, radius * 0.20, 0.4, radius * 0.20, 0.03);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123771_, center.m_82520_(0, 1.0, 0), 10, radius * 0.14, 0.4, radius * 0.14, 0.03);
		} else if (ctId == IdolOfHungerTechniqueProcedure.CT_ID) {
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123798_, center.m_82520_(0, 1.1, 0), 18, radius * 0.17, 0.7, radius * 0.17, 0.08);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123746_, center.m_82520_(0, 0.9, 0), 12, radius * 0.14, 0.5, radius * 0.14, 0.02);
		} else if (ctId == AshMenagerieTechniqueProcedure.CT_ID) {
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123783_, center.m_82520_(0, 1.0, 0), 28, radius * 0.20, 0.7, radius * 0.20, 0.04);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123744_, center.m_82520_(0, 0.8, 0), 14, radius * 0.15, 0.5, radius * 0.15, 0.01);
		} else if (ctId == UdyrTechniqueProcedure.CT_ID) {
			// Unlike the sure-hit phase, a remainder of 0 is not remapped here; it falls to the
			// final branch, which uses the same particle as phase 4.
			int phase = (int) (ticks % 4);
			if (phase == 1) {
				CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123797_, center.m_82520_(0, 1.0, 0), 18, radius * 0.15, 0.6, radius * 0.15, 0.08);
			} else if (phase == 2) {
				CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_175828_, center.m_82520_(0, 1.0, 0), 18, radius * 0.15, 0.6, radius * 0.15, 0.03);
			} else if (phase == 3) {
				CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123744_, center.m_82520_(0, 1.0, 0), 18, radius * 0.15, 0.6, radius * 0.15, 0.02);
			} else {
				CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_175830_, center.m_82520_(0, 1.0, 0), 18, radius * 0.15, 0.6, radius * 0.15, 0.12);
			}
		} else if (ctId == SharinganTechniqueProcedure.CT_ID) {
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123809_, center.m_82520_(0, 1.1, 0), 22, radius * 0.18, 0.7, radius * 0.18, 0.08);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123799_, center.m_82520_(0, 1.0, 0), 14, radius * 0.14, 0.55, radius * 0.14, 0.015);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123762_, center.m_82520_(0, 0.8, 0), 18, radius * 0.20, 0.35, radius * 0.20, 0.008);
			if (ticks % 12 == 0) {
				CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123745_, center.m_82520_(0, 1.0, 0), 20, radius * 0.16, 0.45, radius * 0.16, 0.01);
			}
		} else if (ctId == GilgameshGateOfBabylonTechniqueProcedure.CT_ID) {
			// Ambience follows the caster rather than the domain center.
			Vec3 muzzle = sourcePlayer.m_20182_().m_82520_(0, 0.35, 0).m_82549_(sourcePlayer.m_20154_().m_82541_().m_82490_(1.05));
			// Particles here ignore center and radius and use fixed spreads around the caster's
			// position; the muzzle point sits 1.05 blocks along the caster's normalized look
			// vector from 0.35 above its position.
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123810_, sourcePlayer.m_20182_().m_82520_(0, 0.35, 0), 18, 1.4, 0.35, 1.4, 0.02);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_175830_, muzzle, 10, 0.55, 0.20, 0.55, 0.04);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123809_, sourcePlayer.m_20182_().m_82520_(0, 0.35, 0).m_82520_(0, 0.08, 0), 12, 1.0, 0.28, 1.0, 0.03);
		} else if (ctId == TengenTechniqueProcedure.CT_ID) {
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123809_, center.m_82520_(0, 1.1, 0), 26, radius * 0.18, 0.7, radius * 0.18, 0.05);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123810_, center.m_82520_(0, 1.2, 0), 18, radius * 0.16, 0.6, radius * 0.16, 0.02);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123748_, center.m_82520_(0, 1.0, 0), 18, radius * 0.15, 0.35, radius * 0.15, 0.02);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123796_, center.m_82520_(0, 0.9, 0), 16, radius * 0.15, 0.35, radius * 0.15, 0.01);
		} else if (ctId == AbyssalGravityTechniqueProcedure.CT_ID) {
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123765_, center.m_82520_(0, 0.9, 0), 24, radius * 0.18, 0.35, radius * 0.18, 0.01);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123799_, center.m_82520_(0, 1.0, 0), 22, radius * 0.20, 0.45, radius * 0.20, 0.01);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123762_, center.m_82520_(0, 0.8, 0), 26, radius * 0.22, 0.25, radius * 0.22, 0.015);
		} else if (ctId == SacredTechniqueProcedure.CT_ID) {
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_276452_, center.m_82520_(0, 1.1, 0), 34, radius * 0.18, 0.55, radius * 0.18, 0.02);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, ParticleTypes.f_123810_, center.m_82520_(0, 1.3, 0), 26, radius * 0.16, 0.65, radius * 0.16, 0.02);
			CustomTechniqueScaffoldSupport.spawnParticles(serverLevel, new DustParticleOptions(new Vector3f(1.0f, 0.86f, 0.2f), 1.2f), center.m_82520_(0, 1.0, 0), 20, radius * 0.12, 0.45, radius * 0.12, 0.01);
		}
	}

	/**
	 * Plays one or two sounds at the center for the CT, in the PLAYERS source with per-technique
	 * volume and pitch; unmatched ids stay silent.
	 */
	private static void playDomainPulseSound(ServerLevel serverLevel, Vec3 center, double ctId) {
		if (ctId == CarrionRequiemTechniqueProcedure.CT_ID) {
			CustomTechniqueScaffoldSupport.playSound(serverLevel, center, SoundEvents.f_11699_, SoundSource.PLAYERS, 0.9f, 0.55f);
		} else if (ctId == GallowsWeaveTechniqueProcedure.CT_ID) {
			CustomTechniqueScaffoldSupport.playSound(serverLevel, center, SoundEvents.f_11744_, SoundSource.PLAYERS, 0.9f, 0.85f);
		} else if (ctId == CatacombMoldTechniqueProcedure.CT_ID) {
			CustomTechniqueScaffoldSupport.playSound(serverLevel, center, SoundEvents.f_12388_, SoundSource.PLAYERS, 0.8f, 0.7f);
		} else if (ctId == IdolOfHungerTechniqueProcedure.CT_ID) {
			CustomTechniqueScaffoldSupport.playSound(serverLevel, center, SoundEvents.f_215762_, SoundSource.PLAYERS, 0.8f, 0.95f);
		} else if (ctId == AshMenagerieTechniqueProcedure.CT_ID) {
			CustomTechniqueScaffoldSupport.playSound(serverLevel, center, SoundEvents.f_12620_, SoundSource.PLAYERS, 0.75f, 0.8f);
		} else if (ctId == UdyrTechniqueProcedure.CT_ID) {
			CustomTechniqueScaffoldSupport.playSound(serverLevel, center, SoundEvents.f_12089_, SoundSource.PLAYERS, 0.6f, 1.25f);
		} else if (ctId == SharinganTechniqueProcedure.CT_ID) {
			CustomTechniqueScaffoldSupport.playSound(serverLevel, center, SoundEvents.f_11851_, SoundSource.PLAYERS, 0.6f, 0.75f);
			CustomTechniqueScaffoldSupport.playSound(serverLevel, center, SoundEvents.f_11737_, SoundSource.PLAYERS, 0.35f, 1.45f);
		} else if (ctId == GilgameshGateOfBabylonTechniqueProcedure.CT_ID) {
			CustomTechniqueScaffoldSupport.playSound(serverLevel, center, SoundEvents.f_11739_, SoundSource.PLAYERS, 0.65f, 0.85f);
			CustomTechniqueScaffoldSupport.playSound(serverLevel, center, SoundEvents.f_11859_, SoundSource.PLAYERS, 0.35f, 1.6f);
		} else if (ctId == TengenTechniqueProcedure.CT_ID) {
			CustomTechniqueScaffoldSupport.playSound(serverLevel, center, SoundEvents.f_11737_, SoundSource.PLAYERS, 0.55f, 1.2f);
			CustomTechniqueScaffoldSupport.playSound(serverLevel, center, SoundEvents.f_276532_, SoundSource.PLAYERS, 0.35f, 1.1f);
		} else if (ctId == AbyssalGravityTechniqueProcedure.CT_ID) {
			CustomTechniqueScaffoldSupport.playSound(serverLevel, center, SoundEvents.f_12287_, SoundSource.PLAYERS, 0.3f, 0.55f);
			CustomTechniqueScaffoldSupport.playSound(serverLevel, center, SoundEvents.f_215762_, SoundSource.PLAYERS, 0.4f, 0.8f);
		} else if (ctId == SacredTechniqueProcedure.CT_ID) {
			CustomTechniqueScaffoldSupport.playSound(serverLevel, center, SoundEvents.f_276532_, SoundSource.PLAYERS, 0.55f, 1.45f);
			CustomTechniqueScaffoldSupport.playSound(serverLevel, center, SoundEvents.f_11739_, SoundSource.PLAYERS, 0.45f, 1.6f);
		}
	}

	/**
	 * Decides whether a living entity may be sure-hit: never the caster, a dead or removed entity,
	 * or a player in either of the two excluded game modes. If LogicAttackDomainProcedure approves
	 * the target, that approval wins and the domain, simple domain and party checks are skipped.
	 */
	private static boolean canDomainSureHitTarget(ServerLevel serverLevel, Player sourcePlayer, LivingEntity target) {
		if (serverLevel == null || sourcePlayer == null || target == null || target == sourcePlayer)
			return false;
		if (!target.m_6084_() || target.m_213877_())
			return false;
		if (target instanceof Player targetPlayer && (targetPlayer.m_7500_() || targetPlayer.m_5833_()))
			return false;
		if (LogicAttackDomainProcedure.execute(serverLevel, sourcePlayer, target))
			return true;
		if (target.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()))
			return false;
		if (target.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()))
			return false;
		// A friend_num of 0 means the caster is in no party, so every remaining target is valid.
		// Otherwise targets sharing the caster's number are spared; with both at 5 the target is
		// skipped, and with 5 versus 0 it is hit.
		double myParty = sourcePlayer.getPersistentData().m_128459_("friend_num");
		double targetParty = target.getPersistentData().m_128459_("friend_num");
		return myParty == 0 || targetParty != myParty;
	}

	/**
	 * Picks the center in priority order: the base mod's x/y/z_pos_doma if any is non-zero, then
	 * the cached center, then the given coordinates. Y is always lifted by 1.0. Example: stored
	 * domain position (10, 64, -3) gives (10, 65, -3). A real center at exactly (0, 0, 0) cannot
	 * be told apart from "unset".
	 */
	private static Vec3 resolveDomainCenter(Entity entity, double x, double y, double z) {
		if (entity == null)
			return new Vec3(x, y + 1.0, z);
		double domainX = entity.getPersistentData().m_128459_("x_pos_doma");
		double domainY = entity.getPersistentData().m_128459_("y_pos_doma");
		double domainZ = entity.getPersistentData().m_128459_("z_pos_doma");
		if (domainX == 0 && domainY == 0 && domainZ == 0) {
			double cachedX = entity.getPersistentData().m_128459_(TAG_CUSTOM_DOMAIN_CENTER_X);
			double cachedY = entity.getPersistentData().m_128459_(TAG_CUSTOM_DOMAIN_CENTER_Y);
			double cachedZ = entity.getPersistentData().m_128459_(TAG_CUSTOM_DOMAIN_CENTER_Z);
			if (cachedX == 0 && cachedY == 0 && cachedZ == 0)
				return new Vec3(x, y + 1.0, z);
			return new Vec3(cachedX, cachedY + 1.0, cachedZ);
		}
		return new Vec3(domainX, domainY + 1.0, domainZ);
	}

	/**
	 * Stores the center with Y lowered by 1.0, the inverse of resolveDomainCenter's lift, so
	 * repeated cache and resolve cycles do not make the center drift upward.
	 */
	private static void cacheCenter(Entity entity, Vec3 center) {
		if (entity == null || center == null)
			return;
		entity.getPersistentData().m_128347_(TAG_CUSTOM_DOMAIN_CENTER_X, center.f_82479_);
		entity.getPersistentData().m_128347_(TAG_CUSTOM_DOMAIN_CENTER_Y, center.f_82480_ - 1.0);
		entity.getPersistentData().m_128347_(TAG_CUSTOM_DOMAIN_CENTER_Z, center.f_82481_);
	}

	/**
	 * Writes the style into both base-mod keys, but only for a managed style, so an unknown id
	 * never overwrites them.
	 */
	private static void enforceDomainStyle(Entity entity, double styleId) {
		if (entity == null || !isManagedCustomStyle(styleId))
			return;
		entity.getPersistentData().m_128347_("select", styleId);
		entity.getPersistentData().m_128347_("skill_domain", styleId);
	}

	/**
	 * Style lookup order is select, then skill_domain, then the stored style tag; the first
	 * managed value wins, and 0 is returned when none qualifies.
	 */
	private static double resolveActiveStyle(Entity entity) {
		if (entity == null)
			return 0;
		double styleId = entity.getPersistentData().m_128459_("select");
		if (isManagedCustomStyle(styleId))
			return styleId;
		styleId = entity.getPersistentData().m_128459_("skill_domain");
		if (isManagedCustomStyle(styleId))
			return styleId;
		styleId = entity.getPersistentData().m_128459_(TAG_CUSTOM_DOMAIN_STYLE);
		if (isManagedCustomStyle(styleId))
			return styleId;
		return 0;
	}

	/**
	 * CT lookup order: the stored CT tag; then the first CT in the fixed list whose resolveStyleId
	 * equals the style; then, for players, the two technique slots of the base mod's player
	 * capability, falling back to a default PlayerVariables when the capability is absent. Returns
	 * 0 when nothing managed is found.
	 */
	private static double resolveActiveCt(Entity entity, double styleId) {
		if (entity == null)
			return 0;
		double taggedCt = entity.getPersistentData().m_128459_(TAG_CUSTOM_DOMAIN_CT);
		if (isManagedCustomCt(taggedCt))
			return taggedCt;
		for (double ctId : new double[]{CarrionRequiemTechniqueProcedure.CT_ID, GallowsWeaveTechniqueProcedure.CT_ID, CatacombMoldTechniqueProcedure.CT_ID, IdolOfHungerTechniqueProcedure.CT_ID, AshMenagerieTechniqueProcedure.CT_ID, UdyrTechniqueProcedure.CT_ID, SharinganTechniqueProcedure.CT_ID, GilgameshGateOfBabylonTechniqueProcedure.CT_ID, TengenTechniqueProcedure.CT_ID, AbyssalGravityTechniqueProcedure.CT_ID, SacredTechniqueProcedure.CT_ID}) {
			if (styleId == resolveStyleId(ctId))
				return ctId;
		}
		if (entity instanceof Player player) {
			var vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
			if (isManagedCustomCt(vars.PlayerCurseTechnique))
				return vars.PlayerCurseTechnique;
			if (isManagedCustomCt(vars.PlayerCurseTechnique2))
				return vars.PlayerCurseTechnique2;
		}
		return 0;
	}

	/**
	 * True when any single signal of a custom domain remains: the active flag, a positive tick
	 * count, a managed style in the style tag, select or skill_domain, or a positive managed CT
	 * tag. Any one is enough, so clearing must reset all of them.
	 */
	private static boolean hasCustomDomainContext(Entity entity) {
		if (entity == null)
			return false;
		return entity.getPersistentData().m_128471_(TAG_CUSTOM_DOMAIN_ACTIVE)
				|| entity.getPersistentData().m_128454_(TAG_CUSTOM_DOMAIN_TICK) > 0
				|| isManagedCustomStyle(entity.getPersistentData().m_128459_(TAG_CUSTOM_DOMAIN_STYLE))
				|| isManagedCustomStyle(entity.getPersistentData().m_128459_("select"))
				|| isManagedCustomStyle(entity.getPersistentData().m_128459_("skill_domain"))
				|| (entity.getPersistentData().m_128459_(TAG_CUSTOM_DOMAIN_CT) > 0
				&& isManagedCustomCt(entity.getPersistentData().m_128459_(TAG_CUSTOM_DOMAIN_CT)));
	}

	/**
	 * Reads the world-wide radius from the base mod's map variables, lifts it to at least 8, and
	 * multiplies by 1.45 for open domains. Example: 10 gives 10 closed and 14.5 open.
	 */
	private static double getDomainRadius(ServerLevel serverLevel, boolean openDomain) {
		double base = Math.max(8.0, JujutsucraftModVariables.MapVariables.get(serverLevel).DomainExpansionRadius);
		return openDomain ? base * 1.45 : base;
	}

	/**
	 * Open means the DOMAIN_EXPANSION effect has an amplifier above 0, or the base mod's cnt2 key
	 * is positive; with the effect absent it is always false.
	 */
	private static boolean isOpenDomain(Player player) {
		if (player == null)
			return false;
		if (!player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()))
			return false;
		int amplifier = player.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) != null
				? player.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()).m_19564_()
				: 0;
		return amplifier > 0 || player.getPersistentData().m_128459_("cnt2") > 0;
	}

	/**
	 * Returns a victim's per-technique stack, or resets it to 0 and returns 0 once more than
	 * timeoutTicks passed since lastTag. A victim with no lastTag reads 0, so on a world past the
	 * timeout it starts fresh. Only the stack is read or reset here, and negative stored values
	 * are clamped to 0.
	 */
	private static int readTimedStack(Player sourcePlayer, LivingEntity victim, String stackTag, String lastTag, long timeoutTicks) {
		if (sourcePlayer == null || victim == null || stackTag == null || lastTag == null)
			return 0;
		long now = sourcePlayer.m_9236_().m_46467_();
		long last = victim.getPersistentData().m_128454_(lastTag);
		if (now - last > timeoutTicks) {
			victim.getPersistentData().m_128405_(stackTag, 0);
			return 0;
		}
		return Math.max(0, victim.getPersistentData().m_128451_(stackTag));
	}

	/**
	 * Exact double comparison against each technique's style constant; ids come from stored
	 * doubles, so a value off by rounding is not matched.
	 */
	private static boolean isManagedCustomStyle(double styleId) {
		return styleId == CarrionRequiemTechniqueProcedure.DOMAIN_STYLE_ID
				|| styleId == GallowsWeaveTechniqueProcedure.DOMAIN_STYLE_ID
				|| styleId == CatacombMoldTechniqueProcedure.DOMAIN_STYLE_ID
				|| styleId == IdolOfHungerTechniqueProcedure.DOMAIN_STYLE_ID
				|| styleId == AshMenagerieTechniqueProcedure.DOMAIN_STYLE_ID
				|| styleId == UdyrTechniqueProcedure.DOMAIN_STYLE_ID
				|| styleId == SharinganTechniqueProcedure.DOMAIN_STYLE_ID
				|| styleId == GilgameshGateOfBabylonTechniqueProcedure.DOMAIN_STYLE_ID
				|| styleId == TengenTechniqueProcedure.DOMAIN_STYLE_ID
				|| styleId == AbyssalGravityTechniqueProcedure.DOMAIN_STYLE_ID
				|| styleId == SacredTechniqueProcedure.DOMAIN_STYLE_ID;
	}
	/**
	 * Same exact comparison against the CT id constants; 0 never matches any constant in the list
	 * in practice, since callers treat 0 as "none".
	 */
	private static boolean isManagedCustomCt(double ctId) {
		return ctId == CarrionRequiemTechniqueProcedure.CT_ID
				|| ctId == GallowsWeaveTechniqueProcedure.CT_ID
				|| ctId == CatacombMoldTechniqueProcedure.CT_ID
				|| ctId == IdolOfHungerTechniqueProcedure.CT_ID
				|| ctId == AshMenagerieTechniqueProcedure.CT_ID
				|| ctId == UdyrTechniqueProcedure.CT_ID
				|| ctId == SharinganTechniqueProcedure.CT_ID
				|| ctId == GilgameshGateOfBabylonTechniqueProcedure.CT_ID
				|| ctId == TengenTechniqueProcedure.CT_ID
				|| ctId == AbyssalGravityTechniqueProcedure.CT_ID
				|| ctId == SacredTechniqueProcedure.CT_ID;
	}

	/**
	 * Detects a custom domain cast still being prepared, encoded as skill = ctId * 100 + slot.
	 * Example: 720 gives CT floor(7.2) = 7 and slot round(720 - 700) = 20. Codes below 100,
	 * unmanaged CTs or other slots return false. Slot 20 still needs the CURSED_TECHNIQUE effect,
	 * PRESS_Z, or a positive cnt3 to count as in progress.
	 */
	private static boolean isCustomDomainCastInProgress(Entity entity) {
		if (entity == null)
			return false;
		if (!(entity instanceof LivingEntity livingEntity))
			return false;
		double skillCode = entity.getPersistentData().m_128459_("skill");
		if (skillCode < 100)
			return false;
		double ctId = Math.floor(skillCode / 100.0);
		if (!isManagedCustomCt(ctId))
			return false;
		int castState = (int) Math.round(skillCode - (ctId * 100.0));
		// Slot 20 is the domain cast slot; only protect custom CT domain casts in this state.
		if (castState != 20)
			return false;
		return livingEntity.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())
				|| entity.getPersistentData().m_128471_("PRESS_Z")
				|| entity.getPersistentData().m_128459_("cnt3") > 0;
	}
	
	/**
	 * Resets every custom tag to its "none" value, but zeroes select and skill_domain only when
	 * they still hold a managed style or CT. This leaves base-mod domains that reuse those keys
	 * untouched.
	 */
	private static void clearCustomDomainContext(Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().m_128379_(TAG_CUSTOM_DOMAIN_ACTIVE, false);
		entity.getPersistentData().m_128356_(TAG_CUSTOM_DOMAIN_TICK, 0);
		entity.getPersistentData().m_128347_(TAG_CUSTOM_DOMAIN_CT, 0);
		entity.getPersistentData().m_128347_(TAG_CUSTOM_DOMAIN_STYLE, 0);
		entity.getPersistentData().m_128347_(TAG_CUSTOM_DOMAIN_CENTER_X, 0.0);
		entity.getPersistentData().m_128347_(TAG_CUSTOM_DOMAIN_CENTER_Y, 0.0);
		entity.getPersistentData().m_128347_(TAG_CUSTOM_DOMAIN_CENTER_Z, 0.0);
		entity.getPersistentData().m_128356_(TAG_CUSTOM_DOMAIN_PREP_TICK, 0);
		if (isManagedCustomStyle(entity.getPersistentData().m_128459_("select")))
			entity.getPersistentData().m_128347_("select", 0);
		if (isManagedCustomStyle(entity.getPersistentData().m_128459_("skill_domain"))
				|| isManagedCustomCt(entity.getPersistentData().m_128459_("skill_domain")))
			entity.getPersistentData().m_128347_("skill_domain", 0);
	}

	/**
	 * Replaces leftover domain blocks with the default state of the replacement block, inside a
	 * sphere around the center. The Y loop reaches 2 blocks further than X and Z, but the sphere
	 * test trims those extra layers. Example: base 16 on expiry gives a sweep radius of 19, a loop
	 * of dx in -19..19 and dy in -21..21, and a squared limit of 361. Flag 3 applies both
	 * block-update and client-notify.
	 */
	private static void sweepCustomDomainResidualBlocks(ServerLevel serverLevel, Vec3 center, double styleId, boolean clearVanillaBarrier) {
		if (serverLevel == null || center == null || !isManagedCustomStyle(styleId))
			return;
		double baseRadius = Math.max(8.0, JujutsucraftModVariables.MapVariables.get(serverLevel).DomainExpansionRadius);
		double sweepRadius = clearVanillaBarrier ? baseRadius + 3.0 : baseRadius + 2.0;
		int radiusCeil = (int) Math.ceil(sweepRadius);
		BlockPos centerPos = BlockPos.m_274561_(center.f_82479_, center.f_82480_, center.f_82481_);
		double sweepRadiusSq = sweepRadius * sweepRadius;
		for (int dx = -radiusCeil; dx <= radiusCeil; dx++) {
			for (int dy = -radiusCeil - 2; dy <= radiusCeil + 2; dy++) {
				for (int dz = -radiusCeil; dz <= radiusCeil; dz++) {
					BlockPos pos = centerPos.m_7918_(dx, dy, dz);
					Vec3 posCenter = new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
					// Distance uses block centers (+0.5), so a block counts only if its middle
					// lies within the sweep sphere.
					if (posCenter.m_82557_(center) > sweepRadiusSq)
						continue;
					BlockState state = serverLevel.m_8055_(pos);
					// Empty positions are skipped before the registry lookups, which keeps the
					// cost of large sweeps down.
					if (state.m_60795_())
						continue;
					if (!isCustomDomainResidualBlock(styleId, state))
						continue;
					serverLevel.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
				}
			}
		}
	}

	/**
	 * Matches blocks by registry key: the base mod's barrier block matches for every style, and
	 * some styles add their own two-block palette. Styles with no branch below only clear the
	 * barrier.
	 */
	private static boolean isCustomDomainResidualBlock(double styleId, BlockState state) {
		if (state == null)
			return false;
		if (hasBlockKey(state, "jujutsucraft:jujutsu_barrier"))
			return true;
		if (styleId == CarrionRequiemTechniqueProcedure.DOMAIN_STYLE_ID) {
			return hasBlockKey(state, "minecraft:bone_block") || hasBlockKey(state, "minecraft:soul_sand");
		}
		if (styleId == GallowsWeaveTechniqueProcedure.DOMAIN_STYLE_ID) {
			return hasBlockKey(state, "minecraft:dark_oak_planks") || hasBlockKey(state, "minecraft:polished_deepslate");
		}
		if (styleId == CatacombMoldTechniqueProcedure.DOMAIN_STYLE_ID) {
			return hasBlockKey(state, "minecraft:green_stained_glass") || hasBlockKey(state, "minecraft:moss_block");
		}
		if (styleId == IdolOfHungerTechniqueProcedure.DOMAIN_STYLE_ID) {
			return hasBlockKey(state, "minecraft:red_nether_bricks") || hasBlockKey(state, "minecraft:blackstone");
		}
		if (styleId == AshMenagerieTechniqueProcedure.DOMAIN_STYLE_ID) {
			return hasBlockKey(state, "minecraft:tinted_glass") || hasBlockKey(state, "minecraft:basalt");
		}
		if (styleId == UdyrTechniqueProcedure.DOMAIN_STYLE_ID) {
			return hasBlockKey(state, "minecraft:light_blue_stained_glass") || hasBlockKey(state, "minecraft:chiseled_stone_bricks");
		}
		if (styleId == 149.0) {
			return hasBlockKey(state, "minecraft:red_stained_glass") || hasBlockKey(state, "minecraft:crying_obsidian");
		}
		if (styleId == TengenTechniqueProcedure.DOMAIN_STYLE_ID) {
			return hasBlockKey(state, "minecraft:light_gray_stained_glass") || hasBlockKey(state, "minecraft:calcite");
		}
		return false;
	}

	/**
	 * Replaces the target's velocity: 40% of horizontal velocity is kept and a pull of radialSpeed
	 * toward the center is added. Vertical speed becomes min(vy * 0.3, maxFallSpeed), so with a
	 * negative maxFallSpeed it is always at least that fast downward. Example: vy 0.5 with -0.24
	 * gives -0.24. A target almost exactly above the center is pulled along +Z instead of being
	 * normalized from zero.
	 */
	private static void pullTowardCenter(LivingEntity target, Vec3 center, double radialSpeed, double maxFallSpeed) {
		if (target == null || center == null)
			return;
		Vec3 delta = center.m_82546_(target.m_20182_());
		Vec3 horizontal = new Vec3(delta.f_82479_, 0.0, delta.f_82481_);
		if (horizontal.m_82556_() < 0.0001)
			horizontal = new Vec3(0.0, 0.0, 1.0);
		Vec3 pull = horizontal.m_82541_().m_82490_(radialSpeed);
		target.m_20334_(
				target.m_20184_().f_82479_ * 0.4 + pull.f_82479_,
				Math.min(target.m_20184_().f_82480_ * 0.3, maxFallSpeed),
				target.m_20184_().f_82481_ * 0.4 + pull.f_82481_);
		target.f_19864_ = true;
	}

	private static boolean hasBlockKey(BlockState state, String key) {
		if (state == null || key == null)
			return false;
		// Compares the full namespaced key as text, so a block with no registry key never matches.
		ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
		return id != null && key.equals(id.toString());
	}
}
