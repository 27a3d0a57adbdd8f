package com.fensafen.jujutsucraftaddon.bindingvow.vows;

import com.fensafen.jujutsucraftaddon.bindingvow.BindingVow;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Vow of No Domain — you swear never to expand your Domain, for +50% Cursed
 * Technique damage and -30% cooldowns.
 * No base-attribute contribution is needed here.
 */
public class NoDomainVow implements BindingVow {

    /**
     * Listed in no conflict set shown here, so this vow combines freely with NeverSwingAgain and
     * Overtime.
     */
    public static final String ID = "no_domain";

    @Override public String id() { return ID; }

    @Override public Component displayName() {
        return Component.m_237113_("Vow of No Domain").m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD);
    }

    @Override public Component description() {
        return Component.m_237113_("Forsake Domain Expansion. Gain +50% Cursed Technique damage and -30% cooldowns.");
    }

    @Override public int themeColor() { return 0x8B00FF; }

    /**
     * Both hooks are empty. The Domain ban, technique damage and cooldown changes named in the
     * description are not applied by this class.
     */
    @Override public void applyOnActivate(ServerPlayer player) { /* attribute-free vow */ }

    @Override public void applyOnDeactivate(ServerPlayer player) { /* attribute-free vow */ }
}
