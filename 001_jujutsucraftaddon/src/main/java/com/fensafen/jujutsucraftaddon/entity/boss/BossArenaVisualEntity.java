/*
 * A boss-owned arena marker entity. The three factory methods differ only in which flags they set.
 * Each one places the entity at a center with the boss's yaw, records the boss UUID and a
 * duration, and writes RADIUS and STARTED (the level's m_46467_ value at spawn) into synced data,
 * so clients can read radius and age through the getters. On a ServerLevel, m_8119_ looks the
 * owner up again by UUID on each call and calls m_146870_ as soon as any keep-alive condition
 * fails. Both CompoundTag overrides are empty, so owner and duration live only in the fields.
 */
package com.fensafen.jujutsucraftaddon.entity.boss;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import java.util.UUID;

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
import software.bernie.geckolib.util.GeckoLibUtil;

public final class BossArenaVisualEntity extends Entity implements GeoEntity {
	private static final EntityDataAccessor<Boolean> SHRINE = SynchedEntityData.m_135353_(BossArenaVisualEntity.class, EntityDataSerializers.f_135035_);
	private static final EntityDataAccessor<Boolean> CLASH = SynchedEntityData.m_135353_(BossArenaVisualEntity.class, EntityDataSerializers.f_135035_);
	private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.m_135353_(BossArenaVisualEntity.class, EntityDataSerializers.f_135029_);
	/**
	 * This is the baseline that visualAge subtracts from. It is stored as a Long so it can hold
	 * the full m_46467_ value.
	 */
	private static final EntityDataAccessor<Long> STARTED = SynchedEntityData.m_135353_(BossArenaVisualEntity.class, EntityDataSerializers.f_244073_);
	private static final EntityDataAccessor<Boolean> PULSE = SynchedEntityData.m_135353_(BossArenaVisualEntity.class, EntityDataSerializers.f_135035_);
	private static final EntityDataAccessor<Boolean> MINE_WARNING = SynchedEntityData.m_135353_(BossArenaVisualEntity.class, EntityDataSerializers.f_135035_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Stays null for an entity that was not made by a factory, and a null owner makes the next
	 * server-side m_8119_ call remove the entity.
	 */
	private UUID owner;
	/**
	 * Compared with f_19797_. The entity is removed once that count goes above this value, not
	 * when it equals it.
	 */
	private int duration;

	public BossArenaVisualEntity(EntityType<? extends BossArenaVisualEntity> type, Level level) {super(type, level); this.f_19794_ = true; m_20242_(true);}
	/**
	 * Passing shrine as true or false picks the arena look. PULSE and MINE_WARNING keep their
	 * false defaults, so this entity also depends on the boss's domainActive.
	 */
	static BossArenaVisualEntity spawn(AbstractWindBossEntity boss, Vec3 center, boolean shrine, float radius, int duration) {
		BossArenaVisualEntity e = new BossArenaVisualEntity(JujutsucraftaddonModEntities.BOSS_ARENA_VISUAL.get(), boss.m_9236_());
		e.owner = boss.m_20148_(); e.duration = duration;
		e.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, boss.m_146908_(), 0);
		e.f_19804_.m_135381_(SHRINE, shrine); e.f_19804_.m_135381_(RADIUS, radius);
		e.f_19804_.m_135381_(STARTED, boss.m_9236_().m_46467_()); boss.m_9236_().m_7967_(e); return e;
	}

