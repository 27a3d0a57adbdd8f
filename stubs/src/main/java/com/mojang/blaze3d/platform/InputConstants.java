// Stand-in for Minecraft's renderer (Blaze3D): InputConstants, with only what the mod calls.
package com.mojang.blaze3d.platform;

public class InputConstants {
	protected InputConstants() {
	}

	public enum Type {
		KEYSYM,
		SCANCODE,
		MOUSE;

		public com.mojang.blaze3d.platform.InputConstants.Key m_84895_(int value) {
			return new com.mojang.blaze3d.platform.InputConstants.Key(this, value);
		}
	}

	public static final class Key {
		private final com.mojang.blaze3d.platform.InputConstants.Type type;
		private final int value;

		Key(com.mojang.blaze3d.platform.InputConstants.Type type, int value) {
			this.type = type;
			this.value = value;
		}

		public int m_84873_() {
			return value;
		}

		public int getValue() {
			return m_84873_();
		}
	}

	/**
	 * Always false here; Minecraft asks GLFW whether the key is down in that window.
	 */
	public static boolean m_84830_(long window, int key) {
		return false;
	}
}
