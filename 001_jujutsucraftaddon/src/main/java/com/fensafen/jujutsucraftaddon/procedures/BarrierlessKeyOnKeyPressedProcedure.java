/*
 * Toggles a per-player "DomainMasteryOn" flag in persistent data when the key is pressed, on the
 * server only. Two gates come first: the jjkuOverpoweredMangaStuff gamerule, then completion of
 * the barrierless_domain_perfected advancement. Turning mastery on reports the player's level from
 * DomainMasteryLevel. Turning it off also clears the domain fields in the player capability. Each
 * outcome sends the player a chat message.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.DomainMasteryLevel;

import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class BarrierlessKeyOnKeyPressedProcedure {

	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		
		// When the gamerule is off, only server players get the notice, and any other entity
		// returns silently.
		if (!world.m_6106_().m_5470_().m_46207_(JujutsucraftaddonModGameRules.JJKU_OVERPOWERED_STUFF)) {
			if (entity instanceof ServerPlayer offPlayer) {
				offPlayer.m_5661_(Component.m_237113_("Disabled by gamerule jjkuOverpoweredMangaStuff."), false);
			}
			return;
		}

		if (entity instanceof ServerPlayer serverPlayer && serverPlayer.m_9236_() instanceof ServerLevel) {
			Advancement advancement = serverPlayer.f_8924_.m_129889_().m_136041_(new ResourceLocation("jujutsucraftaddon:barrierless_domain_perfected"));
				
			// An advancement missing from the registry is handled like an unearned one, so the
			// player gets the requirement message.
			if (advancement != null && serverPlayer.m_8960_().m_135996_(advancement).m_8193_()) {
				
				// The flag read here picks the branch, and each branch writes the opposite value,
				// so repeated presses alternate on and off.
				if (!((Entity) serverPlayer).getPersistentData().m_128471_("DomainMasteryOn")) {
					((Entity) serverPlayer).getPersistentData().m_128379_("DomainMasteryOn", true);
					int lvl = DomainMasteryLevel.getLevel(serverPlayer);
					serverPlayer.m_5661_(Component.m_237113_("Domain Expansion Mastery: On (Domain Level " + lvl + "/10)"), false);
					serverPlayer.m_6915_();
				} else {
					((Entity) serverPlayer).getPersistentData().m_128379_("DomainMasteryOn", false);
					// Turning off zeroes DomainType and domainStyle, clears BarrierlessDomain, and
					// syncs so the client sees the reset; without the capability only the flag and
					// message change.
					entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
						capability.DomainType = 0;
						capability.domainStyle = 0;
						capability.BarrierlessDomain = false;
						capability.syncPlayerVariables(entity);
					});
					serverPlayer.m_5661_(Component.m_237113_("Domain Expansion Mastery: Off"), false);
					serverPlayer.m_6915_();
				}
				
			} else {
				serverPlayer.m_5661_(Component.m_237113_("Requires Perfect Ryoiki Tenkai (100 domain uses)."), false);
			}
		}
	}

}
