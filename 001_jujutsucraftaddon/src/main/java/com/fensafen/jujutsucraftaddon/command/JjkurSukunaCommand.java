/*
 * Registers /jjkuSukuna, gated by m_6761_(2), which runs SukunaKeybindOnKeyPressedProcedure on a
 * player. Without an argument it acts on the player who ran the command. With a player argument it
 * acts on that target.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.SukunaKeybindOnKeyPressedProcedure;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkurSukunaCommand {
    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        event.getDispatcher().register(
            Commands.m_82127_("jjkuSukuna")
                .requires(s -> s.m_6761_(2))
                .executes(ctx -> {
                    Entity entity = ctx.getSource().m_81373_();
                    // The no-argument form works only when the source entity is a ServerPlayer.
                    // Any other source, such as one with no entity, gets a failure message through
                    // m_81352_ and result 0.
                    if (entity instanceof ServerPlayer self) {
                        SukunaKeybindOnKeyPressedProcedure.execute(self);
                        ctx.getSource().m_288197_(() -> Component.m_237113_("Sukuna possession applied to " + self.m_7755_().getString()), true);
                        return 1;
                    } else {
                        ctx.getSource().m_81352_(Component.m_237113_("§cThis command must be run by a player or with a target. Use /jjkuSukuna <player>"));
                        return 0;
                    }
                })
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .executes(ctx -> {
                        // The argument form skips the source check, so it can run from any source
                        // that passes the permission gate.
                        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                        SukunaKeybindOnKeyPressedProcedure.execute(target);
                        ctx.getSource().m_288197_(() -> Component.m_237113_("Sukuna possession applied to " + target.m_7755_().getString()), true);
                        return 1;
                    })
                )
        );
    }
}
