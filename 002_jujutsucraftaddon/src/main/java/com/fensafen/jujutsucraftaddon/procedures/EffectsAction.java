/*
 * Sends a numbered ability page for a player to the matching procedure, passing the player's level
 * and, for some pages, the position read at the start.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.Objects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EffectsAction {
	public static void execute(Player entity, int page) {
		Level world = entity.m_9236_();

        double x = entity.m_20185_();
        double y = entity.m_20186_();
        double z = entity.m_20189_();

		// Skips the call when the player's chunk is not loaded. Coordinates are floored and then
		// shifted right by 4, so x -1.5 floors to -2 and gives chunk -1.
		if (!world.m_7232_((int) Math.floor(entity.m_20185_()) >> 4, (int) Math.floor(entity.m_20189_()) >> 4))
			return;

		if (page < 0)
			return;

		// Pages above 9 match no case and do nothing. Page 0 applies a vanilla effect directly,
		// lasting 10 ticks at amplifier 2.
		switch (page) {
			case 0:
				entity.m_7292_(new MobEffectInstance(Objects.requireNonNull(MobEffects.f_19597_), 10, 2, false, false));
				break;
			case 1:
				BlackFlashProcedure.execute(world, x, y, z, entity);
				break;
			case 2:
				NyoiSkillNerfed.execute(world, entity);
				break;
			case 3:
				CutProjectilesAround.execute(world, x, y, z, entity);
				break;
			case 4:
				DismantleCutNerfed.execute(world, entity);
				break;
			case 5:
				OverHeadAttack.execute(world, entity);
				break;
			case 6:
				FlyingKickAttack.execute(world, entity);
				break;
			case 7:
				SwordUltimate.execute(world, x, y, z, entity);
				break;
			case 8:
				M1sProcedure.execute(world, entity);
				break;
				case 9:
				BarrageProcedure.execute(world, entity);
				break;
		}
	}
}
