/*
 * Client-side colour editor tab that holds four RGB triplets plus a second name-gradient colour,
 * edits the selected triplet through a hue/saturation/value picker, a hex field and preset
 * swatches, and sends everything together. addWidgets seeds the triplets from the player
 * capability and creates the widgets. tick then moves them using the origin that drawContents
 * recorded on the last draw, and polls the hex field. Clicks and drags write the shared hue, sat
 * and val fields, which hsvToRgbMode copies into the selected triplet, while typed hex or preset
 * picks go the other way through loadHSVFromMode. lastHexValue links the two paths so the hex text
 * and the HSV state do not overwrite each other every tick, and applyAllColors sends one message,
 * mirrors it locally and starts a short confirmation flash.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.gui.JJKUThemeRegistry;
import com.fensafen.jujutsucraftaddon.network.ColorSyncMessage;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Items;

/**
 * Settings tab – colour configurator.
 *
 * <p>A SINGLE shared colour picker workspace
 * (SV square + hue bar + hex field + presets + apply) that the user
 * reuses by switching between <em>modes</em> via buttons at the top.
 * Each mode stores its own RGB triplet independently.
 *
 * <p>Modes: Accent · Frame · Name · CE
 * When Name mode is active an extra "Gradient ON/OFF" toggle appears.
 *
 * <p>"Apply" pushes ALL mode colours to the server via one
 * {@link ColorSyncMessage} and updates the local capability instantly.
 *
 * <p>Extends {@link JJKTab}.
 * <em>tick()</em> repositions all widgets; <em>drawCustom()</em>
 * renders the colour editor.  No {@code pose().translate()} is used.
 */
public class SettingsTab extends JJKTab {

    /**
     * Handed to the JJKTab constructor together with the tab's icon stack.
     */
    private static final Component TITLE = Component.m_237115_("jjku.settings_tab.title");

    // ── Colour modes ─────────────────────────────────────────────────────────
    private static final int MODE_ACCENT  = 0;
    private static final int MODE_FRAME   = 1;
    private static final int MODE_NAME    = 2;
    private static final int MODE_CE      = 3;

    /**
     * Indexed by the MODE_* values, so its order must match them; the entry also builds the header
     * text, e.g. index 3 gives "CE COLOR".
     */
    private static final String[] MODE_LABELS = { "Accent", "Frame", "Name", "CE" };

    /**
     * Selects which row of modeRGB the HSV fields, hex field, presets and header act on; starts on
     * Accent.
     */
    private int currentMode = MODE_ACCENT;

    // ── Layout constants (relative to content origin) ────────────────────────

    // Mode buttons (4 across, 14 px tall)
    private static final int MODE_BTN_Y = 28;
    /**
     * Buttons sit 4 px apart, so their left edges are SV_X + i*44, i.e. 10, 54, 98 and 142.
     */
    private static final int MODE_BTN_W = 40;
    private static final int MODE_BTN_H = 14;

    // SV (Saturation / Value) square
    private static final int SV_X    = 10;
    private static final int SV_Y    = 50;
    /**
     * Picking and drawing both divide by SV_SIZE - 1 = 79, so the first and last pixel map exactly
     * to 0 and 1.
     */
    private static final int SV_SIZE = 80;

    // Hue bar
    private static final int HUE_X = 10;
    /**
     * The bar's width is not a constant but WINDOW_INSIDE_WIDTH - 20, computed the same way in
     * drawCustom and tryHuePick.
     */
    private static final int HUE_Y = 136;
    private static final int HUE_H = 10;

    // Preset grid (right side)
    private static final int PRE_X   = 100;
    private static final int PRE_Y   = 50;
    private static final int PRE_W   = 18;
    private static final int PRE_H   = 18;
    private static final int PRE_GAP = 3;
    /**
     * With 8 presets and 2 columns the grid has 4 rows; swatch i is at column i % 2 and row i / 2,
     * so preset 5 lands at (121, 92) with 18 px swatches and 3 px gaps.
     */
    private static final int PRE_COLS = 2;

    // Hex input row
    private static final int HEX_Y = 154;

    // Gradient row (only visible when Name mode active)
    private static final int GRAD_Y = 176;

    // ── Presets ───────────────────────────────────────────────────────────────
    private static final int[][] PRESETS = {
        {255, 140,   0}, {  70, 130, 255}, {220,  50,  50}, {255, 200,  50},
        { 50, 200,  80}, {160,  80, 220}, {220, 220, 220}, {255, 120, 180},
    };
    /**
     * Tooltip names matched to PRESETS by index; both arrays must stay the same length because
     * drawCustom reads them with one loop counter.
     */
    private static final String[] PRESET_NAMES = {
        "Orange", "Blue", "Red", "Gold",
        "Green", "Purple", "White", "Pink",
    };

    // ── Per-mode RGB storage ─────────────────────────────────────────────────
    private final int[][] modeRGB = new int[4][3];  // [mode][R,G,B]

    // Gradient secondary color (Name mode only)
    private int gradR2 = 255, gradG2 = 170, gradB2 = 0;
    /**
     * Toggled only in this screen by the gradient button and sent to the server only by Apply.
     */
    private boolean useGradient = false;

    // ── HSV state (current mode) ─────────────────────────────────────────────
    private float hue = 30f;
    /**
     * hue is in degrees 0 to 360, sat and val in 0 to 1; they describe only the selected mode and
     * are rebuilt from modeRGB whenever the mode or its RGB changes outside the picker.
     */
    private float sat = 1f;
    private float val = 1f;

