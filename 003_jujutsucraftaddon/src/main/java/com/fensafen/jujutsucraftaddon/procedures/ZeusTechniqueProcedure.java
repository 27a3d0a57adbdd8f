/*
 * Implements a lightning-themed cursed technique for players whose first or second technique slot
 * holds ZEUS_CT_ID: four direct attacks and a domain that runs a storm every tick. Skills arrive
 * by two routes: executeMenuSkill takes a page number, and executeNative decodes the player's
 * "skill" value. Both end in shared helpers that place lightning bolts, particle shapes, sounds,
 * damage and status effects around a center point. The domain is a staged lifecycle kept in the
 * player's persistent data: executeUltimateRelease arms it, executeNative's case 20 builds the
 * barrier, executeDomainStormTick runs the storm each tick while the DOMAIN_EXPANSION effect
 * lasts, and onDomainEffectExpired removes leftover blocks and resets the tags. Damage and aim
 * range scale with the addon's OutputLevel and Output values.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.jujutsucraft.entity.DomainExpansionEntityEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.DomainExpansionCreateBarrierProcedure;
import net.mcreator.jujutsucraft.procedures.LogicAttackDomainProcedure;
import net.mcreator.jujutsucraft.procedures.PlayAnimationProcedure;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds no instance state; all state lives in NBT tags on the caster and on struck targets, so
 * calls for the same player see each other's writes only through those tags.
 */
public class ZeusTechniqueProcedure {

	/**
	 * Matched against both PlayerCurseTechnique and PlayerCurseTechnique2 by isZeus; executeNative
	 * subtracts 11100 from the "skill" value to get its case number.
	 */
	public static final double ZEUS_CT_ID = 111.0D;
	/**
	 * Written to "select" while the domain is cast, and compared against "select" and
	 * "skill_domain" to recognise a Zeus domain that is in progress or has just ended.
	 */
	private static final double ZEUS_DOMAIN_STYLE_ID = 43.0D;

	/**
	 * One stamp is shared by all four menu skills, so casting any of them delays the next by that
	 * next skill's own minimum gap.
	 */
	private static final String TAG_LAST_SKILL_TICK = "jjkur_zeus_last_skill";
	private static final String TAG_LAST_DOMAIN_TICK = "jjkur_zeus_last_domain";
	/**
	 * Throttles triggerDomainOpeningVisual to once every 12 game ticks while case 20 keeps being
	 * called.
	 */
	private static final String TAG_DOMAIN_OPENING_VISUAL_TICK = "jjkur_zeus_domain_opening_visual_tick";
	/**
	 * Set while a domain is armed or running and read by wasZeusDomainActive and the cleanup
	 * checks; cleared by beginZeusDomainCast and onDomainEffectExpired.
	 */
	private static final String TAG_DOMAIN_ACTIVE = "jjkur_zeus_domain_active";
	/**
	 * Cached copy of the barrier center; the literal strings used in startZeusDomainFlow and
	 * clearNativeTechniqueState match these keys.
	 */
	private static final String TAG_DOMAIN_CENTER_X = "jjkur_zeus_domain_center_x";
	private static final String TAG_DOMAIN_CENTER_Y = "jjkur_zeus_domain_center_y";
	private static final String TAG_DOMAIN_CENTER_Z = "jjkur_zeus_domain_center_z";
	/**
	 * Incremented once per domain at its first storm tick, so combo stacks from an earlier domain
	 * do not carry over.
	 */
	private static final String TAG_DOMAIN_SESSION = "jjkur_zeus_domain_session";
	/**
	 * The four open-hit tags are written on the struck target, not the caster, and hold the combo
	 * state read by nextZeusOpenDomainHeadDamage.
	 */
	private static final String TAG_OPEN_DOMAIN_HIT_OWNER = "jjkur_zeus_open_owner";
	private static final String TAG_OPEN_DOMAIN_HIT_SESSION = "jjkur_zeus_open_session";
	private static final String TAG_OPEN_DOMAIN_HIT_STACK = "jjkur_zeus_open_stack";
	private static final String TAG_OPEN_DOMAIN_HIT_LAST = "jjkur_zeus_open_last_hit";
	/**
	 * Marks that this class forced "PRESS_Z" true, so releaseForcedDomainPress only clears a press
	 * it set itself.
	 */
	private static final String TAG_FORCE_DOMAIN_PRESS = "jjkur_zeus_force_domain_press";
	/**
	 * Set by beginZeusDomainCast and cleared on release or expiry; it counts as Zeus domain
	 * context in the sure-hit, expiry and cleanup checks.
	 */
	private static final String TAG_DOMAIN_CAST_STARTED = "jjkur_zeus_domain_cast_started";

	/**
	 * Server-side entry for the technique menu. Pages 0 to 3 fire an attack at once; page 4 only
	 * selects the domain, so that executeUltimateRelease can cast it. Each attack passes the
	 * shared tick gate first, then runs, then deducts cursed energy and adds a COOLDOWN_TIME
	 * effect. If the gate refuses, nothing is spent.
	 */
	public static void executeMenuSkill(Player player, int page) {
		if (player == null || player.m_9236_().m_5776_())
			return;
		if (!isZeus(player)) {
			send(player, "Zeus CT nao equipada.");
			return;
		}
		switch (page) {
		case 0 -> {
			setSelectedSkillName(player, "Zeus: Thunderfall");
			// Gate example: Thunderfall at world tick 100 stamps 100, so Storm Cage at tick 120
			// fails (20 < 30), while Judgement Chain at tick 120 passes (20 is not below 20).
			if (!trySkillCooldown(player, 20)) {
				send(player, "Zeus: habilidade em aquecimento.");
				return;
			}
			thunderfallBurst(player, 48);
			// Energy is deducted after the effect without checking the balance first; consumeCe
			// floors the result at zero.
			consumeCe(player, 120.0);
			applyCooldown(player, 40);
			send(player, "Zeus: Thunderfall executada.");
		}
		case 1 -> {
			setSelectedSkillName(player, "Zeus: Storm Cage");
			if (!trySkillCooldown(player, 30)) {
				send(player, "Zeus: habilidade em aquecimento.");
				return;
			}
			stormCage(player, 200);
			consumeCe(player, 350.0);
			applyCooldown(player, 80);
			send(player, "Zeus: Storm Cage (200 raios) liberada.");
		}
		case 2 -> {
			setSelectedSkillName(player, "Zeus: Judgement Chain");
			if (!trySkillCooldown(player, 20)) {
				send(player, "Zeus: habilidade em aquecimento.");
				return;
			}
			judgementChain(player);
			consumeCe(player, 220.0);
			applyCooldown(player, 60);
			send(player, "Zeus: Judgement Chain executada.");
		}
		case 3 -> {
			setSelectedSkillName(player, "Zeus: Rail of Heaven");
			if (!trySkillCooldown(player, 25)) {
				send(player, "Zeus: habilidade em aquecimento.");
				return;
			}
			railOfHeaven(player);
			consumeCe(player, 260.0);
			applyCooldown(player, 60);
			send(player, "Zeus: Rail of Heaven executada.");
		}
		case 4 -> {
			setSelectedSkillName(player, "Domain Expansion: Olympus Tempest");
			// Slot 20 with zero cost matches the base domain slot that isZeusDomainSureHitActive
			// also accepts as domain context.
			setSelectedSkillSlotAndCost(player, 20.0, 0.0);
			send(player, "Selecionado: Zeus Domain (use Release Technique).");
		}
		default -> send(player, "Opcao Zeus invalida.");
		}
	}

	/**
	 * Arms the domain cast. tryDomainCooldown writes its stamp before beginZeusDomainCast runs, so
	 * a refused start, such as one while a domain effect is already active, still uses up the
	 * 200-tick window. On success it deducts 777 energy and applies a 160-tick cooldown effect.
	 * The barrier itself is built later, when executeNative decodes skill code 20.
	 */
	public static void executeUltimateRelease(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (!(entity instanceof Player player) || entity.m_9236_().m_5776_())
			return;
		if (!isZeus(player))
			return;
		if (!tryDomainCooldown(player, 200)) {
			send(player, "Zeus Domain: recarregando.");
			return;
		}
		if (!beginZeusDomainCast(player)) {
			send(player, "Zeus Domain: nao foi possivel iniciar.");
			return;
		}

		consumeCe(player, 777.0);
		applyCooldown(player, 160);
		send(player, "Zeus Domain: canalizando Olympus Tempest.");
	}

	/**
	 * Runs the technique chosen by the "skill" value, read as an offset from 11100 and rounded:
	 * 11103.0 gives 3 and fires Thunderfall, and the 11120.0 written by beginZeusDomainCast gives
	 * 20. Each attack clears the native state right after firing, and an unknown code only clears
	 * it. Case 20 does not clear, because it is called again and again while the domain forms.
	 */
	public static void executeNative(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (!(entity instanceof Player player) || entity.m_9236_().m_5776_())
			return;
		if (!isZeus(player)) {
			clearNativeTechniqueState(player);
			return;
		}
		int selected = (int) Math.round(entity.getPersistentData().m_128459_("skill") - 11100.0);
		switch (selected) {
		case 3 -> {
			thunderfallBurst(player, 48);
			clearNativeTechniqueState(player);
		}
		case 4 -> {
			judgementChain(player);
			clearNativeTechniqueState(player);
		}
		case 5 -> {
			railOfHeaven(player);
			clearNativeTechniqueState(player);
		}
		case 6 -> {
			stormCage(player, 200);
			clearNativeTechniqueState(player);
		}
		case 20 -> {
			// Starts the flow only before the domain effect exists, so the barrier is built once
			// rather than on every repeated call.
			if (shouldStartZeusDomainFlow(player)) {
				startZeusDomainFlow(world, x, y, z, player);
			}

			// The top is hollowed while the domain forms, except in open-domain mode.
			if (world instanceof ServerLevel serverLevel && !isZeusOpenDomainMode(player)) {
				cacheZeusDomainCenter(player);
				keepZeusDomainTopOpen(serverLevel, player);
			}

			if (tryOpeningVisualThrottle(player, 12)) {
				triggerDomainOpeningVisual(player);
			}
		}
		default -> clearNativeTechniqueState(player);
		}
	}

