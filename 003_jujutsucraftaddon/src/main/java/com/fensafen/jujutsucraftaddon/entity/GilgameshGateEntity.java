/*
 * Defines a stationary portal entity that does not collide and carries its look in synced entity
 * data: scale, intensity, style, age, and several opening and animation values. Each tick its
 * velocity is zeroed and its two movement flags are reasserted. When the level's f_46443_ is
 * false, it also increments PORTAL_AGE and discards itself once the age reaches the lifetime
 * stored under the persistent key jjkuTemporaryDuration, falling back to 400. Every synced value
 * is written to NBT and read back key by key, so a reloaded gate keeps its look and resumes its
 * countdown. It refuses damage and passengers, and its spawn packet comes from NetworkHooks.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;

public class GilgameshGateEntity extends Entity {
	/**
	 * This applies when jjkuTemporaryDuration is zero or below; for example, a gate spawned
	 * without that key is removed once PORTAL_AGE reaches 400.
	 */
	private static final int DEFAULT_LIFETIME = 400;

	/**
	 * The synced accessors are all registered with defaults in m_8097_, and their setters write
	 * through f_19804_ rather than plain fields.
	 */
	private static final EntityDataAccessor<Float> PORTAL_SCALE =
			SynchedEntityData.m_135353_(GilgameshGateEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> PORTAL_INTENSITY =
			SynchedEntityData.m_135353_(GilgameshGateEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Integer> PORTAL_STYLE =
			SynchedEntityData.m_135353_(GilgameshGateEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> PORTAL_AGE =
			SynchedEntityData.m_135353_(GilgameshGateEntity.class, EntityDataSerializers.f_135028_);

	/**
	 * These opening and animation values start at 0 and change only through their setters or an
	 * NBT load.
	 */
	private static final EntityDataAccessor<Float> PORTAL_APERTURE =
			SynchedEntityData.m_135353_(GilgameshGateEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> PORTAL_OPEN_PROGRESS =
			SynchedEntityData.m_135353_(GilgameshGateEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> PORTAL_IRIS_OPEN =
			SynchedEntityData.m_135353_(GilgameshGateEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> PORTAL_FIRE_PULSE =
			SynchedEntityData.m_135353_(GilgameshGateEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> PORTAL_DEPTH =
			SynchedEntityData.m_135353_(GilgameshGateEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Integer> PORTAL_ANIM_STATE =
			SynchedEntityData.m_135353_(GilgameshGateEntity.class, EntityDataSerializers.f_135028_);

	public GilgameshGateEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(JujutsucraftaddonModEntities.GILGAMESH_GATE.get(), world);
	}

	public GilgameshGateEntity(EntityType<GilgameshGateEntity> type, Level world) {
		super(type, world);
		// The same two flags are set again on every tick in m_8119_.
		this.f_19794_ = true;
		m_20242_(true);
	}

	@Override
	protected void m_8097_() {
		// Every accessor must be defined here before any get or set runs on it.
		this.f_19804_.m_135372_(PORTAL_SCALE, 1.0F);
		this.f_19804_.m_135372_(PORTAL_INTENSITY, 1.0F);
		this.f_19804_.m_135372_(PORTAL_STYLE, 0);
		this.f_19804_.m_135372_(PORTAL_AGE, 0);

		this.f_19804_.m_135372_(PORTAL_APERTURE, 0.0F);
		this.f_19804_.m_135372_(PORTAL_OPEN_PROGRESS, 0.0F);
		this.f_19804_.m_135372_(PORTAL_IRIS_OPEN, 0.0F);
		this.f_19804_.m_135372_(PORTAL_FIRE_PULSE, 0.0F);
		this.f_19804_.m_135372_(PORTAL_DEPTH, 0.0F);
		this.f_19804_.m_135372_(PORTAL_ANIM_STATE, 0);
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		// Zeroing velocity every tick keeps the gate at the spot where it was placed.
		m_20334_(0.0D, 0.0D, 0.0D);
		this.f_19794_ = true;
		m_20242_(true);

		if (!m_9236_().f_46443_) {
			// The age advances before the lifetime check, so a lifetime of 14 removes the gate on
			// its fourteenth tick here.
			this.f_19804_.m_135381_(PORTAL_AGE, this.f_19804_.m_135370_(PORTAL_AGE).intValue() + 1);

			int lifetime = getPersistentData().m_128451_("jjkuTemporaryDuration");
			if (lifetime <= 0) {
				lifetime = DEFAULT_LIFETIME;
			}
			// The age uses >= rather than ==, so an age loaded at or past the lifetime still
			// causes removal on the next tick.
			if (lifetime > 0 && this.f_19804_.m_135370_(PORTAL_AGE).intValue() >= lifetime) {
				m_146870_();
			}
		}
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
		// Each key is optional, and a missing key leaves the value from m_8097_ or from an earlier
		// setter.
		if (tag.m_128441_("Scale")) {
			setPortalScale(tag.m_128457_("Scale"));
		}
		if (tag.m_128441_("Intensity")) {
			setPortalIntensity(tag.m_128457_("Intensity"));
		}
		if (tag.m_128441_("Style")) {
			setPortalStyle(tag.m_128451_("Style"));
		}
		if (tag.m_128441_("PortalAge")) {
			// PORTAL_AGE has no public setter, so loading writes it directly; without this, a
			// reloaded gate would restart its lifetime count from 0.
			this.f_19804_.m_135381_(PORTAL_AGE, tag.m_128451_("PortalAge"));
		}
		if (tag.m_128441_("Aperture")) {
			setPortalAperture(tag.m_128457_("Aperture"));
		}
		if (tag.m_128441_("OpenProgress")) {
			setPortalOpenProgress(tag.m_128457_("OpenProgress"));
		}
		if (tag.m_128441_("IrisOpen")) {
			setPortalIrisOpen(tag.m_128457_("IrisOpen"));
		}
		if (tag.m_128441_("FirePulse")) {
			setPortalFirePulse(tag.m_128457_("FirePulse"));
		}
		if (tag.m_128441_("PortalDepth")) {
			setPortalDepth(tag.m_128457_("PortalDepth"));
		}
		if (tag.m_128441_("AnimState")) {
			setPortalAnimState(tag.m_128451_("AnimState"));
		}
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
		// Every synced value is written under the same key that m_7378_ checks, so a save followed
		// by a load reproduces the gate.
		tag.m_128350_("Scale", getPortalScale());
		tag.m_128350_("Intensity", getPortalIntensity());
		tag.m_128405_("Style", getPortalStyle());
		tag.m_128405_("PortalAge", getPortalAge());
		tag.m_128350_("Aperture", getPortalAperture());
		tag.m_128350_("OpenProgress", getPortalOpenProgress());
		tag.m_128350_("IrisOpen", getPortalIrisOpen());
		tag.m_128350_("FirePulse", getPortalFirePulse());
		tag.m_128350_("PortalDepth", getPortalDepth());
		tag.m_128405_("AnimState", getPortalAnimState());
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	public boolean m_6087_() {
		return false;
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		return false;
	}

	@Override
	public boolean m_6097_() {
		return false;
	}

	@Override
	protected boolean m_7310_(Entity passenger) {
		return false;
	}

	public void setPortalScale(float value) {
		this.f_19804_.m_135381_(PORTAL_SCALE, value);
	}

	public float getPortalScale() {
		return this.f_19804_.m_135370_(PORTAL_SCALE).floatValue();
	}

	public void setPortalIntensity(float value) {
		this.f_19804_.m_135381_(PORTAL_INTENSITY, value);
	}

	public float getPortalIntensity() {
		return this.f_19804_.m_135370_(PORTAL_INTENSITY).floatValue();
	}

	public void setPortalStyle(int value) {
		this.f_19804_.m_135381_(PORTAL_STYLE, value);
	}

	public int getPortalStyle() {
		return this.f_19804_.m_135370_(PORTAL_STYLE).intValue();
	}

	/**
	 * PORTAL_AGE changes only through the tick increment and the NBT load.
	 */
	public int getPortalAge() {
		return this.f_19804_.m_135370_(PORTAL_AGE).intValue();
	}

	public void setPortalAperture(float value) {
		this.f_19804_.m_135381_(PORTAL_APERTURE, value);
	}

	public float getPortalAperture() {
		return this.f_19804_.m_135370_(PORTAL_APERTURE).floatValue();
	}

	public void setPortalOpenProgress(float value) {
		this.f_19804_.m_135381_(PORTAL_OPEN_PROGRESS, value);
	}

	public float getPortalOpenProgress() {
		return this.f_19804_.m_135370_(PORTAL_OPEN_PROGRESS).floatValue();
	}

	public void setPortalIrisOpen(float value) {
		this.f_19804_.m_135381_(PORTAL_IRIS_OPEN, value);
	}

	public float getPortalIrisOpen() {
		return this.f_19804_.m_135370_(PORTAL_IRIS_OPEN).floatValue();
	}

	public void setPortalFirePulse(float value) {
		this.f_19804_.m_135381_(PORTAL_FIRE_PULSE, value);
	}

	public float getPortalFirePulse() {
		return this.f_19804_.m_135370_(PORTAL_FIRE_PULSE).floatValue();
	}

	public void setPortalDepth(float value) {
		this.f_19804_.m_135381_(PORTAL_DEPTH, value);
	}

	public float getPortalDepth() {
		return this.f_19804_.m_135370_(PORTAL_DEPTH).floatValue();
	}

	public void setPortalAnimState(int value) {
		this.f_19804_.m_135381_(PORTAL_ANIM_STATE, value);
	}

	public int getPortalAnimState() {
		return this.f_19804_.m_135370_(PORTAL_ANIM_STATE).intValue();
	}

	@Override
	public boolean m_6783_(double distance) {
		// 65536 equals 256 squared.
		return distance < 65536.0D;
	}

	@Override
	public boolean m_142391_() {
		return false;
	}
}
