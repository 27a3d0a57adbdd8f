package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.JjkuRebirthPerformMessage;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.RebirthManager;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Items;

import org.lwjgl.glfw.GLFW;

/**
 * Rebirth tab: fame / quest / rank / SP readiness plus a HOLD-to-rebirth
 * button. After a performed rebirth the button stays locked for 3 s
 * client-side. Data is read live from the capability; readiness mirrors the
 * server gates.
 */
public class RebirthTab extends JJKTab {

	// ---- texture / timing names ---------------------------------------------
	private static final Component TITLE = Component.m_237115_("jjku.rebirth_tab.title");

	private static final ResourceLocation SEAL = tex("rebirth_seal");
	private static final ResourceLocation MARK = tex("rebirth_mark");
	private static final ResourceLocation MARK_EMPTY = tex("rebirth_mark_empty");
	private static final ResourceLocation SPLAT = tex("rebirth_splat");
	private static final ResourceLocation INK_EDGE = tex("rebirth_ink_edge");
	private static final ResourceLocation[] NUM = new ResourceLocation[7];

	private static final int HOLD_MS = 1600;
	private static final int HOLD_SILENT_MS = 100;   // start of the hold before any ink shows
	private static final int WAIT_MS = 3000;
	private static final int IMPACT_MS = 90;
	private static final int MOMENT_MS = 3200;

	/** Static label column width (inside padding). */
	private static final int LABEL_W = 30;
	private static final int TOKEN_GAP = 7;

	/** Last draw timestamp of this tab; a long gap restarts the entrance. */
	private static long lastDrawMs;

	/** The single CTA: held to rebirth, locked during the post-rebirth wait. */
	private Button rebirthBtn;
	/**
	 * Far-past sentinel so "now minus this" reads as long finished. 2^62 leaves room: now -
	 * (-(2^62)) stays below 2^63, where Long.MIN_VALUE would overflow into a negative elapsed
	 * time.
	 */
	private long enterAt = -(1L << 62);
	private int mouseLocalX = -1000;
	private int mouseLocalY = -1000;

	// hold / wait
	private boolean holding;
	private boolean holdPhysical;       // started with the mouse held: releasing it cancels
	private long holdStart;
	private int holdQuarter;
	private float inkFrom;              // fill level the ink recedes from after a cancel
	private long inkBackAt = -(1L << 62);
	private long waitUntil;             // 0 = idle; now < waitUntil = 3 s gate
	private long shortClickAt = -(1L << 62);
	private long deniedAt = -(1L << 62);
	private boolean hoverSeen;
	private final Tw.V hoverAnim = new Tw.V(0f);   // smooth out-cubic hover brighten

	// moment (achievement)
	private int seenLevel = -1;
	private int tabAgeTicks;
	private long momentAt = -(1L << 62);
	private int momentLevel;
	private boolean momentHit;          // shake started (t >= IMPACT_MS)
	private final Tw.Shake shake = new Tw.Shake();

	// animated count-up per slip value
	private final Tw.V[] counters = {new Tw.V(0f), new Tw.V(0f), new Tw.V(0f), new Tw.V(0f)};
	// requirement slips
	private final boolean[] slipWasDone = new boolean[4];
	private final long[] slipDoneAt = {-(1L << 62), -(1L << 62), -(1L << 62), -(1L << 62)};
	private boolean slipsSeen;

	// ------------------------------------------------------------------------
	// Reflective access to the progress map of ClientAdvancements, found once
	// by type (the only non-static Map field). Any failure disables the
	// client-side check instead of crashing the tab.

	private static Field PROGRESS_FIELD;              // Map<Advancement, AdvancementProgress>
	private static volatile boolean PROGRESS_LOOKUP_BROKEN;
	private static volatile boolean PROGRESS_ERROR_LOGGED;

	static {
		// Fills rebirth_num_1 to rebirth_num_7; NUM[k] is the texture for level k + 1.
		for (int i = 0; i < NUM.length; i++) NUM[i] = tex("rebirth_num_" + (i + 1));
		try {
			// Picks the progress map by type: the only non-static Map field. Finding two throws,
			// and finding none throws too. Either way the catch below disables the check.
			for (Field f : ClientAdvancements.class.getDeclaredFields()) {
				if (Map.class.isAssignableFrom(f.getType()) && !Modifier.isStatic(f.getModifiers())) {
					if (PROGRESS_FIELD != null) throw new IllegalStateException("Ambiguous advancement progress map");
					PROGRESS_FIELD = f;
				}
			}
			if (PROGRESS_FIELD == null) throw new NoSuchFieldException("Advancement progress map");
			PROGRESS_FIELD.setAccessible(true);
		} catch (ReflectiveOperationException | RuntimeException e) {
			// Reset so a half-found field is never used. getProgressMap() then returns an empty
			// map.
			PROGRESS_FIELD = null;
			reportProgressLookupBroken(e);
		}
	}

	// ------------------------------------------------------------------------

	public RebirthTab(Minecraft mc, JujutsuMenuScreen menu, JJKTabType tabType, int index, int page) {
		super(mc, menu, tabType, index, page, Items.f_42686_.m_7968_(), TITLE, false);
	}

	private static ResourceLocation tex(String name) {
		return new ResourceLocation("jujutsucraftaddon", "textures/gui/ink/" + name + ".png");
	}

	@Override
	public Component getSubtitle() {
		return Component.m_237115_("jjku.rebirth_tab.subtitle");
	}

	@Override
	public Component getStatusText() {
		if (minecraft == null) return Component.m_237119_();
		net.minecraft.client.player.LocalPlayer p = minecraft.f_91074_;
		if (p == null) return Component.m_237119_();
		int lvl = p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(c -> c.rebirthLevel).orElse(0);
		return Component.m_237113_(lvl + "/" + RebirthManager.getMaxRebirthLevel());
	}

	@Override
	public Component getHintText() {
		return Component.m_237115_("jjku.rebirth_tab.hint");
	}

	// ---- layout -------------------------------------------------------------

	/** Drawable content height. */
	private static int usableH() {
		return JujutsuMenuScreen.getContentHeight() - 4;
	}

	/** Left column width (seal + marks): 38% of the area, at least 140 px. */
	private static int leftW() {
		// For example, an inside width of 400 gives 152; widths up to 371 all give the 140 floor.
		return Math.max(140, JujutsuMenuScreen.WINDOW_INSIDE_WIDTH * 38 / 100);
	}

	private static int colX() {
		return leftW() + 6;
	}

	private static int colW() {
		return JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - colX() - 4;
	}

