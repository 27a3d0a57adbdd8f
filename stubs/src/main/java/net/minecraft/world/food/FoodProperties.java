// Stand-in for Minecraft: FoodProperties, with only what the mod calls.
package net.minecraft.world.food;

public class FoodProperties {
	protected FoodProperties() {
	}

	public static class Builder {
		public Builder() {
		}

		/** nutrition */
		public Builder m_38760_(int nutrition) {
			return this;
		}

		/** saturationMod */
		public Builder m_38758_(float saturation) {
			return this;
		}

		/** alwaysEat */
		public Builder m_38765_() {
			return this;
		}

		/** build */
		public FoodProperties m_38767_() {
			return new FoodProperties();
		}
	}
}
