/*
 * Registers /jjkumobOST for sources passing the level-2 check to change the boolean game rule
 * JJKU_MOB_OSTS. With no argument it flips the current value; with a bool argument it sets that
 * value. toggleRule reads the rule and delegates to setRule, which writes it and reports the new
 * state.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.mojang.brigadier.arguments.BoolArgumentType;

import java.util.Objects;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkuMobOSTCommand {
    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.m_82127_("jjkumobOST")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> toggleRule(context.getSource()))
                        .then(Commands.m_82129_("enabled", Objects.requireNonNull(BoolArgumentType.bool()))
                                .executes(context -> setRule(context.getSource(), BoolArgumentType.getBool(context, "enabled"))))
        );
    }

    private static int toggleRule(CommandSourceStack source) {
        ServerLevel level = source.m_81372_();
        // Reads the rule from the source level's data. For example, a current value of true
        // becomes a setRule call with false.
        boolean current = level.m_6106_().m_5470_().m_46207_(Objects.requireNonNull(JujutsucraftaddonModGameRules.JJKU_MOB_OSTS));
        return setRule(source, !current);
    }

    private static int setRule(CommandSourceStack source, boolean value) {
        ServerLevel level = source.m_81372_();
        // The new value is written together with the level's server. setRule always returns 1,
        // even when the value already matched.
        level.m_6106_().m_5470_().m_46170_(Objects.requireNonNull(JujutsucraftaddonModGameRules.JJKU_MOB_OSTS)).m_46246_(value, level.m_7654_());
        source.m_288197_(() -> Component.m_237113_("JJKU Mob OST " + (value ? "enabled" : "disabled") + "."), true);
        return 1;
    }
}