    /**
     * Set by a left click on a picker and cleared on any button release; while set, drags keep
     * feeding that picker, and positions outside its bounds are ignored, not clamped.
     */
    private boolean draggingSV  = false;
    private boolean draggingHue = false;

    // ── Gradient HSV (for color 2) ──────────────────────────────────────────
    private float gradHue = 30f;
    /**
     * HSV form of gradR2/gradG2/gradB2, kept in step by loadGradHSV and gradHSVToRGB.
     */
    private float gradSat = 1f;
    private float gradVal = 1f;
    private boolean draggingGradSV  = false;
    private boolean draggingGradHue = false;

    // ── Feedback ─────────────────────────────────────────────────────────────
    private int applyFeedbackTicks = 0;

    // ── Hex input ────────────────────────────────────────────────────────────
    private int lastHexValue = -1;

    // ── Render-time origin for mouse coordinate conversion ───────────────────
    private int renderOriginX;
    /**
     * Together with renderOriginX, the position passed to the latest drawContents call; tick
     * places widgets from it and mouseDragged subtracts it, and both are 0 until the first draw.
     */
    private int renderOriginY;

    // ── Widgets ──────────────────────────────────────────────────────────────
    private final Button[] modeBtns   = new Button[4];
    /**
     * One button per preset, in PRESETS order.
     */
    private final Button[] presetBtns = new Button[PRESETS.length];
    /**
     * Created in addWidgets; the helpers that touch it check for null first.
     */
    private EditBox        hexInput;
    private Button         applyBtn;
    private Button         gradientToggleBtn;

    /** Content padding below the header. */
    private static final int CONTENT_TOP_INSET = JujutsuMenuScreen.getContentTopInset();

    // ── Constructor ──────────────────────────────────────────────────────────
    public SettingsTab(Minecraft minecraft, JujutsuMenuScreen screen,
                       JJKTabType type, int index, int page) {
        super(minecraft, screen, type, index, page,
                Items.f_42351_.m_7968_(), TITLE,
                false);
    }

    // ── drawContents override (captures ctx origin for mouse math) ───────────
    @Override
    public void drawContents(GuiGraphics ctx, int x, int y) {
        // Recorded before delegating to the superclass; tick reads these values on the following
        // tick.
        renderOriginX = x;
        renderOriginY = y;
        super.drawContents(ctx, x, y);
    }

    // ── JJKTab hooks ─────────────────────────────────────────────────────────
    @Override public Component getSubtitle()    { return Component.m_237115_("jjku.settings_tab.subtitle"); }
    @Override public Component getStatusText()   { return Component.m_237119_(); }
    @Override public Component getHintText()     { return Component.m_237115_("jjku.settings_tab.hint"); }

    /**
     * Fills the four triplets, derives both HSV states from them, then creates every widget; tick
     * does nothing until this has run.
     */
    @Override
    public void addWidgets() {
        // Without a local player there is no capability to read, so fixed defaults fill all four
        // slots while the gradient colour and toggle keep their field initialisers.
        if (minecraft == null || minecraft.f_91074_ == null) {
            // Defaults (no player yet)
            modeRGB[0] = new int[]{ 255, 140, 0 };
            modeRGB[1] = new int[]{ 100, 68, 170 };
            modeRGB[2] = new int[]{ 255, 255, 255 };
            modeRGB[3] = new int[]{ 85, 170, 255 };
        } else {
            // Load from player capability
            JujutsucraftaddonModVariables.PlayerVariables cap = minecraft.f_91074_
                .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
            // When the capability is absent, a fresh PlayerVariables is used, so its default field
            // values seed the editor.
            modeRGB[0] = new int[]{ cap.menuAccentR, cap.menuAccentG, cap.menuAccentB };
            modeRGB[1] = new int[]{ cap.frameColorR, cap.frameColorG, cap.frameColorB };
            modeRGB[2] = new int[]{ cap.nameColorR, cap.nameColorG, cap.nameColorB };
            modeRGB[3] = new int[]{ cap.ceColorR, cap.ceColorG, cap.ceColorB };
            gradR2 = cap.nameColorR2; gradG2 = cap.nameColorG2; gradB2 = cap.nameColorB2;
            useGradient = cap.useNameGradient;
        }
        // Must follow the fill above so the picker opens on the current mode's stored colour.
        loadHSVFromMode();
        // Derives gradHue, gradSat and gradVal so the second picker's crosshair matches the stored
        // second colour.
        loadGradHSV();

        // Mode buttons
        for (int i = 0; i < 4; i++) {
            // Copied into a final local because the lambda cannot capture the changing loop
            // variable.
            final int mode = i;
            modeBtns[i] = Button.m_253074_(Component.m_237113_(MODE_LABELS[i]),
                b -> switchMode(mode))
                .m_252987_(0, 0, MODE_BTN_W, MODE_BTN_H).m_253136_();
            addRenderableWidget(modeBtns[i]);
        }

        // Preset swatches (invisible buttons – drawCustom paints them)
        for (int i = 0; i < PRESETS.length; i++) {
            final int idx = i;
            presetBtns[i] = Button.m_253074_(Component.m_237119_(), b -> {
                // Replaces the slot with a new array, then HSV and hex are rebuilt from it so the
                // crosshair and text jump to the preset.
                modeRGB[currentMode] = new int[]{ PRESETS[idx][0], PRESETS[idx][1], PRESETS[idx][2] };
                loadHSVFromMode();
                refreshHex();
            }).m_252987_(0, 0, PRE_W, PRE_H).m_253136_();
            presetBtns[i].m_93650_(0f);
            addRenderableWidget(presetBtns[i]);
        }

        // Hex input
        hexInput = new EditBox(minecraft.f_91062_, 0, 0, 80, 14, Component.m_237113_("#RRGGBB"));
        hexInput.m_94199_(7);
        // Writes the starting mode's hex and sets lastHexValue, so the first tick's parse sees no
        // change.
        refreshHex();
        addRenderableWidget(hexInput);

        // Apply button
        applyBtn = Button.m_253074_(Component.m_237113_("Apply"), b -> applyAllColors())
            .m_252987_(0, 0, 46, 14).m_253136_();
        addRenderableWidget(applyBtn);

        // Gradient toggle button (only for Name mode)
        gradientToggleBtn = Button.m_253074_(
            Component.m_237113_(useGradient ? "Gradient: ON" : "Gradient: OFF"),
            b -> { useGradient = !useGradient;
                   // Relabels the pressed button so its text tracks the flag; nothing is sent
                   // until Apply.
                   b.m_93666_(Component.m_237113_(
                       useGradient ? "Gradient: ON" : "Gradient: OFF")); })
            .m_252987_(0, 0, 82, 14).m_253136_();
        addRenderableWidget(gradientToggleBtn);
    }

