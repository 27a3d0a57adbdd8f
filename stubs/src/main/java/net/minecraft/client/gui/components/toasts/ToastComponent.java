// Stand-in for Minecraft: ToastComponent, with only what the mod calls.
package net.minecraft.client.gui.components.toasts;

public class ToastComponent {
	public ToastComponent() {
	}

	public void m_94919_() {
	}
}
