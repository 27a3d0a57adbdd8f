package com.fensafen.jujutsucraftaddon.bindingvow.vows;

import com.fensafen.jujutsucraftaddon.bindingvow.BindingVow;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.Vow2Procedure;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Legacy binding vow - TECHNIQUE. Activation runs {@link Vow2Procedure}; the
 * stack level is the player's {@code Vow2} counter, capped at 10.
 */
public class LegacyTechniqueVow implements BindingVow {

    /** Maximum number of stacks. */
    private static final int MAX_STACK = 10;

    /**
     * Returned id is the lookup key for this vow; changing it breaks the link to any state already
     * stored under the old key.
     */
    @Override public String id() { return "legacy_technique"; }

    @Override public Component displayName() {
        return Component.m_237113_("Vow of Output - Technique");
    }

    @Override public Component description() {
        return Component.m_237113_("Stacking: each click sets Output to 30 + Binding Vow effect (150s). Vow2 counter +1 (max 10).");
    }

    @Override public int themeColor() { return 0x55CCFF; }

    /**
     * All effects come from Vow2Procedure. applyOnDeactivate does not undo them, so activating
     * again adds to what is already there.
     */
    @Override public void applyOnActivate(ServerPlayer player) { Vow2Procedure.execute(player); }

    @Override public void applyOnDeactivate(ServerPlayer player) {
        // Legacy vows cannot be released; only a notice is shown.
        player.m_5661_(Component.m_237113_("\u00A7cLegacy Vows cannot be released. Stack-counter persists."), true);
    }

    // --- stack reporting ---
    @Override public boolean isStackable() { return true; }

    @Override public int getMaxStack() { return MAX_STACK; }

    /**
     * Reads the Vow2 counter as stored. Casting through double unboxes the Double, then truncates
     * toward zero. A player without the capability reads as 0.
     */
    @Override public int getStackLevel(Player player) {
        return (int) (double) player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(v -> v.Vow2).orElse(0.0);
    }
}
