/*
 * Sets up a sorcerer-faction boss by overriding the hooks of SpecialGradeTechniqueBossEntity:
 * white kimono gear, steady self-healing, a technique choice among slots 4 to 7, and a domain that
 * heals the boss and pulses effects around it. Each technique is cast through castTechniqueSlot
 * with CT_ID, and a skill cooldown starts only when that cast succeeds. Slots 5 and 7 also share
 * one support cooldown with the private sanctuary cast. While the domain is active,
 * modifyIncomingDamage stamps a persistent guard counter and cancels hits that would leave the
 * boss at 1 health or less.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.procedures.TengenTechniqueProcedure;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;

import org.joml.Vector3f;

public class TengenBossEntity extends SpecialGradeTechniqueBossEntity {

	/**
	 * The packet's contents are not read; the entity is built from the registered TENGEN_BOSS
	 * type.
	 */
	public TengenBossEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(JujutsucraftaddonModEntities.TENGEN_BOSS.get(), world);
	}

	public TengenBossEntity(EntityType<? extends TengenBossEntity> type, Level world) {
		super(type, world);
	}

	/**
	 * Forge's spawning packet lets the client rebuild this modded entity through the packet
	 * constructor above.
	 */
	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected BossFaction getBossFaction() {
		return BossFaction.SORCERER;
	}

	@Override
	protected void applyLoadout() {
		equip(EquipmentSlot.CHEST, new ItemStack(JujutsucraftaddonModItems.KIMONO_WHITE_CHESTPLATE.get()), 0.0F);
		equip(EquipmentSlot.LEGS, new ItemStack(JujutsucraftaddonModItems.KIMONO_WHITE_LEGGINGS.get()), 0.0F);
		equip(EquipmentSlot.MAINHAND, new ItemStack(JujutsucraftaddonModItems.TENGEN.get()), 0.0F);
	}

	@Override
	protected double getTechniqueId() {
		// Must match the id passed to castTechniqueSlot in useTechnique
		return TengenTechniqueProcedure.CT_ID;
	}

	// While the domain is active, a hit that would be lethal is absorbed and health stays at least 1
	@Override
	protected float modifyIncomingDamage(DamageSource source, float amount) {
		if (isDomainActive()) {
			// Every hit taken during the domain resets this persistent counter to 20, lethal or
			// not, before the lethality check runs.
			getPersistentData().m_128405_("jjkuBossDomainGuard", 20);
			// Example: at 10 health, a 9-damage hit would leave exactly 1, which counts here, so
			// the hit is cancelled; an 8.5-damage hit leaves 1.5 and passes through unchanged.
			if (m_21223_() - amount <= 1.0F) {
				// Health is raised only if it is already below 1; otherwise it stays where it is,
				// and the zero return discards the whole hit.
				m_21153_(Math.max(1.0F, m_21223_()));
				return 0.0F;
			}
		}
		return amount;
	}

	@Override
	protected void tickAmbientBuffs(ServerLevel level, @Nullable LivingEntity target) {
		super.tickAmbientBuffs(level, target);
		// Both effects last 60 ticks, are not ambient and show no particles; the flat 2-point heal
		// below is added on every call.
		m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 1, false, false));
		m_7292_(new MobEffectInstance(MobEffects.f_19617_, 60, 3, false, false));
		m_5634_(2.0F);
	}

	@Override
	protected void useTechnique(ServerLevel level, LivingEntity target) {
		int slot;
		int cooldown;
		// Branches are checked in priority order. Example with 100 max health: at 75 health with
		// support ready, slot 5 wins even against a far target; at 90 health with the target 10
		// blocks away (squared 100 > 81), slot 6 is used.
		if (supportReady() && m_21223_() < m_21233_() * 0.82F) {
			slot = 5;
			cooldown = 72;
		} else if (m_20280_(target) > 81.0D) {
			slot = 6;
			cooldown = 64;
		} else if (m_21223_() < m_21233_() * 0.60F || f_19796_.m_188501_() < 0.30F) {
			slot = 7;
			cooldown = 68;
		} else {
			slot = 4;
			cooldown = 50;
		}
		// Cooldowns are set only on a successful cast, so a failed cast leaves them untouched.
		if (castTechniqueSlot(level, TengenTechniqueProcedure.CT_ID, slot)) {
			setSkillCooldown(cooldown);
			// Slots 5 and 7 share the 360-tick support cooldown; slot 7 sets it even when it was
			// picked without supportReady.
			if (slot == 5 || slot == 7) {
				setSupportCooldown(360);
			}
		}
	}

	@Override
	protected void onDomainStarted(ServerLevel level, LivingEntity target) {
		// Places a temporary barrier of a single block state at the boss's block position when the
		// domain opens.
		createTemporaryBarrier(level, m_20183_(), 5, 3, Blocks.f_152498_.m_49966_(), 600);
	}

	@Override
	protected void tickDomain(ServerLevel level, @Nullable LivingEntity target, int remainingTicks) {
		// Particles, a 3.5 heal and three 40-tick self effects run on every domain tick, before
		// the early return below.
		Vec3 center = m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
		level.m_8767_(new DustParticleOptions(new Vector3f(0.82F, 0.86F, 0.92F), 1.2F), center.f_82479_, center.f_82480_, center.f_82481_, 18, 2.3D, 1.2D, 2.3D, 0.02D);
		m_5634_(3.5F);
		m_7292_(new MobEffectInstance(MobEffects.f_19605_, 40, 2, false, false));
		m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40, 3, false, false));
		m_7292_(new MobEffectInstance(MobEffects.f_19617_, 40, 4, false, false));
		// Area effects fire only when remainingTicks is a multiple of 20, e.g. at 600 and 580 but
		// not at 599.
		if (remainingTicks % 20 != 0) return;
		// The search box is the boss's block grown by 8 on every side, a 17-block cube, keeping
		// only living entities.
		for (LivingEntity entity : level.m_6443_(LivingEntity.class, new AABB(m_20183_()).m_82400_(8.0D), living -> living.m_6084_())) {
			if (entity == this) continue;
			// The current target gets two 40-tick effects; every other living entity in range,
			// players included, gets the two 60-tick ones instead.
			if (entity == target) {
				entity.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 1, false, false));
				entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 1, false, false));
			} else {
				entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 2, false, false));
				entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 60, 1, false, false));
			}
		}
	}

	private void castGreyVeil(ServerLevel level, LivingEntity target) {
		createTemporaryBarrier(level, m_20183_(), 3, 2, Blocks.f_50208_.m_49966_(), 240);
		m_7292_(new MobEffectInstance(MobEffects.f_19606_, 120, 4, false, false));
		m_7292_(new MobEffectInstance(MobEffects.f_19605_, 120, 2, false, false));
		m_7292_(new MobEffectInstance(MobEffects.f_19596_, 120, 2, false, false));
		// The target is dereferenced here, so this cast needs a non-null target; the barrier, self
		// effects, particles and sound do not depend on it.
		target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 1, false, false));
		level.m_8767_(new DustParticleOptions(new Vector3f(0.72F, 0.78F, 0.84F), 1.0F), m_20185_(), m_20186_() + 1.0D, m_20189_(), 36, 1.8D, 1.0D, 1.8D, 0.01D);
		m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_276532_, SoundSource.HOSTILE, 1.0F, 1.2F);
		setSkillCooldown(50);
	}

	private void castSanctuaryPulse(ServerLevel level) {
		Vec3 center = m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
		level.m_8767_(new DustParticleOptions(new Vector3f(0.88F, 0.92F, 0.96F), 1.4F), center.f_82479_, center.f_82480_, center.f_82481_, 52, 2.0D, 1.2D, 2.0D, 0.02D);
		// A single 28-point heal plus two 200-tick self effects; this sets both the 70-tick skill
		// cooldown and the same 360-tick support cooldown used by useTechnique.
		m_5634_(28.0F);
		m_7292_(new MobEffectInstance(MobEffects.f_19617_, 200, 5, false, false));
		m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200, 2, false, false));
		m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12513_, SoundSource.HOSTILE, 0.9F, 1.05F);
		setSkillCooldown(70);
		setSupportCooldown(360);
	}

	private void castFoldedRefuge(ServerLevel level, LivingEntity target) {
		// The teleport runs first, so the barrier is built at the boss's new position beside the
		// target, not where it stood before.
		teleportNear(target, 5.0D);
		createTemporaryBarrier(level, BlockPos.m_274446_(m_20182_()), 4, 3, Blocks.f_152498_.m_49966_(), 320);
		m_7292_(new MobEffectInstance(MobEffects.f_19606_, 100, 2, false, false));
		m_7292_(new MobEffectInstance(MobEffects.f_19596_, 100, 3, false, false));
		level.m_8767_(new DustParticleOptions(new Vector3f(0.63F, 0.68F, 0.73F), 1.3F), m_20185_(), m_20186_() + 1.0D, m_20189_(), 42, 1.6D, 1.0D, 1.6D, 0.015D);
		m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11852_, SoundSource.HOSTILE, 0.8F, 1.25F);
		setSkillCooldown(65);
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
		return createBossAttributes(560.0D, 20.0D, 12.0D, 0.29D);
	}
}
