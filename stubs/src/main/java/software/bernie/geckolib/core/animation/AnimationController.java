// Stand-in for GeckoLib: AnimationController, with only what the mod calls.
package software.bernie.geckolib.core.animation;

public class AnimationController<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
	protected final T animatable;
	protected final String name;
	protected software.bernie.geckolib.core.animation.AnimationController.AnimationStateHandler<T> stateHandler;
	protected final java.util.Map<String, software.bernie.geckolib.core.animation.RawAnimation> triggerableAnimations = new java.util.HashMap<>();
	protected software.bernie.geckolib.core.animation.RawAnimation triggeredAnimation = null;
	protected boolean handlingTriggeredAnimations = false;
	protected double transitionLength;
	protected software.bernie.geckolib.core.animation.RawAnimation currentRawAnimation;
	protected software.bernie.geckolib.core.animation.AnimationProcessor.QueuedAnimation currentAnimation;
	protected software.bernie.geckolib.core.animation.AnimationController.State animationState = software.bernie.geckolib.core.animation.AnimationController.State.STOPPED;
	protected double tickOffset;
	protected boolean shouldResetTick = false;
	protected boolean needsAnimationReload = false;
	protected double animationSpeed = 1.0;
	protected software.bernie.geckolib.core.animation.AnimationController.SoundKeyframeHandler<T> soundKeyframeHandler;
	protected software.bernie.geckolib.core.animation.AnimationController.ParticleKeyframeHandler<T> particleKeyframeHandler;
	protected software.bernie.geckolib.core.animation.AnimationController.CustomKeyframeHandler<T> customKeyframeHandler;

	public AnimationController(T animatable, software.bernie.geckolib.core.animation.AnimationController.AnimationStateHandler<T> animationHandler) {
		this(animatable, "base_controller", 0, animationHandler);
	}

	public AnimationController(T animatable, String name, software.bernie.geckolib.core.animation.AnimationController.AnimationStateHandler<T> animationHandler) {
		this(animatable, name, 0, animationHandler);
	}

	public AnimationController(T animatable, int transitionTickTime, software.bernie.geckolib.core.animation.AnimationController.AnimationStateHandler<T> animationHandler) {
		this(animatable, "base_controller", transitionTickTime, animationHandler);
	}

	public AnimationController(T animatable, String name, int transitionTickTime, software.bernie.geckolib.core.animation.AnimationController.AnimationStateHandler<T> animationHandler) {
		this.animatable = animatable;
		this.name = name;
		this.transitionLength = transitionTickTime;
		this.stateHandler = animationHandler;
	}

	public software.bernie.geckolib.core.animation.AnimationController<T> transitionLength(int ticks) {
		this.transitionLength = ticks;
		return this;
	}

	public software.bernie.geckolib.core.animation.AnimationController<T> triggerableAnim(String name, software.bernie.geckolib.core.animation.RawAnimation animation) {
		this.triggerableAnimations.put(name, animation);
		return this;
	}

	public software.bernie.geckolib.core.animation.AnimationController<T> receiveTriggeredAnimations() {
		this.handlingTriggeredAnimations = true;
		return this;
	}

	public boolean isPlayingTriggeredAnimation() {
		return triggeredAnimation != null && !hasAnimationFinished();
	}

	public String getName() {
		return name;
	}

	public software.bernie.geckolib.core.animation.AnimationProcessor.QueuedAnimation getCurrentAnimation() {
		return currentAnimation;
	}

	public software.bernie.geckolib.core.animation.AnimationController.State getAnimationState() {
		return animationState;
	}

	public boolean hasAnimationFinished() {
		return currentRawAnimation != null && animationState == software.bernie.geckolib.core.animation.AnimationController.State.STOPPED;
	}

	/**
	 * Queues only the first stage, with length 0 and no model lookup; GeckoLib builds a queue of
	 * every stage from the loaded model and stops the controller if that fails.
	 */
	public void setAnimation(software.bernie.geckolib.core.animation.RawAnimation rawAnimation) {
		if (rawAnimation == null || rawAnimation.getAnimationStages().isEmpty()) {
			stop();
			return;
		}
		if (needsAnimationReload || !rawAnimation.equals(currentRawAnimation)) {
			this.currentRawAnimation = rawAnimation;
			software.bernie.geckolib.core.animation.RawAnimation.Stage first = rawAnimation.getAnimationStages().get(0);
			this.currentAnimation = new software.bernie.geckolib.core.animation.AnimationProcessor.QueuedAnimation(new software.bernie.geckolib.core.animation.Animation(first.animationName(), 0, first.loopType()), first.loopType());
			this.shouldResetTick = true;
			this.animationState = software.bernie.geckolib.core.animation.AnimationController.State.TRANSITIONING;
			this.needsAnimationReload = false;
		}
	}

	public boolean tryTriggerAnimation(String animName) {
		software.bernie.geckolib.core.animation.RawAnimation anim = triggerableAnimations.get(animName);
		if (anim == null)
			return false;
		this.triggeredAnimation = anim;
		if (animationState == software.bernie.geckolib.core.animation.AnimationController.State.STOPPED) {
			animationState = software.bernie.geckolib.core.animation.AnimationController.State.TRANSITIONING;
			shouldResetTick = true;
		}
		return true;
	}

	protected software.bernie.geckolib.core.object.PlayState handleAnimationState(software.bernie.geckolib.core.animation.AnimationState<T> state) {
		if (triggeredAnimation != null) {
			if (currentRawAnimation != triggeredAnimation)
				currentAnimation = null;
			setAnimation(triggeredAnimation);
			if (!hasAnimationFinished() && (!handlingTriggeredAnimations || stateHandler.handle(state) == software.bernie.geckolib.core.object.PlayState.CONTINUE))
				return software.bernie.geckolib.core.object.PlayState.CONTINUE;
			triggeredAnimation = null;
			needsAnimationReload = true;
		}
		return stateHandler.handle(state);
	}

	/**
	 * Runs only the state handler and the tick offset here; GeckoLib also advances the queued
	 * animation, moves the state from TRANSITIONING to RUNNING and to STOPPED at the end, applies
	 * bone keyframes and fires the keyframe handlers. So in this stub a started animation never
	 * finishes unless stop() is called.
	 */
	public void process(software.bernie.geckolib.core.animation.AnimationState<T> state, double seekTime) {
		state.withController(this);
		if (handleAnimationState(state) == software.bernie.geckolib.core.object.PlayState.STOP)
			stop();
		else
			adjustTick(seekTime);
	}

	public void stop() {
		this.animationState = software.bernie.geckolib.core.animation.AnimationController.State.STOPPED;
	}

	public void forceAnimationReset() {
		this.needsAnimationReload = true;
	}

	protected double adjustTick(double tick) {
		if (!shouldResetTick)
			return animationSpeed * Math.max(tick - tickOffset, 0);
		if (animationState != software.bernie.geckolib.core.animation.AnimationController.State.STOPPED)
			this.tickOffset = tick;
		this.shouldResetTick = false;
		return 0;
	}

	public enum State {
		RUNNING,
		TRANSITIONING,
		PAUSED,
		STOPPED;
	}

	@FunctionalInterface
	public interface AnimationStateHandler<A extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
		software.bernie.geckolib.core.object.PlayState handle(software.bernie.geckolib.core.animation.AnimationState<A> state);
	}

	@FunctionalInterface
	public interface SoundKeyframeHandler<A extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
		void handle(Object event);
	}

	@FunctionalInterface
	public interface ParticleKeyframeHandler<A extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
		void handle(Object event);
	}

	@FunctionalInterface
	public interface CustomKeyframeHandler<A extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
		void handle(Object event);
	}
}
