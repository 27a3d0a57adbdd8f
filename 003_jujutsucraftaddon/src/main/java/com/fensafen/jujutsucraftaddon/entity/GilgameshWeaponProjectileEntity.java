/*
 * Defines a non-living entity that holds only display state in synced entity data: an item, a
 * scale, trail intensity, flash pulse, roll and a style number. Whatever is set through the
 * setters is what clients receive. Each call of the update method raises an age counter by one and
 * removes the entity once the age reaches a lifetime read from persistent data, or 300 when that
 * value is not positive. Saving writes each synced value under a named key, and loading feeds
 * those keys back through the setters, so a reloaded projectile keeps both its look and its
 * countdown. Several overridden hooks simply return false.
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;

public class GilgameshWeaponProjectileEntity extends Entity {

	/**
	 * Used whenever the stored lifetime is zero or negative; with it, removal happens on the call
	 * where the age reaches 300.
	 */
	private static final int DEFAULT_LIFETIME = 300;

	/**
	 * These seven accessors are registered in this order for this class, and that order fixes
	 * their ids, so inserting or reordering one changes the synced data layout.
	 */
	private static final EntityDataAccessor<ItemStack> VISUAL_ITEM = SynchedEntityData.m_135353_(
			GilgameshWeaponProjectileEntity.class, EntityDataSerializers.f_135033_);
	private static final EntityDataAccessor<Float> VISUAL_SCALE = SynchedEntityData.m_135353_(
			GilgameshWeaponProjectileEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> TRAIL_INTENSITY = SynchedEntityData.m_135353_(
			GilgameshWeaponProjectileEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> FLASH_PULSE = SynchedEntityData.m_135353_(
			GilgameshWeaponProjectileEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> PROJECTILE_ROLL = SynchedEntityData.m_135353_(
			GilgameshWeaponProjectileEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Integer> PROJECTILE_STYLE = SynchedEntityData.m_135353_(
			GilgameshWeaponProjectileEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> PROJECTILE_AGE = SynchedEntityData.m_135353_(
			GilgameshWeaponProjectileEntity.class, EntityDataSerializers.f_135028_);

	/**
	 * Builds the client copy from a spawn packet; the packet's contents are not read, only the
	 * registered entity type is used.
	 */
	public GilgameshWeaponProjectileEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(JujutsucraftaddonModEntities.GILGAMESH_WEAPON_PROJECTILE.get(), world);
	}

	public GilgameshWeaponProjectileEntity(EntityType<GilgameshWeaponProjectileEntity> type, Level world) {
		super(type, world);
		this.f_19794_ = true;
		this.m_20242_(true);
	}

	@Override
	protected void m_8097_() {
		// Starting state is the empty stack, scale 1 and zero for every other value, including the
		// age.
		this.f_19804_.m_135372_(VISUAL_ITEM, ItemStack.f_41583_);
		this.f_19804_.m_135372_(VISUAL_SCALE, 1.0F);
		this.f_19804_.m_135372_(TRAIL_INTENSITY, 0.0F);
		this.f_19804_.m_135372_(FLASH_PULSE, 0.0F);
		this.f_19804_.m_135372_(PROJECTILE_ROLL, 0.0F);
		this.f_19804_.m_135372_(PROJECTILE_STYLE, 0);
		this.f_19804_.m_135372_(PROJECTILE_AGE, 0);
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		// Both flags are reapplied on every call, so they hold even if something clears them
		// between calls.
		this.f_19794_ = true;
		this.m_20242_(true);
		if (!this.m_9236_().f_46443_) {
			// The age is read and written back plus one, so after N counted calls it equals N.
			this.f_19804_.m_135381_(PROJECTILE_AGE, this.f_19804_.m_135370_(PROJECTILE_AGE) + 1);
			// Lifetime comes from persistent data, falling back to the default when unset
			int lifetime = this.getPersistentData().m_128451_("jjkuTemporaryDuration");
			// Negative stored values also fall back to 300; a stored 40 instead removes the entity
			// on the call where the age becomes 40.
			if (lifetime <= 0) {
				lifetime = DEFAULT_LIFETIME;
			}
			if (lifetime > 0 && this.f_19804_.m_135370_(PROJECTILE_AGE) >= lifetime) {
				this.m_146870_();
			}
		}
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
		// Each key is applied only when present, so a missing key leaves the default set earlier
		// in place.
		if (tag.m_128441_("VisualItem")) {
			this.setVisualItem(ItemStack.m_41712_(tag.m_128469_("VisualItem")));
		}
		if (tag.m_128441_("VisualScale")) {
			this.setProjectileScale(tag.m_128457_("VisualScale"));
		}
		if (tag.m_128441_("TrailIntensity")) {
			this.setTrailIntensity(tag.m_128457_("TrailIntensity"));
		}
		if (tag.m_128441_("FlashPulse")) {
			this.setFlashPulse(tag.m_128457_("FlashPulse"));
		}
		if (tag.m_128441_("ProjectileRoll")) {
			this.setProjectileRoll(tag.m_128457_("ProjectileRoll"));
		}
		if (tag.m_128441_("ProjectileStyle")) {
			this.setProjectileStyle(tag.m_128451_("ProjectileStyle"));
		}
		if (tag.m_128441_("ProjectileAge")) {
			// Age has no public setter, so it is written straight to synced data, letting a
			// reloaded projectile resume its countdown instead of restarting at 0.
			this.f_19804_.m_135381_(PROJECTILE_AGE, tag.m_128451_("ProjectileAge"));
		}
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
		CompoundTag itemTag = new CompoundTag();
		// The item is stored as a nested tag under VisualItem, matching the nested read on load.
		this.getVisualItem().m_41739_(itemTag);
		tag.m_128365_("VisualItem", itemTag);
		tag.m_128350_("VisualScale", this.getProjectileScale());
		tag.m_128350_("TrailIntensity", this.getTrailIntensity());
		tag.m_128350_("FlashPulse", this.getFlashPulse());
		tag.m_128350_("ProjectileRoll", this.getProjectileRoll());
		tag.m_128405_("ProjectileStyle", this.getProjectileStyle());
		tag.m_128405_("ProjectileAge", this.getProjectileAge());
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		// Uses the Forge spawning packet, which is what lets the packet-taking constructor above
		// build the entity on the receiving side.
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
	public boolean m_5829_() {
		return false;
	}

	@Override
	protected boolean m_7310_(Entity passenger) {
		return false;
	}

	@Override
	public boolean m_6783_(double distance) {
		// The threshold is 256 × 256; a value of exactly 65536 returns false.
		return distance < 65536.0D;
	}

	@Override
	public boolean m_142391_() {
		return false;
	}

	public void setVisualItem(ItemStack stack) {
		// A null argument stores the empty stack, so the synced slot never holds null.
		this.f_19804_.m_135381_(VISUAL_ITEM, stack == null ? ItemStack.f_41583_ : stack.m_41777_());
	}

	public ItemStack getVisualItem() {
		return this.f_19804_.m_135370_(VISUAL_ITEM);
	}

	public void setProjectileScale(float value) {
		this.f_19804_.m_135381_(VISUAL_SCALE, value);
	}

	public float getProjectileScale() {
		return this.f_19804_.m_135370_(VISUAL_SCALE);
	}

	public void setTrailIntensity(float value) {
		this.f_19804_.m_135381_(TRAIL_INTENSITY, value);
	}

	public float getTrailIntensity() {
		return this.f_19804_.m_135370_(TRAIL_INTENSITY);
	}

	public void setFlashPulse(float value) {
		this.f_19804_.m_135381_(FLASH_PULSE, value);
	}

	public float getFlashPulse() {
		return this.f_19804_.m_135370_(FLASH_PULSE);
	}

	public void setProjectileRoll(float value) {
		this.f_19804_.m_135381_(PROJECTILE_ROLL, value);
	}

	public float getProjectileRoll() {
		return this.f_19804_.m_135370_(PROJECTILE_ROLL);
	}

	public void setProjectileStyle(int value) {
		this.f_19804_.m_135381_(PROJECTILE_STYLE, value);
	}

	public int getProjectileStyle() {
		return this.f_19804_.m_135370_(PROJECTILE_STYLE);
	}

	/**
	 * Only a getter exists: the age changes only through the update method and through loading.
	 */
	public int getProjectileAge() {
		return this.f_19804_.m_135370_(PROJECTILE_AGE);
	}
}
