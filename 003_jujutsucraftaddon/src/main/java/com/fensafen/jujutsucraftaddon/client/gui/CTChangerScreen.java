/*
 * Client screen that shows the technique catalog as a paged 4-by-6 grid of buttons and sends the
 * player's choice to the server as a CTChangerButtonMessage. m_7856_ builds the fixed grid and
 * footer controls. setPage then fills the grid from TechniqueSelectionCatalog.entriesForPage and
 * records in buttonEntries which catalog entry each button stands for. Button presses and tooltips
 * both read that map. Every message sent carries the menu's x, y, z and the current
 * second-technique flag, which the mode toggle flips locally without contacting the server.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.CTChangerButtonMessage;
import com.fensafen.jujutsucraftaddon.selection.TechniqueSelectionCatalog;
import com.fensafen.jujutsucraftaddon.world.inventory.CTChangerMenu;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class CTChangerScreen extends AbstractContainerScreen<CTChangerMenu> {
	private static final int GRID_COLUMNS = 4;
	/**
	 * Twenty-four grid slots per page. The last row starts at y 24 + 5 * 24 = 144 and ends at 164,
	 * inside the dark panel drawn from 20 to 172.
	 */
	private static final int GRID_ROWS = 6;
	private static final int GRID_START_X = 11;
	private static final int GRID_START_Y = 24;
	private static final int BUTTON_WIDTH = 94;
	private static final int BUTTON_HEIGHT = 20;
	private static final int BUTTON_GAP_X = 6;
	private static final int BUTTON_GAP_Y = 4;
	private static final ResourceLocation texture = new ResourceLocation("jujutsucraft:textures/screens/select_technique.png");
	/**
	 * Shared static map owned by CTChangerMenu. m_7856_ registers the four footer buttons in it
	 * under string keys.
	 */
	private static final HashMap<String, Object> guistate = CTChangerMenu.guistate;
	private final Level world;
	private final int x, y, z;
	private final Player entity;
	private final List<Button> techniqueButtons = new ArrayList<>();
	/**
	 * Maps only the buttons that show a catalog entry on the current page. Hidden slots are
	 * absent, so pressing them does nothing and they get no tooltip.
	 */
	private final Map<Button, TechniqueSelectionCatalog.Entry> buttonEntries = new HashMap<>();
	/**
	 * Starts at 1 and is kept by setPage within 1 and pageCount. It is a field, so the page and
	 * the second-technique mode survive a rebuild of the widgets.
	 */
	private int currentPage = 1;
	private boolean selectingSecondTechnique;
	private Button randomButton;
	private Button prevPageButton;
	private Button nextPageButton;
	private Button secondModeButton;

	public CTChangerScreen(CTChangerMenu container, Inventory inventory, Component text) {
		super(container, inventory, text);
		this.world = container.world;
		this.x = container.x;
		this.y = container.y;
		this.z = container.z;
		this.entity = container.entity;
		// Panel size in pixels. The background fills and the footer button positions are laid out
		// against 419 by 246.
		this.f_97726_ = 419;
		this.f_97727_ = 246;
	}

	@Override
	public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		this.m_280273_(guiGraphics);
		super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
		// The technique tooltip is drawn after the widgets so it appears on top of the buttons.
		this.renderTechniqueTooltip(guiGraphics, mouseX, mouseY);
		this.m_280072_(guiGraphics, mouseX, mouseY);
	}

	@Override
	protected void m_7286_(GuiGraphics guiGraphics, float partialTicks, int gx, int gy) {
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		guiGraphics.m_280163_(texture, this.f_97735_, this.f_97736_, 0.0F, 0.0F, this.f_97726_, this.f_97727_, this.f_97726_, this.f_97727_);
		// Two translucent dark rectangles: one behind the technique grid and a slightly darker one
		// behind the footer text and buttons.
		guiGraphics.m_280509_(this.f_97735_ + 8, this.f_97736_ + 20, this.f_97735_ + 411, this.f_97736_ + 172, 0x55000000);
		guiGraphics.m_280509_(this.f_97735_ + 8, this.f_97736_ + 178, this.f_97735_ + 411, this.f_97736_ + 236, 0x62000000);
		RenderSystem.disableBlend();
	}

	@Override
	public boolean m_7933_(int key, int b, int c) {
		// 256 is the GLFW code for the escape key. It closes the container through the player, so
		// the menu closes as well as the screen.
		if (key == 256) {
			this.f_96541_.f_91074_.m_6915_();
			return true;
		}
		return super.m_7933_(key, b, c);
	}

	@Override
	protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Technique Library"), 11, 7, 16777215, false);
		// Page label coordinates are relative to the panel's top-left corner, not the whole
		// window.
		guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Page " + this.currentPage + "/" + TechniqueSelectionCatalog.pageCount() + " - " + TechniqueSelectionCatalog.pageLabel(this.currentPage)), 220, 7, 16777215, false);
		guiGraphics.m_280614_(this.f_96547_, Component.m_237113_(this.selectingSecondTechnique ? "Mode: Save as 2nd technique" : "Mode: Select main technique"), 11, 182, 16777215, false);
		guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Base mod + addon CT catalog"), 11, 194, 0xC0C0C0, false);
		guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Total CTs: " + TechniqueSelectionCatalog.entries().size()), 11, 206, 0xA0A0A0, false);
	}

	@Override
	public void m_7856_() {
		super.m_7856_();
		// Both collections are cleared so that building the widgets again does not leave stale
		// buttons from an earlier pass in the lists.
		this.techniqueButtons.clear();
		this.buttonEntries.clear();
		for (int index = 0; index < GRID_COLUMNS * GRID_ROWS; index++) {
			// Slot index 5 becomes column 1, row 1, so it sits at x = left + 11 + 100 = 111 and y
			// = top + 24 + 24 = 48.
			int column = index % GRID_COLUMNS;
			int row = index / GRID_COLUMNS;
			int xPos = this.f_97735_ + GRID_START_X + column * (BUTTON_WIDTH + BUTTON_GAP_X);
			int yPos = this.f_97736_ + GRID_START_Y + row * (BUTTON_HEIGHT + BUTTON_GAP_Y);
			// Each grid button starts empty. setPage later gives it a label and an entry, or hides
			// it.
			Button button = Button.m_253074_(Component.m_237113_(""), pressed -> this.handleTechniquePress(pressed))
					.m_252987_(xPos, yPos, BUTTON_WIDTH, BUTTON_HEIGHT)
					.m_253136_();
			this.techniqueButtons.add(button);
			this.m_142416_(button);
		}
		// The random choice is sent as button id 0, together with the current mode flag.
		this.randomButton = Button.m_253074_(Component.m_237113_("Random"), button1 -> JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new CTChangerButtonMessage(0, this.x, this.y, this.z, this.selectingSecondTechnique)))
				.m_252987_(this.f_97735_ + GRID_START_X, this.f_97736_ + 214, 94, BUTTON_HEIGHT)
				.m_253136_();
		// Toggling the mode only changes local state and labels. The flag takes effect on the
		// server only when the next technique or random press sends it.
		this.secondModeButton = Button.m_253074_(Component.m_237113_(""), button1 -> {
			this.selectingSecondTechnique = !this.selectingSecondTechnique;
			this.refreshFooterButtons();
		})
				.m_252987_(this.f_97735_ + 111, this.f_97736_ + 214, 172, BUTTON_HEIGHT)
				.m_253136_();
		this.prevPageButton = Button.m_253074_(Component.m_237113_("< Prev"), button1 -> this.setPage(this.currentPage - 1))
				.m_252987_(this.f_97735_ + 289, this.f_97736_ + 214, 56, BUTTON_HEIGHT)
				.m_253136_();
		this.nextPageButton = Button.m_253074_(Component.m_237113_("Next >"), button1 -> this.setPage(this.currentPage + 1))
				.m_252987_(this.f_97735_ + 351, this.f_97736_ + 214, 56, BUTTON_HEIGHT)
				.m_253136_();
		this.m_142416_(this.randomButton);
		this.m_142416_(this.secondModeButton);
		this.m_142416_(this.prevPageButton);
		this.m_142416_(this.nextPageButton);
		guistate.put("button:ct_random", this.randomButton);
		guistate.put("button:ct_second_mode", this.secondModeButton);
		guistate.put("button:ct_page_prev", this.prevPageButton);
		guistate.put("button:ct_page_next", this.nextPageButton);
		// setPage runs after the footer buttons exist, because it writes the prev and next
		// buttons' active flags.
		this.setPage(this.currentPage);
		this.refreshFooterButtons();
	}

	/**
	 * Looks up the entry by button identity. The server receives the entry's buttonId, not the
	 * grid slot index.
	 */
	private void handleTechniquePress(Button button) {
		TechniqueSelectionCatalog.Entry entry = this.buttonEntries.get(button);
		if (entry == null) {
			return;
		}
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new CTChangerButtonMessage(entry.buttonId(), this.x, this.y, this.z, this.selectingSecondTechnique));
	}

	private void setPage(int page) {
		// Clamps the request, so Prev on page 1 stays on 1 and Next on the last page stays there.
		// If pageCount were 0, min gives 0 and max lifts it back to 1.
		this.currentPage = Math.max(1, Math.min(page, TechniqueSelectionCatalog.pageCount()));
		List<TechniqueSelectionCatalog.Entry> pageEntries = TechniqueSelectionCatalog.entriesForPage(this.currentPage);
		this.buttonEntries.clear();
		for (int index = 0; index < this.techniqueButtons.size(); index++) {
			Button button = this.techniqueButtons.get(index);
			if (index < pageEntries.size()) {
				TechniqueSelectionCatalog.Entry entry = pageEntries.get(index);
				// Slots past the page's entry count are made both invisible and inactive, and
				// their labels are cleared. A short final page therefore shows no empty clickable
				// buttons.
				button.f_93624_ = true;
				button.f_93623_ = true;
				button.m_93666_(Component.m_237113_(entry.buttonLabel()));
				this.buttonEntries.put(button, entry);
			} else {
				button.f_93624_ = false;
				button.f_93623_ = false;
				button.m_93666_(Component.m_237113_(""));
			}
		}
		// Prev and Next stay visible but become inactive at either end of the catalog.
		this.prevPageButton.f_93623_ = this.currentPage > 1;
		this.nextPageButton.f_93623_ = this.currentPage < TechniqueSelectionCatalog.pageCount();
		this.refreshFooterButtons();
	}

	private void refreshFooterButtons() {
		// The null checks guard calls made before m_7856_ has created the footer buttons.
		if (this.randomButton != null) {
			this.randomButton.m_93666_(Component.m_237113_(this.selectingSecondTechnique ? "Random 2nd" : "Random"));
		}
		if (this.secondModeButton != null) {
			this.secondModeButton.m_93666_(Component.m_237113_(this.selectingSecondTechnique ? "Saving to 2nd: ON" : "Saving to 2nd: OFF"));
		}
	}

	private void renderTechniqueTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		for (Map.Entry<Button, TechniqueSelectionCatalog.Entry> entry : this.buttonEntries.entrySet()) {
			Button button = entry.getKey();
			// Only visible buttons count, and the first hovered match ends the method, so the
			// footer tooltips appear only when no technique button is under the mouse.
			if (button.f_93624_ && button.m_5953_(mouseX, mouseY)) {
				TechniqueSelectionCatalog.Entry catalogEntry = entry.getValue();
				guiGraphics.m_280557_(this.f_96547_, Component.m_237113_(catalogEntry.displayName() + " [CT " + formatTechniqueId(catalogEntry.techniqueId()) + "]"), mouseX, mouseY);
				return;
			}
		}
		if (this.secondModeButton != null && this.secondModeButton.m_5953_(mouseX, mouseY)) {
			guiGraphics.m_280557_(this.f_96547_, Component.m_237113_("Ligado: clicar numa CT salva ela como 2a tecnica sem trocar a principal."), mouseX, mouseY);
		} else if (this.randomButton != null && this.randomButton.m_5953_(mouseX, mouseY)) {
			guiGraphics.m_280557_(this.f_96547_, Component.m_237113_(this.selectingSecondTechnique ? "Sorteia e salva uma 2a tecnica." : "Sorteia uma tecnica entre base + addon."), mouseX, mouseY);
		}
	}

	/**
	 * Shows whole-number ids without a decimal part: 3.0 becomes "3", while 3.5 stays "3.5".
	 */
	private static String formatTechniqueId(double techniqueId) {
		int rounded = (int) Math.round(techniqueId);
		return rounded == techniqueId ? Integer.toString(rounded) : Double.toString(techniqueId);
	}
}
