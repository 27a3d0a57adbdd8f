/*
 * Runs a timed blood shield cast by a player. execute() checks the caster, reserves an entity
 * budget, spawns a shield visual on the caster and a ring of guard needles, and only then charges
 * cursed energy and applies a cooldown. Each caster's ShieldState sits in the static ACTIVE map.
 * tick() extends shield segments to nearby allies in view, recentres the guard orbit, assigns
 * guards to hostile projectiles or enemies, and removes projectiles that cross a shield. block(),
 * blockEffect() and hurtReroutedMelee() consult the same state to cancel damage and selected
 * effects, and finish() dissolves everything and closes the lease.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;
import com.fensafen.jujutsucraftaddon.entity.ModuleYujiBloodNeedleEntity;
import com.fensafen.jujutsucraftaddon.entity.ModuleYujiBloodShieldEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.JJKURCEMath;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiAbilitySystem;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiBloodDamageBudget;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiEntityBudget;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.LogicStartProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public final class ModuleYujiBloodShieldProcedure {

    /**
     * Key used for the AbilityRegistry lookup, the cost and cooldown multipliers, and as the
     * ability id passed with guard-needle damage.
     */
    public static final String ABILITY_ID = "yuji_blood_shield";

    /**
     * Name of a compound in the caster's persistent data that maps a target UUID string to the
     * game time before which guards may not strike it again; it lives on the caster, not the
     * ShieldState, so stamps can outlast one cast.
     */
    private static final String REHIT = "jjkur_blood_shield_guard_rehit";

    /**
     * Prefix for every tunable read through value(), so the suffix "radius" is looked up as
     * "module_yuji.blood_shield.radius".
     */
    private static final String PREFIX = "module_yuji.blood_shield.";
    /**
     * Entity types tagged forge:ranged_ammo count as projectiles for interception and ability
     * damage even when they are not Projectile instances.
     */
    private static final TagKey<EntityType<?>> RANGED = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "ranged_ammo"));
    /**
     * One ShieldState per caster UUID. An entry blocks recasting, and valid() demands the stored
     * instance itself, so a state removed by finish() stops acting even if callbacks still hold
     * it.
     */
    private static final Map<UUID, ShieldState> ACTIVE = new HashMap<>();
    // The plain melee hit currently being rerouted, so block() can let it through unless melee blocking is on.
    private static final ThreadLocal<ReroutedMelee> PLAIN_MELEE = new ThreadLocal<>();

    private ModuleYujiBloodShieldProcedure() {
    }

    /**
     * Clamps the configured value into [min, max] and uses the fallback for NaN or infinity; for
     * example radius 10 becomes 6.0, while NaN gives 3.0. The fallback is returned unclamped.
     */
    public static double value(String suffix, double fallback, double min, double max) {
        double v = GameChangeManager.getValue(PREFIX + suffix, fallback);
        return Double.isFinite(v) ? Mth.m_14008_(v, min, max) : fallback;
    }

    /**
     * Registry base cost times the configured multiplier, floored at zero; 200 is only used when
     * the ability is not registered.
     */
    public static double configuredCeCost() {
        AbilityRegistry.Ability ability = AbilityRegistry.find(ABILITY_ID);
        return ability == null ? 200.0D : Math.max(0.0F, ability.vanillaCECost() * GameChangeManager.getCECostMult(ABILITY_ID));
    }

    /**
     * Rounded to whole ticks, so a 100-tick base with a 1.25 multiplier gives 125.
     */
    public static int configuredCooldownTicks() {
        AbilityRegistry.Ability ability = AbilityRegistry.find(ABILITY_ID);
        return ability == null ? 0 : Math.round(ability.vanillaCooldownTicks() * GameChangeManager.getCooldownMult(ABILITY_ID));
    }

    private static void log(String message, Object... args) {
        // Logging is on unless debug_log is set below 0.5; the default is 1.0.
        if (value("debug_log", 1.0D, 0.0D, 1.0D) >= 0.5D)
            JujutsucraftaddonMod.LOGGER.info("[BloodShield] " + message, args);
    }

    public static boolean execute(ServerPlayer caster) {
        if (caster == null || !caster.m_6084_() || caster.m_5833_() || !caster.m_6144_() || !ModuleYujiAbilitySystem.isModuleYujiActive(caster)) return false;
        if (ACTIVE.containsKey(caster.m_20148_()) || AbilityRegistry.find(ABILITY_ID) == null || !LogicStartProcedure.execute(caster)) return false;
        JujutsucraftModVariables.PlayerVariables vars = caster.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        double cost = configuredCeCost();

        if (vars == null || vars.PlayerSelectCurseTechnique != 31.0D || !Double.isFinite(cost) || (!caster.m_7500_() && vars.PlayerCursePower < cost)) return false;
        ShieldState state = new ShieldState(caster);
        // One claim per possible segment (the caster plus maxAllies) plus one per guard; with
        // defaults that is 8 + 1 + 4 = 13. A null lease means the budget is exhausted, and the
        // cast stops before touching ACTIVE.
        state.lease = ModuleYujiEntityBudget.reserve(caster.m_20148_(), state.maxAllies + 1 + state.guardCount);
        if (state.lease == null) return false;
        // Registered before any spawn so valid() accepts this state inside spawn and guard
        // callbacks; each failure path below calls finish() to undo it.
        ACTIVE.put(caster.m_20148_(), state);
        try {
            ModuleYujiBloodShieldEntity visual = ModuleYujiBloodShieldEntity.spawn(caster, caster, state.radius, state.endsAt, state.lease.claim(), state.feedback);
            if (visual == null || !valid(state)) {
                finish(caster, "spawn-rejected");
                return false;
            }
            // The caster's own segment is keyed by the caster UUID, which tick() skips when
            // pruning, so it lasts until finish().
            state.segments.put(caster.m_20148_(), visual);
            spawnGuards(state);
            // Guard spawning runs entity code, so the state is checked again before committing.
            if (!valid(state)) {
                finish(caster, "guard-spawn-invalid");
                return false;
            }
            // Charged only after all visuals spawned, so a rejected start costs no cursed energy.
            if (!caster.m_7500_()) JJKURCEMath.safeSpendJJC(caster, cost);
            caster.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), configuredCooldownTicks(), 0, false, false));
            caster.m_5661_(Component.m_237113_("Blood Shield"), true);
            log("start caster={} duration={} radius={} ce={} cooldown={}", caster.m_20148_(), state.endsAt - state.startedAt, state.radius, cost, configuredCooldownTicks());
            // Runs the first update at once; the lastTick check stops a second update in the same
            // game tick.
            tick(caster);
            return true;
        } catch (RuntimeException | Error ex) {
            finish(caster, "start-error");
            throw ex;
        }
    }

    /**
     * A state is live only while it is the instance stored in ACTIVE, its caster is still in the
     * state's level, the server player-list lookup by UUID returns this same player object, Module
     * Yuji is active, and game time lies in [startedAt, endsAt).
     */
    private static boolean valid(ShieldState state) {
        ServerPlayer caster = state.caster;
        long now = caster.m_9236_().m_46467_();
        return ACTIVE.get(caster.m_20148_()) == state && caster.m_6084_() && !caster.m_213877_() && !caster.m_5833_()
                && caster.m_9236_() == state.level
                && state.level.m_7654_().m_6846_().m_11259_(caster.m_20148_()) == caster
                && ModuleYujiAbilitySystem.isModuleYujiActive(caster) && now >= state.startedAt && now < state.endsAt;
    }

    /**
     * Direct checks come first: the caster itself, m_7307_, same-clan players, and living entities
     * the awakening filter rejects as enemies. Otherwise the OWNER_UUID chain is walked up to five
     * hops; a summon owned by a shikigami owned by the caster returns true on the second hop.
     */
    public static boolean isAlly(LivingEntity caster, LivingEntity candidate) {
        if (candidate == caster || caster.m_7307_(candidate)) return true;
        if (candidate instanceof Player player && ClanManager.areInSameClan(caster.m_20148_(), player.m_20148_())) return true;
        if (candidate.m_6084_() && !AwakeningTargetFilter.isValidEnemyTarget(caster, candidate)) return true;

        Entity owner = candidate;

        // Follow the OWNER_UUID chain a few levels to find summons belonging to the caster or an ally.
        for (int i = 0; i < 5; i++) {
            String id = owner.getPersistentData().m_128461_("OWNER_UUID");

            // An empty OWNER_UUID ends the walk with false.
            if (id.isEmpty()) break;

            try {
                // The cast to ServerLevel means this must only be called with a server-side
                // caster.
                owner = ((ServerLevel)caster.m_9236_()).m_8791_(UUID.fromString(id));
            } catch (IllegalArgumentException ex) {
                // A malformed UUID string counts as not an ally instead of throwing.
                return false;
            }

            if (owner == caster) return true;
            // An unloaded or non-living owner ends the walk.
            if (!(owner instanceof LivingEntity living)) break;
            if (caster.m_7307_(living) || !AwakeningTargetFilter.isValidEnemyTarget(caster, living)) return true;
        }

        return false;
    }

    /**
     * dot is the cosine between the caster's look vector and the direction to the ally; sqrt(0.5)
     * ≈ 0.707 allows 45 degrees either side. An ally 30 degrees off-axis (0.866) passes, and one
     * 60 degrees off-axis (0.5) fails.
     */
    public static boolean inView(double distance, double dot, double range) {
        return Double.isFinite(distance) && Double.isFinite(dot) && distance >= 0.0D && distance <= range && dot >= Math.sqrt(0.5D);
    }

    /**
     * Compares squared distance with allyRange squared (default 8 gives 64), avoiding a square
     * root per candidate.
     */
    private static boolean inRange(ShieldState state, LivingEntity ally) {
        return ally != null && ally.m_6084_() && !ally.m_213877_() && !ally.m_5833_() && ally.m_9236_() == state.level &&
                state.caster.m_20280_(ally) <= state.allyRange * state.allyRange && isAlly(state.caster, ally);
    }

    /**
     * Per-tick driver in a fixed order: validate, skip a repeat in the same tick, prune ally
     * segments, search for new allies, recentre the orbit, dispatch guards, then move visuals and
     * intercept projectiles.
     */
    public static void tick(ServerPlayer caster) {
        ShieldState state = ACTIVE.get(caster.m_20148_());
        if (state == null) return;
        if (!valid(state)) {
            finish(caster, "expired-or-owner-invalid");
            return;
        }
        long now = state.level.m_46467_();
        if (state.lastTick == now) return;
        state.lastTick = now;

        // Iterates a copy because entries are removed. An ally's segment dissolves when the ally
        // cannot be looked up, leaves range or alliance, or its visual is gone.
        for (Map.Entry<UUID, ModuleYujiBloodShieldEntity> entry : List.copyOf(state.segments.entrySet())) {
            if (entry.getKey().equals(caster.m_20148_())) continue;
            Entity entity = state.level.m_8791_(entry.getKey());
            if (entity instanceof LivingEntity living && inRange(state, living) && !entry.getValue().m_213877_()) continue;
            entry.getValue().beginDissolve();
            state.segments.remove(entry.getKey());
        }

        // The ally search runs at most every 5 ticks, and a pruned ally can be picked up again on
        // the next search.
        if (now >= state.nextSearchAt) {
            state.nextSearchAt = now + 5L;
            List<LivingEntity> allies = state.level.m_6443_(LivingEntity.class,
                    caster.m_20191_().m_82400_(state.allyRange), candidate -> candidate != caster && inRange(state, candidate) && !state.segments.containsKey(candidate.m_20148_()));
            // Nearest first, with UUID as a tie-break so equal distances give the same order every
            // time.
            allies.sort(Comparator.comparingDouble((LivingEntity candidate) -> caster.m_20280_(candidate)).thenComparing(Entity::m_20148_));

            for (LivingEntity ally : allies) {
                // The segment count includes the caster, so the cap is maxAllies + 1 (9 by
                // default).
                if (state.segments.size() >= state.maxAllies + 1) break;
                Vec3 delta = ally.m_146892_().m_82546_(caster.m_146892_());
                double distance = delta.m_82553_();
                // Coincident eye positions (distance under 1e-8) are treated as dead ahead to
                // avoid dividing by zero. The line to the ally must also be loaded and pass the
                // caster's m_142582_ check.
                if (!inView(distance, distance < 1.0E-8D ? 1.0D : delta.m_82526_(caster.m_20154_()) / distance, state.allyRange)
                        || !ModuleYujiBloodNeedleEntity.isSegmentLoaded(state.level, caster.m_146892_(), ally.m_146892_())
                        || !caster.m_142582_(ally)) continue;
                ModuleYujiEntityBudget.Claim claim = state.lease.claim();
                // A null claim means the lease has no slots left, so later allies are not tried
                // this search.
                if (claim == null) break;
                ModuleYujiBloodShieldEntity visual = ModuleYujiBloodShieldEntity.spawn(caster, ally, state.radius, state.endsAt, claim, state.feedback);

                // The spawn may have invalidated the cast; a visual created in that case is
                // dissolved at once instead of being tracked.
                if (visual != null && valid(state)) {
                    state.segments.put(ally.m_20148_(), visual);
                    log("extend caster={} ally={} segments={}", caster.m_20148_(), ally.m_20148_(), state.segments.size());
                } else if (visual != null) {
                    visual.beginDissolve();
                }
            }
        }

        // The orbit is recentred before dispatch so orbit points and shield distances use this
        // tick's positions.
        updateGuardOrbit(state);
        dispatchGuards(state);

        // Covers the caster's segment too, so the caster also gets projectile interception.
        for (Map.Entry<UUID, ModuleYujiBloodShieldEntity> entry : List.copyOf(state.segments.entrySet())) {
            Entity target = state.level.m_8791_(entry.getKey());

            if (target instanceof LivingEntity living) {
                entry.getValue().follow(living, caster);
                interceptProjectiles(state, living);
            }
        }
    }

    /**
     * Client levels never report protection. The first valid state listing the target wins; the
     * caster is protected without the range check.
     */
    private static ShieldState protection(LivingEntity target) {
        if (target.m_9236_().m_5776_()) return null;

        for (ShieldState state : ACTIVE.values()) {
            if (!valid(state) || !state.segments.containsKey(target.m_20148_())) continue;
            ModuleYujiBloodShieldEntity visual = state.segments.get(target.m_20148_());
            if (!visual.m_213877_() && (target == state.caster || inRange(state, target))) return state;
        }

        return null;
    }

    /**
     * Marks one hurt call by the identity of its target and rerouted source object.
     */
    private record ReroutedMelee(Entity target, DamageSource source) {
    }

    /**
     * Returns true on the first match in a cascade, so the order only affects speed, not the
     * result.
     */
    public static boolean isAbilityDamage(DamageSource source) {
        Entity attacker = source.m_7639_();
        Entity direct = source.m_7640_();
        // Projectile-tagged damage, a Projectile direct entity, or ranged-ammo entities.
        if (source.m_269533_(DamageTypeTags.f_268524_) || direct instanceof Projectile
                || direct != null && direct.m_6095_().m_204039_(RANGED)) return true;
        if (source.m_269533_(DamageTypeTags.f_268415_) || source.m_276093_(DamageTypes.f_268515_) || source.m_276093_(DamageTypes.f_268530_)
                || source.m_276093_(DamageTypes.f_268679_)) return true;
        // Attackers with a technique damage key set, or whose hit Black Flash is currently
        // handling.
        if (attacker != null && (!attacker.getPersistentData().m_128461_("jjkur_technique_dmg_key").isEmpty()
                || ModuleYujiBlackFlashProcedure.isHandlingHit(attacker))) return true;
        // A held item tagged forge:cursed_tool, or one whose NBT has a nonzero CursePower.
        if (attacker instanceof LivingEntity living && living.m_21205_().m_204117_(ItemTags.create(new ResourceLocation("forge", "cursed_tool")))) return true;
        if (attacker instanceof LivingEntity living && living.m_21205_().m_41782_() && living.m_21205_().m_41783_().m_128459_("CursePower") != 0.0D) return true;
        // Damage types registered under the jujutsucraft or jujutsucraftaddon namespaces, which
        // also covers the guard needles' damage_curse type.
        ResourceLocation key = source.m_269150_().m_203543_().map(entryKey -> entryKey.m_135782_()).orElse(null);
        if (key != null && (key.m_135827_().equals("jujutsucraft") || key.m_135827_().equals("jujutsucraftaddon"))) return true;
        if (source.m_269533_(TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("forge", "curse")))) return true;
        // The skill value's absolute value modulo 100 must fall in [5, 20]: 215 gives 15 and
        // counts, 230 gives 30 and does not, and -107 gives 7 and counts.
        double skill = attacker == null ? 0.0 : attacker.getPersistentData().m_128459_("skill");
        return attacker != null && Math.abs(skill) % 100.0 >= 5.0 && Math.abs(skill) % 100.0 <= 20.0;
    }

    /**
     * Returns true to cancel the hit. Ability damage is always blocked; plain melee of the three
     * listed types only when blockMelee is set.
     */
    public static boolean block(LivingEntity target, DamageSource source) {
        ShieldState state = protection(target);
        if (state == null) return false;
        // The exact rerouted plain melee hit passes through unless blockMelee is set.
        if (isPlainReroutedMelee(target, source) && !state.blockMelee) return false;

        boolean plainMelee = source.m_276093_(DamageTypes.f_268464_) || source.m_276093_(DamageTypes.f_268566_) || source.m_276093_(DamageTypes.f_268511_);
        if (!isAbilityDamage(source) && (!state.blockMelee || !plainMelee)) return false;

        Vec3 origin = source.m_7270_();
        Vec3 center = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
        // The impact is placed on the shield surface facing the source: center + unit(origin -
        // center) × radius. For a target 1.8 tall at y 64, center y is 64.9, and an attacker due
        // east with radius 3 puts the impact 3 blocks east of it; with no source position the
        // center is used.
        Vec3 impact = origin == null ? center : center.m_82549_(origin.m_82546_(center).m_82541_().m_82490_(state.radius));
        splash(state, impact);

        // Block logging is limited to one line per game tick per state, shared with the projectile
        // path.
        if (state.lastBlockLog != state.level.m_46467_()) {
            state.lastBlockLog = state.level.m_46467_();
            log("block caster={} target={} source={}", state.caster.m_20148_(), target.m_20148_(), source.m_19385_());
        }
        return true;
    }

    /**
     * Only non-infused hits whose original source is one of the three plain melee types and not
     * ability damage are marked; all others hurt directly.
     */
    public static boolean hurtReroutedMelee(Entity target, DamageSource original, DamageSource rerouted, float amount, boolean infused) {
        boolean plain = !infused && original != null && !isAbilityDamage(original) && (original.m_276093_(DamageTypes.f_268464_)
                || original.m_276093_(DamageTypes.f_268566_) || original.m_276093_(DamageTypes.f_268511_));
        if (!plain) return target.m_6469_(rerouted, amount);
        // The previous marker is saved and restored so a nested reroute during the hurt call does
        // not erase the outer one; remove() keeps no stale value on the thread.
        ReroutedMelee previous = PLAIN_MELEE.get();
        PLAIN_MELEE.set(new ReroutedMelee(target, rerouted));
        try {
            return target.m_6469_(rerouted, amount);
        } finally {
            if (previous == null) PLAIN_MELEE.remove();
            else PLAIN_MELEE.set(previous);
        }
    }

    /**
     * Matches by identity, so only that exact source object on that exact target counts.
     */
    private static boolean isPlainReroutedMelee(Entity target, DamageSource source) {
        ReroutedMelee plain = PLAIN_MELEE.get();
        return plain != null && plain.target() == target && plain.source() == source;
    }

    /**
     * While protected, these four effects are refused; any other effect is left alone.
     */
    public static boolean blockEffect(LivingEntity target, MobEffect effect) {
        return protection(target) != null && (effect == JujutsucraftModMobEffects.CURSED_POISON.get()
                || effect == JujutsucraftModMobEffects.DEATH_PAINTING_BLOOD.get() || effect == JujutsucraftModMobEffects.STUN.get()
                || effect == JujutsucraftaddonModMobEffects.TOXIC_BLOOD.get());
    }

    // Removes hostile projectiles whose next movement step passes within the shield radius.
    private static void interceptProjectiles(ShieldState state, LivingEntity target) {
        // Center is one block above the target's position; the search box reaches radius + 4
        // around it.
        Vec3 center = target.m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
        List<Entity> projectiles = state.level.m_6249_(target, new AABB(center, center).m_82400_(state.radius + 4.0F), ModuleYujiBloodShieldProcedure::isInterceptable);
        int checked = 0;

        for (Entity projectile : projectiles) {
            checked++;
            // projectileChecks caps how many entities are examined per protected target per tick,
            // counting ones later skipped as not hostile.
            if (checked > state.projectileChecks) break;
            if (!hostileAbility(state, projectile)) continue;

            Vec3 from = projectile.m_20182_();
            Vec3 to = from.m_82549_(projectile.m_20184_());
            Vec3 segment = to.m_82546_(from);
            // t is the clamped projection of the center onto this tick's motion. With radius 3,
            // center at the origin and a projectile moving from (5,0,0) to (2,0,0): t = 15/9 ≈
            // 1.67, clamped to 1, closest point (2,0,0), squared distance 4 ≤ 9, so it is removed.
            double t = segment.m_82556_() < 1.0E-9D ? 0.0D : Mth.m_14008_(center.m_82546_(from).m_82526_(segment) / segment.m_82556_(), 0.0D, 1.0D);

            if (from.m_165921_(to, t).m_82557_(center) <= state.radius * state.radius) {
                // The splash is drawn at the closest approach point before the projectile is
                // removed.
                splash(state, from.m_165921_(to, t));

                if (state.lastBlockLog != state.level.m_46467_()) {
                    state.lastBlockLog = state.level.m_46467_();
                    log("block caster={} projectile={} reason=rim", state.caster.m_20148_(), projectile.m_20148_());
                }

                projectile.m_146870_();
            }
        }
    }

    /**
     * needle is fixed; target and intercept describe the current job; returning blocks new
     * assignment until the needle is back near its orbit point; lastTick keeps it to one update
     * per game tick.
     */
    private static final class Guardian {
        final ModuleYujiBloodNeedleEntity needle;
        UUID target;
        boolean intercept;
        boolean returning;
        long lastTick = Long.MIN_VALUE;

        Guardian(ModuleYujiBloodNeedleEntity needle) {
            this.needle = needle;
        }
    }

    /**
     * Blood needles count while their phase is not 3, and the jujutsucraft projectile_slash type
     * counts even without being a Projectile.
     */
    public static boolean isInterceptable(Entity entity) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return entity instanceof Projectile || entity.m_6095_().m_204039_(RANGED)
                || entity instanceof ModuleYujiBloodNeedleEntity needle && needle.getPhase() != 3
                || new ResourceLocation("jujutsucraft", "projectile_slash").equals(key);
    }

    private static boolean hostileAbility(ShieldState state, Entity entity) {
        return hostileAbility(state.caster, entity);
    }

    /**
     * Owner is resolved from the projectile owner, then a needle's own owner id, then the
     * OWNER_UUID string, with malformed strings ignored. Anything owned by the caster or an ally
     * is not hostile; an unowned living entity is hostile unless it is an ally.
     */
    public static boolean hostileAbility(ServerPlayer caster, Entity entity) {
        if (entity.m_213877_() || !isInterceptable(entity)) return false;

        Entity owner = entity instanceof Projectile projectile ? projectile.m_19749_() : null;

        if (entity instanceof ModuleYujiBloodNeedleEntity needle && needle.getOwnerId() != null) {
            owner = caster.m_284548_().m_8791_(needle.getOwnerId());
        }

        if (owner == null) {
            String id = entity.getPersistentData().m_128461_("OWNER_UUID");
            try {
                if (!id.isEmpty()) owner = caster.m_284548_().m_8791_(UUID.fromString(id));
            } catch (IllegalArgumentException ignored) {
            }
        }

        if (owner == caster || owner instanceof LivingEntity living && isAlly(caster, living)) return false;

        return !(entity instanceof LivingEntity entityLiving) || !isAlly(caster, entityLiving);
    }

    /**
     * Excludes interceptable entities so projectiles are handled only as intercept targets.
     */
    private static boolean guardEnemy(ShieldState state, LivingEntity target) {
        return target.m_6084_() && !target.m_213877_() && !target.m_5833_() && target.m_9236_() == state.level &&
                !isInterceptable(target) && !isAlly(state.caster, target) && AwakeningTargetFilter.isValidEnemyTarget(state.caster, target);
    }

    /**
     * Each guard takes a claim reserved by execute(); a missing claim throws, and execute() then
     * calls finish().
     */
    private static void spawnGuards(ShieldState state) {
        for (int index = 0; index < state.guardCount; index++) {
            ModuleYujiEntityBudget.Claim claim = state.lease.claim();
            if (claim == null) throw new IllegalStateException("Reserved guardian claim missing");
            ModuleYujiBloodNeedleEntity needle = new ModuleYujiBloodNeedleEntity(JujutsucraftaddonModEntities.MODULE_YUJI_BLOOD_NEEDLE.get(), state.level);
            Guardian guard = new Guardian(needle);
            // Added before the spawn so the tick callback configured below finds it in
            // state.guards.
            state.guards.add(guard);

            Vec3 point = orbitPoint(state, index);
            // An unloaded or blocked orbit point falls back to the caster's eye position.
            if (!ModuleYujiBloodNeedleEntity.isSegmentLoaded(state.level, state.orbitCenter, point)
                    || state.level.m_45547_(new ClipContext(state.orbitCenter, point, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, state.caster)).m_6662_() != HitResult.Type.MISS) {
                point = state.caster.m_146892_();
            }

            try {
                needle.configureGuard(state.caster.m_20148_(), state.castId, index, point, state.caster.m_19879_(),
                        state.endsAt, claim, state.feedback.needles, ignored -> tickGuardian(state, guard));

                if (state.level.m_7967_(needle) && !needle.m_213877_()) {
                    log("guard-spawn caster={} needle={} cast={}", state.caster.m_20148_(), needle.m_20148_(), state.castId);
                } else {
                    // A rejected needle keeps its Guardian entry, but its claim is closed here.
                    needle.discardWithReason("guard-spawn-rejected");
                    claim.close();
                }
            } catch (RuntimeException | Error error) {
                needle.m_146870_();
                claim.close();
                throw error;
            }
        }
    }

    // Centres the guard orbit on all protected entities and widens it so every shield fits inside.
    private static void updateGuardOrbit(ShieldState state) {
        Vec3 sum = Vec3.f_82478_;
        int count = 0;

        for (Map.Entry<UUID, ModuleYujiBloodShieldEntity> entry : state.segments.entrySet()) {
            Entity target = state.level.m_8791_(entry.getKey());
            if (target == null || entry.getValue().m_213877_()) continue;
            sum = sum.m_82549_(target.m_20182_().m_82520_(0.0D, 1.0D, 0.0D));
            count++;
        }

        if (count == 0) return;
        // Mean of the protected positions, each raised one block: caster at (0,64,0) and ally at
        // (4,64,0) give (2,65,0).
        state.orbitCenter = sum.m_82490_(1.0D / count);
        state.orbitRadius = state.radius + 0.5D;

        for (Map.Entry<UUID, ModuleYujiBloodShieldEntity> entry : state.segments.entrySet()) {
            Entity target = state.level.m_8791_(entry.getKey());
            if (target == null || entry.getValue().m_213877_()) continue;
            Vec3 d = target.m_20182_().m_82546_(state.orbitCenter);
            // Uses horizontal distance only. In the example above, with radius 3, each is 2 away,
            // so the orbit radius becomes 2 + 3 + 0.5 = 5.5.
            state.orbitRadius = Math.max(state.orbitRadius, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_) + state.radius + 0.5D);
        }
    }

    private static Vec3 orbitPoint(ShieldState state, int index) {
        // Elapsed ticks over orbitTicks give the orbit phase, and index / guardCount spaces guards
        // evenly. With 60 ticks and 4 guards, guard 1 at tick 15 sits at (0.25 + 0.25) × 2π = π,
        // and the height bobs by 0.35 × sin(2 × angle).
        double angle = Math.PI * 2.0D * ((state.level.m_46467_() - state.startedAt) / (double)state.orbitTicks + index / (double)Math.max(1, state.guardCount));
        return state.orbitCenter.m_82520_(Math.cos(angle) * state.orbitRadius, 0.35D * Math.sin(angle * 2.0D), Math.sin(angle) * state.orbitRadius);
    }

    // Squared distance from the target to the nearest still-protected entity.
    private static double distanceToShield(ShieldState state, Entity target) {
        // Stays infinite when no protected entity qualifies, so every radius check against it
        // fails.
        double distance = Double.POSITIVE_INFINITY;

        for (Map.Entry<UUID, ModuleYujiBloodShieldEntity> entry : state.segments.entrySet()) {
            Entity protectedTarget = state.level.m_8791_(entry.getKey());
            if (!(protectedTarget instanceof LivingEntity living) || entry.getValue().m_213877_()
                    || living != state.caster && !inRange(state, living)) continue;
            Vec3 center = living.m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
            distance = Math.min(distance, target.m_20191_().m_82399_().m_82557_(center));
        }

        return distance;
    }

    /**
     * Requires the straight line from the needle to the target's box center to be loaded and clear
     * of block colliders.
     */
    private static boolean guardVisible(ShieldState state, Vec3 from, Entity target) {
        Vec3 to = target.m_20191_().m_82399_();
        return ModuleYujiBloodNeedleEntity.isSegmentLoaded(state.level, from, to) &&
                state.level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, state.caster)).m_6662_() == HitResult.Type.MISS;
    }

    private static long guardReadyAt(ShieldState state, UUID target) {
        // A missing stamp reads as 0, which means the target is ready.
        return state.caster.getPersistentData().m_128469_(REHIT).m_128454_(target.toString());
    }

    private static void dispatchGuards(ShieldState state) {
        long now = state.level.m_46467_();
        // Runs only every dispatchTicks ticks and never without guards.
        if (state.guardCount == 0 || now < state.nextDispatchAt) return;
        state.nextDispatchAt = now + state.dispatchTicks;

        CompoundTag stamps = state.caster.getPersistentData().m_128469_(REHIT);

        // Drop expired re-hit stamps.
        for (Iterator<String> iterator = Set.copyOf(stamps.m_128431_()).iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            if (stamps.m_128454_(key) <= now) stamps.m_128473_(key);
        }

        // Written back because the compound getter returns a fresh unstored tag when REHIT is
        // absent.
        state.caster.getPersistentData().m_128365_(REHIT, stamps);
        // Default reach is 8 + max(7, 6) = 15 blocks around the caster.
        double range = state.allyRange + Math.max(state.interceptRadius, state.attackRadius);

        List<Entity> candidates = state.level.m_6249_(state.caster, state.caster.m_20191_().m_82400_(range),
                e -> hostileAbility(state, e) || e instanceof LivingEntity living && guardEnemy(state, living));
        // Projectiles first, then nearest to the shield.
        candidates.sort(Comparator.comparing((Entity e) -> !isInterceptable(e)).thenComparingDouble(e -> distanceToShield(state, e)).thenComparing(Entity::m_20148_));
        int checked = 0;

        for (Entity target : candidates) {
            // Stops early once the check cap is used up or the cast has become invalid.
            if (++checked > state.projectileChecks || !valid(state)) break;
            boolean intercept = isInterceptable(target);
            double radius = intercept ? state.interceptRadius : state.attackRadius;
            // Projectiles ignore the re-hit cooldown; enemies still on it are skipped.
            if (distanceToShield(state, target) > radius * radius || !intercept && now < guardReadyAt(state, target.m_20148_())) continue;
            long assigned = state.guards.stream().filter(g -> !g.needle.m_213877_() && target.m_20148_().equals(g.target)).count();
            // A projectile takes at most one guard and an enemy at most two, counting guards
            // already assigned.
            int limit = intercept ? 1 : 2;

            for (; assigned < limit; assigned++) {
                // A free guard is in phase 4, unassigned, not returning, and can see the target;
                // the nearest such guard is chosen.
                Guardian free = state.guards.stream().filter(g -> g.needle.getPhase() == 4 && !g.needle.m_213877_()
                                && g.target == null && !g.returning && guardVisible(state, g.needle.m_20182_(), target))
                        .min(Comparator.comparingDouble(g -> g.needle.m_20280_(target))).orElse(null);
                if (free == null) break;
                free.target = target.m_20148_();
                free.intercept = intercept;
            }
        }
    }

    /**
     * Logs only when a target was actually dropped; returning stops reassignment until the needle
     * reaches its orbit point.
     */
    private static void guardReturn(ShieldState state, Guardian guard) {
        if (guard.target != null)
            log("guard-return caster={} needle={} target={}", state.caster.m_20148_(), guard.needle.m_20148_(), guard.target);
        guard.target = null;
        guard.returning = true;
    }

    /**
     * Returns false only when the cast is invalid or the guard is no longer listed, and true
     * otherwise, including a repeat call in the same tick.
     */
    private static boolean tickGuardian(ShieldState state, Guardian guard) {
        if (!valid(state) || !state.guards.contains(guard)) return false;
        long now = state.level.m_46467_();
        if (guard.lastTick == now) return true;
        guard.lastTick = now;

        ModuleYujiBloodNeedleEntity needle = guard.needle;
        Entity target = guard.target == null ? null : state.level.m_8791_(guard.target);
        double radius = guard.intercept ? state.interceptRadius : state.attackRadius;

        // A target is dropped when gone, no longer hostile or an enemy, beyond its radius, out of
        // sight, or back on re-hit cooldown.
        if (guard.target != null && (target == null || target.m_213877_()
                || (guard.intercept ? !hostileAbility(state, target) : !(target instanceof LivingEntity living) || !guardEnemy(state, living))
                || distanceToShield(state, target) > radius * radius || !guardVisible(state, needle.m_20182_(), target)
                || !guard.intercept && now < guardReadyAt(state, guard.target))) {
            guardReturn(state, guard);
            target = null;
        }

        Vec3 from = needle.m_20182_();

        if (target == null) {
            Vec3 point = orbitPoint(state, needle.getStreamIndex());
            // Speed is at least the orbit's own speed plus 0.2: with radius 3.5 over 60 ticks that
            // is about 0.57, below the default 1.2, but radius 15 needs about 1.77.
            double speed = Math.max(state.guardSpeed, Math.PI * 2.0D * state.orbitRadius / state.orbitTicks + 0.2D);
            // Returning clears only after a successful move ends within one block of the orbit
            // point.
            if (needle.moveGuard(point, speed, state.guardTurn, true, state.guardApproach) && needle.m_20182_().m_82557_(point) < 1.0D)
                guard.returning = false;
        } else {
            if (!needle.moveGuard(target.m_20191_().m_82399_(), state.guardSpeed, state.guardTurn, false, state.guardApproach)) {
                guardReturn(state, guard);
                return true;
            }

            AABB box = target.m_20191_().m_82400_(0.3D);

            // Tests the start point, end point and swept path against the box inflated by 0.3, so
            // a fast needle that passes through still hits.
            if (box.m_82390_(from) || box.m_82390_(needle.m_20182_()) || box.m_82371_(from, needle.m_20182_()).isPresent()) {
                if (guard.intercept) {
                    splash(state, needle.m_20182_());
                    target.m_146870_();
                    // Rechecked after removing the target, as the caster may have become invalid
                    // meanwhile.
                    if (!valid(state)) return false;
                    log("guard-intercept caster={} needle={} target={}", state.caster.m_20148_(), needle.m_20148_(), target.m_20148_());
                } else if (target instanceof LivingEntity victim && now >= guardReadyAt(state, victim.m_20148_())) {
                    CompoundTag stamps = state.caster.getPersistentData().m_128469_(REHIT);
                    // The stamp is set before dealing damage, so the cooldown applies even when
                    // the damage is not confirmed.
                    stamps.m_128356_(victim.m_20148_().toString(), now + state.rehitTicks);
                    state.caster.getPersistentData().m_128365_(REHIT, stamps);
                    // Players get one budget per victim for the whole cast, capped by
                    // guardPlayerCap; other targets get no budget.
                    ModuleYujiBloodDamageBudget budget = victim instanceof Player ? state.guardBudgets.computeIfAbsent(
                            victim.m_20148_(), id -> new ModuleYujiBloodDamageBudget(victim, state.guardPlayerCap)) : null;
                    DamageSource source = new DamageSource(state.level.m_9598_().m_175515_(Registries.f_268580_)
                            .m_246971_(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("jujutsucraft", "damage_curse"))), state.caster);

                    ModuleYujiBloodDamageBudget.DamageResult result = ModuleYujiBloodDamageBudget.deal(budget, victim,
                            source, state.guardDamage, state.caster, ABILITY_ID, true);
                    if (!valid(state)) return false;

                    if (result.confirmedDamage()) {
                        splash(state, needle.m_20182_());
                        log("guard-hit caster={} needle={} target={}", state.caster.m_20148_(), needle.m_20148_(), victim.m_20148_());
                    }
                }

                guardReturn(state, guard);
            }
        }

        // Each needle drips once every 6 ticks, offset by its stream index so needles take turns.
        if (now % 6L == needle.getStreamIndex() % 6) {
            state.feedback.needles.emitDrop(state.level, needle.m_20182_(), new Vec3(0.0D, -0.03D, 0.0D));
        }

        return true;
    }

    /**
     * The impact shows on the segment nearest the point, and up to 8 droplets burst from it.
     */
    private static void splash(ShieldState state, Vec3 point) {
        ModuleYujiBloodShieldEntity nearest = null;
        double best = Double.MAX_VALUE;
        for (ModuleYujiBloodShieldEntity segment : state.segments.values()) {
            double distance = segment.m_20182_().m_82557_(point);
            if (distance < best) {
                best = distance;
                nearest = segment;
            }
        }
        if (nearest != null) nearest.showImpact(point);
        state.feedback.emit(state.level, point, 8, 0.16D, 0.20D, 0.16D, 0.04D);
    }

    /**
     * Claims go back to the lease only while the cast is still valid; after finish() the lease is
     * already closed.
     */
    public static void visualRemoved(Entity owner, ModuleYujiEntityBudget.Claim claim) {
        if (owner == null) return;
        ShieldState state = ACTIVE.get(owner.m_20148_());
        if (state != null && valid(state)) state.lease.recycleReleased(claim);
    }

    public static final class ShieldFeedback {
        final ModuleYujiMultiPiercingBloodProcedure.NeedleFeedback needles;

        ShieldFeedback(int cap) {
            needles = new ModuleYujiMultiPiercingBloodProcedure.NeedleFeedback(true, true, cap);
        }

        /**
         * Droplets spread randomly, scaled per axis, and move outward at speed; emission stops at
         * the first drop the needle feedback refuses.
         */
        public void emit(ServerLevel level, Vec3 point, int requested, double dx, double dy, double dz, double speed) {
            for (int i = 0; i < requested; i++) {
                Vec3 offset = new Vec3(level.f_46441_.m_188583_() * dx, level.f_46441_.m_188583_() * dy, level.f_46441_.m_188583_() * dz);
                if (!needles.emitDrop(level, point.m_82549_(offset), offset.m_82541_().m_82490_(speed))) break;
            }
        }
    }

    public static void finish(Player caster, String reason) {
        // Removed from ACTIVE first so valid() fails for every later callback; a second call for
        // the same caster returns at once.
        ShieldState state = ACTIVE.remove(caster.m_20148_());
        if (state == null) return;

        state.segments.values().forEach(ModuleYujiBloodShieldEntity::beginDissolve);
        for (Guardian guard : state.guards) guard.needle.beginDissolve("shield-" + reason);

        state.lease.close();
        log("end caster={} reason={}", caster.m_20148_(), reason);
    }

    public static void stopAll() {
        // Iterates a copy because finish() removes entries, then also releases all of the lease's
        // claims.
        for (ShieldState state : List.copyOf(ACTIVE.values())) {
            finish(state.caster, "server-stop");
            state.lease.releaseAll();
        }
    }

    /**
     * A snapshot of the tunables taken at cast time; config changes apply from the next cast.
     */
    private static final class ShieldState {
        final UUID castId = UUID.randomUUID();
        final List<Guardian> guards = new ArrayList<>();
        final Map<UUID, ModuleYujiBloodDamageBudget> guardBudgets = new HashMap<>();
        final ServerPlayer caster;
        final ServerLevel level;
        final long startedAt;
        final long endsAt;
        final float radius = (float) value("radius", 3.0D, 1.5D, 6.0D);
        /**
         * With defaults the intercept radius is 3 + 4 = 7 and the attack radius 3 + 3 = 6.
         */
        final double interceptRadius = radius + value("guard_intercept_radius", 4.0D, 0.0D, 8.0D);
        final double attackRadius = radius + value("guard_attack_radius", 3.0D, 0.0D, 8.0D);
        final double allyRange = value("ally_range", 8.0D, 3.0D, 16.0D);
        /**
         * Integer tunables are truncated, so 8.9 becomes 8.
         */
        final int maxAllies = (int) value("max_allies", 8.0D, 1.0D, 16.0D);
        final int projectileChecks = (int) value("projectile_checks", 64.0D, 8.0D, 128.0D);
        final int particleCap = (int) value("particle_cap", 32.0D, 8.0D, 48.0D);

        final ShieldFeedback feedback = new ShieldFeedback(particleCap);
        ModuleYujiEntityBudget.Lease lease;

        /**
         * Plain melee passes through by default (0.0).
         */
        final boolean blockMelee = value("block_melee", 0.0D, 0.0D, 1.0D) >= 0.5D;
        final int guardCount;
        final int orbitTicks;
        final int rehitTicks;
        final int dispatchTicks;
        final double guardSpeed;
        final double guardTurn;
        final double guardApproach;
        final float guardDamage;
        final float guardPlayerCap;
        Vec3 orbitCenter;
        double orbitRadius;
        long nextDispatchAt;

        /**
         * Insertion-ordered map from protected entity UUID to its visual; the caster's own entry
         * is inserted first.
         */
        final Map<UUID, ModuleYujiBloodShieldEntity> segments = new LinkedHashMap<>();

        long lastTick = Long.MIN_VALUE;

        long nextSearchAt;

        long lastBlockLog = Long.MIN_VALUE;

        ShieldState(ServerPlayer caster) {
            this.caster = caster;
            this.level = caster.m_284548_();
            this.startedAt = level.m_46467_();

            this.guardCount = (int) value("shield_guard_needles", 4.0D, 0.0D, 8.0D);
            this.orbitTicks = (int) value("guard_orbit_ticks", 60.0D, 30.0D, 120.0D);
            this.rehitTicks = (int) value("guard_rehit_ticks", 30.0D, 1.0D, 100.0D);
            this.dispatchTicks = (int) value("guard_dispatch_ticks", 5.0D, 1.0D, 20.0D);
            this.guardSpeed = value("guard_speed", 1.2D, 0.3D, 3.0D);
            this.guardTurn = Math.toRadians(value("guard_turn_degrees", 25.0D, 5.0D, 90.0D));
            // Reads the multi-piercing blood key directly and clamps it to [0.25, 0.95].
            this.guardApproach = Mth.m_14008_(
                    GameChangeManager.getValue("module_yuji.multi_piercing_blood.approach_speed_factor", 0.80D), 0.25D, 0.95D);
            // Guard damage is the caster's guard base damage scaled by guard_damage_mult (default
            // 0.6).
            this.guardDamage = ModuleYujiMultiPiercingBloodProcedure.guardBaseDamage(caster)
                    * (float) value("guard_damage_mult", 0.60D, 0.0D, 1.0D);
            // The player damage cap is clamped to at most 0.7, which is also its default.
            this.guardPlayerCap = (float) Mth.m_14008_(
                    GameChangeManager.getValue("module_yuji.multi_piercing_blood.player_damage_cap", 0.7D), 0.0D, 0.7D);
            this.orbitCenter = caster.m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
            this.orbitRadius = radius + 0.5D;

            // Default duration is 100 ticks; endsAt is exclusive in valid().
            this.endsAt = startedAt + (int) value("duration_ticks", 100.0D, 40.0D, 200.0D);
        }
    }
}
