/*
 * Client screen listing six action buttons and a close button, each 180 by 20 and centred
 * horizontally, stacked 24 pixels apart from a quarter of the way down the screen. Pressing an
 * action button sends an AltarMessageReggie to the server and closes the screen. The message
 * carries that button's index, 0 to 5 in display order, so reordering the buttons changes which
 * index each one sends.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.AltarMessageReggie;

import java.util.Objects;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class ReggieScreen extends Screen {
	public ReggieScreen() {
		super(Component.m_237113_("Reggie Star"));
	}

	@Override
	protected void m_7856_() {
		int cx = f_96543_ / 2;
		int y = f_96544_ / 4;
		m_142416_(Objects.requireNonNull(Button.m_253074_(txt("Kitchen Knife"), b -> send(0)).m_252987_(cx - 90, y, 180, 20).m_253136_()));
		m_142416_(Objects.requireNonNull(Button.m_253074_(txt("Car"), b -> send(1)).m_252987_(cx - 90, y + 24, 180, 20).m_253136_()));
		m_142416_(Objects.requireNonNull(Button.m_253074_(txt("Truck"), b -> send(2)).m_252987_(cx - 90, y + 48, 180, 20).m_253136_()));
		m_142416_(Objects.requireNonNull(Button.m_253074_(txt("House"), b -> send(3)).m_252987_(cx - 90, y + 72, 180, 20).m_253136_()));
		m_142416_(Objects.requireNonNull(Button.m_253074_(txt("Domain Expansion"), b -> send(4)).m_252987_(cx - 90, y + 96, 180, 20).m_253136_()));
		m_142416_(Objects.requireNonNull(Button.m_253074_(txt("Bayer Knife"), b -> send(5)).m_252987_(cx - 90, y + 120, 180, 20).m_253136_()));
		// Close sits 34 pixels below the last action button instead of 24, leaving a gap.
		m_142416_(Objects.requireNonNull(Button.m_253074_(txt("Close"), b -> m_7379_()).m_252987_(cx - 90, y + 154, 180, 20).m_253136_()));
	}

	/**
	 * When there is no local player, no packet is sent and the screen stays open.
	 */
	private void send(int page) {
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		if (player == null) {
			return;
		}
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageReggie(page));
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
