/*
 * Registers an operator-only /jjkur damage command tree that reports the damage multipliers from
 * DamageMultiplierConfig and explains how to change them. The list branch reads every multiplier
 * when it runs, formats it through fmt and sends one chat line per value. Because of this, output
 * follows the currently loaded config rather than anything captured at registration. Nothing here
 * writes to the config: the reset branch only prints instructions.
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
 * /jjkur damage list   — shows all current damage multiplier values
 * /jjkur damage reset  — reminder to edit the toml + restart
 */
@Mod.EventBusSubscriber
public class DamageConfigCommand {

    /**
     * Forge calls this during command registration because the class is an event-bus subscriber.
     * The tree is rebuilt each time the event fires, for example on a datapack reload.
     */
    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                LiteralArgumentBuilder.<CommandSourceStack>literal("jjkur")
                .requires(s -> s.hasPermission(2))

                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("damage")

                    // /jjkur damage list
                    .then(Commands.literal("list")
                        .executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            // Passing false sends the line only to the sender and does not echo it
                            // to other operators or the server log. The supplier form builds the
                            // component only when the message is actually sent.
                            src.sendSuccess(() -> Component.literal("§6=== JJKUR Damage Multipliers ==="), false);
                            src.sendSuccess(() -> Component.literal("§e[Sukuna]"), false);
                            // Each .get() runs when the line is sent, so edits that the config
                            // system has reloaded appear without restarting the command tree.
                            src.sendSuccess(() -> Component.literal("  dismantle:        " + fmt(DamageMultiplierConfig.SUKUNA_DISMANTLE.get())), false);
                            src.sendSuccess(() -> Component.literal("  cleave:           " + fmt(DamageMultiplierConfig.SUKUNA_CLEAVE.get())), false);
                            src.sendSuccess(() -> Component.literal("  open (fuga):      " + fmt(DamageMultiplierConfig.SUKUNA_OPEN.get())), false);
                            src.sendSuccess(() -> Component.literal("  domain:           " + fmt(DamageMultiplierConfig.SUKUNA_DOMAIN.get())), false);
                            src.sendSuccess(() -> Component.literal("§e[Gojo]"), false);
                            src.sendSuccess(() -> Component.literal("  red (reversal):   " + fmt(DamageMultiplierConfig.GOJO_RED.get())), false);
                            src.sendSuccess(() -> Component.literal("  blue (lapse):     " + fmt(DamageMultiplierConfig.GOJO_BLUE.get())), false);
                            src.sendSuccess(() -> Component.literal("  purple:           " + fmt(DamageMultiplierConfig.GOJO_PURPLE.get())), false);
                            src.sendSuccess(() -> Component.literal("  domain:           " + fmt(DamageMultiplierConfig.GOJO_DOMAIN.get())), false);
                            src.sendSuccess(() -> Component.literal("§e[General]"), false);
                            src.sendSuccess(() -> Component.literal("  domain_global:    " + fmt(DamageMultiplierConfig.DOMAIN_EXPANSION_GLOBAL.get())), false);
                            src.sendSuccess(() -> Component.literal("  black_flash:      " + fmt(DamageMultiplierConfig.BLACK_FLASH_MULTIPLIER.get())), false);
                            // This prints the same "  name: value" shape as the lines above,
                            // through a helper that calls fmt.
                            src.sendSuccess(() -> awakeningDamageLine(), false);
                            src.sendSuccess(() -> Component.literal("§7Edit values in: config/JJKUR Damage Multipliers.toml"), false);
                            // Returns 1 as the command result whatever the values are; listing
                            // cannot fail short of an exception.
                            return 1;
                        })
                    )

                    // /jjkur damage reset — prints reset instructions
                    .then(Commands.literal("reset")
                        .executes(ctx -> {
                            // The embedded newline makes the client show two chat lines. No config
                            // value is touched by this branch.
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    "§cDamage multipliers are file-based and cannot be reset via command.\n" +
                                    "§7To reset, delete or edit: §fconfig/JJKUR Damage Multipliers.toml§7 and restart the server."
                            ), false);
                            return 1;
                        })
                    )
                )
        );
    }

    /**
     * Formats with two decimals and a trailing x, e.g. 1.5 becomes "1.50x" and 0.333 becomes
     * "0.33x". String.format uses the default locale, so some locales print a comma as the decimal
     * separator.
     */
    private static String fmt(double v) {
        return String.format("%.2fx", v);
    }

    private static Component awakeningDamageLine() {
        return Component.literal("  awakening_damage: " + fmt(DamageMultiplierConfig.AWAKENING_DAMAGE.get()));
    }

}
