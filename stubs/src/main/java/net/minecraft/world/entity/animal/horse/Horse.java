// Stand-in for Minecraft: Horse, with only what the mod calls.
package net.minecraft.world.entity.animal.horse;

public class Horse extends net.minecraft.world.entity.animal.horse.AbstractHorse {
	protected Horse() {
	}

	public Horse(net.minecraft.world.entity.EntityType<? extends Horse> type, net.minecraft.world.level.Level level) {
		super(type, level);
	}
	public void m_30651_(boolean bValue) {
	}

	public void m_7910_(float fValue) {
	}
	public void m_30586_(java.util.UUID uUID) {
	}
}
