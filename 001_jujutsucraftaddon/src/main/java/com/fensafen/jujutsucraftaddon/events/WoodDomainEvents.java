/*
 * Routes living-entity lifecycle events into WoodDomainTechnique. Each server-side living tick
 * runs its check. Death, logout, dimension travel and leaving a server level each cancel the
 * affected entity's field, and server shutdown passes the server to stop.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.util.WoodDomainTechnique;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Domain triggers for the Wood Technique field: a server-side check every
 * living tick, and cancellation on death, logout, dimension travel and
 * leaving the level.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class WoodDomainEvents {

	private WoodDomainEvents() {}

	@SubscribeEvent
	public static void tick(LivingEvent.LivingTickEvent event) {
		// Client-side ticks are ignored, so check runs only on the server.
		if (!event.getEntity().m_9236_().m_5776_())
			WoodDomainTechnique.check(event.getEntity());
	}

	@SubscribeEvent
	public static void death(LivingDeathEvent event) {
		// Fires for every dying living entity, not just players, with no side check.
		WoodDomainTechnique.cancel(event.getEntity());
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		WoodDomainTechnique.cancel(event.getEntity());
	}

	@SubscribeEvent
	public static void travel(EntityTravelToDimensionEvent event) {
		// The travel event covers all entities; only living ones are passed to cancel.
		if (event.getEntity() instanceof LivingEntity owner)
			WoodDomainTechnique.cancel(owner);
	}

	@SubscribeEvent
	public static void leave(EntityLeaveLevelEvent event) {
		// Leaving a level is handled only on the server and only for living entities.
		if (!event.getLevel().m_5776_()
				&& event.getEntity() instanceof LivingEntity owner)
			WoodDomainTechnique.cancel(owner);
	}

	/**
	 * Stops the field state when the server shuts down.
	 */
	@SubscribeEvent
	public static void stopping(ServerStoppingEvent event) {
		WoodDomainTechnique.stop(event.getServer());
	}
}
