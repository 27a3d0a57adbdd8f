/*
 * Registers the operator-only /jjkurExtension <player> command, which flips the target's
 * InfusedDomain flag, syncs the addon variables and reports the new state to both the target and
 * the command source.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Objects;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Comando que alterna a Extension (InfusedDomain) do jogador.
 * Usage: /jjkurExtension <player> 
 */
@Mod.EventBusSubscriber
public class JjkurExtensionCommand {

    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        event.getDispatcher().register(
            Commands.m_82127_("jjkurExtension")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("player", Objects.requireNonNull(EntityArgument.m_91466_()))
                    .executes(arguments -> {
                        ServerPlayer target = EntityArgument.m_91474_(arguments, "player");
                        // The state is read once, before any write; with no capability, a default
                        // PlayerVariables supplies the starting value, the write below is skipped,
                        // and the messages are still built from that default.
                        JujutsucraftaddonModVariables.PlayerVariables currentVars = target.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
                        
                        // Toggle da Extensão
                        boolean currentState = currentVars.InfusedDomain;

                        target.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
                            // The captured currentState is flipped, not the live field, so the
                            // stored value and both messages agree; e.g. false becomes true and
                            // the messages say ON and enabled.
                            vars.InfusedDomain = !currentState;
                            vars.syncPlayerVariables(target);
                        });
                        
                        // Feedback
                        String state = !currentState ? "§a§lON" : "§c§lOFF";
                        target.m_5661_(Component.m_237113_("§6Extension (InfusedDomain): " + state), false);
                        arguments.getSource().m_288197_(() -> Component.m_237113_("Extension " + (!currentState ? "enabled" : "disabled") + " for " + target.m_7755_().getString()), true);
                        
                        return 1;
                    })
                )
        );
    }
}
