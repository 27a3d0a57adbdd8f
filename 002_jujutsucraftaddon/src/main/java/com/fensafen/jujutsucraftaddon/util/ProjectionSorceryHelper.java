/*
 * Implements a projection-style combat kit on top of the host mod's player variables, and keeps
 * all of its per-entity state in each entity's persistent data under the keys declared below.
 * Three instant moves (frame impact, frame dash, 24-frame barrage) and one channelled run
 * (limitless acceleration) are started by the public perform/start methods, which check cursed
 * energy first. The moves then rely on tickProjectionUser for the user and tickFramedTarget for
 * victims being called every tick to advance stacks, the barrage and the run. Framing a victim
 * writes a forced motion and a collision damage onto it, and the other moves read or clear that.
 * Frame stacks earned by casts and melee hits feed speed modifiers, damage bonuses and a cnt6
 * build-up.
 */
package com.fensafen.jujutsucraftaddon.util;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import static net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY;

public final class ProjectionSorceryHelper {
    /**
     * Frame stack count for a user: grantFrameStack keeps it between 1 and 5, and
     * tickProjectionUser resets it to 0 on expiry.
     */
    private static final String STACKS_KEY = "JJKU_ProjectionStacks";
    /**
     * Game time after which the stacks lapse; each new stack pushes it 200 ticks past the current
     * time.
     */
    private static final String STACK_EXPIRE_KEY = "JJKU_ProjectionStacksExpire";
    /**
     * Remaining ticks of the framed state on a victim; any value above zero counts as framed in
     * isFramed.
     */
    private static final String FRAMED_TICKS_KEY = "JJKU_FramedTicks";
    /**
     * UUID string of the entity that framed the victim; it is used as the damage source when the
     * victim is hit by the collision.
     */
    private static final String FRAMED_OWNER_KEY = "JJKU_FramedOwner";
    private static final String FRAMED_X_KEY = "JJKU_FramedX";
    private static final String FRAMED_Y_KEY = "JJKU_FramedY";
    private static final String FRAMED_Z_KEY = "JJKU_FramedZ";
    /**
     * Damage dealt once when a framed victim's collision check fires; the barrage stores 0 here.
     */
    private static final String FRAMED_DAMAGE_KEY = "JJKU_FramedDamage";

    /**
     * The keys from here to MAX_PENDING_COOLDOWN_KEY hold the limitless acceleration run:
     * remaining ticks, elapsed ticks, current speed, the stored horizontal run vector and
     * bookkeeping values.
     */
    private static final String MAX_TICKS_KEY = "JJKU_ProjectionMaxTicks";
    private static final String MAX_SPEED_KEY = "JJKU_ProjectionMaxSpeed";
    private static final String MAX_X_KEY = "JJKU_ProjectionMaxX";
    private static final String MAX_Z_KEY = "JJKU_ProjectionMaxZ";
    private static final String MAX_TARGET_KEY = "JJKU_ProjectionMaxTarget";
    private static final String MAX_PHASE_KEY = "JJKU_ProjectionMaxPhase";
    private static final String MAX_ANGLE_KEY = "JJKU_ProjectionMaxAngle";
    private static final String MAX_RUN_TIME_KEY = "JJKU_ProjectionMaxRunTime";
    /**
     * Set when a run starts so that stopLimitlessAcceleration charges the end cooldown and the
     * energy cost once; stop clears it.
     */
    private static final String MAX_PENDING_COOLDOWN_KEY = "JJKU_ProjectionMaxPendingCooldown";
    /**
     * Game time of the last melee hit that granted a stack, used to rate-limit melee stacks to one
     * per 8 ticks.
     */
    private static final String LAST_HIT_STACK_KEY = "JJKU_ProjectionLastHitStack";
    /**
     * Stored on the victims, not the user: the game time each one last took trail damage from a
     * run.
     */
    private static final String TRAIL_LAST_HIT_KEY = "JJKU_ProjectionTrailLastHit";
    /**
     * Barrage frames left (24 down to 0), the target's UUID, and the user's starting position,
     * which is restored when the barrage ends.
     */
    private static final String BARRAGE_TICK_KEY = "JJKU_BarrageTick";
    private static final String BARRAGE_TARGET_KEY = "JJKU_BarrageTarget";
    private static final String BARRAGE_ORIGIN_X_KEY = "JJKU_BarrageOriginX";
    private static final String BARRAGE_ORIGIN_Y_KEY = "JJKU_BarrageOriginY";
    private static final String BARRAGE_ORIGIN_Z_KEY = "JJKU_BarrageOriginZ";

    /**
     * Fixed UUIDs let applyStackModifiers find and replace its own speed and attack speed
     * modifiers each tick instead of piling up new ones.
     */
    private static final UUID SPEED_UUID = UUID.fromString("6a9ea3b2-2c2e-4d2f-a991-5a39b4eb4a01");
    private static final UUID ATTACK_SPEED_UUID = UUID.fromString("d1d122be-b7bf-4be7-bd7d-1bb51d3d5302");

    /**
     * Multiplier added per stack; for example 3 stacks give 0.15 on both modifiers.
     */
    private static final double FRAME_STACK_BONUS = 0.05;

    private ProjectionSorceryHelper() {
    }

    /**
     * Reads the host mod's player variables and treats technique value 19.0 in either technique
     * slot as a projection user. An entity without the capability falls back to a freshly
     * constructed PlayerVariables.
     */
    public static boolean isProjectionUser(Entity entity) {
        if (entity == null)
            return false;
        PlayerVariables vars = (PlayerVariables) entity.getCapability(nn(PLAYER_VARIABLES_CAPABILITY), null)
                .orElse(new PlayerVariables());
        return vars.PlayerCurseTechnique == 19.0 || vars.PlayerCurseTechnique2 == 19.0;
    }

    public static boolean isFramed(Entity entity) {
        return entity != null && entity.getPersistentData().m_128451_(FRAMED_TICKS_KEY) > 0;
    }

    /**
     * Only compares current PlayerCursePower against the cost. The energy is deducted later in
     * applyCooldown, or for the run in stopLimitlessAcceleration.
     */
    public static boolean hasEnoughCE(Entity entity, double cost) {
        if (entity == null)
            return false;
        double ce = ((PlayerVariables) entity.getCapability(nn(PLAYER_VARIABLES_CAPABILITY), null)
                .orElse(new PlayerVariables())).PlayerCursePower;
        return ce >= cost;
    }