    private void switchMode(int mode) {
        // The mode is set first so loadHSVFromMode and refreshHex read the newly selected triplet.
        currentMode = mode;
        loadHSVFromMode();
        refreshHex();
    }

    @Override
    public void tick() {
        super.tick();
        // addWidgets has not run yet, so there are no widgets to move.
        if (modeBtns[0] == null) return;
        // Counts the 20-tick Apply flash down to zero, about one second at the game's 20 ticks per
        // second.
        if (applyFeedbackTicks > 0) applyFeedbackTicks--;

        // Widgets follow the origin of the most recent draw, so they track the tab if it moves.
        int ox = renderOriginX, oy = renderOriginY;

        // Mode buttons along the top
        for (int i = 0; i < 4; i++) {
            modeBtns[i].m_264152_(ox + SV_X + i * (MODE_BTN_W + 4), oy + MODE_BTN_Y);
            // True for every mode button except the one for the current mode.
            modeBtns[i].f_93623_ = (i != currentMode);
        }

        for (int i = 0; i < PRESETS.length; i++) {
            int col = i % PRE_COLS, row = i / PRE_COLS;
            presetBtns[i].m_264152_(ox + PRE_X + col * (PRE_W + PRE_GAP), oy + PRE_Y + row * (PRE_H + PRE_GAP));
        }

        if (hexInput != null) {
            hexInput.m_264152_(ox + SV_X + 24, oy + HEX_Y);
            // Polled every tick rather than on a change callback; lastHexValue keeps this from
            // fighting the pickers.
            parseHexInput();
        }
        if (applyBtn != null) {
            // Apply sits 110 px right of the row start, past the 80 px hex field that begins at
            // SV_X + 24.
            applyBtn.m_264152_(ox + SV_X + 110, oy + HEX_Y);
        }

        if (gradientToggleBtn != null) {
            gradientToggleBtn.f_93624_ = (currentMode == MODE_NAME);
            gradientToggleBtn.m_264152_(ox + SV_X, oy + GRAD_Y);
        }
    }

    private void parseHexInput() {
        try {
            // Accepts text with or without a leading '#' and acts only on exactly six characters,
            // so partial input such as "#FF8" is left alone.
            String raw = hexInput.m_94155_().trim();
            if (raw.startsWith("#")) raw = raw.substring(1);
            if (raw.length() == 6) {
                // A non-hex character such as 'G' throws NumberFormatException, which is caught
                // below and leaves the colour unchanged.
                int v = Integer.parseInt(raw, 16);
                // A no-op while the field still shows the current colour; otherwise each tick
                // would rebuild hue, sat and val from rounded RGB and, for instance, reset hue to
                // 0 whenever the SV crosshair sits on a grey.
                if (v != lastHexValue) {
                    lastHexValue = v;
                    // Splits the 24-bit value into channels: FF8C00 gives R=255, G=140, B=0.
                    modeRGB[currentMode][0] = (v >> 16) & 0xFF;
                    modeRGB[currentMode][1] = (v >> 8) & 0xFF;
                    modeRGB[currentMode][2] = v & 0xFF;
                    loadHSVFromMode();
                }
            }
        } catch (NumberFormatException ignored) {}
    }

