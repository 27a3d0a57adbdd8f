package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class TimeLeftOVDisplayOverlayIngameProcedure {
	/**
	 * The time-left overlay shows while a copied technique runs, that is while Manifestation is on.
	 */
	public static boolean execute(Entity entity) {
		return entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(JujutsucraftaddonModMobEffects.MANIFESTATION.get());
	}
}
