/*
 * Draws and drives a scaled menu: a paged sidebar of tabs, a window showing the selected tab's
 * contents, and an optional hub of cards. All layout happens in a reference space of half the
 * window's pixel size. Render scales the pose by RENDER_SCALE, and every input handler divides
 * incoming coordinates by it before hit-testing. Init builds the tab list, picks a start tab and
 * adds either that tab's widgets or the hub's invisible buttons; setSelectedTab and returnToHub
 * swap these widget sets afterwards. Holding the mouse or space on a repeatable tab button presses
 * it again on later ticks once the tab's hold progress changes. A nested watcher copies system
 * chat replies into the footer and mutes upgrade messages and level-up sounds during such holds.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.client.gui.JJKUOptionsPanel;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.joml.Quaternionf;

public class JujutsuMenuScreen extends Screen {
	/**
	 * Window size in reference pixels. These defaults hold only until updateDimensions runs in
	 * init, which derives all four values from the reference size.
	 */
	public static int WINDOW_WIDTH = 320;
	public static int WINDOW_HEIGHT = 200;
	public static int WINDOW_INSIDE_WIDTH = WINDOW_WIDTH - 18;
	public static int WINDOW_INSIDE_HEIGHT = WINDOW_HEIGHT - 27;

	/**
	 * The reference space is half the window's pixel size, and RENDER_SCALE maps it onto the
	 * GUI-scaled screen width, so 1.0 here is only a starting value.
	 */
	public static int REF_WIDTH = 960;
	public static int REF_HEIGHT = 540;
	public static double RENDER_SCALE = 1.0;

	public static final int BACKGROUND_TILE_WIDTH = 16;
	public static final int BACKGROUND_TILE_HEIGHT = 16;
	/**
	 * Offset of the content area from the window's top-left corner; the 50 leaves room for the
	 * header, title and divider line.
	 */
	public static final int WINDOW_INSIDE_X = 9;
	public static final int WINDOW_INSIDE_Y = 50;

	static final int HEADER_HEIGHT = 16;

	/**
	 * ARGB colours. JJK_ACCENT is also what getPlayerFrameColor returns for the stock frame
	 * colour.
	 */
	public static final int JJK_BACKDROP = 0xF00C0B0A;
	public static final int JJK_PANEL = 0xF2191613;
	public static final int JJK_ACCENT = 0xFFD8321F;

	private static final int TEXT_ON_PAPER_SOFT = 0xFF3A342C;
	private static final int TEXT_DISABLED = 0xFF8C8474;

	/**
	 * A captured reply stays in the footer for this long after serverReplyAt.
	 */
	private static final long SERVER_REPLY_MS = 6000L;
	private static String serverReply = "";
	private static long serverReplyAt;

	/**
	 * System chat is captured only before replyUntil. Each click, space press or held re-press
	 * pushes that time this far ahead.
	 */
	private static final long REPLY_WINDOW_MS = 3000L;
	private static long replyUntil;
	/**
	 * Static, so the sidebar page survives closing and reopening the menu; init clamps it to
	 * maxPages.
	 */
	private static int tabPage;
	private static int maxPages;
	/**
	 * Read by each init and then reset to 0. On a first init, a requestedTab that is found in the
	 * list overrides it.
	 */
	public static int initialTab;
	private static Class<? extends JJKTab> requestedTab;

	/** The tab the next menu opens on, when it holds a tab of that class. */
	public static void requestTab(Class<? extends JJKTab> tab) {
		requestedTab = tab;
	}

	/**
	 * One-shot flag: the constructor copies it into clanMode and clears it, so it has to be set
	 * just before the screen is created.
	 */
	public static boolean clanOnly = false;
	private final boolean clanMode;

	private final List<JJKTab> tabs = new ArrayList<>();
	@Nullable
	private JJKTab selectedTab;
	/**
	 * False while the selected tab's widgets are not on screen, for example while the hub shows.
	 * setSelectedTab uses it to tell a real reselection apart from a no-op.
	 */
	private boolean tabWidgetsActive = false;

	private boolean isScrolling;

	private int lastMouseX;
	private int lastMouseY;

	@Nullable
	private Button prevPageButton;
	@Nullable
	private Button nextPageButton;
	@Nullable
	private Button backButton;

	private JJKUOptionsPanel optionsPanel;

	/**
	 * The menu starts on the hub unless clan mode, or state restored on re-init, turns it off.
	 */
	private boolean showHub = true;
	/**
	 * Set during re-init so that restoring the tab after a resize plays no sound and restarts no
	 * slide-in.
	 */
	private boolean suppressSelectFeedback;

	private final JjkuMenuProfiler menuProfiler = new JjkuMenuProfiler();
	/**
	 * A held button must stay held for HOLD_DELAY_TICKS ticks before it fires again. For
	 * HOLD_MUTE_MS after each repeat, chat and level-up sounds count as hold noise.
	 */
	private static final int HOLD_DELAY_TICKS = 6;
	private static final long HOLD_MUTE_MS = 500L;
	/**
	 * Static because the nested chat and sound watcher reads it without a screen instance.
	 */
	private static long holdMuteUntil;
	@Nullable
	private Button holdButton;
	/**
	 * holdMouse and holdKey record which input keeps holdButton alive. Releasing one input clears
	 * the button only when the other is not also holding it.
	 */
	private boolean holdMouse;
	private boolean holdKey;
	private int holdTicks;
	private int holdFires;
	/**
	 * The tab's hold progress at the last press. Each tick compares against it, so a repeat fires
	 * only after the previous press has changed the progress.
	 */
	private double holdSent;
	/**
	 * True while space counts as down. A second keyPressed for a latched space is treated as key
	 * repeat.
	 */
	private boolean spaceLatched;
	/**
	 * When set, tickHold and init stop reading the physical space key state.
	 */
	public static boolean captureSpace;

	/**
	 * Long.MIN_VALUE / 4 means "long ago" while keeping now minus start from overflowing, which it
	 * would do with Long.MIN_VALUE itself.
	 */
	private long openStart = Long.MIN_VALUE / 4;
	private long contentStart = Long.MIN_VALUE / 4;
	private long hubStart = Long.MIN_VALUE / 4;
	private long stampStart = Long.MIN_VALUE / 4;
	private final Tw.V markerPos = new Tw.V(0f);
	private final Tw.V markerOn = new Tw.V(0f);
	private final Tw.V backHover = new Tw.V(0f);
	private final Tw.V ceBar = new Tw.V(0f);

	/**
	 * One entry per tab, rebuilt in init to match tabs.size() so that indices in renderSidebar
	 * line up.
	 */
	private final List<Tw.V> tabHover = new ArrayList<>();
	private int hoveredTab = -1;
	private final List<Button> hubButtons = new ArrayList<>();
	/**
	 * Sized from HUB, a static array set when the class loads, so it is already filled when
	 * instances are built.
	 */
	private final Tw.V[] hubHover = new Tw.V[HUB.length];
	private int hoveredHub = -1;

	/**
	 * While this is false, isTabLocked reports the Settings tab as locked.
	 */
	public static boolean captureSettings;

	/**
	 * Consumes the one-shot clanOnly flag and fills hubHover, whose slots would otherwise start as
	 * null.
	 */
	public JujutsuMenuScreen() {
		super(Component.m_237119_());
		this.clanMode = clanOnly;
		clanOnly = false;
		for (int i = 0; i < this.hubHover.length; i++)
			this.hubHover[i] = new Tw.V(0f);
	}

	/**
	 * Sets the reference space and the window size, and does nothing before the screen has a
	 * client and window. For a 1920×1080 window: REF is 960×540; width is min(clamp(787, 400, 700)
	 * = 700, max(400, 760) = 760) = 700; height is clamp(459, 300, 500) = 459; the inside area is
	 * 682×401.
	 */
	private void updateDimensions() {
		if (this.f_96541_ == null || this.f_96541_.m_91268_() == null) {
			return;
		}
		REF_WIDTH = (int) (this.f_96541_.m_91268_().m_85443_() / 2.0);
		REF_HEIGHT = (int) (this.f_96541_.m_91268_().m_85444_() / 2.0);

		// Screen width over reference width: a GUI-scaled width of 480 against a REF_WIDTH of 960
		// gives 0.5.
		RENDER_SCALE = (double) this.f_96543_ / REF_WIDTH;

		int centeredWidth = Mth.m_14045_((int) (REF_WIDTH * 0.82), 400, 700);

		// Keeps 200 reference pixels beside the window for the sidebar, but never lets the window
		// go below 400 wide.
		int sidebarSafeWidth = Math.max(400, REF_WIDTH - 200);

		WINDOW_WIDTH = Math.min(centeredWidth, sidebarSafeWidth);

		WINDOW_HEIGHT = Mth.m_14045_((int) (REF_HEIGHT * 0.85), 300, 500);

		WINDOW_INSIDE_WIDTH = WINDOW_WIDTH - 18;
		// 8 is the bottom margin. The field default above
		// (WINDOW_HEIGHT - 27) holds only until this runs.
		WINDOW_INSIDE_HEIGHT = WINDOW_HEIGHT - WINDOW_INSIDE_Y - 8;
	}

	/**
	 * The darkening fades in over 110 ms after openStart; at 55 ms the alpha byte is round(240 ×
	 * 0.5) = 120. The crumple texture is tiled at 0.9 of that fraction, and the shader colour is
	 * reset afterwards so later drawing is not tinted.
	 */
	@Override
	public void m_280273_(@NotNull GuiGraphics pGuiGraphics) {
		float open = Tw.clamp01((Util.m_137550_() - this.openStart) / 110f);
		pGuiGraphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, (Math.round(240f * open) << 24) | 0x0C0B0A);
		pGuiGraphics.m_280246_(1f, 1f, 1f, 0.9f * open);
		InkUi.tile(pGuiGraphics, InkUi.CRUMPLE, 0, 0, this.f_96543_, this.f_96544_, 256, 256);
		pGuiGraphics.m_280246_(1f, 1f, 1f, 1f);
	}

	/**
	 * A locked tab only triggers the lock notice. Reselecting the shown tab while its widgets are
	 * active is a no-op. Otherwise the screen's widgets and the old tab's widgets are dropped and
	 * the new tab adds its own. The back and page buttons are then added again, because clearing
	 * removed them too.
	 */
	private void setSelectedTab(@NotNull JJKTab tab) {
		if (isTabLocked(tab)) {
			notifyTabLocked(tab);
			return;
		}
		JJKTab current = this.selectedTab;
		if (current == tab && this.tabWidgetsActive) {
			return;
		}
		if (current != null) {
			this.m_169413_();
			current.removeWidgets();
		}
		this.selectedTab = tab;
		tab.addWidgets();
		this.tabWidgetsActive = true;
		this.addBackButton();
		this.addPageButtons();
		// Re-init sets suppressSelectFeedback, so restoring a tab after a resize neither replays
		// the slide-in nor plays the select sound.
		if (!this.suppressSelectFeedback) {
			long now = Util.m_137550_();
			this.contentStart = now;
			this.stampStart = now;
			playUi(SoundEvents.f_11713_, 1.1f, 0.45f);
		}
	}

	/**
	 * Rebuilds through the screen's init path. The tab list is already non-empty then, so the
	 * current tab or guild section is kept.
	 */
	public void rebuildClanSections() {
		this.m_232761_();
	}

	/**
	 * Drops every widget, the tab's included, and brings back only the back button. Setting
	 * tabWidgetsActive to false lets the next setSelectedTab on the same tab add the widgets
	 * again.
	 */
	public void removeWidgets() {
		if (this.selectedTab != null) {
			this.m_169413_();
			this.tabWidgetsActive = false;
			this.addBackButton();
		}
	}

	/**
	 * The back button belongs only to the tab view outside clan mode; the contains check keeps it
	 * from being added twice.
	 */
	private void addBackButton() {
		if (this.backButton != null && !this.showHub && !this.clanMode && !this.m_6702_().contains(this.backButton)) {
			this.m_142416_(this.backButton);
		}
	}

	/**
	 * Plays a UI sound with the given pitch and volume; does nothing before the screen has a
	 * client.
	 */
	private void playUi(SoundEvent sound, float pitch, float volume) {
		if (this.f_96541_ != null) {
			this.f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
		}
	}

	/**
	 * Each client tick runs the selected tab and the hold repeater. Focus on a button that is no
	 * longer among the children, as after a widget swap, is cleared so key input does not reach a
	 * detached widget.
	 */
	@Override
	public void m_86600_() {
		super.m_86600_();
		RebirthTab.flushAdvancementsWhilePaused(this.f_96541_);
		if (this.selectedTab != null) {
			this.selectedTab.tick();
		}
		this.tickHold();
		GuiEventListener focused = this.m_7222_();
		if (focused instanceof Button && !this.m_6702_().contains(focused)) {
			this.m_7522_(null);
		}
	}

	// Re-fires the held button after a short delay while it stays held and the tab's progress changes.
	private void tickHold() {
		// If the latch is still set but the key is no longer physically down, the key-up event was
		// missed, so the latch is released here.
		if (this.spaceLatched && !captureSpace && !spacePhysicallyDown()) {
			spaceUp();
		}
		Button button = this.holdButton;
		if (button == null) {
			return;
		}
		JJKTab tab = this.selectedTab;
		// A mouse hold needs the cursor over the button. A key hold needs the button still
		// focused, active and visible.
		boolean onButton = button.m_5953_(this.lastMouseX, this.lastMouseY)
				|| (this.holdKey && this.m_7222_() == button && button.f_93623_ && button.f_93624_);
		// Any of these ends the hold: no tab, the hub showing, another screen current, the game
		// window not active, the button gone from the children, the cursor or focus off it, or the
		// tab no longer allowing repeats.
		if (tab == null || this.showHub || this.f_96541_ == null || this.f_96541_.f_91080_ != this
				|| !this.f_96541_.m_91302_() || !this.m_6702_().contains(button) || !onButton
				|| !tab.canHoldRepeat(button)) {
			stopHold();
			return;
		}
		// With HOLD_DELAY_TICKS at 6, the first five ticks only count up; the earliest repeat
		// comes on the sixth tick after the press.
		if (++this.holdTicks < HOLD_DELAY_TICKS) {
			return;
		}
		double progress = tab.holdProgress();
		// Fires only when the progress has moved since the last press, so a press is never
		// repeated before the previous one has shown its effect.
		if (progress == this.holdSent) {
			return;
		}
		this.holdSent = progress;
		long now = Util.m_137550_();
		// Each repeat reopens the chat capture window and the 500 ms mute window. The watcher uses
		// these to put the reply in the footer and to hide upgrade messages and level-up sounds.
		replyUntil = now + REPLY_WINDOW_MS;
		holdMuteUntil = now + HOLD_MUTE_MS;
		this.holdFires++;
		button.m_5691_();
		// The press may have opened another screen, in which case the hold has to end.
		if (this.f_96541_.f_91080_ != this) {
			stopHold();
		}
	}

	/**
	 * progressBefore is the tab's progress before the first press, so the first repeat still waits
	 * until that press has changed it.
	 */
	private void startHold(Button button, double progressBefore) {
		this.holdButton = button;
		this.holdTicks = 0;
		this.holdSent = progressBefore;
	}

	/**
	 * Clears the held button and both hold sources; the space latch is left as it is.
	 */
	private void stopHold() {
		this.holdButton = null;
		this.holdMouse = false;
		this.holdKey = false;
	}

	/**
	 * Reads the raw GLFW state of key 32, the space key, on the game window.
	 */
	private boolean spacePhysicallyDown() {
		return this.f_96541_ != null && InputConstants.m_84830_(this.f_96541_.m_91268_().m_85439_(), 32);
	}

	/**
	 * Ends key-driven holding; the button stays held only if the mouse also holds it.
	 */
	private void spaceUp() {
		this.spaceLatched = false;
		this.holdKey = false;
		if (!this.holdMouse) {
			this.holdButton = null;
		}
	}

	/**
	 * Handles space for hold buttons and returns whether the key was consumed. There is no tab
	 * while the hub shows or the options panel is expanded. If focus sits on anything other than a
	 * hold button of the current tab, it returns false so normal key handling runs.
	 */
	private boolean spacePressed(int key, int scan, int modifiers) {
		boolean repeat = this.spaceLatched;
		this.spaceLatched = true;
		JJKTab tab = this.showHub || (this.optionsPanel != null && this.optionsPanel.isExpanded())
				? null
				: this.selectedTab;
		GuiEventListener focused = this.m_7222_();
		if (focused != null && (tab == null || !(focused instanceof Button held) || !tab.isHoldButton(held))) {
			return false;
		}
		// A key-repeat event while latched is swallowed only when a hold button has focus; the
		// actual repeat presses come from tickHold.
		if (repeat) {
			return focused != null;
		}
		// Without focus, the hold button under the cursor is used. A non-null button here implies
		// a non-null tab, because a null tab either returned above or makes hoveredHoldButton
		// return null.
		Button button = focused instanceof Button focusedButton ? focusedButton : hoveredHoldButton(tab);
		if (button == null) {
			return false;
		}
		// Space on the button the mouse already holds just adds the key as a second hold source,
		// without another press.
		if (button == this.holdButton) {
			this.holdKey = true;
			return true;
		}
		stopHold();
		// Progress is read before the press so that startHold can detect the effect of this very
		// press.
		double progressBefore = tab.holdProgress();
		serverReply = "";
		replyUntil = Util.m_137550_() + REPLY_WINDOW_MS;
		// Presses the button through its key handler, passing the same key, scan code and
		// modifiers.
		button.m_7933_(key, scan, modifiers);
		if (this.f_96541_ != null && this.f_96541_.f_91080_ == this && tab.canHoldRepeat(button)) {
			startHold(button, progressBefore);
			this.holdKey = true;
		}
		return true;
	}

	/**
	 * Returns the first child, in list order, that is a hold button of tab and lies under the last
	 * mouse position in reference coordinates. Returns null for a null tab.
	 */
	@Nullable
	private Button hoveredHoldButton(@Nullable JJKTab tab) {
		if (tab == null) {
			return null;
		}
		for (GuiEventListener child : this.m_6702_()) {
			if (child instanceof Button button && tab.isHoldButton(button)
					&& button.m_5953_(this.lastMouseX, this.lastMouseY)) {
				return button;
			}
		}
		return null;
	}

	/**
	 * True within HOLD_MUTE_MS of the last repeat. It is static, so it applies to whichever menu
	 * is open.
	 */
	static boolean holdActive() {
		return Util.m_137550_() < holdMuteUntil;
	}

	/**
	 * Number of repeat presses this screen has made; startHold does not reset it.
	 */
	public int holdFireCount() {
		return this.holdFires;
	}

	public boolean isHolding() {
		return this.holdButton != null;
	}

	/**
	 * Lets tabs add a widget through the screen's protected add method; returns the widget it was
	 * given.
	 */
	public <T extends GuiEventListener & Renderable & NarratableEntry> T addJjkRenderable(@NotNull T pWidget) {
		return super.m_142416_(pWidget);
	}

	/**
	 * Lets the profession tab send its pending pick. Both init and removal call this, so a pick is
	 * not lost on a resize or on close.
	 */
	private void flushProfessionPick() {
		if (this.selectedTab instanceof ProfessionTab profession) {
			profession.firePick();
		}
	}

	/**
	 * Before the screen goes away, ends any hold so tickHold cannot press a button of a closed
	 * menu, then flushes a pending profession pick.
	 */
	@Override
	public void m_7861_() {
		stopHold();
		flushProfessionPick();
		super.m_7861_();
	}

	/**
	 * Runs on first open and again on each resize. A selected tab or a non-empty tab list marks a
	 * re-init. A re-init keeps the previous tab class, guild section and hub state instead of
	 * restarting the opening animation. The time spent is reported to menuProfiler.
	 */
	@Override
	protected void m_7856_() {
		long initStarted = System.nanoTime();
		// Syncs the latch with the key, so a space still held from before the menu opened is seen
		// as a repeat rather than a new press.
		if (!captureSpace) {
			this.spaceLatched = spacePhysicallyDown();
		}
		boolean reinitializing = this.selectedTab != null || !this.tabs.isEmpty();
		Class<? extends JJKTab> previousTabClass = this.selectedTab != null ? this.selectedTab.getClass() : null;
		// -1 when the previous tab was not a guild section.
		int previousGuildSection = this.selectedTab instanceof GuildTab guild ? guild.section() : -1;
		boolean previousShowHub = this.showHub;
		this.updateDimensions();
		this.flushProfessionPick();

		this.tabs.clear();
		this.selectedTab = null;
		this.prevPageButton = null;
		this.nextPageButton = null;
		this.tabWidgetsActive = false;
		if (!reinitializing) {
			// Staggered opening: the window starts at 0 ms, content and hub 60 ms later, and the
			// title stamp 120 ms later.
			long now = Util.m_137550_();
			this.openStart = now;
			this.contentStart = now + 60L;
			this.hubStart = now + 60L;
			this.stampStart = now + 120L;
		}

		// Clan mode lists only the guild sections and never shows the hub.
		if (this.clanMode) {
			GuildTab.addSections(this.tabs, this.f_96541_, this);
			this.showHub = false;
		} else {
			// List order sets the PageUp/PageDown order and the search order for a locked start
			// tab.
			this.tabs.add(new ProgressionTab(this.f_96541_, this, JJKTabType.LEFT, 0, 0));
			this.tabs.add(new AwakeningQuestTab(this.f_96541_, this, JJKTabType.LEFT, 1, 0));
			this.tabs.add(new AbilityTab(this.f_96541_, this, JJKTabType.LEFT, 2, 0));
			this.tabs.add(new RerollTab(this.f_96541_, this, JJKTabType.LEFT, 3, 0));
			this.tabs.add(new InfoTab(this.f_96541_, this, JJKTabType.LEFT, 4, 0));
			this.tabs.add(new SettingsTab(this.f_96541_, this, JJKTabType.LEFT, 5, 0));
			this.tabs.add(new RebirthTab(this.f_96541_, this, JJKTabType.LEFT, 6, 0));
			this.tabs.add(new SkillTreeTab(this.f_96541_, this, JJKTabType.LEFT, 7, 0));
			this.tabs.add(new ShopTab(this.f_96541_, this, JJKTabType.LEFT, 8, 0));

			this.tabs.add(new ProfessionTab(this.f_96541_, this, JJKTabType.LEFT, 9, 0));
			this.tabs.add(new WorldOpsTab(this.f_96541_, this, JJKTabType.LEFT, 10, 0));
			this.tabs.add(new CombatRevampTab(this.f_96541_, this, JJKTabType.LEFT, 11, 0));
			this.tabs.add(new RCTLoadoutTab(this.f_96541_, this, JJKTabType.LEFT, 12, 0));
			this.tabs.add(new TechniqueHotbarTab(this.f_96541_, this, JJKTabType.LEFT, 13, 0));
			this.tabs.add(new UtilitySystemsTab(this.f_96541_, this, JJKTabType.LEFT, 14, 0));
			this.tabs.add(new CursedToolsTab(this.f_96541_, this, JJKTabType.LEFT, 15, 0));
			this.tabs.add(new ProfessionPathTab(this.f_96541_, this, JJKTabType.LEFT, 16, 0));
			this.tabs.add(new TraitCodexTab(this.f_96541_, this, JJKTabType.LEFT, 17, 0));
			this.tabs.add(new ClanCodexTab(this.f_96541_, this, JJKTabType.LEFT, 18, 0));
			this.tabs.add(new RerollShopTab(this.f_96541_, this, JJKTabType.LEFT, 19, 0));
			this.tabs.add(new GuidebookTab(this.f_96541_, this, JJKTabType.LEFT, 20, 0));

		}

		// One hover value per tab, reset together with the list.
		this.tabHover.clear();
		for (int t = 0; t < this.tabs.size(); t++)
			this.tabHover.add(new Tw.V(0f));
		this.hoveredTab = -1;

		int[] back = backRect();
		// An invisible, silent hit area; the Back visuals come from renderHeader.
		this.backButton = Button.m_253074_(Component.m_237113_("Back"), b -> this.returnToHub())
				.m_252987_(back[0], back[1], back[2], back[3]).build(JujutsuMenuScreen::silentButton);

		// initialTab is clamped into range: 25 with 21 tabs becomes 20, and a negative value
		// becomes 0.
		int startTab = Math.max(0, Math.min(initialTab, this.tabs.size() - 1));
		if (reinitializing) {

			// The previous class is tried first. A guild tab with the same section number then
			// overrides it, so clan mode reopens the same section when it still exists.
			JJKTab previousTab = this.jjkTabByClass(previousTabClass);
			if (previousTab != null) {
				startTab = this.tabs.indexOf(previousTab);
			}
			for (int gi = 0; gi < this.tabs.size(); gi++) {
				if (this.tabs.get(gi) instanceof GuildTab guild && guild.section() == previousGuildSection) {
					startTab = gi;
					break;
				}
			}
		} else if (requestedTab != null) {
			JJKTab requested = this.jjkTabByClass(requestedTab);
			if (requested != null)
				startTab = this.tabs.indexOf(requested);
			requestedTab = null;
		}

		// A locked start tab falls back to the next unlocked tab after it, then to the nearest one
		// before it. If every tab is locked, the locked one is kept, and setSelectedTab only shows
		// the lock notice, leaving no tab selected.
		if (isTabLocked(this.tabs.get(startTab))) {
			int found = -1;
			for (int i = startTab + 1; i < this.tabs.size(); i++) {
				if (!isTabLocked(this.tabs.get(i))) {
					found = i;
					break;
				}
			}
			if (found < 0) {
				for (int i = startTab - 1; i >= 0; i--) {
					if (!isTabLocked(this.tabs.get(i))) {
						found = i;
						break;
					}
				}
			}
			if (found >= 0) {
				startTab = found;
			}
		}
		this.suppressSelectFeedback = reinitializing;
		this.setSelectedTab(this.tabs.get(startTab));
		this.suppressSelectFeedback = false;
		// Hub state survives a re-init only outside clan mode.
		if (reinitializing) {
			this.showHub = !this.clanMode && previousShowHub;
		}
		// addHubButtons clears all widgets, so the tab widgets just added by setSelectedTab are
		// removed again while the hub shows.
		if (this.showHub) {

			this.tabWidgetsActive = false;
			this.addHubButtons();
		}
		initialTab = 0;

		// Page arrows exist only when the tabs fill more than one page. maxPages is the last page
		// index, so with 21 tabs and a MAX_TABS of 10 it would be 2.
		if (this.tabs.size() > JJKTabType.MAX_TABS) {
			int guiLeft = (REF_WIDTH - WINDOW_WIDTH) / 2;
			int guiTop = (REF_HEIGHT - WINDOW_HEIGHT) / 2;

			// The arrows sit 50 reference pixels above the window, at its left and right edges.
			this.prevPageButton = this.m_142416_(
					Button.m_253074_(Component.m_237113_("<"), b -> tabPage = Math.max(tabPage - 1, 0))
							.m_252794_(guiLeft, guiTop - 50)
							.m_253046_(20, 20)
							.build(JujutsuMenuScreen::menuButton));
			this.nextPageButton = this.m_142416_(
					Button.m_253074_(Component.m_237113_(">"),
							b -> tabPage = Math.min(tabPage + 1, maxPages))
							.m_252794_(guiLeft + WINDOW_WIDTH - 20, guiTop - 50)
							.m_253046_(20, 20)
							.build(JujutsuMenuScreen::menuButton));
			// The buttons stay clickable but draw nothing; renderPageButton paints them.
			this.hideVanillaButton(this.prevPageButton);
			this.hideVanillaButton(this.nextPageButton);
			maxPages = (this.tabs.size() - 1) / JJKTabType.MAX_TABS;
			tabPage = Mth.m_14045_(tabPage, 0, maxPages);
		} else {
			maxPages = 0;
			tabPage = 0;
		}
		// A fresh options panel is made on each init, with its gear 18 pixels left of the window's
		// top-left corner.
		this.optionsPanel = new JJKUOptionsPanel(this);
		int guiL = (REF_WIDTH - WINDOW_WIDTH) / 2;
		int guiT = (REF_HEIGHT - WINDOW_HEIGHT) / 2;
		this.optionsPanel.setGearPosition(guiL - 18, guiT);
		this.menuProfiler.initialized(System.nanoTime() - initStarted);
	}

	/**
	 * Any click ends a hold and finishes the opening animation. Coordinates are converted to
	 * reference space. The options panel gets the click first; after that, a left click on a
	 * sidebar tab of the current page selects that tab.
	 */
	@Override
	public boolean m_6375_(double pMouseX, double pMouseY, int pButton) {
		this.stopHold();
		this.skipOpening();
		double s2X = pMouseX / RENDER_SCALE;
		double s2Y = pMouseY / RENDER_SCALE;
		if (this.optionsPanel != null && this.optionsPanel.mouseClicked(s2X, s2Y, pButton)) {
			return true;
		}
		if (pButton == 0) {
			int i = (REF_WIDTH - WINDOW_WIDTH) / 2;
			int j = (REF_HEIGHT - WINDOW_HEIGHT) / 2;
			for (JJKTab tab : this.tabs) {
				if (tab.getPage() == tabPage && tab.isMouseOver(i, j, s2X, s2Y)) {
					if (isTabLocked(tab)) {
						notifyTabLocked(tab);
						return true;
					}
					// The Info tab opens the guide board screen instead whenever guide board data
					// exists.
					GuideBoardData.Board guideBoard = GuideBoardData.get();
					if (tab instanceof InfoTab && guideBoard != null && this.f_96541_ != null) {
						this.f_96541_.m_91152_(new GuideBoardScreen(this, guideBoard));
						return true;
					}
					this.showHub = false;
					this.setSelectedTab(tab);
					return true;
				}
			}
		}
		// Tab clicks get coordinates relative to the window interior. A click at reference (300,
		// 200) with the window at (130, 40) reaches the tab as (161, 110).
		JJKTab activeTab = this.selectedTab;
		if (activeTab != null && !this.showHub) {
			int i = (REF_WIDTH - WINDOW_WIDTH) / 2;
			int j = (REF_HEIGHT - WINDOW_HEIGHT) / 2;
			// Clears the footer reply and opens the capture window, so a reply to this click can
			// be shown.
			serverReply = "";
			replyUntil = Util.m_137550_() + REPLY_WINDOW_MS;
			activeTab.mouseClicked(s2X - i - WINDOW_INSIDE_X, s2Y - j - WINDOW_INSIDE_Y, pButton);
		}
		// Read before the widgets handle the click, so a hold started by this click measures
		// progress from before its own press.
		double progressBefore = this.selectedTab != null ? this.selectedTab.holdProgress() : 0.0;
		// Widgets also get reference coordinates, since they were placed in reference space.
		boolean handled = super.m_6375_(s2X, s2Y, pButton);
		if (handled && pButton == 0 && !this.showHub && this.selectedTab != null && this.f_96541_ != null
				&& this.f_96541_.f_91080_ == this && this.m_7222_() instanceof Button button
				&& this.selectedTab.canHoldRepeat(button)) {
			startHold(button, progressBefore);
			this.holdMouse = true;
		}
		// Focus is dropped from a clicked button, so a later space press with no focus targets the
		// hold button under the cursor.
		if (handled && this.m_7222_() instanceof Button) {
			this.m_7522_(null);
		}
		return handled;
	}

	/**
	 * Moves the start times at least one second into the past, so the 110 ms fade and 160 ms
	 * slides read as finished. The title stamp is left running.
	 */
	private void skipOpening() {
		long done = Util.m_137550_() - 1000L;
		this.openStart = Math.min(this.openStart, done);
		this.contentStart = Math.min(this.contentStart, done);
		this.hubStart = Math.min(this.hubStart, done);
	}

	/**
	 * Shop and Skill Tree follow the world variables, Settings is locked unless captureSettings is
	 * set, and every other tab is open. With no client or level, nothing is locked.
	 */
	public boolean isTabLocked(JJKTab tab) {
		Minecraft mc = this.f_96541_;
		if (mc == null)
			return false;
		ClientLevel lvl = mc.f_91073_;
		if (lvl == null)
			return false;
		JujutsucraftaddonModVariables.WorldVariables wv = JujutsucraftaddonModVariables.WorldVariables.get(lvl);
		if (tab instanceof ShopTab)
			return wv.shopLocked;
		if (tab instanceof SkillTreeTab)
			return wv.skillTreeLocked;
		if (tab instanceof SettingsTab)
			return !captureSettings;
		return false;
	}

	/**
	 * There is no bounds check on index. The hub is hidden either way; a locked tab only produces
	 * the notice.
	 */
	public void showTabDirect(int index) {
		this.showHub = false;
		setSelectedTab(this.tabs.get(index));
	}

	/**
	 * Plays the lock sound and posts a line to the local player's chat (false keeps it off the
	 * action bar). Settings gets its own message, and every other tab names the gamerule that
	 * unlocks it.
	 */
	private void notifyTabLocked(JJKTab tab) {
		Minecraft mc = this.f_96541_;
		if (mc == null)
			return;

		mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12507_, 1.0f));

		if (tab instanceof SettingsTab) {
			if (mc.f_91074_ != null)
				mc.f_91074_.m_5661_(Component.m_237113_("§eSettings are a work in progress."), false);
			return;
		}

		String name;
		String rule;
		if (tab instanceof ShopTab) {
			name = "Shop";
			rule = "jjkuShopEnabled";
		} else if (tab instanceof SkillTreeTab) {
			name = "Skill Tree";
			rule = "jjkuSkillTreeEnabled";
		} else {
			name = "Tab";
			rule = "?";
		}
		if (mc.f_91074_ != null)
			mc.f_91074_.m_5661_(Component.m_237113_(
					"§c⚠ " + name + " is locked. Enable with: §f/gamerule " + rule + " true"), false);
	}

	/**
	 * Darkens a sidebar row. Settings gets a yellow WIP label; the other tabs get a small padlock
	 * centred 12 pixels in from the row's right edge.
	 */
	private void drawLockedTabOverlay(@NotNull GuiGraphics graphics, JJKTab tab, int offsetX, int offsetY) {
		int x = offsetX + tab.getType().getX(tab.getIndex());
		int y = offsetY + tab.getType().getY(tab.getIndex());
		int w = tab.getType().getWidth();
		int h = tab.getType().getHeight();

		graphics.m_280509_(x, y, x + w, y + h, 0x99000000);

		if (tab instanceof SettingsTab) {
			graphics.m_280056_(this.f_96547_, "WIP",
					x + w - this.f_96547_.m_92895_("WIP") - 6, y + (h - 8) / 2, 0xFFE6DC5A, false);
			return;
		}

		int cx = x + w - 12;
		int cy = y + h / 2;

		// Padlock: a 6×5 body below cy, then a shackle top and two shackle sides above it, then
		// one dark keyhole pixel.
		graphics.m_280509_(cx - 3, cy - 1, cx + 3, cy + 4, 0xFFA89F8C);
		graphics.m_280509_(cx - 2, cy - 4, cx + 2, cy - 3, 0xFFA89F8C);
		graphics.m_280509_(cx - 3, cy - 3, cx - 2, cy - 1, 0xFFA89F8C);
		graphics.m_280509_(cx + 2, cy - 3, cx + 3, cy - 1, 0xFFA89F8C);

		graphics.m_280509_(cx, cy + 1, cx + 1, cy + 2, 0xFF0C0B0A);
	}

	/**
	 * Releasing the left button ends a mouse hold; the held button survives only if space also
	 * holds it.
	 */
	@Override
	public boolean m_6348_(double pMouseX, double pMouseY, int pButton) {
		if (pButton == 0) {
			this.holdMouse = false;
			if (!this.holdKey) {
				this.holdButton = null;
			}
		}
		double s2X = pMouseX / RENDER_SCALE;
		double s2Y = pMouseY / RENDER_SCALE;
		if (this.optionsPanel != null && this.optionsPanel.mouseReleased(s2X, s2Y, pButton)) {
			return true;
		}

		// The selected tab receives every release that the options panel does not take, with no
		// hub check, in interior-relative coordinates.
		JJKTab releaseTab = this.selectedTab;
		if (releaseTab != null) {
			int i = (REF_WIDTH - WINDOW_WIDTH) / 2;
			int j = (REF_HEIGHT - WINDOW_HEIGHT) / 2;
			releaseTab.mouseReleased(s2X - i - WINDOW_INSIDE_X, s2Y - j - WINDOW_INSIDE_Y, pButton);
		}

		return super.m_6348_(s2X, s2Y, pButton);
	}

	/**
	 * GLFW keys 266 and 267 are Page Up and Page Down; they always switch tabs and are consumed.
	 * Space goes to spacePressed first. Other keys reach the tab outside the hub and then the
	 * screen's default handling, whatever the tab returned.
	 */
	@Override
	public boolean m_7933_(int pKeyCode, int pScanCode, int pModifiers) {
		this.skipOpening();
		if (pKeyCode == 266) {
			this.switchTab(-1);
			return true;
		}
		if (pKeyCode == 267) {
			this.switchTab(1);
			return true;
		}
		if (pKeyCode == 32 && spacePressed(pKeyCode, pScanCode, pModifiers)) {
			return true;
		}
		if (this.selectedTab != null && !this.showHub) {
			this.selectedTab.keyPressed(pKeyCode, pScanCode, pModifiers);
		}
		return super.m_7933_(pKeyCode, pScanCode, pModifiers);
	}

	/**
	 * Releasing space ends the key hold.
	 */
	@Override
	public boolean m_7920_(int pKeyCode, int pScanCode, int pModifiers) {
		if (pKeyCode == 32) {
			spaceUp();
		}
		return super.m_7920_(pKeyCode, pScanCode, pModifiers);
	}

	/**
	 * The profiler section is labelled with "Hub", "None" or the selected tab's class name.
	 */
	@Override
	public void m_88315_(@NotNull GuiGraphics pGuiGraphics, int pMouseX, int pMouseY, float pPartialTick) {
		this.menuProfiler.begin(this.showHub ? "Hub"
				: this.selectedTab == null ? "None" : this.selectedTab.getClass().getSimpleName());
		pGuiGraphics.m_286007_(() -> this.m_280273_(pGuiGraphics));
		this.menuProfiler.phase(1);
		// The mouse position is rounded into reference space and stored for tickHold and the hover
		// checks made outside render.
		float rs = (float) RENDER_SCALE;
		int s2MouseX = Math.round(pMouseX / rs);
		int s2MouseY = Math.round(pMouseY / rs);
		this.lastMouseX = s2MouseX;
		this.lastMouseY = s2MouseY;
		int i = (REF_WIDTH - WINDOW_WIDTH) / 2;
		int j = (REF_HEIGHT - WINDOW_HEIGHT) / 2;

		// Everything below is drawn in reference coordinates and scaled by rs; the matching pop is
		// the last call.
		pGuiGraphics.m_280168_().m_85836_();
		pGuiGraphics.m_280168_().m_85841_(rs, rs, 1.0f);
		pGuiGraphics.m_280262_();

		// Default widgets draw first, so the custom window, content and overlay draw on top of
		// them.
		super.m_88315_(pGuiGraphics, s2MouseX, s2MouseY, pPartialTick);
		// While paging, a "2 / 3" style counter is centred 44 pixels above the window, between the
		// two arrows.
		if (maxPages != 0) {
			MutableComponent page = Component.m_237113_(String.format("%d / %d", tabPage + 1, maxPages + 1));
			int width = this.f_96547_.m_92852_(page);
			pGuiGraphics.m_280614_(this.f_96547_, page, i + WINDOW_WIDTH / 2 - width / 2, j - 44, 0xFFEFE9DC, false);
			renderPageButton(pGuiGraphics, this.prevPageButton, "<", s2MouseX, s2MouseY, tabPage > 0);
			renderPageButton(pGuiGraphics, this.nextPageButton, ">", s2MouseX, s2MouseY, tabPage < maxPages);
		}
		this.menuProfiler.phase(2);
		pGuiGraphics.m_286007_(() -> this.renderWindow(pGuiGraphics, i, j, pPartialTick));
		this.menuProfiler.phase(3);
		pGuiGraphics.m_286007_(() -> this.renderInside(pGuiGraphics, i, j));
		this.menuProfiler.phase(4);
		pGuiGraphics.m_280262_();
		// The tab overlay uses the same slide offset as drawContents, so the two stay aligned.
		if (!this.showHub && this.selectedTab != null) {
			pGuiGraphics.m_280168_().m_85836_();
			pGuiGraphics.m_280168_().m_252880_(this.contentDx(Util.m_137550_()), 0f, 0f);
			this.selectedTab.drawOverlay(pGuiGraphics, i + WINDOW_INSIDE_X, j + WINDOW_INSIDE_Y, s2MouseX, s2MouseY);
			pGuiGraphics.m_280168_().m_85849_();
		}
		if (this.optionsPanel != null) {
			pGuiGraphics.m_280262_();
			pGuiGraphics.m_280168_().m_85836_();
			// A Z offset of 400 keeps the options panel above everything drawn before it.
			pGuiGraphics.m_280168_().m_252880_(0f, 0f, 400.0f);
			this.optionsPanel.render(pGuiGraphics, s2MouseX, s2MouseY, pPartialTick);
			pGuiGraphics.m_280262_();
			pGuiGraphics.m_280168_().m_85849_();
		}
		this.menuProfiler.phase(5);
		this.renderTooltips(pGuiGraphics, s2MouseX, s2MouseY, i, j);
		this.menuProfiler.phase(6);
		this.menuProfiler.end();
		pGuiGraphics.m_280168_().m_85849_();
	}

	/**
	 * Returns the value for one of five staggered opening parts; callers turn 1 minus it into an
	 * offset. Part 0 is the window body, 1 the header, 2 the content chrome and 4 the footer.
	 */
	private float partIn(long now, int part) {
		return Tw.stagger(now, this.openStart, part, 5, 20, 100, 180, Tw.OUT_QUINT);
	}

	/**
	 * Horizontal slide of the content: 14 × (1 − OUT_QUINT of the elapsed fraction over 160 ms).
	 * It is 14 at contentStart and 0 from 160 ms later; before contentStart the clamp holds it at
	 * 14.
	 */
	private int contentDx(long now) {
		return Math.round((1f - Tw.OUT_QUINT.at(Tw.clamp01((now - this.contentStart) / 160f))) * 14f);
	}

	/**
	 * Clips to the interior, shades the content area, draws the chrome, then draws either the hub
	 * or the slid tab contents with a lock overlay, and finally ends the clip.
	 */
	private void renderInside(GuiGraphics graphics, int offsetX, int offsetY) {
		JJKTab selectedTab = this.selectedTab;
		if (selectedTab == null) {
			return;
		}
		long now = Util.m_137550_();
		int x = offsetX + WINDOW_INSIDE_X;
		int y = offsetY + WINDOW_INSIDE_Y;
		int contentY = y + getContentTopInset();
		menuScissor(graphics, x, y, x + WINDOW_INSIDE_WIDTH, y + WINDOW_INSIDE_HEIGHT);
		graphics.m_280509_(x, contentY, x + WINDOW_INSIDE_WIDTH, contentY + getContentHeight(), 0x55000000);
		this.renderContentChrome(graphics, x, y, now);
		if (this.showHub) {
			this.renderHub(graphics, x, contentY, now);
		} else {
			graphics.m_280168_().m_85836_();
			graphics.m_280168_().m_252880_(this.contentDx(now), 0f, 0f);
			selectedTab.drawContents(graphics, x, contentY);
			if (isTabLocked(selectedTab))
				drawScreenLockOverlay(graphics, selectedTab, x, contentY);
			graphics.m_280168_().m_85849_();
		}
		graphics.m_280618_();
	}

	/**
	 * Covers the content with a dark shade and a paper panel as wide as the widest of three lines
	 * plus 24. The lines sit 8, 24 and 38 pixels into the 56-high panel, each centred on the
	 * content.
	 */
	private void drawScreenLockOverlay(@NotNull GuiGraphics g, @NotNull JJKTab tab, int x, int contentY) {
		Minecraft mc = this.f_96541_;
		if (mc == null)
			return;
		Font font = mc.f_91062_;
		if (font == null)
			return;
		int w = WINDOW_INSIDE_WIDTH;
		int h = getContentHeight();
		g.m_280509_(x, contentY, x + w, contentY + h, 0xE0000000);

		String name;
		String rule;
		if (tab instanceof ShopTab) {
			name = "SHOP LOCKED";
			rule = "jjkuShopEnabled";
		} else if (tab instanceof SkillTreeTab) {
			name = "SKILL TREE LOCKED";
			rule = "jjkuSkillTreeEnabled";
		} else {
			name = "TAB LOCKED";
			rule = "?";
		}

		String line1 = name;
		String line2 = "Gamerule " + rule + " is set to false";
		String line3 = "Enable with: /gamerule " + rule + " true";

		int w1 = font.m_92895_(line1);
		int w2 = font.m_92895_(line2);
		int w3 = font.m_92895_(line3);
		int panelW = Math.max(Math.max(w1, w2), w3) + 24;
		int panelH = 56;
		int panelX = x + (w - panelW) / 2;
		int panelY = contentY + (h - panelH) / 2;
		InkUi.paper(g, panelX, panelY, panelW, panelH, 1f);

		g.m_280056_(font, line1, x + (w - w1) / 2, panelY + 8, 0xFF0C0B0A, false);
		g.m_280056_(font, line2, x + (w - w2) / 2, panelY + 24, TEXT_ON_PAPER_SOFT, false);
		g.m_280056_(font, line3, x + (w - w3) / 2, panelY + 38, TEXT_ON_PAPER_SOFT, false);
	}

	/**
	 * Draws the sidebar first, then the body offset down by up to 10 pixels while opening, a
	 * 3-pixel shadow, the tinted crumple texture, the outline, the corners and the header.
	 */
	public void renderWindow(GuiGraphics graphics, int offsetX, int offsetY, float partialTick) {
		long now = Util.m_137550_();
		int right = offsetX + WINDOW_WIDTH;
		int bodyDy = Math.round((1f - partIn(now, 0)) * 10f);
		int bodyY = offsetY + bodyDy;

		this.renderSidebar(graphics, offsetX, offsetY, now);
		graphics.m_280509_(offsetX + 3, bodyY + 3, right + 3, bodyY + WINDOW_HEIGHT + 3, 0x88000000);
		// Colour multipliers above 1 lighten the tiled texture; the reset right after keeps
		// anything else from being tinted.
		graphics.m_280246_(2f, 1.95f, 1.85f, 1f);
		InkUi.tile(graphics, InkUi.CRUMPLE, offsetX, bodyY, WINDOW_WIDTH, WINDOW_HEIGHT, 256, 256);
		graphics.m_280246_(1f, 1f, 1f, 1f);
		graphics.m_280637_(offsetX, bodyY, WINDOW_WIDTH, WINDOW_HEIGHT, 0xFF494236);
		InkUi.corners(graphics, offsetX, bodyY, WINDOW_WIDTH, WINDOW_HEIGHT, 7, 0xFFA89F8C);
		this.renderHeader(graphics, offsetX, offsetY, now);
	}

	/**
	 * The header slides down from 12 pixels above. The title is drawn at scale 2 and trimmed to
	 * half the available width. With a 700-wide window and the back button shown, available is 700
	 * − 16 − 72 − 40 = 572, so the title gets 286 unscaled pixels.
	 */
	private void renderHeader(GuiGraphics graphics, int offsetX, int offsetY, long now) {
		int right = offsetX + WINDOW_WIDTH;
		int dy = Math.round((1f - partIn(now, 1)) * -12f);
		JJKTab selectedTab = this.selectedTab;
		String title = this.showHub || selectedTab == null ? "JJKU MENU" : selectedTab.getTitle().getString();
		int titleX = offsetX + 16;
		boolean hasBack = !this.showHub && !this.clanMode;
		int available = WINDOW_WIDTH - 16 - (hasBack ? 72 : 8) - 40;
		int titleW = this.f_96547_.m_92895_(title);
		final int scale = 2;

		if (titleW * scale > available) {
			title = trimToWidth(this.f_96547_, title, available / scale);
			titleW = this.f_96547_.m_92895_(title);
		}
		// With scale 2 this is offsetY + 30 + dy, which puts the 16-pixel-high title just above
		// the divider at HEADER_HEIGHT + 33.
		final int titleY = offsetY + HEADER_HEIGHT + 32 - 8 * scale - 2 + dy;
		int titleDx = Math.round((1f - Tw.OUT_QUINT.at(Tw.clamp01((now - this.contentStart) / 160f))) * 10f);
		// The small caption above the title appears only in the tab view and only while the window
		// top is on screen.
		if (!this.showHub && offsetY >= 0) {
			graphics.m_280056_(this.f_96547_, "JJKU MENU", titleX, offsetY + 8 + dy, 0xFFA89F8C, false);
		}
		graphics.m_280509_(offsetX + 9, titleY, offsetX + 12, titleY + 8 * scale, this.getPlayerFrameColor());
		drawScaledText(graphics, this.f_96547_, title, titleX + titleDx, titleY, scale, 0xFFEFE9DC);

		// The stamp is 24 wide, centred 22 pixels past the scaled end of the title, on the title's
		// vertical middle.
		drawTitleStamp(graphics, titleX + titleDx + titleW * scale + 10 + (8 * scale + 8) / 2,
				titleY + 4 * scale, 8 * scale + 8, now);
		graphics.m_280509_(offsetX + 1, offsetY + HEADER_HEIGHT + 33 + dy, right - 1,
				offsetY + HEADER_HEIGHT + 34 + dy, 0xFF494236);
		if (hasBack && this.backButton != null) {
			int[] r = backRect();
			this.backHover.set(this.backButton.m_198029_() ? 1f : 0f, 70, Tw.OUT_CUBIC, now);
			InkUi.button(graphics, this.f_96547_, "Back", r[0], r[1] + dy, r[2], r[3], this.backHover.get(now));
		}
	}

	/**
	 * Hidden until stampStart. Over 90 ms its scale goes from 1.6 down to 1.0, while its alpha
	 * follows the same IN_CUBIC value. Translating to the centre and drawing at −size/2 makes the
	 * −6° tilt and the scale pivot on that centre.
	 */
	private void drawTitleStamp(GuiGraphics graphics, int cx, int cy, int size, long now) {
		long t = now - this.stampStart;
		if (t < 0) {
			return;
		}
		float fall = Tw.IN_CUBIC.at(Tw.clamp01(t / 90f));
		float scale = 1.6f - fall * 0.6f;
		graphics.m_280168_().m_85836_();
		graphics.m_280168_().m_252880_(cx, cy, 0f);
		graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-6f));
		graphics.m_280168_().m_85841_(scale, scale, 1f);
		InkUi.image(graphics, InkUi.STAMP, -size / 2, -size / 2, size, size, 64, 64, 1f, 1f, 1f, fall);
		graphics.m_280168_().m_85849_();
	}

	/**
	 * Returns {x, y, width, height} for Back: 54×16, 8 pixels in from the window's right edge and
	 * 30 below its top. The button and its drawing share this.
	 */
	private static int[] backRect() {
		int i = (REF_WIDTH - WINDOW_WIDTH) / 2;
		int j = (REF_HEIGHT - WINDOW_HEIGHT) / 2;
		return new int[] { i + WINDOW_WIDTH - 62, j + 30, 54, 16 };
	}

	/**
	 * Translates before scaling, so only the glyphs grow and the text still starts at x, y.
	 */
	private static void drawScaledText(GuiGraphics g, Font font, String text, int x, int y, int scale, int color) {
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(x, y, 0f);
		g.m_280168_().m_85841_(scale, scale, 1f);
		g.m_280056_(font, text, 0, 0, color, false);
		g.m_280168_().m_85849_();
	}

	/**
	 * The sidebar lives in a 96-pixel strip left of the window, clipped to 26 pixels per tab. A
	 * first pass draws row backgrounds for the current page, each slid in up to 96 pixels with a
	 * stagger. The selection marker follows. A second pass then draws icons, lock overlays and
	 * labels on top of the marker.
	 */
	private void renderSidebar(GuiGraphics graphics, int offsetX, int offsetY, long now) {
		JJKTab selectedTab = this.selectedTab;
		int n = this.tabs.size();
		int bottom = offsetY + HEADER_HEIGHT + 2 + 26 * n;
		menuScissor(graphics, offsetX - 96 + 2, offsetY + HEADER_HEIGHT + 2,
				offsetX + 2, bottom);
		int rowDx[] = new int[n];
		int nowHovered = -1;
		for (int idx = 0; idx < n; idx++) {
			JJKTab tab = this.tabs.get(idx);
			if (tab.getPage() != tabPage)
				continue;
			rowDx[idx] = Math.round((1f - Tw.stagger(now, this.openStart, idx, n,
					20, 180, 180, Tw.OUT_QUINT)) * 96f);
			tab.drawTab(graphics, offsetX + rowDx[idx], offsetY, !this.showHub && tab == selectedTab,
					JJK_ACCENT);
		}
		// The marker's position and width move toward the selected row. y is row 0's top plus the
		// position times the row height, so fractional positions fall between rows.
		boolean markerVisible = !this.showHub && selectedTab != null && selectedTab.getPage() == tabPage;
		if (markerVisible)
			this.markerPos.set(selectedTab.getIndex(), 70, Tw.OUT_CUBIC, now);
		this.markerOn.set(markerVisible ? 1f : 0f, 70, Tw.OUT_CUBIC, now);
		float on = this.markerOn.get(now);
		if (on > 0.02f && !this.tabs.isEmpty()) {
			int[] first = JJKTabType.LEFT.rect(offsetX, offsetY, 0);
			int selectedIdx = selectedTab == null ? 0 : Math.max(0, this.tabs.indexOf(selectedTab));
			int mw = Math.round(first[2] * on);
			// The marker grows leftward from the row's right edge as markerOn rises.
			int mx = first[0] + first[2] - mw + rowDx[selectedIdx];
			int my = first[1] + Math.round(this.markerPos.get(now) * first[3]);
			InkUi.paper(graphics, mx, my, mw, first[3], 1f);
			graphics.m_280509_(mx + 2, my + 3, mx + 4, my + first[3] - 3, 0xFFB5261A);
		}
		for (int idx = 0; idx < n; idx++) {
			JJKTab tab = this.tabs.get(idx);
			if (tab.getPage() != tabPage)
				continue;
			boolean selected = !this.showHub && tab == selectedTab;
			boolean hovered = tab.isMouseOver(offsetX, offsetY, this.lastMouseX, this.lastMouseY);
			if (hovered)
				nowHovered = idx;
			Tw.V hoverAnim = this.tabHover.get(idx);
			hoverAnim.set(hovered ? 1f : 0f, 70, Tw.OUT_CUBIC, now);
			float hover = hoverAnim.get(now);
			int rowOffset = offsetX + rowDx[idx];
			tab.drawIcon(graphics, rowOffset - Math.round(hover * 2f), offsetY);
			boolean locked = isTabLocked(tab);
			if (locked)
				drawLockedTabOverlay(graphics, tab, rowOffset, offsetY);
			int[] tabRect = tab.getType().rect(rowOffset, offsetY, tab.getIndex());
			String[] labelLines = sidebarLabelLines(this.f_96547_, tab.getTitle().getString(),
					tabRect[2] - 30);
			// Selected text is dark because it sits on the paper marker.
			int textColor = selected ? 0xFF0C0B0A
					: locked ? 0xFFA89F8C : lerpColor(0xFFA89F8C, 0xFFEFE9DC, hover);
			// A single line sits 9 pixels down; two lines start at 4 with 10 pixels between them.
			int textY = tabRect[1] + (labelLines.length == 1 ? 9 : 4);
			for (String labelLine : labelLines) {
				graphics.m_280056_(this.f_96547_, labelLine, tabRect[0] + 28, textY, textColor, false);
				textY += 10;
			}
		}
		graphics.m_280618_();
		// The hover tick plays only when a new tab becomes hovered, not when the pointer leaves.
		if (nowHovered != this.hoveredTab) {
			this.hoveredTab = nowHovered;
			if (nowHovered >= 0)
				playUi(SoundEvents.f_12634_, 1.8f, 0.12f);
		}
	}

	/**
	 * Draws the subheader (CE bar and stats), a divider and the footer. Missing capabilities fall
	 * back to fresh default PlayerVariables, so the chrome still draws without a player.
	 */
	private void renderContentChrome(GuiGraphics graphics, int left, int top, long now) {
		JJKTab selectedTab = this.selectedTab;
		if (selectedTab == null) {
			return;
		}
		int bottom = top + WINDOW_INSIDE_HEIGHT;
		int chromeDx = Math.round((1f - partIn(now, 2)) * -10f);

		int subheaderX = left + 6 + chromeDx;
		int subheaderY = top + 6;
		int subheaderW = WINDOW_INSIDE_WIDTH - 12;
		JujutsucraftModVariables.PlayerVariables jjc = this.f_96541_ != null && this.f_96541_.f_91074_ != null
				? this.f_96541_.f_91074_.getCapability(
						JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftModVariables.PlayerVariables())
				: new JujutsucraftModVariables.PlayerVariables();
		JujutsucraftaddonModVariables.PlayerVariables addon = this.f_96541_ != null
				&& this.f_96541_.f_91074_ != null
						? this.f_96541_.f_91074_.getCapability(
								JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new JujutsucraftaddonModVariables.PlayerVariables())
						: new JujutsucraftaddonModVariables.PlayerVariables();
		// Values are truncated to whole numbers for display.
		int ce = (int) jjc.PlayerCursePower;
		int lvl = (int) jjc.PlayerLevel;
		int fame = (int) jjc.PlayerFame;
		// Quotes are stripped, and an empty or "None" profession shows as Sorcerer.
		String prof = (addon.Profession == null ? "" : addon.Profession)
				.replace("\"", "");
		if (prof.isEmpty() || prof.equalsIgnoreCase("None"))
			prof = "Sorcerer";

		graphics.m_280056_(this.f_96547_, "CURSED ENERGY", subheaderX + 8, subheaderY + 4, 0xFFA89F8C, false);
		String ceStr = String.valueOf(ce);
		graphics.m_280056_(this.f_96547_, ceStr,
				subheaderX + subheaderW - this.f_96547_.m_92895_(ceStr) - 8, subheaderY + 4, 0xFFEFE9DC, false);
		int barX = subheaderX + 8;
		int barY = subheaderY + 15;
		int barW = subheaderW - 16;
		int barH = 4;
		graphics.m_280509_(barX - 1, barY - 1, barX + barW + 1, barY + barH + 1, 0xFF494236);
		graphics.m_280509_(barX, barY, barX + barW, barY + barH, 0xFF050403);
		// The bar's target is CE / 2000 clamped to 0.04–1, so 500 CE fills a quarter and any
		// amount shows a sliver. The last 2 filled pixels take the accent colour.
		this.ceBar.set(Mth.m_14036_(ce / 2000f, 0.04f, 1f), 300, Tw.OUT_CUBIC, now);
		int ceFilled = Math.round(barW * this.ceBar.get(now));
		graphics.m_280509_(barX, barY, barX + ceFilled, barY + barH, 0xFFE8E0CE);
		graphics.m_280509_(barX + ceFilled - 2, barY, barX + ceFilled, barY + barH,
				this.getPlayerAccentColor());

		String stats = "Lv " + lvl + "  |  Fame " + fame + "  |  " + trimToWidth(this.f_96547_, prof, 90);
		graphics.m_280056_(this.f_96547_, stats, subheaderX + 8, subheaderY + 24, 0xFFA89F8C, false);
		Component status = this.showHub ? Component.m_237119_() : selectedTab.getStatusText();
		if (!status.getString().isEmpty()) {
			graphics.m_280614_(this.f_96547_, status,
					subheaderX + subheaderW - this.f_96547_.m_92852_(status) - 8, subheaderY + 24, 0xFFEFE9DC,
					false);
		}

		graphics.m_280509_(left + 5, top + getContentTopInset() - 3, left + WINDOW_INSIDE_WIDTH - 5,
				top + getContentTopInset() - 2, 0xFF494236);
		int footerX = left + 8;
		// The footer sits 15 pixels above the interior bottom and rises up to 8 pixels into place
		// while opening.
		int footerY = bottom - 18 + 3 + Math.round((1f - partIn(now, 4)) * 8f);
		int footerW = WINDOW_INSIDE_WIDTH - 16;
		int footerH = 12;
		// A reply from the last 6 s replaces the hint and hotkeys. Its paper strip widens over 160
		// ms, and the text appears once the strip passes 95 %.
		String reply = recentServerReply();
		if (!reply.isEmpty()) {

			float wipe = Tw.OUT_QUINT.at(Tw.clamp01((Util.m_137550_() - serverReplyAt) / 160f));
			InkUi.paper(graphics, footerX, footerY, Math.round(footerW * wipe), footerH, 1f);
			if (wipe > 0.95f) {
				graphics.m_280056_(this.f_96547_,
						trimToWidth(this.f_96547_, reply, footerW - 16),
						footerX + 8, footerY + 2, 0xFF0C0B0A, false);
			}
		} else {
			Component hint = this.showHub ? Component.m_237119_() : selectedTab.getHintText();
			if (!hint.getString().isEmpty()) {
				// The hint is trimmed 120 pixels short of the footer width, leaving room for the
				// right-aligned hotkey text.
				graphics.m_280056_(this.f_96547_,
						trimToWidth(this.f_96547_, hint.getString(), footerW - 120),
						footerX, footerY + 2, 0xFFA89F8C, false);
			}
			String hotkeys = "PgUp/PgDn Tabs";
			graphics.m_280056_(this.f_96547_, hotkeys,
					footerX + footerW - this.f_96547_.m_92895_(hotkeys), footerY + 2, 0xFFA89F8C, false);
		}
	}

	/**
	 * One hub card: the tab it opens, its heading, its description and its icon item.
	 */
	private record HubEntry(Class<? extends JJKTab> tabClass, String label, String text, Item icon) {
	}

	/**
	 * Array order is the layout order. Entry 0 becomes the tall main card, and the rest fill
	 * hubRect's grid. The main card shows a story image only when its tab is an AwakeningQuestTab.
	 */
	private static final HubEntry[] HUB = {
			new HubEntry(AwakeningQuestTab.class, "QUESTS",
					"Story, daily and domain quests, plus your quest history.", Items.f_42614_),
			new HubEntry(ProgressionTab.class, "UPGRADE", "Spend SP on your stats.", Items.f_42686_),
			new HubEntry(RebirthTab.class, "REBIRTH", "Reset for permanent bonuses.", Items.f_42747_),
			new HubEntry(ProfessionTab.class, "PROFESSION", "Pick your profession.", Items.f_42386_),
			new HubEntry(SkillTreeTab.class, "SKILL TREE", "Spend SP on skill nodes.", Items.f_42799_),
			new HubEntry(RerollTab.class, "REROLL", "Roll CT and Clan here.", Items.f_42545_),
			new HubEntry(ShopTab.class, "SHOP", "Buy reroll tickets from the panda.", Items.f_42616_) };
	static {
		initialTab = 0;
	}

	/**
	 * Four pixels shorter than the content area.
	 */
	private static int hubUsableH() {
		return getContentHeight() - 4;
	}

	// Entry 0 is the tall main card on the left; the rest fill a two-column, three-row grid on the right.
	private static int[] hubRect(int idx) {
		// Worked example with a 682-wide interior and h 333. The main card is 224 wide at x 8. The
		// grid starts at x 238 and is 436 wide, with rows 107 high at y 0, 113 and 226. Cells are
		// 215 wide, with the right column at x 459.
		int gap = 6;
		int margin = 8;
		int h = hubUsableH();
		int mainW = (WINDOW_INSIDE_WIDTH - 2 * margin - gap) * 34 / 100;
		if (idx == 0)
			return new int[] { margin, 0, mainW, h };
		int rx = margin + mainW + gap;
		int rw = WINDOW_INSIDE_WIDTH - margin - rx;
		int rowH = (h - 2 * gap) / 3;
		// Entries 1–2 form row 0, 3–4 row 1 and 5–6 row 2; odd entries take the left column.
		int row = (idx - 1) / 2;
		int rowY = row * (rowH + gap);
		// The last row takes the leftover height, so rounding in the integer division leaves no
		// gap at the bottom.
		int cellH = row == 2 ? h - rowY : rowH;
		int leftW = (rw - gap) / 2;
		boolean first = (idx - 1) % 2 == 0;
		return first ? new int[] { rx, rowY, leftW, cellH }
				: new int[] { rx + leftW + gap, rowY, rw - leftW - gap, cellH };
	}

	/**
	 * A button that draws nothing and plays no press sound. It serves as an invisible hit area
	 * where the look is drawn separately.
	 */
	static Button silentButton(Button.Builder builder) {
		return new Button(builder) {
			@Override
			public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			}

			@Override
			public void m_7435_(SoundManager soundManager) {
			}
		};
	}

	/**
	 * Replaces all widgets with one invisible button per hub entry, placed at the content origin
	 * plus hubRect in reference space, then re-adds the page arrows. The list index matches the
	 * HUB index, which renderHub and drawHubEntry rely on.
	 */
	private void addHubButtons() {
		this.m_169413_();
		this.hubButtons.clear();
		this.hoveredHub = -1;
		int ox = (REF_WIDTH - WINDOW_WIDTH) / 2 + WINDOW_INSIDE_X;
		int oy = (REF_HEIGHT - WINDOW_HEIGHT) / 2 + WINDOW_INSIDE_Y + getContentTopInset();
		for (int idx = 0; idx < HUB.length; idx++) {
			final int entry = idx;
			int[] r = hubRect(idx);
			Button button = Button.m_253074_(Component.m_237113_(HUB[idx].label()), b -> this.openHubEntry(entry))
					.m_252987_(ox + r[0], oy + r[1], r[2], r[3]).build(JujutsuMenuScreen::silentButton);
			this.hubButtons.add(button);
			this.m_142416_(button);
		}
		this.addPageButtons();
	}

	/**
	 * Re-adds the page arrows after a widget clear; the contains checks avoid duplicates, and the
	 * fields are null when there is no paging.
	 */
	private void addPageButtons() {
		if (this.prevPageButton != null && !this.m_6702_().contains(this.prevPageButton)) {
			this.m_142416_(this.prevPageButton);
		}
		if (this.nextPageButton != null && !this.m_6702_().contains(this.nextPageButton)) {
			this.m_142416_(this.nextPageButton);
		}
	}

	/**
	 * Opens the tab class of the hub entry at idx through openTab.
	 */
	private void openHubEntry(int idx) {
		openTab(HUB[idx].tabClass());
	}

	/**
	 * An unknown class does nothing. The lock check here keeps a locked tab from hiding the hub,
	 * since showHub is only cleared after it.
	 */
	void openTab(Class<? extends JJKTab> tabClass) {
		JJKTab target = this.jjkTabByClass(tabClass);
		if (target == null) {
			return;
		}
		if (isTabLocked(target)) {
			notifyTabLocked(target);
			return;
		}
		this.showHub = false;
		this.setSelectedTab(target);
	}

	/**
	 * Swaps the tab widgets for the hub buttons and replays the hub stagger and the title stamp,
	 * with a lower pitch than the tab-select sound.
	 */
	private void returnToHub() {
		this.showHub = true;
		this.tabWidgetsActive = false;
		this.addHubButtons();
		long now = Util.m_137550_();
		this.hubStart = now;
		this.stampStart = now;
		playUi(SoundEvents.f_11713_, 0.9f, 0.45f);
	}

	/**
	 * Finds the hovered hub button and plays the tick on a new hover. Then it clips to the content
	 * area and translates to its origin, so hubRect coordinates are used as they are.
	 */
	private void renderHub(GuiGraphics g, int x, int contentY, long now) {
		int nowHovered = -1;
		for (int idx = 0; idx < this.hubButtons.size(); idx++) {
			if (this.hubButtons.get(idx).m_274382_())
				nowHovered = idx;
		}
		if (nowHovered != this.hoveredHub) {
			this.hoveredHub = nowHovered;
			if (nowHovered >= 0)
				playUi(SoundEvents.f_12634_, 1.8f, 0.12f);
		}
		menuScissor(g, x, contentY, x + WINDOW_INSIDE_WIDTH, contentY + getContentHeight());
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(x, contentY, 0f);
		for (int idx = 0; idx < HUB.length; idx++)
			drawHubEntry(g, idx, now);
		g.m_280168_().m_85849_();
		g.m_280618_();
	}

	/**
	 * A card is skipped while its staggered value is 0 or when its tab is absent; otherwise it
	 * slides in from 40 pixels to the right. On hover, paper fills the card from the left, and
	 * past half-way the text switches to dark colours.
	 */
	private void drawHubEntry(GuiGraphics g, int idx, long now) {
		JJKTab tab = this.jjkTabByClass(HUB[idx].tabClass());
		float in = Tw.stagger(now, this.hubStart, idx, HUB.length, 20, 120, 180, Tw.OUT_QUINT);
		if (tab == null || in <= 0f)
			return;
		boolean hot = idx < this.hubButtons.size() && this.hubButtons.get(idx).m_198029_();
		this.hubHover[idx].set(hot ? 1f : 0f, 70, Tw.OUT_CUBIC, now);
		float hover = this.hubHover[idx].get(now);
		int[] r = hubRect(idx);
		int x = r[0] + Math.round((1f - in) * 40f);
		if (idx == 0) {
			this.drawHubMain(g, tab, x - Math.round(hover * 2f), r[1], r[2], r[3], now);
			return;
		}
		int y = r[1];
		int w = r[2];
		int h = r[3];
		// Locked cards show "Locked." in disabled colours, never fill on hover and hide their
		// status.
		boolean locked = isTabLocked(tab);
		g.m_280509_(x, y, x + w, y + h, InkUi.alpha(0xFF191613, 0.9f));
		g.m_280637_(x, y, w, h, hot && !locked ? 0xFFE8E0CE : 0xFF494236);
		if (!locked && hover > 0.02f)
			InkUi.paper(g, x, y, Math.round(w * hover), h, 1f);
		boolean onPaper = !locked && hover > 0.5f;
		drawHubIcon(g, HUB[idx].icon(), x + 6, y + 3, 1);
		g.m_280056_(this.f_96547_, HUB[idx].label(), x + 26, y + 7,
				locked ? TEXT_DISABLED : onPaper ? 0xFF0C0B0A : 0xFFEFE9DC, false);
		int statusY = y + h - 12;
		int textBottom = statusY - 3;
		int textColor = locked ? TEXT_DISABLED : onPaper ? TEXT_ON_PAPER_SOFT : 0xFFA89F8C;
		int ty = y + 21;
		for (FormattedCharSequence line : this.f_96547_
				.m_92923_(Component.m_237113_(locked ? "Locked." : HUB[idx].text()), w - 12)) {
			// Wrapped lines stop before they would reach the rule 3 pixels above the status line.
			if (ty + 8 > textBottom) {
				break;
			}
			g.m_280649_(this.f_96547_, line, x + 6, ty, textColor, false);
			ty += 10;
		}
		String status = locked ? "" : tab.getHubStatus().getString();
		if (!status.isEmpty()) {
			g.m_280509_(x + 6, statusY - 3, x + w - 6, statusY - 2,
					onPaper ? 0xFF5A5246 : 0xFF494236);
			g.m_280056_(this.f_96547_, trimToWidth(this.f_96547_, status, w - 12), x + 6, statusY,
					onPaper ? 0xFF0C0B0A : 0xFFEFE9DC, false);
		}
	}

	/**
	 * The main card dims to 72 % when another card is fully hovered: 1 − 0.28 × the largest other
	 * hover. The icon scale is 4 for cards at least 240 tall and 3 otherwise. The heading uses the
	 * same scale unless it would be too wide, in which case it uses 2.
	 */
	private void drawHubMain(GuiGraphics g, JJKTab tab, int x, int y, int w, int h, long now) {
		float others = 0f;
		for (int i = 1; i < this.hubHover.length; i++) {
			others = Math.max(others, this.hubHover[i].get(now));
		}
		InkUi.paper(g, x, y, w, h, 1f - 0.28f * others);
		g.m_280509_(x + 4, y + 6, x + 6, y + h - 6, 0xFFB5261A);
		int iconScale = h >= 240 ? 4 : 3;
		drawHubIcon(g, HUB[0].icon(), x + 12, y + 10, iconScale);
		String label = HUB[0].label();
		int labelScale = this.f_96547_.m_92895_(label) * iconScale <= w - 24 ? iconScale : 2;
		// Items draw 16 pixels square, so the heading starts 4 pixels below the scaled icon.
		int ty = y + 10 + 16 * iconScale + 4;
		drawScaledText(g, this.f_96547_, label, x + 12, ty, labelScale, 0xFF0C0B0A);
		ty += 8 * labelScale + 6;
		for (FormattedCharSequence line : this.f_96547_.m_92923_(
				Component.m_237113_(HUB[0].text()), w - 24)) {
			if (ty + 8 > y + h - 18) {
				break;
			}
			g.m_280649_(this.f_96547_, line, x + 12, ty, TEXT_ON_PAPER_SOFT, false);
			ty += 10;
		}
		// Vertical space left for a story image above the status line.
		int cardH = y + h - 18 - (ty + 4);
		ResourceLocation card = tab instanceof AwakeningQuestTab quest ? quest.currentStoryCard() : null;
		if (card != null && cardH >= 60) {
			// The image keeps a 2:3 shape. With 150 pixels free and 80 of width, cardW = min(100,
			// 80) = 80 and cardH = 120. Less than 60 pixels free shows no image.
			int cardW = Math.min(cardH * 2 / 3, w - 24);
			cardH = cardW * 3 / 2;
			InkUi.image(g, card, x + (w - cardW) / 2, ty + 4,
					cardW, cardH, 256, 384, 1f - 0.28f * others, 1f - 0.28f * others, 1f - 0.28f * others, 1f);
		}
		String status = tab.getHubStatus().getString();
		if (!status.isEmpty()) {
			g.m_280056_(this.f_96547_, trimToWidth(this.f_96547_, status, w - 24), x + 12, y + h - 14,
					0xFF0C0B0A, false);
		}
	}

	/**
	 * Draws the item's default stack at x, y, scaled from its top-left corner.
	 */
	private static void drawHubIcon(GuiGraphics g, Item icon, int x, int y, int scale) {
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(x, y, 0f);
		g.m_280168_().m_85841_(scale, scale, 1f);
		g.m_280203_(icon.m_7968_(), 0, 0);
		g.m_280168_().m_85849_();
	}

	/**
	 * The selected tab draws its own tooltips only in the tab view. A sidebar tooltip with the
	 * full title appears only when the first label line ends in "...", meaning it was trimmed.
	 * Only the first hovered tab on the current page is checked.
	 */
	private void renderTooltips(GuiGraphics graphics, int mouseX, int mouseY, int offsetX, int offsetY) {
		JJKTab selectedTab = this.selectedTab;
		if (selectedTab != null && !this.showHub) {
			selectedTab.drawTooltips(graphics, mouseX, mouseY, offsetX, offsetY);
		}
		for (JJKTab tabEntry : this.tabs) {
			if (tabEntry.getPage() == tabPage
					&& tabEntry.isMouseOver(offsetX, offsetY, mouseX, mouseY)) {
				String[] lines = sidebarLabelLines(this.f_96547_, tabEntry.getTitle().getString(),
						tabEntry.getType().getWidth() - 30);
				if (lines[0].endsWith("...")) {
					this.renderTabTooltip(graphics, tabEntry.getTitle(), mouseX, mouseY);
				}
				break;
			}
		}
	}

	/**
	 * Clamped to keep at least 4 pixels from the left and top edges; the height is HEADER_HEIGHT −
	 * 4 = 12.
	 */
	private void renderTabTooltip(GuiGraphics graphics, Component text, int mouseX, int mouseY) {
		int textWidth = this.f_96547_.m_92852_(text);
		int tooltipX = Mth.m_14045_(mouseX + 12, 4, this.f_96543_ - textWidth - 12);
		int tooltipY = Mth.m_14045_(mouseY - 12, 4, this.f_96544_ - HEADER_HEIGHT);
		int tooltipW = textWidth + 8;
		int tooltipH = HEADER_HEIGHT - 4;
		graphics.m_280509_(tooltipX, tooltipY, tooltipX + tooltipW, tooltipY + tooltipH, 0xFF191613);
		graphics.m_280637_(tooltipX, tooltipY, tooltipW, tooltipH, 0xFF2A2622);
		graphics.m_280614_(this.f_96547_, text, tooltipX + 4, tooltipY + 2, 0xFFEFE9DC, false);
	}

	/**
	 * Steps in the given direction, skipping locked tabs, and stops at the ends without wrapping.
	 * From index 4 going +1 with tab 5 locked, it lands on 6; if no unlocked tab is found, it
	 * stays on the current one. While the hub shows, even staying put selects the current tab and
	 * leaves the hub. The page follows the chosen tab.
	 */
	private void switchTab(int direction) {
		if (this.tabs.isEmpty() || this.selectedTab == null) {
			return;
		}
		int currentIndex = this.tabs.indexOf(this.selectedTab);
		if (currentIndex < 0) {
			return;
		}
		int nextIndex = currentIndex;
		boolean found = true;
		while (true) {
			// At either end the clamp returns the same index, which ends the search as not found.
			int candidate = Mth.m_14045_(nextIndex + direction, 0, this.tabs.size() - 1);
			if (candidate == nextIndex) {
				found = false;
				break;
			}
			nextIndex = candidate;
			if (!isTabLocked(this.tabs.get(nextIndex))) {
				break;
			}
		}
		if (!found) {
			nextIndex = currentIndex;
		}
		if (nextIndex == currentIndex && !this.showHub) {
			return;
		}
		JJKTab nextTab = this.tabs.get(nextIndex);
		tabPage = nextTab.getPage();
		this.showHub = false;
		this.setSelectedTab(nextTab);
	}

	/**
	 * The options panel gets the drag first, and a non-left button resets isScrolling. The first
	 * left drag event only arms isScrolling. Later events go to the tab's drag handler and then to
	 * its scroll, with deltas in reference units and positions not shifted to the interior.
	 */
	@Override
	public boolean m_7979_(double pMouseX, double pMouseY, int pButton, double pDragX, double pDragY) {
		double s2X = pMouseX / RENDER_SCALE;
		double s2Y = pMouseY / RENDER_SCALE;
		double s2DX = pDragX / RENDER_SCALE;
		double s2DY = pDragY / RENDER_SCALE;

		if (this.optionsPanel != null && this.optionsPanel.mouseDragged(s2X, s2Y, pButton, s2DX, s2DY)) {
			return true;
		}

		if (pButton != 0) {
			this.isScrolling = false;
			return false;
		}
		if (!this.isScrolling) {
			this.isScrolling = true;
		} else if (this.selectedTab != null && !this.showHub) {
			JJKTab tab = this.selectedTab;
			tab.mouseDragged(s2X, s2Y, pButton, s2DX, s2DY);
			tab.scroll(s2DX, s2DY);
		}
		return true;
	}

	/**
	 * Over the interior in the tab view, the tab gets the wheel first, with interior-relative
	 * coordinates. If it declines, the content scrolls 18 pixels per wheel notch. Elsewhere the
	 * default handling gets reference coordinates.
	 */
	@Override
	public boolean m_6050_(double pMouseX, double pMouseY, double pDelta) {
		JJKTab selectedTab = this.selectedTab;
		if (selectedTab != null && !this.showHub) {
			double s2X = pMouseX / RENDER_SCALE;
			double s2Y = pMouseY / RENDER_SCALE;
			int i = (REF_WIDTH - WINDOW_WIDTH) / 2;
			int j = (REF_HEIGHT - WINDOW_HEIGHT) / 2;
			int minX = i + WINDOW_INSIDE_X;
			int minY = j + WINDOW_INSIDE_Y;
			int maxX = minX + WINDOW_INSIDE_WIDTH;
			int maxY = minY + WINDOW_INSIDE_HEIGHT;
			if (s2X >= minX && s2X <= maxX && s2Y >= minY && s2Y <= maxY) {
				if (selectedTab.mouseScrolled(s2X - minX, s2Y - minY, pDelta)) {
					return true;
				}
				selectedTab.scroll(0.0, pDelta * 18.0);
				return true;
			}
			return super.m_6050_(s2X, s2Y, pDelta);
		}
		return super.m_6050_(pMouseX / RENDER_SCALE, pMouseY / RENDER_SCALE, pDelta);
	}

	/**
	 * Converts the component to a formatted sequence and draws it through the overload below.
	 */
	public static void drawGlowString(GuiGraphics graphics, Font font, Component text, int x, int y, int color) {
		drawGlowString(graphics, font, text.m_7532_(), x, y, color);
	}

	/**
	 * Skips colours whose alpha byte is zero; other colours are drawn with the font's shadow.
	 */
	public static void drawGlowString(GuiGraphics graphics, Font font, FormattedCharSequence text, int x, int y,
			int color) {
		if ((color & 0xFF000000) == 0) {
			return;
		}
		graphics.m_280649_(font, text, x, y, color, true);
	}

	/**
	 * A button that draws its default look only while its alpha is above zero. hideVanillaButton
	 * sets that alpha to 0 for the page arrows.
	 */
	public static Button menuButton(Button.Builder builder) {
		return new Button(builder) {
			@Override
			public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
				if (this.f_93625_ > 0f) {
					graphics.m_280262_();
					super.m_87963_(graphics, mouseX, mouseY, partialTick);
				}
			}
		};
	}

	/**
	 * The library gradient runs top to bottom. Drawing an h-by-w gradient rotated −90° about (x, y
	 * + h) turns its top edge into x and its bottom edge into x + w, which gives left → right.
	 */
	public static void fillHorizontalGradient(GuiGraphics g, int x, int y, int w, int h, int left, int right) {
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(x, y + h, 0f);
		g.m_280168_().m_252781_(new Quaternionf().rotationZ(-(float) Math.PI / 2f));
		g.m_280024_(0, 0, h, w, left, right);
		g.m_280168_().m_85849_();
	}

	/**
	 * Draws a 2-pixel drop shadow, a fill darkening 22 % toward black downward, a 2-pixel accent
	 * top line with a faint accent line beneath it, a light highlight, a bottom line and an edge
	 * outline.
	 */
	public static void renderPanel(GuiGraphics graphics, int x, int y, int w, int h, int fill, int edge,
			int accent) {
		graphics.m_280509_(x - 2, y - 2, x + w + 2, y + h + 2, 0x33000000);
		graphics.m_280024_(x, y, x + w, y + h, fill, lerpColor(fill, 0xFF000000, 0.22f));
		graphics.m_280509_(x, y, x + w, y + 2, accent);
		graphics.m_280509_(x, y + 2, x + w, y + 3, withAlpha(accent, 100));
		graphics.m_280509_(x + 3, y + 4, x + w - 3, y + 5, 0x18FFFFFF);
		graphics.m_280509_(x, y + h - 1, x + w, y + h, 0x55242C3E);
		graphics.m_280637_(x, y, w, h, edge);
	}

	/**
	 * The clip rectangle does not follow the pose scale applied in render, so reference
	 * coordinates are multiplied by RENDER_SCALE here. At 0.5, a box from 100 to 300 clips 50 to
	 * 150.
	 */
	public static void menuScissor(GuiGraphics graphics, int x, int y, int x2, int y2) {
		float rs = (float) RENDER_SCALE;
		graphics.m_280588_(Math.round(x * rs), Math.round(y * rs),
				Math.round(x2 * rs), Math.round(y2 * rs));
	}

	/**
	 * The paper fill width follows hover, or is full when selected; inactive buttons get none. A
	 * selected, active button also gets a red bar on its left. The label turns dark once the paper
	 * passes half the width.
	 */
	public static void renderAnimatedButton(GuiGraphics graphics, Font font, Component label, int x, int y, int w,
			int h, float hoverAnim, boolean active, boolean selected) {
		float paper = active ? Math.max(Mth.m_14036_(hoverAnim, 0f, 1f), selected ? 1f : 0f) : 0f;
		graphics.m_280509_(x, y, x + w, y + h, active ? 0xFF191613 : 0xFF0C0B0A);
		graphics.m_280637_(x, y, w, h, 0xFF2A2622);
		if (paper > 0.02f) {
			InkUi.paper(graphics, x, y, Math.round(w * paper), h, 1f);
		}
		if (selected && active) {
			graphics.m_280509_(x + 2, y + 2, x + 4, y + h - 2, 0xFFB5261A);
		}
		int text = !active ? TEXT_DISABLED
				: paper > 0.5f ? 0xFF0C0B0A : 0xFFEFE9DC;
		graphics.m_280614_(font, label, x + (w - font.m_92852_(label)) / 2, y + (h - 8) / 2, text, false);
	}

	public static void renderAnimatedCard(GuiGraphics graphics, Font font, Component title, int x, int y, int w,
			int h, float hoverAnim, boolean available, boolean selected, @Nullable Component meta) {
		float paper = available ? Math.max(Mth.m_14036_(hoverAnim, 0f, 1f), selected ? 1f : 0f) : 0f;
		graphics.m_280509_(x, y, x + w, y + h, available ? 0xFF191613 : 0xFF0C0B0A);
		graphics.m_280637_(x, y, w, h, 0xFF2A2622);
		if (paper > 0.02f) {
			InkUi.paper(graphics, x, y, Math.round(w * paper), h, 1f);
		}
		boolean onPaper = paper > 0.5f;
		graphics.m_280614_(font, title, x + 8, y + 7, !available ? TEXT_DISABLED
				: onPaper ? 0xFF0C0B0A : 0xFFEFE9DC, false);
		if (meta != null) {
			graphics.m_280614_(font, meta, x + 8, y + 19, !available ? TEXT_DISABLED
					: onPaper ? TEXT_ON_PAPER_SOFT : 0xFFA89F8C, false);
		}
	}

	/**
	 * Blends each ARGB channel separately, with t clamped to 0–1 and the result truncated. Red
	 * 0xA8 (168) toward 0xEF (239) at 0.5 gives 203.
	 */
	public static int lerpColor(int from, int to, float t) {
		float clamped = Mth.m_14036_(t, 0f, 1f);
		int a1 = from >> 24 & 0xFF;
		int r1 = from >> 16 & 0xFF;
		int g1 = from >> 8 & 0xFF;
		int b1 = from & 0xFF;
		int a2 = to >> 24 & 0xFF;
		int r2 = to >> 16 & 0xFF;
		int g2 = to >> 8 & 0xFF;
		int b2 = to & 0xFF;
		int a = (int) (a1 + (a2 - a1) * clamped);
		int r = (int) (r1 + (r2 - r1) * clamped);
		int g = (int) (g1 + (g2 - g1) * clamped);
		int b = (int) (b1 + (b2 - b1) * clamped);
		return a << 24 | r << 16 | g << 8 | b;
	}

	/**
	 * 46 pixels: the header band plus the subheader with its CE bar and stats.
	 */
	public static int getContentTopInset() {
		return HEADER_HEIGHT + 30;
	}

	/**
	 * 18 pixels at the bottom of the interior, where the footer line sits.
	 */
	public static int getContentBottomInset() {
		return HEADER_HEIGHT + 2;
	}

	/**
	 * Never less than 84 pixels, even in a short window.
	 */
	public static int getContentHeight() {
		return Math.max(84, WINDOW_INSIDE_HEIGHT - getContentTopInset() - getContentBottomInset());
	}

	/**
	 * Three columns 10, 8 and 6 pixels tall form a chevron. For "<", wing is −1, which puts the
	 * tallest column on the right so the chevron points left. Hover highlighting applies only
	 * while the arrow is active.
	 */
	private void renderPageButton(GuiGraphics graphics, @Nullable Button button, String label, int mouseX,
			int mouseY, boolean active) {
		if (button == null || this.f_96547_ == null) {
			return;
		}
		int x = button.m_252754_();
		int y = button.m_252907_();
		int w = button.m_5711_();
		int h = 20;
		boolean hover = active && isButtonHovered(button, mouseX, mouseY);
		graphics.m_280509_(x, y, x + w, y + h, 0xFF191613);
		graphics.m_280637_(x, y, w, h, hover ? 0xFFA89F8C : 0xFF2A2622);
		int midX = x + w / 2;
		int midY = y + h / 2;
		int arrowColor = !active ? TEXT_DISABLED : hover ? 0xFFEFE9DC : 0xFFA89F8C;
		int wing = label.equals("<") ? -1 : 1;
		graphics.m_280509_(midX - 3 * wing, midY - 5, midX - 2 * wing, midY + 5, arrowColor);
		graphics.m_280509_(midX - 2 * wing, midY - 4, midX - 1 * wing, midY + 4, arrowColor);
		graphics.m_280509_(midX - 1 * wing, midY - 3, midX, midY + 3, arrowColor);
	}

	/**
	 * Empties the label and sets alpha to 0, so menuButton draws nothing while the button stays
	 * clickable.
	 */
	private void hideVanillaButton(@Nullable Button button) {
		if (button == null) {
			return;
		}
		button.m_93666_(Component.m_237119_());
		button.m_93650_(0f);
	}

	/**
	 * Uses inclusive edges and a height fixed at 20, matching the page buttons.
	 */
	private static boolean isButtonHovered(@Nullable Button button, int mouseX, int mouseY) {
		return button != null
				&& mouseX >= button.m_252754_() && mouseX <= button.m_252754_() + button.m_5711_()
				&& mouseY >= button.m_252907_()
				&& mouseY <= button.m_252907_() + 20;
	}

	/**
	 * Builds an opaque colour from the addon capability's accent RGB, each channel clamped to
	 * 0–255; without a player it returns a fixed default.
	 */
	private int getPlayerAccentColor() {
		if (this.f_96541_ == null || this.f_96541_.f_91074_ == null)
			return 0xFFFF8C00;

		JujutsucraftaddonModVariables.PlayerVariables cap = this.f_96541_.f_91074_.getCapability(
				JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(
						new JujutsucraftaddonModVariables.PlayerVariables());

		int r = Mth.m_14045_(cap.menuAccentR, 0, 255);
		int g = Mth.m_14045_(cap.menuAccentG, 0, 255);
		int b = Mth.m_14045_(cap.menuAccentB, 0, 255);

		return (255 << 24) | (r << 16) | (g << 8) | b;
	}

	/**
	 * Uses the same clamping on the frame colour fields; without a player it returns a fixed
	 * default.
	 */
	public int getPlayerFrameColor() {
		if (this.f_96541_ == null || this.f_96541_.f_91074_ == null)
			return 0xFF6644AA;

		JujutsucraftaddonModVariables.PlayerVariables cap = this.f_96541_.f_91074_.getCapability(
				JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(
						new JujutsucraftaddonModVariables.PlayerVariables());

		int r = Mth.m_14045_(cap.frameColorR, 0, 255);
		int g = Mth.m_14045_(cap.frameColorG, 0, 255);
		int b = Mth.m_14045_(cap.frameColorB, 0, 255);

		// The stock frame color is shown as the menu accent instead.
		if (r == 100 && g == 68 && b == 170) {
			return JJK_ACCENT;
		} else {
			return (255 << 24) | (r << 16) | (g << 8) | b;
		}
	}

	/**
	 * Shifts and & bind tighter than |, so this is (alpha << 24) | (color & 0xFFFFFF), with alpha
	 * clamped. withAlpha(0xFFD8321F, 100) gives 0x64D8321F.
	 */
	private static int withAlpha(int color, int alpha) {
		return Mth.m_14045_(alpha, 0, 255) << 24 | color & 0xFFFFFF;
	}

	/**
	 * Returns the first tab that is an instance of cls, so subclasses match too; a null class
	 * gives null.
	 */
	private JJKTab jjkTabByClass(Class<? extends JJKTab> cls) {
		if (cls == null)
			return null;
		for (JJKTab t : this.tabs)
			if (cls.isInstance(t))
				return t;
		return null;
	}

	/**
	 * Keeps at least 12 pixels of text before the ellipsis, so on a very small width the result
	 * can end up wider than asked.
	 */
	private static String trimToWidth(Font font, String value, int width) {
		if (font.m_92895_(value) <= width) {
			return value;
		}
		return font.m_92834_(value, Math.max(12, width - font.m_92895_("..."))) + "...";
	}

	/**
	 * Tries every space and keeps the split whose wider half is narrowest while still fitting. A
	 * three-word title compares both of its splits and takes the more balanced one. With no
	 * fitting split it returns one trimmed line, whose "..." is what renderTooltips checks for.
	 */
	private static String[] sidebarLabelLines(Font font, String value, int width) {
		if (font.m_92895_(value) <= width) {
			return new String[] { value };
		}
		int bestSplit = -1;
		int bestWidth = Integer.MAX_VALUE;
		for (int i = 0; i < value.length(); i++) {
			if (value.charAt(i) != ' ') {
				continue;
			}
			String first = value.substring(0, i);
			String second = value.substring(i + 1);
			int widest = Math.max(font.m_92895_(first), font.m_92895_(second));
			if (widest <= width && widest < bestWidth) {
				bestSplit = i;
				bestWidth = widest;
			}
		}
		if (bestSplit >= 0) {
			return new String[] { value.substring(0, bestSplit), value.substring(bestSplit + 1) };
		}
		return new String[] { trimToWidth(font, value, width) };
	}

	/**
	 * The stored reply while it is under 6 s old, otherwise an empty string.
	 */
	private static String recentServerReply() {
		return Util.m_137550_() - serverReplyAt < SERVER_REPLY_MS ? serverReply : "";
	}

	/**
	 * Client-side Forge subscriber whose static handlers read the menu's static reply and mute
	 * fields.
	 */
	@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
	public static final class ServerReplyWatcher {
		private ServerReplyWatcher() {
		}

		// Captures system chat replies to menu actions for the footer; hides repeated upgrade messages while holding.
		@SubscribeEvent
		public static void onSystemChat(ClientChatReceivedEvent.System event) {
			// Only non-overlay system messages are taken, and only while the reply window is open
			// and this menu is the current screen.
			if (event.isOverlay() || Util.m_137550_() >= replyUntil
					|| !(Minecraft.m_91087_().f_91080_ instanceof JujutsuMenuScreen)) {
				return;
			}
			// Formatting codes are removed and newlines become spaces, so the footer gets a single
			// line.
			String text = ChatFormatting.m_126649_(
					event.getMessage().getString())
					.replace('\n', ' ').trim();
			if (text.isEmpty()) {
				return;
			}
			serverReply = text;
			long now = Util.m_137550_();
			boolean holding = now < holdMuteUntil;
			// During a hold, backdating by 200 ms puts the footer's 160 ms wipe past its end
			// already, so changing replies swap text at once instead of wiping in again.
			serverReplyAt = holding ? now - 200L : now;
			// "Upgraded " messages during a hold stay out of chat but still update the footer.
			if (holding && text.startsWith("Upgraded ")) {
				event.setCanceled(true);
			}
		}

		/**
		 * Inside the mute window, the level-up sound is dropped by setting the event's sound to
		 * null.
		 */
		@SubscribeEvent
		public static void onPlaySound(PlaySoundEvent event) {
			if (Util.m_137550_() < holdMuteUntil
					&& "entity.player.levelup".equals(event.getName())) {
				event.setSound(null);
			}
		}
	}
}
