/*
 * Registers four commands over the addon's player variables. /jjkurDomainType picks the active
 * domain type and sets its radius, style and barrier flag together. /jjkurUnlockDomain sets the
 * three variant unlock flags up to a level, and /jjkurDomainProgress overwrites the three daily
 * progress counters. The first three need operator level 2, write through the capability and then
 * sync it to the target. /jjkurTrainGojo, with no permission check, starts or stops a training
 * session for the player running it through GojoTrainingManager.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.GojoTrainingManager;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.Objects;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Comandos para configurar o tipo de domínio do jogador.
 * Usage: /jjkurDomainType <0|1|2|3> <player>
 *        /jjkurUnlockDomain <0|1|2|3> <player>
 */
@Mod.EventBusSubscriber
public class JjkurDomainTypeCommand {
    
    /**
     * Indexed directly by the type argument, so its order must match the switch cases; Brigadier
     * limits type to 0..3, which keeps TYPE_NAMES[type] in bounds.
     */
    private static final String[] TYPE_NAMES = {"Normal", "Compressed", "Barrierless", "0.2s Burst"};

    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        // Comando para definir o tipo de domínio ativo
        event.getDispatcher().register(
            Commands.m_82127_("jjkurDomainType")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("type", Objects.requireNonNull(IntegerArgumentType.integer(0, 3)))
                    .then(Commands.m_82129_("player", Objects.requireNonNull(EntityArgument.m_91466_()))
                        .executes(arguments -> {
                            ServerPlayer target = EntityArgument.m_91474_(arguments, "player");
                            int type = IntegerArgumentType.getInteger(arguments, "type");
                            
                            target.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
                                // DomainType is stored first and the switch then sets the flags
                                // tied to it; no default case is needed because Brigadier rejects
                                // values outside 0..3 before this runs.
                                vars.DomainType = type;
                                
                                // Configura flags automaticamente
                                switch (type) {
                                    // Type 0 leaves RadiusDomain untouched, so the radius last set
                                    // by another type, e.g. 40 after type 2, stays in place.
                                    case 0: // Normal
                                        vars.domainStyle = 0;
                                        vars.BarrierlessDomain = false;
                                        break;
                                    case 1: // Compressed
                                        vars.RadiusDomain = 12.0;
                                        vars.domainStyle = 0;
                                        vars.BarrierlessDomain = false;
                                        break;
                                    // Barrierless is the only type that widens the radius, to 40,
                                    // while types 1 and 3 both use 12.
                                    case 2: // Barrierless
                                        vars.RadiusDomain = 40.0;
                                        vars.domainStyle = 0;
                                        vars.BarrierlessDomain = true;
                                        break;
                                    // Burst is the only type with domainStyle 1, and it shares
                                    // BarrierlessDomain true with type 2, so that flag alone does
                                    // not tell types 2 and 3 apart.
                                    case 3: // 0.2s Burst
                                        vars.RadiusDomain = 12.0;
                                        vars.domainStyle = 1;
                                        vars.BarrierlessDomain = true;
                                        break;
                                }
                                // One sync after the switch covers the type and all flags written
                                // for it.
                                vars.syncPlayerVariables(target);
                            });
                            
                            // The name and messages come after the capability block and do not
                            // depend on it, so they are sent even when the target had no
                            // capability and nothing changed.
                            String typeName = TYPE_NAMES[type];
                            target.m_5661_(Component.m_237113_("§6Domain Type set to: §f" + typeName), false);
                            arguments.getSource().m_288197_(() -> Component.m_237113_("Set domain type to " + typeName + " for " + target.m_7755_().getString()), true);
                            return 1;
                        })
                    )
                )
        );
        
        // Comando para desbloquear variantes hierarquicamente
        event.getDispatcher().register(
            Commands.m_82127_("jjkurUnlockDomain")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("level", Objects.requireNonNull(IntegerArgumentType.integer(0, 3)))
                    .then(Commands.m_82129_("player", Objects.requireNonNull(EntityArgument.m_91466_()))
                        .executes(arguments -> {
                            ServerPlayer target = EntityArgument.m_91474_(arguments, "player");
                            int level = IntegerArgumentType.getInteger(arguments, "level");
                            
                            target.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
                                // Unlocks are cumulative and also revoke: level 2 sets compress
                                // and barrierless to true and burst to false, and level 0 clears
                                // all three.
                                vars.DomainCompressUnlocked = level >= 1;
                                vars.DomainBarrierlessUnlocked = level >= 2;
                                vars.DomainBurstUnlocked = level >= 3;
                                vars.syncPlayerVariables(target);
                            });
                            
                            target.m_5661_(Component.m_237113_("§6Domain variants unlocked up to level: §f" + level), false);
                            arguments.getSource().m_288197_(() -> Component.m_237113_("Set domain unlock level to " + level + " for " + target.m_7755_().getString()), true);
                            return 1;
                        })
                    )
                )
        );
        
        // Comando para setar progresso de desbloqueio (usos, flashes, bosses)
        event.getDispatcher().register(
            Commands.m_82127_("jjkurDomainProgress")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("uses", Objects.requireNonNull(IntegerArgumentType.integer(0)))
                    .then(Commands.m_82129_("flashes", Objects.requireNonNull(IntegerArgumentType.integer(0)))
                        .then(Commands.m_82129_("bosses", Objects.requireNonNull(IntegerArgumentType.integer(0)))
                            .then(Commands.m_82129_("player", Objects.requireNonNull(EntityArgument.m_91466_()))
                                .executes(arguments -> {
                                    ServerPlayer target = EntityArgument.m_91474_(arguments, "player");
                                    int uses = IntegerArgumentType.getInteger(arguments, "uses");
                                    int flashes = IntegerArgumentType.getInteger(arguments, "flashes");
                                    int bosses = IntegerArgumentType.getInteger(arguments, "bosses");
                                    
                                    // Each counter is replaced, not added to, e.g. uses 3 sets the
                                    // stored count to 3 whatever it was; any non-negative int is
                                    // accepted with no upper cap.
                                    target.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
                                        vars.DailyDomainUseCount = uses;
                                        vars.DailyBlackFlashCount = flashes;
                                        vars.DailyBossKillCount = bosses;
                                        vars.syncPlayerVariables(target);
                                    });
                                    
                                    target.m_5661_(Component.m_237113_("§6Domain progress set: §f" + uses + " uses, " + flashes + " black flashes, " + bosses + " bosses"), false);
                                    arguments.getSource().m_288197_(() -> Component.m_237113_("Set domain progress (" + uses + "/" + flashes + "/" + bosses + ") for " + target.m_7755_().getString()), true);
                                    return 1;
                                })
                            )
                        )
                    )
                )
        );

        // Comandos de treinamento Gojo (jjkurTrainGojo, jjkurTrainGojo stop)
        event.getDispatcher().register(
            Commands.m_82127_("jjkurTrainGojo")
                .executes(arguments -> {
                    // Reading the player fails for a non-player source such as the console, so the
                    // manager is only ever called with a player and Brigadier reports the error
                    // instead.
                    ServerPlayer p = arguments.getSource().m_81375_();
                    // Whether training actually begins is decided inside tryStart; this command
                    // returns 1 either way.
                    GojoTrainingManager.tryStart(p);
                    return 1;
                })
                .then(Commands.m_82127_("stop")
                    .executes(arguments -> {
                        ServerPlayer p = arguments.getSource().m_81375_();
                        // The stop literal is a child of the same root and, like start, acts only
                        // on the caller; there is no player argument for ending another player's
                        // session.
                        GojoTrainingManager.stop(p);
                        return 1;
                    })
                )
        );
    }
}
