/*
 * Registers an operator command that toggles a god mode on a chosen player. The on/off state is a
 * boolean in the player's persistent data, read on each run to pick a branch: turning on raises
 * curse power and CE in the base and addon capabilities, clears the two cooldown effects and
 * grants four long status effects; turning off removes only those four effects.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Objects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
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
 * God Mode command to give a player infinite CE and max buffs.
 * /jjkurGodMode <player> - Toggles god mode
 */
@Mod.EventBusSubscriber
public class JjkurGodModeCommand {

    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.m_82127_("jjkurGodMode")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("player", Objects.requireNonNull(EntityArgument.m_91466_()))
                                .executes(ctx -> {
                                    ServerPlayer target = EntityArgument.m_91474_(ctx, "player");

                                    // Check current god mode state from persistent data
                                    boolean isGodMode = target.getPersistentData().m_128471_("jjkur_godmode");

                                    // A missing tag key reads as false, so the first run on any
                                    // player enables god mode. The state follows the tag, not the
                                    // effects: if the effects are cleared some other way the tag
                                    // still says on, and the next run takes the disable branch.
                                    if (!isGodMode) {
                                        // Enable god mode - apply all buffs
                                        target.getPersistentData().m_128379_("jjkur_godmode", true);

                                        // Infinite CE
                                        target.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                                                .ifPresent(cap -> {
                                                    // Curse power lives in the base mod's capability;
                                                    // its change value is zeroed alongside it, and the
                                                    // sync sends both numbers to the client.
                                                    cap.PlayerCursePower = 99999.0;
                                                    cap.PlayerCursePowerChange = 0.0;
                                                    cap.syncPlayerVariables(target);
                                                });

                                        target.getCapability(
                                                JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                                                .ifPresent(cap -> {
                                                    // The addon keeps its own CE and cap; setting both
                                                    // to 99999 makes the current value start at the cap.
                                                    cap.CE = 99999.0;
                                                    cap.CECap = 99999.0;
                                                    cap.syncPlayerVariables(target);
                                                });
                                        // Clear cooldowns
                                        target.m_21195_(
                                                Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get()));
                                        // Both cooldown effects from the base mod are removed
                                        // here; nothing in the disable branch adds them back.
                                        target.m_21195_(Objects
                                                .requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()));
                                        // Strong buffs
                                        target.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 999999, 4,
                                                false, false));
                                        // 999999 ticks is about 13.9 hours at 20 ticks per second,
                                        // close to permanent; amplifier 4 is level V, 2 is level
                                        // III and 0 is level I.
                                        target.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 999999, 4,
                                                false, false));
                                        target.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 999999, 2,
                                                false, false));
                                        target.m_7292_(new MobEffectInstance(MobEffects.f_19618_, 999999, 0,
                                                false, false));

                                        // The false flag shows this to the player in chat rather
                                        // than on the action bar.
                                        target.m_5661_(Component.m_237113_("§a§lGod Mode: §fON"), false);
                                        ctx.getSource().m_288197_(() -> Component
                                                .m_237113_("§aGod Mode enabled for " + target.m_7755_().getString()),
                                                true);
                                    } else {
                                        // Disable god mode
                                        target.getPersistentData().m_128379_("jjkur_godmode", false);

                                        // Only these four effects are removed; the 99999 CE and
                                        // curse power values and the cleared cooldowns stay as the
                                        // enable branch left them.
                                        target.m_21195_(MobEffects.f_19606_);
                                        target.m_21195_(MobEffects.f_19605_);
                                        target.m_21195_(MobEffects.f_19600_);
                                        target.m_21195_(MobEffects.f_19618_);

                                        target.m_5661_(Component.m_237113_("§c§lGod Mode: §fOFF"), false);
                                        ctx.getSource().m_288197_(() -> Component
                                                .m_237113_("§cGod Mode disabled for " + target.m_7755_().getString()),
                                                true);
                                    }

                                    // Both branches report one success.
                                    return 1;
                                })));
    }
}
