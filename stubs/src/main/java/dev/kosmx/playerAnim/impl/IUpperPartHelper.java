// Stand-in for the player animation library: IUpperPartHelper, with only what the mod calls.
package dev.kosmx.playerAnim.impl;

public interface IUpperPartHelper {
	boolean isUpperPart();

	void setUpperPart(boolean bl);
}
