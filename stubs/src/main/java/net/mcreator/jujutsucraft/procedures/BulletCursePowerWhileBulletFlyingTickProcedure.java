// Stand-in for the base mod: BulletCursePowerWhileBulletFlyingTickProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class BulletCursePowerWhileBulletFlyingTickProcedure {
	protected BulletCursePowerWhileBulletFlyingTickProcedure() {
	}
}
