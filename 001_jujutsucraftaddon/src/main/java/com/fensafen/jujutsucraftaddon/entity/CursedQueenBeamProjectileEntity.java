package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;

/**
 * Cursed Queen (Rika) beam: a straight, gravity-free shot that deals its base damage once to the
 * first entity it hits and disappears on any hit or after LIFETIME ticks. Fired by
 * CursedQueenBeamProcedure (the shooter's look direction) and by the partial Rika of
 * YutaRikaCompanionEvents (aimed by the caller).
 */
public class CursedQueenBeamProjectileEntity extends AbstractArrow implements ItemSupplier {
	public static final ItemStack PROJECTILE_ITEM = ItemStack.f_41583_;
	private static final int LIFETIME = 100;

	public CursedQueenBeamProjectileEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(JujutsucraftaddonModEntities.CURSED_QUEEN_BEAM_PROJECTILE.get(), world);
	}

	public CursedQueenBeamProjectileEntity(EntityType<? extends CursedQueenBeamProjectileEntity> type, Level world) {
		super(type, world);
		this.m_20242_(true);
		this.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
	}

	/**
	 * A beam fired by shooter from its eye height; the caller aims it with m_6686_ and adds it to
	 * the level.
	 */
	public CursedQueenBeamProjectileEntity(Level world, LivingEntity shooter) {
		super(JujutsucraftaddonModEntities.CURSED_QUEEN_BEAM_PROJECTILE.get(), shooter, world);
		this.m_20242_(true);
		this.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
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
	protected void m_5790_(EntityHitResult result) {
		Entity target = result.m_82443_();
		Entity owner = this.m_19749_();
		// The base damage is dealt as it is, without the arrow's speed scaling.
		if (target != owner)
			target.m_6469_(this.m_269291_().m_269104_(this, owner), (float) this.m_36789_());
		this.m_146870_();
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		if (this.m_9236_() instanceof ServerLevel level)
			level.m_8767_(ParticleTypes.f_123810_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 2, 0.05, 0.05, 0.05, 0.0);
		if (this.f_36703_ || this.f_19797_ > LIFETIME)
			this.m_146870_();
	}

	/**
	 * Fires a beam along the shooter's look direction at the given speed and base damage.
	 */
	public static CursedQueenBeamProjectileEntity shoot(Level world, LivingEntity shooter, float speed, float damage) {
		CursedQueenBeamProjectileEntity beam = new CursedQueenBeamProjectileEntity(world, shooter);
		beam.m_6686_(shooter.m_20252_(1).f_82479_, shooter.m_20252_(1).f_82480_, shooter.m_20252_(1).f_82481_, speed, 0);
		beam.m_20225_(true);
		beam.m_36762_(false);
		beam.m_36781_(damage);
		world.m_7967_(beam);
		world.m_6263_(null, shooter.m_20185_(), shooter.m_20186_(), shooter.m_20189_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 1.0F, 1.4F);
		return beam;
	}
}
