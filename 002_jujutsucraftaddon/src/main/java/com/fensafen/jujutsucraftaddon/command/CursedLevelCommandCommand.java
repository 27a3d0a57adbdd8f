/*
 * Registers the jjkuCursedLevel command, gated by the source's m_6761_(2) check, which needs a
 * decimal CursedLevelYouWant followed by a Player selector. Only when both arguments are given
 * does it run CursedLevelProcedure. The level and fallback entity are looked up the same way as in
 * the other commands, but only the command context is handed on.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.CursedLevelProcedure;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Objects;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class CursedLevelCommandCommand {

    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                (LiteralArgumentBuilder<CommandSourceStack>) (Object) Commands.m_82127_("jjkuCursedLevel")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("CursedLevelYouWant", Objects.requireNonNull(DoubleArgumentType.doubleArg()))
                                .then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_()))
                                        .executes(ctx -> {
                                            // Get level from command source
                                            Level world = ctx.getSource().getUnsidedLevel();

                                            // Get entity from command source
                                            Entity entity = ctx.getSource().m_81373_();
                                            if (entity == null && world instanceof ServerLevel _servLevel) {
                                                entity = FakePlayerFactory.getMinecraft(_servLevel);
                                            }

                                            // Call the procedure with context
                                            CursedLevelProcedure.execute(ctx);

                                            // Returns 0 regardless of outcome.
                                            return 0;
                                        })
                                )
                        )
        );
    }
}
