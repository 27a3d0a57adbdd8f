// Stand-in for Minecraft: ChestType, with only what the mod calls.
package net.minecraft.world.level.block.state.properties;

public enum ChestType {
	SINGLE,
	LEFT,
	RIGHT;
}
