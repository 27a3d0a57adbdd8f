package com.fensafen.jujutsucraftaddon.bindingvow.vows;

import com.fensafen.jujutsucraftaddon.bindingvow.BindingVow;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Vow of Restraint — sacrifice Awakening for much faster Cursed Energy
 * regeneration. No base-attribute contribution is needed here.
 */
public class RestraintVow implements BindingVow {

    /**
     * Listed in no conflict set shown here, so this vow can be combined with any vow that does not
     * exclude it.
     */
    public static final String ID = "restraint";

    @Override public String id() { return ID; }

    @Override public Component displayName() {
        return Component.m_237113_("Vow of Restraint").m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD);
    }

    @Override public Component description() {
        return Component.m_237113_("Forsake Awakening. Cursed Energy regenerates much faster.");
    }

    @Override public int themeColor() { return 0xC060FF; }

    /**
     * Both hooks are empty. Giving up Awakening and the faster Cursed Energy regeneration are not
     * applied by this class.
     */
    @Override public void applyOnActivate(ServerPlayer player) { /* attribute-free vow */ }

    @Override public void applyOnDeactivate(ServerPlayer player) { /* attribute-free vow */ }
}
