/*
 * Draws and drives the upgrades tab of the jujutsu menu: a first page with an SP panel, five stat
 * rows that spend skill points and a strip of action buttons, and a second page of nine toggles
 * grouped into four sections. Rectangles are rebuilt from the window constants by buildLayout and
 * buildLayout2 whenever needed, and the same rectangles place both the drawn rows and the real
 * Button widgets, so drawing and clicking line up. tick polls the player's addon variables, eases
 * the displayed SP toward the new value, and treats a row level rise within three seconds of a
 * passing press as a purchase for feedback. Upgrade presses go only to the server, while most
 * other buttons also run their handler locally. The page field decides which widget set is
 * visible, and switching page rebuilds every widget.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.gui.BindingVowMenuScreen;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.NewTabButtonMessage;
import com.fensafen.jujutsucraftaddon.network.SkillTreeSPButtonMessage;
import com.fensafen.jujutsucraftaddon.procedures.ReturnBarrierlessExpProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ReturnBurnoutExpProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ReturnSimpleProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ReturnSkillPointsProcedure;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Items;

public class ProgressionTab extends JJKTab {
	private static final Component TITLE = Component.m_237115_("gui.jujutsucraftaddon.upgrades");
	private static final ResourceLocation STROKE = new ResourceLocation("jujutsucraftaddon", "textures/gui/ink/upgrade_stroke.png");
	private static final ResourceLocation ENSO = new ResourceLocation("jujutsucraftaddon", "textures/gui/ink/upgrade_enso.png");
	private static final int DIM = 0xFF7A7264;
	/**
	 * Parallel arrays indexed by row: ROW_IDS is the id sent with the button message for that row
	 * and ROW_COSTS its SP price.
	 */
	private static final String[] ROW_NAMES = {"Health", "Speed", "Cursed Energy", "Armor", "Damage"};
	private static final int[] ROW_IDS = {0, 2, 1, 9, 10};
	/**
	 * Prices are only compared with the player's SP here; no code in this class subtracts them.
	 */
	private static final int[] ROW_COSTS = {100, 100, 100, 200, 1000};
	/**
	 * Parallel to ACTION_LABELS. Ids 7, 6 and 5 are handled entirely on the client in
	 * buildActionButton (binding vow screen, rebirth tab, second page), while 8 and 3 are sent to
	 * the server and also run locally.
	 */
	private static final int[] ACTION_IDS = {7, 8, 3, 5, 6};
	/**
	 * An index into ACTION_IDS, not an id; that slot is hidden and gets no width unless
	 * canRebirthClient is true.
	 */
	private static final int ACTION_REBIRTH = 4;
	private static final Component[] ACTION_LABELS = {
			Component.m_237115_("gui.jujutsucraftaddon.skill_tree_sp.button_binding_vows"),
			Component.m_237115_("gui.jujutsucraftaddon.skill_tree_sp.button_meditation"),
			Component.m_237115_("gui.jujutsucraftaddon.skill_tree_sp.button_fight_your_spirit"),
			Component.m_237113_("Second Page"),
			Component.m_237113_("Rebirth")
	};
	/**
	 * Parallel to the label and description arrays; id 3 is drawn with an OPEN tag instead of ON
	 * or OFF, and ids absent from isPage2ToggleEnabled read as off.
	 */
	private static final int[] PAGE2_TOGGLE_IDS = {7, 11, 12, 6, 8, 9, 4, 1, 3};
	private static final String[] PAGE2_TOGGLE_LABELS = {
			"Impact Frames", "Fog", "Kokusen Bar", "Music/OST", "Dash",
			"Combat Animations", "Water Walking", "Map Overlay", "Cursed Weapon Menu"
	};
	private static final String[] PAGE2_DESCRIPTIONS = {
			"Hit flash effects", "Distance fog", "Black Flash HUD", "Battle music", "Dash movement",
			"Combat movement poses", "Walk on water", "Map display", "Imbue and enchant gear"
	};
	/**
	 * Each inner array lists toggle indexes, not ids, for one section in display order; every
	 * index from 0 to 8 must appear once, or buildLayout2 leaves a null rectangle that addWidgets
	 * then reads.
	 */
	private static final int[][] PAGE2_GROUPS = {{0, 1, 2, 7}, {3}, {4, 6, 5}, {8}};
	private static final String[] PAGE2_GROUP_TITLES = {
			"VISUAL - Screen effects", "AUDIO - Soundtrack", "MOVEMENT - Controls", "MENUS - Equipment"
	};

	/**
	 * 0 is the upgrades page and 1 the toggles page; only the Second Page and Back buttons change
	 * it, and both rebuild the widgets.
	 */
	private int page = 0;
	private final Button[] rowButtons = new Button[ROW_NAMES.length];
	private final Button[] actionButtons = new Button[ACTION_IDS.length];
	private Button backButton;
	private final List<Button> secondPageButtons = new ArrayList<>();

	/**
	 * Static, so it is shared by every instance; drawContents compares it with the clock to decide
	 * whether to replay the entrance.
	 */
	private static long lastDrawMs;
	/**
	 * Button hovered at the previous tick, so the hover sound plays once per change instead of
	 * every tick.
	 */
	private Button lastHovered;

	private final Tw.V[] rowPop = values(ROW_NAMES.length);
	/**
	 * Left null until ensureTracked fills it from each row's current fill, so drawRow must not run
	 * before ensureTracked.
	 */
	private final Tw.V[] rowFill = new Tw.V[ROW_NAMES.length];
	private final Tw.V[] actionPop = values(ACTION_IDS.length);
	private final Tw.V[] togglePop = values(PAGE2_TOGGLE_IDS.length);
	private final Tw.V backPop = new Tw.V(0);
	/**
	 * Last drawn ON state per toggle; a change stamps toggleFlipAt so the tag dips one pixel for
	 * 90 ms.
	 */
	private final boolean[] toggleSeen = new boolean[PAGE2_TOGGLE_IDS.length];
	private final long[] toggleFlipAt = new long[PAGE2_TOGGLE_IDS.length];

	/**
	 * Set the first time player data is read; before that, seenLevel and the shown SP hold no real
	 * values.
	 */
	private boolean tracked;

	/**
	 * Level seen at the previous tick; tick compares against it to notice a purchase.
	 */
	private final double[] seenLevel = new double[ROW_NAMES.length];
	/**
	 * Time a row press passed the SP check in tryBuy.
	 */
	private final long[] pressedAt = new long[ROW_NAMES.length];
	/**
	 * Until this time the row keeps its "SP short" label after a refused press.
	 */
	private final long[] denyUntil = new long[ROW_NAMES.length];
	/**
	 * Timestamps start at -2^62, so "now minus start" is huge and every animation begins finished,
	 * without overflowing the long subtraction.
	 */
	private long enterStart = -1L << 62;
	/**
	 * shownSpFrom, shownSpTo and shownSpAt describe the SP count-up animation read by shownSp.
	 */
	private double shownSpFrom;
	private double shownSpTo;
	private long shownSpAt = -1L << 62;
	private int shakeRow = -1;
	private long shakeAt = -1L << 62;
	private int stampRow = -1;
	private long stampStart = -1L << 62;
	private int floatCost;
	private long floatStart = -1L << 62;
	/**
	 * Triggered in bought when a purchase reaches the cap and applied as an offset to the whole
	 * page in drawCustom.
	 */
	private final Tw.Shake shake = new Tw.Shake();
	private long lastToneAt = -1L << 62;

	/**
	 * Builds n separate instances starting at 0, so each row or button animates on its own.
	 */
	private static Tw.V[] values(int n) {
		Tw.V[] out = new Tw.V[n];
		for (int i = 0; i < n; i++) {
			out[i] = new Tw.V(0);
		}
		return out;
	}

	public ProgressionTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType type, int index, int page) {
		super(minecraft, screen, type, index, page, Items.f_42686_.m_7968_(), TITLE, false);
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
		// Status text is given only on the toggle page; the upgrades page already shows SP in its
		// panel.
		if (this.page == 0 || this.minecraft == null || this.minecraft.f_91074_ == null) {
			return Component.m_237119_();
		}
		return safeLiteral(ReturnSkillPointsProcedure.execute(this.minecraft.f_91074_));
	}

	@Override
	public Component getHubStatus() {
		if (this.minecraft == null || this.minecraft.f_91074_ == null) {
			return Component.m_237119_();
		}
		// Rounded to a whole number, e.g. 149.6 SP shows as "SP: 150".
		return Component.m_237113_("SP: " + Math.round(addon(this.minecraft.f_91074_).sp));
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
	public void drawContents(GuiGraphics graphics, int pX, int pY) {
		long now = Util.m_137550_();
		// Replay the entrance animation when the tab is drawn again after a pause.
		if (now - lastDrawMs > 1500L) {
			enterStart = now;
		}
		// Refreshed every frame, so a tab that stays on screen never replays its entrance.
		lastDrawMs = now;
		super.drawContents(graphics, pX, pY);
	}

	@Override
	protected void drawCustom(GuiGraphics graphics, int x, int y) {
		if (this.minecraft == null || this.minecraft.f_91074_ == null || this.minecraft.f_91062_ == null) {
			return;
		}
		LocalPlayer player = Objects.requireNonNull(this.minecraft.f_91074_);
		Font font = Objects.requireNonNull(this.minecraft.f_91062_);
		long now = Util.m_137550_();
		// Must run before drawRow, which reads the rowFill entries created here.
		ensureTracked(player);
		graphics.m_280168_().m_85836_();
		// The whole page is offset by the shake before anything is drawn, so every element moves
		// together.
		graphics.m_280168_().m_252880_(shake.dx(now), shake.dy(now), 0);
		InkUi.tile(graphics, InkUi.CRUMPLE, x - 2, y - 2, JujutsuMenuScreen.WINDOW_INSIDE_WIDTH + 4, JujutsuMenuScreen.getContentHeight() + 4, 256, 256);
		// The toggles page returns early but still pops the pose pushed above.
		if (this.page == 1) {
			drawPage2(graphics, x, y, player, font, now);
			graphics.m_280168_().m_85849_();
			return;
		}
		Layout layout = buildLayout(x, y);
		drawHero(graphics, font, layout, now);
		for (int row = 0; row < ROW_NAMES.length; row++) {
			drawRow(graphics, font, layout, player, row, now);
		}
		drawActions(graphics, font, layout, now);
		drawStamp(graphics, font, layout, now);
		graphics.m_280168_().m_85849_();
	}

	@Override
	public void addWidgets() {
		// Only the list is cleared; when called through rebuildWidgets, removeWidgets has already
		// taken the old buttons off the screen.
		secondPageButtons.clear();
		// Widgets for both pages are created every time; updateButtonPositions then hides the set
		// that does not belong to the current page.
		for (int row = 0; row < ROW_NAMES.length; row++) {
			rowButtons[row] = buildActionButton(ROW_IDS[row], Component.m_237113_(ROW_NAMES[row]));
		}
		for (int action = 0; action < ACTION_IDS.length; action++) {
			actionButtons[action] = buildActionButton(ACTION_IDS[action], ACTION_LABELS[action]);
		}
		int insideX = getScreenContentX();
		int insideY = getScreenContentY();
		Layout2 layout2 = buildLayout2(insideX, insideY);
		for (int i = 0; i < PAGE2_TOGGLE_IDS.length; i++) {
			Button button = buildNewTabButton(PAGE2_TOGGLE_IDS[i], PAGE2_TOGGLE_LABELS[i], layout2.toggleRects[i]);
			this.secondPageButtons.add(button);
		}
		Rect backRect = layout2.backRect;
		// Back resets the entrance clock so the rows slide in again, then rebuilds the widgets.
		backButton = Button.m_253074_(Component.m_237113_("Back"), btn -> {
			this.page = 0;
			this.enterStart = Util.m_137550_();
			this.rebuildWidgets();
		}).m_252987_(backRect.x, backRect.y, backRect.w, backRect.h).build(JujutsuMenuScreen::menuButton);
		backButton.m_93650_(0);
		addRenderableWidget(backButton);
		updateButtonPositions();
	}

	@Override
	public void drawOverlay(GuiGraphics graphics, int pX, int pY, int mouseX, int mouseY) {
		// The top inset is added here for the overlay, matching getScreenContentY, which also
		// includes it.
		int oy = pY + JujutsuMenuScreen.getContentTopInset();
		if (this.page == 0) {
			drawFigure(graphics, pX, oy, mouseX, mouseY);
			drawUpgradeTooltips(graphics, pX, oy, mouseX, mouseY);
		}
	}

	private void drawUpgradeTooltips(GuiGraphics graphics, int sx, int sy, int mouseX, int mouseY) {
		if (this.minecraft == null || this.minecraft.f_91074_ == null) {
			return;
		}
		LocalPlayer player = this.minecraft.f_91074_;
		Layout l = buildLayout(sx, sy);
		// The Mastery label wins over the rows: hovering it shows three procedure-provided lines
		// and skips the row check.
		Rect mastery = masteryRect(l, this.minecraft.f_91062_);
		if (isMouseOver(mouseX, mouseY, mastery.x, mastery.y, mastery.w, mastery.h)) {
			graphics.m_280666_(
					this.minecraft.f_91062_,
					List.of(
							Component.m_237113_(safeText(ReturnSimpleProcedure.execute(player))),
							Component.m_237113_(safeText(ReturnBurnoutExpProcedure.execute(player))),
							Component.m_237113_(safeText(ReturnBarrierlessExpProcedure.execute(player)))
					),
					mouseX,
					mouseY
			);
			return;
		}
		int row = 0;
		while (row < ROW_NAMES.length) {
			Rect r = rowRect(l, row);
			if (isMouseOver(mouseX, mouseY, r.x, r.y, r.w, r.h)) {
				Stat st = stat(player, row);
				// A hovered row shows a note inside the figure area, wrapped to the panel width
				// less 14 and bottom-aligned 3 px above its lower edge; left below zero means no
				// cap is set, zero means capped.
				List<String> lines = fitNote(this.minecraft.f_91062_, List.of(
						"Now: " + st.now,
						"Cap: " + st.cap,
						st.left < 0L ? "Upgrades left: ?" : st.left == 0L ? "Cap reached" : "Upgrades left: " + st.left
				), l.heroW - 14);
				Rect fig = figureRect(l);
				InkUi.note(graphics, this.minecraft.f_91062_, lines, l.heroX + 4, fig.y + fig.h - InkUi.noteHeight(lines) - 3);
				return;
			}
			row++;
		}
	}

	/**
	 * Lines that fit stay whole; wider ones get a line break before each " (" and are then wrapped
	 * to maxW by the font's splitter, so "Now: 120 HP (base 100)" splits before "(base 100)".
	 */
	static List<String> fitNote(Font font, List<String> lines, int maxW) {
		List<String> out = new ArrayList<>();
		for (String line : lines) {
			if (font.m_92895_(line) <= maxW) {
				out.add(line);
				continue;
			}
			for (FormattedText part : font.m_92865_().m_92432_(line.replace(" (", "\n("), maxW, Style.f_131099_)) {
				out.add(part.getString());
			}
		}
		return out;
	}

	@Override
	public void tick() {
		super.tick();
		// Runs every tick so buttons follow page changes and the rebirth slot appearing or
		// disappearing.
		updateButtonPositions();
		if (this.minecraft == null || this.minecraft.f_91074_ == null) {
			return;
		}
		LocalPlayer player = this.minecraft.f_91074_;
		long now = Util.m_137550_();
		ensureTracked(player);
		double sp = addon(player).sp;
		// A new SP value restarts the ease from the currently shown value, not the old target, so
		// rapid changes never jump.
		if (sp != this.shownSpTo) {
			this.shownSpFrom = shownSp(now);
			this.shownSpTo = sp;
			this.shownSpAt = now;
		}
		for (int row = 0; row < ROW_NAMES.length; row++) {
			Stat st = stat(player, row);
			// A level rise counts as a purchase only within 3 s of a press that passed tryBuy;
			// 1e-6 absorbs floating-point noise, and rises with no press update seenLevel
			// silently.
			if (st.level > this.seenLevel[row] + 1e-6 && now - this.pressedAt[row] < 3000L) {
				bought(row, st, now);
			}
			// Stored every tick, purchase or not, so the next comparison is against the latest
			// value.
			this.seenLevel[row] = st.level;
		}
		Button hovered = null;
		// When several visible buttons report hover, the last one in render order wins.
		for (GuiEventListener widget : this.getRenderables()) {
			if (widget instanceof Button b && b.f_93624_ && b.m_274382_()) {
				hovered = b;
			}
		}
		if (hovered != this.lastHovered) {
			this.lastHovered = hovered;
			// The hover tick plays only when a new button becomes hovered, not when the mouse
			// leaves.
			if (hovered != null) {
				this.play(SoundEvents.f_12634_, 1.8f, 0.12f);
			}
		}
	}

	private void ensureTracked(LocalPlayer player) {
		if (this.tracked) {
			return;
		}
		this.tracked = true;
		// Starting the shown SP at the real SP avoids a count-up from zero on first open.
		this.shownSpTo = this.shownSpFrom = addon(player).sp;
		for (int row = 0; row < ROW_NAMES.length; row++) {
			Stat st = stat(player, row);
			this.seenLevel[row] = st.level;
			this.rowFill[row] = new Tw.V(st.fill);
		}
		JujutsucraftaddonModVariables.PlayerVariables cap = addon(player);
		for (int i = 0; i < PAGE2_TOGGLE_IDS.length; i++) {
			// Seeded from the stored flags so toggles whose state already matches skip the flip
			// dip on their first draw.
			this.toggleSeen[i] = isPage2ToggleEnabled(cap, PAGE2_TOGGLE_IDS[i]);
		}
	}

	/**
	 * Starts the stamp and floating cost animations for the row; the chime's pitch rises with
	 * fill, from 0.8 at empty to 1.4 at full.
	 */
	private void bought(int row, Stat st, long now) {
		this.stampRow = row;
		this.stampStart = now;
		this.floatCost = ROW_COSTS[row];
		this.floatStart = now;
		boolean holding = JujutsuMenuScreen.holdActive();
		// While a purchase is held down, the chime plays at most every 200 ms and the second click
		// is skipped, so repeated buys do not stack sounds.
		if (!holding || now - this.lastToneAt >= 200L) {
			this.lastToneAt = now;
			this.play(SoundEvents.f_11871_, 0.8f + 0.6f * st.fill, 0.3f);
		}
		if (!holding) {
			this.play(SoundEvents.f_12634_, 0.7f, 0.5f);
		}
		// Shakes only when this purchase just reached the cap.
		if (st.left == 0L) {
			this.shake.hit(2.0f, 80, now);
		}
	}

	@Override
	public boolean canHoldRepeat(Button button) {
		if (this.page != 0 || this.minecraft == null || this.minecraft.f_91074_ == null) {
			return false;
		}
		LocalPlayer player = this.minecraft.f_91074_;
		for (int row = 0; row < ROW_NAMES.length; row++) {
			if (this.rowButtons[row] == button) {
				// Holding repeats a row only while it is affordable and not capped; a left of -1,
				// meaning no cap is known, still allows repeats.
				return addon(player).sp >= ROW_COSTS[row] && stat(player, row).left != 0L;
			}
		}
		return false;
	}

	@Override
	public boolean isHoldButton(Button button) {
		if (this.page != 0) {
			return false;
		}
		// Every row button counts as a hold button on page 0, even when a repeat is not allowed
		// right now.
		for (Button row : this.rowButtons) {
			if (row == button) {
				return true;
			}
		}
		return false;
	}

	@Override
	public double holdProgress() {
		// Reports the raw SP amount, or 0 when there is no player.
		return this.minecraft == null || this.minecraft.f_91074_ == null ? 0.0 : addon(this.minecraft.f_91074_).sp;
	}

	private boolean tryBuy(int row) {
		if (this.minecraft == null || this.minecraft.f_91074_ == null) {
			return false;
		}
		long now = Util.m_137550_();
		// A refusal stays on the client: the row wobbles, "SP short" stays for 1.4 s and a deny
		// sound plays, and the caller returns before sending anything.
		if (addon(this.minecraft.f_91074_).sp < ROW_COSTS[row]) {
			this.shakeRow = row;
			this.shakeAt = now;
			this.denyUntil[row] = now + 1400L;
			this.play(SoundEvents.f_12209_.m_203334_(), 0.5f, 0.4f);
			return false;
		}
		// Recorded so tick can link a later level rise to this press.
		this.pressedAt[row] = now;
		return true;
	}

	private void play(SoundEvent sound, float pitch, float volume) {
		if (this.minecraft != null) {
			this.minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
		}
	}

	/**
	 * Maps a button id back to its upgrade row, or -1 for action ids; the two id sets (0, 2, 1, 9,
	 * 10 and 7, 8, 3, 5, 6) never overlap.
	 */
	private static int rowOfId(int id) {
		for (int row = 0; row < ROW_IDS.length; row++) {
			if (ROW_IDS[row] == id) {
				return row;
			}
		}
		return -1;
	}

	private Button buildActionButton(int id, Component label) {
		int actionW = getActionButtonWidth();
		int actionH = getActionButtonHeight();
		// Computed once at build time and captured by the click handler to tell upgrade rows from
		// actions.
		int row = rowOfId(id);
		Button.Builder builder = Button.m_253074_(Objects.requireNonNull(label), btn -> {
			if (this.minecraft == null || this.minecraft.f_91074_ == null) {
				return;
			}
			// Ids 7, 6 and 5 are handled here and never reach the message send below.
			if (id == 7) {
				this.minecraft.m_91152_(new BindingVowMenuScreen());
				return;
			}
			if (id == 6) {
				if (this.screen != null) {
					this.screen.openTab(RebirthTab.class);
				}
				return;
			}
			if (id == 5) {
				this.page = 1;
				this.enterStart = Util.m_137550_();
				this.rebuildWidgets();
				return;
			}
			// Upgrades must pass tryBuy first; action ids skip the check.
			if (row >= 0 && !tryBuy(row)) {
				return;
			}
			LocalPlayer player = Objects.requireNonNull(this.minecraft.f_91074_);
			// The player's floored block position travels with the message.
			int x = Mth.m_14107_(player.m_20185_());
			int y = Mth.m_14107_(player.m_20186_());
			int z = Mth.m_14107_(player.m_20189_());
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new SkillTreeSPButtonMessage(id, x, y, z));
			// Upgrade purchases are left to the server; other actions also run on the client.
			if (row < 0) {
				SkillTreeSPButtonMessage.handleButtonAction(player, id, x, y, z);
			}
		}).m_252987_(0, 0, actionW, actionH);
		Button btn = id == 6 ? builder.build(JujutsuMenuScreen::silentButton) : builder.build(JujutsuMenuScreen::menuButton);
		btn.m_93650_(0);
		// Made visible and active at creation; updateButtonPositions corrects both for the current
		// page.
		btn.f_93623_ = true;
		btn.f_93624_ = true;
		addRenderableWidget(btn);
		return btn;
	}

	private Button buildNewTabButton(int id, String label, Rect rect) {
		// Each toggle sends its id through sendNewTabAction; the drawn ON or OFF state is read
		// from player variables, not from the button.
		Button button = Button.m_253074_(Component.m_237113_(label), btn -> this.sendNewTabAction(id))
				.m_252987_(rect.x, rect.y, rect.w, rect.h)
				.build(JujutsuMenuScreen::menuButton);
		button.m_93650_(0);
		addRenderableWidget(button);
		return button;
	}

	private void rebuildWidgets() {
		this.removeWidgets();
		addWidgets();
	}

	private void sendNewTabAction(int id) {
		if (this.minecraft == null || this.minecraft.f_91074_ == null) {
			return;
		}
		LocalPlayer player = this.minecraft.f_91074_;
		int x = Mth.m_14107_(player.m_20185_());
		int y = Mth.m_14107_(player.m_20186_());
		int z = Mth.m_14107_(player.m_20189_());
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new NewTabButtonMessage(id, x, y, z));
		// The same handler also runs locally right after the message is sent.
		NewTabButtonMessage.handleButtonAction(player, id, x, y, z);
	}

	private void updateButtonPositions() {
		// With no player, button positions are left unchanged.
		if (this.minecraft == null || this.minecraft.f_91074_ == null) {
			return;
		}
		int insideX = getScreenContentX();
		int insideY = getScreenContentY();
		Layout layout = buildLayout(insideX, insideY);
		Layout2 layout2 = buildLayout2(insideX, insideY);
		boolean firstPage = this.page == 0;
		for (int row = 0; row < ROW_NAMES.length; row++) {
			// setButtonRect always makes the button visible and active, so setButtonState must
			// follow it to hide buttons of the other page.
			setButtonRect(rowButtons[row], rowRect(layout, row));
			setButtonState(rowButtons[row], firstPage, firstPage);
		}
		boolean rb = canRebirthClient();
		for (int action = 0; action < ACTION_IDS.length; action++) {
			// Rebirth shows only on page 0 and only when canRebirthClient allows; its rectangle is
			// still set, with zero width when buildLayout left that slot out.
			boolean shown = firstPage && (action != ACTION_REBIRTH || rb);
			setButtonRect(actionButtons[action], actionRect(layout, action));
			setButtonState(actionButtons[action], shown, shown);
		}
		// Relies on addWidgets having filled secondPageButtons with one button per toggle id.
		for (int i = 0; i < PAGE2_TOGGLE_IDS.length; i++) {
			setButtonRect(secondPageButtons.get(i), layout2.toggleRects[i]);
		}
		setButtonRect(backButton, layout2.backRect);
		boolean secondPage = this.page == 1;
		for (Button button : secondPageButtons) {
			setButtonState(button, secondPage, secondPage);
		}
		setButtonState(backButton, secondPage, secondPage);
	}

	private boolean canRebirthClient() {
		return this.minecraft != null && this.minecraft.f_91074_ != null && RebirthTab.canRebirthClient(this.minecraft.f_91074_);
	}

	/**
	 * Falls back to a fresh PlayerVariables when the capability is absent, so callers never get
	 * null but may read default values.
	 */
	private static JujutsucraftaddonModVariables.PlayerVariables addon(LocalPlayer player) {
		return player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElseGet(JujutsucraftaddonModVariables.PlayerVariables::new);
	}

	/**
	 * Builds one row's display data: big is the large number, sub the text beside it, now and cap
	 * the tooltip lines, left the upgrades remaining (-1 when unknown), fill 0 to 1 for the bar,
	 * steps the notch count (0 for none), and level the raw value tick watches for purchases.
	 */
	private Stat stat(LocalPlayer player, int row) {
		JujutsucraftaddonModVariables.PlayerVariables addon = addon(player);
		switch (row) {
			case 0: {
				// The shown HP is the larger of base and real, clipped to the cap when one is set;
				// e.g. base 20, real 34, cap 40 gives 34 "/ 40", "(base 20)" in the tooltip and
				// ceil(5.999999) = 6 left, while level tracks only the base.
				double base = addon.UpgradeHpBase;
				double cap = addon.UpgradeCapHP;
				double real = Math.max(base, addon.UpgradeHpReal);
				double max = cap > 0 ? Math.min(real, cap) : real;
				long shownMax = Math.round(max);
				long shownBase = Math.round(base);
				return new Stat(
						shownMax,
						cap > 0 ? "/ " + (long) cap : "",
						shownMax + " HP" + (shownMax != shownBase ? " (base " + shownBase + ")" : ""),
						cap > 0 ? (long) cap + " HP" : "?",
						cap > 0 ? Math.max(0L, (long) Math.ceil(cap - max - 1e-6)) : -1L,
						fraction(max, cap),
						0,
						base
				);
			}
			case 1: {
				// The speed cap comes from GameChangeManager with 5 as default; e.g. 3 of 5 gives
				// 2 left, fill 0.6 and a five-notch bar.
				int max = GameChangeManager.getValueInt("upgrade.speed_max", 5);
				return new Stat(
						(long) addon.speedCount,
						"/ " + max,
						(long) addon.speedCount + " upgrades",
						max + " upgrades",
						Math.max(0L, (long) max - (long) addon.speedCount),
						fraction(addon.speedCount, max),
						max,
						addon.speedCount
				);
			}
			case 2: {
				// The base mod's variables are read only for the total CE figure in the tooltip.
				JujutsucraftModVariables.PlayerVariables jjc = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftModVariables.PlayerVariables());
				// CEPlus is scaled by 20 for the bought count, so 2.5 shows 50; left is floor(cap
				// / 20) minus the whole part of CEPlus, e.g. cap 100 and CEPlus 2.5 give 5 - 2 = 3
				// and fill 0.5.
				long bought = (long) (addon.CEPlus * 20.0);
				double cap = addon.UpgradeCapCE;
				return new Stat(
						bought,
						cap > 0 ? "/ " + (long) cap + " bought" : "bought",
						bought + " bought (total " + (long) jjc.PlayerCursePowerMAX + " CE)",
						cap > 0 ? (long) cap + " bought" : "?",
						cap <= 0 ? -1L : Math.max(0L, (long) Math.floor(cap / 20.0) - (long) addon.CEPlus),
						fraction(bought, cap),
						0,
						addon.CEPlus
				);
			}
			case 3: {
				// Armor left rounds up, e.g. max 20 and armor 17.5 give 3; a max between 2 and 30
				// also gives a notched bar.
				double max = GameChangeManager.getValue("upgrade.armor_max", 20.0);
				double armor = addon.UpgradeArmorBase;
				return new Stat(
						(long) Math.min(armor, max),
						"/ " + (long) max,
						(long) armor + " armor",
						(long) max + " armor",
						Math.max(0L, (long) Math.ceil(max - armor)),
						fraction(armor, max),
						(int) max,
						armor
				);
			}
			default: {
				// Any row index above 3 is treated as damage, with 25 as the default cap.
				double max = GameChangeManager.getValue("upgrade.damage_max", 25.0);
				double damage = addon.UpgradeDamageBase;
				return new Stat(
						(long) Math.min(damage, max),
						"/ " + (long) max,
						(long) damage + " damage",
						(long) max + " damage",
						Math.max(0L, (long) Math.ceil(max - damage)),
						fraction(damage, max),
						(int) max,
						damage
				);
			}
		}
	}

	/**
	 * Returns a one-line summary such as "Speed=3 / 5 left=2 fill=0.6", with " MAX" added when
	 * capped.
	 */
	public String debugRow(int row) {
		if (this.minecraft == null || this.minecraft.f_91074_ == null) {
			return "?";
		}
		Stat st = stat(this.minecraft.f_91074_, row);
		return ROW_NAMES[row] + "=" + st.big + " " + st.sub + (st.left == 0L ? " MAX" : "") + " left=" + st.left + " fill=" + st.fill;
	}

	/**
	 * A zero or negative cap gives 0, so rows with no cap show an empty bar.
	 */
	private static float fraction(double value, double cap) {
		return cap > 0 ? Tw.clamp01((float) (value / cap)) : 0.0f;
	}

	private double shownSp(long now) {
		// Eases from shownSpFrom to shownSpTo and equals the target once 300 ms have passed since
		// shownSpAt.
		float t = Tw.OUT_CUBIC.at(Tw.clamp01((now - this.shownSpAt) / 300f));
		return this.shownSpFrom + (this.shownSpTo - this.shownSpFrom) * t;
	}

	private float heroIn(long now) {
		// Reaches 1 180 ms after enterStart and drives the panel slide.
		return Tw.OUT_QUINT.at(Tw.clamp01((now - this.enterStart) / 180f));
	}

	private void drawHero(GuiGraphics g, Font font, Layout l, long now) {
		// The panel starts its width plus 8 px to the left and slides to 0 as heroIn reaches 1.
		int slide = Math.round((1f - heroIn(now)) * -(l.heroW + 8));
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(slide, 0, 0);
		g.m_280509_(l.heroX, l.heroY, l.heroX + l.heroW, l.heroY + l.heroH, InkUi.alpha(0xFF0C0B0A, 0.75f));
		g.m_280637_(l.heroX, l.heroY, l.heroW, l.heroH, 0xFF494236);
		Rect fig = figureRect(l);
		int scale = figureScale(l);
		int feetY = fig.y + fig.h - 8;
		// The circle flares right after a purchase, its alpha falling from 0.66 to 0.16 over 450
		// ms.
		float flash = 1f - Tw.clamp01((now - this.stampStart) / 450f);
		int radius = Math.min(fig.w / 2 - 3, scale);
		int cx = fig.x + fig.w / 2;
		int cy = feetY - scale;
		InkUi.image(g, ENSO, cx - radius, cy - radius, radius * 2, radius * 2, 128, 128, 0.91f, 0.88f, 0.81f, 0.16f + flash * 0.5f);
		drawStroke(g, cx - fig.w * 2 / 5, feetY - 1, fig.w * 4 / 5, 4, 1f, InkUi.alpha(0xFFA89F8C, 0.55f));
		g.m_280056_(font, "SP", l.heroX + 6, l.heroY + 4, 0xFFA89F8C, false);
		Rect mastery = masteryRect(l, font);
		g.m_280056_(font, "Mastery", mastery.x, mastery.y, 0xFFA89F8C, false);
		g.m_280509_(mastery.x, mastery.y + 9, mastery.x + mastery.w, mastery.y + 10, 0xFF494236);
		String value = String.valueOf(Math.round(shownSp(now)));
		int spScale = spScale(l);
		// The SP number's scale drops one step at a time until it fits the panel width less 12,
		// but never below 1; e.g. at scale 3 a 40 px wide number needs 120 px.
		while (spScale > 1 && font.m_92895_(value) * spScale > l.heroW - 12) {
			spScale--;
		}
		int top = l.heroY + 14;
		// Shifted down 8 px per lost step so its bottom edge stays where the full-scale number
		// ends, keeping the underline fixed.
		InkUi.scaled(g, font, value, l.heroX + 6, top + 8 * (spScale(l) - spScale), spScale, 0xFFEFE9DC);
		drawStroke(g, l.heroX + 6, top + 8 * spScale(l) + 2, l.heroW - 12, 3, 1f, 0xFFB5261A);
		g.m_280168_().m_85849_();
	}

	/**
	 * Drawn in the overlay pass with the same slide as drawHero, so the model moves with its
	 * panel.
	 */
	private void drawFigure(GuiGraphics g, int pX, int oy, int mouseX, int mouseY) {
		Minecraft mc = this.minecraft;
		if (mc == null || mc.f_91074_ == null) {
			return;
		}
		long now = Util.m_137550_();
		Layout l = buildLayout(pX, oy);
		Rect fig = figureRect(l);
		int slide = Math.round((1f - heroIn(now)) * -(l.heroW + 8));
		int centerX = fig.x + fig.w / 2 + slide;
		int feetY = fig.y + fig.h - 8;
		int scale = figureScale(l);
		// The model looks toward the mouse from the figure's centre at 1.5 scales above the feet,
		// with the offsets scaled by 0.3.
		float lookX = (centerX - mouseX) * 0.3f;
		float lookY = (feetY - (scale * 1.5f) - mouseY) * 0.3f;
		JujutsuMenuScreen.menuScissor(g, fig.x, fig.y, fig.x + fig.w, fig.y + fig.h);
		InkUi.model(g, centerX, feetY, scale, lookX, lookY, mc.f_91074_);
		g.m_280618_();
		g.m_280262_();
		long t = now - this.floatStart;
		// The floating "-cost" rises 8 px and fades over 500 ms after a purchase, drawn at double
		// size at z 200 and right-aligned 6 px inside the panel.
		if (t >= 0L && t < 500L) {
			String cost = "-" + this.floatCost;
			g.m_280168_().m_85836_();
			g.m_280168_().m_252880_(
					l.heroX + l.heroW - 6f - mc.f_91062_.m_92895_(cost) * 2,
					fig.y - 2f - (t * 8L / 500L),
					200
			);
			g.m_280168_().m_85841_(2f, 2f, 1f);
			g.m_280056_(mc.f_91062_, cost, 0, 0, InkUi.alpha(0xFFD8321F, 1f - t / 500f), false);
			g.m_280168_().m_85849_();
			g.m_280262_();
		}
	}

	private void drawRow(GuiGraphics g, Font font, Layout l, LocalPlayer player, int row, long now) {
		Rect r = rowRect(l, row);
		Stat st = stat(player, row);
		int cost = ROW_COSTS[row];
		double sp = addon(player).sp;
		boolean canPay = sp >= cost;
		boolean capped = st.left == 0L;
		Button button = rowButtons[row];
		boolean hot = button != null && button.m_198029_();
		// Rows pop on hover only when they can actually be bought.
		rowPop[row].set(hot && canPay && !capped ? 1f : 0f, 70, Tw.OUT_CUBIC, now);
		float p = rowPop[row].get(now);
		float in = Tw.stagger(now, enterStart, row, ROW_NAMES.length, 20, 250, 180, Tw.OUT_QUINT);
		// Rows slide in from the right by their width plus 12, staggered by index, and move 2 px
		// left when popped.
		int dx = Math.round((1f - in) * (r.w + 12)) - Math.round(p * 2f);
		// After a refused press, the row wobbles by up to 2 px for 160 ms.
		if (row == shakeRow && now - shakeAt < 160L) {
			dx += Math.round((float) Math.sin((now - shakeAt) * 0.12) * 2f);
		}
		// A pressed row sinks 1 px for 70 ms; a just-bought row lifts 1 px for 120 ms.
		int dy = now - pressedAt[row] < 70L ? 1 : (row == stampRow && now - stampStart < 120L ? -1 : 0);
		int x = r.x + dx;
		int y = r.y + dy;
		g.m_280509_(x, y, x + r.w, y + r.h, InkUi.alpha(0xFF191613, 0.9f));
		g.m_280637_(x, y, r.w, r.h, hot ? 0xFFE8E0CE : 0xFF494236);
		InkUi.paper(g, x, y, Math.round(r.w * p), r.h, 1f);
		// Only the last row, Damage, gets a red edge mark.
		if (row == ROW_NAMES.length - 1) {
			g.m_280509_(x, y, x + 2, y + r.h, 0xFFB5261A);
		}
		boolean onPaper = p >= 0.5f;
		int main = onPaper ? 0xFF0C0B0A : 0xFFEFE9DC;
		int soft = onPaper ? 0xFF5A5246 : 0xFFA89F8C;
		// Rows at least 44 px tall use double-size numbers, more padding and a taller bar.
		int valueScale = r.h >= 44 ? 2 : 1;
		int pad = r.h >= 44 ? 8 : 5;
		int barH = r.h >= 44 ? 9 : 7;
		int barY = y + r.h - barH - (r.h >= 44 ? 7 : 3);
		// Centres the value between the row top and the bar, at least 2 px down.
		int valueY = y + Math.max(2, (barY - y - 8 * valueScale) / 2 + (r.h >= 44 ? 1 : 0));
		int midY = valueY + 8 * valueScale - 8;
		g.m_280056_(font, ROW_NAMES[row], x + pad + 2, midY, main, false);
		// "SP short" appears only on hover or during the 1.4 s after a refusal; e.g. cost 200 and
		// SP 150.4 show "50 SP short".
		boolean showShort = !capped && !canPay && (hot || now < this.denyUntil[row]);
		String price = capped ? "MAX" : showShort ? (long) Math.ceil(cost - sp) + " SP short" : cost + " SP";
		// Each tag is at least as wide as "1000 SP", so tags line up across rows.
		int tagW = Math.max(font.m_92895_("1000 SP"), font.m_92895_(price)) + 10;
		int tagH = 13;
		int tagX = x + r.w - pad - tagW;
		int tagY = valueY + (8 * valueScale - tagH) / 2;
		int priceColor;
		if (capped) {
			g.m_280637_(tagX, tagY, tagW, tagH, 0xFFE6DC5A);
			priceColor = 0xFFE6DC5A;
		} else if (!canPay) {
			g.m_280509_(tagX, tagY, tagX + tagW, tagY + tagH, 0xFF0C0B0A);
			g.m_280637_(tagX, tagY, tagW, tagH, showShort ? 0xFFD8321F : 0xFF494236);
			priceColor = showShort ? 0xFFEFE9DC : 0xFFA89F8C;
		} else {
			priceColor = drawTag(g, tagX, tagY, tagW, tagH, onPaper);
		}
		g.m_280056_(font, price, tagX + (tagW - font.m_92895_(price)) / 2, tagY + 3, priceColor, false);
		// The value column starts after the width of "Cursed Energy", so numbers line up across
		// rows.
		int valueX = x + pad + 2 + font.m_92895_(ROW_NAMES[2]) + 10;
		String big = String.valueOf(st.big);
		InkUi.scaled(g, font, big, valueX, valueY, valueScale, main);
		int subX = valueX + font.m_92895_(big) * valueScale + 4;
		// The sub text fills the room left before the price tag, is cut with "..." if needed and
		// skipped when there is none.
		int subW = tagX - subX - 4;
		if (subW > 0 && !st.sub.isEmpty()) {
			g.m_280614_(font, truncate(font, st.sub, subW), subX, midY, soft, false);
		}
		this.rowFill[row].set(st.fill, 300, Tw.OUT_CUBIC, now);
		// Notches only for step counts from 2 to 30; HP and CE pass 0 and never get them.
		int steps = st.steps > 1 && st.steps <= 30 ? st.steps : 0;
		InkUi.meter(g, STROKE, 256, 12, x + pad, barY, r.w - 2 * pad, barH, this.rowFill[row].get(now), st.fill, 0xFFE8E0CE, steps);
	}

	/**
	 * Fills the tag in the colour opposite the background and returns the contrasting text colour.
	 */
	private static int drawTag(GuiGraphics g, int x, int y, int w, int h, boolean onPaper) {
		g.m_280509_(x, y, x + w, y + h, onPaper ? 0xFF0C0B0A : 0xFFE8E0CE);
		return onPaper ? 0xFFE8E0CE : 0xFF0C0B0A;
	}

	private static void drawStroke(GuiGraphics g, int x, int y, int w, int h, float to, int argb) {
		// Both the drawn width and the texture source width are scaled by to, so a partial stroke
		// shows the left part of the texture instead of squashing it.
		int fw = Math.round(w * to);
		if (fw <= 0) {
			return;
		}
		g.m_280262_();
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		// Splits the ARGB value into float channels for the tint; the reset to white below keeps
		// later draws untinted.
		g.m_280246_((argb >> 16 & 0xFF) / 255f, (argb >> 8 & 0xFF) / 255f, (argb & 0xFF) / 255f, (argb >>> 24) / 255f);
		g.m_280411_(STROKE, x, y, fw, h, 0, 0, Math.max(1, Math.round(256f * to)), 12, 256, 12);
		g.m_280246_(1f, 1f, 1f, 1f);
	}

	private void drawActions(GuiGraphics g, Font font, Layout l, long now) {
		boolean rb = canRebirthClient();
		for (int action = 0; action < ACTION_IDS.length; action++) {
			// Skipping this slot matches buildLayout, which sizes only four buttons when rebirth
			// is unavailable.
			if (action == ACTION_REBIRTH && !rb) {
				continue;
			}
			Rect r = actionRect(l, action);
			Button button = this.actionButtons[action];
			this.actionPop[action].set(button != null && button.m_198029_() ? 1f : 0f, 70, Tw.OUT_CUBIC, now);
			float p = this.actionPop[action].get(now);
			float in = Tw.stagger(now, this.enterStart, action, ACTION_IDS.length, 20, 250, 180, Tw.OUT_QUINT);
			// Buttons rise from below by their height plus 4, staggered by index.
			int dy = Math.round((1f - in) * (r.h + 4));
			if (action == ACTION_REBIRTH) {
				InkUi.paper(g, r.x, r.y + dy, r.w, r.h, 0.82f + p * 0.18f);
				g.m_280509_(r.x + 2, r.y + dy + 3, r.x + 4, r.y + dy + r.h - 3, 0xFFB5261A);
				Component fit = truncate(font, ACTION_LABELS[action].getString(), r.w - 10);
				g.m_280614_(font, fit, r.x + (r.w - font.m_92852_(fit)) / 2 + 1, r.y + dy + (r.h - 8) / 2, 0xFF0C0B0A, false);
			} else {
				InkUi.button(g, font, ACTION_LABELS[action].getString(), r.x, r.y + dy, r.w, r.h, p);
			}
		}
	}

	private void drawStamp(GuiGraphics g, Font font, Layout l, long now) {
		long t = now - this.stampStart;
		// The stamp lives 900 ms: in the first 90 ms it drops from 1.6x to 1x while fading in,
		// then it holds and fades out over the last 200 ms.
		if (t < 0L || t > 900L || this.stampRow < 0) {
			return;
		}
		Rect r = rowRect(l, this.stampRow);
		float fall = Tw.IN_CUBIC.at(Tw.clamp01(t / 90f));
		float scale = 1.6f - fall * 0.6f;
		float alpha = (t < 90L ? fall : 1f) * (t > 700L ? 1f - (t - 700L) / 200f : 1f);
		int size = r.h >= 36 ? 46 : 34;
		g.m_280168_().m_85836_();
		// Placed at z 300 so it sits above the rows, centred at 60% of the row width and tilted by
		// 8 degrees.
		g.m_280168_().m_252880_(r.x + r.w * 0.6f, r.y + r.h / 2f, 300);
		g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-8f));
		g.m_280168_().m_85841_(scale, scale, 1f);
		InkUi.image(g, InkUi.STAMP, -size / 2, -size / 2, size, size, 64, 64, 1f, 1f, 1f, alpha);
		g.m_280168_().m_85841_(2f, 2f, 1f);
		g.m_280056_(font, "+1", -font.m_92895_("+1") / 2, -4, InkUi.alpha(0xFFE8E0CE, alpha), false);
		g.m_280168_().m_85849_();
	}

	private static boolean isMouseOver(int mx, int my, int x, int y, int w, int h) {
		// Edges count as inside.
		return mx >= x && mx <= x + w && my >= y && my <= y + h;
	}

	private void setButtonRect(Button btn, int x, int y, int w, int h) {
		if (btn == null) {
			return;
		}
		btn.m_264152_(x, y);
		btn.m_93674_(w);
		btn.setHeight(h);
		// Always makes the button visible and active; setButtonState must run afterwards when the
		// page hides it.
		btn.f_93624_ = true;
		btn.f_93623_ = true;
	}

	private void setButtonRect(Button button, Rect rect) {
		setButtonRect(button, rect.x, rect.y, rect.w, rect.h);
	}

	private void setButtonState(Button button, boolean visible, boolean active) {
		if (button == null) {
			return;
		}
		button.f_93624_ = visible;
		button.f_93623_ = active;
	}

	private int getScreenContentX() {
		// Fixed reference-size coordinates of the window interior used for widget positions;
		// drawing instead takes its origin from the caller.
		return (JujutsuMenuScreen.REF_WIDTH - JujutsuMenuScreen.WINDOW_WIDTH) / 2 + 9;
	}

	private int getScreenContentY() {
		return (JujutsuMenuScreen.REF_HEIGHT - JujutsuMenuScreen.WINDOW_HEIGHT) / 2
				+ 50 + JujutsuMenuScreen.getContentTopInset();
	}

	private int getActionButtonWidth() {
		// A third of the inner width less 56, held between 108 and 152; e.g. inner width 400 gives
		// 114. buildLayout later resizes the buttons anyway.
		return Mth.m_14045_((JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 56) / 3, 108, 152);
	}

	private int getActionButtonHeight() {
		return JujutsuMenuScreen.WINDOW_INSIDE_WIDTH >= 500 ? 30 : 26;
	}

	private Layout buildLayout(int x, int y) {
		int insideW = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
		int usableH = JujutsuMenuScreen.getContentHeight() - 4;
		// Under 230 px of usable height the action strip and the row gaps shrink.
		boolean small = usableH < 230;
		int buttonH = small ? 18 : 24;
		int stripY = y + usableH - buttonH;
		// The hero panel takes 28% of the width, but at least 112 px.
		int heroW = Math.max(112, insideW * 28 / 100);
		int heroH = usableH - buttonH - 4;
		int rowGap = small ? 2 : 4;
		// Five rows share the hero height, e.g. heroH 200 with 4 px gaps gives (200 - 16) / 5 = 36
		// px each.
		int rowH = (heroH - rowGap * 4) / 5;
		int[] weights = {80, 66, 100, 72, 50};
		// Only the first four weights count when rebirth is hidden.
		int count = canRebirthClient() ? 5 : 4;
		int gap = 4;
		int room = insideW - 4 - gap * (count - 1);
		int sum = 0;
		for (int i = 0; i < count; i++) {
			sum += weights[i];
		}
		int[] actionW = new int[weights.length];
		int[] actionX = new int[weights.length];
		int nextX = x + 2;
		for (int i = 0; i < count; i++) {
			// E.g. inner width 400 with four buttons: room 384, weight sum 318, widths 96, 79, 120
			// and 86 before the last is stretched.
			actionW[i] = room * weights[i] / sum;
			actionX[i] = nextX;
			nextX += actionW[i] + gap;
		}
		// The last button absorbs rounding so the strip ends exactly 2 px from the right edge; in
		// the example above it grows from 86 to 89.
		actionW[count - 1] = x + insideW - 2 - actionX[count - 1];
		// Rows start 6 px right of the hero panel and take the remaining width less 10.
		return new Layout(x, y, heroW, heroH, x + heroW + 6, insideW - heroW - 10, rowH, rowGap, stripY, buttonH, actionX, actionW);
	}

	private static Rect rowRect(Layout l, int row) {
		return new Rect(l.rowX, l.heroY + row * (l.rowH + l.rowGap), l.rowW, l.rowH);
	}

	private static Rect actionRect(Layout l, int action) {
		return new Rect(l.actionX[action], l.stripY, l.actionW[action], l.buttonH);
	}

	private static int spScale(Layout l) {
		return l.heroH < 200 ? 2 : 3;
	}

	private static Rect figureRect(Layout l) {
		// The figure area begins below the SP number: 14 px, the text height 8 times the scale,
		// and 7 px, e.g. 37 px at scale 2.
		int top = 14 + 8 * spScale(l) + 7;
		return new Rect(l.heroX, l.heroY + top, l.heroW, l.heroH - top);
	}

	private static int figureScale(Layout l) {
		Rect fig = figureRect(l);
		// Half of the figure height less 16, capped at three quarters of its width and never below
		// 20; e.g. height 120 and width 112 give min(52, 84) = 52.
		return Math.max(20, Math.min((fig.h - 16) * 10 / 20, fig.w * 3 / 4));
	}

	private static Rect masteryRect(Layout l, Font font) {
		int w = font.m_92895_("Mastery");
		// Right-aligned 6 px inside the hero panel and one text line tall; it is both the label
		// position and the tooltip hit box.
		return new Rect(l.heroX + l.heroW - 6 - w, l.heroY + 4, w, 9);
	}

	private Layout2 buildLayout2(int x, int y) {
		int insideW = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
		int contentH = JujutsuMenuScreen.getContentHeight();
		Rect header = new Rect(x + 6, y + 2, insideW - 12, 22);
		int colW = (insideW - 20) / 2;
		// Toggle rows are at most 54 px, otherwise a fifth of the content height less 83.
		int rowH = Math.min(54, (contentH - 83) / 5);
		int rowGap = 2;
		int top = y + 26;
		// The lower sections start below four rows of the upper ones, so an upper section can hold
		// at most four toggles.
		int lower = top + 10 + (rowH + rowGap) * 4 + 3;
		Rect[] groups = {
				new Rect(x + 6, top, colW, 10),
				new Rect(x + 6, lower, colW, 10),
				new Rect(x + 14 + colW, top, colW, 10),
				new Rect(x + 14 + colW, lower, colW, 10)
		};
		Rect[] toggles = new Rect[PAGE2_TOGGLE_IDS.length];
		for (int group = 0; group < PAGE2_GROUPS.length; group++) {
			Rect heading = groups[group];
			for (int row = 0; row < PAGE2_GROUPS[group].length; row++) {
				toggles[PAGE2_GROUPS[group][row]] = new Rect(
						heading.x,
						heading.y + heading.h + row * (rowH + rowGap),
						colW,
						rowH
				);
			}
		}
		// The Back button is centred horizontally, 22 px above the content bottom.
		Rect back = new Rect(x + (insideW - 110) / 2, y + contentH - 22, 110, 18);
		return new Layout2(header, groups, toggles, back);
	}

	private void drawPage2(GuiGraphics g, int x, int y, LocalPlayer player, Font font, long now) {
		Layout2 layout = buildLayout2(x, y);
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(layout.header.x + 2f, layout.header.y + 2f, 0);
		g.m_280168_().m_85841_(2f, 2f, 1f);
		g.m_280056_(font, "EXPERIENCE TOGGLES", 0, 0, 0xFFEFE9DC, false);
		g.m_280168_().m_85849_();
		drawStroke(g, layout.header.x + 2, layout.header.y + layout.header.h - 3, layout.header.w - 4, 3, 1f, 0xFFB5261A);
		for (int i = 0; i < layout.groupRects.length; i++) {
			Rect r = layout.groupRects[i];
			InkUi.section(g, font, truncate(font, PAGE2_GROUP_TITLES[i], r.w - 6).getString(), r.x, r.y - 2, r.w);
		}
		JujutsucraftaddonModVariables.PlayerVariables cap = addon(player);
		for (int i = 0; i < PAGE2_TOGGLE_IDS.length; i++) {
			int id = PAGE2_TOGGLE_IDS[i];
			// Id 3 opens a menu instead of toggling, so it always reads as enabled and shows OPEN.
			boolean opener = id == 3;
			boolean enabled = opener || isPage2ToggleEnabled(cap, id);
			if (enabled != this.toggleSeen[i]) {
				this.toggleSeen[i] = enabled;
				this.toggleFlipAt[i] = now;
			}
			boolean hovered = i < this.secondPageButtons.size() && this.secondPageButtons.get(i).m_198029_();
			this.togglePop[i].set(hovered ? 1f : 0f, 70, Tw.OUT_CUBIC, now);
			// Toggle rows slide in 24 px from the right, staggered by index.
			float in = Tw.stagger(now, this.enterStart, i, PAGE2_TOGGLE_IDS.length, 20, 250, 180, Tw.OUT_QUINT);
			drawPage2Row(
					g,
					font,
					layout.toggleRects[i],
					i,
					opener ? "OPEN" : enabled ? "ON" : "OFF",
					this.togglePop[i].get(now),
					Math.round((1f - in) * 24f),
					now
			);
		}
		this.backPop.set(this.backButton != null && this.backButton.m_198029_() ? 1f : 0f, 70, Tw.OUT_CUBIC, now);
		InkUi.button(g, font, "Back", layout.backRect.x, layout.backRect.y, layout.backRect.w, layout.backRect.h, this.backPop.get(now));
	}

	private boolean isPage2ToggleEnabled(JujutsucraftaddonModVariables.PlayerVariables cap, int id) {
		// Flags are stored differently: for OST and impact frames 0 means on, for the others 1 or
		// true; unlisted ids, including 3, read as off.
		return switch (id) {
			case 1 -> cap.random == 1;
			case 4 -> cap.water == 1;
			case 6 -> cap.OstVariable == 0;
			case 7 -> cap.ImpactFramesVariable == 0;
			case 8 -> cap.Dash;
			case 9 -> cap.Run == 1;
			case 11 -> cap.fog;
			case 12 -> cap.bar;
			default -> false;
		};
	}

	private void drawPage2Row(GuiGraphics g, Font font, Rect rect, int i, String status, float p, int dx, long now) {
		int x = rect.x + dx;
		InkUi.panel(g, x, rect.y, rect.w, rect.h);
		// Rows shorter than 20 px use a different hover fill from taller ones.
		if (rect.h < 20) {
			InkUi.smooth(g, x, rect.y, Math.round(rect.w * p), rect.h);
		} else {
			InkUi.paper(g, x, rect.y, Math.round(rect.w * p), rect.h, 1f);
		}
		boolean onPaper = p >= 0.5f;
		int tagW = 34;
		int tagH = 13;
		int tagX = x + rect.w - tagW - 4;
		// The tag dips 1 px for 90 ms after its state flips.
		int tagY = rect.y + (rect.h - tagH) / 2 + (now - this.toggleFlipAt[i] < 90L ? 1 : 0);
		if (status.equals("OPEN")) {
			InkUi.button(g, font, status, tagX, tagY, tagW, tagH, 0f);
		} else {
			int color;
			if (status.equals("ON")) {
				color = drawTag(g, tagX, tagY, tagW, tagH, onPaper);
			} else {
				g.m_280637_(tagX, tagY, tagW, tagH, onPaper ? 0xFF5A5246 : 0xFF494236);
				color = onPaper ? 0xFF5A5246 : 0xFFA89F8C;
			}
			g.m_280056_(font, status, tagX + (tagW - font.m_92895_(status)) / 2, tagY + 3, color, false);
		}
		// Label and description stack 9 px apart, centred as an 18 px block but at least 1 px from
		// the top.
		int textY = rect.y + Math.max(1, (rect.h - 18) / 2);
		g.m_280614_(font, truncate(font, PAGE2_TOGGLE_LABELS[i], rect.w - tagW - 14), x + 5, textY, onPaper ? 0xFF0C0B0A : 0xFFEFE9DC, false);
		g.m_280614_(font, truncate(font, PAGE2_DESCRIPTIONS[i], rect.w - tagW - 14), x + 5, textY + 9, onPaper ? 0xFF5A5246 : 0xFFA89F8C, false);
	}

	/**
	 * Binary search for the longest prefix that fits with "..." appended; lo always holds a
	 * fitting length and hi a failing one, so if no prefix fits lo stays 0 and only "..." is
	 * returned. Null or empty text gives an empty component.
	 */
	private static Component truncate(Font font, String text, int maxWidth) {
		if (text == null || text.isEmpty()) {
			return Component.m_237119_();
		}
		if (font.m_92895_(text) <= maxWidth) {
			return Component.m_237113_(text);
		}
		int suffixW = font.m_92895_("...");
		int lo = 0;
		int hi = text.length();
		while (lo < hi - 1) {
			int mid = (lo + hi) / 2;
			String sub = text.substring(0, mid);
			if (font.m_92895_(sub) + suffixW <= maxWidth) {
				lo = mid;
			} else {
				hi = mid;
			}
		}
		return Component.m_237113_(text.substring(0, lo) + "...");
	}

	@Nonnull
	private static Component safeLiteral(String value) {
		// Null becomes an empty literal instead of failing.
		return Objects.requireNonNull(Component.m_237113_(Objects.requireNonNull(value == null ? "" : value)));
	}

	@Nonnull
	private static String safeText(String value) {
		return Objects.requireNonNull(value == null ? "" : value);
	}

	private record Stat(long big, String sub, String now, String cap, long left, float fill, int steps, double level) {
	}

	/**
	 * heroX and heroY are also the content origin; actionX and actionW always have five entries,
	 * even when only four are filled.
	 */
	private record Layout(
			int heroX,
			int heroY,
			int heroW,
			int heroH,
			int rowX,
			int rowW,
			int rowH,
			int rowGap,
			int stripY,
			int buttonH,
			int[] actionX,
			int[] actionW
	) {
	}

	private record Rect(int x, int y, int w, int h) {
	}

	/**
	 * toggleRects is indexed like PAGE2_TOGGLE_IDS, not by section; groupRects follows
	 * PAGE2_GROUP_TITLES.
	 */
	private record Layout2(Rect header, Rect[] groupRects, Rect[] toggleRects, Rect backRect) {
	}
}
