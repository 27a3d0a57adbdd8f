/*
 * Awards every criterion of jujutsucraftaddon:enchained that is still open when a server player
 * who has the Sukuna effect right-clicks an Itadori Yuji or Fushiguro Megumi entity, including
 * their Shibuya variants. The handler runs at LOWEST priority and does nothing when the target,
 * the effect or the advancement does not match.
 */
package com.fensafen.jujutsucraftaddon.events;

import net.mcreator.jujutsucraft.entity.FushiguroMegumiEntity;
import net.mcreator.jujutsucraft.entity.FushiguroMegumiShibuyaEntity;
import net.mcreator.jujutsucraft.entity.ItadoriYujiEntity;
import net.mcreator.jujutsucraft.entity.ItadoriYujiShibuyaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side fallback for jujutsucraftaddon:enchained. When a player with the
 * Sukuna effect right-clicks an Itadori Yuji or Fushiguro Megumi entity, all
 * remaining criteria of the advancement are awarded.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class EnchainedAdvancementFallbackEvents {

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onRightClickEntity(PlayerInteractEvent.EntityInteract event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		// Client-side levels are skipped, so advancement progress is only changed on the server.
		if (player.m_9236_().f_46443_) return;

		Entity target = event.getTarget();
		boolean validHost = target instanceof ItadoriYujiEntity
			|| target instanceof ItadoriYujiShibuyaEntity
			|| target instanceof FushiguroMegumiEntity
			|| target instanceof FushiguroMegumiShibuyaEntity;
		if (!validHost) return;
		if (!player.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) return;

		// The advancement is looked up on the server by its id, and the handler stops if it is not
		// loaded.
		Advancement adv = player.f_8924_.m_129889_().m_136041_(
			new ResourceLocation("jujutsucraftaddon:enchained"));
		if (adv == null) return;
		AdvancementProgress progress = player.m_8960_().m_135996_(adv);
		// An advancement that is already complete needs nothing more.
		if (progress.m_8193_()) return;
		// Awarding each remaining criterion completes the advancement, whatever the criteria are
		// called.
		for (String criteria : progress.m_8219_())
			player.m_8960_().m_135988_(adv, criteria);
	}
}
