// Stand-in for Minecraft: AbstractButton, with only what the mod calls.
package net.minecraft.client.gui.components;

public abstract class AbstractButton extends net.minecraft.client.gui.components.AbstractWidget {
	protected AbstractButton() {
	}

	public AbstractButton(int x, int y, int width, int height, net.minecraft.network.chat.Component message) {
		super(x, y, width, height, message);
	}

	/** onPress */
	public void m_5691_() {
	}

	/** onClick: presses the button. */
	@Override
	public void m_5716_(double mouseX, double mouseY) {
		m_5691_();
	}

	/** keyPressed: Enter, Space or keypad Enter press a focused, active button. */
	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		if (f_93623_ && f_93624_ && (keyCode == 257 || keyCode == 32 || keyCode == 335)) {
			m_5691_();
			return true;
		}
		return false;
	}
}
