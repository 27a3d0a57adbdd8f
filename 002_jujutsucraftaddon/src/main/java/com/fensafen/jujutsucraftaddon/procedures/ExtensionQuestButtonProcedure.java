/*
 * Advances a four-step quest each time the player presses the quest button, keeping progress in
 * the player's capability variables. Step 0 takes 50 Jujutsu Coins, step 1 checks for 10000 SP,
 * step 2 takes one sword, and step 3 summons a tagged boss behind a cooldown. Each press checks
 * only the current step. On success, setQuestStep writes the next step with its title and
 * description, syncs the variables and refreshes quest state, while a failed check just sends a
 * chat message. A step of 4 or more is reported as already completed.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.QuestStateService;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public class ExtensionQuestButtonProcedure {
	/**
	 * This is the boss spawn cooldown in game ticks; at 20 ticks per second, 6000 ticks is 300
	 * seconds.
	 */
	private static final int COOLDOWN_TICKS = 6000;

	public static void execute(LevelAccessor world, Entity entity) {
		if (!(entity instanceof Player player))
			return;

		// Without the capability, a default PlayerVariables is read instead. The checks then run
		// against defaults, while setQuestStep and setCooldown, which use ifPresent, write
		// nothing.
		JujutsucraftaddonModVariables.PlayerVariables vars = player.getCapability(
				JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		// The step is stored as a double, so it is rounded before the comparisons; for example,
		// 2.0 becomes 2.
		int step = (int) Math.round(vars.ExtensionQuest);
		if (step >= 4) {
			if (!player.m_9236_().m_5776_()) {
				player.m_5661_(Component.m_237113_("Extension quest already completed"), false);
			}
			return;
		}

		if (step == 0) {
			int coins = player.m_150109_().m_18947_(JujutsucraftaddonModItems.JUJUTSU_COIN.get());
			if (coins < 50) {
				if (!player.m_9236_().m_5776_()) {
					player.m_5661_(Component.m_237113_("Need 50 Jujutsu Coins"), false);
				}
				return;
			}
			ItemStack coinStack = new ItemStack(JujutsucraftaddonModItems.JUJUTSU_COIN.get());
			// Removes 50 items that match the coin by item type only, searching the inventory and
			// the player's crafting grid. The count check above guarantees that at least 50 are in
			// the inventory.
			player.m_150109_().m_36022_(candidate -> coinStack.m_41720_() == candidate.m_41720_(), 50, player.f_36095_.m_39730_());
			setQuestStep(player, 1, "Extension Quest #1", "Reach 10000 SP");
			return;
		}

		if (step == 1) {
			// SP is only checked here and is not spent.
			if (vars.sp < 10000.0) {
				if (!player.m_9236_().m_5776_()) {
					player.m_5661_(Component.m_237113_("Need 10000 SP"), false);
				}
				return;
			}
			setQuestStep(player, 2, "Extension Quest #2", "Give a Netherite Sword");
			return;
		}

		if (step == 2) {
			int swords = player.m_150109_().m_18947_(Items.f_42393_);
			if (swords < 1) {
				if (!player.m_9236_().m_5776_()) {
					player.m_5661_(Component.m_237113_("Need a Netherite Sword"), false);
				}
				return;
			}
			ItemStack swordStack = new ItemStack(Items.f_42393_);
			player.m_150109_().m_36022_(candidate -> swordStack.m_41720_() == candidate.m_41720_(), 1, player.f_36095_.m_39730_());
			setQuestStep(player, 3, "Extension Quest #3", "Defeat Itadori Yuji (Shinjuku)");
			return;
		}

		if (step == 3) {
			// This is the game time in ticks. Outside a Level it falls back to 0, so any stored
			// cooldown above 0 still blocks the spawn.
			long now = world instanceof Level level ? level.m_46467_() : 0L;
			if (now < (long) vars.ExtensionQuestCooldown) {
				// Remaining ticks are turned into whole seconds, rounded up. For example, with the
				// cooldown ending at 12000 and now at 11950, 50 ticks give 2.5, so the message
				// shows 3s.
				int secondsLeft = (int) Math.ceil((vars.ExtensionQuestCooldown - now) / 20.0);
				if (!player.m_9236_().m_5776_()) {
					player.m_5661_(Component.m_237113_("Cooldown: " + secondsLeft + "s"), false);
				}
				return;
			}

			if (world instanceof ServerLevel serverLevel) {
				// The boss is placed at the player's position shifted four blocks along +Z, with
				// the coordinates floored to a block position.
				BlockPos spawnPos = BlockPos.m_274561_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 4);
				Entity boss = JujutsucraftModEntities.ITADORI_YUJI_SHINJUKU.get().m_262496_(serverLevel, spawnPos, MobSpawnType.MOB_SUMMONED);
				if (boss != null) {
					// Persistent tags mark the boss as the quest target and store the summoning
					// player's UUID string as its owner.
					boss.getPersistentData().m_128379_("ExtensionQuestTarget", true);
					boss.getPersistentData().m_128359_("ExtensionQuestOwner", player.m_20149_());
					if (boss instanceof LivingEntity living) {
						// Both base max health and current health are set to 1000, but only when
						// the entity has the max health attribute.
						if (living.m_21204_().m_22171_(Attributes.f_22276_)) {
							AttributeInstance maxHealth = living.m_21051_(Attributes.f_22276_);
							if (maxHealth != null) {
								maxHealth.m_22100_(1000.0);
							}
							living.m_21153_(1000.0F);
						}
					}
					// The cooldown starts only after a successful spawn, so a failed spawn lets
					// the player retry at once. This method leaves the step at 3.
					setCooldown(player, now + COOLDOWN_TICKS);
					QuestStateService.refreshIfServer(player);
					if (!player.m_9236_().m_5776_()) {
						player.m_5661_(Component.m_237113_("Boss spawned"), false);
					}
				} else if (!player.m_9236_().m_5776_()) {
					player.m_5661_(Component.m_237113_("Spawn failed. Try in a different location."), false);
				}
			}
		}
	}

	/**
	 * Sets the step, title and description together and syncs them to the player, then refreshes
	 * quest state. If the capability is absent, the variables stay unchanged, but the refresh
	 * still runs.
	 */
	private static void setQuestStep(Player player, int step, String questActive, String description) {
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.ExtensionQuest = step;
			capability.QuestActive = questActive;
			capability.Description = description;
			capability.syncPlayerVariables(player);
		});
		QuestStateService.refreshIfServer(player);
	}

	private static void setCooldown(Player player, long nextAllowed) {
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.ExtensionQuestCooldown = nextAllowed;
			capability.syncPlayerVariables(player);
		});
	}
}
