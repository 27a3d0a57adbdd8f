/*
 * Builds the skill-point upgrade tab of the jujutsu menu: custom-painted panels and buttons are
 * drawn each frame, while invisible real buttons sit over the same rectangles to catch clicks.
 * drawCustom and updateButtonPositions both get their geometry from buildLayout, so drawing, hover
 * tests and click areas line up only while both pass the same inside origin. Each click sends a
 * SkillTreeSPButtonMessage with a numeric id to the server and also runs the same handler locally.
 * tick re-runs updateButtonPositions so the enabled state of the RCT and rebirth buttons follows
 * the player's current state.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.SkillTreeSPButtonMessage;
import com.fensafen.jujutsucraftaddon.procedures.ReturnBarrierlessExpProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ReturnBurnoutExpProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ReturnRebirthProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ReturnSecretProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ReturnSimpleProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ReturnSkillPointsProcedure;

import java.util.Objects;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Items;

/**
 * One tab of JujutsuMenuScreen; hover state is kept per button as an eased value between 0 and 1
 * that survives across frames.
 */
public class ProgressionTab extends JJKTab {
    private static final Component TITLE = Component.m_237115_("gui.jujutsucraftaddon.upgrades");
    private static final int ROW_GAP = 8;

    /**
     * Click-catching widgets, one per action; their labels are empty because the visible face is
     * painted in drawCustom.
     */
    private Button hpButton;
    private Button ceButton;
    private Button speedButton;
    private Button armorButton;
    private Button damageButton;

    private Button trainSpiritButton;
    private Button rctQuestButton;
    private Button unlockExtensionButton;
    private Button rebirthButton;
    private Button bindingVowsButton;
    private Button meditationButton;

    /**
     * Eased hover amounts fed to renderAnimatedButton; each starts at 0 and is moved toward 0 or 1
     * once per drawCustom call.
     */
    private float animRebirth;
    private float animTrainSpirit;
    private float animRct;
    private float animSecondPage;
    private float animBinding;
    private float animMeditation;
    private float animHealth;
    private float animSpeed;
    private float animCe;
    private float animArmor;
    private float animDamage;

    public ProgressionTab(Minecraft minecraft, JujutsuMenuScreen parent, JJKTabType type, int index, int page) {
        super(minecraft, parent, type, index, page, Items.f_42686_.m_7968_(), TITLE, false);
        // Bounds are set to exactly the inside window size, so the tab content fills the window
        // area with no extra room.
        this.minX = 0;
        this.minY = 0;
        this.maxX = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        this.maxY = JujutsuMenuScreen.WINDOW_INSIDE_HEIGHT;
    }

    @Override
    public Component getSubtitle() {
        return Component.m_237115_("jjku.progression_tab.subtitle");
    }

    @Override
    public Component getStatusText() {
        if (minecraft == null || minecraft.f_91074_ == null)
            return Component.m_237119_();
        // Shows the same skill-point text drawn at the top right of the hero panel, or empty text
        // when no player exists yet.
        return safeLiteral(ReturnSkillPointsProcedure.execute(minecraft.f_91074_));
    }

    @Override
    public Component getHintText() {
        return Component.m_237115_("jjku.progression_tab.hint");
    }

    @Override
    public ResourceLocation getBackgroundTexture() {
        return new ResourceLocation("jujutsucraftaddon", "textures/screens/warrior.png");
    }

