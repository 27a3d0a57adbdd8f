/*
 * Registers the jjkuChangeTrait command. It takes a fixed trait name as a literal, then an entity
 * argument called Player, and hands the whole command context to the procedure bound to that
 * literal. All eleven branches share the same shape, so the tree is a flat fan-out with no shared
 * state, and the procedures do the actual trait change. The whole tree sits behind a requires
 * predicate that calls m_6761_ with 2 on the source.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.ChangeTrait10Procedure;
import com.fensafen.jujutsucraftaddon.procedures.ChangeTrait11Procedure;
import com.fensafen.jujutsucraftaddon.procedures.ChangeTrait12Procedure;
import com.fensafen.jujutsucraftaddon.procedures.ChangeTrait3Procedure;
import com.fensafen.jujutsucraftaddon.procedures.ChangeTrait4Procedure;
import com.fensafen.jujutsucraftaddon.procedures.ChangeTrait5Procedure;
import com.fensafen.jujutsucraftaddon.procedures.ChangeTrait6Procedure;
import com.fensafen.jujutsucraftaddon.procedures.ChangeTrait7Procedure;
import com.fensafen.jujutsucraftaddon.procedures.ChangeTrait8Procedure;
import com.fensafen.jujutsucraftaddon.procedures.ChangeTraitProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ChangeTraitTwoProcedure;

import java.util.Objects;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkuChangeTraitCommand {
	/**
	 * Runs once for each RegisterCommandsEvent posted on the Forge event bus, where
	 * Mod.EventBusSubscriber finds this static method.
	 */
	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		event.getDispatcher()
				.register(Commands.m_82127_("jjkuChangeTrait").requires(s -> s.m_6761_(2))
						.then(Commands.m_82127_("TheHonoredOne")
								.then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_()))
										.executes(arguments -> {
											// Procedure numbers do not follow the literal order:
											// TheHonoredOne maps to ChangeTrait7, TheFallenOne to
											// 8, Gifted to the unnumbered ChangeTraitProcedure and
											// Cursed to ChangeTraitTwoProcedure, so check this
											// table before renaming either side. Each procedure
											// gets the full context, so the target stays reachable
											// under the argument name Player.
											ChangeTrait7Procedure.execute(arguments);
											// The first eight branches return 0, while VesselOne,
											// CursedQueen and SwordMaster return 1. This int is
											// the command's result value as Brigadier reports it,
											// so those branches give a caller a different result.
											return 0;
										})))
						.then(Commands.m_82127_("TheFallenOne")
								.then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_()))
										.executes(arguments -> {
											ChangeTrait8Procedure.execute(arguments);
											return 0;
										})))
						.then(Commands.m_82127_("Gifted")
								.then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_()))
										.executes(arguments -> {
											ChangeTraitProcedure.execute(arguments);
											return 0;
										})))
						.then(Commands.m_82127_("Cursed")
								.then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_()))
										.executes(arguments -> {
											ChangeTraitTwoProcedure.execute(arguments);
											return 0;
										})))
						.then(Commands.m_82127_("Speedy")
								.then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_()))
										.executes(arguments -> {
											ChangeTrait3Procedure.execute(arguments);
											return 0;
										})))
						.then(Commands.m_82127_("Strong")
								.then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_()))
										.executes(arguments -> {
											ChangeTrait4Procedure.execute(arguments);
											return 0;
										})))
						.then(Commands.m_82127_("Resistant")
								.then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_()))
										.executes(arguments -> {
											ChangeTrait5Procedure.execute(arguments);
											return 0;
										})))
						.then(Commands.m_82127_("Healthy")
								.then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_()))
										.executes(arguments -> {
											ChangeTrait6Procedure.execute(arguments);
											return 0;
										})))
						.then(Commands.m_82127_("VesselOne")
								.then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_()))
										.executes(arguments -> {
											ChangeTrait10Procedure.execute(arguments);
											return 1;
										})))
						.then(Commands.m_82127_("CursedQueen")
								.then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_()))
										.executes(arguments -> {
											ChangeTrait11Procedure.execute(arguments);
											return 1;
										})))
						.then(Commands.m_82127_("SwordMaster")
								.then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_()))
										.executes(arguments -> {
											ChangeTrait12Procedure.execute(arguments);
											return 1;
										}))));
	}
}
