/*
 * Provides the shared server-side behaviour of special-grade technique bosses. Subclasses supply
 * the loadout, technique id, domain ticking and technique use, and this base class drives them
 * from a per-tick scheduler. On each server tick the boss first passes a liveness check, then
 * syncs with TechniqueBossCasterBridge, runs tickSpecialGrade and syncs back; death, removal or
 * zero health instead end the domain effect and release the bridge. All timers, faction flags and
 * rank are stored as entries in the entity's persistent data and are read and written by string
 * key. The remaining protected helpers (sphere damage, pulls, terrain conversion, teleports,
 * cooldown setters) are building blocks for subclass techniques.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.procedures.CustomTechniqueDomainProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SukunaMangaRCTProcedure;
import com.fensafen.jujutsucraftaddon.protection.JjkuSpawnProtectionService;

import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Concrete bosses must implement tickDomain, useTechnique, applyLoadout and getTechniqueId, and
 * may override the protected tuning getters to change ranges, durations and cooldown scaling.
 */
public abstract class SpecialGradeTechniqueBossEntity extends Monster {
    /**
     * Remaining domain ticks; a positive value means a domain is active, and tickSpecialGrade
     * lowers it by one each tick before calling tickDomain.
     */
    protected static final String TAG_DOMAIN_TIME = "jjkuBossDomainTime";
    protected static final String TAG_DOMAIN_COOLDOWN = "jjkuBossDomainCooldown";
    /**
     * Each cooldown counter is lowered by one per tick and counts as ready at zero or below.
     */
    protected static final String TAG_SKILL_COOLDOWN = "jjkuBossSkillCooldown";
    protected static final String TAG_SUPPORT_COOLDOWN = "jjkuBossSupportCooldown";
    protected static final String TAG_SPECIAL_GRADE = "jjkuBossSpecialGrade";
    protected static final String TAG_DOMAIN_GUARD = "jjkuBossDomainGuard";

