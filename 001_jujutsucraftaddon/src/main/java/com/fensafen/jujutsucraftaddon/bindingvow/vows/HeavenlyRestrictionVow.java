/*
 * Defines the Heavenly Restriction vow. Activation adds three MULTIPLY_TOTAL modifiers, to
 * f_22276_, f_22279_ and f_22281_, each under its own fixed UUID, and deactivation removes those
 * same three by UUID. While the vow is held, tick keeps PlayerCursePower at zero. blockedCTs and a
 * conflict with pacifist limit what it can be combined with. hasNativeTrait separately checks
 * whether the player's addon Trait string names this trait.
 */
package com.fensafen.jujutsucraftaddon.bindingvow.vows;

import com.fensafen.jujutsucraftaddon.bindingvow.BindingVow;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Set;
import java.util.UUID;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class HeavenlyRestrictionVow implements BindingVow {
    /**
     * There is one UUID per attribute, and applyOnDeactivate must pass the same constant for each
     * attribute, or that modifier is left on the player.
     */
    private static final UUID HP_MOD       = UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567890");
    private static final UUID SPEED_MOD    = UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567891");
    private static final UUID DMG_MOD      = UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567892");

    public static final String ID = "heavenly_restriction";

    @Override public String id() { return ID; }

    @Override
    public Component displayName() {
        return Component.m_237113_("Vow of Heavenly Restriction")
                .m_130944_(net.minecraft.ChatFormatting.DARK_RED, net.minecraft.ChatFormatting.BOLD);
    }

    @Override
    public Component description() {
        return Component.m_237113_("Sacrifice all Cursed Energy permanently. Gain +200% physical damage, +50% speed, +100% HP.");
    }

    @Override public int themeColor() { return 0xCC0000; }

    // Incompatible with Pacifist
    @Override
    public boolean conflictsWith(String otherId) {
        return "pacifist".equals(otherId);
    }

    // Block ALL curse techniques while active
    @Override
    public Set<Integer> blockedCTs() { return Set.of(-1); }

    // Native trait check
    private static final String NATIVE_TRAIT = "Heavenly Restriction";

    /**
     * Returns false for a null player, and also when the addon capability is absent, because the
     * empty-string fallback never matches.
     */
    public static boolean hasNativeTrait(Player player) {
        if (player == null) return false;
        String trait = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .map(c -> c.Trait).orElse("");
        // The comparison ignores letter case and outer whitespace, so a stored value of HEAVENLY
        // restriction wrapped in quotes and padded with a space still matches.
        if (trait == null) return false;
        // Trait string may contain quotes — strip them before comparing
        return NATIVE_TRAIT.equalsIgnoreCase(trait.replaceAll("\"", "").trim());
    }

    /**
     * The amounts 1.0, 0.50 and 2.00 scale each total by 2, 1.5 and 3. For example, a total of 0.1
     * for f_22279_ becomes 0.15.
     */
    @Override
    public void applyOnActivate(ServerPlayer p) {
        // +100% max HP
        VowAttributeHelper.addOrReplace(p, Attributes.f_22276_,
            HP_MOD, "vow_hr_hp", 1.0, AttributeModifier.Operation.MULTIPLY_TOTAL);
        // +50% movement speed
        VowAttributeHelper.addOrReplace(p, Attributes.f_22279_,
            SPEED_MOD, "vow_hr_speed", 0.50, AttributeModifier.Operation.MULTIPLY_TOTAL);
        // +200% melee damage
        VowAttributeHelper.addOrReplace(p, Attributes.f_22281_,
            DMG_MOD, "vow_hr_dmg", 2.00, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @Override
    public void applyOnDeactivate(ServerPlayer p) {
        VowAttributeHelper.remove(p, Attributes.f_22276_, HP_MOD);
        VowAttributeHelper.remove(p, Attributes.f_22279_, SPEED_MOD);
        VowAttributeHelper.remove(p, Attributes.f_22281_, DMG_MOD);
    }

    /**
     * Writes and syncs only when the value is nonzero, so once the energy is drained, repeated
     * calls trigger no further sync.
     */
    @Override
    public void tick(ServerPlayer player) {
        // Keep cursed energy at zero while active — the Heavenly Restriction price.
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .ifPresent(cap -> {
                if (cap.PlayerCursePower != 0) {
                    cap.PlayerCursePower = 0;
                    cap.syncPlayerVariables(player);
                }
            });
    }
}
