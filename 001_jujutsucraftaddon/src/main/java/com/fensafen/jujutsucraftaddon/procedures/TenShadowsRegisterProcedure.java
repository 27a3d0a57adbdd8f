/*
 * Gives an entity fourteen TenShadowsTechnique flags, numbered 1 to 14, in its persistent data,
 * each set to 1.0. A flag is only written when its key is absent. Keys that already exist keep
 * their stored value, so calling this again changes nothing.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.entity.Entity;

public class TenShadowsRegisterProcedure {
	public static void execute(Entity entity) {
		// With a null entity there is no data to write, so it returns early.
		if (entity == null)
			return;
		// The presence check runs before every write. Without it, a flag stored earlier with
		// another value, such as 0, would be reset to 1.0 on each call.
		if (!entity.getPersistentData().m_128441_("TenShadowsTechnique1"))
			entity.getPersistentData().m_128347_("TenShadowsTechnique1", 1.0);
		if (!entity.getPersistentData().m_128441_("TenShadowsTechnique3"))
			entity.getPersistentData().m_128347_("TenShadowsTechnique3", 1.0);
		if (!entity.getPersistentData().m_128441_("TenShadowsTechnique7"))
			entity.getPersistentData().m_128347_("TenShadowsTechnique7", 1.0);
		if (!entity.getPersistentData().m_128441_("TenShadowsTechnique8"))
			entity.getPersistentData().m_128347_("TenShadowsTechnique8", 1.0);
		if (!entity.getPersistentData().m_128441_("TenShadowsTechnique9"))
			entity.getPersistentData().m_128347_("TenShadowsTechnique9", 1.0);
		if (!entity.getPersistentData().m_128441_("TenShadowsTechnique11"))
			entity.getPersistentData().m_128347_("TenShadowsTechnique11", 1.0);
		if (!entity.getPersistentData().m_128441_("TenShadowsTechnique12"))
			entity.getPersistentData().m_128347_("TenShadowsTechnique12", 1.0);
		if (!entity.getPersistentData().m_128441_("TenShadowsTechnique13"))
			entity.getPersistentData().m_128347_("TenShadowsTechnique13", 1.0);
		if (!entity.getPersistentData().m_128441_("TenShadowsTechnique10"))
			entity.getPersistentData().m_128347_("TenShadowsTechnique10", 1.0);
		if (!entity.getPersistentData().m_128441_("TenShadowsTechnique14"))
			entity.getPersistentData().m_128347_("TenShadowsTechnique14", 1.0);
		if (!entity.getPersistentData().m_128441_("TenShadowsTechnique4"))
			entity.getPersistentData().m_128347_("TenShadowsTechnique4", 1.0);
		if (!entity.getPersistentData().m_128441_("TenShadowsTechnique6"))
			entity.getPersistentData().m_128347_("TenShadowsTechnique6", 1.0);
		if (!entity.getPersistentData().m_128441_("TenShadowsTechnique5"))
			entity.getPersistentData().m_128347_("TenShadowsTechnique5", 1.0);
		// The keys are handled out of numeric order, but each check and write is independent, so
		// the order has no effect on the result.
		if (!entity.getPersistentData().m_128441_("TenShadowsTechnique2"))
			entity.getPersistentData().m_128347_("TenShadowsTechnique2", 1.0);
	}
}
