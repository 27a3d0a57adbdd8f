/*
 * Plays whichever clip the activeClip supplier names, and restarts it whenever that name or the
 * startedAt value changes. The constructor builds one RawAnimation for each accepted name.
 * handleAnimationState picks the clip, and adjustTick sets the play position from gameTime minus
 * startedAt rather than from GeckoLib's own running tick. The static previewTick overrides that
 * position for every instance whenever it is zero or more.
 */
package com.fensafen.jujutsucraftaddon.entity.boss;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

public final class AcceptedClipController<T extends GeoAnimatable> extends AnimationController<T> {
	public static volatile double previewTick = -1.0;
	private final Supplier<String> activeClip;
	private final LongSupplier startedAt;
	private final LongSupplier gameTime;
	private final Map<String, RawAnimation> clips = new HashMap<>();
	private String previousClip = "";
	private long previousStart = Long.MIN_VALUE;

	public AcceptedClipController(T entity, Set<String> accepted, Supplier<String> activeClip, LongSupplier startedAt, LongSupplier gameTime) {
		super(entity, "action", 0, state -> PlayState.CONTINUE);
		this.activeClip = activeClip;
		this.startedAt = startedAt;
		this.gameTime = gameTime;
		accepted.forEach(clip -> clips.put(clip, RawAnimation.begin().thenPlay(clip)));
	}

	@Override protected PlayState handleAnimationState(AnimationState<T> state) {
		String clip = activeClip.get();
		// An empty name stops playback and clears the remembered clip and start, so whatever clip
		// comes next always restarts from the beginning.
		if (clip.isEmpty()) {
			previousClip = "";
			previousStart = Long.MIN_VALUE;
			return PlayState.STOP;
		}
		long start = startedAt.getAsLong();
		// The same clip name with a new start value still counts as a new run, so a repeated
		// attack replays from frame zero.
		if (previousStart != start || !previousClip.equals(clip)) {
			currentAnimation = null;
			forceAnimationReset();
			previousStart = start;
			previousClip = clip;
		}
		setAnimation(clips.get(clip));
		return PlayState.CONTINUE;
	}

	@Override protected double adjustTick(double tick) {
		boolean resetting = shouldResetTick;
		double localTick = super.adjustTick(tick);
		// While GeckoLib is resetting or blending between animations, its own tick is kept so the
		// transition plays normally.
		if (resetting || getAnimationState() == AnimationController.State.TRANSITIONING) return localTick;
		if (previewTick >= 0.0) return previewTick;

		// Play time is the game time since the clip started plus the current partial tick.
		double elapsed = Math.max(0.0, gameTime.getAsLong() - startedAt.getAsLong() + tick - Math.floor(tick));
		AnimationProcessor.QueuedAnimation current = getCurrentAnimation();
		// Example: start 100, game time 130 and tick 7.25 give 30 + 0.25 = 30.25. With a clip 20
		// long this returns 19.99, which holds the last frame instead of running past the end.
		return current == null ? elapsed : Math.min(elapsed, current.animation().length() - 0.01);
	}
}
