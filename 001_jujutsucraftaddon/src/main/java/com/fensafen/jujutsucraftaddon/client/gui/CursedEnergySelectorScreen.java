/*
 * Renders and drives a two-page container screen where the player spends SP either to change the
 * main-hand item's "CursePower" charge (page one) or on item actions gated by
 * ReturnYorozuProcedure (page two). Every frame, refresh() reads the held item, SP and Yorozu
 * state. Only when these differ from the last snapshot does it rebuild wrapped text through
 * layout() and move the invisible card buttons through updateButtons(); the background pass then
 * paints every card, tag, meter and scale itself. A click sends a
 * CursedEnergySelectorButtonMessage with the card id and the menu position, and a later SP drop
 * seen by refresh() is treated as confirmation, which triggers the stamp and the cost float.
 * Animations compare millisecond stamps with the current time rather than counting ticks.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.screens.InkUi;
import com.fensafen.jujutsucraftaddon.client.screens.JujutsuMenuScreen;
import com.fensafen.jujutsucraftaddon.client.screens.Tw;
import com.fensafen.jujutsucraftaddon.client.screens.select.SelectInk;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEnchantments;
import com.fensafen.jujutsucraftaddon.network.CursedEnergySelectorButtonMessage;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.ReturnYorozuProcedure;
import com.fensafen.jujutsucraftaddon.world.inventory.CursedEnergySelectorMenu;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;

/**
 * Cursed Energy Selector as a two-page screen.
 *
 * Page 1 imbues the held item with negative or positive charge and shows the
 * charge on a scale. Page 2 lists the Yorozu enchantment actions as cards.
 * Both pages scroll inside a viewport when the content is taller than it.
 */
public class CursedEnergySelectorScreen extends AbstractContainerScreen<CursedEnergySelectorMenu> {
	// ---- window + layout specs --------------------------------------------------
	private static final int MIN_W = 1;
	/**
	 * Floors for the panel size, so even a tiny window yields a positive width and height.
	 */
	private static final int MIN_H = 1;
	/**
	 * Upper bound on panel width; init uses the window width minus 16 when that is smaller.
	 */
	private static final int DEFAULT_MAX_W = 680;
	private static final int DEFAULT_MAX_H = 350;
	private static final int GAP = 6;
	/**
	 * Height reserved above the scroll viewport for the title, seal and SP readout.
	 */
	private static final int HEADER = 32;
	/**
	 * Height reserved below the viewport for the navigation buttons and legend.
	 */
	private static final int FOOTER = 30;
	/**
	 * Height of the charge scale at the foot of page one's content; upperH() subtracts it plus
	 * GAP.
	 */
	private static final int SCALE_H = 60;
	private static final int TRACK_H = 12;
	/**
	 * Height of the price or reason tags and of the scale's value flag.
	 */
	private static final int TAG_H = 13;
	private static final int METER_H = 9;
	private static final int ROW_TIGHT = 25; // imbue row height before its text lines
	// ---- palette ----------------------------------------------------------------
	private static final int GOLD_INK = 0xFF8E6416;
	private static final int GOLD_LINE = 0xFFCF9A2B;
	// ---- timing -----------------------------------------------------------------
	private static final long ANSWER_MS = 1500L;
	/**
	 * How long the pointer must rest on one card before its detail tooltip appears.
	 */
	private static final long TOOLTIP_DELAY_MS = 800L;

	/**
	 * Ring texture drawn behind the held item in the hero column, tinted by the charge sign.
	 */
	private static final ResourceLocation ENSO = new ResourceLocation("jujutsucraftaddon",
			"textures/gui/ink/upgrade_enso.png");

	/**
	 * One selectable action; id is the button id sent to the server and also indexes cardButtons,
	 * hover, pressedAt and denyAt, while a negative cost marks an action with no price.
	 */
	private record Card(int id, String key, String title, String target, int cost, String description, String detail) {
	}

	/**
	 * Screen-space rectangle whose right and bottom edges are exclusive.
	 */
	private record Rect(int x, int y, int w, int h) {
		boolean contains(double mx, double my) {
			return mx >= this.x && mx < this.x + this.w && my >= this.y && my < this.y + this.h;
		}
	}

	/**
	 * Array index must equal each card's id, since CARDS[id] lookups and the per-card arrays rely
	 * on it; ids 0 and 1 are page one, 2 through 8 page two.
	 */
	private static final Card[] CARDS = {
			new Card(0, "imbue_with_negative_energy", "Negative Energy", "WEAPON", 400,
					"-1 charge per click on your main-hand item.\n+20% weapon damage per negative point against cursed spirits.\nPositive charge is reduced first.",
					"Nominal limit: -10. Sword of Extermination: this bonus is skipped while the player's item cooldown is active."),
			new Card(1, "imbue_with_positive_energy", "Positive Energy", "WEAPON", 400,
					"+1 charge per click on your main-hand item, up to +10.\n+2% weapon damage per positive point against all targets.\nNegative charge is reduced first.",
					"Both options change the same charge. Opposite bonuses do not stack. These are weapon-hit bonuses, not a bonus to every technique."),
			new Card(2, "infuse_ce", "Infuse CE", "WEAPON", 300,
					"Adds CE Infusion V. Right-click to save a supported skill, then use it with CE.",
					"Applies to the item in your main hand. Skill selection and technique restrictions still apply."),
			new Card(3, "hp_regen_ce", "HP Regen CE", "ARMOR", 400,
					"Adds CE Health Regeneration I. Wear it in the chest slot to heal using CE.",
					"Hold the chest armor in your main hand to enchant it. While injured, the existing tick action spends CE and supplies Regeneration."),
			new Card(4, "stealing_ce", "Stealing CE", "WEAPON", 5000,
					"Adds CE Stealing X. Hits have a 1 in 30 chance to drain CE and grant you 10 CE.",
					"Applies to the item in your main hand. The target's CE loss is limited by its available CE."),
			new Card(5, "unbreakable_ce", "Unbreakable CE", "TOOL", 500,
					"Makes the held item unbreakable. This action has no ongoing CE cost.",
					"Sets the held item's Unbreakable flag directly; it does not add a CE-consuming enchantment."),
			new Card(6, "infinity_bow_ce", "Infinity Bow CE", "BOW", 100,
					"Adds Infinity X to the held bow. Normal arrows are not consumed when firing.",
					"Uses the standard Infinity enchantment. Keep a normal arrow available; special arrows are not covered."),
			new Card(7, "vision_ce", "Vision CE", "NONE", -1,
					"No action assigned. This option does not apply an effect or spend SP.",
					"There is no action for button 7."),
			new Card(8, "random_enchantment_ce", "Random Enchantment", "BOOK", 0,
					"Opens Yorozu's enchantment menu. Opening is free; no book is granted here.",
					"Choose the next action in the enchantment menu."),
	};

	// Effect line of each charge row; the note line comes from the card description.
	private static final String[] EFFECT = {
			"+20% damage per point vs cursed spirits",
			"+2% damage per point vs all targets",
	};
	/**
	 * Sign drawn on each charge row and used as the stamp word after a confirmed charge step.
	 */
	private static final String[] STEP = {"-1", "+1"};
	// Icons of the page 2 cards, in card order starting at id 2.
	private static final ItemStack[] NOTE_ICONS = {
			Items.f_42593_.m_7968_(),
			Items.f_42436_.m_7968_(),
			Items.f_42545_.m_7968_(),
			Items.f_42146_.m_7968_(),
			Items.f_42411_.m_7968_(),
			Items.f_151059_.m_7968_(),
			Items.f_42690_.m_7968_(),
	};

	/**
	 * Position copied from the menu and sent back with every button message.
	 */
	private final int x, y, z;
	/**
	 * Player whose held item, SP capability and Yorozu state the screen reads.
	 */
	private final Player entity;

