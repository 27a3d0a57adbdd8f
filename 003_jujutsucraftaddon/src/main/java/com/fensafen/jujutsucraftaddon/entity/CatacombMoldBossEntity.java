/*
 * Sets up a curse-user boss on SpecialGradeTechniqueBossEntity whose support slot is 5, not 6 as
 * in the other bosses here. useTechnique picks between slots 3, 4, 5 and 6 and casts the pick
 * through castTechniqueSlot. It applies the skill cooldown, and for slot 5 the support cooldown,
 * only when that call succeeds. On domain start the ground around the boss is converted to one
 * block state. tickDomain keeps widening that patch more slowly than the other bosses and, at a
 * fixed interval, hurts the target and applies two effects to it.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.procedures.CatacombMoldTechniqueProcedure;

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

public class CatacombMoldBossEntity extends SpecialGradeTechniqueBossEntity {
	/**
	 * The packet is not read; the type comes from CATACOMB_MOLD_BOSS.
	 */
	public CatacombMoldBossEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(JujutsucraftaddonModEntities.CATACOMB_MOLD_BOSS.get(), world);
	}

	public CatacombMoldBossEntity(EntityType<? extends CatacombMoldBossEntity> type, Level world) {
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

	@Override
	protected void applyLoadout() {
		equip(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42387_), 0F);
		equip(EquipmentSlot.CHEST, new ItemStack(Items.f_42408_), 0F);
		equip(EquipmentSlot.LEGS, new ItemStack(Items.f_42462_), 0F);
	}

	@Override
	protected double getTechniqueId() {
		return CatacombMoldTechniqueProcedure.CT_ID;
	}

	@Override
	protected void useTechnique(ServerLevel level, LivingEntity target) {
		double distance = Math.sqrt(m_20280_(target));
		int preferredSlot;
		int cooldown;
		// The support branch has the highest health cut-off of the three bosses, 70% of m_21233_:
		// with 550 it triggers below 385.
		if (supportReady() && m_21223_() < m_21233_() * 0.70F) {
			preferredSlot = 5;
			cooldown = 72;
		} else if (distance > 8.0D) {
			preferredSlot = 3;
			cooldown = 56;
		} else if (f_19796_.m_188499_()) {
			preferredSlot = 4;
			cooldown = 60;
		} else {
			preferredSlot = 6;
			cooldown = 46;
		}
		// A failed cast sets no cooldown.
		if (castTechniqueSlot(level, CatacombMoldTechniqueProcedure.CT_ID, preferredSlot)) {
			setSkillCooldown(cooldown);
			// The support cooldown of 280 follows slot 5, the slot chosen in the first branch.
			if (preferredSlot == 5) {
				setSupportCooldown(280);
			}
		}
	}

	@Override
	protected void onDomainStarted(ServerLevel level, LivingEntity target) {
		convertSurface(level, m_20183_(), 5, 2, Blocks.f_220855_.m_49966_());
	}

	@Override
	protected void tickDomain(ServerLevel level, @Nullable LivingEntity target, int ticksLeft) {
		// The divisor is 140 rather than 120, so growth is slower. For example, an f_19797_ of 420
		// gives 5 + 3 = 8, and the cap of 9 is reached at 560.
		int radius = 5 + Math.min(4, f_19797_ / 140);
		Vec3 center = m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
		convertSurface(level, m_20183_(), radius, 2, Blocks.f_220855_.m_49966_());
		level.m_8767_(ParticleTypes.f_175833_, center.f_82479_, center.f_82480_, center.f_82481_, 16, 2.3D, 1.0D, 2.3D, 0.04D);
		// The pulse fires on every 14th value of ticksLeft and applies two 100-tick effects.
		if (target != null && target.m_6084_() && ticksLeft % 14 == 0) {
			hurtTarget(target, 10.0F);
			target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 1, false, false));
			target.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 100, 0, false, false));
		}
	}

	private void castSporeBurst(ServerLevel level, LivingEntity target) {
		Vec3 cloud = target.m_20182_().m_82520_(0.0D, 0.8D, 0.0D);
		damageEntities(level, cloud, 3.8D, 11.0F, target);
		target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 120, 1, false, false));
		target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 1, false, false));
		level.m_8767_(ParticleTypes.f_175833_, cloud.f_82479_, cloud.f_82480_, cloud.f_82481_, 22, 1.2D, 0.9D, 1.2D, 0.04D);
		setSkillCooldown(52);
	}

	/**
	 * The second, smaller convertSurface runs after the first, so the inner radius 2 ends up with
	 * the domain block and the ring out to radius 4 keeps the other block.
	 */
	private void castGraveBloom(ServerLevel level, LivingEntity target) {
		BlockPos center = target.m_20183_();
		convertSurface(level, center, 4, 2, Blocks.f_152544_.m_49966_());
		convertSurface(level, center, 2, 2, Blocks.f_220855_.m_49966_());
		damageEntities(level, Vec3.m_82512_(center), 4.5D, 12.0F, target);
		m_5634_(14.0F);
		level.m_8767_(ParticleTypes.f_235898_, center.m_123341_() + 0.5D, center.m_123342_() + 1.0D, center.m_123343_() + 0.5D, 26, 1.1D, 0.7D, 1.1D, 0.03D);
		m_9236_().m_5594_(null, center, SoundEvents.f_215753_, SoundSource.HOSTILE, 1.0F, 0.75F);
		setSkillCooldown(60);
		setSupportCooldown(280);
	}

	/**
	 * The anchor is 0.3 below the target, so pullTowards drags it slightly downward. The 12 damage
	 * then hits only this target through hurtTarget, not an area.
	 */
	private void castMycelialCrush(ServerLevel level, LivingEntity target) {
		Vec3 anchor = target.m_20182_().m_82520_(0.0D, -0.3D, 0.0D);
		pullTowards(target, anchor, 0.7D);
		target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 3, false, false));
		target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 1, false, false));
		hurtTarget(target, 12.0F);
		burstParticles(level, target.m_20182_().m_82520_(0.0D, 0.4D, 0.0D), 1.2D, 34, ParticleTypes.f_235898_);
		setSkillCooldown(46);
	}

	public static void init() {
	}

	/**
	 * These are passed straight through to the base createBossAttributes.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return createBossAttributes(550.0D, 17.0D, 16.0D, 0.29D);
	}
}
