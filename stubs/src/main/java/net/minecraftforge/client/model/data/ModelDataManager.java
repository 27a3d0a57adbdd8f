// Stand-in for Forge: ModelDataManager, with only what the mod calls.
package net.minecraftforge.client.model.data;

public class ModelDataManager {
	public ModelDataManager() {
	}

	public net.minecraftforge.client.model.data.ModelData getAt(net.minecraft.core.BlockPos pos) {
		return net.minecraftforge.client.model.data.ModelData.EMPTY;
	}
}