	// ---- live state -------------------------------------------------------------
	private final Button[] cardButtons = new Button[CARDS.length];
	// Wrapped row text, recomputed in layout().
	private final String[][] effectLines = new String[2][];
	/**
	 * Wrapped last line of each charge card's description, drawn below its effect line.
	 */
	private final String[][] noteLines = new String[2][];
	/**
	 * Held item name wrapped to the hero column; layout() keeps at most two lines.
	 */
	private String[] heldLines = new String[0];
	// Page navigation buttons in the footer.
	private Button previous;
	private Button next;
	/**
	 * Per-card hover tween between 0 and 1, driving the border highlight and the width of the
	 * paper wash.
	 */
	private final Tw.V[] hover = new Tw.V[CARDS.length];
	/**
	 * Hover tweens of the Prev and Next buttons, indexed 0 and 1.
	 */
	private final Tw.V[] navHover = {new Tw.V(0), new Tw.V(0)};
	/**
	 * Tween of the displayed charge; the scale marker and both row meters read it so that changes
	 * glide.
	 */
	private final Tw.V marker = new Tw.V(0);
	/**
	 * Press time per card; the card dips 1px for 70 ms afterwards.
	 */
	private final long[] pressedAt = new long[CARDS.length];
	/**
	 * Denial time per card, driving a 160 ms shake and a 700 ms display of the reason tag.
	 */
	private final long[] denyAt = new long[CARDS.length];
	// ---- interaction + motion stamps -------------------------------------------
	private boolean yorozu;
	/**
	 * Main-hand stack read on each refresh and compared with lastHeld to decide whether layout
	 * must rerun.
	 */
	private ItemStack held = ItemStack.f_41583_;
	/**
	 * SP from the player capability, 0 when the capability is absent.
	 */
	private double sp;
	/**
	 * Held item's CursePower value; prevCharge keeps the value before the last change for the
	 * scale highlight.
	 */
	private double charge;
	private double prevCharge;
	/**
	 * Endpoints of the SP readout animation; shownSp() eases between them starting at shownSpAt.
	 */
	private double shownSpFrom, shownSpTo;
	/**
	 * Current page, kept at 0 or 1 by the clamp in changePage.
	 */
	private int page;
	/**
	 * Vertical scroll offset in pixels, kept within 0..maxScroll.
	 */
	private int scroll;
	private int maxScroll;
	/**
	 * Screen-space top and bottom of the clipped content area, set in init.
	 */
	private int viewportTop;
	private int viewportBottom;
	/**
	 * Total content height, never below the viewport height.
	 */
	private int contentH;
	/**
	 * Largest height a charge row needs, used to pick tight spacing.
	 */
	private int rowMin;
	/**
	 * Card under the pointer during the last background pass, or -1.
	 */
	private int hoveredCard = -1;
	/**
	 * Card whose purchase awaits the SP drop that confirms it, or -1.
	 */
	private int awaitId = -1;
	/**
	 * Card that shows the confirmation stamp.
	 */
	private int stampId = -1;
	/**
	 * Cost floated beside the SP readout after a confirmed purchase.
	 */
	private int floatCost;
	/**
	 * Start of the current page's entrance animation; 0 until the first rendered frame.
	 */
	private long pageAt;
	private long awaitAt;
	/**
	 * Far-past stamps: now minus them is huge, so every age window, such as the 900 ms of
	 * drawStamp, starts closed.
	 */
	private long stampAt = -4611686018427387904L;
	private long floatAt = -4611686018427387904L;
	private long changedAt = -4611686018427387904L;
	private long shownSpAt;
	/**
	 * When the pointer reached the current card; the tooltip waits TOOLTIP_DELAY_MS from here.
	 */
	private long hotSince;
	/**
	 * Card tooltips stay hidden until this time after a press.
	 */
	private long tipBlockedUntil;
	// ---- dirty cache ------------------------------------------------------------
	private boolean contentDirty = true;
	private boolean lastYorozu;
	/**
	 * Name at the last layout; a charge change is animated only while the name is unchanged.
	 */
	private String lastName = "";
	private ItemStack lastHeld = ItemStack.f_41583_;
	/**
	 * NaN marks that refresh has not run yet: refresh branches on it, and because NaN equals
	 * nothing the first comparison forces a layout.
	 */
	private double lastSp = Double.NaN;
	private double lastCharge = Double.NaN;

	/**
	 * Copies position and player from the menu and gives every card a hover tween resting at 0.
	 */
	public CursedEnergySelectorScreen(CursedEnergySelectorMenu container, Inventory inventory, Component text) {
		super(container, inventory, text);
		this.x = container.x;
		this.y = container.y;
		this.z = container.z;
		this.entity = container.entity;
		// Start every card with no press or denial in flight.
		for (int i = 0; i < this.hover.length; i++) {
			this.hover[i] = new Tw.V(0);
			this.pressedAt[i] = this.denyAt[i] = -4611686018427387904L;
		}
	}

	@Override
	public void m_7856_() {
		// Panel width is the window width less an 8px margin on each side, capped at DEFAULT_MAX_W
		// and floored at MIN_W; a 500px window gives 484 and a 900px one gives 680. It is set
		// before super so the panel origin is computed from it.
		this.f_97726_ = Math.max(MIN_W, Math.min(DEFAULT_MAX_W, this.f_96543_ - 16));
		this.f_97727_ = Math.max(MIN_H, Math.min(DEFAULT_MAX_H, this.f_96544_ - 16));
		super.m_7856_();
		// Viewport geometry depends on the panel top, which super has just set.
		this.viewportTop = this.f_97736_ + HEADER;
		// Clamped so a very short panel gives an empty viewport rather than an inverted one.
		this.viewportBottom = Math.max(this.viewportTop, this.f_97736_ + this.f_97727_ - FOOTER);
		for (Card card : CARDS) {
			final Card action = card;
			// Pressing calls activate(id). The text from m_252778_ joins title, description, cost
			// ("Cost not assigned" when negative) and the current unavailable() reason, built when
			// requested so that it tracks state.
			final Button button = Button.m_253074_(Component.m_237113_(action.title), press -> activate(action.id))
					.m_252987_(0, 0, 1, 1) // positioned in updateButtons()
					.m_252778_(label -> Component.m_237113_(action.title + ". " + action.description
							+ ". " + (action.cost < 0 ? "Cost not assigned" : action.cost + " SP") + ". "
							+ unavailable(action)))
					.build(JujutsuMenuScreen::menuButton);
			// Invisible; the card body is painted by the screen.
			button.m_93650_(0.0F);
			this.cardButtons[action.id] = button;
			// The button is also published in the menu's shared guistate map under
			// "button:button_" plus the card key.
			CursedEnergySelectorMenu.guistate.put("button:button_" + action.key, button);
			this.m_142416_(button);
		}
		// Navigation buttons are placed once from navigationRect and are not moved by scrolling.
		this.previous = navigationButton("< Prev", -1);
		this.next = navigationButton("Next >", 1);
		// Forces refresh() to run layout() and updateButtons() even if no player state changed.
		this.contentDirty = true;
		this.refresh();
	}

	/**
	 * Builds a footer button that steps the page by direction (-1 or +1); it is invisible because
	 * drawNavigation paints it.
	 */
	private Button navigationButton(String label, int direction) {
		Rect r = this.navigationRect(direction);
		Button button = Button.m_253074_(Component.m_237113_(label), press -> changePage(direction))
				.m_252987_(r.x, r.y, r.w, r.h).build(JujutsuMenuScreen::menuButton);
		button.m_93650_(0.0F);
		return this.m_142416_(button);
	}

	private void changePage(int direction) {
		// Clamped, so Prev on page 0 or Next on page 1 leaves the page as is, yet still resets
		// scroll and replays the entrance.
		this.page = Mth.m_14045_(this.page + direction, 0, 1);
		this.scroll = 0;
		// Drops focus so no button of the old page stays focused.
		this.m_7522_(null);
		this.contentDirty = true;
		// Restarting pageAt replays the staggered slide-in of the new page's cards.
		this.pageAt = Util.m_137550_();
		SelectInk.play(SoundEvents.f_11713_, 1.1F, 0.35F);
		this.refresh();
	}

