// Stand-in for GeckoLib: GeoVertex, with only what the mod calls.
package software.bernie.geckolib.cache.object;

public record GeoVertex(org.joml.Vector3f position, float texU, float texV) {
	public GeoVertex(double x, double y, double z) {
		this(new org.joml.Vector3f((float) x, (float) y, (float) z), 0, 0);
	}

}
