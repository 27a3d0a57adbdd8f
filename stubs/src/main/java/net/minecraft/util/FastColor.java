// Stand-in for Minecraft: FastColor, with only what the mod calls.
package net.minecraft.util;

public class FastColor {
	protected FastColor() {
	}

	public static class ARGB32 {
		protected ARGB32() {
		}

		/** alpha */
		public static int m_13655_(int color) {
			return color >>> 24;
		}

		/** red */
		public static int m_13665_(int color) {
			return color >> 16 & 255;
		}

		/** green */
		public static int m_13667_(int color) {
			return color >> 8 & 255;
		}

		/** blue */
		public static int m_13669_(int color) {
			return color & 255;
		}

	}
}
