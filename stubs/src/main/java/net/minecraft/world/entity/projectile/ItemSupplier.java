// Stand-in for Minecraft: ItemSupplier, with only what the mod calls.
package net.minecraft.world.entity.projectile;

public interface ItemSupplier {
}
