/*
 * Draws a scrollable reroll-shop tab from the client's cached snapshot: a wallet card, a clan
 * reroll offer, a trait reroll offer and a next-steps card. Opening the tab sends a sync request,
 * and tick repeats that request every 60 calls so the snapshot stays current. Left clicks on the
 * two fixed button rectangles send the action strings "shop_buy_clan" and "shop_buy_trait" to the
 * server, and tooltips use the same rectangles. The tab itself changes no counts locally;
 * everything shown is read from the snapshot.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonModNetworkHandler;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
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
import net.minecraft.util.FormattedCharSequence;

public class RerollShopTab extends JJKTab {

	private static final Component TITLE = Component.m_237113_("Reroll Exchange");
	/**
	 * Counts tick calls since the last sync request; addWidgets and the 60-call threshold both
	 * reset it to 0.
	 */
	private int syncTick;

	public RerollShopTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType type, int index, int page) {
		super(minecraft, screen, type, index, page, JujutsucraftaddonModItems.JUJUTSU_COIN.get().m_7968_(), TITLE, true);
		this.minX = 0;
		this.minY = 0;
		this.maxX = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
		// Content extents for the tab; 402 covers the last card, which ends at 346 + 48 = 394,
		// plus 8 px of margin.
		this.maxY = 402;
	}

	@Override
	public void addWidgets() {
		syncTick = 0;
		// Requests a snapshot at once so the tab does not show stale values until the first
		// 60-tick resend.
		JujutsucraftaddonModNetworkHandler.sendToServer(new RevampSyncRequestMessage());
	}

	@Override
	public void tick() {
		super.tick();
		if (++syncTick >= 60) {
			syncTick = 0;
			JujutsucraftaddonModNetworkHandler.sendToServer(new RevampSyncRequestMessage());
		}
		// Reapplied every tick so the extents follow the current WINDOW_INSIDE_WIDTH value.
		this.maxX = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
		this.maxY = 402;
	}

	@Override
	protected void drawCustom(GuiGraphics graphics, int x, int y) {
		// An absent key in the snapshot reads as 0, so the wallet shows zeros until the first sync
		// arrives.
		CompoundTag snap = RevampSystemManager.getClientCachedSnapshotView();
		// Leaves 8 px on each side, with 140 as a floor; for example, an inside width of 200 gives
		// 184.
		int width = Math.max(140, JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 16);
		// Cards are stacked with 8 px gaps: 8 + 70 = 78 leads to 86, 86 + 118 = 204 leads to 212,
		// and 212 + 126 = 338 leads to 346.
		drawCard(graphics, x + 8, y + 8, width, 70, "Wallet", 0xFFFF9900);
		drawWallet(graphics, snap, x + 8, y + 8, width);

		drawCard(graphics, x + 8, y + 86, width, 118, "Clan Reroll", 0xFFFF3300);
		drawClanOffer(graphics, snap, x + 8, y + 86, width);

		drawCard(graphics, x + 8, y + 212, width, 126, "Trait Reroll", 0xFF56EBC7);
		drawTraitOffer(graphics, snap, x + 8, y + 212, width);

		drawCard(graphics, x + 8, y + 346, width, 48, "Next Steps", 0xFF400040);
		drawPlaybook(graphics, snap, x + 8, y + 346, width);
	}

	@Override
	public void mouseClicked(double mouseX, double mouseY, int button) {
		// Only the primary button (0) can buy.
		if (button != 0) {
			return;
		}
		// The coordinates are treated as already relative to the window interior, so only the
		// content top inset and the scroll are removed here.
		int contentX = (int) Math.round(mouseX - this.scrollX);
		int contentY = (int) Math.round(mouseY - JujutsuMenuScreen.getContentTopInset() - this.scrollY);
		// These rectangles mirror drawButton: 8 + 10 = 18 across; 86 + 88 = 174 down for clan and
		// 212 + 96 = 308 for trait. Moving a card or button means changing both this method and
		// drawTooltips.
		if (isInside(contentX, contentY, 18, 174, 144, 20)) {
			sendAction("shop_buy_clan");
			// The return means one click sends at most one action.
			return;
		}
		if (isInside(contentX, contentY, 18, 308, 144, 20)) {
			sendAction("shop_buy_trait");
		}
	}

	@Override
	public void drawTooltips(GuiGraphics graphics, int mouseX, int mouseY, int offsetX, int offsetY) {
		// Tooltip coordinates are relative to the screen, so the window origin plus its 9/50 px and
		// content top insets are removed before undoing the scroll.
		int insideMouseX = mouseX - (offsetX + JujutsuMenuScreen.WINDOW_INSIDE_X);
		int insideMouseY = mouseY - (offsetY + JujutsuMenuScreen.WINDOW_INSIDE_Y + JujutsuMenuScreen.getContentTopInset());
		int contentX = (int) Math.round(insideMouseX - this.scrollX);
		int contentY = (int) Math.round(insideMouseY - this.scrollY);
		// Same hit rectangles as mouseClicked, so a tooltip appears exactly where a click would
		// buy.
		if (isInside(contentX, contentY, 18, 174, 144, 20)) {
			renderTooltip(graphics, mouseX, mouseY, "Compra 1 Clan Changer por 12 coins. Rerola o clan atual e permite revisar os 3 slots no item.");
			return;
		}
		if (isInside(contentX, contentY, 18, 308, 144, 20)) {
			renderTooltip(graphics, mouseX, mouseY, "Compra 1 Trait Recommendation por 4 coins. O item abre o menu de trait com rolagem garantida e 3 slots.");
		}
	}

	/**
	 * Lines sit 11 px apart, starting 18 px below the card top so they clear the 12 px title bar;
	 * the coin icon is placed 26 px in from the right edge.
	 */
	private void drawWallet(GuiGraphics graphics, CompoundTag snap, int x, int y, int width) {
		int textX = x + 10;
		int textY = y + 18;
		graphics.m_280203_(JujutsucraftaddonModItems.JUJUTSU_COIN.get().m_7968_(), x + width - 26, y + 18);
		drawLine(graphics, textX, textY, "Jujutsu Coins: " + snap.m_128451_("coins"), 0xFFE8E9F1);
		textY += 11;
		drawLine(graphics, textX, textY, "Owned rerolls: Clan x" + snap.m_128451_("clanRerolls") + " | Trait x"
				+ snap.m_128451_("traitRerolls"), 0xFFEFEFEF);
		textY += 11;
		drawLine(graphics, textX, textY, "Farm contracts, spend coins here, then use the item from your inventory.", 0xFF8D97AD);
	}

	private void drawClanOffer(GuiGraphics graphics, CompoundTag snap, int x, int y, int width) {
		int textX = x + 10;
		int textY = y + 18;
		// Affordability only picks the colour (grey 0xFFA0A0A0 when short); mouseClicked still
		// sends the action whatever the coin count.
		boolean canAfford = snap.m_128451_("coins") >= RevampSystemManager.CLAN_REROLL_COST;
		graphics.m_280203_(JujutsucraftaddonModItems.CLAN_CHANGER.get().m_7968_(), x + width - 26, y + 18);
		drawLine(graphics, textX, textY, "Price: 12 Jujutsu Coins", canAfford ? 0xFFFF3300 : 0xFFA0A0A0);
		textY += 11;
		drawLine(graphics, textX, textY, "Inventory: " + snap.m_128451_("clanRerolls"), 0xFFEFEFEF);
		// drawWrapped returns the y below its last line, so each following block starts 1 px under
		// the previous one.
		textY = drawWrapped(graphics, "Do: reroll your current clan, then open the clan UI to bank a safe roll or commit to a legendary roll.",
				textX, textY + 12, width - 20, 0xFF8D97AD);
		drawWrapped(graphics, "Consequence: legendary clans cannot be stored. Use them immediately.", textX, textY + 1, width - 20, 0xFFFF9900);
		// With the button at y + 88 and 20 px tall, it ends at 108, inside the 118 px card.
		drawButton(graphics, x + 10, y + 88, 144, 20, "Buy Clan Reroll", canAfford ? 0xFFFF3300 : 0xFFA0A0A0);
	}

	private void drawTraitOffer(GuiGraphics graphics, CompoundTag snap, int x, int y, int width) {
		int textX = x + 10;
		int textY = y + 18;
		boolean canAfford = snap.m_128451_("coins") >= RevampSystemManager.TRAIT_REROLL_COST;
		graphics.m_280203_(JujutsucraftaddonModItems.TRAIT_RECOMMENDATION.get().m_7968_(), x + width - 26, y + 18);
		drawLine(graphics, textX, textY, "Price: 4 Jujutsu Coins", canAfford ? 0xFF56EBC7 : 0xFFA0A0A0);
		textY += 11;
		drawLine(graphics, textX, textY, "Inventory: " + snap.m_128451_("traitRerolls"), 0xFFEFEFEF);
		textY = drawWrapped(graphics, "Do: use the item to open Trait Recommendation, receive one guaranteed trait result and decide if it should be banked in a slot.",
				textX, textY + 12, width - 20, 0xFF8D97AD);
		textY = drawWrapped(graphics, "Consequence: the item is consumed on use, but every rolled trait can now be banked in the codex slots for later.",
				textX, textY + 1, width - 20, 0xFFFF9900);
		drawWrapped(graphics, "Best use: match the trait with your clan, specialization and contract loop before rerolling again.",
				textX, textY + 1, width - 20, 0xFFEFEFEF);
		// Here the button sits at y + 96 and ends at 116, inside the 126 px card.
		drawButton(graphics, x + 10, y + 96, 144, 20, "Buy Trait Reroll", canAfford ? 0xFF56EBC7 : 0xFFA0A0A0);
	}

	private void drawPlaybook(GuiGraphics graphics, CompoundTag snap, int x, int y, int width) {
		int textX = x + 10;
		int textY = y + 18;
		drawLine(graphics, textX, textY, "1. Clear contracts for coins. 2. Buy rerolls here. 3. Use the item and re-check Codex/Combat Systems.", 0xFFEFEFEF);
	}

	/**
	 * Layers are drawn in order: the background, a 1 px outline, a 12 px title bar, then a 3 px
	 * accent strip that covers the bar's left end.
	 */
	private void drawCard(GuiGraphics graphics, int x, int y, int w, int h, String title, int accent) {
		graphics.m_280509_(x, y, x + w, y + h, 0xFF10141B);
		graphics.m_280637_(x, y, w, h, 0xFF333333);
		graphics.m_280509_(x, y, x + w, y + 12, 0xFF191919);
		graphics.m_280509_(x, y, x + 3, y + h, accent);
		drawLine(graphics, x + 8, y + 3, title, 0xFFE8E9F1);
	}

	/**
	 * The label is centred, and Math.max keeps it at least 4 px from the left edge; for example, w
	 * = 144 and a text width of 80 give an x offset of 32.
	 */
	private void drawButton(GuiGraphics graphics, int x, int y, int w, int h, String label, int accent) {
		graphics.m_280509_(x, y, x + w, y + h, 0xFF1C1C1C);
		graphics.m_280637_(x, y, w, h, accent);
		graphics.m_280509_(x, y, x + 3, y + h, accent);
		int textWidth = this.minecraft.f_91062_.m_92895_(label);
		drawLine(graphics, x + Math.max(4, (w - textWidth) / 2), y + 6, label, 0xFFEFEFEF);
	}

	private void drawLine(GuiGraphics graphics, int x, int y, String text, int color) {
		JujutsuMenuScreen.drawGlowString(graphics, this.minecraft.f_91062_, Component.m_237113_(text), x, y, color);
	}

	/**
	 * The font splits the text to fit the width, each line advances 10 px, and the y after the
	 * last line is returned for chaining.
	 */
	private int drawWrapped(GuiGraphics graphics, String text, int x, int y, int width, int color) {
		List<FormattedCharSequence> lines = this.minecraft.f_91062_.m_92923_(Component.m_237113_(text), width);
		int drawY = y;
		for (FormattedCharSequence line : lines) {
			JujutsuMenuScreen.drawGlowString(graphics, this.minecraft.f_91062_, line, x, drawY, color);
			drawY += 10;
		}
		return drawY;
	}

	/**
	 * Wraps the single string as a one-line tooltip with no tooltip image.
	 */
	private void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY, String line) {
		List<Component> lines = new ArrayList<>();
		lines.add(Component.m_237113_(line));
		graphics.m_280677_(this.minecraft.f_91062_, lines, Optional.empty(), mouseX, mouseY);
	}

	private void sendAction(String action) {
		JujutsucraftaddonModNetworkHandler.sendToServer(new RevampActionMessage(action));
	}

	/**
	 * Left and top edges are inclusive and right and bottom are exclusive; x = 18 with w = 144
	 * covers 18 through 161.
	 */
	private boolean isInside(int mouseX, int mouseY, int x, int y, int w, int h) {
		return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
	}
}
