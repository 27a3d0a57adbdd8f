package com.fensafen.jujutsucraftaddon.mixins;

import net.mcreator.jujutsucraft.procedures.SetupAnimationsProcedure;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Defers SetupAnimationsProcedure client setup to the main thread using Forge's event queue.
 * The thread-local flag lets the queued call run through instead of being deferred again.
 */
@Mixin(value = SetupAnimationsProcedure.class, remap = false)
public abstract class JJCSetupAnimationsProcedureMixin {

	/**
	 * ThreadLocal, so the flag only affects the thread running the queued work.
	 */
	private static final ThreadLocal<Boolean> jjkur$mainThreadCall = ThreadLocal.withInitial(() -> false);

	@Inject(method = "onClientSetup", at = @At("HEAD"), cancellable = true, remap = false)
	private static void enqueueOnMainThread(FMLClientSetupEvent event, CallbackInfo ci) {
		// On the first call the flag is false, so it cancels and queues. Inside the queued work
		// the flag is true, so the nested call passes through and runs the original body.
		if (!jjkur$mainThreadCall.get()) {
			ci.cancel();
			event.enqueueWork(() -> {
				jjkur$mainThreadCall.set(true);
				try {
					SetupAnimationsProcedure.onClientSetup(event);
				} finally {
					// Reset in finally, so even after an exception later calls on this thread are
					// deferred again.
					jjkur$mainThreadCall.set(false);
				}
			});
		}
	}
}
