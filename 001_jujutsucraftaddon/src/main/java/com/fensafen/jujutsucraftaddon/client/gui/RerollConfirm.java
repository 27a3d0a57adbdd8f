package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.procedures.ClanChangerRollProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TestProcedureeProcedure;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Asks before a roll that would replace a Legendary CT or clan. When nothing Legendary is held,
 * the callback runs at once with false. Otherwise a Yes/No screen opens over the current one: Yes
 * goes back to that screen and runs the callback with true, No only goes back.
 */
public class RerollConfirm extends Screen {
	private final Screen previous;
	private final Component message;
	private final Consumer<Boolean> onConfirm;
	Button button_yes;
	Button button_no;

	private RerollConfirm(Screen previous, Component message, Consumer<Boolean> onConfirm) {
		super(Component.m_237113_("Confirm Reroll"));
		this.previous = previous;
		this.message = message;
		this.onConfirm = onConfirm;
	}

	public static void ct(double ct, Consumer<Boolean> onConfirm) {
		ask(TestProcedureeProcedure.isLegendaryCt(ct), Component.m_237113_("This CT is Legendary. Reroll it anyway?"), onConfirm);
	}

	public static void clan(String clan, Consumer<Boolean> onConfirm) {
		ask(ClanChangerRollProcedure.isLegendaryClan(clan), Component.m_237113_("This clan is Legendary. Reroll it anyway?"), onConfirm);
	}

	private static void ask(boolean legendary, Component message, Consumer<Boolean> onConfirm) {
		if (!legendary) {
			onConfirm.accept(false);
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		mc.m_91152_(new RerollConfirm(mc.f_91080_, message, onConfirm));
	}

	@Override
	protected void m_7856_() {
		button_yes = Button.m_253074_(Component.m_237113_("Yes"), e -> {
			// The screen the roll came from is back before the callback sends anything.
			this.f_96541_.m_91152_(this.previous);
			this.onConfirm.accept(true);
		}).m_252987_(this.f_96543_ / 2 - 105, this.f_96544_ / 2 + 10, 100, 20).m_253136_();
		this.m_142416_(button_yes);
		button_no = Button.m_253074_(Component.m_237113_("No"), e -> {
			this.f_96541_.m_91152_(this.previous);
		}).m_252987_(this.f_96543_ / 2 + 5, this.f_96544_ / 2 + 10, 100, 20).m_253136_();
		this.m_142416_(button_no);
	}

	@Override
	public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		this.m_280273_(guiGraphics);
		guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.f_96544_ / 2 - 30, -1);
		guiGraphics.m_280653_(this.f_96547_, this.message, this.f_96543_ / 2, this.f_96544_ / 2 - 14, -1);
		super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
	}

	/**
	 * Escape answers No.
	 */
	@Override
	public void m_7379_() {
		this.f_96541_.m_91152_(this.previous);
	}
}
