/*
 * Runs the Overtime vow as two layers of attribute modifiers. Activation adds a permanent max-HP
 * cut. On each tick, the code reads where the current game time falls in a 1200-tick cycle and
 * which window boosts are present, then changes only what differs. Repeated ticks inside or
 * outside a window therefore change nothing. Deactivation clears all three modifiers.
 */
package com.fensafen.jujutsucraftaddon.bindingvow.vows;

import com.fensafen.jujutsucraftaddon.bindingvow.BindingVow;
import com.fensafen.jujutsucraftaddon.bindingvow.VowCategory;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Overtime - permanently -20% max HP. Every {@value #CYCLE_TICKS} ticks a
 * {@value #WINDOW_TICKS}-tick OVERTIME window opens: +60% damage and +25% speed,
 * then the boon collapses again. The phase is the game time modulo the cycle.
 *
 * The window boosts are transient attribute modifiers, added and removed by
 * {@link #tick} as the window opens and closes.
 */
public class OvertimeVow implements BindingVow {

    public static final String ID = "overtime";

    /** Full cycle: one 200-tick window at the start, closed for the remaining 1000. */
    private static final long CYCLE_TICKS = 1200L;
    /**
     * Must stay below CYCLE_TICKS, otherwise the window never closes.
     */
    private static final long WINDOW_TICKS = 200L;

    /**
     * Each modifier is found and removed by its own UUID, so these three must differ from each
     * other and from other vows' ids.
     */
    private static final UUID HP_PENALTY = UUID.fromString("0e17a1c0-0000-4000-a000-000000000010");
    private static final UUID DMG_BOOST = UUID.fromString("0e17a1c0-0000-4000-a000-000000000011");
    private static final UUID SPD_BOOST = UUID.fromString("0e17a1c0-0000-4000-a000-000000000012");

    @Override public String id() { return ID; }

    @Override public Component displayName() {
        return Component.m_237113_("Overtime").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
    }

    @Override public Component description() {
        return Component.m_237113_("Permanently -20% max HP. Every 60s a 10s window: +60% damage, +25% speed - go all out!");
    }

    @Override public int themeColor() { return 0xF5A623; }

    @Override public int minGradeTier() { return 3; }

    @Override public VowCategory category() { return VowCategory.SELF; }

    @Override public boolean conflictsWith(String otherId) { return "heavenly_restriction".equals(otherId); }

    @Override public void applyOnActivate(ServerPlayer player) {
        VowAttributeHelper.addOrReplace(player, Attributes.f_22276_, HP_PENALTY, "vow_overtime_hp",
                -0.2, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @Override public void applyOnDeactivate(ServerPlayer player) {
        VowAttributeHelper.remove(player, Attributes.f_22276_, HP_PENALTY);
        // The window boosts are removed as well, so a vow ended mid-window does not keep its
        // damage and speed bonus.
        VowAttributeHelper.remove(player, Attributes.f_22281_, DMG_BOOST);
        VowAttributeHelper.remove(player, Attributes.f_22279_, SPD_BOOST);
    }

    @Override public void tick(ServerPlayer player) {
        // Example: game time 2450 gives 2450 % 1200 = 50, below 200, so the window is open. Game
        // time 1400 gives 200, which is not below 200, so the window has just closed.
        boolean inWindow = (now(player) % CYCLE_TICKS) < WINDOW_TICKS;
        boolean hasDmg = hasModifier(player, Attributes.f_22281_, DMG_BOOST);
        boolean hasSpd = hasModifier(player, Attributes.f_22279_, SPD_BOOST);

        if (inWindow) {
            if (!hasDmg) VowAttributeHelper.addOrReplaceTransient(player, Attributes.f_22281_,
                    DMG_BOOST, "vow_overtime_dmg", 0.60, AttributeModifier.Operation.MULTIPLY_TOTAL);
            if (!hasSpd) VowAttributeHelper.addOrReplaceTransient(player, Attributes.f_22279_,
                    SPD_BOOST, "vow_overtime_spd", 0.25, AttributeModifier.Operation.MULTIPLY_TOTAL);
            // The announcement fires only when both boosts were absent, which happens on the tick
            // the window opens. If just one was missing, it is re-added without a message.
            if (!hasDmg && !hasSpd) {
                player.m_5661_(Component.m_237113_("[Overtime] OVERTIME! Go all out - +60% damage, +25% speed!")
                        .m_130940_(ChatFormatting.GOLD), true);
            }
        } else {
            if (hasDmg) VowAttributeHelper.remove(player, Attributes.f_22281_, DMG_BOOST);
            if (hasSpd) VowAttributeHelper.remove(player, Attributes.f_22279_, SPD_BOOST);
            // Shown on the first closed-phase tick that still finds a boost, since the removals
            // above leave none for later ticks.
            if (hasDmg || hasSpd) {
                player.m_5661_(Component.m_237113_("[Overtime] Window over - back to the limit.")
                        .m_130940_(ChatFormatting.GRAY), true);
            }
        }
    }

    private static boolean hasModifier(ServerPlayer player, Attribute attr, UUID id) {
        AttributeInstance instance = player.m_21051_(attr);
        // An attribute the player does not have counts as carrying no modifier.
        return instance != null && instance.m_22111_(id) != null;
    }

    private static long now(ServerPlayer player) {
        // When a server exists, the overworld's time is used, so every player's window runs in the
        // same phase whatever dimension they are in. Otherwise the player's own level time is
        // used.
        MinecraftServer srv = player.m_20194_();
        return srv != null ? srv.m_129783_().m_46467_() : player.m_9236_().m_46467_();
    }
}
