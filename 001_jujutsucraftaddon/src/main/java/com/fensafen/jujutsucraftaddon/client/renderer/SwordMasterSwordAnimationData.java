/*
 * Loads one keyframe animation from a JSON resource during client resource reloads and exposes the
 * latest result through current(). The reload listener's prepare stage parses and validates the
 * file into immutable records. Its apply stage stores the result in a volatile field, so readers
 * on other threads see either the old Animation or the new one whole. Until then current() returns
 * EMPTY. Callers sample each Track at a time in seconds, and every channel finds its keyframe span
 * by binary search, then steps or blends.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public final class SwordMasterSwordAnimationData {

	private static final Vector3 ZERO = new Vector3(0.0F, 0.0F, 0.0F);
	private static final Vector3 ONE = new Vector3(1.0F, 1.0F, 1.0F);

	private final ResourceLocation animationLocation;
	private volatile Animation current = Animation.EMPTY;

	public SwordMasterSwordAnimationData(ResourceLocation animationLocation) {
		this.animationLocation = animationLocation;
	}

	public Animation current() {
		return this.current;
	}

	private Animation load(ResourceManager resourceManager) {
		try (InputStream input = resourceManager.m_215595_(this.animationLocation);
			InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {

			JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
			// Failed rule checks throw IllegalArgumentException, while missing fields or wrong
			// JSON types raise Gson or null-pointer runtime errors. The catch below wraps all of
			// them together with the resource location.
			require("trs_v1".equals(root.get("format").getAsString()), "ungueltiges Animationsformat");
			float lengthSeconds = root.get("length_seconds").getAsFloat();
			require(Float.isFinite(lengthSeconds) && lengthSeconds > 0.0F, "ungueltige Animationslaenge");
			JsonObject tracksObject = root.getAsJsonObject("tracks");
			require(tracksObject != null && !tracksObject.entrySet().isEmpty(), "Animation hat keine Spuren");

			List<Track> tracks = new ArrayList<>(tracksObject.size());
			for (Map.Entry<String, JsonElement> entry : tracksObject.entrySet()) {
				String groupName = entry.getKey();
				require(!groupName.isEmpty(), "Animation enthaelt einen leeren Gruppennamen");
				JsonObject trackObject = entry.getValue().getAsJsonObject();
				Vector3 origin = readVector(trackObject.getAsJsonArray("origin"), groupName + " origin");
				JsonObject channels = trackObject.getAsJsonObject("channels");
				require(channels != null, "Animationsspur hat keine Kanaele: " + groupName);

				// An absent channel falls back to zero position and rotation or unit scale, but a
				// track with all three absent is rejected.
				Channel position = readChannel(channels, "position", ZERO, lengthSeconds, groupName);
				Channel rotation = readChannel(channels, "rotation", ZERO, lengthSeconds, groupName);
				Channel scale = readChannel(channels, "scale", ONE, lengthSeconds, groupName);
				require(!position.keyframes().isEmpty()
						|| !rotation.keyframes().isEmpty()
						|| !scale.keyframes().isEmpty(), "Animationsspur ist leer: " + groupName);
				tracks.add(new Track(groupName, origin, position, rotation, scale));
			}
			// Tracks keep the JSON entry order in an unmodifiable list.
			return new Animation(lengthSeconds, List.copyOf(tracks), true);
		} catch (IOException | RuntimeException exception) {
			throw new IllegalStateException("Sword-Master-Animation konnte nicht geladen werden: " + this.animationLocation, exception);
		}
	}

	private static Channel readChannel(JsonObject channels, String channelName, Vector3 defaultValue,
			float lengthSeconds, String groupName) {
		JsonArray framesArray = channels.getAsJsonArray(channelName);
		// A missing array means a constant default, while an array with no frames is an error.
		if (framesArray == null) {
			return new Channel(List.of(), defaultValue);
		}
		require(framesArray.size() > 0, "leerer " + channelName + "-Kanal in " + groupName);
		List<Keyframe> keyframes = new ArrayList<>(framesArray.size());
		// Starting at -1 lets the first frame sit at 0, and the strict > test forces rising times,
		// so frames at 0.2, 0.2 fail.
		float previousSeconds = -1.0F;
		for (JsonElement element : framesArray) {
			JsonObject frameObject = element.getAsJsonObject();
			float seconds = frameObject.get("t").getAsFloat();
			require(Float.isFinite(seconds)
					&& seconds >= 0.0F
					&& seconds <= lengthSeconds
					&& seconds > previousSeconds,
					"ungueltige Keyframe-Zeit in " + groupName + " " + channelName);
			Vector3 value = readVector(frameObject.getAsJsonArray("v"), groupName + " " + channelName);
			String interpolation = frameObject.get("i").getAsString();
			require(interpolation.equals("step") || interpolation.equals("linear"),
					"ungueltige Interpolation in " + groupName + " " + channelName);
			// The linear flag of a frame governs the span that starts at that frame.
			keyframes.add(new Keyframe(seconds, value, interpolation.equals("linear")));
			previousSeconds = seconds;
		}
		return new Channel(List.copyOf(keyframes), defaultValue);
	}

	private static Vector3 readVector(JsonArray array, String description) {
		require(array != null && array.size() == 3, "ungueltiger Vektor: " + description);
		Vector3 vector = new Vector3(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
		require(vector.isFinite(), "nicht-endlicher Vektor: " + description);
		return vector;
	}

	private static void require(boolean condition, String message) {
		if (!condition) {
			throw new IllegalArgumentException(message);
		}
	}

	public record Vector3(float x, float y, float z) {
		private boolean isFinite() {
			return Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z);
		}

		/**
		 * An alpha of 0 gives from and an alpha of 1 gives to; each axis blends separately.
		 */
		private static Vector3 lerp(Vector3 from, Vector3 to, float alpha) {
			return new Vector3(
					from.x + (to.x - from.x) * alpha,
					from.y + (to.y - from.y) * alpha,
					from.z + (to.z - from.z) * alpha);
		}
	}

	public record Keyframe(float seconds, Vector3 value, boolean linear) {
	}

	public record Channel(List<Keyframe> keyframes, Vector3 defaultValue) {
		public Vector3 valueAt(float seconds) {
			if (this.keyframes.isEmpty()) {
				return this.defaultValue;
			}
			// Times at or before the first frame return the first value, and this early exit keeps
			// high at 0 or above after the search.
			if (this.keyframes.size() == 1 || seconds <= this.keyframes.get(0).seconds) {
				return this.keyframes.get(0).value;
			}

			// Binary search for the last keyframe at or before the given time
			int low = 0;
			int high = this.keyframes.size() - 1;
			while (low <= high) {
				int middle = (low + high) >>> 1;
				if (this.keyframes.get(middle).seconds <= seconds) {
					low = middle + 1;
				} else {
					high = middle - 1;
				}
			}
			// Here high is the last frame at or before seconds. With frames at 0, 0.5 and 1.0 and
			// seconds = 0.75, high ends at 1, and a linear frame gives alpha = (0.75 - 0.5) / (1.0
			// - 0.5) = 0.5.
			int leftIndex = Math.max(0, high);
			Keyframe left = this.keyframes.get(leftIndex);
			// Past the last frame the value holds, and a step frame keeps its value until the next
			// frame.
			if (leftIndex == this.keyframes.size() - 1 || !left.linear) {
				return left.value;
			}
			Keyframe right = this.keyframes.get(leftIndex + 1);
			// Strictly rising frame times keep this divisor above zero.
			float alpha = (seconds - left.seconds) / (right.seconds - left.seconds);
			return Vector3.lerp(left.value, right.value, alpha);
		}
	}

	public record Transform(Vector3 position, Vector3 rotation, Vector3 scale) {
	}

	/**
	 * transformAt samples only the three channels, all at the same time; origin is passed through
	 * untouched.
	 */
	public record Track(String groupName, Vector3 origin, Channel position, Channel rotation, Channel scale) {
		public Transform transformAt(float seconds) {
			return new Transform(this.position.valueAt(seconds), this.rotation.valueAt(seconds), this.scale.valueAt(seconds));
		}
	}

	public record Animation(float lengthSeconds, List<Track> tracks, boolean loaded) {
		/**
		 * Returned by current() until the first reload applies: it has no tracks, loaded is false
		 * and the length is 1.0.
		 */
		private static final Animation EMPTY = new Animation(1.0F, List.of(), false);
	}

	private final class ReloadListener extends SimplePreparableReloadListener<Animation> {
		@Override
		protected Animation m_5944_(ResourceManager resourceManager, ProfilerFiller profiler) {
			// Any failure surfaces here as the IllegalStateException from load.
			return SwordMasterSwordAnimationData.this.load(resourceManager);
		}

		@Override
		protected void m_5787_(Animation preparedData, ResourceManager resourceManager, ProfilerFiller profiler) {
			SwordMasterSwordAnimationData.this.current = preparedData;
			JujutsucraftaddonMod.LOGGER.info("JJKUR: Sword Master smoke animation loaded");
		}
	}

	/**
	 * Each call builds a new listener bound to this instance, and every such listener writes the
	 * same current field.
	 */
	public SimplePreparableReloadListener<Animation> listener() {
		return new ReloadListener();
	}
}
