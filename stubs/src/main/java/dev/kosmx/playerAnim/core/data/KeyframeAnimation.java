// Stand-in for the player animation library: KeyframeAnimation, with only what the mod calls.
package dev.kosmx.playerAnim.core.data;

public final class KeyframeAnimation {
	public final int beginTick;
	public final int endTick;
	public final int stopTick;
	public final boolean isInfinite;
	public final int returnToTick;
	public final java.util.Map<String, dev.kosmx.playerAnim.core.data.KeyframeAnimation.StateCollection> bodyParts;
	public final boolean isEasingBefore;
	public final boolean nsfw;
	public final java.util.UUID uuid;
	public final java.util.Map<String, Object> extraData;

	private KeyframeAnimation(dev.kosmx.playerAnim.core.data.KeyframeAnimation.AnimationBuilder builder) {
		this.beginTick = builder.beginTick;
		this.endTick = builder.endTick;
		this.stopTick = builder.stopTick;
		this.isInfinite = builder.isLooped;
		this.returnToTick = builder.returnTick;
		this.bodyParts = new java.util.HashMap<>(builder.bodyParts);
		this.isEasingBefore = builder.isEasingBefore;
		this.nsfw = builder.nsfw;
		this.uuid = builder.uuid != null ? builder.uuid : java.util.UUID.randomUUID();
		this.extraData = new java.util.HashMap<>(builder.extraData);
		if (builder.name != null)
			this.extraData.putIfAbsent("name", builder.name);
	}

	public static final class StateCollection {
		public final dev.kosmx.playerAnim.core.data.KeyframeAnimation.StateCollection.State x;
		public final dev.kosmx.playerAnim.core.data.KeyframeAnimation.StateCollection.State y;
		public final dev.kosmx.playerAnim.core.data.KeyframeAnimation.StateCollection.State z;
		public final dev.kosmx.playerAnim.core.data.KeyframeAnimation.StateCollection.State pitch;
		public final dev.kosmx.playerAnim.core.data.KeyframeAnimation.StateCollection.State yaw;
		public final dev.kosmx.playerAnim.core.data.KeyframeAnimation.StateCollection.State roll;
		public final dev.kosmx.playerAnim.core.data.KeyframeAnimation.StateCollection.State bend;
		public final dev.kosmx.playerAnim.core.data.KeyframeAnimation.StateCollection.State bendDirection;
		public final boolean isBendable;

		public StateCollection(float x, float y, float z, float pitch, float yaw, float roll, float threshold, boolean bendable) {
			this.x = new State("x", x, threshold, false);
			this.y = new State("y", y, threshold, false);
			this.z = new State("z", z, threshold, false);
			this.pitch = new State("pitch", pitch, 0, true);
			this.yaw = new State("yaw", yaw, 0, true);
			this.roll = new State("roll", roll, 0, true);
			this.isBendable = bendable;
			this.bend = bendable ? new State("bend", 0, 0, true) : null;
			this.bendDirection = bendable ? new State("axis", 0, 0, true) : null;
		}

		public StateCollection(float threshold) {
			this(0, 0, 0, 0, 0, 0, threshold, false);
		}

		public boolean isEnabled() {
			return x.isEnabled() || y.isEnabled() || z.isEnabled() || pitch.isEnabled() || yaw.isEnabled() || roll.isEnabled();
		}

		public void setEnabled(boolean enabled) {
			x.setEnabled(enabled);
			y.setEnabled(enabled);
			z.setEnabled(enabled);
			pitch.setEnabled(enabled);
			yaw.setEnabled(enabled);
			roll.setEnabled(enabled);
		}

		public static final class State {
			public final float defaultValue;
			public final float threshold;
			private final java.util.List<dev.kosmx.playerAnim.core.data.KeyframeAnimation.KeyFrame> keyFrames = new java.util.ArrayList<>();
			public final String name;
			private final boolean isAngle;
			private boolean isEnabled = false;

			public State(String name, float defaultValue, float threshold, boolean isAngle) {
				this.name = name;
				this.defaultValue = defaultValue;
				this.threshold = threshold;
				this.isAngle = isAngle;
			}

			public int length() {
				return keyFrames.size();
			}

			public boolean isEnabled() {
				return isEnabled;
			}

			public void setEnabled(boolean enabled) {
				this.isEnabled = enabled;
			}

