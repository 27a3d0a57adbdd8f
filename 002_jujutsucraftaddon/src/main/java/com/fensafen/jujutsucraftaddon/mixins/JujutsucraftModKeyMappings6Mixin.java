/*
 * Cancels the target's m_7249_ at its head when no Minecraft instance or no connection from it can
 * be found, and otherwise lets it run. Both lookups use reflection, trying a readable name and
 * then the m_ name, and treat any exception as absence.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Guards JujutsucraftModKeyMappings$6.m_7249_() against a missing
 * Minecraft instance or a null Minecraft.m_91087_().m_91094_() connection.
 * Cancels the lambda so no dispatch runs until both Minecraft and connection are available.
 */
@SuppressWarnings("MissingUnique")
@Mixin(targets = "net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings$6", remap = false)
public class JujutsucraftModKeyMappings6Mixin {

	@Inject(method = "m_7249_", at = @At("HEAD"), cancellable = true, remap = false)
	private void jjku$guardSendToServer(CallbackInfo ci) {
		// The early return keeps a null instance away from jjku$getConnection.
		Minecraft mc = jjku$getMinecraftInstance();
		if (mc == null) {
			ci.cancel();
			return;
		}
		if (jjku$getConnection(mc) == null) {
			ci.cancel();
		}
	}

	/** Resolve Minecraft.getInstance() (works in both dev and runtime mappings). */
	private static Minecraft jjku$getMinecraftInstance() {
		// getMethod sees only public methods; an exception from lookup or invoke falls through to
		// the next name.
		try {
			java.lang.reflect.Method m = Minecraft.class.getMethod("getInstance");
			// The receiver is null because the method is invoked statically; a null result is
			// returned as is, without trying m_91087_.
			return (Minecraft) m.invoke(null);
		} catch (Exception e) {
			try {
				java.lang.reflect.Method m = Minecraft.class.getMethod("m_91087_");
				return (Minecraft) m.invoke(null);
			} catch (Exception e2) {
				// A null here makes the injector cancel the target.
				return null;
			}
		}
	}

	/** Resolve Minecraft.getConnection() / m_91094_(). */
	private static net.minecraft.client.multiplayer.ClientPacketListener jjku$getConnection(Minecraft mc) {
		try {
			// If this name is found and returns null, null is returned; the fallbacks run only on
			// an exception.
			java.lang.reflect.Method m = Minecraft.class.getMethod("getConnection");
			return (net.minecraft.client.multiplayer.ClientPacketListener) m.invoke(mc);
		} catch (Exception e) {
			try {
				java.lang.reflect.Method m = Minecraft.class.getMethod("m_91094_");
				return (net.minecraft.client.multiplayer.ClientPacketListener) m.invoke(mc);
			} catch (Exception e2) {
				// Last resort: the first zero-argument public method returning
				// ClientPacketListener or a subtype wins; getMethods gives no fixed order, and a
				// method that throws is skipped.
				for (java.lang.reflect.Method m : Minecraft.class.getMethods()) {
					if (m.getParameterCount() == 0 && net.minecraft.client.multiplayer.ClientPacketListener.class.isAssignableFrom(m.getReturnType())) {
						try {
							return (net.minecraft.client.multiplayer.ClientPacketListener) m.invoke(mc);
						} catch (Exception ignored) {
						}
					}
				}
				// Null when no candidate exists or every one threw, which cancels the target.
				return null;
			}
		}
	}
}
