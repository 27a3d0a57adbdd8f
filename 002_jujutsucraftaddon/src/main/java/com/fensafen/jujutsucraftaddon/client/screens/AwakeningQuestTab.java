/*
 * Draws a scrollable quest hub tab with a header showing the tracked quest, three sections of
 * quest cards, a current-quest panel and a modal detail overlay. The cards are rebuilt from the
 * player's addon and base-mod capability data by buildQuestSections on every draw, tooltip and
 * click pass. All three passes walk the same section order, header height, card heights, gaps and
 * section spacing, so a hit area lines up with where its card was drawn. tick advances the reveal
 * and overlay animations and moves a row of invisible buttons to fixed card slots. Clicking a card
 * opens its overlay; clicking the overlay's button when every requirement state is true sends a
 * spawn message to the server and runs the same handler on the client.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonModNetworkHandler;
import com.fensafen.jujutsucraftaddon.network.AwakeningQuestSpawnMessage;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Items;

/**
 * Unified Quests tab with per-card animations.
 */
public class AwakeningQuestTab extends JJKTab {
    /**
     * Passed to the superclass as the tab title and also drawn, scaled, as the title row above the
     * sections.
     */
    private static final Component TITLE = Component.m_237115_("gui.jujutsucraftaddon.quests_awaken.title");

    /**
     * CARD_HEIGHT plus CARD_GAP gives 66, the fixed slot step that updateCardButton uses to place
     * the hidden buttons.
     */
    private static final int CARD_HEIGHT = 52;
    private static final int CARD_GAP = 14;
    private static final int CARD_PAD_X = 8;
    private static final int CARD_PAD_Y = 8;
    /**
     * Height of the header panel; drawTooltips, getMouseInsideY and updateCardButton add this same
     * 50 when converting between screen and content coordinates.
     */
    private static final int HERO_SECTION_HEIGHT = 50;
    private static final int TITLE_HEIGHT = 16;
    /**
     * Equal to CARD_HEIGHT; updateCardButton uses it for the bottom edge in its full-visibility
     * test.
     */
    private static final int BUTTON_H = 52;
    private static final int CURRENT_QUEST_HEIGHT = 58;
    /**
     * Used only for card id 99; every layout and hit-test loop must pick this height for that
     * card, or every card after it is placed or hit-tested at the wrong y.
     */
    private static final int DAILY_CARD_HEIGHT = 80;

    /**
     * Created in addWidgets with empty labels and zero alpha and moved by updateCardButton; they
     * stay null until addWidgets runs, which updateCardButton checks for.
     */
    private Button gojoCardButton;
    private Button sixEyesCardButton;
    private Button extensionCardButton;
    private Button sukunaCardButton;
    private Button yutaCardButton;
    private Button rejectedZeninCardButton;

    /**
     * Per-card hover easing keyed by card id; it lives in the tab because QuestCard records are
     * rebuilt every frame and could not keep the value themselves.
     */
    private final Map<Integer, Float> animMap = new HashMap<>();
    /**
     * Grows by 0.08 each tick up to 1, so it reaches 1 after 13 ticks (13 × 0.08 = 1.04, capped);
     * rowReveal staggers rows by subtracting a delay from it.
     */
    private float reveal = 0f;

    // Quest overlay state
    private QuestCard overlayCard = null;
    /**
     * Opening animation of the overlay, raised by 0.12 per tick while a card is open; it scales
     * the scrim alpha and the panel size.
     */
    private float overlayAnim = 0f;
    /**
     * Set to 1 when the overlay's action button is clicked, then multiplied by 0.75 each tick and
     * zeroed below 0.01.
     */
    private float overlayClickFlash = 0f;

    /**
     * One quest card. id picks the layout (99 is the taller daily card), the overlay status (0 is
     * shown as work in progress) and the message sent by triggerQuestAction. A negative progress
     * means no percentage is shown. requirements and states are parallel arrays built on each
     * call, so they reflect the capability values captured when the card was built. A null
     * tooltipRenderer falls back to the generic requirement tooltip.
     */
    private record QuestCard(
            int id,
            Component title,
            boolean isComplete,
            double progress,
            Supplier<Component[]> requirements,
            Supplier<boolean[]> states,
            BiConsumer<GuiGraphics, JujutsucraftaddonModVariables.PlayerVariables> tooltipRenderer,
            Consumer<GuiGraphics> badgeRenderer
    ) {}

