/*
 * Client screen that draws eight labelled square slots in a ring around the screen centre and
 * picks the slot the cursor points at. When its click handler sees a left click on slot 7 and
 * m_96638_ returns true, it switches to a list of three domain-type buttons. The per-frame drawing
 * method stores the picked slot in hoveredSlot, and the click handler reads that stored value, so
 * a click acts on whatever the last drawn frame chose. Picking a domain type writes its index into
 * the local player's domainStyle capability field.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class RadialMenuScreen extends Screen {
	/**
	 * Ring radius in pixels; m_7856_ replaces this starting value using the smaller of f_96543_
	 * and f_96544_.
	 */
	private int radius = 70;
	/**
	 * Side length of each square slot; m_7856_ derives it from half the radius.
	 */
	private int slotSize = 36;
	private static final int NUM_SLOTS = 8;
	/**
	 * Indexed by slot number, going clockwise from the top; index 7 is the slot the click handler
	 * checks for the sub-menu, so the order matters.
	 */
	private static final String[] SLOT_NAMES = {"Attack", "Defense", "Technique", "Domain",
												"Heal", "Speed", "Special", "Domain Type"};
	/**
	 * A button's position in this array is the index that saveDomainType stores into domainStyle.
	 */
	private static final String[] DOMAIN_TYPES = {"Normal", "0.2s Burst", "Barrier"};
	
	// Domain expansion sub-menu state
	private boolean domainSubMenu = false;
	private int selectedDomainType = 0;
	
	/**
	 * -1 means the cursor is within 20 pixels of the centre and no slot is chosen.
	 */
	private int hoveredSlot = -1;
	/**
	 * Grows by 0.15 per drawn frame, capped at 1, so the ring expands to full radius over seven
	 * frames.
	 */
	private float openProgress = 0f;

	public RadialMenuScreen() {
		super(Component.m_237119_());
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();
		// Example: for 400 by 250, min is 250 and 250/5 = 50, passed with bounds 30 and 70;
		// slotSize then gets 50/2 = 25, passed with bounds 16 and 36.
		radius = Mth.m_14045_(Math.min(f_96543_, f_96544_) / 5, 30, 70);
		slotSize = Mth.m_14045_((radius / 2), 16, 36);
	}

	@Override
	public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		// Animate open
		openProgress = Math.min(1f, openProgress + 0.15f);
		
		int cx = f_96543_ / 2;
		int cy = f_96544_ / 2;
		
		// Semi-transparent backdrop
		g.m_280509_(0, 0, f_96543_, f_96544_, 0x88000000);
		
		// The sub-menu replaces the ring entirely and leaves hoveredSlot at its last value.
		if (domainSubMenu) {
			renderDomainSubMenu(g, cx, cy, mouseX, mouseY);
			super.m_88315_(g, mouseX, mouseY, partialTick);
			return;
		}
		
		double dx = mouseX - cx;
		double dy = mouseY - cy;
		double dist = Math.sqrt(dx * dx + dy * dy);
		
		if (dist > 20) {
			// Slot calculation: 0 = Top, 1 = Top-Right, etc.
			// Shifting by PI/2 puts slot 0 at the top; the extra half slot centres each hover sector on its slot.
			double angle = Math.atan2(dy, dx);
			// Example: a cursor straight to the right gives atan2 = 0, and 0 + π/2 + π/8 = 5π/8;
			// dividing by the sector width π/4 gives 2.5, which truncates to slot 2, the
			// right-hand slot. Adding 2π before the modulo turns negative atan2 results positive.
			double adjusted = (angle + Math.PI / 2 + Math.PI / NUM_SLOTS + 2 * Math.PI) % (2 * Math.PI);
			hoveredSlot = (int) (adjusted / (2 * Math.PI / NUM_SLOTS)) % NUM_SLOTS;
		} else {
			hoveredSlot = -1;
		}
		
		// Render slots
		for (int i = 0; i < NUM_SLOTS; i++) {
			// Ensure slot 0 is at the top (standard clock orientation)
			double angle = -Math.PI / 2 + i * 2 * Math.PI / NUM_SLOTS;
			// Multiplying by openProgress draws the slots near the centre on the first frame and
			// at full radius once openProgress reaches 1.
			int sx = cx + (int) (Math.cos(angle) * radius * openProgress);
			int sy = cy + (int) (Math.sin(angle) * radius * openProgress);
			
			boolean hovered = (i == hoveredSlot);
			int bgColor = hovered ? 0xDD3A1020 : 0xBB1A0810;
			int borderColor = hovered ? 0xFFFF4444 : 0xFF442222;
			
			g.m_280509_(sx - slotSize / 2, sy - slotSize / 2,
				sx + slotSize / 2, sy + slotSize / 2, bgColor);
			
			// Border
			g.m_280637_(sx - slotSize / 2, sy - slotSize / 2, slotSize, slotSize, borderColor);
			
			// Label
			String label = SLOT_NAMES[i];
			int textWidth = f_96547_.m_92895_(label);
			g.m_280056_(f_96547_, label, sx - textWidth / 2, sy - 4, hovered ? 0xFFFFFFFF : 0xFFAA8888,
				true);
		}
		
		// Center info
		g.m_280509_(cx - 6, cy - 6, cx + 6, cy + 6, 0xAA221122);
		g.m_280637_(cx - 6, cy - 6, 12, 12, 0xFF884488);
		
		// Selected info text
		if (hoveredSlot >= 0) {
			String hint = SLOT_NAMES[hoveredSlot];
			// Slot 7 is the only slot with a sub-menu, so only its hint mentions one.
			if (hoveredSlot == 7) {
				hint += " (Shift for sub-menu)";
			}
			int hw = f_96547_.m_92895_(hint);
			g.m_280056_(f_96547_, hint, cx - hw / 2, cy + 12, 0xFFFFCC00, true);
		}
		
		super.m_88315_(g, mouseX, mouseY, partialTick);
	}

	/**
	 * Three 100 by 20 buttons stacked 24 pixels apart, starting 20 pixels above the centre; these
	 * rectangles must stay identical to the hit test in m_6348_.
	 */
	private void renderDomainSubMenu(GuiGraphics g, int cx, int cy, int mouseX, int mouseY) {
		g.m_280137_(f_96547_, "Domain Type", cx, cy - 50, 0xFFFFCC00);
		
		for (int i = 0; i < DOMAIN_TYPES.length; i++) {
			int bx = cx - 50;
			int by = cy - 20 + i * 24;
			
			boolean hovered = mouseX >= bx && mouseX < bx + 100 && mouseY >= by && mouseY < by + 20;
			boolean selected = (i == selectedDomainType);
			
			// A selected button keeps its selected background even while hovered.
			int bg = selected ? 0xDD3A1020 : (hovered ? 0xAA221122 : 0x88110811);
			g.m_280509_(bx, by, bx + 100, by + 20, bg);
			g.m_280637_(bx, by, 100, 20, selected ? 0xFFFF4444 : 0xFF442222);
			
			g.m_280137_(f_96547_, DOMAIN_TYPES[i], cx, by + 6, hovered || selected ? 0xFFFFFFFF : 0xFFAA8888);
		}
	}

	/**
	 * Handles button 0 only. In the sub-menu, a click inside a button records its index, and any
	 * left click leaves the sub-menu and then also closes the screen. Slot 7 with m_96638_ true
	 * returns early, so the screen stays open and shows the list. Any other left click closes the
	 * screen.
	 */
	@Override
	public boolean m_6348_(double mouseX, double mouseY, int button) {
		if (button == 0) {
			if (domainSubMenu) {
				int cx = f_96543_ / 2;
				int cy = f_96544_ / 2;
				for (int i = 0; i < DOMAIN_TYPES.length; i++) {
					int bx = cx - 50;
					int by = cy - 20 + i * 24;
					// Uses the same bounds as renderDomainSubMenu, so the button drawn as hovered
					// is the one that gets picked.
					if (mouseX >= bx && mouseX < bx + 100 && mouseY >= by && mouseY < by + 20) {
						selectedDomainType = i;
						// Save to player capability
						saveDomainType(i);
					}
				}
				domainSubMenu = false;
			} else if (hoveredSlot == 7 && m_96638_()) {
				// Shift + click on slot 8 (index 7) opens domain submenu
				domainSubMenu = true;
				return true;
			}
			// Close menu on click
			m_7379_();
		}
		return super.m_6348_(mouseX, mouseY, button);
	}

	/**
	 * Sets domainStyle in place on the local player's addon capability; if there is no local
	 * player or the capability is absent, nothing changes.
	 */
	private void saveDomainType(int type) {
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
		if (mc.f_91074_ == null) return;
		mc.f_91074_.getCapability(
			com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY,
			null
		).ifPresent(cap -> {
			cap.domainStyle = type;
		});
	}
}
