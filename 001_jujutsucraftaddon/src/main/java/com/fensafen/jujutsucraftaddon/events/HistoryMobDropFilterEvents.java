package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Removes Sukuna fingers from the drops of history mobs so the player cannot
 * farm them.
 * Also limits Sukuna finger drops of other non-player mobs to a single finger,
 * kept at a probability specified by the {@code finger.drop_chance}
 * game-change value.
 *
 * <p>
 * History mobs are defined as any entity whose persistent data contains
 * the flag {@code jjku_history_mob} ({@code true}).
 *
 * <p>
 * The handlers run at {@link EventPriority#LOWEST} so they execute after
 * the other handlers and see the entire drop list.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class HistoryMobDropFilterEvents {

	private HistoryMobDropFilterEvents() {
	}

	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
	public static void onHistoryMobDrops(LivingDropsEvent event) {
		if (event.isCanceled()) {
			return;
		}
		if (event.getEntity().m_9236_().m_5776_()) {
			return; // server-only
		}
		if (!event.getEntity().getPersistentData().m_128471_("jjku_history_mob")) {
			return;
		}

		// Removes every finger entity by item identity, whatever its stack count.
		event.getDrops().removeIf(ie -> ie.m_32055_()
				.m_41720_() == JujutsucraftModItems.SUKUNA_FINGER.get());
	}

	/**
	 * Keeps at most one Sukuna finger in the drops of non-player mobs, with the
	 * percentage chance given by the game change {@code "finger.drop_chance"}.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
	public static void onRareFingerDrops(LivingDropsEvent event) {
		LivingEntity entity = event.getEntity();

		if (event.isCanceled() ||
				entity.m_9236_().m_5776_() ||
				entity instanceof Player)
			return;

		// Gamerule guard: feature disabled → drops stay unchanged
		if (!entity.m_9236_().m_46469_()
				.m_46207_(JujutsucraftaddonModGameRules.JJKU_RARE_SUKUNA_FINGERS)) {
			return;
		}

		// Skip stevenson screen
		if (entity.m_6095_() == JujutsucraftModEntities.STEVENSON_SCREEN.get()) {
			return;
		}

		Item finger = JujutsucraftModItems.SUKUNA_FINGER
				.get();

		// Only the first finger entity found is kept for a possible re-add. The others are
		// discarded for good.
		ItemEntity keep = null;
		java.util.Iterator<ItemEntity> it = event.getDrops().iterator();
		while (it.hasNext()) {
			ItemEntity ie = it.next();
			if (ie.m_32055_().m_150930_(finger)) {
				if (keep == null)
					keep = ie;
			}
		}

		if (keep == null)
			return;

		// Remove all finger entities to regulate
		java.util.Iterator<ItemEntity> it2 = event.getDrops().iterator();
		while (it2.hasNext()) {
			ItemEntity ie = it2.next();
			if (ie.m_32055_().m_150930_(finger)) {
				it2.remove();
			}
		}

		// pct is a percentage from 0 to 100, and the default 1.0 means a 1% chance. Example: with
		// pct 25, a roll in [0, 100) below 25 keeps one finger.
		double pct = GameChangeManager.getValue("finger.drop_chance",
				1.0);

		// Roll 0-100
		double roll = entity.m_217043_().m_188500_() * 100.0;
		if (roll < pct) {
			// The count is forced to 1, so a multi-finger stack becomes a single finger.
			keep.m_32055_().m_41764_(1);
			event.getDrops().add(keep);
		}
	}
}
