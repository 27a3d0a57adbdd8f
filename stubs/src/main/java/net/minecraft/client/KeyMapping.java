// Stand-in for Minecraft: KeyMapping, with only what the mod calls.
package net.minecraft.client;

public class KeyMapping {
	private final String name;
	private final int defaultKey;
	private final String category;
	private boolean isDown;
	private int clickCount;

	public KeyMapping(String name, int defaultKey, String category) {
		this.name = name;
		this.defaultKey = defaultKey;
		this.category = category;
	}

	public String m_90860_() {
		return name;
	}

	public String m_90858_() {
		return category;
	}

	public boolean m_90857_() {
		return isDown;
	}

	public void m_7249_(boolean down) {
		if (down && !isDown)
			clickCount++;
		isDown = down;
	}

	public boolean m_90859_() {
		if (clickCount == 0)
			return false;
		clickCount--;
		return true;
	}
	/** matches: the key code is this mapping's key (the stand-in keeps every mapping on its default key). */
	public boolean m_90832_(int keyCode, int scanCode) {
		return defaultKey != -1 && keyCode == defaultKey;
	}

	/** Stand-in: the key code this mapping is on (its default; -1 when unbound). */
	public int standInKeyCode() {
		return defaultKey;
	}
	public KeyMapping(String name, com.mojang.blaze3d.platform.InputConstants.Type type, int defaultKey, String category) {
		this(name, defaultKey, category);
	}

	public com.mojang.blaze3d.platform.InputConstants.Key getKey() {
		return com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM.m_84895_(defaultKey);
	}
}
