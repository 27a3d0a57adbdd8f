// Stand-in for Minecraft: ArmorStand, with only what the mod calls.
package net.minecraft.world.entity.decoration;

public class ArmorStand extends net.minecraft.world.entity.LivingEntity {
	protected ArmorStand() {
	}
	public Object xo;

	public Object yo;

	public Object zo;

	public void setYHeadRot(float fValue) {
	}

	public float yHeadRotO;
	public ArmorStand(net.minecraft.client.multiplayer.ClientLevel clientLevel, double dValue, double dValue2, double dValue3) {
	}
}
