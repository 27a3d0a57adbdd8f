/*
 * Keeps a charging entity centred on its owner while the owner's awakening phase is
 * "tsukumo_star_rage_power", then plays a despawn animation before removing itself. The owner is
 * stored as a UUID string in persistent data and resolved through the server level on every tick;
 * all lifecycle logic runs only on the server. Despawning is a two-step handshake. triggerDespawn
 * sets a synced flag that switches the animation controller to the despawn clip, and a server
 * countdown removes the entity DESPAWN_TICKS later. A missing or inactive owner, an ended phase
 * after the grace period, or passing MAX_LIFETIME all lead there.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class BlackHoleChargingEntity extends Monster implements GeoEntity {

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	/**
	 * Ensures the spawn-then-charging sequence is set only once per instance, so later controller
	 * calls do not restart it.
	 */
	private boolean animStarted = false;
	
	/**
	 * Synced flag read by the animation controller; its default of false is registered in the
	 * data-definition override below.
	 */
	private static final EntityDataAccessor<Boolean> DATA_DESPAWNING =
			SynchedEntityData.m_135353_(BlackHoleChargingEntity.class,
					EntityDataSerializers.f_135035_);
	
	// Maximum lifetime in ticks.
	private static final int MAX_LIFETIME = 460;
	// Frames for the despawn animation to play before the entity is deleted.
	private static final int DESPAWN_TICKS = 12; 
	// Frames to skip before enforcing the “owner must be active” check
	private static final int GRACE_TICKS   = 6; 
	
	public BlackHoleChargingEntity(EntityType<? extends Monster> type, Level level) {
		super(type, level);
		this.m_20242_(true);  // no gravity
        this.m_20331_(true);  // invulnerable
        this.m_20225_(true);  // silent
        this.m_21557_(true);  // no AI
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Starts from the base Monster attributes and overrides four of them.
		AttributeSupplier.Builder builder = Monster.m_33035_();
		builder = builder.m_22268_(Attributes.f_22276_, 1);
		builder = builder.m_22268_(Attributes.f_22279_, 0);
		builder = builder.m_22268_(Attributes.f_22281_, 0);
		builder = builder.m_22268_(Attributes.f_22277_, 0);
		return builder;
	}
	
	@Override
	protected void m_8097_() {
		super.m_8097_();
		// The flag must be defined with a default here before triggerDespawn or the controller can
		// set or read it.
		this.f_19804_.m_135372_(DATA_DESPAWNING, false);
	}

	@Override
	public boolean m_6783_(double distToEntity) {
		// 160 blocks squared.
        return distToEntity < 160 * 160;
	}

	@Override public boolean m_5829_() { return false; }
	@Override public boolean m_6094_() { return false; }
	@Override protected void m_6138_() { }
	@Override public boolean m_6469_(DamageSource src, float amt) { return false; }
	@Override public boolean m_6673_(DamageSource src) { return true; }
	@Override public boolean m_6087_() { return false; }
	@Override public boolean m_6097_() { return false; }
	@Override public void m_6043_() { }
	@Override public boolean m_6785_(double dist) { return false; }
	

	@Override
	public AABB m_6921_() {
		// The entity's own box expanded by 24 blocks on every side.
		return this.m_20191_().m_82400_(24.0);
	}
	
	// Stores the owner's UUID so the entity can follow them each tick.
	public void setOwner(LivingEntity owner) {
		if (owner != null) {
			// Stored as a string that resolveOwner parses back each tick; a null owner leaves any
			// earlier stored owner unchanged.
			this.getPersistentData().m_128359_("OWNER_UUID", owner.m_20149_());
		}
	}
	
	// Flags the synced data so the client plays the despawn animation, then counts
	// down DESPAWN_TICKS before the entity is discarded.
	public void triggerDespawn() {
		// Repeated calls while a countdown runs are ignored, so the flag and timer are set only
		// once.
		if (this.despawnCountdown >= 0) return;
		this.f_19804_.m_135381_(DATA_DESPAWNING, true);
		this.despawnCountdown = DESPAWN_TICKS;
	}

	/**
	 * -1 means not despawning; zero or more means the countdown is active.
	 */
	private int despawnCountdown = -1;

	@Override
	public void m_8119_() {
		super.m_8119_();

		if (this.m_9236_().m_5776_()) return;  // server only

		LivingEntity owner = resolveOwner();

		// The owner is still followed during the countdown so the despawn animation plays at their
		// position; starting from 12, the pre-decrement reaches 0 and the entity is removed on the
		// 12th tick.
		if (this.despawnCountdown >= 0) {
			if (owner != null) followOwner(owner);
			if (--this.despawnCountdown <= 0) this.m_146870_();
			return;
		}

		if (owner == null || !owner.m_6084_()) {
			// Kill switch: owner is gone or dead, end the entity.
			this.triggerDespawn();
			return;
		}

		followOwner(owner);
		// The phase check only applies once the age passes GRACE_TICKS, so with 6 it first runs at
		// age 7.
		if (this.f_19797_ > GRACE_TICKS && !isOwnerSucking(owner)) {
			// Owner is no longer in the charging phase.
			this.triggerDespawn();
			return;
		}
		// With 460 the cap triggers at age 461, and removal follows 12 ticks later.
		if (this.f_19797_ > this.MAX_LIFETIME) {
			// Lifetime cap so the entity cannot persist indefinitely.
			this.triggerDespawn();
		}
	}

	private void followOwner(LivingEntity owner) {
		// Y is the owner's base position plus half their height, placing the entity at mid-body.
		this.m_6034_(owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.5,
				owner.m_20189_());
	}

	private LivingEntity resolveOwner() {
		String uuidStr = this.getPersistentData().m_128461_("OWNER_UUID");
		// With no stored owner this returns null, which makes the tick start the despawn.
		if (uuidStr == null || uuidStr.isEmpty()) return null;
		if (!(this.m_9236_() instanceof ServerLevel sl)) return null;
		try {
			Entity e = sl.m_8791_(java.util.UUID.fromString(uuidStr));
			// An entity with that UUID that is not a LivingEntity also counts as no owner.
			return (e instanceof LivingEntity le) ? le : null;
		} catch (IllegalArgumentException ex) {
			// A malformed stored string is treated as no owner rather than failing the tick.
			return null;
		}
	}

	// Reads the owner's awakening phase from their player variables.
	private boolean isOwnerSucking(LivingEntity owner) {
		// An owner without the capability reads as false, which ends the entity once the grace
		// period is over.
		return owner.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(v -> "tsukumo_star_rage_power".equals(
						v.awakening.phase))
				.orElse(false);
	}

	
	/**
	 * Plays the spawn clip once, then loops the charging clip until the despawn flag changes the
	 * animation.
	 */
	private static final RawAnimation SPAWN_THEN_CHARGING =
			RawAnimation.begin().thenPlay("animation.black_hole_spawn").thenLoop("animation.black_hole_charging");
	private static final RawAnimation DESPAWN =
			RawAnimation.begin().thenPlayAndHold("animation.black_hole_despawn");

	@Override
    public void registerControllers(AnimatableManager.ControllerRegistrar reg) {
        reg.add(new AnimationController<>(this, "main", 0, (state) -> {
            // The despawn flag is checked first on every call, so it overrides the charging
            // sequence whether or not animStarted is set; play-and-hold keeps the final frame
            // until removal.
            if (this.f_19804_.m_135370_(DATA_DESPAWNING)) {
                state.getController().setAnimation(DESPAWN);
                return PlayState.CONTINUE;
            }
            if (!this.animStarted) {
                this.animStarted = true;
                state.getController().setAnimation(SPAWN_THEN_CHARGING);
            }
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }
	
}
