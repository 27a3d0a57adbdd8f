// Stand-in for Minecraft: FeatureElement, with only what the mod calls.
package net.minecraft.world.flag;

public interface FeatureElement {
}
