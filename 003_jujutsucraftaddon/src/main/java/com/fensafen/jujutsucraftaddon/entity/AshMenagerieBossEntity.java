/*
 * Sets up a curse-user boss on top of SpecialGradeTechniqueBossEntity by overriding its hooks for
 * faction, loadout, technique id, ambient buffs, technique choice and domain behaviour.
 * useTechnique picks one technique slot from support readiness, health, distance and a random
 * branch. It casts that slot through castTechniqueSlot and applies cooldowns only when the cast
 * succeeds. Both domain hooks reshape the ground around the boss with the same block state.
 * tickDomain also grows that area over time and hurts the target at a fixed interval of ticksLeft.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.procedures.AshMenagerieTechniqueProcedure;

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

public class AshMenagerieBossEntity extends SpecialGradeTechniqueBossEntity {
	/**
	 * The packet's contents are not read; the entity type always comes from the ASH_MENAGERIE_BOSS
	 * registry entry.
	 */
	public AshMenagerieBossEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(JujutsucraftaddonModEntities.ASH_MENAGERIE_BOSS.get(), world);
	}

	public AshMenagerieBossEntity(EntityType<? extends AshMenagerieBossEntity> type, Level world) {
		super(type, world);
	}

	/**
	 * The spawn packet is built by Forge's NetworkHooks instead of a vanilla one.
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
	 * Each piece is equipped with 0F as the third argument to equip.
	 */
	@Override
	protected void applyLoadout() {
		equip(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42585_), 0F);
		equip(EquipmentSlot.CHEST, new ItemStack(Items.f_42481_), 0F);
		equip(EquipmentSlot.LEGS, new ItemStack(Items.f_42482_), 0F);
	}

	@Override
	protected double getTechniqueId() {
		return AshMenagerieTechniqueProcedure.CT_ID;
	}

	/**
	 * Runs the base buffs first, then adds one more effect for 60 ticks at amplifier 0 with
	 * ambient and visible both false. Because it is reapplied on every call, it stays active as
	 * long as calls come less than 60 ticks apart.
	 */
	@Override
	protected void tickAmbientBuffs(ServerLevel level, @Nullable LivingEntity target) {
		super.tickAmbientBuffs(level, target);
		m_7292_(new MobEffectInstance(MobEffects.f_19607_, 60, 0, false, false));
	}

	@Override
	protected void useTechnique(ServerLevel level, LivingEntity target) {
		// m_20280_ is squared, so the square root brings it back to blocks for the 10.0 threshold
		// below.
		double distance = Math.sqrt(m_20280_(target));
		int preferredSlot;
		int cooldown;
		// Branch order sets priority: the support slot wins whenever support is ready and m_21223_
		// is under 60% of m_21233_, whatever the distance. For example, with m_21233_ at 500 the
		// cut-off is 300. Otherwise a distance over 10 picks slot 4, and close range picks slot 5
		// or 3 through f_19796_.m_188499_().
		if (supportReady() && m_21223_() < m_21233_() * 0.60F) {
			preferredSlot = 6;
			cooldown = 66;
		} else if (distance > 10.0D) {
			preferredSlot = 4;
			cooldown = 54;
		} else if (f_19796_.m_188499_()) {
			preferredSlot = 5;
			cooldown = 58;
		} else {
			preferredSlot = 3;
			cooldown = 42;
		}
		// If castTechniqueSlot reports failure, neither cooldown changes.
		if (castTechniqueSlot(level, AshMenagerieTechniqueProcedure.CT_ID, preferredSlot)) {
			setSkillCooldown(cooldown);
			// Only slot 6 also sets the support cooldown, which is what gates the first branch
			// through supportReady().
			if (preferredSlot == 6) {
				setSupportCooldown(320);
			}
		}
	}

	@Override
	protected void onDomainStarted(ServerLevel level, LivingEntity target) {
		convertSurface(level, m_20183_(), 5, 2, Blocks.f_50730_.m_49966_());
	}

	@Override
	protected void tickDomain(ServerLevel level, @Nullable LivingEntity target, int ticksLeft) {
		Vec3 center = m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
		// The radius grows by one for every 120 of f_19797_ and is capped at 9. For example, 300 /
		// 120 = 2 gives 7, and any value from 480 up gives 9.
		convertSurface(level, m_20183_(), 5 + Math.min(4, f_19797_ / 120), 2, Blocks.f_50730_.m_49966_());
		level.m_8767_(ParticleTypes.f_123755_, center.f_82479_, center.f_82480_, center.f_82481_, 28, 2.2D, 1.0D, 2.2D, 0.03D);
		// With a modulus of 12, damage lands only when ticksLeft is a multiple of 12, and only
		// while a target exists and m_6084_ holds.
		if (target != null && target.m_6084_() && ticksLeft % 12 == 0) {
			hurtTarget(target, 12.0F);
			target.m_20254_(5);
			target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 40, 0, false, false));
		}
	}

	/**
	 * Hits within 4.2 of a point 0.8 above the target, then sets its own skill cooldown of 54
	 * rather than relying on useTechnique.
	 */
	private void castAshBurst(ServerLevel level, LivingEntity target) {
		Vec3 center = target.m_20182_().m_82520_(0.0D, 0.8D, 0.0D);
		damageEntities(level, center, 4.2D, 13.0F, target);
		target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 70, 0, false, false));
		target.m_20254_(4);
		level.m_8767_(ParticleTypes.f_123777_, center.f_82479_, center.f_82480_, center.f_82481_, 30, 1.3D, 0.8D, 1.3D, 0.02D);
		setSkillCooldown(54);
	}

	/**
	 * center is read after teleportNear has run, so the damage and particles follow the target's
	 * position at that moment.
	 */
	private void castCinderHunt(ServerLevel level, LivingEntity target) {
		teleportNear(target, 3.0D);
		Vec3 center = target.m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
		damageEntities(level, center, 3.0D, 15.0F, target);
		m_7292_(new MobEffectInstance(MobEffects.f_19596_, 120, 2, false, false));
		target.m_20254_(6);
		level.m_8767_(ParticleTypes.f_123744_, center.f_82479_, center.f_82480_, center.f_82481_, 26, 0.6D, 0.5D, 0.6D, 0.02D);
		m_9236_().m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11705_, SoundSource.HOSTILE, 1.0F, 0.85F);
		setSkillCooldown(42);
	}

	/**
	 * Converts ground within radius 3 of the target's block, then damages from that block's centre
	 * out to 4.5.
	 */
	private void castMenagerieSweep(ServerLevel level, LivingEntity target) {
		BlockPos center = target.m_20183_();
		convertSurface(level, center, 3, 2, Blocks.f_50137_.m_49966_());
		damageEntities(level, Vec3.m_82512_(center), 4.5D, 12.0F, target);
		target.m_20254_(5);
		target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 70, 1, false, false));
		burstParticles(level, Vec3.m_82512_(center).m_82520_(0.0D, 0.8D, 0.0D), 1.5D, 48, ParticleTypes.f_123755_);
		setSkillCooldown(60);
	}

	public static void init() {
	}

	/**
	 * These four numbers are passed to the base createBossAttributes in its parameter order.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return createBossAttributes(555.0D, 17.0D, 18.0D, 0.31D);
	}
}
