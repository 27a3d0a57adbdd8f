/*
 * Shows the operation contract from the client's cached snapshot CompoundTag in three cards: the
 * current offer with Accept, Reroll and Abandon buttons, the active mission with a progress bar,
 * and a fixed description of the progress loop. The tab asks the server for a fresh snapshot when
 * widgets are added and every 60 ticks after that. A left click on one of the three buttons sends
 * its operation action string to the server. mouseClicked and drawTooltips share the same
 * content-space rectangles, which are derived from the offsets used in drawOffer.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonModNetworkHandler;
import com.fensafen.jujutsucraftaddon.network.RevampActionMessage;
import com.fensafen.jujutsucraftaddon.network.RevampSyncRequestMessage;
import com.fensafen.jujutsucraftaddon.revamp.RevampSystemManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Items;

public class WorldOpsTab extends JJKTab {

	private static final Component TITLE = Component.m_237113_("World Contracts");

	/**
	 * Counts tick calls since the last sync request and is reset to 0 whenever a request is sent.
	 */
	private int syncTick;

	public WorldOpsTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType type, int index, int page) {
		super(minecraft, screen, type, index, page, Items.f_42573_.m_7968_(), TITLE, true);
		this.minX = 0;
		this.minY = 0;
		this.maxX = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
		this.maxY = 380;
	}

	@Override
	public void addWidgets() {
		this.syncTick = 0;
		// An immediate request, so the cards don't show only fallback text until the first 60-tick
		// resync.
		JujutsucraftaddonModNetworkHandler.sendToServer(new RevampSyncRequestMessage());
	}

	@Override
	public void tick() {
		super.tick();
		// Sends a sync request on every 60th tick call, then restarts the count.
		if (++this.syncTick >= 60) {
			this.syncTick = 0;
			JujutsucraftaddonModNetworkHandler.sendToServer(new RevampSyncRequestMessage());
		}
	}

	@Override
	protected void drawCustom(GuiGraphics graphics, int x, int y) {
		CompoundTag snap = RevampSystemManager.getClientCachedSnapshotView();
		int width = Math.max(140, JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 16);

		// The cards sit at y 8, 144 and 266 with heights 128, 114 and 84. That gives 8 px gaps and
		// ends at 350, inside maxY of 380.
		this.drawCard(graphics, x + 8, y + 8, width, 128, "Current Offer", -10485761);
		this.drawOffer(graphics, snap, x + 8, y + 8, width);

		this.drawCard(graphics, x + 8, y + 144, width, 114, "Active Mission", -12582848);
		this.drawActiveMission(graphics, snap, x + 8, y + 144, width);

		this.drawCard(graphics, x + 8, y + 266, width, 84, "Progress Loop", -14921728);
		this.drawLoop(graphics, snap, x + 8, y + 266, width);
	}

	@Override
	public void mouseClicked(double mouseX, double mouseY, int button) {
		if (button != 0) {
			return;
		}

		int contentX = (int) Math.round(mouseX - this.scrollX);
		// As in the click path of UtilitySystemsTab, only the content top inset and scroll are
		// removed here, while drawTooltips also subtracts the window offset from its screen
		// coordinates.
		int contentY = (int) Math.round(mouseY - JujutsuMenuScreen.getContentTopInset() - this.scrollY);
		// Derived from drawOffer: the card at (8, 8) plus the button offsets (10, 90), (110, 90)
		// and (210, 90) gives x of 18, 118 and 218 at y 98, each 92 by 20. Moving a button in
		// drawOffer means changing these here and in drawTooltips.
		if (this.isInside(contentX, contentY, 18, 98, 92, 20)) {
			this.sendAction("operation_accept");
			return;
		}
		if (this.isInside(contentX, contentY, 118, 98, 92, 20)) {
			this.sendAction("operation_reroll");
			return;
		}
		// The boxes don't overlap, so at most one action goes out per click. The last check needs
		// no return.
		if (this.isInside(contentX, contentY, 218, 98, 92, 20)) {
			this.sendAction("operation_abandon");
		}
	}

	@Override
	public void drawTooltips(GuiGraphics graphics, int mouseX, int mouseY, int offsetX, int offsetY) {
		// Converts screen coordinates to the window interior, then to scrolled content space, so
		// the rectangles can be the same ones mouseClicked tests.
		int insideMouseX = mouseX - (offsetX + JujutsuMenuScreen.WINDOW_INSIDE_X);
		int insideMouseY = mouseY - (offsetY + JujutsuMenuScreen.WINDOW_INSIDE_Y + JujutsuMenuScreen.getContentTopInset());
		int contentX = (int) Math.round(insideMouseX - this.scrollX);
		int contentY = (int) Math.round(insideMouseY - this.scrollY);

		if (this.isInside(contentX, contentY, 18, 98, 92, 20)) {
			this.renderTooltip(graphics, mouseX, mouseY, "Aceita o contrato e spawna o encontro no mundo.");
			return;
		}
		if (this.isInside(contentX, contentY, 118, 98, 92, 20)) {
			this.renderTooltip(graphics, mouseX, mouseY, "Rola outra operacao. Use quando quiser outra fantasia de risco/recompensa.");
			return;
		}
		if (this.isInside(contentX, contentY, 218, 98, 92, 20)) {
			this.renderTooltip(graphics, mouseX, mouseY, "Abandona a operacao ativa e aplica penalidade leve.");
		}
	}

	private void drawOffer(GuiGraphics graphics, CompoundTag snap, int x, int y, int width) {
		int textX = x + 10;
		int textY = y + 18;
		// Six snapshot text lines, 11 px apart from y + 18, so the last one is at y + 73, above
		// the buttons at y + 90. Each missing or blank tag shows its default text.
		this.drawLine(graphics, textX, textY, fallback(snap.m_128461_("opTitle"), "No offer"), -727098);
		textY += 11;
		this.drawLine(graphics, textX, textY, fallback(snap.m_128461_("opObjective"), "Generate a contract to begin."), -1052689);
		textY += 11;
		this.drawLine(graphics, textX, textY, fallback(snap.m_128461_("opRisk"), "Risk info unavailable."), -6052957);
		textY += 11;
		this.drawLine(graphics, textX, textY, fallback(snap.m_128461_("opReward"), "Rewards sync on request."), -26368);
		textY += 11;
		this.drawLine(graphics, textX, textY, fallback(snap.m_128461_("clanOpBonus"), "No special contract bonus on this offer."), -1052689);
		textY += 11;
		this.drawLine(graphics, textX, textY, fallback(snap.m_128461_("opsHint"), "-"), -7497811);
		// These buttons are never drawn as selected. Only the accent colour tells them apart.
		this.drawButton(graphics, x + 10, y + 90, 92, 20, "Accept", -10485761);
		this.drawButton(graphics, x + 110, y + 90, 92, 20, "Reroll", -11080761);
		this.drawButton(graphics, x + 210, y + 90, 92, 20, "Abandon", -11758641);
	}

	private void drawActiveMission(GuiGraphics graphics, CompoundTag snap, int x, int y, int width) {
		int textX = x + 10;
		int textY = y + 18;
		// The accepted flag switches both the status text and its colour between green and grey.
		boolean accepted = snap.m_128471_("opAccepted");
		this.drawLine(graphics, textX, textY, accepted ? "Status: Active" : "Status: Waiting", accepted ? -16733696 : -6250336);
		textY += 11;
		// The goal shown is clamped to at least 1, the same way missionPct clamps it. With no goal
		// in the snapshot, this reads "0/1".
		this.drawLine(graphics, textX, textY, "Progress " + snap.m_128451_("opProgress") + "/" + Math.max(1, snap.m_128451_("opGoal")) + " | Ops " + snap.m_128451_("opsCompleted"), -1052689);
		textY += 11;
		this.drawLine(graphics, textX, textY, "Next step: " + fallback(snap.m_128461_("opNext"), "-"), -7497811);
		textY += 11;
		this.drawLine(graphics, textX, textY, fallback(snap.m_128461_("opFailure"), "Failure: die or abandon before completion."), -6052957);
		textY += 11;
		this.drawLine(graphics, textX, textY, "Use world content to push BF, domains and traits together.", -6052957);
		// The bar sits at y + 86, below the five text lines, and spans the card width minus 10 px
		// padding on each side.
		this.drawProgressBar(graphics, x + 10, y + 86, width - 20, 8, missionPct(snap), -12582848);
	}

	private void drawLoop(GuiGraphics graphics, CompoundTag snap, int x, int y, int width) {
		int textX = x + 10;
		int textY = y + 18;
		this.drawLine(graphics, textX, textY, "1. Roll a contract.", -1052689);
		textY += 11;
		this.drawLine(graphics, textX, textY, "2. Clear the encounter in the world.", -1052689);
		textY += 11;
		this.drawLine(graphics, textX, textY, "3. Earn BF exp, domain exp and coins.", -1052689);
		textY += 11;
		this.drawLine(graphics, textX, textY, "4. Unlock stronger build traits for the next loop.", -1052689);
		textY += 11;
		// Falls back to fixed defaults when the snapshot has no build or clan name.
		this.drawLine(graphics, textX, textY, "Current build: " + fallback(snap.m_128461_("specName"), "Neutral"), -7497811);
		textY += 11;
		this.drawLine(graphics, textX, textY, "Current clan: " + fallback(snap.m_128461_("clanName"), "No Clan"), -7497811);
	}

	private void drawCard(GuiGraphics graphics, int x, int y, int w, int h, String title, int accent) {
		graphics.m_280509_(x, y, x + w, y + h, -15723493);
		graphics.m_280637_(x, y, w, h, 0xFF333333);
		graphics.m_280509_(x, y, x + w, y + 12, -15132391);
		graphics.m_280509_(x, y, x + 3, y + h, accent);
		this.drawLine(graphics, x + 8, y + 3, title, -1512975);
	}

	/**
	 * Unlike the UtilitySystemsTab version, there is no selected state. The label sits 6 px down
	 * and is centred, with a floor of 4 px from the left edge.
	 */
	private void drawButton(GuiGraphics graphics, int x, int y, int w, int h, String label, int accent) {
		graphics.m_280509_(x, y, x + w, y + h, -14935012);
		graphics.m_280637_(x, y, w, h, accent);
		graphics.m_280509_(x, y, x + 3, y + h, accent);
		int textWidth = this.minecraft.f_91062_.m_92895_(label);
		this.drawLine(graphics, x + Math.max(4, (w - textWidth) / 2), y + 6, label, -1052689);
	}

	private void drawLine(GuiGraphics graphics, int x, int y, String text, int color) {
		JujutsuMenuScreen.drawGlowString(graphics, this.minecraft.f_91062_, Component.m_237113_(text), x, y, color);
	}

	private void drawProgressBar(GuiGraphics graphics, int x, int y, int w, int h, float pct, int accent) {
		// Fills the interior after a 1 px inset on each side. For example, w = 100 at 0.75 gives
		// round(98 × 0.75) = 74 px. A zero or negative fill is skipped by the check below.
		int fill = Math.round((w - 2) * pct);
		graphics.m_280509_(x, y, x + w, y + h, -15986926);
		graphics.m_280637_(x, y, w, h, -12632257);
		if (fill > 0) {
			graphics.m_280509_(x + 1, y + 1, x + 1 + fill, y + h - 1, accent);
		}
	}

	private void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY, String line) {
		List<Component> lines = new ArrayList<>();
		lines.add(Component.m_237113_(line));
		graphics.m_280677_(this.minecraft.f_91062_, lines, Optional.empty(), mouseX, mouseY);
	}

	private void sendAction(String action) {
		JujutsucraftaddonModNetworkHandler.sendToServer(new RevampActionMessage(action));
	}

	private static String fallback(String value, String fallback) {
		return value == null || value.isBlank() ? fallback : value;
	}

	private static float missionPct(CompoundTag snap) {
		// Clamping the goal to 1 prevents a division by zero, and the result is capped at 1.0 when
		// progress passes the goal. For example, 3 of 4 gives 0.75, and 6 of 4 gives 1.0.
		int goal = Math.max(1, snap.m_128451_("opGoal"));
		return Math.min(1.0f, snap.m_128451_("opProgress") / (float) goal);
	}

	private boolean isInside(int mouseX, int mouseY, int x, int y, int w, int h) {
		// Left and top edges are inclusive and right and bottom edges exclusive, so a border pixel
		// matches one box only.
		return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
	}
}
