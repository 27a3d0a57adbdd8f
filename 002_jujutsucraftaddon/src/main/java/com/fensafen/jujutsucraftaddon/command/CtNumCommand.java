/*
 * Registers the jjkuCTNum command, which takes one decimal argument named Num and is gated by the
 * source's m_6761_(2) check. On execution it finds the level and an acting entity, then hands both
 * to SetCTNumProcedure together with the full command context, from which the number can be read.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.SetCTNumProcedure;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Objects;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class CtNumCommand {

    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                (LiteralArgumentBuilder<CommandSourceStack>) (Object) Commands.m_82127_("jjkuCTNum")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("Num", Objects.requireNonNull(DoubleArgumentType.doubleArg()))
                                .executes(ctx -> {
                                    // Get level from command source
                                    Level world = ctx.getSource().getUnsidedLevel();

                                    // Get entity from command source
                                    Entity entity = ctx.getSource().m_81373_();
                                    // A source with no entity, such as the server console, gets a
                                    // fake player on server levels so the procedure still receives
                                    // an entity; on any other level the entity stays null.
                                    if (entity == null && world instanceof ServerLevel _servLevel) {
                                        entity = FakePlayerFactory.getMinecraft(_servLevel);
                                    }

                                    // Call the procedure with context
                                    SetCTNumProcedure.execute(world, ctx, entity);

                                    // Returns 0 whatever the procedure did, so the command reports
                                    // no success count.
                                    return 0;
                                })
                        )
        );
    }
}
