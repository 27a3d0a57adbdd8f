package com.fensafen.jujutsucraftaddon.procedures;

import javax.annotation.Nullable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.eventbus.api.Event;

public class NewPlayAnimation {
	/**
	 * Replaces the base mod's hurt animation while an addon animation is playing on the entity
	 * (PlayAnimationMixin decides that). The addon animation keeps the layer, so no hurt animation
	 * is started over it.
	 */
	public static void execute(@Nullable Event event, LevelAccessor world, DamageSource damagesource, Entity entity) {
		if (damagesource == null || entity == null)
			return;
	}
}
