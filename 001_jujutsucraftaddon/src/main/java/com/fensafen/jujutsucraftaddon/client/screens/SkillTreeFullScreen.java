package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.client.gui.JjkuGuiBatch;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.SkillNode;
import com.fensafen.jujutsucraftaddon.util.SkillTreeData;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public class SkillTreeFullScreen extends Screen {
	private static final int NODE_R = 14, MAX_LABEL_W = 78, LAYOUT_INNER = 64, LAYOUT_RING = 66, WEB_LINK_MAX_DIST = 230;
	private static final double LAYOUT_SPREAD = 0.62;

	/** Outermost node tier, derived from the data. */
	private static int maxTier() {
		return SkillTreeData.getAllNodes().stream().mapToInt(SkillNode::tier).max().orElse(0);
	}

	/**
	 * Evaluated once at class load. The outermost ring radius is 64 + maxTier * 66, e.g. tier 4
	 * gives 328; with no nodes it is 64.
	 */
	static final int MAX_RADIUS = LAYOUT_INNER + maxTier() * LAYOUT_RING;
	private static final float MIN_ZOOM = 0.3F;
	private static final float MAX_ZOOM = 2.2F;

	private float zoom = 1.0F;
	private float targetZoom = 1.0F;
	private boolean zoomInit = false;

	static final boolean WIP_LOCKED = true;
	private static final boolean PREVIEW_STATES = Boolean.getBoolean("jjkur.skilltree.previewStates");
	private static final Set<String> PREVIEW_SET = Set.of("off_root", "off_dmg_1", "off_crit",
			"def_root", "def_hp_1", "tech_root", "mast_root", "mast_bfm");

	static Set<String> shownUnlocked(String csv) {
		// Boolean.getBoolean reads a JVM system property, so the fixed preview set replaces the
		// player's data only when -Djjkur.skilltree.previewStates=true is given.
		return PREVIEW_STATES ? PREVIEW_SET : SkillTreeData.parseUnlocked(csv);
	}

	// ── Ink palette (RGB) ────────────────────────────────────────────────
	static final int[] BRANCH_INK = {0xD8321F, 0x4E7C99, 0x7E9A4B, 0xC9973A};
	static final String[] BRANCH_LABELS = {"Offense", "Defense", "Technique", "Mastery"};

	// ── Ink assets (textures/gui/ink) ────────────────────────────────────
	static final ResourceLocation NODE_OPEN = tex("skill_node_open");
	static final ResourceLocation NODE_DISC = tex("skill_node_disc");
	static final ResourceLocation NODE_STAMP = tex("skill_node_stamp");
	static final ResourceLocation NODE_RING = tex("skill_node_ring");
	private static final ResourceLocation EDGE = tex("skill_edge");
	private static final ResourceLocation HUB = tex("skill_hub");

	static ResourceLocation tex(String name) {
		return new ResourceLocation("jujutsucraftaddon", "textures/gui/ink/" + name + ".png");
	}

	private static final int LOCKED_LINE_RGB = 0x6E6556;   // locked lines, web and hub
	private static final int OPEN_SEAL_RGB = 0xA89F8C;    // open seal tint
	private static final int PAPER_TEXT = 0xFF3A342B, CHROME_H = 36, STAMP_MS = 90; // STAMP_MS: unlock press-in duration
	private static final List<SkillNode> LABEL_ORDER = SkillTreeData.getAllNodes().stream()
			.sorted(Comparator.comparingInt(SkillNode::tier)).toList(); // deeper labels lose placement races

	private float panX = 0F, panY = 0F;
	private boolean isDragging = false;
	private double dragStartX, dragStartY;
	private String hoveredNodeId = null;
	private String selectedNodeId = null;
	private float targetPanX = 0F, targetPanY = 0F;
	private int lastCx = 0, lastCy = 0; // this frame's tree origin; input hit-testing reads it
	private long openAt = Long.MIN_VALUE, lastFrameMs; // rings grow from here; smoothing is framerate-independent
	private long lastHoverSound;
	/**
	 * Starts at Long.MIN_VALUE / 2 so that now - infoAt cannot overflow; the slide-in progress
	 * then clamps to 1 until a selection sets a real time.
	 */
	private long infoAt = Long.MIN_VALUE / 2;
	private String shownInfoId;
	private Set<String> seenUnlocked;
	private final Map<String, Tw.V> hoverAnim = new HashMap<>();
	/** Per-node time of the last stamp (unlock or click): the seal presses in and settles. */
	private final Map<String, Long> stampAt = new HashMap<>();

	public SkillTreeFullScreen() {
		super(Component.m_237113_("Skill Tree"));
	}

	@Override
	public void m_88315_(@NotNull GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		m_280273_(g);
		Minecraft mc = this.f_96541_;
		if (mc == null) {
			return;
		}
		Player player = mc.f_91074_;
		if (player == null) {
			return;
		}

		JujutsucraftaddonModVariables.PlayerVariables cap = player
				.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		Set<String> unlocked = shownUnlocked(cap.skillTreeNodes);
		List<SkillNode> nodes = SkillTreeData.getAllNodes();
		// While locked, no node can stay selected, so the info card never shows under the lock
		// overlay.
		if (isSkillTreeLocked())
			selectedNodeId = null;

		// Fit the whole tree once.
		if (!this.zoomInit) {
			final float availX = (this.f_96543_ - 40) / 2f, availY = (this.f_96544_ - 130) / 2f;
			// Fits the outer ring into the free area, clamped to 0.30..1.0. For a 854x480 screen,
			// availY = 175; with MAX_RADIUS 328 that gives 175 / 328 ≈ 0.53.
			final float autoFit = Math.max(0.30f, Math.min(1.0f, Math.min(availX, availY) / MAX_RADIUS));
			this.targetZoom = autoFit;
			this.zoom = autoFit;
			this.zoomInit = true;
		}

		long now = Util.m_137550_();
		if (openAt == Long.MIN_VALUE)
			openAt = now;
		// Frame-rate-independent smoothing: consumes elapsed real time, clamped so a hitch doesn't arrive in one jump.
		final double dt = Math.min(100, now - lastFrameMs);
		lastFrameMs = now;
		// Fraction of the remaining distance covered this frame: dt = 16.667 gives k = 0.25, dt =
		// 100 gives k = 1 - 0.75^6 ≈ 0.82, so the glide takes the same real time at any framerate.
		final float k = 1F - (float) Math.pow(0.75, dt / 16.667);
		panX += (targetPanX - panX) * k;
		panY += (targetPanY - panY) * k;
		zoom += (targetZoom - zoom) * k;

		int cx = f_96543_ / 2 + (int) panX;
		int cy = f_96544_ / 2 + (int) panY;
		lastCx = cx;
		lastCy = cy;
		int R = nodeR();
		final int availableSP = getAvailableSP(cap, unlocked);
		String hover = nodeAt(mouseX, mouseY);
		// Hover ticks are limited to one per 40 ms, and only fire on entering a different node.
		if (hover != null && !hover.equals(hoveredNodeId) && now - lastHoverSound >= 40) {
			lastHoverSound = now;
			play(1.9F, 0.10F);
		}
		this.hoveredNodeId = hover;

		// A freshly unlocked node earns a heavier impression of the seal; everything already owned settles in silently.
		if (seenUnlocked != null)
			for (String id : unlocked)
				if (!seenUnlocked.contains(id)) {
					stampAt.put(id, now);
					play(0.7F, 0.5F);
				}
		this.seenUnlocked = unlocked;

		drawGround(g);
		drawTree(g, nodes, unlocked, availableSP, cx, cy, R, now);
		drawLabels(g, nodes, unlocked, availableSP, cx, cy, R, now);
		drawChrome(g, availableSP, now);
		if (!isSkillTreeLocked())
			drawWipOverlay(g);
		if (!Objects.equals(selectedNodeId, shownInfoId)) {
			if (shownInfoId == null)
				infoAt = now;
			shownInfoId = selectedNodeId;
		}
		if (selectedNodeId != null)
			drawInfoPanel(g, unlocked, availableSP, now);
		if (isSkillTreeLocked())
			drawLockOverlay(g);
	}

	private void play(float pitch, float volume) {
		if (f_96541_ != null) {
			f_96541_.m_91106_()
					.m_120367_(SimpleSoundInstance.m_119755_(
							SoundEvents.f_12634_, pitch, volume));
		}
	}

	// ── Ground & timing ──────────────────────────────────────────────────

	/** Dark ground with a tiled crumpled-paper texture that drifts slowly with the pan (parallax). */
	private void drawGround(GuiGraphics g) {
		g.m_280509_(0, 0, f_96543_, f_96544_, 0xFF0C0B0A);
		// Pans at 22% of the tree pan. floorMod then -256 keeps the tile origin in (-256, 0], and
		// the extra 256 in size covers the right and bottom edges. For example, pan 300 gives 66,
		// which places the origin at -190.
		int ox = Math.floorMod((int) (panX * 0.22F), 256) - 256;
		int oy = Math.floorMod((int) (panY * 0.22F), 256) - 256;
		InkUi.tile(g, InkUi.CRUMPLE, ox, oy, f_96543_ + 256, f_96544_ + 256, 256, 256);
	}

	/** 0..1 growth of a tier's ring, staggered by tier from the moment the screen opened. */
	private float grow(long now, int tier) {
		return Tw.stagger(now, openAt, tier, maxTier() + 1, 40, 250, 180, Tw.OUT_QUINT);
	}

	// ── Tree ─────────────────────────────────────────────────────────────

	/** Whether a locked node is shown as available. Only in preview mode: a root or a node whose
	 * prerequisite is unlocked; otherwise the tree is view-only and nothing is available. */
	private static boolean available(SkillNode node, Set<String> unlocked, int availableSP) {
		if (unlocked.contains(node.id()))
			return false;
		if (PREVIEW_STATES)
			return node.prerequisiteId() == null || unlocked.contains(node.prerequisiteId());
		return false;
	}

	private void drawTree(GuiGraphics g, List<SkillNode> nodes, Set<String> unlocked,
						  int availableSP, int cx, int cy, int R, long now) {
		// Faint cross-branch web, drawn first beneath everything; lit where both ends are unlocked.
		float webIn = grow(now, maxTier());
		if (webIn > 0.01F) {
			for (int[] pr : webPairs()) {
				SkillNode a = nodes.get(pr[0]);
				SkillNode bn = nodes.get(pr[1]);
				boolean lit = unlocked.contains(a.id()) && unlocked.contains(bn.id());
				drawThickLine(g, cx + getNodeX(a), cy + getNodeY(a), cx + getNodeX(bn), cy + getNodeY(bn),
						InkUi.alpha(lit ? 0xFFE8E0CE : LOCKED_LINE_RGB, (lit ? 0.26F : 0.22F) * webIn), 1);
			}
			g.m_280262_();
		}

		// Hub seal at the centre.
		float hubIn = grow(now, 0);
		int hubSize = Math.round(256F * 0.43F * zoom * hubIn);
		// A hub under 3 px is skipped while it is still growing in.
		if (hubSize > 2) {
			sealAt(g, HUB, cx, cy, hubSize, 256, LOCKED_LINE_RGB, 0.85F, 0F);
		}

		for (SkillNode node : nodes) {
			if (!hasPos(node))
				continue;
			SkillNode prereq = node.prerequisiteId() == null ? null : SkillTreeData.getNode(node.prerequisiteId());
			// A node whose prerequisite is unknown or has no position gets no edge, though its
			// seal is still drawn.
			if (node.prerequisiteId() != null && (prereq == null || !hasPos(prereq)))
				continue;
			float p = grow(now, node.tier());
			int nx = cx + getNodeX(node), ny = cy + getNodeY(node);
			// Roots have no prerequisite, so their edge starts at 72% of their own offset. At zoom
			// 1 that is about 46 px from centre, under the hub seal, which is 256 * 0.43 ≈ 110 px
			// wide.
			float x1 = prereq == null ? cx + getNodeX(node) * 0.72F : cx + getNodeX(prereq);
			float y1 = prereq == null ? cy + getNodeY(node) * 0.72F : cy + getNodeY(prereq);
			boolean nodeUnlocked = unlocked.contains(node.id());
			boolean reachable = prereq != null && unlocked.contains(prereq.id());
			// Unlocked edges are pale and thick, edges from an unlocked prerequisite take the
			// branch ink, the rest are muted.
			int rgb = nodeUnlocked ? 0xFFE8E0CE : reachable ? BRANCH_INK[node.branch()] : LOCKED_LINE_RGB;
			// Thickness scales with zoom but keeps a floor: at zoom 0.3 unlocked edges stay 3 px
			// and others 2 px.
			int th = Math.max(nodeUnlocked ? 3 : 2, Math.round((nodeUnlocked ? 10 : reachable ? 8 : 6) * zoom));
			inkLine(g, x1, y1, x1 + (nx - x1) * p, y1 + (ny - y1) * p, th, rgb, 1.0F);
		}

		// Seals on top of the lines.
		for (SkillNode node : nodes) {
			if (!hasPos(node))
				continue;
			float p = grow(now, node.tier());
			// Seals whose ring is under 2% grown are not drawn.
			if (p < 0.02F)
				continue;
			int nx = cx + getNodeX(node), ny = cy + getNodeY(node);
			boolean isUnlocked = unlocked.contains(node.id());
			boolean isSelected = node.id().equals(selectedNodeId);
			int ink = BRANCH_INK[node.branch()];
			Tw.V anim = hoverAnim.computeIfAbsent(node.id(), id -> new Tw.V(0F));
			anim.set(node.id().equals(hoveredNodeId) ? 1F : 0F, 70, Tw.OUT_CUBIC, now);
			final float h = anim.get(now);

			// Press-in after a stamp: starts 35% larger and settles over STAMP_MS.
			long stamped = now - stampAt.getOrDefault(node.id(), Long.MIN_VALUE / 2);
			float press = stamped < STAMP_MS ? 1.35F - 0.35F * Tw.IN_CUBIC.at(stamped / (float) STAMP_MS) : 1F;
			// Base diameter is 2 * R, e.g. 28 px at zoom 1. Hover adds up to 15%, selection 10%,
			// and a fresh stamp up to 35%, falling back to 1.0 at STAMP_MS.
			int size = Math.round(2 * R * p * press * (1F + 0.15F * h) * (isSelected ? 1.10F : 1F));
			if (isSelected) // ring behind the selected seal
				sealAt(g, NODE_RING, nx, ny, size + Math.max(8, R), 64, 0xFFE8E0CE, p, 0F);
			if (isUnlocked) {
				// The tilt is taken from the id hash, in the range -3..3 degrees, so each stamp
				// keeps the same angle every frame.
				sealAt(g, NODE_STAMP, nx, ny, size, 64, ink, p, (Math.floorMod(node.id().hashCode(), 7) - 3));
			} else if (available(node, unlocked, availableSP)) {
				// Available: branch-coloured ring around a pale disc.
				sealAt(g, NODE_RING, nx, ny, size + Math.max(5, R / 2), 64, ink, p, 0F);
				sealAt(g, NODE_DISC, nx, ny, size, 64, 0xFFE8E0CE, p, 0F);
			} else {
				sealAt(g, NODE_OPEN, nx, ny, size, 64,
						JujutsuMenuScreen.lerpColor(OPEN_SEAL_RGB, 0xFFEFE9DC, h), p, 0F);
				// Small branch-coloured dot in the middle of the open seal.
				int d = Math.max(1, R / 5);
				JjkuGuiBatch.fill(g, nx - d, ny - d, nx + d, ny + d, InkUi.alpha(ink, p));
			}
		}
		g.m_280262_();
	}

	private void drawLabels(GuiGraphics g, List<SkillNode> nodes, Set<String> unlocked, int availableSP,
							int cx, int cy, int R, long now) {
		Objects.requireNonNull(this.f_96547_);
		final int lh = 9;
		// Every unlocked node gets a check mark once grown in, if nodes are large enough.
		for (SkillNode node : nodes) {
			// Check marks need R >= 6 and a ring grown past 95%.
			if (!unlocked.contains(node.id()) || !hasPos(node) || R < 6 || grow(now, node.tier()) < 0.95F)
				continue;
			g.m_280056_(this.f_96547_, "\u2713",
					cx + getNodeX(node) - this.f_96547_.m_92895_("\u2713") / 2,
					cy + getNodeY(node) - lh / 2, 0xFFE8E0CE, false);
		}

		// Per-branch unlocked counts for the root labels.
		int[] branchUnlockedCount = new int[4];
		// Assumes every branch is 0..3, the size of this array.
		for (SkillNode n : nodes)
			if (unlocked.contains(n.id()))
				branchUnlockedCount[n.branch()]++;

		// Each entry is {x, y, w, h}. A later label that intersects any of them is skipped.
		List<int[]> taken = new ArrayList<>(); // one root plate per branch, one label per seal, collisions lose
		String[] rootIds = {"off_root", "def_root", "tech_root", "mast_root"};
		float rootIn = grow(now, 0);
		// The condition is checked on every iteration, so no root plate appears until tier 0 has
		// grown to 95%.
		for (int b = 0; b < 4 && rootIn >= 0.95F; b++) {
			int[] rp = layout().get(rootIds[b]);
			if (rp == null)
				continue;
			int rx = cx + Math.round(rp[0] * zoom), ry = cy + Math.round(rp[1] * zoom);
			String counter = branchUnlockedCount[b] > 0 ? " [" + branchUnlockedCount[b] + "]" : "";
			int lw = 11 + f_96547_.m_92895_(BRANCH_LABELS[b]) + f_96547_.m_92895_(counter);
			// The plate goes on the side of the root facing away from the centre: right when x >=
			// 0, below when y >= 0.
			int lx = rp[0] >= 0 ? rx + R + 4 : rx - R - 4 - lw;
			int ly = rp[1] >= 0 ? ry + 4 : ry - 14;
			drawBranchLabel(g, lx, ly, b, counter);
			taken.add(new int[]{lx - 3, ly - 2, lw + 6, lh + 3});
		}

		for (SkillNode node : LABEL_ORDER) {
			if (!hasPos(node))
				continue;
			if (grow(now, node.tier()) < 0.95F)
				continue;
			// These are left out here and drawn after the loop, unconditionally, so they never
			// lose a placement race.
			if (node.id().equals(hoveredNodeId) || node.id().equals(selectedNodeId))
				continue;
			int nx = cx + getNodeX(node), ny = cy + getNodeY(node);
			String label = f_96547_.m_92834_(node.name(), MAX_LABEL_W);
			int lw = f_96547_.m_92895_(label);
			int[] rect = {nx - lw / 2 - 2, ny + R + 3, lw + 4, lh + 1};
			// It may cover the edges behind it but never overlap another label or seal.
			if (labelBlocked(rect, node, nodes, taken, cx, cy, R))
				continue;
			taken.add(rect);
			g.m_280509_(rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3], InkUi.alpha(0xFF0C0B0A, 0.72F));
			int color = unlocked.contains(node.id()) ? 0xFFEFE9DC
					: available(node, unlocked, availableSP) ? 0xFFE6DC5A : 0xFFA89F8C;
			g.m_280056_(f_96547_, label, nx - lw / 2, ny + R + 4, color, false);
		}

		// The selected/hovered node always shows its label, drawn last so nothing covers it.
		for (String id : new String[]{selectedNodeId, hoveredNodeId}) {
			SkillNode node = id == null ? null : SkillTreeData.getNode(id);
			if (node == null || !hasPos(node))
				continue;
			int nx = cx + getNodeX(node), ny = cy + getNodeY(node);
			String label = f_96547_.m_92834_(node.name(), MAX_LABEL_W);
			int lw = f_96547_.m_92895_(label);
			g.m_280509_(nx - lw / 2 - 2, ny + R + 3, nx + lw / 2 + 3, ny + R + 4 + lh, InkUi.alpha(0xFF0C0B0A, 0.92F));
			g.m_280056_(f_96547_, label, nx - lw / 2, ny + R + 4, 0xFFEFE9DC, false);
		}
	}

	/** A label may not intersect something already claimed (another label) or sit on another node's seal. */
	private boolean labelBlocked(int[] r, SkillNode self, List<SkillNode> nodes, List<int[]> taken,
								 int cx, int cy, int R) {
		for (int[] o : taken)
			if (r[0] < o[0] + o[2] && o[0] < r[0] + r[2] && r[1] < o[1] + o[3] && o[1] < r[1] + r[3])
				return true;
		for (SkillNode other : nodes) {
			if (other == self || !hasPos(other))
				continue;
			int ox = cx + getNodeX(other), oy = cy + getNodeY(other);
			if (r[0] < ox + R && ox - R < r[0] + r[2] && r[1] < oy + R && oy - R < r[1] + r[3])
				return true;
		}
		return false;
	}

	// ── Chrome & Info panel ──────────────────────────────────────────────

	private void drawChrome(GuiGraphics g, int availableSP, long now) {
		// Dark top bar with a bold rule beneath it.
		g.m_280509_(0, 0, f_96543_, CHROME_H, InkUi.alpha(0xFF0C0B0A, 0.90F));
		inkLine(g, 0, CHROME_H - 2, f_96543_, CHROME_H - 2, 3, LOCKED_LINE_RGB, 1.0F);
		// Offset runs from -8 at open to 0 over 180 ms.
		int dy = Math.round((Tw.OUT_QUINT.at(Tw.clamp01((now - openAt) / 180F)) - 1F) * 8); // slides in from above
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(12F, 5F + dy, 0F);
		g.m_280168_().m_85841_(2F, 2F, 1F);
		g.m_280056_(f_96547_, "SKILL TREE", 0, 0, 0xFFEFE9DC, false);
		g.m_280168_().m_85849_();
		String spStr = "Available SP: " + availableSP;
		g.m_280056_(f_96547_, spStr, f_96543_ - f_96547_.m_92895_(spStr) - 12, 8 + dy,
				availableSP > 0 ? 0xFFEFE9DC : 0xFFA89F8C, false);
		String keys = f_96547_.m_92834_("ESC close  |  Drag pan  |  Scroll zoom  |  R recenter", f_96543_ - 24);
		g.m_280056_(f_96547_, keys, 12, 24 + dy, 0xFFA89F8C, false);
	}

	/** Work-in-progress overlay: dims the tree below the top bar, crosses it with two chains and
	 * shows a notice in the middle. */
	private void drawWipOverlay(GuiGraphics g) {
		// Darken only, so lines and nodes still read through, then lay two crossing chains over it.
		g.m_280509_(0, CHROME_H, f_96543_, f_96544_, 0x2E0C0B0A);
		int m = 24, top = CHROME_H + 4;
		drawWipChain(g, m, top, f_96543_ - m, f_96544_ - m);
		drawWipChain(g, f_96543_ - m, top, m, f_96544_ - m);
		g.m_280262_();

		String t1 = "*  WORK IN PROGRESS  *", t2 = "View only - skill tree coming soon";
		int bw = Math.max(f_96547_.m_92895_(t1), f_96547_.m_92895_(t2)) + 36, bh = 42;
		int bx = (f_96543_ - bw) / 2, by = (f_96544_ - bh) / 2;
		g.m_280509_(bx + 3, by + 3, bx + bw + 3, by + bh + 3, 0x88000000); // shadow
		InkUi.paper(g, bx, by, bw, bh, 1.0F);
		g.m_280056_(f_96547_, t1, (f_96543_ - f_96547_.m_92895_(t1)) / 2, by + 10, 0xFF0C0B0A, false);
		g.m_280056_(f_96547_, t2, (f_96543_ - f_96547_.m_92895_(t2)) / 2, by + 24, 0xFF5A5246, false);
	}

	/** One chain from (ax,ay) to (bx,by): oval links of alternating orientation, each traced in
	 * three tones so it reads as metal lit from the upper left. */
	private void drawWipChain(GuiGraphics g, int ax, int ay, int bx, int by) {
		float dx = bx - ax, dy = by - ay, len = (float) Math.sqrt(dx * dx + dy * dy);
		if (len < 2F)
			return;
		float ux = dx / len, uy = dy / len, vx = -uy, vy = ux; // along / across
		// One link per ~30 px, at least 2. halfLong is 0.6 of the spacing, so neighbouring links
		// overlap. For example, len 600 gives 20 links, halfLong 18 and halfShort 9.6.
		int links = Math.max(2, Math.round(len / 30F));
		float spacing = len / links;
		float halfLong = spacing * 0.60F, halfShort = spacing * 0.32F;
		// Outline points per link are clamped to 14..24. The cos/sin tables are built once and
		// reused for every link.
		int steps = Math.max(14, Math.min(24, Math.round(halfLong * 1.8F)));
		float[] cosT = new float[steps], sinT = new float[steps];
		for (int s = 0; s < steps; s++) {
			double a = s * (Math.PI * 2 / steps);
			cosT[s] = (float) Math.cos(a);
			sinT[s] = (float) Math.sin(a);
		}
		float thr = halfLong * 0.30F;
		for (int i = 0; i < links; i++) {
			float t = (i + 0.5F) / links;
			float lcx = ax + ux * (t * len), lcy = ay + uy * (t * len);
			boolean lengthwise = (i % 2 == 0);          // alternate link orientation
			float lax = lengthwise ? ux : vx, lay = lengthwise ? uy : vy;
			float sax = lengthwise ? vx : ux, say = lengthwise ? vy : uy;
			for (int s = 0; s < steps; s++) {
				float offx = cosT[s] * halfLong * lax + sinT[s] * halfShort * sax;
				float offy = cosT[s] * halfLong * lay + sinT[s] * halfShort * say;
				int ex = (int) (lcx + offx), ey = (int) (lcy + offy);
				// Points toward the upper left have negative offx + offy, so negating makes them
				// positive. Points beyond ±30% of halfLong take the light or dark tone; the rest
				// take the mid tone.
				float lit = -(offx + offy); // screen-space upper-left = positive → lit
				final int col = lit > thr ? 0xCCC9C0AE : lit < -thr ? 0x99342F28 : 0xBB8A8272;
				JjkuGuiBatch.fill(g, ex - 1, ey - 1, ex + 2, ey + 2, col);
			}
		}
	}


	private static boolean isSkillTreeLocked() {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null) return false;
		return JujutsucraftaddonModVariables.WorldVariables.get(mc.f_91073_).skillTreeLocked;
	}

	/** Shown while the skill tree is disabled; names the gamerule that enables it. */
	private void drawLockOverlay(GuiGraphics g) {
		g.m_280509_(0, 0, f_96543_, f_96544_, InkUi.alpha(0xFF0C0B0A, 0.92F));
		// Near-opaque veil with a checkered grid of chain marks over it.
		String chain = "o-o"; final int step = 22;
		for (int yy = 4; yy < f_96544_; yy += step)
			for (int xx = 4; xx < f_96543_; xx += step)
				g.m_280056_(f_96547_, chain, xx, yy, ((xx / step + yy / step) % 2 == 0) ? 0xFF5A5246 : 0xFF2A2622, false);
		String title = "SKILL TREE LOCKED", hint = "/gamerule jjkuSkillTreeEnabled true";
		int boxW = Math.max(f_96547_.m_92895_(title), f_96547_.m_92895_(hint)) + 40, boxH = 56;
		int boxX = (f_96543_ - boxW) / 2, boxY = (f_96544_ - boxH) / 2;
		g.m_280509_(boxX + 4, boxY + 4, boxX + boxW + 4, boxY + boxH + 4, 0x88000000);
		InkUi.paper(g, boxX, boxY, boxW, boxH, 1.0F);
		g.m_280056_(f_96547_, title, boxX + (boxW - f_96547_.m_92895_(title)) / 2, boxY + 12, 0xFF0C0B0A, false);
		g.m_280056_(f_96547_, hint, boxX + (boxW - f_96547_.m_92895_(hint)) / 2, boxY + 32, 0xFF5A5246, false);
	}

	/** Branch plate: a small stamp seal beside the root's branch label + the unlocked count. */
	private void drawBranchLabel(GuiGraphics g, int x, int y, int branch, String counter) {
		final String label = BRANCH_LABELS[branch];
		int lw = f_96547_.m_92895_(label), w = 11 + lw + f_96547_.m_92895_(counter) + 3;
		Objects.requireNonNull(this.f_96547_);
		g.m_280509_(x - 3, y - 2, x + w, y + 9 + 1, InkUi.alpha(0xFF0C0B0A, 0.80F));
		sealAt(g, NODE_STAMP, x + 4, y + 3, 8, 64, BRANCH_INK[branch], 1.0F, -4F);
		g.m_280056_(f_96547_, label, x + 11, y, 0xFFEFE9DC, false);
		if (!counter.isEmpty())
			g.m_280056_(f_96547_, counter, x + 11 + lw, y, 0xFFA89F8C, false);
	}

	/** The lines {@link #drawInfoPanel} will lay out, so {@link #infoRect} and the draw share one rule. */
	private List<String> wrapped(String text, int width) {
		List<String> lines = new ArrayList<>();
		for (FormattedText part : this.f_96547_.m_92865_().m_92432_(text, width, Style.f_131099_))
			lines.add(part.getString());
		return lines;
	}

	private void drawInfoPanel(GuiGraphics g, Set<String> unlocked, int availableSP, long now) {
		final SkillNode sel = SkillTreeData.getNode(selectedNodeId);
		if (sel == null)
			return;
		// The card's height follows its content (see infoRect); it slides up from below when opened.
		int[] rect = infoRect();
		int px = rect[0], pw = rect[2], ph = rect[3];
		// The card starts ph + 16 px below its rest position and slides up over 180 ms.
		int py = rect[1] + Math.round((1 - Tw.OUT_QUINT.at(Tw.clamp01((now - infoAt) / 180F))) * (ph + 16));
		int textW = pw - 24;

		g.m_280509_(px + 3, py + 3, px + pw + 3, py + ph + 3, 0x88000000); // shadow
		InkUi.paper(g, px, py, pw, ph, 1.0F);

		boolean isUnlocked = unlocked.contains(sel.id());
		SkillTreeData.canUnlock(sel, unlocked, availableSP);

		int rightX = px + pw - 12;
		String branchTag = BRANCH_LABELS[sel.branch()];
		String costStr = "Cost: " + (sel.cost() == 0 ? "(Free)" : sel.cost() + " SP");
		int tagW = Math.max(f_96547_.m_92895_(branchTag) + 11, f_96547_.m_92895_(costStr));
		// Branch tag with its ink seal at the top right, cost below it.
		sealAt(g, NODE_STAMP, rightX - f_96547_.m_92895_(branchTag) - 7, py + 11, 8, 64, BRANCH_INK[sel.branch()], 1.0F, -4F);
		g.m_280056_(f_96547_, branchTag, rightX - f_96547_.m_92895_(branchTag), py + 8, 0xFF5A5246, false);
		g.m_280056_(f_96547_, costStr, rightX - f_96547_.m_92895_(costStr), py + 18, 0xFF0C0B0A, false);

		// Node name at 2x where it fits, else 1x (trimmed to the free width).
		int nameScale = f_96547_.m_92895_(sel.name()) * 2 <= textW - tagW - 6 ? 2 : 1;
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(px + 12F, py + 8F, 0F);
		g.m_280168_().m_85841_(nameScale, nameScale, 1F);
		g.m_280056_(f_96547_, f_96547_.m_92834_(sel.name(), (textW - tagW - 6)), 0, 0, 0xFF0C0B0A, false);
		g.m_280168_().m_85849_();

		// A node with no effect behind it yet says so, so it reads as a deliberate state, not a bug.
		boolean hasEffect = SkillTreeData.hasEffect(sel.id());
		int yy = py + 28;
		for (String line : wrapped(sel.description(), textW)) {
			g.m_280056_(f_96547_, line, px + 12, yy, hasEffect ? PAPER_TEXT : 0xFF5A5246, false);
			yy += 10;
		}
		if (!hasEffect) {
			String note = "! No effect yet (not implemented)";
			g.m_280509_(px + 12, yy + 1, px + 15, yy + 7, 0xFFB5261A);
			g.m_280056_(f_96547_, note, px + 18, yy, PAPER_TEXT, false);
			yy += 10;
		}

		String status = isUnlocked ? "\u2713 Unlocked"
				: "Work in Progress - locked (view only)";
		g.m_280509_(px + 12, yy + 2, px + pw - 12, yy + 3, InkUi.alpha(0xFF5A5246, 0.50F)); // thin rule
		g.m_280056_(f_96547_, f_96547_.m_92834_(status, textW), px + 12, yy + 7, 0xFF0C0B0A, false);
	}

	// ── Helpers ──────────────────────────────────────────────────────────

	private boolean hasPos(SkillNode node) {
		return layout().containsKey(node.id());
	}

	/** Layout offset of a node scaled by the current zoom. */
	private int getNodeX(SkillNode node) {
		int[] p = layout().get(node.id());
		return p == null ? 0 : Math.round(p[0] * zoom);
	}

	private int getNodeY(SkillNode node) {
		int[] p = layout().get(node.id());
		return p == null ? 0 : Math.round(p[1] * zoom);
	}

	/** Direction of each branch in screen space (y grows downward): one per diagonal. */
	private static final double[] BRANCH_ANGLE = {
			-Math.PI / 4, 3 * Math.PI / 4, -3 * Math.PI / 4, Math.PI / 4
	};
	private static Map<String, int[]> NODE_POS;

	/** Positions from structure: each branch fans out along its angle with one ring per tier, and
	 * each node sits at the mean slot of its subtree's leaves. A prerequisite cycle is cut by the
	 * visiting set. The result is cached because rendering and hit-testing share it. */
	static Map<String, int[]> layout() {
		// Computed once and kept in a static field; node data that changes afterwards does not
		// move any node.
		if (NODE_POS != null)
			return NODE_POS;
		final Map<String, int[]> pos = new HashMap<>();
		final Map<String, List<SkillNode>> kids = new HashMap<>();
		final SkillNode[] roots = new SkillNode[4];
		for (SkillNode n : SkillTreeData.getAllNodes()) {
			if (n.prerequisiteId() == null) {
				// A node without a prerequisite becomes its branch's root. A later one of the same
				// branch replaces an earlier one, and the displaced node still gets a position, on
				// the centre slot. A branch outside 0..3 gets no position, so hasPos is false for
				// its nodes.
				if (n.branch() >= 0 && n.branch() < 4) roots[n.branch()] = n;
			} else kids.computeIfAbsent(n.prerequisiteId(), k -> new ArrayList<>()).add(n);
		}
		for (int b = 0; b < 4; b++) {
			if (roots[b] == null) continue;
			Map<String, Double> slot = new HashMap<>();
			int[] leaf = {0};
			assignSlots(roots[b].id(), kids, slot, leaf, new HashSet<>());
			// Middle of this branch's leaf slots; 3 leaves give slots 0, 1, 2 and centre 1, so
			// they sit at -0.62, 0 and +0.62 rad around the branch angle. A parent of leaves 0 and
			// 1 gets slot 0.5.
			double center = Math.max(0, (leaf[0] - 1) / 2.0);
			for (SkillNode n : SkillTreeData.getAllNodes()) {
				if (n.branch() != b) continue;
				// A node of this branch never reached from its root has no slot and falls back to
				// the centre, on the branch axis.
				double ang = BRANCH_ANGLE[b] + (slot.getOrDefault(n.id(), center) - center) * LAYOUT_SPREAD;
				double r = LAYOUT_INNER + n.tier() * LAYOUT_RING;
				pos.put(n.id(), new int[]{(int) Math.round(Math.cos(ang) * r), (int) Math.round(Math.sin(ang) * r)});
			}
		}
		return NODE_POS = pos;
	}

	private static double assignSlots(String id, Map<String, List<SkillNode>> kids, Map<String, Double> slot,
									  int[] leaf, Set<String> visiting) {
		// A revisit means a prerequisite cycle. The node takes a fresh leaf slot instead of
		// recursing, so layout still ends.
		if (!visiting.add(id)) {
			double s = leaf[0]++;
			slot.put(id, s);
			return s;
		}
		List<SkillNode> c = kids.get(id);
		if (c == null || c.isEmpty()) {
			double s = leaf[0]++;
			slot.put(id, s);
			visiting.remove(id);
			return s;
		}
		double sum = 0;
		for (SkillNode k : c)
			sum += assignSlots(k.id(), kids, slot, leaf, visiting);
		double s = sum / c.size();
		slot.put(id, s);
		visiting.remove(id);
		return s;
	}

	/** Web pairs: nodes of different branches, both tier >= 2, within WEB_LINK_MAX_DIST of each other. Cached. */
	private static List<int[]> WEB_PAIRS;

	private static List<int[]> webPairs() {
		if (WEB_PAIRS != null)
			return WEB_PAIRS;
		List<int[]> pairs = new ArrayList<>();
		List<SkillNode> nodes = SkillTreeData.getAllNodes();
		for (int i = 0; i < nodes.size(); i++) {
			SkillNode a = nodes.get(i);
			if (a.tier() < 2)
				continue;
			int[] pa = layout().get(a.id());
			if (pa == null)
				continue;
			for (int j = i + 1; j < nodes.size(); j++) {
				SkillNode bn = nodes.get(j);
				if (bn.branch() == a.branch() || bn.tier() < 2)
					continue;
				int[] pb = layout().get(bn.id());
				if (pb == null)
					continue;
				int dx = pa[0] - pb[0], dy = pa[1] - pb[1];
				if (dx * dx + dy * dy <= WEB_LINK_MAX_DIST * WEB_LINK_MAX_DIST)
					pairs.add(new int[]{i, j});
			}
		}
		return WEB_PAIRS = pairs;
	}

	private int getAvailableSP(JujutsucraftaddonModVariables.PlayerVariables cap, Set<String> unlocked) {
		// 5 SP per level and per rebirth, plus bonus SP, minus what the unlocked nodes cost.
		int bonusSP = cap.skillTreeBonusSp;
		// 5 SP per level and per rebirth plus bonus, minus the cost of unlocked nodes, never below
		// 0. Example: level 10, rebirth 1, bonus 3 and 20 spent give 50 + 5 + 3 - 20 = 38.
		int total = (int) (cap.Level * 5.0 + cap.rebirthLevel * 5) + bonusSP;
		return Math.max(0, total - SkillTreeData.totalSpentSP(unlocked));
	}

	/** Node radius in px at the current zoom. */
	private int nodeR() {
		// At least 5 px, so at zoom 0.3 the radius is 5 rather than round(4.2) = 4.
		return Math.max(5, Math.round(NODE_R * zoom));
	}

	/** Info card rectangle {x, y, w, h}: sized to its content, centred at the bottom of the screen. */
	private int[] infoRect() {
		final int pw = Math.min(340, f_96543_ - 16);
		final SkillNode sel = selectedNodeId == null ? null : SkillTreeData.getNode(selectedNodeId);
		int lines = sel == null ? 1 : wrapped(sel.description(), pw - 24).size();
		int note = sel != null && !SkillTreeData.hasEffect(sel.id()) ? 1 : 0;
		// Must match drawInfoPanel's rows: text starts at +28, each line is 10, the rule and
		// status take 7 + 10, plus 5 padding. For example, 3 lines and no note give 28 + 30 + 22 =
		// 80.
		int ph = 28 + (lines + note) * 10 + 7 + 10 + 5; // name -> desc -> [effect warning] -> status -> bottom pad
		return new int[]{(f_96543_ - pw) / 2, f_96544_ - ph - 12, pw, ph};
	}

	/** The top bar and the info card float above the tree: input over them must not reach the tree. */
	private boolean overChrome(double mx, double my) {
		if (my < CHROME_H)
			return true;
		if (selectedNodeId != null) {
			int[] r = infoRect();
			if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3])
				return true;
		}
		return false;
	}

	/** Hit-test against the node positions of the last drawn frame. */
	private String nodeAt(double mx, double my) {
		// Reads lastCx/lastCy, which render sets before calling this, so hover and clicks use the
		// origin of the last drawn frame.
		if (overChrome(mx, my))
			return null;
		// Square hit box of side 2 * (R + 3). Where boxes overlap, the node later in getAllNodes
		// wins.
		final int r = nodeR() + 3;
		String hit = null;
		for (SkillNode node : SkillTreeData.getAllNodes()) {
			if (!hasPos(node))
				continue;
			int nx = lastCx + getNodeX(node), ny = lastCy + getNodeY(node);
			if (Math.abs(mx - nx) <= r && Math.abs(my - ny) <= r)
				hit = node.id();   // later node wins
		}
		return hit;
	}

	private void clampPan() {
		// Uses the larger of the current and target zoom, so zooming in does not clamp the pan
		// tighter before the animation catches up. The tree may go up to 60 px short of the screen
		// edge past its outer ring.
		final float lim = MAX_RADIUS * Math.max(this.zoom, this.targetZoom);
		float limX = f_96543_ / 2f - 60 + lim;
		float limY = f_96544_ / 2f - 60 + lim;
		targetPanX = Math.max(-limX, Math.min(limX, targetPanX));
		targetPanY = Math.max(-limY, Math.min(limY, targetPanY));
	}

	private void recenter() {
		panX = 0F;
		targetPanX = 0F;
		panY = 0F;
		targetPanY = 0F;
		// Clearing zoomInit makes the next frame refit the zoom, not just recentre the pan.
		zoomInit = false;
	}

	// ── Input ────────────────────────────────────────────────────────────

	@Override public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		// 82 is the GLFW key code for R.
		if (keyCode == 82) { // R
			recenter();
			return true;
		}
		return super.m_7933_(keyCode, scanCode, modifiers);
	}

	@Override public void m_6574_(@NotNull Minecraft mc, int w, int h) {
		super.m_6574_(mc, w, h);
		// A size change recentres and refits the zoom to the new dimensions.
		recenter();
	}

	@Override public boolean m_6375_(double mouseX, double mouseY, int button) {
		// While locked, clicks, drags and scrolls are consumed and do nothing.
		if (isSkillTreeLocked())
			return true;
		if (button == 0) {
			String hit = nodeAt(mouseX, mouseY);
			if (hit != null) {                   // click a node -> show its info (no unlock)
				selectedNodeId = hit;
				stampAt.put(hit, Util.m_137550_()); // replay the press-in on the clicked seal
				play(1.6F, 0.20F);
				return true;
			}
			if (overChrome(mouseX, mouseY))
				return true;              // chrome floats OVER the canvas: keep hits out of it
			isDragging = true;                   // empty space -> pan
			// Stores the grab point relative to the target pan, so the drag sets the pan to mouse
			// minus this offset and the tree follows the cursor without jumping.
			dragStartX = mouseX - targetPanX;
			dragStartY = mouseY - targetPanY;
			return true;
		}
		return super.m_6375_(mouseX, mouseY, button);
	}

	@Override public boolean m_6348_(double mouseX, double mouseY, int button) {
		if (button == 0) {
			// Clears the drag even while locked, so no drag state is left over when input resumes.
			isDragging = false;
		}
		return super.m_6348_(mouseX, mouseY, button);
	}

	@Override public boolean m_7979_(double mouseX, double mouseY, int button, double dx, double dy) {
		if (isSkillTreeLocked())
			return true;
		if (isDragging && button == 0) {
			targetPanX = (float) (mouseX - dragStartX);
			targetPanY = (float) (mouseY - dragStartY);
			clampPan();
			return true;
		}
		return super.m_7979_(mouseX, mouseY, button, dx, dy);
	}

	@Override public boolean m_6050_(double mouseX, double mouseY, double delta) {
		if (isSkillTreeLocked())
			return true;
		// Zoom toward cursor: keep the world point under the mouse fixed (screen = center + pan + pos*zoom).
		targetZoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, targetZoom * (delta > 0 ? 1.12 : 0.89)));
		float centerX = f_96543_ / 2f + panX, centerY = f_96544_ / 2f + panY;
		// The layout point under the cursor is found from the current pan and zoom, not the
		// targets, because that is what is on screen now.
		float pLayoutX = (float) ((mouseX - centerX) / zoom), pLayoutY = (float) ((mouseY - centerY) / zoom);
		targetPanX = (float) (mouseX - f_96543_ / 2f - pLayoutX * targetZoom);
		targetPanY = (float) (mouseY - f_96544_ / 2f - pLayoutY * targetZoom);
		clampPan();
		return true;   // always consume the scroll
	}

	@Override public boolean m_7043_() {
		return false;
	}

	/** Unlocking is disabled while the tree is view-only. */
	private void tryUnlock(String nodeId) {
	}

	// ── Sprite helpers ───────────────────────────────────────────────────

	/** Draws a texture tinted with one RGB colour and an alpha. */
	static void tinted(GuiGraphics g, ResourceLocation tex, int x, int y, int w, int h,
					   int texW, int texH, int rgb, float a) {
		// Splits 0xRRGGBB into 0..1 channels. Any top byte in rgb is ignored; alpha comes only
		// from a.
		InkUi.image(g, tex, x, y, w, h, texW, texH,
				((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, a);
	}

	/** A sprite centered at (cx,cy), scaled to {@code size}, optional small in-plane rotation
	 * (degrees). The render matrix is untouched afterwards (poseStack is balanced). */
	static void sealAt(GuiGraphics g, ResourceLocation tex, int cx, int cy, int size, int texSize,
					   int rgb, float a, float deg) {
		if (size <= 0)
			return;
		// An unrotated seal skips the pose push and pop. A rotated one pushes and pops in pairs,
		// leaving the pose as it was.
		if (deg == 0F) {
			tinted(g, tex, cx - size / 2, cy - size / 2, size, size, texSize, texSize, rgb, a);
			return;
		}
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(cx, cy, 0F);
		g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(deg));
		tinted(g, tex, -size / 2, -size / 2, size, size, texSize, texSize, rgb, a);
		g.m_280168_().m_85849_();
	}

	/** A line = the shared edge sprite, rotated and stretched to length × thickness. */
	static void inkLine(GuiGraphics g, float x1, float y1, float x2, float y2, int thickness,
						int rgb, float a) {
		float dx = x2 - x1, dy = y2 - y1, len = (float) Math.sqrt(dx * dx + dy * dy);
		// Lines shorter than 1 px are skipped, which also keeps a just-growing edge invisible.
		if (len < 1F)
			return;
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(x1, y1, 0F);
		// The edge sprite is rotated about the start point, then stretched to the line's length.
		// The thickness is centred on the line by the -thickness / 2 offset.
		g.m_280168_().m_252781_(Axis.f_252403_.m_252961_((float) Math.atan2(dy, dx)));
		tinted(g, EDGE, 0, -thickness / 2, Math.round(len), thickness, 256, 16, rgb, a);
		g.m_280168_().m_85849_();
	}

	private void drawThickLine(GuiGraphics g, int x1, int y1, int x2, int y2, int color, int thickness) {
		// Line of overlapping square stamps from (x1,y1) to (x2,y2), with the end point always drawn.
		int dx = x2 - x1, dy = y2 - y1, steps = Math.max(Math.abs(dx), Math.abs(dy));
		int half = thickness / 2;
		// Stamps step by thickness - 1, minimum 1, so neighbouring squares overlap. The end point
		// is drawn separately because the stride can step past it.
		int stride = Math.max(1, thickness - 1); // overlapping stamps
		if (steps == 0) {
			JjkuGuiBatch.fill(g, x1 - half, y1 - half, x1 - half + thickness, y1 - half + thickness, color);
			return;
		}
		for (int i = 0; i <= steps; i += stride) {
			float t = (float) i / steps;
			int px = (int) (x1 + dx * t), py = (int) (y1 + dy * t);
			JjkuGuiBatch.fill(g, px - half, py - half, px - half + thickness, py - half + thickness, color);
		}
		JjkuGuiBatch.fill(g, x2 - half, y2 - half, x2 - half + thickness, y2 - half + thickness, color);
	}
}
