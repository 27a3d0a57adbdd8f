/*
 * Runs a GeckoLib-animated hostile boss as a server-side action state machine that subclasses fill
 * with their own moves. The synced action name, clip name and clip start time are set by
 * startAction and selectActionClip, read by the animation controllers, and cleared by
 * finishAction, which also opens a short recovery window. Each server update ticks the active
 * action through the subclass's tickActiveAction until its duration runs out; when idle it
 * throttles decisions, tries defensive moves, then calls tryStartSpecialAction. startAbility gates
 * every ability on the abilityReadyAt cooldown map, cooldown effects, technique burnout and the
 * boss's own cursed-energy pool. Incoming damage passes through tuned reduction, a per-hit cap,
 * per-source adaptation and guarding, and cooldowns, energy, reaction and burnout times persist
 * through the save and load pair.
 */
package com.fensafen.jujutsucraftaddon.entity.boss;

import com.fensafen.jujutsucraftaddon.procedures.SpawnedProcedure;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Subclasses supply the actions, an animation profile whose clip list limits which clips may play,
 * ability ids and a tuning prefix; any ability id handed to startAbility, abilityDamage or
 * coupleAbilityCooldown must exist in AbilityRegistry, or an IllegalArgumentException is thrown.
 */
public abstract class AbstractWindBossEntity extends Monster implements GeoEntity {
	public static final String ACTION_CONTROLLER = "action";
	public static final String ACTION_ATTACK = "attack";
	public static final String ACTION_BARRAGE = "barrage";
	public static final String ACTION_KNOCKBACK = "knockback";
	/**
	 * The two hit-reaction actions alternate on successive flinches, chosen through the
	 * alternateReaction flag in the damage override.
	 */
	public static final String ACTION_GOT_HIT = "got_hit";
	public static final String ACTION_GOT_HIT_2 = "got_hit2";

	/**
	 * An empty string means no action is running; the melee goal, the movement animation and every
	 * start path test for emptiness.
	 */
	private static final EntityDataAccessor<String> ACTIVE_ACTION = SynchedEntityData.m_135353_(AbstractWindBossEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * The clip may differ from the action: a subclass can switch clips mid-action through
	 * selectActionClip, and previewClip can set one with no action at all.
	 */
	private static final EntityDataAccessor<String> ACTIVE_CLIP = SynchedEntityData.m_135353_(AbstractWindBossEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * Game time when the current clip was selected; the clip controller pairs it with the current
	 * game time to place playback, so each new selection restarts the clip.
	 */
	private static final EntityDataAccessor<Long> CLIP_STARTED = SynchedEntityData.m_135353_(AbstractWindBossEntity.class, EntityDataSerializers.f_244073_);
	private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
	private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
	private static final RawAnimation SPRINT = RawAnimation.begin().thenLoop("sprint");
	private static final RawAnimation DEATH = RawAnimation.begin().thenPlay("death");
	/**
	 * Entity types carrying either of these tags are treated as attacks rather than targets by
	 * isAttackEffect.
	 */
	private static final TagKey<EntityType<?>> NATIVE_AMMO = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "ranged_ammo"));
	private static final TagKey<EntityType<?>> NATIVE_NOT_LIVING = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "not_living"));

	private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
	private final ServerBossEvent bossEvent;
	/**
	 * Counts ticks since the action started; it is incremented before tickActiveAction runs, so
	 * the first call receives tick 1.
	 */
	private int actionTick;
	/**
	 * Kept at 1 or more by startAction; the action ends once actionTick reaches it.
	 */
	private int actionDuration;
	@Nullable
	private UUID actionTarget;
	/**
	 * Game time at which each ability id may start again; an id with no entry reads as 0 and is
	 * ready at once.
	 */
	private final Map<String, Long> abilityReadyAt = new HashMap<>();
	/**
	 * Spent by techniques and by the domain, regenerated each server update up to the tuned
	 * capacity.
	 */
	private double bossCursedEnergy = 600.0;
	private long nextReactionTime;
