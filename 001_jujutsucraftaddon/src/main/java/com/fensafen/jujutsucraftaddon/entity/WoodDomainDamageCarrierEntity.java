package com.fensafen.jujutsucraftaddon.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * Silent, gravity-free mob without AI that carries damage for a wood domain.
 */
public final class WoodDomainDamageCarrierEntity extends PathfinderMob {
    /**
     * The flags are set in the constructor, so every instance starts without AI, gravity or sound.
     */
    public WoodDomainDamageCarrierEntity(
            EntityType<? extends WoodDomainDamageCarrierEntity> type, Level level) {
        super(type, level);
        this.m_21557_(true);
        this.m_20242_(true);
        this.m_20225_(true);
    }
}
