// Stand-in for Minecraft: BossEvent, with only what the mod calls.
package net.minecraft.world;

public abstract class BossEvent {
	protected BossEvent() {
	}

	public enum BossBarColor {
		RED,
		PURPLE,
		WHITE,
		YELLOW,
		BLUE,
		;
	}

	public enum BossBarOverlay {
		PROGRESS,
		;
	}
}