private long nextDecisionTime;
	/**
	 * Not saved, so after a reload the spawn delays are merged in again, but the max merge keeps
	 * any later stored time.
	 */
	private boolean cooldownsInitialized;
	/**
	 * Set by finishAction; no new decision or ability can start before this game time.
	 */
	private long recoveryUntil;
	private boolean alternateReaction;
	/**
	 * UUIDs already struck by the current clip; cleared whenever a clip is selected or an action
	 * finishes, so each victim takes at most one sweep hit per clip.
	 */
	private final Set<UUID> contactVictims = new HashSet<>();
	private String lastAbility = "";
	private int repeatedAbility;
	/**
	 * Read by tryDefense: a backstep is only considered within 30 ticks of the last accepted hit.
	 */
	private long lastDamagedAt;
	private long techniqueBurnoutUntil;
	@Nullable
	private UUID kiteTarget;
	private long kiteStartedAt;
	@Nullable
	private Vec3 guardFacing;
	/**
	 * These three flags mark a damage call already in progress, so nested calls into the damage
	 * override do not apply guard, adaptation or tank reduction a second time.
	 */
	private boolean guardDamageInProgress;
	private boolean adaptationDamageInProgress;
	private boolean tankDamageInProgress;
	/**
	 * Adaptation progress per source key from adaptationKey, pruned when stale.
	 */
	private final Map<String, AdaptationState> adaptations = new HashMap<>();
	@Nullable
	private BossDomainState bossDomain;

	/**
	 * Stage 0 to 3, hits counted toward the next stage, start of the current hit window and time
	 * of the last hit.
	 */
	private record AdaptationState(int stage, int hits, long windowStartedAt, long lastHitAt) {}
	/**
	 * A proposed state change computed before damage lands; it is stored only if the hit is
	 * accepted.
	 */
	private record AdaptationHit(String key, AdaptationState state, boolean advanced, float multiplier) {}

	/**
	 * The boss bar is built from the entity type's name here, but players are added to and removed
	 * from it only by the two overrides further down.
	 */
	protected AbstractWindBossEntity(EntityType<? extends AbstractWindBossEntity> type, Level level, BossEvent.BossBarColor barColor) {
		super(type, level);
		this.bossEvent = new ServerBossEvent(type.m_20676_(), barColor, BossEvent.BossBarOverlay.PROGRESS);
		this.bossEvent.m_7003_(false);
		this.m_274367_(1.25F);
		this.m_21530_();
		this.f_21364_ = 100;
	}

	/**
	 * The knockback-resistance value is read from tuning once, when the builder is made, so later
	 * tuning changes do not reach entities created from this builder.
	 */
	public static AttributeSupplier.Builder baseBossAttributes(double health, double speed, double damage, double armor, double armorToughness, double followRange) {
		return Mob.m_21552_().m_22268_(Attributes.f_22276_, health).m_22268_(Attributes.f_22279_, speed)
				.m_22268_(Attributes.f_22281_, damage).m_22268_(Attributes.f_22284_, armor)
				.m_22268_(Attributes.f_22285_, armorToughness).m_22268_(Attributes.f_22277_, followRange)
				.m_22268_(Attributes.f_22278_, tuning("boss.knockback_resistance", 1.0))
				.m_22268_(Attributes.f_22282_, 2.0);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// Empty defaults make a fresh entity idle with no clip.
		this.f_19804_.m_135372_(ACTIVE_ACTION, "");
		this.f_19804_.m_135372_(ACTIVE_CLIP, "");
		this.f_19804_.m_135372_(CLIP_STARTED, 0L);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
		// The melee goal neither starts nor continues while an action runs, so it never competes
		// with scripted movement.
		this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.2, true) {
			@Override
			public boolean m_8036_() {
				return AbstractWindBossEntity.this.getActiveAction().isEmpty() && super.m_8036_();
			}

			@Override
			public boolean m_8045_() {
				return AbstractWindBossEntity.this.getActiveAction().isEmpty() && super.m_8045_();
			}

			@Override
			protected double m_6639_(LivingEntity target) {
				// Squared because the goal compares it against a squared distance; the fallback
				// 3.4 gives 11.56.
				double reach = tuning(bossTuningPrefix() + ".basic_melee_start_range", 3.4);
				return reach * reach;
			}

			@Override
			public void m_8037_() {
				// With the default stop distance of 0 the squared distance is never below 0, so
				// navigation is only halted when a subclass returns a positive distance.
				super.m_8037_();
				LivingEntity target = AbstractWindBossEntity.this.m_5448_();
				double stop = meleeStopDistance();
				if (target != null && AbstractWindBossEntity.this.m_20280_(target) < stop * stop)
					AbstractWindBossEntity.this.m_21573_().m_26573_();
			}
		});
		this.f_21346_.m_25352_(2, new HurtByTargetGoal(this));
		// Target selection reuses isHostileTo, so the same ally and protection rules apply to
		// goals and to attacks.
		this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class,
				10, true, false, this::isHostileTo));
	}

	/**
	 * Checks run from cheap to costly and each rejection returns false; only a candidate that
	 * passes every test and is not allied through m_7307_ is hostile.
	 */
	protected boolean isHostileTo(LivingEntity candidate) {
		if (candidate == null || candidate == this || !candidate.m_6084_() || candidate.m_213877_()
				|| candidate.m_9236_() != this.m_9236_() || candidate instanceof ArmorStand || this.isAttackEffect(candidate))
			return false;
		if (candidate instanceof Player player && (player.m_7500_() || player.m_5833_())) return false;
		// Both the boss and the candidate must be outside protected regions.
		if (ProtectedRegionRegistry.isProtected(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_()) || ProtectedRegionRegistry.isProtected(candidate.m_9236_(), candidate.m_20185_(), candidate.m_20186_(), candidate.m_20189_()))
			return false;
		if (candidate instanceof AbstractWindBossEntity) return false;
		// Tamed animals with a set owner are never targeted.
		if (candidate instanceof TamableAnimal tamed && tamed.m_21805_() != null) return false;
		// Mobs sharing a non-zero friend_num are allies.
		double friend = this.getPersistentData().m_128459_("friend_num");
		// A friend_num of 0 means no faction, so two unaligned mobs are not treated as allies.
		if (friend != 0.0 && friend == candidate.getPersistentData().m_128459_("friend_num")) return false;
		// Attacks and summons share their owner's allegiance.
		Entity owner = attackOwner(candidate);
		// An attack or summon is spared when its resolved owner is the boss, an ally, another boss
		// or a member of the same non-zero faction.
		if (owner != null && (owner == this || this.m_7307_(owner) || owner instanceof AbstractWindBossEntity
				|| friend != 0.0 && friend == owner.getPersistentData().m_128459_("friend_num")))
			return false;
		return !this.m_7307_(candidate);
	}

	/**
	 * Used both to keep attacks out of targeting and to detect incoming threats for defense.
	 */
	private boolean isAttackEffect(Entity entity) {
		// Projectiles, ammo or non-living tagged entities and ranged effects count as attacks, not targets.
		return entity instanceof Projectile || entity instanceof BossTechniqueProjectile || entity.m_6095_().m_204039_(NATIVE_AMMO)
				|| entity.m_6095_().m_204039_(NATIVE_NOT_LIVING) || entity.getPersistentData().m_128459_("NameRanged_ranged") != 0.0;
	}

	@Nullable
	protected static Entity attackOwner(Entity entity) {
		Entity owner = null;
		Entity current = entity;
		Set<UUID> seen = new HashSet<>();
		for (int depth = 0; depth < 5 && seen.add(current.m_20148_()); depth++) {
			// Follows the projectile owner, then the stored OWNER_UUID, up to five links.
			Entity next = current instanceof Projectile projectile ? projectile.m_19749_() : null;
			// The stored UUID is only looked up on a server level, so on the client only
			// projectile links are followed.
			if (next == null && entity.m_9236_() instanceof ServerLevel level) {
				String id = current.getPersistentData().m_128461_("OWNER_UUID");
				if (!id.isEmpty()) {
					try { next = level.m_8791_(UUID.fromString(id)); }
					catch (IllegalArgumentException ignored) { return owner; }
				}
			}
			// A missing link, a self link or an owner in another level stops the walk without
			// replacing the owner found so far.
			if (next == null || next == current || next.m_9236_() != entity.m_9236_()) return owner;
			owner = next;
			current = owner;
		}
		return owner;
	}

	protected final boolean combatInterrupted() {
		// A STUN effect or a skill value at or below -999 halts combat.
		return this.m_21023_(JujutsucraftModMobEffects.STUN.get()) || this.getPersistentData().m_128459_("skill") <= -999.0;
	}

	@Override
	public void m_6075_() {
		super.m_6075_();
		// All combat logic below is server-only; the client just renders synced state.
		if (this.m_9236_().m_5776_()) return;
		this.applyFactionFlags();
		// Runs on every server update.
		SpawnedProcedure.applyMobDifficultyHp(this);
		ServerLevel serverLevel = (ServerLevel) this.m_9236_();
		long now = serverLevel.m_46467_();
		if (!cooldownsInitialized) {
			// Delay the first barrage and signature move after spawning.
			String prefix = getBasicAttackAbilityId().replace("_attack", "");
			abilityReadyAt.merge(prefix + "_barrage", now + 60, Math::max);
			abilityReadyAt.merge(getSignatureAbilityId(), now + 140, Math::max);
			cooldownsInitialized = true;
		}
		// With the defaults, energy regains 1 per update up to 600, so an empty pool refills in
		// 600 updates.
		bossCursedEnergy = Math.min(tuning("boss.ce_capacity", 600.0), bossCursedEnergy + tuning("boss.ce_regen", 1.0));
		// Stale adaptations are pruned once every 20 updates rather than every update.
		if (f_19797_ % 20 == 0) pruneAdaptations(now);

		// In this state only tickAction runs, which ends any action and closes the domain.
		if (this.m_21224_() || this.m_21525_()) {
			tickAction(serverLevel, now);
			return;
		}

		LivingEntity target = this.m_5448_();
		// A target that stopped being hostile, for example one that entered a protected region, is
		// dropped before kiting and decisions see it.
		if (target != null && !this.isHostileTo(target)) this.m_6710_(null);
		updateKitePressure(this.m_5448_(), now);
		// The native domain expansion effect is only kept while this boss's own domain is open,
		// unless the subclass opts into the native domain.
		if (bossDomain != null) {
			bossDomain.tick(serverLevel);
		} else if (!usesNativeDomain() && this.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
			// Without an open boss domain, the native domain expansion effect is removed.
			this.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		}
		tickAction(serverLevel, now);
	}

	/**
	 * Three paths: a dead or disabled boss ends everything, a running action is advanced, and an
	 * idle boss may pick a new move at most once per decision interval.
	 */
	private void tickAction(ServerLevel level, long now) {
		if (this.m_21224_() || this.m_21525_()) {
			if (!getActiveAction().isEmpty()) finishAction();
			closeBossDomain();
			return;
		}

		String action = getActiveAction();
		if (combatInterrupted()) {
			// An interruption ends the action at once, which also starts the recovery window.
			if (!action.isEmpty()) finishAction();
			this.m_21573_().m_26573_();
			return;
		}
		if (!action.isEmpty()) {
			this.m_21573_().m_26573_();
			// Horizontal speed is scaled by 0.35 each tick while acting, so a horizontal speed of
			// 1.0 falls to 0.35 and then about 0.12, while vertical motion is untouched.
			this.m_20256_(this.m_20184_().m_82542_(0.35, 1.0, 0.35));
			LivingEntity target = resolveActionTarget(level);
			// A dodge interruption returns before actionTick advances, so the subclass decides
			// what follows.
			if (interruptForDodge(action, actionTick, target)) return;
			if (action.equals("guard") && guardFacing != null) facePosition(guardFacing);
			else if (target != null && tracksActionTarget(action, actionTick + 1)) faceTarget(target);
			actionTick++;
			tickActiveAction(level, action, actionTick, target);
			// Also ends the action when the boss dies during tickActiveAction.
			if (actionTick >= actionDuration || this.m_21224_()) finishAction();
			return;
		}

		LivingEntity target = this.m_5448_();
		// Decisions need a hostile target in line of sight; the recovery and decision gates come
		// next, so defense is throttled too.
		if (target == null || !isHostileTo(target) || !this.m_142582_(target)) return;
		if (now < recoveryUntil) return;
		if (now < nextDecisionTime) return;
		// With the default phase values, the next decision comes 4, 3 or 2 ticks later in phases
		// 1, 2 and 3, and never sooner than 1.
		nextDecisionTime = now + Math.max(1, decisionInterval());
		if (tryDefense(target)) return;
		tryStartSpecialAction(level, now, target);
	}

	/**
	 * The phase is derived from current and maximum health by BossCombatMath.
	 */
	protected final int combatPhase() { return BossCombatMath.phase(this.m_21223_(), this.m_21233_()); }

	/**
	 * A phase-specific key overrides the per-phase fallback: in phase 2,
	 * phaseTuning("boss.decision_interval", 4, 3, 2) reads boss.decision_interval.phase2 and falls
	 * back to 3.
	 */
	protected final double phaseTuning(String key, double phase1, double phase2, double phase3) {
		int phase = combatPhase();
		return tuning(key + ".phase" + phase, phase == 1 ? phase1 : phase == 2 ? phase2 : phase3);
	}

	/**
	 * True once the same target has been kept at kiting range for the sustain time, 80 ticks by
	 * default, and never for less than 1 tick.
	 */
	protected final boolean isSustainedKiting(LivingEntity target) {
		return kiteTarget != null && kiteTarget.equals(target.m_20148_())
				&& this.m_9236_().m_46467_() - kiteStartedAt >= Math.max(1, (int) tuning("boss.kite.sustain_ticks", 80.0));
	}

	/**
	 * Starts a kiting timer when a visible, living target is at least 14 blocks away, keeps it
	 * while the same target stays out there, and resets it as soon as the target comes closer,
	 * hides or is gone; a different target restarts the timer.
	 */
	private void updateKitePressure(@Nullable LivingEntity target, long now) {
		double distance = tuning("boss.kite.distance", 14.0);
		if (target == null || !target.m_6084_() || !this.m_142582_(target) || this.m_20270_(target) < distance) {
			kiteTarget = null;
			kiteStartedAt = 0L;
			return;
		}
		if (!target.m_20148_().equals(kiteTarget)) {
			kiteTarget = target.m_20148_();
			kiteStartedAt = now;
		}
	}

	/** A candidate move: action name, duration, ability id, whether it is a technique, and its base score. */
	protected record BossMove(String action, int ticks, String id, boolean technique, double score) {}

	/**
	 * Scores each move once, then tries them from highest to lowest priority and returns the first
	 * that startAbility accepts, or null if none starts. Equal records collapse into one map
	 * entry, so a duplicated move is tried once.
	 */
	@Nullable
	protected final BossMove chooseMove(LivingEntity target, List<BossMove> moves) {
		Map<BossMove, Double> scores = new HashMap<>();
		for (BossMove move : moves) {
			// The negated test also skips a NaN score, not only zero and negative ones.
			if (!(move.score() > 0.0)) continue;
			// Each move is scored with the repeat history and a random roll.
			scores.put(move, BossCombatMath.priority(move.score(), lastAbility.equals(move.id()), repeatedAbility,
					this.f_19796_.m_188500_()));
		}
		// Try moves from highest to lowest priority until one starts.
		for (BossMove move : scores.keySet().stream().sorted(Comparator.comparingDouble(scores::get).reversed()).toList()) {
			if (startAbility(move.action(), move.ticks(), target, move.id(), move.technique())) return move;
		}
		return null;
	}

	/**
	 * Tries, in order: dodge an incoming projectile, else guard against it; dodge a melee swing;
	 * and, within 2 blocks of the target and less than 30 ticks after taking damage, backstep. The
	 * guard and backstep ids are built from the basic attack prefix and must exist in the
	 * registry.
	 */
	private boolean tryDefense(LivingEntity target) {
		String prefix = getBasicAttackAbilityId().replace("_attack", "");
		Entity incoming = nearestIncomingThreat();
		if (incoming != null && tryDodge(target)) return true;
		if (incoming != null && startAbility("guard", clipTicks(firstClip("guard")), target, prefix + "_guard", false)) {
			// Stored after the guard starts so tickAction keeps the boss facing where the threat
			// was rather than toward its target.
			guardFacing = incoming.m_20182_();
			facePosition(guardFacing);
			return true;
		}
		if (underMeleeAttack(target) && tryDodge(target)) return true;
		return this.m_20270_(target) < 2.0F && this.m_9236_().m_46467_() - lastDamagedAt < 30
				&& startAbility("backstep", clipTicks(firstClip("backstep")), target, prefix + "_backstep", false);
	}

	@Nullable
	protected final Entity nearestIncomingThreat() {
		return this.m_9236_().m_6249_(this, this.m_20191_().m_82400_(7.0), this::incomingThreat)
				.stream().min(Comparator.comparingDouble(this::m_20280_)).orElse(null);
	}

	/**
	 * An attack is a threat when it has a hostile owner, moves fast enough, points at the boss,
	 * its path over the next 7 blocks crosses the boss's bounds and no block lies between it and
	 * the boss.
	 */
	private boolean incomingThreat(Entity threat) {
		if (!this.isAttackEffect(threat) || threat.m_213877_()) return false;
		// Attacks from allies, other bosses or the same friend_num are not threats.
		Entity owner = attackOwner(threat);
		if (owner == this || owner != null && (this.m_7307_(owner) || owner instanceof AbstractWindBossEntity)) return false;
		double friend = this.getPersistentData().m_128459_("friend_num");
		if (friend != 0.0 && (friend == threat.getPersistentData().m_128459_("friend_num")
				|| owner != null && friend == owner.getPersistentData().m_128459_("friend_num"))) return false;
		Vec3 velocity = threat.m_20184_();
		// Below a squared speed of 0.04, meaning 0.2 blocks per tick, the positional change from
		// the three stored previous coordinates is used in place of the velocity.
		if (velocity.m_82556_() < 0.04) velocity = threat.m_20182_().m_82546_(new Vec3(
				threat.f_19854_, threat.f_19855_, threat.f_19856_));
		if (velocity.m_82556_() < 0.04 || !Double.isFinite(velocity.m_82556_())) return false;
		Vec3 delta = this.m_20191_().m_82399_().m_82546_(threat.m_20182_());
		// A heading dot product of at least 0.85 means the attack travels within about 32 degrees
		// of a straight line toward the boss's centre.
		if (delta.m_82556_() < 0.01 || velocity.m_82541_().m_82526_(delta.m_82541_()) < 0.85) return false;
		Vec3 end = threat.m_20182_().m_82549_(velocity.m_82541_().m_82490_(7.0));
		// The threat's path over the next seven blocks must cross the boss, with no block in between.
		if (this.m_20191_().m_82400_(Math.min(1.0, threat.m_20205_() * 0.5)).m_82371_(threat.m_20182_(), end).isEmpty()) return false;
		return this.m_9236_().m_45547_(new ClipContext(threat.m_20182_(), this.m_20191_().m_82399_(),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
	}

	/**
	 * Over ticks 2 to 6, five ticks, horizontal motion is set to 0.5 blocks per tick opposite the
	 * facing while vertical motion is kept.
	 */
	protected final void tickBackstep(int tick) {
		// Push the boss backwards during ticks 2 to 6.
		if (tick < 2 || tick > 6) return;
		Vec3 backwards = Vec3.m_82498_(0.0F, this.m_146908_()).m_82490_(-0.5);
		this.m_20334_(backwards.f_82479_, this.m_20184_().f_82480_, backwards.f_82481_);
		this.f_19812_ = true;
	}

	/** Aims at the target's centre, led by its velocity (capped at three blocks). */
	protected final Vec3 predictedAim(LivingEntity target, double leadTicks) {
		// A velocity of (0.5, 0, 0) with leadTicks 10 gives a 5-block lead; its squared length 25
		// exceeds 9, so it is cut back to 3 blocks along the same direction.
		Vec3 lead = target.m_20184_().m_82490_(leadTicks);
		if (lead.m_82556_() > 9.0) lead = lead.m_82541_().m_82490_(3.0);
		return target.m_20191_().m_82399_().m_82549_(lead);
	}

	protected final boolean domainActive() { return bossDomain != null; }

	/**
	 * Server-only; ignored while m_21224_ is true or while a domain is already open.
	 */
	protected final void openBossDomain(boolean shrine) {
		if (this.m_9236_().m_5776_() || this.m_21224_() || bossDomain != null) return;
		bossDomain = new BossDomainState(this, shrine);
		bossDomain.open((ServerLevel) this.m_9236_());
	}

	public final void closeBossDomain() {
		// The field is cleared before close runs, so a call back into this method during close
		// does nothing, and burnout is only set when a domain really was open.
		BossDomainState ending = bossDomain;
		bossDomain = null;
		if (ending != null) {
			ending.close();
			// Techniques stay locked for a burnout period after the domain closes.
			techniqueBurnoutUntil = this.m_9236_().m_46467_() + (long) tuning("boss.domain.burnout", 80.0);
		}
	}

	/**
	 * Spends nothing and returns false when the pool holds less than the cost.
	 */
	final boolean spendDomainEnergy(double cost) {
		if (bossCursedEnergy < cost) return false;
		bossCursedEnergy -= cost;
		return true;
	}

	@Override
	public void m_142687_(Entity.RemovalReason reason) {
		// An action and domain being removed with the entity are wound down first, so their
		// cleanup runs before the entity leaves the level.
		if (!this.m_9236_().m_5776_()) {
			if (!getActiveAction().isEmpty()) finishAction();
			closeBossDomain();
		}
		super.m_142687_(reason);
	}

	/**
	 * Called at most once per decision interval, and only when idle, out of recovery and not
	 * stopped by tryDefense.
	 */
	protected abstract void tryStartSpecialAction(ServerLevel level, long now, LivingEntity target);

	/**
	 * Called once per action tick with tick starting at 1; the target may be null.
	 */
	protected abstract void tickActiveAction(ServerLevel level, String action, int tick, @Nullable LivingEntity target);

	protected abstract void applyFactionFlags();

	protected abstract int getDeathAnimationTicks();

	protected abstract String getSignatureAbilityId();

	protected abstract String animationProfile();

	protected abstract String bossTuningPrefix();

	/** Length of an animation clip in ticks. */
	protected final int clipTicks(String clip) { return BossAnimationData.ticks(animationProfile(), clip); }

	/**
	 * Maps an action to its opening clip; startAction refuses any action whose first clip is not
	 * in the profile.
	 */
	protected String firstClip(String action) { return action; }

	@Override
	public boolean m_7327_(Entity entity) {
		if (!(entity instanceof LivingEntity target) || !this.getActiveAction().isEmpty()) return false;
		if (!isHostileTo(target) || !this.m_142582_(target)) return false;
		boolean started = startAbility(getBasicAttackAction(), getBasicAttackDuration(), target, getBasicAttackAbilityId(), false);
		if (started) onBasicAttackStarted();
		return started;
	}

	/**
	 * Distance at which the melee goal stops walking; 0 disables stopping.
	 */
	protected double meleeStopDistance() { return 0.0; }

	/**
	 * Defaults to 4, 3 and 2 ticks for phases 1 to 3, tunable per phase.
	 */
	protected int decisionInterval() { return (int) phaseTuning("boss.decision_interval", 4.0, 3.0, 2.0); }

	/**
	 * Recovery after an action, with the same phase defaults as the decision interval.
	 */
	protected int actionRecovery() { return (int) phaseTuning("boss.action_recovery", 4.0, 3.0, 2.0); }

	protected boolean tryDodge(LivingEntity target) { return false; }

	/**
	 * True when the f_20911_ flag of the target is set and it is within 6 blocks.
	 */
	protected boolean underMeleeAttack(LivingEntity target) { return target.f_20911_ && this.m_20270_(target) < 6.0F; }

	protected boolean interruptForDodge(String action, int tick, @Nullable LivingEntity target) { return false; }

	/**
	 * Multiplies incoming tanked damage after the flat reduction and before the per-hit cap.
	 */
	protected double incomingDamageScale() { return 1.0; }

	protected boolean usesNativeDomain() { return false; }

	protected abstract int getBasicAttackDuration();

	protected abstract String getBasicAttackAbilityId();

	protected String getBasicAttackAction() { return ACTION_ATTACK; }

	protected void onBasicAttackStarted() {}

	protected void onActionFinished() {}

	protected boolean tracksActionTarget(String action, int tick) { return true; }

	/** World position of an animated bone at the given tick, rotated to the boss's facing. */
	protected final Vec3 contactPoint(String clip, String bone, int tick) {
		return this.m_20182_().m_82549_(BossAnimationData.point(animationProfile(), clip, bone, tick)
				.m_82524_((float) Math.toRadians(180.0F - this.m_146908_())));
	}

	protected final int sweepContact(String clip, String bone, int tick, double radius, double forwardExtension, String abilityId, float multiplier, double knockback, boolean combo) {
		// Shares contactVictims, so a victim is hit at most once per clip across all of its sweep
		// calls.
		return sweepContactWithVictims(clip, bone, tick, radius, forwardExtension, abilityId, multiplier, knockback, combo, this.contactVictims);
	}

	/** The optional forward extension reaches past the limb's end; it still stops at solid blocks. */
	protected final int sweepContactWithVictims(String clip, String bone, int tick, double radius,
			double forwardExtension, String abilityId, float multiplier, double knockback, boolean combo,
			Set<UUID> victims) {
		// The swept segment runs from the bone's position on the previous tick to its position on
		// this tick, so fast limbs still hit anything between the two frames.
		Vec3 from = contactPoint(clip, bone, tick - 1);
		Vec3 to = contactPoint(clip, bone, tick);
		ServerLevel level = (ServerLevel) this.m_9236_();
		// Blocks cut the limb's swept path short, so a limb behind a wall cannot hit.
		BlockHitResult wall = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, this));
		boolean limbBlocked = wall.m_6662_() != HitResult.Type.MISS;
		// The sweep stops at the first block, and then the forward extension is skipped.
		if (limbBlocked) to = wall.m_82450_();
		Vec3 extensionEnd = to;
		if (!limbBlocked && forwardExtension > 0.0) {
			// The extension runs along the facing from the limb's end and is itself cut short by
			// blocks.
			Vec3 intended = to.m_82549_(Vec3.m_82498_(0.0F, this.m_146908_()).m_82490_(forwardExtension));
			BlockHitResult extensionWall = level.m_45547_(new ClipContext(to, intended, ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, this));
			extensionEnd = extensionWall.m_6662_() == HitResult.Type.MISS ? intended : extensionWall.m_82450_();
		}
		// Minimum dot product for the extension arc; the default 0.2 admits victims within roughly
		// 78 degrees of the facing.
		double frontDot = tuning("boss.melee.front_dot", 0.2);
		int hits = 0;
		// Candidates are searched in the union of the swept and extension boxes widened by the
		// radius, using the hostility rule.
		for (LivingEntity victim : level.m_6443_(LivingEntity.class, new AABB(from, to).m_82367_(new AABB(to, extensionEnd)).m_82400_(radius), this::isHostileTo)) {
			if (victims.contains(victim.m_20148_()) || !this.m_142582_(victim)) continue;
			AABB box = victim.m_20191_().m_82400_(radius);
			// The swept segment is tried first; the extension only counts inside the front arc.
			Vec3 contact = box.m_82390_(from) ? from : box.m_82390_(to) ? to : box.m_82371_(from, to).orElse(null);
			boolean extended = false;
			// The extension only counts when it has real length and the victim lies inside the
			// front arc.
			if (contact == null && extensionEnd.m_82557_(to) > 1.0E-6 && inForwardContactArc(victim, frontDot)) {
				contact = box.m_82371_(to, extensionEnd).orElse(null);
				extended = contact != null;
			}
			if (contact == null) continue;
			// A block between the sweep start and the victim's centre cancels the hit.
			if (level.m_45547_(new ClipContext(from, victim.m_20191_().m_82399_(), ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS) continue;
			// The victim is recorded before damage, so a hit that fails still uses up that victim
			// for this clip.
			victims.add(victim.m_20148_());
			// Damage is the registry damage with its multiplier, times the per-call multiplier,
			// times the black-flash multiplier when it rolls.
			float raw = abilityDamage(abilityId) * multiplier;
			boolean blackFlash = rollBlackFlash(victim);
			if (blackFlash) raw *= blackFlashMultiplier();
			// Combo hits clear the victim's invulnerability ticks for this one hit.
			boolean hit = combo ? damageTargetInCombo(victim, raw, knockback) : damageTarget(victim, raw, knockback);
			if (hit) {
				hits++;
				if (blackFlash) onBlackFlash(level, victim);
				// A hit landed only through the extension shows a shock particle at the contact
				// point.
				if (extended) level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_SHOCK_HIT.get(),
						contact.f_82479_, contact.f_82480_, contact.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
			}
		}
		return hits;
	}

	public final String activeClip() { return this.f_19804_.m_135370_(ACTIVE_CLIP); }

	/**
	 * By default black flash never rolls, and its multiplier and effect do nothing.
	 */
	protected boolean rollBlackFlash(LivingEntity victim) { return false; }

	protected float blackFlashMultiplier() { return 1.0F; }

	protected void onBlackFlash(ServerLevel level, LivingEntity victim) {}

	/**
	 * Compares the horizontal offset between the two centres with the facing; the minimum is
	 * clamped to 0 to 1, and centres less than 0.001 apart always count as in front.
	 */
	private boolean inForwardContactArc(LivingEntity victim, double minimumDot) {
		Vec3 offset = victim.m_20191_().m_82399_().m_82546_(this.m_20191_().m_82399_())
				.m_82542_(1.0, 0.0, 1.0);
		return offset.m_82556_() < 1.0E-6 || offset.m_82541_().m_82526_(
				Vec3.m_82498_(0.0F, this.m_146908_())) >= Mth.m_14008_(minimumDot, 0.0, 1.0);
	}

	/** Whether the target is hostile, within reach, visible, and inside the forward arc. */
	protected final boolean inStrikeArc(@Nullable LivingEntity target, double reach, double minimumDot) {
		// Unlike the contact arc, this uses foot positions, does not clamp the minimum dot and
		// counts targets within 0.1 block horizontally as in front.
		if (target == null || !isHostileTo(target) || this.m_20270_(target) > reach || !this.m_142582_(target))
			return false;
		Vec3 offset = target.m_20182_().m_82546_(this.m_20182_()).m_82542_(1.0, 0.0, 1.0);
		return offset.m_82556_() < 0.01 || offset.m_82541_().m_82526_(
				Vec3.m_82498_(0.0F, this.m_146908_())) >= minimumDot;
	}

	/**
	 * Every tuning read goes through GameChangeManager with the given fallback.
	 */
	protected static double tuning(String key, double fallback) { return GameChangeManager.getValue(key, fallback); }

	protected final boolean abilityReady(String abilityId, long now) { return now >= abilityReadyAt.getOrDefault(abilityId, 0L); }

	/** Puts the ability on its registry cooldown without starting it. */
	protected final void coupleAbilityCooldown(String abilityId, long now) {
		AbilityRegistry.Ability definition = AbilityRegistry.getAll().stream()
				.filter(ability -> ability.id().equals(abilityId)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Unknown boss ability " + abilityId));
		abilityReadyAt.merge(abilityId, now + cooldownTicks(abilityId, definition.vanillaCooldownTicks()), Math::max);
	}

	/**
	 * Checks, in order: client side or m_21525_, interruption, hostility and line of sight, death,
	 * a running action, recovery, this ability's cooldown, technique burnout and the cooldown
	 * effect for its kind. Only then is the energy cost checked and startAction called, and energy
	 * is spent only after startAction succeeds, so a refused start costs nothing.
	 */
	protected final boolean startAbility(String action, int duration, LivingEntity target, String abilityId, boolean technique) {
		if (this.m_9236_().m_5776_() || this.m_21525_() || combatInterrupted() || !isHostileTo(target) || !this.m_142582_(target)
				|| this.m_21224_() || !getActiveAction().isEmpty()) return false;
		long now = this.m_9236_().m_46467_();
		if (now < recoveryUntil || now < abilityReadyAt.getOrDefault(abilityId, 0L)) return false;
		if (technique && now < techniqueBurnoutUntil) return false;
		// Techniques and combat moves each have their own cooldown effect.
		MobEffect cooldownEffect = technique ? JujutsucraftModMobEffects.COOLDOWN_TIME.get()
				: JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get();
		// A cooldown effect of the matching kind blocks every ability of that kind, not just this
		// id.
		if (this.m_21023_(cooldownEffect)) return false;
		AbilityRegistry.Ability definition = AbilityRegistry.getAll().stream()
				.filter(ability -> ability.id().equals(abilityId)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Unknown boss ability " + abilityId));
		// Only techniques cost energy: registry cost times the id's cost multiplier.
		double cost = technique ? definition.vanillaCECost() * GameChangeManager.getCECostMult(abilityId) : 0.0;
		if (bossCursedEnergy < cost || !startAction(action, duration, target)) return false;
		bossCursedEnergy -= cost;
		// The counter rises by 1 for each repeat: the same id three times in a row gives 0, 1 and
		// 2.
		repeatedAbility = lastAbility.equals(abilityId) ? repeatedAbility + 1 : 0;
		lastAbility = abilityId;
		// The ability stays unavailable for at least the length of the action.
		abilityReadyAt.put(abilityId, now + Math.max(duration, cooldownTicks(abilityId, definition.vanillaCooldownTicks())));
		// The cooldown effect lasts exactly the action's duration, blocking other abilities of
		// that kind until the action could have ended.
		this.m_7292_(new MobEffectInstance(cooldownEffect, duration, 0, false, false));
		return true;
	}

	/**
	 * Registry base damage scaled by the id's damage multiplier, never below 0.
	 */
	protected final float abilityDamage(String abilityId) {
		AbilityRegistry.Ability definition = AbilityRegistry.getAll().stream()
				.filter(ability -> ability.id().equals(abilityId)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Unknown boss ability " + abilityId));
		return scaledDamage(abilityId, definition.vanillaDamage());
	}

	/**
	 * Skips every cooldown, energy and hostility check, so the damage override can use it to start
	 * flinches directly. The target may be null.
	 */
	protected final boolean startAction(String action, int duration, @Nullable LivingEntity target) {
		if (this.m_9236_().m_5776_() || this.m_21224_() || !getActiveAction().isEmpty()) return false;
		String clip = firstClip(action);
		if (!BossAnimationData.clips(animationProfile()).contains(clip)) return false;
		this.f_19804_.m_135381_(ACTIVE_ACTION, action);
		actionTick = 0;
		actionDuration = Math.max(1, duration);
		actionTarget = target == null ? null : target.m_20148_();
		if (target != null) faceTarget(target);
		selectActionClip(clip);
		return true;
	}

	/**
	 * Throws for a clip outside the profile; it also resets contactVictims, so a new clip within
	 * the same action may hit the same victims again.
	 */
	protected final void selectActionClip(String clip) {
		if (!BossAnimationData.clips(animationProfile()).contains(clip))
			throw new IllegalArgumentException("Unapproved boss clip " + clip);
		this.contactVictims.clear();
		this.f_19804_.m_135381_(ACTIVE_CLIP, clip);
		this.f_19804_.m_135381_(CLIP_STARTED, this.m_9236_().m_46467_());
	}

	/** Plays a clip without starting an action; an empty clip clears it. */
	public final void previewClip(String clip) {
		if (clip.isEmpty()) this.f_19804_.m_135381_(ACTIVE_CLIP, "");
		else selectActionClip(clip);
	}

	/**
	 * onActionFinished runs first, while the action, target and tick are still set; recovery
	 * always lasts at least 1 tick.
	 */
	protected final void finishAction() {
		onActionFinished();
		guardFacing = null;
		recoveryUntil = this.m_9236_().m_46467_() + Math.max(1, actionRecovery());
		this.f_19804_.m_135381_(ACTIVE_ACTION, "");
		this.f_19804_.m_135381_(ACTIVE_CLIP, "");
		this.contactVictims.clear();
		actionTick = 0;
		actionDuration = 0;
		actionTarget = null;
	}

	protected final String getActiveAction() { return this.f_19804_.m_135370_(ACTIVE_ACTION); }

	protected final int cooldownTicks(String abilityId, int baseTicks) {
		// Rounds up and keeps at least 1 tick: base 30 with multiplier 0.25 gives 7.5, rounded to
		// 8, and a multiplier of 0 still gives 1.
		return Math.max(1, Mth.m_14167_(baseTicks * GameChangeManager.getCooldownMult(abilityId)));
	}

	protected final float scaledDamage(String abilityId, float baseDamage) {
		// A negative multiplier yields 0 damage rather than healing.
		return Math.max(0.0F, baseDamage * GameChangeManager.getDamageMult(abilityId));
	}

	protected final boolean damageTarget(@Nullable LivingEntity target, float amount, double knockback) {
		// Needs the boss itself to pass its own checks and the target to be a visible hostile; the
		// damage source is built from the boss.
		if (!this.m_6084_() || this.m_213877_() || target == null || !isHostileTo(target) || !this.m_142582_(target)) return false;
		return applyBossDamage(target, m_269291_().m_269333_(this), amount, knockback);
	}

	private boolean applyBossDamage(LivingEntity target, DamageSource source, float amount, double knockback) {
		// Health plus the m_6103_ value is recorded before the hurt call so any loss can be
		// detected afterwards.
		float before = target.m_21223_() + target.m_6103_();
		boolean hurt = target.m_6469_(source, amount);
		// A loss of health or absorption counts as a hit even if hurt() returned false.
		hurt |= target.m_21223_() + target.m_6103_() < before;
		// Knockback is only applied after a hit lands, using the boss-minus-target horizontal
		// offset.
		if (hurt && knockback > 0.0) target.m_147240_(knockback, this.m_20185_() - target.m_20185_(), this.m_20189_() - target.m_20189_());
		return hurt;
	}

	/** Technique projectile hits ignore the target's invulnerability ticks; they are restored if the hit fails. */
	final boolean damageTargetFromProjectile(BossTechniqueProjectile projectile, LivingEntity target, Vec3 origin,
			float amount, double knockback) {
		// The projectile must still exist in the boss's level and belong to it, the origin must be
		// outside protected regions and no block may lie between the origin and the target's
		// centre; line of sight from the boss itself is not required.
		if (!this.m_6084_() || this.m_213877_() || projectile.m_9236_() != this.m_9236_() || projectile.m_213877_()
				|| !isHostileTo(target) || !projectile.ownedBy(this)
				|| ProtectedRegionRegistry.isProtected(this.m_9236_(), origin.f_82479_, origin.f_82480_, origin.f_82481_)
				|| this.m_9236_().m_45547_(new ClipContext(origin, target.m_20191_().m_82399_(),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile)).m_6662_() != HitResult.Type.MISS)
			return false;
		// Technique hits use the jujutsucraft curse damage type.
		Holder.Reference<DamageType> type = this.m_9236_().m_9598_()
				.m_175515_(Registries.f_268580_)
				.m_246971_(ResourceKey.m_135785_(Registries.f_268580_,
						new ResourceLocation("jujutsucraft", "damage_curse")));
		// The saved invulnerability count is restored when the hit is refused or throws, so a
		// failed hit leaves the target's state unchanged.
		int previous = target.f_19802_;
		target.f_19802_ = 0;
		boolean accepted;
		try {
			// Knockback 0 here, because it is applied below from the projectile's origin instead
			// of from the boss.
			accepted = applyBossDamage(target, new DamageSource(type, projectile, this), amount, 0.0);
		} catch (RuntimeException failure) {
			target.f_19802_ = previous;
			throw failure;
		}
		if (!accepted) target.f_19802_ = previous;
		else if (knockback > 0.0 && target.m_6084_())
			target.m_147240_(knockback, origin.f_82479_ - target.m_20185_(), origin.f_82481_ - target.m_20189_());
		return accepted;
	}

	final boolean allowsTechniqueForce(LivingEntity victim) {
		// A victim with INFINITY_EFFECT is only affected if it also has NEUTRALIZATION.
		return this.m_6084_() && !this.m_213877_() && isHostileTo(victim)
				&& (!victim.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get())
				|| victim.m_21023_(JujutsucraftModMobEffects.NEUTRALIZATION.get()));
	}

	/** Combo hits ignore invulnerability ticks for one hit; they are restored if the hit fails. */
	protected final boolean damageTargetInCombo(@Nullable LivingEntity target, float amount, double knockback) {
		if (target == null || !isHostileTo(target) || !this.m_142582_(target)) return false;
		int previous = target.f_19802_;
		target.f_19802_ = 0;
		boolean accepted = damageTarget(target, amount, knockback);
		if (!accepted) target.f_19802_ = previous;
		return accepted;
	}

	protected final List<LivingEntity> nearbyEnemies(double radius) {
		// The box extends the radius horizontally and 0.65 times it vertically beyond the boss's
		// bounds, so radius 10 reaches 6.5 blocks up and down; no line-of-sight check is made.
		AABB bounds = this.m_20191_().m_82377_(radius, radius * 0.65, radius);
		return this.m_9236_().m_6443_(LivingEntity.class, bounds, this::isHostileTo);
	}

	/** Hostile entities within the radius and in line of sight, nearest first. */
	protected final List<LivingEntity> visibleEnemies(double radius) {
		// After the box search, entities are kept within the true radius by squared distance and
		// in line of sight, then sorted nearest first.
		return this.m_9236_().m_6443_(LivingEntity.class, this.m_20191_().m_82400_(radius), this::isHostileTo).stream()
				.filter(entity -> this.m_20280_(entity) <= radius * radius && this.m_142582_(entity))
				.sorted(Comparator.comparingDouble(this::m_20280_)).toList();
	}

	/** The target's mid-height when it is in the strike arc, otherwise a point in front of the boss. */
	protected final Vec3 strikePosition(@Nullable LivingEntity target, double reach) {
		// Uses a 0.25 arc; a target outside reach, the arc or sight falls back to a point at most
		// 2.5 blocks ahead.
		if (inStrikeArc(target, reach, 0.25)) return target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
		Vec3 forward = Vec3.m_82498_(0.0F, this.m_146908_());
		// The fallback height is 0.45 times the boss's height, capped at 2 blocks.
		return this.m_20182_().m_82549_(forward.m_82490_(Math.min(reach, 2.5)))
				.m_82520_(0.0, Math.min(this.m_20206_() * 0.45, 2.0), 0.0);
	}

	/** Pulls the target toward the boss, keeping part of its current velocity. */
	protected final void pullTowardBoss(LivingEntity target, double strength) {
		// The pull runs from the target at 0.45 of its height to the boss at 0.4 of its height,
		// and a near-zero vector is ignored.
		Vec3 pull = this.m_20182_().m_82520_(0.0, this.m_20206_() * 0.4, 0.0)
				.m_82546_(target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.45, 0.0));
		if (pull.m_82556_() < 1.0E-5) return;
		// Keeps 55% of the old velocity plus the pull scaled to the strength: a target moving (1,
		// 0, 0) pulled along (-1, 0, 0) with strength 0.8 ends at (-0.25, 0, 0).
		Vec3 next = target.m_20184_().m_82490_(0.55).m_82549_(pull.m_82541_().m_82490_(strength));
		setVictimMotion(target, next);
	}

	protected final void setVictimMotion(LivingEntity target, Vec3 velocity) {
		target.m_20256_(velocity);
		target.f_19812_ = true;
		// Both flags are set so the change is treated as an update to send.
		target.f_19864_ = true;
		// Players are sent the new motion directly.
		if (target instanceof ServerPlayer player)
			player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(target));
	}

	private void faceTarget(LivingEntity target) {
		// The look control is aimed as well, but the yaw is also set directly so strikes use the
		// new facing this tick.
		this.m_21563_().m_24960_(target, 90.0F, 90.0F);
		facePosition(target.m_20182_());
	}

	private void facePosition(Vec3 position) {
		Vec3 direction = position.m_82546_(this.m_20182_());
		// A point less than about 0.003 blocks away horizontally gives no usable direction and is
		// ignored.
		if (direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_ < 1.0E-5) return;
		// The yaw is atan2(-dx, dz) in degrees: a direction of (0, 0, 1) gives 0 and (1, 0, 0)
		// gives -90.
		float yaw = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
		this.m_146922_(yaw);
		// The body and head yaw fields get the same value, so the model turns with the boss at
		// once.
		this.f_20883_ = yaw;
		this.f_20885_ = yaw;
	}

	@Nullable
	private LivingEntity resolveActionTarget(ServerLevel level) {
		// Returns null for a missing, unloaded or non-living target rather than ending the action.
		if (actionTarget == null) return null;
		Entity entity = level.m_8791_(actionTarget);
		return entity instanceof LivingEntity candidate && candidate.m_6084_() ? candidate : null;
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		float healthBefore = this.m_21223_();
		boolean tanked = !this.m_9236_().m_5776_() && !tankDamageInProgress && !source.m_269533_(DamageTypeTags.f_268738_);
		if (tanked) {
			// Flat damage reduction, clamped to at most half.
			double reduction = Mth.m_14008_(tuning(bossTuningPrefix() + ".damage_reduction", 0.18), 0.0, 0.5);
			amount *= (float) (1.0 - reduction);
			amount = (float) (amount * incomingDamageScale());
			// A single hit is capped at a fraction of maximum health.
			double capFraction = Mth.m_14008_(tuning(bossTuningPrefix() + ".damage_cap_fraction", 0.08), 0.01, 1.0);
			amount = Math.min(amount, (float) (this.m_21233_() * capFraction));
		}
		// The adaptation is only committed once the hit has landed.
		AdaptationHit adaptation = previewAdaptation(source, this.m_9236_().m_46467_());
		if (adaptation != null) amount *= adaptation.multiplier();
		Entity direct = source.m_7640_() != null ? source.m_7640_() : source.m_7639_();
		Vec3 incoming = direct == null ? Vec3.f_82478_
				: direct.m_20182_().m_82546_(this.m_20182_()).m_82542_(1.0, 0.0, 1.0);
		// Guarding only reduces a hit whose direct source is within the front arc, a dot product
		// of at least 0.25, during a guard action.
		boolean guarded = !guardDamageInProgress && getActiveAction().equals("guard") && direct != null
				&& incoming.m_82556_() > 0.01
				&& incoming.m_82541_().m_82526_(Vec3.m_82498_(0.0F, this.m_146908_())) >= 0.25
				&& !source.m_269533_(DamageTypeTags.f_268738_);
		if (guarded) amount *= (float) tuning("boss.guard.damage_multiplier", 0.35);
		boolean previousGuard = guardDamageInProgress;
		boolean previousAdaptation = adaptationDamageInProgress;
		boolean previousTank = tankDamageInProgress;
		// The flags are raised with or-equals and restored in finally, so nested damage calls from
		// the parent override skip these steps while outer state survives an exception.
		guardDamageInProgress |= guarded;
		adaptationDamageInProgress |= adaptation != null;
		tankDamageInProgress |= tanked;
		boolean hurt;
		try {
			hurt = super.m_6469_(source, amount);
		} finally {
			guardDamageInProgress = previousGuard;
			adaptationDamageInProgress = previousAdaptation;
			tankDamageInProgress = previousTank;
		}
		// A health drop counts as a hit even when the parent override returned false.
		boolean accepted = hurt || this.m_21223_() < healthBefore;
		if (accepted && adaptation != null) commitAdaptation(adaptation);
		if (accepted && !this.m_9236_().m_5776_()) {
			lastDamagedAt = this.m_9236_().m_46467_();
			if (this.m_21224_()) closeBossDomain();
			// Only a hostile living attacker becomes the new target.
			LivingEntity attacker = source.m_7639_() instanceof LivingEntity living && isHostileTo(living) ? living : null;
			if (attacker != null) this.m_6710_(attacker);
		}
		// Flinching needs an accepted, non-lethal hit of at least 8 after every reduction, on the
		// server, while idle and past the reaction cooldown.
		if (!accepted || this.m_9236_().m_5776_() || this.m_21224_() || amount < 8.0F) return hurt;
		long now = this.m_9236_().m_46467_();
		if (now < nextReactionTime || !getActiveAction().isEmpty()) return hurt;
		LivingEntity attacker = source.m_7639_() instanceof LivingEntity living ? living : null;
		// Heavy hits trigger a flinch; later phases allow it more often.
		nextReactionTime = now + Math.max(10, combatPhase() == 1 ? (int) tuning("boss.reaction_cooldown", 45.0)
				: (int) phaseTuning("boss.reaction_cooldown", 45.0, 32.0, 20.0));
		String reaction = alternateReaction ? ACTION_GOT_HIT : ACTION_GOT_HIT_2;
		alternateReaction = !alternateReaction;
		String reactionClip = firstClip(reaction);
		// Missing reaction clips are skipped; startAction ignores cooldowns and accepts a null
		// attacker.
		if (BossAnimationData.clips(animationProfile()).contains(reactionClip))
			startAction(reaction, clipTicks(reactionClip), attacker);
		return hurt;
	}

	@Nullable
	private AdaptationHit previewAdaptation(DamageSource source, long now) {
		if (this.m_9236_().m_5776_() || adaptationDamageInProgress || source.m_276093_(DamageTypes.f_268433_)
				|| source.m_276093_(DamageTypes.f_286979_) || source.m_276093_(DamageTypes.f_268724_)
				|| source.m_276093_(DamageTypes.f_286973_)) return null;
		String key = adaptationKey(source);
		int decay = Math.max(1, (int) tuning("boss.adaptation.decay_ticks", 800.0));
		AdaptationState old = adaptations.get(key);
		if (old == null || now - old.lastHitAt() >= decay) old = new AdaptationState(0, 0, now, now);
		int window = Math.max(1, (int) tuning("boss.adaptation.window_ticks", 600.0));
		int hits = now - old.windowStartedAt() > window ? 1 : old.hits() + 1;
		long windowStarted = now - old.windowStartedAt() > window ? now : old.windowStartedAt();
		int stage = old.stage();
		boolean advanced = hits >= Math.max(1, (int) tuning("boss.adaptation.hits_per_stage", 3.0))
				&& stage < 3;
		if (advanced) {
			stage++;
			hits = 0;
			// A new stage starts a fresh hit window.
			windowStarted = now;
		}
		double reduction = switch (stage) {
			case 1 -> tuning("boss.adaptation.stage1_reduction", 0.2);
			case 2 -> tuning("boss.adaptation.stage2_reduction", 0.35);
			case 3 -> tuning("boss.adaptation.stage3_reduction", 0.5);
			default -> 0.0;
		};
		// The reduction is clamped to 0 to 0.5, so adaptation never cuts a hit by more than half.
		return new AdaptationHit(key, new AdaptationState(stage, hits, windowStarted, now), advanced,
				(float) (1.0 - Mth.m_14008_(reduction, 0.0, 0.5)));
	}

	/**
	 * Builds a key of the form damage type id, technique, direct entity type and attacker type,
	 * joined by bars, using none for a missing entity and an empty technique when neither entity
	 * carries one.
	 */
	private String adaptationKey(DamageSource source) {
		// Adaptation is keyed by damage type, technique and the entity types involved.
		String damage = source.m_269150_().m_203543_().map(key -> key.m_135782_().toString())
				.orElse(source.m_19385_());
		Entity direct = source.m_7640_();
		Entity attacker = source.m_7639_();
		String technique = techniqueIdentity(direct);
		if (technique.isEmpty()) technique = techniqueIdentity(attacker);
		String directType = direct == null ? "none" : String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(direct.m_6095_()));
		String attackerType = attacker == null ? "none" : String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(attacker.m_6095_()));
		return damage + "|" + technique + "|direct:" + directType + "|attacker:" + attackerType;
	}

	private static String techniqueIdentity(@Nullable Entity entity) {
		if (entity == null) return "";
		// A domain id takes precedence over a skill id.
		long domain = Math.round(entity.getPersistentData().m_128459_("skill_domain"));
		if (domain != 0L) return "domain:" + domain;
		long skill = Math.round(entity.getPersistentData().m_128459_("skill"));
		return skill == 0L ? "" : "skill:" + skill;
	}

	private void commitAdaptation(AdaptationHit hit) {
		adaptations.put(hit.key(), hit.state());
		// Stage cues play only when the stage advanced and the level is a server level.
		if (!hit.advanced() || !(this.m_9236_() instanceof ServerLevel server)) return;
		// Sound and particles signal a new adaptation stage.
		SoundEvent cue = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraft", "gacon"));
		if (cue != null)
			server.m_5594_(null, this.m_20183_(), cue, SoundSource.HOSTILE, 0.8F, 0.9F + hit.state().stage() * 0.06F);
		// The particle count grows with stage: 24, 30 and 36 for stages 1 to 3.
		server.m_8767_(JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_WHITE.get(), this.m_20185_(),
				this.m_20186_() + this.m_20206_() * 0.55, this.m_20189_(), 18 + hit.state().stage() * 6,
				this.m_20205_() * 0.45, this.m_20206_() * 0.35, this.m_20205_() * 0.45, 0.025);
		server.m_8767_(JujutsucraftModParticleTypes.PARTICLE_SHOCK_HIT.get(), this.m_20185_(),
				this.m_20186_() + this.m_20206_() * 0.55, this.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
	}

	private void pruneAdaptations(long now) {
		int decay = Math.max(1, (int) tuning("boss.adaptation.decay_ticks", 800.0));
		// Uses the same decay as previewAdaptation, so a pruned entry would also have been reset
		// on its next hit.
		adaptations.values().removeIf(state -> now - state.lastHitAt() >= decay);
	}

	private PlayState movementPredicate(AnimationState<AbstractWindBossEntity> state) {
		// Death takes priority; otherwise the movement controller stops while any action or clip
		// is set, leaving the clip controller in charge.
		if (this.m_21224_()) return state.setAndContinue(DEATH);
		// Actions and clips are played by the clip controller.
		if (!getActiveAction().isEmpty() || !this.f_19804_.m_135370_(ACTIVE_CLIP).isEmpty()) return PlayState.STOP;
		// Sprinting plays when the m_20142_ check is true, or when the m_5912_ check is true and
		// the boss is moving.
		if (this.m_20142_() || (this.m_5912_() && state.isMoving())) return state.setAndContinue(SPRINT);
		if (state.isMoving()) return state.setAndContinue(WALK);
		return state.setAndContinue(IDLE);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// The movement controller blends over 2 ticks.
		controllers.add(new AnimationController<>(this, "movement", 2, this::movementPredicate));
		// Plays the active clip from the tick it was started.
		controllers.add(new AcceptedClipController<>(this, BossAnimationData.clips(animationProfile()),
				() -> this.m_21224_() ? "" : this.f_19804_.m_135370_(ACTIVE_CLIP),
				() -> this.f_19804_.m_135370_(CLIP_STARTED), () -> this.m_9236_().m_46467_()));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() { return animationCache; }

	@Override
	protected void m_8024_() {
		super.m_8024_();
		// The bar shows the ratio of current to maximum health.
		bossEvent.m_142711_(this.m_21223_() / this.m_21233_());
	}

	@Override
	public void m_6457_(ServerPlayer player) {
		super.m_6457_(player);
		// Players are added to the boss bar only through this override and removed only through
		// the one below.
		bossEvent.m_6543_(player);
	}

	@Override
	public void m_6452_(ServerPlayer player) {
		super.m_6452_(player);
		bossEvent.m_6539_(player);
	}

	@Override
	public void m_6593_(@Nullable Component name) {
		super.m_6593_(name);
		// The bar takes the resolved display name after the name changes.
		bossEvent.m_6456_(this.m_5446_());
	}

	@Override
	protected void m_6153_() {
		// The death counter advances once per call and the entity is removed once it reaches the
		// death animation length.
		++this.f_20919_;
		// Removal waits until the death animation has played.
		if (this.f_20919_ >= getDeathAnimationTicks() && !this.m_213877_()) {
			// Removal goes through the override above, so the action and the domain are also wound
			// down at death.
			this.m_142687_(Entity.RemovalReason.KILLED);
			this.m_21226_();
		}
	}

	@Override
	public void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		CompoundTag cooldowns = new CompoundTag();
		// Every ready-time is saved as a long under its ability id; adaptation state and kiting
		// are not saved.
		abilityReadyAt.forEach(cooldowns::m_128356_);
		tag.m_128365_("BossAbilityCooldowns", cooldowns);
		tag.m_128347_("BossCursedEnergy", bossCursedEnergy);
		tag.m_128356_("BossNextReaction", nextReactionTime);
		tag.m_128356_("BossTechniqueBurnoutUntil", techniqueBurnoutUntil);
	}

	@Override
	public void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		// The map is rebuilt from the saved tag, replacing entries from before the load.
		abilityReadyAt.clear();
		CompoundTag cooldowns = tag.m_128469_("BossAbilityCooldowns");
		for (String key : cooldowns.m_128431_()) abilityReadyAt.put(key, cooldowns.m_128454_(key));
		String prefix = getBasicAttackAbilityId().replace("_attack", "");
		// Also merge the separate basic, barrage and signature timers.
		abilityReadyAt.merge(getBasicAttackAbilityId(), tag.m_128454_("BossNextBasic"), Math::max);
		abilityReadyAt.merge(prefix + "_barrage", tag.m_128454_("BossNextBarrage"), Math::max);
		abilityReadyAt.merge(getSignatureAbilityId(), tag.m_128454_("BossNextSignature"), Math::max);
		// A saved energy value is clamped to 0 up to the tuned capacity; a tag without one starts
		// the boss at full capacity.
		bossCursedEnergy = tag.m_128441_("BossCursedEnergy")
				? Mth.m_14008_(tag.m_128459_("BossCursedEnergy"), 0.0, tuning("boss.ce_capacity", 600.0))
				: tuning("boss.ce_capacity", 600.0);
		nextReactionTime = tag.m_128454_("BossNextReaction");
		techniqueBurnoutUntil = tag.m_128454_("BossTechniqueBurnoutUntil");
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }

	@Override
	public boolean m_6785_(double distanceToClosestPlayer) { return false; }

	@Override
	public boolean m_6072_() { return false; }

	@Override
	public MobType m_6336_() { return MobType.f_21640_; }
}
