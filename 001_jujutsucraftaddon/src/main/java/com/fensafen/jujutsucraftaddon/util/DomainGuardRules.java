package com.fensafen.jujutsucraftaddon.util;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Cross-cutting guards for Domain Guard interaction with other domain states. */
public final class DomainGuardRules {

	private DomainGuardRules() {
	}

	/**
	 * True when a Domain Guard is suppressed on this entity by a hostile domain state:
	 * <ul>
	 *   <li><b>Domain Expansion</b> on the entity itself - never suppressed.</li>
	 *   <li><b>Neutralization</b> with an amplifier above 10 - suppressed.</li>
	 * </ul>
	 * Non-living entities are never suppressed.
	 */
	public static boolean isGuardSuppressedByHostileDomain(Entity entity) {
		if (!(entity instanceof LivingEntity living)) {
			return false;
		}
		// Checked before Neutralization, so an entity under its own Domain Expansion keeps its
		// guard even when it also carries Neutralization above 10.
		if (living.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
			return false;
		}
		MobEffectInstance neutralization = living.m_21124_(JujutsucraftModMobEffects.NEUTRALIZATION.get());
		// Strictly above 10. An amplifier of exactly 10, or no Neutralization at all, leaves the
		// guard active.
		return neutralization != null && neutralization.m_19564_() > 10;
	}
}
