// Stand-in for Minecraft: TutorialSteps, with only what the mod calls.
package net.minecraft.client.tutorial;

public enum TutorialSteps {
	MOVEMENT,
	FIND_TREE,
	PUNCH_TREE,
	OPEN_INVENTORY,
	CRAFT_PLANKS,
	NONE;
}