	/** Hold button (local coords): full right column at the bottom, 26-34 px tall. */
	private static int[] holdRect() {
		// For example, usableH 240 gives 30; below 208 it stays 26 and above 279 it caps at 34.
		int h = Math.max(26, Math.min(34, usableH() / 8));
		return new int[]{colX(), usableH() - h, colW(), h};
	}

	/** Seal size: 192/128/96 by the available room. */
	private static int sealSize() {
		// For example, leftW 152 and usableH 240 give room 144, so the seal is 128.
		int room = Math.min(leftW() - 8, usableH() - 24);
		return room >= 192 ? 192 : (room >= 128 ? 128 : 96);
	}

	private static boolean tableFits(int max) {
		// Each tier row is 10 px plus 6 px of padding; 24 covers the caption and bonus lines under
		// the seal.
		return usableH() - sealSize() - 24 >= max * 10 + 6;
	}

	private static int sealTop(int max) {
		// 22 is the caption plus bonus line; the table is added only when it fits.
		int block = sealSize() + 22 + (tableFits(max) ? max * 10 + 6 : 0);
		return Math.max(0, (usableH() - block) / 2);
	}

	// ---- lifecycle ----------------------------------------------------------

	@Override
	public void addWidgets() {
		int[] r = holdRect();
		// The press action is empty. A rebirth is only sent from tickHold after a full hold.
		rebirthBtn = Button.m_253074_(Component.m_237113_("Rebirth"), b -> { })
				.m_252987_(0, 0, r[2], r[3])
				.build(b -> JujutsuMenuScreen.menuButton(b));
		rebirthBtn.m_93650_(0f);     // vanilla button stays invisible; the tab draws it
		addRenderableWidget(rebirthBtn);
		// Position and state are set right away, so the first frame does not show a stale button
		// before tick() runs.
		if (minecraft != null && minecraft.f_91074_ != null) updateButton(minecraft.f_91074_);
	}

	@Override
	public void removeWidgets() {
		// Clearing the hold here means tickHold can no longer complete it and send a rebirth after
		// the widgets are gone.
		cancelHold(Util.m_137550_());
		super.removeWidgets();
	}

