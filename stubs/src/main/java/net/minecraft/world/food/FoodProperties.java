// Stand-in for Minecraft: FoodProperties, with only what the mod calls.
package net.minecraft.world.food;

public class FoodProperties {
	protected FoodProperties() {
	}

	public static class Builder {
		public Builder() {
		}
	}
}
