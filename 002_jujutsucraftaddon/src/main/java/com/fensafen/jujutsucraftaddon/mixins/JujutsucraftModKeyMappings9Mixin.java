/*
 * Stops the target's m_7249_ from running at its head unless both a Minecraft instance and its
 * connection can be obtained. The lookups go through reflection and try several names in turn. Any
 * failure counts as absence and cancels the target.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Guards JujutsucraftModKeyMappings$9.m_7249_() against a missing
 * Minecraft instance or a null Minecraft.m_91087_().m_91094_() connection. Cancels so no dispatch runs until both are available.
 */
@SuppressWarnings("MissingUnique")
@Mixin(targets = "net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings$9", remap = false)
public class JujutsucraftModKeyMappings9Mixin {

	@Inject(method = "m_7249_", at = @At("HEAD"), cancellable = true, remap = false)
	private void jjku$guardSendToServer(CallbackInfo ci) {
		// Checked before the connection, since that lookup invokes methods on the instance.
		Minecraft mc = jjku$getMinecraftInstance();
		if (mc == null) {
			ci.cancel();
			return;
		}
		if (jjku$getConnection(mc) == null) {
			ci.cancel();
		}
	}

	/**
	 * Tries getInstance, then m_91087_, each invoked statically; returns null only when both
	 * throw.
	 */
	private static Minecraft jjku$getMinecraftInstance() {
		try {
			java.lang.reflect.Method m = Minecraft.class.getMethod("getInstance");
			return (Minecraft) m.invoke(null);
		} catch (Exception e) {
			// Reached only on an exception, not when getInstance returns null.
			try {
				java.lang.reflect.Method m = Minecraft.class.getMethod("m_91087_");
				return (Minecraft) m.invoke(null);
			} catch (Exception e2) {
				return null;
			}
		}
	}

	/**
	 * Tries getConnection, then m_91094_, then a scan of public methods; the first call that does
	 * not throw decides the result, even if it is null.
	 */
	private static net.minecraft.client.multiplayer.ClientPacketListener jjku$getConnection(Minecraft mc) {
		try {
			java.lang.reflect.Method m = Minecraft.class.getMethod("getConnection");
			return (net.minecraft.client.multiplayer.ClientPacketListener) m.invoke(mc);
		} catch (Exception e) {
			try {
				java.lang.reflect.Method m = Minecraft.class.getMethod("m_91094_");
				return (net.minecraft.client.multiplayer.ClientPacketListener) m.invoke(mc);
			} catch (Exception e2) {
				// Takes zero-argument public methods whose return type is assignable to
				// ClientPacketListener, in the unfixed order of getMethods.
				for (java.lang.reflect.Method m : Minecraft.class.getMethods()) {
					if (m.getParameterCount() == 0 && net.minecraft.client.multiplayer.ClientPacketListener.class.isAssignableFrom(m.getReturnType())) {
						try {
							return (net.minecraft.client.multiplayer.ClientPacketListener) m.invoke(mc);
						} catch (Exception ignored) {
						}
					}
				}
				// Returning null here cancels the target.
				return null;
			}
		}
	}
}
