// Stand-in for Minecraft: Enemy, with only what the mod calls.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