    /**
     * Scroll bounds are the inside window width and a fixed content height of 640.
     */
    public AwakeningQuestTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType type, int index, int page) {
        super(minecraft, screen, type, index, page, Items.f_42614_.m_7968_(), TITLE, true);
        this.minX = 0;
        this.minY = 0;
        this.maxX = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        this.maxY = 640;
    }

    @Override
    public Component getSubtitle() {
        return Component.m_237115_("jjku.awakening_quest_tab.subtitle");
    }

    @Override
    public Component getStatusText() {
        // With no client player there is nothing to report, so an empty component is returned.
        if (minecraft == null || minecraft.f_91074_ == null) return Component.m_237119_();
        // A missing capability falls back to a new default PlayerVariables, so the field reads
        // below need no null check on the capability itself.
        JujutsucraftaddonModVariables.PlayerVariables addonVars = minecraft.f_91074_
            .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        String quest = addonVars.QuestActive;
        // The quest counts as none when the string is null, blank or the literal text "None"
        // including its quote characters.
        return Component.m_237113_(quest == null || quest.isBlank() || "\"None\"".equals(quest) ? "No active quest" : "Active");
    }

    @Override
    public Component getHintText() {
        return Component.m_237115_("jjku.awakening_quest_tab.hint");
    }

    @Override
    public ResourceLocation getBackgroundTexture() {
        return new ResourceLocation("jujutsucraftaddon", "textures/screens/quest_1.png");
    }

    @Override
    protected void drawCustom(GuiGraphics graphics, int x, int y) {
        // Nothing is drawn before a client player exists.
        if (minecraft == null || minecraft.f_91074_ == null) return;
        LocalPlayer player = minecraft.f_91074_;
        // Reads both the addon's and the base mod's capabilities, each falling back to a default
        // instance when absent.
        var cap = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        var jjcCap = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftModVariables.PlayerVariables());

        // Sections are rebuilt every frame, so completion flags and progress follow the latest
        // capability values.
        Map<String, List<QuestCard>> questSections = buildQuestSections(player, cap, jjcCap);

        int left = x + CARD_PAD_X;
        int top = y + CARD_PAD_Y;
        int cardWidth = getCardWidth();
        int mouseX = getMouseInsideX();
        int mouseY = getMouseInsideY();

        // The title row uses zero delay, so it is the first element to slide in.
        float titleReveal = rowReveal(0.00f);
        // Uses the same none rule as getStatusText, but with a different placeholder text.
        String activeQuest = cap.QuestActive == null || cap.QuestActive.isBlank() || "\"None\"".equals(cap.QuestActive) ? "No tracked quest" : cap.QuestActive;

        // === HEADER: Glass panel with gradient ===
        JujutsuMenuScreen.renderPanel(graphics, left, top, cardWidth, HERO_SECTION_HEIGHT, 0xD01A0A08, 0xFF4A2818, 0xFFEBBF66);
        // Paints one 1-pixel row per y, fading the alpha from 0xCC at the top to 0x88 at the
        // bottom; at gy = 25 the blend factor is 0.5.
        for (int gy = 0; gy < HERO_SECTION_HEIGHT; gy++) {
            int gradColor = JujutsuMenuScreen.lerpColor(0xCC1A0A08, 0x881A0A08, gy / (float) HERO_SECTION_HEIGHT);
            graphics.m_280509_(left, top + gy, left + cardWidth, top + gy + 1, gradColor);
        }
        JujutsuMenuScreen.drawGlowString(graphics, minecraft.f_91062_, Component.m_237113_("QUEST HUB"), left + 8, top + 6, 0xFFFFF5D0);
        JujutsuMenuScreen.drawGlowString(graphics, minecraft.f_91062_, Component.m_237113_(activeQuest), left + 8, top + 18, 0xFFEFEFEF);
        JujutsuMenuScreen.drawGlowString(graphics, minecraft.f_91062_, Component.m_237113_(cap.Description == null || "\"None\"".equals(cap.Description) ? "" : cap.Description), left + 8, top + 29, 0xFFE8B8A0);
        // The stage summary is right-aligned: its x is the card's right edge minus the width of
        // that same string minus 8, so both string builds must stay identical.
        JujutsuMenuScreen.drawGlowString(graphics, minecraft.f_91062_,
            Component.m_237113_("Yuji " + (int) cap.YujiQuestStage + " | Gojo " + (int) cap.GojoQuest
                + " | Six Eyes " + (int) cap.SixEyesQuestStage),
            left + cardWidth - minecraft.f_91062_.m_92895_("Yuji " + (int) cap.YujiQuestStage + " | Gojo " + (int) cap.GojoQuest + " | Six Eyes " + (int) cap.SixEyesQuestStage) - 8,
            top + 6, 0xFFFF9977);
        // Everything below starts under the 50-pixel header, the same offset the hit tests add.
        top += HERO_SECTION_HEIGHT;

        // Title row with reveal animation
        float scale = 1.1f;
        // Pushes the pose and scales by 1.1; the coordinates are divided by the scale so the text
        // lands at left and top in unscaled space. Until titleReveal reaches 1 the text sits lower
        // by up to 8 pixels; at titleReveal 0.5 the offset is 4.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(scale, scale, 1f);
        JujutsuMenuScreen.drawGlowString(graphics, minecraft.f_91062_, TITLE,
            (int) (left / scale), (int) ((top + Math.round((1f - titleReveal) * 8f)) / scale),
            JujutsuMenuScreen.lerpColor(0xE6D27A, 0xFFE6D27A, titleReveal));
        // Pops the scale pushed above so later drawing is unscaled.
        graphics.m_280168_().m_85849_();
        top += TITLE_HEIGHT;

        // Shared by section headers and cards, so each following row reveals 0.08 later: the first
        // header uses index 0 (delay 0.12) and the first card after it uses index 1 (delay 0.20).
        int delayCounter = 0;
        // These keys must match those put into the map by buildQuestSections and the identical
        // arrays in drawTooltips and mouseClicked.
        String[] sectionOrder = {"quest_for_awakening", "side_quests", "daily_quests"};

        for (String sectionKey : sectionOrder) {
            // A missing key yields an empty list, so that section and its header are skipped.
            List<QuestCard> cards = questSections.getOrDefault(sectionKey, new ArrayList<>());
            if (cards.isEmpty()) continue;

            // Advances top by the 14-pixel header plus 4, the same 18 that drawTooltips and
            // mouseClicked add per section.
            top = drawSectionHeader(graphics, left, top, sectionKey, delayCounter++);

            for (QuestCard card : cards) {
                // Eases the stored hover value 22% of the way toward 1 when the mouse is over the
                // card's rectangle and toward 0 otherwise.
                animMap.put(card.id(), animate(animMap.getOrDefault(card.id(), 0f),
                    isMouseOverLocal(mouseX, mouseY, left, top) ? 1f : 0f));
                float hoverAnim = animMap.get(card.id());
                // Reads the counter before it is incremented, so this card's delay is one step
                // after the previous row's.
                float revealAnim = rowReveal(0.12f + (delayCounter * 0.08f));
                delayCounter++;

                // Special case: Daily quest (ID 99) has its own taller layout
                if (card.id() == 99) {
                    // The daily card is drawn from the capability fields directly, not from the
                    // card's suppliers, and it advances top by 80 instead of 52.
                    top = drawRandomQuestCard(graphics, player, cap, left, top, Math.max(hoverAnim, revealAnim), revealAnim);
                } else {
                    // Passing the larger of hover and reveal makes the card's highlight also
                    // animate in while it is first revealed.
                    top = drawQuestCard(graphics, left, top, card, Math.max(hoverAnim, revealAnim), revealAnim);
                }

                // Render badge if present
                if (card.badgeRenderer() != null) {
                    // Optional overlay drawn after the card body so it appears on top.
                    card.badgeRenderer().accept(graphics);
                }
                // The gap after every card is matched by the CARD_GAP step in the hit-test loops.
                top += CARD_GAP;
            }
            // Extra spacing after each section, also added by drawTooltips and mouseClicked.
            top += 4;
        }

        // Current quest highlight at the bottom
        top += 6;
        // Drawn below the last section, so its position follows the number and height of all
        // cards.
        drawCurrentQuestHighlight(graphics, left, top, cap.QuestActive, cap.Description);

        // Render overlay on top of everything (if open)
        if (overlayCard != null) {
            // Drawn last in the content pass so the scrim and panel cover every card; the origin
            // passed is 0,0.
            drawQuestOverlay(graphics, 0, 0);
        }
    }

    @Override
    public void drawTooltips(GuiGraphics graphics, int mouseX, int mouseY, int offsetX, int offsetY) {
        // The base tooltips are drawn first; this method then adds at most one card tooltip.
        super.drawTooltips(graphics, mouseX, mouseY, offsetX, offsetY);
        if (minecraft == null || minecraft.f_91074_ == null) return;
        LocalPlayer player = minecraft.f_91074_;
        var cap = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        var jjcCap = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftModVariables.PlayerVariables());

        // Rebuilds the sections so the tooltip uses the same card list and order as the frame just
        // drawn.
        Map<String, List<QuestCard>> questSections = buildQuestSections(player, cap, jjcCap);

        // Scroll offsets are floored to whole pixels, as in mouseClicked and updateCardButton.
        int scrollXi = net.minecraft.util.Mth.m_14107_(scrollX);
        int scrollYi = net.minecraft.util.Mth.m_14107_(scrollY);
        int left = scrollXi + CARD_PAD_X;
        // The first card starts below the padding, header and title row, the same offsets
        // drawCustom advances before its first section.
        int cardTop = scrollYi + CARD_PAD_Y + HERO_SECTION_HEIGHT + TITLE_HEIGHT;

        // The 9-pixel inset and the 50-pixel header in the next line match the offsets used by
        // getMouseInsideX and getMouseInsideY.
        int insideX = offsetX + 9;
        int insideY = offsetY + HERO_SECTION_HEIGHT + JujutsuMenuScreen.getContentTopInset();
        int insideW = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        int insideH = JujutsuMenuScreen.getContentHeight();

        String[] sectionOrder = {"quest_for_awakening", "side_quests", "daily_quests"};

        for (String sectionKey : sectionOrder) {
            List<QuestCard> cards = questSections.getOrDefault(sectionKey, new ArrayList<>());
            if (cards.isEmpty()) continue;

            // Skips the section header, whose 14 pixels plus 4 spacing drawSectionHeader consumes.
            cardTop += 18; // Section header height
            for (QuestCard card : cards) {
                // Must match the height choice in drawCustom and mouseClicked so later cards stay
                // aligned.
                int cardHeight = card.id() == 99 ? DAILY_CARD_HEIGHT : CARD_HEIGHT;
                // A tooltip appears only for a card lying fully inside the content area and under
                // the mouse; the first match returns, so at most one card tooltip is drawn.
                if (isCardFullyVisible(insideX + left, insideY + cardTop, insideX, insideY, insideW, insideH)
                        && isMouseOverCard(mouseX, mouseY, insideX + left, insideY + cardTop, cardHeight)) {
                    // A card-specific renderer wins; otherwise the title and its parallel
                    // requirement and state arrays go to the generic tooltip.
                    if (card.tooltipRenderer() != null) {
                        card.tooltipRenderer().accept(graphics, cap);
                    } else {
                        renderRequirementTooltip(graphics, mouseX, mouseY, card.title(),
                            card.requirements().get(), card.states().get());
                    }
                    return;
                }
                // Steps past this card and its gap, as drawCustom did when drawing it.
                cardTop += cardHeight + CARD_GAP;
            }
            cardTop += 4;
        }
    }

    /**
     * Both edges are inclusive, so a point on the right or bottom border still counts as over the
     * card.
     */
    private boolean isMouseOverCard(int mouseX, int mouseY, int left, int top, int height) {
        return mouseX >= left && mouseX <= left + getCardWidth() && mouseY >= top && mouseY <= top + height;
    }
    /**
     * The bottom edge always uses CARD_HEIGHT, whatever card is being tested.
     */
    private boolean isCardFullyVisible(int left, int top, int insideX, int insideY, int insideW, int insideH) {
        int right = left + getCardWidth();
        int bottom = top + CARD_HEIGHT;
        int insideRight = insideX + insideW;
        int insideBottom = insideY + insideH;
        return left >= insideX && right <= insideRight && top >= insideY && bottom <= insideBottom;
    }
    /**
     * states must be at least as long as reqs, since each index is read from both. Each
     * requirement gets an [OK] or [NO] prefix, with a blank line between requirements but not
     * after the last.
     */
    private void renderRequirementTooltip(GuiGraphics graphics, int mouseX, int mouseY, Component title, Component[] reqs, boolean[] states) {
        var lines = new ArrayList<Component>();
        lines.add(title);
        lines.add(Component.m_237119_());
        lines.add(Component.m_237115_("gui.jujutsucraftaddon.quests_awaken.requirements"));
        for (int i = 0; i < reqs.length; i++) {
            String status = states[i] ? "[OK] " : "[NO] ";
            lines.add(Component.m_237113_(status).m_7220_(reqs[i]));
            if (i < reqs.length - 1) lines.add(Component.m_237119_());
        }
        // The tooltip uses the game font at the given mouse position.
        graphics.m_280677_(minecraft.f_91062_, lines, Optional.empty(), mouseX, mouseY);
    }

    /**
     * While revealing, the card slides in from up to 12 pixels lower; at revealAnim 0.75 the
     * offset is round(0.25 × 12) = 3. The returned top ignores that offset, so later cards do not
     * move with the animation.
     */
    private int drawQuestCard(GuiGraphics graphics, int left, int top, QuestCard card, float hoverAnim, float revealAnim) {
        int yOffset = Math.round((1f - revealAnim) * 12f);
        int cardY = top + yOffset;
        int cardWidth = getCardWidth();

        // When progress is negative the label falls back to the first requirement's text, or
        // "Quest" if there are none.
        Component[] requirements = card.requirements().get();

        // Use animated card helper
        Component progressLabel = (card.progress() >= 0)
            ? Component.m_237110_("gui.jujutsucraftaddon.quests_awaken.progress", formatPercent(card.progress()))
            : Component.m_237113_(requirements.length > 0 ? requirements[0].getString() : "Quest");
        // The completion flag is passed for both of the helper's boolean arguments.
        JujutsuMenuScreen.renderAnimatedCard(graphics, minecraft.f_91062_, card.title(), left, cardY, cardWidth, CARD_HEIGHT,
            hoverAnim, card.isComplete(), card.isComplete(), progressLabel);

        // Details: badge + progress bar
        renderQuestCardDetails(graphics, left, cardY, card.isComplete(), card.states().get(), card.progress());

        // Padlock chain icon on locked quests
        if (!card.isComplete()) {
            // The chain glyph appears only on an incomplete card with at least one false
            // requirement, 52 pixels in from the right edge and 22 below the animated card top.
            boolean[] reqStates = card.states().get();
            boolean locked = false;
            for (boolean s : reqStates) { if (!s) { locked = true; break; } }
            if (locked) {
                int chainY = cardY + 26 - 4;
                int chainX = left + cardWidth - 52;
                JujutsuMenuScreen.drawGlowString(graphics, minecraft.f_91062_, Component.m_237113_("\u26D3"),
                    chainX, chainY, 0xAA886666);
            }
        }

        // Returns the next free y, always one CARD_HEIGHT below the incoming top.
        return top + CARD_HEIGHT;
    }

    /**
     * RandomQuestStage drives the card: below 1 nothing has been generated yet, 1 and 2 are the
     * active step, and 3 or more means finished for the day.
     */
    private int drawRandomQuestCard(GuiGraphics graphics, LocalPlayer player, JujutsucraftaddonModVariables.PlayerVariables cap, int left, int top, float hoverAnim, float revealAnim) {
        boolean hasQuest = cap.RandomQuestStage >= 1;
        Component title = Component.m_237113_("Daily Quest");
        double progressPercent = -1.0;
        boolean available = false;
        boolean claimedToday = false;
        Component progressLabel;
        boolean[] states;
        if (!hasQuest) {
            progressLabel = Component.m_237113_("Generating daily quest...");
            states = new boolean[]{false, false};
        } else {
            int stage = (int) cap.RandomQuestStage;
            // For stages 1 and 2 current comes from stageProgress; from stage 3 it equals the
            // second target, so the bar shows 100%. For example, at stage 2 with a start of 40, a
            // metric of 55 and a target of 30, current is 15 and the percent is 50.
            double current = stage == 1 ? stageProgress(cap, player, 1) : stage == 2 ? stageProgress(cap, player, 2) : cap.RandomQuestTarget2;
            double target = stage == 1 ? cap.RandomQuestTarget1 : cap.RandomQuestTarget2;
            // A target of 0 or less gives 0% rather than dividing by zero, and the result is
            // clamped to 0–100.
            progressPercent = target <= 0 ? 0 : net.minecraft.util.Mth.m_14008_(current * 100.0 / target, 0, 100);
            // Both flags mean the same thing: stage 3 or later.
            available = stage >= 3;
            claimedToday = stage >= 3;
            // One flag per step: step 1 counts as done from stage 2, step 2 from stage 3.
            states = new boolean[]{stage >= 2, stage >= 3};
            // A finished day shows the reward; otherwise the line for the active step's quest
            // type.
            progressLabel = stage >= 3
                ? Component.m_237113_("Finished today  +" + (int) cap.RandomQuestReward + " Points")
                : Component.m_237113_(
                    "Today Step " + stage + ": " + formatQuestLine(stage == 1 ? (int) cap.RandomQuestType1 : (int) cap.RandomQuestType2, current, target)
                );
        }
        // Uses the same 12-pixel slide-in as drawQuestCard.
        int yOffset = Math.round((1f - revealAnim) * 12f);
        int cardY = top + yOffset;
        JujutsuMenuScreen.renderAnimatedCard(graphics, minecraft.f_91062_, title, left, cardY,
            getCardWidth(), DAILY_CARD_HEIGHT, hoverAnim, available, available, progressLabel);
        // The details badge and bar use the taller 80-pixel card height so the bar sits at this
        // card's bottom.
        renderQuestCardDetails(graphics, left, cardY, available, states, progressPercent, DAILY_CARD_HEIGHT);
        // The claimed badge is drawn only once stage 3 is reached.
        if (claimedToday) {
            renderDailyClaimedBadge(graphics, left, cardY);
        }

        // The text block starts 10 pixels in and 20 pixels below the animated card top.
        int textX = left + 10;
        int textY = cardY + 20;
        // Before a quest exists only a waiting line is drawn, and the same height is still
        // returned.
        if (!hasQuest) {
            JujutsuMenuScreen.drawGlowString(graphics, minecraft.f_91062_, Component.m_237113_("Waiting for daily sync"), textX, textY, 0xFFB7C1D9);
            return top + DAILY_CARD_HEIGHT;
        }
        // Both steps are listed with their own progress, even a finished one; formatQuestLine caps
        // each count at its target.
        String line1 = "1. " + formatQuestLine((int) cap.RandomQuestType1, stageProgress(cap, player, 1), cap.RandomQuestTarget1);
        String line2 = "2. " + formatQuestLine((int) cap.RandomQuestType2, stageProgress(cap, player, 2), cap.RandomQuestTarget2);
        // Green marks a finished step, white the active step and grey a step not yet reached.
        int color1 = cap.RandomQuestStage >= 2 ? 0xFF7CD8AA : 0xFFEFEFEF;
        int color2 = cap.RandomQuestStage >= 3 ? 0xFF7CD8AA : (cap.RandomQuestStage == 2 ? 0xFFEFEFEF : 0xFF7F889C);
        JujutsuMenuScreen.drawGlowString(graphics, minecraft.f_91062_, Component.m_237113_("New contract every real day"), textX, textY, 0xFF9AD0FF);
        JujutsuMenuScreen.drawGlowString(graphics, minecraft.f_91062_, Component.m_237113_(line1), textX, textY + 11, color1);
        JujutsuMenuScreen.drawGlowString(graphics, minecraft.f_91062_, Component.m_237113_(line2), textX, textY + 22, color2);
        // Returns top plus 80, matching DAILY_CARD_HEIGHT in the hit-test loops.
        return top + DAILY_CARD_HEIGHT;
    }

    /**
     * The header is TITLE_HEIGHT − 2 = 14 pixels tall, and the returned top adds 4 more, giving
     * the 18 that the hit tests add per section. The text colour blends toward the lighter blue as
     * this row reveals.
     */
    private int drawSectionHeader(GuiGraphics graphics, int left, int top, String sectionKey, int delayIndex) {
        Component headerText = Component.m_237115_("gui.jujutsucraftaddon.quests_section." + sectionKey);
        float revealAnim = rowReveal(0.12f + (delayIndex * 0.08f));
        int headerHeight = TITLE_HEIGHT - 2;
        graphics.m_280509_(left, top, left + getCardWidth(), top + headerHeight, 0x44000000);
        graphics.m_280509_(left, top + headerHeight - 2, left + getCardWidth(), top + headerHeight, 0xFF5B82B8);
        JujutsuMenuScreen.drawGlowString(graphics, minecraft.f_91062_, headerText, left + 8, top + 3,
            JujutsuMenuScreen.lerpColor(0xFF5B82B8, 0xFFA8D0FF, revealAnim));
        return top + headerHeight + 4;
    }

    /**
     * Draws a fixed 58-pixel panel. The description is wrapped to the card width minus 12 and
     * drawn 9 pixels apart, stopping once the next line would pass 10 pixels above the bottom.
     * Starting at top + 24, lines are drawn at 24, 33 and 42; the next would be 51, past 48, so at
     * most three lines appear.
     */
    private void drawCurrentQuestHighlight(GuiGraphics graphics, int left, int top, String questActive, String description) {
        int cardWidth = getCardWidth();
        int right = left + cardWidth;
        int height = CURRENT_QUEST_HEIGHT;
        graphics.m_280509_(left, top, right, top + height, 0xCC11141C);
        graphics.m_280637_(left, top, cardWidth, height, 0xFF2C3140);
        graphics.m_280509_(left, top, right, top + 2, 0xFF5B82B8);
        int textX = left + 6;
        int textY = top + 4;
        JujutsuMenuScreen.drawGlowString(graphics, minecraft.f_91062_, Component.m_237115_("gui.jujutsucraftaddon.quests_awaken.current"), textX, textY, 0xFF9AD0FF);
        textY += 10;
        // This check uses isEmpty, not isBlank, so a whitespace-only quest string is still
        // printed.
        if (questActive == null || questActive.isEmpty() || "\"None\"".equals(questActive)) {
            JujutsuMenuScreen.drawGlowString(graphics, minecraft.f_91062_, Component.m_237115_("gui.jujutsucraftaddon.quests_awaken.current_none"), textX, textY, 0xFF8D97AD);
            return;
        }
        JujutsuMenuScreen.drawGlowString(graphics, minecraft.f_91062_, Component.m_237113_(questActive), textX, textY, 0xFFEFEFEF);
        if (description != null && !description.isEmpty() && !"\"None\"".equals(description)) {
            int descWidth = cardWidth - 12;
            int lineY = textY + 10;
            for (FormattedCharSequence line : minecraft.f_91062_.m_92923_(Component.m_237113_(description), descWidth)) {
                JujutsuMenuScreen.drawGlowString(graphics, minecraft.f_91062_, line, textX, lineY, 0xFFB7C1D9);
                lineY += 9;
                if (lineY > top + height - 10) break;
            }
        }
    }

    /**
     * Uses the standard card height for the position of the progress bar.
     */
    private void renderQuestCardDetails(GuiGraphics graphics, int left, int top, boolean available, boolean[] states, double progress) {
        renderQuestCardDetails(graphics, left, top, available, states, progress, CARD_HEIGHT);
    }

    /**
     * The badge reads READY when available, otherwise the count of true states over the total, for
     * example "1/3". The 3-pixel bar sits 8 pixels above the card bottom. The filled width is
     * round(barWidth × clamped progress / 100), so a 200-pixel bar at 37.5% fills 75 pixels. With
     * a negative progress the bar is filled in full, in green, only when the card is available.
     */
    private void renderQuestCardDetails(GuiGraphics graphics, int left, int top, boolean available, boolean[] states, double progress, int cardHeight) {
        int cardWidth = getCardWidth();
        int ok = 0;
        for (boolean state : states) {
            if (state) ok++;
        }
        String badge = available ? "READY" : (ok + "/" + states.length);
        int badgeColor = available ? 0xFF7CD8AA : 0xFF8FA0BC;
        int badgeX = left + cardWidth - 42;
        graphics.m_280509_(badgeX - 4, top + 5, badgeX + 30, top + 16, 0x88101822);
        graphics.m_280637_(badgeX - 4, top + 5, 34, 11, badgeColor);
        JujutsuMenuScreen.drawGlowString(graphics, minecraft.f_91062_, Component.m_237113_(badge), badgeX, top + 7, badgeColor);
        int barLeft = left + 8;
        int barTop = top + cardHeight - 8;
        int barWidth = cardWidth - 16;
        graphics.m_280509_(barLeft, barTop, barLeft + barWidth, barTop + 3, 0x66212A37);
        if (progress >= 0) {
            int filled = (int) Math.round(barWidth * net.minecraft.util.Mth.m_14008_(progress, 0, 100) / 100.0);
            graphics.m_280509_(barLeft, barTop, barLeft + filled, barTop + 3, available ? 0xFFE0B45E : 0xFF79B7F0);
        } else if (available) {
            graphics.m_280509_(barLeft, barTop, barLeft + barWidth, barTop + 3, 0xFF7CD8AA);
        }
    }

    /**
     * Lists both steps with their progress, the reward and a status from the stage; any stage
     * value other than 1, 2 or 3 shows "Generating".
     */
    private void renderRandomQuestTooltip(GuiGraphics graphics, int mouseX, int mouseY, LocalPlayer player, JujutsucraftaddonModVariables.PlayerVariables cap) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_("Daily Quest"));
        lines.add(Component.m_237119_());
        if (cap.RandomQuestStage < 1) {
            lines.add(Component.m_237113_("Waiting for server sync"));
        } else {
            lines.add(Component.m_237113_("Step 1: " + formatQuestLine((int) cap.RandomQuestType1, stageProgress(cap, player, 1), cap.RandomQuestTarget1)));
            lines.add(Component.m_237113_("Step 2: " + formatQuestLine((int) cap.RandomQuestType2, stageProgress(cap, player, 2), cap.RandomQuestTarget2)));
            lines.add(Component.m_237119_());
            lines.add(Component.m_237113_("Reward: " + (int) cap.RandomQuestReward + " Points"));
            lines.add(Component.m_237113_("Status: " + switch ((int) cap.RandomQuestStage) {
                case 1 -> "Complete step 1";
                case 2 -> "Complete step 2";
                case 3 -> "Claimed today";
                default -> "Generating";
            }));
        }
        graphics.m_280677_(minecraft.f_91062_, lines, Optional.empty(), mouseX, mouseY);
    }

    /**
     * Progress is the chosen metric minus the start value snapshot for that step, never below 0.
     * For example, a start of 120 with ProfessionEXP at 150 gives 30. Types 1 to 7 pick specific
     * counters and any other type counts CursedSpiritsKilled. Fame is read from the base mod's
     * capability. It returns 0 before a quest exists or without a player.
     */
    private static double stageProgress(JujutsucraftaddonModVariables.PlayerVariables cap, LocalPlayer player, int step) {
        if (cap.RandomQuestStage < 1 || player == null) return 0;
        int type = step == 1 ? (int) cap.RandomQuestType1 : (int) cap.RandomQuestType2;
        double start = step == 1 ? cap.RandomQuestStart1 : cap.RandomQuestStart2;
        double metric = type == 1 ? cap.ProfessionEXP
            : type == 2 ? ((JujutsucraftModVariables.PlayerVariables) player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerFame
            : type == 3 ? cap.GojoQuest
            : type == 4 ? cap.ExtensionQuest
            : type == 5 ? cap.DailyBlackFlashCount
            : type == 6 ? cap.DailyDomainUseCount
            : type == 7 ? cap.DailyBossKillCount
            : cap.CursedSpiritsKilled;
        return Math.max(0, metric - start);
    }

    /**
     * An 82×12 badge placed 8 pixels in from the card's right edge and 18 below its top, with a
     * 2-pixel translucent shadow around it.
     */
    private void renderDailyClaimedBadge(GuiGraphics graphics, int left, int top) {
        int badgeW = 82;
        int badgeH = 12;
        int badgeX = left + getCardWidth() - badgeW - 8;
        int badgeY = top + 18;
        graphics.m_280509_(badgeX - 2, badgeY - 2, badgeX + badgeW + 2, badgeY + badgeH + 2, 0x24000000);
        graphics.m_280509_(badgeX, badgeY, badgeX + badgeW, badgeY + badgeH, 0xCC163025);
        graphics.m_280637_(badgeX, badgeY, badgeW, badgeH, 0xFF7CD8AA);
        JujutsuMenuScreen.drawGlowString(graphics, minecraft.f_91062_, Component.m_237113_("CLAIMED TODAY"), badgeX + 6, badgeY + 2, 0xFFE7FFF0);
    }

    /**
     * The shown count is the progress capped at the target, then truncated to an int: progress
     * 37.9 with target 30 shows 30/30, and 12.7 shows 12. The type numbers must stay in step with
     * the metrics chosen in stageProgress.
     */
    private static String formatQuestLine(int type, double progress, double target) {
        int current = (int) Math.min(progress, target);
        int max = (int) target;
        return switch (type) {
            case 1 -> "Gain Profession EXP " + current + "/" + max;
            case 2 -> "Gain Fame " + current + "/" + max;
            case 3 -> "Advance Gojo Quest " + current + "/" + max;
            case 4 -> "Advance Extension Quest " + current + "/" + max;
            case 5 -> "Land Black Flash " + current + "/" + max;
            case 6 -> "Use Domain Expansion " + current + "/" + max;
            case 7 -> "Kill Bosses " + current + "/" + max;
            default -> "Kill Cursed Spirits " + current + "/" + max;
        };
    }

    // === Quest Detail Overlay ===
    private void drawQuestOverlay(GuiGraphics graphics, int scrollX, int scrollY) {
        // The overlay also returns when no card is open, since every field it draws comes from
        // overlayCard.
        if (minecraft == null || minecraft.f_91074_ == null || overlayCard == null) return;

        int insideW = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        int insideH = JujutsuMenuScreen.getContentHeight();

        // Semi-transparent dark overlay covering the full content area
        int scrimAlpha = (int)(204.0f * net.minecraft.util.Mth.m_14036_(overlayAnim, 0f, 1f));
        // Scrim alpha goes up to 204 as overlayAnim grows, shifted into the alpha byte over black;
        // at overlayAnim 0.5 it is 102.
        graphics.m_280509_(scrollX, scrollY, scrollX + insideW, scrollY + insideH, scrimAlpha << 24);

        // Panel dimensions
        int panelW = Math.min(insideW - 24, 340);
        // The panel is at most 340×280, shrinks to keep 12- and 10-pixel margins on each side, and
        // is centred. mouseClicked recomputes this geometry with a zero origin, so both must
        // change together.
        int panelH = Math.min(insideH - 20, 280);
        int panelX = scrollX + (insideW - panelW) / 2;
        int panelY = scrollY + (insideH - panelH) / 2;

        // Animate panel scale
        float scale = 0.85f + 0.15f * net.minecraft.util.Mth.m_14036_(overlayAnim, 0f, 1f);
        // Scales from 0.85 to 1.0 about the panel centre by translating to the centre, scaling,
        // then translating back.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(panelX + panelW / 2f, panelY + panelH / 2f, 0);
        graphics.m_280168_().m_85841_(scale, scale, 1f);
        graphics.m_280168_().m_252880_(-(panelX + panelW / 2f), -(panelY + panelH / 2f), 0);

        // Panel background
        graphics.m_280509_(panelX - 1, panelY - 1, panelX + panelW + 1, panelY + panelH + 1, 0xFF3A2020);
        // A 1-pixel border is painted first, then the near-opaque body inside it.
        graphics.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, 0xF0120808);

        // The accent is green for a completed quest and orange-red otherwise; it colours the top
        // bar, progress fill, button glow and click flash.
        int accent = overlayCard.isComplete() ? 0xFF7CD8AA : 0xFFFF6644;

        // Accent bar at top
        graphics.m_280509_(panelX, panelY, panelX + panelW, panelY + 4, accent);

        // Title
        int textX = panelX + 12;
        // Title and status rows are spaced 14 pixels apart from 12 pixels inside the panel.
        int textY = panelY + 12;
        JujutsuMenuScreen.drawGlowString(graphics, minecraft.f_91062_, overlayCard.title(), textX, textY, 0xFFFFFFFF);
        textY += 14;

        // Status label
        boolean isWip = overlayCard.id() == 0;
        // Card id 0 is shown with the work-in-progress status whatever its completion flag.
        String status = isWip ? "\u26D3 WORK IN PROGRESS \u26D3" : (overlayCard.isComplete() ? "COMPLETE" : "IN PROGRESS");
        int statusColor = isWip ? 0xFF886666 : (overlayCard.isComplete() ? 0xFF7CD8AA : 0xFFFFAA66);
        JujutsuMenuScreen.drawGlowString(graphics, minecraft.f_91062_, Component.m_237113_(status), textX, textY, statusColor);
        textY += 14;

        // Separator
        graphics.m_280509_(panelX + 8, textY, panelX + panelW - 8, textY + 1, 0x44FFFFFF);
        // The requirement list starts 8 pixels below the separator.
        textY += 8;

        // Requirements
        JujutsuMenuScreen.drawGlowString(graphics, minecraft.f_91062_, Component.m_237113_("Requirements:"), textX, textY, 0xFFCCAAAA);
        textY += 12;

        // Indexes beyond states count as unmet. The list stops once textY reaches 60 pixels above
        // the panel bottom, so it never runs into the progress area.
        Component[] reqs = overlayCard.requirements().get();
        boolean[] states = overlayCard.states().get();
        for (int ri = 0; ri < reqs.length && textY < panelY + panelH - 60; ri++) {
            String check = (ri < states.length && states[ri]) ? "\u2714 " : "\u2718 ";
            int reqColor = (ri < states.length && states[ri]) ? 0xFF7CD8AA : 0xFFFF8866;
            JujutsuMenuScreen.drawGlowString(graphics, minecraft.f_91062_,
                Component.m_237113_(check + reqs[ri].getString()), textX + 4, textY, reqColor);
            textY += 11;
        }

        // Progress bar
        textY = panelY + panelH - 52;
        // The progress section is placed 52 pixels above the panel bottom, however many
        // requirements were listed.
        graphics.m_280509_(panelX + 8, textY, panelX + panelW - 8, textY + 1, 0x44FFFFFF);
        textY += 6;
        // A negative progress hides the whole percentage and bar block.
        if (overlayCard.progress() >= 0) {
            String progText = "Progress: " + formatPercent(overlayCard.progress());
            JujutsuMenuScreen.drawGlowString(graphics, minecraft.f_91062_, Component.m_237113_(progText), textX, textY, 0xFFEEDDCC);
            textY += 12;
            int barW = panelW - 24;
            graphics.m_280509_(textX, textY, textX + barW, textY + 4, 0x66333333);
            // Fill width is barW × (progress / 100) clamped to 0–1 and truncated; at 50% of a
            // 200-pixel bar it is 100.
            int filled = (int)(barW * net.minecraft.util.Mth.m_14008_(overlayCard.progress() / 100.0, 0, 1));
            graphics.m_280509_(textX, textY, textX + filled, textY + 4, accent);
        }

        // Action button
        int btnW = Math.min(panelW - 40, 160);
        int btnH = 22;
        int btnX = panelX + (panelW - btnW) / 2;
        // Button is at most 160 wide, centred and 30 pixels above the panel bottom; mouseClicked
        // uses the same numbers for its hit test.
        int btnY = panelY + panelH - 30;

        // Locked whenever any requirement state is false; cards whose states are all false, such
        // as id 0 and id 99, always show LOCKED.
        boolean isLocked = !allRequirementsMet(overlayCard);

        // A locked button has no hover state and shows a centred LOCKED label.
        if (isLocked) {
            graphics.m_280509_(btnX, btnY, btnX + btnW, btnY + btnH, 0xCC1A0A0A);
            graphics.m_280637_(btnX, btnY, btnW, btnH, 0xFF553333);
            String chainText = "\u26D3 LOCKED \u26D3";
            int chainX = btnX + (btnW - minecraft.f_91062_.m_92895_(chainText)) / 2;
            JujutsuMenuScreen.drawGlowString(graphics, minecraft.f_91062_, Component.m_237113_(chainText), chainX, btnY + 7, 0xFF886666);
        } else {
            // Hover is tested with the content-local mouse position from getMouseInsideX and
            // getMouseInsideY.
            boolean btnHovered = isMouseOverOverlayButton(btnX, btnY, btnW, btnH);
            int btnFill = btnHovered ? 0xFF3A1818 : 0xFF221010;
            int btnEdge = btnHovered ? accent : 0xFF4A2828;

            graphics.m_280509_(btnX, btnY, btnX + btnW, btnY + btnH, btnFill);
            graphics.m_280509_(btnX, btnY, btnX + btnW, btnY + 2, accent); // Top glow
            graphics.m_280637_(btnX, btnY, btnW, btnH, btnEdge);

            // A completed card labels the button COMPLETED instead of START QUEST.
            String startText = overlayCard.isComplete() ? "COMPLETED" : "START QUEST";
            int startColor = btnHovered ? 0xFFFFFFFF : 0xFFEECCBB;
            int stX = btnX + (btnW - minecraft.f_91062_.m_92895_(startText)) / 2;
            JujutsuMenuScreen.drawGlowString(graphics, minecraft.f_91062_, Component.m_237113_(startText), stX, btnY + 7, startColor);
        }

        // Hint text
        JujutsuMenuScreen.drawGlowString(graphics, minecraft.f_91062_, Component.m_237113_("Click outside to close"),
            panelX + 8, panelY + panelH + 4, 0x88AAAAAA);

        // Click flash
        if (overlayClickFlash > 0.01f) {
            // Flash alpha goes up to 51 at full strength and keeps the accent's RGB.
            int flashAlpha = (int)(51.0f * overlayClickFlash);
            graphics.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, (flashAlpha << 24) | (accent & 0xFFFFFF));
        }

        // Pops the pose pushed for the panel scale.
        graphics.m_280168_().m_85849_();
    }

    /**
     * Returns true for an empty states array, since no requirement fails.
     */
    private boolean allRequirementsMet(QuestCard card) {
        boolean[] states = card.states().get();
        for (boolean s : states) {
            if (!s) return false;
        }
        return true;
    }

    /**
     * Inclusive bounds, in the same content-local space as the button coordinates passed in.
     */
    private boolean isMouseOverOverlayButton(int btnX, int btnY, int btnW, int btnH) {
        int mx = getMouseInsideX();
        int my = getMouseInsideY();
        return mx >= btnX && mx <= btnX + btnW && my >= btnY && my <= btnY + btnH;
    }

    /**
     * Builds a new list of cards on each call. The ownership flags are computed once here and
     * captured by the suppliers and tooltip lambdas. Sections go into a LinkedHashMap in a fixed
     * insertion order, and the three keys must match sectionOrder in the drawing and hit-test
     * loops.
     */
    private Map<String, List<QuestCard>> buildQuestSections(LocalPlayer player, JujutsucraftaddonModVariables.PlayerVariables cap, JujutsucraftModVariables.PlayerVariables jjcCap) {
        Map<String, List<QuestCard>> sections = new LinkedHashMap<>();
        List<QuestCard> awakeningQuests = new ArrayList<>();
        List<QuestCard> sideQuests = new ArrayList<>();
        List<QuestCard> dailyQuests = new ArrayList<>();

        // Gojo technique means value 2 in either technique slot; Sukuna technique means value 1.
        boolean hasGojoCt = jjcCap.PlayerCurseTechnique == 2 || jjcCap.PlayerCurseTechnique2 == 2;
        boolean hasSukunaCt = jjcCap.PlayerCurseTechnique == 1 || jjcCap.PlayerCurseTechnique2 == 1;
        // Six Eyes counts only while the base mod's mob effect is active on the player.
        boolean hasSixEyes = player.m_21023_(JujutsucraftModMobEffects.SIX_EYES.get());
        boolean hasFushiguroClan = "Fushiguro".equals(cap.Clans);
        // Read from the player's persistent NBT flag on the client side.
        boolean rejectedQuestActive = player.getPersistentData().m_128471_("JJKU_RejectedZeninQuestActive");

        // === Work in Progress quests ===
        awakeningQuests.add(new QuestCard(
            0,
            Component.m_237113_("\u26D3 Yuji / Itadori Quest \u26D3"),
            false,
            -1.0,
            () -> new Component[]{
                Component.m_237113_("This quest is currently Work In Progress"),
                Component.m_237113_("It will be available in a future update")
            },
            () -> new boolean[]{false, false},
            (gfx, vars) -> {
                // The tooltip position converts the content-local mouse into screen space by
                // adding the GUI's left and top edges.
                List<Component> lines = new ArrayList<>();
                lines.add(Component.m_237113_("\u26D3 Yuji / Itadori Quest"));
                lines.add(Component.m_237119_());
                lines.add(Component.m_237113_("\u00A7cThis quest is locked (WIP)"));
                lines.add(Component.m_237113_("\u00A77Coming in a future update"));
                gfx.m_280677_(minecraft.f_91062_, lines, Optional.empty(), getMouseInsideX() + getGuiLeft(), getMouseInsideY() + getGuiTop());
            },
            null
        ));

            // Complete at GojoQuest 4 or more, with progress in 25% steps from
            // getGojoQuestPercent.
            awakeningQuests.add(new QuestCard(
                1,
                Component.m_237115_("gui.jujutsucraftaddon.quests_awaken.gojo_title"),
                cap.GojoQuest >= 4,
                getGojoQuestPercent(cap.GojoQuest),
                () -> new Component[]{
                    Component.m_237115_("gui.jujutsucraftaddon.quests_awaken.req_gojo_ct")
                },
                () -> new boolean[]{hasGojoCt},
                null, null
            ));
            // Complete at stage 11. The tooltip lambda rebuilds requirements and states from the
            // vars passed at tooltip time, but reuses the ownership flags captured here.
            awakeningQuests.add(new QuestCard(
                2,
                Component.m_237115_("gui.jujutsucraftaddon.quests_awaken.sixeyes_title"),
                cap.SixEyesQuestStage >= 11,
                getSixEyesProgress(cap),
                () -> getSixEyesRequirements(cap),
                () -> getSixEyesStates(cap, hasGojoCt, hasSixEyes),
                (gfx, vars) -> renderRequirementTooltip(gfx, getMouseInsideX() + getGuiLeft(), getMouseInsideY() + getGuiTop(),
                    Component.m_237115_("gui.jujutsucraftaddon.quests_awaken.sixeyes_title"),
                    getSixEyesRequirements(vars), getSixEyesStates(vars, hasGojoCt, hasSixEyes)),
                null
            ));
            // The Sukuna card (id 4) is added before the extension card (id 3), so display order
            // differs from id order; triggerQuestAction maps each id to its own message code.
            awakeningQuests.add(new QuestCard(
                4,
                Component.m_237115_("gui.jujutsucraftaddon.quests_awaken.sukuna_title"),
                cap.SH >= 7,
                getSukunaQuestPercent(cap.SH),
                () -> new Component[]{
                    Component.m_237115_("gui.jujutsucraftaddon.quests_awaken.req_sukuna_ct")
                },
                () -> new boolean[]{hasSukunaCt},
                null, null
            ));
            // The extension card's only requirement is its own completion, so its overlay stays
            // locked until the quest is already done.
            awakeningQuests.add(new QuestCard(
                3,
                Component.m_237115_("gui.jujutsucraftaddon.quests_awaken.extension_title"),
            cap.ExtensionQuest >= 4,
            getExtensionQuestPercent(cap.ExtensionQuest),
            () -> new Component[]{
                Component.m_237113_("Extension quest")
            },
            () -> {
                // Evaluated on each call of the supplier, using the cap passed to
                // buildQuestSections.
                boolean ext = cap.ExtensionQuest >= 4;
                return new boolean[]{ext};
            },
            null, null
        ));

            // === Side Quests (Rejected Zenin) ===
            boolean rejectedComplete = cap.RejectedZeninQuestComplete;
            // Progress reads 100 once complete, 50 while the quest flag is set and 0 otherwise;
            // the middle two requirements count as met in either of the first two states.
            sideQuests.add(new QuestCard(
                5,
                Component.m_237113_("Rejected Zenin"),
                rejectedComplete,
            rejectedComplete ? 100.0
                : (rejectedQuestActive ? 50.0 : 0.0),
            () -> new Component[]{
                Component.m_237113_("Need Fushiguro clan"),
                Component.m_237113_("Spawn buffed Toji"),
                Component.m_237113_("Kill buffed Toji"),
                Component.m_237113_("Earn Mythic Clan Changer")
            },
            () -> new boolean[]{hasFushiguroClan, rejectedQuestActive || rejectedComplete, rejectedQuestActive || rejectedComplete, rejectedComplete},
                null, null
            ));
            // === Daily Quest card ===
            dailyQuests.add(new QuestCard(
                99,
                Component.m_237113_("Daily Quest"), false, -1,
                () -> new Component[]{Component.m_237113_("New contract every real day")},
                () -> new boolean[]{false, false},
                (gfx, vars) -> renderRandomQuestTooltip(gfx, getMouseInsideX() + getGuiLeft(), getMouseInsideY() + getGuiTop(), player, vars),
                null
            ));

        // The daily card's record fields are not used for its body, since drawCustom sends id 99
        // to drawRandomQuestTooltip's sibling drawRandomQuestCard; its requirements and states are
        // what the overlay shows when it is clicked.
        sections.put("quest_for_awakening", awakeningQuests);
        sections.put("side_quests", sideQuests);
        sections.put("daily_quests", dailyQuests);
        return sections;
    }

    /**
     * A negative value prints "-"; otherwise the value is rounded, so 66.6 becomes "67%".
     */
    private static String formatPercent(double value) {
        if (value < 0) return "-";
        int percent = (int) Math.round(value);
        return percent + "%";
    }

    /**
     * Rounds the step, clamps it to 0–4 and scales it to percent: step 3 gives 75.
     */
    private static double getGojoQuestPercent(double questStep) {
        int step = (int) Math.round(questStep);
        step = net.minecraft.util.Mth.m_14045_(step, 0, 4);
        return (step * 100.0) / 4.0;
    }

    /**
     * Seven steps: step 3 gives 300 / 7 ≈ 42.86, which formatPercent shows as 43%.
     */
    private static double getSukunaQuestPercent(double questStep) {
        int step = (int) Math.round(questStep);
        step = net.minecraft.util.Mth.m_14045_(step, 0, 7);
        return (step * 100.0) / 7.0;
    }

    /**
     * Same four-step scale as the Gojo quest.
     */
    private static double getExtensionQuestPercent(double questStep) {
        int step = (int) Math.round(questStep);
        step = net.minecraft.util.Mth.m_14045_(step, 0, 4);
        return (step * 100.0) / 4.0;
    }

    /**
     * One requirement list per stage, in the same order and length as getSixEyesStates; any stage
     * value without its own case shows the completion line.
     */
    private static Component[] getSixEyesRequirements(JujutsucraftaddonModVariables.PlayerVariables cap) {
        return switch ((int) cap.SixEyesQuestStage) {
            case 0 -> new Component[]{Component.m_237113_("Need Gojo CT"), Component.m_237113_("Need active Six Eyes"), Component.m_237113_("Click to start quest")};
            case 1 -> new Component[]{Component.m_237113_("Kill 1000 JujutsuCraft curses")};
            case 2 -> new Component[]{Component.m_237113_("Bring 10 fingers"), Component.m_237113_("Click to offer them")};
            case 3 -> new Component[]{Component.m_237113_("Click to summon Sukuna 15 Fingers"), Component.m_237113_("Kill Sukuna 15 Fingers")};
            case 4 -> new Component[]{Component.m_237113_("Click to summon Sukuna 20 Fingers"), Component.m_237113_("Kill Sukuna 20 Fingers")};
            case 5 -> new Component[]{Component.m_237113_("Get Domain Amplification unlock")};
            case 6 -> new Component[]{Component.m_237113_("Bring 20 fingers"), Component.m_237113_("Click to hand them in")};
            case 7 -> new Component[]{Component.m_237113_("Get extension_technique advancement")};
            case 9 -> new Component[]{Component.m_237113_("Click to spawn buffed Toji"), Component.m_237113_("Kill him in 5 minutes")};
            case 10 -> new Component[]{Component.m_237113_("Drop low vs buffed Toji"), Component.m_237113_("Kill him for 1% SokaMona roll")};
            default -> new Component[]{Component.m_237113_("Six Eyes awakening complete")};
        };
    }

    /**
     * Each case returns exactly as many flags as getSixEyesRequirements returns lines for that
     * stage. At stage 1 the step is met once CursedSpiritsKilled exceeds the base by 1000 or more,
     * and stages 3, 4 and 9 test whether a target UUID is stored.
     */
    private static boolean[] getSixEyesStates(JujutsucraftaddonModVariables.PlayerVariables cap, boolean hasGojoCt, boolean hasSixEyes) {
        return switch ((int) cap.SixEyesQuestStage) {
            case 0 -> new boolean[]{hasGojoCt, hasSixEyes, false};
            case 1 -> new boolean[]{cap.CursedSpiritsKilled - cap.SixEyesQuestKillsBase >= 1000};
            case 2 -> new boolean[]{false, false};
            case 3 -> new boolean[]{!cap.SixEyesQuestTargetUUID.isEmpty(), false};
            case 4 -> new boolean[]{!cap.SixEyesQuestTargetUUID.isEmpty(), false};
            case 5 -> new boolean[]{false};
            case 6 -> new boolean[]{false, false};
            case 7 -> new boolean[]{false};
            case 9 -> new boolean[]{!cap.SixEyesQuestTargetUUID.isEmpty(), cap.SixEyesQuestDeadline > 0};
            case 10 -> new boolean[]{true, false};
            default -> new boolean[]{true};
        };
    }

    /**
     * At stage 1 progress is kills since the base as a percent of 1000, so 250 kills gives 25%.
     * Stages 2 to 10 other than 8 show a fixed 50, stage 11 shows 100, and any other stage returns
     * −1, which hides the percentage.
     */
    private static double getSixEyesProgress(JujutsucraftaddonModVariables.PlayerVariables cap) {
        return switch ((int) cap.SixEyesQuestStage) {
            case 1 -> net.minecraft.util.Mth.m_14008_((cap.CursedSpiritsKilled - cap.SixEyesQuestKillsBase) * 100.0 / 1000.0, 0, 100);
            case 2, 3, 4, 5, 6, 7, 9, 10 -> 50.0;
            case 11 -> 100.0;
            default -> -1.0;
        };
    }

    /**
     * Scales the raw cursor x by the window's scaled-to-raw width ratio, divides by RENDER_SCALE,
     * then subtracts the window's left edge plus the 9-pixel inset. It returns −9999 without a
     * window so no hit test can match.
     */
    private int getMouseInsideX() {
        if (minecraft == null || minecraft.m_91268_() == null) return -9999;
        double mx = minecraft.f_91067_.m_91589_() * minecraft.m_91268_().m_85445_() / minecraft.m_91268_().m_85443_();
        mx /= JujutsuMenuScreen.RENDER_SCALE;
        int guiLeft = (JujutsuMenuScreen.REF_WIDTH - JujutsuMenuScreen.WINDOW_WIDTH) / 2;
        int insideX = guiLeft + 9;
        return (int) Math.floor(mx - insideX);
    }

    /**
     * Same conversion for y; the subtracted top adds the 50-pixel header and the content top
     * inset.
     */
    private int getMouseInsideY() {
        if (minecraft == null || minecraft.m_91268_() == null) return -9999;
        double my = minecraft.f_91067_.m_91594_() * minecraft.m_91268_().m_85446_() / minecraft.m_91268_().m_85444_();
        my /= JujutsuMenuScreen.RENDER_SCALE;
        int guiTop = (JujutsuMenuScreen.REF_HEIGHT - JujutsuMenuScreen.WINDOW_HEIGHT) / 2;
        int insideY = guiTop + 50 + JujutsuMenuScreen.getContentTopInset();
        return (int) Math.floor(my - insideY);
    }

    /**
     * Left edge of the centred window in reference units.
     */
    private int getGuiLeft() {
        return (JujutsuMenuScreen.REF_WIDTH - JujutsuMenuScreen.WINDOW_WIDTH) / 2;
    }

    /**
     * Top edge of the centred window in reference units.
     */
    private int getGuiTop() {
        return (JujutsuMenuScreen.REF_HEIGHT - JujutsuMenuScreen.WINDOW_HEIGHT) / 2;
    }

    /**
     * Uses the standard card height, even for the taller daily card.
     */
    private static boolean isMouseOverLocal(int mouseX, int mouseY, int left, int top) {
        return isMouseOverLocal(mouseX, mouseY, left, top, CARD_HEIGHT);
    }
    private static boolean isMouseOverLocal(int mouseX, int mouseY, int left, int top, int height) {
        return mouseX >= left && mouseX <= left + getCardWidthStatic() && mouseY >= top && mouseY <= top + height;
    }
    /**
     * Moves 22% of the remaining distance per call: from 0 toward 1 it gives 0.22, then about
     * 0.39, then about 0.53.
     */
    private static float animate(float current, float target) { return current + (target - current) * 0.22f; }
    /**
     * Maps reveal into 0–1 over a span of 0.38 starting at the delay: with reveal 0.5, delay 0.12
     * gives 1.0 and delay 0.28 gives 0.22 / 0.38 ≈ 0.58.
     */
    private float rowReveal(float delay) { return Mth.m_14036_((reveal - delay) / 0.38f, 0f, 1f); }

    // === Click Detection ===
    @Override
    public void mouseClicked(double mouseX, double mouseY, int button) {
        // Other mouse buttons are ignored entirely.
        if (button != 0) return; // Only left click

        // If overlay is open, handle button or close
        if (overlayCard != null) {
            // Recomputes the overlay panel and button geometry with a zero origin, matching
            // drawQuestOverlay.
            int insideW = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
            int insideH = JujutsuMenuScreen.getContentHeight();
            int panelW = Math.min(insideW - 24, 340);
            int panelH = Math.min(insideH - 20, 280);
            int panelX = (insideW - panelW) / 2;
            int panelY = (insideH - panelH) / 2;
            int btnW = Math.min(panelW - 40, 160);
            int btnH = 22;
            int btnX = panelX + (panelW - btnW) / 2;
            int btnY = panelY + panelH - 30;

            // Inside the panel a click on a locked card does nothing; a click on the button fires
            // the quest action, starts the flash and closes the overlay. Any other click inside
            // the panel is swallowed.
            if (mouseX >= panelX && mouseX <= panelX + panelW && mouseY >= panelY && mouseY <= panelY + panelH) {
                // Inside panel — check button
                if (!allRequirementsMet(overlayCard)) return;
                if (mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH) {
                    triggerQuestAction(overlayCard.id());
                    overlayClickFlash = 1.0f;
                    overlayCard = null;
                    overlayAnim = 0f;
                }
                return;
            }
            // Clicked outside panel — close overlay
            overlayCard = null;
            // Any click outside the panel closes the overlay, and the animation restarts from 0 on
            // the next open.
            overlayAnim = 0f;
            return;
        }

        // No overlay open — try to open one by clicking a card
        int scrollXi = net.minecraft.util.Mth.m_14107_(scrollX);
        int scrollYi = net.minecraft.util.Mth.m_14107_(scrollY);
        int left = scrollXi + CARD_PAD_X;
        // The walk below mirrors drawTooltips: 18 per header, per-card height plus gap, and 4
        // after each section.
        int cardTop = scrollYi + CARD_PAD_Y + HERO_SECTION_HEIGHT + TITLE_HEIGHT;

        // No card can be hit without a client player, since the sections depend on its
        // capabilities.
        if (minecraft == null) return;
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) return;
        var cap = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        var jjcCap = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftModVariables.PlayerVariables());
        // Rebuilt here so the click is tested against the same cards as the frame just drawn.
        Map<String, List<QuestCard>> sections = buildQuestSections(player, cap, jjcCap);
        int cardWidth = getCardWidth();
        String[] sectionOrder = {"quest_for_awakening", "side_quests", "daily_quests"};

        for (String sectionKey : sectionOrder) {
            List<QuestCard> cards = sections.getOrDefault(sectionKey, new ArrayList<>());
            if (cards.isEmpty()) continue;
            cardTop += 18;
            for (QuestCard card : cards) {
                int cardH = card.id() == 99 ? DAILY_CARD_HEIGHT : CARD_HEIGHT;
                // The first card whose inclusive rectangle contains the click becomes the overlay
                // card.
                if (mouseX >= left && mouseX <= left + cardWidth && mouseY >= cardTop && mouseY <= cardTop + cardH) {
                    overlayCard = card;
                    // The overlay animation starts from 0 each time a card is opened.
                    overlayAnim = 0f;
                    return;
                }
                cardTop += cardH + CARD_GAP;
            }
            cardTop += 4;
        }
    }

    /**
     * Maps card ids to message codes: 1→0, 2→4, 3→2, 4→1 and 5→3, while ids 0 and 99 send nothing.
     * Each code is sent to the server and also passed to handleButtonAction with the client
     * player.
     */
    private void triggerQuestAction(int cardId) {
        switch (cardId) {
            case 1 -> {
                JujutsucraftaddonModNetworkHandler.sendToServer(new AwakeningQuestSpawnMessage(0));
                AwakeningQuestSpawnMessage.handleButtonAction(minecraft.f_91074_, 0);
            }
            case 2 -> {
                JujutsucraftaddonModNetworkHandler.sendToServer(new AwakeningQuestSpawnMessage(4));
                AwakeningQuestSpawnMessage.handleButtonAction(minecraft.f_91074_, 4);
            }
            case 3 -> {
                JujutsucraftaddonModNetworkHandler.sendToServer(new AwakeningQuestSpawnMessage(2));
                AwakeningQuestSpawnMessage.handleButtonAction(minecraft.f_91074_, 2);
            }
            case 4 -> {
                JujutsucraftaddonModNetworkHandler.sendToServer(new AwakeningQuestSpawnMessage(1));
                AwakeningQuestSpawnMessage.handleButtonAction(minecraft.f_91074_, 1);
            }
            case 5 -> {
                JujutsucraftaddonModNetworkHandler.sendToServer(new AwakeningQuestSpawnMessage(3));
                AwakeningQuestSpawnMessage.handleButtonAction(minecraft.f_91074_, 3);
            }
        }
    }

    @Override
    public void addWidgets() {
        // Each button has an empty label and zero alpha, so it cannot be seen but can still be
        // clicked. Its press sends the same message code as the overlay action for that quest; the
        // Yuta button sends code 5, which no card uses.
        gojoCardButton = Button.m_253074_(Component.m_237113_(""), b -> {
            JujutsucraftaddonModNetworkHandler.sendToServer(new AwakeningQuestSpawnMessage(0));
            AwakeningQuestSpawnMessage.handleButtonAction(minecraft.f_91074_, 0);
        }).m_252987_(0, 0, getCardButtonWidthStatic(), BUTTON_H).m_253136_();
        // Clears the button's message, and the next line sets its alpha to 0.
        gojoCardButton.m_93666_(net.minecraft.network.chat.Component.m_237119_());
        gojoCardButton.m_93650_(0.0f);
        gojoCardButton.f_93623_ = true;
        gojoCardButton.f_93624_ = true;
        addRenderableWidget(gojoCardButton);

        sukunaCardButton = Button.m_253074_(Component.m_237113_(""), b -> {
            JujutsucraftaddonModNetworkHandler.sendToServer(new AwakeningQuestSpawnMessage(1));
            AwakeningQuestSpawnMessage.handleButtonAction(minecraft.f_91074_, 1);
        }).m_252987_(0, 0, getCardButtonWidthStatic(), BUTTON_H).m_253136_();
        sukunaCardButton.m_93666_(net.minecraft.network.chat.Component.m_237119_());
        sukunaCardButton.m_93650_(0.0f);
        sukunaCardButton.f_93623_ = true;
        sukunaCardButton.f_93624_ = true;
        addRenderableWidget(sukunaCardButton);

        sixEyesCardButton = Button.m_253074_(Component.m_237113_(""), b -> {
            JujutsucraftaddonModNetworkHandler.sendToServer(new AwakeningQuestSpawnMessage(4));
            AwakeningQuestSpawnMessage.handleButtonAction(minecraft.f_91074_, 4);
        }).m_252987_(0, 0, getCardButtonWidthStatic(), BUTTON_H).m_253136_();
        sixEyesCardButton.m_93666_(net.minecraft.network.chat.Component.m_237119_());
        sixEyesCardButton.m_93650_(0.0f);
        sixEyesCardButton.f_93623_ = true;
        sixEyesCardButton.f_93624_ = true;
        addRenderableWidget(sixEyesCardButton);

        extensionCardButton = Button.m_253074_(Component.m_237113_(""), b -> {
            JujutsucraftaddonModNetworkHandler.sendToServer(new AwakeningQuestSpawnMessage(2));
            AwakeningQuestSpawnMessage.handleButtonAction(minecraft.f_91074_, 2);
        }).m_252987_(0, 0, getCardButtonWidthStatic(), BUTTON_H).m_253136_();
        extensionCardButton.m_93666_(net.minecraft.network.chat.Component.m_237119_());
        extensionCardButton.m_93650_(0.0f);
        extensionCardButton.f_93623_ = true;
        extensionCardButton.f_93624_ = true;
        addRenderableWidget(extensionCardButton);

        yutaCardButton = Button.m_253074_(Component.m_237113_(""), b -> {
            JujutsucraftaddonModNetworkHandler.sendToServer(new AwakeningQuestSpawnMessage(5));
            AwakeningQuestSpawnMessage.handleButtonAction(minecraft.f_91074_, 5);
        }).m_252987_(0, 0, getCardButtonWidthStatic(), BUTTON_H).m_253136_();
        yutaCardButton.m_93666_(net.minecraft.network.chat.Component.m_237119_());
        yutaCardButton.m_93650_(0.0f);
        yutaCardButton.f_93623_ = true;
        yutaCardButton.f_93624_ = true;
        addRenderableWidget(yutaCardButton);

        rejectedZeninCardButton = Button.m_253074_(Component.m_237113_(""), b -> {
            JujutsucraftaddonModNetworkHandler.sendToServer(new AwakeningQuestSpawnMessage(3));
            AwakeningQuestSpawnMessage.handleButtonAction(minecraft.f_91074_, 3);
        }).m_252987_(0, 0, getCardButtonWidthStatic(), BUTTON_H).m_253136_();
        rejectedZeninCardButton.m_93666_(net.minecraft.network.chat.Component.m_237119_());
        rejectedZeninCardButton.m_93650_(0.0f);
        rejectedZeninCardButton.f_93623_ = true;
        rejectedZeninCardButton.f_93624_ = true;
        addRenderableWidget(rejectedZeninCardButton);

        // Places the buttons at once so they sit in their slots before the first tick.
        updateGojoButtonPosition();
        updateSixEyesButtonPosition();
        updateExtensionButtonPosition();
        updateSukunaButtonPosition();
        updateYutaButtonPosition();
        updateRejectedZeninButtonPosition();
    }

    @Override
    public void tick() {
        super.tick();
        // Advances the shared reveal used by every staggered row.
        reveal = Math.min(1f, reveal + 0.08f);

        // Animate overlay open/close
        if (overlayCard != null) {
            // Opening takes about 9 ticks to reach full size (9 × 0.12 ≥ 1).
            overlayAnim = Math.min(1f, overlayAnim + 0.12f);
        } else {
            // After closing, the value decays by 30% per tick.
            overlayAnim *= 0.7f;
        }
        // Click flash fade
        if (overlayClickFlash > 0) {
            // The flash fades by a quarter each tick and is zeroed once below 0.01.
            overlayClickFlash *= 0.75f;
            if (overlayClickFlash < 0.01f) overlayClickFlash = 0;
        }

        // Repositioned every tick so the buttons follow scrolling and update their enabled state.
        updateGojoButtonPosition();
        updateSixEyesButtonPosition();
        updateExtensionButtonPosition();
        updateSukunaButtonPosition();
        updateYutaButtonPosition();
        updateRejectedZeninButtonPosition();
    }

    /**
     * Slot 4 in updateCardButton; the button stays enabled until ExtensionQuest reaches 4.
     */
    private void updateExtensionButtonPosition() {
        boolean done = minecraft != null && minecraft.f_91074_ != null
            && minecraft.f_91074_.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftaddonModVariables.PlayerVariables()).ExtensionQuest >= 4;
        updateCardButton(extensionCardButton, 4, !done);
    }

    /**
     * Slot 3; disabled once SH reaches 7.
     */
    private void updateSukunaButtonPosition() {
        boolean done = minecraft != null && minecraft.f_91074_ != null
            && minecraft.f_91074_.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftaddonModVariables.PlayerVariables()).SH >= 7;
        updateCardButton(sukunaCardButton, 3, !done);
    }

    /**
     * Slot 0, enabled whenever it is fully visible.
     */
    private void updateYutaButtonPosition() {
        updateCardButton(yutaCardButton, 0, true);
    }

    /**
     * Slot 5; disabled once the quest is marked complete.
     */
    private void updateRejectedZeninButtonPosition() {
        boolean done = minecraft != null && minecraft.f_91074_ != null
            && minecraft.f_91074_.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftaddonModVariables.PlayerVariables()).RejectedZeninQuestComplete;
        updateCardButton(rejectedZeninCardButton, 5, !done);
    }

    /**
     * Slot 1; disabled once GojoQuest reaches 4.
     */
    private void updateGojoButtonPosition() {
        boolean done = minecraft != null && minecraft.f_91074_ != null
            && minecraft.f_91074_.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftaddonModVariables.PlayerVariables()).GojoQuest >= 4;
        updateCardButton(gojoCardButton, 1, !done);
    }

    /**
     * Slot 2; disabled once the stage reaches 11.
     */
    private void updateSixEyesButtonPosition() {
        boolean done = minecraft != null && minecraft.f_91074_ != null
            && minecraft.f_91074_.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftaddonModVariables.PlayerVariables()).SixEyesQuestStage >= 11;
        updateCardButton(sixEyesCardButton, 2, !done);
    }

    /**
     * Places a button at a fixed slot below the first card. The button is visible only when it
     * lies fully inside the content rectangle, and enabled only when visible and activeWhenVisible
     * is true.
     */
    private void updateCardButton(Button button, int cardIndex, boolean activeWhenVisible) {
        if (button == null) return;
        int guiLeft = (JujutsuMenuScreen.REF_WIDTH - JujutsuMenuScreen.WINDOW_WIDTH) / 2;
        int guiTop = (JujutsuMenuScreen.REF_HEIGHT - JujutsuMenuScreen.WINDOW_HEIGHT) / 2;
        int insideX = guiLeft + 9;
        int insideY = guiTop + 50 + JujutsuMenuScreen.getContentTopInset();
        int insideW = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        int insideH = JujutsuMenuScreen.getContentHeight();
        int scrollXi = net.minecraft.util.Mth.m_14107_(scrollX);
        int scrollYi = net.minecraft.util.Mth.m_14107_(scrollY);
        int left = scrollXi + CARD_PAD_X;
        // Each slot is 66 pixels (CARD_HEIGHT plus CARD_GAP) further down, so slot 3 is 198 pixels
        // below the first card top; section headers and the taller daily card are not part of this
        // step.
        int top = scrollYi + CARD_PAD_Y + HERO_SECTION_HEIGHT + TITLE_HEIGHT + (cardIndex * 66);
        int btnX = insideX + left;
        int btnY = insideY + top;
        button.m_264152_(btnX, btnY);
        int insideRight = insideX + insideW;
        int insideBottom = insideY + insideH;
        // Uses the button width and BUTTON_H, so a button partly scrolled out of the content area
        // is hidden.
        boolean fullyVisible = btnX >= insideX && btnX + getCardButtonWidth() <= insideRight && btnY >= insideY && btnY + BUTTON_H <= insideBottom;
        button.f_93624_ = fullyVisible;
        button.f_93623_ = fullyVisible && activeWhenVisible;
    }

    /**
     * Card width is the inside width minus 8 pixels of padding on each side; buttons are 16 pixels
     * narrower still.
     */
    private static int getCardWidthStatic() { return JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - (CARD_PAD_X * 2); }
    private static int getCardButtonWidthStatic() { return getCardWidthStatic() - 16; }
    private int getCardWidth() { return getCardWidthStatic(); }
    private int getCardButtonWidth() { return getCardButtonWidthStatic(); }
}
