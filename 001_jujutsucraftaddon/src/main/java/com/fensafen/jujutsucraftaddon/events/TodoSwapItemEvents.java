/*
 * Keeps flagged swap-target item entities from being picked up until their deadline game time.
 * They are released either at a pickup attempt or during a periodic level scan.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.util.MahoragaPerformance;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Todo's swap-target items cannot be picked up until their deadline passes. */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class TodoSwapItemEvents {
	private TodoSwapItemEvents() {
	}

	@SubscribeEvent
	public static void onItemPickup(EntityItemPickupEvent event) {
		ItemEntity item = event.getItem();
		// An expired item is released and the pickup proceeds; an unflagged item is never
		// cancelled.
		if (releaseIfExpired(item))
			return;
		if (item.getPersistentData().m_128471_("jjku_todo_swap_target"))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onLevelTick(TickEvent.LevelTickEvent event) {
		long perfStart = event.level.m_5776_() ? 0L : MahoragaPerformance.start();
		try {
			if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level))
				return;
			int interval = GameChangeManager.getValueInt("performance.todo_item_scan_ticks", 20);
			// The scan interval comes from GameChangeManager, default 20 ticks, and is clamped to
			// at least 1 so the modulo never divides by zero.
			if (level.m_46467_() % Math.max(1, interval) != 0L) return;
			for (Entity entity : level.m_8583_()) {
				if (entity instanceof ItemEntity item && item.getPersistentData().m_128471_("jjku_todo_swap_target"))
					releaseIfExpired(item);
			}
		} finally {
			MahoragaPerformance.event("TodoSwapItemEvents", perfStart);
		}
	}

	private static boolean releaseIfExpired(ItemEntity item) {
		// Returns false for unflagged items or before the deadline; a missing deadline reads as 0,
		// so such an item is released at once.
		if (!item.getPersistentData().m_128471_("jjku_todo_swap_target") || item.m_9236_().m_46467_() < item.getPersistentData().m_128454_("jjku_todo_swap_deadline"))
			return false;
		// Both markers are removed so the item is treated as ordinary afterwards.
		item.m_32060_();
		item.getPersistentData().m_128473_("jjku_todo_swap_target");
		item.getPersistentData().m_128473_("jjku_todo_swap_deadline");
		return true;
	}
}
