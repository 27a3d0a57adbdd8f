// Stand-in for Minecraft: SkeletonModel, with only what the mod calls.
package net.minecraft.client.model;

public class SkeletonModel<T extends net.minecraft.world.entity.Mob> extends net.minecraft.client.model.HumanoidModel<T> {
	public SkeletonModel(net.minecraft.client.model.geom.ModelPart root) {
		super(root);
	}
}
