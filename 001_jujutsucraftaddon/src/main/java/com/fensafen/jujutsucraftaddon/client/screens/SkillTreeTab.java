/*
 * Draws the skill-tree tab: a total-unlocked summary, four branch rows with progress strokes, and
 * a right panel with a miniature of the tree and a button that opens SkillTreeFullScreen.
 * Per-player counts come from the player capability through refreshCache, at most once per 500 ms,
 * and the draw methods read only those cached fields. drawContents restarts the entrance timer on
 * re-entry, drawOverlay stores the mouse in content coordinates, and drawCustom uses it to pick
 * the hovered row, whose tween also tints that branch in the miniature. While the world's
 * skillTreeLocked flag is set, the button is hidden and disabled and only the backdrop and a lock
 * notice are drawn.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.SkillNode;
import com.fensafen.jujutsucraftaddon.util.SkillTreeData;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Items;

/**
 * Skill Tree — compact summary with a list of branch progress bars and a button to open the full screen.
 */
public class SkillTreeTab extends JJKTab {

	private static final Component TITLE = Component.m_237115_("jjku.skill_tree_tab.title");

	/**
	 * One stroke texture per branch, indexed by branch number; index 0 is also used for the
	 * summary meter.
	 */
	private static final ResourceLocation[] STROKES = new ResourceLocation[4];
	static {
		for (int i = 0; i < STROKES.length; i++)
			STROKES[i] = SkillTreeFullScreen.tex("skill_stroke_" + i);
	}
	/**
	 * Pixel size of each stroke texture, passed to InkUi.meter.
	 */
	private static final int STROKE_TEX_W = 512;
	private static final int STROKE_TEX_H = 48;
	private static final ResourceLocation ENSO = SkillTreeFullScreen.tex("upgrade_enso");

	private Button openTreeBtn;

	/**
	 * Indexed by branch 0 to 3 and filled by refreshCache; the draw methods read these instead of
	 * querying the capability every frame.
	 */
	private final long[] cachedBranchUnlocked = new long[4];
	private final long[] cachedBranchMax = new long[4];
	private int cachedTotalUnlocked, cachedTotal;
	private Set<String> cachedUnlocked = Set.of();
	private long lastCacheTime;

	// Living-panel motion: entrance, per-row hover, counters, screen re-entry.
	private static long lastDrawMs;
	/**
	 * Starts far in the past, so if another instance drew recently and the reset in drawContents
	 * is skipped, counters are created at their final values instead of counting up.
	 */
	private long enterAt = -4611686018427387904L;
	/**
	 * Starts off-panel so no row counts as hovered before the first drawOverlay.
	 */
	private int mouseLocalX = -1000, mouseLocalY = -1000;
	private int hoveredRow = -1;
	private boolean hoverSeen;
	private final Tw.V btnHover = new Tw.V(0f);
	/**
	 * One hover tween per branch row; drawMiniTree reads the same tweens to brighten that branch's
	 * nodes.
	 */
	private final Tw.V[] rowHover = {new Tw.V(0f), new Tw.V(0f), new Tw.V(0f), new Tw.V(0f)};
	/**
	 * Slots 0 to 3 are the branch counters and slot 4 the total; null means the counter is
	 * recreated on next use.
	 */
	private final Tw.V[] counts = new Tw.V[5];

	private static final int MINI_LINE_RGB = 0x8A8070; // muted ink for locked connectors

