// Stand-in for Minecraft: LightningBolt, with only what the mod calls.
package net.minecraft.world.entity;

/**
 * The three methods have empty bodies and ignore their arguments, whereas the game's lightning
 * bolt applies them.
 */
public class LightningBolt extends net.minecraft.world.entity.Entity {
	protected LightningBolt() {
	}

	public LightningBolt(net.minecraft.world.entity.EntityType<? extends LightningBolt> type, net.minecraft.world.level.Level level) {
		super(type, level);
	}
	public void m_20874_(boolean bValue) {
	}

	public void m_6027_(double dValue, double dValue2, double dValue3) {
	}

	public void m_20879_(net.minecraft.server.level.ServerPlayer serverPlayer) {
	}
}