    @Override
    protected void drawCustom(GuiGraphics guiGraphics, int insideX, int rowY) {
        // Returns before drawing anything until a player and font exist, for example while the
        // client is still joining a world.
        if (minecraft == null || minecraft.f_91074_ == null || minecraft.f_91062_ == null)
            return;

        LocalPlayer player = (LocalPlayer) Objects.requireNonNull(minecraft.f_91074_);
        Font font = minecraft.f_91062_;
        // Layout is rebuilt every frame from the origin given by the parent, so a change to the
        // window constants takes effect without caching.
        Layout layout = buildLayout(insideX, rowY);

        // Procedure results may be null; safeText turns those into empty strings so width
        // measurement and truncation never see null.
        String skillPoints = safeText(ReturnSkillPointsProcedure.execute(player));
        String bodyStats = safeText(ReturnSimpleProcedure.execute(player));
        String burnoutStats = safeText(ReturnBurnoutExpProcedure.execute(player));
        String hollowStats = safeText(ReturnBarrierlessExpProcedure.execute(player));

        JujutsuMenuScreen.renderPanel(guiGraphics, layout.heroX, layout.heroY, layout.heroW, layout.heroH,
                0xD01A0A08, 0xFF4A2818, 0xFFFF8844);
        // Paints one horizontal strip per pixel row, blending alpha from 0xCC at the top toward
        // 0x88 at the bottom; with heroH 60 the last row uses t = 59/60.
        for (int y = 0; y < layout.heroH; y++) {
            int color = JujutsuMenuScreen.lerpColor(0xCC1A0A08, 0x881A0A08, (float) y / (float) layout.heroH);
            guiGraphics.m_280509_(layout.heroX, layout.heroY + y, layout.heroX + layout.heroW, layout.heroY + y + 1, color);
        }
        JujutsuMenuScreen.drawGlowString(guiGraphics, font, Component.m_237113_("CORE TRAINING"), layout.heroX + 8, layout.heroY + 4, 0xFFFFF5C8);
        // Right-aligns the points text: its x is the hero's right edge minus the text width minus
        // an 8-pixel margin.
        JujutsuMenuScreen.drawGlowString(guiGraphics, font, safeLiteral(skillPoints),
                layout.heroX + layout.heroW - font.m_92895_(skillPoints) - 8, layout.heroY + 4, 0xFFFFB380);

        // Stat lines get the hero width less 8 pixels of padding on each side and are cut with an
        // ellipsis when longer.
        int textWidth = layout.heroW - 16;
        int bodyLineY = layout.heroY + 16;
        JujutsuMenuScreen.drawGlowString(guiGraphics, font, truncate(font, bodyStats, textWidth), layout.heroX + 8, bodyLineY, 0xFFEFEFEF);
        // Lines sit 12 pixels apart and are drawn only if they start inside the hero box; with
        // heroH 60 the lines at +28 and +40 both pass, so these checks matter only if the hero is
        // made shorter.
        if (bodyLineY + 12 < layout.heroY + layout.heroH) {
            JujutsuMenuScreen.drawGlowString(guiGraphics, font, truncate(font, burnoutStats, textWidth), layout.heroX + 8, bodyLineY + 12, 0xFFD4A0FF);
        }
        if (bodyLineY + 24 < layout.heroY + layout.heroH) {
            JujutsuMenuScreen.drawGlowString(guiGraphics, font, truncate(font, hollowStats, textWidth), layout.heroX + 8, bodyLineY + 24, 0xFFE8B8A0);
        }

        // Mouse is converted into the same inside coordinates buildLayout uses; when no window
        // exists these are -9999, so every hover test below is false.
        int mouseX = getMouseInsideX();
        int mouseY = getMouseInsideY();
        boolean hoverRebirth = isMouseOver(mouseX, mouseY, layout.midButtonX, layout.rebirthY, layout.buttonW, layout.buttonH);
        boolean hoverBinding = isMouseOver(mouseX, mouseY, layout.midButtonX, layout.bindingY, layout.buttonW, layout.buttonH);
        boolean hoverMeditation = isMouseOver(mouseX, mouseY, layout.midButtonX, layout.meditationY, layout.buttonW, layout.buttonH);
        boolean hoverTrain = isMouseOver(mouseX, mouseY, layout.rightButtonX, layout.trainY, layout.buttonW, layout.buttonH);
        boolean hoverRct = isMouseOver(mouseX, mouseY, layout.rightButtonX, layout.rctY, layout.buttonW, layout.buttonH);
        boolean hoverSecond = isMouseOver(mouseX, mouseY, layout.rightButtonX, layout.secondPageY, layout.buttonW, layout.buttonH);
        boolean hoverHealth = isMouseOver(mouseX, mouseY, layout.leftButtonX, layout.healthY, layout.buttonW, layout.buttonH);
        boolean hoverSpeed = isMouseOver(mouseX, mouseY, layout.leftButtonX, layout.speedY, layout.buttonW, layout.buttonH);
        boolean hoverCe = isMouseOver(mouseX, mouseY, layout.leftButtonX, layout.ceY, layout.buttonW, layout.buttonH);
        boolean hoverArmor = isMouseOver(mouseX, mouseY, layout.leftButtonX, layout.armorY, layout.buttonW, layout.buttonH);
        boolean hoverDamage = isMouseOver(mouseX, mouseY, layout.leftButtonX, layout.damageY, layout.buttonW, layout.buttonH);

        // Each call moves the value 22 percent of the remaining way toward its target, so hover
        // fades in and out over several frames instead of snapping.
        animRebirth = animate(animRebirth, hoverRebirth ? 1f : 0f);
        animBinding = animate(animBinding, hoverBinding ? 1f : 0f);
        animMeditation = animate(animMeditation, hoverMeditation ? 1f : 0f);
        animTrainSpirit = animate(animTrainSpirit, hoverTrain ? 1f : 0f);
        animRct = animate(animRct, hoverRct ? 1f : 0f);
        animSecondPage = animate(animSecondPage, hoverSecond ? 1f : 0f);
        animHealth = animate(animHealth, hoverHealth ? 1f : 0f);
        animSpeed = animate(animSpeed, hoverSpeed ? 1f : 0f);
        animCe = animate(animCe, hoverCe ? 1f : 0f);
        animArmor = animate(animArmor, hoverArmor ? 1f : 0f);
        animDamage = animate(animDamage, hoverDamage ? 1f : 0f);

        // Draws the three column backgrounds before the buttons so button faces land on top of the
        // headers and panel fill.
        renderSectionShell(guiGraphics, layout.leftPanelX, layout.sectionY, layout.sectionW, layout.sectionH,
                "Core Stats", "Reliable base values.", 0xFFFF7755);
        renderSectionShell(guiGraphics, layout.midPanelX, layout.sectionY, layout.sectionW, layout.sectionH,
                "Utility", "Vows, Meditation & Rebirth.", 0xFFFF7766);
        renderSectionShell(guiGraphics, layout.rightPanelX, layout.sectionY, layout.sectionW, layout.sectionH,
                "Breakthroughs", "Spirit, RCT & more.", 0xFFE2B85D);

        // Drawn faces use the same coordinates that updateButtonPositions gives the matching
        // invisible buttons; moving one without the other leaves clicks off target.
        drawDarkButton(guiGraphics, layout.midButtonX, layout.bindingY, layout.buttonW, layout.buttonH, animBinding,
                Component.m_237115_("gui.jujutsucraftaddon.skill_tree_sp.button_binding_vows"));
        drawDarkButton(guiGraphics, layout.midButtonX, layout.meditationY, layout.buttonW, layout.buttonH, animMeditation,
                Component.m_237115_("gui.jujutsucraftaddon.skill_tree_sp.button_meditation"));
        drawDarkButton(guiGraphics, layout.midButtonX, layout.rebirthY, layout.buttonW, layout.buttonH, animRebirth,
                Component.m_237115_("gui.jujutsucraftaddon.skill_tree_sp.button_rebirth"));

        drawDarkButton(guiGraphics, layout.rightButtonX, layout.trainY, layout.buttonW, layout.buttonH, animTrainSpirit,
                Component.m_237115_("gui.jujutsucraftaddon.skill_tree_sp.button_fight_your_spirit"));
        drawDarkButton(guiGraphics, layout.rightButtonX, layout.rctY, layout.buttonW, layout.buttonH, animRct,
                Component.m_237115_("gui.jujutsucraftaddon.skill_tree_sp.button_rct_mastery_quest"));
        // Drawn over the rectangle of the button built with id 5.
        drawDarkButton(guiGraphics, layout.rightButtonX, layout.secondPageY, layout.buttonW, layout.buttonH, animSecondPage,
                Component.m_237113_("Second Page"));

        drawUpgradeButton(guiGraphics, layout.leftButtonX, layout.healthY, layout.buttonW, layout.buttonH, animHealth,
                Component.m_237113_("Health"));
        drawUpgradeButton(guiGraphics, layout.leftButtonX, layout.speedY, layout.buttonW, layout.buttonH, animSpeed,
                Component.m_237113_("Speed"));
        drawUpgradeButton(guiGraphics, layout.leftButtonX, layout.ceY, layout.buttonW, layout.buttonH, animCe,
                Component.m_237113_("Cursed Energy"));
        drawUpgradeButton(guiGraphics, layout.leftButtonX, layout.armorY, layout.buttonW, layout.buttonH, animArmor,
                Component.m_237113_("Armor (200 SP)"));
        drawUpgradeButton(guiGraphics, layout.leftButtonX, layout.damageY, layout.buttonW, layout.buttonH, animDamage,
                Component.m_237113_("Damage (1000 SP, Max 25)"));
    }

