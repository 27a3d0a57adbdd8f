/*
 * Forwards Forge server events to JjkuSpawnProtectionService, which decides whether spawns, mob
 * griefing, block breaking or placing, and explosions may proceed. Block and explosion-start
 * handlers ask isProtected first and canModifyBlock second, cancelling only when both refuse. The
 * service also gets one call at the end of each server tick.
 */
package com.fensafen.jujutsucraftaddon.protection;

import net.minecraft.core.BlockPos;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class JjkuSpawnProtectionEvents {
	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// ServerTickEvent fires in both START and END phases, so filtering on END runs the service
		// once per tick.
		if (event.phase == TickEvent.Phase.END && event.getServer() != null) {
			JjkuSpawnProtectionService.onServerTick(event.getServer());
		}
	}

	@SubscribeEvent
	public static void onDangerousEntitySpawn(EntityJoinLevelEvent event) {
		if (event.getLevel().m_5776_())
			return;
		if (JjkuSpawnProtectionService.shouldCancelDangerousSpawn(event.getEntity())) {
			event.setCanceled(true);
			event.getEntity().m_146870_();
		}
	}

	@SubscribeEvent
	public static void onEntityMobGriefing(EntityMobGriefingEvent event) {
		if (JjkuSpawnProtectionService.shouldDenyMobGriefing(event.getEntity())) {
			// DENY forbids the griefing whatever the mobGriefing game rule says; otherwise the
			// result is left unchanged.
			event.setResult(Event.Result.DENY);
		}
	}

	@SubscribeEvent
	public static void onLivingDestroyBlock(LivingDestroyBlockEvent event) {
		if (!JjkuSpawnProtectionService.isProtected(event.getEntity().m_9236_(), event.getPos()))
			return;
		if (!JjkuSpawnProtectionService.canModifyBlock(event.getEntity().m_9236_(), event.getPos(), event.getEntity()))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onEntityPlace(BlockEvent.EntityPlaceEvent event) {
		if (!JjkuSpawnProtectionService.isProtected(event.getLevel(), event.getPos()))
			return;
		if (!JjkuSpawnProtectionService.canModifyBlock(event.getLevel(), event.getPos(), event.getEntity()))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onExplosionStart(ExplosionEvent.Start event) {
		if (!JjkuSpawnProtectionService.isProtected(event.getLevel(), event.getExplosion().getPosition()))
			return;
		// The exploder is passed as the acting entity and may be null.
		if (!JjkuSpawnProtectionService.canModifyBlock(event.getLevel(), BlockPos.m_274446_(event.getExplosion().getPosition()), event.getExplosion().getExploder()))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
		// Detonate is handled even for explosions centred outside a protected area, so their
		// protected blocks are still spared.
		event.getAffectedBlocks().removeIf(pos -> JjkuSpawnProtectionService.isProtected(event.getLevel(), pos));
		// Only non-null entities whose type has a registry key are checked; those standing at
		// protected positions are dropped from the affected list.
		event.getAffectedEntities().removeIf(entity -> entity != null && ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()) != null && JjkuSpawnProtectionService.isProtected(event.getLevel(), entity.m_20183_()));
	}
}
