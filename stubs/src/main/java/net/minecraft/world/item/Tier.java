// Stand-in for Minecraft: Tier, with only what the mod calls.
package net.minecraft.world.item;

public interface Tier {
}
