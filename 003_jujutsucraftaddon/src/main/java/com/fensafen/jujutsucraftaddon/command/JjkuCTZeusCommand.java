/*
 * Registers the operator-gated "jjkuCT" command tree, where each child literal takes a Player
 * argument and assigns that player a technique. Custom techniques are chained by hand, each
 * calling its own Set procedure. Some literals are aliases that reach the same procedure: Tengen
 * and tengen, Sacred and sacred, and Darkness, darkness, AbyssalGravity and abyssalgravity.
 * Standard techniques are added in a loop over two parallel arrays, and every one of them goes
 * through setStandard, which picks a procedure by id and then runs the reroll cleanup.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.CustomTechniqueCommandSetSupport;
import com.fensafen.jujutsucraftaddon.procedures.SetAbyssalGravityProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SetAshMenagerieProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SetCarrionRequiemProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SetCatacombMoldProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SetGallowsWeaveProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SetGilgameshProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SetIdolOfHungerProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SetModuleYujiProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SetSacredProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SetSharinganProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SetTengenProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SetUdyrProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SetWoodProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SetZeusProcedure;
import com.fensafen.jujutsucraftaddon.util.CtNames;
import com.fensafen.jujutsucraftaddon.util.CtRerollHelper;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * With no bus given, this annotation subscribes the static handlers on the Forge event bus, which
 * is where RegisterCommandsEvent is posted.
 */
