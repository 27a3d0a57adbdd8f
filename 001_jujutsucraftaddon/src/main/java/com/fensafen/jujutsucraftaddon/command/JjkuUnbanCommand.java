/*
 * Registers jjkuunban, which resolves the target argument to one or more game profiles and clears
 * the ban in the server's BanRegistry for each profile that has one. The reply to the source and
 * the command result both carry that count, so targets that were not banned add nothing.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.moderation.BanRegistry;

import java.util.Collection;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkuUnbanCommand {
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(
            Commands.m_82127_("jjkuunban")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("target", GameProfileArgument.m_94584_())
                    .executes(ctx -> {
                        // A single target argument can resolve to several profiles, and each is
                        // checked on its own.
                        Collection<com.mojang.authlib.GameProfile> profiles = GameProfileArgument.m_94590_(ctx, "target");
                        // The registry is fetched through the server from the command source.
                        BanRegistry reg = BanRegistry.get(ctx.getSource().m_81377_());
                        int count = 0;
                        for (com.mojang.authlib.GameProfile profile : profiles) {
                            // Only profiles that were actually banned are counted.
                            if (reg.getBan(profile.getId()) != null) {
                                // Bans are looked up and cleared by profile UUID.
                                reg.unban(profile.getId());
                                count++;
                            }
                        }
                        // count is reassigned in the loop, so a final copy is needed for the
                        // message lambda to capture it.
                        final int finalCount = count;
                        ctx.getSource().m_288197_(() -> Component.m_237113_("§aUnbanned " + finalCount + " player(s)")
                            .m_130940_(ChatFormatting.GREEN), true);
                        // The command result equals the number of profiles unbanned.
                        return count;
                    })
                )
        );
    }
}