	/**
	 * Per-tick driver while the player has the DOMAIN_EXPANSION effect. It counts ticks in
	 * "jjkur_zeus_domain_tick", runs one-time setup on tick 1, and keeps the barrier from
	 * breaking. It then layers effects on a fixed cadence: head strikes on tick 1 and every 3rd
	 * tick, a small burst every 4th, rings every 10th, a larger wave every 20th and the heaviest
	 * wave every 60th. On tick 60 all five fire together, since 60 divides by 3, 4, 10, 20 and 60.
	 */
	public static void executeDomainStormTick(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (!(entity instanceof Player player) || !(world instanceof ServerLevel serverLevel) || player.m_9236_().m_5776_())
			return;
		if (!player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()))
			return;
		if (!isZeus(player))
			return;

		player.getPersistentData().m_128379_(TAG_DOMAIN_ACTIVE, true);
		// The counter returns to zero only through beginZeusDomainCast or onDomainEffectExpired,
		// so the tick-1 setup happens once per reset.
		long domainTick = player.getPersistentData().m_128454_("jjkur_zeus_domain_tick") + 1L;
		player.getPersistentData().m_128356_("jjkur_zeus_domain_tick", domainTick);

		// First tick: drops the forced key press and native state, clears "Failed", opens a new
		// session for combo tracking, and fires the opening burst in olympusTempestDomain.
		if (domainTick == 1L) {
			clearNativeTechniqueState(player);
			releaseForcedDomainPress(player);
			player.getPersistentData().m_128379_("Failed", false);
			player.getPersistentData().m_128356_(TAG_DOMAIN_SESSION, player.getPersistentData().m_128454_(TAG_DOMAIN_SESSION) + 1L);
			olympusTempestDomain(player);
		}

		boolean openDomain = isZeusOpenDomainMode(player);
		cacheZeusDomainCenter(player);
		// The fallback is the passed position raised by one block. It is used only when neither
		// the host's x/y/z_pos_doma nor the cached copy is set.
		Vec3 center = getZeusDomainCenter(player, new Vec3(x, y + 1.0, z));

		// Runs every tick rather than on the cadence, so a "Break" flag on a nearby domain entity
		// is cleared on the same tick it is seen.
		stabilizeZeusDomainBarrierState(serverLevel, player, center);
		// The hole is re-cut every tick for the first 30 ticks and then every 3rd tick, which cuts
		// the number of full block scans once the barrier has settled.
		if (!openDomain && (domainTick <= 30 || domainTick % 3 == 0)) {
			keepZeusDomainTopOpen(serverLevel, player);
		}

		if (!isZeusDomainSureHitActive(player, domainTick))
			return;

		// Recomputed each tick because the multiplier depends on the current domain effect
		// instance; see getZeusDomainSureHitRadius.
		double sureHitRadius = getZeusDomainSureHitRadius(serverLevel, player);
		// Null for players that are not ServerPlayer; bolts then spawn without an owner.
		ServerPlayer cause = getCause(player);

		if (domainTick == 1L || domainTick % 3L == 0L) {
			if (openDomain) {
				strikeEntitiesInsideZeusOpenDomainHead(serverLevel, player, center, sureHitRadius, cause);
			} else {
				strikeEntitiesInsideZeusNormalDomainHead(serverLevel, player, center, sureHitRadius, cause);
			}
		}

		if (domainTick % 4L == 0L) {
			summonLightningBurst(serverLevel, center, 18, 2.0D, 18.0D, 3.0D, cause);
			spawnElectricPulseParticles(serverLevel, center, 16, 2.0D);
			summonDomainRain(serverLevel, center, 10.0D, 8, cause);
		}

		if (domainTick % 10L == 0L) {
			summonLightningRing(serverLevel, center, 24, 10.0D, cause);
			spawnElectricRingParticles(serverLevel, center, 10.0D, 28, 1.2D, domainTick % 20L == 0L);
			spawnOpenTopDomeShellParticles(serverLevel, center, 16.5D, 18, 40, 0.85D);
			shockNearby(serverLevel, player, center, 18.0D, 7.0F);
		}

		if (domainTick % 20L == 0L) {
			summonLightningBurst(serverLevel, center.m_82520_(0.0D, 2.0D, 0.0D), 80, 3.0D, 24.0D, 4.0D, cause);
			spawnCageColumns(serverLevel, center, 16.0D, 28, 7);
			spawnOpenTopDomeShellParticles(serverLevel, center, 22.0D, 20, 52, 1.0D);
			summonDomainRain(serverLevel, center, 18.0D, 20, cause);
			affectEnemies(serverLevel, player, center, 22.0D, false, 4.0F);
			playElectricShock(serverLevel, center, 2.0F, 0.9F);
			playThunder(serverLevel, center);
		}

