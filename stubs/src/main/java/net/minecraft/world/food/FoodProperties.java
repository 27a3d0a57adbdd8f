// Stand-in for Minecraft: FoodProperties, with only what the mod calls.
package net.minecraft.world.food;

public class FoodProperties {
	// Stand-in state.
	private int standInNutrition;
	private float standInSaturation;
	private boolean standInAlwaysEat;

	protected FoodProperties() {
	}

	/** getNutrition */
	public int m_38744_() {
		return standInNutrition;
	}

	/** getSaturationModifier */
	public float m_38745_() {
		return standInSaturation;
	}

	/** canAlwaysEat */
	public boolean m_38747_() {
		return standInAlwaysEat;
	}

	public static class Builder {
		private final FoodProperties standInFood = new FoodProperties();

		public Builder() {
		}

		/** nutrition */
		public Builder m_38760_(int nutrition) {
			standInFood.standInNutrition = nutrition;
			return this;
		}

		/** saturationMod */
		public Builder m_38758_(float saturation) {
			standInFood.standInSaturation = saturation;
			return this;
		}

		/** alwaysEat */
		public Builder m_38765_() {
			standInFood.standInAlwaysEat = true;
			return this;
		}

		/** build */
		public FoodProperties m_38767_() {
			// Returns the builder's own instance, so later setter calls still change it;
			// Minecraft's build makes a new object.
			return standInFood;
		}
	}
}
