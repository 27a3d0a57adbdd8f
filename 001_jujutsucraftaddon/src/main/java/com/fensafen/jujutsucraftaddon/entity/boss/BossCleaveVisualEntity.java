/*
 * A short-lived slash visual. Each public spawn overload funnels into the nine-argument spawn,
 * which sets the position and yaw and writes SCALE, TILT, ROLL, WAVE, STRETCH and ALPHA into
 * synced data for the client to read. spawn makes a plain slash with stretch 1 and alpha 1.
 * spawnWave sets WAVE with roll 0. spawnLine uses the thickness as the scale and derives a stretch
 * from the length. A single controller loops "idle1", and outside the m_5776_ side the entity is
 * removed after a few counts of f_19797_.
 */
package com.fensafen.jujutsucraftaddon.entity.boss;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class BossCleaveVisualEntity extends Entity implements GeoEntity {
	private static final EntityDataAccessor<Float> SCALE =
			SynchedEntityData.m_135353_(BossCleaveVisualEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> TILT =
			SynchedEntityData.m_135353_(BossCleaveVisualEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> ROLL =
			SynchedEntityData.m_135353_(BossCleaveVisualEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Boolean> WAVE =
			SynchedEntityData.m_135353_(BossCleaveVisualEntity.class, EntityDataSerializers.f_135035_);
	private static final EntityDataAccessor<Float> STRETCH =
			SynchedEntityData.m_135353_(BossCleaveVisualEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> ALPHA =
			SynchedEntityData.m_135353_(BossCleaveVisualEntity.class, EntityDataSerializers.f_135029_);
	/**
	 * Built once and shared by every instance's controller.
	 */
	private static final RawAnimation SLASH = RawAnimation.begin().thenLoop("idle1");
	private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

	public BossCleaveVisualEntity(EntityType<? extends BossCleaveVisualEntity> type, Level level) {
		super(type, level); this.f_19794_ = true; m_20242_(true);
	}

	public static void spawn(ServerLevel level, Vec3 position, float yaw, float tilt, float roll, float scale) {
		spawn(level, position, yaw, tilt, roll, scale, false, 1f);
	}
	public static void spawnWave(ServerLevel level, Vec3 position, float yaw, float tilt, float scale) {
		spawn(level, position, yaw, tilt, 0f, scale, true, 1f);
	}
	public static void spawnLine(ServerLevel level, Vec3 position, float yaw, float tilt, float roll, float length, float thickness) {
		spawnLine(level, position, yaw, tilt, roll, length, thickness, 1f);
	}
	public static void spawnLine(ServerLevel level, Vec3 position, float yaw, float tilt, float roll, float length, float thickness, float alpha) {
		// Example: length 12 and thickness 0.5 give 12 / 2 = 6. Length 1 and thickness 0.5 give
		// 0.5, which is raised to 1. A zero thickness divides by 0.01 instead of zero.
		float stretch = Math.max(1f, length / Math.max(0.01f, thickness * 4f));
		spawn(level, position, yaw, tilt, roll, thickness, false, stretch, alpha);
	}

	private static void spawn(ServerLevel level, Vec3 position, float yaw, float tilt, float roll, float scale, boolean wave, float stretch) {
		spawn(level, position, yaw, tilt, roll, scale, wave, stretch, 1f);
	}

	/**
	 * All synced values are written before m_7967_, so they are already set when the entity is
	 * added to the level.
	 */
	private static void spawn(ServerLevel level, Vec3 position, float yaw, float tilt, float roll, float scale, boolean wave, float stretch, float alpha) {
		BossCleaveVisualEntity visual = new BossCleaveVisualEntity(
				JujutsucraftaddonModEntities.BOSS_CLEAVE_VISUAL.get(), level);
		visual.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, yaw, 0f);
		visual.f_19804_.m_135381_(SCALE, scale);
		visual.f_19804_.m_135381_(TILT, tilt);
		visual.f_19804_.m_135381_(ROLL, roll);
		visual.f_19804_.m_135381_(WAVE, wave);
		visual.f_19804_.m_135381_(STRETCH, stretch);
		visual.f_19804_.m_135381_(ALPHA, alpha);
		level.m_7967_(visual);
	}

	/**
	 * Defaults for an entity created without a spawn call: scale 0.6, tilt 70, roll 0, no wave,
	 * stretch 1, alpha 1.
	 */
	@Override protected void m_8097_() {
		this.f_19804_.m_135372_(SCALE, 0.6f);
		this.f_19804_.m_135372_(TILT, 70f);
		this.f_19804_.m_135372_(ROLL, 0f);
		this.f_19804_.m_135372_(WAVE, false);
		this.f_19804_.m_135372_(STRETCH, 1f);
		this.f_19804_.m_135372_(ALPHA, 1f);
	}

	public float getVisualScale() {return this.f_19804_.m_135370_(SCALE);}
	public float getVisualTilt() {return this.f_19804_.m_135370_(TILT);}
	public float getVisualRoll() {return this.f_19804_.m_135370_(ROLL);}
	public float getVisualStretch() {return this.f_19804_.m_135370_(STRETCH);}
	public float getVisualAlpha() {return this.f_19804_.m_135370_(ALPHA);}

	public float getDepthScale() {
		// Only waves are scaled. Scale 0.35 gives 0.5, and scale 0.1 gives 1.75, which is capped
		// at 1. Any other visual returns 1.
		return this.f_19804_.m_135370_(WAVE) ? Math.min(1f, 0.175f / getVisualScale()) : 1f;
	}

	/**
	 * Example: scale 0.6 with stretch 6 grows the box by 10.8 on every side, so long lines still
	 * fit inside it.
	 */
	@Override public AABB m_6921_() {return m_20191_().m_82400_(3.0 * getVisualScale() * getVisualStretch());}
	/**
	 * The limit is 64 squared, which is 4096.
	 */
	@Override public boolean m_6783_(double distance) {return distance < 64 * 64;}

	@Override public void m_8119_() {
		super.m_8119_();
		// Waves are removed when f_19797_ reaches 3 and other slashes at 6. This only runs where
		// m_5776_ is false.
		if (!this.m_9236_().m_5776_() && this.f_19797_ >= (this.f_19804_.m_135370_(WAVE) ? 3 : 6)) this.m_146870_();
	}

	@Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// Zero transition length, so the loop starts at once every time the controller asks for
		// SLASH.
		controllers.add(new AnimationController<>(this, "cleave", 0, state -> state.setAndContinue(SLASH)));
	}
	@Override public AnimatableInstanceCache getAnimatableInstanceCache() {return animationCache;}
	@Override protected void m_7378_(CompoundTag tag) {}
	@Override protected void m_7380_(CompoundTag tag) {}
	@Override public Packet<ClientGamePacketListener> m_5654_() {return NetworkHooks.getEntitySpawningPacket(this);}
}
