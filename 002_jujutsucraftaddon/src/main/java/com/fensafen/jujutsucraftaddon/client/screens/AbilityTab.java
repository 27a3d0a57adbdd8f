/*
 * Shows a menu tab summarizing the local player's level, fame, techniques, clan, trait and
 * progression values, read from two capability variable sets. drawCustom rebuilds six status cards
 * and their rectangles on every draw, then paints a banner and the cards. tick eases a per-card
 * hover value toward whichever card is under the cursor. drawTooltips hit-tests the same
 * rectangles, so both depend on the layout from the latest draw, and before the first draw the
 * card list is empty. Card rectangles are in content-local coordinates, so both mouse paths
 * subtract matching window offsets before testing.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.ProcedureSafety;
import com.fensafen.jujutsucraftaddon.procedures.ReturnFightingStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Items;

public class AbilityTab extends JJKTab {
	private static final Component TITLE = Component.m_237115_("jjku.ability_tab.title");
	private final List<StatusCard> cards = new ArrayList<>();
	/**
	 * Parallel to cards by index; it only grows, so each value stays with a card position across
	 * rebuilds.
	 */
	private final List<Float> hoverAnims = new ArrayList<>();

	public AbilityTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType type, int index, int page) {
		super(minecraft, screen, type, index, page, Items.f_42584_.m_7968_(), TITLE, false);
		this.minX = 0;
		this.minY = 0;
		this.maxX = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
		this.maxY = JujutsuMenuScreen.WINDOW_INSIDE_HEIGHT;
	}

	@Override public Component getSubtitle() { return Component.m_237115_("jjku.ability_tab.subtitle"); }

	@Override
	public Component getStatusText() {
		LocalPlayer player = getPlayer();
		// Without a player the status line is empty rather than showing default values.
		if (player == null) return Component.m_237119_();
		JujutsucraftModVariables.PlayerVariables v = getJjcVars(player);
		return Component.m_237113_("Lv. " + (int) v.PlayerLevel + " | Fame " + (int) v.PlayerFame);
	}

	@Override public Component getHintText() { return Component.m_237115_("jjku.ability_tab.hint"); }
	@Override public ResourceLocation getBackgroundTexture() { return new ResourceLocation("jujutsucraftaddon", "textures/screens/technique.png"); }
	@Override public void addWidgets() {}

	@Override
	public void tick() {
		super.tick();
		int mouseX = getMouseInsideX();
		int mouseY = getMouseInsideY();
		while (hoverAnims.size() < cards.size()) hoverAnims.add(0f);
		for (int i = 0; i < cards.size(); i++) {
			StatusCard card = cards.get(i);
			float current = hoverAnims.get(i);
			// The target is 1 when the cursor is inside this card, else 0.
			float target = card.rect.contains(mouseX, mouseY) ? 1f : 0f;
			// Each tick covers 22% of the remaining distance. From 0 toward 1 that gives 0.22,
			// then 0.3916, approaching 1 without reaching it.
			hoverAnims.set(i, current + (target - current) * 0.22f);
		}
	}

	@Override
	public void drawContents(GuiGraphics graphics, int pX, int pY) {
		// Content is clipped to the inner area and translated to pX,pY, so drawCustom draws and
		// builds its card rectangles from 0,0 in local coordinates.
		JujutsuMenuScreen.menuScissor(graphics, pX, pY, pX + JujutsuMenuScreen.WINDOW_INSIDE_WIDTH, pY + JujutsuMenuScreen.getContentHeight());
		graphics.m_280168_().m_85836_();
		graphics.m_280168_().m_252880_(pX, pY, 0.0f);
		this.drawCustom(graphics, 0, 0);
		graphics.m_280168_().m_85849_();
		graphics.m_280618_();
	}

	@Override
	protected void drawCustom(GuiGraphics graphics, int x, int y) {
		LocalPlayer player = getPlayer();
		Font font = getFont();
		// Drawing is skipped entirely if the player or the font is missing; cards then keep the
		// previous layout.
		if (!(player != null && font != null)) return;
		JujutsucraftaddonModVariables.PlayerVariables addon = getAddonVars(player);
		JujutsucraftModVariables.PlayerVariables jjc = getJjcVars(player);
		int insideW = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
		int heroX = x + 6, heroY = y + 4, heroW = insideW - 12, heroH = 50;
		int contentX = x + 6, contentY = heroY + heroH + 10;
		// Three columns need at least 420 pixels of inner width, else two are used. For example,
		// insideW 432 gives 420, so 3 columns and cardW (420 - 20) / 3 = 133.
		int columns = (insideW - 12) >= 420 ? 3 : 2;
		int gap = 10;
		int cardW = ((insideW - 12) - gap * (columns - 1)) / columns;
		int cardH = 60;

		String buildLine = "CT " + (int) jjc.PlayerCurseTechnique + " | Secondary " + (int) jjc.PlayerCurseTechnique2 + " | Style " + safeValue(ReturnFightingStyle.execute(player));
		String traitLine = "Clan " + safeValue(addon.Clans) + " | Trait " + safeValue(addon.Trait);

		JujutsuMenuScreen.renderPanel(graphics, heroX, heroY, heroW, heroH, -803599864, -11917288, -35004);
		// Draws one 1-pixel row per step, with the colour interpolated by gy / heroH from 0 at the
		// top to 49/50 at the bottom.
		for (int gy = 0; gy < heroH; gy++) {
			int gradColor = JujutsuMenuScreen.lerpColor(-870708728, -2011559416, (float) gy / heroH);
			graphics.m_280509_(heroX, heroY + gy, heroX + heroW, heroY + gy + 1, gradColor);
		}
		JujutsuMenuScreen.drawGlowString(graphics, font, Component.m_237113_("LIVE BUILD STATUS"), heroX + 8, heroY + 4, -2608);
		String rightStatus = "Lv. " + (int) jjc.PlayerLevel + " | Power " + ProcedureSafety.getEffectAmplifier(player, MobEffects.f_19600_) + " | Fame " + (int) jjc.PlayerFame;
		// Right-aligned: x is the panel's right edge minus the text width and an 8-pixel margin.
		JujutsuMenuScreen.drawGlowString(graphics, font, Component.m_237113_(rightStatus), heroX + heroW - font.m_92895_(rightStatus) - 8, heroY + 4, -19584);
		if (heroH >= 36) {
			JujutsuMenuScreen.drawGlowString(graphics, font, Component.m_237113_(buildLine), heroX + 8, heroY + 16, -1052689);
			JujutsuMenuScreen.drawGlowString(graphics, font, Component.m_237113_(traitLine), heroX + heroW - font.m_92895_(traitLine) - 8, heroY + 16, -1525600);
		}

		// Cleared before rebuilding so each draw holds exactly six cards instead of appending to
		// the old ones.
		cards.clear();
		buildCards(addon, jjc, player, contentX, contentY, columns, gap, cardW, cardH);
		while (hoverAnims.size() < cards.size()) hoverAnims.add(0f);
		for (int i = 0; i < cards.size(); i++) {
			StatusCard card = cards.get(i);
			float hover = i < hoverAnims.size() ? hoverAnims.get(i) : 0f;
			JujutsuMenuScreen.renderAnimatedCard(graphics, font, literal(card.title), card.rect.x, card.rect.y, card.rect.w, card.rect.h, hover, true, false, literal(card.badge));
			JujutsuMenuScreen.drawGlowString(graphics, font, literal(card.line1), card.rect.x + 8, card.rect.y + 27, -1052689);
			JujutsuMenuScreen.drawGlowString(graphics, font, literal(card.line2), card.rect.x + 8, card.rect.y + 38, -2842464);
		}
	}

	@Override
	public void drawTooltips(GuiGraphics graphics, int mouseX, int mouseY, int offsetX, int offsetY) {
		super.drawTooltips(graphics, mouseX, mouseY, offsetX, offsetY);
		Font font = getFont();
		if (font == null) return;
		// Uses the same 9-pixel and 50-plus-top-inset offsets as getMouseInsideX and
		// getMouseInsideY; changing one set without the other misaligns tooltips and hover.
		int localX = mouseX - offsetX - 9;
		int localY = mouseY - offsetY - 50 - JujutsuMenuScreen.getContentTopInset();
		for (StatusCard card : cards) {
			if (card.rect.contains(localX, localY)) {
				graphics.m_280557_(font, literal(card.tooltip), mouseX, mouseY);
				// Only the first card under the cursor gets a tooltip.
				return;
			}
		}
	}

	private void buildCards(JujutsucraftaddonModVariables.PlayerVariables addon, JujutsucraftModVariables.PlayerVariables jjc, LocalPlayer player, int startX, int startY, int columns, int gap, int cardW, int cardH) {
		// BFChance is divided by 10 before formatting, so 125 becomes 12.5 and prints as 13%.
		addCard(startX, startY, 0, columns, gap, cardW, cardH, "Combat", "Pressure", "Power " + ProcedureSafety.getEffectAmplifier(player, MobEffects.f_19600_), "BF " + formatPercent(addon.BFChance / 10.0), "Live combat pressure and black flash output.");
		addCard(startX, startY, 1, columns, gap, cardW, cardH, "Mastery", "Technique", "CT Mastery " + formatWhole(jjc.PlayerTechniqueUsedNumber), "Shrine " + formatWhole(addon.TechniqueMastery), "Technique usage and shrine mastery tracking.");
		addCard(startX, startY, 2, columns, gap, cardW, cardH, "Growth", "Core EXP", "Cursed Level " + formatWhole(addon.CursedLevel), "Profession " + formatWhole(addon.ProfessionEXP), "Your broad progression backbone.");
		addCard(startX, startY, 3, columns, gap, cardW, cardH, "Identity", "Build", "Style " + safeValue(ReturnFightingStyle.execute(player)), "Team " + safeValue(addon.Team), "Current build identity and alignment.");
		addCard(startX, startY, 4, columns, gap, cardW, cardH, "Trait", safeValue(addon.Trait), "Clan " + safeValue(addon.Clans), "Subrace " + safeValue(addon.Subrace), "Passive hooks that often decide synergies.");
		addCard(startX, startY, 5, columns, gap, cardW, cardH, "Systems", "Technique State", "RCT EXP " + formatWhole(addon.RCTCount), "Blackflash " + formatWhole(addon.blackflashmastery), "Secondary systems that shape late progression.");
	}

	private void addCard(int startX, int startY, int index, int columns, int gap, int cardW, int cardH, String badge, String title, String line1, String line2, String tooltip) {
		// Cards fill row by row. With 3 columns, index 4 lands at column 1, row 1, that is startX
		// + cardW + gap and startY + cardH + gap.
		int col = index % columns;
		int row = index / columns;
		int x = startX + col * (cardW + gap);
		int y = startY + row * (cardH + gap);
		cards.add(new StatusCard(new Rect(x, y, cardW, cardH), badge, title, line1, line2, tooltip));
	}

	private int getMouseInsideX() {
		// -9999 lies outside every card, so all hover targets fall to 0 when there is no window.
		if (minecraft == null || minecraft.m_91268_() == null) return -9999;
		// Scales the raw cursor by the ratio of two window dimensions, then removes the left edge
		// of the window centered on REF_WIDTH and the 9-pixel inset.
		double mouseX = minecraft.f_91067_.m_91589_() * minecraft.m_91268_().m_85445_() / minecraft.m_91268_().m_85443_();
		int guiLeft = (JujutsuMenuScreen.REF_WIDTH - JujutsuMenuScreen.WINDOW_WIDTH) / 2;
		return (int) Math.floor(mouseX - guiLeft - 9);
	}

	private int getMouseInsideY() {
		if (minecraft == null || minecraft.m_91268_() == null) return -9999;
		double mouseY = minecraft.f_91067_.m_91594_() * minecraft.m_91268_().m_85446_() / minecraft.m_91268_().m_85444_();
		int guiTop = (JujutsuMenuScreen.REF_HEIGHT - JujutsuMenuScreen.WINDOW_HEIGHT) / 2;
		// Also subtracts the 50-pixel header and the content top inset so the result matches the
		// card origin.
		return (int) Math.floor(mouseY - guiTop - 50 - JujutsuMenuScreen.getContentTopInset());
	}

	@Nonnull
	private static String safeValue(String value) {
		// Null, blank, or the literal string "None" including its quote characters all print as
		// None.
		return value == null || value.isBlank() || "\"None\"".equals(value) ? "None" : value;
	}

	@Nonnull
	private static String formatWhole(double value) {
		// Math.round yields a long, so the cast to int wraps values beyond the int range.
		return Objects.requireNonNull(Integer.toString((int) Math.round(value)));
	}

	@Nonnull
	private static String formatPercent(double value) {
		return Objects.requireNonNull((int) Math.round(value) + "%");
	}

	@Nonnull
	private static Component literal(String text) {
		// Null text becomes an empty component instead of failing.
		return Objects.requireNonNull(Component.m_237113_(text == null ? "" : text));
	}

	private LocalPlayer getPlayer() { return this.minecraft != null ? this.minecraft.f_91074_ : null; }
	private Font getFont() { return this.minecraft != null ? this.minecraft.f_91062_ : null; }

	private static JujutsucraftaddonModVariables.PlayerVariables getAddonVars(LocalPlayer player) {
		// If the capability is absent, a fresh PlayerVariables with its default values is shown
		// instead.
		return (JujutsucraftaddonModVariables.PlayerVariables)player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
	}

	private static JujutsucraftModVariables.PlayerVariables getJjcVars(LocalPlayer player) {
		return (JujutsucraftModVariables.PlayerVariables)player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
	}

	private record StatusCard(Rect rect, String badge, String title, String line1, String line2, String tooltip) {}
	/**
	 * Edges are inclusive, so a card of width w hit-tests w + 1 pixel columns.
	 */
	private record Rect(int x, int y, int w, int h) { private boolean contains(int mouseX, int mouseY) { return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h; } }
}
