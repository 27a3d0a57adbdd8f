/*
 * Opens CtRadialScreen, but only if f_91080_ is null at the moment the queued task runs on the
 * Minecraft executor. The entity argument is only checked for null.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.client.screens.CtRadialScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ProcedureOpenGui {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if (Minecraft.m_91087_() != null)
			Minecraft.m_91087_().execute(() -> {
				if (Minecraft.m_91087_().f_91080_ == null) {
					Minecraft.m_91087_().m_91152_(new CtRadialScreen());
				}
			});
	}
}
