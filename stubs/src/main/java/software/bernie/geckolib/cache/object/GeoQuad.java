// Stand-in for GeckoLib: GeoQuad, with only what the mod calls.
package software.bernie.geckolib.cache.object;

public record GeoQuad(software.bernie.geckolib.cache.object.GeoVertex[] vertices, org.joml.Vector3f normal, net.minecraft.core.Direction direction) {
}
