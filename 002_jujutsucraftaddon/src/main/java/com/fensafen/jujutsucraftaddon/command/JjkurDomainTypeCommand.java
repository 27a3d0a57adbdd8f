/*
 * Registers an operator-gated /jjkurDomainType command that stores a domain type from 0 to 3 on a
 * player. It also sets the matching radius, style and barrierless flag, syncs the capability, and
 * announces the type by its entry in TYPE_NAMES.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.Objects;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkurDomainTypeCommand {
    
    // 0: Normal, 1: Compressed, 2: Barrierless, 3: 0.2s Burst
    private static final String[] TYPE_NAMES = {"Normal", "Compressed", "Barrierless", "0.2s Burst"};

    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("jjkurDomainType")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("type", Objects.requireNonNull(IntegerArgumentType.integer(0, 3)))
                .then(Commands.m_82129_("player", Objects.requireNonNull(EntityArgument.m_91466_()))
                .executes(ctx -> {
                    ServerPlayer player = EntityArgument.m_91474_(ctx, "player");
                    // The argument range 0 to 3 matches the four entries of TYPE_NAMES. The array
                    // lookup below therefore stays in bounds, and the switch needs no default.
                    int type = IntegerArgumentType.getInteger(ctx, "type");
                    
                    player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
                        vars.DomainType = type;
                        
                        // Set mechanical properties based on the type
                        switch (type) {
                            // Type 0 leaves RadiusDomain untouched, so it keeps whatever an
                            // earlier type set. For example, after type 2 and then type 0, the
                            // radius is still 40.0.
                            case 0: // Normal (Standard)
                                vars.domainStyle = 0;
                                vars.BarrierlessDomain = false;
                                break;
                            case 1: // Compressed
                                vars.RadiusDomain = 12.0; 
                                vars.domainStyle = 0; // Use standard style
                                vars.BarrierlessDomain = false;
                                break;
                            case 2: // Barrierless
                                vars.RadiusDomain = 40.0;
                                vars.domainStyle = 0;
                                vars.BarrierlessDomain = true;
                                break;
                            // Burst shares Compressed's 12.0 radius but differs in two ways: it
                            // uses style 1, and like type 2 it is barrierless.
                            case 3: // 0.2s Burst
                                vars.RadiusDomain = 12.0;
                                vars.domainStyle = 1; // Select the "Burst" style
                                vars.BarrierlessDomain = true;
                                break;
                        }
                        
                        // Syncs once, after the type and all its derived fields are set.
                        vars.syncPlayerVariables(player);
                    });
                    
                    // The messages are sent outside ifPresent, so they announce the new type even
                    // when the player has no capability and nothing was stored.
                    String typeName = TYPE_NAMES[type];
                    player.m_5661_(Component.m_237113_("§6Domain Type set to: §f" + typeName), false);
                    ctx.getSource().m_288197_(() -> Component.m_237113_("Set domain type to " + typeName + " for " + player.m_7755_().getString()), true);
                    return 1;
                })))
        );
    }
}
