// Stand-in for Minecraft: ItemDisplayContext, with only what the mod calls.
package net.minecraft.world.item;

public enum ItemDisplayContext {
	NONE,
	FIRST_PERSON_RIGHT_HAND,
	GUI,
	THIRD_PERSON_RIGHT_HAND,
	FIXED,
	FIRST_PERSON_LEFT_HAND,
	THIRD_PERSON_LEFT_HAND,
	GROUND,
	HEAD,
	;
}
