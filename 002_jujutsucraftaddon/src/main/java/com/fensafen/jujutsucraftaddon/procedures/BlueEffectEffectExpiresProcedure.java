/*
 * Clears the blue technique's working keys from an entity's persistent data once the blue effect
 * ends, so leftover counters are not reused.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class BlueEffectEffectExpiresProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().m_128473_("blue");
		entity.getPersistentData().m_128473_("cnt1");
		entity.getPersistentData().m_128473_("cnt2");
		entity.getPersistentData().m_128473_("cnt6");
		entity.getPersistentData().m_128473_("friend_num");
		entity.getPersistentData().m_128473_("friend_num2");
		entity.getPersistentData().m_128473_("friend_num_worker");
	}
}
