package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.IgrisEntity;
import com.fensafen.jujutsucraftaddon.entity.Shadow1Entity;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

public class AttackedShadowsProcedure {
	public static void execute(double x, double y, double z, Entity sourceentity) {
		if (sourceentity == null)
			return;
		double radius = 0;
		double angle = 0;
		double curve = 0;
		double yOffset = 0;
		if (sourceentity instanceof Shadow1Entity || sourceentity instanceof IgrisEntity) {
			// Draws a curved arc of red dust particles around the attacker at radii 2 and 3
			angle = sourceentity.m_146908_() - 90;
			radius = 1;
			// curve is drawn once per call from m_216263_ with bounds -10 and 10. Because it is
			// scaled by sin(angle), the arc rises on one side and falls on the other.
			curve = Mth.m_216263_(RandomSource.m_216327_(), -10, 10);
			for (int index1 = 0; index1 < 5; index1++) {
				// Eleven 18-degree steps sweep 180 degrees. For example, yaw 0 starts at -90 and
				// visits -90 through 90.
				for (int index2 = 0; index2 < 11; index2++) {
					if (radius == 2 || radius == 3) {
						yOffset = Math.sin(Math.toRadians(angle)) * curve;
						// Each point's command is sent three times, with motion -0.1 sin and 0.1
						// cos of the angle.
						for (int index3 = 0; index3 < 3; index3++) {
							ProcedureCommandHelper.runServerCommand(sourceentity, ("particle minecraft:dust 1 0 0 1" + " " + (x - radius * Math.sin(Math.toRadians(angle))) + " " + (y + 1 + yOffset) + " "
									+ (z + radius * Math.cos(Math.toRadians(angle))) + " " + -0.1 * Math.sin(Math.toRadians(angle)) + " " + "0" + " " + 0.1 * Math.cos(Math.toRadians(angle)) + " 1 1" + " " + "normal"));
						}
					}
					angle = angle + 18;
				}
				// This test runs before radius increments, so after ring 2 the next ring starts 9
				// degrees later, at yaw minus 81. That places ring 3's points between ring 2's.
				if (radius == 2 || radius == 4)
					angle = sourceentity.m_146908_() - 81;
				else
					angle = sourceentity.m_146908_() - 90;
				radius = radius + 1;
			}
		}
	}
}