    // ── Render (no pose().translate()) ───────────────────────────────────────
    @Override
    protected void drawCustom(GuiGraphics g, int x, int y) {
        if (minecraft == null) return;
        Font font = minecraft.f_91062_;
        int w = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        int[] rgb = modeRGB[currentMode];
        // Packs the selected triplet as opaque ARGB, e.g. (255,140,0) becomes 0xFFFF8C00; reused
        // for the panel, preview, mode marker and flash.
        int accentRGB = 0xFF000000 | (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];

        // ── Header: current mode name + preview ──────────────────────────
        JujutsuMenuScreen.renderPanel(g, 4, 2, w - 8, 22,
            0xC8101520, 0xFF253040, accentRGB);

        String headerLabel = MODE_LABELS[currentMode].toUpperCase() + " COLOR";
        JujutsuMenuScreen.drawGlowString(g, font, Component.m_237113_(headerLabel),
            12, 7, 0xFFF5EDD0);

        // Preview swatch(es)
        int px = w - 42, py2 = 5, pw2 = 34, ph2 = 14;
        // With Name selected and the gradient on, the preview is a strip instead of a solid
        // swatch.
        if (currentMode == MODE_NAME && useGradient) {
            // Gradient preview swatch
            int c1 = 0xFF000000 | (modeRGB[MODE_NAME][0] << 16)
                   | (modeRGB[MODE_NAME][1] << 8) | modeRGB[MODE_NAME][2];
            int c2 = 0xFF000000 | (gradR2 << 16) | (gradG2 << 8) | gradB2;
            for (int i = 0; i < pw2; i++) {
                // t runs from 0 at the first column to 1 at column 33, so the strip starts exactly
                // on the name colour and ends on the second colour.
                float t = (float) i / (pw2 - 1);
                int blended = lerpColor(c1, c2, t);
                g.m_280509_(px + i, py2, px + i + 1, py2 + ph2, blended);
            }
        } else {
            // Halo with the same RGB but alpha forced to 0x55, two pixels wider on every side than
            // the swatch.
            g.m_280509_(px - 2, py2 - 2, px + pw2 + 2, py2 + ph2 + 2, (accentRGB & 0x00FFFFFF) | 0x55000000);
            g.m_280509_(px, py2, px + pw2, py2 + ph2, accentRGB);
        }
        g.m_280637_(px, py2, pw2, ph2, 0xBBFFFFFF);

        // ── Mode indicator below mode buttons ────────────────────────────
        for (int i = 0; i < 4; i++) {
            // Centre of button i is 10 + i*44 + 20, so Name's marker (i=2) is centred at x=118,
            // two pixels under the buttons.
            int dotX = SV_X + i * (MODE_BTN_W + 4) + MODE_BTN_W / 2;
            int dotY = MODE_BTN_Y + MODE_BTN_H + 2;
            if (i == currentMode) {
                g.m_280509_(dotX - 2, dotY, dotX + 3, dotY + 2, accentRGB);
            }
        }

        // ── SV Square ────────────────────────────────────────────────────
        g.m_280056_(font, "Color", SV_X, SV_Y - 9, 0xFF889AAA, false);
        drawSVSquare(g, SV_X, SV_Y, SV_SIZE);
        // Maps sat to x and inverted val to y over the same 0 to 79 range the picker uses; sat=1,
        // val=1 puts the crosshair at (89, 50), the top-right corner.
        int cvX = SV_X + (int) (sat * (SV_SIZE - 1));
        int cvY = SV_Y + (int) ((1f - val) * (SV_SIZE - 1));
        drawCrosshair(g, cvX, cvY);
        g.m_280637_(SV_X - 1, SV_Y - 1, SV_SIZE + 2, SV_SIZE + 2, 0xFF445566);

        // ── Preset grid ──────────────────────────────────────────────────
        g.m_280056_(font, "Presets", PRE_X, PRE_Y - 9, 0xFF889AAA, false);
        for (int i = 0; i < PRESETS.length; i++) {
            int col = i % PRE_COLS, row = i / PRE_COLS;
            int sx = PRE_X + col * (PRE_W + PRE_GAP);
            int sy = PRE_Y + row * (PRE_H + PRE_GAP);
            int pc = 0xFF000000
                | (PRESETS[i][0] << 16) | (PRESETS[i][1] << 8) | PRESETS[i][2];

            // Counts as selected only when all three channels match exactly, so any drag off the
            // preset removes the highlight.
            boolean active  = rgb[0] == PRESETS[i][0]
                           && rgb[1] == PRESETS[i][1]
                           && rgb[2] == PRESETS[i][2];
            boolean hovered = presetBtns[i] != null && presetBtns[i].m_274382_();

            if (active) {
                // Sine of the millisecond clock times 0.004 repeats about every 1.57 s; mapped to
                // 0..1 it drives the glow alpha between 50 and 140.
                float pulse = (float)(Math.sin(System.currentTimeMillis() * 0.004) * 0.5 + 0.5);
                int ga = (int)(50 + pulse * 90);
                g.m_280509_(sx - 2, sy - 2, sx + PRE_W + 2, sy + PRE_H + 2, (ga << 24) | (pc & 0x00FFFFFF));
            }

            g.m_280509_(sx, sy, sx + PRE_W, sy + PRE_H, pc);
            g.m_280509_(sx, sy, sx + PRE_W, sy + 2, 0x22FFFFFF);
            g.m_280637_(sx, sy, PRE_W, PRE_H, active ? 0xFFFFFFFF
                : hovered ? 0xCCFFFFFF : 0x66888888);

            if (hovered) {
                // The tooltip backing is sized to the name's text width plus 2 px each side.
                int nw = font.m_92895_(PRESET_NAMES[i]);
                g.m_280509_(sx - 2, sy + PRE_H + 1, sx + nw + 2,
                       sy + PRE_H + font.f_92710_ + 2, 0xCC000000);
                g.m_280056_(font, PRESET_NAMES[i], sx, sy + PRE_H + 2,
                    0xFFFFFFFF, false);
            }
        }

        // ── Hue bar ──────────────────────────────────────────────────────
        int hueW = w - 20;
        g.m_280056_(font, "Hue", SV_X, HUE_Y - 9, 0xFF889AAA, false);
        drawHueBar(g, SV_X, HUE_Y, hueW, HUE_H);
        // Marker x for a hue: 180 degrees on a bar of width W lands at SV_X + (int)(0.5 * (W -
        // 1)).
        int hcX = SV_X + (int) (hue / 360f * (hueW - 1));
        g.m_280509_(hcX - 1, HUE_Y - 2, hcX + 2, HUE_Y + HUE_H + 2, 0xFF000000);
        g.m_280509_(hcX,     HUE_Y - 1, hcX + 1, HUE_Y + HUE_H + 1, 0xFFFFFFFF);
        g.m_280637_(SV_X - 1, HUE_Y - 1, hueW + 2, HUE_H + 2, 0xFF445566);

        // ── Hex input row ────────────────────────────────────────────────
        g.m_280056_(font, "#", SV_X, HEX_Y + 3, 0xFF8899BB, false);

        // RGB numbers
        String info = String.format("R:%d G:%d B:%d", rgb[0], rgb[1], rgb[2]);
        // RGB readout placed 160 px right of the row start, to the right of the hex field and
        // Apply button.
        g.m_280056_(font, info, SV_X + 160, HEX_Y + 3, 0xFF667788, false);

        // ── Gradient controls (Name mode only) ─────────────────────────────
        if (currentMode == MODE_NAME) {
            int gy = GRAD_Y;
            // The toggle button is already at gy, so offset content below it
            if (useGradient) {
                // The second picker starts 18 px below GRAD_Y, i.e. at 194; tryGradSVPick and
                // tryGradHuePick use 194 and 248 as literals, so changing GRAD_Y or these offsets
                // means changing them too.
                int grad2Y = gy + 18;
                g.m_280056_(font, "Gradient Color 2:", SV_X, grad2Y - 9, 0xFF889AAA, false);

                // Gradient SV square (smaller: 50x50)
                int gsvSize = 50;
                // Only the square's size differs from the main picker; drawSVSquareCustom is given
                // gradHue instead of hue.
                int gsvX = SV_X, gsvY = grad2Y;
                drawSVSquareCustom(g, gsvX, gsvY, gsvSize, gradHue);
                int gcvX = gsvX + (int) (gradSat * (gsvSize - 1));
                int gcvY = gsvY + (int) ((1f - gradVal) * (gsvSize - 1));
                drawCrosshair(g, gcvX, gcvY);
                g.m_280637_(gsvX - 1, gsvY - 1, gsvSize + 2, gsvSize + 2, 0xFF445566);

                // Gradient hue bar (below SV square)
                int ghueW = w - 20;
                // 194 + 50 + 4 = 248, the value tryGradHuePick tests against.
                int ghueY = gsvY + gsvSize + 4;
                // Drawn 8 px tall (HUE_H - 2), thinner than the main bar.
                drawHueBar(g, SV_X, ghueY, ghueW, HUE_H - 2);
                int ghcX = SV_X + (int) (gradHue / 360f * (ghueW - 1));
                g.m_280509_(ghcX - 1, ghueY - 1, ghcX + 2, ghueY + HUE_H - 1, 0xFF000000);
                g.m_280509_(ghcX,     ghueY,     ghcX + 1, ghueY + HUE_H - 2, 0xFFFFFFFF);
                g.m_280637_(SV_X - 1, ghueY - 1, ghueW + 2, HUE_H, 0xFF445566);

                // Gradient color preview swatch
                int gc2 = 0xFF000000 | (gradR2 << 16) | (gradG2 << 8) | gradB2;
                // Solid swatch of the second colour, 8 px right of the square, with its hex code
                // written below.
                g.m_280509_(gsvX + gsvSize + 8, gsvY, gsvX + gsvSize + 8 + 30, gsvY + 20, gc2);
                g.m_280637_(gsvX + gsvSize + 8, gsvY, 30, 20, 0xBBFFFFFF);
                g.m_280056_(font, String.format("#%02X%02X%02X", gradR2, gradG2, gradB2),
                    gsvX + gsvSize + 8, gsvY + 22, 0xFF667788, false);

                // Gradient preview bar (full-width gradient between color 1 and color 2)
                int gpY = ghueY + HUE_H + 4;
                // The label takes the first 10 px; the bar itself starts below it.
                g.m_280056_(font, "Preview:", SV_X, gpY, 0xFF889AAA, false);
                gpY += 10;
                int gpW = w - 20;
                int c1rgb = 0xFF000000 | (modeRGB[MODE_NAME][0] << 16)
                           | (modeRGB[MODE_NAME][1] << 8) | modeRGB[MODE_NAME][2];
                int c2rgb = 0xFF000000 | (gradR2 << 16) | (gradG2 << 8) | gradB2;
                for (int i = 0; i < gpW; i++) {
                    // Same interpolation as the header strip but over the full width, t = i / (gpW
                    // - 1).
                    float t = (float) i / (gpW - 1);
                    int blended = lerpColor(c1rgb, c2rgb, t);
                    g.m_280509_(SV_X + i, gpY, SV_X + i + 1, gpY + 10, blended);
                }
                g.m_280637_(SV_X - 1, gpY - 1, gpW + 2, 12, 0xFF445566);
            }
        }

        // Apply feedback flash
        if (applyFeedbackTicks > 0) {
            // f falls from 1 to 0.05 as the counter goes from 20 to 1, so the overlay alpha f*60
            // fades from 60 to 3.
            float f = applyFeedbackTicks / 20f;
            // Shift and & bind tighter than |, so this is the alpha in the top byte ORed with the
            // accent's RGB.
            g.m_280509_(4, 2, w - 4, 24, (int) (f * 60) << 24 | accentRGB & 0x00FFFFFF);
            g.m_280056_(font, "\u2713 Applied!", w / 2 - 20, 172, 0xFF88FF88, false);
        }
    }

