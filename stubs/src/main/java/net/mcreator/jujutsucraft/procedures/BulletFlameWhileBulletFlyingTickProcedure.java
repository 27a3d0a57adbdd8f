// Stand-in for the base mod: BulletFlameWhileBulletFlyingTickProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class BulletFlameWhileBulletFlyingTickProcedure {
	protected BulletFlameWhileBulletFlyingTickProcedure() {
	}
}
