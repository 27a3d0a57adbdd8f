/*
 * Runs a boss that fights with a gate-and-weapon technique. Each useTechnique call first tries a
 * max-power Ea cast through a ServerPlayer caster resolved by TechniqueBossCasterBridge. If that
 * is not attempted or fails, it picks a technique slot from the target distance and random rolls
 * and casts that slot through castTechniqueSlot. A skill cooldown is set only after a cast reports
 * success. While the domain runs, tickDomain drops a portal strike over the target's head every
 * tick. spawnPortalStrike pairs a GilgameshGateEntity with a GilgameshWeaponProjectileEntity at
 * one spot, gives both a lifetime under the jjkuTemporaryDuration persistent key, and applies area
 * damage at the impact point in the same call.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.ct.gilgamesh.GilgameshPortalSkillSystem;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.procedures.GilgameshGateOfBabylonTechniqueProcedure;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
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

public class GilgameshBossEntity extends SpecialGradeTechniqueBossEntity {
	public GilgameshBossEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(JujutsucraftaddonModEntities.GILGAMESH_BOSS.get(), world);
	}

	public GilgameshBossEntity(EntityType<? extends GilgameshBossEntity> type, Level world) {
		super(type, world);
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected BossFaction getBossFaction() {
		return SpecialGradeTechniqueBossEntity.BossFaction.SORCERER;
	}

	@Override
	protected void applyLoadout() {
		equip(EquipmentSlot.MAINHAND, new ItemStack(JujutsucraftaddonModItems.EA_ENUMA_ELISH.get()), 0.0F);
		equip(EquipmentSlot.CHEST, new ItemStack(Items.f_42477_), 0.0F);
		equip(EquipmentSlot.LEGS, new ItemStack(Items.f_42478_), 0.0F);
		equip(EquipmentSlot.FEET, new ItemStack(Items.f_42479_), 0.0F);
	}

	@Override
	protected double getTechniqueId() {
		return GilgameshGateOfBabylonTechniqueProcedure.CT_ID;
	}

	@Override
	protected void useTechnique(ServerLevel level, LivingEntity target) {
		// distance is the square root of m_20280_ to the target; the branches below compare it
		// against 6, 10 and 15.
		double distance = Math.sqrt(m_20280_(target));
		// A failed max-power cast falls through to the regular skill rotation
		if (((distance > 10.0D && f_19796_.m_188501_() < 0.24F)
				|| (m_21223_() <= m_21233_() * 0.45F && f_19796_.m_188501_() < 0.34F))
				&& castMaxEa(level, target)) {
			// Reached only when a roll passes and castMaxEa returns true. Because || and &&
			// short-circuit, the m_21223_ roll is skipped once the distance roll passes, and
			// castMaxEa is never called when both rolls fail.
			setSkillCooldown(124);
			return;
		}

		int slot;
		int cooldown;
		// The first matching branch wins. For example, distance 12 with a roll of 0.7 fails the
		// 50% check and lands on CHAIN_VOLLEY with cooldown 46, and distance 4 with a roll of 0.6
		// lands on GATE_SHOT with cooldown 40.
		if (distance > 15.0D) {
			slot = GilgameshPortalSkillSystem.GilgameshSkill.TREASURY_VOLLEY.slot;
			cooldown = 62;
		} else if (distance > 10.0D && f_19796_.m_188501_() < 0.50F) {
			slot = GilgameshPortalSkillSystem.GilgameshSkill.RAIN_OF_TREASURES.slot;
			cooldown = 56;
		} else if (distance > 6.0D) {
			slot = GilgameshPortalSkillSystem.GilgameshSkill.CHAIN_VOLLEY.slot;
			cooldown = 46;
		} else if (f_19796_.m_188501_() < 0.40F) {
			slot = GilgameshPortalSkillSystem.GilgameshSkill.KINGS_ARSENAL.slot;
			cooldown = 52;
		} else {
			slot = GilgameshPortalSkillSystem.GilgameshSkill.GATE_SHOT.slot;
			cooldown = 40;
		}

		// If the cast fails, no cooldown is set, so the next call picks again.
		if (castTechniqueSlot(level, GilgameshGateOfBabylonTechniqueProcedure.CT_ID, slot)) {
			setSkillCooldown(cooldown);
		}
	}

	private boolean castMaxEa(ServerLevel level, LivingEntity target) {
		// A null caster yields false, which sends useTechnique on to the regular rotation.
		ServerPlayer caster = TechniqueBossCasterBridge.syncAndResolveCaster(this, level, target);
		return caster != null && GilgameshPortalSkillSystem.castEaAtMaxPower(caster);
	}

	@Override
	protected void onDomainStarted(ServerLevel level, LivingEntity target) {
		// Lasts 60 ticks at amplifier 0; the two false flags mark it not ambient and hide its
		// particles.
		m_7292_(new MobEffectInstance(MobEffects.f_19620_, 60, 0, false, false));
	}

	@Override
	protected void tickDomain(ServerLevel level, @Nullable LivingEntity target, int remainingTicks) {
		Vec3 center = m_20182_().m_82520_(0.0D, 1.2D, 0.0D);
		level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_, center.f_82481_,
				16, 1.4D, 0.9D, 1.4D, 0.01D);
		if (target != null && target.m_6084_()) {
			Vec3 head = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.85D, 0.0D);
			// The portal sits 3.6 above the head, with x and z each jittered in [-0.7, 0.7). For
			// example, a draw of 0.25 gives 0.25 * 1.4 - 0.7 = -0.35.
			Vec3 portal = head.m_82520_(f_19796_.m_188500_() * 1.4D - 0.7D, 3.6D,
					f_19796_.m_188500_() * 1.4D - 0.7D);
			spawnPortalStrike(level, portal, head, 14.0F, 14);
			// Strikes come every tick, but this extra hit lands only when remainingTicks is a
			// multiple of 12, such as 36, 24, 12 and 0.
			if (remainingTicks % 12 == 0) {
				hurtTarget(target, 13.0F);
			}
		}
	}

	private void castTreasuryVolley(ServerLevel level, LivingEntity target) {
		Vec3 targetHead = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.80D, 0.0D);
		// Three strikes fire from above and to either side of the boss, all aimed at the target's
		// head.
		spawnPortalStrike(level, m_20182_().m_82520_(0.0D, 2.0D, 0.0D), targetHead, 10.0F, 18);
		spawnPortalStrike(level, m_20182_().m_82520_(1.8D, 1.4D, 0.0D), targetHead, 8.0F, 16);
		spawnPortalStrike(level, m_20182_().m_82520_(-1.8D, 1.4D, 0.0D), targetHead, 8.0F, 16);
		target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 80, 0, false, false));
		m_9236_().m_5594_(null, BlockPos.m_274446_(targetHead), SoundEvents.f_12521_, SoundSource.HOSTILE,
				0.7F, 1.35F);
		setSkillCooldown(55);
	}

	private void castChainGate(ServerLevel level, LivingEntity target) {
		Vec3 head = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.80D, 0.0D);
		spawnPortalStrike(level, target.m_20182_().m_82520_(3.0D, 1.2D, 0.0D), head, 11.0F, 20);
		// The strike is spawned from the target's old position before teleportNear moves the boss
		// to within 4.0 of it.
		teleportNear(target, 4.0D);
		hurtTarget(target, 9.0F);
		target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 50, 1, false, false));
		setSkillCooldown(45);
	}

	private void castKingStep(ServerLevel level, LivingEntity target) {
		teleportNear(target, 2.6D);
		// The portal and impact points are the same, so spawnPortalStrike takes its zero-length
		// branch and launches this weapon straight down.
		spawnPortalStrike(level, target.m_20182_().m_82520_(0.0D, 1.1D, 0.0D),
				target.m_20182_().m_82520_(0.0D, 1.1D, 0.0D), 12.0F, 14);
		hurtTarget(target, 14.0F);
		m_7292_(new MobEffectInstance(MobEffects.f_19596_, 80, 2, false, false));
		setSkillCooldown(38);
	}

	private void spawnPortalStrike(ServerLevel level, Vec3 portalPos, Vec3 impactPos, float directDamage,
			int lifeTicks) {
		Vec3 launchDir = impactPos.m_82546_(portalPos);
		// A near-zero offset has no usable direction, so the strike falls back to straight down
		// before normalizing.
		if (launchDir.m_82556_() < 1.0E-6D) {
			launchDir = new Vec3(0.0D, -1.0D, 0.0D);
		}
		launchDir = launchDir.m_82541_();
		// 57.2957763671875 is 180/π, which turns the m_14136_ result into degrees. For example,
		// launchDir (0, 0, 1) gives 90 - 90 = 0 yaw.
		float yaw = (float) (Mth.m_14136_(launchDir.f_82481_, launchDir.f_82479_) * 57.2957763671875D) - 90.0F;
		// The horizontal length is clamped to at least 1.0E-6, so a vertical launchDir still gives
		// a defined pitch, close to ±90 degrees.
		float pitch = (float) -(Mth.m_14136_(launchDir.f_82480_,
				Math.max(1.0E-6D, Math.sqrt(launchDir.f_82479_ * launchDir.f_82479_
						+ launchDir.f_82481_ * launchDir.f_82481_))) * 57.2957763671875D);

		ItemStack visual = randomBossArsenalVisual();

		GilgameshGateEntity gate = new GilgameshGateEntity(JujutsucraftaddonModEntities.GILGAMESH_GATE.get(),
				level);
		// The gate takes the same yaw and pitch as the weapon, so both face along launchDir.
		gate.m_7678_(portalPos.f_82479_, portalPos.f_82480_, portalPos.f_82481_, yaw, pitch);
		gate.setPortalScale(1.18F);
		gate.setPortalIntensity(1.0F);
		gate.setPortalStyle(6);
		// GilgameshGateEntity reads this key each tick and removes itself once its age reaches
		// this value.
		gate.getPersistentData().m_128405_("jjkuTemporaryDuration", lifeTicks);
		level.m_7967_(gate);

		GilgameshWeaponProjectileEntity weapon = new GilgameshWeaponProjectileEntity(
				JujutsucraftaddonModEntities.GILGAMESH_WEAPON_PROJECTILE.get(), level);
		// The weapon starts 0.12 above the portal centre.
		weapon.m_7678_(portalPos.f_82479_, portalPos.f_82480_ + 0.12D, portalPos.f_82481_, yaw, pitch);
		weapon.setVisualItem(visual);
		weapon.setProjectileScale(1.32F);
		weapon.setProjectileStyle(4);
		weapon.setTrailIntensity(0.78F);
		// Its speed is 1.85 per tick along the normalized direction.
		weapon.m_20256_(launchDir.m_82490_(1.85D));
		// The weapon outlives the gate by two ticks, with a floor of 8. For example, lifeTicks 14
		// gives 16, and lifeTicks 3 gives 8.
		weapon.getPersistentData().m_128405_("jjkuTemporaryDuration", Math.max(8, lifeTicks + 2));
		level.m_7967_(weapon);

		// Damage is applied now, within radius 2.4 of impactPos, without waiting for the weapon to
		// travel there.
		damageEntities(level, impactPos, 2.4D, directDamage, null);
		level.m_8767_(ParticleTypes.f_175830_, impactPos.f_82479_, impactPos.f_82480_,
				impactPos.f_82481_, 14, 0.4D, 0.4D, 0.4D, 0.01D);
		level.m_8767_(ParticleTypes.f_123797_, impactPos.f_82479_, impactPos.f_82480_,
				impactPos.f_82481_, 18, 0.35D, 0.25D, 0.35D, 0.02D);
	}

	private ItemStack randomBossArsenalVisual() {
		// A draw of 3, or any value outside 0 to 2, takes the default item.
		return switch (f_19796_.m_188503_(4)) {
			case 0 -> new ItemStack(Items.f_42430_);
			case 1 -> new ItemStack(Items.f_42383_);
			case 2 -> new ItemStack(Items.f_42713_);
			default -> new ItemStack(Items.f_42433_);
		};
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
		return createBossAttributes(500.0D, 14.0D, 16.0D, 0.33D);
	}

	@Override
	protected boolean usesOpenDomain() {
		return true;
	}
}