    // ── Colour drawing helpers ───────────────────────────────────────────────

    private void drawSVSquare(GuiGraphics g, int x, int y, int size) {
        // Uses the selected mode's hue.
        drawSVSquareCustom(g, x, y, size, hue);
    }

    /** Draw a SV (saturation/value) square for a given hue value. */
    private void drawSVSquareCustom(GuiGraphics g, int x, int y, int size, float h) {
        // Fills 2x2 blocks; the 80 px square becomes 40x40 blocks, each coloured from its top-left
        // pixel.
        int step = 2;
        for (int sy = 0; sy < size; sy += step) {
            // v is 1 on the top row and 0 on row size-1, the same mapping trySVPick uses.
            float v = 1f - (float) sy / (size - 1);
            for (int sx = 0; sx < size; sx += step) {
                float s = (float) sx / (size - 1);
                int rgb = hsvToRgbInt(h, s, v);
                g.m_280509_(x + sx, y + sy, x + sx + step, y + sy + step, 0xFF000000 | rgb);
            }
        }
    }

    private void drawHueBar(GuiGraphics g, int x, int y, int w, int h) {
        for (int px = 0; px < w; px++) {
            // Dividing by w - 1 makes the last column exactly 360 degrees, which hsvToRgbInt wraps
            // back to red like column 0.
            float h360 = (float) px / (w - 1) * 360f;
            int rgb = hsvToRgbInt(h360, 1f, 1f);
            g.m_280509_(x + px, y, x + px + 1, y + h, 0xFF000000 | rgb);
        }
    }

