/*
 * Shows a titled panel with five labelled skill buttons and a Fechar button. Each skill button
 * sends an AltarMessageZeus carrying its index, 0 to 4, and then calls m_7379_, the same call
 * Fechar makes. Pressing the key bound to ALTAR_SELECTOR also calls m_7379_.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModKeyMappings;
import com.fensafen.jujutsucraftaddon.network.AltarMessageZeus;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ZeusScreen extends Screen {

	public ZeusScreen() {
		super(Component.m_237113_("Zeus Spellbook"));
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();
		int centerX = this.f_96543_ / 2;
		// The buttons stack 24 px apart from 80 px above centre. For example, a height of 240
		// gives tops at 40, 64, 88, 112 and 136, and the Fechar button at 40 + 120 + 8 = 168.
		int top = this.f_96544_ / 2 - 80;
		int w = 220;
		int h = 20;
		int gap = 24;

		this.m_142416_(skillButton(centerX - w / 2, top + gap * 0, w, h, "Thunderfall Burst", 0));
		this.m_142416_(skillButton(centerX - w / 2, top + gap * 1, w, h, "Storm Cage (200 Raios)", 1));
		this.m_142416_(skillButton(centerX - w / 2, top + gap * 2, w, h, "Judgement Chain", 2));
		this.m_142416_(skillButton(centerX - w / 2, top + gap * 3, w, h, "Rail of Heaven", 3));
		this.m_142416_(skillButton(centerX - w / 2, top + gap * 4, w, h, "Domain: Olympus Tempest", 4));
		this.m_142416_(
				Button.m_253074_(Component.m_237113_("Fechar"), b -> this.m_7379_()).m_252987_(centerX - 50, top + gap * 5 + 8, 100, h).m_253136_());
	}

	private Button skillButton(int x, int y, int w, int h, String label, int page) {
		return Button.m_253074_(Component.m_237113_(label), b -> {
			// The packet is sent only when both fields are non-null, but m_7379_ runs either way.
			// Each lambda captures its own page index.
			if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
				JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageZeus(page));
			}
			this.m_7379_();
		}).m_252987_(x, y, w, h).m_253136_();
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		this.m_280273_(graphics);
		graphics.m_280509_(this.f_96543_ / 2 - 140, this.f_96544_ / 2 - 110, this.f_96543_ / 2 + 140, this.f_96544_ / 2 + 80, -1156968416);
		graphics.m_280137_(this.f_96547_, "ZEUS - Livro de Feiticos", this.f_96543_ / 2, this.f_96544_ / 2 - 100, -600484);
		graphics.m_280137_(this.f_96547_, "Tecnica insana de raios (OP)", this.f_96543_ / 2, this.f_96544_ / 2 - 88, -6304769);
		graphics.m_280137_(this.f_96547_, "Use ALTAR para fechar", this.f_96543_ / 2, this.f_96544_ / 2 + 66, 0xFFAAAAAA);
		// Called last, so whatever the parent draws lands on top of the background panel and text.
		super.m_88315_(graphics, mouseX, mouseY, partialTick);
	}

	@Override
	public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
		// Compares the key against the current binding of ALTAR_SELECTOR and returns true to
		// consume the press. Other keys are passed to the parent.
		if (keyCode == JujutsucraftaddonModKeyMappings.ALTAR_SELECTOR.getKey().m_84873_()) {
			this.m_7379_();
			return true;
		}
		return super.m_7920_(keyCode, scanCode, modifiers);
	}
}
