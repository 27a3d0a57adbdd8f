// Stand-in for GeckoLib: PlayState, with only what the mod calls.
package software.bernie.geckolib.core.object;

public enum PlayState {
	CONTINUE,
	STOP;
}
