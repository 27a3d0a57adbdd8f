// Stand-in for Minecraft: EntityAccess, with only what the mod calls.
package net.minecraft.world.level.entity;

public interface EntityAccess {
}
