// Stand-in for GeckoLib: RawAnimation, with only what the mod calls.
package software.bernie.geckolib.core.animation;

public final class RawAnimation {
	private final java.util.List<software.bernie.geckolib.core.animation.RawAnimation.Stage> animationList = new java.util.ArrayList<>();

	private RawAnimation() {
	}

	public static software.bernie.geckolib.core.animation.RawAnimation begin() {
		return new software.bernie.geckolib.core.animation.RawAnimation();
	}

	/**
	 * This stub has no thenWait or thenPlayXTimes builders as GeckoLib does, so every stage built
	 * through these builders has zero additional ticks.
	 */
	public software.bernie.geckolib.core.animation.RawAnimation thenPlay(String animationName) {
		return then(animationName, software.bernie.geckolib.core.animation.Animation.LoopType.DEFAULT);
	}

	public software.bernie.geckolib.core.animation.RawAnimation thenLoop(String animationName) {
		return then(animationName, software.bernie.geckolib.core.animation.Animation.LoopType.LOOP);
	}

	public software.bernie.geckolib.core.animation.RawAnimation thenPlayAndHold(String animation) {
		return then(animation, software.bernie.geckolib.core.animation.Animation.LoopType.HOLD_ON_LAST_FRAME);
	}

	public software.bernie.geckolib.core.animation.RawAnimation then(String animationName, software.bernie.geckolib.core.animation.Animation.LoopType loopType) {
		this.animationList.add(new Stage(animationName, loopType));
		return this;
	}

	public java.util.List<software.bernie.geckolib.core.animation.RawAnimation.Stage> getAnimationStages() {
		return animationList;
	}

	public boolean equals(Object obj) {
		return obj instanceof RawAnimation other && animationList.equals(other.animationList);
	}

	public int hashCode() {
		return animationList.hashCode();
	}

	public static final class Stage {
		public static final String WAIT = "internal.wait";

		private final String animationName;
		private final software.bernie.geckolib.core.animation.Animation.LoopType loopType;
		private final int additionalTicks;

		public Stage(String animationName, software.bernie.geckolib.core.animation.Animation.LoopType loopType) {
			this(animationName, loopType, 0);
		}

		public Stage(String animationName, software.bernie.geckolib.core.animation.Animation.LoopType loopType, int additionalTicks) {
			this.animationName = animationName;
			this.loopType = loopType;
			this.additionalTicks = additionalTicks;
		}

		public String animationName() {
			return animationName;
		}

		public software.bernie.geckolib.core.animation.Animation.LoopType loopType() {
			return loopType;
		}

		public int additionalTicks() {
			return additionalTicks;
		}

		public boolean equals(Object obj) {
			return obj instanceof Stage other && animationName.equals(other.animationName) && loopType == other.loopType && additionalTicks == other.additionalTicks;
		}

		public int hashCode() {
			return java.util.Objects.hash(animationName, loopType, additionalTicks);
		}
	}
}