    @Override
    public void addWidgets() {
        // Ids are not in creation order: they are the numbers SkillTreeSPButtonMessage receives,
        // so each field must keep its id (0 health, 1 cursed energy, 2 speed, 9 armor, 10 damage,
        // 3 spirit, 4 RCT, 5 second page, 6 rebirth, 7 binding vows, 8 meditation).
        hpButton = buildActionButton(0);
        ceButton = buildActionButton(1);
        speedButton = buildActionButton(2);
        armorButton = buildActionButton(9);
        damageButton = buildActionButton(10);
        trainSpiritButton = buildActionButton(3);
        rctQuestButton = buildActionButton(4);
        unlockExtensionButton = buildActionButton(5);
        rebirthButton = buildActionButton(6);
        bindingVowsButton = buildActionButton(7);
        meditationButton = buildActionButton(8);
        // Places the new buttons at once so they do not sit at 0,0 until the first tick.
        updateButtonPositions();
    }

    @Override
    public void drawOverlay(GuiGraphics guiGraphics, int insideX, int rowY, int mouseX, int mouseY) {
        // Everything is custom in this tab.
    }

    @Override
    public void tick() {
        super.tick();
        // Runs every tick so positions and the RCT and rebirth enabled state keep up with layout
        // and player state.
        updateButtonPositions();
    }

