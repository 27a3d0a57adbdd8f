package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * The black hole effect is held by the black hole itself; when it ends, the black hole is removed.
 * A player holding the effect is left in place.
 */
public class BlackHoleEffectExpiresProcedure {
	public static void execute(Entity entity) {
		if (entity == null || entity instanceof Player)
			return;
		if (!entity.m_9236_().m_5776_())
			entity.m_146870_();
	}
}