    private void drawCrosshair(GuiGraphics g, int cx, int cy) {
        // Black arms reach 4 px from the centre and white ones 3 px are drawn over them, leaving
        // one dark pixel past each white tip.
        g.m_280509_(cx - 4, cy,     cx + 5, cy + 1, 0xFF000000);
        g.m_280509_(cx,     cy - 4, cx + 1, cy + 5, 0xFF000000);
        g.m_280509_(cx - 3, cy,     cx + 4, cy + 1, 0xFFFFFFFF);
        g.m_280509_(cx,     cy - 3, cx + 1, cy + 4, 0xFFFFFFFF);
    }

    // ── Input (convert MC coords → content-local coords) ─────────────────────

    private double toContentX_click(double mouseX) {
        // Returned unchanged; click positions are converted only on the y axis, by
        // CONTENT_TOP_INSET.
        return mouseX;
    }

    private double toContentY_click(double mouseY) {
        return mouseY - CONTENT_TOP_INSET;
    }

    private double toContentX_drag(double mouseX) {
        // Drag positions are converted against the recorded render origin on both axes.
        return mouseX - renderOriginX;
    }

    private double toContentY_drag(double mouseY) {
        return mouseY - renderOriginY;
    }

    @Override
    public void mouseClicked(double mouseX, double mouseY, int button) {
        double cx = toContentX_click(mouseX);
        double cy = toContentY_click(mouseY);

        // Only the left button picks; the first picker containing the point wins and returns
        // before the superclass sees the click.
        if (button == 0) {
            if (trySVPick(cx, cy))  { draggingSV = true;  return; }
            if (tryHuePick(cx, cy)) { draggingHue = true; return; }
            // The second picker is hit-tested only while it is drawn.
            if (currentMode == MODE_NAME && useGradient) {
                if (tryGradSVPick(cx, cy))  { draggingGradSV  = true; return; }
                if (tryGradHuePick(cx, cy)) { draggingGradHue = true; return; }
            }
        }
        // Let widgets handle buttons, sliders, etc.
        super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void mouseDragged(double mouseX, double mouseY, int button,
                             double dx, double dy) {
        if (button != 0) return;
        double cx = toContentX_drag(mouseX);
        double cy = toContentY_drag(mouseY);

        // A click sets at most one flag, so this chain just sends the drag to the picker that was
        // clicked.
        if (draggingSV)      { trySVPick(cx, cy); return; }
        if (draggingHue)     { tryHuePick(cx, cy); return; }
        if (draggingGradSV)  { tryGradSVPick(cx, cy); return; }
        if (draggingGradHue) { tryGradHuePick(cx, cy); return; }
    }

    @Override
    public void mouseReleased(double mouseX, double mouseY, int button) {
        // Clears every drag state whatever button was released.
        draggingSV = draggingHue = draggingGradSV = draggingGradHue = false;
        super.mouseReleased(mouseX, mouseY, button);
    }

    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Never consumes scroll input.
        return false;
    }

    /** Pick a SV-square colour. Coordinates are content-local. */
    private boolean trySVPick(double localX, double localY) {
        // The bounds check keeps lx and ly in 0..79, so the clamps below only guard against float
        // rounding.
        int lx = (int) localX - SV_X, ly = (int) localY - SV_Y;
        if (lx < 0 || ly < 0 || lx >= SV_SIZE || ly >= SV_SIZE) return false;
        // Example: lx=39 gives sat 39/79 ≈ 0.49, and ly=0 gives val 1.
        sat = Mth.m_14036_((float) lx / (SV_SIZE - 1), 0f, 1f);
        val = Mth.m_14036_(1f - (float) ly / (SV_SIZE - 1), 0f, 1f);
        // Writes the new colour into the selected slot; refreshHex then updates the text and
        // lastHexValue so the next tick's parse does not reload HSV.
        hsvToRgbMode();
        refreshHex();
        return true;
    }

