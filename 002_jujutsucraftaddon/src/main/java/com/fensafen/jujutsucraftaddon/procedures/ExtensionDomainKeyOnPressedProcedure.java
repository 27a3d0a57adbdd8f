/*
 * Three checks run in order before the toggle: the world gamerule, the player's advancement, then
 * a 30-tick cooldown stored as a game-time stamp in persistent data. Only when all three pass is
 * InfusedDomain inverted and synced. Entities that are not server players stop after the gamerule
 * check.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Turns the Extension (InfusedDomain) on or off. Needs the jjkuOverpoweredMangaStuff rule and the
 * Extension Technique advancement, and can switch once every 1.5 seconds (30 ticks).
 */
public class ExtensionDomainKeyOnPressedProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		if (!world.m_6106_().m_5470_().m_46207_(JujutsucraftaddonModGameRules.JJKU_OVERPOWERED_STUFF)) {
			if (entity instanceof ServerPlayer offPlayer) {
				offPlayer.m_5661_(Component.m_237113_("Disabled by gamerule jjkuOverpoweredMangaStuff."), false);
			}
			return;
		}
		if (entity instanceof ServerPlayer serverPlayer && serverPlayer.m_9236_() instanceof ServerLevel) {
			Advancement advancement = serverPlayer.f_8924_.m_129889_().m_136041_(new ResourceLocation("jujutsucraftaddon:extension_technique"));
			// A missing advancement definition is treated the same as one that is not completed.
			if (advancement == null || !serverPlayer.m_8960_().m_135996_(advancement).m_8193_()) {
				serverPlayer.m_5661_(Component.m_237113_("Requires the Extension Technique (Story quest 28, Extension Trial)."), false);
				return;
			}
			long now = serverPlayer.m_9236_().m_46467_();
			long last = serverPlayer.getPersistentData().m_128454_("jjkuExtensionToggledAt");
			// Example: after a toggle at 1000, a press at 1020 is refused and one at 1030 passes.
			// A stored time later than now skips the cooldown instead of blocking.
			if (now >= last && now - last < 30) {
				serverPlayer.m_5661_(Component.m_237113_("You can switch the Extension once every 1.5 seconds."), true);
				return;
			}
			// The stamp is written before the toggle, so the cooldown starts even when the
			// capability is absent.
			serverPlayer.getPersistentData().m_128356_("jjkuExtensionToggledAt", now);
			// The new state is the inverse of the current value. When the capability is missing, a
			// default PlayerVariables supplies the current value.
			boolean on = !(serverPlayer.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).InfusedDomain;
			serverPlayer.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.InfusedDomain = on;
				capability.syncPlayerVariables(serverPlayer);
			});
			serverPlayer.m_5661_(Component.m_237113_("Extension Technique: " + (on ? "On" : "Off")), false);
			serverPlayer.m_6915_();
		}
	}
}
