/*
 * Registers an operator-gated /jjkurCopy command that overwrites selected player variables of the
 * to player with those of the from player. The copy runs in two passes. The first covers the base
 * mod's technique and curse power fields; the second covers the addon's style, domain, cursed
 * energy, mastery, progression and awakening fields. Each pass syncs the target's capability once
 * after writing. Fields not listed keep the target's own values.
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

@Mod.EventBusSubscriber
public class JjkurCopyPlayerCommand {
    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("jjkurCopy")
                .requires(s -> s.m_6761_(2)) // Only OPs can use this
                .then(Commands.m_82129_("from", Objects.requireNonNull(EntityArgument.m_91466_()))
                .then(Commands.m_82129_("to", Objects.requireNonNull(EntityArgument.m_91466_()))
                .executes(ctx -> {
                    ServerPlayer from = EntityArgument.m_91474_(ctx, "from");
                    ServerPlayer to = EntityArgument.m_91474_(ctx, "to");
                    
                    // --------------------------------------------------------
                    // 1. COPY JUJUTSUCRAFT CORE VARIABLES (Techniques, curse power)
                    // --------------------------------------------------------
                    JujutsucraftModVariables.PlayerVariables fromJJK = from.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
                    // If the from player lacks the capability, orElse supplies a freshly
                    // constructed PlayerVariables. The target then receives that object's default
                    // values instead of being left unchanged.
                    to.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(toJJK -> {
                        toJJK.PlayerCurseTechnique = fromJJK.PlayerCurseTechnique;
                        toJJK.PlayerCurseTechnique2 = fromJJK.PlayerCurseTechnique2;
                        toJJK.PlayerCursePower = fromJJK.PlayerCursePower;
                        toJJK.PlayerCursePowerChange = fromJJK.PlayerCursePowerChange;
                        
                        // This runs only inside ifPresent, after all four fields are assigned, so
                        // a target without the capability is never synced.
                        toJJK.syncPlayerVariables(to);
                    });

                    // --------------------------------------------------------
                    // 2. COPY ADDON VARIABLES (Style, Domain, Subrace/Trait)
                    // --------------------------------------------------------
                    JujutsucraftaddonModVariables.PlayerVariables fromAddon = from.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
                    // The same fallback applies here: a source missing the addon capability causes
                    // the target to be overwritten with default addon values.
                    to.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(toAddon -> {
                        // Domain & Style
                        toAddon.Style = fromAddon.Style;
                        toAddon.Moveset = fromAddon.Moveset;
                        toAddon.InfusedDomain = fromAddon.InfusedDomain;
                        toAddon.DomainType = fromAddon.DomainType;
                        toAddon.domainStyle = fromAddon.domainStyle;
                        toAddon.BarrierlessDomain = fromAddon.BarrierlessDomain;
                        toAddon.RadiusDomain = fromAddon.RadiusDomain;
                        // BarrierlessCount is copied along with the domain settings, so the target
                        // inherits the source's count as well as its configuration.
                        toAddon.BarrierlessCount = fromAddon.BarrierlessCount;
                        
                        // CE
                        toAddon.CE = fromAddon.CE;
                        toAddon.CECap = fromAddon.CECap;
                        toAddon.CEFormer = fromAddon.CEFormer;
                        toAddon.CEPlus = fromAddon.CEPlus;
                        
                        // Mastery
                        toAddon.Mastery = fromAddon.Mastery;
                        toAddon.TechniqueMastery = fromAddon.TechniqueMastery;
                        
                        // Progression
                        toAddon.Level = fromAddon.Level;
                        toAddon.Technique = fromAddon.Technique;
                        toAddon.Trait = fromAddon.Trait;
                        toAddon.Subrace = fromAddon.Subrace;
                        
                        // Awakening state: unlock, mode and type
                        toAddon.AwakeningUnlocked = fromAddon.AwakeningUnlocked;
                        // Unlock, mode and type are copied together, so the target does not mix
                        // its own unlock flag with the source's mode.
                        toAddon.AwakeningMode = fromAddon.AwakeningMode;
                        toAddon.AwakeningType = fromAddon.AwakeningType;
                        
                        // The sync comes after the last addon field, so one sync covers the whole
                        // addon pass.
                        toAddon.syncPlayerVariables(to);
                    });
                    
                    // When from and to are the same player, every field is assigned to itself and
                    // the command still reports a copy.
                    String msg = "§aCopied data from §f" + from.m_7755_().getString() + " §ato §f" + to.m_7755_().getString();
                    ctx.getSource().m_288197_(() -> Component.m_237113_(msg), true);
                    to.m_5661_(Component.m_237113_("§a§lPlayer data copied from " + from.m_7755_().getString()), false);
                    
                    // The command returns 1 even when the target lacks either capability, because
                    // the ifPresent bodies are skipped silently.
                    return 1;
                })))
        );
    }
}
