/*
 * Uses reflection to fill null String, CompoundTag and ItemStack fields in the player's base-mod
 * and addon PlayerVariables capabilities. It then calls syncPlayerVariables on each one. The two
 * capabilities are handled independently: a missing one is skipped, and a failed sync is logged as
 * a warning without stopping the other.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class PlayerStateSanitizer {
    private PlayerStateSanitizer() {}

    /**
     * A null player is ignored. resolve().orElse(null) turns a missing capability into null, which
     * the checks below then skip.
     */
    public static void sanitize(ServerPlayer player) {
        if (player == null) return;

        // JJC variables: null String fields -> "", null CompoundTag -> new CompoundTag(), null ItemStack -> ItemStack.EMPTY, then sync
        JujutsucraftModVariables.PlayerVariables jjc = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).resolve()
                .orElse(null);
        if (jjc != null) {
            fixStringsAndItemStacks(jjc);
            // Catching Throwable keeps a failing sync from escaping to the caller, so the addon
            // variables are still processed afterwards.
            try {
                jjc.syncPlayerVariables(player);
            } catch (Throwable t) {
                JujutsucraftaddonMod.LOGGER.warn("[JJKUR] PlayerStateSanitizer JJC syncPlayerVariables failed", t);
            }
        }

        // Addon variables: same null fixes + sync
        JujutsucraftaddonModVariables.PlayerVariables addon = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).resolve()
                .orElse(null);
        if (addon != null) {
            fixStringsAndItemStacks(addon);
            try {
                addon.syncPlayerVariables(player);
            } catch (Throwable t) {
                JujutsucraftaddonMod.LOGGER.warn("[JJKUR] PlayerStateSanitizer addon syncPlayerVariables failed", t);
            }
        }
    }

    /**
     * Only fields declared on the object's own runtime class are scanned, not inherited ones, and
     * static and final fields are skipped. Types are matched exactly, so a field declared with a
     * subtype or supertype is left alone. Fields that already hold a value are never replaced.
     */
    private static void fixStringsAndItemStacks(Object target) {
        if (target == null) return;
        for (Field f : target.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
            Class<?> type = f.getType();
            try {
                f.setAccessible(true);
                if (type == String.class) {
                    if (f.get(target) == null) f.set(target, "");
                } else if (type == CompoundTag.class) {
                    if (f.get(target) == null) f.set(target, new CompoundTag());
                } else if (type == ItemStack.class) {
                    // Null ItemStack fields receive the shared empty-stack constant instead of a
                    // newly created stack.
                    if (f.get(target) == null) f.set(target, ItemStack.f_41583_);
                }
            } catch (Throwable ignored) {
                // best-effort: inaccessible fields are skipped
            }
        }
    }
}
