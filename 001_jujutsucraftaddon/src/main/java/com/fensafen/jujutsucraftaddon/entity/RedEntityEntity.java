/*
 * Defines a stationary summoned mob that registers no goals of its own. Its constructor passes
 * true to m_21557_ and m_20242_, and its contact overrides either answer false or do nothing. It
 * is kept at any distance from players, and its attribute builder sets zero for three of its five
 * values.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;

/**
 * Gojo's Red, summoned by UnlimitedPurpleProcedure (ForgeData red, OWNER_UUID) and merged with the Blue into Purple. It stays where it is put.
 */
public class RedEntityEntity extends Monster {
	public RedEntityEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(JujutsucraftaddonModEntities.RED_ENTITY.get(), world);
	}

	public RedEntityEntity(EntityType<RedEntityEntity> type, Level world) {
		super(type, world);
		f_21364_ = 0;
		// This is the only entity in these files that passes true here; every other one passes
		// false.
		m_21557_(true);
		m_21530_();
		this.m_20242_(true);
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21640_;
	}

	@Override
	public boolean m_6785_(double distanceToClosestPlayer) {
		return false;
	}

	/**
	 * Answering false here and leaving the two following hooks empty replaces the inherited
	 * contact handling with no action at all.
	 */
	@Override
	public boolean m_6094_() {
		return false;
	}

	@Override
	protected void m_7324_(Entity entityIn) {
	}

	@Override
	protected void m_6138_() {
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		// Unlike its siblings, the first, third and fourth values are zero here, and no goal of
		// this class would use them.
		builder = builder.m_22268_(Attributes.f_22279_, 0);
		builder = builder.m_22268_(Attributes.f_22276_, 100);
		builder = builder.m_22268_(Attributes.f_22284_, 0);
		builder = builder.m_22268_(Attributes.f_22281_, 0);
		builder = builder.m_22268_(Attributes.f_22277_, 16);
		return builder;
	}
}
