// Stand-in for Minecraft: ChatComponent, the client's chat box; an added message is shown by the stand-in game.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ChatComponent {
	public ChatComponent() {
	}

	/** addMessage */
	public void m_93785_(Component message) {
		standin.StandInGame.showMessage(Minecraft.m_91087_() == null ? null : Minecraft.m_91087_().f_91074_, message, false);
	}

	/** clearMessages */
	public void m_93795_(boolean clearSentHistory) {
	}
}
