/*
 * Sets up a curse-user boss on SpecialGradeTechniqueBossEntity, with custom kimono armour from the
 * mod's item registry. useTechnique picks a slot, preferring the support slot when health is low,
 * and casts it through castTechniqueSlot. The skill cooldown, and for the support slot the support
 * cooldown, are set only after a successful cast. Both domain hooks convert the surface around the
 * boss. tickDomain expands that area with f_19797_ and, at a fixed interval, hurts the target,
 * applies two effects to it and heals the boss.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.procedures.CarrionRequiemTechniqueProcedure;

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

public class CarrionRequiemBossEntity extends SpecialGradeTechniqueBossEntity {
	/**
	 * The packet is not read; the type always comes from CARRION_REQUIEM_BOSS.
	 */
	public CarrionRequiemBossEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(JujutsucraftaddonModEntities.CARRION_REQUIEM_BOSS.get(), world);
	}

	public CarrionRequiemBossEntity(EntityType<? extends CarrionRequiemBossEntity> type, Level world) {
		super(type, world);
	}

	/**
	 * The spawn packet is built by Forge's NetworkHooks.
	 */
	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected BossFaction getBossFaction() {
		return BossFaction.CURSE_USER;
	}

	/**
	 * The chest and legs items come from mod registry objects, so those objects must be registered
	 * before this runs.
	 */
	@Override
	protected void applyLoadout() {
		equip(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42500_), 0F);
		equip(EquipmentSlot.CHEST, new ItemStack(JujutsucraftaddonModItems.KIMONO_BLACK_CHESTPLATE.get()), 0F);
		equip(EquipmentSlot.LEGS, new ItemStack(JujutsucraftaddonModItems.KIMONO_BLACK_LEGGINGS.get()), 0F);
	}

	@Override
	protected double getTechniqueId() {
		return CarrionRequiemTechniqueProcedure.CT_ID;
	}

	@Override
	protected void useTechnique(ServerLevel level, LivingEntity target) {
		// Taking the square root of m_20280_ gives a distance that can be compared directly with
		// 8.5.
		double distance = Math.sqrt(m_20280_(target));
		int preferredSlot;
		int cooldown;
		// The health cut-off is 58% of m_21233_, so 560 gives 324.8. The support branch is checked
		// first, so it overrides the range-based choice.
		if (supportReady() && m_21223_() < m_21233_() * 0.58F) {
			preferredSlot = 6;
			cooldown = 72;
		} else if (distance > 8.5D) {
			preferredSlot = 5;
			cooldown = 58;
		} else if (f_19796_.m_188499_()) {
			preferredSlot = 4;
			cooldown = 54;
		} else {
			preferredSlot = 3;
			cooldown = 52;
		}
		// A failed cast leaves both cooldowns untouched.
		if (castTechniqueSlot(level, CarrionRequiemTechniqueProcedure.CT_ID, preferredSlot)) {
			setSkillCooldown(cooldown);
			// Only slot 6 sets the support cooldown of 400.
			if (preferredSlot == 6) {
				setSupportCooldown(400);
			}
		}
	}

	@Override
	protected void onDomainStarted(ServerLevel level, LivingEntity target) {
		convertSurface(level, m_20183_(), 5, 2, Blocks.f_50136_.m_49966_());
	}

	@Override
	protected void tickDomain(ServerLevel level, @Nullable LivingEntity target, int ticksLeft) {
		Vec3 center = m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
		// The radius is capped at 8 here, one less than the ash variant. For example, an f_19797_
		// of 250 gives 5 + 2 = 7.
		convertSurface(level, m_20183_(), 5 + Math.min(3, f_19797_ / 120), 2, Blocks.f_50136_.m_49966_());
		level.m_8767_(ParticleTypes.f_123746_, center.f_82479_, center.f_82480_, center.f_82481_, 20, 2.2D, 1.0D, 2.2D, 0.02D);
		// This pulse runs once every 15 values of ticksLeft. Besides the damage and two 80-tick
		// effects at amplifier 1, it heals the boss by 6 through m_5634_.
		if (target != null && target.m_6084_() && ticksLeft % 15 == 0) {
			hurtTarget(target, 12.0F);
			target.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 80, 1, false, false));
			target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 1, false, false));
			m_5634_(6.0F);
		}
	}

	/**
	 * The burst point sits 0.8 above the target's position. The damage radius of 4.0 matches the
	 * particle spread source, and the skill cooldown of 52 is set directly.
	 */
	private void castRotDirge(ServerLevel level, LivingEntity target) {
		Vec3 burst = target.m_20182_().m_82520_(0.0D, 0.8D, 0.0D);
		damageEntities(level, burst, 4.0D, 13.0F, target);
		target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 90, 1, false, false));
		target.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 80, 0, false, false));
		burstParticles(level, burst, 1.5D, 52, ParticleTypes.f_123745_);
		m_9236_().m_5594_(null, BlockPos.m_274446_(burst), SoundEvents.f_215766_, SoundSource.HOSTILE, 0.9F, 0.7F);
		setSkillCooldown(52);
	}

	/**
	 * pullTowards runs before damageEntities, so the target is moved toward the centre before the
	 * 4.8-radius hit is applied.
	 */
	private void castGraveChorus(ServerLevel level, LivingEntity target) {
		Vec3 center = target.m_20182_().m_82520_(0.0D, 0.5D, 0.0D);
		pullTowards(target, center, 0.55D);
		damageEntities(level, center, 4.8D, 14.0F, target);
		target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 90, 2, false, false));
		level.m_8767_(ParticleTypes.f_235898_, center.f_82479_, center.f_82480_, center.f_82481_, 40, 1.5D, 1.0D, 1.5D, 0.02D);
		setSkillCooldown(58);
	}

	/**
	 * Passing null as the last argument to damageEntities means the hit is centred on the boss
	 * rather than tied to a target. The method heals 26 and sets both cooldowns, 72 and 400, by
	 * itself.
	 */
	private void castCorpseFeast(ServerLevel level) {
		Vec3 center = m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
		damageEntities(level, center, 5.0D, 10.0F, null);
		m_5634_(26.0F);
		m_7292_(new MobEffectInstance(MobEffects.f_19617_, 220, 5, false, false));
		m_7292_(new MobEffectInstance(MobEffects.f_19605_, 180, 1, false, false));
		burstParticles(level, center, 1.8D, 65, ParticleTypes.f_123746_);
		m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12644_, SoundSource.HOSTILE, 1.0F, 0.55F);
		setSkillCooldown(72);
		setSupportCooldown(400);
	}

	public static void init() {
	}

	/**
	 * These are passed straight through to the base createBossAttributes.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return createBossAttributes(560.0D, 16.0D, 17.0D, 0.30D);
	}
}
