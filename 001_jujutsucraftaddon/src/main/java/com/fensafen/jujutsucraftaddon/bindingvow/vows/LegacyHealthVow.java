/*
 * Presents Vow3Procedure as a stackable binding vow capped at 10. Each activation runs
 * Vow3Procedure once for the player, and the current level is read back from the Vow3 counter in
 * the addon capability. Releasing the vow only sends a message, because nothing is undone.
 */
package com.fensafen.jujutsucraftaddon.bindingvow.vows;

import com.fensafen.jujutsucraftaddon.bindingvow.BindingVow;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.Vow3Procedure;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Vow of Body - Health (legacy). Thin wrapper over the Vow3Procedure stack
 * logic; the stack level is the Vow3 counter, up to 10.
 */
public class LegacyHealthVow implements BindingVow {

    /**
     * This upper bound is reported through getMaxStack and matches the max of 10 given in the
     * description text.
     */
    private static final int MAX_STACK = 10;

    @Override public String id() { return "legacy_health"; }
    @Override public Component displayName() { return Component.m_237113_("Vow of Body - Health"); }
    @Override public Component description() {
        return Component.m_237113_("Stacking: each click grants 60s Resistance V + Binding Vow effect. " +
                "Permanently logs into your Vow3 counter (max 10).");
    }
    @Override public int themeColor() { return 0xFF5577; }

    @Override
    public void applyOnActivate(ServerPlayer player) {
        Vow3Procedure.execute(player);
    }

    @Override
    public void applyOnDeactivate(ServerPlayer player) {
        // Sends a message and changes no counter, so the level read by getStackLevel stays the
        // same after a release.
        player.m_5661_(Component.m_237113_(
                "§cLegacy Vows cannot be released. Stack-counter persists."), true);
    }

    @Override public boolean isStackable() { return true; }
    @Override public int getMaxStack() { return MAX_STACK; }

    @Override
    public int getStackLevel(Player player) {
        // Unboxes the stored double and truncates it toward zero, so 4.0 and 4.9 both read as 4.
        // Without the capability, the level is 0.
        return (int) (double) player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(c -> c.Vow3).orElse(0.0);
    }
}
