/*
 * Applies chance-based penalties to the target entity when the source entity hits it, driven by
 * the source's selected curse technique, its addon clan, and the registry id of the item in the
 * source's m_21205_ slot. Technique names are read from the jujutsucraft player capability and
 * clan names from the addon capability, each falling back to a fresh PlayerVariables when the
 * capability is absent. The "Confiscation" and "Guilty" branches exclude each other. The gavel
 * checks then run on every call, whichever technique branch was taken. Effects and commands only
 * apply where the level's m_5776_ is false.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.RegistryIdSafety;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;

public class ConfiscationAndGuiltyProcedure {
	public static void execute(LevelAccessor world, Entity entity, Entity sourceentity) {
		if (entity == null || sourceentity == null) {
			return;
		}
		// The Confiscation branch strips the target's held item or, if there is nothing to strip,
		// gives it the unstable effect.
		if (sourceentity
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerSelectCurseTechniqueName
				.equals("Confiscation")) {
			// Non-Higuruma sources roll at 5%. The else-if below gives Higuruma sources 10%.
			if (!sourceentity
					.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).Clans.equals("Higuruma")) {
				if (Math.random() <= 0.05) {
					// The target counts as holding something when the item of its m_21205_ stack
					// differs from the item of ItemStack.f_41583_. Entities that are not
					// LivingEntity are compared with f_41583_ itself and so fall into the else
					// branch.
					if ((entity instanceof LivingEntity livingEntity ? livingEntity.m_21205_()
							: ItemStack.f_41583_).m_41720_() != ItemStack.f_41583_.m_41720_()) {
						if (entity instanceof LivingEntity livingEntity) {
							// The main hand is overwritten with a one-count stack built from
							// Blocks.f_50016_. The old stack is not dropped or returned anywhere.
							ItemStack heldItem = new ItemStack(Blocks.f_50016_).m_41777_();
							heldItem.m_41764_(1);
							livingEntity.m_21008_(InteractionHand.MAIN_HAND, heldItem);
							if (livingEntity instanceof Player player) {
								player.m_150109_().m_6596_();
							}
						}
					} else {
						// With nothing to take, the penalty becomes a command run as the target,
						// so @s resolves to the target itself.
						if ((entity instanceof LivingEntity livingEntity ? livingEntity.m_21205_()
								: ItemStack.f_41583_).m_41720_() == ItemStack.f_41583_.m_41720_()) {
							Entity commandEntity = entity;
							if (!commandEntity.m_9236_().m_5776_()
									&& commandEntity.m_9236_() instanceof ServerLevel serverLevel) {
								Commands commands = serverLevel.m_7654_().m_129892_();
								// The source sits at the target's position and rotation with
								// permission level 4, which lets the effect command run whatever
								// the target's own permissions are.
								CommandSourceStack source = new CommandSourceStack(CommandSource.f_80164_,
										commandEntity.m_20182_(), commandEntity.m_20155_(), serverLevel, 4,
										commandEntity.m_7755_().getString(), commandEntity.m_5446_(),
										serverLevel.m_7654_(), commandEntity);
								// The arguments are 15 seconds, amplifier 0 and hidden particles.
								// Running the command again within that window reapplies the
								// effect.
								commands.m_230957_(source,
										"execute as @s run effect give @s jujutsucraft:unstable 15 0 true");
							}
						}
					}
				}
			} else if (sourceentity
					.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).Clans.equals("Higuruma")) {
				// Same outcome as the non-Higuruma branch, but with double the chance.
				if (Math.random() <= 0.1) {
					if ((entity instanceof LivingEntity livingEntity ? livingEntity.m_21205_()
							: ItemStack.f_41583_).m_41720_() != ItemStack.f_41583_.m_41720_()) {
						if (entity instanceof LivingEntity livingEntity) {
							ItemStack heldItem = new ItemStack(Blocks.f_50016_).m_41777_();
							heldItem.m_41764_(1);
							livingEntity.m_21008_(InteractionHand.MAIN_HAND, heldItem);
							if (livingEntity instanceof Player player) {
								player.m_150109_().m_6596_();
							}
						}
					} else {
						if ((entity instanceof LivingEntity livingEntity ? livingEntity.m_21205_()
								: ItemStack.f_41583_).m_41720_() == ItemStack.f_41583_.m_41720_()) {
							Entity commandEntity = entity;
							if (!commandEntity.m_9236_().m_5776_()
									&& commandEntity.m_9236_() instanceof ServerLevel serverLevel) {
								Commands commands = serverLevel.m_7654_().m_129892_();
								CommandSourceStack source = new CommandSourceStack(CommandSource.f_80164_,
										commandEntity.m_20182_(), commandEntity.m_20155_(), serverLevel, 4,
										commandEntity.m_7755_().getString(), commandEntity.m_5446_(),
										serverLevel.m_7654_(), commandEntity);
								commands.m_230957_(source,
										"execute as @s run effect give @s jujutsucraft:unstable 15 0 true");
							}
						}
					}
				}
			}
		} else {
			if (sourceentity
					.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerSelectCurseTechniqueName
					.equals("Guilty")) {
				if (!sourceentity
						.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).Clans.equals("Higuruma")) {
					// Guilty (non-Higuruma): a 1% roll applies MobEffects.f_19613_. Otherwise an
					// independent second Math.random call gives a 2% roll for the cooldown_time
					// command, so the overall odds are 0.99 × 0.02 = 1.98%.
					if (Math.random() <= 0.01) {
						if (entity instanceof LivingEntity livingEntity && !livingEntity.m_9236_().m_5776_()) {
							// 500 ticks is 25 seconds. The amplifier is one above what
							// ProcedureSafety.getEffectAmplifier returns for the same effect on
							// the target, so the level rises with each successful roll.
							livingEntity.m_7292_(new MobEffectInstance(
									MobEffects.f_19613_, 500,
									(entity instanceof LivingEntity mobEntity
											? ProcedureSafety.getEffectAmplifier(mobEntity, MobEffects.f_19613_)
											: 0) + 1,
									false, false));
						}
					} else if (Math.random() <= 0.02) {
						// Reached only after the first roll has failed. The command form is used
						// here so the jujutsucraft effect can be named by its id.
						Entity commandEntity = entity;
						if (!commandEntity.m_9236_().m_5776_()
								&& commandEntity.m_9236_() instanceof ServerLevel serverLevel) {
							Commands commands = serverLevel.m_7654_().m_129892_();
							CommandSourceStack source = new CommandSourceStack(CommandSource.f_80164_,
									commandEntity.m_20182_(), commandEntity.m_20155_(), serverLevel, 4,
									commandEntity.m_7755_().getString(), commandEntity.m_5446_(), serverLevel.m_7654_(),
									commandEntity);
							commands.m_230957_(source,
									"execute as @s run effect give @s jujutsucraft:cooldown_time 15 0 true");
						}
					}
				} else if (sourceentity
						.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).Clans.equals("Higuruma")) {
					// Higuruma sources get 5% for the effect, then 10% on a fresh roll, for an
					// overall 0.95 × 0.1 = 9.5% chance of cooldown_time.
					if (Math.random() <= 0.05) {
						if (entity instanceof LivingEntity livingEntity && !livingEntity.m_9236_().m_5776_()) {
							livingEntity.m_7292_(new MobEffectInstance(
									MobEffects.f_19613_, 500,
									(entity instanceof LivingEntity mobEntity
											? ProcedureSafety.getEffectAmplifier(mobEntity, MobEffects.f_19613_)
											: 0) + 1,
									false, false));
						}
					} else if (Math.random() <= 0.1) {
						Entity commandEntity = entity;
						if (!commandEntity.m_9236_().m_5776_()
								&& commandEntity.m_9236_() instanceof ServerLevel serverLevel) {
							Commands commands = serverLevel.m_7654_().m_129892_();
							CommandSourceStack source = new CommandSourceStack(CommandSource.f_80164_,
									commandEntity.m_20182_(), commandEntity.m_20155_(), serverLevel, 4,
									commandEntity.m_7755_().getString(), commandEntity.m_5446_(), serverLevel.m_7654_(),
									commandEntity);
							commands.m_230957_(source,
									"execute as @s run effect give @s jujutsucraft:cooldown_time 15 0 true");
						}
					}
				}
			}
		}
		// The gavel id is compared as a string from RegistryIdSafety.idOf. A source that is not a
		// LivingEntity is checked against ItemStack.f_41583_ and matches none of the ids.
		if (RegistryIdSafety.idOf(sourceentity instanceof LivingEntity livingEntity ? livingEntity.m_21205_()
				: ItemStack.f_41583_)
				.equals("jujutsucraft:gavel")) {
			if (entity instanceof LivingEntity livingEntity && !livingEntity.m_9236_().m_5776_()) {
				// Each gavel effect lasts 60 ticks (3 seconds) and uses the same one-above-current
				// amplifier rule as the Guilty effect.
				livingEntity.m_7292_(new MobEffectInstance(
						MobEffects.f_19597_, 60,
						(entity instanceof LivingEntity mobEntity
								? ProcedureSafety.getEffectAmplifier(mobEntity, MobEffects.f_19597_)
								: 0) + 1,
						false, false));
			}
		} else if (RegistryIdSafety.idOf(sourceentity instanceof LivingEntity livingEntity ? livingEntity.m_21205_()
				: ItemStack.f_41583_)
				.equals("jujutsucraft:gavel_long")) {
			// gavel_long only takes effect while the source's selected technique is exactly
			// "Knockback Attack". Any other technique makes this hit do nothing here.
			if (sourceentity
					.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerSelectCurseTechniqueName
					.equals("Knockback Attack")) {
				if (entity instanceof LivingEntity livingEntity && !livingEntity.m_9236_().m_5776_()) {
					livingEntity.m_7292_(new MobEffectInstance(
							MobEffects.f_19610_, 60,
							(entity instanceof LivingEntity mobEntity
									? ProcedureSafety.getEffectAmplifier(mobEntity, MobEffects.f_19610_)
									: 0) + 1,
							false, false));
				}
			}
		} else if (RegistryIdSafety.idOf(sourceentity instanceof LivingEntity livingEntity ? livingEntity.m_21205_()
				: ItemStack.f_41583_)
				.equals("jujutsucraft:gavel_big")) {
			// gavel_big applies MobEffects.f_19604_ with the same 60-tick, stacking amplifier
			// pattern.
			if (entity instanceof LivingEntity livingEntity && !livingEntity.m_9236_().m_5776_()) {
				livingEntity.m_7292_(new MobEffectInstance(
						MobEffects.f_19604_, 60,
						(entity instanceof LivingEntity mobEntity
								? ProcedureSafety.getEffectAmplifier(mobEntity, MobEffects.f_19604_)
								: 0) + 1,
						false, false));
			}
		}
	}
}
