// Stand-in for the player animation library: FirstPersonConfiguration, with only what the mod calls.
package dev.kosmx.playerAnim.api.firstPerson;

public class FirstPersonConfiguration {
	boolean showRightArm = false;
	boolean showLeftArm = false;
	boolean showRightItem = true;
	boolean showLeftItem = true;

	public FirstPersonConfiguration() {
	}

	public FirstPersonConfiguration(boolean showRightArm, boolean showLeftArm, boolean showRightItem, boolean showLeftItem) {
		this.showRightArm = showRightArm;
		this.showLeftArm = showLeftArm;
		this.showRightItem = showRightItem;
		this.showLeftItem = showLeftItem;
	}

}
