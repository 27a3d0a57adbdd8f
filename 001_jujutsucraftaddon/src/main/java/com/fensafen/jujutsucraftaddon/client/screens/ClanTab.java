/*
 * Renders the clan tab of the jujutsu menu: a header banner, a summary of the player's clan, trait
 * and three saved slots, and three slot rows that each carry an Equip button. All values are read
 * from the player's addon capability, with a default instance used when it is absent. buildLayout
 * is the single geometry source: drawCustom calls it with a 0,0 origin for painting, and
 * updateButtonPosition calls it with the absolute inside-window origin so the real widgets sit
 * over the painted rows. tick advances the shared reveal value and repositions the buttons; each
 * draw eases the per-slot hover values.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.NewTabButtonMessage;

import java.util.Objects;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Items;

public class ClanTab extends JJKTab {
	private static final Component TITLE = Component.m_237115_("jjku.clan_tab.title");
	private static final int BUTTON_H = 22;
	private static final int ROW_GAP = 8;
	/**
	 * Vertical distance between saved-slot rows, so rows start at panelY+34, +68 and +102.
	 */
	private static final int SLOT_ROW_STEP = 34;
	private Button equipSlot1Button;
	private Button equipSlot2Button;
	private Button equipSlot3Button;
	/**
	 * Hover emphasis per slot, eased toward 0 or 1 once per draw by animate and passed to
	 * drawClanRow.
	 */
	private float animSlot1;
	private float animSlot2;
	private float animSlot3;
	/**
	 * Entrance progress from 0 to 1, raised 0.08 per tick: 0.08 times 13 is 1.04, so it clamps to
	 * 1 on the thirteenth tick.
	 */
	private float reveal;

	public ClanTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType type, int index, int page) {
		super(minecraft, screen, type, index, page, Items.f_42656_.m_7968_(), TITLE, false);
		// Content bounds span exactly the inside of the window.
		this.minX = 0;
		this.minY = 0;
		this.maxX = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
		this.maxY = JujutsuMenuScreen.WINDOW_INSIDE_HEIGHT;
	}

	@Override
	public Component getSubtitle() {
		return Component.m_237115_("jjku.clan_tab.subtitle");
	}

	@Override
	public Component getStatusText() {
		LocalPlayer player = getPlayer();
		if (player == null) {
			return Component.m_237119_();
		}
		JujutsucraftaddonModVariables.PlayerVariables addon = getAddonVars(player);
		// A null or blank clan string is shown as "None" rather than an empty label.
		return Component.m_237113_("Active: " + (addon.Clans == null || addon.Clans.isBlank() ? "None" : addon.Clans));
	}

	@Override
	public Component getHintText() {
		return Component.m_237115_("jjku.clan_tab.hint");
	}

	@Override
	public ResourceLocation getBackgroundTexture() {
		return new ResourceLocation("jujutsucraftaddon", "textures/screens/clan_change.png");
	}

	@Override
	public void drawContents(GuiGraphics graphics, int originX, int originY) {
		JujutsuMenuScreen.menuScissor(graphics, originX, originY,
				originX + JujutsuMenuScreen.WINDOW_INSIDE_WIDTH,
				originY + JujutsuMenuScreen.WINDOW_INSIDE_HEIGHT);
		graphics.m_280168_().m_85836_();
		graphics.m_280168_().m_252880_(originX, originY, 0);
		// drawCustom gets 0,0, so every layout coordinate it builds is relative to the content
		// corner; originX and originY are used only by the scissor and the calls around it.
		drawCustom(graphics, 0, 0);
		graphics.m_280168_().m_85849_();
		graphics.m_280618_();
	}

	@Override
	protected void drawCustom(GuiGraphics graphics, int x, int y) {
		Minecraft client = this.minecraft;
		if (client == null) return;
		LocalPlayer player = client.f_91074_;
		if (player == null) return;
		JujutsucraftaddonModVariables.PlayerVariables addon = getAddonVars(player);
		// The same geometry is rebuilt each frame, so no layout is cached between draws.
		Layout layout = buildLayout(x, y);

		JujutsuMenuScreen.renderPanel(graphics, layout.heroX, layout.heroY, layout.heroW, layout.heroH,
				-803728864, -12627856, -7806784);
		graphics.m_280024_(layout.heroX, layout.heroY, layout.heroX + layout.heroW, layout.heroY + layout.heroH,
				-870837728, -2011688416);
		JujutsuMenuScreen.drawGlowString(graphics, client.f_91062_, Component.m_237113_("CLAN LOADOUT"),
				layout.heroX + 8, layout.heroY + 6, -2608);
		JujutsuMenuScreen.drawGlowString(graphics, client.f_91062_, Component.m_237113_("Trait: " + safeText(addon.Trait)),
				layout.heroX + layout.heroW - client.f_91062_.m_92895_("Trait: " + safeText(addon.Trait)) - 8,
				layout.heroY + 6, -4658945);
		JujutsuMenuScreen.drawGlowString(graphics, client.f_91062_, Component.m_237113_("Quick swap for saved clan builds"),
				layout.heroX + layout.heroW - client.f_91062_.m_92895_("Quick swap for saved clan builds") - 8,
				layout.heroY + 18, -5189400);

		JujutsuMenuScreen.renderPanel(graphics, layout.summaryX, layout.panelY, layout.summaryW, layout.panelH,
				-1441456086, -12627856, -7806784);
		JujutsuMenuScreen.renderPanel(graphics, layout.slotsX, layout.panelY, layout.slotsW, layout.panelH,
				-1441456086, -12627856, -7806784);
		JujutsuMenuScreen.drawGlowString(graphics, client.f_91062_, Component.m_237113_("Current Setup"),
				layout.summaryX + 8, layout.panelY + 8, -727364);
		JujutsuMenuScreen.drawGlowString(graphics, client.f_91062_, Component.m_237113_("Saved Presets"),
				layout.slotsX + 8, layout.panelY + 8, -727364);
		JujutsuMenuScreen.drawGlowString(graphics, client.f_91062_, Component.m_237113_("Slots are embedded in the menu instead of floating freely."),
				layout.slotsX + 8, layout.panelY + 20, -6903612);

		drawSummaryLine(graphics, layout.summaryX + 10, layout.panelY + 34, "Clan", addon.Clans);
		drawSummaryLine(graphics, layout.summaryX + 10, layout.panelY + 48, "Trait", addon.Trait);
		drawSummaryLine(graphics, layout.summaryX + 10, layout.panelY + 62, "Slot 1", addon.ClanSlot1);
		drawSummaryLine(graphics, layout.summaryX + 10, layout.panelY + 76, "Slot 2", addon.ClanSlot2);
		drawSummaryLine(graphics, layout.summaryX + 10, layout.panelY + 90, "Slot 3", addon.ClanSlot3);

		// Mouse positions come back in the same inside-window frame that buildLayout used here, so
		// they can be tested directly against layout rectangles.
		int mouseX = getMouseInsideX();
		int mouseY = getMouseInsideY();
		boolean hover1 = isMouseOver(mouseX, mouseY, layout.buttonX, layout.slot1ButtonY, layout.buttonW, BUTTON_H);
		boolean hover2 = isMouseOver(mouseX, mouseY, layout.buttonX, layout.slot2ButtonY, layout.buttonW, BUTTON_H);
		boolean hover3 = isMouseOver(mouseX, mouseY, layout.buttonX, layout.slot3ButtonY, layout.buttonW, BUTTON_H);
		// Easing runs per draw call, not per tick, so how fast the hover glow settles depends on
		// the frame rate.
		this.animSlot1 = animate(this.animSlot1, hover1 ? 1.0F : 0.0F);
		this.animSlot2 = animate(this.animSlot2, hover2 ? 1.0F : 0.0F);
		this.animSlot3 = animate(this.animSlot3, hover3 ? 1.0F : 0.0F);

		drawClanRow(graphics, layout.rowX, layout.slot1RowY, layout.rowLabelW, layout.buttonW, "Saved Slot 1", addon.ClanSlot1,
				layout.buttonX, this.animSlot1, rowReveal(0.0F));
		drawClanRow(graphics, layout.rowX, layout.slot2RowY, layout.rowLabelW, layout.buttonW, "Saved Slot 2", addon.ClanSlot2,
				layout.buttonX, this.animSlot2, rowReveal(0.18F));
		drawClanRow(graphics, layout.rowX, layout.slot3RowY, layout.rowLabelW, layout.buttonW, "Saved Slot 3", addon.ClanSlot3,
				layout.buttonX, this.animSlot3, rowReveal(0.36F));
	}

	@Override
	public void addWidgets() {
		// Action ids 14 to 16 pick which saved slot the shared button handler equips.
		this.equipSlot1Button = createEquipButton("Equip Slot 1", 14);
		this.equipSlot2Button = createEquipButton("Equip Slot 2", 15);
		this.equipSlot3Button = createEquipButton("Equip Slot 3", 16);
		addRenderableWidget(this.equipSlot1Button);
		addRenderableWidget(this.equipSlot2Button);
		addRenderableWidget(this.equipSlot3Button);
		// Places the buttons immediately so they do not stay at the 0,0 origin set in
		// createEquipButton until the next tick.
		updateButtonPosition();
	}

	@Override
	public void tick() {
		super.tick();
		this.reveal = Math.min(1.0F, this.reveal + 0.08F);
		updateButtonPosition();
	}

	private void updateButtonPosition() {
		// tick can run before addWidgets has created the buttons, so the method does nothing until
		// all three exist.
		if (this.equipSlot1Button == null || this.equipSlot2Button == null || this.equipSlot3Button == null) return;
		int guiLeft = (JujutsuMenuScreen.REF_WIDTH - JujutsuMenuScreen.WINDOW_WIDTH) / 2;
		int guiTop = (JujutsuMenuScreen.REF_HEIGHT - JujutsuMenuScreen.WINDOW_HEIGHT) / 2;
		// The 9 and 50 offsets and the top inset match getMouseInsideX and getMouseInsideY, which
		// keeps hit tests and widget rectangles in one coordinate frame.
		int insideX = guiLeft + 9;
		int insideY = guiTop + 50 + JujutsuMenuScreen.getContentTopInset();
		Layout layout = buildLayout(insideX, insideY);
		setButtonRect(this.equipSlot1Button, layout.buttonX, layout.slot1ButtonY, layout.buttonW);
		setButtonRect(this.equipSlot2Button, layout.buttonX, layout.slot2ButtonY, layout.buttonW);
		setButtonRect(this.equipSlot3Button, layout.buttonX, layout.slot3ButtonY, layout.buttonW);
	}

	private Button createEquipButton(@Nonnull String label, int actionId) {
		int buttonW = getEquipButtonWidth();
		Component buttonLabel = Objects.requireNonNull(Component.m_237113_(Objects.requireNonNull(label)));
		// On press, the player position is floored to block coordinates and the same action is
		// both sent to the server and run locally with identical arguments.
		Button button = Button.m_253074_(buttonLabel, pressed -> {
			Minecraft client = this.minecraft;
			if (client == null) return;
			LocalPlayer player = client.f_91074_;
			if (player == null) return;
			int px = Mth.m_14107_(player.m_20185_());
			int py = Mth.m_14107_(player.m_20186_());
			int pz = Mth.m_14107_(player.m_20189_());
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new NewTabButtonMessage(actionId, px, py, pz));
			NewTabButtonMessage.handleButtonAction(player, actionId, px, py, pz);
		}).m_252987_(0, 0, buttonW, BUTTON_H).build(JujutsuMenuScreen::menuButton);
		Component emptyMessage = Objects.requireNonNull(Component.m_237119_());
		// The widget's own label is replaced by an empty component and m_93650_ receives 0.0F,
		// while drawClanRow paints the visible Equip button over the same rectangle.
		button.m_93666_(emptyMessage);
		button.m_93650_(0.0F);
		button.f_93624_ = true;
		button.f_93623_ = true;
		return button;
	}

	private void setButtonRect(Button button, int x, int y, int buttonW) {
		button.m_264152_(x, y);
		button.m_93674_(buttonW);
		button.f_93624_ = true;
		button.f_93623_ = true;
	}

	private void drawClanRow(GuiGraphics graphics, int x, int y, int rowLabelW, int buttonW, String label, String value,
			int buttonX, float anim, float revealAnim) {
		Minecraft client = this.minecraft;
		if (client == null || client.f_91062_ == null) return;
		// Rows slide in from up to 10 pixels below: a revealAnim of 0.5 gives an offset of 5, and
		// 1 gives 0.
		int yOffset = Math.round((1.0F - revealAnim) * 10.0F);
		JujutsuMenuScreen.renderPanel(graphics, x - 6, y - 2 + yOffset, rowLabelW + buttonW + 8 + 16, 30,
				JujutsuMenuScreen.lerpColor(1251619, -1710024413, revealAnim), -13813946,
				JujutsuMenuScreen.lerpColor(5073551, -2008192369, revealAnim));
		String safeLabel = Objects.requireNonNull(label);
		JujutsuMenuScreen.drawGlowString(graphics, client.f_91062_, Component.m_237113_(safeLabel), x, y + 1 + yOffset,
				JujutsuMenuScreen.lerpColor(15127162, -1650054, revealAnim));
		String shown = value == null ? "" : value;
		// Null and blank values both display as "Empty".
		shown = shown.isBlank() ? "Empty" : shown;
		shown = safeText(shown);
		// Characters are dropped from the end until the text fits the label width minus 6, but the
		// text is never cut below 4 characters.
		while (client.f_91062_.m_92895_(shown) > rowLabelW - 6 && shown.length() > 4) {
			shown = safeText(Objects.requireNonNull(shown.substring(0, shown.length() - 1)));
		}
		// The result is compared with the untruncated display text, so "..." is added only when at
		// least one character was removed.
		if (!shown.equals(value == null || value.isBlank() ? "Empty" : value)) {
			shown = safeText(shown + "...");
		}
		JujutsuMenuScreen.drawGlowString(graphics, client.f_91062_, Component.m_237113_(shown), x, y + 12 + yOffset,
				JujutsuMenuScreen.lerpColor(12572159, -4205057, revealAnim));
		JujutsuMenuScreen.renderAnimatedButton(graphics, client.f_91062_, Component.m_237113_("Equip"), buttonX,
				y + 1 + yOffset, buttonW, BUTTON_H, Math.max(anim, revealAnim * 0.65F), true, false);
	}

	private void drawSummaryLine(GuiGraphics graphics, int x, int y, String label, String value) {
		Minecraft client = this.minecraft;
		if (client == null || client.f_91062_ == null) return;
		// A null value becomes an empty string, so a missing slot renders as "Slot 1: ".
		String text = (label == null ? "" : label) + ": " + safeText(value);
		String shown = Objects.requireNonNull(text);
		// Truncation uses the summary text width, the clamped summary panel width minus 20, with
		// the same 4-character floor and ellipsis rule as drawClanRow.
		while (client.f_91062_.m_92895_(Objects.requireNonNull(shown)) > getSummaryTextWidth() && shown.length() > 4) {
			shown = Objects.requireNonNull(shown.substring(0, shown.length() - 1));
		}
		if (!shown.equals(text)) {
			shown = Objects.requireNonNull(shown + "...");
		}
		JujutsuMenuScreen.drawGlowString(graphics, client.f_91062_, Component.m_237113_(shown), x, y, -1052689);
	}

	private int getMouseInsideX() {
		// -9999 puts the pointer far outside every button, so no hover is registered when the
		// client or window is missing.
		if (this.minecraft == null) return -9999;
		if (this.minecraft.m_91268_() == null) return -9999;
		// The mouse handler's value is scaled by the ratio of the two window values, then shifted
		// by the inside origin used for button placement.
		double mx = this.minecraft.f_91067_.m_91589_() * this.minecraft.m_91268_().m_85445_() / this.minecraft.m_91268_().m_85443_();
		int guiLeft = (JujutsuMenuScreen.REF_WIDTH - JujutsuMenuScreen.WINDOW_WIDTH) / 2;
		int insideX = guiLeft + 9;
		return (int) Math.floor(mx - insideX);
	}

	private int getMouseInsideY() {
		if (this.minecraft == null) return -9999;
		if (this.minecraft.m_91268_() == null) return -9999;
		double my = this.minecraft.f_91067_.m_91594_() * this.minecraft.m_91268_().m_85446_() / this.minecraft.m_91268_().m_85444_();
		int guiTop = (JujutsuMenuScreen.REF_HEIGHT - JujutsuMenuScreen.WINDOW_HEIGHT) / 2;
		int insideY = guiTop + 50 + JujutsuMenuScreen.getContentTopInset();
		return (int) Math.floor(my - insideY);
	}

	private static boolean isMouseOver(int mx, int my, int x, int y, int w, int h) {
		// Both edges are inclusive, so a 22-pixel-high button is hit over 23 rows of pixels.
		return mx >= x && mx <= x + w && my >= y && my <= y + h;
	}

	private static float animate(float current, float target) {
		// Closes 22% of the remaining gap per call: from 0 toward 1 it gives 0.22, then 0.3916,
		// and never reaches the target exactly.
		return current + (target - current) * 0.22F;
	}

	private float rowReveal(float delay) {
		// Maps reveal from [delay, delay+0.40] onto [0, 1]; with delay 0.18 and reveal 0.38 the
		// result is 0.5.
		return Mth.m_14036_((this.reveal - delay) / 0.40F, 0.0F, 1.0F);
	}

	private int getEquipButtonWidth() {
		// Only the initial widget width; the layout width takes over on reposition.
		return Mth.m_14045_(JujutsuMenuScreen.WINDOW_INSIDE_WIDTH / 4, 86, 118);
	}

	private int getSummaryTextWidth() {
		// Repeats the summaryW clamp from buildLayout so truncation matches the panel drawn there.
		int summaryW = Mth.m_14045_((JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 30) / 3, 150, 190);
		return summaryW - 20;
	}

	private Layout buildLayout(int x, int y) {
		int insideW = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
		int contentH = JujutsuMenuScreen.getContentHeight();
		int heroX = x + 10;
		int heroY = y + 4;
		int heroW = insideW - 20;
		int heroH = 44;
		int panelGap = 12;
		int panelY = y + heroH + panelGap;
		// The panel height is never less than 60, even when the content height leaves less room
		// below the header.
		int panelH = Math.max(60, contentH - (panelY - y) - 2);
		// For example, with an inside width of 400: summaryW is max(123, 150) = 150, slotsW is
		// 220, buttonW is 88 and rowLabelW is max(100, 110) = 110.
		int summaryW = Mth.m_14045_((insideW - 30) / 3, 150, 190);
		int slotsX = x + 20 + summaryW;
		int slotsW = insideW - summaryW - 30;
		int buttonW = Mth.m_14045_(slotsW / 3, 88, 118);
		int rowLabelW = Math.max(110, slotsW - buttonW - 8 - 24);
		int rowX = slotsX + 12;
		// Buttons are right-aligned with a 12-pixel margin inside the slots panel.
		int buttonX = slotsX + slotsW - buttonW - 12;
		int slot1RowY = panelY + 34;
		int slot2RowY = slot1RowY + SLOT_ROW_STEP;
		int slot3RowY = slot2RowY + SLOT_ROW_STEP;
		return new Layout(heroX, heroY, heroW, heroH,
				x + 10, summaryW,
				slotsX, panelY, panelH, slotsW,
				rowX, rowLabelW, buttonX, buttonW,
				slot1RowY, slot2RowY, slot3RowY,
				slot1RowY + 1, slot2RowY + 1, slot3RowY + 1);
	}

	private record Layout(
			int heroX, int heroY, int heroW, int heroH,
			int summaryX, int summaryW,
			int slotsX, int panelY, int panelH, int slotsW,
			int rowX, int rowLabelW, int buttonX, int buttonW,
			int slot1RowY, int slot2RowY, int slot3RowY,
			int slot1ButtonY, int slot2ButtonY, int slot3ButtonY
	) {}

	private LocalPlayer getPlayer() {
		return this.minecraft != null ? this.minecraft.f_91074_ : null;
	}

	private static JujutsucraftaddonModVariables.PlayerVariables getAddonVars(LocalPlayer player) {
		// When the capability is absent, a new default PlayerVariables is built on each call, so
		// callers never receive null.
		return player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
	}

	@Nonnull
	private static String safeText(String value) {
		return Objects.requireNonNull(value == null ? "" : value);
	}
}
