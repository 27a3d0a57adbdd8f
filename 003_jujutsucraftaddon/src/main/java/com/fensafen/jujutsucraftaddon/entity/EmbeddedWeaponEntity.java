/*
 * Defines a fixed, non-colliding entity that only displays an item stack. Its look (item, scale,
 * roll, style, glow pulse, fade alpha) and its age live in synced entity data, so values set on
 * the server reach clients. On each server tick the age goes up by one, and the entity removes
 * itself once the age reaches the lifetime stored under the persistent-data key
 * jjkuTemporaryDuration, or 400 if that is unset. Saving writes every synced value, and loading
 * restores each one that is present, so a reloaded entity keeps its look and remaining lifetime.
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

public class EmbeddedWeaponEntity extends Entity {
	/**
	 * Fallback limit, used when the persistent-data duration is missing or not positive.
	 */
	private static final int DEFAULT_LIFETIME = 400;
	/**
	 * m_8097_ defines every accessor declared here with its default. An accessor must be defined
	 * there before it can be read or set.
	 */
	private static final EntityDataAccessor<ItemStack> VISUAL_ITEM = SynchedEntityData.m_135353_(EmbeddedWeaponEntity.class, EntityDataSerializers.f_135033_);
	private static final EntityDataAccessor<Float> VISUAL_SCALE = SynchedEntityData.m_135353_(EmbeddedWeaponEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> VISUAL_ROLL = SynchedEntityData.m_135353_(EmbeddedWeaponEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Integer> VISUAL_STYLE = SynchedEntityData.m_135353_(EmbeddedWeaponEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Float> GLOW_PULSE = SynchedEntityData.m_135353_(EmbeddedWeaponEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> FADE_ALPHA = SynchedEntityData.m_135353_(EmbeddedWeaponEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Integer> EMBED_AGE = SynchedEntityData.m_135353_(EmbeddedWeaponEntity.class, EntityDataSerializers.f_135028_);

	public EmbeddedWeaponEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(JujutsucraftaddonModEntities.GILGAMESH_EMBEDDED_WEAPON.get(), world);
	}

	public EmbeddedWeaponEntity(EntityType<EmbeddedWeaponEntity> type, Level world) {
		super(type, world);
		// Both flags are set again on every tick, so changes made to them elsewhere do not last.
		this.f_19794_ = true;
		this.m_20242_(true);
	}

	@Override
	protected void m_8097_() {
		this.f_19804_.m_135372_(VISUAL_ITEM, ItemStack.f_41583_);
		this.f_19804_.m_135372_(VISUAL_SCALE, 1.0F);
		this.f_19804_.m_135372_(VISUAL_ROLL, 0.0F);
		this.f_19804_.m_135372_(VISUAL_STYLE, 0);
		this.f_19804_.m_135372_(GLOW_PULSE, 0.0F);
		this.f_19804_.m_135372_(FADE_ALPHA, 1.0F);
		this.f_19804_.m_135372_(EMBED_AGE, 0);
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		this.f_19794_ = true;
		this.m_20242_(true);
		// Velocity is zeroed each tick, which keeps the entity where it was placed.
		this.m_20334_(0.0D, 0.0D, 0.0D);
		// Only the server advances the age and removes the entity; clients receive EMBED_AGE
		// through data sync.
		if (!this.m_9236_().f_46443_) {
			this.f_19804_.m_135381_(EMBED_AGE, this.f_19804_.m_135370_(EMBED_AGE) + 1);
			// m_128451_ yields 0 for a missing key, so an unset or non-positive duration falls
			// back to 400. With a duration of 100, removal happens on the tick the age reaches
			// 100.
			int lifetime = this.getPersistentData().m_128451_("jjkuTemporaryDuration");
			if (lifetime <= 0)
				lifetime = DEFAULT_LIFETIME;
			if (lifetime > 0 && this.f_19804_.m_135370_(EMBED_AGE) >= lifetime)
				this.m_146870_();
		}
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
		// Each key is applied only if present, so a missing field keeps its current value.
		// Restoring EmbedAge lets the lifetime countdown resume instead of restarting.
		if (tag.m_128441_("VisualItem"))
			this.setVisualItem(ItemStack.m_41712_(tag.m_128469_("VisualItem")));
		if (tag.m_128441_("VisualScale"))
			this.setEmbeddedScale(tag.m_128457_("VisualScale"));
		if (tag.m_128441_("VisualRoll"))
			this.setEmbeddedRoll(tag.m_128457_("VisualRoll"));
		if (tag.m_128441_("VisualStyle"))
			this.setEmbeddedStyle(tag.m_128451_("VisualStyle"));
		if (tag.m_128441_("GlowPulse"))
			this.setGlowPulse(tag.m_128457_("GlowPulse"));
		if (tag.m_128441_("FadeAlpha"))
			this.setFadeAlpha(tag.m_128457_("FadeAlpha"));
		if (tag.m_128441_("EmbedAge"))
			this.f_19804_.m_135381_(EMBED_AGE, tag.m_128451_("EmbedAge"));
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
		CompoundTag itemTag = new CompoundTag();
		// The stack goes into its own nested compound under VisualItem, which the load side reads
		// back with m_41712_.
		this.getVisualItem().m_41739_(itemTag);
		tag.m_128365_("VisualItem", itemTag);
		tag.m_128350_("VisualScale", this.getEmbeddedScale());
		tag.m_128350_("VisualRoll", this.getEmbeddedRoll());
		tag.m_128405_("VisualStyle", this.getEmbeddedStyle());
		tag.m_128350_("GlowPulse", this.getGlowPulse());
		tag.m_128350_("FadeAlpha", this.getFadeAlpha());
		tag.m_128405_("EmbedAge", this.getEmbedAge());
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	public boolean m_6087_() {
		return false;
	}

	/**
	 * Returns false for every source and amount, so damage never affects this entity; the lifetime
	 * check in the tick removes it instead.
	 */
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

	/**
	 * Accepts any value below 65536, which is 256 squared.
	 */
	@Override
	public boolean m_6783_(double distance) {
		return distance < 65536.0D;
	}

	@Override
	public boolean m_142391_() {
		return false;
	}

	public void setVisualItem(ItemStack stack) {
		// A null argument stores the same empty stack used as the default. Any other stack is
		// stored as its m_41777_ result rather than as the caller's object.
		this.f_19804_.m_135381_(VISUAL_ITEM, stack == null ? ItemStack.f_41583_ : stack.m_41777_());
	}

	public ItemStack getVisualItem() {
		return this.f_19804_.m_135370_(VISUAL_ITEM);
	}

	public void setEmbeddedScale(float value) {
		this.f_19804_.m_135381_(VISUAL_SCALE, value);
	}

	public float getEmbeddedScale() {
		return this.f_19804_.m_135370_(VISUAL_SCALE);
	}

	public void setEmbeddedRoll(float value) {
		this.f_19804_.m_135381_(VISUAL_ROLL, value);
	}

	public float getEmbeddedRoll() {
		return this.f_19804_.m_135370_(VISUAL_ROLL);
	}

	public void setEmbeddedStyle(int value) {
		this.f_19804_.m_135381_(VISUAL_STYLE, value);
	}

	public int getEmbeddedStyle() {
		return this.f_19804_.m_135370_(VISUAL_STYLE);
	}

	public void setGlowPulse(float value) {
		this.f_19804_.m_135381_(GLOW_PULSE, value);
	}

	public float getGlowPulse() {
		return this.f_19804_.m_135370_(GLOW_PULSE);
	}

	public void setFadeAlpha(float value) {
		this.f_19804_.m_135381_(FADE_ALPHA, value);
	}

	public float getFadeAlpha() {
		return this.f_19804_.m_135370_(FADE_ALPHA);
	}

	/**
	 * No setter exists; within this class only the tick and the load path write EMBED_AGE.
	 */
	public int getEmbedAge() {
		return this.f_19804_.m_135370_(EMBED_AGE);
	}
}
