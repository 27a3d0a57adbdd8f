/*
 * Declares what one awakening supplies: its id, name, owning CT id, unlock advancement and
 * duration, plus activate, tick and end hooks that the executor calls, building a fresh context
 * for each call.
 */
package com.fensafen.jujutsucraftaddon.awakening;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Data-and-hooks definition for one CT awakening. */
public interface AwakeningDefinition {
	ResourceLocation id();

	String displayName();

	int requiredCtId();

	ResourceLocation unlockAdvancement();

	/**
	 * Length of one activation in game ticks; tryActivate adds it to the current game time to get
	 * activeUntilGameTime.
	 */
	int durationTicks();

	void activate(ServerPlayer player, AwakeningContext context);

	void tick(ServerPlayer player, AwakeningContext context);

	void end(ServerPlayer player, AwakeningContext context, EndReason reason);

	default boolean requiresCharge() {
		return true;
	}

	default boolean isUnlocked(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
		return true;
	}
}