    /** Pick a hue value. Coordinates are content-local. */
    private boolean tryHuePick(double localX, double localY) {
        int w = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        int hueW = w - 20;
        int lx = (int) localX - SV_X, ly = (int) localY - HUE_Y;
        // Accepts the full bar width and a band from 4 px above to 3 px below the 10 px bar, an 18
        // px tall hit area.
        if (lx < 0 || lx >= hueW || ly < -4 || ly >= HUE_H + 4) return false;
        // The left column maps to 0 degrees and column hueW - 1 to 360.
        hue = Mth.m_14036_((float) lx / (hueW - 1) * 360f, 0f, 360f);
        hsvToRgbMode();
        refreshHex();
        return true;
    }

    // ── Gradient color picking ──────────────────────────────────────────────

    /** Pick a gradient-color-2 SV-square value. Coordinates are content-local. */
    private boolean tryGradSVPick(double localX, double localY) {
        int gsvSize = 50;
        int gsvX = SV_X, gsvY = 194;  // gradient section starts after mode+grad_y offset
        int lx = (int) localX - gsvX, ly = (int) localY - gsvY;
        // A 50 px square, so sat and val change by 1/49 per pixel.
        if (lx < 0 || ly < 0 || lx >= gsvSize || ly >= gsvSize) return false;
        gradSat = Mth.m_14036_((float) lx / (gsvSize - 1), 0f, 1f);
        gradVal = Mth.m_14036_(1f - (float) ly / (gsvSize - 1), 0f, 1f);
        // Unlike the main picker there is no hex refresh; the second colour has no text field.
        gradHSVToRGB();
        return true;
    }

    /** Pick a gradient-color-2 hue value. Coordinates are content-local. */
    private boolean tryGradHuePick(double localX, double localY) {
        int w = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        int ghueW = w - 20;
        int gsvSize = 50;
        int ghueY = 194 + gsvSize + 4;  // matches drawCustom offset
        int lx = (int) localX - SV_X, ly = (int) localY - ghueY;
        // Hit band from 4 px above to 11 px below the top of the 8 px bar.
        if (lx < 0 || lx >= ghueW || ly < -4 || ly >= 12) return false;
        gradHue = Mth.m_14036_((float) lx / (ghueW - 1) * 360f, 0f, 360f);
        gradHSVToRGB();
        return true;
    }

    // ── Apply ─────────────────────────────────────────────────────────────────

    private void applyAllColors() {
        // Parse the hex field once more before sending
        if (hexInput != null) {
            // Re-reads the field without the lastHexValue check, so valid text always wins;
            // invalid text leaves the triplet as it is.
            try {
                String raw = hexInput.m_94155_().trim();
                if (raw.startsWith("#")) raw = raw.substring(1);
                if (raw.length() == 6) {
                    int v = Integer.parseInt(raw, 16);
                    modeRGB[currentMode][0] = (v >> 16) & 0xFF;
                    modeRGB[currentMode][1] = (v >> 8) & 0xFF;
                    modeRGB[currentMode][2] = v & 0xFF;
                    loadHSVFromMode();
                }
            } catch (NumberFormatException ignored) {}
        }

        // Send ALL colours to server in one packet
        JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ColorSyncMessage(
            modeRGB[MODE_ACCENT][0], modeRGB[MODE_ACCENT][1], modeRGB[MODE_ACCENT][2],
            modeRGB[MODE_FRAME][0],  modeRGB[MODE_FRAME][1],  modeRGB[MODE_FRAME][2],
            modeRGB[MODE_NAME][0],   modeRGB[MODE_NAME][1],   modeRGB[MODE_NAME][2],
            gradR2, gradG2, gradB2,
            useGradient,
            modeRGB[MODE_CE][0],     modeRGB[MODE_CE][1],     modeRGB[MODE_CE][2]
        ));

        // Local capability update for instant local feedback
        if (minecraft != null && minecraft.f_91074_ != null) {
            // Mirrors field for field the values just sent, so they take effect locally at once;
            // with no capability present nothing changes locally.
            minecraft.f_91074_.getCapability(
                JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null
            ).ifPresent(cap -> {
                cap.menuAccentR = modeRGB[MODE_ACCENT][0];
                cap.menuAccentG = modeRGB[MODE_ACCENT][1];
                cap.menuAccentB = modeRGB[MODE_ACCENT][2];
                cap.frameColorR = modeRGB[MODE_FRAME][0];
                cap.frameColorG = modeRGB[MODE_FRAME][1];
                cap.frameColorB = modeRGB[MODE_FRAME][2];
                cap.nameColorR  = modeRGB[MODE_NAME][0];
                cap.nameColorG  = modeRGB[MODE_NAME][1];
                cap.nameColorB  = modeRGB[MODE_NAME][2];
                cap.nameColorR2 = gradR2;
                cap.nameColorG2 = gradG2;
                cap.nameColorB2 = gradB2;
                cap.useNameGradient = useGradient;
                cap.ceColorR    = modeRGB[MODE_CE][0];
                cap.ceColorG    = modeRGB[MODE_CE][1];
                cap.ceColorB    = modeRGB[MODE_CE][2];
            });
        }

        // Only the accent colour goes to the theme registry.
        JJKUThemeRegistry.setCustomColor(modeRGB[MODE_ACCENT][0], modeRGB[MODE_ACCENT][1],
                modeRGB[MODE_ACCENT][2]);

