/*
 * Presents Vow1Procedure as a stackable binding vow whose level is the VowPower counter, capped at
 * 30. Each activation runs Vow1Procedure once for the player. getStackLevel reads VowPower back
 * from the addon capability, and releasing the vow only sends a message, so the counter stays as
 * it is.
 */
package com.fensafen.jujutsucraftaddon.bindingvow.vows;

import com.fensafen.jujutsucraftaddon.bindingvow.BindingVow;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.Vow1Procedure;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Vow of Power - Strength (legacy). Each click grants +2 VowPower plus a
 * Damage Boost buff (~5-10 min); the stack level is VowPower, up to 30.
 * Underlying logic is Vow1Procedure.
 */
public class LegacyStrengthVow implements BindingVow {

    /**
     * This bound is in VowPower units, not clicks. At +2 per click, as the description states, 30
     * is reached after 15 clicks.
     */
    private static final int MAX_STACK = 30;

    @Override public String id() { return "legacy_strength"; }
    @Override public Component displayName() { return Component.m_237113_("Vow of Power - Strength"); }
    @Override public Component description() {
        return Component.m_237113_("Stacking: each click +2 VowPower + Damage Boost buff (~5-10 min). " +
                "Max VowPower 30 (15 clicks).");
    }
    @Override public int themeColor() { return 0xFFAA22; }

    @Override
    public void applyOnActivate(ServerPlayer player) {
        Vow1Procedure.execute(player);
    }

    @Override
    public void applyOnDeactivate(ServerPlayer player) {
        // Sends a message and changes nothing, so VowPower and any buff already granted remain
        // after release.
        player.m_5661_(Component.m_237113_(
                "§cLegacy Vows cannot be released. Stack-counter persists."), true);
    }

    @Override public boolean isStackable() { return true; }
    @Override public int getMaxStack() { return MAX_STACK; }

    @Override
    public int getStackLevel(Player player) {
        // Unboxes VowPower and truncates toward zero, so 7.0 reads as 7. If the capability is
        // missing, the level is 0.
        return (int) (double) player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(c -> c.VowPower).orElse(0.0);
    }
}
