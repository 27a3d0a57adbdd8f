/*
 * Reports whether the entity is in creative mode through JjkuClientProxy, giving false for a null
 * entity.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.JjkuClientProxy;

import net.minecraft.world.entity.Entity;

public class ReturnCreativeProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		return JjkuClientProxy.isCreativeMode(entity);
	}
}
