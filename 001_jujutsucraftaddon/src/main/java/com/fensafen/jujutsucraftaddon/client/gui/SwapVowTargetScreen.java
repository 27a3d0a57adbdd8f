package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.TodoVowClientState;
import com.fensafen.jujutsucraftaddon.network.TodoVowActionMessage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class SwapVowTargetScreen extends Screen {
	private EditBox playerName;
	private Button actionButton;

	public SwapVowTargetScreen() {
		super(Component.m_237113_("Swap with your Vow"));
	}

	@Override
	protected void m_7856_() {
		int[] field = nameRect();
		playerName = new EditBox(this.f_96547_, field[0], field[1], field[2], field[3], Component.m_237113_("Player name"));
		playerName.m_94199_(16);
		playerName.m_257771_(Component.m_237113_("Player name"));
		this.m_142416_(playerName);

		int[] action = actionRect();
		actionButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Send Request"), button -> submit())
				.m_252987_(action[0], action[1], action[2], action[3]).m_253136_());

		int[] back = backRect();
		this.m_142416_(Button.m_253074_(Component.m_237113_("Back"),
				button -> Minecraft.m_91087_().m_91152_(new BindingVowMenuScreen()))
				.m_252987_(back[0], back[1], back[2], back[3]).m_253136_());
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new TodoVowActionMessage(TodoVowActionMessage.Action.SYNC, ""));
	}

	private int[] panelRect() {
		// Height is screen height minus 20, clamped to 120..178: a 100-high screen gives 120, and
		// a 240-high screen gives 178; width is fixed at 320 and centered.
		int panelHeight = Math.min(178, Math.max(120, this.f_96544_ - 20));
		return new int[]{(this.f_96543_ - 320) / 2, (this.f_96544_ - panelHeight) / 2, 320, panelHeight};
	}

	private int[] nameRect() {
		int[] panel = panelRect();
		// Inset 30 px on each side, so the field is 260 wide, 62 px below the panel top.
		return new int[]{panel[0] + 30, panel[1] + 62, panel[2] - 60, 20};
	}

	private int[] actionRect() {
		int[] panel = panelRect();
		return new int[]{panel[0] + 30, panel[1] + panel[3] - 32, 120, 20};
	}

	private int[] backRect() {
		int[] panel = panelRect();
		// Both buttons sit 32 px above the panel bottom; this one ends 30 px from the panel's
		// right edge (320 - 150 + 120 = 290).
		return new int[]{panel[0] + panel[2] - 150, panel[1] + panel[3] - 32, 120, 20};
	}

	@Override
	public void m_86600_() {
		super.m_86600_();
		boolean partnered = TodoVowClientState.hasPartner();
		playerName.m_94186_(!partnered);
		actionButton.m_93666_(Component.m_237113_(partnered ? "End Vow" : "Send Request"));
		// True whenever partnered, since ending needs no name; otherwise only once a non-blank
		// name is typed.
		actionButton.f_93623_ = partnered || !playerName.m_94155_().isBlank();
	}

	private void submit() {
		boolean partnered = TodoVowClientState.hasPartner();
		TodoVowActionMessage.Action action = partnered ? TodoVowActionMessage.Action.END : TodoVowActionMessage.Action.PROPOSE;
		// The name is blank-stripped and only sent for PROPOSE; END carries an empty string.
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new TodoVowActionMessage(action, partnered ? "" : playerName.m_94155_().trim()));
		Minecraft.m_91087_().m_91152_(new BindingVowMenuScreen());
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		// GLFW 257 and 335 are the two Enter keys; the same conditions as the button's enabled
		// state apply, and other keys fall through.
		if ((keyCode == 257 || keyCode == 335) && !TodoVowClientState.hasPartner()
				&& this.playerName != null && !this.playerName.m_94155_().isBlank()) {
			submit();
			return true;
		}
		return super.m_7933_(keyCode, scanCode, modifiers);
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		this.m_280273_(graphics);
		int[] panel = panelRect();
		graphics.m_280509_(panel[0], panel[1], panel[0] + panel[2], panel[1] + panel[3], 0xE6101520);
		graphics.m_280637_(panel[0], panel[1], panel[2], panel[3], 0xFF45BFEA);
		graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, panel[1] + 14, 0xFFFFFFFF);
		String status = TodoVowClientState.hasPartner() ? "Partner: " + TodoVowClientState.partnerName() : "Enter an online player. They must accept in chat.";
		graphics.m_280137_(this.f_96547_, status, this.f_96543_ / 2, panel[1] + 38, 0xFFB7CED8);
		super.m_88315_(graphics, mouseX, mouseY, partialTick);
	}

	@Override
	public boolean m_7043_() {
		return false;
	}
}
