package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.entity.Entity;

public class RemoveOwnerEffectExpiresProcedure {
	/**
	 * When the effect ends the entity loses its owner: OWNER_UUID is cleared.
	 */
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().m_128359_("OWNER_UUID", "");
	}
}
