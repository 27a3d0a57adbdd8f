package com.fensafen.jujutsucraftaddon.bindingvow.vows;

import com.fensafen.jujutsucraftaddon.bindingvow.BindingVow;
import com.fensafen.jujutsucraftaddon.bindingvow.VowCategory;

import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Swap with your Vow — a with-others vow. Activation and deactivation change
 * nothing on the player directly.
 */
public final class SwapWithYourVow implements BindingVow {
    public static final String ID = "swap_with_your_vow";

    @Override public String id() { return ID; }

    @Override public Component displayName() {
        return Component.m_237113_("Swap with your Vow");
    }

    @Override public Component description() {
        return Component.m_237113_("A consenting partner can be swapped across any distance in the same dimension.");
    }

    @Override public int themeColor() { return 0x3C8FA8; }

    /**
     * Neither hook touches the player, so activating or deactivating leaves no state to clean up.
     */
    @Override public void applyOnActivate(ServerPlayer player) {}
    @Override public void applyOnDeactivate(ServerPlayer player) {}

    @Override public VowCategory category() { return VowCategory.WITH_OTHERS; }

    // Only available to curse technique 20.
    @Override public Set<Integer> allowedCTs() {
        // Set.of returns an immutable set, so callers cannot widen the allowed techniques through
        // it.
        return Set.of(20);
    }

    // Does not take up a vow slot.
    @Override public boolean countsAgainstSlots() { return false; }
}
