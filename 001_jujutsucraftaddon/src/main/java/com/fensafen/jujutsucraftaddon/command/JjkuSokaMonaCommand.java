/*
 * Registers jjkusokamona with three forms. The bare form runs SokaProcedure on the entity obtained
 * from the source via m_81375_. skip passes the SOKA_MONA effect to m_21195_ on that same entity.
 * The player form runs SokaProcedure on a player named in the command.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.procedures.SokaProcedure;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkuSokaMonaCommand {
    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        event.getDispatcher()
                .register(Commands.m_82127_("jjkusokamona")
                        .requires(s -> s.m_6761_(2))
                        .executes(ctx -> {
                            // The bare form acts only on the entity the source itself yields.
                            SokaProcedure.execute(ctx.getSource().m_81375_());
                            return 1;
                        })
                        .then(Commands.m_82127_("skip")
                                .executes(ctx -> {
                                    // Runs SokaProcedure on no one; it only passes the registered
                                    // SOKA_MONA effect object to m_21195_.
                                    ctx.getSource().m_81375_().m_21195_(JujutsucraftaddonModMobEffects.SOKA_MONA.get());
                                    return 1;
                                }))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> {
                                    // EntityArgument resolves one player from the argument and
                                    // hands it to the same procedure as the bare form.
                                    SokaProcedure.execute(EntityArgument.m_91474_(ctx, "player"));
                                    return 1;
                                })));
    }
}
