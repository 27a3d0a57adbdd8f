/*
 * Shows the skill tree tab of the jujutsu menu: a summary of unlocked nodes per branch and a
 * button that opens the full-screen tree. The world's skillTreeLocked flag decides between two
 * modes: when set, drawCustom paints a chained lock panel and tick hides and disables the button;
 * otherwise the info panel is drawn. Node counts come from parsing the player's skillTreeNodes
 * string through SkillTreeData, rebuilt at most every 500 ms by refreshCache. drawContents records
 * the tab's on-screen origin, which tick then uses to keep the button centred near the bottom of
 * the content area.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.SkillTreeData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Items;

public class SkillTreeTab extends JJKTab {
    /**
     * Translated title shared by every instance; passed to the base tab together with an item
     * stack icon and false.
     */
    private static final Component TITLE = Component.m_237115_("jjku.skill_tree_tab.title");

    /**
     * Created in addWidgets; stays null until then, which tick checks before repositioning it.
     */
    private Button openTreeBtn;

    /**
     * Last origin passed to drawContents, read by tick to place the button; both stay 0 until the
     * first draw.
     */
    private int renderOriginX;
    private int renderOriginY;

    public SkillTreeTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType type, int no, int top) {
        super(minecraft, screen, type, no, top,
                Items.f_42799_.m_7968_(),
                TITLE, false);
    }

    @Override
    public Component getSubtitle() {
        return Component.m_237115_("jjku.skill_tree_tab.subtitle");
    }

    @Override
    public Component getStatusText() {
        // Returns a placeholder component when there is no client or local player, so the tab can
        // be asked before a player exists.
        if (minecraft == null) return Component.m_237119_();
        LocalPlayer p = minecraft.f_91074_;
        if (p == null) return Component.m_237119_();

        // Falls back to a fresh PlayerVariables when the capability is absent, which gives the
        // counts of a player with no stored nodes.
        JujutsucraftaddonModVariables.PlayerVariables vars = p.getCapability(
                JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null
        ).orElse(new JujutsucraftaddonModVariables.PlayerVariables());

        var unlocked = SkillTreeData.parseUnlocked(vars.skillTreeNodes);
        int sp = SkillTreeData.totalSpentSP(unlocked);
        return Component.m_237113_("SP Spent: " + sp);
    }

    @Override
    public Component getHintText() {
        return Component.m_237115_("jjku.skill_tree_tab.hint");
    }

    @Override
    public void drawContents(GuiGraphics pGuiGraphics, int pX, int pY) {
        this.renderOriginX = pX;
        this.renderOriginY = pY;
        super.drawContents(pGuiGraphics, pX, pY);
    }

    /**
     * Treats a missing client level as unlocked, so only a loaded world can lock the tree.
     */
    private static boolean isSkillTreeLocked() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return false;
        }
        var ws = com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables.WorldVariables.get(mc.f_91073_);
        return ws.skillTreeLocked;
    }

    @Override
    public void addWidgets() {
        // Created at 0,0 with a 140x24 size; tick moves it every tick, so the initial position is
        // never seen.
        openTreeBtn = Button.m_253074_(
                Component.m_237115_("jjku.skill_tree_tab.button_open"),
                b -> {
                    // The lock is checked again on click, because the world flag can change
                    // between the last tick and the press.
                    if (isSkillTreeLocked()) return;
                    if (minecraft != null && minecraft.f_91074_ != null) {
                        minecraft.m_91152_(new SkillTreeFullScreen()); // fullscreen skilltree
                    }
                }
        ).m_252987_(0, 0, 140, 24).m_253136_();

        addRenderableWidget(openTreeBtn);
    }

    @Override
    public void tick() {
        super.tick();
        if (openTreeBtn == null) return;

        // Centres the 140-pixel button horizontally; for example an inside width of 252 gives an
        // offset of (252 - 140) / 2 = 56. Vertically it sits 32 pixels above the content bottom,
        // leaving 8 pixels below the 24-pixel button.
        int cx = renderOriginX + (JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 140) / 2;
        int cy = renderOriginY + JujutsuMenuScreen.getContentHeight() - 32;
        openTreeBtn.m_264152_(cx, cy);

        // hide and disable if locked (the render overlay handles the rest)
        boolean locked = isSkillTreeLocked();
        openTreeBtn.f_93624_ = !locked; // visible flag
        openTreeBtn.f_93623_ = !locked; // active flag
    }

    /** Cache fields, refreshed at most every 500 ms. */
    private long[] cachedBranchUnlocked = new long[4];
    /**
     * Indexed by branch number 0 to 3, matching BNAME and BCOL in drawCustom.
     */
    private long[] cachedBranchMax = new long[4];
    private int cachedTotalUnlocked;
    private int cachedTotal;
    private long lastCacheTime;

    /**
     * Rebuilds the counts only when 500 ms have passed since the last attempt. The timestamp is
     * stored before the null checks, so a missing player also waits another 500 ms.
     */
    private void refreshCache() {
        long now = System.currentTimeMillis();
        if (now - lastCacheTime < 500) return;
        lastCacheTime = now;

        if (minecraft == null) return;
        LocalPlayer pl = minecraft.f_91074_;
        if (pl == null) return;

        var vars = pl.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        var unlocked = SkillTreeData.parseUnlocked(vars.skillTreeNodes);
        var all = SkillTreeData.getAllNodes();
        cachedTotal = all.size();
        // Counts every parsed unlocked id, whereas the per-branch figures below count only ids
        // that match a node in getAllNodes.
        cachedTotalUnlocked = unlocked.size();

        // Nodes whose branch is outside 0 to 3 count toward cachedTotal but toward no branch line.
        for (int b = 0; b < 4; ++b) {
            final int branch = b;
            cachedBranchMax[b] = all.stream().filter(n -> n.branch() == branch).count();
            cachedBranchUnlocked[b] = all.stream()
                    .filter(n -> n.branch() == branch && unlocked.contains(n.id())).count();
        }
    }

    @Override
    protected void drawCustom(GuiGraphics g, int absX, int absY) {
        if (minecraft == null) return;
        LocalPlayer pl = minecraft.f_91074_;
        if (pl == null) return;

        Font font = minecraft.f_91062_;
        int w = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;

        // The lock overlay replaces the info panel completely, and the method returns before
        // refreshCache runs.
        if (isSkillTreeLocked()) {
            drawLockOverlay(g, font, w);
            return;
        }

        // ---- Info panel (refreshed from cache) ----
        refreshCache();
        JujutsuMenuScreen.renderPanel(g, 4, 2, w - 8, 22, 0xC0121821, 0xFF334055, 0xFF22AA66);
        JujutsuMenuScreen.drawGlowString(g, font,
                Component.m_237113_("SKILL TREE"), 10, 6, 0xFFF4E6BC);
        JujutsuMenuScreen.drawGlowString(g, font,
                Component.m_237113_("Nodes Unlocked: " + cachedTotalUnlocked + " / " + cachedTotal),
                8, 30, 0xFF9AD0FF);

        // Per-branch breakdown
        String[] BNAME = {"Offense", "Defense", "Technique", "Mastery"};
        int[] BCOL     = {0xFFFF4444, 0xFF44AAFF, 0xFF44FF44, 0xFFFFAA44};
        // Branch lines start at y 48 and are spaced 14 pixels apart, so the four branches sit at
        // 48, 62, 76 and 90.
        int by = 48;
        for (int b = 0; b < 4; ++b) {
            JujutsuMenuScreen.drawGlowString(g, font,
                    Component.m_237113_(BNAME[b] + ": " + cachedBranchUnlocked[b] + "/" + cachedBranchMax[b]),
                    8, by, BCOL[b]);
            by += 14;
        }
    }

    /**
     * Darkens the whole content area, tiles a chain glyph over it, crosses it with two diagonal
     * chain bars, and centres a three-line message panel.
     */
    private void drawLockOverlay(GuiGraphics g, Font font, int w) {
        int h = JujutsuMenuScreen.getContentHeight();
        g.m_280509_(0, 0, w, h, 0xE6000000);

        String chainGlyph = "\u26d3";
        int glyphW = font.m_92895_(chainGlyph);
        int glyphH = font.f_92710_;
        // Tile spacing is the glyph size plus 4, but at least 14 pixels in each direction.
        int stepX = Math.max(glyphW + 4, 14);
        int stepY = Math.max(glyphH + 4, 14);

        for (int y = 2; y < h; y += stepY) {
            // Odd rows shift by half a step: with stepY 14, y 2 gives row 0 (no offset) and y 16
            // gives row 1, shifted by stepX / 2.
            int rowOffset = ((y / stepY) % 2 == 0) ? 0 : stepX / 2;
            for (int x = 2 + rowOffset; x < w; x += stepX) {
                g.m_280056_(font, chainGlyph, x, y, 0x55FFFFFF, false);
            }
        }

        // One bar runs from the top-left corner to the bottom-right, the other from the top-right
        // corner to the bottom-left.
        drawChainBar(g, 0, 0, w, h, 0xFF6B5A34, 0xFF3E341E);
        drawChainBar(g, w, 0, 0, h, 0xFF6B5A34, 0xFF3E341E);

        String line1 = "SKILL TREE LOCKED";
        String line2 = "Gamerule jjkuSkillTreeEnabled is set to false";
        String line3 = "Enable with: /gamerule jjkuSkillTreeEnabled true";
        int w1 = font.m_92895_(line1);
        int w2 = font.m_92895_(line2);
        int w3 = font.m_92895_(line3);
        // The panel is 24 pixels wider than the widest line. Each line is then centred on the full
        // width, so they all fall inside it.
        int panelW = Math.max(Math.max(w1, w2), w3) + 24;
        int panelH = 56;
        int panelX = (w - panelW) / 2;
        int panelY = (h - panelH) / 2;
        g.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, 0xEE100608);
        g.m_280637_(panelX, panelY, panelW, panelH, 0xFFAA2222);
        g.m_280637_(panelX + 1, panelY + 1, panelW - 2, panelH - 2, 0xFF551111);

        int y1 = panelY + 8;
        int y2 = panelY + 24;
        int y3 = panelY + 38;
        g.m_280056_(font, line1, (w - w1) / 2, y1, 0xFFFF4444, false);
        g.m_280056_(font, line2, (w - w2) / 2, y2, 0xFFFFFFFF, false);
        g.m_280056_(font, line3, (w - w3) / 2, y3, 0xFFAAAAAA, false);
    }

    /**
     * Walks a Bresenham line from (x0,y0) to (x1,y1) and, on every second step, stamps a 6x6 edge
     * square with a 4x4 core square centred on the point.
     */
    private static void drawChainBar(GuiGraphics g, int x0, int y0, int x1, int y1, int core, int edge) {
        int dx = Math.abs(x1 - x0), dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
        int err = dx - dy, x = x0, y = y0, step = 0;
        while (true) {
            if (((step++) % 2) == 0) {
                g.m_280509_(x - 3, y - 3, x + 3, y + 3, edge);
                g.m_280509_(x - 2, y - 2, x + 2, y + 2, core);
            }
            if (x == x1 && y == y1) break;
            int e2 = 2 * err;
            if (e2 > -dy) { err -= dy; x += sx; }
            if (e2 < dx)  { err += dx; y += sy; }
            // Cap on the walk length; it stops drawing before reaching the end point on lines
            // longer than about 20000 steps.
            if (step > 20000) break;
        }
    }
}
