/*
 * Marks the entity named by a command's "Player" argument as both a jujutsu sorcerer and a cursed
 * spirit, and sets its subrace to "Hybrid", in the addon's per-player capability. Three blocks run
 * in order. Each one resolves the argument again, writes one field inside ifPresent, then syncs
 * with the entity resolved once more. If the lookup fails, the stack trace is printed and the
 * method returns before that block's write. If the capability is absent, the write is skipped but
 * later blocks still run.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.world.entity.Entity;

public class SetRace3Procedure {
	public static void execute(CommandContext<CommandSourceStack> arguments) {
		boolean Sorcerer = (true);
		{
			// The anonymous object catches the checked CommandSyntaxException so the lookup can be
			// used as an expression. A failed lookup yields null instead of throwing.
			Entity _ent = new Object() {
				public Entity getEntity() {
					try {
						return EntityArgument.m_91452_(arguments, "Player");
					} catch (CommandSyntaxException e) {
						e.printStackTrace();
						return null;
					}
				}
			}.getEntity();
			if (_ent == null)
				return;
			_ent.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				// Sorcerer is always true here, so this command only ever sets the flag and never
				// clears it.
				capability.IsJujutsuSorcerer = Sorcerer;
				capability.syncPlayerVariables(new Object() {
					public Entity getEntity() {
						try {
							return EntityArgument.m_91452_(arguments, "Player");
						} catch (CommandSyntaxException e) {
							e.printStackTrace();
							return null;
						}
					}
				}.getEntity());
			});
		}
		boolean Spirit = (true);
		{
			Entity _ent = new Object() {
				public Entity getEntity() {
					try {
						return EntityArgument.m_91452_(arguments, "Player");
					} catch (CommandSyntaxException e) {
						e.printStackTrace();
						return null;
					}
				}
			}.getEntity();
			if (_ent == null)
				return;
			_ent.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				// This write comes after the sorcerer flag was already synced, so each field
				// change triggers its own syncPlayerVariables call.
				capability.IsCursedSpirit = Spirit;
				capability.syncPlayerVariables(new Object() {
					public Entity getEntity() {
						try {
							return EntityArgument.m_91452_(arguments, "Player");
						} catch (CommandSyntaxException e) {
							e.printStackTrace();
							return null;
						}
					}
				}.getEntity());
			});
		}
		String subrace = "Hybrid";
		{
			Entity _ent = new Object() {
				public Entity getEntity() {
					try {
						return EntityArgument.m_91452_(arguments, "Player");
					} catch (CommandSyntaxException e) {
						e.printStackTrace();
						return null;
					}
				}
			}.getEntity();
			if (_ent == null)
				return;
			_ent.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.Subrace = subrace;
				capability.syncPlayerVariables(new Object() {
					public Entity getEntity() {
						try {
							return EntityArgument.m_91452_(arguments, "Player");
						} catch (CommandSyntaxException e) {
							e.printStackTrace();
							return null;
						}
					}
				}.getEntity());
			});
		}
	}
}
