/*
 * Presents Vow4Procedure as a stackable binding vow capped at 5. Each activation runs
 * Vow4Procedure once for the player, and the current level is read from the Vow4 counter in the
 * addon capability. Releasing the vow only sends a message and leaves that counter as it is.
 */
package com.fensafen.jujutsucraftaddon.bindingvow.vows;

import com.fensafen.jujutsucraftaddon.bindingvow.BindingVow;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.Vow4Procedure;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Vow of Sage - Meditation (legacy). Click-per-level up to 5; each click grants
 * +1000 Cursed Levels (1000 -> 5000 max). Underlying logic is Vow4Procedure.
 */
public class LegacyMeditationVow implements BindingVow {

    /**
     * Returned by getMaxStack. Five levels at 1000 each give the 5000 total named in the
     * description.
     */
    private static final int MAX_STACK = 5;

    @Override public String id() { return "legacy_meditation"; }
    @Override public Component displayName() { return Component.m_237113_("Vow of Sage - Meditation"); }
    @Override public Component description() {
        return Component.m_237113_("Stacking: each click +1000 Cursed Levels. Max 5 clicks (5000 total).");
    }
    @Override public int themeColor() { return 0xAA77FF; }

    @Override
    public void applyOnActivate(ServerPlayer player) {
        Vow4Procedure.execute(player);
    }

    @Override
    public void applyOnDeactivate(ServerPlayer player) {
        // Sends a message only, so release neither lowers Vow4 nor reverses any granted levels.
        player.m_5661_(Component.m_237113_(
                "§cLegacy Vows cannot be released. Stack-counter persists."), true);
    }

    @Override public boolean isStackable() { return true; }
    @Override public int getMaxStack() { return MAX_STACK; }

    @Override
    public int getStackLevel(Player player) {
        // Unboxes Vow4 and truncates toward zero, so a stored 3.0 reads as 3. If the capability is
        // missing, the fallback 0.0 gives level 0.
        return (int) (double) player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(c -> c.Vow4).orElse(0.0);
    }
}