    protected SpecialGradeTechniqueBossEntity(EntityType<? extends Monster> type, Level world) {
        super(type, world);
        this.m_274367_(0.6F);
        this.f_21364_ = 180;
        this.m_21530_();
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        // The anonymous melee goal overrides its reach to the boss's width squared plus 1.8 times
        // the target's width; widths of 0.6 and 0.6 give 0.36 + 1.08 = 1.44 squared blocks.
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.15D, true) {
            @Override
            protected double m_6639_(LivingEntity entity) {
                return this.f_25540_.m_20205_() * this.f_25540_.m_20205_() + entity.m_20205_() * 1.8F;
            }
        });
        this.f_21346_.m_25352_(3, new HurtByTargetGoal(this));
        // Players failing either of these two checks are never picked by this goal;
        // resolveCombatTarget applies the same filter plus an alive check.
        this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, Player.class, true,
                target -> target instanceof Player player && !player.m_7500_() && !player.m_5833_()));
        this.f_21345_.m_25352_(6, new RandomStrollGoal(this, 1.0));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty,
                                        MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
        // Faction flags and rank are written before the subclass loadout is applied, so they are
        // already set when applyLoadout runs.
        SpawnGroupData data = super.m_6518_(world, difficulty, reason, livingdata, tag);
        this.bootstrapBossState();
        this.applyLoadout();
        return data;
    }

    @Override
    public void m_6075_() {
        super.m_6075_();
        // Boss logic runs only on the server, and the pattern match also supplies the ServerLevel
        // passed to the bridge and the procedures.
        if (!this.m_9236_().m_5776_() && this.m_9236_() instanceof ServerLevel serverLevel) {
            // A removed, dead, dying or zero-health boss ends its domain effect and releases the
            // bridge, then skips the rest of the tick so no technique is cast.
            if (this.m_213877_() || !this.m_6084_() || this.m_21224_() || this.m_21223_() <= 0.0F) {
                CustomTechniqueDomainProcedure.onDomainEffectExpired(serverLevel, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
                TechniqueBossCasterBridge.release(this);
                return;
            }
            // The sync call comes before tickSpecialGrade and syncBack comes after it, so every
            // technique cast this tick falls between the two.
            TechniqueBossCasterBridge.sync(this, serverLevel, resolveCombatTarget());
            tickSpecialGrade(serverLevel);
            TechniqueBossCasterBridge.syncBack(this, serverLevel);
        }
    }

    @Override
    public void m_6667_(DamageSource source) {
        // Runs the same cleanup as the tick path before the superclass death handling; client-side
        // calls skip it.
        if (!this.m_9236_().m_5776_()) {
            CustomTechniqueDomainProcedure.onDomainEffectExpired(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
            TechniqueBossCasterBridge.release(this);
        }
        super.m_6667_(source);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Removal for any reason repeats the cleanup, so both this and the death path may run for
        // the same boss.
        if (!this.m_9236_().m_5776_() && this.m_9236_() instanceof ServerLevel) {
            CustomTechniqueDomainProcedure.onDomainEffectExpired(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
            TechniqueBossCasterBridge.release(this);
        }
        super.m_142687_(reason);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Every incoming hit passes through modifyIncomingDamage first; the base version returns
        // the amount unchanged, so subclasses can rescale damage by source.
        return super.m_6469_(source, modifyIncomingDamage(source, amount));
    }

    protected float modifyIncomingDamage(DamageSource source, float amount) {
        return amount;
    }

    protected void tickSpecialGrade(ServerLevel level) {
        // Reapplied every tick, which keeps the faction flags and rank in place and re-seeds
        // rctcount whenever it has dropped to zero or below.
        this.bootstrapBossState();
        SukunaMangaRCTProcedure.execute(level, this);
        // Cooldowns are lowered before they are read below, so a skill cooldown of 1 left from the
        // last tick becomes 0 and lets a technique fire this tick.
        this.tickCooldown(TAG_DOMAIN_COOLDOWN);
        this.tickCooldown(TAG_SKILL_COOLDOWN);
        this.tickCooldown(TAG_SUPPORT_COOLDOWN);
        this.tickCooldown(TAG_DOMAIN_GUARD);
        LivingEntity target = resolveCombatTarget();
        if (target != null) {
            this.m_21563_().m_24960_(target, 30.0F, 20.0F);
        }
        // At most one of three actions happens per tick: continue an active domain, open a new
        // one, or use a technique once the skill cooldown is ready. tickDomain gets the value
        // before the decrement, so a fresh 480-tick domain passes 480 first while 479 is stored.
        int domainTicks = this.getPersistentData().m_128451_(TAG_DOMAIN_TIME);
        if (domainTicks > 0) {
            this.getPersistentData().m_128405_(TAG_DOMAIN_TIME, domainTicks - 1);
            tickDomain(level, target, domainTicks);
        } else if (target != null && shouldOpenDomain(target)) {
            startDomain(level, target);
        } else if (target != null && this.getPersistentData().m_128451_(TAG_SKILL_COOLDOWN) <= 0) {
            useTechnique(level, target);
        }
        // Runs when the tick counter is a multiple of 20, while each effect lasts 40 ticks, so the
        // buffs overlap and do not lapse while the boss keeps ticking.
        if (this.f_19797_ % 20 == 0) {
            tickAmbientBuffs(level, target);
        }
    }

    protected void tickAmbientBuffs(ServerLevel level, @Nullable LivingEntity target) {
        // The first effect is refreshed at amplifier 1 on every call. The second is added only
        // while health is below 45% of max, for example below 90 on a 200-health boss.
        this.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40, 1, false, false));
        if (this.m_21223_() < this.m_21233_() * 0.45F) {
            this.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 40, 1, false, false));
        }
    }

    protected boolean shouldOpenDomain(LivingEntity target) {
        // All three conditions must hold: the domain cooldown is ready, the target is within
        // trigger range (compared squared, so 18 gives 324), and either health is under 70% of max
        // or a 1.5% random roll succeeds. The roll is retried on every tick the other conditions
        // hold.
        return this.getPersistentData().m_128451_(TAG_DOMAIN_COOLDOWN) <= 0
            && this.m_20280_(target) <= getDomainTriggerRange() * getDomainTriggerRange()
            && (this.m_21223_() < this.m_21233_() * 0.7F || this.f_19796_.m_188501_() < 0.015F);
    }

    protected double getDomainTriggerRange() {
        return 18.0D;
    }

    /**
     * Timings are in ticks. The domain lasts 480 and its 900-tick cooldown starts at the same
     * moment, so the next domain can open 420 ticks after this one ends.
     */
    protected int getDomainDurationTicks() {
        return 480;
    }

    protected int getDomainCooldownTicks() {
        return 900;
    }

    /**
     * The multiplier and the minimum are used only by setSkillCooldown; see the worked numbers
     * there.
     */
    protected double getSkillCooldownMultiplier() {
        return 1.55D;
    }

    protected int getMinimumSkillCooldownTicks() {
        return 58;
    }

    /**
     * Base delay before the first technique after a domain opens; setSkillCooldown turns it into
     * round(38 * 1.55) = 59 ticks.
     */
    protected int getPostDomainSkillDelayBaseTicks() {
        return 38;
    }

    protected void startDomain(ServerLevel level, LivingEntity target) {
        // Timers are set before the closed-domain bootstrap and onDomainStarted, so isDomainActive
        // already returns true for both.
        this.getPersistentData().m_128405_(TAG_DOMAIN_TIME, getDomainDurationTicks());
        this.getPersistentData().m_128405_(TAG_DOMAIN_COOLDOWN, getDomainCooldownTicks());
        this.setSkillCooldown(getPostDomainSkillDelayBaseTicks());
        bootstrapBossDomain(level);
        // The effect duration equals the domain timer, so both start with the same length.
        this.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), getDomainDurationTicks(), 0, false, false));
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11736_, SoundSource.HOSTILE, 1.1F, 0.7F);
        level.m_8767_(ParticleTypes.f_123789_, this.m_20185_(), this.m_20186_() + 1.2D, this.m_20189_(), 60, 1.8D, 1.0D, 1.8D, 0.02D);
        onDomainStarted(level, target);
    }

    /**
     * A closed domain is bootstrapped only for bosses without an open domain whose technique id is
     * managed by CustomTechniqueDomainProcedure; every other boss relies on its own tickDomain.
     */
    private void bootstrapBossDomain(ServerLevel level) {
        double ctId = getTechniqueId();
        if (usesOpenDomain() || !CustomTechniqueDomainProcedure.isManagedCustomCtId(ctId)) {
            return;
        }
        CustomTechniqueDomainProcedure.bootstrapClosedDomain(level, this, ctId);
    }

    /**
     * Hook with an empty body; it runs last in startDomain, after the timers, effect, sound and
     * particles.
     */
    protected void onDomainStarted(ServerLevel level, LivingEntity target) {
    }

    protected abstract void tickDomain(ServerLevel level, @Nullable LivingEntity target, int domainTicks);

    protected abstract void useTechnique(ServerLevel level, LivingEntity target);

    protected abstract void applyLoadout();

    protected abstract double getTechniqueId();

    /**
     * Passes usesOpenDomain through, so the bridge gets the same open-or-closed choice that
     * bootstrapBossDomain uses.
     */
    protected boolean castTechniqueSlot(ServerLevel level, double ctId, int slot) {
        return TechniqueBossCasterBridge.castTechnique(this, level, ctId, slot, usesOpenDomain());
    }

    /**
     * Defaults to SORCERER; bootstrapBossState turns the faction into one of three persistent
     * flags set to 1.0.
     */
    protected BossFaction getBossFaction() {
        return BossFaction.SORCERER;
    }

    protected boolean usesOpenDomain() {
        return false;
    }

    /**
     * Keeps the current target while it is alive. Otherwise it picks the closest qualifying player
     * in the bounding box grown by 32 blocks each way and adopts that player as the target. It
     * returns null when none qualify, and tickSpecialGrade then skips domain opening and
     * techniques.
     */
    protected LivingEntity resolveCombatTarget() {
        LivingEntity currentTarget = this.m_5448_();
        if (currentTarget != null && currentTarget.m_6084_()) {
            return currentTarget;
        }
        List<Player> players = this.m_9236_().m_6443_(Player.class, this.m_20191_().m_82400_(32.0D),
                player -> player.m_6084_() && !player.m_7500_() && !player.m_5833_());
        if (players.isEmpty()) {
            return null;
        }
        Player nearest = players.stream().min((first, second) -> Double.compare(this.m_20280_(first), this.m_20280_(second))).orElse(null);
        if (nearest != null) {
            this.m_6710_(nearest);
        }
        return nearest;
    }

    protected void setSkillCooldown(int ticks) {
        // Scales by the multiplier, rounds, then raises the result to the minimum if lower: 40
        // gives round(62.0) = 62, while 30 gives round(46.5) = 47, which is raised to 58.
        int scaledTicks = (int) Math.round(ticks * getSkillCooldownMultiplier());
        this.getPersistentData().m_128405_(TAG_SKILL_COOLDOWN, Math.max(getMinimumSkillCooldownTicks(), scaledTicks));
    }

    /**
     * Unlike the skill cooldown, the support cooldown is stored as given, without scaling or a
     * minimum.
     */
    protected void setSupportCooldown(int ticks) {
        this.getPersistentData().m_128405_(TAG_SUPPORT_COOLDOWN, ticks);
    }

    protected boolean supportReady() {
        return this.getPersistentData().m_128451_(TAG_SUPPORT_COOLDOWN) <= 0;
    }

    protected void damageEntities(ServerLevel level, Vec3 center, double radius, float damage, @Nullable LivingEntity primaryTarget) {
        // The box is a cube of half-width radius; the squared-distance test below trims it to a
        // sphere.
        AABB box = new AABB(center, center).m_82400_(radius);
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, box, living -> living != this && living.m_6084_())) {
            // When a primary target is given, players other than that target who pass the m_7500_
            // check are left unhurt; with a null primary target no one is skipped this way.
            if (primaryTarget != null && entity != primaryTarget && entity instanceof Player player && player.m_7500_()) {
                continue;
            }
            double distance = entity.m_20238_(center);
            if (distance <= radius * radius) {
                // Each hit goes through hurtTarget, so it is scaled by scaleBossDamage and
                // attributed to this boss.
                hurtTarget(entity, damage);
            }
        }
    }

    protected float scaleBossDamage(float damage) {
        // Positive damage is multiplied by 1.45, so 10 becomes 14.5; zero and negative values pass
        // through unchanged.
        return damage <= 0.0F ? damage : damage * 1.45F;
    }

    protected boolean hurtTarget(@Nullable LivingEntity target, float damage) {
        // A null or dead target returns false without being hurt; otherwise the result is whatever
        // the target's damage call returns.
        if (target == null || !target.m_6084_()) {
            return false;
        }
        return target.m_6469_(this.m_269291_().m_269333_(this), scaleBossDamage(damage));
    }

    protected void pullTowards(LivingEntity target, Vec3 anchor, double strength) {
        Vec3 delta = anchor.m_82546_(target.m_20182_());
        // A near-zero offset is skipped because normalizing it would give no usable direction.
        if (delta.m_82556_() < 1.0E-4D) {
            return;
        }
        Vec3 pull = delta.m_82541_().m_82490_(strength);
        // Existing velocity is damped to 45% and the pull is added. The vertical part gets a 0.08
        // lift and is clamped to [-0.12, 0.28], so a straight-down pull of strength 0.5 gives
        // -0.42, clamped to -0.12.
        target.m_20256_(target.m_20184_().m_82490_(0.45D).m_82520_(pull.f_82479_, Mth.m_14008_(pull.f_82480_ + 0.08D, -0.12D, 0.28D), pull.f_82481_));
        target.f_19864_ = true;
    }

    protected void burstParticles(ServerLevel level, Vec3 pos, double radius, int count, ParticleOptions particle) {
        // The vertical spread is 40% of the horizontal radius, which flattens the burst.
        level.m_8767_(particle, pos.f_82479_, pos.f_82480_, pos.f_82481_, count, radius, radius * 0.4D, radius, 0.02D);
    }

    protected void convertSurface(ServerLevel level, BlockPos center, int radius, int depth, BlockState replacement) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Only columns inside the disc are changed; with radius 2, (2,0) is included since
                // 4 ≤ 4, but (2,1) is not since 5 > 4.
                if (dx * dx + dz * dz > radius * radius) {
                    continue;
                }
                // The heightmap position is the first space above the top blocking non-leaf block,
                // so offsets start at 1 to begin with the top block itself; depth 1 converts only
                // that block.
                BlockPos surface = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, center.m_7918_(dx, 0, dz));
                for (int depthOffset = 0; depthOffset < depth; depthOffset++) {
                    BlockPos pos = surface.m_6625_(depthOffset + 1);
                    // Spawn protection is checked per block, so protected positions stay as they
                    // are while the rest of the disc converts.
                    if (!JjkuSpawnProtectionService.canModifyBlock(level, pos, this)) {
                        continue;
                    }
                    BlockState current = level.m_8055_(pos);
                    // Air and the two listed block types are never replaced.
                    if (current.m_60795_() || current.m_60713_(Blocks.f_50752_) || current.m_60713_(Blocks.f_50375_)) {
                        continue;
                    }
                    // Flag 3 sends block updates and notifies clients.
                    level.m_7731_(pos, replacement, 3);
                }
            }
        }
    }

    protected void createTemporaryBarrier(ServerLevel level, BlockPos center, int radius, int halfHeight, BlockState state, int ttlTicks) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Only the perimeter of the square is kept; radius 2 yields 25 - 9 = 16 columns.
                if (Math.abs(dx) != radius && Math.abs(dz) != radius) {
                    continue;
                }
                for (int dy = -halfHeight; dy <= halfHeight; dy++) {
                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    // Each position from -halfHeight to +halfHeight in every perimeter column gets
                    // one particle at its block centre.
                    level.m_8767_(ParticleTypes.f_123810_, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, 1, 0.05D, 0.05D, 0.05D, 0.0D);
                }
            }
        }
    }

    protected void teleportNear(LivingEntity target, double horizontalRadius) {
        // The offset is drawn uniformly within a square of half-width horizontalRadius around the
        // target, not within a circle.
        Vec3 offset = new Vec3(Mth.m_216263_(this.f_19796_, -horizontalRadius, horizontalRadius),
                0.0D,
                Mth.m_216263_(this.f_19796_, -horizontalRadius, horizontalRadius));
        Vec3 destination = target.m_20182_().m_82549_(offset);
        BlockPos floor = this.m_9236_().m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BlockPos.m_274446_(destination));
        // Height is the larger of the target's y and the surface height at the destination column,
        // so the boss is never placed below that surface.
        this.m_6021_(destination.f_82479_, Math.max(target.m_20186_(), floor.m_123342_()), destination.f_82481_);
    }

    protected void bootstrapBossState() {
        // Repeated calls give the same result: all three faction flags are reset to 0.0 before one
        // is set, so only the current faction's flag ends at 1.0.
        this.getPersistentData().m_128379_(TAG_SPECIAL_GRADE, true);
        this.getPersistentData().m_128359_("jjkuBossRank", "special");
        this.getPersistentData().m_128347_("CursedSpirit", 0.0);
        this.getPersistentData().m_128347_("CurseUser", 0.0);
        this.getPersistentData().m_128347_("JujutsuSorcerer", 0.0);
        switch (this.getBossFaction()) {
            case CURSED_SPIRIT -> this.getPersistentData().m_128347_("CursedSpirit", 1.0);
            case CURSE_USER -> this.getPersistentData().m_128347_("CurseUser", 1.0);
            default -> this.getPersistentData().m_128347_("JujutsuSorcerer", 1.0);
        }
        // rctcount is seeded only when it is absent or at zero or below, so a positive value is
        // kept and a depleted pool is refilled to 4000.
        if (this.getPersistentData().m_128459_("rctcount") <= 0.0) {
            this.getPersistentData().m_128347_("rctcount", 4000.0);
        }
    }

    /**
     * Counts down to zero and stops there, so ticking never makes a timer negative.
     */
    private void tickCooldown(String key) {
        int current = this.getPersistentData().m_128451_(key);
        if (current > 0) {
            this.getPersistentData().m_128405_(key, current - 1);
        }
    }

    /**
     * The damage argument is multiplied by 1.3 before it is stored, so 10 becomes 13; the last
     * three attributes use the fixed values 256, 1 and 2 for every boss.
     */
    protected static AttributeSupplier.Builder createBossAttributes(double maxHealth, double armor, double damage, double speed) {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, maxHealth)
                .m_22268_(Attributes.f_22284_, armor)
                .m_22268_(Attributes.f_22281_, damage * 1.3D)
                .m_22268_(Attributes.f_22279_, speed)
                .m_22268_(Attributes.f_22277_, 256.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22282_, 2.0D);
    }

    /**
     * Sets the stack and its drop chance on the same slot together.
     */
    protected void equip(EquipmentSlot slot, ItemStack stack, float dropChance) {
        this.m_8061_(slot, stack);
        this.m_21409_(slot, dropChance);
    }

    /**
     * Reads the timer that tickSpecialGrade counts down, so this turns false on the tick the
     * stored value reaches 0.
     */
    protected boolean isDomainActive() {
        return this.getPersistentData().m_128451_(TAG_DOMAIN_TIME) > 0;
    }

    protected boolean isPhysicalDamage(DamageSource source) {
        // Physical here means the source is not in the f_268524_ tag, has a living m_7640_ entity,
        // and is not of the f_268515_ type.
        return !source.m_269533_(DamageTypeTags.f_268524_)
                && source.m_7640_() instanceof LivingEntity
                && !source.m_276093_(DamageTypes.f_268515_);
    }

    protected boolean isTechniqueLikeDamage(DamageSource source) {
        // This is not the inverse of isPhysicalDamage: an untagged hit without a living m_7640_
        // entity and of none of the listed types fails both checks.
        return source.m_269533_(DamageTypeTags.f_268524_)
                || source.m_276093_(DamageTypes.f_268530_)
                || source.m_276093_(DamageTypes.f_268515_)
                || source.m_276093_(DamageTypes.f_268565_)
                || source.m_276093_(DamageTypes.f_268448_);
    }

    /**
     * Selects which of the three persistent faction flags bootstrapBossState sets to 1.0.
     */
    protected enum BossFaction {
        SORCERER,
        CURSE_USER,
        CURSED_SPIRIT
    }
}
