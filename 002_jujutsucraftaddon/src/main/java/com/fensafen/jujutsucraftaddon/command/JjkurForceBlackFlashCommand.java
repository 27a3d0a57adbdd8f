/*
 * Registers an operator command that forces a Black Flash state onto one chosen player. Each run
 * raises the player's addon variables, syncs them to the client, then applies three short status
 * effects and messages both the target and the command source.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Objects;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Force Black Flash command.
 * /jjkurForceBlackFlash <player> - Applies Black Flash mastery and effects
 */
@Mod.EventBusSubscriber
public class JjkurForceBlackFlashCommand {
    
    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        event.getDispatcher().register(
            Commands.m_82127_("jjkurForceBlackFlash")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("player", Objects.requireNonNull(EntityArgument.m_91466_()))
                    .executes(ctx -> {
                        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                        target.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
                            // Math.max only raises mastery: 3 becomes 10, while 14 stays 14.
                            cap.blackflashmastery = Math.max(cap.blackflashmastery, 10.0);
                            cap.BlackFlashBonusChance = 100.0;
                            cap.Kokusen = 1.0;
                            // This count grows on every run, so two runs add 2.
                            cap.DailyBlackFlashCount += 1.0;
                            // If the capability is absent, none of these writes happen, yet the
                            // effects and messages below still apply.
                            cap.syncPlayerVariables(target);
                        });
                        // Each effect lasts 200 ticks, ten seconds at 20 ticks per second;
                        // amplifiers 0, 3 and 1 mean levels I, IV and II.
                        target.m_7292_(new MobEffectInstance(Objects.requireNonNull(JujutsucraftaddonModMobEffects.KOKUSEN_EFFECT.get()), 200, 0, false, false));
                        target.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 200, 3, false, false));
                        target.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 200, 1, false, false));
                        target.m_5661_(Component.m_237113_("§0§l✦ BLACK FLASH ✦"), true);
                        ctx.getSource().m_288197_(() -> Component.m_237113_("§0Black Flash applied to " + target.m_7755_().getString()), true);
                        // Returning 1 reports one success.
                        return 1;
                    }))
        );
    }
}
