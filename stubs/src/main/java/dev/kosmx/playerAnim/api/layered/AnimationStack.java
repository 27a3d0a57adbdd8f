// Stand-in for the player animation library: AnimationStack, with only what the mod calls.
package dev.kosmx.playerAnim.api.layered;

/**
 * Without its own getFirstPersonMode this stub reports NONE; the library's stack returns the first
 * non-NONE mode among active layers, highest priority first.
 */
public class AnimationStack implements dev.kosmx.playerAnim.api.layered.IAnimation {
	private final java.util.ArrayList<java.util.Map.Entry<Integer, dev.kosmx.playerAnim.api.layered.IAnimation>> layers = new java.util.ArrayList<>();

	public AnimationStack() {
	}

	public boolean isActive() {
		for (java.util.Map.Entry<Integer, dev.kosmx.playerAnim.api.layered.IAnimation> layer : layers)
			if (layer.getValue().isActive())
				return true;
		return false;
	}

	public void tick() {
		for (java.util.Map.Entry<Integer, dev.kosmx.playerAnim.api.layered.IAnimation> layer : layers)
			if (layer.getValue().isActive())
				layer.getValue().tick();
	}

	public dev.kosmx.playerAnim.core.util.Vec3f get3DTransform(String modelName, dev.kosmx.playerAnim.api.TransformType type, float tickDelta, dev.kosmx.playerAnim.core.util.Vec3f value0) {
		for (java.util.Map.Entry<Integer, dev.kosmx.playerAnim.api.layered.IAnimation> layer : layers)
			if (layer.getValue().isActive())
				value0 = layer.getValue().get3DTransform(modelName, type, tickDelta, value0);
		return value0;
	}

	public void setupAnim(float tickDelta) {
		for (java.util.Map.Entry<Integer, dev.kosmx.playerAnim.api.layered.IAnimation> layer : layers)
			layer.getValue().setupAnim(tickDelta);
	}

	public void addAnimLayer(int priority, dev.kosmx.playerAnim.api.layered.IAnimation layer) {
		int search = 0;
		while (layers.size() > search && layers.get(search).getKey() < priority)
			search++;
		layers.add(search, new java.util.AbstractMap.SimpleEntry<>(priority, layer));
	}

}
