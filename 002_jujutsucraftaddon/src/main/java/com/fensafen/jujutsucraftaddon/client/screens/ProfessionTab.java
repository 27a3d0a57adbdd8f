/*
 * Renders a menu tab that reads the local player's Profession capability value and shows a
 * description panel for it, plus at most one group of buttons. addWidgets creates every button
 * once, hidden. drawContents records the draw origin, and tick uses it to hide all buttons, then
 * show and stack the group that matches the current profession. drawCustom draws the text panel
 * from the same cleaned profession string. Pressing a button sends a message with the button index
 * and the player's position to the server, and also runs that message's handler on the client.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.ElementsButtonMessage;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.ProfessionGUIButtonMessage;
import com.fensafen.jujutsucraftaddon.network.SkillTreeButtonMessage;
import com.fensafen.jujutsucraftaddon.procedures.ConditionProcedure;
import com.fensafen.jujutsucraftaddon.procedures.Level1Quest1Procedure;
import com.fensafen.jujutsucraftaddon.procedures.Level2ReqProcedure;
import com.fensafen.jujutsucraftaddon.procedures.Level3ReqProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ReturnElementProcedure;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;

/**
 * PROFESSION management tab.
 * 
 * Shows current profession and provides:
 *   - ProfessionGUI buttons (select profession: Healer/Blacksmith/Warrior/Sage)
 *   - SkillTreeGUI buttons (warrior fist training progression)
 *   - ElementsGUI buttons (blacksmith element selection)
 * 
 * This tab is a unified profession hub.
 */
public class ProfessionTab extends JJKTab {

    /**
     * Translation-key title passed to the JJKTab constructor; getSubtitle and getHintText also
     * build translatable components, while getStatusText builds a literal one.
     */
    private static final Component TITLE = Component.m_237115_("jjku.profession_tab.title");

    // Profession names
    private static final String P_NONE = "None";
    /**
     * These are the exact, case-sensitive values that tick and drawCustom switch on; P_NONE is
     * what currentProfession returns for an unset or empty value, or "none" in any case.
     */
    private static final String P_HEALER = "Healer";
    private static final String P_BLACKSMITH = "Blacksmith";
    private static final String P_WARRIOR = "Warrior";
    private static final String P_SAGE = "Sage";

    /**
     * Each index is also the id that addWidgets passes to sendProfession, sendSkillTree or
     * sendElement, so reordering a group changes what its buttons send.
     */
    private final Button[] selectButtons = new Button[4]; // Healer, Blacksmith, Warrior, Sage
    private final Button[] warriorButtons = new Button[3]; // Level 1, 2, 3
    private final Button[] elementButtons = new Button[5]; // Element 1-5

    /**
     * Origin from the latest drawContents call; tick reads it to place buttons, so before the
     * first draw the buttons are placed relative to 0,0.
     */
    private int renderOriginX;
    private int renderOriginY;

