// Stand-in for Minecraft: ArmorStandModel, with only what the mod calls.
package net.minecraft.client.model;

public class ArmorStandModel extends net.minecraft.client.model.HumanoidModel<net.minecraft.world.entity.decoration.ArmorStand> {
	public ArmorStandModel(net.minecraft.client.model.geom.ModelPart root) {
		super(root);
	}
}
