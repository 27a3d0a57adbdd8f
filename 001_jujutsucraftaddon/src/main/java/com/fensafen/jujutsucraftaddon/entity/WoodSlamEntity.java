/*
 * Runs a charged wooden cube that hovers behind its owner, flies along a synced four-point curve
 * to a frozen target, and slams down. While it is held, follow keeps it at the anchor. fire stores
 * the curve, timing, spin and ground samples in the ARC tag. Each server tick, fly sweeps the
 * rotated cube along the curve. The first block or enemy it reaches, or the end of the curve,
 * leads to explodeAt, which deals falloff area damage, breaks blocks, spawns fragments and writes
 * the IMPACT tag. The phase stored in IMPACT moves 0 → 1 at launch → 2 at impact, and it gates
 * what nearly every method does; clients render from both synced tags.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.util.PlanksSteveWoodOwner;
import com.fensafen.jujutsucraftaddon.util.WoodFragmentHits;
import com.fensafen.jujutsucraftaddon.util.WoodShootingMath;
import com.fensafen.jujutsucraftaddon.util.WoodSlamFallMath;
import com.fensafen.jujutsucraftaddon.util.WoodSlamMassMath;
import com.fensafen.jujutsucraftaddon.util.WoodSlamMath;
import com.fensafen.jujutsucraftaddon.util.WoodSlamTechnique;
import com.fensafen.jujutsucraftaddon.util.WoodTechnique;

import java.util.UUID;

import net.mcreator.jujutsucraft.procedures.BlockDestroyAllDirectionProcedure;
import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.mcreator.jujutsucraft.procedures.LogicBetrayalProcedure;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

public final class WoodSlamEntity extends WoodShootingEntity
{
    /**
     * Entity types in this tag never count as enemies, so the cube does not collide with or damage
     * ammunition-like entities.
     */
    private static final TagKey<EntityType<?>> RANGED_AMMO = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "ranged_ammo"));

    /**
     * Flight curve and spin state, replaced as a whole tag whenever it changes so the change is
     * sent to clients.
     */
    private static final EntityDataAccessor<CompoundTag> ARC = SynchedEntityData.m_135353_(WoodSlamEntity.class, EntityDataSerializers.f_135042_);

    /**
     * Impact phase, point and visual parameters; an absent Phase key reads as 0, which is the held
     * state.
     */
    private static final EntityDataAccessor<CompoundTag> IMPACT = SynchedEntityData.m_135353_(WoodSlamEntity.class, EntityDataSerializers.f_135042_);

    /**
     * Per-target hit tracker used only while areaDamage resolves one target at a time.
     */
    private final WoodFragmentHits hits = new WoodFragmentHits();
    /**
     * UUID of the caster recorded in held; owner() resolves the living owner from it on each call.
     */
    private UUID slamOwner;

    /**
     * True only inside the areaDamage try block; nativeTargetAllowed and consumeNativeHit consult
     * it.
     */
    private boolean resolving;
    /**
     * Set in fire from the charge, and reused for area damage and fragment damage.
     */
    private double rawDamage;
    private double blastRadius;
    /**
     * The four curve control points, rebuilt from ARC by readCurve on whichever side is reading.
     */
    private double[][] points;
    /**
     * Identity of the ARC tag the points were last read from, so the points are rebuilt only when
     * a new tag arrives.
     */
    private CompoundTag cachedArc;
    /**
     * Flight step captured at the moment of explosion and handed to the fragments.
     */
    private Vec3 fragmentFlight = Vec3.f_82478_;
    /**
     * Cube position at contact; the zero vector means unset, and explodeAt then falls back to the
     * current position.
     */
    private Vec3 impactMassCenter = Vec3.f_82478_;
    /**
     * Collision box that won the latest sweep, or null when an entity won or nothing was hit.
     */
    private AABB winningWall;
    /**
     * Defaults to straight up when no flight direction or surface normal can be derived.
     */
    private Vec3 impactNormal = new Vec3(0, 1, 0);
    /**
     * Spin at the sub-step where contact was found, so the impact visual keeps the rotation the
     * cube had when it hit.
     */
    private float contactYaw;
    /**
     * Bit flags for sounds already played: 1 is the early fall, 2 is the late fall, and 4 is the
     * settle.
     */
    private int soundStages;
    /**
     * Multiplier applied to every slam sound; a value of zero or less silences them.
     */
    private double soundGain = 1.0;

    public WoodSlamEntity(EntityType<? extends WoodSlamEntity> type, Level level)
    {
        super(type, level);
    }

    /**
     * Registers both synced tags as empty, so phase() reads 0 and arcData() has no keys until
     * follow or fire writes them.
     */
    @Override
    protected void m_8097_()
    {
        super.m_8097_();
        this.f_19804_.m_135372_(ARC, new CompoundTag());
        this.f_19804_.m_135372_(IMPACT, new CompoundTag());
    }

    /**
     * Creates the cube for a caster, records its UUID and carrier tag, snaps it to the hold anchor
     * at zero charge, and adds it to the world. The level is cast to ServerLevel, so this must run
     * on the server.
     */
    public static WoodSlamEntity held(LivingEntity player)
    {
        WoodSlamEntity block = new WoodSlamEntity((EntityType) JujutsucraftaddonModEntities.WOOD_SLAM.get(), player.m_9236_());
        block.setOwner(player);
        block.slamOwner = player.m_20148_();
        block.getPersistentData().m_128359_("jjkur_gc_carrier_ability", "wood_slam");
        block.follow(player, 0.0D);
        ((ServerLevel) player.m_9236_()).m_7967_(block);
        return block;
    }

    /**
     * Resizes and repositions the cube for the current charge, and restarts the hold spin from the
     * yaw it shows now.
     */
    @Override
    public void follow(LivingEntity player, double charge)
    {
        // Size is blended from configured bounds and clamped to 1..7 blocks; spin rate is blended
        // the same way.
        appearance(charge, Math.max(1.0D, Math.min(7.0D, WoodShootingMath.blend(WoodTechnique.value("wood.slam.size_min"), WoodTechnique.value("wood.slam.size_max"), charge))), WoodShootingMath.blend(WoodTechnique.value("wood.slam.spin_min"), WoodTechnique.value("wood.slam.spin_max"), charge));
        this.m_146884_(anchor(player, 1.0F, side()));

        // Storing the current yaw with the current time as HoldYaw/YawTime makes spin() continue
        // smoothly when the rate changes with charge.
        CompoundTag held = new CompoundTag();
        held.m_128347_("HoldYaw", super.spin(0.0F));
        held.m_128356_("YawTime", this.m_9236_().m_46467_());
        held.m_128347_("LaunchSpin", WoodShootingMath.blend(WoodTechnique.value("wood.slam.spin_min"), WoodTechnique.value("wood.slam.spin_max"), charge));
        this.f_19804_.m_135381_(ARC, held);
        // The look parameters are copied into IMPACT only once. The tag is copied before editing
        // because setting synced data to the same, mutated object would compare equal and not be
        // sent.
        if(!this.impactData().m_128441_("CellSeam"))
        {
            CompoundTag look = this.impactData().m_6426_();
            putLook(look);
            this.f_19804_.m_135381_(IMPACT, look);
        }
    }

    /**
     * In phase 2 the yaw is frozen at the impact value. Otherwise it extrapolates linearly from
     * the stored base yaw: for example, HoldYaw 30, LaunchSpin 5, 4 ticks later at partial 0.5
     * gives 30 + 5 × 4.5 = 52.5 degrees.
     */
    @Override
    public float spin(float partialTick)
    {
        if(this.phase() == 2)
            return this.impactData().m_128457_("Yaw");

        CompoundTag arc = this.arcData();
        // After launch the arc carries LaunchYaw; before that, follow's HoldYaw applies. If
        // neither is present, the base class decides.
        String key = this.fired() ? "LaunchYaw" : "HoldYaw";
        if(!arc.m_128441_(key))
            return super.spin(partialTick);

        return (float) (arc.m_128459_(key) + arc.m_128459_("LaunchSpin") * (this.m_9236_().m_46467_() - arc.m_128454_("YawTime") + (double) partialTick));
    }

    /**
     * Places the cube behind the owner on the horizontal look direction, and raises it above the
     * eyes by half the cube's space diagonal, so it clears the head at any rotation.
     */
    @Override
    public Vec3 anchor(Entity owner, float partialTick, double size)
    {
        Vec3 look = owner.m_20252_(partialTick);
        Vec3 forward = new Vec3(look.f_82479_, 0.0D, look.f_82481_).m_82541_();
        // Looking nearly straight up or down leaves almost no horizontal component, so the
        // direction is rebuilt from the body yaw instead.
        if(forward.m_82556_() < 0.1D)
            forward = new Vec3(-Math.sin(Math.toRadians(owner.m_146908_())), 0, Math.cos(Math.toRadians(owner.m_146908_())));
        // Pushes the cube further back as the owner looks up. Look y 0.35 gives 0, and 0.9 or more
        // gives the full 0.95 × size; for example, y 0.625 with size 2 adds 0.95.
        double lookupClearance = size * 0.95D * Math.max(0.0D, Math.min(1.0D, (look.f_82480_ - 0.35D) / 0.55D));
        return owner.m_20299_(partialTick).m_82546_(forward.m_82490_(WoodTechnique.value("wood.slam.hold_rear") + lookupClearance)).m_82520_(0, size * Math.sqrt(3.0D) * 0.5D + WoodTechnique.value("wood.slam.hold_clearance"), 0);
    }

    /**
     * Only a PlanksSteveEntity that owns this cube, or a server player whose slam technique owns
     * it, keeps it held; any other owner fails.
     */
    @Override
    protected boolean holdingValid(LivingEntity owner)
    {
        return owner instanceof PlanksSteveEntity steve ? steve.owns(this) : owner instanceof ServerPlayer player && WoodSlamTechnique.owns(player, this);
    }

    /**
     * Compares against the UUID stored by held; a cube with no recorded owner matches no non-null
     * UUID.
     */
    public boolean ownedBy(UUID owner)
    {
        return owner.equals(this.slamOwner);
    }

    public CompoundTag impactData()
    {
        return this.f_19804_.m_135370_(IMPACT);
    }

    /**
     * 0 while held, 1 once fired, 2 after impact.
     */
    public int phase()
    {
        return this.impactData().m_128451_("Phase");
    }

    @Override
    public boolean m_6783_(double distance)
    {
        return super.m_6783_(distance);
    }

    /**
     * After impact the render bounds must cover flying debris, so the box is grown around the mass
     * centre from synced impact values.
     */
    @Override
    public AABB m_6921_()
    {
        if(this.phase() != 2)
            return super.m_6921_();

        CompoundTag impact = this.impactData();
        double x = impact.m_128459_("MassX");
        double y = impact.m_128459_("MassY");
        double z = impact.m_128459_("MassZ");
        double speed = Math.max(0.0D, impact.m_128459_("Speed"));
        double life = Math.max(0, impact.m_128451_("Life"));
        // Half the mass's space diagonal plus a 4-block margin.
        double half = impact.m_128457_("MassSize") * Math.sqrt(3.0D) * 0.5D + 4.0D;
        // Adds the horizontal distance debris can travel at 1.2 × speed over its whole life.
        double horizontal = half + 1.2D * speed * life;
        // Peak height of a throw with vertical speed 0.8 × speed: v²/(2g). For example, speed 1
        // and gravity 0.08 give 0.64/0.16 = 4 blocks; the 0.001 floor keeps a zero gravity from
        // dividing by zero.
        double rise = 0.8D * speed * 0.8D * speed / (2.0D * Math.max(0.001D, impact.m_128459_("Gravity")));
        // The box reaches at least 4 blocks below the ground height, and is joined with the entity
        // box inflated by the blast radius, so the ring stays drawn too.
        return new AABB(x - horizontal, Math.min(y - half, impact.m_128459_("GroundY") - 4.0D), z - horizontal, x + horizontal, y + half + rise, z + horizontal).m_82367_(this.m_20191_().m_82400_(impact.m_128459_("Radius")));
    }

    public CompoundTag arcData()
    {
        return this.f_19804_.m_135370_(ARC);
    }

    public double flightDuration()
    {
        return this.arcData().m_128459_("Duration");
    }

    /**
     * Age in ticks at which the drop begins: duration × (windup + transfer). For example, 20 ticks
     * × 0.5 = 10.
     */
    public double fallStartAge()
    {
        return this.flightDuration() * (this.arcData().m_128459_("Windup") + this.arcData().m_128459_("Transfer"));
    }

    /**
     * Cell count depends only on the current side length.
     */
    public int visualCellCount()
    {
        return WoodSlamMassMath.cells(this.side()).size();
    }

    /**
     * After impact the synced Life is used, so client and server agree on when debris ends.
     */
    public int debrisTicks()
    {
        return this.phase() == 2 ? this.impactData().m_128451_("Life") : (int) WoodTechnique.value("wood.slam.debris_ticks");
    }

    /**
     * The last control point (P30..P32) is the landing target used for sounds and the endpoint
     * blast.
     */
    public Vec3 dropTarget()
    {
        CompoundTag arc = this.f_19804_.m_135370_(ARC);
        return new Vec3(arc.m_128459_("P30"), arc.m_128459_("P31"), arc.m_128459_("P32"));
    }

    /**
     * Launches the cube once. It repeats follow so the size matches the final charge, builds and
     * syncs the arc, starts the base launch toward the second control point, and moves the entity
     * into phase 1.
     */
    public void fire(LivingEntity owner, double charge, Vec3 frozenTarget)
    {
        // Ignored if already fired or already exploded.
        if(this.fired() || this.phase() == 2)
            return;

        this.follow(owner, charge);
        // Damage scales with the charge through the power curve.
        this.rawDamage = WoodTechnique.value("wood.slam.damage_base") * WoodShootingMath.power(charge);
        this.blastRadius = WoodShootingMath.blend(WoodTechnique.value("wood.slam.radius_min"), WoodTechnique.value("wood.slam.radius_max"), charge);

        Vec3 start = this.m_20182_();
        // Builds the four control points from the current position to the frozen target, using the
        // configured apex lift and drop height.
        this.points = WoodSlamFallMath.path(array(start), array(frozenTarget), WoodTechnique.value("wood.slam.apex_lift"), WoodTechnique.value("wood.slam.drop_height"));
        double speed = WoodTechnique.value("wood.slam.speed");
        // Flight time comes from the path length at the configured speed, with a configured
        // minimum number of ticks.
        double duration = WoodSlamFallMath.duration(this.points, speed, WoodTechnique.value("wood.slam.flight_min_ticks"));
        // follow has just reset HoldYaw with the current time and fired() is still false, so this
        // reads the hold yaw as the starting launch yaw.
        double launchYaw = this.spin(0.0F);
        CompoundTag arc = new CompoundTag();
        // Keys are "P" + point + axis; for example, P12 is the z of point 1.
        for(int i = 0; i < 4; i++)
        {
            for(int axis = 0; axis < 3; axis++)
                arc.m_128347_("P" + i + axis, this.points[i][axis]);
        }
        arc.m_128347_("Duration", duration);
        arc.m_128347_("Windup", WoodTechnique.value("wood.slam.windup_fraction"));
        arc.m_128347_("Transfer", WoodTechnique.value("wood.slam.transfer_fraction"));
        arc.m_128347_("Exponent", WoodTechnique.value("wood.slam.fall_exponent"));
        arc.m_128347_("LaunchYaw", launchYaw);
        arc.m_128347_("LaunchSpin", WoodShootingMath.blend(WoodTechnique.value("wood.slam.spin_min"), WoodTechnique.value("wood.slam.spin_max"), charge));
        arc.m_128356_("YawTime", this.m_9236_().m_46467_());
        // Ground samples around the target let clients draw the warning ring over uneven terrain.
        putGround(arc, frozenTarget, this.blastRadius);
        arc.m_128347_("WarningX", frozenTarget.f_82479_);
        // Index 40 is the centre cell of the 9x9 ground grid
        double warningY = Double.longBitsToDouble(arc.m_128467_("GroundHeights")[40]);
        // When the centre sample is NaN, because the chunk is not loaded or the ray hit nothing,
        // the target's own y is used and WarningValid is false.
        arc.m_128347_("WarningY", Double.isFinite(warningY) ? warningY : frozenTarget.f_82480_);
        arc.m_128379_("WarningValid", Double.isFinite(warningY));
        arc.m_128347_("WarningZ", frozenTarget.f_82481_);
        arc.m_128347_("WarnRadius", this.blastRadius);
        this.f_19804_.m_135381_(ARC, arc);
        this.soundGain = WoodTechnique.value("wood.slam.sound.volume");
        // The base launch velocity points from the start toward control point 1 at the configured
        // speed.
        this.launch(owner, charge, this.rawDamage, vector(this.points[1]).m_82546_(start).m_82541_().m_82490_(speed), false);
        this.getPersistentData().m_128359_("jjkur_gc_carrier_ability", "wood_slam");
        this.getPersistentData().m_128347_("skill", 94807.0D);
        this.getPersistentData().m_128379_("attack", false);
        this.getPersistentData().m_128379_("ExtinctionBlock", true);
        // Phase 1 with kind "drop" marks the slam as in flight on clients.
        this.setImpactData(1, this.launchTime(), start, "drop");
        this.slamSound("windup", SoundEvents.f_12629_, owner.m_146892_(), 0.35F, 0.55F);
        // Detailed logging is enabled by the jjkur.wood.slam system property; the same switch
        // gates the other logs below.
        if(Boolean.getBoolean("jjkur.wood.slam"))
            JujutsucraftaddonMod.LOGGER.info("W03 DROP id={} time={} duration={} charge={} size={} target={} start={}", this.m_19879_(), this.launchTime(), duration, charge, this.side(), frozenTarget, start);
    }

    private static double[] array(Vec3 point)
    {
        return new double[]{point.f_82479_, point.f_82480_, point.f_82481_};
    }

    private static Vec3 vector(double[] point)
    {
        return new Vec3(point[0], point[1], point[2]);
    }

    private static double[] min(AABB box)
    {
        return new double[]{box.f_82288_, box.f_82289_, box.f_82290_};
    }

    private static double[] max(AABB box)
    {
        return new double[]{box.f_82291_, box.f_82292_, box.f_82293_};
    }

    /**
     * Synced data hands out a new tag object whenever the arc changes, so a reference check is
     * enough to detect a new curve.
     */
    private void readCurve()
    {
        CompoundTag arc = this.f_19804_.m_135370_(ARC);
        if(arc == this.cachedArc)
            return;

        this.cachedArc = arc;
        this.points = new double[4][3];
        for(int i = 0; i < 4; i++)
        {
            for(int axis = 0; axis < 3; axis++)
                this.points[i][axis] = arc.m_128459_("P" + i + axis);
        }
    }

    /**
     * Evaluates the curve at an age, using the synced duration, windup, transfer and fall
     * exponent, so both sides compute the same path.
     */
    private Vec3 point(double age)
    {
        this.readCurve();
        CompoundTag arc = this.arcData();
        return vector(WoodSlamFallMath.point(this.points, age, this.flightDuration(), arc.m_128459_("Windup"), arc.m_128459_("Transfer"), arc.m_128459_("Exponent")));
    }

    /** Position on the synced flight curve at the given age in ticks. */
    public Vec3 flightPoint(double age)
    {
        return this.point(age);
    }

    /**
     * After impact the cube is drawn at the impact point. In flight it is drawn on the curve at
     * the interpolated age, clamped at 0. While held, the base class decides.
     */
    @Override
    public Vec3 visualPosition(float partialTick)
    {
        if(this.phase() == 2)
        {
            CompoundTag impact = this.impactData();
            return new Vec3(impact.m_128459_("X"), impact.m_128459_("Y"), impact.m_128459_("Z"));
        }
        return this.fired() ? this.point(Math.max(0.0D, this.m_9236_().m_46467_() - this.launchTime() + (double) partialTick)) : super.visualPosition(partialTick);
    }

    /**
     * During flight the drawn size never drops below the configured minimum; after impact the
     * stored mass size is used.
     */
    @Override
    public float visualSize(float partialTick)
    {
        if(this.phase() == 2)
            return this.impactData().m_128457_("MassSize");
        return Math.max((float) WoodTechnique.value("wood.slam.size_min"), super.visualSize(partialTick));
    }

    /**
     * The curve displacement over the next tick serves as velocity. It is zero before launch and
     * after impact.
     */
    @Override
    public Vec3 flightStep()
    {
        return this.fired() && this.phase() != 2 ? this.point(this.m_9236_().m_46467_() + 1L - this.launchTime()).m_82546_(this.point(this.m_9236_().m_46467_() - this.launchTime())) : Vec3.f_82478_;
    }

    /**
     * Server tick driver. In phase 2 it only handles the debris timer and the settle sound; in
     * flight it plays the staged fall sounds, sweeps for contact, and advances along the curve.
     */
    @Override
    protected void fly(LivingEntity owner)
    {
        if(this.phase() == 2)
        {
            // Removed once the debris lifetime after the impact time has passed.
            if(this.m_9236_().m_46467_() >= this.impactData().m_128454_("Time") + this.debrisTicks())
            {
                this.m_146870_();
                return;
            }
            // The settle sound plays FadeTicks before removal, and bit 4 ensures it plays once.
            if((this.soundStages & 4) == 0 && this.m_9236_().m_46467_() >= this.impactData().m_128454_("Time") + this.debrisTicks() - this.impactData().m_128451_("FadeTicks"))
            {
                this.soundStages |= 4;
                CompoundTag impactTag = this.impactData();
                this.slamSound("settle", SoundEvents.f_12638_, new Vec3(impactTag.m_128459_("X"), impactTag.m_128459_("GroundY"), impactTag.m_128459_("Z")), 0.35F, 0.65F);
            }
            return;
        }

        // Flight age is counted from the base class launch time; nothing happens on the launch
        // tick itself or before it.
        double age = this.m_9236_().m_46467_() - this.launchTime();
        if(age <= 0.0D)
            return;
        double fall = this.fallStartAge();
        // Plays once when the drop begins, above the landing point; it is skipped if the sound is
        // not registered.
        if((this.soundStages & 1) == 0 && age >= fall)
        {
            this.soundStages |= 1;
            SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraft", "sword_sweep"));
            if(sound != null)
                this.slamSound("fall_early", sound, this.dropTarget().m_82520_(0.0D, 8.0D, 0.0D), 0.5F, 0.85F);
        }
        // Plays at 65% of the drop phase; for example, with fall 10 and duration 20 that is age
        // 16.5.
        if((this.soundStages & 2) == 0 && age >= fall + (this.flightDuration() - fall) * 0.65D)
        {
            this.soundStages |= 2;
            this.slamSound("fall_late", SoundEvents.f_12317_, this.dropTarget().m_82520_(0.0D, 8.0D, 0.0D), 0.8F, 1.05F);
        }
        // Sweep the last tick of flight in four sub-steps
        Vec3 from = this.m_20182_();
        for(int step = 1; step <= 4; step++)
        {
            Vec3 next = this.point(age - 1.0D + step / 4.0D);
            // Passes the spin time at the middle of each quarter step relative to this tick, so
            // −0.875 for step 1 through −0.125 for step 4, letting the cube's rotation match the
            // sub-position being tested.
            Contact contact = this.slamContact(from, next, -1.0F + (step - 0.5F) / 4.0F);
            if(contact != null)
            {
                this.impact(contact);
                return;
            }
            from = next;
        }
        // Only reached when no sub-step found contact.
        this.m_146884_(this.point(age));
        // Reaching the end of the curve without hitting anything still explodes at the landing
        // point.
        if(age >= this.f_19804_.m_135370_(ARC).m_128459_("Duration"))
            this.explodeAt(this.dropTarget(), "endpoint");
    }

    /**
     * Resolved on every call and only on a server level; null if no owner was recorded or it
     * cannot be found.
     */
    private LivingEntity owner()
    {
        return this.slamOwner != null && this.m_9236_() instanceof ServerLevel server ? PlanksSteveWoodOwner.resolve(server, this.slamOwner) : null;
    }

    /**
     * Checks that every chunk under the cube's horizontal footprint is loaded.
     */
    private boolean loaded(Vec3 center)
    {
        // Half the face diagonal covers the square at any yaw.
        double radius = this.side() * Math.sqrt(2.0D) * 0.5D;
        // Block x is shifted right by 4 to get the chunk x; for example, centre 15.5 with radius
        // 1.41 spans floor 14 → chunk 0 to floor 16 → chunk 1.
        int minX = Mth.m_14107_(center.f_82479_ - radius) >> 4;
        int maxX = Mth.m_14107_(center.f_82479_ + radius) >> 4;
        int minZ = Mth.m_14107_(center.f_82481_ - radius) >> 4;
        int maxZ = Mth.m_14107_(center.f_82481_ + radius) >> 4;
        for(int x = minX; x <= maxX; x++)
        {
            for(int z = minZ; z <= maxZ; z++)
            {
                if(!this.m_9236_().m_7232_(x, z))
                    return false;
            }
        }
        return true;
    }

    /** Sweeps the rotated cube from one point to the next; returns the first block or enemy contact, or null. */
    private Contact slamContact(Vec3 from, Vec3 to, float partialTick)
    {
        // Cleared first so a stale wall from an earlier sweep cannot be used by impact().
        this.winningWall = null;
        // A sweep into unloaded chunks reports a contact with no target and no wall, which makes
        // impact() remove the cube.
        if(!this.loaded(from) || !this.loaded(to))
            return new Contact(from, null, false);

        // first is the earliest hit fraction along the segment, from 0 to 1; infinity means no
        // hit.
        double first = Double.POSITIVE_INFINITY;
        double nearestSurface = Double.POSITIVE_INFINITY;
        LivingEntity selected = null;
        boolean wall = false;
        // The same spin value is both used for the sweep and kept as contactYaw for the impact
        // visual.
        double yaw = Math.toRadians(this.spin(partialTick));
        this.contactYaw = this.spin(partialTick);
        // The broad-phase box is the segment inflated by half the space diagonal, which bounds the
        // cube at any orientation.
        AABB sweep = new AABB(from, to).m_82400_(this.side() * Math.sqrt(3.0D) * 0.5D);

        for(VoxelShape shape : this.m_9236_().m_186434_(this, sweep))
        {
            for(AABB box : shape.m_83299_())
            {
                // Exact sweep of the yawed cube against one collision box, giving the fraction at
                // first contact; a non-finite value means no hit.
                double fraction = WoodSlamFallMath.sweepCube(array(from), array(to), this.side() * 0.5D, yaw, min(box), max(box));
                if(!Double.isFinite(fraction))
                    continue;

                // Distance from the cube's centre at contact to the box breaks ties between boxes
                // hit at nearly the same fraction.
                double distance = WoodSlamMath.distance(array(from.m_165921_(to, fraction)), min(box), max(box));
                // WoodSlamFallMath decides whether this box replaces the current best; a winner
                // clears any selected entity.
                if(WoodSlamFallMath.preferSurface(fraction, distance, first, nearestSurface))
                {
                    first = fraction;
                    nearestSurface = distance;
                    wall = true;
                    selected = null;
                    this.winningWall = box;
                }
            }
        }

        // Only entities passing the enemy filter and the attack or betrayal checks are tested.
        for(LivingEntity target : this.m_9236_().m_6443_(LivingEntity.class, sweep, this::enemy))
        {
            if(!LogicAttackProcedure.execute(this.m_9236_(), this, target) && !LogicBetrayalProcedure.execute(this.m_9236_(), this, target))
                continue;
            AABB box = target.m_20191_();
            double fraction = WoodSlamFallMath.sweepCube(array(from), array(to), this.side() * 0.5D, yaw, min(box), max(box));
            // An entity must be hit strictly earlier than the best block to win; a tie keeps the
            // wall.
            if(fraction < first)
            {
                first = fraction;
                wall = false;
                selected = target;
                this.winningWall = null;
            }
        }

        // Contact is placed at the winning fraction along the segment; with no hit the method
        // returns null.
        return Double.isFinite(first) ? new Contact(from.m_165921_(to, first), selected, wall) : null;
    }

    /**
     * A target qualifies when the owner is resolved and the target is a different, living,
     * non-spectator entity in the same level. It must not be another wood projectile or fragment,
     * not in the ammo tag, not allied to the owner, and not on the owner's team when the owner has
     * one.
     */
    private boolean enemy(Entity target)
    {
        LivingEntity owner = this.owner();
        return owner != null && target != null && target != owner && target.m_9236_() == this.m_9236_() && target.m_6084_() && !target.m_213877_() && !target.m_5833_() && !(target instanceof WoodShootingEntity) && !(target instanceof WoodFragmentEntity) && !target.m_6095_().m_204039_(RANGED_AMMO) && !owner.m_7307_(target) && (owner.m_5647_() == null || !owner.m_5647_().equals(target.m_5647_()));
    }

    /** While area damage is resolving, only targets permitted by the hit tracker are allowed. */
    public boolean nativeTargetAllowed(Entity target)
    {
        // Outside area damage, any enemy passes.
        return this.enemy(target) && (!this.resolving || this.hits.allows(target.m_20148_()));
    }

    /** Consumes the tracked hit for the target during area damage resolution. */
    public boolean consumeNativeHit(LivingEntity target)
    {
        // Outside area damage this returns false, so no hit is consumed.
        return this.enemy(target) && this.resolving && this.hits.consume(target.m_20148_());
    }

    /**
     * Ends the flight at a contact point. Entity contact blasts at the target's centre; block
     * contact blasts at the nearest point of the winning box; anything else removes the cube.
     */
    @Override
    protected void impact(Contact contact)
    {
        // A second contact after the explosion is ignored.
        if(this.phase() == 2)
            return;
        this.impactMassCenter = contact.position();
        this.m_146884_(contact.position());
        // The default normal opposes the direction of travel and falls back to straight up when
        // the step is effectively zero.
        this.impactNormal = this.flightStep().m_82556_() > 1.0E-8D ? this.flightStep().m_82541_().m_82490_(-1.0D) : new Vec3(0, 1, 0);
        // The target branch is checked first, so an entity winner is never treated as a wall.
        if(contact.target() != null)
            this.explodeAt(contact.target().m_20191_().m_82399_(), "entity");
        else if(contact.wall() && this.winningWall != null)
        {
            // Closest point on the struck box to the cube's centre becomes the blast point.
            Vec3 surface = vector(WoodSlamMath.closestPoint(array(contact.position()), min(this.winningWall), max(this.winningWall)));
            // Surface-to-centre vector is the true face normal; it is skipped when the two points
            // coincide, keeping the travel-based normal.
            Vec3 normal = contact.position().m_82546_(surface);
            if(normal.m_82556_() > 1.0E-8D)
                this.impactNormal = normal.m_82541_();
            this.explodeAt(surface, "block");
        }
        else
            this.m_146870_();
    }

    /**
     * Builds a fresh IMPACT tag holding the phase, the time and point, and every visual parameter
     * clients need. Replacing the whole tag makes the change sync.
     */
    private void setImpactData(int phase, long time, Vec3 point, String kind)
    {
        CompoundTag impact = new CompoundTag();
        impact.m_128405_("Phase", phase);
        impact.m_128356_("Time", time);
        impact.m_128347_("X", point.f_82479_);
        impact.m_128347_("Y", point.f_82480_);
        impact.m_128347_("Z", point.f_82481_);
        impact.m_128347_("Radius", this.blastRadius);
        impact.m_128359_("Kind", kind);
        // Derived from the entity UUID so every client seeds the same debris pattern.
        impact.m_128356_("Seed", this.m_20148_().getMostSignificantBits() ^ this.m_20148_().getLeastSignificantBits());
        // The impact rotation is the one found during the contact sweep; in phase 1 the live spin
        // is stored.
        impact.m_128350_("Yaw", phase == 2 ? this.contactYaw : this.spin(0.0F));
        impact.m_128350_("MassSize", this.side());
        impact.m_128347_("MassX", this.impactMassCenter.f_82479_);
        impact.m_128347_("MassY", this.impactMassCenter.f_82480_);
        impact.m_128347_("MassZ", this.impactMassCenter.f_82481_);
        Vec3 normal = this.impactNormal;
        impact.m_128347_("NX", normal.f_82479_);
        impact.m_128347_("NY", normal.f_82480_);
        impact.m_128347_("NZ", normal.f_82481_);
        // Life is snapshotted here, so debrisTicks stays fixed for this impact even if the
        // configuration changes.
        impact.m_128405_("Life", (int) WoodTechnique.value("wood.slam.debris_ticks"));
        impact.m_128405_("DustCount", (int) WoodTechnique.value("wood.slam.vfx.dust_count"));
        impact.m_128347_("DustScale", WoodTechnique.value("wood.slam.vfx.dust_scale"));
        impact.m_128405_("DustTicks", (int) WoodTechnique.value("wood.slam.vfx.dust_ticks"));
        impact.m_128347_("Shake", WoodTechnique.value("wood.slam.vfx.camera_degrees"));
        impact.m_128347_("ShakeRange", WoodTechnique.value("wood.slam.vfx.camera_range"));
        impact.m_128347_("ShakeTicks", WoodTechnique.value("wood.slam.vfx.camera_ticks"));
        impact.m_128347_("RingTicks", WoodTechnique.value("wood.slam.vfx.ring_ticks"));
        impact.m_128405_("TrailParticles", (int) WoodTechnique.value("wood.slam.vfx.trail_particles"));
        impact.m_128347_("Speed", WoodTechnique.value("wood.slam.debris_speed"));
        impact.m_128347_("Gravity", WoodTechnique.value("wood.slam.debris_gravity"));
        impact.m_128347_("Drag", WoodTechnique.value("wood.slam.debris_drag"));
        impact.m_128405_("FadeTicks", (int) WoodTechnique.value("wood.slam.debris_fade_ticks"));
        putLook(impact);
        impact.m_128347_("RingWidth", WoodTechnique.value("wood.slam.vfx.ring_width"));
        impact.m_128347_("TrailWidth", WoodTechnique.value("wood.slam.vfx.trail_width"));
        impact.m_128405_("GroundMarkTicks", (int) WoodTechnique.value("wood.slam.vfx.ground_mark_ticks"));
        impact.m_128347_("WarningOpacity", WoodTechnique.value("wood.slam.vfx.warning_opacity"));
        impact.m_128347_("DustCoreFraction", WoodTechnique.value("wood.slam.vfx.dust_core_fraction"));
        impact.m_128347_("DustCoreRadius", WoodTechnique.value("wood.slam.vfx.dust_core_radius"));
        impact.m_128405_("EndDustCount", (int) WoodTechnique.value("wood.slam.vfx.end_dust_count"));
        this.f_19804_.m_135381_(IMPACT, impact);
    }

    /**
     * Shared look parameters, written both while held and at each impact.
     */
    private static void putLook(CompoundTag tag)
    {
        tag.m_128347_("CellSeam", WoodTechnique.value("wood.slam.look.cell_seam"));
        tag.m_128347_("CellInset", WoodTechnique.value("wood.slam.look.cell_inset"));
        tag.m_128347_("CellWobble", WoodTechnique.value("wood.slam.look.cell_wobble"));
        tag.m_128347_("EndSink", WoodTechnique.value("wood.slam.look.end_sink"));
        tag.m_128347_("EarlyOpen", WoodTechnique.value("wood.slam.look.early_open"));
        tag.m_128347_("EarlyDrop", WoodTechnique.value("wood.slam.look.early_drop"));
    }

    /** Samples ground heights on a 9x9 grid around the centre; unloaded or missed cells are stored as NaN. */
    private void putGround(CompoundTag tag, Vec3 center, double radius)
    {
        int grid = 9;
        long[] heights = new long[grid * grid];
        for(int z = 0; z < grid; z++)
        {
            for(int x = 0; x < grid; x++)
            {
                // Spreads the samples evenly from −radius to +radius. With radius 4, x = 0 → −4, x
                // = 2 → −2, x = 4 → 0 and x = 8 → +4.
                double wx = center.f_82479_ + radius * (2.0D * x / (grid - 1) - 1.0D);
                double wz = center.f_82481_ + radius * (2.0D * z / (grid - 1) - 1.0D);
                double height = Double.NaN;
                // Sampling only in loaded chunks keeps the ray from loading terrain; other cells
                // stay NaN.
                if(this.m_9236_().m_7232_(Mth.m_14107_(wx) >> 4, Mth.m_14107_(wz) >> 4))
                {
                    // The ray starts above both the centre and the cube (by side + 2) and goes 128
                    // blocks below the centre, so the surface is found even under the cube.
                    BlockHitResult hit = this.m_9236_().m_45547_(new ClipContext(new Vec3(wx, Math.max(center.f_82480_, this.m_20182_().f_82480_) + this.side() + 2.0D, wz), new Vec3(wx, center.f_82480_ - 128.0D, wz), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
                    if(hit.m_6662_() != HitResult.Type.MISS)
                        height = hit.m_82450_().f_82480_;
                }
                // Row-major by z then x; doubles are stored as raw long bits, so NaN survives the
                // long-array tag.
                heights[z * grid + x] = Double.doubleToLongBits(height);
            }
        }
        tag.m_128347_("GroundX", center.f_82479_);
        tag.m_128347_("GroundZ", center.f_82481_);
        tag.m_128347_("GroundRadius", radius);
        tag.m_128388_("GroundHeights", heights);
    }

    /**
     * Performs the slam on the server: checks the owner, switches to phase 2, damages, breaks
     * blocks, resamples the ground, spawns fragments, and plays effects.
     */
    private void explodeAt(Vec3 blast, String kind)
    {
        // Phase 2 blocks a second explosion, since impact and endpoint can both reach this.
        if(this.phase() == 2 || !(this.m_9236_() instanceof ServerLevel server))
            return;
        LivingEntity owner = this.owner();
        // A missing, dead, other-dimension or inactive owner cancels the slam and removes the cube
        // without any effect.
        if(owner == null || !owner.m_6084_() || owner.m_9236_() != this.m_9236_() || !PlanksSteveWoodOwner.active(owner))
        {
            this.m_146870_();
            return;
        }

        // Captured before setImpactData moves the phase to 2, after which flightStep returns zero.
        this.fragmentFlight = this.flightStep();
        // Endpoint blasts do not pass through impact(), so the mass centre is still unset and
        // takes the position reached on the curve.
        if(this.impactMassCenter.equals(Vec3.f_82478_))
            this.impactMassCenter = this.m_20182_();
        this.m_146884_(blast);
        // Writing phase 2 first makes any nested call back into explodeAt or impact return at
        // once.
        this.setImpactData(2, this.m_9236_().m_46467_(), blast, kind);
        if(Boolean.getBoolean("jjkur.wood.slam"))
            JujutsucraftaddonMod.LOGGER.info("W03 IMPACT id={} time={} kind={} point={} radius={} charge={}", this.m_19879_(), this.m_9236_().m_46467_(), kind, blast, this.blastRadius, this.charge());
        // Entity damage happens before block destruction at the same point.
        this.areaDamage(blast);
        // These persistent values are left on this entity just before the block-destruction
        // procedure runs with it as the source.
        this.getPersistentData().m_128347_("BlockRange", this.blastRadius);
        this.getPersistentData().m_128347_("BlockDamage", WoodTechnique.value("wood.slam.block_damage") * WoodShootingMath.power(this.charge()));
        this.getPersistentData().m_128379_("ExtinctionBlock", true);
        BlockDestroyAllDirectionProcedure.execute(this.m_9236_(), blast.f_82479_, blast.f_82480_, blast.f_82481_, this);

        // Finds the floor under the mass centre, starting just above it so a centre resting on a
        // block surface still hits that block.
        BlockHitResult ground = this.m_9236_().m_45547_(new ClipContext(this.impactMassCenter.m_82520_(0.0D, 0.05D, 0.0D), this.impactMassCenter.m_82492_(0.0D, 128.0D, 0.0D), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        CompoundTag impact = this.impactData().m_6426_();
        // If nothing is within 128 blocks, the floor is taken as one side-length below the blast.
        impact.m_128347_("GroundY", ground.m_6662_() == HitResult.Type.MISS ? blast.f_82480_ - this.side() : ground.m_82450_().f_82480_);
        this.putGround(impact, blast, this.blastRadius);
        // Copy, edit and set again so the added ground data is sent.
        this.f_19804_.m_135381_(IMPACT, impact);

        // Fragments use the flight step captured above.
        this.spawnFragments(server, owner);
        server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50705_.m_49966_()), blast.f_82479_, blast.f_82480_, blast.f_82481_, 36, this.side() * 0.6D, this.side() * 0.4D, this.side() * 0.6D, 0.16D);
        server.m_8767_(ParticleTypes.f_123759_, blast.f_82479_, blast.f_82480_, blast.f_82481_, 12, this.side() * 0.5D, 0.4D, this.side() * 0.5D, 0.05D);
        this.slamSound("impact_wood", SoundEvents.f_12630_, blast, 1.35F, 0.55F);
        this.slamSound("impact_bass", SoundEvents.f_11913_, blast, 0.9F, 0.65F);
        SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraft", "strong_hit"));
        if(sound != null)
            this.slamSound("impact_ground", sound, blast, 0.4F, 0.8F);
    }

    /**
     * Plays a world sound scaled by soundGain on the server only.
     */
    private void slamSound(String phase, SoundEvent sound, Vec3 at, float volume, float pitch)
    {
        if(!(this.m_9236_() instanceof ServerLevel server) || this.soundGain <= 0.0D)
            return;
        // The volume is capped at 1.5; for example, 1.35 × gain 1.2 = 1.62 → 1.5.
        float gain = (float) Math.min(1.5D, volume * this.soundGain);
        server.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.PLAYERS, gain, pitch);
        if(Boolean.getBoolean("jjkur.wood.slam"))
            JujutsucraftaddonMod.LOGGER.info("[WOOD_SLAM_SOUND] cast={} phase={} gameTime={} sound={} x={} y={} z={} volume={} pitch={} range={}", this.m_20148_(), phase, server.m_46467_(), sound.m_11660_(), at.f_82479_, at.f_82480_, at.f_82481_, gain, pitch, sound.m_215668_(gain));
    }

    /**
     * Damages each enemy in the blast cube once, with falloff by distance to its hitbox, using the
     * procedure-based range attack centred on that target.
     */
    private void areaDamage(Vec3 blast)
    {
        double exponent = WoodTechnique.value("wood.slam.falloff_exponent");
        // Candidates come from a cube of half-width blastRadius; damageAt then handles distances
        // out to the corners.
        for(LivingEntity target : this.m_9236_().m_6443_(LivingEntity.class, new AABB(blast, blast).m_82400_(this.blastRadius), this::enemy))
        {
            AABB box = target.m_20191_();
            // Distance is measured to the nearest point of the hitbox, not its centre, so large
            // targets are hit at their edge.
            double distance = WoodSlamMath.distance(array(blast), min(box), max(box));
            double damage = WoodSlamMath.damageAt(this.rawDamage, distance, this.blastRadius, exponent);
            // Zero falloff damage, or a target the tracker refuses to begin, is skipped before any
            // state is set.
            if(damage <= 0.0D || !this.hits.begin(target.m_20148_()))
                continue;

            // The finally block resets the flag and ends the tracker even when the loop continues
            // or the procedure throws.
            this.resolving = true;
            try
            {
                // A target failing both the attack and the betrayal checks is skipped; the finally
                // block still runs.
                if(!LogicAttackProcedure.execute(this.m_9236_(), this, target) && !LogicBetrayalProcedure.execute(this.m_9236_(), this, target))
                    continue;
                this.getPersistentData().m_128347_("Damage", damage);
                // The attack range is at least 1 and slightly wider than the target, so the range
                // attack centred on it reaches its body.
                this.getPersistentData().m_128347_("Range", Math.max(1.0D, target.m_20205_() + 0.2D));
                // Charge 2 or more gives full knockback; lower charge gives only a nudge.
                this.getPersistentData().m_128347_("knockback", this.charge() >= 2.0F ? 1.0D : 0.1D);
                this.getPersistentData().m_128347_("effectConfirm", 2.0D);
                this.getPersistentData().m_128379_("noParticle", true);
                this.getPersistentData().m_128379_("noEffect", true);
                this.getPersistentData().m_128379_("attack", false);
                Vec3 center = box.m_82399_();
                float before = target.m_21223_();
                RangeAttackProcedure.execute(this.m_9236_(), center.f_82479_, center.f_82480_, center.f_82481_, this);
                if(Boolean.getBoolean("jjkur.wood.slam"))
                    JujutsucraftaddonMod.LOGGER.info("W03 AREA_HIT id={} target={} distance={} radius={} raw={} before={} after={} delta={}", this.m_19879_(), target.m_19879_(), distance, this.blastRadius, damage, before, target.m_21223_(), before - target.m_21223_());
            }
            finally
            {
                this.resolving = false;
                this.hits.end();
            }
        }
    }

    /**
     * Spawns the configured number of fragments that carry the stored flight step and a configured
     * fraction of the raw damage.
     */
    @Override
    protected void spawnFragments(ServerLevel server, LivingEntity owner)
    {
        WoodFragmentEntity.spawn(server, this, this.fragmentFlight, owner, this.rawDamage * WoodTechnique.value("wood.slam.fragment_fraction"), (int) WoodTechnique.value("wood.slam.fragments"), "wood_slam", 94807, null);
    }

    /**
     * For the slam, shattering simply removes the entity; debris is handled through the impact
     * phase.
     */
    @Override
    protected void shatter()
    {
        this.m_146870_();
    }
}
