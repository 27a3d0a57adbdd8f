// Stand-in for Minecraft: MouseHandler, with only what the mod calls.
package net.minecraft.client;

public class MouseHandler {
	private double f_91507_;
	private double f_91508_;
	private boolean mouseGrabbed;

	public MouseHandler() {
	}

	public double m_91589_() {
		return f_91507_;
	}

	public double m_91594_() {
		return f_91508_;
	}

	public boolean m_91600_() {
		return mouseGrabbed;
	}

	public void m_91601_() {
		mouseGrabbed = true;
	}

	public void m_91602_() {
		mouseGrabbed = false;
	}
}
