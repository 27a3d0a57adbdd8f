/*
 * Sets up a sorcerer-faction boss on the SpecialGradeTechniqueBossEntity hooks, with vanilla gear,
 * one extra ambient buff and technique casts through castTechniqueSlot with
 * UdyrTechniqueProcedure.CT_ID. Instead of reading health or range, useTechnique derives the slot
 * from the entity's tick count and maps each slot to its own cooldown, applied only after a
 * successful cast. During the domain the boss buffs itself every tick and, every tenth remaining
 * tick, jumps beside a living target and hits around it. The private cast methods combine
 * teleporting, area damage from damageEntities, effects and knockback, and each sets its own skill
 * cooldown.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.procedures.UdyrTechniqueProcedure;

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

public class UdyrBossEntity extends SpecialGradeTechniqueBossEntity {

	/**
	 * The packet's contents are not read; the entity is built from the registered UDYR_BOSS type.
	 */
	public UdyrBossEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(JujutsucraftaddonModEntities.UDYR_BOSS.get(), world);
	}

	public UdyrBossEntity(EntityType<? extends UdyrBossEntity> type, Level world) {
		super(type, world);
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		// Forge's spawning packet lets the client rebuild this modded entity through the packet
		// constructor above.
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected BossFaction getBossFaction() {
		return BossFaction.SORCERER;
	}

	@Override
	protected void applyLoadout() {
		equip(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42396_), 0.0F);
		equip(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_), 0.0F);
		equip(EquipmentSlot.LEGS, new ItemStack(Items.f_42470_), 0.0F);
	}

	@Override
	protected double getTechniqueId() {
		return UdyrTechniqueProcedure.CT_ID;
	}

	@Override
	protected void tickAmbientBuffs(ServerLevel level, @Nullable LivingEntity target) {
		super.tickAmbientBuffs(level, target);
		// Adds one 50-tick effect at amplifier 1 on top of the base buffs on every call.
		m_7292_(new MobEffectInstance(MobEffects.f_19600_, 50, 1, false, false));
	}

	@Override
	protected void useTechnique(ServerLevel level, LivingEntity target) {
		// Cycles through slots 3-6 based on the tick count
		int slot = switch (f_19797_ % 4) {
			// Example: with f_19797_ at 1001, 1001 % 4 is 1, giving slot 4, which the next switch
			// maps to a 44-tick cooldown.
			case 0 -> 3;
			case 1 -> 4;
			case 2 -> 5;
			default -> 6;
		};
		int cooldown = switch (slot) {
			case 3 -> 38;
			case 4 -> 44;
			case 5 -> 52;
			// Here the default covers only slot 6, because the first switch yields nothing outside
			// 3 to 6.
			default -> 50;
		};
		// A failed cast sets no cooldown, so the next call picks a slot again from whatever the
		// tick count is then.
		if (castTechniqueSlot(level, UdyrTechniqueProcedure.CT_ID, slot)) {
			setSkillCooldown(cooldown);
		}
	}

	@Override
	protected void tickDomain(ServerLevel level, @Nullable LivingEntity target, int remainingTicks) {
		// Particles and two 40-tick self effects are applied on every domain tick, before the
		// target check.
		Vec3 center = m_20182_().m_82520_(0.0D, 0.9D, 0.0D);
		level.m_8767_(ParticleTypes.f_123797_, center.f_82479_, center.f_82480_, center.f_82481_, 20, 1.8D, 0.8D, 1.8D, 0.03D);
		m_7292_(new MobEffectInstance(MobEffects.f_19600_, 40, 2, false, false));
		m_7292_(new MobEffectInstance(MobEffects.f_19596_, 40, 2, false, false));
		// The strike needs a living target and fires only on every tenth remaining tick, e.g. 200,
		// 190, 180.
		if (target == null || !target.m_6084_() || remainingTicks % 10 != 0) return;
		teleportNear(target, 2.2D);
		// Damage is centred 1 block above the target's position after the boss has moved within
		// 2.2 of it.
		damageEntities(level, target.m_20182_().m_82520_(0.0D, 1.0D, 0.0D), 3.0D, 14.0F, target);
		target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 1, false, false));
	}

	private void castBearRush(ServerLevel level, LivingEntity target) {
		// The teleport comes first, so the boss is beside the target when the impact point is read
		// from the target's position.
		teleportNear(target, 2.5D);
		Vec3 impact = target.m_20182_().m_82520_(0.0D, 0.9D, 0.0D);
		damageEntities(level, impact, 3.4D, 16.0F, target);
		target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 70, 2, false, false));
		m_7292_(new MobEffectInstance(MobEffects.f_19606_, 80, 1, false, false));
		level.m_8767_(ParticleTypes.f_123797_, impact.f_82479_, impact.f_82480_, impact.f_82481_, 26, 0.6D, 0.4D, 0.6D, 0.02D);
		setSkillCooldown(38);
	}

	private void castTigerClaw(ServerLevel level, LivingEntity target) {
		Vec3 center = m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
		// Unlike the bear rush, this burst is centred on the boss itself rather than on the
		// target.
		damageEntities(level, center, 4.8D, 13.0F, target);
		m_7292_(new MobEffectInstance(MobEffects.f_19596_, 100, 2, false, false));
		target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 1, false, false));
		level.m_8767_(ParticleTypes.f_123766_, center.f_82479_, center.f_82480_, center.f_82481_, 18, 1.2D, 0.6D, 1.2D, 0.0D);
		m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12316_, SoundSource.HOSTILE, 1.0F, 0.85F);
		setSkillCooldown(44);
	}

	private void castRamQuake(ServerLevel level, LivingEntity target) {
		Vec3 center = m_20182_();
		// This passes null as the last argument, where the other casts pass the target.
		damageEntities(level, center.m_82520_(0.0D, 0.5D, 0.0D), 5.6D, 12.0F, null);
		// Every living entity in the boss's bounding box grown by 5, except the boss, is knocked
		// back.
		for (LivingEntity entity : level.m_6443_(LivingEntity.class, m_20191_().m_82400_(5.0D), living -> living != this && living.m_6084_())) {
			Vec3 delta = entity.m_20182_().m_82546_(center);
			// Skips an entity at the boss's exact position, where the difference vector has no
			// direction to normalize.
			if (delta.m_82556_() > 1.0E-4D) {
				// Example: an entity 3 blocks due east at the same height normalizes to (1, 0, 0),
				// so its new motion is (1.1, 0.45, 0); the upward 0.45 is fixed whatever the
				// offset.
				Vec3 push = delta.m_82541_().m_82490_(1.1D);
				entity.m_20334_(push.f_82479_, 0.45D, push.f_82481_);
				// Flags the entity so the new motion is sent to clients.
				entity.f_19864_ = true;
			}
		}
		level.m_8767_(ParticleTypes.f_123759_, center.f_82479_, center.f_82480_ + 0.4D, center.f_82481_, 26, 1.8D, 0.4D, 1.8D, 0.03D);
		m_9236_().m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_144170_, SoundSource.HOSTILE, 1.0F, 0.7F);
		setSkillCooldown(52);
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
		return createBossAttributes(590.0D, 20.0D, 20.0D, 0.33D);
	}
}
