/*
 * Runs a domain-expansion technique on the server. cast raises the barrier and registers one Scene
 * per owner. tick then ages the scene, fires due hits, schedules new delayed hits with bolt
 * visuals, and places pillar and beam blocks a few at a time. check, cancel and forget tear a
 * scene down once the owner's domain or technique effect no longer matches what was stored. Scenes
 * and captured technique effects live in static maps keyed by owner UUID, and hits go through a
 * carrier entity while a thread-local context lets the damage hooks below recognise it.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.block.WoodDomainBlock;
import com.fensafen.jujutsucraftaddon.entity.WoodDomainBoltEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodDomainDamageCarrierEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModBlocks;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.DomainExpansionCreateBarrierProcedure;
import net.mcreator.jujutsucraft.procedures.LogicAttackDomainProcedure;
import net.mcreator.jujutsucraft.procedures.PlayAnimationProcedure;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WoodDomainTechnique {
	public static final String ID = "wood_domain";
	public static final int SLOT = 20;
	/**
	 * Value of the "skill" tag that cast, captureBuild, check and cancel require before acting.
	 */
	public static final int SKILL = 94820;
	/**
	 * Filled by cast or tick through computeIfAbsent and emptied by forget, forgetLevel and stop,
	 * so each owner has at most one scene.
	 */
	private static final Map<UUID, Scene> SCENES = new HashMap<>();
	/**
	 * Stored technique effect instance; check and cancel compare it by identity with the owner's
	 * current one, so a reapplied effect counts as a different build.
	 */
	private static final Map<UUID, MobEffectInstance> BUILDS = new HashMap<>();
	// Domain hit currently being resolved on this thread, so damage hooks can recognise it.
	private static final ThreadLocal<HitContext> HIT = new ThreadLocal<>();

	/**
	 * Prefixes the key, so value("interval") reads "wood.domain.interval".
	 */
	private static double value(String key) {
		return WoodTechnique.value("wood.domain." + key);
	}

	/**
	 * Acts only on the server and only while skill equals SKILL; select is written as 948 before
	 * the barrier and animation procedures run.
	 */
	public static void cast(LivingEntity owner) {
		if (!(owner.m_9236_() instanceof ServerLevel level)
				|| owner.getPersistentData().m_128459_("skill") != SKILL)
			return;
		owner.getPersistentData().m_128347_("select", 948);
		DomainExpansionCreateBarrierProcedure.execute(level, owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), owner);
		PlayAnimationProcedure.execute(level, owner);
		// A scene is registered only if the owner now holds the domain effect and select is still
		// 948; the stored build is then dropped.
		if (owner.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
				&& owner.getPersistentData().m_128459_("select") == 948) {
			// An existing scene is kept, so a repeated cast does not reset its age or decoration
			// cursor.
			SCENES.computeIfAbsent(owner.m_20148_(), k -> new Scene(owner));
			BUILDS.remove(owner.m_20148_());
		}
	}

	/**
	 * Without a current technique effect nothing is stored and any earlier entry stays.
	 */
	public static void captureBuild(LivingEntity owner) {
		if (!owner.m_9236_().m_5776_() && owner.getPersistentData().m_128459_("skill") == SKILL) {
			MobEffectInstance engine = owner.m_21124_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
			if (engine != null)
				BUILDS.put(owner.m_20148_(), engine);
		}
	}

	/**
	 * True only for a living entity on the server that holds the domain effect with skill_domain
	 * equal to 948.
	 */
	public static boolean domain(Entity owner) {
		return owner instanceof LivingEntity living && !owner.m_9236_().m_5776_()
				&& living.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
				&& owner.getPersistentData().m_128459_("skill_domain") == 948;
	}

	/**
	 * Falls back to select when skill_domain is 0; any id other than 948 leaves the tags alone.
	 */
	public static void palette(Entity owner) {
		double id = owner.getPersistentData().m_128459_("skill_domain");
		if (id == 0)
			id = owner.getPersistentData().m_128459_("select");
		if (id != 948)
			return;
		MobEffectInstance effect = owner instanceof LivingEntity living
				? living.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
				: null;
		// The amplifier comes from the live domain effect, or from the cnt2 tag when there is
		// none; only amplifier 0 gets the three block ids.
		double amplifier = effect != null ? effect.m_19564_() : owner.getPersistentData().m_128459_("cnt2");
		if (amplifier != 0)
			return;
		CompoundTag tag = owner.getPersistentData();
		tag.m_128359_("domain_outside", "jujutsucraftaddon:wood_domain_dark_oak");
		tag.m_128359_("domain_inside", "jujutsucraftaddon:wood_domain_spruce");
		tag.m_128359_("domain_floor", "jujutsucraftaddon:wood_domain_oak");
	}

	public static void tick(LivingEntity owner) {
		if (!domain(owner))
			return;
		Scene scene = SCENES.computeIfAbsent(owner.m_20148_(), k -> new Scene(owner));
		// Identity check: a replaced or removed domain effect, or a change of level, discards the
		// scene before anything else runs this tick.
		if (scene.effect != owner.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
				|| scene.level != owner.m_9236_()) {
			forget(owner);
			return;
		}
		scene.age++;
		// Removed bolts are dropped so the visual budget counts only live ones.
		scene.visuals.removeIf(Entity::m_213877_);
		if (!owner.getPersistentData().m_128471_("Failed") && !owner.getPersistentData().m_128471_("Cover"))
			decorate(scene);
		long now = scene.level.m_46467_();
		// Impacts whose time has come are removed and applied; the target is looked up by UUID and
		// checked again, since it may have died or left during the flight.
		Iterator<Impact> iterator = scene.impacts.iterator();
		while (iterator.hasNext()) {
			Impact impact = iterator.next();
			if (impact.at() > now)
				continue;
			iterator.remove();
			Entity target = scene.level.m_8791_(impact.target());
			if (target instanceof LivingEntity living && allowed(scene, living))
				hit(scene, living);
		}
		// Clamped to 1 to avoid modulo by zero; interval 5 gives volleys at ages 5, 10, 15.
		int interval = Math.max(1, (int) value("interval"));
		if (scene.age % interval != 0)
			return;

		int flight = (int) value("flight_ticks");
		int visualBudget = (int) value("max_visuals");
		List<LivingEntity> targets = scene.level.m_6443_(LivingEntity.class,
				new AABB(scene.center, scene.center).m_82400_(scene.radius), candidate -> allowed(scene, candidate));
		// Every eligible target gets a hit scheduled flight ticks ahead; the bolt is only a visual
		// and is skipped once max_visuals is reached, without cancelling the hit.
		for (LivingEntity target : targets) {
			scene.impacts.add(new Impact(target.m_20148_(), now + flight));
			if (scene.visuals.size() >= visualBudget)
				continue;

			// Cycles 0, 1, 2 per volley: entity id 7 at age 10 with interval 5 gives (7+2) mod 3 =
			// 0, floor; the next volley gives 1, ceiling.
			int material = Math.floorMod(target.m_19879_() + scene.age / interval, 3);
			Vec3 aim = target.m_20191_().m_82399_();
			Vec3 source = source(scene, aim, material);
			WoodDomainBoltEntity bolt = WoodDomainBoltEntity.launch(owner, source, aim, flight, material,
					value("bolt_size"), value("bolt_spin"), (int) value("debris_ticks"));
			if (bolt != null)
				scene.visuals.add(bolt);
		}
		// One sound per volley, and only when at least one target was found.
		if (!targets.isEmpty())
			scene.level.m_5594_(null, BlockPos.m_274446_(scene.center), SoundEvents.f_12635_, SoundSource.PLAYERS,
					0.65F, 0.7F);
	}

	/**
	 * Only mobs and players other than the owner, alive, not allied in either direction, with the
	 * box centre strictly inside the sphere, and accepted by the domain attack logic.
	 */
	private static boolean allowed(Scene scene, LivingEntity target) {
		return (target instanceof Mob || target instanceof Player) && target != scene.owner && target.m_6084_()
				&& !target.m_7307_(scene.owner) && !scene.owner.m_7307_(target)
				&& target.m_20191_().m_82399_().m_82557_(scene.center) < scene.radius * scene.radius
				&& LogicAttackDomainProcedure.execute(scene.level, scene.owner, target);
	}

	/**
	 * Phase 0 starts just above the centre height under the aim point; phase 1 starts 2 below the
	 * dome ceiling; other phases start 2 inside the wall at the aim's height.
	 */
	private static Vec3 source(Scene scene, Vec3 aim, int phase) {
		Vec3 delta = aim.m_82546_(scene.center);
		if (phase == 0)
			return new Vec3(aim.f_82479_, scene.center.f_82480_ + 0.05D, aim.f_82481_);
		if (phase == 1) {
			// Radius 10 with horizontal offset (6, 0) gives sqrt(100 - 36) = 8, so the bolt starts
			// 6 above the centre; the floor of 1 keeps the root real near the edge.
			double ceiling = Math.sqrt(Math.max(1D, scene.radius * scene.radius - delta.f_82479_ * delta.f_82479_
					- delta.f_82481_ * delta.f_82481_));
			return new Vec3(aim.f_82479_, scene.center.f_82480_ + ceiling - 2D, aim.f_82481_);
		}
		Vec3 lateral = new Vec3(delta.f_82479_, 0D, delta.f_82481_);
		// An aim straight above or below the centre falls back to +x, so a zero vector is never
		// normalised.
		if (lateral.m_82556_() < 0.01D)
			lateral = new Vec3(1D, 0D, 0D);
		double wall = Math.sqrt(Math.max(1D, scene.radius * scene.radius - delta.f_82480_ * delta.f_82480_));
		// Radius 10 and height offset 6 give a wall distance of 8, so the source sits 6 out from
		// the centre along the lateral direction.
		return scene.center.m_82549_(lateral.m_82541_().m_82490_(wall - 2D)).m_82520_(0D, delta.f_82480_, 0D);
	}

	/**
	 * Builds a carrier at the target, copies the owner's ranged settings and tags it with this
	 * ability's id and registry damage; Range is 0.6 times the target's m_20205_ value but never
	 * under 0.75.
	 */
	private static void hit(Scene scene, LivingEntity target) {
		WoodDomainDamageCarrierEntity carrier = new WoodDomainDamageCarrierEntity(
				JujutsucraftaddonModEntities.WOOD_DOMAIN_DAMAGE_CARRIER.get(), scene.level);
		carrier.m_6034_(target.m_20185_(), target.m_20186_(), target.m_20189_());
		SetRangedAmmoProcedure.execute(scene.owner, carrier);
		CompoundTag data = carrier.getPersistentData();
		data.m_128359_("jjkur_gc_carrier_ability", ID);
		data.m_128347_("skill", SKILL);
		data.m_128347_("skill_domain", 948);
		data.m_128347_("Damage", AbilityRegistry.find(ID).vanillaDamage());
		data.m_128347_("Range", Math.max(0.75D, target.m_20205_() * 0.6D));
		data.m_128347_("knockback", 0D);
		data.m_128379_("DomainAttack", true);
		data.m_128379_("onlyLiving", true);
		data.m_128379_("attack", false);
		data.m_128379_("noParticle", true);
		data.m_128379_("noEffect", true);
		data.m_128379_("ExtinctionBlock", false);
		// The outer context is restored in finally, so nested hits on one thread recover it and an
		// exception leaves no stale entry.
		HitContext previous = HIT.get();
		HIT.set(new HitContext(carrier, scene.owner, target));
		// Only the metrics log reads this health sample.
		float before = target.m_21223_();
		try {
			Vec3 aim = target.m_20191_().m_82399_();
			RangeAttackProcedure.execute(scene.level, aim.f_82479_, aim.f_82480_, aim.f_82481_, carrier);
		} finally {
			if (previous == null)
				HIT.remove();
			else
				HIT.set(previous);
		}
		// Logs only when the jjkur.wood.domain.metrics system property is "true".
		if (Boolean.getBoolean("jjkur.wood.domain.metrics"))
			JujutsucraftaddonMod.LOGGER.info(
					"W05 HIT time={} owner={} target={} before={} after={} delta={}",
					scene.level.m_46467_(), scene.owner.m_19879_(), target.m_19879_(),
					before, target.m_21223_(), before - target.m_21223_());
	}

	/**
	 * True only while hit is running for this exact carrier.
	 */
	public static boolean damageCarrier(Entity entity) {
		HitContext context = HIT.get();
		return context != null && context.carrier() == entity;
	}

	/**
	 * Returns ID only when the victim is the current target and both attacker and direct source
	 * are the carrier or owner; otherwise null.
	 */
	public static String damageKey(Entity attacker, Entity direct, LivingEntity victim) {
		HitContext context = HIT.get();
		if (context == null || context.target() != victim)
			return null;
		boolean ownAttacker = attacker == context.carrier() || attacker == context.owner();
		boolean ownDirect = direct == context.carrier() || direct == context.owner();
		return ownAttacker && ownDirect ? ID : null;
	}

	/**
	 * Null means the entity is not the active carrier; otherwise the native answer is narrowed to
	 * the scheduled target and rechecked by the domain attack logic, never widened.
	 */
	public static Boolean nativeTarget(Entity carrier, Entity target, boolean nativeAllowed) {
		HitContext context = HIT.get();
		if (context == null || context.carrier() != carrier)
			return null;
		return nativeAllowed && context.target() == target
				&& LogicAttackDomainProcedure.execute(context.owner().m_9236_(), context.owner(), target);
	}

	// Places pillars and crossbeams inside the barrier, at most 8 blocks per tick.
	private static void decorate(Scene scene) {
		// Only amplifier-0 domains are decorated.
		if (scene.effect.m_19564_() != 0)
			return;

		int columns = (int) value("pillars");
		int height = (int) value("arena_height");
		double safeRadius = Math.max(0D, scene.radius - 2D);
		// Limits pillar height to the space inside the safe radius at the ring: radius 20 gives
		// safe radius 18, ring 14.6, floor(sqrt(324 - 213.16)) = 10.
		int beamLimit = Math.max(1, (int) Math.floor(Math.sqrt(Math.max(0D, safeRadius * safeRadius
				- Math.pow(scene.radius * 0.68D + 1D, 2D)))));
		height = Math.min(height, beamLimit);
		// Radius 20 gives extent ceil(13.6) = 14 and span 29 blocks per beam.
		int extent = (int) Math.ceil(scene.radius * 0.68D);
		int span = extent * 2 + 1;
		int pillarBlocks = columns * height;
		// Pillar blocks, plus four beams of span blocks when crossbeams is positive.
		int total = pillarBlocks + ((int) value("crossbeams") > 0 ? span * 4 : 0);
		// The decoration cursor persists across ticks and advances over skipped positions too, so
		// they are not retried.
		for (int placed = 0; placed < 8 && scene.decoration < total; placed++, scene.decoration++) {
			BlockPos at;
			// With height 10, cursor 23 falls in column 2 at layer 3.
			if (scene.decoration < pillarBlocks) {
				int column = scene.decoration / height;
				int y = scene.decoration % height;
				double angle = column * Math.PI * 2D / Math.max(1, columns);
				at = BlockPos.m_274446_(scene.center.m_82520_(Math.cos(angle) * scene.radius * 0.68D, y,
						Math.sin(angle) * scene.radius * 0.68D));
			} else {
				// Bands 0 and 1 lie at the pillar top and bands 2 and 3 at one below the centre;
				// even bands run along x, odd ones along z.
				int index = scene.decoration - pillarBlocks;
				int band = index / span;
				int offset = index % span - extent;
				at = BlockPos.m_274446_(scene.center.m_82520_(band % 2 == 0 ? offset : 0D,
						band < 2 ? height - 1D : -1D, band % 2 == 1 ? offset : 0D));
			}
			if (at.m_252807_().m_82557_(scene.center) >= safeRadius * safeRadius)
				continue;
			// Skips the position unless the chunk source reports its chunk, found by shifting x
			// and z right by 4.
			if (!scene.level.m_7726_().m_5563_(at.m_123341_() >> 4, at.m_123343_() >> 4))
				continue;
			BlockState state = scene.level.m_8055_(at);
			BlockEntity old = scene.level.m_7702_(at);
			// The original block is recorded as the state's text with "Block{" and "}" removed.
			String original = state.toString().replace("Block{", "").replace("}", "");
			// Barrier blocks are replaced only when they are this mod's block with a block entity,
			// whose stored old_block is carried over; other solid positions are skipped unless
			// m_60795_ is true.
			if (state.m_204336_(BlockTags.create(new ResourceLocation("jujutsucraft", "barrier")))) {
				if (!(state.m_60734_() instanceof WoodDomainBlock) || old == null)
					continue;
				original = old.getPersistentData().m_128461_("old_block");
			} else if (!state.m_60795_()) {
				continue;
			}
			scene.level.m_7731_(at, JujutsucraftaddonModBlocks.WOOD_DOMAIN_DARK_OAK.get().m_49966_(), 3);
			BlockEntity replacement = scene.level.m_7702_(at);
			// The replacement remembers what it covered and is marked changed so the tag is kept.
			if (replacement != null) {
				replacement.getPersistentData().m_128359_("old_block", original);
				replacement.m_6596_();
			}
		}
	}

	/**
	 * Discards the bolts and pending impacts so nothing more lands; placed blocks and effects are
	 * left as they are.
	 */
	public static void forget(LivingEntity owner) {
		BUILDS.remove(owner.m_20148_());
		Scene scene = SCENES.remove(owner.m_20148_());
		if (scene == null)
			return;
		scene.visuals.forEach(Entity::m_146870_);
		scene.impacts.clear();
	}

	/**
	 * Drops the scenes without discarding their bolts.
	 */
	public static void forgetLevel(ServerLevel level) {
		SCENES.values().removeIf(scene -> scene.level == level);
	}

	public static void stop(MinecraftServer server) {
		// Iterates a copy because cancel removes entries from SCENES; scenes whose level is no
		// longer the server's level for that dimension are simply dropped.
		for (Scene scene : List.copyOf(SCENES.values())) {
			if (scene.level.m_7654_() != server)
				continue;
			if (server.m_129880_(scene.level.m_46472_()) != scene.level) {
				SCENES.remove(scene.owner.m_20148_());
				continue;
			}
			cancel(scene.owner);
		}
		BUILDS.clear();
	}

	/**
	 * First checks the stored build, cancelling if the owner died, changed skill, got a new
	 * technique effect or, as a player, is no longer active; then checks the scene.
	 */
	public static void check(LivingEntity owner) {
		MobEffectInstance build = BUILDS.get(owner.m_20148_());
		if (build != null && (!owner.m_6084_() || owner.getPersistentData().m_128459_("skill") != SKILL
				|| build != owner.m_21124_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())
				|| owner instanceof ServerPlayer && !WoodTechnique.active(owner))) {
			cancel(owner);
			return;
		}
		Scene scene = SCENES.get(owner.m_20148_());
		if (scene == null)
			return;
		if (!owner.m_6084_() || scene.effect != owner.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
				|| scene.level != owner.m_9236_()) {
			forget(owner);
		} else if (owner instanceof ServerPlayer && !WoodTechnique.active(owner)) {
			cancel(owner);
		}
	}

	public static void cancel(LivingEntity owner) {
		// The domain effect is removed only if it is the scene's own instance and 948 is in
		// skill_domain or select; the technique effect only if it is the stored build.
		if (owner.m_9236_().m_5776_())
			return;
		Scene scene = SCENES.get(owner.m_20148_());
		if (scene != null && scene.effect == owner.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
				&& (owner.getPersistentData().m_128459_("skill_domain") == 948
						|| owner.getPersistentData().m_128459_("select") == 948))
			owner.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		MobEffectInstance build = BUILDS.get(owner.m_20148_());
		if (build != null && build == owner.m_21124_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())
				&& owner.getPersistentData().m_128459_("skill") == SKILL) {
			owner.getPersistentData().m_128347_("skill", 0D);
			if (owner.getPersistentData().m_128459_("select") == 948)
				owner.getPersistentData().m_128347_("select", 0D);
			owner.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
		}
		// Runs even when neither effect matched.
		forget(owner);
	}

	private WoodDomainTechnique() {
	}

	private static final class Scene {
		final LivingEntity owner;
		final ServerLevel level;
		final MobEffectInstance effect;
		final Vec3 center;
		final double radius;
		final List<Impact> impacts = new ArrayList<>();
		final List<WoodDomainBoltEntity> visuals = new ArrayList<>();
		int age;
		int decoration;

		Scene(LivingEntity owner) {
			this.owner = owner;
			level = (ServerLevel) owner.m_9236_();
			// Captured once; tick and check compare against this instance by identity.
			effect = owner.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
			CompoundTag tag = owner.getPersistentData();
			center = new Vec3(tag.m_128459_("x_pos_doma"), tag.m_128459_("y_pos_doma"),
					tag.m_128459_("z_pos_doma"));
			var cap = owner.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY)
					.orElse(null);
			// Uses the capability radius when DomainType is nonzero, else the world-wide domain
			// radius.
			radius = cap != null && cap.DomainType != 0D ? cap.RadiusDomain
					: JujutsucraftModVariables.MapVariables.get(level).DomainExpansionRadius;
		}
	}

	/**
	 * Hit to apply to the entity with this UUID once game time reaches at.
	 */
	private record Impact(UUID target, long at) {
	}

	private record HitContext(Entity carrier, LivingEntity owner, LivingEntity target) {
	}
}
