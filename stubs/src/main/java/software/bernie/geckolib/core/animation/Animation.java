// Stand-in for GeckoLib: Animation, with only what the mod calls.
package software.bernie.geckolib.core.animation;

public final class Animation {
	private final String name;
	private final double length;
	private final software.bernie.geckolib.core.animation.Animation.LoopType loopType;

	public Animation(String name, double length, software.bernie.geckolib.core.animation.Animation.LoopType loopType) {
		this.name = name;
		this.length = length;
		this.loopType = loopType;
	}

	public String name() {
		return name;
	}

	public double length() {
		return length;
	}

	public software.bernie.geckolib.core.animation.Animation.LoopType loopType() {
		return loopType;
	}

	@FunctionalInterface
	public interface LoopType {
		software.bernie.geckolib.core.animation.Animation.LoopType DEFAULT = (animatable, controller, currentAnimation) -> currentAnimation.loopType().shouldPlayAgain(animatable, controller, currentAnimation);
		software.bernie.geckolib.core.animation.Animation.LoopType PLAY_ONCE = (animatable, controller, currentAnimation) -> false;
		/**
		 * Returns false with no side effect in this stub; in GeckoLib it pauses the controller and
		 * returns true, so the last frame is held.
		 */
		software.bernie.geckolib.core.animation.Animation.LoopType HOLD_ON_LAST_FRAME = (animatable, controller, currentAnimation) -> false;
		software.bernie.geckolib.core.animation.Animation.LoopType LOOP = (animatable, controller, currentAnimation) -> true;

		boolean shouldPlayAgain(software.bernie.geckolib.core.animatable.GeoAnimatable animatable, software.bernie.geckolib.core.animation.AnimationController<? extends software.bernie.geckolib.core.animatable.GeoAnimatable> controller, software.bernie.geckolib.core.animation.Animation currentAnimation);
	}
}
