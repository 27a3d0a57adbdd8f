/*
 * Defines a hostile Monster that is built wearing a chestplate and leggings from the addon's item
 * registry. It chases and strikes targets with melee goals whose reach grows with its own width,
 * and it rejects four damage types outright. Every incoming hit first runs
 * ItadoriShinjukuEntityIsHurtProcedure, and spawn initialisation runs
 * TanjerinaOnInitialEntitySpawnProcedure after the base setup. createAttributes supplies the
 * attribute values, including 900 for f_22276_ and 30 for f_22284_.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.procedures.ItadoriShinjukuEntityIsHurtProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TanjerinaOnInitialEntitySpawnProcedure;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;
import net.minecraftforge.registries.ForgeRegistries;

public class TanjerinaEntity extends Monster {
	/**
	 * Network spawn constructor: it delegates to the main constructor with the registered
	 * TANJERINA type and takes nothing from the packet.
	 */
	public TanjerinaEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(JujutsucraftaddonModEntities.TANJERINA.get(), world);
	}

	public TanjerinaEntity(EntityType<TanjerinaEntity> type, Level world) {
		super(type, world);
		// Set to 0 here, while the dungeon boss base class sets 50.
		f_21364_ = 0;
		m_21557_(false);
		m_274367_(0.6f);
		m_21530_();
		// Set armor using Sung Jin-Woo's armor pieces (chestplate, legs) and leave
		// others empty
		this.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftaddonModItems.SUNG_JIN_WOO_CHESTPLATE.get()));
		this.m_8061_(EquipmentSlot.LEGS, new ItemStack(JujutsucraftaddonModItems.SUNG_JIN_WOO_LEGGINGS.get()));
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
		// Use a custom MeleeAttackGoal override to provide dynamic attack reach based
		// on Tanjerina size
		this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.2, true) {
			// The squared width makes reach rise fast for wide instances. For example, a width of
			// 2 against a target of width 0.6 gives 2 × 2 + 0.6 = 4.6, while a width of 1 gives
			// only 1.6.
			@Override
			protected double m_6639_(LivingEntity entity) {
				// Dynamic reach: square of Tanjerina width plus target entity's width
				double baseReach = this.f_25540_.m_20205_() * this.f_25540_.m_20205_(); // Square the bounding box width
				return baseReach + entity.m_20205_();
			}
		});

		// The priority 2 goal uses the same speed, 1.2, and the same reach formula as the priority
		// 1 goal.
		this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.2, true) {

			@Override
			protected double m_6639_(LivingEntity entity) {

				// Dynamic reach: square of Tanjerina width plus target entity's width
				double baseReach = this.f_25540_.m_20205_() * this.f_25540_.m_20205_(); // Square the bounding box width
				return baseReach + entity.m_20205_();

			}

		});
		// The retaliation goal is added to f_21346_. The attack, leap, stroll and look goals are
		// added to f_21345_.
		this.f_21346_.m_25352_(3, new HurtByTargetGoal(this));
		// Use LeapAtTargetGoal to allow leaping towards target
		this.f_21345_.m_25352_(4, new LeapAtTargetGoal(this, 0.5f));

		// Strolling uses speed 0.8, below the 1.2 of both melee goals.
		this.f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.8));

		// Keep look goals for idle behavior

		this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21640_;
	}

	@Override
	public boolean m_6785_(double distanceToClosestPlayer) {
		// The distance argument is ignored, and the answer is false for every value.
		return false;
	}

	@Override
	public double m_6049_() {
		return -0.35D;
	}

	@Override
	public net.minecraft.sounds.SoundEvent m_7975_(DamageSource ds) {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.hurt"));
	}

	@Override
	public net.minecraft.sounds.SoundEvent m_5592_() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.death"));
	}

	@Override
	public boolean m_6469_(DamageSource damagesource, float amount) {
		// The source's entity goes to the procedure before any damage-type check, so the procedure
		// also runs for hits that are rejected below.
		Entity entity = damagesource.m_7639_();
		ItadoriShinjukuEntityIsHurtProcedure
				.execute(this,
						entity);
		// Each of these four types returns false without reaching super, so none of the base
		// damage handling runs for them.
		if (damagesource.m_276093_(DamageTypes.f_268631_)) {
			return false;
		}
		if (damagesource.m_276093_(DamageTypes.f_268671_)) {
			return false;
		}
		if (damagesource.m_276093_(DamageTypes.f_268565_)) {
			return false;
		}
		if (damagesource.m_276093_(DamageTypes.f_268448_)) {
			return false;
		}
		// Every other damage type goes through the normal Monster handling with the amount
		// unchanged.
		return super.m_6469_(damagesource, amount);
	}

	@Override
	public boolean m_6128_() {
		return true;
	}

	@Override
	public boolean m_5825_() {
		return true;
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty,
			MobSpawnType reason,
			@Nullable SpawnGroupData spawnDataIn, @Nullable CompoundTag dataTag) {
		// The base initialisation runs first. Its result is returned unchanged after the spawn
		// procedure has acted on this entity.
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, spawnDataIn, dataTag);

		TanjerinaOnInitialEntitySpawnProcedure.execute(this);
		return retval;
	}

	public static void init() {
	}

	/**
	 * Starts from Mob.m_21552_ and overrides seven attributes. Each m_22268_ result is reassigned
	 * to builder before the next call.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.3d);
		builder = builder.m_22268_(Attributes.f_22276_, 900d);
		builder = builder.m_22268_(Attributes.f_22284_, 30.0d);
		builder = builder.m_22268_(Attributes.f_22281_, 10.0d);
		builder = builder.m_22268_(Attributes.f_22277_, 64.0d);
		builder = builder.m_22268_(Attributes.f_22278_, 2d);
		builder = builder.m_22268_(Attributes.f_22282_, 4d);
		return builder;
	}

}
