/*
 * Completes the Rejected Zenin trial. rewardPlayer first clears the quest's persistent-data flags
 * and its display through clearQuest, then sets RejectedZeninQuestComplete in the synced player
 * variables. It then hands over a mythic clan changer item, dropping it at the player's position
 * when the inventory can't take it.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.QuestDisplaySource;
import com.fensafen.jujutsucraftaddon.util.QuestStateService;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class RejectedZeninQuestEvents {
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// no-op
	}

	@SubscribeEvent
	public static void onEntityDeath(LivingDeathEvent event) {
		// no-op
	}

	private static void rewardPlayer(ServerPlayer player) {
		// Clearing runs first, so the active flag and target are gone before completion is
		// recorded and announced.
		clearQuest(player);
		player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.ifPresent(capability -> {
					capability.RejectedZeninQuestComplete = true;
					capability.syncPlayerVariables(player);
				});
		QuestStateService.clearDisplay(player, QuestDisplaySource.REJECTED_ZENIN);
		Item rewardItem = Objects.requireNonNull(JujutsucraftaddonModItems.MYTHIC_CLAN_CHANGER.get());
		ItemStack reward = new ItemStack(rewardItem);
		// When the inventory add reports failure, the same stack is spawned as an item entity at
		// the player's coordinates, so the reward still reaches the world.
		boolean added = player.m_150109_().m_36054_(reward);
		if (!added) {
			Level level = Objects.requireNonNull(player.m_9236_());
			ItemEntity drop = new ItemEntity(level, player.m_20185_(), player.m_20186_(), player.m_20189_(), reward);
			level.m_7967_(drop);
		}
		Component completeMessage = text("Rejected Zenin trial completed permanently");
		player.m_5661_(completeMessage, false);
	}

	/**
	 * Turns off the active flag and removes the stored target UUID key; only server players also
	 * get their quest display cleared and refreshed.
	 */
	private static void clearQuest(Player player) {
		player.getPersistentData().m_128379_("JJKU_RejectedZeninQuestActive", false);
		player.getPersistentData().m_128473_("RejectedZeninQuestTargetUUID");
		if (player instanceof ServerPlayer serverPlayer) {
			QuestStateService.clearDisplay(serverPlayer, QuestDisplaySource.REJECTED_ZENIN);
			QuestStateService.refresh(serverPlayer);
		}
	}

	@Nonnull
	private static Component text(String value) {
		return Objects.requireNonNull(Component.m_237113_(value == null ? "" : value));
	}

	@Nonnull
	private static UUID uuid(String value) {
		// UUID.fromString throws IllegalArgumentException on a malformed string, so callers need a
		// valid UUID text.
		return Objects.requireNonNull(UUID.fromString(value));
	}
}
