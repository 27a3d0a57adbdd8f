/*
 * Defines a boss on the shared technique boss base, with the CURSE_USER faction, a fixed
 * three-piece loadout and the technique id from IdolOfHungerTechniqueProcedure.CT_ID. useTechnique
 * picks one of four technique slots from the boss's health, its distance to the target and a
 * random roll. It casts the chosen slot through castTechniqueSlot and sets cooldowns only when
 * that cast succeeds. While a domain runs, tickDomain emits particles on every call; on every
 * tenth remaining tick it also damages and debuffs a living target and heals the boss.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.procedures.IdolOfHungerTechniqueProcedure;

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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;

public class IdolOfHungerBossEntity extends SpecialGradeTechniqueBossEntity {

	public IdolOfHungerBossEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(JujutsucraftaddonModEntities.IDOL_OF_HUNGER_BOSS.get(), world);
	}

	public IdolOfHungerBossEntity(EntityType<? extends IdolOfHungerBossEntity> type, Level world) {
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
		this.equip(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42430_), 0F);
		this.equip(EquipmentSlot.CHEST, new ItemStack(Items.f_42477_), 0F);
		this.equip(EquipmentSlot.LEGS, new ItemStack(Items.f_42478_), 0F);
	}

	@Override
	protected double getTechniqueId() {
		return IdolOfHungerTechniqueProcedure.CT_ID;
	}

	@Override
	protected void useTechnique(ServerLevel level, LivingEntity target) {
		// Taking the square root gives a plain distance, so it can be compared directly with 8.5.
		double distance = Math.sqrt(this.m_20280_(target));
		int slot;
		int cooldown;
		// Support slot when wounded, ranged slot when far, otherwise a random melee slot
		if (this.supportReady() && this.m_21223_() < this.m_21233_() * 0.72F) {
			slot = 5;
			cooldown = 68;
		} else if (distance > 8.5D) {
			slot = 4;
			cooldown = 46;
		} else if (this.f_19796_.m_188501_() < 0.35F) {
			slot = 6;
			cooldown = 60;
		} else {
			slot = 3;
			cooldown = 36;
		}
		// A failed cast sets no cooldown, so the boss can try again on a later call; only slot 5
		// also starts the 360-tick support cooldown.
		if (this.castTechniqueSlot(level, IdolOfHungerTechniqueProcedure.CT_ID, slot)) {
			this.setSkillCooldown(cooldown);
			if (slot == 5) {
				this.setSupportCooldown(360);
			}
		}
	}

	@Override
	protected void onDomainStarted(ServerLevel level, LivingEntity target) {
		// Runs when a domain starts, converting the surface around the boss's block position; 5
		// and 2 are passed through to convertSurface unchanged.
		this.convertSurface(level, this.m_20183_(), 5, 2, Blocks.f_50699_.m_49966_());
	}

	@Override
	protected void tickDomain(ServerLevel level, @Nullable LivingEntity target, int remainingTicks) {
		Vec3 center = this.m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
		level.m_8767_(ParticleTypes.f_123800_, center.f_82479_, center.f_82480_, center.f_82481_, 18, 2.1D, 0.9D, 2.1D, 0.03D);
		// The modulo gate fires at remaining ticks 200, 190, 180 and so on; a null or dead target
		// still gets the particles but no damage, effects or healing.
		if (target != null && target.m_6084_() && remainingTicks % 10 == 0) {
			this.hurtTarget(target, 9F);
			target.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 120, 2, false, false));
			target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 1, false, false));
			this.m_5634_(8F);
		}
	}

	private void castVoraciousPull(ServerLevel level, LivingEntity target) {
		Vec3 center = this.m_20182_().m_82520_(0.0D, 0.9D, 0.0D);
		// Pulls the target toward a point 0.9 above the boss's feet, then applies two effects and
		// a particle burst at that same point.
		this.pullTowards(target, center, 0.95D);
		target.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 120, 1, false, false));
		target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 1, false, false));
		this.burstParticles(level, center, 1.4D, 40, ParticleTypes.f_123800_);
		this.setSkillCooldown(46);
	}

	private void castDevourBite(ServerLevel level, LivingEntity target) {
		// Moves next to the target first, so the 2.8-radius hit centred on the target lands
		// regardless of the earlier gap; the target is passed to damageEntities along with the
		// area.
		this.teleportNear(target, 2.2D);
		Vec3 impact = target.m_20182_().m_82520_(0.0D, 0.9D, 0.0D);
		this.damageEntities(level, impact, 2.8D, 17F, target);
		this.m_5634_(12F);
		target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 90, 1, false, false));
		level.m_8767_(ParticleTypes.f_123797_, impact.f_82479_, impact.f_82480_, impact.f_82481_, 20, 0.4D, 0.4D, 0.4D, 0.01D);
		this.m_9236_().m_5594_(null, BlockPos.m_274446_(impact), SoundEvents.f_11958_, SoundSource.HOSTILE, 1.0F, 0.72F);
		this.setSkillCooldown(36);
	}

	private void castStarvedField(ServerLevel level) {
		Vec3 center = this.m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
		// Passes null to damageEntities instead of a target, then heals the boss and buffs it
		// before setting both the 68-tick skill cooldown and the 360-tick support cooldown.
		this.damageEntities(level, center, 5.2D, 12F, null);
		this.m_5634_(24F);
		this.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 220, 4, false, false));
		this.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 180, 1, false, false));
		this.burstParticles(level, center, 1.9D, 55, ParticleTypes.f_123800_);
		this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_215762_, SoundSource.HOSTILE, 1.0F, 0.8F);
		this.setSkillCooldown(68);
		this.setSupportCooldown(360);
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
		return createBossAttributes(570D, 18D, 18D, 0.31D);
	}
}
