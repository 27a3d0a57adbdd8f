/*
 * Runs a command that turns the targeted player into a cursed spirit. A guard first refuses
 * targets that HeavenlyRestrictionRaceGuard flags and tells them why. Otherwise, the base mod's
 * profession is cleared, the race flags in persistent data are switched, and reverse cursed
 * technique is kept or stripped according to a game rule. The "Player" argument is resolved again
 * at each step, and each time a selector error is printed and swallowed.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.HeavenlyRestrictionRaceGuard;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class ChangeRaceProcedureSpiritProcedure {
	public static void execute(LevelAccessor world, CommandContext<CommandSourceStack> arguments) {
		try {
			// The refusal goes to the target's action bar, not to whoever ran the command.
			if (HeavenlyRestrictionRaceGuard.wouldCreateFatalRace(EntityArgument.m_91452_(arguments, "Player"))) {
				if (EntityArgument.m_91452_(arguments, "Player") instanceof Player _player) {
					_player.m_5661_(Component.m_237113_("Heavenly Restriction cannot become a Cursed Spirit.")
							.m_130940_(ChatFormatting.RED), true);
				}
				return;
			}
		} catch (CommandSyntaxException e) {
			e.printStackTrace();
			return;
		}
		if ((new Object() {
			public Entity getEntity() {
				try {
					return EntityArgument.m_91452_(arguments, "Player");
				} catch (CommandSyntaxException e) {
					e.printStackTrace();
				}
				return null;
			}
		}.getEntity()) != null) {
			{
				// -1 is written to the base mod's PlayerProfession and then pushed out through
				// syncPlayerVariables.
				final double _setval = -1;
				new Object() {
					public Entity getEntity() {
						try {
							return EntityArgument.m_91452_(arguments, "Player");
						} catch (CommandSyntaxException e) {
							e.printStackTrace();
						}
						return null;
					}
				}.getEntity().getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.PlayerProfession = _setval;
					capability.syncPlayerVariables(new Object() {
						public Entity getEntity() {
							try {
								return EntityArgument.m_91452_(arguments, "Player");
							} catch (CommandSyntaxException e) {
								e.printStackTrace();
							}
							return null;
						}
					}.getEntity());
				});
			}
			{
				Entity _ent = new Object() {
					public Entity getEntity() {
						try {
							return EntityArgument.m_91452_(arguments, "Player");
						} catch (CommandSyntaxException e) {
							e.printStackTrace();
						}
						return null;
					}
				}.getEntity();
				// Exactly one of the three race flags ends up true, whatever the target had
				// before.
				_ent.getPersistentData().m_128379_("JujutsuSorcerer", (boolean) (false));
				_ent.getPersistentData().m_128379_("CurseUser", (boolean) (false));
				_ent.getPersistentData().m_128379_("CursedSpirit", (boolean) (true));
			}
			Entity target = new Object() {
				public Entity getEntity() {
					try {
						return EntityArgument.m_91452_(arguments, "Player");
					} catch (CommandSyntaxException e) {
						e.printStackTrace();
					}
					return null;
				}
			}.getEntity();
			// With the rule off, the target loses any active reverse cursed technique effect and
			// its persistent RCT value is set to 0. With the rule on, both are left as they are.
			// Either way, the rule's value is stored as rctspirit in the addon capability.
			boolean spiritRctEnabled = world.m_6106_().m_5470_().m_46207_(JujutsucraftaddonModGameRules.JJKU_CURSED_SPIRIT_RCT);
			if (!spiritRctEnabled && target instanceof LivingEntity livingTarget) {
				livingTarget.m_21195_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
			}
			if (target != null) {
				if (!spiritRctEnabled) {
					target.getPersistentData().m_128347_("RCT", 0);
				}
				target.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.rctspirit = spiritRctEnabled;
					capability.syncPlayerVariables(target);
				});
			}
		}
	}
}
