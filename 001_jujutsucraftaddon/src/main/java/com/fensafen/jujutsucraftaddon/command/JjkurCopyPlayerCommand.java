/*
 * Registers the operator-only /jjkurCopy <from> <to> command. It overwrites a fixed set of fields
 * in the target's base-mod and addon player-variable capabilities with the source player's values.
 * Each set is synced to the target right after it is written. The base-mod block runs first, then
 * the addon block, and only then are the command source and the target told about the copy.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Objects;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Comando para copiar dados de um jogador para outro.
 * Usage: /jjkurCopy <from> <to>
 */
@Mod.EventBusSubscriber
public class JjkurCopyPlayerCommand {

    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        event.getDispatcher().register(
            Commands.m_82127_("jjkurCopy")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("from", Objects.requireNonNull(EntityArgument.m_91466_()))
                    .then(Commands.m_82129_("to", Objects.requireNonNull(EntityArgument.m_91466_()))
                        .executes(arguments -> {
                            ServerPlayer source = EntityArgument.m_91474_(arguments, "from");
                            ServerPlayer target = EntityArgument.m_91474_(arguments, "to");
                            
                            // 1. Sincronizar variáveis Jujutsucraft (mod base)
                            JujutsucraftModVariables.PlayerVariables sourceBase = source.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
                            // If the source lacks the capability, a fresh default PlayerVariables
                            // is read instead, so the target receives default values rather than
                            // the command failing; if the target lacks it, this block is skipped
                            // with no message.
                            target.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                                // Only the four fields assigned below are copied; every other
                                // base-mod variable of the target keeps its current value.
                                JujutsucraftModVariables.PlayerVariables vars = (JujutsucraftModVariables.PlayerVariables) capability;
                                // Copiar campos principais
                                vars.PlayerCurseTechnique = sourceBase.PlayerCurseTechnique;
                                vars.PlayerCurseTechnique2 = sourceBase.PlayerCurseTechnique2;
                                vars.PlayerCursePower = sourceBase.PlayerCursePower;
                                vars.PlayerCursePowerChange = sourceBase.PlayerCursePowerChange;
                                // The sync runs once, after all four writes, so it sees every
                                // copied field in place.
                                vars.syncPlayerVariables(target);
                            });

                            // 2. Sincronizar variáveis do addon
                            JujutsucraftaddonModVariables.PlayerVariables sourceAddon = source.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
                            // The addon capability follows the same rules: a missing source
                            // capability yields defaults and a missing target capability skips the
                            // block.
                            target.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                                // The copied set covers style, moveset, domain settings, CE
                                // values, mastery, level, technique, trait, subrace and awakening
                                // state; the domain unlock flags and daily counters written by the
                                // domain commands are not in this list and stay as they were.
                                JujutsucraftaddonModVariables.PlayerVariables vars = (JujutsucraftaddonModVariables.PlayerVariables) capability;
                                // Copiar campos principais
                                vars.Style = sourceAddon.Style;
                                vars.Moveset = sourceAddon.Moveset;
                                vars.InfusedDomain = sourceAddon.InfusedDomain;
                                vars.DomainType = sourceAddon.DomainType;
                                vars.domainStyle = sourceAddon.domainStyle;
                                vars.BarrierlessDomain = sourceAddon.BarrierlessDomain;
                                vars.RadiusDomain = sourceAddon.RadiusDomain;
                                vars.BarrierlessCount = sourceAddon.BarrierlessCount;
                                vars.CE = sourceAddon.CE;
                                vars.CECap = sourceAddon.CECap;
                                vars.CEFormer = sourceAddon.CEFormer;
                                vars.CEPlus = sourceAddon.CEPlus;
                                vars.Mastery = sourceAddon.Mastery;
                                vars.TechniqueMastery = sourceAddon.TechniqueMastery;
                                vars.Level = sourceAddon.Level;
                                vars.Technique = sourceAddon.Technique;
                                vars.Trait = sourceAddon.Trait;
                                vars.Subrace = sourceAddon.Subrace;
                                vars.AwakeningUnlocked = sourceAddon.AwakeningUnlocked;
                                vars.AwakeningMode = sourceAddon.AwakeningMode;
                                vars.AwakeningType = sourceAddon.AwakeningType;
                                // As with the base-mod block, syncing waits until the last field
                                // is assigned.
                                vars.syncPlayerVariables(target);
                            });

                            // The names are joined into msg first so the supplier passed below
                            // only returns a fixed string.
                            String msg = "§aCopied data from §f" + source.m_7755_().getString() + " §ato §f" + target.m_7755_().getString();
                            arguments.getSource().m_288197_(() -> Component.m_237113_(msg), true);
                            // The outcome of the two capability blocks is not checked, so this
                            // message and result 1 follow even when neither block ran.
                            target.m_5661_(Component.m_237113_("§a§lPlayer data copied from " + source.m_7755_().getString()), false);
                            return 1;
                        })
                    )
                )
        );
    }
}