    /**
     * Creates one invisible, registered button whose press sends the action id together with the
     * player's block position.
     */
    private Button buildActionButton(int id) {
        final int buttonWidth = getActionButtonWidth();
        final int buttonHeight = getActionButtonHeight();

        // Press does nothing without a player; otherwise x, y and z are the floored player
        // coordinates, so a player at -0.5 sends -1, not 0.
        Button button = Button.m_253074_(Objects.requireNonNull(Component.m_237119_()), b -> {
            if (minecraft == null || minecraft.f_91074_ == null)
                return;
            final LocalPlayer player = (LocalPlayer) Objects.requireNonNull(minecraft.f_91074_);
            final int x = Mth.m_14107_(player.m_20185_());
            final int y = Mth.m_14107_(player.m_20186_());
            final int z = Mth.m_14107_(player.m_20189_());
            // The message goes to the server first and the same handler then runs on the client,
            // so both sides apply the action.
            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new SkillTreeSPButtonMessage(id, x, y, z));
            SkillTreeSPButtonMessage.handleButtonAction(player, id, x, y, z);
        }).m_252987_(0, 0, buttonWidth, buttonHeight).m_253136_();
        button.m_93666_(Objects.requireNonNull(Component.m_237119_()));
        button.m_93650_(0f);
        button.f_93623_ = true;
        button.f_93624_ = true;
        addRenderableWidget(button);
        return button;
    }

    /**
     * Recomputes the inside origin from the reference window size rather than taking it from the
     * caller, so the same origin math must stay in line with the parent's drawing and with
     * getMouseInsideX and getMouseInsideY.
     */
    private void updateButtonPositions() {
        if (minecraft == null || minecraft.f_91074_ == null)
            return;
        final LocalPlayer player = (LocalPlayer) Objects.requireNonNull(minecraft.f_91074_);

        int guiLeft = (JujutsuMenuScreen.REF_WIDTH - JujutsuMenuScreen.WINDOW_WIDTH) / 2;
        int guiTop = (JujutsuMenuScreen.REF_HEIGHT - JujutsuMenuScreen.WINDOW_HEIGHT) / 2;
        int insideX = guiLeft + 9;
        int insideY = guiTop + 50 + JujutsuMenuScreen.getContentTopInset();
        Layout layout = buildLayout(insideX, insideY);

        setButtonRect(rebirthButton, layout.midButtonX, layout.rebirthY, layout.buttonW, layout.buttonH);
        setButtonRect(bindingVowsButton, layout.midButtonX, layout.bindingY, layout.buttonW, layout.buttonH);
        setButtonRect(meditationButton, layout.midButtonX, layout.meditationY, layout.buttonW, layout.buttonH);

        setButtonRect(trainSpiritButton, layout.rightButtonX, layout.trainY, layout.buttonW, layout.buttonH);
        setButtonRect(rctQuestButton, layout.rightButtonX, layout.rctY, layout.buttonW, layout.buttonH);
        setButtonRect(unlockExtensionButton, layout.rightButtonX, layout.secondPageY, layout.buttonW, layout.buttonH);

        setButtonRect(hpButton, layout.leftButtonX, layout.healthY, layout.buttonW, layout.buttonH);
        setButtonRect(speedButton, layout.leftButtonX, layout.speedY, layout.buttonW, layout.buttonH);
        setButtonRect(ceButton, layout.leftButtonX, layout.ceY, layout.buttonW, layout.buttonH);
        setButtonRect(armorButton, layout.leftButtonX, layout.armorY, layout.buttonW, layout.buttonH);
        setButtonRect(damageButton, layout.leftButtonX, layout.damageY, layout.buttonW, layout.buttonH);

        // These assignments must stay after the setButtonRect calls, which set the same field to
        // true and would otherwise override the result for the RCT and rebirth buttons.
        boolean canRct = ReturnSecretProcedure.execute(player);
        // Rebirth is treated as unavailable whenever there is no client level, without calling the
        // procedure.
        boolean canRebirth = minecraft.f_91073_ != null
                && ReturnRebirthProcedure.execute(minecraft.f_91073_, player);
        if (rctQuestButton != null)
            rctQuestButton.f_93623_ = canRct;
        if (rebirthButton != null)
            rebirthButton.f_93623_ = canRebirth;
    }

    /**
     * Thin wrapper that skips drawing until a font exists and then renders an animated button
     * face.
     */
    private void drawDarkButton(GuiGraphics guiGraphics, int x, int y, int w, int h, float anim, Component label) {
        if (minecraft == null || minecraft.f_91062_ == null)
            return;
        Font font = (Font) Objects.requireNonNull(minecraft.f_91062_);
        JujutsuMenuScreen.renderAnimatedButton(guiGraphics, font, (Component) Objects.requireNonNull(label), x, y, w, h, anim, true, false);
    }

    /**
     * Same call as drawDarkButton, kept as its own method for the left-column upgrade buttons.
     */
    private void drawUpgradeButton(GuiGraphics guiGraphics, int x, int y, int w, int h, float anim, Component label) {
        if (minecraft == null || minecraft.f_91062_ == null)
            return;
        Font font = (Font) Objects.requireNonNull(minecraft.f_91062_);
        JujutsuMenuScreen.renderAnimatedButton(guiGraphics, font, (Component) Objects.requireNonNull(label), x, y, w, h, anim, true, false);
    }

    /**
     * Header height 34 matches sectionHeaderH in buildLayout, so the first button row starts right
     * below the header.
     */
    private void renderSectionShell(GuiGraphics guiGraphics, int x, int y, int w, int h, String title, String subtitle, int accent) {
        if (minecraft == null || minecraft.f_91062_ == null)
            return;
        Font font = (Font) Objects.requireNonNull(minecraft.f_91062_);
        JujutsuMenuScreen.renderPanel(guiGraphics, x, y, w, h, 0xD0150808, 0xFF4A2818, accent);
        int headerH = 34;
        for (int i = 0; i < headerH; i++) {
            int c = JujutsuMenuScreen.lerpColor(0xDD1A1218, 0xAA0F0808, (float) i / (float) headerH);
            guiGraphics.m_280509_(x, y + i, x + w, y + i + 1, c);
        }
        // Divider keeps the accent's RGB but forces alpha 0x33, so 0xFFFF7755 becomes 0x33FF7755
        // and draws as a faint tinted line.
        guiGraphics.m_280509_(x + 6, y + headerH - 9, x + w - 6, y + headerH - 8, 0x33000000 | (accent & 0x00FFFFFF));
        JujutsuMenuScreen.drawGlowString(guiGraphics, font, Component.m_237113_(safeText(title)), x + 8, y + 6, 0xFFFFF5D0);
        JujutsuMenuScreen.drawGlowString(guiGraphics, font, Component.m_237113_(safeText(subtitle)), x + 8, y + 17, 0xFFE8B8A0);
    }

    /**
     * Scales the raw mouse x by the ratio of the two window sizes, divides by RENDER_SCALE, then
     * subtracts the inside origin, giving the frame space used by buildLayout.
     */
    private int getMouseInsideX() {
        if (minecraft == null || minecraft.m_91268_() == null)
            return -9999;
        double mx = minecraft.f_91067_.m_91589_() * (double) minecraft.m_91268_().m_85445_()
                / (double) minecraft.m_91268_().m_85443_();
        mx = mx / (double) JujutsuMenuScreen.RENDER_SCALE;
        int guiLeft = (JujutsuMenuScreen.REF_WIDTH - JujutsuMenuScreen.WINDOW_WIDTH) / 2;
        int insideX = guiLeft + 9;
        return (int) Math.floor(mx - insideX);
    }

    /**
     * Vertical twin of getMouseInsideX, using the same top origin as updateButtonPositions.
     */
    private int getMouseInsideY() {
        if (minecraft == null || minecraft.m_91268_() == null)
            return -9999;
        double my = minecraft.f_91067_.m_91594_() * (double) minecraft.m_91268_().m_85446_()
                / (double) minecraft.m_91268_().m_85444_();
        my = my / (double) JujutsuMenuScreen.RENDER_SCALE;
        int guiTop = (JujutsuMenuScreen.REF_HEIGHT - JujutsuMenuScreen.WINDOW_HEIGHT) / 2;
        int insideY = guiTop + 50 + JujutsuMenuScreen.getContentTopInset();
        return (int) Math.floor(my - insideY);
    }

    /**
     * Both edges are inclusive, so a button with w 140 reacts over 141 pixel columns, from x to x
     * + 140.
     */
    private static boolean isMouseOver(int mouseX, int mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
    }

    /**
     * Eases without ever landing exactly on the target: from 0 toward 1 it gives 0.22, then
     * 0.3916, then about 0.525.
     */
    private static float animate(float current, float target) {
        return current + (target - current) * 0.22f;
    }

    /**
     * Null check covers calls made before addWidgets has created the buttons.
     */
    private void setButtonRect(Button button, int x, int y, int w, int h) {
        if (button == null)
            return;
        button.m_264152_(x, y);
        button.m_93674_(w);
        button.f_93624_ = true;
        button.f_93623_ = true;
    }

    /**
     * One third of the inside width less 56, held between 108 and 152: width 500 gives 148, width
     * 400 gives 114, width 300 gives 81 clamped up to 108.
     */
    private int getActionButtonWidth() {
        return Mth.m_14045_((JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 56) / 3, 108, 152);
    }

    private int getActionButtonHeight() {
        // Larger windows get taller buttons: 30 pixels from an inside width of 500, otherwise 26.
        return JujutsuMenuScreen.WINDOW_INSIDE_WIDTH >= 500 ? 30 : 26;
    }

    /**
     * Turns an inside origin into every rectangle on the tab; all values are absolute pixels in
     * the same space as the origin passed in.
     */
    private Layout buildLayout(int insideX, int rowY) {
        int insideW = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        int contentH = JujutsuMenuScreen.getContentHeight();

        int heroX = insideX + 6;
        int heroY = rowY + 2;
        int heroW = insideW - 12;
        int heroH = 60;

        int sectionY = heroY + heroH + 10;
        int panelGap = 10;
        // Three equal columns with two 10-pixel gaps and 6 pixels of margin each side: width 500
        // gives (500 - 32) / 3 = 156, so the right panel ends 6 pixels from the inside edge.
        int sectionW = (insideW - 12 - panelGap * 2) / 3;
        // Section tops sit 72 pixels below rowY, so the height is contentH minus 74, never below
        // 60; contentH 300 gives 226.
        int sectionH = Math.max(60, contentH - (sectionY - rowY) - 2);

        int buttonW = sectionW - 16;
        int buttonH = getActionButtonHeight();

        int leftPanelX = insideX + 6;
        int midPanelX = leftPanelX + sectionW + panelGap;
        int rightPanelX = midPanelX + sectionW + panelGap;
        int leftButtonX = leftPanelX + 8;
        int midButtonX = midPanelX + 8;
        int rightButtonX = rightPanelX + 8;

        int sectionHeaderH = 34;
        int buttonStartY = sectionY + sectionHeaderH;
        int leftHealthY = buttonStartY;
        // Left column stacks five rows at buttonH + ROW_GAP steps; with buttonH 30 the damage row
        // starts 152 pixels below health and ends 182 pixels below it.
        int leftSpeedY = leftHealthY + buttonH + ROW_GAP;
        int leftCeY = leftSpeedY + buttonH + ROW_GAP;
        int leftArmorY = leftCeY + buttonH + ROW_GAP;
        int leftDamageY = leftArmorY + buttonH + ROW_GAP;

        int midBindingY = buttonStartY;
        int midMeditationY = midBindingY + buttonH + ROW_GAP;
        int midRebirthY = midMeditationY + buttonH + ROW_GAP;

        int rightTrainY = buttonStartY;
        int rightRctY = rightTrainY + buttonH + ROW_GAP;
        // Anchored to the bottom of the right panel with 4 pixels of margin instead of following
        // the rows above, so it moves with sectionH.
        int rightSecondPageY = sectionY + sectionH - buttonH - 4;

        return new Layout(heroX, heroY, heroW, heroH, leftPanelX, midPanelX, rightPanelX, sectionY, sectionW, sectionH, buttonW, buttonH,
                leftButtonX, midButtonX, rightButtonX, leftHealthY, leftSpeedY, leftCeY, leftArmorY, leftDamageY, midBindingY, midMeditationY, midRebirthY,
                rightTrainY, rightRctY, rightSecondPageY);
    }

    /**
     * Returns the text unchanged when it fits, else the longest prefix that still fits with "..."
     * added.
     */
    private static Component truncate(Font font, String text, int maxWidth) {
        if (text == null || text.isEmpty())
            return Component.m_237119_();
        if (font.m_92895_(text) <= maxWidth) {
            return Component.m_237113_(text);
        }

        String ellipsis = "...";
        int ellipsisWidth = font.m_92895_(ellipsis);
        int low = 0;
        int high = text.length();
        // Binary search keeps low as a length that fits and high as one that does not; with
        // 6-pixel characters, a 9-pixel ellipsis and maxWidth 100, it settles on 15 characters (99
        // pixels), since 16 would need 105.
        while (low < high - 1) {
            int mid = (low + high) / 2;
            String slice = text.substring(0, mid);
            int width = font.m_92895_(slice) + ellipsisWidth;
            if (width <= maxWidth) {
                low = mid;
            } else {
                high = mid;
            }
        }
        // If no prefix fits, low stays 0 and the result is the bare ellipsis, even when that alone
        // is wider than maxWidth.
        return Component.m_237113_(text.substring(0, low) + ellipsis);
    }

    @Nonnull
    private static Component safeLiteral(String value) {
        // Null input becomes an empty literal, so procedure results can be passed straight in.
        return Objects.requireNonNull(Component.m_237113_(Objects.requireNonNull(value == null ? "" : value)));
    }

    @Nonnull
    private static String safeText(String value) {
        return Objects.requireNonNull(value == null ? "" : value);
    }

    /**
     * Immutable bundle of every rectangle edge and row position from buildLayout, shared by the
     * draw pass and the button placement so both read identical numbers.
     */
    private record Layout(
            int heroX, int heroY, int heroW, int heroH,
            int leftPanelX, int midPanelX, int rightPanelX, int sectionY, int sectionW, int sectionH,
            int buttonW, int buttonH,
            int leftButtonX, int midButtonX, int rightButtonX,
            int healthY, int speedY, int ceY, int armorY, int damageY,
            int bindingY, int meditationY, int rebirthY,
            int trainY, int rctY,
            int secondPageY) {
    }
}
