/*
 * Provides the operator command that manages named protected regions in ProtectedRegionRegistry.
 * The save and here branches both build two corner positions and go through doSave, which tags the
 * region with the current dimension, stores it and reports it; remove, list and clear work
 * directly on the registry. Per the message doSave sends, the stored regions are areas without JJK
 * abilities, domains or curse spawns, though enforcing that is outside this class.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry.ProtectedRegion;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkuSaveSpotCommand {

	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		var dispatcher = event.getDispatcher();
		dispatcher.register(

				Commands.m_82127_("jjkusavespot")
						.requires(s -> s.m_6761_(2)) // OP only

						.then(Commands.m_82127_("save")
								.then(Commands.m_82129_("name", StringArgumentType.word())
										.then(Commands.m_82129_("pos1", BlockPosArgument.m_118239_())
												.then(Commands.m_82129_("pos2", BlockPosArgument.m_118239_())
														.executes(ctx -> {
															// The name comes from StringArgumentType.word(), so
															// it cannot hold spaces, and the same single word is
															// the key that remove later looks up.
															String name = StringArgumentType.getString(ctx, "name");
															BlockPos a = BlockPosArgument.m_264582_(ctx, "pos1");
															BlockPos b = BlockPosArgument.m_264582_(ctx, "pos2");
															return doSave(ctx.getSource(), name, a, b);
														})))))

						.then(Commands.m_82127_("here")
								.then(Commands.m_82129_("name", StringArgumentType.word())
										.then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 256))
												.executes(ctx -> {
													var src = ctx.getSource();
													ServerPlayer p = src.m_81375_();
													int r = IntegerArgumentType.getInteger(ctx, "radius");
													// The corners span a cube centred on the player's
													// block, e.g. a player at (10,64,-5) with radius 3
													// gives a=(7,61,-8) and b=(13,67,-2), a cube 2r+1 =
													// 7 blocks wide.
													var c = p.m_20183_();
													BlockPos a = new BlockPos(c.m_123341_() - r, c.m_123342_() - r,
															c.m_123343_() - r);
													BlockPos b = new BlockPos(c.m_123341_() + r, c.m_123342_() + r,
															c.m_123343_() + r);
													String name = StringArgumentType.getString(ctx, "name");
													return doSave(src, name, a, b);
												}))))

						.then(Commands.m_82127_("remove")
								.then(Commands.m_82129_("name", StringArgumentType.word())
										.executes(ctx -> {
											String name = StringArgumentType.getString(ctx, "name");
											// The registry reports whether a region with that name
											// existed; when none did, an error message is sent and
											// the result is 0 instead of 1.
											boolean removed = ProtectedRegionRegistry.remove(name);
											if (removed) {
												ctx.getSource().m_288197_(
														() -> Component.m_237113_("§a✔ Removed protected region: §f"+ name),
														false
													);
												return 1;
											} else {
												ctx.getSource().m_81352_(Component.m_237113_("§cNo region named §f"+ name));
												return 0;
											}
										})))

						.then(Commands.m_82127_("list")
								.executes(ctx -> {
									List<ProtectedRegion> all = ProtectedRegionRegistry.all();
									// An empty registry prints one grey notice; otherwise a header
									// with the count comes first, then one line per region.
									if (all.isEmpty()) {
										ctx.getSource().m_288197_(() -> Component.m_237113_("§7No protected regions saved."),
												false);
									} else {
										ctx.getSource().m_288197_(
												() -> Component.m_237113_(
														"§6§l✦ Protected Regions §r§7(" + all.size() + ")"),
												false);
										for (ProtectedRegion r : all) {
											// Each line uses the region's stored x1..z2 fields and
											// dimension, not the positions as originally typed.
											String line = "§7- §f" + r.name + " §8[" + r.dimension + "] §7(" + r.x1
													+ "," + r.y1 + "," + r.z1 + ") → (" + r.x2 + "," + r.y2 + "," + r.z2
													+ ")";
											ctx.getSource().m_288197_(() -> Component.m_237113_(line), false);
										}
									}
									return 1;
								}))

						.then(Commands.m_82127_("clear")
								.executes(ctx -> {
									// The count is taken before clear runs, so the message reports
									// how many regions were removed, e.g. 3 stored gives "Cleared
									// 3 protected region(s).".
									int n = ProtectedRegionRegistry.all().size();
									ProtectedRegionRegistry.clear();
									ctx.getSource().m_288197_(
											() -> Component.m_237113_("§a✔ Cleared §f" + n + "§a protected region(s)."),
											false);
									return 1;
								}))
		);
	}

	/**
	 * Shared by save and here: builds the region, stores it and sends two feedback lines,
	 * returning 1.
	 */
	private static int doSave(CommandSourceStack src, String name, BlockPos a, BlockPos b) {
		// The dimension comes from the source's level, so the region belongs to the dimension the
		// command ran in.
		var region = new ProtectedRegion(name, src.m_81372_().m_46472_().m_135782_(), a, b);
		ProtectedRegionRegistry.add(region);

		// Coordinates are read back from the constructed region rather than from a and b, so the
		// message shows exactly what was stored.
		src.m_288197_(() -> Component.m_237113_("§a✔ Saved protected region §f" + name + "§a at §7("+ region.x1 + "," + region.y1 + "," + region.z1 + ") → (" + region.x2 + "," + region.y2 + ","+ region.z2 + ")"),false);
		src.m_288197_(
				() -> Component.m_237113_(
						"§7Inside this area: §cno JJK abilities, domains, or curse spawns§7."),
				false);
		return 1;
	}
}
