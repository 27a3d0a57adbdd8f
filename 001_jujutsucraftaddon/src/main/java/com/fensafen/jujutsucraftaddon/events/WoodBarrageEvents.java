/*
 * Tracks Wood Barrage and Wood Fragment entities as they join server levels, and when a player
 * dies, logs out or changes dimension, cancels that player's barrage technique and discards the
 * tracked entities they own. The join handler fills a weakly keyed set. clear reads a snapshot of
 * that set, keeps only entities still live on the player's server and owned by them, and discards
 * the matches in a second pass.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.entity.WoodBarrageEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodFragmentEntity;
import com.fensafen.jujutsucraftaddon.util.WoodBarrageTechnique;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cleans up Wood Shooting Barrage projectiles on death, logout and dimension
 * change. A tracked set of live projectiles lets the cancel path discard them
 * without scanning the world.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class WoodBarrageEvents {

	/**
	 * Weak keys let entries vanish once an entity is garbage-collected, so nothing removes them
	 * explicitly and the set may hold stale, removed entities.
	 */
	private static final Set<Entity> LIVE =
			Collections.newSetFromMap(
					new WeakHashMap<Entity, Boolean>());

	private WoodBarrageEvents() {}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void join(EntityJoinLevelEvent event) {
		// Client-side levels are skipped so only server entities are tracked.
		if (event.getLevel().m_5776_()) return;
		if (event.getEntity() instanceof WoodBarrageEntity
				|| event.getEntity() instanceof WoodFragmentEntity)
			LIVE.add(event.getEntity());
	}

	public static void clear(ServerPlayer player) {
		WoodBarrageTechnique.cancel(player);
		List<Entity> mine = new ArrayList<>();
		// Iterates a copy of LIVE rather than the set itself.
		for (Entity e : new ArrayList<>(LIVE)) {
			// Skips entities on another server's level and entities whose UUID lookup no longer
			// returns this same instance, such as ones already removed.
			if (!(e.m_9236_() instanceof ServerLevel sl) || sl.m_7654_() != player.f_8924_
					|| sl.m_8791_(e.m_20148_()) != e) continue;
			if (e instanceof WoodBarrageEntity l && l.ownedBy(player.m_20148_())) mine.add(l);
			// A fragment counts only if its persistent tag names the wood_shooting_barrage
			// ability, so fragments the player made with other abilities survive.
			if (e instanceof WoodFragmentEntity f
					&& f.ownedBy(player.m_20148_())
					&& "wood_shooting_barrage".equals(
							f.getPersistentData().m_128461_("jjkur_gc_carrier_ability")))
				mine.add(f);
		}
		// Discarding happens after the scan, so the loop above never sees the results of its own
		// removals.
		for (Entity e : mine) e.m_146870_();
	}

	@SubscribeEvent
	public static void death(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) clear(player);
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) clear(player);
	}

	@SubscribeEvent
	public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) clear(player);
	}
}
