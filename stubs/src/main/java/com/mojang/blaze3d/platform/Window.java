// Stand-in for Minecraft's renderer (Blaze3D): Window, with only what the mod calls; the stand-in window is 1280 x 720 at GUI scale 2, which gives the GUI-scaled screen size of Minecraft.STANDIN_WIDTH x STANDIN_HEIGHT.
package com.mojang.blaze3d.platform;

public class Window {
	private static final int GUI_SCALE = 2;

	protected Window() {
	}
	public int m_85441_() {
		return net.minecraft.client.Minecraft.STANDIN_WIDTH * GUI_SCALE;
	}

	public int m_85442_() {
		return net.minecraft.client.Minecraft.STANDIN_HEIGHT * GUI_SCALE;
	}

	public long m_85439_() {
		return 0L;
	}

	public void m_166447_(int iValue, int iValue2) {
	}

	public int m_85445_() {
		return net.minecraft.client.Minecraft.STANDIN_WIDTH;
	}

	public int m_85446_() {
		return net.minecraft.client.Minecraft.STANDIN_HEIGHT;
	}

	public double m_85449_() {
		return GUI_SCALE;
	}

	public int m_85443_() {
		return m_85441_();
	}

	public int m_85444_() {
		return m_85442_();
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

}
