/*
 * Registers the jjkur damage subcommands, gated by the source's m_6761_(2) check. The list branch
 * reads each multiplier from DamageMultiplierConfig at the moment it runs, so it shows the values
 * currently loaded. The reset branch changes nothing and only prints instructions.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.configuration.DamageMultiplierConfig;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Command to list current JJKUR damage multiplier values and show config file location.
 *
 * Usage:
 *   /jjkur damage list    — print all current values to chat
 *   /jjkur damage reset   — explain how to reset the values by editing the config file
 */
@Mod.EventBusSubscriber
public class DamageConfigCommand {

    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        // The §-prefixed codes inside the strings below are Minecraft's legacy chat formatting
        // codes; they colour the header, the section names and the footer.
        event.getDispatcher().register(
            (LiteralArgumentBuilder<CommandSourceStack>) (Object) Commands.m_82127_("jjkur")
            .requires(s -> s.m_6761_(2))
            .then(Commands.m_82127_("damage")
                .then(Commands.m_82127_("list")
                    .executes(ctx -> {
                        // Every line is sent as its own message, so the header, three sections and
                        // footer arrive as separate chat lines in this fixed order.
                        var src = ctx.getSource();
                        src.m_288197_(() -> Component.m_237113_("§6=== JJKUR Damage Multipliers ==="), false);
                        src.m_288197_(() -> Component.m_237113_("§e[Sukuna]"), false);
                        // Each get() call runs inside the supplier, so the value is read when the
                        // message is built, not when the command tree is registered.
                        src.m_288197_(() -> Component.m_237113_("  dismantle:        " + fmt(DamageMultiplierConfig.SUKUNA_DISMANTLE.get())), false);
                        src.m_288197_(() -> Component.m_237113_("  cleave:           " + fmt(DamageMultiplierConfig.SUKUNA_CLEAVE.get())), false);
                        src.m_288197_(() -> Component.m_237113_("  open (fuga):      " + fmt(DamageMultiplierConfig.SUKUNA_OPEN.get())), false);
                        src.m_288197_(() -> Component.m_237113_("  domain:           " + fmt(DamageMultiplierConfig.SUKUNA_DOMAIN.get())), false);
                        src.m_288197_(() -> Component.m_237113_("§e[Gojo]"), false);
                        src.m_288197_(() -> Component.m_237113_("  red (reversal):   " + fmt(DamageMultiplierConfig.GOJO_RED.get())), false);
                        src.m_288197_(() -> Component.m_237113_("  blue (lapse):     " + fmt(DamageMultiplierConfig.GOJO_BLUE.get())), false);
                        src.m_288197_(() -> Component.m_237113_("  purple:           " + fmt(DamageMultiplierConfig.GOJO_PURPLE.get())), false);
                        src.m_288197_(() -> Component.m_237113_("  domain:           " + fmt(DamageMultiplierConfig.GOJO_DOMAIN.get())), false);
                        src.m_288197_(() -> Component.m_237113_("§e[General]"), false);
                        src.m_288197_(() -> Component.m_237113_("  domain_global:    " + fmt(DamageMultiplierConfig.DOMAIN_EXPANSION_GLOBAL.get())), false);
                        src.m_288197_(() -> Component.m_237113_("  black_flash:      " + fmt(DamageMultiplierConfig.BLACK_FLASH_MULTIPLIER.get())), false);
                        src.m_288197_(() -> Component.m_237113_("  awakening_damage: " + fmt(DamageMultiplierConfig.AWAKENING_DAMAGE.get())), false);
                        // The path is fixed text; if the config file is given a different name,
                        // this line has to be changed by hand.
                        src.m_288197_(() -> Component.m_237113_("§7Edit values in: config/JJKUR Damage Multipliers.toml"), false);
                        // Returns 1 after listing, while reset returns 0, so only list reports a
                        // success count.
                        return 1;
                    })
                )
                .then(Commands.m_82127_("reset")
                    .executes(ctx -> {
                        // One message holds both lines joined by a newline, and the second line
                        // switches colours around the file path.
                        ctx.getSource().m_288197_(() -> Component.m_237113_(
                            "§cDamage multipliers are file-based and cannot be reset via command.\n" +
                            "§7To reset, delete or edit: §fconfig/JJKUR Damage Multipliers.toml§7 and restart the server."
                        ), false);
                        // Returns 0 because nothing was reset.
                        return 0;
                    })
                )
            )
        );
    }

    /**
     * Formats with two decimals and an x suffix, e.g. 1.5 becomes "1.50x" and 2 becomes "2.00x";
     * String.format uses the default locale, so some locales print a comma as the decimal
     * separator.
     */
    private static String fmt(double value) {
        return String.format("%.2fx", value);
    }
}
