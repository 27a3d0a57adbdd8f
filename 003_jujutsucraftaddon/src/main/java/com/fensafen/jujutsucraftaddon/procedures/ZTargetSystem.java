package com.fensafen.jujutsucraftaddon.procedures;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class ZTargetSystem {
	/** Persistent-data key holding the UUID of the entity the caster has targeted. */
	public static final String TARGET_KEY = "ZTarget";

	/**
	 * The caster's targeted entity, resolved in the caster's server level; null when none is
	 * stored, the id is malformed or the entity is gone or dead.
	 */
	public static Entity getTarget(Entity caster) {
		if (caster == null || !(caster.m_9236_() instanceof ServerLevel level))
			return null;
		String id = caster.getPersistentData().m_128461_(TARGET_KEY);
		if (id.isEmpty())
			return null;
		try {
			Entity target = level.m_8791_(UUID.fromString(id));
			return target != null && target.m_6084_() ? target : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
