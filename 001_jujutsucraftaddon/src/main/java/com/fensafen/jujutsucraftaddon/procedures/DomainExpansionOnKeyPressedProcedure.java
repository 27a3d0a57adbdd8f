/*
 * Handles the domain expansion key for server players who have completed the base mod's domain
 * expansion mastery advancement. Without Shift, a domain with more than 20 ticks left blocks a
 * re-cast until a game-time deadline in persistent data passes; then the domain effect is removed.
 * Shift bypasses that block. When not blocked, it sets PlayerSelectCurseTechnique to 21 with Shift
 * or 19 without and syncs it. It then calls the base mod's change-technique and start-technique
 * procedures in that order.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class DomainExpansionOnKeyPressedProcedure {

	/**
	 * Holds an absolute game time as a long; a missing key reads as 0, which means no deadline is
	 * set.
	 */
	private static final String DOMAIN_DEADLINE = "jjku_domain_deadline";
	private static final int CASTER_DURATION_MIN_TICKS = 20;
	/**
	 * 3700 ticks is 185 seconds at 20 ticks per second.
	 */
	private static final long DOMAIN_LOCK_MAX_TICKS = 3700L;

	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof ServerPlayer player) {
			// The lookup is null when the advancement is not loaded, and then the key press does
			// nothing.
			Advancement advancement = player.f_8924_.m_129889_().m_136041_(new ResourceLocation("jujutsucraft:mastery_domain_expansion"));
			if (player.m_9236_() instanceof ServerLevel && advancement != null
					&& player.m_8960_().m_135996_(advancement).m_8193_()) {
				boolean hasDomain = false;
				if (entity instanceof LivingEntity le) {
					MobEffectInstance inst = le.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
					// A domain with 20 or fewer ticks left counts as inactive, so a press near its
					// end re-casts without the lock.
					if (inst != null && inst.m_19557_() > CASTER_DURATION_MIN_TICKS)
						hasDomain = true;
				}
				if (hasDomain) {
					if (!entity.m_6144_()) {
						long gt = player.m_9236_().m_46467_();
						long deadline = player.getPersistentData().m_128454_(DOMAIN_DEADLINE);
						// getLong returns 0 for a missing key, which is why 0 serves as the
						// no-deadline marker.
						if (deadline == 0) {
							// Domain active without a stored deadline: start the lock window now
							deadline = gt + DOMAIN_LOCK_MAX_TICKS;
							player.getPersistentData().m_128356_(DOMAIN_DEADLINE, deadline);
						}
						// Example: a first press at game time 1000 stores 4700. Presses up to 4699
						// only show the action-bar message and return; a press at 4700 or later
						// removes the domain and re-casts.
						if (gt < deadline) {
							player.m_5661_(Component.m_237113_("\u00a7c\u00a7lDomain already active! Hold Shift to cancel."), true);
							return;
						}
						// Deadline expired: remove the active domain before re-casting
						if (entity instanceof LivingEntity le)
							le.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
						player.getPersistentData().m_128473_(DOMAIN_DEADLINE);
					} else {
						// Shift held with active domain: clear any stored deadline
						player.getPersistentData().m_128473_(DOMAIN_DEADLINE);
					}
				} else {
					// No active domain — clear any stale deadline so re-casting starts fresh
					player.getPersistentData().m_128473_(DOMAIN_DEADLINE);
				}
				// The Shift state is read again here, so it decides both the lock bypass above and
				// the value stored.
				double d = entity.m_6144_() ? 21 : 19;
				entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.PlayerSelectCurseTechnique = d;
					capability.syncPlayerVariables(entity);
				});
				// Both base-mod procedures run only after the selection above has been written and
				// synced.
				KeyChangeTechniqueOnKeyPressedProcedure.execute(world, x, y, z, entity);
				KeyStartTechniqueOnKeyPressedProcedure.execute(world, x, y, z, entity);
			}
		}
	}

}
