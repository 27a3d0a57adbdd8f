package com.fensafen.jujutsucraftaddon.bindingvow.vows;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Helpers for applying and reverting a player attribute modifier in a vow's
 * apply/revert pair. Each vow uses a fixed modifier UUID so applying twice
 * replaces rather than stacks.
 */
public final class VowAttributeHelper {
    private VowAttributeHelper() {}

    /** Adds a modifier that is saved with the player, replacing a same-UUID modifier if present. */
    public static void addOrReplace(ServerPlayer player, Attribute attribute, UUID id,
                                     String name, double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = player.m_21051_(attribute);
        // If the entity lacks this attribute, the call does nothing.
        if (inst == null) return;
        AttributeModifier existing = inst.m_22111_(id);
        // Adding a UUID that is already present throws, so the old modifier is removed first. This
        // also lets a changed amount take effect.
        if (existing != null) inst.m_22120_(id);
        inst.m_22125_(new AttributeModifier(id, name, amount, op));
    }

    /** Adds a transient (not saved) modifier, replacing a same-UUID modifier if present. */
    public static void addOrReplaceTransient(ServerPlayer player, Attribute attribute, UUID id,
                                              String name, double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = player.m_21051_(attribute);
        if (inst == null) return;
        if (inst.m_22111_(id) != null) inst.m_22120_(id);
        // A transient modifier is not saved, so it is gone after reload unless it is applied
        // again.
        inst.m_22118_(new AttributeModifier(id, name, amount, op));
    }

    /** Removes a modifier by UUID, if present. */
    public static void remove(ServerPlayer player, Attribute attribute, UUID id) {
        AttributeInstance inst = player.m_21051_(attribute);
        if (inst == null) return;
        // Checking first makes removal a no-op when the modifier is absent, for example when
        // deactivating a vow that was never applied.
        if (inst.m_22111_(id) != null) inst.m_22120_(id);
    }
}
