/*
 * Shows a screen with three stacked buttons. Two of them send an AltarMessageAngel packet to the
 * server carrying a page index, 0 or 1, and then make the same call the Close button makes. The
 * third button only makes that call.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.AltarMessageAngel;

import java.util.Objects;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class AngelScreen extends Screen {
	public AngelScreen() {
		super(Component.m_237113_("Angel"));
	}

	@Override
	protected void m_7856_() {
		// Half of one screen field gives the column centre and a quarter of the other gives the
		// first row. Each 180-wide button starts at cx - 90, so it is centred on cx.
		int cx = this.f_96543_ / 2;
		int y = this.f_96544_ / 4;

		this.m_142416_(Objects.requireNonNull(Button.m_253074_(txt("Extension: Jacob's Ladder - Execute"),
				b -> this.send(0)).m_252987_(cx - 90, y, 180, 20).m_253136_()));
		this.m_142416_(Objects.requireNonNull(Button.m_253074_(txt("Extension: Technique Extinguishment"),
				b -> this.send(1)).m_252987_(cx - 90, y + 24, 180, 20).m_253136_()));

		// The Close row sits 58 below the first row, leaving a 34-pixel step after the second row
		// instead of 24, which sets it apart from the two actions.
		this.m_142416_(Objects.requireNonNull(Button.m_253074_(txt("Close"),
				b -> this.m_7379_()).m_252987_(cx - 90, y + 58, 180, 20).m_253136_()));
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	@Nonnull
	private static Component txt(@Nonnull String text) {
		return Objects.requireNonNull(Component.m_237113_(Objects.requireNonNull(text)));
	}

	/**
	 * Does nothing when there is no local player. Otherwise it sends the page index and then makes
	 * the same call as Close.
	 */
	private void send(int page) {
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		if (player == null)
			return;

		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageAngel(page));

		this.m_7379_();
	}

}
