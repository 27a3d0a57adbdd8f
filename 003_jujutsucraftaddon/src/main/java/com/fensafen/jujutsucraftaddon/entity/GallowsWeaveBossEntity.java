/*
 * Defines a boss that fights with the GallowsWeaveTechniqueProcedure technique by overriding hooks
 * of SpecialGradeTechniqueBossEntity. A technique use picks a slot from the target's distance or a
 * coin flip and sets that slot's cooldown only if castTechniqueSlot succeeds. During its domain it
 * emits particles on every call. On every fourteenth remaining tick it launches a live target
 * upward, hurts it and applies two effects.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.procedures.GallowsWeaveTechniqueProcedure;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;

public class GallowsWeaveBossEntity extends SpecialGradeTechniqueBossEntity {

	public GallowsWeaveBossEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(JujutsucraftaddonModEntities.GALLOWS_WEAVE_BOSS.get(), world);
	}

	public GallowsWeaveBossEntity(EntityType<? extends GallowsWeaveBossEntity> type, Level world) {
		super(type, world);
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected BossFaction getBossFaction() {
		return BossFaction.CURSE_USER;
	}

	@Override
	protected void applyLoadout() {
		equip(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_), 0F);
		equip(EquipmentSlot.CHEST, new ItemStack(Items.f_42465_), 0F);
		equip(EquipmentSlot.LEGS, new ItemStack(Items.f_42466_), 0F);
	}

	@Override
	protected double getTechniqueId() {
		return GallowsWeaveTechniqueProcedure.CT_ID;
	}

	@Override
	protected void useTechnique(ServerLevel level, LivingEntity target) {
		double distance = Math.sqrt(m_20280_(target));
		int slot;
		int cooldown;
		// Beyond 8 blocks the result is always slot 6. Otherwise an m_188499_() draw picks slot 4
		// or slot 3, and each has its own cooldown.
		if (distance > 8) {
			slot = 6;
			cooldown = 48;
		} else if (f_19796_.m_188499_()) {
			slot = 4;
			cooldown = 54;
		} else {
			slot = 3;
			cooldown = 38;
		}
		// A failed cast leaves the cooldown unchanged.
		if (castTechniqueSlot(level, GallowsWeaveTechniqueProcedure.CT_ID, slot))
			setSkillCooldown(cooldown);
	}

	@Override
	protected void tickDomain(ServerLevel level, @Nullable LivingEntity target, int remainingTicks) {
		Vec3 center = m_20182_().m_82520_(0, 1, 0);
		// Particles go out before any target check, so they appear even with no target.
		level.m_8767_(ParticleTypes.f_123797_, center.f_82479_, center.f_82480_, center.f_82481_, 18, 2.0, 1.2, 2.0, 0.03);
		// The null and alive checks run before the modulo. With remainingTicks 28 a live target is
		// hit; at 27 only particles appear.
		if (target == null || !target.m_6084_() || remainingTicks % 14 != 0)
			return;
		// Keeps 35% of horizontal motion and sets vertical motion to 0.58, so an x speed of 0.4
		// becomes 0.14.
		target.m_20334_(target.m_20184_().f_82479_ * 0.35, 0.58, target.m_20184_().f_82481_ * 0.35);
		target.f_19864_ = true;
		hurtTarget(target, 11F);
		target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 2, false, false));
		target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 1, false, false));
	}

	private void castNooseDrop(ServerLevel level, LivingEntity target) {
		// The anchor sits 2.1 above the boss. After the pull, horizontal motion is cut to 45% and
		// vertical motion is set to 0.62.
		Vec3 anchor = m_20182_().m_82520_(0, 2.1, 0);
		pullTowards(target, anchor, 1.05);
		target.m_20334_(target.m_20184_().f_82479_ * 0.45, 0.62, target.m_20184_().f_82481_ * 0.45);
		target.f_19864_ = true;
		hurtTarget(target, 10F);
		level.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 28, 0.35, 0.9, 0.35, 0.02);
		m_9236_().m_5594_(null, target.m_20183_(), SoundEvents.f_11745_, SoundSource.HOSTILE, 1.0F, 0.85F);
		setSkillCooldown(48);
	}

	private void castLashCage(ServerLevel level, LivingEntity target) {
		Vec3 center = target.m_20182_().m_82520_(0, 0.8, 0);
		damageEntities(level, center, 3.8, 13F, target);
		target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 90, 3, false, false));
		target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 90, 1, false, false));
		level.m_8767_(ParticleTypes.f_123766_, center.f_82479_, center.f_82480_, center.f_82481_, 12, 1.2, 0.8, 1.2, 0.0);
		setSkillCooldown(54);
	}

	private void castScaffoldStep(ServerLevel level, LivingEntity target) {
		// The teleport runs first, and the hit is then centered 1 above the target.
		teleportNear(target, 2.8);
		Vec3 slash = target.m_20182_().m_82520_(0, 1, 0);
		damageEntities(level, slash, 2.8, 16F, target);
		target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 1, false, false));
		level.m_8767_(ParticleTypes.f_123766_, slash.f_82479_, slash.f_82480_, slash.f_82481_, 16, 0.6, 0.5, 0.6, 0.0);
		m_9236_().m_5594_(null, BlockPos.m_274446_(slash), SoundEvents.f_12317_, SoundSource.HOSTILE, 1.0F, 0.75F);
		setSkillCooldown(38);
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
		return createBossAttributes(520.0, 15.0, 19.0, 0.31);
	}
}
