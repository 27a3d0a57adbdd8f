/*
 * Fetches the JujutsuCraft and addon player-variable capabilities of a server player, patches
 * their null fields through reflection, then asks each to sync. The two capabilities are handled
 * independently: a missing one is skipped, and a failure in one sync is ignored so the other still
 * runs.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Replaces null fields in the player's capability variables with empty values and resyncs them. */
public final class PlayerStateSanitizer {

    private PlayerStateSanitizer() {}

    public static void sanitize(ServerPlayer player) {
        if (player == null) return;

        // resolve() turns the capability into an Optional, so an absent capability becomes null
        // and its block is skipped.
        JujutsucraftModVariables.PlayerVariables jjc = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .resolve()
                .orElse(null);
        if (jjc != null) {
            fixStringsAndItemStacks(jjc);
            try { jjc.syncPlayerVariables(player); } catch (Throwable ignored) {}
        }

        JujutsucraftaddonModVariables.PlayerVariables addon = player
                .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .resolve()
                .orElse(null);
        if (addon != null) {
            fixStringsAndItemStacks(addon);
            try { addon.syncPlayerVariables(player); } catch (Throwable ignored) {}
        }
    }

    /**
     * Reflectively iterates every declared non-static, non-final field on {@code target} and patches
     * null Strings, null CompoundTags, and null ItemStacks in place.
     */
    private static void fixStringsAndItemStacks(Object target) {
        if (target == null) return;
        // getDeclaredFields covers only the object's own class, so fields inherited from a
        // superclass are never patched.
        for (Field f : target.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
            Class<?> type = f.getType();
            try {
                f.setAccessible(true);
                // Types are matched exactly, so fields declared as Object or as a subclass type
                // are left as they are.
                if (type == String.class) {
                    if (f.get(target) == null) f.set(target, "");
                } else if (type == CompoundTag.class) {
                    if (f.get(target) == null) f.set(target, new CompoundTag());
                } else if (type == ItemStack.class) {
                    // A null ItemStack field gets the shared constant ItemStack.f_41583_ rather
                    // than a new instance.
                    if (f.get(target) == null) f.set(target, ItemStack.f_41583_);
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
