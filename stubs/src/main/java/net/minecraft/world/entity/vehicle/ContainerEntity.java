// Stand-in for Minecraft: ContainerEntity, with only what the mod calls.
package net.minecraft.world.entity.vehicle;

public interface ContainerEntity extends net.minecraft.world.Container {
}
