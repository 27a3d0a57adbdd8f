/*
 * Deals damage while the attacker's persistent data holds configKey under
 * "jjkur_technique_dmg_key", and removes that key right after the damage call returns.
 * dealDamageNoIFrames first sets the target's f_19802_ to 0, then calls the same path.
 */
package com.fensafen.jujutsucraftaddon.util;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class JJKURDamageHelper {

	private JJKURDamageHelper() {}

	public static void dealDamage(LivingEntity target, DamageSource source, float baseDamage, Entity attacker, String configKey) {
		// A null target or null attacker returns before any tag is written.
		if (target == null || attacker == null) return;
		attacker.getPersistentData().m_128359_("jjkur_technique_dmg_key", configKey);
		target.m_6469_(source, baseDamage);
		attacker.getPersistentData().m_128473_("jjkur_technique_dmg_key");
	}

	public static void dealDamageNoIFrames(LivingEntity target, DamageSource source, float baseDamage, Entity attacker, String configKey) {
		if (target == null || attacker == null) return;
		target.f_19802_ = 0;
		// f_19802_ is set to 0 before the tagged damage call and is not restored.
		dealDamage(target, source, baseDamage, attacker, configKey);
	}
}
