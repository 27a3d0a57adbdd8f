// Stand-in for Minecraft: TooltipFlag, with only what the mod calls.
package net.minecraft.world.item;

public interface TooltipFlag {
}