    public ProfessionTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType type, int index, int page) {
        super(minecraft, screen, type, index, page, Items.f_42386_.m_7968_(), TITLE, false);
    }

    @Override
    public Component getSubtitle() {
        return Component.m_237115_("jjku.profession_tab.subtitle");
    }

    /** Status text showing the current profession. */
    @Override
    public Component getStatusText() {
        return Component.m_237113_("Profession: " + currentProfessionDisplay());
    }

    /** Hint text for this tab. */
    @Override
    public Component getHintText() {
        return Component.m_237115_("jjku.profession_tab.hint");
    }

    // ==================== HELPERS ====================

    /**
     * Returns the CLEANED Profession string ("None" when unset or empty).
     * Quotes are stripped from the capability value and null is guarded.
     */
    private String currentProfession() {
        // With no client or no local player there is nothing to read, so the tab acts as if no
        // profession were chosen and offers the selection buttons.
        if (minecraft == null || minecraft.f_91074_ == null) return P_NONE;
        // A missing capability falls back to a fresh PlayerVariables, whose Profession then goes
        // through the same null and empty checks below.
        JujutsucraftaddonModVariables.PlayerVariables cap = minecraft.f_91074_
                .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        String p = cap.Profession;
        if (p == null) return P_NONE;
        // Example: a stored value of "\"Warrior\" " becomes "Warrior" and matches P_WARRIOR.
        // "warrior" keeps its lowercase, matches no case in tick, so no buttons show, and it is
        // drawn as "Unknown profession: warrior".
        p = p.replace("\"", "").trim();
        if (p.isEmpty() || p.equalsIgnoreCase(P_NONE)) return P_NONE;
        return p;
    }

    /** Display-friendly profession label ("Sage" is shown as "Jujutsu Sage"). */
    private String currentProfessionDisplay() {
        String p = currentProfession();
        if (P_SAGE.equals(p)) return "Jujutsu Sage";
        return p;
    }

    @Override
    public void drawContents(GuiGraphics pGuiGraphics, int pX, int pY) {
        // Stored before drawing so tick can lay out buttons relative to where the tab content was
        // last drawn.
        this.renderOriginX = pX;
        this.renderOriginY = pY;
        super.drawContents(pGuiGraphics, pX, pY);
    }

    // ==================== WIDGETS ====================

    @Override
    public void addWidgets() {
        // Profession select buttons
        selectButtons[0] = makeBtn("Healer", b -> sendProfession(0));
        selectButtons[1] = makeBtn("Blacksmith", b -> sendProfession(1));
        selectButtons[2] = makeBtn("Warrior", b -> sendProfession(2));
        selectButtons[3] = makeBtn("Jujutsu Sage", b -> sendProfession(3));

        // Skill tree buttons (Warrior only)
        warriorButtons[0] = makeBtn("Unlock Level 1 Fist", b -> sendSkillTree(0));
        // Ids 0 to 2 go to SkillTreeButtonMessage; tick ties each of these buttons' f_93623_ to
        // the Level1Quest1, Level2Req or Level3Req procedure respectively.
        warriorButtons[1] = makeBtn("Unlock Level 2 Fist", b -> sendSkillTree(1));
        warriorButtons[2] = makeBtn("Unlock Level 3 Fist", b -> sendSkillTree(2));

        // Element buttons (Blacksmith only)
        elementButtons[0] = makeBtn("Lightning", b -> sendElement(0));
        elementButtons[1] = makeBtn("Fire", b -> sendElement(1));
        elementButtons[2] = makeBtn("Earth", b -> sendElement(2));
        elementButtons[3] = makeBtn("Water", b -> sendElement(3));
        elementButtons[4] = makeBtn("Wind", b -> sendElement(4));
    }

    /**
     * Every button is 140 by 20 and starts at 0,0 with f_93624_ false. It is registered only here,
     * and only showAndPosition moves it and sets that flag true.
     */
    private Button makeBtn(String label, Button.OnPress onPress) {
        Button b = Button.m_253074_(Component.m_237113_(label), onPress)
                .m_252987_(0, 0, 140, 20)
                .m_253136_();
        b.f_93624_ = false;
        addRenderableWidget(b);
        return b;
    }

    // Buttons are positioned based on current profession
    @Override
    public void tick() {
        super.tick();
        // The arrays hold nulls until addWidgets has run, so tick does nothing before then.
        if (selectButtons[0] == null) return;

        String profession = currentProfession(); // cleaned ("None" when unset; strips quotes)
        Player pl = minecraft != null ? minecraft.f_91074_ : null;

        // Every tick starts from a reset: all buttons get f_93624_ false and f_93623_ true, so
        // after a profession change no group from the previous profession stays showing.
        for (Button b : selectButtons) if (b != null) { b.f_93624_ = false; b.f_93623_ = true; }
        for (Button b : warriorButtons) if (b != null) { b.f_93624_ = false; b.f_93623_ = true; }
        for (Button b : elementButtons) if (b != null) { b.f_93624_ = false; b.f_93623_ = true; }

        // Only None, Warrior and Blacksmith get a button group; Healer, Sage and any unrecognised
        // value fall to default and show no buttons.
        switch (profession) {
            case P_NONE -> showAndPosition(selectButtons);
            case P_WARRIOR -> {
                if (pl != null) {
                    // Each tier button's f_93623_ follows its own procedure, re-evaluated every
                    // tick; with a null player all three keep the true set by the reset above.
                    warriorButtons[0].f_93623_ = safeBool(() -> Level1Quest1Procedure.execute(pl));
                    warriorButtons[1].f_93623_ = safeBool(() -> Level2ReqProcedure.execute(pl));
                    warriorButtons[2].f_93623_ = safeBool(() -> Level3ReqProcedure.execute(pl));
                }
                showAndPosition(warriorButtons);
            }
            case P_BLACKSMITH -> {
                // One condition gates all five element buttons together; a null player or a
                // throwing procedure leaves all of them with f_93623_ false.
                boolean canSelect = pl != null && safeBool(() -> ConditionProcedure.execute(pl));
                for (Button b : elementButtons) b.f_93623_ = canSelect;
                showAndPosition(elementButtons);
            }
            default -> {
            }
        }
    }

    /** Invoke a possibly-throwing condition; treat any exception as false (disabled). */
    private static boolean safeBool(BooleanSupplier sup) {
        // Catches Throwable, so errors as well as exceptions inside a procedure become false and
        // never escape tick.
        try { return sup.getAsBoolean(); } catch (Throwable t) { return false; }
    }

    private void showAndPosition(Button[] buttons) {
        int btnW = 140, btnH = 20, spacing = 6;
        // Example: three warrior buttons give total 3*20 + 2*6 = 72, and the stack ends 10 pixels
        // above the bottom of the content area; four select buttons give 98 and five element
        // buttons 124.
        int total = buttons.length * btnH + (buttons.length - 1) * spacing;
        int startY = renderOriginY + JujutsuMenuScreen.getContentHeight() - total - 10;
        // Centers the 140-wide column inside WINDOW_INSIDE_WIDTH; each following button sits 26
        // pixels (20 plus 6 spacing) below the one before.
        int cx = renderOriginX + (JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - btnW) / 2;
        for (int i = 0; i < buttons.length; i++) {
            Button b = buttons[i];
            if (b == null) continue;
            b.f_93624_ = true;
            b.m_264152_(cx, startY + i * (btnH + spacing));
        }
    }

    // ==================== RENDERING ====================

    @Override
    protected void drawCustom(GuiGraphics g, int x, int y) {
        // Without a client there is no font to draw with, so nothing is drawn.
        if (minecraft == null) return;
        Font font = minecraft.f_91062_;

        int w = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;

        // Header badge
        JujutsuMenuScreen.renderPanel(g, 4, 2, w - 8, 22, 0xC0121821, 0xFF334055, 0xFFCC9933);
        JujutsuMenuScreen.drawGlowString(g, font, Component.m_237113_("PROFESSION"),
                10, 6, 0xFFF4E6BC);

        // Current profession (cleaned + null-guarded)
        String profession = currentProfession();
        // Same Sage-to-"Jujutsu Sage" mapping as currentProfessionDisplay, applied to the already
        // cleaned string.
        JujutsuMenuScreen.drawGlowString(g, font,
                Component.m_237113_("Current: " + (P_SAGE.equals(profession) ? "Jujutsu Sage" : profession)),
                8, 30, 0xFF9AD0FF);

        // Text rows start at y 48; headings advance 14, bullets 12, and a 4-pixel gap comes before
        // the prompt lines. The buttons are anchored separately by tick to the bottom of the
        // content area.
        int by = 48;
        switch (profession) {
            case P_NONE -> {
                JujutsuMenuScreen.drawGlowString(g, font, Component.m_237113_("Choose your profession:"),
                        8, by, 0xFFF4E6BC);
                by += 14;
                drawProfessionDesc(g, font, 8, by, P_HEALER, "Immune to Anti-Heal, reduced fatigue.");
                by += 14;
                drawProfessionDesc(g, font, 8, by, P_BLACKSMITH, "Element buffs + extended weapon enchanting.");
                by += 14;
                drawProfessionDesc(g, font, 8, by, P_WARRIOR, "Anti-Heal apply, 120% mode, damage buffed.");
                by += 14;
                // The label "Jujutsu Sage" is passed here instead of P_SAGE, matching the text of
                // the fourth select button.
                drawProfessionDesc(g, font, 8, by, "Jujutsu Sage", "-50% cooldown, more drop luck, faster progression.");
            }
            case P_HEALER -> {
                JujutsuMenuScreen.drawGlowString(g, font, Component.m_237113_("Bonuses:"),
                        8, by, 0xFFF4E6BC);
                by += 14;
                drawBullet(g, font, 8, by, "Immune to Anti-Heal effects");
                by += 12;
                drawBullet(g, font, 8, by, "Reduced fatigue rate");
            }
            case P_WARRIOR -> {
                JujutsuMenuScreen.drawGlowString(g, font, Component.m_237113_("Bonuses:"),
                        8, by, 0xFFF4E6BC);
                by += 14;
                drawBullet(g, font, 8, by, "Anti-Healing on hit");
                by += 12;
                drawBullet(g, font, 8, by, "Unlock 120% Mode");
                by += 12;
                drawBullet(g, font, 8, by, "Damage buffed");
                by += 12;
                by += 4;
                // This prompt sits above the three tier buttons that tick shows for Warrior.
                JujutsuMenuScreen.drawGlowString(g, font,
                        Component.m_237113_("Unlock the next Fist Technique tier when ready:"),
                        8, by, 0xFFFFCC66);
            }
            case P_BLACKSMITH -> {
                JujutsuMenuScreen.drawGlowString(g, font, Component.m_237113_("Bonuses:"),
                        8, by, 0xFFF4E6BC);
                by += 14;
                drawBullet(g, font, 8, by, "Each element grants special buffs");
                by += 12;
                drawBullet(g, font, 8, by, "Can enchant more weapons");
                by += 12;
                by += 4;
                String currentElement = "";
                // A throwing procedure leaves the empty string. A null or empty result skips the
                // Element line, which moves the prompt below up by 14 pixels.
                try { currentElement = ReturnElementProcedure.execute(minecraft.f_91074_); } catch (Throwable ignored) {}
                if (currentElement != null && !currentElement.isEmpty()) {
                    JujutsuMenuScreen.drawGlowString(g, font,
                            Component.m_237113_("Element: " + currentElement),
                            8, by, 0xFFFFCC66);
                    by += 14;
                }
                JujutsuMenuScreen.drawGlowString(g, font, Component.m_237113_("Choose / change your element:"),
                        8, by, 0xFFFFCC66);
            }
            case P_SAGE -> {
                JujutsuMenuScreen.drawGlowString(g, font, Component.m_237113_("Bonuses:"),
                        8, by, 0xFFF4E6BC);
                by += 14;
                drawBullet(g, font, 8, by, "-50% ability cooldowns");
                by += 12;
                drawBullet(g, font, 8, by, "Increased drop luck");
                by += 12;
                drawBullet(g, font, 8, by, "Faster overall progression");
            }
            // Reached for any cleaned value that matches none of the five constants exactly, such
            // as a name in different case.
            default -> JujutsuMenuScreen.drawGlowString(g, font,
                    Component.m_237113_("Unknown profession: " + profession), 8, by, 0xFFFF6666);
        }
    }

    /**
     * Indents with two spaces and joins name and description with a dash, drawn in the same colour
     * as drawBullet.
     */
    private void drawProfessionDesc(GuiGraphics g, Font font, int x, int y, String name, String desc) {
        JujutsuMenuScreen.drawGlowString(g, font,
                Component.m_237113_("  " + name + " - " + desc), x, y, 0xFFAAFFAA);
    }

    private void drawBullet(GuiGraphics g, Font font, int x, int y, String text) {
        JujutsuMenuScreen.drawGlowString(g, font, Component.m_237113_("  - " + text), x, y, 0xFFAAFFAA);
    }

    // ==================== PACKET ACTIONS ====================
    // Each sendX() sends the button packet to the server and also runs
    // handleButtonAction() locally on the client.

    private void sendProfession(int btn) {
        Player pl = minecraft != null ? minecraft.f_91074_ : null;
        if (pl == null) return;
        int px = pl.m_20183_().m_123341_();
        int py = pl.m_20183_().m_123342_();
        int pz = pl.m_20183_().m_123343_();
        // The server message and the local handleButtonAction call get the same id and the px, py,
        // pz values from m_20183_(); with no local player nothing is sent or run.
        JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ProfessionGUIButtonMessage(btn, px, py, pz));
        ProfessionGUIButtonMessage.handleButtonAction(pl, btn, px, py, pz);
    }

    private void sendSkillTree(int btn) {
        Player pl = minecraft != null ? minecraft.f_91074_ : null;
        if (pl == null) return;
        int px = pl.m_20183_().m_123341_();
        int py = pl.m_20183_().m_123342_();
        int pz = pl.m_20183_().m_123343_();
        // Same pattern for skill-tree ids 0 to 2 from warriorButtons.
        JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new SkillTreeButtonMessage(btn, px, py, pz));
        SkillTreeButtonMessage.handleButtonAction(pl, btn, px, py, pz);
    }

    private void sendElement(int btn) {
        Player pl = minecraft != null ? minecraft.f_91074_ : null;
        if (pl == null) return;
        int px = pl.m_20183_().m_123341_();
        int py = pl.m_20183_().m_123342_();
        int pz = pl.m_20183_().m_123343_();
        // Same pattern for element ids 0 to 4; tick keeps these buttons' f_93623_ tied to
        // ConditionProcedure.
        JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ElementsButtonMessage(btn, px, py, pz));
        ElementsButtonMessage.handleButtonAction(pl, btn, px, py, pz);
    }
}
