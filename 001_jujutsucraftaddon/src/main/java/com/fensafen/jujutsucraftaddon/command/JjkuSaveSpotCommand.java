/*
 * Registers the jjkusavespot command tree, whose branches add, delete, list and wipe entries in
 * ProtectedRegionRegistry. The save and here branches both end in doSave: save passes the two
 * typed corners, and here first derives a cube's corners from the center position and a radius.
 * doSave builds a ProtectedRegion from the name, a dimension value taken from the source and the
 * two corners, stores it and echoes the stored corners. remove, list and clear call the registry
 * directly, and every branch reports back to the source in chat.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * JJKU's "protected region" command. Regions are stored in
 * {@link com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry}; inside them
 * JJK abilities, domains and curse spawns are disabled.
 *
 * <pre>
 *   /jjkusavespot save &lt;name&gt; &lt;pos1&gt; &lt;pos2&gt;   ; two-corner box
 *   /jjkusavespot here &lt;name&gt; &lt;radius&gt;        ; cube centred on you
 *   /jjkusavespot remove &lt;name&gt;
 *   /jjkusavespot list
 *   /jjkusavespot clear
 * </pre>
 */
@Mod.EventBusSubscriber
public class JjkuSaveSpotCommand {

    /**
     * Builds the whole tree in one register call, so the requires check on the root guards every
     * sub-command beneath it.
     */
    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        // StringArgumentType.word() accepts a single unquoted token, so region names given here
        // cannot contain spaces.
        event.getDispatcher().register(Commands.m_82127_("jjkusavespot")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("save")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .then(Commands.m_82129_("pos1", BlockPosArgument.m_118239_())
                                        .then(Commands.m_82129_("pos2", BlockPosArgument.m_118239_())
                                                .executes(ctx -> doSave(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "name"),
                                                        BlockPosArgument.m_264582_(ctx, "pos1"),
                                                        BlockPosArgument.m_264582_(ctx, "pos2")))))))
                .then(Commands.m_82127_("here")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 256))
                                        .executes(ctx -> {
                                            ServerPlayer player = ctx.getSource().m_81375_();
                                            // The radius argument is bounded to 1..256, so the
                                            // cube spans 2*radius+1 blocks per axis; for example,
                                            // radius 5 around (10,64,-3) gives corners (5,59,-8)
                                            // and (15,69,2).
                                            int radius = IntegerArgumentType.getInteger(ctx, "radius");
                                            BlockPos center = player.m_20183_();
                                            BlockPos a = new BlockPos(center.m_123341_() - radius, center.m_123342_() - radius, center.m_123343_() - radius);
                                            BlockPos b = new BlockPos(center.m_123341_() + radius, center.m_123342_() + radius, center.m_123343_() + radius);
                                            // Routing through doSave gives the cube the same
                                            // dimension tagging and confirmation messages as a
                                            // two-corner save.
                                            return doSave(ctx.getSource(), StringArgumentType.getString(ctx, "name"), a, b);
                                        }))))
                .then(Commands.m_82127_("remove")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .executes(ctx -> {
                                    String name = StringArgumentType.getString(ctx, "name");
                                    // The registry reports whether a region of that name existed,
                                    // which decides between result 1 with a confirmation and
                                    // result 0 with an error.
                                    boolean removed = ProtectedRegionRegistry.remove(name);
                                    if (removed) {
                                        final String nameFinal = name;
                                        ctx.getSource().m_288197_(() ->
                                                Component.m_237113_("§a✔ Removed protected region: §f" + nameFinal), false);
                                        return 1;
                                    }
                                    ctx.getSource().m_81352_(Component.m_237113_("§cNo region named §f" + name));
                                    return 0;
                                })))
                .then(Commands.m_82127_("list")
                        .executes(ctx -> {
                            // An empty registry still counts as success (result 1), with a single
                            // notice instead of a header.
                            var all = ProtectedRegionRegistry.all();
                            if (all.isEmpty()) {
                                ctx.getSource().m_288197_(() -> Component.m_237113_("§7No protected regions saved."), false);
                                return 1;
                            }
                            ctx.getSource().m_288197_(() -> Component.m_237113_("§6§l✦ Protected Regions §r§7(" + all.size() + ")"), false);
                            for (var r : all) {
                                // Each region gets its own chat line, built into a final local so
                                // the message lambda can capture it.
                                final String line = "§7- §f" + r.name + " §8[" + r.dimension + "] "
                                        + "§7(" + r.x1 + "," + r.y1 + "," + r.z1 + ") "
                                        + "→ (" + r.x2 + "," + r.y2 + "," + r.z2 + ")";
                                ctx.getSource().m_288197_(() -> Component.m_237113_(line), false);
                            }
                            return 1;
                        }))
                .then(Commands.m_82127_("clear")
                        .executes(ctx -> {
                            // The count is read before clear() because the size would be 0
                            // afterwards and the reply would always say 0.
                            int n = ProtectedRegionRegistry.all().size();
                            ProtectedRegionRegistry.clear();
                            ctx.getSource().m_288197_(() -> Component.m_237113_("§a✔ Cleared §f" + n + "§a protected region(s)."), false);
                            return 1;
                        })));
    }

    /**
     * Shared by the save and here branches. It always returns 1, and the region is added with no
     * check here for an existing name.
     */
    private static int doSave(CommandSourceStack src, String name,
                              BlockPos a, BlockPos b) {
        // The second constructor argument is derived from the source's level, and list later
        // prints it as the region's dimension.
        ProtectedRegionRegistry.ProtectedRegion region = new ProtectedRegionRegistry.ProtectedRegion(
                name, src.m_81372_().m_46472_().m_135782_(), a, b);
        ProtectedRegionRegistry.add(region);
        // The reply prints region.x1..z2 rather than a and b, so it shows the corners as the
        // ProtectedRegion constructor stored them.
        src.m_288197_(() -> Component.m_237113_("§a✔ Saved protected region §f"
                + name + "§a at §7(" + region.x1 + "," + region.y1 + "," + region.z1 + ") → ("
                + region.x2 + "," + region.y2 + "," + region.z2 + ")"), false);
        src.m_288197_(() -> Component.m_237113_("§7Inside this area: §cno JJK abilities, domains, or curse spawns§7."), false);
        return 1;
    }
}
