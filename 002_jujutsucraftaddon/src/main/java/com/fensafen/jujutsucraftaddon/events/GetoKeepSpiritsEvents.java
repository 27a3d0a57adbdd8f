/*
 * Keeps a Geto user's cursed spirits across death when the level's keep-spirits rule is on. On a
 * server-side death it records friend_num, the capability's body stack and the inventory
 * spirit-ball count. These go both into static UUID-keyed maps stamped with a time and under
 * jjku_saved_geto_* persistent keys that the clone handler reads, and then GetoSpiritRules
 * snapshots the stored spirits. The drops handler removes cursed spirit balls from the death
 * drops, and the consume methods hand out and clear the map entries.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.util.GetoSpiritRules;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class GetoKeepSpiritsEvents {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The two save maps share one timestamp per player in SAVED_TIMESTAMPS; that stamp is kept
	 * while either map still holds the player.
	 */
	private static final ConcurrentHashMap<UUID, ItemStack> SAVED_BODY_SPIRITS = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<UUID, Integer> SAVED_INVENTORY_SPIRITS = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<UUID, Long> SAVED_TIMESTAMPS = new ConcurrentHashMap<>();

	private static final long EXPIRY_TICKS = 6000L;

	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onLivingDeath(LivingDeathEvent event) {
		if (!(event.getEntity() instanceof Player player)) return;

		// Only run on server side
		if (player.m_9236_().m_5776_()) return;

		boolean keepSpirits = GetoSpiritRules.isKeepSpiritsEnabled(player.m_9236_());
		if (!keepSpirits) return;

		JujutsucraftModVariables.PlayerVariables jjc = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).resolve().orElse(null);
		if (jjc == null) {
			LOGGER.warn("GetoKeepSpiritsEvents: player variables null on death");
			return;
		}

		if (!GetoSpiritRules.isGetoUser(jjc)) return;

		// Stale entries are pruned only here, so only when some Geto user dies with the rule on.
		cleanupExpired(player.m_9236_().m_46467_());

		double friendNum = player.getPersistentData().m_128459_("friend_num");
		// A friend_num of 0 is not saved; a nonzero value goes to persistent data, where the clone
		// handler reads it back, and to the capability's friend_num_keep, which is then synced.
		if (friendNum != 0.0) {
			player.getPersistentData().m_128347_("jjku_saved_geto_friend_num", friendNum);
			player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
				cap.friend_num_keep = friendNum;
				cap.syncPlayerVariables(player);
			});
		}

		// A null BodyItem becomes the empty stack, so nothing is saved; only a non-empty stack
		// with a positive count is stored in the map and in jjku_saved_geto_body.
		ItemStack body = jjc.BodyItem != null ? jjc.BodyItem.m_41777_() : ItemStack.f_41583_;
		if (!body.m_41619_() && body.m_41613_() > 0) {
			SAVED_BODY_SPIRITS.put(player.m_20148_(), body);
			SAVED_TIMESTAMPS.put(player.m_20148_(), player.m_9236_().m_46467_());
			player.getPersistentData().m_128365_("jjku_saved_geto_body", body.m_41739_(new CompoundTag()));
			LOGGER.info("GetoKeepSpiritsEvents: Saved {} body spirits for player {}", body.m_41613_(), player.m_7755_().getString());
		}

		int invCount = countInventorySpirits(player);
		if (invCount > 0) {
			SAVED_INVENTORY_SPIRITS.put(player.m_20148_(), invCount);
			SAVED_TIMESTAMPS.put(player.m_20148_(), player.m_9236_().m_46467_());
			player.getPersistentData().m_128405_("jjku_saved_geto_inv", invCount);
			LOGGER.info("GetoKeepSpiritsEvents: Saved {} inventory spirits for player {}", invCount, player.m_7755_().getString());
		}

		GetoSpiritRules.snapshotStoredSpirits(player);

		LOGGER.info("GetoKeepSpiritsEvents: Completed spirit save for player {} (friendNum={}, body={}, inv={})", player.m_7755_().getString(), friendNum, body.m_41613_(), invCount);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onLivingDrops(LivingDropsEvent event) {
		if (!(event.getEntity() instanceof Player player)) return;

		if (player.m_9236_().m_5776_()) return;

		boolean keepSpirits = GetoSpiritRules.isKeepSpiritsEnabled(player.m_9236_());
		if (!keepSpirits) return;

		var caps = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
		if (!GetoSpiritRules.isGetoUser(caps)) return;

		// Drops are left untouched when the player has neither a body spirit nor spirit balls in
		// the inventory.
		if (!hasAnySpirits(caps, player)) return;

		event.getDrops().removeIf(drop -> {
			return isCursedSpiritBall(drop);
		});
	}

	/**
	 * Returns the empty stack when nothing is saved; the shared timestamp is dropped only if no
	 * inventory count remains for the same player.
	 */
	public static ItemStack consumeSavedBodySpirits(UUID playerUuid) {
		ItemStack saved = SAVED_BODY_SPIRITS.remove(playerUuid);
		if (!SAVED_INVENTORY_SPIRITS.containsKey(playerUuid)) SAVED_TIMESTAMPS.remove(playerUuid);
		return saved == null ? ItemStack.f_41583_ : saved;
	}

	public static int consumeSavedInventorySpirits(UUID playerUuid) {
		Integer saved = SAVED_INVENTORY_SPIRITS.remove(playerUuid);
		if (!SAVED_BODY_SPIRITS.containsKey(playerUuid)) SAVED_TIMESTAMPS.remove(playerUuid);
		// A missing entry gives 0, and a negative stored count is clamped to 0.
		return saved == null ? 0 : Math.max(saved, 0);
	}

	private static boolean hasAnySpirits(JujutsucraftModVariables.PlayerVariables jjc, Player player) {
		if (jjc.BodyItem != null && !jjc.BodyItem.m_41619_() && jjc.BodyItem.m_41613_() > 0) return true;
		return GetoSpiritRules.countSpiritBallsInInventory(player) > 0;
	}

	private static void cleanupExpired(long currentTime) {
		SAVED_TIMESTAMPS.forEach((uuid, savedTime) -> {
			// The comparison is strict: an entry saved at 1000 survives at currentTime 7000
			// (difference 6000) and is removed at 7001. Removing from a ConcurrentHashMap inside
			// its own forEach is permitted.
			if (currentTime - savedTime > EXPIRY_TICKS) {
				SAVED_BODY_SPIRITS.remove(uuid);
				SAVED_INVENTORY_SPIRITS.remove(uuid);
				SAVED_TIMESTAMPS.remove(uuid);
			}
		});
	}

	private static int countInventorySpirits(Player player) {
		return GetoSpiritRules.countSpiritBallsInInventory(player);
	}

	private static boolean isCursedSpiritBall(ItemEntity drop) {
		// Null or empty drops never match; otherwise the item's registry id must equal
		// jujutsucraft:cursed_spirit_ball.
		if (drop == null || drop.m_32055_() == null || drop.m_32055_().m_41619_()) return false;
		ResourceLocation key = ForgeRegistries.ITEMS.getKey(drop.m_32055_().m_41720_());
		return key != null && "jujutsucraft:cursed_spirit_ball".equals(key.toString());
	}
}
