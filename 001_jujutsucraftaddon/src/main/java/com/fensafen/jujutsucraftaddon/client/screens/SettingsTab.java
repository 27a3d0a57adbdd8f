/*
 * Provides the colour-settings tab of the jujutsu menu, where the player edits four colours (menu
 * accent, frame, name and cursed-energy bar) plus an optional second name colour for a gradient.
 * Each mode's colour lives as RGB in modeRGB, and the selected mode is mirrored into hue/sat/val
 * for the picker; every edit through the SV field, hue bar, presets or hex box converts between
 * the two forms and then refreshes the other. Widgets are created once in addWidgets at position
 * 0,0 and are moved each tick relative to the origin that drawContents records. drawCustom paints
 * all visuals itself. Apply sends every colour to the server, copies it into the local player
 * capability and pushes the accent to the theme registry.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.gui.JJKUThemeRegistry;
import com.fensafen.jujutsucraftaddon.network.ColorSyncMessage;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Items;

public class SettingsTab extends JJKTab {
	private static final Component TITLE = Component.m_237115_("jjku.settings_tab.title");
	private static final int MODE_ACCENT = 0;
	private static final int MODE_FRAME = 1;
	private static final int MODE_NAME = 2;
	private static final int MODE_CE = 3;
	private static final String[] MODE_LABELS = new String[]{"Accent", "Frame", "Name", "CE"};
	/**
	 * Index into modeRGB and MODE_LABELS for the colour being edited; the tab opens on the
	 * cursed-energy colour.
	 */
	private int currentMode = MODE_CE;
	private static final int MODE_BTN_Y = 28;
	private static final int MODE_BTN_W = 40;
	private static final int MODE_BTN_H = 14;
	private static final int PRE_X = 100;
	private static final int PRE_Y = 50;
	private static final int PRE_W = 18;
	private static final int PRE_H = 18;
	private static final int PRE_GAP = 3;
	private static final int PRE_COLS = 2;
	private static final int HEX_Y = 154;
	private static final int GRAD_Y = 176;
	private static final int[][] PRESETS = new int[][]{{255, 140, 0}, {70, 130, 255}, {220, 50, 50}, {255, 200, 50}, {50, 200, 80}, {160, 80, 220}, {220, 220, 220}, {255, 120, 180}};
	private static final String[] PRESET_NAMES = new String[]{"Orange", "Blue", "Red", "Gold", "Green", "Purple", "White", "Pink"};
	/**
	 * One {r, g, b} row per mode, indexed by the MODE_* constants, each channel 0..255; addWidgets
	 * replaces every row before anything reads them.
	 */
	private final int[][] modeRGB = new int[4][3];
	/**
	 * Second colour of the name gradient, kept apart from modeRGB because it has no mode of its
	 * own; these start values survive only when addWidgets finds no player.
	 */
	private int gradR2 = 255;
	private int gradG2 = 170;
	private int gradB2 = 0;
	private boolean useGradient = false;
	/**
	 * HSV view of the current mode's colour: hue in degrees 0..360, sat and val in 0..1;
	 * loadHSVFromMode refills it on every mode or RGB change.
	 */
	private float hue = 30.0F;
	private float sat = 1.0F;
	private float val = 1.0F;
	private boolean draggingSV = false;
	private boolean draggingHue = false;
	/**
	 * HSV view of the second gradient colour, edited only by the gradient editor and converted
	 * back through gradHSVToRGB.
	 */
	private float gradHue = 30.0F;
	private float gradSat = 1.0F;
	private float gradVal = 1.0F;
	private boolean draggingGradSV = false;
	private boolean draggingGradHue = false;
	/**
	 * Counts down once per tick from 20 after Apply, driving the fading banner and the "Applied!"
	 * text in place of the RGB readout.
	 */
	private int applyFeedbackTicks = 0;
	/**
	 * Last hex value that was turned into RGB, so parseHexInput converts unchanged text only once;
	 * -1 lies outside every 24-bit value, so the first valid text always counts as new.
	 */
	private int lastHexValue = -1;
	/**
	 * Screen offset of the tab contents from the latest drawContents call; tick places widgets
	 * with it and drags subtract it.
	 */
	private int renderOriginX;
	private int renderOriginY;
	private final Button[] modeBtns = new Button[4];
	private final Button[] presetBtns = new Button[PRESETS.length];
	private EditBox hexInput;
	private Button applyBtn;
	private Button gradientToggleBtn;
	private static final int SECTION_Y = 31;
	private static final int BODY_Y = 44;
	private static final int MARGIN = 8;
	private static final int COL_GAP = 8;
	private static final int PRESET_GAP = 3;

	/**
	 * Uses a fixed item stack as the tab icon and the translated title; the final false is passed
	 * through to JJKTab unchanged.
	 */
	public SettingsTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType type, int index, int page) {
		super(minecraft, screen, type, index, page, Items.f_42351_.m_7968_(), TITLE, false);
	}

	@Override
	public void drawContents(GuiGraphics pGuiGraphics, int pX, int pY) {
		// Stored before calling super so that the next tick can position widgets using this
		// frame's origin.
		this.renderOriginX = pX;
		this.renderOriginY = pY;
		super.drawContents(pGuiGraphics, pX, pY);
	}

	@Override
	public Component getSubtitle() {
		return Component.m_237115_("jjku.settings_tab.subtitle");
	}

	@Override
	public Component getStatusText() {
		return Component.m_237119_();
	}

	@Override
	public Component getHintText() {
		return Component.m_237115_("jjku.settings_tab.hint");
	}

	@Override
	public void addWidgets() {
		if (this.minecraft != null && this.minecraft.f_91074_ != null) {
			// A missing capability yields a fresh PlayerVariables, so the fields are read from its
			// defaults instead of failing.
			JujutsucraftaddonModVariables.PlayerVariables cap = (this.minecraft.f_91074_)
					.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
			this.modeRGB[MODE_ACCENT] = new int[]{cap.menuAccentR, cap.menuAccentG, cap.menuAccentB};
			this.modeRGB[MODE_FRAME] = new int[]{cap.frameColorR, cap.frameColorG, cap.frameColorB};
			this.modeRGB[MODE_NAME] = new int[]{cap.nameColorR, cap.nameColorG, cap.nameColorB};
			this.modeRGB[MODE_CE] = new int[]{cap.ceColorR, cap.ceColorG, cap.ceColorB};
			this.gradR2 = cap.nameColorR2;
			this.gradG2 = cap.nameColorG2;
			this.gradB2 = cap.nameColorB2;
			this.useGradient = cap.useNameGradient;
		} else {
			// Defaults for when no player exists; the gradient colour and flag keep their field
			// start values.
			this.modeRGB[MODE_ACCENT] = new int[]{255, 140, 0};
			this.modeRGB[MODE_FRAME] = new int[]{100, 68, 170};
			this.modeRGB[MODE_NAME] = new int[]{255, 255, 255};
			this.modeRGB[MODE_CE] = new int[]{64, 224, 230};
		}

		// Both HSV views must be built before any widget callback or draw call reads them.
		this.loadHSVFromMode();
		this.loadGradHSV();

		int i;
		for (i = 0; i < 4; ++i) {
			// Copied into a local because the lambda cannot capture the changing loop variable.
			int mode = i;
			int[] rect = this.modeRect(i);
			this.modeBtns[i] = Button.m_253074_(Component.m_237119_(), (b) -> this.switchMode(mode)).m_252987_(0, 0, rect[2],
					rect[3]).build(JujutsuMenuScreen::menuButton);
			this.modeBtns[i].m_93650_(0.0F);
			this.addRenderableWidget(this.modeBtns[i]);
		}

		for (i = 0; i < PRESETS.length; ++i) {
			int idx = i;
			int[] rect = this.presetRect(i);
			this.presetBtns[i] = Button.m_253074_(Component.m_237119_(), (b) -> {
				// A new array replaces the mode's row, so PRESETS itself is never changed by later
				// edits to modeRGB.
				this.modeRGB[this.currentMode] = new int[]{PRESETS[idx][0], PRESETS[idx][1], PRESETS[idx][2]};
				this.loadHSVFromMode();
				this.refreshHex();
			}).m_252987_(0, 0, rect[2], rect[3]).build(JujutsuMenuScreen::menuButton);
			this.presetBtns[i].m_93650_(0.0F);
			this.addRenderableWidget(this.presetBtns[i]);
		}

		int[] hexRect = this.hexRect();
		this.hexInput = new EditBox(this.minecraft.f_91062_, 0, 0, hexRect[2], hexRect[3], Component.m_237113_("#RRGGBB"));
		// Seven characters fit "#" plus six hex digits, matching the "#RRGGBB" form written by
		// refreshHex.
		this.hexInput.m_94199_(7);
		// Filled before the box is added so it shows the current mode's colour from the first
		// frame.
		this.refreshHex();
		this.addRenderableWidget(this.hexInput);
		int[] applyRect = this.applyRect();
		this.applyBtn = Button.m_253074_(Component.m_237119_(), (b) -> {
			this.applyAllColors();
		}).m_252987_(0, 0, applyRect[2], applyRect[3]).build(JujutsuMenuScreen::menuButton);
		this.applyBtn.m_93650_(0.0F);
		this.addRenderableWidget(this.applyBtn);
		int[] gradientRect = this.gradientToggleRect();
		this.gradientToggleBtn = Button.m_253074_(Component.m_237119_(), (b) -> {
			this.useGradient = !this.useGradient;
		}).m_252987_(0, 0, gradientRect[2], gradientRect[3]).build(JujutsuMenuScreen::menuButton);
		this.gradientToggleBtn.m_93650_(0.0F);
		this.addRenderableWidget(this.gradientToggleBtn);
	}

	/**
	 * Switching reloads hue/sat/val and the hex text from the new mode's stored RGB; nothing is
	 * carried over from the previous mode.
	 */
	private void switchMode(int mode) {
		this.currentMode = mode;
		this.loadHSVFromMode();
		this.refreshHex();
	}

	/**
	 * Four tabs 52 px wide with a 3 px gap, at x = 8 + index*55; e.g. index 3 starts at 173.
	 */
	private int[] modeRect(int index) {
		return new int[]{8 + index * 55, 14, 52, 14};
	}

	/**
	 * Bottom control row: 14 px tall and 4 px above the content bottom.
	 */
	private int actionY() {
		return JujutsuMenuScreen.getContentHeight() - 4 - 14;
	}

	/**
	 * Fills from BODY_Y down to 4 px above the hue bar, i.e. content height minus 82, but never
	 * below 64 px.
	 */
	private int svH() {
		return Math.max(64, this.hueRect()[1] - 4 - BODY_Y);
	}

	/**
	 * Caps the SV field at two thirds of the width left after 144 px of fixed space, tighter still
	 * when the gradient editor needs room. For example, an inside width of 300 gives (300-144)*2/3
	 * = 104. The result is also kept no wider than the field is tall and at least 64.
	 */
	private int svW() {
		int limit = (JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 144) * 2 / 3;
		if (this.currentMode == MODE_NAME && this.useGradient) {
			limit = Math.min(limit, (JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 243) * 2 / 3);
		}

		return Math.max(64, Math.min(this.svH(), limit));
	}

	private int[] svRect() {
		return new int[]{8, BODY_Y, this.svW(), this.svH()};
	}

	/**
	 * Presets start 8 px right of the SV field, which itself starts 8 px in.
	 */
	private int presetsX() {
		return 8 + this.svW() + 8;
	}

	/**
	 * Width is taken from the SV field's width, while presetRect takes height from its height.
	 */
	private int presetW() {
		return (this.svW() - 9) / 4;
	}

	/**
	 * Lays eight presets in two columns: column = index % 2, row = index / 2, with 3 px gaps. The
	 * height (svH - 9) / 4 fits four rows and three gaps into the SV height; e.g. svH 100 gives h
	 * 22 and rows at 44, 69, 94 and 119, the last ending at 141.
	 */
	private int[] presetRect(int index) {
		int w = this.presetW();
		int h = (this.svH() - 9) / 4;
		return new int[]{this.presetsX() + index % 2 * (w + 3), BODY_Y + index / 2 * (h + 3), w, h};
	}

	/**
	 * Hue bar sits 16 px above the action row and starts at x 32, which leaves room for its "Hue"
	 * label at x 8.
	 */
	private int[] hueRect() {
		int x = 32;
		return new int[]{x, this.actionY() - 16, JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 8 - x, 12};
	}

	private int[] hexRect() {
		return new int[]{20, this.actionY(), 80, 14};
	}

	private int[] applyRect() {
		return new int[]{106, this.actionY(), 60, 14};
	}

	/**
	 * Right-aligned on the same row as the mode tabs.
	 */
	private int[] gradientToggleRect() {
		return new int[]{JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 8 - 82, 14, 82, 14};
	}

	/**
	 * Preview starts right of the two preset columns (2*presetW + 3) plus an 8 px gap. With the
	 * gradient editor shown it gives up 104 px but keeps at least 108. drawCustom draws the
	 * preview only when the width reaches 108.
	 */
	private int[] livePreviewRect() {
		int x = this.presetsX() + 2 * this.presetW() + 3 + 8;
		int availableW = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - x - 8;
		int width = this.currentMode == MODE_NAME && this.useGradient ? Math.max(108, availableW - 104) : availableW;
		return new int[]{x, BODY_Y, width, this.svH()};
	}

	/**
	 * The gradient editor's column begins 8 px past the preview's right edge, so its position
	 * follows every preview width change.
	 */
	private int gradientEditorX() {
		int[] preview = this.livePreviewRect();
		return preview[0] + preview[2] + 8;
	}

	/**
	 * Fixed 50x50 square; its top row lines up with the main SV field at BODY_Y.
	 */
	private int[] gradSvRect() {
		return new int[]{this.gradientEditorX(), BODY_Y, 50, 50};
	}

	private int[] gradHueRect() {
		int x = this.gradientEditorX();
		return new int[]{x, 103, JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - x - 8, 8};
	}

	private int[] gradPreviewRect() {
		int x = this.gradientEditorX();
		return new int[]{x, 122, JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - x - 8, 10};
	}

	@Override
	public void tick() {
		super.tick();
		if (this.modeBtns[0] != null) {
			if (this.applyFeedbackTicks > 0) {
				--this.applyFeedbackTicks;
			}

			int ox = this.renderOriginX;
			int oy = this.renderOriginY;

			int i;
			int[] rect;
			for (i = 0; i < 4; ++i) {
				rect = this.modeRect(i);
				this.modeBtns[i].m_264152_(ox + rect[0], oy + rect[1]);
				// The selected mode's tab is made inactive so it cannot be clicked again, and
				// drawCustom paints it highlighted.
				this.modeBtns[i].f_93623_ = i != this.currentMode;
			}

			for (i = 0; i < PRESETS.length; ++i) {
				rect = this.presetRect(i);
				this.presetBtns[i].m_264152_(ox + rect[0], oy + rect[1]);
			}

			if (this.hexInput != null) {
				rect = this.hexRect();
				this.hexInput.m_264152_(ox + rect[0], oy + rect[1]);
				this.parseHexInput();
			}

			if (this.applyBtn != null) {
				rect = this.applyRect();
				this.applyBtn.m_264152_(ox + rect[0], oy + rect[1]);
			}

			if (this.gradientToggleBtn != null) {
				// The gradient toggle is visible only in Name mode; in other modes it stays hidden
				// but keeps its position.
				this.gradientToggleBtn.f_93624_ = this.currentMode == MODE_NAME;
				rect = this.gradientToggleRect();
				this.gradientToggleBtn.m_264152_(ox + rect[0], oy + rect[1]);
			}

		}
	}

	/**
	 * Runs only while the hex box has focus, so text set by refreshHex is not read back. Example:
	 * "#FF8C00" loses the "#", parses to 0xFF8C00 and gives 255, 140, 0. Text that is not exactly
	 * six digits, or not hex, changes nothing until it becomes valid.
	 */
	private void parseHexInput() {
		if (this.hexInput != null && this.hexInput.m_93696_()) {
			try {
				String raw = this.hexInput.m_94155_().trim();
				if (raw.startsWith("#")) {
					raw = raw.substring(1);
				}

				if (raw.length() == 6) {
					int v = Integer.parseInt(raw, 16);
					// Skipping unchanged values stops the HSV view from being rebuilt from the
					// same text every tick, which would undo hue edits made while the box keeps
					// focus.
					if (v != this.lastHexValue) {
						this.lastHexValue = v;
						this.modeRGB[this.currentMode][0] = v >> 16 & 255;
						this.modeRGB[this.currentMode][1] = v >> 8 & 255;
						this.modeRGB[this.currentMode][2] = v & 255;
						this.loadHSVFromMode();
					}
				}
			} catch (NumberFormatException e) {
			}

		}
	}

	@Override
	protected void drawCustom(GuiGraphics g, int x, int y) {
		if (this.minecraft != null) {
			Font font = this.minecraft.f_91062_;
			int w = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
			int[] rgb = this.modeRGB[this.currentMode];
			// Packs the current mode's colour as opaque ARGB, the form the fill calls take.
			int accentRGB = -16777216 | rgb[0] << 16 | rgb[1] << 8 | rgb[2];
			InkUi.tile(g, InkUi.CRUMPLE, -2, -2, w + 4, JujutsuMenuScreen.getContentHeight() + 4, 256, 256);
			String headerLabel = MODE_LABELS[this.currentMode].toUpperCase() + " COLOR";
			InkUi.section(g, font, headerLabel, 8, 1, w - 16);
			int pw2 = 34;
			int ph2 = 9;
			int px = w - 8 - pw2;
			int py2 = 0;
			// In Name mode with gradient on, the header swatch blends from the first to the second
			// name colour.
			if (this.currentMode == MODE_NAME && this.useGradient) {
				int c1 = -16777216 | this.modeRGB[MODE_NAME][0] << 16 | this.modeRGB[MODE_NAME][1] << 8 | this.modeRGB[MODE_NAME][2];
				int c2 = -16777216 | this.gradR2 << 16 | this.gradG2 << 8 | this.gradB2;
				JujutsuMenuScreen.fillHorizontalGradient(g, px, py2, pw2, ph2, c1, c2);
			} else {
				g.m_280509_(px, py2, px + pw2, py2 + ph2, accentRGB);
			}

			g.m_280637_(px, py2, pw2, ph2, -1515314);
			int[] svRect = this.svRect();
			int[] firstPreset = this.presetRect(0);
			int presetsW = 2 * firstPreset[2] + 3;
			InkUi.section(g, font, "Color", svRect[0], SECTION_Y, svRect[2]);
			InkUi.section(g, font, "Presets", firstPreset[0], SECTION_Y, presetsW);
			drawSVField(g, svRect[0], svRect[1], svRect[2], svRect[3], this.hue);
			// Marker position maps sat 0..1 left to right and val 1..0 top to bottom over w-1 and
			// h-1 pixels, the inverse of trySVPick.
			int cvX = svRect[0] + (int) (this.sat * (float) (svRect[2] - 1));
			int cvY = svRect[1] + (int) ((1.0F - this.val) * (float) (svRect[3] - 1));
			this.drawCrosshair(g, cvX, cvY);
			g.m_280637_(svRect[0] - 1, svRect[1] - 1, svRect[2] + 2, svRect[3] + 2, -11976138);

			int sx;
			int sy;
			for (int i = 0; i < PRESETS.length; ++i) {
				int[] presetRect = this.presetRect(i);
				sx = presetRect[0];
				sy = presetRect[1];
				int pc = -16777216 | PRESETS[i][0] << 16 | PRESETS[i][1] << 8 | PRESETS[i][2];
				// A preset is marked active only when the current mode's colour matches it
				// exactly, so any picker change clears the mark.
				boolean active = rgb[0] == PRESETS[i][0] && rgb[1] == PRESETS[i][1] && rgb[2] == PRESETS[i][2];
				boolean hovered;
				hovered = this.presetBtns[i] != null && this.presetBtns[i].m_274382_();
				int pw = presetRect[2];
				int ph = presetRect[3];
				g.m_280509_(sx, sy, sx + pw, sy + ph, pc);
				g.m_280637_(sx, sy, pw, ph, active ? -1515314 : (hovered ? -5726324 : -11976138));
				if (active) {
					g.m_280637_(sx + 1, sy + 1, pw - 2, ph - 2, -15987958);
				}
			}

			int[] hueRect = this.hueRect();
			g.m_280056_(font, "Hue", 8, hueRect[1] + 2, -5726324, false);
			drawHueBar(g, hueRect[0], hueRect[1], hueRect[2], hueRect[3]);
			// Converts hue 0..360 back to a pixel over width-1, matching tryHuePick; a dark 3 px
			// bar lies under a light 1 px line so the marker shows on any hue.
			int hcX = hueRect[0] + (int) (this.hue / 360.0F * (float) (hueRect[2] - 1));
			g.m_280509_(hcX - 1, hueRect[1] - 2, hcX + 2, hueRect[1] + hueRect[3] + 2, -16777216);
			g.m_280509_(hcX, hueRect[1] - 1, hcX + 1, hueRect[1] + hueRect[3] + 1, -1);
			g.m_280637_(hueRect[0] - 1, hueRect[1] - 1, hueRect[2] + 2, hueRect[3] + 2, -11976138);
			int[] hexRect = this.hexRect();
			// The RGB readout and the "Applied!" text share this spot to the right of Apply.
			int infoX = this.applyRect()[0] + this.applyRect()[2] + 8;
			g.m_280056_(font, "#", 8, hexRect[1] + 3, -5726324, false);
			g.m_280509_(hexRect[0], hexRect[1], hexRect[0] + hexRect[2], hexRect[1] + hexRect[3], -16448509);
			g.m_280637_(hexRect[0], hexRect[1], hexRect[2], hexRect[3], -11976138);
			// The RGB readout is hidden while the feedback text occupies its place.
			if (this.applyFeedbackTicks <= 0) {
				String info = String.format("R:%d G:%d B:%d", rgb[0], rgb[1], rgb[2]);
				g.m_280056_(font, info, infoX, hexRect[1] + 3, -5726324, false);
			}

			int[] previewRect = this.livePreviewRect();
			if (previewRect[2] >= 108) {
				InkUi.section(g, font, "Preview", previewRect[0], SECTION_Y, previewRect[2]);
				this.drawLivePreview(g, font, previewRect[0], previewRect[1], previewRect[2], previewRect[3]);
			}

			// Second-colour editor for the name gradient: an SV square, a swatch with its hex
			// code, a hue bar and a strip blending the first into the second colour.
			if (this.currentMode == MODE_NAME && this.useGradient) {
				int[] gradSv = this.gradSvRect();
				g.m_280056_(font, "Gradient 2", gradSv[0], SECTION_Y, -5726324, false);
				drawSVSquareCustom(g, gradSv[0], gradSv[1], gradSv[2], this.gradHue);
				int gcvX = gradSv[0] + (int) (this.gradSat * (float) (gradSv[2] - 1));
				int gcvY = gradSv[1] + (int) ((1.0F - this.gradVal) * (float) (gradSv[3] - 1));
				this.drawCrosshair(g, gcvX, gcvY);
				g.m_280637_(gradSv[0] - 1, gradSv[1] - 1, gradSv[2] + 2, gradSv[3] + 2, -12298906);
				int gc2 = -16777216 | this.gradR2 << 16 | this.gradG2 << 8 | this.gradB2;
				int swatchX = gradSv[0] + gradSv[2] + 8;
				g.m_280509_(swatchX, gradSv[1], swatchX + 30, gradSv[1] + 20, gc2);
				g.m_280637_(swatchX, gradSv[1], 30, 20, -1140850689);
				g.m_280056_(font, String.format("#%02X%02X%02X", this.gradR2, this.gradG2, this.gradB2),
						gradSv[0] + gradSv[2] + 2, gradSv[1] + 23, -10061944, false);
				int[] gradHue = this.gradHueRect();
				drawHueBar(g, gradHue[0], gradHue[1], gradHue[2], gradHue[3]);
				int ghcX = gradHue[0] + (int) (this.gradHue / 360.0F * (float) (gradHue[2] - 1));
				g.m_280509_(ghcX - 1, gradHue[1] - 1, ghcX + 2, gradHue[1] + gradHue[3] + 1, -16777216);
				g.m_280509_(ghcX, gradHue[1], ghcX + 1, gradHue[1] + gradHue[3], -1);
				g.m_280637_(gradHue[0] - 1, gradHue[1] - 1, gradHue[2] + 2, gradHue[3] + 2, -12298906);
				int[] gradPreview = this.gradPreviewRect();
				int c1 = -16777216 | this.modeRGB[MODE_NAME][0] << 16 | this.modeRGB[MODE_NAME][1] << 8 | this.modeRGB[MODE_NAME][2];
				JujutsuMenuScreen.fillHorizontalGradient(g, gradPreview[0], gradPreview[1], gradPreview[2],
						gradPreview[3], c1, gc2);
				g.m_280637_(gradPreview[0] - 1, gradPreview[1] - 1, gradPreview[2] + 2, gradPreview[3] + 2, -12298906);
			}

			// Mode tabs are painted by hand: the selected tab gets a filled face, a 2 px bottom
			// bar and centred text, while the others use InkUi.button with the hover flag.
			for (int mi = 0; mi < 4; ++mi) {
				int[] modeRect = this.modeRect(mi);
				sx = modeRect[0];
				sy = modeRect[1];
				boolean sel = mi == this.currentMode;
				boolean hov = this.modeBtns[mi] != null && this.modeBtns[mi].m_274382_();
				String ml = MODE_LABELS[mi];
				if (sel) {
					g.m_280509_(sx, sy, sx + modeRect[2], sy + modeRect[3], -1515314);
					g.m_280509_(sx, sy + modeRect[3] - 2, sx + modeRect[2], sy + modeRect[3], -4905446);
					g.m_280056_(font, ml, sx + (modeRect[2] - font.m_92895_(ml)) / 2, sy + 3, -15987958, false);
				} else {
					InkUi.button(g, font, ml, sx, sy, modeRect[2], modeRect[3], hov ? 1.0F : 0.0F);
				}
			}

			boolean apHov = this.applyBtn != null && this.applyBtn.m_274382_();
			int[] applyRect = this.applyRect();
			InkUi.button(g, font, "Apply", applyRect[0], applyRect[1], applyRect[2], applyRect[3], apHov ? 1.0F : 0.0F);
			if (this.currentMode == MODE_NAME) {
				boolean gHov = this.gradientToggleBtn != null && this.gradientToggleBtn.m_274382_();
				int[] gradientRect = this.gradientToggleRect();
				InkUi.button(g, font, this.useGradient ? "Gradient: ON" : "Gradient: OFF", gradientRect[0], gradientRect[1],
						gradientRect[2], gradientRect[3], gHov ? 1.0F : 0.0F);
			}

			if (this.applyFeedbackTicks > 0) {
				// Fades with the countdown: at 20 ticks the banner alpha is 60, at 10 it is 30,
				// reaching 0 when the counter ends.
				float f = (float) this.applyFeedbackTicks / 20.0F;
				g.m_280509_(8, 0, w - 8, 11, (int) (f * 60.0F) << 24 | accentRGB & 16777215);
				g.m_280056_(font, "✓ Applied!", infoX, hexRect[1] + 3, -1054244, false);
			}
		}

	}

	@Override
	public void drawOverlay(GuiGraphics graphics, int pX, int pY, int mouseX, int mouseY) {
		if (this.minecraft != null) {
			for(int i = 0; i < this.presetBtns.length; ++i) {
				if (this.presetBtns[i] != null && this.presetBtns[i].m_274382_()) {
					List<String> lines = List.of(PRESET_NAMES[i]);
					int[] preview = this.livePreviewRect();
					InkUi.note(graphics, this.minecraft.f_91062_, lines, pX + preview[0] + 4,
							pY + JujutsuMenuScreen.getContentTopInset() + preview[1] + preview[3] - InkUi.noteHeight(lines) - 4);
					break;
				}
			}
		}

	}

	/**
	 * Draws a mock menu panel from all stored colours at once, not just the current mode's, so
	 * every edit shows against the others.
	 */
	private void drawLivePreview(GuiGraphics g, Font font, int x, int y, int w, int h) {
		int accent = 0xFF000000 | this.modeRGB[MODE_ACCENT][0] << 16 | this.modeRGB[MODE_ACCENT][1] << 8 | this.modeRGB[MODE_ACCENT][2];
		int frame = 0xFF000000 | this.modeRGB[MODE_FRAME][0] << 16 | this.modeRGB[MODE_FRAME][1] << 8 | this.modeRGB[MODE_FRAME][2];
		int name1 = 0xFF000000 | this.modeRGB[MODE_NAME][0] << 16 | this.modeRGB[MODE_NAME][1] << 8 | this.modeRGB[MODE_NAME][2];
		int name2 = 0xFF000000 | this.gradR2 << 16 | this.gradG2 << 8 | this.gradB2;
		int ce = 0xFF000000 | this.modeRGB[MODE_CE][0] << 16 | this.modeRGB[MODE_CE][1] << 8 | this.modeRGB[MODE_CE][2];
		g.m_280509_(x, y, x + w, y + h, -15987958);
		// One-pixel bands above and below the frame at alpha 70 soften its edge.
		g.m_280509_(x - 1, y - 1, x + w + 1, y, withA(frame, 70));
		g.m_280509_(x - 1, y + h, x + w + 1, y + h + 1, withA(frame, 70));
		g.m_280637_(x, y, w, h, frame);
		// Each pair of fills adds a 6 px corner mark in the frame colour at every corner.
		g.m_280509_(x, y, x + 6, y + 1, frame);
		g.m_280509_(x, y, x + 1, y + 6, frame);
		g.m_280509_(x + w - 6, y, x + w, y + 1, frame);
		g.m_280509_(x + w - 1, y, x + w, y + 6, frame);
		g.m_280509_(x, y + h - 1, x + 6, y + h, frame);
		g.m_280509_(x, y + h - 6, x + 1, y + h, frame);
		g.m_280509_(x + w - 6, y + h - 1, x + w, y + h, frame);
		g.m_280509_(x + w - 1, y + h - 6, x + w, y + h, frame);
		int hw = w - 2;
		g.m_280509_(x + 1, y + 1, x + 1 + hw, y + 14, -15133165);
		g.m_280509_(x + 1, y + 14, x + 1 + hw, y + 15, accent);
		g.m_280056_(font, "Jujutsu menu", x + 6, y + 4, -1, false);
		g.m_280637_(x + w - 11, y + 3, 8, 8, accent);
		int nameY = y + 20;
		String demoName = "Gojo Satoru";
		if (this.useGradient) {
			int nx = x + 6;

			for(int ci = 0; ci < demoName.length(); ++ci) {
				// Each character gets its own blend step t = index / (length - 1), so the first
				// character uses name1 and the last uses name2; with an 11-character name t rises
				// by 0.1 per character. The length check guards a one-character name against
				// dividing by zero.
				float t = demoName.length() <= 1 ? 0.0F : (float)ci / (float)(demoName.length() - 1);
				String ch = String.valueOf(demoName.charAt(ci));
				g.m_280056_(font, ch, nx, nameY, lerpColor(name1, name2, t), false);
				nx += font.m_92895_(ch);
			}
		} else {
			g.m_280056_(font, demoName, x + 6, nameY, name1, false);
		}

		g.m_280056_(font, "Special Grade", x + 6, nameY + 10, -5726324, false);
		int barY = y + 51;
		int barW = w - 12;
		g.m_280056_(font, "Cursed energy", x + 6, y + 41, -5726324, false);
		g.m_280509_(x + 6, barY, x + 6 + barW, barY + 5, -16448509);
		// The cursed-energy bar is drawn at a fixed 62% fill as a sample.
		g.m_280509_(x + 6, barY, x + 6 + (int)(barW * 0.62F), barY + 5, ce);
		int cardY = y + 60;
		// The sample card is drawn only when at least 12 px fit above a 4 px bottom margin; its
		// height is capped at 34, and the inner bar needs 20.
		if (cardY + 12 <= y + h - 4) {
			int cardH = Math.min(y + h - 4 - cardY, 34);
			g.m_280509_(x + 6, cardY, x + w - 6, cardY + cardH, -15133165);
			g.m_280509_(x + 6, cardY, x + w - 6, cardY + 2, accent);
			g.m_280637_(x + 6, cardY, w - 12, cardH, withA(accent, 130));
			g.m_280056_(font, "Blue - lapse", x + 12, cardY + 4, -1, false);
			if (cardH >= 20) {
				int mbY = cardY + cardH - 6;
				g.m_280509_(x + 12, mbY, x + 12 + (w - 24), mbY + 3, -16448509);
				g.m_280509_(x + 12, mbY, x + 12 + (int)((w - 24) * 0.5F), mbY + 3, accent);
			}
		}

	}

	/**
	 * Keeps the low 24 RGB bits and puts the given alpha on top; e.g. withA(frame, 70) gives the
	 * frame colour at alpha 70 of 255.
	 */
	private static int withA(int rgb, int a) {
		return (a & 255) << 24 | rgb & 16777215;
	}

	/**
	 * Fills the field in square cells instead of single pixels to limit fill calls: step = max(2,
	 * longer side / 50), so 120 px gives 2 and 150 gives 3. Saturation runs across and value down,
	 * each spread over size-1 so both ends reach 0 and 1, and the last cell is clipped to the
	 * field edge.
	 */
	private static void drawSVField(GuiGraphics g, int x, int y, int w, int h, float hue) {
		int step = Math.max(2, Math.max(w, h) / 50);

		for(int sy = 0; sy < h; sy += step) {
			float v = 1.0F - (float)sy / (float)(h - 1);

			for(int sx = 0; sx < w; sx += step) {
				float s = (float)sx / (float)(w - 1);
				g.m_280509_(x + sx, y + sy, Math.min(x + w, x + sx + step), Math.min(y + h, y + sy + step),
						-16777216 | hsvToRgbInt(hue, s, v));
			}
		}

	}

	/**
	 * Same mapping as drawSVField with a fixed 2 px cell and no clipping at the edge, so an odd
	 * size draws one pixel past the square.
	 */
	static void drawSVSquareCustom(GuiGraphics g, int x, int y, int size, float h) {
		int step = 2;

		for(int sy = 0; sy < size; sy += step) {
			float v = 1.0F - (float)sy / (float)(size - 1);

			for(int sx = 0; sx < size; sx += step) {
				float s = (float)sx / (float)(size - 1);
				int rgb = hsvToRgbInt(h, s, v);
				g.m_280509_(x + sx, y + sy, x + sx + step, y + sy + step, -16777216 | rgb);
			}
		}

	}

	/**
	 * One column per pixel with hue spread from 0 to 360 over width-1; the last column's 360 wraps
	 * to 0 in hsvToRgbInt, so both ends show the same hue.
	 */
	static void drawHueBar(GuiGraphics g, int x, int y, int w, int h) {
		for(int px = 0; px < w; ++px) {
			float h360 = (float)px / (float)(w - 1) * 360.0F;
			int rgb = hsvToRgbInt(h360, 1.0F, 1.0F);
			g.m_280509_(x + px, y, x + px + 1, y + h, -16777216 | rgb);
		}

	}

	/**
	 * Draws a 9 px dark cross and then a 7 px light one on top, giving a marker with a dark
	 * outline.
	 */
	private void drawCrosshair(GuiGraphics g, int cx, int cy) {
		g.m_280509_(cx - 4, cy, cx + 5, cy + 1, -16777216);
		g.m_280509_(cx, cy - 4, cx + 1, cy + 5, -16777216);
		g.m_280509_(cx - 3, cy, cx + 4, cy + 1, -1);
		g.m_280509_(cx, cy - 3, cx + 1, cy + 4, -1);
	}

	/**
	 * Click coordinates are taken as given on x and shifted only by the content top inset on y,
	 * while drags subtract the full render origin; the two pairs are used for different events.
	 */
	private double toContentX_click(double mouseX) {
		return mouseX;
	}

	private double toContentY_click(double mouseY) {
		return mouseY - (double) JujutsuMenuScreen.getContentTopInset();
	}

	private double toContentX_drag(double mouseX) {
		return mouseX - (double) this.renderOriginX;
	}

	private double toContentY_drag(double mouseY) {
		return mouseY - (double) this.renderOriginY;
	}

	@Override
	public void mouseClicked(double mouseX, double mouseY, int button) {
		double cx = this.toContentX_click(mouseX);
		double cy = this.toContentY_click(mouseY);
		if (button == 0) {
			if (this.trySVPick(cx, cy)) {
				this.draggingSV = true;
				return;
			}

			if (this.tryHuePick(cx, cy)) {
				this.draggingHue = true;
				return;
			}

			if (this.currentMode == MODE_NAME && this.useGradient) {
				if (this.tryGradSVPick(cx, cy)) {
					this.draggingGradSV = true;
					return;
				}

				if (this.tryGradHuePick(cx, cy)) {
					this.draggingGradHue = true;
					return;
				}
			}
		}

		super.mouseClicked(mouseX, mouseY, button);
	}

	@Override
	public void mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
		// Only the area chosen on press is updated. A pick outside its rect returns false and
		// leaves the colour as is, so dragging past an edge holds the last in-range value.
		if (button == 0) {
			double cx = this.toContentX_drag(mouseX);
			double cy = this.toContentY_drag(mouseY);
			if (this.draggingSV) {
				this.trySVPick(cx, cy);
			} else if (this.draggingHue) {
				this.tryHuePick(cx, cy);
			} else if (this.draggingGradSV) {
				this.tryGradSVPick(cx, cy);
			} else {
				if (this.draggingGradHue) {
					this.tryGradHuePick(cx, cy);
				}

			}
		}
	}

	@Override
	public void mouseReleased(double mouseX, double mouseY, int button) {
		// Every drag flag is cleared on release of any button, so no drag outlives the press that
		// started it.
		this.draggingSV = false;
		this.draggingHue = false;
		this.draggingGradSV = false;
		this.draggingGradHue = false;
		super.mouseReleased(mouseX, mouseY, button);
	}

	/**
	 * Returning false leaves scroll events unhandled by this tab.
	 */
	public boolean mouseScrolled(double mx, double my, double sx, double sy) {
		return false;
	}

	/**
	 * Maps a point inside the SV rect to sat = lx/(w-1) and val = 1 - ly/(h-1), clamped to 0..1.
	 * It then rewrites the mode's RGB and the hex text, and returns whether the point was inside.
	 */
	private boolean trySVPick(double localX, double localY) {
		int[] rect = this.svRect();
		int lx = (int)localX - rect[0];
		int ly = (int)localY - rect[1];
		if (lx >= 0 && ly >= 0 && lx < rect[2] && ly < rect[3]) {
			this.sat = Mth.m_14036_((float)lx / (float)(rect[2] - 1), 0.0F, 1.0F);
			this.val = Mth.m_14036_(1.0F - (float)ly / (float)(rect[3] - 1), 0.0F, 1.0F);
			this.hsvToRgbMode();
			this.refreshHex();
			return true;
		} else {
			return false;
		}
	}

	private boolean tryHuePick(double localX, double localY) {
		int[] rect = this.hueRect();
		int lx = (int)localX - rect[0];
		int ly = (int)localY - rect[1];
		// Accepts points up to 4 px above or below the thin bar so it is easier to grab;
		// horizontally only the bar's own width counts.
		if (lx >= 0 && lx < rect[2] && ly >= -4 && ly < rect[3] + 4) {
			this.hue = Mth.m_14036_((float)lx / (float)(rect[2] - 1) * 360.0F, 0.0F, 360.0F);
			this.hsvToRgbMode();
			this.refreshHex();
			return true;
		} else {
			return false;
		}
	}

	private boolean tryGradSVPick(double localX, double localY) {
		int[] rect = this.gradSvRect();
		int lx = (int)localX - rect[0];
		int ly = (int)localY - rect[1];
		if (lx >= 0 && ly >= 0 && lx < rect[2] && ly < rect[3]) {
			this.gradSat = Mth.m_14036_((float)lx / (float)(rect[2] - 1), 0.0F, 1.0F);
			this.gradVal = Mth.m_14036_(1.0F - (float)ly / (float)(rect[3] - 1), 0.0F, 1.0F);
			// Only the second gradient colour changes here; the hex box keeps showing the current
			// mode's colour, so it is not refreshed.
			this.gradHSVToRGB();
			return true;
		} else {
			return false;
		}
	}

	private boolean tryGradHuePick(double localX, double localY) {
		int[] rect = this.gradHueRect();
		int lx = (int)localX - rect[0];
		int ly = (int)localY - rect[1];
		if (lx >= 0 && lx < rect[2] && ly >= -4 && ly < rect[3] + 4) {
			this.gradHue = Mth.m_14036_((float)lx / (float)(rect[2] - 1) * 360.0F, 0.0F, 360.0F);
			this.gradHSVToRGB();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Commits everything: first a focused hex box's text, even if tick has not yet read it. Then
	 * one ColorSyncMessage carries all sixteen values to the server, the same values go into the
	 * local capability at once, and the accent is applied to the theme registry.
	 */
	private void applyAllColors() {
		if (this.hexInput != null && this.hexInput.m_93696_()) {
			try {
				String raw = this.hexInput.m_94155_().trim();
				if (raw.startsWith("#")) {
					raw = raw.substring(1);
				}

				// Unlike parseHexInput there is no lastHexValue check, so the typed colour is
				// always written before sending.
				if (raw.length() == 6) {
					int v = Integer.parseInt(raw, 16);
					this.modeRGB[this.currentMode][0] = v >> 16 & 255;
					this.modeRGB[this.currentMode][1] = v >> 8 & 255;
					this.modeRGB[this.currentMode][2] = v & 255;
					this.loadHSVFromMode();
				}
			} catch (NumberFormatException e) {
			}
		}

		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ColorSyncMessage(this.modeRGB[MODE_ACCENT][0], this.modeRGB[MODE_ACCENT][1], this.modeRGB[MODE_ACCENT][2],
				this.modeRGB[MODE_FRAME][0], this.modeRGB[MODE_FRAME][1], this.modeRGB[MODE_FRAME][2], this.modeRGB[MODE_NAME][0], this.modeRGB[MODE_NAME][1],
				this.modeRGB[MODE_NAME][2], this.gradR2, this.gradG2, this.gradB2, this.useGradient, this.modeRGB[MODE_CE][0],
				this.modeRGB[MODE_CE][1], this.modeRGB[MODE_CE][2]));
		// The local copy is written directly, so the client shows the new colours without waiting
		// for the server.
		if (this.minecraft != null && this.minecraft.f_91074_ != null) {
			(this.minecraft.f_91074_).getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.ifPresent((cap) -> {
						cap.menuAccentR = this.modeRGB[MODE_ACCENT][0];
						cap.menuAccentG = this.modeRGB[MODE_ACCENT][1];
						cap.menuAccentB = this.modeRGB[MODE_ACCENT][2];
						cap.frameColorR = this.modeRGB[MODE_FRAME][0];
						cap.frameColorG = this.modeRGB[MODE_FRAME][1];
						cap.frameColorB = this.modeRGB[MODE_FRAME][2];
						cap.nameColorR = this.modeRGB[MODE_NAME][0];
						cap.nameColorG = this.modeRGB[MODE_NAME][1];
						cap.nameColorB = this.modeRGB[MODE_NAME][2];
						cap.nameColorR2 = this.gradR2;
						cap.nameColorG2 = this.gradG2;
						cap.nameColorB2 = this.gradB2;
						cap.useNameGradient = this.useGradient;
						cap.ceColorR = this.modeRGB[MODE_CE][0];
						cap.ceColorG = this.modeRGB[MODE_CE][1];
						cap.ceColorB = this.modeRGB[MODE_CE][2];
					});
		}

		JJKUThemeRegistry.setCustomColor(this.modeRGB[MODE_ACCENT][0], this.modeRGB[MODE_ACCENT][1], this.modeRGB[MODE_ACCENT][2]);
		// Twenty ticks of feedback, which drawCustom fades out.
		this.applyFeedbackTicks = 20;
	}

	/**
	 * Standard RGB-to-HSV conversion: val is the largest channel, sat is (max-min)/max (0 for
	 * black), hue comes from which channel is largest. Example: (255, 140, 0) gives val 1, sat 1
	 * and hue 60 * (140/255) ≈ 32.9. Grays get hue 0. A negative result, as for (255, 0, 128) with
	 * hue ≈ -30.1, is moved into range by adding 360, giving ≈ 329.9.
	 */
	private void loadHSVFromMode() {
		int[] rgb = this.modeRGB[this.currentMode];
		float r = (float)rgb[0] / 255.0F;
		float gr = (float)rgb[1] / 255.0F;
		float b = (float)rgb[2] / 255.0F;
		float max = Math.max(r, Math.max(gr, b));
		float min = Math.min(r, Math.min(gr, b));
		float delta = max - min;
		this.val = max;
		this.sat = max == 0.0F ? 0.0F : delta / max;
		if (delta == 0.0F) {
			this.hue = 0.0F;
		} else {
			this.hue = max == r ? 60.0F * ((gr - b) / delta % 6.0F) : (max == gr ? 60.0F * ((b - r) / delta + 2.0F) : 60.0F * ((r - gr) / delta + 4.0F));
			if (this.hue < 0.0F) {
				this.hue += 360.0F;
			}
		}

	}

	/**
	 * Writes the converted colour into the current mode's row in place; callers refresh the hex
	 * text afterwards.
	 */
	private void hsvToRgbMode() {
		int rgb = hsvToRgbInt(this.hue, this.sat, this.val);
		this.modeRGB[this.currentMode][0] = rgb >> 16 & 255;
		this.modeRGB[this.currentMode][1] = rgb >> 8 & 255;
		this.modeRGB[this.currentMode][2] = rgb & 255;
	}

	/**
	 * Same conversion as loadHSVFromMode, applied to the second gradient colour and its own HSV
	 * fields.
	 */
	private void loadGradHSV() {
		float r = (float)this.gradR2 / 255.0F;
		float gr = (float)this.gradG2 / 255.0F;
		float b = (float)this.gradB2 / 255.0F;
		float max = Math.max(r, Math.max(gr, b));
		float min = Math.min(r, Math.min(gr, b));
		float delta = max - min;
		this.gradVal = max;
		this.gradSat = max == 0.0F ? 0.0F : delta / max;
		if (delta == 0.0F) {
			this.gradHue = 0.0F;
		} else {
			this.gradHue = max == r ? 60.0F * ((gr - b) / delta % 6.0F) : (max == gr ? 60.0F * ((b - r) / delta + 2.0F) : 60.0F * ((r - gr) / delta + 4.0F));
			if (this.gradHue < 0.0F) {
				this.gradHue += 360.0F;
			}
		}

	}

	private void gradHSVToRGB() {
		int rgb = hsvToRgbInt(this.gradHue, this.gradSat, this.gradVal);
		this.gradR2 = rgb >> 16 & 255;
		this.gradG2 = rgb >> 8 & 255;
		this.gradB2 = rgb & 255;
	}

	/**
	 * Returns 0xRRGGBB with no alpha; callers OR in the alpha themselves. Zero saturation gives a
	 * gray of v*255. Otherwise hue is split into six 60° sectors: i selects the sector and f the
	 * position inside it. Example: h 30, s 1, v 1 gives i 0, f 0.5, t 0.5, so (255, 127, 0),
	 * because channels are truncated, not rounded.
	 */
	static int hsvToRgbInt(float h, float s, float v) {
		float r;
		float gr;
		float bl;
		if (s <= 0.0F) {
			r = (float)((int)(v * 255.0F));
			return (int)r << 16 | (int)r << 8 | (int)r;
		} else {
			// Wrapping 360 to 0 keeps i within 0..5; the default branch handles sector 5.
			h %= 360.0F;
			float hh = h / 60.0F;
			int i = (int)hh;
			float f = hh - (float)i;
			float p = v * (1.0F - s);
			float q = v * (1.0F - s * f);
			float t = v * (1.0F - s * (1.0F - f));
			switch (i) {
			case 0:
				r = v;
				gr = t;
				bl = p;
				break;
			case 1:
				r = q;
				gr = v;
				bl = p;
				break;
			case 2:
				r = p;
				gr = v;
				bl = t;
				break;
			case 3:
				r = p;
				gr = q;
				bl = v;
				break;
			case 4:
				r = t;
				gr = p;
				bl = v;
				break;
			default:
				r = v;
				gr = p;
				bl = q;
			}

			return (int)(r * 255.0F) << 16 | (int)(gr * 255.0F) << 8 | (int)(bl * 255.0F);
		}
	}

	/**
	 * Writes "#RRGGBB" for the current mode, e.g. (255, 140, 0) as "#FF8C00". It also records that
	 * value in lastHexValue so the next parseHexInput does not convert the same colour back.
	 */
	private void refreshHex() {
		int[] rgb = this.modeRGB[this.currentMode];
		String hex = String.format("#%02X%02X%02X", rgb[0], rgb[1], rgb[2]);
		if (this.hexInput != null) {
			this.hexInput.m_94144_(hex);
		}

		this.lastHexValue = rgb[0] << 16 | rgb[1] << 8 | rgb[2];
	}

	/**
	 * Blends every channel including alpha linearly, with t 0 giving c1 and t 1 giving c2; results
	 * are truncated, so t 0.5 between channel values 0 and 255 gives 127.
	 */
	private static int lerpColor(int c1, int c2, float t) {
		int a = (int)((c1 >> 24 & 255) * (1.0F - t) + (c2 >> 24 & 255) * t);
		int r = (int)((c1 >> 16 & 255) * (1.0F - t) + (c2 >> 16 & 255) * t);
		int g = (int)((c1 >> 8 & 255) * (1.0F - t) + (c2 >> 8 & 255) * t);
		int b = (int)((c1 & 255) * (1.0F - t) + (c2 & 255) * t);
		return a << 24 | r << 16 | g << 8 | b;
	}
}