		if (domainTick % 60L == 0L) {
			summonLightningBurst(serverLevel, center.m_82520_(0.0D, 4.0D, 0.0D), 200, 2.0D, 28.0D, 6.0D, cause);
			summonLightningRing(serverLevel, center, 64, 16.0D, cause);
			summonLightningRing(serverLevel, center, 96, 24.0D, cause);
			spawnElectricRingParticles(serverLevel, center, 24.0D, 96, 2.0D, true);
			spawnOpenTopDomeShellParticles(serverLevel, center, 28.0D, 24, 72, 1.0D);
			summonDomainRain(serverLevel, center, 24.0D, 48, cause);
			shockNearby(serverLevel, player, center, 26.0D, 15.0F);
		}
	}

	/**
	 * A missing capability falls back to fresh PlayerVariables, whose default technique values
	 * decide the result.
	 */
	private static boolean isZeus(Player player) {
		JujutsucraftModVariables.PlayerVariables jjcVars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(
				new JujutsucraftModVariables.PlayerVariables());
		return jjcVars.PlayerCurseTechnique == ZEUS_CT_ID || jjcVars.PlayerCurseTechnique2 == ZEUS_CT_ID;
	}

	/**
	 * Builds the barrier for the cast armed by beginZeusDomainCast. It writes the given position
	 * as the cached center, forces "PRESS_Z" and the style id, and plays the cast animation only
	 * when "cnt3" is not positive. It then calls the host barrier procedure and re-caches the
	 * center from x/y/z_pos_doma if that was set. If the domain effect exists afterwards, the
	 * forced press is fully released. Otherwise only "PRESS_Z" is dropped and
	 * TAG_FORCE_DOMAIN_PRESS stays true, so a later releaseForcedDomainPress still clears it.
	 */
	private static void startZeusDomainFlow(LevelAccessor world, double x, double y, double z, Player player) {
		if (player == null)
			return;

		player.getPersistentData().m_128379_(TAG_DOMAIN_ACTIVE, true);
		player.getPersistentData().m_128347_("jjkur_zeus_domain_center_x", x);
		player.getPersistentData().m_128347_("jjkur_zeus_domain_center_y", y);
		player.getPersistentData().m_128347_("jjkur_zeus_domain_center_z", z);
		player.getPersistentData().m_128379_(TAG_FORCE_DOMAIN_PRESS, true);
		player.getPersistentData().m_128379_("PRESS_Z", true);
		player.getPersistentData().m_128347_("select", ZEUS_DOMAIN_STYLE_ID);

		if (player.getPersistentData().m_128459_("cnt3") <= 0.0D) {
			PlayAnimationProcedure.execute(world, player);
		}

		DomainExpansionCreateBarrierProcedure.execute(world, x, y, z, player);
		cacheZeusDomainCenter(player);

		if (player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
			releaseForcedDomainPress(player);
		} else if (player.getPersistentData().m_128471_(TAG_FORCE_DOMAIN_PRESS)) {
			player.getPersistentData().m_128379_("PRESS_Z", false);
		}
	}

	/**
	 * Cleanup hook for when the domain effect ends. It acts only while some Zeus marker remains
	 * (active flag, positive tick, cast flag, style id in "select" or "skill_domain", or a
	 * non-zero cached center), so other expiring domains are left alone. It then removes visual
	 * and barrier blocks around the resolved center and resets every Zeus domain tag. "select" and
	 * "skill_domain" are zeroed only if they still hold the style id.
	 */
	public static void onDomainEffectExpired(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (!(entity instanceof Player player) || !(world instanceof ServerLevel serverLevel) || serverLevel.m_5776_())
			return;

		// Only the cached Zeus center counts here; the host's x/y/z_pos_doma are not checked for
		// context.
		boolean hasCachedCenter = player.getPersistentData().m_128459_(TAG_DOMAIN_CENTER_X) != 0.0D
				|| player.getPersistentData().m_128459_(TAG_DOMAIN_CENTER_Y) != 0.0D
				|| player.getPersistentData().m_128459_(TAG_DOMAIN_CENTER_Z) != 0.0D;
		boolean zeusDomainContext = wasZeusDomainActive(player)
				|| player.getPersistentData().m_128471_(TAG_DOMAIN_CAST_STARTED)
				|| player.getPersistentData().m_128459_("select") == ZEUS_DOMAIN_STYLE_ID
				|| player.getPersistentData().m_128459_("skill_domain") == ZEUS_DOMAIN_STYLE_ID
				|| hasCachedCenter;

		if (!zeusDomainContext)
			return;

		// Blocks are removed before the cached center is zeroed, because
		// cleanupZeusDomainVisualBlocks reads that center.
		cleanupZeusDomainVisualBlocks(serverLevel, player, x, y, z);
		releaseForcedDomainPress(player);
		player.getPersistentData().m_128379_(TAG_DOMAIN_CAST_STARTED, false);
		player.getPersistentData().m_128356_("jjkur_zeus_domain_tick", 0L);
		player.getPersistentData().m_128347_("jjkur_zeus_domain_center_x", 0.0D);
		player.getPersistentData().m_128347_("jjkur_zeus_domain_center_y", 0.0D);
		player.getPersistentData().m_128347_("jjkur_zeus_domain_center_z", 0.0D);
		player.getPersistentData().m_128379_(TAG_DOMAIN_ACTIVE, false);

		if (player.getPersistentData().m_128459_("select") == ZEUS_DOMAIN_STYLE_ID) {
			player.getPersistentData().m_128347_("select", 0.0D);
		}
		if (player.getPersistentData().m_128459_("skill_domain") == ZEUS_DOMAIN_STYLE_ID) {
			player.getPersistentData().m_128347_("skill_domain", 0.0D);
		}
	}

	private static boolean wasZeusDomainActive(Player player) {
		if (player == null)
			return false;
		return player.getPersistentData().m_128471_(TAG_DOMAIN_ACTIVE)
				|| player.getPersistentData().m_128454_("jjkur_zeus_domain_tick") > 0L;
	}

	/**
	 * True only for skill code 11120 with no domain effect and neither "Failed" nor "Cover" set.
	 * Both sides are rounded, so a stored 11120.0000001 still matches.
	 */
	private static boolean shouldStartZeusDomainFlow(Player player) {
		if (player == null || player.m_9236_().m_5776_())
			return false;

		if (player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()))
			return false;
		if (player.getPersistentData().m_128471_("Failed") || player.getPersistentData().m_128471_("Cover"))
			return false;

		return Math.round(player.getPersistentData().m_128459_("skill")) == Math.round(11120.0D);
	}

	/**
	 * Called from the storm tick with a domainTick of at least 1, so it returns true whenever any
	 * Zeus context is found. Context includes the base slot 20 in "skill_domain" or "select", not
	 * only the Zeus style id.
	 */
	private static boolean isZeusDomainSureHitActive(Player player, long domainTick) {
		if (player == null || !player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()))
			return false;

		double skillDomain = player.getPersistentData().m_128459_("skill_domain");
		double select = player.getPersistentData().m_128459_("select");
		boolean hasCachedCenter = player.getPersistentData().m_128459_(TAG_DOMAIN_CENTER_X) != 0.0D
				|| player.getPersistentData().m_128459_(TAG_DOMAIN_CENTER_Y) != 0.0D
				|| player.getPersistentData().m_128459_(TAG_DOMAIN_CENTER_Z) != 0.0D;
		boolean zeusDomainStyle = skillDomain == ZEUS_DOMAIN_STYLE_ID || select == ZEUS_DOMAIN_STYLE_ID;
		boolean baseDomainSlot = skillDomain == 20.0D || select == 20.0D;
		boolean zeusContext = wasZeusDomainActive(player)
				|| player.getPersistentData().m_128471_(TAG_DOMAIN_CAST_STARTED)
				|| zeusDomainStyle
				|| baseDomainSlot
				|| hasCachedCenter;

		if (!zeusContext)
			return false;

		return domainTick > 0L;
	}

	/**
	 * Looks for host domain entities in a 7-block box around the center and clears their "Break"
	 * flag. If any were cleared, or the player has "Cover", the player's "Failed" flag is reset as
	 * well.
	 */
	private static void stabilizeZeusDomainBarrierState(ServerLevel serverLevel, Player player, Vec3 center) {
		if (serverLevel == null || player == null || center == null)
			return;
		if (!player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()))
			return;

		boolean repairedBreak = false;
		for (DomainExpansionEntityEntity domainEntity : serverLevel.m_6443_(DomainExpansionEntityEntity.class,
				AABB.m_165882_(center, 3.5D, 3.5D, 3.5D), e -> true)) {
			if (domainEntity.getPersistentData().m_128471_("Break")) {
				domainEntity.getPersistentData().m_128379_("Break", false);
				repairedBreak = true;
			}
		}

		if (player.getPersistentData().m_128471_("Cover") || repairedBreak) {
			player.getPersistentData().m_128379_("Failed", false);
		}
	}

	/**
	 * Open mode holds when the domain effect's m_19564_ value is above zero, when "cnt2" is
	 * positive, or when the addon's BarrierlessDomain flag is set. The checks run in that order
	 * and the first true one wins.
	 */
	private static boolean isZeusOpenDomainMode(Player player) {
		if (player == null)
			return false;

		MobEffectInstance effect = player.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		if (effect != null && effect.m_19564_() > 0) {
			return true;
		}

		if (player.getPersistentData().m_128459_("cnt2") > 0.0D) {
			return true;
		}

		JujutsucraftaddonModVariables.PlayerVariables addonVars = player
				.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		return addonVars.BarrierlessDomain;
	}

	/**
	 * Copies x/y/z_pos_doma into the Zeus center tags, so later calls still find a center when
	 * those host values read zero. An all-zero triple counts as unset and leaves the cache
	 * untouched.
	 */
	private static void cacheZeusDomainCenter(Player player) {
		if (player == null)
			return;

		double cx = player.getPersistentData().m_128459_("x_pos_doma");
		double cy = player.getPersistentData().m_128459_("y_pos_doma");
		double cz = player.getPersistentData().m_128459_("z_pos_doma");
		if (cx == 0.0D && cy == 0.0D && cz == 0.0D)
			return;

		player.getPersistentData().m_128347_(TAG_DOMAIN_CENTER_X, cx);
		player.getPersistentData().m_128347_(TAG_DOMAIN_CENTER_Y, cy);
		player.getPersistentData().m_128347_(TAG_DOMAIN_CENTER_Z, cz);
	}

	/**
	 * Resolution order is host center, then cached center, then fallback, then the player's
	 * position plus one block. At each step a center exactly at 0,0,0 is treated as unset.
	 */
	private static Vec3 getZeusDomainCenter(Player player, Vec3 fallback) {
		if (player == null)
			return fallback;

		double cx = player.getPersistentData().m_128459_("x_pos_doma");
		double cy = player.getPersistentData().m_128459_("y_pos_doma");
		double cz = player.getPersistentData().m_128459_("z_pos_doma");

		if (cx == 0.0D && cy == 0.0D && cz == 0.0D) {
			cx = player.getPersistentData().m_128459_(TAG_DOMAIN_CENTER_X);
			cy = player.getPersistentData().m_128459_(TAG_DOMAIN_CENTER_Y);
			cz = player.getPersistentData().m_128459_(TAG_DOMAIN_CENTER_Z);
		}

		if (cx == 0.0D && cy == 0.0D && cz == 0.0D) {
			return fallback != null ? fallback : player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
		}

		return new Vec3(cx, cy, cz);
	}

	/**
	 * Base radius is the world's DomainExpansionRadius with a floor of 8. When the domain effect's
	 * m_19564_ value is above zero, the radius is multiplied by 9, so 16 becomes 144. Open mode
	 * reached only through "cnt2" or BarrierlessDomain keeps the base radius.
	 */
	private static double getZeusDomainSureHitRadius(ServerLevel serverLevel, Player player) {
		if (serverLevel == null)
			return 0.0D;
		double radius = Math.max(8.0D, JujutsucraftModVariables.MapVariables.get(serverLevel).DomainExpansionRadius);
		if (player == null)
			return radius;
		MobEffectInstance effect = player.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		if (effect != null && effect.m_19564_() > 0)
			radius *= 9.0D;
		return radius;
	}

	/**
	 * Removes leftover domain blocks in a sphere of radius plus 3 around the resolved center; the
	 * caller's fallback is tried before the player's own position. Example with radius 16: the
	 * cleanup radius is 19, so x and z span center ±19 and y spans center −22 to +22, clipped to
	 * world height. Only cells whose centers lie within 19 blocks are changed, each set with flag
	 * 3.
	 */
	private static void cleanupZeusDomainVisualBlocks(ServerLevel serverLevel, Player player, double fallbackX, double fallbackY, double fallbackZ) {
		double cx = player.getPersistentData().m_128459_("x_pos_doma");
		double cy = player.getPersistentData().m_128459_("y_pos_doma");
		double cz = player.getPersistentData().m_128459_("z_pos_doma");

		if (cx == 0.0D && cy == 0.0D && cz == 0.0D) {
			cx = player.getPersistentData().m_128459_(TAG_DOMAIN_CENTER_X);
			cy = player.getPersistentData().m_128459_(TAG_DOMAIN_CENTER_Y);
			cz = player.getPersistentData().m_128459_(TAG_DOMAIN_CENTER_Z);
		}

		if (cx == 0.0D && cy == 0.0D && cz == 0.0D) {
			cx = fallbackX;
			cy = fallbackY;
			cz = fallbackZ;
		}

		if (cx == 0.0D && cy == 0.0D && cz == 0.0D) {
			cx = player.m_20185_();
			cy = player.m_20186_() + 1.0D;
			cz = player.m_20189_();
		}

		// Same radius rule as the sure-hit radius but without the ×9 factor, so a widened domain
		// cleans only the base area.
		double radius = Math.max(8.0D, JujutsucraftModVariables.MapVariables.get(serverLevel).DomainExpansionRadius);
		double cleanupRadius = radius + 3.0D;
		double cleanupRadiusSqr = cleanupRadius * cleanupRadius;

		int minX = Mth.m_14107_(cx - cleanupRadius);
		int maxX = Mth.m_14107_(cx + cleanupRadius);
		int minY = Math.max(serverLevel.m_141937_(), Mth.m_14107_(cy - radius - 6.0D));
		int maxY = Math.min(serverLevel.m_151558_() - 1, Mth.m_14107_(cy + radius + 6.0D));
		int minZ = Mth.m_14107_(cz - cleanupRadius);
		int maxZ = Mth.m_14107_(cz + cleanupRadius);

		for (int bx = minX; bx <= maxX; bx++) {
			for (int by = minY; by <= maxY; by++) {
				for (int bz = minZ; bz <= maxZ; bz++) {
					double dx = bx + 0.5D - cx;
					double dy = by + 0.5D - cy;
					double dz = bz + 0.5D - cz;
					if (dx * dx + dy * dy + dz * dz > cleanupRadiusSqr)
						continue;

					BlockPos pos = BlockPos.m_274561_(bx, by, bz);
					BlockState state = serverLevel.m_8055_(pos);
					// Barrier blocks are removed here, but not in keepZeusDomainTopOpen, which
					// strips only visual blocks.
					if (isZeusDomainCleanupBlock(state)) {
						serverLevel.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
					}
				}
			}
		}
	}

	private static boolean isZeusDomainCleanupBlock(BlockState state) {
		return isZeusDomainVisualBlock(state) || isJujutsuBarrierBlock(state);
	}

	/**
	 * The three vanilla blocks treated as domain visuals; any such block near the center is
	 * removed, whether or not the domain placed it.
	 */
	private static boolean isZeusDomainVisualBlock(BlockState state) {
		return state.m_60713_(Blocks.f_50074_)
				|| state.m_60713_(Blocks.f_50204_)
				|| state.m_60713_(Blocks.f_152587_);
	}

	/**
	 * Matched by registry name string; a block without a registry key fails the check.
	 */
	private static boolean isJujutsuBarrierBlock(BlockState state) {
		if (state == null)
			return false;
		ResourceLocation key = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
		return key != null && "jujutsucraft:jujutsu_barrier".equals(key.toString());
	}

	/**
	 * Cuts a vertical hole through the dome by replacing every visual block inside a column of
	 * aperture radius, from the center's height up to just above the dome top. Example with radius
	 * 16: the aperture is 15, yBottom is floor(cy), yTop is floor(cy + 18), and the loop runs to
	 * yTop + 1. It acts only while the domain effect exists or "select" holds the style id.
	 */
	private static void keepZeusDomainTopOpen(ServerLevel serverLevel, Player player) {
		if (serverLevel == null || player == null)
			return;

		boolean domainActive = player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		boolean zeusConstruction = player.getPersistentData().m_128459_("select") == ZEUS_DOMAIN_STYLE_ID;
		if (!domainActive && !zeusConstruction)
			return;

		double cx = player.getPersistentData().m_128459_("x_pos_doma");
		double cy = player.getPersistentData().m_128459_("y_pos_doma");
		double cz = player.getPersistentData().m_128459_("z_pos_doma");
		if (cx == 0.0D && cy == 0.0D && cz == 0.0D) {
			cx = player.getPersistentData().m_128459_(TAG_DOMAIN_CENTER_X);
			cy = player.getPersistentData().m_128459_(TAG_DOMAIN_CENTER_Y);
			cz = player.getPersistentData().m_128459_(TAG_DOMAIN_CENTER_Z);
		}
		if (cx == 0.0D && cy == 0.0D && cz == 0.0D) {
			cx = player.m_20185_();
			cy = player.m_20186_() + 1.0D;
			cz = player.m_20189_();
		}

		double radius = Math.max(8.0D, JujutsucraftModVariables.MapVariables.get(serverLevel).DomainExpansionRadius);
		double apertureRadius = Math.max(6.0D, radius - 1.0D);
		int yTop = Math.min(serverLevel.m_151558_() - 1, Mth.m_14107_(cy + radius + 2.0D));
		int yBottom = Math.max(serverLevel.m_141937_(), Mth.m_14107_(cy));
		// The scan square is padded by 2 beyond the aperture; the distance test inside trims it
		// back to a circle.
		int range = Mth.m_14165_(apertureRadius) + 2;

		for (int y = yBottom; y <= yTop + 1; y++) {
			for (int dx = -range; dx <= range; dx++) {
				for (int dz = -range; dz <= range; dz++) {
					// Only horizontal offsets count, so the hole is a straight vertical cylinder
					// rather than a sphere.
					double dist = dx * dx + dz * dz;
					if (dist > apertureRadius * apertureRadius)
						continue;

					BlockPos pos = BlockPos.m_274561_(cx + dx, y, cz + dz);
					BlockState state = serverLevel.m_8055_(pos);

					if (isZeusDomainVisualBlock(state)) {
						serverLevel.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
					}
				}
			}
		}
	}

	/**
	 * Visuals only, with no damage, centred two blocks above the player rather than on the domain
	 * center.
	 */
	private static void triggerDomainOpeningVisual(Player player) {
		if (!(player.m_9236_() instanceof ServerLevel serverLevel))
			return;
		Vec3 center = player.m_20182_().m_82520_(0.0D, 2.0D, 0.0D);
		spawnElectricPulseParticles(serverLevel, center, 70, 4.0D);
		spawnCageColumns(serverLevel, center, 10.0D, 24, 8);
		spawnElectricRingParticles(serverLevel, center, 8.0D, 40, 0.8D, true);
		spawnElectricRingParticles(serverLevel, center, 14.0D, 56, 2.4D, false);
		spawnElectricPulseParticles(serverLevel, center.m_82520_(0.0D, 2.0D, 0.0D), 90, 5.5D);
		spawnOpenTopDomeShellParticles(serverLevel, center.m_82520_(0.0D, 1.0D, 0.0D), 14.0D, 10, 30, 0.9D);
		spawnOpenTopDomeShellParticles(serverLevel, center, 20.0D, 22, 64, 0.95D);
		playElectricShock(serverLevel, center, 4.0F, 0.7F);
		playThunder(serverLevel, center);
	}

	/**
	 * Ends a native cast. If no domain effect is present but Zeus domain markers remain, leftover
	 * blocks around the player are removed first. Afterwards the forced press is released, the
	 * cast flag and "skill" are cleared, and the CURSED_TECHNIQUE effect is removed.
	 */
	private static void clearNativeTechniqueState(Player player) {
		if (player != null && !player.m_9236_().m_5776_() && player.m_9236_() instanceof ServerLevel serverLevel) {
			boolean hasDomainEffect = player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
			boolean zeusDomainContext = player.getPersistentData().m_128471_(TAG_DOMAIN_CAST_STARTED)
					|| player.getPersistentData().m_128471_(TAG_DOMAIN_ACTIVE)
					|| player.getPersistentData().m_128454_("jjkur_zeus_domain_tick") > 0L
					|| player.getPersistentData().m_128459_("select") == ZEUS_DOMAIN_STYLE_ID
					|| player.getPersistentData().m_128459_("skill_domain") == ZEUS_DOMAIN_STYLE_ID
					|| player.getPersistentData().m_128459_("jjkur_zeus_domain_center_x") != 0.0D
					|| player.getPersistentData().m_128459_("jjkur_zeus_domain_center_y") != 0.0D
					|| player.getPersistentData().m_128459_("jjkur_zeus_domain_center_z") != 0.0D;

			if (!hasDomainEffect && zeusDomainContext) {
				cleanupZeusDomainVisualBlocks(serverLevel, player, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_());
			}
		}

		releaseForcedDomainPress(player);
		player.getPersistentData().m_128379_(TAG_DOMAIN_CAST_STARTED, false);
		player.getPersistentData().m_128347_("skill", 0.0D);
		player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
	}

	/**
	 * Refuses while a domain effect is active. Otherwise it resets the domain tags, marks the cast
	 * and forces "PRESS_Z". It writes skill code 11120, which executeNative decodes as case 20,
	 * and the style id. It then resets the host counters and applies an unending CURSED_TECHNIQUE
	 * effect.
	 */
	private static boolean beginZeusDomainCast(Player player) {
		if (player == null || player.m_9236_().m_5776_())
			return false;
		if (player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()))
			return false;

		player.getPersistentData().m_128379_(TAG_DOMAIN_ACTIVE, false);
		player.getPersistentData().m_128356_("jjkur_zeus_domain_tick", 0L);
		player.getPersistentData().m_128347_("jjkur_zeus_domain_center_x", 0.0D);
		player.getPersistentData().m_128347_("jjkur_zeus_domain_center_y", 0.0D);
		player.getPersistentData().m_128347_("jjkur_zeus_domain_center_z", 0.0D);
		player.getPersistentData().m_128379_(TAG_DOMAIN_CAST_STARTED, true);
		player.getPersistentData().m_128379_(TAG_FORCE_DOMAIN_PRESS, true);
		player.getPersistentData().m_128379_("PRESS_Z", true);
		player.getPersistentData().m_128347_("skill", 11120.0D);
		player.getPersistentData().m_128347_("select", ZEUS_DOMAIN_STYLE_ID);

		ResetCounterProcedure.execute(player);

		// Integer.MAX_VALUE duration; clearNativeTechniqueState removes the effect explicitly
		// rather than leaving it to expire.
		player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), Integer.MAX_VALUE, 0, false, false));
		return true;
	}

	/**
	 * No-op unless this class set TAG_FORCE_DOMAIN_PRESS, so a "PRESS_Z" set elsewhere is not
	 * cleared here.
	 */
	private static void releaseForcedDomainPress(Player player) {
		if (player == null)
			return;
		if (!player.getPersistentData().m_128471_(TAG_FORCE_DOMAIN_PRESS))
			return;
		player.getPersistentData().m_128379_(TAG_FORCE_DOMAIN_PRESS, false);
		player.getPersistentData().m_128379_("PRESS_Z", false);
	}

	/**
	 * Aims up to 14 blocks, scaled by range, then stacks visuals, a tight bolt cluster 5 blocks
	 * above the point and a wider scatter of bolts around it. Each living entity within 10 blocks,
	 * nearest first, takes direct damage before the general shock and a small crater.
	 */
	private static void thunderfallBurst(Player player, int bolts) {
		if (!(player.m_9236_() instanceof ServerLevel serverLevel))
			return;
		Vec3 center = getAimCenter(player, 14.0D, 2.0D);
		spawnElectricPulseParticles(serverLevel, center, 30, 2.2D);
		spawnElectricRingParticles(serverLevel, center, 4.0D, 24, 0.7D, true);
		spawnElectricRingParticles(serverLevel, center, 7.0D, 32, 1.4D, false);
		CustomTechniqueScaffoldSupport.spawnImpactBurst(serverLevel, center, ParticleTypes.f_175830_, ParticleTypes.f_123747_, 3.4D, 40);
		CustomTechniqueScaffoldSupport.spawnShockwave(serverLevel, center, ParticleTypes.f_175830_, ParticleTypes.f_123810_, 5.6D, 30);
		// minRadius 0 and maxRadius 3 keep these 12 bolts close to the column above the point.
		summonLightningBurst(serverLevel, center.m_82520_(0.0D, 5.0D, 0.0D), 12, 0.0D, 3.0D, 1.0D, getCause(player));
		summonLightningBurst(serverLevel, center, bolts, 2.0D, 10.0D, 2.0D, getCause(player));
		// Entities reached here take both the 13-base hit and the later 9.5-base shockNearby hit.
		for (LivingEntity living : getSortedLivingTargets(serverLevel, center, 10.0D, player)) {
			spawnArcParticles(serverLevel, center.m_82520_(0.0D, 1.2D, 0.0D), living.m_20182_().m_82520_(0.0D, 1.0D, 0.0D), 10);
			living.m_6469_(serverLevel.m_269111_().m_269548_(), scaledZeusDamage(player, 13.0F));
			living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 1, false, false));
			living.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 12, 0, false, false));
			knockAway(living, center, 0.45D, 0.25D);
		}
		shockNearby(serverLevel, player, center, 10.0D, 9.5F);
		CustomTechniqueScaffoldSupport.destroyBlocksCylinder(serverLevel, center, 2.4D, 1, 2, player);
		playElectricShock(serverLevel, center, 2.2F, 0.95F);
		playThunder(serverLevel, center);
	}

	/**
	 * Pulls every living entity in a 40-block box toward the aim point before the bolts land, so
	 * the burst, the two rings and the crater strike them clustered. Entities within 18 blocks
	 * take both affectEnemies and shockNearby damage.
	 */
	private static void stormCage(Player player, int bolts) {
		if (!(player.m_9236_() instanceof ServerLevel serverLevel))
			return;
		Vec3 center = getAimCenter(player, 18.0D, 1.0D);
		spawnCageColumns(serverLevel, center, 8.0D, 18, 6);
		spawnCageColumns(serverLevel, center, 13.0D, 24, 7);
		spawnElectricRingParticles(serverLevel, center, 6.0D, 32, 0.8D, false);
		spawnElectricRingParticles(serverLevel, center, 12.0D, 48, 1.8D, true);
		CustomTechniqueScaffoldSupport.spawnImpactBurst(serverLevel, center, ParticleTypes.f_175830_, ParticleTypes.f_123747_, 4.2D, 52);
		CustomTechniqueScaffoldSupport.spawnShockwave(serverLevel, center, ParticleTypes.f_175830_, ParticleTypes.f_123810_, 7.0D, 36);
		for (LivingEntity living : serverLevel.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(20.0D), e -> e != player)) {
			pullToward(living, center, 0.65D);
			living.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 30, 0, false, false));
			living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 2, false, false));
		}
		summonLightningBurst(serverLevel, center, bolts, 3.0D, 16.0D, 3.0D, getCause(player));
		summonLightningRing(serverLevel, center, 32, 6.0D, getCause(player));
		summonLightningRing(serverLevel, center, 48, 12.0D, getCause(player));
		summonLightningBurst(serverLevel, center.m_82520_(0.0D, 2.0D, 0.0D), 40, 4.0D, 13.0D, 3.0D, getCause(player));
		affectEnemies(serverLevel, player, center, 18.0D, true, 5.0F);
		shockNearby(serverLevel, player, center, 18.0D, 12.0F);
		CustomTechniqueScaffoldSupport.destroyBlocksCylinder(serverLevel, center, 3.6D, 1, 2, player);
		playElectricShock(serverLevel, center, 3.0F, 0.8F);
		playThunder(serverLevel, center);
	}

	/**
	 * Chains lightning through up to 40 targets, ordered by distance from the aim point, drawing
	 * each arc from the previous target. A target already carrying the f_19619_ effect takes 22
	 * base damage instead of 14 and gets an extra bolt and a small crater. Every target is then
	 * given that effect again for 100 ticks. The nearest target becomes the anchor for the delayed
	 * pulse storm.
	 */
	private static void judgementChain(Player player) {
		if (!(player.m_9236_() instanceof ServerLevel serverLevel))
			return;
		Vec3 center = getAimCenter(player, 10.0D, 1.0D);
		AABB box = new AABB(center, center).m_82400_(24.0D);
		int struck = 0;
		Vec3 previous = center.m_82520_(0.0D, 1.0D, 0.0D);
		Vec3 chainAnchor = null;
		for (LivingEntity living : getSortedLivingTargets(serverLevel, box, center, player)) {
			Vec3 targetPos = living.m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
			if (chainAnchor == null) {
				chainAnchor = targetPos;
			}
			spawnArcParticles(serverLevel, previous, targetPos, 12);
			summonLightning(serverLevel, living.m_20185_(), living.m_20186_(), living.m_20189_(), getCause(player));
			struck++;
			// Every second target struck (2nd, 4th, and so on) gets an extra offset bolt.
			if (struck % 2 == 0) {
				summonLightning(serverLevel, living.m_20185_() + 1.5D, living.m_20186_(), living.m_20189_() - 1.5D, getCause(player));
			}
			// Read before the new effect is applied, so a target first hit in this call never
			// counts as marked.
			boolean alreadyMarked = living.m_21023_(MobEffects.f_19619_);
			living.m_6469_(serverLevel.m_269111_().m_269548_(), scaledZeusDamage(player, alreadyMarked ? 22.0F : 14.0F));
			living.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 100, 0, false, false));
			living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 2, false, false));
			living.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 1, false, false));
			if (alreadyMarked) {
				summonLightning(serverLevel, living.m_20185_() - 1.0D, living.m_20186_(), living.m_20189_() + 1.0D, getCause(player));
				spawnElectricPulseParticles(serverLevel, targetPos, 14, 1.0D);
				CustomTechniqueScaffoldSupport.destroyBlocksSphere(serverLevel, targetPos, 1.25D, player);
			}
			knockAway(living, center, 0.2D, 0.1D);
			previous = targetPos;
			if (struck >= 40)
				break;
		}
		spawnElectricPulseParticles(serverLevel, center, 20, 2.5D);
		CustomTechniqueScaffoldSupport.spawnImpactBurst(serverLevel, center, ParticleTypes.f_175830_, ParticleTypes.f_123747_, 2.8D, 28);
		summonLightningBurst(serverLevel, center, 60, 1.0D, 10.0D, 1.0D, getCause(player));
		if (chainAnchor != null) {
			createJudgementAnchorStorm(serverLevel, player, chainAnchor);
		}
		playElectricShock(serverLevel, center, 1.8F, 1.1F);
		playThunder(serverLevel, center);
	}

	/**
	 * Fires a straight 66-block beam along the look direction in 30 steps of 2.2 blocks, with a
	 * bolt at each step and two side bolts every 5th step (6 pairs). The 1.8 boxes around
	 * neighbouring steps overlap, so hitTargets limits each entity to one 20-base hit per cast.
	 */
	private static void railOfHeaven(Player player) {
		if (!(player.m_9236_() instanceof ServerLevel serverLevel))
			return;
		Vec3 start = player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
		Vec3 look = player.m_20252_(1.0F).m_82541_();
		// 66 equals 30 × 2.2, so end matches the last step point.
		Vec3 end = start.m_82549_(look.m_82490_(66.0D));
		Set<Integer> hitTargets = new HashSet<>();
		for (int i = 1; i <= 30; i++) {
			Vec3 p = start.m_82549_(look.m_82490_(i * 2.2D));
			spawnBeamSegmentParticles(serverLevel, p, i);
			summonLightning(serverLevel, p.f_82479_, p.f_82480_, p.f_82481_, getCause(player));
			if (i % 5 == 0) {
				summonLightning(serverLevel, p.f_82479_ + 2.0D, p.f_82480_, p.f_82481_, getCause(player));
				summonLightning(serverLevel, p.f_82479_ - 2.0D, p.f_82480_, p.f_82481_, getCause(player));
			}
			for (LivingEntity living : serverLevel.m_6443_(LivingEntity.class, new AABB(p, p).m_82400_(1.8D), e -> e != player)) {
				// Keyed by the m_19879_ id; add returns false for a repeat.
				if (!hitTargets.add(living.m_19879_()))
					continue;
				living.m_6469_(serverLevel.m_269111_().m_269548_(), scaledZeusDamage(player, 20.0F));
				living.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 120, 0, false, false));
				living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 50, 1, false, false));
				// Replaces the target's velocity instead of adding to it, unlike knockAway.
				living.m_20256_(look.m_82490_(1.25D).m_82520_(0.0D, 0.2D, 0.0D));
				spawnElectricPulseParticles(serverLevel, living.m_20182_().m_82520_(0.0D, 1.0D, 0.0D), 10, 0.8D);
			}
		}
		CustomTechniqueScaffoldSupport.spawnLineBurst(serverLevel, start, end, ParticleTypes.f_175830_, ParticleTypes.f_123810_, 26, 0.14D, 0.01D);
		CustomTechniqueScaffoldSupport.destroyBlocksAlongLine(serverLevel, start, end, 1.05D, player);
		CustomTechniqueScaffoldSupport.destroyBlocksSphere(serverLevel, end, 2.8D, player);
		player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 100, 2, false, false));
		player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 100, 2, false, false));
		player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 1, false, false));
		playElectricShock(serverLevel, start, 2.5F, 1.2F);
		playThunder(serverLevel, start);
	}

	/**
	 * One-time opening of the domain at storm tick 1. It calls serverLevel.m_8606_ with 0 and 6000
	 * and gives the caster four 600-tick effects. It then places 220 burst bolts, three rings
	 * totalling 192 bolts and 56 rain bolts, and deals damage within 26 and 22 blocks.
	 */
	private static void olympusTempestDomain(Player player) {
		if (!(player.m_9236_() instanceof ServerLevel serverLevel))
			return;
		Vec3 center = getZeusDomainCenter(player, player.m_20182_());
		serverLevel.m_8606_(0, 6000, true, true);
		player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 600, 5, false, false));
		player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 600, 4, false, false));
		player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 600, 3, false, false));
		player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 600, 0, false, false));
		spawnCageColumns(serverLevel, center.m_82520_(0.0D, 1.0D, 0.0D), 14.0D, 32, 9);
		spawnElectricPulseParticles(serverLevel, center.m_82520_(0.0D, 1.0D, 0.0D), 80, 5.0D);
		spawnOpenTopDomeShellParticles(serverLevel, center.m_82520_(0.0D, 1.0D, 0.0D), 26.0D, 22, 88, 1.0D);
		summonLightningBurst(serverLevel, center.m_82520_(0.0D, 3.0D, 0.0D), 220, 4.0D, 20.0D, 5.0D, getCause(player));
		summonLightningRing(serverLevel, center, 48, 8.0D, getCause(player));
		summonLightningRing(serverLevel, center, 64, 14.0D, getCause(player));
		summonLightningRing(serverLevel, center, 80, 20.0D, getCause(player));
		summonDomainRain(serverLevel, center.m_82520_(0.0D, 1.0D, 0.0D), 20.0D, 56, getCause(player));
		affectEnemies(serverLevel, player, center, 26.0D, false, 6.0F);
		shockNearby(serverLevel, player, center, 22.0D, 17.0F);
		playElectricShock(serverLevel, center, 4.0F, 0.85F);
		playThunder(serverLevel, center);
		send(player, "Zeus Domain aberta: tempesade absoluta.");
	}

	/**
	 * Alternates the two addon particle types by step parity and adds extra vanilla particles on
	 * every 4th and every 6th step.
	 */
	private static void spawnBeamSegmentParticles(ServerLevel serverLevel, Vec3 pos, int step) {
		if (step % 2 == 0) {
			sendParticle(serverLevel, JujutsucraftaddonModParticleTypes.THUNDER_BLUE.get(), pos, 2, 0.20D, 0.20D, 0.20D, 0.02D);
		} else {
			sendParticle(serverLevel, JujutsucraftaddonModParticleTypes.THUNDER_BLUEE.get(), pos, 2, 0.25D, 0.25D, 0.25D, 0.02D);
		}
		serverLevel.m_8767_(ParticleTypes.f_175830_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 4, 0.15D, 0.15D, 0.15D, 0.02D);
		if (step % 4 == 0) {
			serverLevel.m_8767_(ParticleTypes.f_123810_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 2, 0.12D, 0.12D, 0.12D, 0.01D);
		}
		if (step % 6 == 0) {
			serverLevel.m_8767_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
		}
	}

	/**
	 * Particle counts derive from count: with 30 it sends 15 blue, 10 white, 30 of the first
	 * vanilla type and 6 of the last. The floors of 1 and 2 keep small counts visible.
	 */
	private static void spawnElectricPulseParticles(ServerLevel serverLevel, Vec3 center, int count, double spread) {
		sendParticle(serverLevel, JujutsucraftaddonModParticleTypes.THUNDER_BLUE.get(), center, Math.max(1, count / 2), spread, 1.0D, spread, 0.03D);
		sendParticle(serverLevel, JujutsucraftaddonModParticleTypes.THUNDER_WHITE.get(), center, Math.max(1, count / 3), spread * 0.8D, 0.8D, spread * 0.8D, 0.02D);
		serverLevel.m_8767_(ParticleTypes.f_175830_, center.f_82479_, center.f_82480_, center.f_82481_, count, spread, 1.1D, spread, 0.03D);
		serverLevel.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_, center.f_82481_, Math.max(2, count / 5), spread * 0.5D, 0.7D, spread * 0.5D, 0.01D);
	}

	/**
	 * Evenly spaced points on a horizontal circle at center height plus yOffset; whiteCore picks
	 * the white particle type instead of blue.
	 */
	private static void spawnElectricRingParticles(ServerLevel serverLevel, Vec3 center, double radius, int points, double yOffset, boolean whiteCore) {
		for (int i = 0; i < points; i++) {
			double angle = (Math.PI * 2.0D) * (i / (double) Math.max(1, points));
			Vec3 p = new Vec3(center.f_82479_ + Math.cos(angle) * radius, center.f_82480_ + yOffset, center.f_82481_ + Math.sin(angle) * radius);
			sendParticle(serverLevel, whiteCore ? JujutsucraftaddonModParticleTypes.THUNDER_WHITE.get() : JujutsucraftaddonModParticleTypes.THUNDER_BLUE.get(), p, 0, 0.0D, 0.0D, 0.0D, 1.0D);
			serverLevel.m_8767_(ParticleTypes.f_175830_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.03D, 0.03D, 0.03D, 0.0D);
		}
	}

	/**
	 * Vertical particle columns spaced evenly around a circle, each heightSteps points tall at
	 * 1.25-block spacing; vanilla particles are added on even steps only.
	 */
	private static void spawnCageColumns(ServerLevel serverLevel, Vec3 center, double radius, int columns, int heightSteps) {
		for (int i = 0; i < columns; i++) {
			double angle = (Math.PI * 2.0D) * (i / (double) Math.max(1, columns));
			double x = center.f_82479_ + Math.cos(angle) * radius;
			double z = center.f_82481_ + Math.sin(angle) * radius;
			for (int h = 0; h < heightSteps; h++) {
				double y = center.f_82480_ + h * 1.25D;
				Vec3 p = new Vec3(x, y, z);
				sendParticle(serverLevel, JujutsucraftaddonModParticleTypes.THUNDER_BLUE.get(), p, 0, 0.0D, 0.0D, 0.0D, 1.0D);
				if (h % 2 == 0) {
					serverLevel.m_8767_(ParticleTypes.f_175830_, x, y, z, 1, 0.04D, 0.04D, 0.04D, 0.0D);
				}
			}
		}
	}

	/**
	 * Builds a dome from horizontal rings. ringCount is at least 4, so ringCount − 1 is never
	 * zero. Each ring's point count scales with sin(phi), using at least 0.18 of points and never
	 * fewer than 8. With 40 points, a ring at sin(phi) = 1 gets 40 and one at the top pole gets
	 * max(8, round(7.2)) = 8. verticalScale squashes only the height, and a base ring is added at
	 * 96% of the radius.
	 */
	private static void spawnOpenTopDomeShellParticles(ServerLevel serverLevel, Vec3 center, double radius, int rings, int pointsPerRing, double verticalScale) {
		int ringCount = Math.max(4, rings);
		int points = Math.max(12, pointsPerRing);
		for (int r = 0; r < ringCount; r++) {
			double t = r / (double) (ringCount - 1);
			// polar angle stops short of the bottom pole, leaving the shell open
			double phi = t * 2.57610597594363D;
			double ringRadius = Math.sin(phi) * radius;
			double y = center.f_82480_ + (Math.cos(phi) * radius * verticalScale);
			int ringPoints = Math.max(8, (int) Math.round(points * Math.max(0.18D, Math.sin(phi))));
			for (int i = 0; i < ringPoints; i++) {
				double angle = (Math.PI * 2.0D) * (i / (double) ringPoints);
				Vec3 p = new Vec3(center.f_82479_ + Math.cos(angle) * ringRadius, y, center.f_82481_ + Math.sin(angle) * ringRadius);
				sendParticle(serverLevel, JujutsucraftaddonModParticleTypes.THUNDER_BLUE.get(), p, 0, 0.0D, 0.0D, 0.0D, 1.0D);
				if (i % 2 == 0) {
					serverLevel.m_8767_(ParticleTypes.f_175830_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.03D, 0.03D, 0.03D, 0.0D);
				}
			}
		}
		spawnElectricRingParticles(serverLevel, center, radius * 0.96D, Math.max(24, points / 2), 0.4D, true);
	}

	/**
	 * Bolts fall at random points within radius, between 7 and 17 blocks above the center. The
	 * square root of a uniform value spreads them evenly over the disc area, and at least one bolt
	 * is placed.
	 */
	private static void summonDomainRain(ServerLevel serverLevel, Vec3 center, double radius, int bolts, ServerPlayer cause) {
		RandomSource random = serverLevel.m_213780_();
		int count = Math.max(1, bolts);
		for (int i = 0; i < count; i++) {
			double angle = random.m_188500_() * Math.PI * 2.0D;
			double dist = Math.sqrt(random.m_188500_()) * radius;
			double x = center.f_82479_ + Math.cos(angle) * dist;
			double z = center.f_82481_ + Math.sin(angle) * dist;
			double y = center.f_82480_ + 7.0D + random.m_188500_() * 10.0D;
			summonLightning(serverLevel, x, y, z, cause);
		}
	}

	/**
	 * Hits the anchor at once, then queues 8 follow-up pulses 5 ticks apart (ticks 5 to 40) that
	 * grow with their index. Pulse 8, for example, summons 26 burst bolts and a 14-bolt ring of
	 * radius 3.2, and hits within 6.1 and 6.6 blocks for 8.6 and 9.6 base damage. Each queued
	 * pulse first checks that the player is still in the same level and passes m_6084_; otherwise
	 * it does nothing.
	 */
	private static void createJudgementAnchorStorm(ServerLevel serverLevel, Player player, Vec3 anchor) {
		if (serverLevel == null || player == null)
			return;
		Vec3 center = new Vec3(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
		// Captured once, so the queued pulses keep crediting the same ServerPlayer.
		ServerPlayer cause = getCause(player);
		spawnCageColumns(serverLevel, center, 3.5D, 10, 5);
		spawnElectricRingParticles(serverLevel, center, 2.6D, 18, 0.5D, true);
		summonLightningRing(serverLevel, center, 8, 2.2D, cause);
		affectEnemies(serverLevel, player, center, 4.0D, true, 4.0F);
		shockNearby(serverLevel, player, center, 4.5D, 5.0F);

		for (int pulse = 1; pulse <= 8; pulse++) {
			// Effectively final copy, so the lambda can read the loop counter.
			int pulseIndex = pulse;
			JujutsucraftaddonMod.queueServerWork(pulse * 5, () -> {
				if (!(player.m_9236_() instanceof ServerLevel queuedLevel) || queuedLevel != serverLevel || !player.m_6084_())
					return;
				Vec3 pulseCenter = center;
				summonLightningBurst(queuedLevel, pulseCenter, 10 + pulseIndex * 2, 0.4D, 2.8D, 1.4D, cause);
				summonLightningRing(queuedLevel, pulseCenter, 6 + pulseIndex, 2.0D + Math.min(1.4D, pulseIndex * 0.15D), cause);
				spawnElectricRingParticles(queuedLevel, pulseCenter, 2.2D + Math.min(1.5D, pulseIndex * 0.18D), 20 + pulseIndex * 2, 0.6D + (pulseIndex * 0.08D),
						(pulseIndex % 2) == 0);
				spawnArcParticles(queuedLevel, pulseCenter.m_82520_(0.0D, 2.0D, 0.0D), pulseCenter.m_82520_(0.0D, 0.3D, 0.0D), 10);
				affectEnemies(queuedLevel, player, pulseCenter, 4.5D + pulseIndex * 0.2D, true, 3.0F + (pulseIndex * 0.7F));
				shockNearby(queuedLevel, player, pulseCenter, 5.0D + pulseIndex * 0.2D, 4.8F + (pulseIndex * 0.6F));
				if ((pulseIndex % 2) == 0) {
					playElectricShock(queuedLevel, pulseCenter, 1.2F, 1.05F);
				}
			});
		}
	}

	/**
	 * Zig-zag arc: points along the line are pushed sideways by sin(t·4π)·0.35, giving two full
	 * waves over the length. side is the horizontal perpendicular; a vertical line has none, so
	 * the x axis is used instead. Lines shorter than 0.001 are skipped.
	 */
	private static void spawnArcParticles(ServerLevel serverLevel, Vec3 from, Vec3 to, int segments) {
		Vec3 dir = to.m_82546_(from);
		double len = dir.m_82553_();
		if (len < 0.001D)
			return;
		Vec3 unit = dir.m_82541_();
		Vec3 side = new Vec3(-unit.f_82481_, 0.0D, unit.f_82479_);
		if (side.m_82556_() < 0.001D) {
			side = new Vec3(1.0D, 0.0D, 0.0D);
		} else {
			side = side.m_82541_();
		}
		for (int i = 0; i <= segments; i++) {
			double t = i / (double) Math.max(1, segments);
			Vec3 p = from.m_82549_(unit.m_82490_(len * t));
			p = p.m_82549_(side.m_82490_(Math.sin(t * Math.PI * 4.0D) * 0.35D));
			sendParticle(serverLevel, JujutsucraftaddonModParticleTypes.THUNDER_BLUEE.get(), p, 0, 0.0D, 0.0D, 0.0D, 1.0D);
			if (i % 2 == 0) {
				serverLevel.m_8767_(ParticleTypes.f_175830_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.02D, 0.02D, 0.02D, 0.0D);
			}
		}
	}

	private static void sendParticle(ServerLevel serverLevel, SimpleParticleType particle, Vec3 pos, int count, double dx, double dy, double dz, double speed) {
		serverLevel.m_8767_(particle, pos.f_82479_, pos.f_82480_, pos.f_82481_, count, dx, dy, dz, speed);
	}

	/**
	 * Adds velocity pointing away from center plus an upward term; a target exactly at center is
	 * pushed along +z.
	 */
	private static void knockAway(Entity target, Vec3 center, double strength, double upward) {
		Vec3 diff = target.m_20182_().m_82546_(center);
		if (diff.m_82556_() < 0.0001D) {
			diff = new Vec3(0.0D, 0.0D, 1.0D);
		}
		target.m_20256_(target.m_20184_().m_82549_(diff.m_82541_().m_82490_(strength)).m_82520_(0.0D, upward, 0.0D));
		target.f_19864_ = true;
	}

	/**
	 * Mirrors knockAway but pulls toward center with a fixed 0.1 lift; a target exactly at center
	 * is left unchanged.
	 */
	private static void pullToward(Entity target, Vec3 center, double strength) {
		Vec3 diff = center.m_82546_(target.m_20182_());
		if (diff.m_82556_() < 0.0001D)
			return;
		target.m_20256_(target.m_20184_().m_82549_(diff.m_82541_().m_82490_(strength)).m_82520_(0.0D, 0.1D, 0.0D));
		target.f_19864_ = true;
	}

	/**
	 * Looked up by name on each call; if the sound is not registered, nothing plays.
	 */
	private static void playElectricShock(ServerLevel serverLevel, Vec3 pos, float volume, float pitch) {
		SoundEvent electricShock = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraft:electric_shock"));
		if (electricShock != null) {
			serverLevel.m_5594_(null, BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_), electricShock, SoundSource.PLAYERS, volume, pitch);
		}
	}

	/**
	 * Damage is scaled once before the loop. A zero or negative base skips the hit but still
	 * applies the three 200-tick effects.
	 */
	private static void affectEnemies(ServerLevel serverLevel, Player player, Vec3 center, double radius, boolean levitate, float shockDamage) {
		float scaledShockDamage = scaledZeusDamage(player, shockDamage);
		for (LivingEntity living : serverLevel.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(radius), e -> e != player)) {
			if (scaledShockDamage > 0.0F) {
				living.m_6469_(serverLevel.m_269111_().m_269548_(), scaledShockDamage);
			}
			living.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 200, 0, false, false));
			living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, 3, false, false));
			living.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 200, 2, false, false));
			if (levitate) {
				living.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 40, 0, false, false));
			}
		}
	}

	/**
	 * Unlike affectEnemies, there is no positive-damage check. Only the caster is excluded, so
	 * entities sharing the caster's friend_num are hit too.
	 */
	private static void shockNearby(ServerLevel serverLevel, Player player, Vec3 center, double radius, float damage) {
		float scaledDamage = scaledZeusDamage(player, damage);
		for (LivingEntity living : serverLevel.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(radius), e -> e != player)) {
			living.m_6469_(serverLevel.m_269111_().m_269548_(), scaledDamage);
		}
	}

	private static List<LivingEntity> getSortedLivingTargets(ServerLevel serverLevel, Vec3 center, double radius, Player player) {
		return getSortedLivingTargets(serverLevel, new AABB(center, center).m_82400_(radius), center, player);
	}

	/**
	 * Copied into a new list so it can be sorted, nearest first, by m_20238_ to center.
	 */
	private static List<LivingEntity> getSortedLivingTargets(ServerLevel serverLevel, AABB box, Vec3 center, Player player) {
		List<LivingEntity> targets = new ArrayList<>(serverLevel.m_6443_(LivingEntity.class, box, e -> e != player));
		targets.sort(Comparator.comparingDouble(e -> e.m_20238_(center)));
		return targets;
	}

	/**
	 * Open-mode sure hit: every eligible target whose midpoint lies within the sure-hit radius
	 * gets a bolt at head height, an arc from above the center, combo damage from
	 * nextZeusOpenDomainHeadDamage and short effects. The box query is a cube; the
	 * squared-distance test trims it to a sphere.
	 */
	private static void strikeEntitiesInsideZeusOpenDomainHead(ServerLevel serverLevel, Player player, Vec3 center, double radius, ServerPlayer cause) {
		if (serverLevel == null || player == null || center == null || radius <= 0.0D)
			return;

		double radiusSqr = radius * radius;
		Vec3 origin = center.m_82520_(0.0D, 1.2D, 0.0D);
		for (LivingEntity living : serverLevel.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(radius), e -> e != player)) {
			if (!canZeusDomainSureHitTarget(serverLevel, player, living))
				continue;

			double dx = center.f_82479_ - living.m_20185_();
			// Measures to the entity's y plus half of m_20206_, so tall entities are tested at
			// their middle rather than their feet.
			double dy = center.f_82480_ - (living.m_20186_() + living.m_20206_() * 0.5D);
			double dz = center.f_82481_ - living.m_20189_();
			if (dx * dx + dy * dy + dz * dz > radiusSqr)
				continue;

			// Bolt height is 0.95 of m_20206_ above the feet, with 0.75 as the floor.
			double headY = living.m_20186_() + Math.max(0.75D, living.m_20206_() * 0.95D);
			Vec3 headPos = new Vec3(living.m_20185_(), headY, living.m_20189_());
			summonLightning(serverLevel, living.m_20185_(), headY, living.m_20189_(), cause);
			spawnArcParticles(serverLevel, origin, headPos, 8);
			float sureHitDamage = nextZeusOpenDomainHeadDamage(serverLevel, player, living);
			applyZeusSureHitDamage(serverLevel, player, living, sureHitDamage);
			living.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 40, 0, false, false));
			living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 1, false, false));
			living.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 20, 0, false, false));
		}
	}

	/**
	 * Barrier-mode version of the open strike, with the same eligibility and sphere test. It uses
	 * a fixed 7.5 base damage, scaled once before the loop, and slightly longer effects.
	 */
	private static void strikeEntitiesInsideZeusNormalDomainHead(ServerLevel serverLevel, Player player, Vec3 center, double radius, ServerPlayer cause) {
		if (serverLevel == null || player == null || center == null || radius <= 0.0D)
			return;

		double radiusSqr = radius * radius;
		float sureHitDamage = scaledZeusDamage(player, 7.5F);
		Vec3 origin = center.m_82520_(0.0D, 1.5D, 0.0D);
		for (LivingEntity living : serverLevel.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(radius), e -> e != player)) {
			if (!canZeusDomainSureHitTarget(serverLevel, player, living))
				continue;

			double dx = center.f_82479_ - living.m_20185_();
			double dy = center.f_82480_ - (living.m_20186_() + living.m_20206_() * 0.5D);
			double dz = center.f_82481_ - living.m_20189_();
			if (dx * dx + dy * dy + dz * dz > radiusSqr)
				continue;

			double headY = living.m_20186_() + Math.max(0.8D, living.m_20206_() * 0.98D);
			Vec3 headPos = new Vec3(living.m_20185_(), headY, living.m_20189_());
			summonLightning(serverLevel, living.m_20185_(), headY, living.m_20189_(), cause);
			spawnArcParticles(serverLevel, origin, headPos, 10);
			applyZeusSureHitDamage(serverLevel, player, living, sureHitDamage);
			living.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 50, 0, false, false));
			living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 2, false, false));
			living.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 30, 1, false, false));
		}
	}

	/**
	 * Order matters. The caster, entities failing m_6084_ or passing m_213877_, and players
	 * passing m_7500_ or m_5833_ are refused first. A true from the host
	 * LogicAttackDomainProcedure then admits the target even if it has its own domain or simple
	 * domain; otherwise such targets are skipped. Finally friend_num decides: a caster value of 0
	 * hits everyone, otherwise a target with the same value is spared. Caster 5 spares target 5
	 * but hits targets 0 and 3.
	 */
	private static boolean canZeusDomainSureHitTarget(ServerLevel serverLevel, Player player, LivingEntity living) {
		if (serverLevel == null || player == null || living == null)
			return false;
		if (living == player || !living.m_6084_() || living.m_213877_())
			return false;
		if (living instanceof Player targetPlayer && (targetPlayer.m_7500_() || targetPlayer.m_5833_()))
			return false;

		if (LogicAttackDomainProcedure.execute(serverLevel, player, living))
			return true;

		if (living.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()))
			return false;
		if (living.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()))
			return false;

		double friendNum = player.getPersistentData().m_128459_("friend_num");
		return friendNum == 0.0D || friendNum != living.getPersistentData().m_128459_("friend_num");
	}

	/**
	 * Tries up to three damage sources in turn, stopping at the first that reports a hit. Before
	 * each attempt it zeroes f_19802_ and f_20916_. The third source, built from the player, is
	 * tried only when a player is given.
	 */
	private static void applyZeusSureHitDamage(ServerLevel serverLevel, Player player, LivingEntity living, float damage) {
		if (serverLevel == null || living == null || damage <= 0.0F)
			return;

		living.f_19802_ = 0;
		living.f_20916_ = 0;
		boolean hit = living.m_6469_(serverLevel.m_269111_().m_269548_(), damage);
		if (!hit) {
			living.f_19802_ = 0;
			living.f_20916_ = 0;
			hit = living.m_6469_(serverLevel.m_269111_().m_269425_(), damage);
		}
		if (!hit && player != null) {
			living.f_19802_ = 0;
			living.f_20916_ = 0;
			living.m_6469_(serverLevel.m_269111_().m_269075_(player), damage);
		}
	}

	/**
	 * Per-target combo stored on the target. The stack grows by one when the caster, the session
	 * and a gap of at most 40 ticks all match; otherwise it restarts at 1. Base damage is 2.5 plus
	 * 0.65 per extra stack, capped at 18: stack 1 gives 2.5, stack 10 gives 8.35, and from stack
	 * 25 (18.1) it stays at 18. With strikes every 3 ticks, the 40-tick window keeps the combo
	 * alive while the target stays inside.
	 */
	private static float nextZeusOpenDomainHeadDamage(ServerLevel serverLevel, Player player, LivingEntity living) {
		if (serverLevel == null || player == null || living == null)
			return 0.0F;

		String ownerId = player.m_20149_();
		long session = player.getPersistentData().m_128454_(TAG_DOMAIN_SESSION);
		long now = serverLevel.m_46467_();
		boolean sameOwner = ownerId.equals(living.getPersistentData().m_128461_(TAG_OPEN_DOMAIN_HIT_OWNER));
		boolean sameSession = living.getPersistentData().m_128454_(TAG_OPEN_DOMAIN_HIT_SESSION) == session;
		boolean comboAlive = (now - living.getPersistentData().m_128454_(TAG_OPEN_DOMAIN_HIT_LAST)) <= 40L;
		int stack = sameOwner && sameSession && comboAlive
				? living.getPersistentData().m_128451_(TAG_OPEN_DOMAIN_HIT_STACK) + 1
				: 1;
		// Keeps the stored stack at 30 or below, even if an earlier write was higher.
		stack = Mth.m_14045_(stack, 1, 30);

		living.getPersistentData().m_128359_(TAG_OPEN_DOMAIN_HIT_OWNER, ownerId);
		living.getPersistentData().m_128356_(TAG_OPEN_DOMAIN_HIT_SESSION, session);
		living.getPersistentData().m_128356_(TAG_OPEN_DOMAIN_HIT_LAST, now);
		living.getPersistentData().m_128405_(TAG_OPEN_DOMAIN_HIT_STACK, stack);

		float baseDamage = 2.5F + ((stack - 1) * 0.65F);
		return scaledZeusDamage(player, Math.min(baseDamage, 18.0F));
	}

	private static float scaledZeusDamage(Player player, float baseDamage) {
		if (baseDamage <= 0.0F)
			return baseDamage;
		return (float) (baseDamage * zeusDamageMultiplier(player));
	}

	/**
	 * Multiplier is 1, plus 0.16 per OutputLevel above 1, plus 0.018 per Output point (at most
	 * 1.10), bounded by Mth with 1.0 and 3.9. Example: OutputLevel 3 and Output 50 give 1 + 0.32 +
	 * 0.9 = 2.22.
	 */
	private static double zeusDamageMultiplier(Player player) {
		if (player == null)
			return 1.0D;

		JujutsucraftaddonModVariables.PlayerVariables addonVars = player
				.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		// Negative Output counts as 0 and an OutputLevel below 1 counts as 1, so neither bonus can
		// go negative.
		double outputLevel = Math.max(1.0D, addonVars.OutputLevel);
		double outputValue = Math.max(0.0D, addonVars.Output);

		double levelBonus = Math.max(0.0D, outputLevel - 1.0D) * 0.16D;
		double outputBonus = Math.min(1.10D, outputValue * 0.018D);
		return Mth.m_14008_(1.0D + levelBonus + outputBonus, 1.0D, 3.9D);
	}

	/**
	 * Prefers a target found along the look direction within the scaled distance, with a tolerance
	 * of 12% of that distance but at least 2.1. The point is then 0.6 of the target's m_20206_
	 * above its feet, plus yOffset. Example: base 14 with a 1.76 multiplier gives 24.64 blocks and
	 * a 2.96 tolerance. Without a target, it uses the first block hit by a ray from the eyes, or
	 * the ray's end.
	 */
	private static Vec3 getAimCenter(Player player, double distance, double yOffset) {
		double scaledDistance = scaledZeusRange(player, distance);
		LivingEntity lockedTarget = CustomTechniqueScaffoldSupport.findLookTarget(player, scaledDistance, Math.max(2.1D, scaledDistance * 0.12D));
		if (lockedTarget != null) {
			Vec3 center = lockedTarget.m_20191_().m_82399_();
			return new Vec3(center.f_82479_, lockedTarget.m_20186_() + lockedTarget.m_20206_() * 0.6D + yOffset, center.f_82481_);
		}

		Vec3 eye = player.m_20299_(1.0F);
		Vec3 end = eye.m_82549_(player.m_20252_(1.0F).m_82490_(scaledDistance));
		HitResult hit = player.m_9236_().m_45547_(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
		Vec3 point = hit != null ? hit.m_82450_() : end;
		return new Vec3(point.f_82479_, point.f_82480_ + yOffset, point.f_82481_);
	}

	private static double scaledZeusRange(Player player, double baseRange) {
		if (player == null || baseRange <= 0.0D)
			return baseRange;
		return baseRange * zeusRangeMultiplier(player);
	}

	/**
	 * Same shape as the damage multiplier but with 0.08 per level, 0.012 per Output point (at most
	 * 0.85) and a 2.25 cap. OutputLevel 3 and Output 50 give 1 + 0.16 + 0.6 = 1.76.
	 */
	private static double zeusRangeMultiplier(Player player) {
		if (player == null)
			return 1.0D;

		JujutsucraftaddonModVariables.PlayerVariables addonVars = player
				.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		double outputLevel = Math.max(1.0D, addonVars.OutputLevel);
		double outputValue = Math.max(0.0D, addonVars.Output);

		double levelBonus = Math.max(0.0D, outputLevel - 1.0D) * 0.08D;
		double outputBonus = Math.min(0.85D, outputValue * 0.012D);
		return Mth.m_14008_(1.0D + levelBonus + outputBonus, 1.0D, 2.25D);
	}

	/**
	 * Each bolt takes a random angle, a radius that Mth places between minRadius and maxRadius
	 * from a random fraction, and a height offset within ±yJitter.
	 */
	private static void summonLightningBurst(ServerLevel serverLevel, Vec3 center, int bolts, double minRadius, double maxRadius, double yJitter, ServerPlayer cause) {
		RandomSource random = serverLevel.m_213780_();
		for (int i = 0; i < bolts; i++) {
			double angle = random.m_188500_() * Math.PI * 2.0D;
			double radius = Mth.m_14139_(random.m_188500_(), minRadius, maxRadius);
			double x = center.f_82479_ + Math.cos(angle) * radius;
			double z = center.f_82481_ + Math.sin(angle) * radius;
			double y = center.f_82480_ + (random.m_188500_() * 2.0D - 1.0D) * yJitter;
			summonLightning(serverLevel, x, y, z, cause);
		}
	}

	/**
	 * Evenly spaced bolts on a circle, all one block above center height.
	 */
	private static void summonLightningRing(ServerLevel serverLevel, Vec3 center, int bolts, double radius, ServerPlayer cause) {
		for (int i = 0; i < bolts; i++) {
			double angle = (Math.PI * 2.0D) * (i / (double) Math.max(1, bolts));
			summonLightning(serverLevel, center.f_82479_ + Math.cos(angle) * radius, center.f_82480_ + 1.0D, center.f_82481_ + Math.sin(angle) * radius, cause);
		}
	}

	/**
	 * Skips positions that fail serverLevel.m_46805_; otherwise it spawns a bolt and credits cause
	 * when one is given.
	 */
	private static void summonLightning(ServerLevel serverLevel, double x, double y, double z, ServerPlayer cause) {
		if (!serverLevel.m_46805_(BlockPos.m_274561_(x, y, z)))
			return;
		LightningBolt bolt = EntityType.f_20465_.m_20615_(serverLevel);
		if (bolt == null)
			return;
		bolt.m_6027_(x, y, z);
		if (cause != null) {
			bolt.m_20879_(cause);
		}
		serverLevel.m_7967_(bolt);
	}

	/**
	 * Two sounds at the point on the WEATHER channel, at volumes 4 and 3.
	 */
	private static void playThunder(ServerLevel serverLevel, Vec3 pos) {
		serverLevel.m_5594_(null, BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_), SoundEvents.f_12090_, SoundSource.WEATHER, 4.0F, 0.9F);
		serverLevel.m_5594_(null, BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_), SoundEvents.f_12089_, SoundSource.WEATHER, 3.0F, 1.2F);
	}

	/**
	 * A null name becomes "Zeus"; the new value is pushed through syncPlayerVariables.
	 */
	private static void setSelectedSkillName(Player player, String skillName) {
		if (skillName == null) {
			skillName = "Zeus";
		}
		final String selected = skillName;
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.PlayerSelectCurseTechniqueName = selected;
			capability.syncPlayerVariables(player);
		});
	}

	private static void setSelectedSkillSlotAndCost(Player player, double slot, double cost) {
		if (player == null)
			return;
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.PlayerSelectCurseTechnique = slot;
			capability.PlayerSelectCurseTechniqueCost = Math.max(0.0D, cost);
			capability.syncPlayerVariables(player);
		});
	}

	private static void consumeCe(Player player, double cost) {
		if (cost <= 0.0D)
			return;
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.PlayerCursePower = Math.max(0.0D, capability.PlayerCursePower - cost);
			capability.syncPlayerVariables(player);
		});
	}

	/**
	 * Host COOLDOWN_TIME effect for the given ticks, kept apart from the tag gate in
	 * trySkillCooldown.
	 */
	private static void applyCooldown(Player player, int ticks) {
		if (ticks <= 0 || player.m_9236_().m_5776_())
			return;
		player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), ticks, 0, false, false));
	}

	/**
	 * Returns false without stamping when fewer than minTicks have passed; on success it stamps
	 * the current world time.
	 */
	private static boolean trySkillCooldown(Player player, long minTicks) {
		Level level = player.m_9236_();
		long now = level.m_46467_();
		long last = player.getPersistentData().m_128454_(TAG_LAST_SKILL_TICK);
		if (now - last < minTicks)
			return false;
		player.getPersistentData().m_128356_(TAG_LAST_SKILL_TICK, now);
		return true;
	}

	private static boolean tryDomainCooldown(Player player, long minTicks) {
		Level level = player.m_9236_();
		long now = level.m_46467_();
		long last = player.getPersistentData().m_128454_(TAG_LAST_DOMAIN_TICK);
		if (now - last < minTicks)
			return false;
		player.getPersistentData().m_128356_(TAG_LAST_DOMAIN_TICK, now);
		return true;
	}

	/**
	 * Same check as trySkillCooldown but with its own tag, so the opening visuals do not use up
	 * the skill window.
	 */
	private static boolean tryOpeningVisualThrottle(Player player, long minTicks) {
		if (player == null)
			return false;
		Level level = player.m_9236_();
		long now = level.m_46467_();
		long last = player.getPersistentData().m_128454_(TAG_DOMAIN_OPENING_VISUAL_TICK);
		if (now - last < minTicks)
			return false;
		player.getPersistentData().m_128356_(TAG_DOMAIN_OPENING_VISUAL_TICK, now);
		return true;
	}

	/**
	 * Returns null for a non-server player; bolts then carry no owner.
	 */
	private static ServerPlayer getCause(Player player) {
		return player instanceof ServerPlayer serverPlayer ? serverPlayer : null;
	}

	/**
	 * Messages are sent only on the server side.
	 */
	private static void send(Player player, String message) {
		if (player == null || player.m_9236_().m_5776_())
			return;
		player.m_5661_(Component.m_237113_(message), false);
	}
}