    /**
     * Adds one stack (clamped to 1..5), pushes the expiry 200 ticks ahead, then shows particles
     * and plays a sound that scale with the new count. For example, going from 4 to 5 stacks
     * spawns 8 + 15 = 23 particles of the first kind, 10 of the third, and plays the sound at
     * pitch 1.4 + 0.75 = 2.15.
     */
    public static void grantFrameStack(Entity entity) {
        if (!(entity instanceof LivingEntity living))
            return;
        long now = living.m_9236_().m_46467_();
        // The +1 happens before the clamp, so a value already at 5 stays at 5, and a stale or
        // negative stored value still yields at least 1.
        int stacks = Mth.m_14045_(living.getPersistentData().m_128451_(STACKS_KEY) + 1, 1, 5);
        living.getPersistentData().m_128405_(STACKS_KEY, stacks);
        living.getPersistentData().m_128356_(STACK_EXPIRE_KEY, now + 200L);

        if (living.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(nn(ParticleTypes.f_123810_), living.m_20185_(), living.m_20186_() + 0.5, living.m_20189_(), 8 + stacks * 3, 0.2, 0.6, 0.2, 0.03);
            sl.m_8767_(nn(ParticleTypes.f_123747_), living.m_20185_(), living.m_20186_() + 0.1, living.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
            if (stacks >= 3) {
                sl.m_8767_(nn(ParticleTypes.f_175830_), living.m_20185_(), living.m_20186_() + 1.0, living.m_20189_(), stacks * 2, 0.3, 0.4, 0.3, 0.05);
            }
        }
        if (!living.m_9236_().m_5776_())
            living.m_9236_().m_5594_(null, nn(BlockPos.m_274561_(living.m_20185_(), living.m_20186_(), living.m_20189_())),
                    nn(SoundEvents.f_11871_), SoundSource.PLAYERS, 0.3F, 1.4F + stacks * 0.15F);
    }

    /**
     * Per-tick driver for a user, meant to run every tick. It handles stack expiry, the attribute
     * modifiers, ambient particles and the cnt6 build-up, then advances any active run and
     * barrage.
     */
    public static void tickProjectionUser(LivingEntity living) {
        long now = living.m_9236_().m_46467_();
        // Non-users are reset completely and their modifiers are removed, so losing the technique
        // also drops the speed bonuses; the run and barrage tickers are skipped for them.
        if (!isProjectionUser(living)) {
            living.getPersistentData().m_128405_(STACKS_KEY, 0);
            living.getPersistentData().m_128356_(STACK_EXPIRE_KEY, 0L);
            removeStackModifiers(living);
            return;
        }
        int stacks = living.getPersistentData().m_128451_(STACKS_KEY);
        long expire = living.getPersistentData().m_128454_(STACK_EXPIRE_KEY);
        // Expiry uses a strict comparison, so stacks still apply on the exact tick stored as the
        // expiry.
        if (stacks > 0 && now > expire) {
            stacks = 0;
            living.getPersistentData().m_128405_(STACKS_KEY, 0);
        }
        // Called every tick, even with zero stacks, so that the modifier always matches the
        // current count and is removed once stacks reach 0.
        applyStackModifiers(living, stacks);
        if (stacks > 0 && living.m_9236_() instanceof ServerLevel sl) {
            if (now % 5L == 0L) {
                sl.m_8767_(nn(ParticleTypes.f_123810_), living.m_20185_(), living.m_20186_() + 0.8, living.m_20189_(), 1 + stacks, 0.15, 0.2, 0.15, 0.0);
            }
            if (stacks >= 4 && now % 8L == 0L) {
                sl.m_8767_(nn(ParticleTypes.f_175830_), living.m_20185_(), living.m_20186_() + 1.0, living.m_20189_(), 2, 0.25, 0.3, 0.25, 0.01);
            }
        }

        // While the cursed technique is active, stacks push cnt6 up toward a cap of 5
        if (stacks > 0 && living.m_21023_(nn((MobEffect) JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()))) {
            double current = living.getPersistentData().m_128459_("cnt6");
            if (current < 5.0) {
                living.getPersistentData().m_128347_("cnt6", Math.min(current + 0.08 * stacks, 5.0));
            }
        }

        // The run goes before the barrage, so a user with both active is moved by the run first
        // and then repositioned around the barrage target in the same tick.
        tickMaximumTechnique(living);
        tickBarrage(living);
    }

    /**
     * Per-tick driver for a framed victim. While ticks remain it re-applies the stored forced
     * motion and a short 5-tick effect, draws a box of particles, and resolves the collision hit
     * once f_19862_ is set.
     */
    public static void tickFramedTarget(LivingEntity living) {
        int ticks = living.getPersistentData().m_128451_(FRAMED_TICKS_KEY);
        if (ticks <= 0)
            return;

        // The counter is decremented before anything else, so a victim framed for 25 ticks is
        // driven on 25 calls, and the last one clears the state.
        living.getPersistentData().m_128405_(FRAMED_TICKS_KEY, ticks - 1);
        Vec3 motion = nn(new Vec3(
                living.getPersistentData().m_128459_(FRAMED_X_KEY),
                living.getPersistentData().m_128459_(FRAMED_Y_KEY),
                living.getPersistentData().m_128459_(FRAMED_Z_KEY)));
        // Motion is overwritten with the stored vector on every tick, not added to it, so a zero
        // vector (as the barrage stores) pins the victim in place.
        living.m_20256_(motion);
        living.f_19864_ = true;

        if (!living.m_9236_().m_5776_()) {
            living.m_7292_(new MobEffectInstance(nn(MobEffects.f_19597_), 5, 6, false, false));
        }

        // Runs on even tick values: four points at (+w,+w), (+w,-w), (-w,+w) and (-w,-w) around
        // the victim, with w at 60% of its width, plus a centre burst at half height.
        if (living.m_9236_() instanceof ServerLevel sl && ticks % 2 == 0) {
            double w = living.m_20205_() * 0.6;
            double h = living.m_20206_() * 0.5;
            for (int corner = 0; corner < 4; corner++) {
                double cx = living.m_20185_() + (corner < 2 ? w : -w);
                double cz = living.m_20189_() + (corner % 2 == 0 ? w : -w);
                sl.m_8767_(nn(ParticleTypes.f_123810_), cx, living.m_20186_() + h, cz, 1, 0.0, 0.0, 0.0, 0.0);
            }
            sl.m_8767_(nn(ParticleTypes.f_123745_), living.m_20185_(), living.m_20186_() + h, living.m_20189_(), 2, 0.1, 0.15, 0.1, 0.0);
        }

        if (living.f_19862_) {
            // If the owner can't be resolved (client side, empty or bad UUID, or an entity that
            // isn't living), the damage falls back to a source that needs no attacker.
            LivingEntity owner = resolveOwner(living.m_9236_(), safeString(living.getPersistentData().m_128461_(FRAMED_OWNER_KEY)));
            float bonusDamage = (float) living.getPersistentData().m_128459_(FRAMED_DAMAGE_KEY);
            DamageSource source = owner != null
                    ? nn(living.m_269291_().m_269333_(owner))
                    : nn(living.m_269291_().m_269264_());
            living.m_6469_(source, bonusDamage);

            if (living.m_9236_() instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(nn(ParticleTypes.f_123813_), living.m_20185_(), living.m_20186_() + 0.8, living.m_20189_(), 3, 0.1, 0.1, 0.1, 0.0);
                serverLevel.m_8767_(nn(ParticleTypes.f_123797_), living.m_20185_(), living.m_20186_() + 1.0, living.m_20189_(), 18, 0.35, 0.35, 0.35, 0.12);
                serverLevel.m_8767_(nn(ParticleTypes.f_175830_), living.m_20185_(), living.m_20186_() + 0.8, living.m_20189_(), 10, 0.3, 0.25, 0.3, 0.08);
                serverLevel.m_8767_(nn(ParticleTypes.f_123796_), living.m_20185_(), living.m_20186_() + 0.2, living.m_20189_(), 6, 0.4, 0.1, 0.4, 0.02);
            }

            if (!living.m_9236_().m_5776_()) {
                living.m_9236_().m_5594_(null, nn(BlockPos.m_274561_(living.m_20185_(), living.m_20186_(), living.m_20189_())),
                        nn(SoundEvents.f_11668_), SoundSource.PLAYERS, 0.6F, 1.5F);
            }
            // The collision ends the framed state at once, so the collision damage is dealt at
            // most once per framing.
            clearFramed(living);
        } else if (ticks - 1 <= 0) {
            clearFramed(living);
        }
    }

    /**
     * Writes every framed field on the target and so overwrites any earlier framing, including its
     * owner and damage. It also applies two effects: one for the full duration and one for 5 ticks
     * longer. The effects are added only when the level's client check is false.
     */
    public static void applyFramed(LivingEntity target, LivingEntity owner, int durationTicks, Vec3 forcedMotion,
            float collisionDamage) {
        target.getPersistentData().m_128405_(FRAMED_TICKS_KEY, durationTicks);
        target.getPersistentData().m_128359_(FRAMED_OWNER_KEY, safeString(owner.m_20149_()));
        target.getPersistentData().m_128347_(FRAMED_X_KEY, forcedMotion.f_82479_);
        target.getPersistentData().m_128347_(FRAMED_Y_KEY, forcedMotion.f_82480_);
        target.getPersistentData().m_128347_(FRAMED_Z_KEY, forcedMotion.f_82481_);
        target.getPersistentData().m_128347_(FRAMED_DAMAGE_KEY, collisionDamage);
        if (!target.m_9236_().m_5776_()) {
            target.m_7292_(new MobEffectInstance(nn(MobEffects.f_19597_), durationTicks, 6, false, false));
            target.m_7292_(new MobEffectInstance(nn(MobEffects.f_19619_), durationTicks + 5, 0, false, false));
        }
        
        if (target.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(nn(ParticleTypes.f_123747_), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
            sl.m_8767_(nn(ParticleTypes.f_123810_), target.m_20185_(), target.m_20186_() + 1.2, target.m_20189_(), 14, 0.25, 0.4, 0.25, 0.02);
            sl.m_8767_(nn(ParticleTypes.f_123766_), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 4, 0.2, 0.2, 0.2, 0.0);
            sl.m_8767_(nn(ParticleTypes.f_175830_), target.m_20185_(), target.m_20186_() + 0.8, target.m_20189_(), 8, 0.3, 0.3, 0.3, 0.04);
        }
        
        if (!target.m_9236_().m_5776_()) {
            target.m_9236_().m_5594_(null, nn(BlockPos.m_274561_(target.m_20185_(), target.m_20186_(), target.m_20189_())),
                    nn(SoundEvents.f_215772_), SoundSource.PLAYERS, 0.5F, 2.0F);
        }
    }

    /**
     * Costs 160 energy with a 60-tick cooldown. It picks the nearest living entity along the
     * user's aim within 5 blocks, teleports in if the target is farther than 2 blocks, hits it,
     * launches it along the user's flat look, and frames it for 25 ticks.
     */
    public static boolean performFrameImpact(LevelAccessor world, LivingEntity user) {
        if (!hasEnoughCE(user, 160.0))
            return false;
        LivingEntity target = findFirstTarget(user, 5.0, 1.75);
        if (target == null)
            return false;
        // The stack count is read before grantFrameStack runs at the end, so the bonus uses the
        // stacks held before the cast. With the default attack value of 4 and 2 stacks: 12 + 3.2 +
        // 4 = 19.2 damage, and 14 + 3 = 17 collision damage.
        float baseDamage = 12.0F + (float) getAttackDamage(user) * 0.8F;
        int stacks = user.getPersistentData().m_128451_(STACKS_KEY);
        float damage = baseDamage + stacks * 2.0F;
        Vec3 look = nn(horizontalLook(user).m_82490_(1.45));
        Vec3 toTarget = nn(horizontalLookTo(user, target));
        double dist = user.m_20270_(target);
        if (dist > 2.0) {
            // Places the user 1.5 blocks short of the target, on the line from user to target, and
            // keeps the user's own Y.
            user.m_6021_(target.m_20185_() - toTarget.f_82479_ * 1.5, user.m_20186_(), target.m_20189_() - toTarget.f_82481_ * 1.5);
            user.f_19864_ = true;
        }
        target.f_19802_ = 0;
        target.m_6469_(nn(target.m_269291_().m_269333_(user)), damage);
        target.m_20334_(look.f_82479_, 0.25, look.f_82481_);
        float collisionDamage = 14.0F + stacks * 1.5F;
        // The framed motion is the user's flat look scaled by 1.45, so the victim keeps sliding
        // along that line for 25 ticks until it hits something or the time runs out.
        applyFramed(target, user, 25, look, collisionDamage);
        
        if (world instanceof ServerLevel sl) {
            sl.m_8767_(nn(ParticleTypes.f_123747_), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
            sl.m_8767_(nn(ParticleTypes.f_123766_), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 5, 0.2, 0.15, 0.2, 0.0);
            sl.m_8767_(nn(ParticleTypes.f_123797_), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 15, 0.3, 0.3, 0.3, 0.12);
            sl.m_8767_(nn(ParticleTypes.f_175830_), target.m_20185_(), target.m_20186_() + 0.8, target.m_20189_(), 8, 0.2, 0.2, 0.2, 0.06);
            sl.m_8767_(nn(ParticleTypes.f_123796_), target.m_20185_(), target.m_20186_() + 0.1, target.m_20189_(), 8, 0.4, 0.05, 0.4, 0.02);
        }
        playCastEffects(world, user, nn(SoundEvents.f_12316_));
        
        if (!user.m_9236_().m_5776_())
            user.m_9236_().m_5594_(null, nn(BlockPos.m_274561_(target.m_20185_(), target.m_20186_(), target.m_20189_())),
                    nn(SoundEvents.f_215771_), SoundSource.PLAYERS, 0.35F, 1.8F);
        grantFrameStack(user);
        applyCooldown(user, 60, 160.0);
        return true;
    }

    /**
     * Costs 220 energy with an 80-tick cooldown. It sets the user's motion forward and hits every
     * living entity near ten points spaced one block apart along the flat look. Framed victims
     * take the higher damage, are knocked on and are unframed.
     */
    public static boolean performFrameDash(LevelAccessor world, LivingEntity user) {
        if (!hasEnoughCE(user, 220.0))
            return false;
        Vec3 look = horizontalLook(user);
        int stacks = user.getPersistentData().m_128451_(STACKS_KEY);
        // With 3 stacks the speed is 2.2 + 0.45 = 2.65, and 0.12 of upward motion is added.
        double dashSpeed = 2.2 + stacks * 0.15;
        user.m_20256_(nn(look.m_82490_(dashSpeed).m_82520_(0.0, 0.12, 0.0)));
        user.f_19864_ = true;

        // Entity ids already hit; the boxes around neighbouring points overlap, and without this
        // set one entity could be hit up to ten times.
        Set<Integer> hit = new HashSet<>();
        float baseDamage = 10.0F + (float) getAttackDamage(user) * 0.5F;
        float framedDamage = 16.0F + (float) getAttackDamage(user) * 0.7F;
        
        for (int i = 1; i <= 10; i++) {
            // The points start at the user's current position. Only the motion has been set at
            // this point, so the sweep covers the 10 blocks ahead of where the dash starts.
            Vec3 point = nn(user.m_20182_().m_82549_(look.m_82490_(i * 1.0)));
            List<LivingEntity> nearby = user.m_9236_()
                    .m_6443_(LivingEntity.class, nn(AABB.m_165882_(point, 2.5, 2.0, 2.5)), e -> e != user && e.m_6084_());
            for (LivingEntity target : nearby) {
                if (!hit.add(target.m_19879_()))
                    continue;
                // The framed state is read before damage is dealt, and framed victims are cleared
                // right after they are pushed, so each victim gets the framed bonus at most once
                // per dash.
                boolean wasFramed = isFramed(target);
                float damage = wasFramed ? framedDamage : baseDamage;
                target.f_19802_ = 0;
                target.m_6469_(nn(target.m_269291_().m_269333_(user)), damage);
                if (wasFramed) {
                    target.m_5997_(look.f_82479_ * 0.8, 0.25, look.f_82481_ * 0.8);
                    target.f_19864_ = true;
                    clearFramed(target);
                    if (world instanceof ServerLevel sl) {
                        sl.m_8767_(nn(ParticleTypes.f_123747_), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
                        sl.m_8767_(nn(ParticleTypes.f_175830_), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 12, 0.3, 0.3, 0.3, 0.1);
                    }
                }
            }
        }

        if (world instanceof ServerLevel sl) {
            // Trail behind the user, 0.5 block apart. The count fades from 4 at the user down to 2
            // at i = 6; further back it falls to 1 through the max, because (int) rounds 4 × (1 −
            // 11/12) down to 0.
            for (int i = 0; i < 12; i++) {
                Vec3 p = user.m_20182_().m_82549_(look.m_82490_(-i * 0.5));
                float alpha = 1.0F - i / 12.0F;
                int count = (int) (4.0F * alpha);
                sl.m_8767_(nn(ParticleTypes.f_123810_), p.f_82479_, p.f_82480_ + 1.0, p.f_82481_, Math.max(1, count), 0.06, 0.12, 0.06, 0.0);
                if (i % 2 == 0) {
                    sl.m_8767_(nn(ParticleTypes.f_123745_), p.f_82479_, p.f_82480_ + 0.5, p.f_82481_, 2, 0.12, 0.06, 0.12, 0.0);
                }
            }
            sl.m_8767_(nn(ParticleTypes.f_123796_), user.m_20185_(), user.m_20186_() + 0.3, user.m_20189_(), 6, 0.1, 0.05, 0.1, 0.01);
        }
        playCastEffects(world, user, nn(SoundEvents.f_12317_));
        if (!user.m_9236_().m_5776_())
            user.m_9236_().m_5594_(null, nn(BlockPos.m_274561_(user.m_20185_(), user.m_20186_(), user.m_20189_())),
                    nn(SoundEvents.f_11932_), SoundSource.PLAYERS, 0.6F, 1.6F);
        grantFrameStack(user);
        applyCooldown(user, 80, 220.0);
        return true;
    }

    /**
     * Costs 360 energy with a 140-tick cooldown. It stores a 24-frame barrage on the user and pins
     * the target with a zero-motion, zero-damage framing for 30 ticks. The actual hits are dealt
     * by tickBarrage on later ticks.
     */
    public static boolean performTwentyFourFrameBarrage(LevelAccessor world, LivingEntity user) {
        if (!hasEnoughCE(user, 360.0))
            return false;
        LivingEntity target = findFirstTarget(user, 5.0, 1.80);
        if (target == null)
            return false;

        // The user's position is saved here so that finishBarrage can return the user to it after
        // circling the target.
        user.getPersistentData().m_128405_(BARRAGE_TICK_KEY, 24);
        user.getPersistentData().m_128359_(BARRAGE_TARGET_KEY, safeString(target.m_20149_()));
        user.getPersistentData().m_128347_(BARRAGE_ORIGIN_X_KEY, user.m_20185_());
        user.getPersistentData().m_128347_(BARRAGE_ORIGIN_Y_KEY, user.m_20186_());
        user.getPersistentData().m_128347_(BARRAGE_ORIGIN_Z_KEY, user.m_20189_());

        if (!user.m_9236_().m_5776_())
            user.m_7292_(new MobEffectInstance(nn(MobEffects.f_19609_), 30, 0, false, false));
        // Framing for 30 ticks covers all 24 barrage frames with a margin. The zero stored motion
        // makes tickFramedTarget hold the target still, and the zero damage makes any collision
        // harmless.
        applyFramed(target, user, 30, nn(Vec3.f_82478_), 0.0F);
        target.m_20256_(Vec3.f_82478_);
        target.f_19864_ = true;

        if (world instanceof ServerLevel sl) {
            sl.m_8767_(nn(ParticleTypes.f_123747_), user.m_20185_(), user.m_20186_() + 1.0, user.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
            sl.m_8767_(nn(ParticleTypes.f_123810_), user.m_20185_(), user.m_20186_() + 1.0, user.m_20189_(), 20, 0.5, 0.5, 0.5, 0.06);
        }

        if (!user.m_9236_().m_5776_())
            user.m_9236_().m_5594_(null, nn(BlockPos.m_274561_(user.m_20185_(), user.m_20186_(), user.m_20189_())),
                    nn(SoundEvents.f_215772_), SoundSource.PLAYERS, 0.6F, 1.5F);

        grantFrameStack(user);
        applyCooldown(user, 140, 360.0);
        return true;
    }

    /**
     * Runs one barrage frame per tick. Each frame puts the user on a circle around the target, 15
     * degrees further round than the last, and deals per-frame damage. After the 24th frame it
     * calls finishBarrage for the finisher.
     */
    private static void tickBarrage(LivingEntity user) {
        int barrageTick = user.getPersistentData().m_128451_(BARRAGE_TICK_KEY);
        if (barrageTick <= 0)
            return;
        LivingEntity target = resolveOwner(user.m_9236_(), safeString(user.getPersistentData().m_128461_(BARRAGE_TARGET_KEY)));
        // If the target has gone or is no longer alive, the barrage ends early. Passing null makes
        // finishBarrage only reset the user's state and return the user to the start point.
        if (target == null || !target.m_6084_()) {
            finishBarrage(user, null);
            return;
        }

        // The frame number counts up from 0 on the first tick (24 stored) to 23 on the last (1
        // stored), and it sets both the angle and the sound pitch.
        int frame = 24 - barrageTick;
        user.getPersistentData().m_128405_(BARRAGE_TICK_KEY, barrageTick - 1);

        target.m_20256_(Vec3.f_82478_);
        target.f_19864_ = true;

        double baseY = target.m_20186_();
        // The radius is at least 1.15. For example, a target 0.6 wide gives max(1.15, 1.25) = 1.25
        // blocks.
        double radius = Math.max(1.15, target.m_20205_() + 0.65);
        double angle = Math.PI * 2.0 * frame / 24.0;
        double px = target.m_20185_() + Math.cos(angle) * radius;
        double pz = target.m_20189_() + Math.sin(angle) * radius;
        user.m_6021_(px, baseY, pz);
        user.f_19864_ = true;

        // With the default attack value of 4 each frame deals 3.5 + 0.6 = 4.1, or about 98 over
        // the 24 frames before the finisher.
        float perFrameDamage = 3.5F + (float) getAttackDamage(user) * 0.15F;
        target.f_19802_ = 0;
        target.m_6469_(nn(target.m_269291_().m_269333_(user)), perFrameDamage);

        if (user.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(nn(ParticleTypes.f_123766_), px, baseY + 1.0, pz, 1, 0.0, 0.0, 0.0, 0.0);
            sl.m_8767_(nn(ParticleTypes.f_123810_), px, baseY + 1.05, pz, 3, 0.04, 0.10, 0.04, 0.0);
            sl.m_8767_(nn(ParticleTypes.f_123797_), target.m_20185_(), target.m_20186_() + 0.9, target.m_20189_(), 2, 0.1, 0.1, 0.1, 0.05);
            // Two ghost points trail 0.35 and 0.70 radians behind the current angle and draw the
            // afterimage of the circling user.
            double trailAngle = angle - 0.35;
            double tx = target.m_20185_() + Math.cos(trailAngle) * radius;
            double tz = target.m_20189_() + Math.sin(trailAngle) * radius;
            sl.m_8767_(nn(ParticleTypes.f_123745_), tx, baseY + 1.0, tz, 2, 0.03, 0.06, 0.03, 0.0);
            double trailAngle2 = angle - 0.70;
            double tx2 = target.m_20185_() + Math.cos(trailAngle2) * radius;
            double tz2 = target.m_20189_() + Math.sin(trailAngle2) * radius;
            sl.m_8767_(nn(ParticleTypes.f_123810_), tx2, baseY + 1.0, tz2, 1, 0.02, 0.04, 0.02, 0.0);
            
            if (frame == 12) {
                sl.m_8767_(nn(ParticleTypes.f_123747_), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
            }
        }

        // Sounds on frames 0, 3, …, 21 (8 in all), with pitch rising from 1.0 to 1.7.
        if (frame % 3 == 0 && !user.m_9236_().m_5776_()) {
            float pitch = 1.0F + (frame / 24.0F) * 0.8F;
            user.m_9236_().m_5594_(null, nn(BlockPos.m_274561_(px, baseY, pz)),
                    nn(SoundEvents.f_12317_), SoundSource.PLAYERS, 0.4F, pitch);
        }
        if (barrageTick - 1 <= 0) {
            finishBarrage(user, target);
        }
    }

    /**
     * Clears the barrage state and teleports the user back to the saved origin. If the target is
     * still alive, it also deals the fixed 55 finisher damage toward the target, launches it and
     * clears its framing.
     */
    private static void finishBarrage(LivingEntity user, LivingEntity target) {
        user.getPersistentData().m_128405_(BARRAGE_TICK_KEY, 0);
        // The target key is emptied so that a later resolveOwner call on it returns null instead
        // of finding the old target.
        user.getPersistentData().m_128359_(BARRAGE_TARGET_KEY, "");

        double ox = user.getPersistentData().m_128459_(BARRAGE_ORIGIN_X_KEY);
        double oy = user.getPersistentData().m_128459_(BARRAGE_ORIGIN_Y_KEY);
        double oz = user.getPersistentData().m_128459_(BARRAGE_ORIGIN_Z_KEY);
        user.m_6021_(ox, oy, oz);
        user.f_19864_ = true;

        if (target == null || !target.m_6084_())
            return;

        Vec3 finisherMotion = nn(horizontalLookTo(user, target));
        target.f_19802_ = 0;
        target.m_6469_(nn(target.m_269291_().m_269333_(user)), 55.0F);
        target.m_5997_(finisherMotion.f_82479_ * 1.6, 0.45, finisherMotion.f_82481_ * 1.6);
        target.f_19864_ = true;
        clearFramed(target);

        if (user.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(nn(ParticleTypes.f_123747_), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 2, 0.0, 0.0, 0.0, 0.0);
            sl.m_8767_(nn(ParticleTypes.f_123797_), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 40, 0.6, 0.6, 0.6, 0.20);
            sl.m_8767_(nn(ParticleTypes.f_123810_), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 25, 0.8, 0.7, 0.8, 0.08);
            sl.m_8767_(nn(ParticleTypes.f_123796_), target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(), 15, 0.5, 0.3, 0.5, 0.04);
            sl.m_8767_(nn(ParticleTypes.f_235902_), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
            sl.m_8767_(nn(ParticleTypes.f_175830_), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 16, 0.5, 0.5, 0.5, 0.10);
        }
        if (!user.m_9236_().m_5776_()) {
            user.m_9236_().m_5594_(null, nn(BlockPos.m_274561_(target.m_20185_(), target.m_20186_(), target.m_20189_())),
                    nn(SoundEvents.f_12313_), SoundSource.PLAYERS, 1.0F, 0.7F);
            user.m_9236_().m_5594_(null, nn(BlockPos.m_274561_(target.m_20185_(), target.m_20186_(), target.m_20189_())),
                    nn(SoundEvents.f_215771_), SoundSource.PLAYERS, 0.5F, 1.5F);
        }
    }

    /**
     * Starts a 400-tick run at speed 1.55 along the flat look. Only the energy check happens here:
     * the 300 energy and the 220-tick cooldown are charged by stopLimitlessAcceleration when the
     * run ends.
     */
    public static boolean startLimitlessAcceleration(LevelAccessor world, LivingEntity user) {
        if (!hasEnoughCE(user, 300.0))
            return false;
        Vec3 look = horizontalLook(user);
        user.getPersistentData().m_128405_(MAX_TICKS_KEY, 400);
        user.getPersistentData().m_128405_(MAX_RUN_TIME_KEY, 0);
        user.getPersistentData().m_128347_(MAX_SPEED_KEY, 1.55);
        user.getPersistentData().m_128347_(MAX_X_KEY, look.f_82479_);
        user.getPersistentData().m_128347_(MAX_Z_KEY, look.f_82481_);
        user.getPersistentData().m_128405_(MAX_PHASE_KEY, 1);
        user.getPersistentData().m_128347_(MAX_ANGLE_KEY, 0.0);
        user.getPersistentData().m_128359_(MAX_TARGET_KEY, "");
        // The flag ensures that the stop that ends this run, whichever path triggers it, charges
        // the end cost exactly once.
        user.getPersistentData().m_128379_(MAX_PENDING_COOLDOWN_KEY, true);

        if (world instanceof ServerLevel sl) {
            sl.m_8767_(nn(ParticleTypes.f_123813_), user.m_20185_(), user.m_20186_() + 0.5, user.m_20189_(), 2, 0.2, 0.1, 0.2, 0.0);
            sl.m_8767_(nn(ParticleTypes.f_123810_), user.m_20185_(), user.m_20186_() + 1.0, user.m_20189_(), 20, 0.4, 0.5, 0.4, 0.08);
            sl.m_8767_(nn(ParticleTypes.f_123747_), user.m_20185_(), user.m_20186_() + 1.0, user.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
            sl.m_8767_(nn(ParticleTypes.f_123796_), user.m_20185_(), user.m_20186_() + 0.2, user.m_20189_(), 10, 0.5, 0.1, 0.5, 0.03);
        }
        playCastEffects(world, user, nn(SoundEvents.f_11913_));
        grantFrameStack(user);
        return true;
    }

    /**
     * Ends any run and clears its state. The end particles appear only if a run was active, and
     * the cooldown and cost are charged only if a run was active and its pending flag was set.
     */
    public static void stopLimitlessAcceleration(Entity entity) {
        if (entity == null)
            return;
        // Both values are read before they are zeroed. A second call in the same tick, as can
        // happen after a collision stop, then sees no active run and charges nothing more.
        boolean wasRunning = entity.getPersistentData().m_128451_(MAX_TICKS_KEY) > 0;
        boolean applyEndCooldown = entity.getPersistentData().m_128471_(MAX_PENDING_COOLDOWN_KEY);

        entity.getPersistentData().m_128405_(MAX_TICKS_KEY, 0);
        entity.getPersistentData().m_128405_(MAX_RUN_TIME_KEY, 0);
        entity.getPersistentData().m_128347_(MAX_SPEED_KEY, 0.0);
        entity.getPersistentData().m_128359_(MAX_TARGET_KEY, "");
        entity.getPersistentData().m_128405_(MAX_PHASE_KEY, 0);
        entity.getPersistentData().m_128379_(MAX_PENDING_COOLDOWN_KEY, false);

        if (wasRunning && entity.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(nn(ParticleTypes.f_123796_), entity.m_20185_(), entity.m_20186_() + 0.1, entity.m_20189_(), 12, 0.5, 0.1, 0.5, 0.04);
            sl.m_8767_(nn(ParticleTypes.f_123777_), entity.m_20185_(), entity.m_20186_() + 0.3, entity.m_20189_(), 6, 0.3, 0.1, 0.3, 0.01);
        }
        if (wasRunning && applyEndCooldown) {
            applyCooldown(entity, 220, 300.0);
        }
    }

    /**
     * Melee hook for projection users: it grants at most one stack per 8 game ticks, and it nudges
     * a framed target along the user's flat look without clearing its framing.
     */
    public static void onProjectionMeleeHit(LevelAccessor world, Entity targetEntity, Entity sourceEntity) {
        if (!(sourceEntity instanceof LivingEntity user) || !(targetEntity instanceof LivingEntity target))
            return;
        if (!isProjectionUser(user))
            return;

        long now = user.m_9236_().m_46467_();
        if (now - user.getPersistentData().m_128454_(LAST_HIT_STACK_KEY) >= 8L) {
            user.getPersistentData().m_128356_(LAST_HIT_STACK_KEY, now);
            grantFrameStack(user);
        }

        if (isFramed(target)) {
            Vec3 look = horizontalLook(user);
            target.m_5997_(look.f_82479_ * 0.35, 0.12, look.f_82481_ * 0.35);
            target.f_19864_ = true;
        }
        if (world instanceof ServerLevel sl) {
            sl.m_8767_(nn(ParticleTypes.f_123810_), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 4, 0.15, 0.2, 0.15, 0.0);
            sl.m_8767_(nn(ParticleTypes.f_175830_), target.m_20185_(), target.m_20186_() + 0.9, target.m_20189_(), 3, 0.1, 0.1, 0.1, 0.02);
        }
    }

    /**
     * Advances an active run by one tick: it speeds up, steers the stored direction toward the
     * current look, steps up one-block ledges, deals trail damage behind the user, and ends the
     * run on the first body collision or when the ticks run out.
     */
    private static void tickMaximumTechnique(LivingEntity user) {
        int ticks = user.getPersistentData().m_128451_(MAX_TICKS_KEY);
        if (ticks <= 0)
            return;

        int runTime = user.getPersistentData().m_128451_(MAX_RUN_TIME_KEY) + 1;
        user.getPersistentData().m_128405_(MAX_RUN_TIME_KEY, runTime);
        // Speed gains 0.05 per tick up to 4.6, which it reaches after 61 ticks (1.55 + 0.05 × 61).
        double speed = Math.min(user.getPersistentData().m_128459_(MAX_SPEED_KEY) + 0.05, 4.6);
        user.getPersistentData().m_128347_(MAX_SPEED_KEY, speed);
        user.getPersistentData().m_128405_(MAX_TICKS_KEY, ticks - 1);

        Vec3 look = horizontalLook(user);
        Vec3 stored = nn(new Vec3(user.getPersistentData().m_128459_(MAX_X_KEY), 0.0, user.getPersistentData().m_128459_(MAX_Z_KEY)));
        // A near-zero stored vector, such as one cleared by a stop, is replaced by the current
        // look so the blend below has a direction.
        if (stored.m_82556_() < 1.0E-4)
            stored = look;
        
        // The weight given to the current look grows from 0.5 to 0.8 by 0.005 per tick and stays
        // at 0.8 from tick 60 on; the run turns faster over time but always keeps some of its old
        // heading.
        double steerFactor = Math.min(0.80, 0.50 + runTime * 0.005);
        Vec3 run = nn(stored.m_82490_(1.0 - steerFactor).m_82549_(look.m_82490_(steerFactor)));
        // The blend is normalised and then scaled to the current speed. If the two vectors cancel
        // out, the unit look is used for that tick instead.
        run = run.m_82556_() < 1.0E-4 ? look : nn(run.m_82541_().m_82490_(speed));
        user.getPersistentData().m_128347_(MAX_X_KEY, run.f_82479_);
        user.getPersistentData().m_128347_(MAX_Z_KEY, run.f_82481_);

        // When the first condition holds, vertical motion is zeroed; otherwise only downward
        // motion is kept, so the run can't carry the user upward.
        double yMotion = user.m_20096_() ? 0.0 : Math.min(user.m_20184_().f_82480_, 0.0);
        if (user.m_20096_()) {
            Level lvl = user.m_9236_();
            Vec3 dir = run.m_82541_();
            // Tests the block 0.8 ahead in the run direction at feet height. If it is solid while
            // the two blocks above it are empty, the user is raised by one block so the run
            // continues over one-block steps.
            BlockPos feetAhead = BlockPos.m_274561_(user.m_20185_() + dir.f_82479_ * 0.80, user.m_20186_(), user.m_20189_() + dir.f_82481_ * 0.80);
            boolean blockedAtFeet = !lvl.m_8055_(feetAhead).m_60812_(lvl, feetAhead).m_83281_();
            boolean freeAbove = lvl.m_8055_(feetAhead.m_7494_()).m_60812_(lvl, feetAhead.m_7494_()).m_83281_()
                    && lvl.m_8055_(feetAhead.m_6630_(2)).m_60812_(lvl, feetAhead.m_6630_(2)).m_83281_();
            if (blockedAtFeet && freeAbove) {
                user.m_6034_(user.m_20185_(), user.m_20186_() + 1.0, user.m_20189_());
                yMotion = 0.0;
            }
        }

        user.m_20334_(run.f_82479_, yMotion, run.f_82481_);
        user.f_19864_ = true;

        if (user.m_9236_() instanceof ServerLevel sl) {
            Vec3 behind = user.m_20182_().m_82546_(run.m_82541_().m_82490_(1.2));
            sl.m_8767_(nn(ParticleTypes.f_123777_), behind.f_82479_, behind.f_82480_ + 0.1, behind.f_82481_, 2, 0.15, 0.02, 0.15, 0.0);
            sl.m_8767_(nn(ParticleTypes.f_123810_), user.m_20185_(), user.m_20186_() + 1.0, user.m_20189_(), 4, 0.2, 0.25, 0.2, 0.03);
            if (runTime % 2 == 0) {
                sl.m_8767_(nn(ParticleTypes.f_123745_), behind.f_82479_, behind.f_82480_ + 0.8, behind.f_82481_, 3, 0.08, 0.15, 0.08, 0.0);
            }
            if (speed > 2.5) {
                sl.m_8767_(nn(ParticleTypes.f_123797_), user.m_20185_(), user.m_20186_() + 0.8, user.m_20189_(), 4, 0.2, 0.2, 0.2, 0.02);
                sl.m_8767_(nn(ParticleTypes.f_123796_), behind.f_82479_, behind.f_82480_ + 0.3, behind.f_82481_, 3, 0.1, 0.05, 0.1, 0.01);
            }
            
            if (speed > 3.5 && runTime % 5 == 0) {
                sl.m_8767_(nn(ParticleTypes.f_235902_), user.m_20185_(), user.m_20186_() + 1.0, user.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
            }
            
            if (speed > 4.0) {
                sl.m_8767_(nn(ParticleTypes.f_175830_), user.m_20185_(), user.m_20186_() + 1.0, user.m_20189_(), 6, 0.3, 0.3, 0.3, 0.06);
            }
        }
        if (!user.m_9236_().m_5776_() && runTime % 8 == 0) {
            float pitch = Math.min(2.0F, 0.8F + (float) (speed * 0.25));
            user.m_9236_().m_5594_(null, nn(BlockPos.m_274561_(user.m_20185_(), user.m_20186_(), user.m_20189_())),
                    nn(SoundEvents.f_11932_), SoundSource.PLAYERS, 0.3F, pitch);
        }

        // The trail box is centred 1.6 blocks behind the user. Each victim is hit at most once
        // every 6 ticks through a timestamp stored on the victim itself, so one victim can be hit
        // again by a later run on the same timer.
        Vec3 behindCenter = nn(user.m_20182_().m_82546_(run.m_82541_().m_82490_(1.6)));
        AABB trailBox = nn(AABB.m_165882_(behindCenter, 2.4, 2.0, 2.4));
        List<LivingEntity> trailTargets = user.m_9236_()
                .m_6443_(LivingEntity.class, trailBox, e -> e != user && e.m_6084_());
        long now = user.m_9236_().m_46467_();
        // For example, at top speed 4.6 each trail hit deals 3 + 3.68 = 6.68.
        float trailDamage = 3.0F + (float) (speed * 0.8);
        
        for (LivingEntity trailTarget : trailTargets) {
            long lastTrailHit = trailTarget.getPersistentData().m_128454_(TRAIL_LAST_HIT_KEY);
            if (now - lastTrailHit < 6L)
                continue;
            trailTarget.getPersistentData().m_128356_(TRAIL_LAST_HIT_KEY, now);
            trailTarget.m_6469_(nn(trailTarget.m_269291_().m_269333_(user)), trailDamage);
            trailTarget.m_5997_(run.f_82479_ * 0.30, 0.10, run.f_82481_ * 0.30);
        }

        List<LivingEntity> collided = user.m_9236_()
                .m_6443_(LivingEntity.class, nn(user.m_20191_().m_82400_(1.25)), e -> e != user && e.m_6084_());
        for (LivingEntity hitTarget : collided) {
            // For example, at tick 61 and speed 4.6 the hit deals 18 + 101.2 + 30.5 = 149.7. Run
            // time counts up to 240, so at full speed the value passes 220 and is clamped to 220.
            float damage = (float) Math.min(220.0, 18.0 + speed * 22.0 + Math.min(runTime, 240) * 0.50);
            hitTarget.f_19802_ = 0;
            hitTarget.m_6469_(nn(hitTarget.m_269291_().m_269333_(user)), damage);
            hitTarget.m_5997_(run.f_82479_ * 2.10, 0.60, run.f_82481_ * 2.10);
            hitTarget.f_19864_ = true;
            clearFramed(hitTarget);
            
            if (user.m_9236_() instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(nn(ParticleTypes.f_123812_), hitTarget.m_20185_(), hitTarget.m_20186_() + 0.8, hitTarget.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
                serverLevel.m_8767_(nn(ParticleTypes.f_235902_), hitTarget.m_20185_(), hitTarget.m_20186_() + 1.0, hitTarget.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
                serverLevel.m_8767_(nn(ParticleTypes.f_123747_), hitTarget.m_20185_(), hitTarget.m_20186_() + 1.0, hitTarget.m_20189_(), 2, 0.0, 0.0, 0.0, 0.0);
                serverLevel.m_8767_(nn(ParticleTypes.f_123797_), hitTarget.m_20185_(), hitTarget.m_20186_() + 1.0, hitTarget.m_20189_(), 30, 0.6, 0.6, 0.6, 0.18);
                serverLevel.m_8767_(nn(ParticleTypes.f_175830_), hitTarget.m_20185_(), hitTarget.m_20186_() + 1.0, hitTarget.m_20189_(), 20, 0.5, 0.5, 0.5, 0.12);
                serverLevel.m_8767_(nn(ParticleTypes.f_123796_), hitTarget.m_20185_(), hitTarget.m_20186_() + 0.3, hitTarget.m_20189_(), 12, 0.6, 0.2, 0.6, 0.04);
            }
            if (!user.m_9236_().m_5776_()) {
                user.m_9236_().m_5594_(null, nn(BlockPos.m_274561_(hitTarget.m_20185_(), hitTarget.m_20186_(), hitTarget.m_20189_())),
                        nn(SoundEvents.f_11668_), SoundSource.PLAYERS, 0.8F, 0.8F);
                user.m_9236_().m_5594_(null, nn(BlockPos.m_274561_(hitTarget.m_20185_(), hitTarget.m_20186_(), hitTarget.m_20189_())),
                        nn(SoundEvents.f_215771_), SoundSource.PLAYERS, 0.7F, 1.2F);
            }
            // Only the first collided entity is hit: the run stops and the loop breaks, so one run
            // deals at most one collision hit.
            stopLimitlessAcceleration(user);
            break;
        }
        // ticks is the value before this tick's decrement, so the run stops on the tick that uses
        // its last remaining tick.
        if (ticks - 1 <= 0)
            stopLimitlessAcceleration(user);
    }

    /**
     * Removes the old modifiers by UUID and adds new ones with 0.05 × stacks as a multiply-total
     * bonus. Re-adding every tick keeps a single modifier per UUID that follows the current stack
     * count.
     */
    private static void applyStackModifiers(LivingEntity living, int stacks) {
        double amount = FRAME_STACK_BONUS * stacks;
        AttributeInstance speed = living.m_21051_(nn(Attributes.f_22279_));
        if (speed != null) {
            speed.m_22120_(SPEED_UUID);
            if (stacks > 0)
                speed.m_22118_(new AttributeModifier(nn(SPEED_UUID), "jjku_projection_speed", amount,
                        AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        AttributeInstance attackSpeed = living.m_21051_(nn(Attributes.f_22283_));
        if (attackSpeed != null) {
            attackSpeed.m_22120_(ATTACK_SPEED_UUID);
            if (stacks > 0)
                attackSpeed.m_22118_(new AttributeModifier(nn(ATTACK_SPEED_UUID), "jjku_projection_attack_speed", amount,
                        AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    private static void removeStackModifiers(LivingEntity living) {
        AttributeInstance speed = living.m_21051_(nn(Attributes.f_22279_));
        if (speed != null)
            speed.m_22120_(nn(SPEED_UUID));
        AttributeInstance attackSpeed = living.m_21051_(nn(Attributes.f_22283_));
        if (attackSpeed != null)
            attackSpeed.m_22120_(nn(ATTACK_SPEED_UUID));
    }

    /**
     * Returns the nearest living entity (by squared distance) whose box, widened by radius,
     * contains one of ten points along the user's aim from the eyes. Candidates come from a box
     * around the user widened by range, and those whose squared distance isn't below range² are
     * dropped.
     */
    private static LivingEntity findFirstTarget(LivingEntity user, double range, double radius) {
        Vec3 eye = nn(user.m_146892_());
        Vec3 look = nn(user.m_20154_().m_82541_());
        LivingEntity best = null;
        double bestDist = range * range;
        for (LivingEntity target : user.m_9236_().m_6443_(LivingEntity.class, nn(user.m_20191_().m_82400_(range)),
                e -> e != user && e.m_6084_())) {
            for (int i = 1; i <= 10; i++) {
                // Points are range/10 apart; with range 5 they fall every 0.5 block, from 0.5 up
                // to 5 blocks out.
                Vec3 point = nn(eye.m_82549_(look.m_82490_(range * i / 10.0)));
                if (nn(target.m_20191_().m_82400_(radius)).m_82390_(point)) {
                    double dist = user.m_20280_(target);
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = target;
                    }
                    // The first containing point is enough for a target, so the remaining points
                    // are skipped.
                    break;
                }
            }
        }
        return best;
    }

    /**
     * Flattens the look onto the horizontal plane and normalises it. When the user looks almost
     * straight up or down, it returns +Z so that callers always get a unit vector.
     */
    private static Vec3 horizontalLook(LivingEntity living) {
        Vec3 look = nn(living.m_20154_());
        Vec3 horizontal = nn(new Vec3(look.f_82479_, 0.0, look.f_82481_));
        if (horizontal.m_82556_() < 1.0E-4)
            return nn(new Vec3(0.0, 0.0, 1.0));
        return nn(horizontal.m_82541_());
    }

    /**
     * Unit horizontal vector from source to target. When both stand in the same column, it falls
     * back to the source's flat look.
     */
    private static Vec3 horizontalLookTo(LivingEntity source, LivingEntity target) {
        Vec3 delta = nn(new Vec3(target.m_20185_() - source.m_20185_(), 0.0, target.m_20189_() - source.m_20189_()));
        if (delta.m_82556_() < 1.0E-4)
            return horizontalLook(source);
        return nn(delta.m_82541_());
    }

    /**
     * Returns the attribute value, or 4.0 when the entity has no such attribute.
     */
    private static double getAttackDamage(LivingEntity living) {
        AttributeInstance instance = living.m_21051_(nn(Attributes.f_22281_));
        return instance != null ? instance.m_22135_() : 4.0;
    }

    /**
     * Applies the two cooldown effects for the given ticks (only when the level's client check is
     * false) and deducts the cost from PlayerCursePower, floored at 0. It then syncs the variables
     * so the new energy value is sent out.
     */
    private static void applyCooldown(Entity entity, int ticks, double cost) {
        if (entity instanceof LivingEntity living && !living.m_9236_().m_5776_()) {
            living.m_7292_(new MobEffectInstance(
                    nn((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()), ticks, 0, false,
                    false));
            living.m_7292_(new MobEffectInstance(nn((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME.get()), ticks, 0, false,
                    false));
        }
        entity.getCapability(nn(PLAYER_VARIABLES_CAPABILITY), null).ifPresent(playerVars -> {
            PlayerVariables cap = (PlayerVariables) playerVars;
            cap.PlayerCursePower = Math.max(0.0, cap.PlayerCursePower - cost);
            cap.syncPlayerVariables(entity);
        });
    }

    /**
     * Spawns particles on a ServerLevel and plays the given sound through any Level at a fixed
     * volume and pitch.
     */
    private static void playCastEffects(LevelAccessor world, LivingEntity user, SoundEvent sound) {
        if (world instanceof ServerLevel sl) {
            sl.m_8767_(nn(ParticleTypes.f_123810_), user.m_20185_(), user.m_20186_() + 1.0, user.m_20189_(), 12, 0.35, 0.45, 0.35, 0.04);
        }
        if (world instanceof Level level) {
            level.m_5594_(null, nn(BlockPos.m_274561_(user.m_20185_(), user.m_20186_(), user.m_20189_())),
                    nn(sound), SoundSource.PLAYERS, 0.8F, 1.2F);
        }
    }

    /**
     * Looks up any living entity by a UUID string. It is used for framing owners and for barrage
     * targets alike. It returns null on a non-server level, for a null or empty string, for a
     * malformed UUID (caught), or when the found entity isn't living.
     */
    private static LivingEntity resolveOwner(Level level, String uuidString) {
        if (!(level instanceof ServerLevel serverLevel) || uuidString == null || uuidString.isEmpty())
            return null;
        try {
            UUID uuid = nn(UUID.fromString(uuidString));
            Entity entity = serverLevel.m_8791_(uuid);
            return entity instanceof LivingEntity living ? living : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Resets every framed field. Zero ticks ends the framed state, and the empty owner makes
     * resolveOwner return null.
     */
    private static void clearFramed(Entity entity) {
        entity.getPersistentData().m_128405_(FRAMED_TICKS_KEY, 0);
        entity.getPersistentData().m_128359_(FRAMED_OWNER_KEY, "");
        entity.getPersistentData().m_128347_(FRAMED_X_KEY, 0.0);
        entity.getPersistentData().m_128347_(FRAMED_Y_KEY, 0.0);
        entity.getPersistentData().m_128347_(FRAMED_Z_KEY, 0.0);
        entity.getPersistentData().m_128347_(FRAMED_DAMAGE_KEY, 0.0);
    }

    private static String safeString(String value) {
        return value == null ? "" : value;
    }

    /**
     * Passes the value through unchanged, and throws NullPointerException at once if it is null.
     */
    @SuppressWarnings("null")
    private static <T> T nn(T value) {
        return Objects.requireNonNull(value);
    }
}
