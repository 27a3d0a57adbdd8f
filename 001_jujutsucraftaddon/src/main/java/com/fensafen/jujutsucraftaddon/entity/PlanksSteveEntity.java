/*
 * Defines a GeckoLib-animated monster whose fighting is handed to a PlanksSteveCombat instance and
 * whose dying is driven by PlanksSteveDeath. Server-side code writes four synced values: the
 * current action clip, the level time it started, the death-scene tag and the barrage interval.
 * The nested BodyController reads those values to choose and time animations. Damage, three listed
 * effects, death and removal each call combat.cancel under their own conditions, and damage plays
 * a short hurt clip that the tick clears later. Cursed energy and any begun death scene are saved
 * and restored with the entity.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.util.PlanksSteveCombat;
import com.fensafen.jujutsucraftaddon.util.PlanksSteveDeath;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class PlanksSteveEntity extends Monster implements GeoEntity {
    /**
     * Synced so BodyController can read them: the action clip name (empty means none), the level
     * time it started, the death-scene tag, and the interval used to rescale the barrage release
     * animation.
     */
    private static final EntityDataAccessor<String> CLIP = SynchedEntityData.m_135353_(PlanksSteveEntity.class,
            EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Long> CLIP_START = SynchedEntityData.m_135353_(PlanksSteveEntity.class,
            EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<CompoundTag> DEATH = SynchedEntityData.m_135353_(PlanksSteveEntity.class,
            EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Integer> BARRAGE_INTERVAL = SynchedEntityData.m_135353_(PlanksSteveEntity.class,
            EntityDataSerializers.f_135028_);

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    private final PlanksSteveCombat combat = new PlanksSteveCombat(this);
    /**
     * Counts down the ticks left in a hurt clip; it only decrements while no combat action is
     * active.
     */
    private int hurtSceneTicks;
    /**
     * Plain flag read and written through physicalActionCandidate; it is neither synced nor saved.
     */
    private boolean physicalCandidate;

    public PlanksSteveEntity(EntityType<? extends PlanksSteveEntity> type, Level world) {
        super(type, world);
        f_21364_ = 50;
        m_274367_(0.8F);
        m_21530_();
    }

    /**
     * The packet's contents are not read; only the registered entity type is used.
     */
    public PlanksSteveEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(JujutsucraftaddonModEntities.PLANKS_STEVE.get(), world);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 600.0D).m_22268_(Attributes.f_22284_, 18.0D)
                .m_22268_(Attributes.f_22279_, 0.28D).m_22268_(Attributes.f_22281_, 18.0D)
                .m_22268_(Attributes.f_22277_, 64.0D).m_22268_(Attributes.f_22278_, 0.8D)
                .m_22268_(Attributes.f_22282_, 0.5D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defaults: an empty clip so the controller falls back to locomotion, start 0, an empty
        // death tag meaning no scene has begun, and interval 12, which makes the barrage rescale
        // in adjustTick a no-op.
        f_19804_.m_135372_(CLIP, "");
        f_19804_.m_135372_(CLIP_START, 0L);
        f_19804_.m_135372_(DEATH, new CompoundTag());
        f_19804_.m_135372_(BARRAGE_INTERVAL, 12);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        // Holds movement and look while a live target exists so the combat logic can drive them
        f_21345_.m_25352_(1, new Goal() {
            {
                m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
            }

            @Override
            public boolean m_8036_() {
                // The goal starts and continues exactly while m_5448_() is non-null and m_6084_()
                // holds for it.
                return m_5448_() != null && m_5448_().m_6084_();
            }

            @Override
            public boolean m_8045_() {
                return m_8036_();
            }

            @Override
            public void m_8041_() {
                m_21573_().m_26573_();
            }
        });
        // Wandering and looking sit at priorities 5 to 7, below the holding goal at 1, and compete
        // with it for the MOVE and LOOK flags it claims.
        f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.8));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Retaliation comes first. Players and monsters are scanned at intervals 10 and 20, and
        // both scans are filtered through canTarget, which defers to combat.enemy.
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                this::canTarget));
        f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, Monster.class, 20, true, false,
                this::canTarget));
    }

    public boolean canTarget(LivingEntity target) {
        return combat.enemy(target);
    }

    public boolean owns(WoodShootingEntity carrier) {
        return combat.owns(carrier);
    }

    public boolean physicalActionCandidate() {
        return physicalCandidate;
    }

    public void physicalActionCandidate(boolean candidate) {
        physicalCandidate = candidate;
    }

    public String animationClip() {
        return f_19804_.m_135370_(CLIP);
    }

    public long animationStart() {
        return f_19804_.m_135370_(CLIP_START);
    }

    public CompoundTag deathScene() {
        return f_19804_.m_135370_(DEATH);
    }

    public String combatState() {
        return combat.action();
    }

    public int currentActionAge() {
        return combat.age();
    }

    public double cursedEnergy() {
        return combat.energy();
    }

    public int barrageInterval() {
        return f_19804_.m_135370_(BARRAGE_INTERVAL);
    }

    /**
     * Written to synced data so the controller's barrage rescaling follows the new interval.
     */
    public void barrageInterval(int interval) {
        f_19804_.m_135381_(BARRAGE_INTERVAL, interval);
    }

    /**
     * Does nothing where m_9236_().f_46443_ is set, and ignores the clip that is already playing,
     * so repeating a clip does not move CLIP_START and restart it. A new clip stamps the current
     * level time, which adjustTick uses to line the animation up.
     */
    public void playClip(String clip) {
        if (m_9236_().f_46443_ || animationClip().equals(clip))
            return;
        f_19804_.m_135381_(CLIP, clip);
        f_19804_.m_135381_(CLIP_START, m_9236_().m_46467_());
    }

    public boolean startActionForTest(String action) {
        // Boolean.getBoolean reads the jjkur.msb1Capture system property; unless it is true,
        // combat.start is never called and the result is false.
        return Boolean.getBoolean("jjkur.msb1Capture") && combat.start(action);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_ || !m_6084_())
            return;
        // The combat step runs before the hurt countdown, so an action begun this tick already
        // pauses the countdown. Example: a hit sets the counter to 7; with no action active it
        // reaches 0 on the seventh tick and the clip returns to empty.
        combat.tick(!m_21525_());
        // Clear the hurt clip once its short scene has run out and no action took over
        if (!combat.active() && hurtSceneTicks > 0 && --hurtSceneTicks == 0)
            playClip("");
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Returns false for every target, so this override never reports a hit itself.
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hit = super.m_6469_(source, amount);
        // Only a successful hit on a living entity with f_46443_ unset interrupts the action. Each
        // such hit resets the counter to 7, but a hurt clip already playing keeps its first start
        // time.
        if (hit && !m_9236_().f_46443_ && m_6084_()) {
            combat.cancel();
            hurtSceneTicks = 7;
            playClip("hurt");
        }
        return hit;
    }

    @Override
    public boolean m_147207_(MobEffectInstance effect, Entity source) {
        boolean added = super.m_147207_(effect, source);
        // Cancelling needs three things: the effect was added, an action is active, and the effect
        // is one of the three listed.
        if (added && !m_9236_().f_46443_ && combat != null && combat.active()
                && (effect.m_19544_() == JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get()
                        || effect.m_19544_() == JujutsucraftModMobEffects.STUN.get()
                        || effect.m_19544_() == JujutsucraftModMobEffects.UNSTABLE.get()))
            combat.cancel();
        return added;
    }

    @Override
    public void m_6667_(DamageSource source) {
        combat.cancel();
        // The scene is begun once; a later call that finds a non-empty tag leaves the scene and
        // its clip alone.
        if (!m_9236_().f_46443_ && deathScene().m_128456_()) {
            f_19804_.m_135381_(DEATH, PlanksSteveDeath.begin(this));
            playClip("death");
        }
        super.m_6667_(source);
    }

    @Override
    protected void m_6153_() {
        f_20919_++;
        m_21573_().m_26573_();
        m_20256_(Vec3.f_82478_);

        if (!m_9236_().f_46443_) {
            // The scene is also begun here if it is still empty, so PlanksSteveDeath.tick always
            // receives a begun scene on this side.
            if (deathScene().m_128456_())
                f_19804_.m_135381_(DEATH, PlanksSteveDeath.begin(this));
            PlanksSteveDeath.tick(this, deathScene());
        }

        // The entity stays until the death scene's lifetime has elapsed
        int life = deathScene().m_128451_("Life");
        // Example: Start 2000 and Life 60 remove the entity once level time reaches 2060; a Life
        // of 0 or less never triggers removal here.
        if (!m_9236_().f_46443_ && life > 0
                && m_9236_().m_46467_() - deathScene().m_128454_("Start") >= life && !m_213877_()) {
            m_142687_(Entity.RemovalReason.KILLED);
            m_21226_();
        }
    }

    @Override
    public void onRemovedFromWorld() {
        // Cancels the combat action whenever the entity leaves the world, not only on death.
        combat.cancel();
        super.onRemovedFromWorld();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Energy is always written, but the death scene only once it has begun, so a fresh entity
        // saves no scene tag.
        tag.m_128347_("PlanksSteveEnergy", combat.energy());
        if (!deathScene().m_128456_())
            tag.m_128365_("PlanksSteveDeathScene", deathScene().m_6426_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("PlanksSteveEnergy"))
            combat.energy(tag.m_128459_("PlanksSteveEnergy"));
        // Type id 10 is the NBT compound type. Restoring a scene replays the death clip, which
        // stamps the current level time as the clip's start while the scene keeps its saved Start.
        if (tag.m_128425_("PlanksSteveDeathScene", 10)) {
            f_19804_.m_135381_(DEATH, tag.m_128469_("PlanksSteveDeathScene").m_6426_());
            playClip("death");
        }
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12634_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12630_;
    }

    @Override
    public boolean m_6783_(double distance) {
        // Accepts any argument up to 16384, which is 128 squared.
        return distance <= 16384.0;
    }

    @Override
    public AABB m_6921_() {
        // Outside a death scene the box grows by 2 on each side; during one it grows by the radius
        // PlanksSteveDeath.cullingRadius derives from the scene tag.
        if (deathScene().m_128456_())
            return m_20191_().m_82400_(2.0);
        double spread = PlanksSteveDeath.cullingRadius(deathScene());
        return m_20191_().m_82400_(spread);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new BodyController(this));
    }

    /**
     * A single controller whose constructor predicate always continues. The clip is chosen in
     * handleAnimationState from the synced clip or, when that is empty, from motion.
     */
    private static final class BodyController extends AnimationController<PlanksSteveEntity> {
        private static final String PREFIX = "animation.muskel_steve_planken.";

        private final PlanksSteveEntity entity;
        private final Map<String, RawAnimation> clips = new HashMap<>();
        private String previous = "";
        private long previousStart = Long.MIN_VALUE;
        private boolean timedAction;

        BodyController(PlanksSteveEntity entity) {
            super(entity, "body", 0, state -> PlayState.CONTINUE);
            this.entity = entity;
            // Locomotion and charge clips loop; attack, hurt and release clips play once; death
            // and domain cast hold their last frame.
            for (String clip : new String[] { "idle", "walk", "run", "planks_shooting_charge",
                    "planks_barrage_charge", "planks_slam_charge", "planks_follow_charge", "planks_follow_storm" })
                clips.put(clip, RawAnimation.begin().thenLoop(PREFIX + clip));
            for (String clip : new String[] { "attack_right", "attack_left", "heavy_slam", "hurt",
                    "planks_shooting_release", "planks_barrage_release", "planks_slam_release",
                    "planks_follow_release" })
                clips.put(clip, RawAnimation.begin().thenPlay(PREFIX + clip));
            clips.put("death", RawAnimation.begin().thenPlayAndHold(PREFIX + "death"));
            clips.put("planks_domain_cast", RawAnimation.begin().thenPlayAndHold(PREFIX + "planks_domain_cast"));
        }

        @Override
        protected PlayState handleAnimationState(AnimationState<PlanksSteveEntity> state) {
            String actionClip = entity.animationClip();
            // Stored because adjustTick reads it later to decide whether to use server timing.
            timedAction = !actionClip.isEmpty();
            String clip = actionClip;
            if (clip.isEmpty()) {
                double speed = entity.m_20184_().m_165925_();
                // Example: a speed value of 0.01 while moving gives walk, 0.03 gives run, and
                // m_20142_() gives run at any speed. Idle needs both no movement and a speed of at
                // most 0.0001.
                clip = !state.isMoving() && !(speed > 0.0001) ? "idle"
                        : entity.m_20142_() || speed > 0.025 ? "run" : "walk";
            }
            // Restart the animation whenever the clip or its server start time changes
            long start = timedAction ? entity.animationStart() : 0L;
            // previousStart begins at Long.MIN_VALUE, so the first call always resets. Clearing
            // currentAnimation and forcing a reset makes an action repeated with a new start time
            // replay from its beginning instead of continuing.
            if (!previous.equals(clip) || previousStart != start) {
                currentAnimation = null;
                forceAnimationReset();
                previous = clip;
                previousStart = start;
            }
            setAnimation(clips.get(clip));
            return PlayState.CONTINUE;
        }

        // Action clips follow the synced server start time; the barrage release loop is rescaled to its interval
        @Override
        protected double adjustTick(double tick) {
            // shouldResetTick is read before super.adjustTick runs, so its value from before that
            // call decides the early return.
            boolean resetting = shouldResetTick;
            double local = super.adjustTick(tick);
            if (!timedAction || resetting || getAnimationState() == AnimationController.State.TRANSITIONING)
                return local;
            // Elapsed time is the level ticks since the synced start plus the fractional part of
            // tick, floored at 0. Example: time 1000, start 990 and tick 5.3 give 10.3.
            double elapsed = Math.max(0.0, entity.m_9236_().m_46467_() - entity.animationStart() + tick
                    - Math.floor(tick));
            // After 6 ticks the barrage release is scaled by 12 over the interval. With interval
            // 24, 10.3 becomes 6 + 4.3 × 12 / 24 = 8.15, so it plays at half speed; interval 12
            // leaves it unchanged.
            if (entity.animationClip().equals("planks_barrage_release") && elapsed > 6.0)
                elapsed = 6.0 + (elapsed - 6.0) * 12.0 / entity.barrageInterval();
            return elapsed;
        }
    }
}
