/*
 * Draws the clan tab of the jujutsu menu: a header band, a summary panel listing the player's
 * clan, trait and three saved clan slots, and a panel of three saved-slot rows, each with an Equip
 * button. The player's values are read from the player capability on every frame, so nothing here
 * caches them. buildLayout computes every position and serves two callers: drawContents draws at a
 * relative origin of 0,0, and updateButtonPosition places the real widgets in absolute reference
 * coordinates, so the clickable buttons line up with the painted ones. tick advances a shared
 * reveal value that slides the rows in one after another, while hover progress is eased on each
 * drawn frame. Pressing a button sends action 14, 15 or 16 to the server and runs the same action
 * locally.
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

    /**
     * Height shared by the painted Equip face, the hover test and the real widget, so the three
     * stay the same size.
     */
    private static final int BUTTON_H = 22;
    private static final int ROW_GAP = 8;
    /**
     * Vertical distance between slot rows. Each row panel is 30 px tall, which leaves a 4 px gap
     * between rows.
     */
    private static final int SLOT_ROW_STEP = 34;

    private Button equipSlot1Button;
    private Button equipSlot2Button;
    private Button equipSlot3Button;

    /**
     * Eased hover progress for each row, between 0 and 1, updated once per drawn frame by animate.
     */
    private float animSlot1;
    private float animSlot2;
    private float animSlot3;
    /**
     * Entrance progress from 0 to 1. It grows by 0.08 each tick, so it reaches 1 on the 13th tick
     * (12 ticks give 0.96, and the 13th is capped at 1).
     */
    private float reveal;

    public ClanTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType type, int tabOffset, int initialSubmenuId) {
        super(minecraft, screen, type, tabOffset, initialSubmenuId, Items.f_42656_.m_7968_(), TITLE, false);
        // Bounds are set to exactly the inside window size, so the content area is as large as the
        // visible window.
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
        if (player == null) return Component.m_237119_();
        JujutsucraftaddonModVariables.PlayerVariables addon = getAddonVars(player);
        // A null or blank clan both show as "None".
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
    public void drawContents(GuiGraphics graphics, int pX, int pY) {
        // The clip rectangle is set before the translation and cleared only after the pose is
        // popped. Dropping the pop would shift every later draw by pX,pY.
        JujutsuMenuScreen.menuScissor(graphics, pX, pY, pX + JujutsuMenuScreen.WINDOW_INSIDE_WIDTH, pY + JujutsuMenuScreen.WINDOW_INSIDE_HEIGHT);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_((float) pX, (float) pY, 0.0F);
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
        Layout layout = buildLayout(x, y);

        JujutsuMenuScreen.renderPanel(graphics, layout.heroX, layout.heroY, layout.heroW, layout.heroH, 0xD0181220, 0xFF3F5070, 0xFF88E0C0);
        // Fills the header with one 1 px line per row, blending from alpha 0xCC at the top to 0x88
        // at the bottom by gy / heroH.
        for (int gy = 0; gy < layout.heroH; gy++) {
            int c = JujutsuMenuScreen.lerpColor(0xCC181220, 0x88181220, (float) gy / (float) layout.heroH);
            graphics.m_280509_(layout.heroX, layout.heroY + gy, layout.heroX + layout.heroW, layout.heroY + gy + 1, c);
        }

        JujutsuMenuScreen.drawGlowString(graphics, client.f_91062_, Component.m_237113_("CLAN LOADOUT"), layout.heroX + 8, layout.heroY + 6, 0xFFFFF5D0);
        JujutsuMenuScreen.drawGlowString(graphics, client.f_91062_, Component.m_237113_("Active Clan: " + safeText(addon.Clans)), layout.heroX + 8, layout.heroY + 18, 0xFFEFEFEF);
        String traitHero = "Trait: " + safeText(addon.Trait);
        // Right-aligned: x is the header's right edge minus the measured text width minus an 8 px
        // margin. The same applies to the hint on the next line.
        JujutsuMenuScreen.drawGlowString(graphics, client.f_91062_, Component.m_237113_(traitHero), layout.heroX + layout.heroW - client.f_91062_.m_92895_(traitHero) - 8, layout.heroY + 6, 0xFFB8E8FF);
        String traitHint = "Quick swap for saved clan builds";
        JujutsuMenuScreen.drawGlowString(
            graphics,
            client.f_91062_,
            Component.m_237113_(traitHint),
            layout.heroX + layout.heroW - client.f_91062_.m_92895_(traitHint) - 8,
            layout.heroY + 18,
            0xFFB0D0E8
        );

        JujutsuMenuScreen.renderPanel(graphics, layout.summaryX, layout.panelY, layout.summaryW, layout.panelH, 0xAA15202A, 0xFF3F5070, 0xFF88E0C0);
        JujutsuMenuScreen.renderPanel(graphics, layout.slotsX, layout.panelY, layout.slotsW, layout.panelH, 0xAA15202A, 0xFF3F5070, 0xFF88E0C0);

        JujutsuMenuScreen.drawGlowString(graphics, client.f_91062_, Component.m_237113_("Current Setup"), layout.summaryX + 8, layout.panelY + 8, 0xFFF4E6BC);
        JujutsuMenuScreen.drawGlowString(graphics, client.f_91062_, Component.m_237113_("Saved Presets"), layout.slotsX + 8, layout.panelY + 8, 0xFFF4E6BC);
        JujutsuMenuScreen.drawGlowString(
            graphics,
            client.f_91062_,
            Component.m_237113_("Slots are embedded in the menu instead of floating freely."),
            layout.slotsX + 8,
            layout.panelY + 20,
            0xFF96A8C4
        );

        // Summary lines are 14 px apart, starting 34 px below the panel top so they clear the two
        // header strings.
        drawSummaryLine(graphics, layout.summaryX + 10, layout.panelY + 34, "Clan", addon.Clans);
        drawSummaryLine(graphics, layout.summaryX + 10, layout.panelY + 48, "Trait", addon.Trait);
        drawSummaryLine(graphics, layout.summaryX + 10, layout.panelY + 62, "Slot 1", addon.ClanSlot1);
        drawSummaryLine(graphics, layout.summaryX + 10, layout.panelY + 76, "Slot 2", addon.ClanSlot2);
        drawSummaryLine(graphics, layout.summaryX + 10, layout.panelY + 90, "Slot 3", addon.ClanSlot3);

        int mouseX = getMouseInsideX();
        int mouseY = getMouseInsideY();
        // Hover is tested in the same relative coordinates that drawCustom uses, because
        // getMouseInsideX/Y subtract the same inside origin that updateButtonPosition adds.
        boolean h1 = isMouseOver(mouseX, mouseY, layout.buttonX, layout.slot1ButtonY, layout.buttonW, BUTTON_H);
        boolean h2 = isMouseOver(mouseX, mouseY, layout.buttonX, layout.slot2ButtonY, layout.buttonW, BUTTON_H);
        boolean h3 = isMouseOver(mouseX, mouseY, layout.buttonX, layout.slot3ButtonY, layout.buttonW, BUTTON_H);
        this.animSlot1 = animate(this.animSlot1, h1 ? 1.0F : 0.0F);
        this.animSlot2 = animate(this.animSlot2, h2 ? 1.0F : 0.0F);
        this.animSlot3 = animate(this.animSlot3, h3 ? 1.0F : 0.0F);

        // Staggered delays of 0, 0.18 and 0.36 on reveal make the rows slide in one after another.
        // The third row finishes when reveal reaches 0.76, which is on the 10th tick.
        drawClanRow(graphics, layout.rowX, layout.slot1RowY, layout.rowLabelW, layout.buttonW, "Saved Slot 1", addon.ClanSlot1, layout.buttonX, this.animSlot1, rowReveal(0.0F));
        drawClanRow(graphics, layout.rowX, layout.slot2RowY, layout.rowLabelW, layout.buttonW, "Saved Slot 2", addon.ClanSlot2, layout.buttonX, this.animSlot2, rowReveal(0.18F));
        drawClanRow(graphics, layout.rowX, layout.slot3RowY, layout.rowLabelW, layout.buttonW, "Saved Slot 3", addon.ClanSlot3, layout.buttonX, this.animSlot3, rowReveal(0.36F));
    }

    @Override
    public void addWidgets() {
        // Action ids 14 to 16 are what NewTabButtonMessage receives for slots 1 to 3. The order
        // here must match the rows drawn in drawCustom.
        this.equipSlot1Button = createEquipButton("Equip Slot 1", 14);
        this.equipSlot2Button = createEquipButton("Equip Slot 2", 15);
        this.equipSlot3Button = createEquipButton("Equip Slot 3", 16);

        this.addRenderableWidget(this.equipSlot1Button);
        this.addRenderableWidget(this.equipSlot2Button);
        this.addRenderableWidget(this.equipSlot3Button);
        // Positions the buttons right away, so they do not wait for the first tick at their
        // creation origin of 0,0.
        updateButtonPosition();
    }

    @Override
    public void tick() {
        super.tick();
        this.reveal = Math.min(1.0F, this.reveal + 0.08F);
        updateButtonPosition();
    }

    private void updateButtonPosition() {
        // tick can run before addWidgets has created the buttons, so this returns until all three
        // exist.
        if (this.equipSlot1Button == null || this.equipSlot2Button == null || this.equipSlot3Button == null) return;
        int guiLeft = (JujutsuMenuScreen.REF_WIDTH - JujutsuMenuScreen.WINDOW_WIDTH) / 2;
        int guiTop = (JujutsuMenuScreen.REF_HEIGHT - JujutsuMenuScreen.WINDOW_HEIGHT) / 2;
        // The inside origin is the centred window's left edge plus 9 and its top plus 50 plus the
        // content inset. getMouseInsideX/Y repeat these offsets, and they must stay equal.
        int insideX = guiLeft + 7 + 2;
        int insideY = guiTop + 50 + JujutsuMenuScreen.getContentTopInset();
        Layout layout = buildLayout(insideX, insideY);
        setButtonRect(this.equipSlot1Button, layout.buttonX, layout.slot1ButtonY, layout.buttonW);
        setButtonRect(this.equipSlot2Button, layout.buttonX, layout.slot2ButtonY, layout.buttonW);
        setButtonRect(this.equipSlot3Button, layout.buttonX, layout.slot3ButtonY, layout.buttonW);
    }

    private Button createEquipButton(@Nonnull String label, int actionId) {
        int buttonW = getEquipButtonWidth();
        // On press, the player's position is floored to block coordinates and sent with the action
        // id. The same handler then runs on the client with identical arguments. If the client or
        // player is missing, nothing is sent.
        Button button = Button.m_253074_(Component.m_237113_(Objects.requireNonNull(label)), pressedButton -> {
            Minecraft client = this.minecraft;
            if (client == null) return;
            LocalPlayer player = client.f_91074_;
            if (player == null) return;
            int px = Mth.m_14107_(player.m_20185_());
            int py = Mth.m_14107_(player.m_20186_());
            int pz = Mth.m_14107_(player.m_20189_());
            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new NewTabButtonMessage(actionId, px, py, pz));
            NewTabButtonMessage.handleButtonAction(player, actionId, px, py, pz);
        }).m_252987_(0, 0, buttonW, BUTTON_H).m_253136_();
        // The widget's label is replaced with an empty component and its alpha argument is 0. The
        // visible Equip face is painted by drawClanRow, not by the widget itself.
        button.m_93666_(Objects.requireNonNull(Component.m_237119_()));
        button.m_93650_(0.0F);
        button.f_93624_ = true;
        button.f_93623_ = true;
        return button;
    }

    private void setButtonRect(Button button, int x, int y, int buttonW) {
        // The visible and active flags are set again on every reposition, so the buttons stay
        // clickable after each update.
        button.m_264152_(x, y);
        button.m_93674_(buttonW);
        button.f_93624_ = true;
        button.f_93623_ = true;
    }

    private void drawClanRow(GuiGraphics graphics, int x, int y, int rowLabelW, int buttonW, String label, String value, int buttonX, float anim, float revealAnim) {
        Minecraft client = this.minecraft;
        if (client == null || client.f_91062_ == null) return;
        // The row starts 10 px low and rises as revealAnim grows. For example, at 0.5 the offset
        // is round(5.0) = 5 px.
        int yOffset = Math.round((1.0F - revealAnim) * 10.0F);
        // The fill and accent colours blend from a zero-alpha value to an opaque one, so the row
        // fades in while it slides.
        JujutsuMenuScreen.renderPanel(graphics, x - 6, y - 2 + yOffset, rowLabelW + buttonW + 8 + 16, 30, JujutsuMenuScreen.lerpColor(0x131923, 0x9A131923, revealAnim), 0xFF2D3746, JujutsuMenuScreen.lerpColor(0x4D6A8F, 0x884D6A8F, revealAnim));
        JujutsuMenuScreen.drawGlowString(graphics, client.f_91062_, Component.m_237113_(Objects.requireNonNull(label)), x, y + 1 + yOffset, JujutsuMenuScreen.lerpColor(0xE6D27A, 0xFFE6D27A, revealAnim));

        String shown = value == null ? "" : value;
        // Null and blank values both show as "Empty".
        shown = shown.isBlank() ? "Empty" : shown;
        String safeShown = safeText(shown);
        // Trims one character at a time while the text is wider than the label column minus 6.
        // Text of four characters or fewer is never trimmed.
        while (client.f_91062_.m_92895_(safeShown) > rowLabelW - 6 && safeShown.length() > 4) {
            safeShown = safeText(safeShown.substring(0, safeShown.length() - 1));
        }
        // The ellipsis is added only when trimming removed something. Its own width is not part of
        // the width check above.
        if (!safeShown.equals(shown)) {
            safeShown = safeText(safeShown + "...");
        }
        JujutsuMenuScreen.drawGlowString(graphics, client.f_91062_, Component.m_237113_(safeShown), x, y + 12 + yOffset, JujutsuMenuScreen.lerpColor(0xBFD5FF, 0xFFBFD5FF, revealAnim));
        // The highlight is the larger of hover progress and 65% of reveal, so a fully revealed row
        // is drawn at 0.65 even without hover.
        JujutsuMenuScreen.renderAnimatedButton(graphics, client.f_91062_, Component.m_237113_("Equip"), buttonX, y + 1 + yOffset, buttonW, BUTTON_H, Math.max(anim, revealAnim * 0.65f), true, false);
    }

    private void drawSummaryLine(GuiGraphics graphics, int x, int y, String label, String value) {
        Minecraft client = this.minecraft;
        if (client == null || client.f_91062_ == null) return;
        // A null label becomes empty and a null value becomes "", so the text is at least ": ".
        String text = Objects.requireNonNullElse(label, "") + ": " + safeText(value);
        String shown = Objects.requireNonNull(text);
        // Uses the same trim-then-ellipsis rule as drawClanRow, with getSummaryTextWidth as the
        // limit.
        while (client.f_91062_.m_92895_(shown) > getSummaryTextWidth() && shown.length() > 4) {
            shown = Objects.requireNonNull(shown.substring(0, shown.length() - 1));
        }
        if (!shown.equals(text)) {
            shown = Objects.requireNonNull(shown + "...");
        }
        JujutsuMenuScreen.drawGlowString(graphics, client.f_91062_, Component.m_237113_(shown), x, y, 0xFFEFEFEF);
    }

    private int getMouseInsideX() {
        // Returns -9999 when there is no window, so isMouseOver is false for every button.
        if (this.minecraft == null || this.minecraft.m_91268_() == null) return -9999;
        // Scales the raw cursor position by the ratio between the window's two reported widths to
        // get GUI units, then subtracts the inside origin.
        double mx = this.minecraft.f_91067_.m_91589_() * this.minecraft.m_91268_().m_85445_() / this.minecraft.m_91268_().m_85443_();
        int guiLeft = (JujutsuMenuScreen.REF_WIDTH - JujutsuMenuScreen.WINDOW_WIDTH) / 2;
        int insideX = guiLeft + 7 + 2;
        return (int) Math.floor(mx - insideX);
    }

    private int getMouseInsideY() {
        if (this.minecraft == null || this.minecraft.m_91268_() == null) return -9999;
        double my = this.minecraft.f_91067_.m_91594_() * this.minecraft.m_91268_().m_85446_() / this.minecraft.m_91268_().m_85444_();
        int guiTop = (JujutsuMenuScreen.REF_HEIGHT - JujutsuMenuScreen.WINDOW_HEIGHT) / 2;
        int insideY = guiTop + 50 + JujutsuMenuScreen.getContentTopInset();
        return (int) Math.floor(my - insideY);
    }

    private static boolean isMouseOver(int mx, int my, int x, int y, int w, int h) {
        // Both edges are inclusive, so the hit area is one pixel wider and taller than w and h.
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    private static float animate(float current, float target) {
        // Moves 22% of the remaining distance each frame. For example, going from 0 toward 1 gives
        // 0.22, then 0.3916.
        return current + (target - current) * 0.22f;
    }

    private float rowReveal(float delay) {
        // Maps reveal into this row's window from delay to delay + 0.40, clamped to 0..1. For
        // example, reveal 0.40 with delay 0.18 gives 0.22 / 0.40 = 0.55.
        return Mth.m_14036_((this.reveal - delay) / 0.40F, 0.0F, 1.0F);
    }

    private int getEquipButtonWidth() {
        return Mth.m_14045_(JujutsuMenuScreen.WINDOW_INSIDE_WIDTH / 4, 86, 118);
    }

    private int getSummaryTextWidth() {
        // Repeats buildLayout's summaryW formula and subtracts the 10 px indent on each side. The
        // two formulas must change together.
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
        // panelY - y is always 56 (44 for the header and 12 for the gap). The panels fill the rest
        // of the content height minus 2 px, but are never shorter than 60 px.
        int panelH = Math.max(60, contentH - (panelY - y) - 2);

        // For example, with an inside width of 420: (420 - 30) / 3 = 130 clamps to 150, slotsW =
        // 240, buttonW = clamp(80, 88, 118) = 88, rowLabelW = max(110, 120) = 120, and buttonX =
        // slotsX + 140.
        int summaryW = Mth.m_14045_((insideW - 30) / 3, 150, 190);
        // Leaves a 10 px margin, then the summary panel, then a 10 px gap. Because slotsW
        // subtracts 30, the slots panel ends 10 px before the inside right edge.
        int slotsX = x + 10 + 10 + summaryW;
        int slotsW = insideW - summaryW - 30;
        int buttonW = Mth.m_14045_(slotsW / 3, 88, 118);
        int rowLabelW = Math.max(110, slotsW - buttonW - 8 - 24);
        int rowX = slotsX + 12;
        int buttonX = slotsX + slotsW - buttonW - 12;
        int slot1RowY = panelY + 34;
        int slot2RowY = slot1RowY + SLOT_ROW_STEP;
        int slot3RowY = slot2RowY + SLOT_ROW_STEP;
        // Hover and widget rectangles start 1 px below the row top. The painted button in
        // drawClanRow starts at row top + 1.
        int slot1ButtonY = slot1RowY + 1;
        int slot2ButtonY = slot2RowY + 1;
        int slot3ButtonY = slot3RowY + 1;

        return new Layout(
            heroX, heroY, heroW, heroH,
            x + 10, summaryW,
            slotsX, panelY, panelH, slotsW,
            rowX, rowLabelW, buttonX, buttonW,
            slot1RowY, slot2RowY, slot3RowY,
            slot1ButtonY, slot2ButtonY, slot3ButtonY
        );
    }

    private LocalPlayer getPlayer() {
        return this.minecraft != null ? this.minecraft.f_91074_ : null;
    }

    private static JujutsucraftaddonModVariables.PlayerVariables getAddonVars(LocalPlayer player) {
        // If the capability is absent, a new default PlayerVariables is returned, so callers never
        // receive null.
        return player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
    }

    @Nonnull
    private static String safeText(String value) {
        // Turns null into "", so callers can concatenate or measure the result without null
        // checks.
        return Objects.requireNonNull(value == null ? "" : value);
    }

    /**
     * Holds every computed coordinate. Values are relative to whatever origin buildLayout was
     * given: 0,0 when drawing, the absolute inside origin when placing widgets.
     */
    private record Layout(
        int heroX,
        int heroY,
        int heroW,
        int heroH,
        int summaryX,
        int summaryW,
        int slotsX,
        int panelY,
        int panelH,
        int slotsW,
        int rowX,
        int rowLabelW,
        int buttonX,
        int buttonW,
        int slot1RowY,
        int slot2RowY,
        int slot3RowY,
        int slot1ButtonY,
        int slot2ButtonY,
        int slot3ButtonY
    ) {
    }
}
