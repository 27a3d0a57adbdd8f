/*
 * Draws the profession page of the jujutsu menu and sends the player's profession choices to the
 * server. With no profession set, it shows four cards; clicking one drops a stamp on it, and the
 * pick is sent after a short hold. With a profession set, it shows a header of five level seals,
 * an experience bar, bonus rows, a card for the special ability and, depending on the profession,
 * a bottom row of buttons. `drawContents` records the render origin, `tick` hides every button and
 * then places only the ones that apply, and the draw methods paint each button's own card. The
 * `seen*` fields compare each frame with the last, so a level-up, state change or new selection
 * plays a stamp, a sound and a shake.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.gui.SageKillListScreen;
import com.fensafen.jujutsucraftaddon.network.ElementsButtonMessage;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.ProfessionGUIButtonMessage;
import com.fensafen.jujutsucraftaddon.network.SkillTreeButtonMessage;
import com.fensafen.jujutsucraftaddon.procedures.ConditionProcedure;
import com.fensafen.jujutsucraftaddon.procedures.Level1Quest1Procedure;
import com.fensafen.jujutsucraftaddon.procedures.Level2ReqProcedure;
import com.fensafen.jujutsucraftaddon.procedures.Level3ReqProcedure;
import com.fensafen.jujutsucraftaddon.util.ProfessionSpecial;
import com.fensafen.jujutsucraftaddon.util.ProfessionSystem;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class ProfessionTab extends JJKTab {
	private static final Component TITLE = Component.m_237115_("jjku.profession_tab.title");
	/**
	 * Matched against the capability's Profession string once quotes are stripped.
	 * `currentProfession` matches None in any case, but the `switch` statements match these names
	 * exactly.
	 */
	private static final String P_NONE = "None", P_HEALER = "Healer", P_BLACKSMITH = "Blacksmith", P_WARRIOR = "Warrior",
			P_SAGE = "Sage";
	/**
	 * Index order is shared by PICK_TEXT, PICK_ICONS and MOTIFS, and it matches `professionIndex`
	 * (0 Healer, 1 Blacksmith, 2 Warrior, 3 for anything else). The index of the clicked card is
	 * the value sent to the server.
	 */
	private static final String[] PICK_NAMES = {P_HEALER, P_BLACKSMITH, P_WARRIOR, "Jujutsu Sage"};
	private static final String[] PICK_TEXT = {"Immune to Anti-Heal, less RCT fatigue.",
			"Element on-hit buffs (pick an element).", "Anti-Heal on hit, 120% mode, Fist tiers.",
			"Faster Cursed-Level & RCT progression."};
	private static final ItemStack[] PICK_ICONS = {Items.f_42436_.m_7968_(), Items.f_42146_.m_7968_(),
			Items.f_42383_.m_7968_(), Items.f_42614_.m_7968_()};

	private static final ResourceLocation[] MOTIFS = {tex("profession_motif_healer"),
			tex("profession_motif_blacksmith"), tex("profession_motif_warrior"), tex("profession_motif_sage")};

	private static final String[] ELEMENTS = {"Lightning", "Fire", "Earth", "Water", "Wind"};
	private static final ItemStack[] ELEMENT_ICONS = {Items.f_151041_.m_7968_(), Items.f_42593_.m_7968_(),
			Items.f_42276_.m_7968_(), Items.f_42447_.m_7968_(), Items.f_42402_.m_7968_()};

	private static final ItemStack KILL_LIST_ICON = Items.f_42678_.m_7968_();

	private static final ResourceLocation FRAME = tex("profession_frame"), MARK = tex("rebirth_mark");

	private static final ResourceLocation[] NUM = {tex("rebirth_num_1"), tex("rebirth_num_2"), tex("rebirth_num_3"),
			tex("rebirth_num_4"), tex("rebirth_num_5")};
	/**
	 * Rotation in degrees for each of the five level seals, indexed like NUM.
	 */
	private static final float[] SEAL_TILT = {-4, 3, -2, 4, -3};

	/**
	 * Milliseconds a stamp takes to fall. The hit sound and shake fire once this much time has
	 * passed.
	 */
	private static final int STAMP_FALL_MS = 90;
	/**
	 * A pick is sent once this long has passed since the click. `tick` checks it, so the actual
	 * delay is rounded up to the next tick.
	 */
	private static final int PICK_HOLD_MS = 240;
	private static final int LINE_H = 10;

	/**
	 * Static, so it is shared by every instance. A gap of more than 1500 ms between draws means
	 * the menu was reopened, and the entry animation plays again.
	 */
	private static long lastDrawMs = 0;

	private static ResourceLocation tex(String name) {
		return new ResourceLocation("jujutsucraftaddon",
				"textures/gui/ink/" + name + ".png");
	}

	@Override public Component getSubtitle() { return Component.m_237115_("jjku.profession_tab.subtitle"); }

	@Override public Component getStatusText() {
		return Component.m_237113_("Profession: " + ProfessionSystem.displayName(currentProfession()));
	}

	@Override public Component getHintText() { return Component.m_237115_("jjku.profession_tab.hint"); }

	/**
	 * Weak keys let the hover tweens of old buttons go away, since `addWidgets` creates new Button
	 * objects each time it runs.
	 */
	private final Map<Button, Tw.V> hoverAnims = new WeakHashMap<>();
	private final Button[] selectButtons = new Button[4];
	private final Button[] warriorButtons = new Button[3];
	private final Button[] elementButtons = new Button[5];
	private final Button[] sageButtons = new Button[1];

	private int renderOriginX, renderOriginY;
	private boolean originReady;
	private Button hoveredButton;
	/**
	 * Half of Long.MIN_VALUE keeps `now - enterAt` inside the long range. The elapsed time is
	 * therefore huge instead of wrapping negative, and each timestamp set this way reads as "long
	 * ago".
	 */
	private long enterAt = Long.MIN_VALUE / 2;
	private final Tw.Shake shake = new Tw.Shake();
	private final Tw.V expFill = new Tw.V(0f);

	/**
	 * Card index waiting to be sent, or -1 when no pick is pending.
	 */
	private int pendingPick = -1;
	private long pickAt = Long.MIN_VALUE / 2;
	private boolean pickHit;
	/**
	 * -1 means no level has been seen yet, so the first frame records the level without playing a
	 * level-up stamp.
	 */
	private int seenLevel = -1;
	private long levelUpAt = Long.MIN_VALUE / 2;

	/**
	 * Last special-ability state kind (0 to 3). -1 suppresses the stamp on the first frame.
	 */
	private int seenState = -1;
	private long stateAt = Long.MIN_VALUE / 2;

	/**
	 * -1 is a real key (no element chosen, or fist level 0), so -2 is used to mean "not yet seen".
	 */
	private int seenRowKey = -2;
	private long rowStampAt = Long.MIN_VALUE / 2;

	public ProfessionTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType type, int index, int page) {
		super(minecraft, screen, type, index, page, Items.f_42386_.m_7968_(), TITLE, false);
	}

	/**
	 * Falls back to a freshly built PlayerVariables when the capability is missing. The local
	 * player must be non-null before this is called.
	 */
	private JujutsucraftaddonModVariables.PlayerVariables cap() {
		return minecraft.f_91074_.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
	}

	/**
	 * Example: a stored value of `"Warrior" ` comes back as Warrior, while an empty string or
	 * "none" comes back as None.
	 */
	private String currentProfession() {
		if (minecraft == null || minecraft.f_91074_ == null)
			return P_NONE;
		String raw = cap().Profession;
		if (raw == null)
			return P_NONE;
		raw = raw.replace("\"", "").trim();
		return (raw.isEmpty() || raw.equalsIgnoreCase(P_NONE)) ? P_NONE : raw;
	}

	/**
	 * Returns the index into ELEMENTS, or -1 when nothing matches. Unlike the profession, this
	 * comparison is case-sensitive.
	 */
	private int chosenElement() {
		String raw = cap().Element;
		if (raw == null)
			return -1;
		raw = raw.replace("\"", "").trim();
		for (int i = 0; i < ELEMENTS.length; i++)
			if (ELEMENTS[i].equals(raw))
				return i;
		return -1;
	}

	private static int usableH() { return JujutsuMenuScreen.getContentHeight() - 4; }

	/**
	 * Splits the inside width into four equal cards with 6 px gaps and 4 px margins. For an inside
	 * width of 400, w = (400-8-18)/4 = 93 and card i starts at x = 4+99i. Each rect is {x, y, w,
	 * h} relative to the render origin.
	 */
	private static int[] cardRect(int i) {
		int top = 14, gap = 6;
		int w = (JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 8 - 3 * gap) / 4;
		return new int[] {4 + i * (w + gap), top, w, usableH() - top};
	}

	private static int headerH() {
		int h = usableH();
		// A content height of 300 or more gives a 44 px header, 220 or more gives 34 px, and
		// anything less gives 24 px.
		return h >= 300 ? 44 : h >= 220 ? 34 : 24;
	}

	/**
	 * A seventh of the usable height, clamped to 24..36 px. For example, 200/7 = 28.
	 */
	private static int rowH() { return Math.max(24, Math.min(36, usableH() / 7)); }

	/**
	 * 52% of the inside width minus 14 px. For a width of 400: 386*52/100 = 200, so `rightX` is
	 * 400-4-200 = 196.
	 */
	private static int rightW() { return (JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 14) * 52 / 100; }

	private static int rightX() { return JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 4 - rightW(); }

	/**
	 * Splits the width into n equal slots with 3 px gaps, placed on the bottom `rowH` of the
	 * usable height.
	 */
	private static int[] rowRect(int i, int n) {
		int gap = 3, w = (JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 8 - gap * (n - 1)) / n;
		return new int[] {4 + i * (w + gap), usableH() - rowH(), w, rowH()};
	}

	private static int[] elementRect(int i) { return rowRect(i, 5); }

	private static int[] warriorRect(int i) { return rowRect(i, 3); }

	private static int[] killListRect() { return new int[] {rightX(), usableH() - rowH(), rightW(), rowH()}; }

	/**
	 * A body row. `mark` adds a bullet image, and the headline colour -1054244 marks rows that may
	 * be drawn at the large scale.
	 */
	private record Row(String text, int color, boolean mark) {}

	@Override
	public void addWidgets() {
		// Buttons stay hidden until the next `drawContents` supplies an origin that `tick` can
		// place them against.
		originReady = false;
		for (int i = 0; i < PICK_NAMES.length; i++) {
			int index = i;
			selectButtons[i] = makeBtn(PICK_NAMES[i], b -> pick(index), cardRect(i));
		}
		warriorButtons[0] = makeBtn("Unlock Level 1 Fist", b -> sendSkillTree(0), warriorRect(0));
		warriorButtons[1] = makeBtn("Unlock Level 2 Fist", b -> sendSkillTree(1), warriorRect(1));
		warriorButtons[2] = makeBtn("Unlock Level 3 Fist", b -> sendSkillTree(2), warriorRect(2));
		for (int i = 0; i < ELEMENTS.length; i++) {
			int index = i;
			elementButtons[i] = makeBtn(ELEMENTS[i], b -> sendElement(index), elementRect(i));
		}
		sageButtons[0] = makeBtn("Kill List", b -> openKillList(), killListRect());
	}

	private Button makeBtn(String label, Button.OnPress onPress, int[] r) {
		// Built at 0,0 with only the slot's size. `place` sets the real position on each tick.
		Button b = Button.m_253074_(Component.m_237113_(label), onPress)
				.m_252987_(0, 0, r[2], r[3]).build(JujutsuMenuScreen::menuButton);
		b.f_93624_ = false;
		b.m_93650_(0);
		addRenderableWidget(b);
		return b;
	}

	@Override
	public void removeWidgets() {
		// Sends a pick that is still pending before the widgets go away, so closing the tab during
		// the stamp does not lose the choice.
		firePick();
		super.removeWidgets();
	}

	private void pick(int idx) {
		// A second click while a pick is pending sends the earlier pending index, not the newly
		// clicked card.
		if (pendingPick >= 0) { // a stamp is already falling: land it early
			firePick();
			return;
		}
		pendingPick = idx;
		pickAt = Util.m_137550_();
		pickHit = false;
	}

	void firePick() {
		if (pendingPick < 0 || minecraft == null)
			return;
		int idx = pendingPick;
		// Cleared before the send is queued, so a later call finds nothing pending and the pick
		// goes out once.
		pendingPick = -1;
		// the pick is sent once, queued on the client thread
		minecraft.m_6937_(() -> sendProfession(idx));
	}

	private void play(SoundEvent sound, float pitch, float volume) {
		if (minecraft != null)
			minecraft.m_91106_()
					.m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
	}

	/**
	 * Order each tick: send a pick whose hold has expired, reset every button to hidden and
	 * active, then place and gate only this profession's buttons. The Healer falls to `default`
	 * and has no buttons.
	 */
	@Override
	public void tick() {
		super.tick();
		// Null until `addWidgets` has run, and the loops below would fail without the buttons.
		if (selectButtons[0] == null)
			return;

		if (pendingPick >= 0 && Util.m_137550_() - pickAt >= PICK_HOLD_MS)
			firePick();

		String profession = currentProfession();
		LocalPlayer pl = minecraft != null ? minecraft.f_91074_ : null;

		Button[][] groups = {selectButtons, warriorButtons, elementButtons, sageButtons};

		for (Button[] group : groups) {
			for (Button b : group) {
				b.f_93624_ = false; // placed properly once the first frame gives us an origin
				b.f_93623_ = true; // enabled styling; the gates below set truth
			}
		}
		if (!originReady)
			return;

		switch (profession) {
		case P_SAGE -> place(sageButtons[0], killListRect());
		case P_NONE -> {
			for (int i = 0; i < selectButtons.length; i++)
				place(selectButtons[i], cardRect(i));
		}
		case P_WARRIOR -> {
			if (pl != null) {
				// Each fist button is enabled only while its requirement procedure returns true.
				// An exception counts as false.
				warriorButtons[0].f_93623_ = safeBool(() -> Level1Quest1Procedure.execute(pl));
				warriorButtons[1].f_93623_ = safeBool(() -> Level2ReqProcedure.execute(pl));
				warriorButtons[2].f_93623_ = safeBool(() -> Level3ReqProcedure.execute(pl));
			}
			for (int i = 0; i < warriorButtons.length; i++)
				place(warriorButtons[i], warriorRect(i));
		}
		case P_BLACKSMITH -> {
			// All five element buttons share one gate, and they stay disabled when the player is
			// missing or the condition throws.
			boolean canSelect = pl != null && safeBool(() -> ConditionProcedure.execute(pl));
			for (int i = 0; i < elementButtons.length; i++) {
				elementButtons[i].f_93623_ = canSelect;
				place(elementButtons[i], elementRect(i));
			}
		}
		default -> {}
		}

		// If several visible buttons report hovering, the last one in group order wins.
		Button hover = null;
		for (Button[] group : groups)
			for (Button b : group)
				if (b.f_93624_ && b.m_274382_())
					hover = b;
		// The sound plays only when hover moves onto a different button, not while it stays put or
		// leaves.
		if (hover != null && hover != hoveredButton)
			play(SoundEvents.f_12634_, 1.8f, 0.12f); // thin tick reused as detent
		hoveredButton = hover;
	}

	private void place(Button b, int[] r) {
		b.f_93624_ = true;
		b.m_264152_(renderOriginX + r[0], renderOriginY + r[1]);
	}

	/**
	 * Swallows any Throwable, including Errors, and reports it as false.
	 */
	private static boolean safeBool(BooleanSupplier sup) {
		try {
			return sup.getAsBoolean();
		} catch (Throwable t) {
			return false;
		}
	}

	@Override
	public void drawContents(GuiGraphics g, int pX, int pY) {
		// The origin is stored for `tick`, which positions buttons from it on the next tick.
		renderOriginX = pX;
		renderOriginY = pY;
		originReady = true;
		long now = Util.m_137550_();
		if (now - lastDrawMs > 1500)
			enterAt = now; // re-entered the GUI: the page deals in again
		lastDrawMs = now;
		super.drawContents(g, pX, pY);
	}

	@Override
	protected void drawCustom(GuiGraphics g, int x, int y) {
		if (minecraft == null)
			return;
		Font font = minecraft.f_91062_;
		int w = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
		long now = Util.m_137550_();

		g.m_280168_().m_85836_();
		// Every element of the page, background included, is offset by the current shake. The pop
		// at the end restores the pose.
		g.m_280168_().m_252880_(shake.dx(now), shake.dy(now), 0);
		// The paper tile overhangs the content area by 4 px on each side.
		InkUi.tile(g, InkUi.CRUMPLE, -4, -4, w + 8, JujutsuMenuScreen.getContentHeight() + 8, 256, 256);

		String profession = currentProfession();
		if (P_NONE.equals(profession))
			drawChooser(g, font, now);
		else if (minecraft.f_91074_ != null)
			drawProfession(g, font, profession, minecraft.f_91074_, now);

		g.m_280168_().m_85849_();
	}

	private void drawChooser(GuiGraphics g, Font font, long now) {
		int w = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
		InkUi.section(g, font, "Choose your profession:", 4, 1, w - 8);
		// The note is cut to the width left of the heading, less a 12 px gap, and then
		// right-aligned.
		String note = font.m_92834_("All level up 1-5 by playing - bonuses grow.", w - 8 - font.m_92895_("Choose your profession:") - 12);
		g.m_280056_(font, note, w - 4 - font.m_92895_(note), 1, -5726324, false);

		for (int i = 0; i < PICK_NAMES.length; i++)
			drawCard(g, font, i, now);
		if (pendingPick >= 0)
			drawPickStamp(g, font, now);
	}

	/**
	 * Draws one choice card: it slides in from above, lifts 3 px on hover, and is dimmed to 0.45
	 * opacity while a different card is pending.
	 */
	private void drawCard(GuiGraphics g, Font font, int i, long now) {
		int[] r = cardRect(i);
		Button b = selectButtons[i];
		Tw.V anim = hoverAnims.computeIfAbsent(b, k -> new Tw.V(0f));
		anim.set(b.m_274382_() ? 1f : 0f, 70, Tw.OUT_CUBIC, now);
		float p = anim.get(now);
		// cards deal in from the top of the window, tiny stagger - the whole row is
		// one gesture, not four
		float in = Tw.stagger(now, enterAt, i, PICK_NAMES.length, 20, 250, 180, Tw.OUT_QUINT);
		// At in = 0, the offset is the card's top plus its height plus 8, so the whole card sits
		// above the window. With top 14 and height 200, it starts 222 px up.
		int x = r[0], y = r[1] - Math.round((1f - in) * (r[1] + r[3] + 8)) - Math.round(p * 3);
		int w = r[2], h = r[3];
		boolean other = pendingPick >= 0 && pendingPick != i;
		InkUi.paper(g, x, y, w, h, other ? 0.45f : 0.88f + p * 0.12f);

		// the profession's motif, huge and barely there - the card reads as itself in
		// the dark
		int moSize = Math.min(w - 8, h - 8);
		// The motif fills the card's lower-right corner, tinted dark at 16% opacity.
		InkUi.image(g, MOTIFS[i], x + w - 4 - moSize, y + h - 4 - moSize, moSize, moSize, 256, 256,
				0.05f, 0.045f, 0.04f, 0.16f);

		// red margin line that grows on hover
		if (p > 0.01f)
			g.m_280509_(x + 2, y + 3, x + 4, y + 3 + Math.round((h - 6) * p), -4905446);

		// Item icons are 16 px, so the icon is 48 px on cards at least 130 px wide and 32 px
		// otherwise.
		int iconScale = w >= 130 ? 3 : 2;
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(x + 6, y + 6, 0);
		g.m_280168_().m_85841_(iconScale, iconScale, 1f);
		g.m_280480_(PICK_ICONS[i], 0, 0);
		g.m_280168_().m_85849_();

		int ty = y + 6 + 16 * iconScale + 5;
		int nameScale = 2;
		// The scale is chosen over every name, so all cards drop to scale 1 together if any
		// doubled name would exceed the card width minus 12.
		for (String name : PICK_NAMES)
			if (font.m_92895_(name) * 2 > w - 12)
				nameScale = 1; // "Jujutsu Sage" must never bleed out of its card
		drawScaledText(g, font, PICK_NAMES[i], x + 6, ty, nameScale, -15987958);
		ty += 8 * nameScale + 5;
		for (String line : wrap(font, PICK_TEXT[i], w - 12)) {
			// Description lines that would cross 3 px from the card's bottom are dropped, not
			// squeezed in.
			if (ty + 8 > y + h - 3)
				break;
			g.m_280056_(font, line, x + 6, ty, -15987958, false);
			ty += LINE_H;
		}
	}

	/**
	 * Plays the stamp for the pending pick. `pickHit` makes the shake and sound fire only on the
	 * first frame at or past the fall time.
	 */
	private void drawPickStamp(GuiGraphics g, Font font, long now) {
		// a stamp slamming down on the chosen card
		long t = now - pickAt;
		if (t >= STAMP_FALL_MS && !pickHit) {
			pickHit = true;
			shake.hit(2f, 80, now);
			play(SoundEvents.f_12634_, 0.6f, 0.5f);
		}
		int[] r = cardRect(pendingPick);
		float fall = Tw.IN_CUBIC.at(Tw.clamp01(t / (float) STAMP_FALL_MS));
		int size = Math.min(r[2] - 10, 72);
		g.m_280168_().m_85836_();
		// Centred at 62% of the card height. A z offset of 300 puts the stamp in front of the
		// card's icon and text.
		g.m_280168_().m_252880_(r[0] + r[2] / 2f, r[1] + r[3] * 0.62f, 300);
		g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-8));
		// Scales from 1.6 down to 1.0 while opacity rises from 0 to 1 over the fall.
		g.m_280168_().m_85841_(1.6f - fall * 0.6f, 1.6f - fall * 0.6f, 1);
		InkUi.image(g, InkUi.STAMP, -size / 2, -size / 2, size, size, 64, 64, 1f, 1f, 1f, fall);
		// big check mark impressed over the card
		g.m_280168_().m_85841_(3f, 3f, 1);
		g.m_280056_(font, "\u2713", -font.m_92895_("\u2713") / 2, -4, InkUi.alpha(-1515314, fall), false);
		g.m_280168_().m_85849_();
	}

	/**
	 * Lays out the page top to bottom: header, level line, how-to-level text, then the bonus rows
	 * on the left beside the special card on the right, then the profession's bottom row.
	 */
	private void drawProfession(GuiGraphics g, Font font, String profession, Player plr, long now) {
		int w = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
		int lvl = ProfessionSystem.levelOf(plr);

		drawHeader(g, font, profession, lvl, now);

		int y = headerH() + 1;
		String level = "Level " + lvl + " / 5";
		String prog = ProfessionSystem.progressText(plr);
		g.m_280056_(font, level, 4, y, -1054244, false);
		g.m_280056_(font, prog, w - 4 - font.m_92895_(prog), y, -5726324, false);
		// The bar fills the space between the level label and the right-aligned progress text,
		// with 6 px on each side. If they meet, `drawBar` skips it.
		int barX = 4 + font.m_92895_(level) + 6, barW = w - 4 - font.m_92895_(prog) - 6 - barX;
		drawBar(g, barX, y, barW, ProfessionSystem.progressFraction(plr), now);
		y += 11;

		// how to level - wrapped, never clipped
		for (String line : wrap(font, ProfessionSystem.howToLevel(profession), w - 8)) {
			g.m_280056_(font, line, 4, y, -5726324, false);
			y += LINE_H;
		}
		int bodyTop = y + 3;

		// Blacksmith and Warrior have a button row at the bottom, so the body stops
		// above it; the Sage's special card stops above the kill list
		boolean bottomRow = P_BLACKSMITH.equals(profession) || P_WARRIOR.equals(profession);
		int rowTop = usableH() - rowH() - 4;
		drawRows(g, font, profession, lvl, bodyTop, bottomRow ? rowTop : usableH(), now);
		// The special card also stops above the bottom row for the Sage, because the kill-list
		// slip sits in the same right column.
		drawSpecial(g, font, profession, lvl, plr, bodyTop, bottomRow || P_SAGE.equals(profession) ? rowTop : usableH(), now);

		switch (profession) {
		case P_BLACKSMITH -> {
			int chosen = chosenElement();
			// The chosen element index is the row key, so choosing a new element stamps its slip.
			checkRowStamp(chosen, now);
			for (int i = 0; i < ELEMENTS.length; i++)
				drawSlip(g, font, elementButtons[i], elementRect(i), ELEMENT_ICONS[i], i == chosen, i, ELEMENTS.length, now);
		}
		case P_WARRIOR -> {
			// The Level capability value is read as the number of fist tiers unlocked. Slips below
			// it are drawn as chosen, and the key `fist - 1` stamps the newest one.
			int fist = (int) cap().Level;
			checkRowStamp(fist - 1, now);
			for (int i = 0; i < warriorButtons.length; i++)
				drawSlip(g, font, warriorButtons[i], warriorRect(i), null, i < fist, i, warriorButtons.length, now);
		}
		// The kill-list slip is never drawn as chosen.
		case P_SAGE -> drawSlip(g, font, sageButtons[0], killListRect(), KILL_LIST_ICON, false, 0, 1, now);
		default -> {}
		}
	}

	private static int professionIndex(String profession) {
		// Unknown names fall to 3, so they get the last icon and motif.
		return switch (profession) {
			case P_HEALER -> 0;
			case P_BLACKSMITH -> 1;
			case P_WARRIOR -> 2;
			default -> 3;
		};
	}

	/**
	 * The icon and name slide in from the left. Five seals sit right-aligned, each header height
	 * minus 4 px, with 3 px gaps. For a 34 px header that is 30 px seals spanning 162 px.
	 */
	private void drawHeader(GuiGraphics g, Font font, String profession, int lvl, long now) {
		int w = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
		int hh = headerH();
		int seal = hh - 4, gap = 3;
		int sealsX = w - 4 - (seal * 5 + gap * 4);

		int iconScale = hh >= 34 ? 2 : 1;
		float in = Tw.stagger(now, enterAt, 0, 1, 20, 250, 180, Tw.OUT_QUINT);
		int dx = Math.round((1f - in) * -12);
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(4 + dx, (hh - 16 * iconScale) / 2, 0);
		g.m_280168_().m_85841_(iconScale, iconScale, 1f);
		g.m_280480_(PICK_ICONS[professionIndex(profession)], 0, 0);
		g.m_280168_().m_85849_();
		String name = ProfessionSystem.displayName(profession);
		int nameX = 4 + 16 * iconScale + 6;
		// scale the name to the room between the icon and the rebirth seals, and to
		// the header height, so it never runs into the stamps
		int room = sealsX - 6 - nameX;
		// Scale 3 needs the 44 px header and a tripled name that fits the room. Otherwise the name
		// is doubled if that fits, and drawn at scale 1 if not.
		int scale = hh >= 44 && font.m_92895_(name) * 3 <= room ? 3
				: font.m_92895_(name) * 2 <= room ? 2 : 1;
		drawScaledText(g, font, name, nameX + dx, (hh - 8 * scale) / 2, scale, -1054244);

		// rebirth seals: a level-up slams the newest stamp down
		if (seenLevel >= 0 && lvl > seenLevel) {
			levelUpAt = now;
			play(SoundEvents.f_12634_, 0.6f, 0.5f);
			shake.hit(2, 80, now);
		}
		seenLevel = lvl;
		for (int i = 0; i < 5; i++) {
			int cx = sealsX + i * (seal + gap) + seal / 2, cy = hh / 2;
			float enter = Tw.stagger(now, enterAt, i, 5, 20, 250, 180, Tw.IN_CUBIC);
			float sc = 1.4f - 0.4f * enter, alpha = enter;
			long since = now - levelUpAt;
			// Only the seal for the newest level replays the fall, and only for STAMP_FALL_MS
			// after the level-up.
			if (i == lvl - 1 && since >= 0 && since < STAMP_FALL_MS) { // the one just earned
				float f = Tw.IN_CUBIC.at(since / (float) STAMP_FALL_MS);
				sc = 1.6f - 0.6f * f;
				alpha = f;
			}
			// Seals that are still nearly transparent while entering are skipped.
			if (alpha < 0.02f)
				continue;
			boolean earned = i < lvl;
			// Unearned seals are drawn at 20% tone and their numbers at 28% opacity, so all five
			// stay visible.
			float tone = earned ? 1f : 0.2f; // every seal stands permanently on the paper
			drawCentered(g, InkUi.STAMP, cx, cy, seal, 64, sc, SEAL_TILT[i],
					tone, tone * 0.97f, tone * 0.90f, alpha);
			drawCentered(g, NUM[i], cx, cy, seal * 5 / 8, 128, sc, SEAL_TILT[i],
					1f, 1f, 1f, alpha * (earned ? 1f : 0.28f));
		}
	}

	/**
	 * The fraction is clamped to 0..1, and the fill eases toward it over 300 ms.
	 */
	private void drawBar(GuiGraphics g, int x, int y, int w, double frac, long now) {
		if (w <= 0)
			return;
		expFill.set((float) Math.max(0, Math.min(1, frac)), 300, Tw.OUT_CUBIC, now);
		// the exp ledger fills toward you - same meter family as everything else
		InkUi.meter(g, InkUi.STROKE, 256, 12, x, y, w, 8, expFill.get(now), 0, -1515314, 0);
	}

	/**
	 * Fits the bonus rows into the left column between `top` and `bottom`. It tries the large
	 * scale, then scale 1, then the short element text for the Blacksmith, and spreads any spare
	 * height as gaps.
	 */
	private void drawRows(GuiGraphics g, Font font, String profession, int lvl, int top, int bottom, long now) {
		int width = rightX() - 6 - 4;
		int avail = bottom - top;
		// a motif in the body's lower-right corner - the page reads as this
		// profession in the dark of it
		if (avail >= 110 && width >= 120) {
			int moSize = Math.min(width, avail);
			InkUi.image(g, MOTIFS[professionIndex(profession)], 4 + width - moSize, bottom - moSize, moSize, moSize,
					256, 256, 0.91f, 0.88f, 0.81f, 0.06f);
		}

		List<Row> rows = buildRows(profession, lvl, false);
		// big text when there is room, never bleed otherwise
		int scale = width >= 220 ? 2 : 1;
		int total = measure(font, rows, width, scale);
		if (scale == 2 && total > avail) {
			scale = 1;
			total = measure(font, rows, width, scale);
		}
		// Blacksmith only: a long element blurb goes short instead of being cut
		if (total > avail && P_BLACKSMITH.equals(profession)) {
			rows = buildRows(profession, lvl, true);
			total = measure(font, rows, width, scale);
		}
		// The spare height is divided per row and clamped to 0..8*scale. With avail 150, total 100
		// and 5 rows, that is 10, capped to 8 at scale 1.
		int gap = Math.max(0, Math.min(8 * scale, (avail - total) / Math.max(1, rows.size())));

		int y = top;
		int bigScale = scale;
		for (int i = 0; i < rows.size(); i++) {
			Row row = rows.get(i);
			// `scale` is reused per row: only headline-coloured rows keep the fitted scale, and
			// all others drop to 1.
			scale = rowScale(row, bigScale);
			float in = Tw.stagger(now, enterAt, i + 1, rows.size() + 1, 20, 250, 180, Tw.OUT_QUINT);
			int dx = Math.round((1f - in) * -10);
			if (row.mark())
				InkUi.image(g, MARK, 4 + dx, y + scale, 6 * scale, 6 * scale, 32, 32, 1f, 1f, 1f, in);
			// The wrap width is divided by the scale because the text is drawn scaled. The 10
			// accounts for the bullet indent.
			for (String line : wrap(font, row.text(), width / scale - 10)) {
				if (y + 8 * scale > bottom)
					return;
				drawScaledText(g, font, line, 4 + 10 * scale + dx, y, scale, InkUi.alpha(row.color(), in));
				y += LINE_H * scale;
			}
			y += gap;
		}
	}

	/**
	 * The colour doubles as the headline flag, so changing a row's colour also changes its size.
	 */
	private static int rowScale(Row row, int scale) { return row.color() == -1054244 ? scale : 1; }

	/**
	 * Builds the row list from the profession's bonus lines. The Blacksmith gets extra rows for
	 * the chosen element, either in full or shortened when `shortElement` is set.
	 */
	private List<Row> buildRows(String profession, int lvl, boolean shortElement) {
		List<Row> rows = new ArrayList<>();
		int chosen = P_BLACKSMITH.equals(profession) ? chosenElement() : -1;
		for (String line : ProfessionSystem.bonusLines(profession, lvl))
			// once an element is chosen, the "pick an element" prompt line is dropped
			if (chosen < 0 || !line.startsWith("Pick an element"))
				rows.add(new Row(line, -1054244, true));
		if (P_BLACKSMITH.equals(profession)) {
			if (chosen >= 0) {
				rows.add(new Row("Element: " + ELEMENTS[chosen], -1054244, false));
				if (shortElement)
					rows.add(new Row(ProfessionSystem.elementShort(ELEMENTS[chosen]), -5726324, true));
				else
					for (String line : ProfessionSystem.elementLines(ELEMENTS[chosen], lvl))
						rows.add(new Row(line, -5726324, true));
			} else
				rows.add(new Row("No element chosen yet - pick one below.", -5726324, true));
			rows.add(new Row("Hover an element to see exactly what it does.", -5726324, false));
		}
		return rows;
	}

	/**
	 * Uses the same wrap width and per-row scale as `drawRows` but leaves out the gaps, which are
	 * sized from whatever height is left.
	 */
	private static int measure(Font font, List<Row> rows, int width, int scale) {
		int total = 0;
		for (Row row : rows)
			total += wrap(font, row.text(), width / rowScale(row, scale) - 10).size()
					* LINE_H * rowScale(row, scale);
		return total;
	}

	private void drawSpecial(GuiGraphics g, Font font, String profession, int lvl, Player plr, int top,
			int bottom, long now) {
		// Professions with an empty ability name get no special card.
		String ult = ProfessionSpecial.abilityName(profession);
		if (ult.isEmpty())
			return;
		boolean unlocked = lvl >= 5, running = ProfessionSpecial.isActive(plr);
		int pen = ProfessionSpecial.penaltyLeft(plr);
		// Ticks are divided by 20, so 130 ticks left reads "ACTIVE 6s". The priority order is
		// active, then exhausted, then ready (level 5), then locked.
		String state = running ? "ACTIVE " + ProfessionSpecial.ticksLeft(plr) / 20 + "s"
				: (pen > 0 ? "EXHAUSTED " + pen / 20 + "s" : (unlocked ? "READY" : "LOCKED (Lv.5)"));
		// 0 locked, 1 ready, 2 active, 3 exhausted. Any change after the first frame replays the
		// state stamp.
		int stateKind = running ? 2 : (pen > 0 ? 3 : (unlocked ? 1 : 0));
		if (seenState >= 0 && stateKind != seenState) {
			stateAt = now;
			play(SoundEvents.f_12634_, 0.6f, 0.5f);
			shake.hit(1.5f, 80, now);
		}
		seenState = stateKind;

		int w = rightW(), h = bottom - top;
		float in = Tw.stagger(now, enterAt, 1, 2, 20, 250, 180, Tw.OUT_QUINT);
		// The card slides in from the right by its own width plus 12 px.
		int x = rightX() + Math.round((1f - in) * (w + 12));
		InkUi.paper(g, x, top, w, h, unlocked ? 1f : 0.82f);
		if (h >= 90) {
			int moSize = Math.min(w, h) - 8;
			InkUi.image(g, MOTIFS[professionIndex(profession)], x + w - 4 - moSize, top + h - 4 - moSize,
					moSize, moSize, 256, 256, 0.05f, 0.045f, 0.04f, 0.11f);
		}
		int tx = x + 7, textW = w - 14, y = top + 6;
		String title = "Special: " + ult;
		// A doubled title needs both the width and a card at least 130 px tall.
		int titleScale = font.m_92895_(title) * 2 <= textW && h >= 130 ? 2 : 1;
		drawScaledText(g, font, title, tx, y, titleScale, -15987958);
		y += LINE_H * titleScale + 1;

		// the state stamp in the card's corner, red while ready or active; sized to
		// the room left so the desc + hold lines above keep theirs
		boolean redStamp = stateKind == 1 || stateKind == 2;
		// For a state text 30 px wide at scale 1, the stamp is 30+12 = 42 px wide and 8+10 = 18 px
		// tall. `limit` keeps the text lines above it.
		int stampScale = font.m_92895_(state) * 2 + 24 <= textW && h >= 130 ? 2 : 1;
		int stampW = font.m_92895_(state) * stampScale + 12 * stampScale, stampH = 8 * stampScale + 10;
		int limit = top + h - stampH - 5;
		String desc = ProfessionSpecial.abilityDesc(profession);
		String hold = "Hold the Profession Special key 5s to start - hold it again to stop.";
		for (String line : wrap(font, desc, textW)) {
			if (y + 8 > limit)
				break;
			g.m_280056_(font, line, tx, y, -15987958, false);
			y += LINE_H;
		}
		y += 4;
		for (String line : wrap(font, hold, textW)) {
			if (y + 8 > limit)
				break;
			g.m_280056_(font, line, tx, y, -10857914, false);
			y += LINE_H;
		}

		long since = now - stateAt;
		float fall = since >= 0 && since < STAMP_FALL_MS ? Tw.IN_CUBIC.at(since / (float) STAMP_FALL_MS) : 1f;
		int color = redStamp ? -4905446 : -10857914;
		// Splits the ARGB colour into 0..1 channels to tint the frame texture.
		float r = ((color >> 16) & 0xFF) / 255f, gr = ((color >> 8) & 0xFF) / 255f, b = (color & 0xFF) / 255f;
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(x + w - 8 - stampW / 2, top + h - 4 - stampH / 2, 0);
		g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-3));
		g.m_280168_().m_85841_(1.6f - 0.6f * fall, 1.6f - 0.6f * fall, 1);
		InkUi.image(g, FRAME, -stampW / 2, -stampH / 2, stampW, stampH, 128, 36, r, gr, b, fall);
		// Applied after the frame, so the text's scale stacks on the fall scale without resizing
		// the frame.
		g.m_280168_().m_85841_(stampScale, stampScale, 1);
		g.m_280056_(font, state, -font.m_92895_(state) / 2, -4, InkUi.alpha(color, fall), false);
		g.m_280168_().m_85849_();
	}

	/**
	 * Stamps only when the key changes to a value of 0 or more after the first frame. Going back
	 * to -1, such as clearing the element, is silent.
	 */
	private void checkRowStamp(int key, long now) {
		if (seenRowKey != -2 && key != seenRowKey && key >= 0) {
			rowStampAt = now;
			play(SoundEvents.f_12634_, 0.6f, 0.5f);
			shake.hit(1.5f, 80, now);
		}
		seenRowKey = key;
	}

	/**
	 * Draws one bottom-row slip. It rises into place from below, is lifted 2 px when chosen (or up
	 * to 2 px on hover when enabled), and gets dark styling when neither chosen nor enabled.
	 */
	private void drawSlip(GuiGraphics g, Font font, Button b, int[] r, ItemStack icon, boolean chosen, int i, int n,
			long now) {
		Tw.V anim = hoverAnims.computeIfAbsent(b, k -> new Tw.V(0f));
		anim.set(b.m_274382_() ? 1f : 0f, 70, Tw.OUT_CUBIC, now);
		float p = anim.get(now);
		float in = Tw.stagger(now, enterAt, i + 2, n + 2, 20, 250, 180, Tw.OUT_QUINT);
		int x = r[0], w = r[2], h = r[3];
		// The slide offset is the slip height plus 8, so at in = 0 the slip sits fully below its
		// slot.
		int y = r[1] + Math.round((1f - in) * (h + 8)) - (chosen ? 2 : (b.f_93623_ ? Math.round(p * 2) : 0));
		boolean dark = !chosen && !b.f_93623_;
		if (dark) {
			g.m_280509_(x, y, x + w, y + h, -15987958);
			g.m_280637_(x, y, w, h, -11976138);
		} else
			InkUi.paper(g, x, y, w, h, chosen ? 1f : 0.88f + p * 0.12f);

		int textX = x + 7;
		if (icon != null) {
			g.m_280480_(icon, x + 5, y + (h - 16) / 2);
			// An icon takes the slip's left side, so the label starts 24 px in instead of 7.
			textX = x + 24;
		}
		if (chosen)
			g.m_280509_(x + 2, y + 3, x + 4, y + h - 3, -4905446);
		// The label is cut to the room between its start and the slip's right edge minus 3.
		String label = font.m_92834_(b.m_6035_().getString(), x + w - 3 - textX);
		g.m_280056_(font, label, textX, y + (h - 8) / 2, dark ? -5726324 : -15987958, false);
		// the CHOSEN stamp drops onto the chosen slip
		if (chosen) {
			long since = now - rowStampAt;
			float fall = since >= 0 && since < STAMP_FALL_MS ? Tw.IN_CUBIC.at(since / (float) STAMP_FALL_MS) : 1f;
			g.m_280168_().m_85836_();
			// The z offset of 300 draws the stamp in front of the slip's icon and label. It hangs
			// off the slip's top-right corner.
			g.m_280168_().m_252880_(0, 0, 300);
			drawCentered(g, InkUi.STAMP, x + w - 5, y + 1, 14, 64, 1.6f - 0.6f * fall, -8,
					1f, 1f, 1f, fall);
			g.m_280168_().m_85849_();
		}

	}

	private void openKillList() {
		Minecraft mc = minecraft;
		if (mc == null)
			return;
		// Passes the currently open screen, so the kill-list screen has a parent to go back to.
		mc.m_91152_(new SageKillListScreen(mc.f_91080_));
	}

	/**
	 * For the Blacksmith only, shows the full element description for the hovered element button,
	 * placed in the right column just above the bottom row.
	 */
	@Override
	public void drawOverlay(GuiGraphics g, int pX, int pY, int mouseX, int mouseY) {
		super.drawOverlay(g, pX, pY, mouseX, mouseY);
		if (minecraft == null || minecraft.f_91074_ == null)
			return;
		if (!P_BLACKSMITH.equals(currentProfession()))
			return;
		int lvl = ProfessionSystem.levelOf(minecraft.f_91074_);
		for (int i = 0; i < elementButtons.length && i < ELEMENTS.length; i++) {
			Button b = elementButtons[i];
			// Hit-tests the mouse against the button's bounds, with the left and top edges
			// inclusive and the right and bottom edges exclusive.
			if (b == null || !b.f_93624_ || mouseX < b.m_252754_() || mouseX >= b.m_252754_() + b.m_5711_()
					|| mouseY < b.m_252907_() || mouseY >= b.m_252907_() + b.m_93694_())
				continue;
			List<String> tip = new ArrayList<>();
			tip.add(ELEMENTS[i]);
			tip.addAll(List.of(ProfessionSystem.elementLines(ELEMENTS[i], lvl)));
			tip = ProgressionTab.fitNote(minecraft.f_91062_, tip, rightW() - 14 - 8);
			// The overlay is drawn in screen coordinates, so the content's top inset is added back
			// to the tab origin.
			int contentY = pY + JujutsuMenuScreen.getContentTopInset();
			InkUi.note(g, minecraft.f_91062_, tip, pX + rightX() + 4,
					contentY + usableH() - rowH() - 6 - InkUi.noteHeight(tip));
			// Only the first hovered button gets a note.
			return;
		}
	}

	/**
	 * A null or empty text gives no lines. The width never goes below 20 px, so narrow slots still
	 * wrap to something.
	 */
	private static List<String> wrap(Font font, String text, int width) {
		List<String> lines = new ArrayList<>();
		if (text == null || text.isEmpty())
			return lines;
		for (FormattedText part : font.m_92865_().m_92432_(text, Math.max(20, width), Style.f_131099_))
			lines.add(part.getString());
		return lines;
	}

	/* draws text scaled up around its top-left corner */
	private static void drawScaledText(GuiGraphics g, Font font, String text, int x, int y, int scale, int color) {
		if (scale == 1) {
			g.m_280056_(font, text, x, y, color, false);
			return;
		}
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(x, y, 0);
		g.m_280168_().m_85841_(scale, scale, 1f);
		g.m_280056_(font, text, 0, 0, color, false);
		g.m_280168_().m_85849_();
	}

	/**
	 * Rotates by `deg` and scales around the centre (cx, cy), so the image turns in place instead
	 * of around its corner.
	 */
	private static void drawCentered(GuiGraphics g, ResourceLocation tex, int cx, int cy, int size,
			int texSize, float scale, float deg, float r, float gr, float b, float alpha) {
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(cx, cy, 0);
		g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(deg));
		g.m_280168_().m_85841_(scale, scale, 1f);
		InkUi.image(g, tex, -size / 2, -size / 2, size, size, texSize, texSize, r, gr, b, alpha);
		g.m_280168_().m_85849_();
	}

	/**
	 * Sends the card index with the player's block position to the server, then runs the same
	 * button handler on the client player. `sendSkillTree` and `sendElement` follow the same steps
	 * with their own message types.
	 */
	private void sendProfession(int btn) {
		LocalPlayer pl = minecraft != null ? minecraft.f_91074_ : null;
		if (pl == null)
			return;
		int px = pl.m_20183_().m_123341_();
		int py = pl.m_20183_().m_123342_();
		int pz = pl.m_20183_().m_123343_();
		JujutsucraftaddonMod.PACKET_HANDLER
				.sendToServer(new ProfessionGUIButtonMessage(btn, px, py, pz));
		ProfessionGUIButtonMessage.handleButtonAction(pl, btn, px, py, pz);
	}

	private void sendSkillTree(int btn) {
		LocalPlayer pl = minecraft != null ? minecraft.f_91074_ : null;
		if (pl == null)
			return;
		int px = pl.m_20183_().m_123341_();
		int py = pl.m_20183_().m_123342_();
		int pz = pl.m_20183_().m_123343_();
		JujutsucraftaddonMod.PACKET_HANDLER
				.sendToServer(new SkillTreeButtonMessage(btn, px, py, pz));
		SkillTreeButtonMessage.handleButtonAction(pl, btn, px, py, pz);
	}

	private void sendElement(int btn) {
		LocalPlayer pl = minecraft != null ? minecraft.f_91074_ : null;
		if (pl == null)
			return;
		int px = pl.m_20183_().m_123341_();
		int py = pl.m_20183_().m_123342_();
		int pz = pl.m_20183_().m_123343_();
		JujutsucraftaddonMod.PACKET_HANDLER
				.sendToServer(new ElementsButtonMessage(btn, px, py, pz));
		ElementsButtonMessage.handleButtonAction(pl, btn, px, py, pz);
	}
}
