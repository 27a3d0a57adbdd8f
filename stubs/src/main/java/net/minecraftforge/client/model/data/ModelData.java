// Stand-in for Forge: ModelData, with only what the mod calls.
package net.minecraftforge.client.model.data;

public class ModelData {
	protected ModelData() {
	}
	public static net.minecraftforge.client.model.data.ModelData EMPTY;
}
