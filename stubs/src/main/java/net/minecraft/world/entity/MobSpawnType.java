// Stand-in for Minecraft: MobSpawnType, with only what the mod calls.
package net.minecraft.world.entity;

public enum MobSpawnType {
	EVENT,
	COMMAND,
	MOB_SUMMONED,
	NATURAL,
	SPAWN_EGG,
	;
}
