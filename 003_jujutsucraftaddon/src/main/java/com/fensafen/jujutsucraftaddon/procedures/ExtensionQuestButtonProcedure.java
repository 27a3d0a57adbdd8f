/*
 * Drives a staged extension quest from one button, keeping the current step as a number in the
 * player capability. Steps 0 to 2 each check a requirement, take any payment, and advance the step
 * along with the QuestActive and Description text. Step 3 never advances here: it is gated by a
 * game-tick cooldown and spawns a tagged boss near the player. From step 4 on, the quest reports
 * as finished. A failed check only sends a message, so pressing again retries the same step.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public class ExtensionQuestButtonProcedure {
	/**
	 * 6000 ticks is 300 seconds at 20 ticks per second.
	 */
	private static final int COOLDOWN_TICKS = 6000;

	public static void execute(LevelAccessor world, Entity entity) {
		if (!(entity instanceof Player player))
			return;

		JujutsucraftaddonModVariables.PlayerVariables vars = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		// The stored step is a double, so it is rounded to the nearest int; a negative value
		// matches no branch and the press does nothing.
		int step = (int) Math.round(vars.ExtensionQuest);

		if (step >= 4) {
			if (!player.level().isClientSide())
				player.displayClientMessage(Component.literal("Extension quest already completed"), false);
			return;
		}

		if (step == 0) {
			int coins = player.getInventory().countItem(JujutsucraftaddonModItems.JUJUTSU_COIN.get());
			if (coins < 50) {
				if (!player.level().isClientSide())
					player.displayClientMessage(Component.literal("Need 50 Jujutsu Coins"), false);
				return;
			}
			ItemStack stackToRemove = new ItemStack(JujutsucraftaddonModItems.JUJUTSU_COIN.get());
			player.getInventory().clearOrCountMatchingItems(p -> stackToRemove.getItem() == p.getItem(), 50, player.inventoryMenu.getCraftSlots());
			setQuestStep(player, 1, "Extension Quest #1", "Reach 10000 SP");
			return;
		}

		if (step == 1) {
			// SP is only checked here, not spent.
			if (vars.sp < 10000) {
				if (!player.level().isClientSide())
					player.displayClientMessage(Component.literal("Need 10000 SP"), false);
				return;
			}
			setQuestStep(player, 2, "Extension Quest #2", "Give a Netherite Sword");
			return;
		}

		if (step == 2) {
			int swords = player.getInventory().countItem(Items.NETHERITE_SWORD);
			if (swords < 1) {
				if (!player.level().isClientSide())
					player.displayClientMessage(Component.literal("Need a Netherite Sword"), false);
				return;
			}
			ItemStack stackToRemove = new ItemStack(Items.NETHERITE_SWORD);
			player.getInventory().clearOrCountMatchingItems(p -> stackToRemove.getItem() == p.getItem(), 1, player.inventoryMenu.getCraftSlots());
			setQuestStep(player, 3, "Extension Quest #3", "Defeat Itadori Yuji (Shinjuku)");
			return;
		}

		if (step == 3) {
			// The stored cooldown is an absolute game tick, the first one at which another spawn
			// is allowed; when world is not a Level, 0 is used as the current tick.
			long currentTick = world instanceof Level level ? level.getGameTime() : 0L;
			long nextAvailable = (long) vars.ExtensionQuestCooldown;
			if (currentTick < nextAvailable) {
				// Example: a cooldown of 12000 at tick 10999 leaves 1001 ticks, 1001 / 20 = 50.05,
				// rounded up to 51 seconds.
				int secondsLeft = (int) Math.ceil((vars.ExtensionQuestCooldown - currentTick) / 20.0);
				if (!player.level().isClientSide())
					player.displayClientMessage(Component.literal("Cooldown: " + secondsLeft + "s"), false);
				return;
			}

			if (world instanceof ServerLevel serverLevel) {
				// The boss appears four blocks along +Z from the player's position.
				BlockPos spawnPos = BlockPos.containing(player.getX(), player.getY(), player.getZ() + 4);
				Entity boss = JujutsucraftModEntities.ITADORI_YUJI_SHINJUKU.get().spawn(serverLevel, spawnPos, MobSpawnType.MOB_SUMMONED);
				if (boss != null) {
					// These tags mark the boss as the quest target and record the owning player's
					// UUID as a string in its persistent NBT.
					boss.getPersistentData().putBoolean("ExtensionQuestTarget", true);
					boss.getPersistentData().putString("ExtensionQuestOwner", player.getStringUUID());

					// Setting only the base value would not change current health, so health is
					// also filled to the new 1000 maximum.
					if (boss instanceof LivingEntity livingBoss && livingBoss.getAttributes().hasAttribute(Attributes.MAX_HEALTH)) {
						livingBoss.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
						livingBoss.setHealth(1000.0f);
					}
				}
			}

			// The cooldown restarts whether or not a boss was spawned, for example when world is
			// not a ServerLevel.
			setCooldown(player, currentTick + COOLDOWN_TICKS);
			if (!player.level().isClientSide())
				player.displayClientMessage(Component.literal("Boss spawned"), false);
		}
	}

	/**
	 * Writes the step, title and description in one capability update and syncs once.
	 */
	private static void setQuestStep(Player player, int step, String questActive, String description) {
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.ExtensionQuest = step;
			capability.QuestActive = questActive;
			capability.Description = description;
			capability.syncPlayerVariables(player);
		});
	}

	private static void setCooldown(Player player, long nextAllowed) {
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.ExtensionQuestCooldown = nextAllowed;
			capability.syncPlayerVariables(player);
		});
	}
}
