/*
 * Draws a 400×200 trait-management screen showing the player's current trait and three
 * stored-trait slots, read fresh from TraitSystemManager on every frame. Eight buttons send a
 * TraitChangeButtonMessage to the server, each carrying its own id and the menu's x, y, z; the
 * server side decides what each id does. Before each frame, refreshButtons enables or disables
 * buttons from the current data. After the frame, one tooltip is drawn for whichever button the
 * mouse is over. Each button is also registered in the static guistate map that this screen shares
 * with TraitChangeMenu.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.TraitChangeButtonMessage;
import com.fensafen.jujutsucraftaddon.traits.TraitSystemManager;
import com.fensafen.jujutsucraftaddon.world.inventory.TraitChangeMenu;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class TraitChangeScreen extends AbstractContainerScreen<TraitChangeMenu> {

	/**
	 * Same map instance as TraitChangeMenu.guistate, so entries put here under "button:<field
	 * name>" keys are visible to the menu too.
	 */
	private final static HashMap<String, Object> guistate = TraitChangeMenu.guistate;
	private final Level world;
	private final int x, y, z;
	private final Player entity;

	Button button_roll_trait;
	Button button_check_trait;
	Button button_store;
	Button button_equip;
	Button button_store1;
	Button button_equip1;
	Button button_store2;
	Button button_equip2;

	public TraitChangeScreen(TraitChangeMenu container, Inventory inventory, Component text) {
		super(container, inventory, text);
		this.world = container.world;
		this.x = container.x;
		this.y = container.y;
		this.z = container.z;
		this.entity = container.entity;
		// Size of the screen area; every panel drawn below fits inside it, for example 246 + 138 =
		// 384 across and 128 + 58 = 186 down.
		this.f_97726_ = 400;
		this.f_97727_ = 200;
	}

	@Override
	public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		// Runs before drawing so each button's enabled state matches the trait data for this
		// frame, not the state from when the screen opened.
		this.refreshButtons();
		this.m_280273_(guiGraphics);
		super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
		this.m_280072_(guiGraphics, mouseX, mouseY);
		// Called after the superclass render so the tooltip is drawn over the buttons and panels.
		this.renderDynamicTooltips(guiGraphics, mouseX, mouseY);
	}

	@Override
	protected void m_7286_(GuiGraphics guiGraphics, float partialTicks, int gx, int gy) {
		// Resets the shader tint and turns on blending for the panel fills; blending is turned off
		// again afterwards so later drawing is unaffected.
		RenderSystem.setShaderColor(1, 1, 1, 1);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		// Three panels on the left (header, storage note, revamp/next text) and three on the right
		// (one per stored slot); the text in m_280003_ and drawSlot is placed to fall inside them.
		this.drawPanel(guiGraphics, this.f_97735_ + 10, this.f_97736_ + 8, 228, 30, -11080761);
		this.drawPanel(guiGraphics, this.f_97735_ + 10, this.f_97736_ + 74, 228, 22, -3427585);
		this.drawPanel(guiGraphics, this.f_97735_ + 10, this.f_97736_ + 128, 228, 58, -16733696);
		this.drawPanel(guiGraphics, this.f_97735_ + 246, this.f_97736_ + 8, 138, 58, -11080761);
		this.drawPanel(guiGraphics, this.f_97735_ + 246, this.f_97736_ + 62, 138, 61, -3427585);
		this.drawPanel(guiGraphics, this.f_97735_ + 246, this.f_97736_ + 115, 138, 63, -16733696);
		RenderSystem.disableBlend();
	}

	@Override
	public boolean m_7933_(int key, int b, int c) {
		// Key code 256 is handled here through a call on the client player and returns true, so
		// the superclass never receives it.
		if (key == 256) {
			this.f_96541_.f_91074_.m_6915_();
			return true;
		}
		return super.m_7933_(key, b, c);
	}

	@Override
	protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		String currentTrait = TraitSystemManager.getCurrentTrait(this.entity);
		String slotOne = TraitSystemManager.getStoredTrait(this.entity, 1);
		String slotTwo = TraitSystemManager.getStoredTrait(this.entity, 2);
		String slotThree = TraitSystemManager.getStoredTrait(this.entity, 3);

		// Coordinates here leave out the f_97735_/f_97736_ offset that the background adds, so
		// text at 18,16 sits 8 px inside the header panel drawn at offset 10,8.
		guiGraphics.m_280056_(this.f_96547_, "Current Trait", 18, 16, -1512975, false);
		guiGraphics.m_280056_(this.f_96547_, TraitSystemManager.getDisplayName(currentTrait) + " [" + TraitSystemManager.getRarityLabel(currentTrait) + "]", 18, 27, TraitSystemManager.getRarityColor(currentTrait), false);
		// The line limits keep blocks from overlapping: revamp text at y 134 with 3 lines uses
		// 134, 143 and 152, which ends before the "Next" text starts at 161.
		this.drawWrapped(guiGraphics, TraitSystemManager.getStorageSummary(currentTrait), 18, 80, 214, -7497811, 2);
		this.drawWrapped(guiGraphics, "Revamp: " + TraitSystemManager.getRevampSummary(currentTrait), 18, 134, 214, -6052957, 3);
		this.drawWrapped(guiGraphics, "Next: " + TraitSystemManager.getNextStep(currentTrait), 18, 161, 214, -26368, 2);

		// Slot text y values (18, 72, 126) sit just below the tops of the right-hand panels (8,
		// 62, 115).
		this.drawSlot(guiGraphics, 1, slotOne, 251, 18);
		this.drawSlot(guiGraphics, 2, slotTwo, 251, 72);
		this.drawSlot(guiGraphics, 3, slotThree, 251, 126);
	}

	@Override
	public void m_7856_() {
		super.m_7856_();
		// Button ids run 0 for roll and 1 for check, then 2/3 are store/equip for slot 1, 4/5 for
		// slot 2 and 6/7 for slot 3. The tooltips follow this same slot order.
		this.button_roll_trait = Button.m_253074_(Component.m_237113_("Roll Trait"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new TraitChangeButtonMessage(0, this.x, this.y, this.z));
		}).m_252987_(this.f_97735_ + 19, this.f_97736_ + 46, 124, 20).m_253136_();
		guistate.put("button:button_roll_trait", this.button_roll_trait);
		this.m_142416_(this.button_roll_trait);

		this.button_check_trait = Button.m_253074_(Component.m_237113_("Check Trait"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new TraitChangeButtonMessage(1, this.x, this.y, this.z));
		}).m_252987_(this.f_97735_ + 29, this.f_97736_ + 105, 103, 20).m_253136_();
		guistate.put("button:button_check_trait", this.button_check_trait);
		this.m_142416_(this.button_check_trait);

		this.button_store = Button.m_253074_(Component.m_237113_("Store"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new TraitChangeButtonMessage(2, this.x, this.y, this.z));
		}).m_252987_(this.f_97735_ + 252, this.f_97736_ + 46, 51, 20).m_253136_();
		guistate.put("button:button_store", this.button_store);
		this.m_142416_(this.button_store);

		this.button_equip = Button.m_253074_(Component.m_237113_("Equip"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new TraitChangeButtonMessage(3, this.x, this.y, this.z));
		}).m_252987_(this.f_97735_ + 325, this.f_97736_ + 46, 51, 20).m_253136_();
		guistate.put("button:button_equip", this.button_equip);
		this.m_142416_(this.button_equip);

		this.button_store1 = Button.m_253074_(Component.m_237113_("Store"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new TraitChangeButtonMessage(4, this.x, this.y, this.z));
		}).m_252987_(this.f_97735_ + 252, this.f_97736_ + 103, 51, 20).m_253136_();
		guistate.put("button:button_store1", this.button_store1);
		this.m_142416_(this.button_store1);

		this.button_equip1 = Button.m_253074_(Component.m_237113_("Equip"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new TraitChangeButtonMessage(5, this.x, this.y, this.z));
		}).m_252987_(this.f_97735_ + 325, this.f_97736_ + 103, 51, 20).m_253136_();
		guistate.put("button:button_equip1", this.button_equip1);
		this.m_142416_(this.button_equip1);

		this.button_store2 = Button.m_253074_(Component.m_237113_("Store"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new TraitChangeButtonMessage(6, this.x, this.y, this.z));
		}).m_252987_(this.f_97735_ + 252, this.f_97736_ + 155, 51, 20).m_253136_();
		guistate.put("button:button_store2", this.button_store2);
		this.m_142416_(this.button_store2);

		this.button_equip2 = Button.m_253074_(Component.m_237113_("Equip"), e -> {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new TraitChangeButtonMessage(7, this.x, this.y, this.z));
		}).m_252987_(this.f_97735_ + 324, this.f_97736_ + 155, 51, 20).m_253136_();
		guistate.put("button:button_equip2", this.button_equip2);
		this.m_142416_(this.button_equip2);

		// Sets the correct enabled state right away, so buttons are not briefly clickable before
		// the first render.
		this.refreshButtons();
	}

	/**
	 * Every store button uses the same condition: there must be an active trait, and it must not
	 * be storage-locked. Each equip button is enabled only while its own slot holds a non-empty
	 * trait. The null checks let this run before m_7856_ has created the buttons.
	 */
	private void refreshButtons() {
		String currentTrait = TraitSystemManager.getCurrentTrait(this.entity);
		boolean canStoreCurrent = !currentTrait.isEmpty() && !TraitSystemManager.isStorageLocked(currentTrait);
		String slotOne = TraitSystemManager.getStoredTrait(this.entity, 1);
		String slotTwo = TraitSystemManager.getStoredTrait(this.entity, 2);
		String slotThree = TraitSystemManager.getStoredTrait(this.entity, 3);

		if (this.button_store != null)
			this.button_store.f_93623_ = canStoreCurrent;
		if (this.button_store1 != null)
			this.button_store1.f_93623_ = canStoreCurrent;
		if (this.button_store2 != null)
			this.button_store2.f_93623_ = canStoreCurrent;
		if (this.button_equip != null)
			this.button_equip.f_93623_ = !slotOne.isEmpty();
		if (this.button_equip1 != null)
			this.button_equip1.f_93623_ = !slotTwo.isEmpty();
		if (this.button_equip2 != null)
			this.button_equip2.f_93623_ = !slotThree.isEmpty();
	}

	/**
	 * The if/else chain means only the first hovered button in this order gets a tooltip, and at
	 * most one tooltip is drawn per frame.
	 */
	private void renderDynamicTooltips(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		String currentTrait = TraitSystemManager.getCurrentTrait(this.entity);
		String slotOne = TraitSystemManager.getStoredTrait(this.entity, 1);
		String slotTwo = TraitSystemManager.getStoredTrait(this.entity, 2);
		String slotThree = TraitSystemManager.getStoredTrait(this.entity, 3);

		if (this.button_check_trait != null && this.button_check_trait.m_5953_(mouseX, mouseY)) {
			this.renderTooltip(guiGraphics, mouseX, mouseY, "Passive: " + TraitSystemManager.getPassiveSummary(currentTrait),
					TraitSystemManager.getRevampSummary(currentTrait));
		} else if (this.button_roll_trait != null && this.button_roll_trait.m_5953_(mouseX, mouseY)) {
			// The second tooltip line comes from TraitSystemManager, so the roll rules shown here
			// follow whatever that class reports.
			this.renderTooltip(guiGraphics, mouseX, mouseY, "Consumes 1 Trait Recommendation and always grants 1 trait.",
					TraitSystemManager.buildRollRulesSummary());
		} else if (this.button_store != null && this.button_store.m_5953_(mouseX, mouseY)) {
			this.renderTooltip(guiGraphics, mouseX, mouseY, this.getStoreTooltip(1, currentTrait), "Store clears the active trait.");
		} else if (this.button_store1 != null && this.button_store1.m_5953_(mouseX, mouseY)) {
			this.renderTooltip(guiGraphics, mouseX, mouseY, this.getStoreTooltip(2, currentTrait), "Store clears the active trait.");
		} else if (this.button_store2 != null && this.button_store2.m_5953_(mouseX, mouseY)) {
			this.renderTooltip(guiGraphics, mouseX, mouseY, this.getStoreTooltip(3, currentTrait), "Store clears the active trait.");
		} else if (this.button_equip != null && this.button_equip.m_5953_(mouseX, mouseY)) {
			this.renderTooltip(guiGraphics, mouseX, mouseY, this.getEquipTooltip(1, slotOne), TraitSystemManager.getNextStep(slotOne));
		} else if (this.button_equip1 != null && this.button_equip1.m_5953_(mouseX, mouseY)) {
			this.renderTooltip(guiGraphics, mouseX, mouseY, this.getEquipTooltip(2, slotTwo), TraitSystemManager.getNextStep(slotTwo));
		} else if (this.button_equip2 != null && this.button_equip2.m_5953_(mouseX, mouseY)) {
			this.renderTooltip(guiGraphics, mouseX, mouseY, this.getEquipTooltip(3, slotThree), TraitSystemManager.getNextStep(slotThree));
		}
	}

	/**
	 * The empty check runs before the lock check. With no active trait, the message says there is
	 * nothing to store, and isStorageLocked is never asked about an empty id.
	 */
	private String getStoreTooltip(int slot, String currentTrait) {
		if (currentTrait.isEmpty())
			return "No active trait to store in slot " + slot + ".";
		if (TraitSystemManager.isStorageLocked(currentTrait))
			return "Premium traits cannot be stored in slot " + slot + ".";
		return "Store " + TraitSystemManager.getDisplayName(currentTrait) + " in slot " + slot + ".";
	}

	/**
	 * An empty slot gives the "is empty" message; otherwise the trait's display name is used. The
	 * enabled rule in refreshButtons uses the same empty test.
	 */
	private String getEquipTooltip(int slot, String storedTrait) {
		if (storedTrait.isEmpty())
			return "Slot " + slot + " is empty.";
		return "Equip " + TraitSystemManager.getDisplayName(storedTrait) + " from slot " + slot + ".";
	}

	/**
	 * Draws three text rows at y, y + 11 and y + 21. An empty slot shows fixed grey placeholder
	 * text instead of a name, color and rarity label.
	 */
	private void drawSlot(GuiGraphics guiGraphics, int slot, String trait, int x, int y) {
		guiGraphics.m_280056_(this.f_96547_, "Trait Slot " + slot, x, y, -1512975, false);
		guiGraphics.m_280056_(this.f_96547_, trait.isEmpty() ? "Empty" : TraitSystemManager.getDisplayName(trait), x, y + 11,
				trait.isEmpty() ? -6250336 : TraitSystemManager.getRarityColor(trait), false);
		String detail = trait.isEmpty() ? "Bank a safe roll here." : TraitSystemManager.getRarityLabel(trait);
		guiGraphics.m_280056_(this.f_96547_, detail, x, y + 21, -7497811, false);
	}

	/**
	 * Fills the whole rectangle, outlines it, then paints a 3-pixel-wide strip in accentColor down
	 * the left edge. The strip is drawn last so it covers the fill and the outline on that edge.
	 */
	private void drawPanel(GuiGraphics guiGraphics, int x, int y, int width, int height, int accentColor) {
		guiGraphics.m_280509_(x, y, x + width, y + height, -15658735);
		guiGraphics.m_280637_(x, y, width, height, -13421773);
		guiGraphics.m_280509_(x, y, x + 3, y + height, accentColor);
	}

	/**
	 * Splits text to fit within width and draws one line every 9 px. For example, with maxLines 2
	 * at y 80, lines go at 80 and 89, and any further lines are dropped without an ellipsis.
	 */
	private void drawWrapped(GuiGraphics guiGraphics, String text, int x, int y, int width, int color, int maxLines) {
		int currentY = y;
		int linesDrawn = 0;
		for (FormattedCharSequence line : this.f_96547_.m_92923_(Component.m_237113_(text), width)) {
			guiGraphics.m_280649_(this.f_96547_, line, x, currentY, color, false);
			currentY += 9;
			// The pre-increment counts the line just drawn, so exactly maxLines lines appear when
			// the text is longer. A maxLines of 0 or less still draws one line.
			if (++linesDrawn >= maxLines)
				break;
		}
	}

	/**
	 * Always shows exactly two lines. An empty string still takes up a blank second row.
	 */
	private void renderTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY, String firstLine, String secondLine) {
		guiGraphics.m_280677_(this.f_96547_, List.of(Component.m_237113_(firstLine), Component.m_237113_(secondLine)), Optional.empty(), mouseX, mouseY);
	}
}
