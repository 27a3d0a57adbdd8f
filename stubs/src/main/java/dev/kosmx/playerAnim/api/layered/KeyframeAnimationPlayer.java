// Stand-in for the player animation library: KeyframeAnimationPlayer, with only what the mod calls.
package dev.kosmx.playerAnim.api.layered;

public class KeyframeAnimationPlayer implements dev.kosmx.playerAnim.api.layered.IAnimation {
	private final dev.kosmx.playerAnim.core.data.KeyframeAnimation data;
	private boolean isRunning = true;
	private int currentTick;
	private boolean isLoopStarted = false;
	protected float tickDelta;
	private dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode firstPersonMode = dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode.NONE;
	private dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration firstPersonConfiguration = new dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration();

	public KeyframeAnimationPlayer(dev.kosmx.playerAnim.core.data.KeyframeAnimation emote, int t, boolean mutable) {
		if (emote == null)
			throw new IllegalArgumentException("Animation can not be null");
		this.data = emote;
		this.currentTick = t;
		if (isInfinite() && t > data.returnToTick)
			currentTick = (t - data.beginTick) % (data.endTick - data.returnToTick + 1) + data.beginTick;
	}

	public KeyframeAnimationPlayer(dev.kosmx.playerAnim.core.data.KeyframeAnimation emote, int t) {
		this(emote, t, false);
	}

	public KeyframeAnimationPlayer(dev.kosmx.playerAnim.core.data.KeyframeAnimation animation) {
		this(animation, 0);
	}

	public void tick() {
		if (this.isRunning) {
			this.currentTick++;
			if (data.isInfinite && this.currentTick > data.endTick) {
				this.currentTick = data.returnToTick;
				this.isLoopStarted = true;
			}
			if (currentTick >= data.stopTick && !isInfinite())
				this.stop();
		}
	}

	public int getTick() {
		return this.currentTick;
	}

	public int getCurrentTick() {
		return currentTick;
	}

	public boolean isInfinite() {
		return data.isInfinite;
	}

	public boolean isLoopStarted() {
		return isLoopStarted;
	}

	public dev.kosmx.playerAnim.core.data.KeyframeAnimation getData() {
		return data;
	}

	public boolean isActive() {
		return this.isRunning;
	}

	public void stop() {
		isRunning = false;
	}

	/**
	 * Hands value0 back untouched, so this stub never moves a body part; the library's player
	 * computes the named part's transform from its keyframes at the current tick plus tickDelta.
	 */
	public dev.kosmx.playerAnim.core.util.Vec3f get3DTransform(String modelName, dev.kosmx.playerAnim.api.TransformType type, float tickDelta, dev.kosmx.playerAnim.core.util.Vec3f value0) {
		return value0;
	}

	public void setupAnim(float tickDelta) {
		this.tickDelta = tickDelta;
	}

	public dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode getFirstPersonMode(float tickDelta) {
		return firstPersonMode;
	}

	public dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer setFirstPersonMode(dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode firstPersonMode) {
		this.firstPersonMode = firstPersonMode;
		return this;
	}

	public dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
		return firstPersonConfiguration;
	}

	public dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer setFirstPersonConfiguration(dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration firstPersonConfiguration) {
		this.firstPersonConfiguration = firstPersonConfiguration;
		return this;
	}
}
