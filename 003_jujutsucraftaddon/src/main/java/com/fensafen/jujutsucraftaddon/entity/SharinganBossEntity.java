/*
 * Boss mob that builds on SpecialGradeTechniqueBossEntity and fills in its hooks: the faction, the
 * gear, the technique id, which slot each cast uses, the effects of each domain tick and the base
 * attributes. The method useTechnique chooses one slot and cooldown per call and only starts the
 * cooldown when castTechniqueSlot reports success.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.procedures.SharinganTechniqueProcedure;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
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

/**
 * Special-grade boss on the Sharingan technique (118). It casts the technique's native slots
 * (SharinganTechniqueProcedure): 3 Mirror Copy, 4 Great Fireball, 5 Amaterasu Lock, 6 Tsukuyomi
 * Snare, picked by distance; Mirror Copy only once it is below half health.
 */
public class SharinganBossEntity extends SpecialGradeTechniqueBossEntity {

	/**
	 * The client spawn constructor ignores what the packet contains and builds the entity from the
	 * registered SHARINGAN_BOSS type.
	 */
	public SharinganBossEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(JujutsucraftaddonModEntities.SHARINGAN_BOSS.get(), world);
	}

	public SharinganBossEntity(EntityType<? extends SharinganBossEntity> type, Level world) {
		super(type, world);
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		// Forge's spawn packet lets the client rebuild this modded entity through the packet
		// constructor above.
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected BossFaction getBossFaction() {
		return BossFaction.CURSE_USER;
	}

	@Override
	protected void applyLoadout() {
		// The boss gets three pieces: main hand, chest and legs, while the head and feet slots are
		// not set here.
		equip(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_), 0F);
		equip(EquipmentSlot.CHEST, new ItemStack(Items.f_42465_), 0F);
		equip(EquipmentSlot.LEGS, new ItemStack(Items.f_42466_), 0F);
	}

	@Override
	protected double getTechniqueId() {
		return SharinganTechniqueProcedure.CT_ID;
	}

	@Override
	protected void useTechnique(ServerLevel level, LivingEntity target) {
		// The squared distance is square-rooted so that the thresholds below are in blocks.
		double distance = Math.sqrt(m_20280_(target));
		int slot;
		int cooldown;
		// At low health 30% of calls take slot 3 (cooldown 90); otherwise distance decides: more
		// than 10 gives slot 4 (50), more than 5 and up to 10 gives slot 5 (60), and 5 or less
		// gives slot 6 (45). For example, at 7 blocks and full health the result is slot 5 with
		// cooldown 60.
		if (m_21223_() < m_21233_() * 0.5F && f_19796_.m_188501_() < 0.30F) {
			slot = 3;
			cooldown = 90;
		} else if (distance > 10) {
			slot = 4;
			cooldown = 50;
		} else if (distance > 5) {
			slot = 5;
			cooldown = 60;
		} else {
			slot = 6;
			cooldown = 45;
		}
		// 118 must match getTechniqueId(); a failed cast sets no cooldown, so it can be retried.
		if (castTechniqueSlot(level, SharinganTechniqueProcedure.CT_ID, slot))
			setSkillCooldown(cooldown);
	}

	@Override
	protected void tickDomain(ServerLevel level, @Nullable LivingEntity target, int remainingTicks) {
		Vec3 center = m_20182_().m_82520_(0, 1.2, 0);
		// Twenty particles are sent each tick around a point 1.2 above the boss, spread 2.2
		// horizontally and 1.0 vertically.
		level.m_8767_(ParticleTypes.f_123797_, center.f_82479_, center.f_82480_, center.f_82481_, 20, 2.2, 1.0, 2.2, 0.02);
		// Every 16th remaining tick the target is held in the illusion: slowed, weakened and hit.
		if (target == null || !target.m_6084_() || remainingTicks % 16 != 0)
			return;
		// The target takes 12 damage, then one effect for 60 ticks at amplifier 2 and another for
		// 40 ticks at amplifier 0, both non-ambient and without particles.
		hurtTarget(target, 12F);
		target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 2, false, false));
		target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 0, false, false));
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
		return createBossAttributes(530.0, 15.0, 18.0, 0.31);
	}
}
