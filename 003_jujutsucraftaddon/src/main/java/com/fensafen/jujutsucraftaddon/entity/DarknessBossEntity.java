/*
 * Defines a boss that fights with the AbyssalGravityTechniqueProcedure technique by overriding
 * hooks of SpecialGradeTechniqueBossEntity. Each technique use picks a numbered slot from the
 * target's distance, the share of m_21233_() left in m_21223_(), and random rolls, and sets
 * cooldowns only when the cast succeeds. Incoming damage is scaled by source kind. While its open
 * domain runs, the boss keeps turning the nearby surface into DARKNESS_MIRE over a radius that
 * widens with f_19797_, and pulls and periodically hurts the target.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModBlocks;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.procedures.AbyssalGravityTechniqueProcedure;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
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

public class DarknessBossEntity extends SpecialGradeTechniqueBossEntity {

	public DarknessBossEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(JujutsucraftaddonModEntities.DARKNESS_BOSS.get(), world);
	}

	public DarknessBossEntity(EntityType<? extends DarknessBossEntity> type, Level world) {
		super(type, world);
	}

	/**
	 * Uses Forge's spawning packet so that clients create the entity through the spawn message
	 * taken by the packet constructor above.
	 */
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
		equip(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42386_), 0F);
		equip(EquipmentSlot.CHEST, new ItemStack(JujutsucraftaddonModItems.KIMONO_BLACK_CHESTPLATE.get()), 0F);
		equip(EquipmentSlot.LEGS, new ItemStack(JujutsucraftaddonModItems.KIMONO_BLACK_LEGGINGS.get()), 0F);
	}

	@Override
	protected double getTechniqueId() {
		return AbyssalGravityTechniqueProcedure.CT_ID;
	}

	/**
	 * Technique-like damage is checked first, so a source that also counts as physical still gets
	 * 0.35. Example: 20 incoming becomes 7 if technique-like, 37 if physical, and stays 20
	 * otherwise.
	 */
	@Override
	protected float modifyIncomingDamage(DamageSource source, float amount) {
		if (isTechniqueLikeDamage(source))
			return amount * 0.35F;
		if (isPhysicalDamage(source))
			return amount * 1.85F;
		return amount;
	}

	@Override
	protected void useTechnique(ServerLevel level, LivingEntity target) {
		// Branches below are tried top to bottom, and each random roll is drawn only when its
		// branch is reached.
		double distance = Math.sqrt(m_20280_(target));
		int slot;
		int cooldown;
		// Needs all three of supportReady(), m_21223_() under 55% of m_21233_(), and a 35% roll.
		// Slot 6 is also the only slot that sets the support cooldown below.
		if (supportReady() && m_21223_() < m_21233_() * 0.55F && f_19796_.m_188501_() < 0.35F) {
			slot = 6;
			cooldown = 72;
		} else if (distance > 13 && f_19796_.m_188501_() < 0.45F) {
			slot = 7;
			cooldown = 60;
		} else if (distance > 9) {
			slot = 5;
			cooldown = 55;
		} else if (distance > 4.5 && f_19796_.m_188501_() < 0.55F) {
			slot = 4;
			cooldown = 42;
		} else if (m_21223_() < m_21233_() * 0.45F && f_19796_.m_188499_()) {
			slot = 8;
			cooldown = 68;
		} else {
			slot = 3;
			cooldown = 60;
		}
		// A failed cast leaves both cooldowns unchanged.
		if (castTechniqueSlot(level, AbyssalGravityTechniqueProcedure.CT_ID, slot)) {
			setSkillCooldown(cooldown);
			if (slot == 6)
				setSupportCooldown(240);
		}
	}

	@Override
	protected void onDomainStarted(ServerLevel level, LivingEntity target) {
		// A single pass at domain start with a fixed radius of 8; tickDomain repeats the
		// conversion with a growing radius.
		convertSurface(level, m_20183_(), 8, 3, JujutsucraftaddonModBlocks.DARKNESS_MIRE.get().m_49966_());
	}

	@Override
	protected void tickDomain(ServerLevel level, @Nullable LivingEntity target, int remainingTicks) {
		// Grows by one per 100 of f_19797_ (integer division) and is capped at 16. Example: 350
		// gives 8 + 3 = 11, and any value from 800 up gives 16.
		int radius = 8 + Math.min(8, f_19797_ / 100);
		convertSurface(level, m_20183_(), radius, 4, JujutsucraftaddonModBlocks.DARKNESS_MIRE.get().m_49966_());
		burstParticles(level, m_20182_().m_82520_(0, 1, 0), radius * 0.25, 16, ParticleTypes.f_123762_);
		// Conversion and particles above run even without a live target; only the pull and the
		// hits need one.
		if (target == null || !target.m_6084_())
			return;
		pullTowards(target, m_20182_().m_82520_(0, 0.6, 0), 0.35);
		// Hits when remainingTicks is a multiple of 15 (45, 30, 15, 0), while the pull applies on
		// every call.
		if (remainingTicks % 15 == 0) {
			hurtTarget(target, 10F);
			target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 40, 0, false, false));
		}
	}

	private void castKurouzu(ServerLevel level, LivingEntity target) {
		Vec3 center = m_20182_().m_82520_(0, 1, 0);
		pullTowards(target, center, 1.1);
		damageEntities(level, center, 4.0, 12F, target);
		target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 1, false, false));
		m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11850_, SoundSource.HOSTILE, 1.2F, 0.55F);
		burstParticles(level, center, 1.2, 45, ParticleTypes.f_123760_);
		setSkillCooldown(40);
	}

	private void castDarkMatter(ServerLevel level, LivingEntity target) {
		Vec3 burst = target.m_20182_().m_82520_(0, 1, 0);
		burstParticles(level, burst, 1.4, 55, ParticleTypes.f_123765_);
		damageEntities(level, burst, 3.8, 16F, target);
		target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 70, 2, false, false));
		target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 80, 0, false, false));
		m_9236_().m_5594_(null, BlockPos.m_274446_(burst), SoundEvents.f_215771_, SoundSource.HOSTILE, 0.8F, 0.65F);
		setSkillCooldown(55);
	}

	private void castBlackWorld(ServerLevel level, LivingEntity target) {
		// Everything is centered on the target's block position, not on the boss.
		BlockPos center = target.m_20183_();
		convertSurface(level, center, 5, 4, JujutsucraftaddonModBlocks.DARKNESS_MIRE.get().m_49966_());
		burstParticles(level, Vec3.m_82512_(center).m_82520_(0, 0.8, 0), 1.6, 50, ParticleTypes.f_123762_);
		damageEntities(level, Vec3.m_82512_(center), 4.5, 11F, target);
		target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 3, false, false));
		setSkillCooldown(65);
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
		return createBossAttributes(520.0, 16.0, 18.0, 0.31);
	}

	@Override
	protected boolean usesOpenDomain() {
		return true;
	}
}