        // Starts the confirmation flash that tick counts down and drawCustom fades.
        applyFeedbackTicks = 20;
    }

    // ── HSV helpers ──────────────────────────────────────────────────────────

    /** Load HSV from the current mode's RGB. */
    private void loadHSVFromMode() {
        int[] rgb = modeRGB[currentMode];
        float r  = rgb[0] / 255f;
        float gr = rgb[1] / 255f;
        float b  = rgb[2] / 255f;
        // For (255,140,0): max 1, min 0, delta 1, so val 1, sat 1 and hue 60 * 140/255 ≈ 32.9.
        float max = Math.max(r, Math.max(gr, b));
        float min = Math.min(r, Math.min(gr, b));
        float delta = max - min;

        val = max;
        // Black (max 0) gets sat 0, avoiding a division by zero.
        sat = max == 0 ? 0 : delta / max;
        // Greys have no defined hue, so 0 is used; the red branch can go negative, e.g.
        // (255,0,128) gives about -30.1, which the last step wraps to 329.9.
        if (delta == 0)          hue = 0;
        else if (max == r)       hue = 60f * (((gr - b) / delta) % 6f);
        else if (max == gr)      hue = 60f * (((b - r) / delta) + 2f);
        else                     hue = 60f * (((r - gr) / delta) + 4f);
        if (hue < 0) hue += 360f;
    }

    /** Convert current HSV to RGB and store into the current mode slot. */
    private void hsvToRgbMode() {
        // Channels are truncated to whole bytes, so HSV to RGB and back may not give the same hue.
        int rgb = hsvToRgbInt(hue, sat, val);
        modeRGB[currentMode][0] = (rgb >> 16) & 0xFF;
        modeRGB[currentMode][1] = (rgb >> 8)  & 0xFF;
        modeRGB[currentMode][2]  = rgb & 0xFF;
    }

    /** Load HSV from gradient-color-2 RGB. */
    private void loadGradHSV() {
        // Same conversion as loadHSVFromMode, applied to the second gradient colour and writing
        // the grad* fields.
        float r  = gradR2 / 255f;
        float gr = gradG2 / 255f;
        float b  = gradB2 / 255f;
        float max = Math.max(r, Math.max(gr, b));
        float min = Math.min(r, Math.min(gr, b));
        float delta = max - min;

        gradVal = max;
        gradSat = max == 0 ? 0 : delta / max;
        if (delta == 0)          gradHue = 0;
        else if (max == r)       gradHue = 60f * (((gr - b) / delta) % 6f);
        else if (max == gr)      gradHue = 60f * (((b - r) / delta) + 2f);
        else                     gradHue = 60f * (((r - gr) / delta) + 4f);
        if (gradHue < 0) gradHue += 360f;
    }

    /** Convert gradient HSV to RGB and store into gradR2/gradG2/gradB2. */
    private void gradHSVToRGB() {
        // Overwrites the stored second colour; only Apply sends it.
        int rgb = hsvToRgbInt(gradHue, gradSat, gradVal);
        gradR2 = (rgb >> 16) & 0xFF;
        gradG2 = (rgb >> 8)  & 0xFF;
        gradB2 = rgb & 0xFF;
    }

    static int hsvToRgbInt(float h, float s, float v) {
        // Zero or negative saturation goes straight to grey, e.g. v=0.5 gives 127 in each channel.
        if (s <= 0f) { int grey = (int)(v * 255); return (grey << 16) | (grey << 8) | grey; }
        // h % 360 maps 360 back to 0, so for hues in 0..360 hh is in [0,6) and i names one of six
        // 60-degree sectors, with ff the position inside it.
        float hh = (h % 360f) / 60f;
        int   i  = (int) hh;
        float ff = hh - i;
        float p  = v * (1f - s), q = v * (1f - s * ff), t = v * (1f - s * (1f - ff));
        float r, gr, b;
        // Example h=30, s=1, v=1: hh 0.5, i 0, ff 0.5, p 0, t 0.5, so sector 0 gives (255,127,0).
        switch (i) {
            case 0  -> { r = v; gr = t; b = p; }
            case 1  -> { r = q; gr = v; b = p; }
            case 2  -> { r = p; gr = v; b = t; }
            case 3  -> { r = p; gr = q; b = v; }
            case 4  -> { r = t; gr = p; b = v; }
            // Also covers sector 5, 300 to 360 degrees.
            default -> { r = v; gr = p; b = q; }
        }
        // Channels are truncated, never rounded: v=1 gives 255 but 0.999 gives 254.
        return ((int)(r*255) << 16) | ((int)(gr*255) << 8) | (int)(b*255);
    }

    // ── Hex refresh ──────────────────────────────────────────────────────────

    private void refreshHex() {
        int[] rgb = modeRGB[currentMode];
        String hex = String.format("#%02X%02X%02X", rgb[0], rgb[1], rgb[2]);
        if (hexInput != null) hexInput.m_94144_(hex);
        // Records the value just displayed so parseHexInput treats the field as unchanged.
        lastHexValue = (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
    }

    // ── Utility ──────────────────────────────────────────────────────────────

    private static int lerpColor(int c1, int c2, float t) {
        // Blends all four channels linearly and truncates: t=0 returns c1, t=1 returns c2, and
        // t=0.5 between 0xFF000000 and 0xFFFFFFFF gives 0xFF7F7F7F.
        int a = (int) (((c1 >> 24) & 0xFF) * (1 - t) + ((c2 >> 24) & 0xFF) * t);
        int r = (int) (((c1 >> 16) & 0xFF) * (1 - t) + ((c2 >> 16) & 0xFF) * t);
        int g = (int) (((c1 >> 8) & 0xFF) * (1 - t) + ((c2 >> 8) & 0xFF) * t);
        int b = (int) ((c1 & 0xFF) * (1 - t) + (c2 & 0xFF) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
