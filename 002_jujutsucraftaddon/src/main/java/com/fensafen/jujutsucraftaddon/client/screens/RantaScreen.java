/*
 * Client screen with two action buttons and a close button, stacked from a quarter of the way down
 * the screen. Each action button sends an AltarMessageRanta carrying its index, 0 or 1, to the
 * server and closes the screen.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.AltarMessageRanta;

import java.util.Objects;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class RantaScreen extends Screen {
	public RantaScreen() {
		super(Component.m_237113_("Ranta Zenin"));
	}

	@Override
	protected void m_7856_() {
		int cx = f_96543_ / 2;
		int y = f_96544_ / 4;
		m_142416_(Objects.requireNonNull(Button.m_253074_(txt("Evil Eye"), b -> send(0)).m_252987_(cx - 90, y, 180, 20).m_253136_()));
		m_142416_(Objects.requireNonNull(Button.m_253074_(txt("Domain Expansion"), b -> send(1)).m_252987_(cx - 90, y + 24, 180, 20).m_253136_()));
		// The 34-pixel step, instead of 24, leaves a gap between Close and the action buttons.
		m_142416_(Objects.requireNonNull(Button.m_253074_(txt("Close"), b -> m_7379_()).m_252987_(cx - 90, y + 58, 180, 20).m_253136_()));
	}

	/**
	 * When there is no local player, nothing is sent and the screen stays open.
	 */
	private void send(int page) {
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		if (player == null) {
			return;
		}
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageRanta(page));
		m_7379_();
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	@Nonnull
	private static Component txt(String text) {
		return Objects.requireNonNull(Component.m_237113_(Objects.requireNonNull(text)));
	}
}
