// Stand-in for Minecraft: NarratableEntry, with only what the mod calls.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