@Mod.EventBusSubscriber
public class JjkuCTZeusCommand {
	/**
	 * Runs each time the server builds its command dispatcher, and registers a single root
	 * literal.
	 */
	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		event.getDispatcher().register(buildRoot("jjkuCT"));
	}

	/** The standard techniques by the names the guide lists, and their technique ids. */
	private static final String[] STANDARD_NAMES = {"Maki", "NonSorcerer", "Sukuna", "Gojo", "Inumaki", "Jogo", "Okkotsu", "Megumi",
			"Kashimo", "Dagon", "Tsukumo", "Choso", "MeiMei", "Ishigori", "Nanami", "Hanami", "Mahito", "Mahoraga", "Takaba", "Geto",
			"Naoya", "Todo", "Itadori", "Jinichi", "Kurourushi", "Uraume", "SmallDeity", "Ogi", "Higuruma", "Angel", "Hakari", "Miguel",
			"Kusakabe", "Chojuro", "Yaga", "Nobara", "Junpei", "Nishimiya", "Dhruv", "Uro", "Yorozu", "Ino", "Dabura", "Wukong", "Planks",
			"Wood", "ModuleYuji"};
	/**
	 * Each id matches the name at the same index, so both arrays must stay the same length and
	 * order. The loop in buildRoot walks STANDARD_NAMES.length, so a shorter id array would throw.
	 * For example, index 2 pairs "Sukuna" with 1, and index 44 pairs "Planks" with 948. "Wood"
	 * shares that 948, so both literals reach the same branch.
	 */
	private static final int[] STANDARD_IDS = {-1, -99, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
			23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 48, 100, 948, 948, 999};

	/**
	 * Sets a standard technique the way the custom ones are set (Planks and Modulo Yuji through
	 * their own procedures), then runs the full reroll cleanup: inventory backup, CE, starter items.
	 */
	private static void setStandard(Level world, CommandContext<CommandSourceStack> arguments, int id) throws CommandSyntaxException {
		// The player is resolved before any procedure runs, so the cleanup targets the same
		// player. If the argument cannot be resolved, the CommandSyntaxException this method
		// declares propagates to Brigadier.
		ServerPlayer player = EntityArgument.m_91474_(arguments, "Player");
		// Id 948 (Planks, Wood) and id 999 (ModuleYuji) have dedicated procedures. Every other id
		// goes to the generic support with its display name looked up by id. For example, "Gojo"
		// carries 2, so the call becomes apply(arguments, 2, CtNames.nameOf(2)).
		if (id == 948)
			SetWoodProcedure.execute(world, arguments);
		else if (id == 999)
			SetModuleYujiProcedure.execute(world, arguments);
		else
			CustomTechniqueCommandSetSupport.apply(arguments, id, CtNames.nameOf(id));
		// Cleanup runs after every branch, including the two dedicated procedures.
		CtRerollHelper.applyRerollCleanup(player);
	}

	/**
	 * The requires check sits on the root literal, so any source that fails it cannot reach any
	 * child.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> buildRoot(String rootLiteral) {
		LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_(rootLiteral).requires(s -> s.m_6761_(2))
				.then(Commands.m_82127_("Zeus")
						.then(Commands.m_82129_("Player", EntityArgument.m_91466_()).executes(arguments -> {
							// The level is read from the command source on each execution, not
							// when the tree is built.
							Level world = arguments.getSource().getUnsidedLevel();
							SetZeusProcedure.execute(world, arguments);
							// Every executor in this file returns 0, whatever the procedure did.
							return 0;
						})))
				.then(Commands.m_82127_("CarrionRequiem")
						.then(Commands.m_82129_("Player", EntityArgument.m_91466_()).executes(arguments -> {
							Level world = arguments.getSource().getUnsidedLevel();
							SetCarrionRequiemProcedure.execute(world, arguments);
							return 0;
						})))
				.then(Commands.m_82127_("GallowsWeave")
						.then(Commands.m_82129_("Player", EntityArgument.m_91466_()).executes(arguments -> {
							Level world = arguments.getSource().getUnsidedLevel();
							SetGallowsWeaveProcedure.execute(world, arguments);
							return 0;
						})))
				.then(Commands.m_82127_("CatacombMold")
						.then(Commands.m_82129_("Player", EntityArgument.m_91466_()).executes(arguments -> {
							Level world = arguments.getSource().getUnsidedLevel();
							SetCatacombMoldProcedure.execute(world, arguments);
							return 0;
						})))
				.then(Commands.m_82127_("Gilgamesh")
						.then(Commands.m_82129_("Player", EntityArgument.m_91466_()).executes(arguments -> {
							Level world = arguments.getSource().getUnsidedLevel();
							SetGilgameshProcedure.execute(world, arguments);
							return 0;
						})))
				.then(Commands.m_82127_("IdolOfHunger")
						.then(Commands.m_82129_("Player", EntityArgument.m_91466_()).executes(arguments -> {
							Level world = arguments.getSource().getUnsidedLevel();
							SetIdolOfHungerProcedure.execute(world, arguments);
							return 0;
						})))
				.then(Commands.m_82127_("AshMenagerie")
						.then(Commands.m_82129_("Player", EntityArgument.m_91466_()).executes(arguments -> {
							Level world = arguments.getSource().getUnsidedLevel();
							SetAshMenagerieProcedure.execute(world, arguments);
							return 0;
						})))
				.then(Commands.m_82127_("Udyr")
						.then(Commands.m_82129_("Player", EntityArgument.m_91466_()).executes(arguments -> {
							Level world = arguments.getSource().getUnsidedLevel();
							SetUdyrProcedure.execute(world, arguments);
							return 0;
						})))
				.then(Commands.m_82127_("Sharingan")
						.then(Commands.m_82129_("Player", EntityArgument.m_91466_()).executes(arguments -> {
							Level world = arguments.getSource().getUnsidedLevel();
							SetSharinganProcedure.execute(world, arguments);
							return 0;
						})))
				.then(Commands.m_82127_("Tengen")
						.then(Commands.m_82129_("Player", EntityArgument.m_91466_()).executes(arguments -> {
							Level world = arguments.getSource().getUnsidedLevel();
							SetTengenProcedure.execute(world, arguments);
							return 0;
						})))
				.then(Commands.m_82127_("tengen")
						.then(Commands.m_82129_("Player", EntityArgument.m_91466_()).executes(arguments -> {
							Level world = arguments.getSource().getUnsidedLevel();
							SetTengenProcedure.execute(world, arguments);
							return 0;
						})))
				.then(Commands.m_82127_("Darkness")
						.then(Commands.m_82129_("Player", EntityArgument.m_91466_()).executes(arguments -> {
							Level world = arguments.getSource().getUnsidedLevel();
							SetAbyssalGravityProcedure.execute(world, arguments);
							return 0;
						})))
				.then(Commands.m_82127_("darkness")
						.then(Commands.m_82129_("Player", EntityArgument.m_91466_()).executes(arguments -> {
							Level world = arguments.getSource().getUnsidedLevel();
							SetAbyssalGravityProcedure.execute(world, arguments);
							return 0;
						})))
				.then(Commands.m_82127_("AbyssalGravity")
						.then(Commands.m_82129_("Player", EntityArgument.m_91466_()).executes(arguments -> {
							Level world = arguments.getSource().getUnsidedLevel();
							SetAbyssalGravityProcedure.execute(world, arguments);
							return 0;
						})))
				.then(Commands.m_82127_("abyssalgravity")
						.then(Commands.m_82129_("Player", EntityArgument.m_91466_()).executes(arguments -> {
							Level world = arguments.getSource().getUnsidedLevel();
							SetAbyssalGravityProcedure.execute(world, arguments);
							return 0;
						})))
				.then(Commands.m_82127_("Sacred")
						.then(Commands.m_82129_("Player", EntityArgument.m_91466_()).executes(arguments -> {
							Level world = arguments.getSource().getUnsidedLevel();
							SetSacredProcedure.execute(world, arguments);
							return 0;
						})))
				.then(Commands.m_82127_("sacred")
						.then(Commands.m_82129_("Player", EntityArgument.m_91466_()).executes(arguments -> {
							Level world = arguments.getSource().getUnsidedLevel();
							SetSacredProcedure.execute(world, arguments);
							return 0;
						})));
		for (int i = 0; i < STANDARD_NAMES.length; i++) {
			// The id is copied into a per-iteration local because the lambda can only capture an
			// effectively final value, not the changing loop index. Each literal therefore keeps
			// its own id.
			int id = STANDARD_IDS[i];
			root.then(Commands.m_82127_(STANDARD_NAMES[i])
					.then(Commands.m_82129_("Player", EntityArgument.m_91466_()).executes(arguments -> {
						Level world = arguments.getSource().getUnsidedLevel();
						// setStandard may throw CommandSyntaxException, which a Brigadier command
						// lambda is allowed to throw.
						setStandard(world, arguments, id);
						return 0;
					})));
		}
		// The builder is returned without being registered; registerCommand registers it.
		return root;
	}
}
