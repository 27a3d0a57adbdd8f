// Stand-in for Minecraft: StatsUpdateListener, with only what the mod calls.
package net.minecraft.client.gui.screens.achievement;

public interface StatsUpdateListener {
}
