package com.fensafen.jujutsucraftaddon.bindingvow.vows;

import com.fensafen.jujutsucraftaddon.bindingvow.BindingVow;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * <p>Domain Refinement. The domain effect zone shrinks to ~65% of default, but
 * the sure-hit cadence doubles (every 10 ticks instead of 20) and the sure-hit
 * damage rises: smaller targets must be closer to be hit, but are hit more often.</p>
 */
public class DomainRefinementVow implements BindingVow {

    public static final String ID = "domain_refinement";

    @Override public String id() { return ID; }

    @Override
    public Component displayName() {
        return Component.m_237113_("Domain Refinement")
                .m_130944_(net.minecraft.ChatFormatting.DARK_AQUA, net.minecraft.ChatFormatting.BOLD);
    }

    @Override
    public Component description() {
        return Component.m_237113_(
                "Domain effect zone -35% smaller, but the sure-hit lands twice as often " +
                "(every 10 instead of 20 ticks) and stronger.");
    }

    @Override public int themeColor() { return 0x00838F; }

    /**
     * Requires grade tier 5 or higher.
     */
    @Override public int minGradeTier() { return 5; }

    /**
     * Matched against raw id strings, so renaming either other vow's ID would silently drop the
     * conflict. Only this side of each pair is declared here.
     */
    @Override public boolean conflictsWith(String otherId) {
        return "no_domain".equals(otherId) || "pacifist".equals(otherId);
    }

    @Override public void applyOnActivate(ServerPlayer player) {
        // No persistent attribute applied.
    }

    @Override public void applyOnDeactivate(ServerPlayer player) {
        // No cleanup needed.
    }
}