			/**
			 * This stub appends each keyframe at the end in call order, so ticks are not sorted,
			 * and the result is always true from ArrayList.add; the library instead inserts each
			 * keyframe at its place by tick.
			 */
			public boolean addKeyFrame(int tick, float value, dev.kosmx.playerAnim.core.util.Ease ease) {
				if (Float.isNaN(value))
					throw new IllegalArgumentException("value can't be NaN");
				this.isEnabled = true;
				return keyFrames.add(new dev.kosmx.playerAnim.core.data.KeyframeAnimation.KeyFrame(tick, value, ease));
			}

			public boolean addKeyFrame(int tick, float value, dev.kosmx.playerAnim.core.util.Ease ease, int rotate, boolean degrees) {
				if (degrees && isAngle)
					value *= (float) (Math.PI / 180);
				return addKeyFrame(tick, (float) (value + Math.PI * 2 * rotate), ease);
			}
		}
	}

	public static final class KeyFrame {
		public final int tick;
		public final float value;
		public final dev.kosmx.playerAnim.core.util.Ease ease;

		public KeyFrame(int tick, float value, dev.kosmx.playerAnim.core.util.Ease ease) {
			this.tick = tick;
			this.value = value;
			this.ease = ease;
		}
	}

	public static final class AnimationBuilder {
		public final dev.kosmx.playerAnim.core.data.KeyframeAnimation.StateCollection head;
		public final dev.kosmx.playerAnim.core.data.KeyframeAnimation.StateCollection body;
		public final dev.kosmx.playerAnim.core.data.KeyframeAnimation.StateCollection rightArm;
		public final dev.kosmx.playerAnim.core.data.KeyframeAnimation.StateCollection leftArm;
		public final dev.kosmx.playerAnim.core.data.KeyframeAnimation.StateCollection rightLeg;
		public final dev.kosmx.playerAnim.core.data.KeyframeAnimation.StateCollection leftLeg;
		public final dev.kosmx.playerAnim.core.data.KeyframeAnimation.StateCollection torso;
		private final java.util.HashMap<String, dev.kosmx.playerAnim.core.data.KeyframeAnimation.StateCollection> bodyParts = new java.util.HashMap<>();
		public boolean isEasingBefore = false;
		public boolean nsfw = false;
		public int beginTick = 0;
		public int endTick = 1;
		public int stopTick = 0;
		public boolean isLooped = false;
		public int returnTick;
		public java.util.UUID uuid = null;
		public String name;
		public final java.util.HashMap<String, Object> extraData = new java.util.HashMap<>();
		public final dev.kosmx.playerAnim.core.data.AnimationFormat emoteFormat;

		public AnimationBuilder(dev.kosmx.playerAnim.core.data.AnimationFormat emoteFormat) {
			this.emoteFormat = emoteFormat;
			head = getOrCreateNewPart("head", 0, 0, 0, 0, 0, 0, false);
			body = getOrCreateNewPart("body", 0, 0, 0, 0, 0, 0, true);
			rightArm = getOrCreateNewPart("rightArm", -5, 2, 0, 0, 0, 0, true);
			leftArm = getOrCreateNewPart("leftArm", 5, 2, 0, 0, 0, 0, true);
			rightLeg = getOrCreateNewPart("rightLeg", -1.9f, 12, 0.1f, 0, 0, 0, true);
			leftLeg = getOrCreateNewPart("leftLeg", 1.9f, 12, 0.1f, 0, 0, 0, true);
			torso = getOrCreateNewPart("torso", 0, 0, 0, 0, 0, 0, true);
		}

		public dev.kosmx.playerAnim.core.data.KeyframeAnimation.StateCollection getOrCreatePart(String name) {
			return bodyParts.computeIfAbsent(name, n -> new StateCollection(0f));
		}

		public dev.kosmx.playerAnim.core.data.KeyframeAnimation.StateCollection getOrCreateNewPart(String name, float x, float y, float z, float pitch, float yaw, float roll, boolean bendable) {
			return bodyParts.computeIfAbsent(name, n -> new StateCollection(x, y, z, pitch, yaw, roll, 0f, bendable));
		}

		public dev.kosmx.playerAnim.core.data.KeyframeAnimation build() {
			return new dev.kosmx.playerAnim.core.data.KeyframeAnimation(this);
		}
	}
}
