/*
 * Turns an owner UUID into a living entity in the given server level, and decides whether that
 * owner counts as active. A PlanksSteveEntity always counts, while a server player counts only
 * while WoodTechnique.active returns true for it.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.entity.PlanksSteveEntity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class PlanksSteveWoodOwner {
    private PlanksSteveWoodOwner() {
    }

    /**
     * A null UUID, an entity that cannot be found, or a non-living entity all give null.
     */
    public static LivingEntity resolve(ServerLevel level, UUID ownerUuid) {
        if (ownerUuid == null)
            return null;
        Entity owner = level.m_8791_(ownerUuid);
        return owner instanceof LivingEntity living ? living : null;
    }

    public static boolean active(LivingEntity owner) {
        return owner instanceof PlanksSteveEntity
                || owner instanceof ServerPlayer && WoodTechnique.active(owner);
    }
}
