/*
 * Registers an operator-gated /jjkurExtension command that flips a player's InfusedDomain flag,
 * syncs the capability, and reports the new state to the player and the command source.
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

@Mod.EventBusSubscriber
public class JjkurExtensionCommand {
    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("jjkurExtension")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("player", Objects.requireNonNull(EntityArgument.m_91466_()))
                .executes(ctx -> {
                    ServerPlayer player = EntityArgument.m_91474_(ctx, "player");
                    
                    // Toggle the boolean
                    var vars = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
                    // The current value is read once, up front. When the capability is missing,
                    // the fallback default object supplies this value and the write below is
                    // skipped.
                    boolean currentState = vars.InfusedDomain;
                    
                    player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
                        // The code writes the negation of the saved value instead of the live
                        // field, so the stored flag and the messages agree.
                        cap.InfusedDomain = !currentState;
                        cap.syncPlayerVariables(player);
                    });
                    
                    // !currentState is the new state: a player whose flag was false now sees ON.
                    String state = !currentState ? "§a§lON" : "§c§lOFF";
                    player.m_5661_(Component.m_237113_("§6Extension (InfusedDomain): " + state), false);
                    ctx.getSource().m_288197_(() -> Component.m_237113_("Extension " + (!currentState ? "enabled" : "disabled") + " for " + player.m_7755_().getString()), true);
                    return 1;
                }))
        );
    }
}
