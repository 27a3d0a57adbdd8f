/*
 * Shows a full-screen menu of every registered binding vow, grouped by category, with one extra
 * Enchain row that has no vow behind it. A scrollable list of slips sits on the left and a detail
 * sheet with a seal button on the right. On each frame the screen re-reads the player's vow state
 * from the client-side managers, so a change that arrives later shows up as a stamp or release
 * animation. A seal press sends a toggle message and records a pending entry; if that entry's
 * state is still unchanged after two seconds, the entry is marked refused. Layout rectangles are
 * recomputed from the screen size on every call, and the static fields carry the last selection
 * and the screen to return to across instances.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.bindingvow.BindingVow;
import com.fensafen.jujutsucraftaddon.bindingvow.BindingVowManager;
import com.fensafen.jujutsucraftaddon.bindingvow.BindingVowRegistry;
import com.fensafen.jujutsucraftaddon.bindingvow.VowCategory;
import com.fensafen.jujutsucraftaddon.bindingvow.enchain.SukunaEnchainManager;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.HeavenlyRestrictionVow;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.RevealingHandVow;
import com.fensafen.jujutsucraftaddon.client.TodoVowClientState;
import com.fensafen.jujutsucraftaddon.client.screens.InkUi;
import com.fensafen.jujutsucraftaddon.client.screens.JujutsuMenuScreen;
import com.fensafen.jujutsucraftaddon.client.screens.Tw;
import com.fensafen.jujutsucraftaddon.network.BindingVowToggleMessage;
import com.fensafen.jujutsucraftaddon.network.EnchainTransferArmMessage;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.TodoVowActionMessage;
import com.fensafen.jujutsucraftaddon.util.TodoSwapHelper;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

public class BindingVowMenuScreen extends Screen {

	private static final ResourceLocation SHEET =
			tex("vow_sheet");
	private static final ResourceLocation SEAL =
			tex("vow_seal");
	private static final ResourceLocation SEAL_SMALL = tex("vow_seal_small");
	private static final ResourceLocation SLOT =
			tex("vow_slot");
	private static final ResourceLocation STROKE =
			tex("vow_stroke");

	/**
	 * Layout sizes in GUI pixels: header and footer bands above and below the list and sheet, the
	 * gap between list and sheet, the category header row height, and the vertical gap between
	 * slips.
	 */
	private static final int HEADER_H = 24;
	private static final int FOOTER_H = 22;
	private static final int GUTTER = 8;
	private static final int CAT_ROW_H = 14;
	private static final int SLIP_GAP = 2;

	/**
	 * STAMP_MS is how long a seal takes to drop onto a newly active entry; REFUSED_AFTER_MS is how
	 * long a pressed entry may stay unchanged before it is shown as refused.
	 */
	private static final int STAMP_MS = 90;
	private static final int REFUSED_AFTER_MS = 2000;

	// Marker time meaning "never happened"; far enough in the past that every animation is finished.
	private static final long NEVER = Long.MIN_VALUE / 2;

	/**
	 * Id of the synthetic Enchain row; the row itself is recognised by its null vow, and this id
	 * only feeds selection memory and the seal tilt.
	 */
	private static final String ENCHAIN_ID = "sukuna_enchain";

	/**
	 * Static, so reopening the menu selects the same row again through pickInitial.
	 */
	private static String lastSelectedId;
	/**
	 * Set just before the swap target screen is opened, then read and cleared by the next instance
	 * built while that screen is current, so the back target survives the detour.
	 */
	private static Screen swapReturn;

	/**
	 * Built once per instance in category order; layout, widgets and state are refreshed on every
	 * widget rebuild, but each Entry keeps its tweens and timestamps.
	 */
	private final List<Entry> entries = new ArrayList<>();
	private final List<Hdr> hdrs = new ArrayList<>();
	private final Screen parent;

	private Entry selected;
	private Entry hoveredEntry;
	private Button sealButton;
	private Button closeButton;
	private boolean canTransfer;

	/**
	 * Opening time: drives the backdrop, slide-in and stagger animations, and gives a 500 ms grace
	 * period in which state changes are not animated.
	 */
	private final long enterAt = Util.m_137550_();
	private long selectAt = NEVER;
	private long pressedAt = NEVER;
	private long deniedAt = NEVER;
	private long lastHoverSound = NEVER;
	/**
	 * pending is the entry whose seal was pressed, with the press time and its state at that
	 * moment; refused is an entry whose change never arrived.
	 */
	private Entry pending;
	private long pendingAt;
	private int pendingState;
	private Entry refused;

	/**
	 * contentH is the full height of the list in content coordinates; maxScroll is how far it can
	 * scroll; scrollTarget is where the animated scroll value is heading.
	 */
	private int contentH;
	private int maxScroll;
	private int scrollTarget;
	private Tw.V scroll = new Tw.V(0);
	private final Tw.V sealHover = new Tw.V(0);
	private final Tw.V closeHover = new Tw.V(0);
	private final Tw.V shownActive = new Tw.V(0);
	private final Tw.Shake shake = new Tw.Shake();

	public BindingVowMenuScreen() {
		super(Component.m_237113_("Binding Vows"));
		Screen current = Minecraft.m_91087_().f_91080_;
		// The parent is the jujutsu menu when opened from it, or the value saved in swapReturn
		// when coming back from the swap target screen; otherwise null, and closing leaves no
		// screen behind.
		parent = current instanceof JujutsuMenuScreen ? current
				: current instanceof SwapVowTargetScreen ? swapReturn : null;
		swapReturn = null;
	}

	private static ResourceLocation tex(String name) {
		return new ResourceLocation("jujutsucraftaddon",
				"textures/gui/ink/" + name + ".png");
	}

	@Override
	public void m_7379_() {
		// Switches to parent, which may be null.
		if (f_96541_ != null) f_96541_.m_91152_(parent);
	}

	/**
	 * Returns {x, y, w, h} of the centred frame. For example, on an 854x480 screen padX is 12 and
	 * padY is 8, so w = 830 and h = 464, giving {12, 8, 830, 464}.
	 */
	private int[] frame() {
		int padX = f_96543_ >= 480 ? 12 : 6;
		int padY = f_96544_ >= 300 ? 8 : 4;
		int w = Math.min(f_96543_ - 2 * padX, 1180);
		int h = Math.min(f_96544_ - 2 * padY, 700);
		return new int[] { (f_96543_ - w) / 2, (f_96544_ - h) / 2, w, h };
	}

	private int[] listRect() {
		int[] f = frame();
		// The list takes 38% of the frame width, clamped to 112..320; an 830-wide frame gives 315.
		// The height is whatever the header and footer leave.
		int w = Math.max(112, Math.min(320, f[2] * 38 / 100));
		return new int[] { f[0], f[1] + HEADER_H, w,
				f[3] - HEADER_H - FOOTER_H };
	}

	private int[] sheetRect() {
		int[] f = frame();
		int[] l = listRect();
		// The sheet starts one gutter right of the list and runs to the frame's right edge,
		// sharing the list's top and height.
		int x = l[0] + l[2] + GUTTER;
		return new int[] { x, l[1], f[0] + f[2] - x, l[3] };
	}

	private int slipH() {
		return listRect()[3] >= 300 ? 20 : 17;
	}

	private int sheetPad() {
		return sheetRect()[2] >= 300 ? 22 : 12;
	}

	private int[] sealRect() {
		int[] s = sheetRect();
		int pad = sheetPad();
		// The seal field height is 24% of the sheet height, clamped to 40..104, and it sits on the
		// sheet's bottom padding across the full inner width.
		int size = Math.max(40, Math.min(104, s[3] * 24 / 100));
		return new int[] { s[0] + pad, s[1] + s[3] - pad - size,
				s[2] - 2 * pad, size };
	}

	private int[] bandRect() {
		int[] f = sealRect();
		// The band is the lower part of the seal field, 40% of its height clamped to 18..34; its
		// width leaves room on the right for a square slot as wide as the field is tall plus 8 px.
		// A field 104 high gives a band 34 high.
		int h = Math.max(18, Math.min(34, f[3] * 2 / 5));
		return new int[] { f[0], f[1] + f[3] - h, f[2] - f[3] - 8, h };
	}

	private int[] closeRect() {
		int[] f = frame();
		int w = 84;
		int h = 16;
		return new int[] { f[0] + f[2] - w, f[1] + f[3] - h, w, h };
	}

	/**
	 * Converts the entry's content offset into screen y by subtracting the current animated
	 * scroll, so the rectangle moves during a scroll animation; the selected slip is 8 px wider.
	 */
	private int[] slipRect(Entry e) {
		int[] l = listRect();
		int w = e == selected ? l[2] + 8 : l[2];
		return new int[] { l[0],
				l[1] + e.cy - Math.round(scroll.get(Util.m_137550_())), w,
				slipH() };
	}

	@Override
	protected void m_7856_() {
		Minecraft mc = Minecraft.m_91087_();
		// Entries are built only on the first call; the layout is redone every time because the
		// slip height depends on the current screen size.
		if (entries.isEmpty()) buildEntries();
		layoutEntries();
		refreshCanTransfer();

		Set<String> activeIds = activeIds(mc);
		// State must be read before pickInitial, which looks at active and lock.
		for (Entry e : entries) readState(e, activeIds, mc);

		if (selected == null) selected = pickInitial();

		// Clamps the scroll to the new range, then scrolls so the selected slip is visible. If it
		// is above the view, the header row above it is kept in view too; if it is below, it is
		// aligned to the bottom edge plus the slip gap.
		int viewH = listRect()[3];
		maxScroll = Math.max(0, contentH - viewH);
		scrollTarget = Math.max(0, Math.min(maxScroll, scrollTarget));
		if (selected.cy < scrollTarget + CAT_ROW_H) {
			scrollTarget = Math.max(0, selected.cy - CAT_ROW_H);
		}
		if (selected.cy + slipH() > scrollTarget + viewH) {
			scrollTarget = Math.min(maxScroll,
					selected.cy + slipH() - viewH + SLIP_GAP);
		}
		// A fresh tween starts at the target, so a rebuild jumps straight there instead of
		// animating.
		scroll = new Tw.V(scrollTarget);

		m_169413_();
		for (Entry e : entries) {
			// The list draws its own slips; these buttons act as click and hover areas, and the
			// placeholder bounds are replaced by positionWidgets.
			e.button = silent(Button.m_253074_(
					Component.m_237113_(e.name), b -> select(e))
					.m_252987_(0, 0, 10, 10));
			m_7787_(e.button);
		}

		int[] seal = sealRect();
		sealButton = silent(Button.m_253074_(
				Component.m_237113_(sealLabel(selected)),
				b -> pressSeal())
				.m_252987_(seal[0], seal[1], seal[2], seal[3]));
		m_7787_(sealButton);

		int[] close = closeRect();
		// The close button is built without silent, so it keeps its normal click behaviour.
		closeButton = Button.m_253074_(Component.m_237113_(
				parent != null ? "Back (ESC)" : "Close (ESC)"),
				b -> m_7379_())
				.m_252987_(close[0], close[1], close[2], close[3]).m_253136_();
		m_7787_(closeButton);

		positionWidgets();
		// Asks the server to sync the partner state used by the swap vow.
		sendSync();
	}

	// Button without click sound and without keyboard activation; the screen plays its own sounds.
	private static Button silent(Button.Builder builder) {
		// No-op sound hook and a key handler that always returns false, so these buttons make no
		// sound and ignore key presses.
		return new Button(builder) {
			@Override
			public void m_7435_(SoundManager sounds) {
			}

			@Override
			public boolean m_7933_(int key, int scan, int mods) {
				return false;
			}
		};
	}

	/**
	 * The outer loop over categories groups entries in enum order. A stackable vow always goes
	 * under LEGACY whatever category it reports, and the Enchain row is appended after the last
	 * SUKUNA vow, which gives SUKUNA a header even if it has no vows.
	 */
	private void buildEntries() {
		List<BindingVow> all = new ArrayList<>(BindingVowRegistry.all());
		for (VowCategory cat : VowCategory.values()) {
			for (BindingVow v : all) {
				VowCategory c = v.isStackable() ? VowCategory.LEGACY
						: v.category();
				if (c != cat) continue;
				entries.add(new Entry(v, cat, v.id(), clean(
						v.displayName().getString())));
			}
			if (cat == VowCategory.SUKUNA) {
				entries.add(new Entry(null, cat, ENCHAIN_ID, "Sukuna Enchain"));
			}
		}
	}

	/**
	 * Places a header at each category change, with 4 extra px before every header but the first.
	 * With slipH 20, the first header is at 0, the first slip at 14 and the next at 36.
	 */
	private void layoutEntries() {
		hdrs.clear();
		int cy = 0;
		int h = slipH();
		VowCategory last = null;
		for (Entry e : entries) {
			if (e.cat != last) {
				if (last != null) cy += 4;
				hdrs.add(new Hdr(e.cat, cy));
				cy += CAT_ROW_H;
				last = e.cat;
			}
			e.cy = cy;
			cy += h + SLIP_GAP;
		}
		contentH = cy;
	}

	/**
	 * Prefers the remembered id, then the first active entry, then the first unlocked one, and
	 * falls back to the first entry.
	 */
	private Entry pickInitial() {
		for (Entry e : entries) {
			if (e.id.equals(lastSelectedId)) return e;
		}
		for (Entry e : entries) if (e.active) return e;
		for (Entry e : entries) if (e.lock == null) return e;
		return entries.get(0);
	}

	/**
	 * Clips each button to the list viewport so a half-visible slip is only clickable where it
	 * shows. The boolean flag is false when nothing of the slip is inside, and render checks it
	 * before hit-testing; a height of at least 1 px is kept.
	 */
	private void positionWidgets() {
		int[] l = listRect();
		for (Entry e : entries) {
			int[] r = slipRect(e);
			int y0 = Math.max(r[1], l[1]);
			int y1 = Math.min(r[1] + r[3], l[1] + l[3]);
			e.button.f_93624_ = y1 > y0;
			e.button.m_252865_(r[0]);
			e.button.m_253211_(y0);
			e.button.m_93674_(r[2]);
			e.button.setHeight(Math.max(1, y1 - y0));
		}
		// The label is refreshed on every frame because state and selection change after the
		// widgets are built.
		sealButton.m_93666_(Component.m_237113_(sealLabel(selected)));
	}

	private void sendSync() {
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
				new TodoVowActionMessage(TodoVowActionMessage.Action.SYNC, ""));
	}

	private void refreshCanTransfer() {
		Minecraft mc = Minecraft.m_91087_();
		// The Enchain transfer is offered only to a bonded vessel that is not dormant.
		canTransfer = mc.f_91074_ != null
				&& SukunaEnchainManager.isBonded(mc.f_91074_)
				&& SukunaEnchainManager.isVessel(mc.f_91074_)
				&& !SukunaEnchainManager.isDormant(mc.f_91074_);
	}

	private static Set<String> activeIds(Minecraft mc) {
		return mc.f_91074_ == null
				? Collections.emptySet()
				: BindingVowManager.active(mc.f_91074_);
	}

	/**
	 * Reads three kinds of row differently. For Enchain, state is 1 when bonded. For a stackable
	 * vow, state is the stack level and the row is never locked. Otherwise state is 1 or 0; the
	 * swap vow counts as active when a partner exists, not when its id is in the active set.
	 */
	private void readState(Entry e, Set<String> activeIds, Minecraft mc) {
		if (e.isEnchain()) {
			e.active = mc.f_91074_ != null
					&& SukunaEnchainManager.isBonded(mc.f_91074_);
			e.lock = null;
			e.state = e.active ? 1 : 0;
		} else if (e.vow.isStackable()) {
			e.state = mc.f_91074_ == null ? 0 : e.vow.getStackLevel(mc.f_91074_);
			e.active = e.state > 0;
			e.lock = null;
		} else {
			e.active = "swap_with_your_vow".equals(e.vow.id())
					? TodoVowClientState.hasPartner()
					: activeIds.contains(e.vow.id());
			e.lock = e.active ? null : lockReason(e.vow, activeIds, mc);
			e.state = e.active ? 1 : 0;
		}
		// Marks the first read, so updateStates does not animate the state that was already there
		// when the menu opened.
		e.stateKnown = true;
	}

	/**
	 * Compares each entry's state before and after re-reading it. A rise starts a stamp; a drop to
	 * inactive starts a release fade. A stamp's impact is left pending only for the selected
	 * entry, because only its seal field is drawn.
	 */
	private void updateStates(long now, Minecraft mc) {
		Set<String> activeIds = activeIds(mc);
		for (Entry e : entries) {
			int before = e.state;
			boolean known = e.stateKnown;
			readState(e, activeIds, mc);
			if (!known || e.state == before) continue;
			// Changes in the first 500 ms, such as the reply to the opening sync, update silently.
			if (now - enterAt < 500) continue;
			if (e.state > before) {
				e.stampAt = now;
				e.impactDone = (e != selected);
			} else if (!e.active) {
				e.releasedAt = now;
				if (e == selected) play(SoundEvents.f_11713_, 0.6f, 0.35f);
			}
			// Any observed change clears a refused mark on that entry.
			if (e == refused) refused = null;
		}
		// If the pending entry's state changed, the server answered and the pending entry is
		// dropped. If it is still unchanged after REFUSED_AFTER_MS, it becomes refused with the
		// denial shake and sound.
		if (pending != null) {
			if (pending.state != pendingState) {
				pending = null;
			} else if (now - pendingAt > REFUSED_AFTER_MS) {
				refused = pending;
				pending = null;
				deniedAt = now;
				play(SoundEvents.f_12209_.m_203334_(), 0.5f, 0.3f);
			}
		}
	}

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		if (maxScroll > 0) {
			// Each wheel notch moves the target 24 px, clamped to 0..maxScroll, and the value
			// eases there over 120 ms. For example, one notch up from 50 lands at 26.
			scrollTarget = (int) Math.max(0,
					Math.min(maxScroll, scrollTarget - delta * 24));
			scroll.set(scrollTarget, 120, Tw.OUT_CUBIC, Util.m_137550_());
			return true;
		}
		return super.m_6050_(mouseX, mouseY, delta);
	}

	/**
	 * Marks the old selection's impact as done so a stamp still in flight on it won't shake later.
	 * The new id is remembered across instances, and selectAt starts the sheet wipe.
	 */
	private void select(Entry e) {
		if (e == selected) return;
		selected.impactDone = true;
		selected = e;
		lastSelectedId = e.id;
		selectAt = Util.m_137550_();
		refused = null;
		play(SoundEvents.f_11713_, 1.25f, 0.28f);
	}

	/**
	 * A press always plays a click and clears any refused mark. A locked or maxed vow gets the
	 * denial feedback but is still passed to onVowClick. The swap vow is not tracked as pending
	 * because it opens another screen instead of waiting for a state change.
	 */
	private void pressSeal() {
		Entry e = selected;
		long now = Util.m_137550_();
		pressedAt = now;
		refused = null;
		lastSelectedId = e.id;
		play(SoundEvents.f_12634_, 1.3f, 0.3f);

		if (e.isEnchain()) {
			onEnchainClick();
			return;
		}
		boolean maxed = e.vow.isStackable() && e.state >= e.vow.getMaxStack();
		if (e.lock != null || maxed) {
			deniedAt = now;
			play(SoundEvents.f_12209_.m_203334_(), 0.5f, 0.3f);
		} else if (!"swap_with_your_vow".equals(e.vow.id())) {
			pending = e;
			pendingAt = now;
			pendingState = e.state;
		}
		onVowClick(e.vow);
	}

	private void onVowClick(BindingVow vow) {
		if ("swap_with_your_vow".equals(vow.id())) {
			Minecraft mc = Minecraft.m_91087_();
			if (mc.f_91074_ == null) return;
			if (TodoVowClientState.hasPartner()
					|| TodoSwapHelper.isTodoExtensionActive(mc.f_91074_)) {
				// The parent is stored for the instance that will be built while the swap screen
				// is current.
				swapReturn = parent;
				mc.m_91152_(new SwapVowTargetScreen());
			} else {
				mc.f_91074_.m_5661_(
						Component.m_237113_(
								"Todo Extension is required.").m_130940_(
								ChatFormatting.RED), false);
			}
			return;
		}
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
				new BindingVowToggleMessage(vow.id()));
		refreshCanTransfer();
		sendSync();
	}

	/**
	 * Re-checks the transfer condition at the moment of the click. A transferable bond arms the
	 * transfer; otherwise the player gets the command hint. The menu closes in both cases, except
	 * when there is no player.
	 */
	private void onEnchainClick() {
		Minecraft mc = Minecraft.m_91087_();
		refreshCanTransfer();
		if (canTransfer) {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
					new EnchainTransferArmMessage());
			mc.m_91152_(null);
		} else if (mc.f_91074_ != null) {
			mc.f_91074_.m_5661_(Component.m_237113_(
					"Enchain: /enchain propose <player> to offer, "
							+ "/enchain accept to accept.").m_130940_(
					ChatFormatting.AQUA), false);
			mc.m_91152_(null);
		}
	}

	private void play(SoundEvent sound, float pitch, float volume) {
		if (f_96541_ != null) {
			f_96541_.m_91106_().m_120367_(
					SimpleSoundInstance.m_119755_(sound, pitch, volume));
		}
	}

	/**
	 * Refreshes state and widget bounds before hit-testing, so the hover and the drawing use the
	 * same frame's layout. The hover tick plays only when the hovered slip changes, and at most
	 * once every 40 ms.
	 */
	@Override
	public void m_88315_(GuiGraphics g, int mouseX, int mouseY,
			float partialTick) {
		long now = Util.m_137550_();
		Minecraft mc = Minecraft.m_91087_();

		refreshCanTransfer();
		updateStates(now, mc);
		positionWidgets();

		Entry hover = null;
		for (Entry e : entries) {
			if (e.button.f_93624_ && e.button.m_5953_(mouseX, mouseY)) {
				hover = e;
				break;
			}
		}
		if (hover != null && hover != hoveredEntry
				&& now - lastHoverSound >= 40) {
			lastHoverSound = now;
			play(SoundEvents.f_12634_, 1.8f, 0.12f);
		}
		hoveredEntry = hover;

		drawBackdrop(g, now);

		// The shake offset moves every panel but not the backdrop or the tooltips drawn after the
		// pop.
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(shake.dx(now), shake.dy(now), 0);
		drawHeader(g, now, mc);
		drawList(g, now);
		drawSheet(g, now, mc, mouseX, mouseY);
		drawFooter(g, now, mouseX, mouseY);
		g.m_280168_().m_85849_();

		// A non-selected slip under the mouse shows its own tooltip. Otherwise, with no slip
		// hovered, the seal button shows the tooltip for the selected row.
		if (hover != null && hover != selected) {
			renderSlipTooltip(g, hover, mouseX, mouseY);
		} else if (hover == null
				&& sealButton.m_5953_(mouseX, mouseY)) {
			if (selected.isEnchain()) {
				renderEnchainTooltip(g, mc, mouseX, mouseY);
			} else {
				renderVowTooltip(g, selected, mc, mouseX, mouseY);
			}
		}
	}

	private void drawBackdrop(GuiGraphics g, long now) {
		// Backdrop colour and paper texture fade in over the first 110 ms; the shader colour is
		// reset afterwards so later draws are not tinted.
		float open = Tw.clamp01((now - enterAt) / 110f);
		g.m_280509_(0, 0, f_96543_, f_96544_, InkUi.alpha(0xFF0C0B0A, open));
		g.m_280246_(1, 1, 1, open * 0.9f);
		InkUi.tile(g, InkUi.CRUMPLE, 0, 0, f_96543_, f_96544_, 256, 256);
		g.m_280246_(1, 1, 1, 1);
	}

	private void drawHeader(GuiGraphics g, long now, Minecraft mc) {
		int[] f = frame();
		drawScaled(g, f_96547_, f_96539_.getString(), f[0], f[1] + 2, 2,
				0xFFEFE9DC);

		// The Enchain row is excluded from both numbers, and the active count eases towards its
		// new value over 300 ms.
		int activeCount = 0;
		int vowCount = 0;
		for (Entry e : entries) {
			if (e.isEnchain()) continue;
			vowCount++;
			if (e.active) activeCount++;
		}
		shownActive.set(activeCount, 300, Tw.OUT_CUBIC, now);
		Set<String> ids = activeIds(mc);
		// Only non-stackable vows that count against slots use a slot; with no player, the maximum
		// shown is 1.
		int usedSlots = activeToggleCount(ids);
		int maxSlots = mc.f_91074_ == null
				? 1 : BindingVowManager.maxSlots(mc.f_91074_);
		String count = Math.round(shownActive.get(now)) + " / " + vowCount
				+ " active";
		String slots = "Slots: " + usedSlots + "/" + maxSlots;
		int y = f[1] + 6;
		int right = f[0] + f[2];
		g.m_280056_(f_96547_, slots,
				right - f_96547_.m_92895_(slots), y, 0xFFEFE9DC, false);
		// The count text is right-aligned 12 px left of the slots text.
		g.m_280056_(f_96547_, count,
				right - f_96547_.m_92895_(slots) - 12
						- f_96547_.m_92895_(count), y, 0xFFA89F8C, false);
	}

	private void drawList(GuiGraphics g, long now) {
		int[] l = listRect();
		int bottom = l[1] + l[3];
		int scrollPx = Math.round(scroll.get(now));

		// The clip area is widened by the gutter so the selected slip's 8 px overhang is not cut
		// off.
		g.m_280588_(l[0], l[1], l[0] + l[2] + GUTTER, bottom);
		for (Hdr h : hdrs) {
			int y = l[1] + h.cy() - scrollPx;
			if (y + CAT_ROW_H > l[1] && y < bottom) {
				g.m_280056_(f_96547_, h.cat().label(), l[0] + 1, y + 3,
						0xFFA89F8C, false);
				g.m_280509_(
						l[0] + 1 + f_96547_.m_92895_(h.cat().label()) + 5,
						y + 7, l[0] + l[2], y + 8, 0xFF2A2622);
			}
		}
		for (int i = 0; i < entries.size(); i++) {
			drawSlip(g, entries.get(i), i, now);
		}
		g.m_280262_();
		g.m_280618_();

		if (maxScroll > 0) {
			int trackX = l[0] - 4;
			int trackH = l[3];
			g.m_280509_(trackX, l[1], trackX + 1, bottom, 0xFF2A2622);
			// Thumb height is trackH squared over (trackH + maxScroll), at least 14. A 400 px
			// track with 200 px of scroll gives 266.
			int thumbH = Math.max(14,
					trackH * trackH / (trackH + maxScroll));
			int thumbY = l[1] + Math.round((trackH - thumbH)
					* Tw.clamp01((float) scrollPx / maxScroll));
			g.m_280509_(trackX - 1, thumbY, trackX + 1, thumbY + thumbH,
					0xFFA89F8C);
		}
	}

	/**
	 * Skips slips wholly outside the viewport, and eases hover and selection lift over 70 ms each.
	 */
	private void drawSlip(GuiGraphics g, Entry e, int i, long now) {
		int[] l = listRect();
		int[] r = slipRect(e);
		if (r[1] + r[3] <= l[1] || r[1] >= l[1] + l[3]) return;

		boolean isSelected = e == selected;
		boolean isHover = e == hoveredEntry;
		e.hover.set(isHover ? 1 : 0, 70, Tw.OUT_CUBIC, now);
		e.lift.set(isSelected ? 1 : 0, 70, Tw.OUT_CUBIC, now);
		float hover = e.hover.get(now);

		// Staggered slide-in: each slip starts later by its index and at first sits one list width
		// plus 10 px left of its place. Hover nudges an unselected slip 2 px right.
		float in = Tw.stagger(now, enterAt, i, entries.size(),
				20, 250, 180, Tw.OUT_QUINT);
		int x = r[0] + Math.round((in - 1) * (l[2] + 10))
				+ Math.round(hover * (isSelected ? 0 : 2));
		int y = r[1];
		int h = r[3];
		int w = l[2] + Math.round(e.lift.get(now) * 8);

		// Locked slips are drawn dark unless selected, in which case they keep the paper look.
		boolean dark = e.lock != null && !isSelected;
		if (dark) {
			g.m_280509_(x, y, x + w, y + h, 0xFF191613);
			g.m_280637_(x, y, w, h,
					hover > 0.5f ? 0xFF5A5246 : 0xFF2A2622);
		} else {
			InkUi.paper(g, x, y, w, h,
					isSelected ? 1f : 0.66f + 0.2f * hover);
		}
		int ink = dark
				? (hover > 0.5f ? 0xFFEFE9DC : 0xFFA89F8C) : 0xFF0C0B0A;

		// The marker square on the right is the slip height minus 5; the name must end 3 px before
		// it.
		int mark = h - 5;
		int right = x + l[2] - GUTTER / 2;
		int textRight = right - mark - 3;
		int my = y + h / 2;

		if (e.lock != null) {
			String cross = "\u2717";
			g.m_280056_(f_96547_, cross,
					right - mark / 2 - f_96547_.m_92895_(cross) / 2,
					y + (h - 8) / 2, ink, false);
		} else if (e.active) {
			// A stamp grows in from 1.8x to 1x and fades in over STAMP_MS; after that the small
			// seal rests at full size.
			long since = now - e.stampAt;
			float fall = since < STAMP_MS
					? Tw.IN_CUBIC.at(Tw.clamp01((float) since / STAMP_MS)) : 1f;
			drawCentered(g, SEAL_SMALL, right - mark / 2, my, mark, 32,
					1.8f - 0.8f * fall, -5f, 1f, 1f, 1f, fall);
		} else if (e.releasedAt != NEVER) {
			float gone = Tw.OUT_CUBIC.at(Tw.clamp01((now - e.releasedAt) / 240f));
			drawCentered(g, SEAL_SMALL, right - mark / 2, my, mark, 32,
					1f, -5f, 1f - gone * 0.4f, 1f - gone * 0.5f,
					1f - gone * 0.5f, 1f - gone * 0.75f);
		}

		// The stack counter takes space from the name's right edge.
		if (!e.isEnchain() && e.vow.isStackable()) {
			String count = e.state + "/" + e.vow.getMaxStack();
			textRight -= f_96547_.m_92895_(count) + 3;
			g.m_280056_(f_96547_, count, textRight + 3, y + (h - 8) / 2,
					ink, false);
		}
		g.m_280056_(f_96547_, fit(f_96547_, e.name, textRight - (x + 6)),
				x + 6, y + (h - 8) / 2, ink, false);
	}

	/**
	 * Returns the name as is if it fits, then without a leading "Vow of ", and finally truncated
	 * with "..". For example, "Vow of Silence" in a narrow slot becomes "Silence" before any
	 * cutting.
	 */
	private static String fit(Font font, String name, int width) {
		if (font.m_92895_(name) <= width) return name;
		String shorter = name.startsWith("Vow of ") ? name.substring(7) : name;
		if (font.m_92895_(shorter) <= width) return shorter;
		return font.m_92834_(shorter,
				Math.max(0, width - font.m_92895_(".."))) + "..";
	}

	private void drawSheet(GuiGraphics g, long now, Minecraft mc,
			int mouseX, int mouseY) {
		int[] s = sheetRect();
		// The sheet slides in from 26 px to the right, starting 40 ms after opening and lasting
		// 180 ms.
		float in = Tw.OUT_QUINT.at(
				Tw.clamp01((now - enterAt - 40) / 180f));
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_((1 - in) * 26, 0, 0);

		drawNine(g, SHEET, s[0], s[1], s[2], s[3], 24, 512);

		Entry e = selected;
		int pad = sheetPad();
		int ix = s[0] + pad;
		int iw = s[2] - 2 * pad;
		int seal = sealRect()[1];
		int y = s[1] + pad - 4;
		int limit = seal - 6;

		// After a selection change the sheet text is revealed left to right over 120 ms through a
		// growing clip. At opening selectAt is NEVER, so the wipe is already complete.
		float wipe = Tw.OUT_QUINT.at(Tw.clamp01((now - selectAt) / 120f));
		boolean wiping = wipe < 1;
		if (wiping) {
			g.m_280588_(ix - 2, s[1], ix - 2 + Math.round((iw + 4) * wipe),
					limit + 2);
		}

		g.m_280056_(f_96547_, e.cat.label(), ix, y, 0xFF5A5246, false);
		String status = (!e.isEnchain() && e.vow.isStackable())
				? "Lvl " + e.state + "/" + e.vow.getMaxStack()
				: e.active ? "ACTIVE" : e.lock != null ? "LOCKED" : "";
		g.m_280056_(f_96547_, status,
				ix + iw - f_96547_.m_92895_(status), y, 0xFF0C0B0A, false);
		y += 12;

		int nameW = Math.max(1, f_96547_.m_92895_(e.name));
		// The largest whole scale, up to 3 (2 on shorter sheets), at which the name fits the inner
		// width. A name wider than the sheet gets scale 1 and is truncated.
		int nameScale = Math.max(1, Math.min(iw / nameW,
				s[3] >= 300 ? 3 : 2));
		drawScaled(g, f_96547_, f_96547_.m_92834_(e.name, iw / nameScale),
				ix, y, nameScale, 0xFF0C0B0A);
		y += 8 * nameScale + 2;
		InkUi.image(g, STROKE, ix - 2, y,
				Math.min(iw, nameW * nameScale + 16), 6 + nameScale,
				256, 16, 1f, 1f, 1f, 0.9f);
		y += 6 + nameScale + 5;

		drawTerms(g, e, mc, ix, iw, y, limit);

		if (wiping) {
			g.m_280262_();
			g.m_280618_();
		}

		drawSealField(g, e, now, mc, mouseX, mouseY);
		g.m_280168_().m_85849_();
	}

	private void drawTerms(GuiGraphics g, Entry e, Minecraft mc,
			int ix, int iw, int top, int limit) {
		// The alert is the refusal text for a refused entry, otherwise the lock reason; either one
		// is wrapped 6 px narrower than the inner width to leave room for the red bar.
		List<Clause> clauses = clauses(e);
		List<String> notes = notes(e, mc);
		String alert = refused == e
				? "No change from the server. Close this menu to see why."
				: e.lock;
		List<FormattedCharSequence> alertLines = alert == null
				? List.of()
				: f_96547_.m_92923_(Component.m_237113_(
						"\u2717 " + alert), iw - 6);

		// Pick the largest text scale whose wrapped terms still fit above the seal.
		int scale = iw >= 640 ? 3 : iw >= 300 ? 2 : 1;
		// Notes and alert lines always use 10 px rows. Each clause needs a 12 px label row, its
		// wrapped lines at 10*scale each, and 6 px after. At scale 1 the loop stops even if the
		// text overflows.
		int noteH = notes.size() * 10 + alertLines.size() * 10
				+ (alertLines.isEmpty() ? 0 : 3);
		int need = 0;
		for (; scale >= 1; scale--) {
			need = noteH;
			for (Clause c : clauses) {
				need += 12
						+ f_96547_.m_92923_(Component.m_237113_(c.text()),
								iw / scale).size() * 10 * scale + 6;
			}
			if (need <= limit - top || scale == 1) break;
		}
		// A third of the spare height goes above the text, which pushes short terms down a little.
		int y = top + Math.max(0, (limit - top - need) / 3);

		if (!alertLines.isEmpty()) {
			for (FormattedCharSequence line : alertLines) {
				g.m_280509_(ix, y - 1, ix + 2, y + 9, 0xFFB5261A);
				g.m_280649_(f_96547_, line, ix + 6, y, 0xFF0C0B0A, false);
				y += 10;
			}
			y += 3;
		}

		for (Clause c : clauses) {
			// Drawing stops at the first row that would cross into the seal field, so overflow is
			// cut rather than overlapping.
			if (y + 8 > limit) return;
			g.m_280056_(f_96547_, c.label(), ix, y, 0xFF5A5246, false);
			int lx = ix + f_96547_.m_92895_(c.label()) + 5;
			g.m_280509_(lx, y + 4, ix + iw, y + 5,
					InkUi.alpha(0xFF5A5246, 0.35f));
			y += 12;
			for (FormattedCharSequence line : f_96547_.m_92923_(
					Component.m_237113_(c.text()), iw / scale)) {
				if (y + 8 * scale > limit) return;
				g.m_280168_().m_85836_();
				g.m_280168_().m_252880_(ix, y, 0);
				g.m_280168_().m_85841_(scale, scale, 1);
				g.m_280649_(f_96547_, line, 0, 0, 0xFF0C0B0A, false);
				g.m_280168_().m_85849_();
				y += 10 * scale;
			}
			y += 6;
		}
		for (String note : notes) {
			if (y + 8 > limit) return;
			g.m_280056_(f_96547_, f_96547_.m_92834_(note, iw),
					ix, y, 0xFF5A5246, false);
			y += 10;
		}
	}

	/**
	 * Enchain uses fixed clauses. never_swing_again is not split and is shown as a single TERMS
	 * clause, as is any description without a separator.
	 */
	private static List<Clause> clauses(Entry e) {
		if (e.isEnchain()) {
			return List.of(
					new Clause("CONDITION",
							"Two-player binding vow between a Sukuna vessel "
									+ "and a holder."),
					new Clause("EFFECT",
							"Holder gains power; vessel is restrained."));
		}
		String text = clean(e.vow.description().getString());
		String[] parts = "never_swing_again".equals(e.vow.id())
				? new String[] { null, text } : splitTerms(text);
		if (parts[0] == null) {
			return List.of(new Clause("TERMS", parts[1]));
		}
		return List.of(new Clause("CONDITION", parts[0]),
				new Clause("EFFECT", parts[1]));
	}

	// Splits a description at its first separator into condition and effect;
	// a leading gain ("+...") is moved to the effect side.
	static String[] splitTerms(String text) {
		// The earliest separator found after index 0 wins. A ". " split keeps the period on the
		// condition, and the effect's first letter is capitalised. "Earn no Cursed Points from
		// kills, but deal +25% damage." gives "Earn no Cursed Points from kills" and "Deal +25%
		// damage.".
		int cut = -1;
		int skip = 0;
		for (String sep : new String[] { ". ", ", but ", ": " }) {
			int i = text.indexOf(sep);
			if (i > 0 && (cut < 0 || i < cut)) {
				cut = i;
				skip = sep.length();
			}
		}
		if (cut < 0) return new String[] { null, text };
		String first = text.substring(0, cut
				+ (text.startsWith(". ", cut) ? 1 : 0));
		String rest = text.substring(cut + skip);
		// A separator at the very end leaves nothing for the effect, so the whole text is returned
		// as terms.
		if (rest.isEmpty()) return new String[] { null, text };
		rest = Character.toUpperCase(rest.charAt(0)) + rest.substring(1);
		return first.startsWith("+") ? new String[] { rest, first }
				: new String[] { first, rest };
	}

	/**
	 * Stackable vows only get the max or no-release note. The grade note is skipped when the lock
	 * line already says the same thing.
	 */
	private List<String> notes(Entry e, Minecraft mc) {
		List<String> out = new ArrayList<>();
		if (e.isEnchain()) {
			if (e.active && mc.f_91074_ != null) {
				out.add(SukunaEnchainManager.statusLine(mc.f_91074_));
				if (canTransfer) out.add("Click to transfer the chain (5%)");
			} else {
				out.add("Use /enchain propose <player> to offer");
			}
			return out;
		}
		BindingVow vow = e.vow;
		if (vow.isStackable()) {
			out.add(e.state >= vow.getMaxStack()
					? "MAX reached" : "Legacy Vows cannot be released");
			return out;
		}
		if ("swap_with_your_vow".equals(vow.id())
				&& TodoVowClientState.hasPartner()) {
			out.add("Partner: " + TodoVowClientState.partnerName());
		}
		String grade = "Requires Grade "
				+ BindingVowManager.gradeLabel(vow.minGradeTier());
		if (vow.minGradeTier() > 0 && !grade.equals(e.lock)) out.add(grade);
		if (!vow.countsAgainstSlots()) out.add("Uses no vow slot");
		if (vow.requiredAdvancement() != null) {
			out.add("Sealed until its trial is complete");
		}
		return out;
	}

	/**
	 * Chooses the button text from the row kind and state. Stackable vows never say RELEASE, and a
	 * locked toggle vow says LOCKED before any swap-specific label.
	 */
	private String sealLabel(Entry e) {
		if (e.isEnchain()) {
			return canTransfer ? "ARM TRANSFER (5%)" : "HOW TO OFFER";
		}
		if (e.vow.isStackable()) {
			return e.state >= e.vow.getMaxStack()
					? "MAX REACHED" : "+1 STACK";
		}
		if (e.lock != null) return "LOCKED";
		if ("swap_with_your_vow".equals(e.vow.id())) {
			return e.active ? "MANAGE PARTNER" : "CHOOSE PARTNER";
		}
		return e.active ? "RELEASE" : "SWEAR";
	}

	private void drawSealField(GuiGraphics g, Entry e, long now,
			Minecraft mc, int mouseX, int mouseY) {
		int[] f = sealRect();
		int[] band = bandRect();
		// Seal hover counts only when no slip is hovered, matching the tooltip rule in render.
		boolean over = hoveredEntry == null
				&& sealButton.m_5953_(mouseX, mouseY);
		sealHover.set(over ? 1 : 0, 70, Tw.OUT_CUBIC, now);
		float hover = sealHover.get(now);
		boolean maxed = !e.isEnchain() && e.vow.isStackable()
				&& e.state >= e.vow.getMaxStack();
		boolean closed = e.lock != null || maxed;
		// A denial jiggles the band sideways by up to 2 px for 160 ms; a press pushes it 1 px down
		// for 70 ms.
		int dx = now - deniedAt < 160
				? Math.round((float) Math.sin((now - deniedAt) * 0.12) * 2) : 0;
		int dy = now - pressedAt < 70 ? 1 : 0;
		int bx = band[0] + dx;
		int by = band[1] + dy;
		// A closed band is light paper with dark text; an open band is a dark tint with light text
		// that lightens on hover.
		if (closed) {
			InkUi.paper(g, bx, by, band[2], band[3], 0.6f + 0.08f * hover);
		} else {
			float tone = 0.14f + 0.14f * hover;
			InkUi.paperTinted(g, bx, by, band[2], band[3],
					tone, tone * 0.96f, tone * 0.92f);
		}
		String label = sealButton.m_6035_().getString();
		// Scale 2 is used only if the doubled label fits with 12 px to spare and the band is at
		// least 22 px tall.
		int scale = f_96547_.m_92895_(label) * 2 <= band[2] - 12
				&& band[3] >= 22 ? 2 : 1;
		drawScaled(g, f_96547_, label,
				bx + (band[2] - f_96547_.m_92895_(label) * scale) / 2,
				by + (band[3] - 8 * scale) / 2, scale,
				closed ? 0xFF0C0B0A : 0xFFE8E0CE);
		int lineY = band[1] - 3;
		g.m_280509_(band[0], lineY, band[0] + band[2], lineY + 1,
				InkUi.alpha(0xFF0C0B0A, 0.55f));
		// The signature line shows the player's name once the vow is active, otherwise a
		// placeholder.
		if (e.active && mc.f_91074_ != null) {
			g.m_280056_(f_96547_, mc.f_91074_.m_36316_().getName(),
					band[0] + 2, lineY - 9, 0xFF0C0B0A, false);
		} else {
			g.m_280056_(f_96547_, "Signature", band[0] + 2, lineY - 9,
					0xFF5A5246, false);
		}

		int size = f[3];
		int cx = f[0] + f[2] - size / 2;
		int cy = f[1] + size / 2;
		InkUi.image(g, SLOT, cx - size / 2, cy - size / 2, size, size,
				128, 128, 1f, 1f, 1f, 0.55f + 0.35f * hover);
		// Each id gets a fixed tilt between -3 and -7 degrees; floorMod keeps the hash remainder
		// non-negative.
		float deg = -3f - Math.floorMod(e.id.hashCode(), 5);
		if (e.active) {
			long t = now - e.stampAt;
			// The impact plays once, after the drop finishes: a screen shake and two sounds.
			// updateStates arms it only for the selected entry, and this method only runs for the
			// selected entry.
			if (t >= STAMP_MS && !e.impactDone) {
				e.impactDone = true;
				shake.hit(2f, 80, now);
				play(SoundEvents.f_12634_, 0.55f, 0.55f);
				play(SoundEvents.f_11668_, 0.5f, 0.12f);
			}
			float fall = t < STAMP_MS
					? Tw.IN_CUBIC.at(Tw.clamp01((float) t / STAMP_MS)) : 1f;
			drawCentered(g, SEAL, cx, cy, size - 6, 128,
					1.6f - 0.6f * fall, deg, 1f, 1f, 1f, fall);
			// Droplets burst between 90 and 390 ms after the stamp began.
			if (t >= STAMP_MS && t < 390) {
				drawDroplets(g, cx, cy, size, t - STAMP_MS);
			}
		} else if (e.releasedAt != NEVER) {
			float gone = Tw.OUT_CUBIC.at(
					Tw.clamp01((now - e.releasedAt) / 240f));
			drawCentered(g, SEAL, cx, cy, size - 6, 128, 1f, deg,
					1f - gone * 0.38f, 1f - gone * 0.45f,
					1f - gone * 0.5f, 1f - gone * 0.78f);
		}
	}

	private void drawDroplets(GuiGraphics g, int cx, int cy, int size,
			long since) {
		// Twelve droplets with fixed angles and distances from hashFrac. Each flies out to
		// 0.45-0.95 of 0.8*size, starts fading at 120 ms and is gone by 300 ms.
		float e = Tw.OUT_CUBIC.at(Tw.clamp01(since / 300f));
		float fade = 1f - Tw.clamp01((since - 120f) / 180f);
		if (fade <= 0.01f) return;
		for (int i = 0; i < 12; i++) {
			double a = hashFrac(i * 3 + 7) * Math.PI * 2;
			float dist = (0.45f + hashFrac(i * 5 + 11) * 0.5f) * size * 0.8f;
			int px = cx + Math.round((float) Math.cos(a) * dist * e);
			int py = cy + Math.round((float) Math.sin(a) * dist * e);
			int s = 1 + (i % 3);
			g.m_280509_(px, py, px + s, py + s, InkUi.alpha(0xFFD8321F, fade));
		}
	}

	private void drawFooter(GuiGraphics g, long now, int mouseX, int mouseY) {
		int[] f = frame();
		int[] c = closeRect();
		boolean over = closeButton.m_5953_(mouseX, mouseY);
		closeHover.set(over ? 1 : 0, 70, Tw.OUT_CUBIC, now);
		InkUi.paper(g, c[0], c[1], c[2], c[3], 0.66f + 0.3f * closeHover.get(now));
		String label = closeButton.m_6035_().getString();
		g.m_280056_(f_96547_, label,
				c[0] + (c[2] - f_96547_.m_92895_(label)) / 2,
				c[1] + (c[3] - 8) / 2, 0xFF0C0B0A, false);

		// The hint is truncated to the space between the frame's left edge and the close button.
		String hint = "Swear a restriction to gain power";
		g.m_280056_(f_96547_,
				f_96547_.m_92834_(hint,
						c[0] - f[0] - GUTTER),
				f[0] + 1, c[1] + (c[3] - 8) / 2, 0xFFA89F8C, false);
	}

	// Nine-slice blit: fixed corners, stretched edges and centre.
	private static void drawNine(GuiGraphics g, ResourceLocation tex,
			int x, int y, int w, int h, int b, int ts) {
		g.m_280262_();
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		// b is the border in both screen and texture pixels, and ts is the square texture size; w
		// and h must be at least 2b. For the sheet, b = 24 and ts = 512, so a 464 px centre region
		// is stretched.
		int mw = w - 2 * b;
		int mh = h - 2 * b;
		int tm = ts - 2 * b;
		g.m_280411_(tex, x, y, b, b, 0, 0, b, b, ts, ts);
		g.m_280411_(tex, x + b, y, mw, b, b, 0, tm, b, ts, ts);
		g.m_280411_(tex, x + w - b, y, b, b, ts - b, 0, b, b, ts, ts);
		g.m_280411_(tex, x, y + b, b, mh, 0, b, b, tm, ts, ts);
		g.m_280411_(tex, x + b, y + b, mw, mh, b, b, tm, tm, ts, ts);
		g.m_280411_(tex, x + w - b, y + b, b, mh, ts - b, b, b, tm, ts, ts);
		g.m_280411_(tex, x, y + h - b, b, b, 0, ts - b, b, b, ts, ts);
		g.m_280411_(tex, x + b, y + h - b, mw, b, b, ts - b, tm, b, ts, ts);
		g.m_280411_(tex, x + w - b, y + h - b, b, b, ts - b, ts - b, b, b,
				ts, ts);
	}

	private static void drawCentered(GuiGraphics g, ResourceLocation tex,
			int cx, int cy, int size, int texSize, float scale,
			float deg, float r, float gr, float b, float alpha) {
		// Translation comes first, so the rotation and scale act around the image centre and a
		// scaled stamp grows outward from it.
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(cx, cy, 0);
		if (deg != 0) g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(deg));
		g.m_280168_().m_85841_(scale, scale, 1);
		InkUi.image(g, tex, -size / 2, -size / 2, size, size,
				texSize, texSize, r, gr, b, alpha);
		g.m_280168_().m_85849_();
	}

	private static void drawScaled(GuiGraphics g, Font font, String text,
			int x, int y, int scale, int color) {
		// Scales around the text's top-left corner, so x and y stay in unscaled screen pixels.
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(x, y, 0);
		g.m_280168_().m_85841_(scale, scale, 1);
		g.m_280056_(font, text, 0, 0, color, false);
		g.m_280168_().m_85849_();
	}

	private static String clean(String text) {
		// Replaces em and en dashes with plain hyphens.
		return text.replace('\u2014', '-').replace('\u2013', '-');
	}

	// Deterministic pseudo-random value in [0, 1] for a given seed.
	private static float hashFrac(int n) {
		int h = n * 374761393 + 668265263;
		h = (h ^ (h >>> 13)) * 1274126177;
		h = h ^ (h >>> 16);
		// The low 16 bits are scaled so that 0 maps to 0 and 65535 maps to 1.
		return (h & 0xFFFF) / 65535f;
	}

	private void renderSlipTooltip(GuiGraphics g, Entry e, int mouseX,
			int mouseY) {
		List<Component> lines = new ArrayList<>();
		// The Enchain tooltip text matches its sheet clauses. The status lines use § colour codes
		// inside plain text.
		if (e.isEnchain()) {
			lines.add(Component.m_237113_("Sukuna Enchain").m_130944_(
					ChatFormatting.RED, ChatFormatting.BOLD));
			lines.add(Component.m_237113_(
					"Two-player binding vow between a Sukuna vessel and a holder.")
					.m_130940_(ChatFormatting.GRAY));
			lines.add(Component.m_237113_(
					"Holder gains power; vessel is restrained.").m_130940_(
					ChatFormatting.GRAY));
		} else {
			lines.add(e.vow.displayName().m_6881_().m_130944_(ChatFormatting.WHITE, ChatFormatting.BOLD));
			lines.add(e.vow.description().m_6881_().m_130940_(ChatFormatting.GRAY));
			if (e.vow.isStackable()) {
				int max = e.vow.getMaxStack();
				lines.add(Component.m_237113_(e.state >= max
						? "\u00a76\u2605 MAX (" + e.state + "/" + max + ")"
						: "\u00a7e+ Stack: " + e.state + "/" + max));
			} else if (e.active) {
				lines.add(Component.m_237113_("\u00a7a\u2713 ACTIVE"));
			} else if (e.lock != null) {
				lines.add(Component.m_237113_("\u00a7c\u2717 " + e.lock));
			}
		}
		g.m_280666_(f_96547_, lines, mouseX, mouseY);
	}

	private void renderEnchainTooltip(GuiGraphics g, Minecraft mc,
			int mouseX, int mouseY) {
		List<Component> lines = new ArrayList<>();
		lines.add(Component.m_237113_("Sukuna Enchain").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD));
		lines.add(Component.m_237113_(
				"Two-player binding vow between a Sukuna vessel and a holder.")
				.m_130940_(ChatFormatting.GRAY));
		lines.add(Component.m_237113_(
				"Holder gains power; vessel is restrained.").m_130940_(ChatFormatting.GRAY));
		if (canTransfer) {
			lines.add(Component.m_237113_(
					"\u00a76Click: arm the 5% transfer, then attack a target."));
		} else if (mc.f_91074_ != null
				&& SukunaEnchainManager.isBonded(mc.f_91074_)) {
			lines.add(Component.m_237113_(
					"\u00a77" + SukunaEnchainManager.statusLine(mc.f_91074_)));
		} else {
			lines.add(Component.m_237113_(
					"\u00a77/enchain propose <player>  |  /enchain accept"));
		}
		g.m_280666_(f_96547_, lines, mouseX, mouseY);
	}

	private void renderVowTooltip(GuiGraphics g, Entry e, Minecraft mc,
			int mouseX, int mouseY) {
		BindingVow vow = e.vow;
		List<Component> lines = new ArrayList<>();
		lines.add(vow.displayName().m_6881_().m_130944_(ChatFormatting.WHITE, ChatFormatting.BOLD));
		lines.add(vow.description().m_6881_().m_130940_(ChatFormatting.GRAY));
		if (vow.isStackable()) {
			// The stack level is read from the player directly here rather than from the entry's
			// cached state.
			int lvl = mc.f_91074_ != null ? vow.getStackLevel(mc.f_91074_) : 0;
			int max = vow.getMaxStack();
			if (lvl >= max) {
				lines.add(Component.m_237113_(
						"\u00a76\u2605 MAX (" + lvl + "/" + max
								+ ") - Stack-Counter is permanent"));
			} else {
				lines.add(Component.m_237113_(
						"\u00a7e+ Stack: " + lvl + "/" + max + " - click to +1"));
				lines.add(Component.m_237113_(
						"\u00a78(Legacy Vows cannot be released)"));
			}
		} else if (e.active) {
			lines.add(Component.m_237113_("\u00a7a\u2713 ACTIVE - click to release"));
		} else if (e.lock != null) {
			lines.add(Component.m_237113_("\u00a7c\u2717 " + e.lock));
		} else {
			lines.add(Component.m_237113_("\u00a77Click to swear this vow"));
		}
		g.m_280666_(f_96547_, lines, mouseX, mouseY);
	}

	private boolean hasConflictWithActive(BindingVow vow,
			Set<String> activeIds) {
		// A conflict counts in either direction: the candidate naming an active id, or an active
		// vow naming the candidate. Ids not found in the registry are checked only one way.
		for (String activeId : activeIds) {
			if (vow.conflictsWith(activeId)) return true;
			BindingVow activeVow = BindingVowRegistry.get(activeId);
			if (activeVow != null && activeVow.conflictsWith(vow.id())) {
				return true;
			}
		}
		return false;
	}

	private String lockReason(BindingVow vow, Set<String> activeIds,
			Minecraft mc) {
		// Reasons are checked in a fixed order and the first match wins. The swap check comes
		// before the early exits, so it can lock even an active swap vow; readState, however, only
		// asks for a lock when the row is inactive.
		if ("swap_with_your_vow".equals(vow.id())
				&& mc.f_91074_ != null
				&& !TodoVowClientState.hasPartner()
				&& !TodoSwapHelper.isTodoExtensionActive(mc.f_91074_)) {
			return "Requires Todo Extension";
		}
		// Stackable or already active vows, and any vow when there is no player, are never locked
		// by the remaining checks.
		if (vow.isStackable() || activeIds.contains(vow.id())
				|| mc.f_91074_ == null) {
			return null;
		}
		if (hasConflictWithActive(vow, activeIds)) {
			return "Conflicts with an active Vow";
		}
		if (vow.countsAgainstSlots()
				&& activeToggleCount(activeIds)
						>= BindingVowManager.maxSlots(mc.f_91074_)) {
			return "No free vow slot";
		}
		// With no capability attached, the grade tier counts as 0, which locks every vow that
		// needs a grade.
		int gradeTier = mc.f_91074_.getCapability(
				JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY,
				null).map(vars -> vars.gradeTierMirror).orElse(0);
		if (gradeTier < vow.minGradeTier()) {
			return "Requires Grade "
					+ BindingVowManager.gradeLabel(vow.minGradeTier());
		}
		// The live technique value is rounded to the nearest int before the compatibility check.
		int ct = (int) Math.round(RevealingHandVow.liveCT(mc.f_91074_));
		if (!BindingVowManager.isTechniqueCompatible(vow, ct)) {
			return "Incompatible with your technique";
		}
		if ("heavenly_restriction".equals(vow.id())
				&& HeavenlyRestrictionVow.hasNativeTrait(mc.f_91074_)) {
			return "You already have Heavenly Restriction";
		}
		return null;
	}

	private int activeToggleCount(Set<String> activeIds) {
		int count = 0;
		// Ids missing from the registry are not counted.
		for (String id : activeIds) {
			BindingVow vow = BindingVowRegistry.get(id);
			if (vow != null && !vow.isStackable() && vow.countsAgainstSlots()) {
				count++;
			}
		}
		return count;
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	/**
	 * Checks splitTerms on sample descriptions. The asserts only run with assertions enabled;
	 * otherwise it just prints PASS.
	 */
	public static void main(String[] args) {
		String[] parts = splitTerms(
				"You cannot sprint. Take -25% damage and deal +15% damage.");
		assert parts[0].equals("You cannot sprint.")
				&& parts[1].startsWith("Take") : "Satzgrenze";
		parts = splitTerms(
				"Earn no Cursed Points from kills, but deal +25% damage.");
		assert parts[0].equals("Earn no Cursed Points from kills")
				&& parts[1].equals("Deal +25% damage.") : "but-Grenze, gross";
		parts = splitTerms(
				"With no armor worn: +35% outgoing damage. No bonus while wearing armor.");
		assert parts[0].equals("With no armor worn")
				&& parts[1].startsWith("+35%") : "Doppelpunkt vor dem Satzende";
		parts = splitTerms(
				"+40% damage to cursed spirits, but take +25% damage from players.");
		assert parts[0].startsWith("Take")
				&& parts[1].startsWith("+40%") : "Gewinn vorn wird getauscht";
		parts = splitTerms(
				"A consenting partner can be swapped across any distance in the same dimension.");
		assert parts[0] == null && parts[1].startsWith("A consenting")
				: "Ohne Trennstelle ganzer Text";
		System.out.println("PASS BindingVowMenuScreen");
	}

	/**
	 * Mutable per-row state shared by layout, drawing and hit-testing; the Enchain row has a null
	 * vow.
	 */
	private static final class Entry {
		final BindingVow vow;
		final VowCategory cat;
		final String id;
		final String name;

		final Tw.V hover = new Tw.V(0);
		final Tw.V lift = new Tw.V(0);

		Button button;
		/**
		 * cy is the slip's top in content coordinates, before scrolling; state is 0/1 or a stack
		 * level.
		 */
		int cy;
		boolean active;
		String lock;
		int state;
		boolean stateKnown;
		long stampAt = NEVER;
		long releasedAt = NEVER;
		/**
		 * True until a stamp arms the impact, so a new entry never shakes the screen on its own.
		 */
		boolean impactDone = true;

		Entry(BindingVow vow, VowCategory cat, String id, String name) {
			this.vow = vow;
			this.cat = cat;
			this.id = id;
			this.name = name;
		}

		boolean isEnchain() {
			return vow == null;
		}
	}

	/**
	 * A category header and its top in content coordinates.
	 */
	private record Hdr(VowCategory cat, int cy) {
	}

	private record Clause(String label, String text) {
	}
}
