/*
 * A slash projectile built on the vanilla arrow. shoot creates it at the shooter and aims it along
 * the look vector, sets damage and knockback, adds it to the level and plays the arrow sound. From
 * then on the inherited arrow logic moves it. The overrides hook into that logic: each tick runs
 * the flight procedure at the current position, a block hit passes the owner to the landing
 * procedure, and an entity hit takes back the arrow count that the hit added.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.procedures.DismantleProjectileHitsBlockProcedure;
import com.fensafen.jujutsucraftaddon.procedures.DismantleWhileProjectileFlyingTickProcedure;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Dismantle slash projectile. It leaves slash particles while flying, carves blocks where it lands
 * (DismantleProjectileHitsBlockProcedure) and is removed once it sticks in the ground.
 */
public class DismantleEntity extends AbstractArrow implements ItemSupplier {
	public static final ItemStack PROJECTILE_ITEM = ItemStack.f_41583_;

	public DismantleEntity(PlayMessages.SpawnEntity packet, Level world) {
		super(JujutsucraftaddonModEntities.DISMANTLE.get(), world);
	}

	public DismantleEntity(EntityType<? extends DismantleEntity> type, Level world) {
		super(type, world);
	}

	public DismantleEntity(EntityType<? extends DismantleEntity> type, double x, double y, double z, Level world) {
		super(type, x, y, z, world);
	}

	public DismantleEntity(EntityType<? extends DismantleEntity> type, LivingEntity entity, Level world) {
		super(type, entity, world);
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	public ItemStack m_7846_() {
		return PROJECTILE_ITEM;
	}

	@Override
	protected ItemStack m_7941_() {
		return PROJECTILE_ITEM;
	}

	@Override
	protected void m_7761_(LivingEntity entity) {
		super.m_7761_(entity);
		// The inherited entity hit adds one to a living target's stuck-arrow count before this
		// runs. Taking one away keeps the slash from showing as an arrow lodged in the target.
		entity.m_21317_(entity.m_21234_() - 1);
	}

	@Override
	public void m_8060_(BlockHitResult blockHitResult) {
		super.m_8060_(blockHitResult);
		// The parent handles the hit first and embeds the projectile. The procedure then gets the
		// level, the owner (null if the owner can't be found) and this projectile.
		DismantleProjectileHitsBlockProcedure.execute(this.m_9236_(), this.m_19749_(), this);
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		DismantleWhileProjectileFlyingTickProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_());
		// This check comes after the flight procedure, so the tick on which it lands still runs
		// the procedure before the projectile is discarded.
		if (this.f_36703_)
			this.m_146870_();
	}

	public static DismantleEntity shoot(Level world, LivingEntity entity, RandomSource source) {
		// Default shot: power 1 gives flight speed 2, with base damage 5 and knockback 5.
		return shoot(world, entity, source, 1f, 5, 5);
	}

	public static DismantleEntity shoot(Level world, LivingEntity entity, RandomSource random, float power, double damage, int knockback) {
		DismantleEntity entityarrow = new DismantleEntity(JujutsucraftaddonModEntities.DISMANTLE.get(), entity, world);
		entityarrow.m_6686_(entity.m_20252_(1).f_82479_, entity.m_20252_(1).f_82480_, entity.m_20252_(1).f_82481_, power * 2, 0);
		entityarrow.m_20225_(true);
		entityarrow.m_36762_(false);
		entityarrow.m_36781_(damage);
		entityarrow.m_36735_(knockback);
		world.m_7967_(entityarrow);
		// Pitch is 1/(r*0.5+1) + power/2 for a random r in [0,1). With power 1 it lies between
		// about 1.17 and 1.5.
		world.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.arrow.shoot")), SoundSource.PLAYERS, 1,
				1f / (random.m_188501_() * 0.5f + 1) + (power / 2));
		return entityarrow;
	}
}
