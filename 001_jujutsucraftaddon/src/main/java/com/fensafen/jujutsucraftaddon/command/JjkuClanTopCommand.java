/*
 * Answers the jjkuclantop command with a ranked list of clans read from ClanManager. register
 * wires the no-argument form and the limit form to sendTop, which copies and sorts the clans,
 * trims them to the limit, then sends a header plus one chat line per clan. Nothing is cached
 * between calls, so each run reflects the manager's current clans.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * /jjkuclantop [limit] — shows the top N clans by member count (descending).
 * default limit 10, max 50.
 */
@Mod.EventBusSubscriber
public class JjkuClanTopCommand {

    private static final int DEFAULT_LIMIT = 10;
    private static final int MAX_LIMIT = 50;
    /**
     * Formats the creation timestamp as a calendar day in the JVM's default time zone.
     */
    private static final SimpleDateFormat DATE_FMT = new SimpleDateFormat("yyyy-MM-dd");

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // IntegerArgumentType.integer(1, MAX_LIMIT) rejects 0, negatives and values above 50
        // during parsing, so sendTop only ever sees 1 to 50 or DEFAULT_LIMIT.
        event.getDispatcher().register(
            Commands.m_82127_("jjkuclantop")
                .executes(ctx -> sendTop(ctx, DEFAULT_LIMIT))
                .then(Commands.m_82129_("limit", IntegerArgumentType.integer(1, MAX_LIMIT))
                    .executes(ctx -> sendTop(ctx, IntegerArgumentType.getInteger(ctx, "limit"))))
        );
    }

    private static int sendTop(CommandContext<CommandSourceStack> ctx, int limit) {
        List<ClanData> sorted = new ArrayList<>(ClanManager.getAllClans());
        // Clans with the most members come first, and ties go to the older clan because createdAt
        // stays ascending. For example, A (5 members, created 100), B (5, created 50) and C (7)
        // sort as C, B, A.
        sorted.sort(Comparator.comparingInt(ClanData::getMemberCount).reversed()
            .thenComparingLong(ClanData::getCreatedAt));

        if (sorted.size() > limit) {
            sorted = sorted.subList(0, limit);
        }

        if (sorted.isEmpty()) {
            ctx.getSource().m_288197_(
                () -> Component.m_237113_("§7No clans exist on this server yet.")
                    .m_130940_(ChatFormatting.GRAY), false);
            return 1;
        }

        final List<ClanData> finalSorted = sorted;
        // The header uses the trimmed size, so a limit of 10 with only 3 clans reads "Top 3".
        final int finalCount = sorted.size();
        ctx.getSource().m_288197_(
            () -> Component.m_237113_("§6§l★ Top " + finalCount
                + " Clans §r§7(by member count)")
                .m_130940_(ChatFormatting.GOLD), false);

        int rank = 1;
        for (ClanData clan : finalSorted) {
            int finalRank = rank;
            String tagPart = (clan.getClanTag() != null && !clan.getClanTag().isEmpty())
                ? "§8[§b" + clan.getClanTag() + "§8] " : "";
            String dateStr = DATE_FMT.format(new Date(clan.getCreatedAt()));
            // A count of exactly one prints "member", and every other count, including 0, prints
            // "members".
            String line = String.format("§e#%d  %s§f%s  §7— %d member%s  §8(since %s)",
                finalRank, tagPart, clan.getClanName(),
                clan.getMemberCount(), clan.getMemberCount() == 1 ? "" : "s",
                dateStr);
            ctx.getSource().m_288197_(() -> Component.m_237113_(line), false);
            rank++;
        }
        // The result equals the number of clan lines sent; the empty-server case returns 1
        // instead.
        return finalSorted.size();
    }
}
