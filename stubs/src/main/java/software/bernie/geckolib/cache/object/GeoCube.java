// Stand-in for GeckoLib: GeoCube, with only what the mod calls.
package software.bernie.geckolib.cache.object;

public record GeoCube(software.bernie.geckolib.cache.object.GeoQuad[] quads, net.minecraft.world.phys.Vec3 pivot, net.minecraft.world.phys.Vec3 rotation, net.minecraft.world.phys.Vec3 size, double inflate, boolean mirror) {
}