	@Override
	public void mouseClicked(double mx, double my, int button) {
		if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT || minecraft == null || rebirthBtn == null || !rebirthBtn.f_93624_) return;
		int[] r = holdRect();
		double ly = my - JujutsuMenuScreen.getContentTopInset();   // absolute → local
		if (mx < r[0] || mx >= r[0] + r[2] || ly < r[1] || ly >= r[1] + r[3]) return;
		long now = Util.m_137550_();
		// Clicks during the post-rebirth lockout are ignored without feedback.
		if (now < waitUntil) return;                       // post-rebirth lockout
		if (!rebirthBtn.f_93623_) {                        // not ready: deny blip + deny shake
			deniedAt = now;
			play(SoundEvents.f_12209_.m_203334_(), 0.5f, 0.3f);
			return;
		}
		holding = true;
		holdStart = now;
		holdQuarter = 0;
		// A hold started without the mouse physically down is not cancelled by the mouse check in
		// tickHold.
		holdPhysical = isMouseDown();                      // only a mouse-held start must stay held
	}

	@Override
	public void mouseReleased(double mx, double my, int button) {
		if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT || !holding) return;
		long now = Util.m_137550_();
		// Releases shorter than 300 ms also play a tap blip and shake. Every release cancels the
		// hold.
		if (now - holdStart < 300) {            // short tap feedback
			shortClickAt = now;
			play(SoundEvents.f_12209_.m_203334_(), 0.6f, 0.25f);
		}
		cancelHold(now);
	}

	private boolean isMouseDown() {
		return GLFW.glfwGetMouseButton(minecraft.m_91268_().m_85439_(), GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
	}

	/** Abort an in-progress hold: the ink recedes back from where it stood. */
	private void cancelHold(long now) {
		// No-op when idle, so a repeated cancel cannot restart the recede from zero.
		if (!holding) return;
		// Capture the ink level before clearing holding. ink() reads holding, so swapping these
		// lines would make the recede start from the wrong level.
		inkFrom = ink(now);
		inkBackAt = now;
		holding = false;
	}

	/** Current ink depth in [0,1] (hold fill, or the recede after a cancel). */
	private float ink(long now) {
		if (holding) {
			// silent start, then fill over the rest of the hold
			return Tw.clamp01((now - holdStart - HOLD_SILENT_MS) / (float) (HOLD_MS - HOLD_SILENT_MS));
		}
		if (now < waitUntil) return 1f;     // hold completed: stays full during the wait
		// Recedes from inkFrom to 0 over 200 ms. inkFrom starts at 0, so an untouched button shows
		// no ink.
		return inkFrom * (1f - Tw.OUT_CUBIC.at(Tw.clamp01((now - inkBackAt) / 200f)));
	}

	private void play(net.minecraft.sounds.SoundEvent snd, float pitch, float vol) {
		if (minecraft == null) return;
		minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(snd, pitch, vol));
	}

	private void updateButton(net.minecraft.client.player.LocalPlayer p) {
		int gx = (JujutsuMenuScreen.REF_WIDTH - JujutsuMenuScreen.WINDOW_WIDTH) / 2;
		int gy = (JujutsuMenuScreen.REF_HEIGHT - JujutsuMenuScreen.WINDOW_HEIGHT) / 2;
		int[] r = holdRect();
		// Moved to the absolute position of holdRect on every update, so hover tests line up with
		// the plate drawn by drawHold.
		rebirthBtn.m_264152_(gx + 9 + r[0], gy + 50 + JujutsuMenuScreen.getContentTopInset() + r[1]);

		JujutsucraftaddonModVariables.PlayerVariables addon = p
				.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());

		// Hidden in old mode and at max level. It can only be active while visible.
		rebirthBtn.f_93624_ = !addon.oldRebirthMode && addon.rebirthLevel < RebirthManager.getMaxRebirthLevel();
		rebirthBtn.f_93623_ = rebirthBtn.f_93624_ && isReady(p, addon);
	}

	private static boolean isReady(net.minecraft.client.player.LocalPlayer p,
			JujutsucraftaddonModVariables.PlayerVariables addon) {
		int lvl = addon.rebirthLevel;
		net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables jjc = p
				.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables());
		JujutsucraftaddonModVariables.WorldVariables worldVars = JujutsucraftaddonModVariables.WorldVariables.get(p.m_9236_());
		// The cost is looked up by the current level, while fame and gates use lvl + 1. buildSlips
		// passes next - 1 for the same value.
		int spCost = RebirthManager.getRebirthCostFromMirror(worldVars.rebirthCostMirror, lvl);
		return areAllGatesDoneClientSide(lvl + 1)
				&& jjc.PlayerFame >= RebirthManager.getFameRequirement(lvl + 1)
				&& (spCost <= 0 || addon.sp >= spCost)
				&& RebirthManager.isBlackFlashCountMet(addon);
	}

	/**
	 * While the integrated server is paused, asks it to send the local
	 * player's pending advancement updates.
	 */
	public static void flushAdvancementsWhilePaused(Minecraft mc) {
		net.minecraft.client.server.IntegratedServer server = mc.m_91092_();
		// Only on an integrated server, only while paused, and only with a local player.
		if (server == null || !mc.m_91104_() || mc.f_91074_ == null) return;
		java.util.UUID id = mc.f_91074_.m_20148_();
		// Runs on the server thread. The player is looked up there by UUID and skipped if already
		// gone.
		server.execute(() -> {
			net.minecraft.server.level.ServerPlayer sp = server.m_6846_().m_11259_(id);
			if (sp != null) sp.m_8960_().m_135992_(sp);
		});
	}

	/** Client-side check whether the player could rebirth right now. */
	public static boolean canRebirthClient(net.minecraft.client.player.LocalPlayer p) {
		JujutsucraftaddonModVariables.PlayerVariables addon = p
				.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		// A missing capability means "cannot rebirth" here, whereas other callers fall back to
		// default variables.
		return addon != null && !addon.oldRebirthMode && addon.rebirthLevel < RebirthManager.getMaxRebirthLevel()
				&& isReady(p, addon);
	}

	@Override
	public void tick() {
		super.tick();
		tabAgeTicks++;
		if (rebirthBtn == null || minecraft == null) return;
		net.minecraft.client.player.LocalPlayer p = minecraft.f_91074_;
		if (p == null) return;
		updateButton(p);
		long now = Util.m_137550_();
		// the tab counts as shown if it was drawn within the last 250 ms
		boolean shown = now - lastDrawMs < 250;
		// hover blip when the pointer enters the button
		boolean hover = rebirthBtn.f_93624_ && rebirthBtn.m_274382_();
		if (hover && !hoverSeen) play(SoundEvents.f_12634_, 1.8f, 0.12f);
		hoverSeen = hover;
		// level-gain detection while on the tab → the moment animation
		int lvl = p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(c -> c.rebirthLevel).orElse(0);
		// seenLevel starts at -1, so the first tick always takes this branch.
		if (seenLevel < 0 || lvl < seenLevel) {
			// first sample or a level drop: re-baseline, never a moment
			seenLevel = lvl;
		} else if (lvl > seenLevel) {
			// 20 ticks is roughly one second after the tab was created.
			if (tabAgeTicks < 20) {
				// shortly after opening: re-baseline without a moment
				seenLevel = lvl;
			} else if (shown) {
				// only play the moment while the tab is actually on screen
				seenLevel = lvl;
				startMoment(lvl, now);
			}
		}
		// The wait ended: ink recedes from full over the next 200 ms.
		if (waitUntil != 0 && now >= waitUntil) {
			waitUntil = 0;
			inkFrom = 1f;
			inkBackAt = now;          // wait over: the ink recedes
		}
		if (holding) tickHold(now, shown);
	}

	private void tickHold(long now, boolean shown) {
		// Cancel when the tab stopped drawing or the player became not ready. A mouse-started hold
		// is also cancelled as soon as the mouse check fails, even if no release event arrives.
		if (!shown || !rebirthBtn.f_93623_
				|| (holdPhysical && !(isMouseDown() && minecraft.m_91302_()))) {
			cancelHold(now);
			return;
		}
		long t = now - holdStart;
		// sound on each quarter of the hold, pitch climbing
		int quarter = (int) (t * 4 / HOLD_MS);
		if (quarter > holdQuarter && quarter < 4) {
			holdQuarter = quarter;
			play(SoundEvents.f_12209_.m_203334_(), 0.5f + quarter * 0.22f, 0.32f);
		}
		if (t >= HOLD_MS) {
			// Clear holding before setting waitUntil. ink() then returns 1 for the whole wait, and
			// tickHold cannot run again, so the packet goes out exactly once per completed hold.
			holding = false;
			waitUntil = now + WAIT_MS;
			play(SoundEvents.f_12634_, 0.6f, 0.5f);
			shake.hit(1.5f, 90, now);
			// The client only locks itself for WAIT_MS. Whether the rebirth happens is decided by
			// whoever handles this message.
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new JjkuRebirthPerformMessage());
		}
	}

	/** Starts the level-up moment; any hold in progress is cancelled. */
	private void startMoment(int level, long now) {
		// Cancel first; otherwise the wait branch below would be overwritten by the cancel's
		// recede.
		cancelHold(now);
		// a running wait ends now
		if (waitUntil != 0) {
			waitUntil = 0;
			inkFrom = 1f;
			inkBackAt = now;
		}
		momentAt = now;
		momentLevel = level;
		momentHit = false;
	}

	@Override
	public void drawContents(GuiGraphics g, int pX, int pY) {
		long now = Util.m_137550_();
		// lastDrawMs is static, so the gap is measured across all instances of this tab. More than
		// 1.5 s without a draw replays the entrance.
		if (now - lastDrawMs > 1500) enterAt = now;   // restart the entrance after a gap in drawing
		lastDrawMs = now;
		super.drawContents(g, pX, pY);
	}

	// ---- drawing ------------------------------------------------------------

	@Override
	public void drawOverlay(GuiGraphics graphics, int pX, int pY, int mouseX, int mouseY) {
		mouseLocalX = mouseX - pX;
		mouseLocalY = (mouseY - pY) - JujutsuMenuScreen.getContentTopInset();
	}

	// ---- client advancement state -------------------------------------------
	// Readiness reads the client's own ClientAdvancements progress map live
	// from the connection (via the reflected field above).

	private static void reportProgressLookupBroken(Exception cause) {
		PROGRESS_LOOKUP_BROKEN = true;
		// Logged only once per run, however often the lookup fails.
		if (PROGRESS_ERROR_LOGGED) return;
		PROGRESS_ERROR_LOGGED = true;
		JujutsucraftaddonMod.LOGGER.error(
				"[RebirthTab] Zugriff auf ClientAdvancements.progress fehlgeschlagen. "
				+ "Der clientseitige Advancement-Check ist AUS; der REBIRTH-Knopf bleibt "
				+ "offen, der Server entscheidet.", cause);
	}

	/** ClientAdvancements' progress map (Map<Advancement, AdvancementProgress>)
	 *  via the connection, or an empty map when unavailable. */
	private static java.util.Map<?, ?> getProgressMap() {
		net.minecraft.client.multiplayer.ClientPacketListener conn = Minecraft.m_91087_().m_91403_();
		// An empty map rather than null, so callers' get() yields null and the advancement reads
		// as not done.
		if (conn == null || PROGRESS_FIELD == null || PROGRESS_LOOKUP_BROKEN) return java.util.Map.of();
		try {
			Object v = PROGRESS_FIELD.get(conn.m_105145_());
			if (v instanceof java.util.Map<?, ?> m) return m;
			reportProgressLookupBroken(new IllegalStateException("Advancement progress is not a map"));
		} catch (IllegalAccessException | RuntimeException e) {
			reportProgressLookupBroken(e);
		}
		return java.util.Map.of();
	}

	/**
	 * Gate advancements for the next level, checked against the client's live
	 * progress map. When the lookup is broken the check passes and the server
	 * decides.
	 */
	private static boolean areAllGatesDoneClientSide(int nextLevel) {
		net.minecraft.client.multiplayer.ClientPacketListener conn = Minecraft.m_91087_().m_91403_();
		if (conn == null) return false;
		net.minecraft.client.multiplayer.ClientAdvancements ca = conn.m_105145_();
		java.util.Map<?, ?> progressMap = getProgressMap();
		// Must come after getProgressMap(), because that call may be what sets the broken flag. If
		// the lookup is broken, the gates count as passed and the button stays open.
		if (PROGRESS_LOOKUP_BROKEN) return true; // the server still checks
		for (net.minecraft.resources.ResourceLocation id : RebirthManager.getGateAdvancements(nextLevel)) {
			net.minecraft.advancements.Advancement adv = ca.m_104396_().m_139337_(id);
			// An id unknown to the client blocks readiness instead of passing.
			if (adv == null) {
				return false;
			}
			Object prog = progressMap.get(adv);
			if (!(prog instanceof net.minecraft.advancements.AdvancementProgress ap) || !ap.m_8193_()) {
				return false;
			}
		}
		return true;
	}

	/** One advancement's client-side completion state. */
	public static boolean isAdvancementDone(net.minecraft.resources.ResourceLocation id) {
		net.minecraft.client.multiplayer.ClientPacketListener conn = Minecraft.m_91087_().m_91403_();
		if (conn == null) return false;
		net.minecraft.client.multiplayer.ClientAdvancements ca = conn.m_105145_();
		net.minecraft.advancements.Advancement adv = ca.m_104396_().m_139337_(id);
		if (adv == null) return false;
		Object prog = getProgressMap().get(adv);
		return prog instanceof net.minecraft.advancements.AdvancementProgress ap && ap.m_8193_();
	}

	@Override
	protected void drawCustom(GuiGraphics g, int x, int y) {
		if (minecraft == null) return;
		net.minecraft.client.player.LocalPlayer pl = minecraft.f_91074_;
		if (pl == null) return;
		Font font = minecraft.f_91062_;

		JujutsucraftaddonModVariables.PlayerVariables addon = pl
				.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables jjc = pl
				.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables());

		int lvl = addon.rebirthLevel;
		int max = RebirthManager.getMaxRebirthLevel();
		int w = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
		int H = JujutsuMenuScreen.getContentHeight();
		long now = Util.m_137550_();

		// level-up moment timeline
		long t = now - momentAt;
		boolean inMoment = t >= 0 && t < MOMENT_MS;
		// impact: shake + sounds, once
		if (inMoment && t >= IMPACT_MS && !momentHit) {
			momentHit = true;
			shake.hit(3f, 220, now);
			play(SoundEvents.f_11668_, 0.5f, 0.3f);
			play(SoundEvents.f_11699_, 0.6f, 0.5f);
		}
		// screen shake offsets everything
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(shake.dx(now), shake.dy(now), 0f);
		// the whole tab sits on crumpled paper
		InkUi.tile(g, InkUi.CRUMPLE, -4, -4, w + 8, H + 8, 256, 256);

		if (addon.oldRebirthMode) {
			drawSeal(g, font, lvl, max, false, true, now);
			drawOldMode(g, font);
			g.m_280168_().m_85849_();
			return;
		}

		boolean ready = rebirthBtn != null && rebirthBtn.f_93623_;
		if (lvl >= max) {
			drawMaxPanel(g, font, lvl);
		} else {
			drawRequirements(g, font, addon, jjc, lvl, ready, now);
			// During the moment the hold plate draws under the dim; otherwise it draws above it.
			if (inMoment) drawHold(g, font, ready, now);
		}

		// dim over the panel while holding and during the moment; the seal
		// draws above it
		float dim = Math.max(ink(now) * 0.6f, inMoment ? momentDim(t) : 0f);
		if (dim > 0.01f) g.m_280509_(-4, -4, w + 4, H + 4, InkUi.alpha(0, dim));

		if (lvl < max && !inMoment) drawHold(g, font, ready, now);
		drawSeal(g, font, lvl, max, ready, false, now);
		if (inMoment) drawMomentStrip(g, font, max, t);
		g.m_280168_().m_85849_();
	}

	/** Moment dim curve: ramp to 0.6 until the impact, hold, fade out from 2.6 s. */
	private static float momentDim(long t) {
		// For example, t = 45 gives 0.3; 90 to 2599 gives 0.6; 2850 gives 0.3; it is gone from
		// 3100.
		if (t < IMPACT_MS) return 0.6f * t / (float) IMPACT_MS;
		if (t < 2600) return 0.6f;
		return 0.6f * (1f - Tw.clamp01((t - 2600) / 500f));
	}

	// ---- SEAL (left panel) ---------------------------------------------------

	private void drawSeal(GuiGraphics g, Font font, int lvl, int max, boolean ready, boolean dim, long now) {
		int size = sealSize();
		int top = sealTop(max);
		int cx = leftW() / 2;
		int cy = top + size / 2;

		// moment phases: splat after the impact
		long t = now - momentAt;
		boolean inMoment = t >= 0 && t < MOMENT_MS;
		boolean afterHit = inMoment && t >= IMPACT_MS;
		if (afterHit) drawSplat(g, cx, cy, size, t);
		// before the impact the previous level is still shown
		int shown = inMoment && !afterHit ? momentLevel - 1 : lvl;

		// seal, then the level number on it
		float base = dim ? 0.3f : 1f;
		InkUi.image(g, SEAL, cx - size / 2, top, size, size, 256, 256, 1f, 1f, 1f, base);
		if (shown > 0) {
			int n = size / 2;
			// Levels above 7 reuse the last number texture. Index shown - 1 needs shown >= 1,
			// which the check above ensures.
			InkUi.image(g, NUM[Math.min(shown, NUM.length) - 1],
					cx - n / 2, cy - n / 2, n, n, 128, 128, 1f, 1f, 1f, base);
		}

		// tier marks on a circle around the seal
		int hovered = drawMarks(g, cx, cy, size, shown, max, ready, base, now);

		if (dim) {
			// centered "OFF" stamp
			drawCentered(g, InkUi.STAMP, cx, cy, size / 2, 64, 1f, -8f, 1f);
			// The text is drawn at 2×, so subtracting one unscaled width centres it.
			drawScaledText(g, font, "OFF", cx - font.m_92895_("OFF"), cy - 8, 2, 0xFFE8E0CE);
		}
		if (inMoment) drawMomentStamp(g, cx, cy, size, t);

		// caption, bonus line and tier table
		int textY = top + size + 2;
		String head = "REBIRTH " + shown + " / " + max;
		g.m_280056_(font, head, cx - font.m_92895_(head) / 2, textY, 0xFFEFE9DC, false);
		if (dim) return;
		String sub;
		if (hovered > 0) sub = "R" + hovered + ": " + bonusText(hovered);
		else sub = shown > 0 ? bonusText(shown) : "No bonus yet";
		sub = font.m_92834_(sub, leftW() - 4);
		g.m_280056_(font, sub, cx - font.m_92895_(sub) / 2, textY + 10, 0xFFA89F8C, false);
		if (tableFits(max))
			drawTierTable(g, font, textY + 24, shown, max, hovered);
	}

	/** Tier marks around the seal. Returns the hovered tier (0 = none). */
	private int drawMarks(GuiGraphics g, int cx, int cy, int size, int shown, int max,
			boolean ready, float base, long now) {
		float radius = size * 0.4f;
		int markSize = size >= 192 ? 24 : 16;
		int hovered = 0;
		for (int i = 1; i <= max; i++) {
			// Marks start at the top and go clockwise, spaced 360/max degrees. With max = 7 that
			// is about 51.4°. With max 0 the loop never runs, so nothing divides by zero.
			double a = -Math.PI / 2 + (i - 1) * Math.PI * 2.0 / max;
			int mx = cx + (int) Math.round(Math.cos(a) * radius);
			int my = cy + (int) Math.round(Math.sin(a) * radius);
			// Hover box: half the mark size plus 1 px on each axis, in local coordinates from
			// drawOverlay.
			boolean over = Math.abs(mouseLocalX - mx) <= markSize / 2 + 1
					&& Math.abs(mouseLocalY - my) <= markSize / 2 + 1;
			if (over) hovered = i;
			// staggered entrance + hover swell
			float in = Tw.stagger(now, enterAt, i, max, 20, 250, 180, Tw.OUT_QUINT);
			// Entrance scales from 2.2 down to 1.0; hover multiplies by 1.25.
			float scale = (2.2f - 1.2f * in) * (over ? 1.25f : 1f);
			if (i <= shown) {
				// the newly reached mark pops 1.8 → 1.0 after the impact
				long sinceHit = now - momentAt - IMPACT_MS;
				if (i == momentLevel && sinceHit >= 0 && sinceHit < 180)
					scale *= 1.8f - 0.8f * Tw.OUT_CUBIC.at(sinceHit / 180f);
				drawCentered(g, MARK, mx, my, markSize, 32, scale, 0f, base);
			} else if (i == shown + 1 && ready) {
				drawCentered(g, MARK_EMPTY, mx, my, markSize, 32, scale, 0f, 0.9f, 0.86f, 0.35f, 1f);
			} else {
				drawCentered(g, MARK_EMPTY, mx, my, markSize, 32, scale, 0f, 0.62f, 0.60f, 0.54f, base);
			}
		}
		return hovered;
	}

	private void drawTierTable(GuiGraphics g, Font font, int y, int shown, int max, int hovered) {
		int x = Math.max(4, leftW() / 2 - 56);
		for (int i = 1; i <= max; i++) {
			String mark = i <= shown ? "✓" : (i == shown + 1 ? "→" : "☆");
			// hovered highlighted; done and next bright; later tiers dim
			int col = i == hovered ? 0xFFE6DC5A : (i <= shown + 1 ? 0xFFEFE9DC : 0xFFA89F8C);
			g.m_280056_(font, mark, x, y, col, false);
			g.m_280056_(font, font.m_92834_(i + "  " + bonusText(i), leftW() - x - 12), x + 12, y, col, false);
			y += 10;
		}
	}

	private static String bonusText(int level) {
		return String.format(Locale.ROOT, "+%d HP  +%.1f%% DMG",
				RebirthManager.getExtraHealth(level), RebirthManager.getDamageBonus(level) * 100f);
	}

	/** Centered, uniformly-scaled, rotated sprite (marks, stamps). */
	private static void drawCentered(GuiGraphics g, ResourceLocation tex, int cx, int cy,
			int size, int texSize, float scale, float deg, float alpha) {
		drawCentered(g, tex, cx, cy, size, texSize, scale, deg, 1f, 1f, 1f, alpha);
	}

	/** Tinted variant. */
	private static void drawCentered(GuiGraphics g, ResourceLocation tex, int cx, int cy,
			int size, int texSize, float scale, float deg, float r, float gr, float b, float alpha) {
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(cx, cy, 0f);
		if (deg != 0f) g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(deg));
		g.m_280168_().m_85841_(scale, scale, 1f);
		InkUi.image(g, tex, -size / 2, -size / 2, size, size, texSize, texSize, r, gr, b, alpha);
		g.m_280168_().m_85849_();
	}

	private static void drawScaledText(GuiGraphics g, Font font, String s, int x, int y, int k, int color) {
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(x, y, 0f);
		g.m_280168_().m_85841_(k, k, 1f);
		g.m_280056_(font, s, 0, 0, color, false);
		g.m_280168_().m_85849_();
	}

	/** Splat on the seal plus ink specks flying outward. */
	private void drawSplat(GuiGraphics g, int cx, int cy, int size, long t) {
		long since = t - IMPACT_MS;
		// splat grows in, holds, then fades
		float grow = 0.82f + 0.18f * Tw.OUT_QUINT.at(Tw.clamp01(since / 120f));
		float alpha = 1f - Tw.clamp01((t - 1300) / 800f);
		if (alpha > 0.01f) drawCentered(g, SPLAT, cx, cy, size * 2, 256, grow, 0f, alpha);
		// specks fly outward and drop
		float e = Tw.OUT_CUBIC.at(Tw.clamp01(since / 520f));
		float fade = 1f - Tw.clamp01((t - 500) / 500f);
		if (fade <= 0.01f) return;
		for (int i = 0; i < 18; i++) {
			// The hash depends only on index and level, so speck directions stay fixed across
			// frames of one moment.
			double ang = hashFrac(i * 3 + momentLevel) * Math.PI * 2.0;
			float dist = (0.25f + hashFrac(i * 5 + 11) * 0.75f) * size * 0.95f;
			int px = cx + Math.round((float) Math.cos(ang) * dist * e);
			// The 14·e² term adds a downward drop that grows as the specks fly out.
			int py = cy + Math.round((float) Math.sin(ang) * dist * e + 14f * e * e);
			int s = 1 + (i % 3);
			int c = (i % 4 == 0) ? 0xE8E0CE : 0xD8321F;
			g.m_280509_(px, py, px + s, py + s, InkUi.alpha(c, fade));
		}
	}

	/** The stamp falling onto the seal with the new level number. */
	private void drawMomentStamp(GuiGraphics g, int cx, int cy, int size, long t) {
		if (t > 1500) return;
		float fall = Tw.IN_CUBIC.at(Tw.clamp01(t / (float) IMPACT_MS));
		float scale = 1.6f - 0.6f * fall;
		// Fades in while falling, then fades out between 1100 and 1500 ms.
		float alpha = t < IMPACT_MS ? fall : (1f - Tw.clamp01((t - 1100) / 400f));
		if (alpha <= 0.01f) return;
		int s = size * 5 / 8;
		drawCentered(g, InkUi.STAMP, cx, cy, s, 64, scale, -6f, alpha);
		int n = s * 7 / 10;
		drawCentered(g, NUM[Math.min(momentLevel, NUM.length) - 1], cx, cy, n, 128, scale, -6f, alpha);
	}

	/** Callout strip across the content column: slides in after the impact
	 *  (out-quint, 180 ms) and slides back out (in-cubic) before the moment ends. */
	private void drawMomentStrip(GuiGraphics g, Font font, int max, long t) {
		// The strip draws nothing before 160 ms; its slide starts at 160 ms.
		if (t < IMPACT_MS + 70) return;
		int x = colX();
		int w = colW();
		int h = 46;
		int y = (usableH() - h) / 2;
		float in = Tw.OUT_QUINT.at(Tw.clamp01((t - 160) / 180f));
		float out = Tw.IN_CUBIC.at(Tw.clamp01((t - 3050) / 110f));   // ends before 3200ms
		// dx is w + 12 both before the slide-in and after the slide-out, so the strip sits off to
		// the right outside those windows.
		int dx = Math.round((1f - in + out) * (w + 12));
		InkUi.paper(g, x + dx, y, w, h, 1f);
		drawScaledText(g, font, "REBIRTH " + momentLevel + " / " + max, x + dx + 10, y + 8, 2, 0xFF0C0B0A);
		g.m_280056_(font, bonusText(momentLevel), x + dx + 10, y + 30, 0xFF5A5246, false);
	}

	// ---- requirements (right column) -----------------------------------------

	/** Requirement slips for the next level. */
	private List<Slip> buildSlips(JujutsucraftaddonModVariables.PlayerVariables addon,
			net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables jjc, int next) {
		List<Slip> slips = new ArrayList<>(4);
		// advancement slips show "?" when the progress lookup is broken
		boolean broken = PROGRESS_LOOKUP_BROKEN;
		slips.add(new Slip(RebirthManager.getRankGateName(next), 0, 0,
				isAdvancementDone(RebirthManager.getRankGate(next)), broken));
		boolean bfDone = isAdvancementDone(RebirthManager.ADV_BLACK_FLASH) && RebirthManager.isBlackFlashCountMet(addon);
		// The first rebirth only needs a Black Flash landed. Later ones show a count against the
		// requirement.
		if (next <= 1) {
			slips.add(new Slip("Black Flash landed", 0, 0, bfDone, broken));
		} else {
			slips.add(new Slip("Black Flashes", RebirthManager.getQuestProgress(addon, "BlackFlash"),
					RebirthManager.getBlackFlashRequirement(next), bfDone, broken));
		}
		int fameNeed = RebirthManager.getFameRequirement(next);
		slips.add(new Slip("Fame", (long) jjc.PlayerFame, fameNeed, jjc.PlayerFame >= fameNeed, false));
		JujutsucraftaddonModVariables.WorldVariables wv =
				JujutsucraftaddonModVariables.WorldVariables.get(minecraft.f_91073_);
		int spCost = RebirthManager.getRebirthCostFromMirror(wv.rebirthCostMirror, next - 1);
		// The SP slip exists only when a cost applies, so the list holds 3 or 4 slips.
		if (spCost > 0)
			slips.add(new Slip("Skill Points", (long) addon.sp, spCost, addon.sp >= spCost, false));
		return slips;
	}

	/** The whole requirements column: slips plus the LOSE / GAIN / KEEP lists. */
	private void drawRequirements(GuiGraphics g, Font font,
			JujutsucraftaddonModVariables.PlayerVariables addon,
			net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables jjc,
			int lvl, boolean ready, long now) {
		int next = lvl + 1;
		int x = colX();
		int w = colW();
		int holdY = holdRect()[1];
		int limit = holdY - 2;

		List<Slip> slips = buildSlips(addon, jjc, next);
		int n = slips.size();
		int done = 0;
		for (Slip s : slips) if (s.done()) done++;

		// header row: label + readiness status
		InkUi.section(g, font, "FOR REBIRTH " + next, x, 1, w);
		String status = PROGRESS_LOOKUP_BROKEN ? "CHECK UNAVAILABLE" :
				(ready ? "READY" : done + "/" + n);
		g.m_280056_(font, status, x + w - 3 - font.m_92895_(status),
				1, ready ? 0xFFE6DC5A : 0xFFA89F8C, false);

		// the lists are wrapped first so the slips get the remaining height
		List<List<String>> lose = flow(font, loseTokens(next), w - LABEL_W);
		List<List<String>> gain = flow(font, gainTokens(next), w - LABEL_W);
		List<List<String>> keep = flow(font, new String[]{"CT", "Clan", "Trait", "Rebirth Level"}, w - LABEL_W);
		int listH = (lose.size() + gain.size() + keep.size()) * 9;

		// slips fill the gap to the hold button
		int top = 15;                      // under the 10px header + gap
		// Slips share what is left above the button after the lists. For example, holdY 200 with
		// listH 45 and 4 slips gives (200-4-15-45-6)/4 - 2 = 30.
		int slipH = Math.max(12, Math.min(30, (holdY - 4 - top - listH - 6) / n - 2));
		int yy = top;
		for (int i = 0; i < n; i++) {
			drawSlip(g, font, slips.get(i), i, n, x, yy, w, slipH, now);
			yy += slipH + 2;
		}
		// Set only after the first full pass. Slips that are already done when the tab opens then
		// get no stamp or sound; only later transitions do.
		slipsSeen = true;

		// LOSE / GAIN / KEEP: elastic gaps so the three blocks spread down to
		// the bottom rail instead of clustering under the slips
		int gap = Math.max(1, Math.min(30, (holdY - 4 - yy - listH) / 3));
		yy += gap;
		// Stagger slots n, n+1 and n+2 of n+3, so the lists enter after the slips.
		yy = drawList(g, font, "LOSE", lose, x, yy, limit, true, 0xFFEFE9DC, now, enterAt, n, n + 3) + gap;
		yy = drawList(g, font, "GAIN", gain, x, yy, limit, false, 0xFFEFE9DC, now, enterAt, n + 1, n + 3) + gap;
		drawList(g, font, "KEEP", keep, x, yy, limit, false, 0xFFA89F8C, now, enterAt, n + 2, n + 3);
	}

	private static String[] loseTokens(int next) {
		List<String> tokens = new ArrayList<>(List.of(
				"Fame", "Grade", "Level", "SP", "SP upgrades", "Cursed Level", "all advancements"));
		if (next >= 5) tokens.add("Black Flash mastery");
		return tokens.toArray(new String[0]);
	}

	private static String[] gainTokens(int level) {
		List<String> tokens = new ArrayList<>();
		tokens.add("+" + RebirthManager.getExtraHealth(level) + " Max HP");
		tokens.add(String.format(Locale.ROOT, "+%.1f%% Damage", RebirthManager.getDamageBonus(level) * 100f));
		tokens.add("+" + (level * 2) + " Armor");
		tokens.add("+" + level + " Toughness");
		tokens.add("+" + Math.min(level * 10, 100) + "% Knockback res");
		if (RebirthManager.hasGoldenName(level)) tokens.add("Golden name");
		if (RebirthManager.hasStarPrefix(level)) tokens.add("Star prefix");
		if (level >= 7) { tokens.add("Strength II"); tokens.add("Resistance I"); }
		return tokens.toArray(new String[0]);
	}

	/** Greedy word wrap at {@code width} px (token = one word). */
	private static List<List<String>> flow(Font font, String[] tokens, int width) {
		List<List<String>> lines = new ArrayList<>();
		List<String> line = new ArrayList<>();
		int used = 0;
		for (String token : tokens) {
			int tw = font.m_92895_(token);
			// A token wider than the width still gets a line to itself; no line is ever empty.
			// used carries a trailing gap after each token.
			if (!line.isEmpty() && used + tw > width) {
				lines.add(line);
				line = new ArrayList<>();
				used = 0;
			}
			line.add(token);
			used += tw + TOKEN_GAP;
		}
		if (!line.isEmpty()) lines.add(line);
		return lines;
	}

	/** One word-wrapped list block (LOSE struck-through / GAIN / KEEP). */
	private static int drawList(GuiGraphics g, Font font, String label, List<List<String>> lines,
			int x, int y, int limit, boolean strike, int color, long now, long enterAt, int i, int n) {
		float in = Tw.stagger(now, enterAt, i + 1, n + 1, 20, 250, 180, Tw.OUT_QUINT);
		int dx = Math.round((1f - in) * 10f);
		g.m_280056_(font, label, x + dx, y, InkUi.alpha(0xA89F8C, in), false);
		for (List<String> line : lines) {
			// Lines that would cross limit are skipped; the returned y stops there.
			if (y + 8 > limit) return y;
			int tx = x + LABEL_W + dx;
			for (String token : line) {
				int tw = font.m_92895_(token);
				g.m_280056_(font, token, tx, y, InkUi.alpha(color, in), false);
				if (strike) g.m_280509_(tx - 1, y + 3, tx + tw, y + 4, InkUi.alpha(0xD8321F, in));
				tx += tw + TOKEN_GAP;
			}
			y += 9;
		}
		return y;
	}

	/** One requirement slip: slide-in → stamp → count-up → progress bar. */
	private void drawSlip(GuiGraphics g, Font font, Slip s, int i, int n, int x, int y, int w, int h, long now) {
		// completion moment: first render after the slip turns done
		if (slipsSeen && s.done() && !slipWasDone[i]) {
			slipDoneAt[i] = now;
			play(SoundEvents.f_12634_, 1.3f, 0.3f);
		}
		slipWasDone[i] = s.done();

		float in = Tw.stagger(now, enterAt, i + 1, n + 4, 20, 250, 180, Tw.OUT_QUINT);
		int dx = Math.round((1f - in) * (w + 12));
		if (!s.done() && now - deniedAt < 160)
			dx += Math.round((float) Math.sin((now - deniedAt) * 0.12) * 2f);
		int px = x + dx;

		// done slips are paper, pending slips a dark panel
		boolean paper = s.done();
		if (paper) {
			// Short slips use the smooth fill instead of the paper texture.
			if (h < 20) InkUi.smooth(g, px, y, w, h);
			else InkUi.paper(g, px, y, w, h, 1f);
		} else {
			InkUi.panel(g, px, y, w, h);
		}

		// text colour for the slip background
		final int ink = paper ? 0xFF0C0B0A : 0xFFEFE9DC;
		// mark cell: "?" when unknown, a falling stamp when done, an empty mark otherwise
		int ms = Math.min(14, h - 5);
		int mx = px + 5 + ms / 2;
		int my = y + h / 2;
		if (s.unknown()) {
			g.m_280056_(font, "?", mx - font.m_92895_("?") / 2, my - 4, ink, false);
		} else if (s.done()) {
			long since = now - slipDoneAt[i];
			float fall = since < 90 ? Tw.IN_CUBIC.at(Tw.clamp01(since / 90f)) : 1f;
			// stamp falls from 1.6x to 1x
			drawCentered(g, MARK, mx, my, ms, 32, 1f + 0.6f * (1f - fall), 0f, fall);
		} else {
			drawCentered(g, MARK_EMPTY, mx, my, ms, 32, 1f, 0f, 0.66f, 0.62f, 0.55f, 1f);
		}

		// label left, value right
		int textX = px + ms + 10;
		boolean bar = s.need() > 0;
		// Bars only on pending slips with need > 0 and at least 15 px of height.
		boolean showBar = bar && !paper && h >= 15;
		int textY = y + (h - 8 - (showBar ? 5 : 0)) / 2;
		String value = "";
		float progress = 0f;
		if (bar) {
			Tw.V ctr = counters[i];
			ctr.set(s.have(), 300, Tw.OUT_CUBIC, now);  // animated count-up
			long shownValue = Math.round(ctr.get(now));
			value = String.format(Locale.ROOT, "%,d / %,d", shownValue, s.need());
			// need > 0 is guaranteed by bar, so this never divides by zero.
			progress = Tw.clamp01((float) shownValue / s.need());
		} else if (s.done()) {
			value = "✓";
		}
		int valueX = px + w - 7 - font.m_92895_(value);
		g.m_280056_(font, font.m_92834_(s.label(), valueX - textX - 4), textX, textY, ink, false);
		g.m_280056_(font, value, valueX, textY, ink, false);
		if (showBar) {   // progress stroke under the text
			int barX = textX;
			int barW = px + w - 7 - barX;
			int barY = y + h - 6;
			InkUi.meter(g, InkUi.STROKE, 256, 12, barX, barY, barW, 4, progress, 0f, 0xFFE8E0CE, 0);
		}
	}

	// ---- hold button ----------------------------------------------------------

	private static float hashFrac(int n) {
		// Int arithmetic wraps on overflow, which the mixing relies on. The low 16 bits map to [0,
		// 1].
		int h = n * 374761393 + 668265263;
		h = (h ^ (h >>> 13)) * 1274126177;
		h = h ^ (h >>> 16);
		return (h & 0xffff) / 65535f;
	}

	private void drawHold(GuiGraphics g, Font font, boolean ready, long now) {
		int[] r = holdRect();
		boolean waiting = now < waitUntil;
		boolean hover = rebirthBtn != null && rebirthBtn.m_274382_();
		hoverAnim.set(hover ? 1f : 0f, 70, Tw.OUT_CUBIC, now);

		// ---- press-shake: only after 1200 ms of holding ----
		int dx = 0, dy = 0;
		long held = now - holdStart;
		// The shake amplitude ramps from 0 to 2 px between 1200 and 1600 ms held.
		if (holding && held > 1200) {
			float amp = Tw.clamp01((held - 1200) / 400f) * 2f;
			dx = Math.round((float) Math.sin(now * 0.09) * amp);
			dy = Math.round((float) Math.cos(now * 0.07) * amp);
		}
		if (now - shortClickAt < 160)
			dx += Math.round((float) Math.sin((now - shortClickAt) * 0.12));

		int x = r[0] + dx;
		int y = r[1] + dy;
		int w = r[2];
		int h = r[3];

		// plate: paper when ready or waiting (hover brightens), dark otherwise
		boolean bright = ready || waiting;
		if (bright)
			InkUi.paper(g, x, y, w, h, 0.84f + 0.16f * hoverAnim.get(now));
		else {
			g.m_280509_(x, y, x + w, y + h, 0xFF0C0B0A);
			g.m_280637_(x, y, w, h, 0xFF494236);
		}

		// ink fills left to right; the ink_edge sprite marks the front
		float ink = ink(now);
		int front = x + 2 + Math.round((w - 4) * ink);
		if (ink > 0.005f) {
			// The edge sprite spans 8 px on each side of the ink front; solid fill covers
			// everything to its left.
			int edgeX = Math.max(x + 2, front - 8);
			if (edgeX > x + 2) g.m_280509_(x + 2, y + 2, edgeX, y + h - 2, 0xFF0C0B0A);
			InkUi.image(g, INK_EDGE, edgeX, y + 2, (front + 8) - edgeX, h - 4, 32, 32, 1f, 1f, 1f, 1f);
		}

		// label glyphs switch colour once the ink front has passed them
		String label = waiting ? "WAIT" : (ready ? "HOLD TO REBIRTH" : "NOT READY");
		// 2× only if the doubled label leaves 12 px of margin and the plate is at least 22 px
		// tall.
		int scale = font.m_92895_(label) * 2 <= w - 12 && h >= 22 ? 2 : 1;
		int tx = x + (w - font.m_92895_(label) * scale) / 2;
		int ty = y + (h - 8 * scale) / 2;
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(tx, ty, 0f);
		g.m_280168_().m_85841_(scale, scale, 1f);
		int pen = 0;
		for (int i = 0; i < label.length(); i++) {
			String c = label.substring(i, i + 1);
			// A glyph counts as inked once a point 3 px into it (scaled) lies 2 px behind the
			// front.
			boolean inked = tx + pen * scale + 3 * scale < front - 2;
			g.m_280056_(font, c, pen, 0, inked ? 0xFFE8E0CE : (bright ? 0xFF0C0B0A : 0xFFA89F8C), false);
			pen += font.m_92895_(c);
		}
		g.m_280168_().m_85849_();
	}

	// ---- panels -------------------------------------------------------------

	private void drawMaxPanel(GuiGraphics g, Font font, int lvl) {
		int x = colX();
		int w = colW();
		List<List<String>> active = flow(font, gainTokens(lvl), w - LABEL_W);
		// The block is 30 px of heading plus 9 px per list line, centred vertically.
		int y = Math.max(0, (usableH() - (30 + active.size() * 9)) / 2);
		drawScaledText(g, font, "MAXIMUM REACHED", x, y,
				font.m_92895_("MAXIMUM REACHED") * 2 <= w ? 2 : 1, 0xFFEFE9DC);
		g.m_280056_(font, "All bonuses unlocked.", x, y + 18, 0xFFA89F8C, false);
		drawList(g, font, "HAVE", active, x, y + 30, usableH(), false, 0xFFEFE9DC, Util.m_137550_(), enterAt, 0, 1);
	}

	/** Shown in the old rebirth mode: no rebirth button, just how to turn it off. */
	private void drawOldMode(GuiGraphics g, Font font) {
		int x = colX();
		int w = colW();
		List<String> lines = new ArrayList<>();
		for (String s : new String[]{
				"Fame rebirth is off on this world.",
				"Rule jjkuOldRebirth is on, so this menu has no rebirth button.",
				"Turn it off with: /gamerule jjkuOldRebirth false"}) {
			for (net.minecraft.network.chat.FormattedText ft :
					font.m_92865_().m_92432_(s, w - 16, net.minecraft.network.chat.Style.f_131099_))
				lines.add(ft.getString());
		}
		int paperH = lines.size() * 10 + 14;
		// At least 20 so the 2× title drawn 20 px above stays inside the area.
		int y = Math.max(20, (usableH() - paperH) / 2);
		drawScaledText(g, font, "REBIRTH LOCKED", x, y - 20, 2, 0xFFEFE9DC);
		InkUi.paper(g, x, y, w, paperH, 0.92f);
		for (int i = 0; i < lines.size(); i++)
			g.m_280056_(font, lines.get(i), x + 8, y + 7 + i * 10, 0xFF0C0B0A, false);
	}

	/** One requirement row. */
	private record Slip(String label, long have, long need, boolean done, boolean unknown) {}
}
