/*
 * On its first tick, sets JujutsuSorcerer to true. Once that flag reads as 1, a later tick sets
 * UseCursedTechnique to 1 if it is still zero.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.entity.Entity;

public class ShokoIeriSchoolOnEntityTickUpdateProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if (entity.getPersistentData().m_128459_("JujutsuSorcerer") == 0) {
			entity.getPersistentData().m_128379_("JujutsuSorcerer", (true));
		} else if (entity.getPersistentData().m_128459_("UseCursedTechnique") == 0) {
			entity.getPersistentData().m_128347_("UseCursedTechnique", 1);
		}
	}
}