	/**
	 * Ids 0 and 1 belong to page 0; every other id to page 1.
	 */
	private boolean onPage(int id) {
		return this.page == 0 ? id < 2 : id >= 2;
	}

	/**
	 * Sends one card's action to the server if the card is on the current page and available,
	 * recording the press for the dip animation and the answer wait.
	 */
	private void activate(int id) {
		// Reads fresh state first so availability is judged on the latest SP, item and Yorozu
		// status.
		this.refresh();
		if (!onPage(id) || !unavailable(CARDS[id]).isEmpty()) {
			return;
		}
		// A card already awaiting the server's answer is not sent twice; the charge rows may repeat.
		if (id >= 2 && id == this.awaitId) {
			return;
		}
		long now = Util.m_137550_();
		this.pressedAt[id] = now;
		// Card tooltips stay hidden while the answer is pending.
		this.tipBlockedUntil = now + ANSWER_MS;
		// Card 8 is never tracked as awaiting, so it gets neither a stamp nor a timeout denial.
		if (id != 8) {
			this.awaitId = id;
			this.awaitAt = now;
		}
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new CursedEnergySelectorButtonMessage(id, this.x, this.y, this.z));
	}

	/**
	 * Starts the shake, keeps the reason tag visible through showsReason, and plays a sound.
	 */
	private void deny(int id) {
		this.denyAt[id] = Util.m_137550_();
		SelectInk.play(SoundEvents.f_12634_, 0.6F, 0.3F);
	}

	/**
	 * Returns why a card cannot be used now, or an empty string when it can. Checks run in a fixed
	 * order and the first match wins; with Yorozu, an item held, no enchantment on it and 250 SP,
	 * card 2 (cost 300) yields "50 SP short".
	 */
	private String unavailable(Card card) {
		if (card.id >= 2 && !this.yorozu) {
			return "Yorozu only"; // enchantments live behind Yorozu; the charge rows do not
		}
		if (card.id == 7) {
			return "No action";
		}
		// Card 8 needs no held item.
		if (card.id != 8 && this.held.m_41619_()) {
			return "Hold an item";
		}
		if (applied(card.id)) {
			return "Already on item";
		}
		if (limitReached(card)) {
			return "Charge limit reached";
		}
		if (this.sp < card.cost) {
			return number(card.cost - this.sp) + " SP short";
		}
		return "";
	}

	private boolean limitReached(Card card) {
		// Negative stops at -10 and positive at +10.
		return card.id == 0 && this.charge <= -10.0
				|| card.id == 1 && this.charge >= 10.0;
	}

	/**
	 * Card 5 counts as applied when the Unbreakable tag is set; cards 2, 3, 4 and 6 when their
	 * mapped enchantment has a level above zero; every other id is never applied.
	 */
	private boolean applied(int id) {
		if (id == 5) {
			return this.held.m_41782_() && this.held.m_41783_().m_128471_("Unbreakable");
		}
		Enchantment enchantment = switch (id) {
			case 2 -> JujutsucraftaddonModEnchantments.CE_INFUSION.get();
			case 3 -> JujutsucraftaddonModEnchantments.CE_HEALTH_REGENERATION.get();
			case 4 -> JujutsucraftaddonModEnchantments.CE_STEALING.get();
			case 6 -> Enchantments.f_44952_;
			default -> null;
		};
		return enchantment != null && EnchantmentHelper.m_44843_(enchantment, this.held) > 0;
	}

	/**
	 * Reads player state on every call and moves the animation baselines when values differ from
	 * the last snapshot. It reruns layout and button placement only when layout-relevant state
	 * changed.
	 */
	private void refresh() {
		long now = Util.m_137550_();
		this.yorozu = ReturnYorozuProcedure.execute(this.entity);
		this.held = this.entity.m_21205_();
		// Charge is the held item's CursePower tag, or 0 when the item has no tag.
		this.charge = this.held.m_41782_() ? this.held.m_41783_().m_128459_("CursePower") : 0.0;
		// orElse(0.0) covers a player without the capability.
		this.sp = this.entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(v -> v.sp).orElse(0.0);
		String heldName = this.held.m_41619_() ? "Empty main hand" : this.held.m_41786_().getString();
		if (Double.isNaN(this.lastSp)) {
			// First refresh: take the current values as the baseline without animating.
			this.shownSpTo = this.sp;
			// A duration of 1 makes the marker start at the current charge instead of gliding from
			// 0.
			this.marker.set((float) this.charge, 1, Tw.OUT_CUBIC, now);
		} else {
			if (this.sp != this.lastSp) {
				// Restarts the SP animation from the value currently shown, so a change during an
				// animation does not jump.
				this.shownSpFrom = this.shownSp(now);
				this.shownSpTo = this.sp;
				this.shownSpAt = now;
			}
			// The name check keeps a switch of held item from being animated as a charge change.
			if (this.charge != this.lastCharge && heldName.equals(this.lastName)) {
				this.prevCharge = this.lastCharge;
				this.changedAt = now;
			}
			// SP dropped while awaiting an answer: the purchase went through.
			if (this.awaitId >= 0 && this.sp < this.lastSp) {
				this.stampId = this.awaitId;
				this.stampAt = now;
				// The float shows the card's listed cost, not the measured SP difference.
				this.floatCost = CARDS[this.awaitId].cost;
				this.floatAt = now;
				this.awaitId = -1;
				SelectInk.play(SoundEvents.f_12634_, 0.7F, 0.7F);
			}
		}
		// No answer in time: treat the press as denied.
		if (this.awaitId >= 0 && now - this.awaitAt > ANSWER_MS) {
			this.deny(this.awaitId);
			this.awaitId = -1;
		}
		// Early exit when nothing layout-relevant changed; the held stack is compared with the
		// lastHeld copy through ItemStack.m_41728_.
		if (!this.contentDirty && this.sp == this.lastSp && ItemStack.m_41728_(this.held, this.lastHeld)
				&& this.yorozu == this.lastYorozu) {
			return;
		}
		this.contentDirty = false;
		this.lastName = heldName;
		this.lastSp = this.sp;
		this.lastCharge = this.charge;
		// A copy is stored, so later changes to the live stack still differ from the snapshot.
		this.lastHeld = this.held.m_41777_();
		this.lastYorozu = this.yorozu;
		// layout must run before updateButtons, which positions buttons from contentH and scroll.
		this.layout(heldName);
		this.updateButtons();
	}

	/**
	 * Rebuilds the wrapped text and derives the content height the scroll
	 * viewport measures against. Only runs when something changed.
	 */
	private void layout(String heldName) {
		int viewH = this.viewportBottom - this.viewportTop;
		// Row text width is the right column less the 44px text indent and 8px right margin used
		// by drawImbueRow; a 664px view with a 170px hero gives 664-170-6-52 = 436.
		int imbueW = Math.max(1, this.viewW() - this.heroW() - GAP - 44 - 8);
		this.rowMin = 0;
		for (int id = 0; id < 2; id++) {
			// Only the description's last line is the row note; the effect line comes from EFFECT.
			String[] half = CARDS[id].description.split("\n");
			this.effectLines[id] = wrap(EFFECT[id], imbueW);
			this.noteLines[id] = wrap(half[half.length - 1], imbueW);
			// A row needs 25px plus 10px per text line; one effect line and one note line give 45.
			this.rowMin = Math.max(this.rowMin,
					ROW_TIGHT + (this.effectLines[id].length + this.noteLines[id].length) * 10);
		}
		// Hero label: the held item's name wrapped to at most two lines, the second
		// ellipsised when more would follow.
		int labelW = Math.max(1, this.heroW() - 12);
		this.heldLines = wrap(heldName, labelW);
		if (this.heldLines.length > 2) {
			this.heldLines = new String[]{this.heldLines[0],
					f_96547_.m_92834_(this.heldLines[1], Math.max(1, labelW - f_96547_.m_92895_("..."))) + "..."};
		}
		// Minimum hero height: item and ring area, name lines, a gap and the scaled charge value.
		int imbueHeroMin = 38 + this.heldLines.length * 10 + 4 + 24 + 8;
		// Page 0 needs two charge rows plus the scale, page 1 needs 162px for its card grid. With
		// rowMin 45 and a one-line name, max(84, 96)+6+60 = 162, below a 288px viewport, so
		// contentH stays 288 and nothing scrolls.
		this.contentH = Math.max(viewH, this.page == 0
				? Math.max(imbueHeroMin, 2 * this.rowMin + GAP) + GAP + SCALE_H
				: Math.max(imbueHeroMin, 162));
		this.maxScroll = Math.max(0, this.contentH - viewH);
		// Scroll is clamped again because the content may have shrunk.
		this.scroll = Mth.m_14045_(this.scroll, 0, this.maxScroll);
	}

	/**
	 * Splits text into lines no wider than width pixels using the font's splitter.
	 */
	private String[] wrap(String text, int width) {
		return f_96547_.m_92865_().m_92432_(text, Math.max(1, width), Style.f_131099_).stream()
				.map(FormattedText::getString).toArray(String[]::new);
	}

	/**
	 * Bonus is 2% per positive point or 20% per negative point; charge 3 gives "+6%" and charge -2
	 * gives "+40% vs cursed spirits".
	 */
	private String bonus() {
		return this.charge > 0.0 ? "Current bonus: +" + number(this.charge * 2.0) + "% weapon damage"
				: this.charge < 0.0 ? "Current bonus: +" + number(-this.charge * 20.0) + "% vs cursed spirits"
				: "Current bonus: none";
	}

	/**
	 * Whole values print without decimals and others with one; Locale.ROOT keeps a dot, so 40.0
	 * gives "40" and 2.5 gives "2.5".
	 */
	private static String number(double value) {
		return String.format(Locale.ROOT, value == Math.rint(value) ? "%.0f" : "%.1f", value);
	}

	/**
	 * Only positive values gain a plus sign; zero and negatives print as number() does.
	 */
	private static String signed(double value) {
		return (value > 0.0 ? "+" : "") + number(value);
	}

	/**
	 * Eases from shownSpFrom to shownSpTo over 300 ms and returns the exact target once done.
	 */
	private double shownSp(long now) {
		float t = Tw.OUT_CUBIC.at(Tw.clamp01((now - this.shownSpAt) / 300.0F));
		return t >= 1.0F ? this.shownSpTo : this.shownSpFrom + (this.shownSpTo - this.shownSpFrom) * t;
	}

	// ---- geometry ---------------------------------------------------------------

	private int viewX() {
		return this.f_97735_ + 8;
	}

	private int viewW() {
		return Math.max(1, this.f_97726_ - 16);
	}

	private int contentTop() {
		return this.viewportTop - this.scroll;
	}

	/**
	 * Hero column takes 28% of the view width, kept within 100 to 170px; a 664px view gives 185,
	 * capped to 170.
	 */
	private int heroW() {
		return Mth.m_14045_(this.viewW() * 28 / 100, 100, 170);
	}

	/**
	 * Height available above the scale on page 0.
	 */
	private int upperH() {
		return this.contentH - SCALE_H - GAP;
	}

	/**
	 * Left column spans the full content height on page 1 and only the area above the scale on
	 * page 0.
	 */
	private Rect heroRect() {
		return new Rect(this.viewX(), this.contentTop(), this.heroW(),
				this.page == 0 ? this.upperH() : this.contentH);
	}

	/**
	 * Card rectangles in the right column, in content coordinates shifted by scroll. Page-two
	 * cards sit two per row in four rows, with card 8 alone spanning the last row, which also
	 * absorbs the division remainder: contentH 165 gives rows of 36 and a last row of 165 - 3*42 =
	 * 39.
	 */
	private Rect cardRect(int id) {
		int rx = this.viewX() + this.heroW() + GAP;
		int rw = this.viewW() - this.heroW() - GAP;
		if (id < 2) {
			// Two stacked rows; the second takes any leftover pixel.
			int h = (this.upperH() - GAP) / 2;
			return new Rect(rx, this.contentTop() + id * (h + GAP), rw, id == 0 ? h : this.upperH() - GAP - h);
		}
		int index = id - 2;
		int col = index % 2;
		int row = index / 2;
		int w = (rw - GAP) / 2;
		int h = (this.contentH - 3 * GAP) / 4;
		return new Rect(rx + col * (w + GAP), this.contentTop() + row * (h + GAP),
				id == 8 ? rw : (col == 0 ? w : rw - w - GAP),
				(row == 3) ? this.contentH - 3 * (h + GAP) : h);
	}

	/**
	 * Scale spans the full view width at the bottom of the content.
	 */
	private Rect scaleRect() {
		return new Rect(this.viewX(), this.contentTop() + this.contentH - SCALE_H, this.viewW(), SCALE_H);
	}

	/**
	 * Prev sits at the left of the view and Next at the right, each at most 68px wide and at least
	 * 1px.
	 */
	private Rect navigationRect(int direction) {
		int w = Math.max(1, Math.min(68, (this.f_97726_ - 100) / 2));
		int h = 20;
		return new Rect(direction < 0 ? this.viewX() : this.viewX() + this.viewW() - w,
				this.f_97736_ + this.f_97727_ - FOOTER + 5, w, h);
	}

	/**
	 * Exclusive right and bottom edges, matching Rect.contains.
	 */
	private boolean inViewport(double mx, double my) {
		return mx >= this.viewX() && mx < this.viewX() + this.viewW()
				&& my >= this.viewportTop && my < this.viewportBottom;
	}

	/**
	 * Returns the on-page card under the pointer, or -1 outside the viewport, so cards scrolled
	 * under the header or footer are never picked.
	 */
	private int cardAt(double mx, double my) {
		if (!inViewport(mx, my)) {
			return -1;
		}
		for (Card card : CARDS) {
			if (onPage(card.id) && cardRect(card.id).contains(mx, my)) {
				return card.id;
			}
		}
		return -1;
	}

	/**
	 * Moves each invisible button onto its painted card and sets its visibility and active state;
	 * it must run after layout and after every scroll change.
	 */
	private void updateButtons() {
		for (Card card : CARDS) {
			Button button = this.cardButtons[card.id];
			Rect r = cardRect(card.id);
			button.m_264152_(r.x, r.y);
			button.m_93674_(r.w);
			button.setHeight(r.h);
			// Hidden and inactive for other-page cards and cards scrolled out of the
			// viewport, so Tab and clicks can never reach them.
			button.f_93624_ = onPage(card.id) && r.y < this.viewportBottom && r.y + r.h > this.viewportTop;
			// Active also requires an empty unavailable() reason; the background pass reads this
			// flag to decide hover lighting.
			button.f_93623_ = button.f_93624_ && unavailable(card).isEmpty();
			if (!button.f_93624_ && button.m_93696_()) {
				this.m_7522_(null);
			}
		}
		// Prev is active only on page 1 and Next only on page 0.
		this.previous.f_93623_ = this.page > 0;
		this.next.f_93623_ = this.page < 1;
	}

	// ---- rendering --------------------------------------------------------------

	@Override
	public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
		// Refreshing every frame is what notices SP and item changes coming from the server.
		this.refresh();
		long now = Util.m_137550_();
		// First frame: start the entrance animation.
		if (this.pageAt == 0L) {
			this.pageAt = now;
			SelectInk.play(SoundEvents.f_11713_, 1.0F, 0.4F);
		}
		// The backdrop comes first; super then runs the m_7286_ background pass, where the panel
		// and cards are painted, before the widgets.
		this.m_280273_(g);
		g.m_280262_();
		super.m_88315_(g, mouseX, mouseY, partialTicks);
		// Pairs with the 300 z offset set inside drawStamp.
		this.drawStamp(g, now); // drawn above the widgets
		this.m_280072_(g, mouseX, mouseY);
		int id = this.cardAt(mouseX, mouseY);
		// The card tooltip needs the pointer to rest TOOLTIP_DELAY_MS on the same card and no
		// press to be pending.
		if (id >= 0 && now - this.hotSince >= TOOLTIP_DELAY_MS && now >= this.tipBlockedUntil) {
			Card card = CARDS[id];
			String state = unavailable(card);
			String detail = card.title + " - " + card.target + "\n" + card.description + "\n" + card.detail
					+ (state.isEmpty() ? "" : "\n" + state);
			Rect r = cardRect(id);
			// The tip aligns with the right column and wraps to fit both that column and the
			// window edge.
			int tipX = this.viewX() + this.heroW() + GAP;
			List<FormattedCharSequence> lines = f_96547_.m_92923_(Component.m_237113_(detail),
					Math.max(1, Math.min(this.viewW() - this.heroW() - GAP - 8, this.f_96543_ - tipX - 8)));
			// On page 1 the tip is kept above the charge scale.
			int columnBottom = this.page == 0 ? this.contentTop() + this.upperH() : this.viewportBottom;
			// The top starts at the card but is pulled up so the last line stays above
			// columnBottom, never above the viewport top, and is then shifted 16px down.
			int ty = Math.max(this.viewportTop, Math.min(r.y, columnBottom - lines.size() * 10 - 4)) + 16;
			g.m_280245_(f_96547_, lines, tipX - 8, ty);
		}
	}

	@Override
	protected void m_7286_(GuiGraphics g, float partialTicks, int mouseX, int mouseY) {
		long now = Util.m_137550_();
		int hot = this.cardAt(mouseX, mouseY);
		// Tick sound when the pointer enters a card; the tooltip delay restarts on any change.
		if (hot != this.hoveredCard) {
			if (hot >= 0) {
				SelectInk.play(SoundEvents.f_12634_, 1.8F, 0.12F);
			}
			this.hotSince = now;
		}
		this.hoveredCard = hot;
		for (Card card : CARDS) {
			// Hovered or focused cards light up, but only while they are active.
			boolean on = (card.id == hot || this.cardButtons[card.id].m_93696_()) && this.cardButtons[card.id].f_93623_;
			// Hover light fades in or out over 70 ms.
			this.hover[card.id].set(on ? 1.0F : 0.0F, 70, Tw.OUT_CUBIC, now);
		}
		// Crumpled paper background.
		InkUi.tile(g, InkUi.CRUMPLE, -4, -4, this.f_96543_ + 8, this.f_96544_ + 8, 256, 256);
		InkUi.panel(g, this.f_97735_, this.f_97736_, this.f_97726_, this.f_97727_);
		InkUi.corners(g, this.f_97735_, this.f_97736_, this.f_97726_, this.f_97727_, 7, -5726324);
		this.drawHeader(g, now);
		// Page content is clipped to the viewport.
		g.m_280588_(this.viewX(), this.viewportTop, this.viewX() + this.viewW(), this.viewportBottom);
		this.drawHero(g, now);
		if (this.page == 0) {
			this.drawImbueRow(g, 0, now);
			this.drawImbueRow(g, 1, now);
			this.drawScale(g, now);
		} else {
			// Only cards inside the viewport are drawn.
			for (int id = 2; id < CARDS.length; id++) {
				if (this.cardButtons[id].f_93624_) {
					this.drawCard(g, id, now);
				}
			}
		}
		// Pending draws are flushed before the clip is lifted, so the footer is drawn unclipped.
		g.m_280262_();
		g.m_280618_();
		this.drawFooter(g, mouseX, mouseY, now);
	}

	/**
	 * Header: accent bar, the page title at double scale, a tilted seal, a subtitle trimmed to the
	 * room left, the SP readout at the right, and a rule underneath.
	 */
	private void drawHeader(GuiGraphics g, long now) {
		int tx = this.f_97735_ + 8;
		int ty = this.f_97736_ + 7;
		String title = this.page == 0 ? "IMBUE" : "YOROZU";
		g.m_280509_(tx, ty - 1, tx + 3, ty + 17, -4905446);
		InkUi.scaled(g, f_96547_, title, tx + 7, ty, 2, -1054244);
		// Seal beside the title.
		int stamp = tx + 7 + f_96547_.m_92895_(title) * 2 + 6;
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(stamp + 8.0F, ty + 8.0F, 0.0F);
		// Rotated by -8 degrees around its centre.
		g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-8.0F));
		InkUi.image(g, InkUi.STAMP, -8, -8, 16, 16, 64, 64, 1.0F, 1.0F, 1.0F, 0.92F);
		g.m_280168_().m_85849_();
		// SP readout counts toward the new value; a spent cost floats up beside it.
		double shown = this.shownSp(now);
		// While animating, the readout shows rounded whole SP; once it equals sp, number()
		// formatting takes over.
		String value = shown == this.sp ? number(shown) : String.valueOf(Math.round(shown));
		int valueX = this.viewX() + this.viewW() - f_96547_.m_92895_(value) * 2;
		InkUi.scaled(g, f_96547_, value, valueX, ty, 2, -1054244);
		int labelX = valueX - f_96547_.m_92895_("SP") - 4;
		g.m_280056_(f_96547_, "SP", labelX, ty + 8, -5726324, false);
		long floatAge = now - this.floatAt;
		// After a confirmed purchase, the spent cost rises 4px and fades over 500 ms.
		if (floatAge >= 0L && floatAge < 500L) {
			String cost = "-" + this.floatCost;
			g.m_280262_();
			InkUi.scaled(g, f_96547_, cost, labelX - 6 - f_96547_.m_92895_(cost) * 2,
					ty - (int) (floatAge * 4L / 500L), 2,
					InkUi.alpha(-2608609, 1.0F - floatAge / 500.0F));
		}
		int subX = stamp + 22;
		// The subtitle leaves 50px extra room while the cost float is visible.
		int subRight = labelX - 6 - (floatAge >= 0L && floatAge < 500L ? 50 : 0);
		String sub = this.page == 0 ? "Cursed Weapon - charge" : "Cursed Weapon - enchantments";
		g.m_280056_(f_96547_, f_96547_.m_92834_(sub, Math.max(1, subRight - subX)), subX, ty + 8, -5726324, false);
		// Rule under the header.
		g.m_280509_(this.f_97735_ + 4, this.viewportTop - 4, this.f_97735_ + this.f_97726_ - 4,
				this.viewportTop - 3, -11976138);
	}

	/**
	 * Left column: the held item enlarged inside a tinted ring, its wrapped name, and the charge
	 * value at triple scale.
	 */
	private void drawHero(GuiGraphics g, long now) {
		Rect r = heroRect();
		g.m_280509_(r.x, r.y, r.x + r.w, r.y + r.h, InkUi.alpha(-15987958, 0.75F));
		g.m_280637_(r.x, r.y, r.w, r.h, -11976138);
		// Item scale fits the height left after the name and charge lines.
		int cluster = 6 + this.heldLines.length * 10 + 4 + 24;
		// Scale is the number of 16px steps left after the text cluster and a 24px allowance,
		// within 2 to 6 and what the width allows; a 222px-tall, 170px-wide column with one name
		// line gives (222-44-24)/16 = 9, capped to 6.
		int scale = Mth.m_14045_((r.h - cluster - 24) / 16, 2, Math.min(6, (r.w - 24) / 16));
		int item = 16 * scale;
		int cx = r.x + r.w / 2;
		// Top offset that centres the item and the cluster within the column.
		int ty = r.y + (r.h - item - cluster) / 2;
		// Enso ring behind the item, tinted by the charge sign and flashing after a change.
		float pulse = 1.0F - Tw.clamp01((now - this.changedAt) / 450.0F);
		// The ring exceeds the item by up to 24px, limited by the space above the item and by the
		// column width.
		int ring = Math.min(r.w - 8, item + Math.min(24, 2 * (ty - r.y)));
		float[] tint = this.charge < 0.0 ? new float[]{0.85F, 0.2F, 0.12F}
				: (this.charge > 0.0 ? new float[]{0.81F, 0.6F, 0.17F} : new float[]{0.91F, 0.88F, 0.81F});
		InkUi.image(g, ENSO, cx - ring / 2, ty + item / 2 - ring / 2, ring, ring, 128, 128,
				tint[0], tint[1], tint[2], 0.3F + pulse * 0.5F);
		if (!this.held.m_41619_()) {
			g.m_280262_();
			g.m_280168_().m_85836_();
			g.m_280168_().m_252880_(cx - item / 2, ty, 0.0F);
			g.m_280168_().m_85841_(scale, scale, 1.0F);
			g.m_280480_(this.held, 0, 0);
			g.m_280168_().m_85849_();
			g.m_280262_();
		}
		ty += item + 6;
		for (String line : this.heldLines) {
			g.m_280056_(f_96547_, line, cx - f_96547_.m_92895_(line) / 2, ty,
					this.held.m_41619_() ? -5726324 : -1054244, false);
			ty += 10;
		}
		ty += 4;
		if (!this.held.m_41619_()) {
			String value = signed(this.charge);
			int color = this.charge < 0.0 ? -2608609 : (this.charge > 0.0 ? GOLD_LINE : -5726324);
			// The value lifts 1px for 120 ms after a change.
			InkUi.scaled(g, f_96547_, value, cx - f_96547_.m_92895_(value) * 3 / 2,
					ty - (now - this.changedAt < 120L ? 1 : 0), 3, color);
		}
	}

	/**
	 * Shared card base: slide-in, denial shake, press dip, border and hover paper
	 * wash. Returns {x, y, 1 when the wash covers at least half the card}.
	 */
	private int[] drawRowBase(GuiGraphics g, int id, Rect r, long now, float in) {
		float p = this.hover[id].get(now);
		// Slide-in offset: when in is 0 the card starts a full width plus 12px to the right, and
		// when in is 1 it rests.
		int dx = Math.round((1.0F - in) * (r.w + GAP * 2));
		if (now - this.denyAt[id] < 160L) {
			// A sine shake of up to 2px runs for 160 ms after a denial.
			dx += Math.round((float) Math.sin((now - this.denyAt[id]) * 0.12) * 2.0F);
		}
		// Press dips the card 1px; a fresh stamp lifts it 1px.
		int dy = now - this.pressedAt[id] < 70L ? 1
				: (id == this.stampId && now - this.stampAt < 120L ? -1 : 0);
		int px = r.x + dx;
		int py = r.y + dy;
		boolean hot = id == this.hoveredCard || this.cardButtons[id].m_93696_();
		g.m_280509_(px, py, px + r.w, py + r.h, InkUi.alpha(-15133165, 0.9F));
		g.m_280637_(px, py, r.w, r.h, hot ? -1515314 : -11976138);
		// The paper wash width follows hover progress; at half or more, the caller switches the
		// card to dark ink colours.
		InkUi.paper(g, px, py, Math.round(r.w * p), r.h, 1.0F);
		return new int[]{px, py, p >= 0.5F ? 1 : 0};
	}

	/** Whether the tag shows the unavailable reason instead of the price. */
	private boolean showsReason(Card card, long now) {
		return !unavailable(card).isEmpty()
				&& (limitReached(card) || card.id == this.hoveredCard || now - this.denyAt[card.id] < 700L);
	}

	// ---- page 1: weapon-imbuement rows ------------------------------------------

	/**
	 * Charge row: step sign, title, price tag, effect and note lines, and a meter
	 * of the charge on this row's side.
	 */
	private void drawImbueRow(GuiGraphics g, int id, long now) {
		Rect r = cardRect(id);
		// Row entrance progress, staggered by row id.
		float in = Tw.stagger(now, this.pageAt, id, 2, 20, 40, 180, Tw.OUT_QUINT);
		int[] base = drawRowBase(g, id, r, now, in);
		boolean ink = base[2] == 1;
		boolean live = this.cardButtons[id].f_93623_;
		int primary = ink ? -15987958 : -1054244;
		int secondary = ink ? -10857914 : -5726324;
		int signColor = !live ? -5726324
				: (id == 0 ? (ink ? -4905446 : -2608609) : (ink ? GOLD_INK : GOLD_LINE));
		// Meter at the row foot, filled by the charge on this row's side.
		boolean tight = r.h < this.rowMin + 6;
		int trackY = base[1] + r.h - METER_H - (tight ? 3 : 7);
		// The negative side spans 11 units, matching the scale's -11 end; the positive side spans
		// 10.
		int side = id == 0 ? 11 : 10;
		// Only the animated charge on this row's sign counts: marker -5.5 gives row 0 a fill of
		// 5.5/11 = 0.5 and row 1 a fill of 0.
		float ghost = Math.max(0.0F, (id == 0 ? -1.0F : 1.0F) * this.marker.get(now));
		float fill = Tw.clamp01(ghost / side);
		InkUi.meter(g, InkUi.STROKE, 256, 12, base[0] + 8, trackY, r.w - 16, METER_H, fill, fill,
				id == 0 ? -2608609 : GOLD_LINE, side);
		// Step sign, centred in the space above the meter.
		int zone = trackY - base[1];
		InkUi.scaled(g, f_96547_, STEP[id], base[0] + 24 - f_96547_.m_92895_(STEP[id]),
				base[1] + (zone - 16) / 2, 2, signColor);
		// Text block, centred vertically above the meter.
		int textX = base[0] + 44;
		int rightX = base[0] + r.w - 8;
		int titleStep = tight ? 10 : 12;
		int block = titleStep + (this.effectLines[id].length + this.noteLines[id].length) * 10 - 2;
		// The text block is centred in the space above the meter, at least 4px from the top.
		int ty = base[1] + Math.max(4, (zone - block) / 2);
		Card card = CARDS[id];
		g.m_280056_(f_96547_, card.title, textX, ty, primary, false);
		// The tag is right-anchored at the row's edge and limited to the room right of the title.
		this.drawTag(g, card, rightX, false, ty - 3,
				rightX - textX - f_96547_.m_92895_(card.title) - 8, ink,
				card.cost + " SP per point", now);
		ty += titleStep;
		for (String line : this.effectLines[id]) {
			g.m_280056_(f_96547_, line, textX, ty, primary, false);
			ty += 10;
		}
		for (String line : this.noteLines[id]) {
			g.m_280056_(f_96547_, line, textX, ty, secondary, false);
			ty += 10;
		}
	}

	/**
	 * Tag showing the price, or the unavailable reason while it is relevant;
	 * a reached charge limit is always shown.
	 */
	private void drawTag(GuiGraphics g, Card card, int anchor, boolean leftAnchored, int ty, int maxInner,
			boolean ink, String free, long now) {
		String state = unavailable(card);
		boolean hard = limitReached(card);
		boolean shown = showsReason(card, now);
		// Text is trimmed to leave 5px of padding on each side.
		String text = f_96547_.m_92834_(shown ? state : free, Math.max(1, maxInner - 10));
		int w = f_96547_.m_92895_(text) + 10;
		int x0 = leftAnchored ? anchor : anchor - w;
		int color;
		// A reached limit keeps its own frame at all times; other unavailable cards show the
		// highlighted frame only while the reason is shown.
		if (hard) {
			g.m_280509_(x0, ty, x0 + w, ty + TAG_H, -15987958);
			g.m_280637_(x0, ty, w, TAG_H, -1647526);
			color = -1647526;
		} else if (!state.isEmpty()) {
			g.m_280509_(x0, ty, x0 + w, ty + TAG_H, -15987958);
			g.m_280637_(x0, ty, w, TAG_H, shown ? -2608609 : -11976138);
			color = shown ? -1054244 : -5726324;
		} else {
			g.m_280509_(x0, ty, x0 + w, ty + TAG_H, ink ? -15987958 : -1515314);
			color = ink ? -1515314 : -15987958;
		}
		g.m_280056_(f_96547_, text, x0 + 5, ty + 3, color, false);
	}

	// ---- page 2: enchantment cards ----------------------------------------------

	/** Enchantment card: icon, title, price tag and target. */
	private void drawCard(GuiGraphics g, int id, long now) {
		Rect r = cardRect(id);
		int index = id - 2;
		// Entrance staggered by the card's order on the page.
		float in = Tw.stagger(now, this.pageAt, index, 7, 20, 120, 180, Tw.OUT_QUINT);
		int[] base = drawRowBase(g, id, r, now, in);
		boolean ink = base[2] == 1;
		int primary = ink ? -15987958 : -1054244;
		int secondary = ink ? -10857914 : -5726324;
		// Icon doubles in size on tall cards.
		int icon = r.h >= 44 ? 2 : 1;
		int iconX = base[0] + 7;
		int iconY = base[1] + (r.h - 16 * icon) / 2;
		g.m_280262_();
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(iconX, iconY, 0.0F);
		g.m_280168_().m_85841_(icon, icon, 1.0F);
		// NOTE_ICONS is indexed by id - 2, so it needs one stack per page-two card, in card order.
		g.m_280480_(NOTE_ICONS[index], 0, 0);
		g.m_280168_().m_85849_();
		g.m_280262_();
		Card card = CARDS[id];
		int textX = iconX + 16 * icon + 7;
		int rightX = base[0] + r.w - 7;
		// Centres the title, a 4px gap and the tag vertically.
		int ty = base[1] + (r.h - 8 - 4 - TAG_H) / 2;
		g.m_280056_(f_96547_, f_96547_.m_92834_(card.title, Math.max(1, rightX - textX)),
				textX, ty, primary, false);
		ty += 12;
		// An applied card swaps its target label for "On this item".
		boolean done = applied(id);
		String target = done ? "On this item" : card.target;
		boolean shown = showsReason(card, now);
		if (!shown) {
			g.m_280056_(f_96547_, target, rightX - f_96547_.m_92895_(target), ty + 3,
					done ? (ink ? GOLD_INK : -1647526) : secondary, false);
		}
		// A negative cost shows N/A and zero shows Free.
		String cost = card.cost < 0 ? "Cost: N/A" : (card.cost == 0 ? "Free" : card.cost + " SP");
		// When the reason is shown, the target label is skipped and the tag may use the full
		// width.
		this.drawTag(g, card, textX, true, ty, shown ? rightX - textX : rightX - textX - f_96547_.m_92895_(target) - 6,
				ink, cost, now);
	}

	// ---- page 1: charge scale ---------------------------------------------------

	private void drawScale(GuiGraphics g, long now) {
		Rect panel = scaleRect();
		InkUi.panel(g, panel.x, panel.y, panel.w, panel.h);
		Rect s = new Rect(panel.x + 12, panel.y, panel.w - 24, panel.h);
		// Each frame retargets the marker tween to the current charge over 140 ms.
		this.marker.set((float) this.charge, 140, Tw.OUT_CUBIC, now);
		float value = this.marker.get(now);
		int barY = s.y + 19;
		int zero = barX(s, 0);
		int mark = barX(s, value);
		boolean negative = value < 0.0F;
		int hue = negative ? -2608609 : GOLD_LINE;
		g.m_280509_(s.x, barY, s.x + s.w, barY + TRACK_H, -16448509);
		g.m_280637_(s.x, barY, s.w, TRACK_H, -11976138);
		// Charge fill from zero to the marker, tinted by the sign.
		if (mark != zero) {
			int fx = Math.min(mark, zero);
			int fw = Math.abs(mark - zero);
			int dark = 10;
			int r2 = (hue >> 16) & 0xFF;
			int g2 = (hue >> 8) & 0xFF;
			int b2 = hue & 0xFF;
			// The base fill uses each channel of the hue at three quarters; a brush texture tinted
			// with the full hue goes on top.
			g.m_280509_(fx, barY + 1, fx + fw, barY + 1 + dark,
					0xFF000000 | (r2 * 3 / 4) << 16 | (g2 * 3 / 4) << 8 | (b2 * 3 / 4));
			g.m_280262_();
			RenderSystem.enableBlend();
			RenderSystem.defaultBlendFunc();
			g.m_280246_(r2 / 255.0F, g2 / 255.0F, b2 / 255.0F, 1.0F);
			// The sampled texture width scales with the fill's share of the bar, so a half-width
			// fill uses half of the 256px texture.
			int evened = Math.max(1, 256 * fw / Math.max(1, s.w));
			// Brush stroke texture over the fill.
			g.m_280411_(InkUi.STROKE, fx, barY + 1, fw, dark, 0.0F, 0.0F, evened, 12, 256, 12);
			g.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
		}
		// Brief highlight over the span of the last change.
		float beat = 1.0F - Tw.clamp01((now - this.changedAt) / 300.0F);
		if (beat > 0.0F) {
			int bx0 = barX(s, (float) this.prevCharge);
			int bx1 = barX(s, (float) this.charge);
			g.m_280509_(Math.min(bx0, bx1), barY + 1, Math.max(bx0, bx1), barY + TRACK_H - 1,
					InkUi.alpha(-1515314, beat * 0.8F));
		}
		for (int v = -11; v <= 10; v++) {
			int tx = barX(s, v);
			// A notch is inked when it lies between zero and the marker on the marker's side.
			boolean passed = v != 0 && (v < 0 ? v >= value : v <= value);
			int notch = passed ? -15987958 : (v == -11 ? -4905446 : -11976138);
			if (v != 0) {
				// Notches within the charge are inked.
				g.m_280509_(tx, barY + 1, tx + 1, barY + TRACK_H - 1, notch);
			}
			// Longer ticks at multiples of 5 and at both ends.
			if (v % 5 == 0 || v == -11 || v == 10) {
				g.m_280509_(tx, barY + TRACK_H, tx + 1, barY + TRACK_H + 3,
						v == 0 ? -1054244 : -5726324);
			}
		}
		// Zero divider on top of every fill.
		g.m_280509_(zero, barY - 1, zero + 1, barY + TRACK_H + 3, -1054244);
		// Hover ghost: shows the next click's effect without committing to it.
		if ((this.hoveredCard == 0 || this.hoveredCard == 1) && this.cardButtons[this.hoveredCard].f_93623_) {
			// The preview sits one step from the current charge toward the hovered row's sign.
			int ghost = barX(s, (float) this.charge + (this.hoveredCard == 0 ? -1.0F : 1.0F));
			g.m_280509_(ghost - 1, barY - 2, ghost + 1, barY + TRACK_H + 2,
					InkUi.alpha(-1515314, 0.55F));
		}
		// Marker and its value tag, kept inside the scale.
		g.m_280509_(mark - 1, barY - 3, mark + 1, barY + TRACK_H + 3,
				this.charge == 0.0 ? -1054244 : -1515314);
		String flag = signed(this.charge);
		int tag = f_96547_.m_92895_(flag) + 10;
		// The flag is centred on the marker but clamped inside the scale.
		int ltx = Mth.m_14045_(mark - tag / 2, s.x, s.x + s.w - tag);
		int tagY = s.y + 3;
		g.m_280509_(ltx, tagY, ltx + tag, tagY + TAG_H, -1515314);
		g.m_280056_(f_96547_, flag, ltx + 5, tagY + 3, -15987958, false);
		for (int v : new int[]{-11, -5, 0, 5, 10}) {
			String tick = signed(v);
			g.m_280056_(f_96547_, tick, barX(s, v) - f_96547_.m_92895_(tick) / 2, barY + TRACK_H + 5,
					v == 0 ? -1054244 : -5726324, false);
		}
		String note = f_96547_.m_92834_(this.bonus(), Math.max(1, s.w));
		g.m_280056_(f_96547_, note, s.x + (s.w - f_96547_.m_92895_(note)) / 2,
				panel.y + panel.h - 11, -1054244, false);
	}

	/**
	 * Values are clamped to -11..10 and the 21 units span r.w - 1 pixels; with r.w 211, 0 lands at
	 * r.x + 110, -11 at r.x and 10 at r.x + 210.
	 */
	private int barX(Rect r, float value) {
		return r.x + Math.round((Mth.m_14036_(value, -11, 10) + 11) * (r.w - 1) / 21.0F);
	}

	// ---- shared overlays --------------------------------------------------------

	/**
	 * Seal stamped on a card after a confirmed purchase: it drops in over 90 ms,
	 * holds, then fades out between 700 and 900 ms.
	 */
	private void drawStamp(GuiGraphics g, long now) {
		long age = now - this.stampAt;
		// Hidden after 900 ms, before any confirmed purchase, or while the stamped card is on the
		// other page.
		if (age < 0L || age > 900L || this.stampId < 0 || !onPage(this.stampId)) {
			return;
		}
		Rect r = cardRect(this.stampId);
		float t = Tw.clamp01(age / 90.0F);
		int size = Math.min(46, r.h - 6);
		// Starts at 1.6x and settles at 1.0x as t reaches 1.
		float scale = 1.6F - Tw.IN_CUBIC.at(t) * 0.6F;
		float alpha = (age < 90L ? Tw.IN_CUBIC.at(t) : 1.0F)
				* (age > 700L ? 1.0F - (age - 700L) / 200.0F : 1.0F);
		float cx = r.x + r.w - 36.0F;
		// On charge rows the seal sits 4px lower.
		float cy = r.y + r.h / 2.0F + (this.stampId < 2 ? 4.0F : 0.0F);
		int action = this.stampId;
		String word = action == 0 ? STEP[0] : (action == 1 ? STEP[1] : "DONE");
		// The word is doubled only if it fits within the seal less 12px.
		int wordScale = f_96547_.m_92895_(word) * 2 <= size - 12 ? 2 : 1;
		g.m_280262_();
		g.m_280168_().m_85836_();
		// A z of 300 lifts the seal above the items rendered on the cards.
		g.m_280168_().m_252880_(cx, cy, 300.0F);
		g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-8.0F));
		g.m_280168_().m_85841_(scale, scale, 1.0F);
		InkUi.image(g, InkUi.STAMP, -size / 2, -size / 2, size, size,
				64, 64, 1.0F, 1.0F, 1.0F, alpha);
		g.m_280168_().m_85841_(wordScale, wordScale, 1.0F);
		g.m_280056_(f_96547_, word, -f_96547_.m_92895_(word) / 2, -4,
				InkUi.alpha(-1515314, alpha), false);
		g.m_280168_().m_85849_();
	}

	private void drawFooter(GuiGraphics g, int mouseX, int mouseY, long now) {
		this.drawNavigation(g, this.previous, -1, 0, mouseX, mouseY, now);
		this.drawNavigation(g, this.next, 1, 1, mouseX, mouseY, now);
		int footTop = this.f_97736_ + this.f_97727_ - FOOTER;
		// Rule above the footer.
		g.m_280509_(this.f_97735_ + 4, footTop + 1, this.f_97735_ + this.f_97726_ - 4,
				footTop + 2, -11976138);
		int center = this.f_97735_ + this.f_97726_ / 2;
		// Legend width excludes both navigation buttons plus 22px beside each.
		int legendW = Math.max(1, this.f_97726_ - 2 * (this.navigationRect(1).w + 22));
		int y = footTop + 6;
		// The scroll hint wins while the content overflows.
		String hint = this.maxScroll > 0 ? "Scroll for more"
				: (this.page == 0 ? "Hold it in your main hand" : (this.yorozu ? "Hold gear in your main hand" : "Yorozu only"));
		this.centered(g, f_96547_.m_92834_(hint, legendW), center, y, -5726324);
		this.centered(g, f_96547_.m_92834_("Page " + (this.page + 1) + "/2 | ESC - Close", legendW), center,
				y + 11, -1054244);
		// Scroll thumb on the panel's right edge, shown only when the content overflows.
		if (this.maxScroll > 0) {
			int rail = this.viewportBottom - this.viewportTop;
			// Thumb length follows rail/(rail+maxScroll) and is at least 12px; rail 288 and
			// maxScroll 100 give 288*288/388 = 213.
			int knob = Math.min(rail, Math.max(12, rail * rail / (rail + this.maxScroll)));
			// The thumb travels the rail's free length in proportion to scroll.
			int ky = this.viewportTop + (rail - knob) * this.scroll / this.maxScroll;
			g.m_280509_(this.f_97735_ + this.f_97726_ - 5, ky, this.f_97735_ + this.f_97726_ - 3,
					ky + knob, -4905446);
		}
	}

	/**
	 * Paints a footer button by hand; the real button is invisible, so this drawing is what the
	 * player sees.
	 */
	private void drawNavigation(GuiGraphics g, Button button, int direction, int index, int mouseX, int mouseY, long now) {
		Rect r = this.navigationRect(direction);
		String label = button.m_6035_().getString();
		// Highlighted only while active and either hovered or focused.
		boolean hot = button.f_93623_ && (r.contains(mouseX, mouseY) || button.m_93696_());
		this.navHover[index].set(hot ? 1.0F : 0.0F, 70, Tw.OUT_CUBIC, now);
		if (button.f_93623_) {
			InkUi.button(g, f_96547_, label, r.x, r.y, r.w, r.h, this.navHover[index].get(now));
		} else {
			InkUi.disabled(g, f_96547_, label, r.x, r.y, r.w, r.h);
		}
	}

	private void centered(GuiGraphics g, String text, int center, int py, int color) {
		g.m_280056_(f_96547_, text, center - f_96547_.m_92895_(text) / 2, py, color, false);
	}

	// ---- interaction / input ----------------------------------------------------

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		// Clicks inside the viewport go to the card buttons through the normal dispatch.
		if (inViewport(mouseX, mouseY)) {
			int id = this.cardAt(mouseX, mouseY);
			// Denied visual + auditory cue for a left click on an unavailable card only;
			// enabled cards keep normal dispatch.
			if (id >= 0 && button == 0 && !this.cardButtons[id].f_93623_) {
				this.deny(id);
				return true;
			}
			boolean handled = super.m_6375_(mouseX, mouseY, button);
			this.m_7522_(null); // clear focus so the clicked card does not stay highlighted
			return handled;
		}
		// Outside the viewport only Prev and Next receive the click; the other children are
		// bypassed.
		return this.previous.m_6375_(mouseX, mouseY, button) || this.next.m_6375_(mouseX, mouseY, button);
	}

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		// The wheel scrolls only inside the viewport and only when the content overflows.
		if (inViewport(mouseX, mouseY) && this.maxScroll > 0) {
			// Moves 30px per wheel unit, and a positive delta scrolls up; scroll 40 with delta 1
			// becomes 10.
			this.scroll = Mth.m_14045_(this.scroll - (int) (delta * 30.0), 0, this.maxScroll);
			this.updateButtons(); // reposition the cards after scrolling
			return true;
		}
		return super.m_6050_(mouseX, mouseY, delta);
	}

	// Suppresses the default title and inventory labels.
	@Override
	protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
	}
}
