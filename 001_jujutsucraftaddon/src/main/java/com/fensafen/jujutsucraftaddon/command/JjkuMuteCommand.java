/*
 * Registers /jjkumute for sources passing the level-2 check, taking one or more game profiles, a
 * non-negative minute count and an optional greedy reason. doMute records a mute for each resolved
 * profile in the server's BanRegistry with a shared expiry and issuer, then reports how many were
 * muted. An omitted reason becomes an empty string.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.moderation.BanRegistry;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkuMuteCommand {

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("jjkumute")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("target", GameProfileArgument.m_94584_())
                    .then(Commands.m_82129_("minutes", IntegerArgumentType.integer(0))
                        .executes(ctx -> doMute(ctx, ""))
                        .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                            .executes(ctx -> doMute(ctx, StringArgumentType.getString(ctx, "reason")))
                        )
                    )
                )
        );
    }

    private static int doMute(CommandContext<CommandSourceStack> ctx, String reason) throws CommandSyntaxException {
        Collection<GameProfile> profiles = GameProfileArgument.m_94590_(ctx, "target");
        int minutes = IntegerArgumentType.getInteger(ctx, "minutes");
        BanRegistry reg = BanRegistry.get(ctx.getSource().m_81377_());
        // 0 minutes means a permanent mute
        long expiresAt = minutes == 0 ? 0L : System.currentTimeMillis() + minutes * 60_000L;
        // The expiry above is an absolute epoch-millisecond time. For 30 minutes it is now plus 30
        // × 60,000 = 1,800,000 ms, and the long literal keeps the product in long. The issuer is
        // null when the source has no entity, such as the console.
        UUID issuer = ctx.getSource().m_81373_() != null ? ctx.getSource().m_81373_().m_20148_() : null;
        int count = 0;
        // Every profile gets the same reason, expiry and issuer, so count ends equal to the number
        // of resolved profiles.
        for (GameProfile profile : profiles) {
            reg.mute(profile.getId(), reason, expiresAt, issuer);
            count++;
        }
        // A final copy is needed because the feedback supplier is a lambda and count is reassigned
        // in the loop.
        int finalCount = count;
        ctx.getSource().m_288197_(
                () -> Component.m_237113_("§eMuted " + finalCount + " player(s) — " + (minutes == 0 ? "permanent" : (minutes + " min"))).m_130940_(ChatFormatting.GOLD),
                true);
        return finalCount;
    }
}