	public SkillTreeTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType type, int index, int page) {
		super(minecraft, screen, type, index, page, Items.f_42799_.m_7968_(), TITLE, false);
	}

	@Override
	public Component getSubtitle() {
		return Component.m_237115_("jjku.skill_tree_tab.subtitle");
	}

	@Override
	public Component getStatusText() {
		if (minecraft == null) return Component.m_237119_();
		LocalPlayer player = minecraft.f_91074_;
		if (player == null) return Component.m_237119_();
		// Without the capability a fresh PlayerVariables is used, so the status shows the default
		// variables.
		JujutsucraftaddonModVariables.PlayerVariables cap = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		Set<String> unlocked = SkillTreeData.parseUnlocked(cap.skillTreeNodes);
		int spent = SkillTreeData.totalSpentSP(unlocked);
		return Component.m_237113_("SP Spent: " + spent);
	}

	@Override
	public Component getHintText() {
		return Component.m_237115_("jjku.skill_tree_tab.hint");
	}

	// ── Layout helpers ───────────────────────────────────────────────────────

	private static int usableH(){ return JujutsuMenuScreen.getContentHeight() - 4; }
	/**
	 * At 230 or more usable pixels the layout switches to larger gaps, taller bars and doubled
	 * text.
	 */
	private static boolean tall(){ return usableH() >= 230; }
	/**
	 * 38% of the inner width with a floor of 150; an inner width of 500 gives 190.
	 */
	private static int listW(){ return Math.max(150, JujutsuMenuScreen.WINDOW_INSIDE_WIDTH * 38 / 100); }
	private static int summaryH(){ return tall() ? 33 : 20; }
	
	/**
	 * Returns {x, y, width, height} for branch row b. With usableH 240: tall, gap 5, top 33+6=39,
	 * slot (240-39-15)/4=46, so row 2 sits at y 39+2*51=141.
	 */
	private static int[] rowRect(int b){ int gap=tall()?5:2; int top=summaryH()+(tall()?6:3); int slot=(usableH()-top-3*gap)/4; return new int[]{4, top+b*(slot+gap), listW(), slot}; }

	private static int[] panelRect(){
		// The panel starts 6 px right of the list and fills the width left over minus a 4 px
		// margin.
		int x = 4+listW()+6;
		return new int[]{x, 0, JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - x - 4, usableH()};
	}
	private static int[] openRect(){
		// Width capped at 190, centred horizontally, bottom edge 5 px above the panel's bottom.
		int[] p = panelRect(); int h = tall()?26:20; int w = Math.min(p[2]-12, 190);
		return new int[]{p[0]+(p[2]-w)/2, p[1]+p[3]-h-5, w, h};
	}

	// ── Init ─────────────────────────────────────────────────────────────────

	@Override
	public void addWidgets() {
		// Only the size is taken here; placeButton sets the screen position.
		int[] r=openRect();
		this.openTreeBtn = Button.m_253074_(
				Component.m_237115_("jjku.skill_tree_tab.button_open"),
				b -> {
					// Checked again at click time, since the gamerule can change while the tab is
					// open.
					if (isSkillTreeLocked()) return;
					if (minecraft != null && minecraft.f_91074_ != null) {
						minecraft.m_91152_(new SkillTreeFullScreen());
					}
				})
				.m_252987_(0, 0, r[2], r[3])
				.build(JujutsuMenuScreen::menuButton);
		// drawOpenButton paints the visible paper button; the widget itself remains for clicks and
		// hover tests.
		this.openTreeBtn.m_93650_(0f);
		this.addRenderableWidget(this.openTreeBtn);
		placeButton();
	}

	private static boolean isSkillTreeLocked() {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null) return false;
		JujutsucraftaddonModVariables.WorldVariables worldVars = 
			JujutsucraftaddonModVariables.WorldVariables.get(mc.f_91073_);
		return worldVars.skillTreeLocked;
	}

	private void placeButton() {
		// Converts the panel-local rect into screen coordinates by centring the window in the
		// reference size and adding the fixed content offset and top inset.
		int gx = (JujutsuMenuScreen.REF_WIDTH  - JujutsuMenuScreen.WINDOW_WIDTH)  / 2;
		int gy = (JujutsuMenuScreen.REF_HEIGHT - JujutsuMenuScreen.WINDOW_HEIGHT) / 2;
		int[] r = openRect();
		this.openTreeBtn.m_264152_(gx + 9 + r[0], gy + 50 + JujutsuMenuScreen.getContentTopInset() + r[1]);
		// Re-run every tick, so position and visibility follow layout and gamerule changes.
		boolean locked = isSkillTreeLocked();
		this.openTreeBtn.f_93624_ = !locked;
		this.openTreeBtn.f_93623_ = !locked;
	}

	@Override
	public void tick() {
		super.tick();
		if (openTreeBtn == null) return;
		placeButton();
		boolean hover = openTreeBtn.f_93624_ && openTreeBtn.m_274382_();
		// Plays only when hover starts, not on every tick while it lasts.
		if (hover && !hoverSeen) play(1.8F, 0.12F);
		hoverSeen = hover;
	}

	private void play(float pitch, float volume) {
		if (minecraft != null)
			minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12634_, pitch, volume));
	}

	private void refreshCache() {
		long now = System.currentTimeMillis();
		// lastCacheTime is set before the player checks, so a missing player is retried only after
		// another 500 ms.
		if (now - lastCacheTime < 500) return;
		lastCacheTime = now;
		if (minecraft == null) return;
		LocalPlayer player = minecraft.f_91074_;
		if (player == null) return;
		JujutsucraftaddonModVariables.PlayerVariables cap = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		// Uses the full screen's shownUnlocked set, so the counts match what that screen displays.
		Set<String> unlocked = SkillTreeFullScreen.shownUnlocked(cap.skillTreeNodes);
		List<SkillNode> allNodes = SkillTreeData.getAllNodes();
		cachedUnlocked = unlocked;
		cachedTotal = allNodes.size();
		cachedTotalUnlocked = unlocked.size();
		// Each branch streams all nodes twice; nodes whose branch is outside 0 to 3 count only
		// toward the total.
		for (int b = 0; b < 4; b++) {
			int branch = b;
			cachedBranchMax[b] = allNodes.stream().filter(n -> n.branch() == branch).count();
			cachedBranchUnlocked[b] = allNodes.stream()
				.filter(n -> n.branch() == branch && unlocked.contains(n.id()))
				.count();
		}
	}

	@Override
	public void drawContents(GuiGraphics g, int pX, int pY) {
		long now = Util.m_137550_();
		// Clearing counts makes every counter count up from 0 again after re-entry.
		if (now - lastDrawMs > 1500L) { enterAt = now; Arrays.fill(counts, null); } // screen re-entry
		lastDrawMs = now;
		super.drawContents(g, pX, pY);
	}

	@Override
	public void drawOverlay(GuiGraphics graphics, int pX, int pY, int mouseX, int mouseY) {
		// Stored relative to the content area so drawCustom can test it against the same rects it
		// draws.
		this.mouseLocalX = mouseX - pX;
		this.mouseLocalY = mouseY - pY - JujutsuMenuScreen.getContentTopInset();
	}

	@Override
	protected void drawCustom(GuiGraphics g, int x, int y) {
		if (minecraft == null || minecraft.f_91074_ == null) return;
		Font font = minecraft.f_91062_;
		int w = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH, h = JujutsuMenuScreen.getContentHeight();
	    // The backdrop overhangs each edge by 4 px.
	    InkUi.tile(g, InkUi.CRUMPLE, -4, -4, w + 8, h + 8, 256, 256);    
		
		if (isSkillTreeLocked()) {
			drawLockOverlay(g, font, w);
			return;
		}
		refreshCache();
		long now = Util.m_137550_();
		int row = -1;
		for (int b = 0; b < 4; b++) {
			int[] r = rowRect(b);
			// Rows do not overlap, so at most one matches.
			if (mouseLocalX >= r[0] && mouseLocalX < r[0] + r[2] && mouseLocalY >= r[1] && mouseLocalY < r[1] + r[3]) row = b;
		}
		// Plays only on entering a row; leaving all rows resets hoveredRow without sound.
		if (row != hoveredRow && row >= 0) play(1.9F, 0.08F);
		hoveredRow = row;
		for (int b = 0; b < 4; b++) { rowHover[b].set(b == row ? 1f : 0f, 70, Tw.OUT_CUBIC, now); drawRow(g, font, b, now); }
		drawSummary(g, font, now);
		drawPanel(g, font, now);
	}

	/** Counter that first eases in from 0, then follows value changes thereafter. */
	private float counted(int i, float value, long now) {
		// A counter created within 400 ms of entrance starts at 0 and eases up; a later one starts
		// at its value and only eases on changes.
		if (counts[i] == null) counts[i] = new Tw.V(now - enterAt < 400 ? 0f : value);
		counts[i].set(value, 300, Tw.OUT_CUBIC, now);
		return counts[i].get(now);
	}

	private int rowTextScale(Font font){
		if (!tall()) return 1;
		// Room left for label and count after padding, seal and spacing.
		int room = listW() - 16 - 16 - 4;
		for (int b=0;b<4;b++){
			// Uses max / max as the widest count the row can show, so the scale does not flip as
			// unlocks change.
			String count = cachedBranchMax[b] + " / " + cachedBranchMax[b];
		// If any branch does not fit at double size, every row falls back to scale 1 so they stay
		// consistent.
		if ((font.m_92895_(SkillTreeFullScreen.BRANCH_LABELS[b]) + font.m_92895_(count))*2 > room) return 1;
		}
		return 2;
	}

	/** Per-branch row: seal, label, count and progress stroke; hover brightens the outline. */
	private void drawRow(GuiGraphics g, Font font, int b, long now){
		int[] r = rowRect(b);
		float in = Tw.stagger(now, enterAt, b, 4, 40, 250, 180, Tw.OUT_QUINT);
		float hover = rowHover[b].get(now);
		// Rows slide in from 10 px to the right as the entrance progresses.
		int dx = Math.round((1f-in)*10f);
		int x = r[0]+dx; int y = r[1]; int w = r[2]; int h = r[3];
		int ts = rowTextScale(font);
		int pad = tall()?8:5; int barH = tall()?12:8;
		// Height of the label line, gap and bar, used to centre the block vertically in the row.
		int blockH = 8*ts + (tall()?6:3) + barH;
		int top = y + (h-blockH)/2;
		g.m_280509_(x,y,x+w,y+h, InkUi.alpha(0xFF191613, 0.9f*in));
		g.m_280637_(x,y,w,h, JujutsuMenuScreen.lerpColor(0xFF494236, 0xFFE8E0CE, hover));
		int seal = (tall()?12:9) + Math.round(2f*hover);
		SkillTreeFullScreen.sealAt(g, SkillTreeFullScreen.NODE_STAMP, x+pad+5, top+4*ts, seal, 64, SkillTreeFullScreen.BRANCH_INK[b], in, -4f);
		InkUi.scaled(g,font,SkillTreeFullScreen.BRANCH_LABELS[b], x+pad+(tall()?16:13), top, ts, InkUi.alpha(0xFFEFE9DC, in));
		float shown = counted(b, cachedBranchUnlocked[b], now);
		String count = Math.round(shown)+" / "+cachedBranchMax[b];
		InkUi.scaled(g,font,count, x+w-pad-font.m_92895_(count)*ts, top, ts, InkUi.alpha(0xFFEFE9DC, in));
		// At least 1, so an empty branch does not divide by zero.
		int max = (int)Math.max(1,cachedBranchMax[b]);
		InkUi.meter(g, STROKES[b], STROKE_TEX_W, STROKE_TEX_H, x+pad, top+8*ts+(tall()?6:3), w-2*pad, barH, shown/max * in, 0f, 0xFFE8E0CE, max);
	}

	/** Summary: unlocked nodes progress. */
	private void drawSummary(GuiGraphics g,Font font,long now){
		int x=4,w=listW(); float in=Tw.stagger(now,enterAt,4,5,40,250,180,Tw.OUT_QUINT); int dx=Math.round((1f-in)*10f);
		// Counter slot 4 holds the total.
		int ts=tall()?2:1; float shown=counted(4,cachedTotalUnlocked,now); String count=Math.round(shown)+" / "+cachedTotal;
		int top=tall()?3:2; // left label and an un-overlapped meter
		g.m_280056_(font,"Nodes Unlocked",x+2+dx,top+8*ts-8,InkUi.alpha(0xFFA89F8C,in),false);
		InkUi.scaled(g,font,count,x+w-2-font.m_92895_(count)*ts+dx,top,ts,InkUi.alpha(0xFFEFE9DC,in));
		int barY=top+8*ts+(tall()?4:2);
		// A zero total draws an empty meter instead of dividing by zero.
		InkUi.meter(g, STROKES[0], STROKE_TEX_W, STROKE_TEX_H, x+dx, barY, w, tall()?8:6, cachedTotal>0?(shown/cachedTotal * in):0f, 0f, 0xFFE8E0CE, 0);
	}

	/** Right panel: enso watermark + a view-only miniature of the tree. */
	private void drawPanel(GuiGraphics g, Font font, long now){
		int[] p = panelRect(); int[] btn = openRect();
		g.m_280509_(p[0],p[1],p[0]+p[2],p[1]+p[3], InkUi.alpha(0xFF0C0B0A, 0.8f));
		g.m_280637_(p[0],p[1],p[2],p[3], 0xFF494236);
		InkUi.corners(g,p[0],p[1],p[2],p[3],6,0xFFA89F8C);
		g.m_280056_(font, "View only", p[0]+7, p[1]+6, 0xFFA89F8C, false);
		// The miniature's diameter is limited by the panel width minus 12 and the height above the
		// button; below 56 it is not drawn.
		int top = p[1]+4, room = btn[1]-3-top, d = Math.min(p[2]-12, room);
		if (d >= 56) drawMiniTree(g, p[0]+p[2]/2, top + room/2, d, now);
		if (openTreeBtn != null && openTreeBtn.f_93624_) drawOpenButton(g,font,btn,now);
	}

	/** Miniature of the full tree — connectors, then nodes, using the full screen's layout. */
	private void drawMiniTree(GuiGraphics g,int cx,int cy,int d,long now){
		// Scales layout coordinates so MAX_RADIUS maps to d/2-4 px; with d 160 and MAX_RADIUS 200,
		// s = 76/200 = 0.38.
		float s = (d/2f - 4f) / SkillTreeFullScreen.MAX_RADIUS;
		int th = Math.max(2, d/64), dot = Math.max(5, d/24), sealSize = Math.max(7, d/16);
		InkUi.image(g, ENSO, cx-d/2, cy-d/2, d, d, 128,128, 0.91f, 0.88f, 0.81f, 0.05f);
		List<SkillNode> nodes = SkillTreeData.getAllNodes();
		for(SkillNode n : nodes){
			// Nodes with no position in the full screen's layout are skipped.
			int[] p = SkillTreeFullScreen.layout().get(n.id()); if(p==null) continue;
			float in = Tw.stagger(now, enterAt, n.tier(), 6, 30, 250, 180, Tw.OUT_QUINT);
			// Nodes without a prerequisite start their connector at the centre.
			int[] from = n.prerequisiteId()==null?null:SkillTreeFullScreen.layout().get(n.prerequisiteId());
			float fx = from==null?0:from[0]*s, fy = from==null?0:from[1]*s;
			int rgb = cachedUnlocked.contains(n.id()) ? 0xFFE8E0CE
					: JujutsuMenuScreen.lerpColor(MINI_LINE_RGB, SkillTreeFullScreen.BRANCH_INK[n.branch()], rowHover[n.branch()].get(now));
			// The connector grows from the prerequisite toward the node as its tier's entrance
			// progresses.
			SkillTreeFullScreen.inkLine(g, cx+fx, cy+fy, cx+fx+(p[0]*s-fx)*in, cy+fy+(p[1]*s-fy)*in, th, rgb, 1f);
		}
		for(SkillNode n : nodes){
			int[] p = SkillTreeFullScreen.layout().get(n.id()); if(p==null) continue;
			// A node is drawn only once its tier's connector is at least 95% in.
			float in = Tw.stagger(now, enterAt, n.tier(), 6, 30, 250, 180, Tw.OUT_QUINT); if(in < 0.95f) continue;
			int nx = cx + Math.round(p[0]*s), ny = cy + Math.round(p[1]*s);
			float hover = rowHover[n.branch()].get(now); // nodes brighten with their branch row
			// Locked nodes with a prerequisite show a plain disc; unlocked nodes and roots show
			// the branch-coloured stamp.
			if (n.prerequisiteId()!=null && !cachedUnlocked.contains(n.id()))
				SkillTreeFullScreen.sealAt(g, SkillTreeFullScreen.NODE_DISC, nx, ny, dot, 64, JujutsuMenuScreen.lerpColor(0xFFA89F8C, 0xFFEFE9DC, hover), 1f, 0f);
			else SkillTreeFullScreen.sealAt(g, SkillTreeFullScreen.NODE_STAMP, nx, ny, sealSize + Math.round(2f*hover), 64, SkillTreeFullScreen.BRANCH_INK[n.branch()], 1f, 0f);
		}
	}

	private void drawOpenButton(GuiGraphics g,Font font,int[] r,long now){
		btnHover.set(openTreeBtn.m_274382_()?1f:0f,70,Tw.OUT_CUBIC,now); float hover = btnHover.get(now);
		// The button lifts 1 px at full hover.
		int y = r[1] - Math.round(hover);
		InkUi.paper(g, r[0], y, r[2], r[3], 0.86f + 0.14f*hover);
		String label = Component.m_237115_("jjku.skill_tree_tab.button_open").getString();
		int arrowW = font.m_92895_("\u2192") + 5;
		// Label and arrow are centred together, with a 5 px gap; the arrow slides 2 px right on
		// hover.
		int tx = r[0] + (r[2] - font.m_92895_(label) - arrowW)/2, ty = y + (r[3]-8)/2;
		g.m_280056_(font,label,tx,ty,0xFF0C0B0A,false);
		g.m_280056_(font,"\u2192", tx + font.m_92895_(label) + 5 + Math.round(2f*hover), ty,0xFF0C0B0A,false);
	}
	
	/** Aesthetic lock overlay with parchment panel. */
	private void drawLockOverlay(GuiGraphics g, Font font, int w) {
		int h = JujutsuMenuScreen.getContentHeight();
		String line1 = "SKILL TREE LOCKED";
		String line2 = "Gamerule jjkuSkillTreeEnabled is set to false";
		String line3 = "Enable with: /gamerule jjkuSkillTreeEnabled true";
		int w1 = font.m_92895_(line1), w2 = font.m_92895_(line2), w3 = font.m_92895_(line3);
		// The panel fits the widest line plus 12 px on each side.
		int panelW = Math.max(Math.max(w1, w2), w3) + 24;
		int panelH = 56;
		int panelX = (w - panelW) / 2;
		int panelY = (h - panelH) / 2;
		InkUi.paper(g, panelX, panelY, panelW, panelH, 1f);
			g.m_280056_(font, line1, (w - w1) / 2, panelY + 8, 0xFF0C0B0A, false);
		g.m_280056_(font, line2, (w - w2) / 2, panelY + 24, 0xFF5A5246, false);
		g.m_280056_(font, line3, (w - w3) / 2, panelY + 38, 0xFF5A5246, false);
	}
}
