// Stand-in for Minecraft's renderer (Blaze3D): Window, with only what the mod calls.
package com.mojang.blaze3d.platform;

public class Window {
	protected Window() {
	}
	public int m_85441_() {
		return 0;
	}

	public int m_85442_() {
		return 0;
	}

	public long m_85439_() {
		return 0L;
	}

	public void m_166447_(int iValue, int iValue2) {
	}

	public int m_85445_() {
		return 0;
	}

	public int m_85446_() {
		return 0;
	}

	public double m_85449_() {
		return 0.0D;
	}

	public int m_85443_() {
		return 0;
	}

	public int m_85444_() {
		return 0;
	}

	public int getWidth() {
		return m_85441_();
	}

	public int getHeight() {
		return m_85442_();
	}

	public void setWindowed(int width, int height) {
		m_166447_(width, height);
	}

	public int getGuiScaledWidth() {
		return m_85445_();
	}

	public int getGuiScaledHeight() {
		return m_85446_();
	}
}