	/**
	 * Setting PULSE exempts this entity from the domainActive check, so it lasts until its
	 * duration runs out or the owner is gone.
	 */
	static BossArenaVisualEntity spawnPulse(AbstractWindBossEntity boss, Vec3 center, float radius, int duration) {
		BossArenaVisualEntity e = new BossArenaVisualEntity(JujutsucraftaddonModEntities.BOSS_ARENA_VISUAL.get(), boss.m_9236_());
		e.owner = boss.m_20148_(); e.duration = duration;
		e.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, boss.m_146908_(), 0);
		e.f_19804_.m_135381_(SHRINE, false); e.f_19804_.m_135381_(PULSE, true);
		e.f_19804_.m_135381_(RADIUS, radius); e.f_19804_.m_135381_(STARTED, boss.m_9236_().m_46467_());
		boss.m_9236_().m_7967_(e); return e;
	}

	/**
	 * MINE_WARNING gives the same exemption from domainActive as PULSE.
	 */
	static BossArenaVisualEntity spawnMineWarning(AbstractWindBossEntity boss, Vec3 center, float radius, int duration) {
		BossArenaVisualEntity e = new BossArenaVisualEntity(JujutsucraftaddonModEntities.BOSS_ARENA_VISUAL.get(), boss.m_9236_());
		e.owner = boss.m_20148_(); e.duration = duration;
		e.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, boss.m_146908_(), 0);
		e.f_19804_.m_135381_(SHRINE, false); e.f_19804_.m_135381_(MINE_WARNING, true);
		e.f_19804_.m_135381_(RADIUS, radius); e.f_19804_.m_135381_(STARTED, boss.m_9236_().m_46467_());
		boss.m_9236_().m_7967_(e); return e;
	}
	/**
	 * Defaults for an entity that no factory initialized: shrine true, radius 24, every other flag
	 * false and a start of 0.
	 */
	@Override protected void m_8097_() {
		this.f_19804_.m_135372_(SHRINE, true); this.f_19804_.m_135372_(CLASH, false);
		this.f_19804_.m_135372_(RADIUS, 24f); this.f_19804_.m_135372_(STARTED, 0L);
		this.f_19804_.m_135372_(PULSE, false); this.f_19804_.m_135372_(MINE_WARNING, false);
	}
	public boolean isShrine() {return this.f_19804_.m_135370_(SHRINE);}
	public boolean isClashing() {return this.f_19804_.m_135370_(CLASH);}
	/**
	 * The only writer of CLASH. No factory here sets it, so it stays false until a caller turns it
	 * on.
	 */
	public void setClashing(boolean value) {this.f_19804_.m_135381_(CLASH, value);}
	public float radius() {return this.f_19804_.m_135370_(RADIUS);}
	public boolean isPulse() {return this.f_19804_.m_135370_(PULSE);}
	public boolean isMineWarning() {return this.f_19804_.m_135370_(MINE_WARNING);}
	/**
	 * Example: STARTED 1000, current value 1010 and partial 0.5 give 10.5. A start that lies ahead
	 * of the current value gives 0.
	 */
	public float visualAge(float partial) {return Math.max(0, m_9236_().m_46467_() - this.f_19804_.m_135370_(STARTED) + partial);}
	@Override public void m_8119_() {
		super.m_8119_();
		if (!(m_9236_() instanceof ServerLevel level)) return;
		Entity e = owner == null ? null : level.m_8791_(owner);
		// Any one of these conditions causes removal: the duration has passed, the owner is
		// missing, the owner is not an AbstractWindBossEntity, the owner fails m_6084_, or it is a
		// plain arena (neither pulse nor mine warning) whose boss has domainActive false.
		if (f_19797_ > duration || !(e instanceof AbstractWindBossEntity boss) || !boss.m_6084_() || (!isPulse() && !boss.domainActive() && !isMineWarning())) m_146870_();
	}
	/**
	 * The box grows by the radius on every side, so a radius-24 arena gets a box 48 blocks wider
	 * in each axis.
	 */
	@Override public AABB m_6921_() {return m_20191_().m_82400_(radius());}
	/**
	 * The limit is 192 squared, which is 36864.
	 */
	@Override public boolean m_6783_(double distance) {return distance < 192 * 192;}
	/**
	 * No controllers are registered, so GeckoLib plays no animation on this entity.
	 */
	@Override public void registerControllers(AnimatableManager.ControllerRegistrar r) {}
	@Override public AnimatableInstanceCache getAnimatableInstanceCache() {return cache;}
	@Override protected void m_7378_(CompoundTag tag) {}
	@Override protected void m_7380_(CompoundTag tag) {}
	@Override public Packet<ClientGamePacketListener> m_5654_() {return NetworkHooks.getEntitySpawningPacket(this);}
}
