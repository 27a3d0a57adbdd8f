/*
 * Loads the strong black-and-white shader through JjkuClientProxy when the effect starts, only
 * while world.m_5776_() is true; a null entity returns first.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.JjkuClientProxy;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class OutLinerEffectStartedappliedProcedure {
	public static void execute(LevelAccessor world, Entity entity) {

		if (entity == null)
			return;
		if (world.m_5776_()) {
			JjkuClientProxy.loadShader(new ResourceLocation("jujutsucraftaddon:shaders/blackandwhitestrong.json"));
		}
	}
}
