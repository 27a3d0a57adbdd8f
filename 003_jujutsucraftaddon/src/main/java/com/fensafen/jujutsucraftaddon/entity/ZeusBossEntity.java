/*
 * Sets up a sorcerer-faction boss on the SpecialGradeTechniqueBossEntity hooks, casting through
 * castTechniqueSlot with ZEUS_CT_ID and picking a slot from the target's real distance, with one
 * random low-health branch ahead of the range checks. A shared spawnLightning helper backs the
 * domain strikes and the private casts: it spawns a vanilla lightning bolt when one can be created
 * and always applies its own area damage and particles. The domain spawns particles every tick and
 * strikes a living target every twelfth remaining tick. The sky mantle cast sets both the skill
 * and support cooldowns, the others only the skill cooldown.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.procedures.ZeusTechniqueProcedure;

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
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;

public class ZeusBossEntity extends SpecialGradeTechniqueBossEntity {

	/**
	 * The packet's contents are not read; the entity is built from the registered ZEUS_BOSS type.
	 */
	public ZeusBossEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(JujutsucraftaddonModEntities.ZEUS_BOSS.get(), world);
	}

	public ZeusBossEntity(EntityType<? extends ZeusBossEntity> type, Level world) {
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
		equip(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42713_), 0.0F);
		equip(EquipmentSlot.CHEST, new ItemStack(JujutsucraftaddonModItems.KIMONO_WHITE_CHESTPLATE.get()), 0.0F);
		equip(EquipmentSlot.LEGS, new ItemStack(JujutsucraftaddonModItems.KIMONO_WHITE_LEGGINGS.get()), 0.0F);
	}

	@Override
	protected double getTechniqueId() {
		return ZeusTechniqueProcedure.ZEUS_CT_ID;
	}

	@Override
	protected void tickAmbientBuffs(ServerLevel level, @Nullable LivingEntity target) {
		super.tickAmbientBuffs(level, target);
		// Two 50-tick self effects at amplifiers 1 and 0 are reapplied on every call after the
		// base buffs.
		m_7292_(new MobEffectInstance(MobEffects.f_19596_, 50, 1, false, false));
		m_7292_(new MobEffectInstance(MobEffects.f_19600_, 50, 0, false, false));
	}

	@Override
	protected void useTechnique(ServerLevel level, LivingEntity target) {
		// The square root turns the squared distance into blocks, so the 13 and 7 thresholds below
		// are plain distances.
		double distance = Math.sqrt(m_20280_(target));
		int slot;
		int cooldown;
		// Both conditions must hold: below 62% health, slot 6 is still used only on about 40% of
		// calls; otherwise range decides.
		if (m_21223_() < m_21233_() * 0.62F && f_19796_.m_188501_() < 0.40F) {
			slot = 6;
			cooldown = 80;
		} else if (distance > 13.0D) {
			slot = 5;
			cooldown = 60;
		} else if (distance > 7.0D) {
			slot = 4;
			cooldown = 58;
		} else {
			slot = 3;
			cooldown = 45;
		}
		// The cooldown is applied only when the cast succeeds.
		if (castTechniqueSlot(level, ZeusTechniqueProcedure.ZEUS_CT_ID, slot)) {
			setSkillCooldown(cooldown);
		}
	}

	@Override
	protected void tickDomain(ServerLevel level, @Nullable LivingEntity target, int remainingTicks) {
		Vec3 center = m_20182_().m_82520_(0.0D, 1.2D, 0.0D);
		level.m_8767_(ParticleTypes.f_175830_, center.f_82479_, center.f_82480_, center.f_82481_, 24, 2.5D, 1.0D, 2.5D, 0.03D);
		// A strike lands only on a living target and only on every 12th remaining tick, e.g. at
		// 240, 228 and 216.
		if (target == null || !target.m_6084_() || remainingTicks % 12 != 0) return;
		Vec3 impact = target.m_20182_().m_82520_(0.0D, 0.2D, 0.0D);
		spawnLightning(level, impact, 14.0F);
		target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 60, 0, false, false));
	}

	private void castThunderLance(ServerLevel level, LivingEntity target) {
		Vec3 impact = target.m_20182_().m_82520_(0.0D, 0.1D, 0.0D);
		spawnLightning(level, impact, 12.0F);
		// The two side strikes sit 1.6 off on both x and z, on opposite diagonals of the 12-damage
		// centre strike, and deal 8 each.
		spawnLightning(level, impact.m_82520_(1.6D, 0.0D, 1.6D), 8.0F);
		spawnLightning(level, impact.m_82520_(-1.6D, 0.0D, -1.6D), 8.0F);
		target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 1, false, false));
		m_9236_().m_5594_(null, BlockPos.m_274446_(impact), SoundEvents.f_12521_, SoundSource.HOSTILE, 1.1F, 0.92F);
		setSkillCooldown(55);
	}

	private void castStormCrash(ServerLevel level, LivingEntity target) {
		// The teleport runs first, so the 4.2-radius burst is centred on the boss's new spot
		// beside the target, while the lightning lands on the target itself.
		teleportNear(target, 3.2D);
		Vec3 burst = m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
		damageEntities(level, burst, 4.2D, 15.0F, target);
		spawnLightning(level, target.m_20182_(), 10.0F);
		burstParticles(level, burst, 1.6D, 55, ParticleTypes.f_175830_);
		m_7292_(new MobEffectInstance(MobEffects.f_19600_, 100, 1, false, false));
		setSkillCooldown(42);
	}

	private void castSkyMantle(ServerLevel level) {
		Vec3 center = m_20182_().m_82520_(0.0D, 1.1D, 0.0D);
		level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_, center.f_82481_, 38, 1.2D, 0.8D, 1.2D, 0.03D);
		// Heals 18 at once and adds three self effects; the 320-tick support cooldown is set
		// alongside the 60-tick skill cooldown.
		m_5634_(18.0F);
		m_7292_(new MobEffectInstance(MobEffects.f_19617_, 220, 4, false, false));
		m_7292_(new MobEffectInstance(MobEffects.f_19606_, 180, 2, false, false));
		m_7292_(new MobEffectInstance(MobEffects.f_19596_, 180, 2, false, false));
		m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11739_, SoundSource.HOSTILE, 1.0F, 1.25F);
		setSkillCooldown(60);
		setSupportCooldown(320);
	}

	private void spawnLightning(ServerLevel level, Vec3 pos, float damage) {
		// The factory may return null; then no bolt appears, but the area damage and particles
		// below still apply.
		LightningBolt lightningBolt = EntityType.f_20465_.m_20615_(level);
		if (lightningBolt != null) {
			// The bolt is positioned before it is added to the level, so it appears at the strike
			// point.
			lightningBolt.m_6027_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
			level.m_7967_(lightningBolt);
		}
		// This area damage at radius 2.7 is applied separately from the bolt entity and passes
		// null as the last argument.
		damageEntities(level, pos, 2.7D, damage, null);
		level.m_8767_(ParticleTypes.f_175830_, pos.f_82479_, pos.f_82480_ + 0.2D, pos.f_82481_, 22, 0.45D, 0.7D, 0.45D, 0.02D);
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
		return createBossAttributes(540.0D, 15.0D, 18.0D, 0.32D);
	}
}
