/*
 * Draws and drives a pannable, full-screen skill tree. Each frame it reads the local player's
 * stored skill-tree string and level values and lays every node out on four arms around the screen
 * centre. It then paints halos, prerequisite lines, nodes, branch badges, a top bar, an info panel
 * for the selected node and, when the world flag is set, a lock overlay over all of it. The render
 * pass records which node is under the cursor, and the click handler reads that value, so input
 * always acts on the last drawn frame. One click selects a node, a second click on it asks the
 * server to unlock it, and dragging empty space moves a target pan that the camera eases toward.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.SkillTreeUnlockMessage;
import com.fensafen.jujutsucraftaddon.util.SkillNode;
import com.fensafen.jujutsucraftaddon.util.SkillTreeData;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

public class SkillTreeFullScreen extends Screen {

    // ── Visual constants ───────────────────────────────────────────────────
    private static final int NODE_R       = 14;
    /**
     * Distance between successive tiers along a branch arm, in pixels.
     */
    private static final int TIER_SPACING = 88;
    /**
     * Gap from the centre to the start of each arm; see getNodeX and getNodeY for how it combines
     * with tier spacing.
     */
    private static final int BRANCH_OFFSET = 110;
    private static final int MAX_LABEL_W  = 78;

    // Branch colours [dark, bright]
    private static final int[] BRANCH_COLORS        = {0xFF884422, 0xFF224488, 0xFF228844, 0xFF7722AA};
    private static final int[] BRANCH_COLORS_BRIGHT = {0xFFFF6633, 0xFF4499FF, 0xFF44FF88, 0xFFBB44FF};
    private static final String[] BRANCH_LABELS     = {"Offense", "Defense", "Technique", "Mastery"};

    // ── Camera ─────────────────────────────────────────────────────────────
    private float  panX = 0, panY = 0;
    /**
     * The pan eases toward these targets; dragging only ever writes the targets.
     */
    private float  targetPanX = 0, targetPanY = 0;
    private boolean isDragging = false;
    /**
     * Stored as mouse position minus target pan at press time, so the target stays at the same
     * offset from the cursor while dragging.
     */
    private double  dragStartX, dragStartY;

    // ── Selection state ────────────────────────────────────────────────────
    private String hoveredNodeId  = null;
    private String selectedNodeId = null;

    public SkillTreeFullScreen() {
        super(Component.m_237113_("Skill Tree"));
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Render
    // ─────────────────────────────────────────────────────────────────────────
    @Override
    public void m_88315_(@NotNull GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Background is drawn first, then the starfield repaints the whole screen in an opaque
        // colour above it.
        this.m_280273_(g);
        renderStarfield(g);

        Minecraft mc = this.f_96541_;
        if (mc == null || mc.f_91074_ == null) return;

        // Falls back to a fresh default PlayerVariables when the capability is absent, so the
        // screen still renders with default values.
        JujutsucraftaddonModVariables.PlayerVariables cap = mc.f_91074_
            .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftaddonModVariables.PlayerVariables());

        Set<String> unlocked = SkillTreeData.parseUnlocked(cap.skillTreeNodes);
        List<SkillNode> nodes = SkillTreeData.getAllNodes();

        // Smooth camera
        panX += (targetPanX - panX) * 0.18f;
        panY += (targetPanY - panY) * 0.18f;
        // Screen centre shifted by the truncated pan; every node position below is added to this.
        int cx = this.f_96543_ / 2 + (int) panX;
        int cy = this.f_96544_ / 2 + (int) panY;

        // Cleared before the node loop so a frame with no node under the cursor leaves it null and
        // a click starts a drag instead.
        hoveredNodeId = null;

        // ── 1. Behind-node glow halos ──────────────────────────────────────
        for (SkillNode node : nodes) {
            // The & runs before the |, so the RGB of the dark branch colour is kept and alpha
            // becomes 0x0C, a faint halo 6 px wider than the node.
            int bc   = BRANCH_COLORS[node.branch()] & 0x00FFFFFF | 0x0C000000;
            int nx   = cx + getNodeX(node);
            int ny   = cy + getNodeY(node);
            fillCircle(g, nx, ny, NODE_R + 6, bc);
        }

        // ── 2. Prerequisite lines ──────────────────────────────────────────
        for (SkillNode node : nodes) {
            if (node.prerequisiteId() == null) continue;
            SkillNode prereq = SkillTreeData.getNode(node.prerequisiteId());
            // A prerequisite id with no matching node draws no line rather than failing.
            if (prereq == null) continue;

            int x1 = cx + getNodeX(prereq), y1 = cy + getNodeY(prereq);
            int x2 = cx + getNodeX(node),   y2 = cy + getNodeY(node);

            boolean prereqUnlocked = unlocked.contains(prereq.id());
            boolean nodeUnlocked   = unlocked.contains(node.id());
            int lineColor;
            // Fully opaque bright line once the node is owned, half-transparent (alpha 0x88) when
            // only its prerequisite is owned, otherwise a fixed dim colour.
            if (nodeUnlocked)
                lineColor = (BRANCH_COLORS_BRIGHT[node.branch()] & 0x00FFFFFF) | 0xFF000000;
            else if (prereqUnlocked)
                lineColor = (BRANCH_COLORS_BRIGHT[node.branch()] & 0x00FFFFFF) | 0x88000000;
            else
                lineColor = 0xFF2A2E40;   // dim – prereq locked

            // Lines are drawn before nodes so node fills cover their ends.
            drawThickLine(g, x1, y1, x2, y2, lineColor, nodeUnlocked ? 2 : 1);
        }

        // ── 3. Nodes ───────────────────────────────────────────────────────
        for (SkillNode node : nodes) {
            int nx = cx + getNodeX(node);
            int ny = cy + getNodeY(node);
            boolean isUnlocked = unlocked.contains(node.id());
            // A square hit test of NODE_R + 3 px either side of the centre, not a circle, so
            // corners of the 34 px box also count as hover.
            boolean isHovered  = Math.abs(mouseX - nx) <= NODE_R + 3
                              && Math.abs(mouseY - ny) <= NODE_R + 3;
            boolean isSelected = node.id().equals(selectedNodeId);
            // Already owned nodes skip the canUnlock check, so they never get the "can unlock"
            // border.
            boolean canUnlock  = !isUnlocked &&
                SkillTreeData.canUnlock(node, unlocked, getAvailableSP(cap, unlocked));

            if (isHovered) hoveredNodeId = node.id();

            int branchBright = BRANCH_COLORS_BRIGHT[node.branch()];
            int branchDark   = BRANCH_COLORS[node.branch()];

            // Outer glow for unlocked / selected
            if (isUnlocked || isSelected) {
                long t = System.currentTimeMillis();
                // The sine term maps to 0..1, giving selected nodes an alpha pulsing between 60
                // and 160; unlocked but unselected nodes use a fixed alpha of 40 and ignore the
                // pulse.
                float pulse = isSelected ? (float)(Math.sin(t * 0.005) * 0.5 + 0.5) : 0.6f;
                int glowA = isSelected ? (int)(60 + pulse * 100) : 40;
                fillCircle(g, nx, ny, NODE_R + 4, (glowA << 24 | (branchBright & 0x00FFFFFF)));
            }

            // Fill
            int fill = isUnlocked
                ? (branchDark & 0x00FFFFFF) | 0xEE000000
                : (isHovered ? 0xCC1E2A38 : 0xAA141820);
            // Owned nodes take the dark branch colour at alpha 0xEE; others use a fixed grey that
            // lightens when hovered.
            fillCircle(g, nx, ny, NODE_R, fill);

            // Inner translucent highlight
            fillCircle(g, nx, ny - 4, 4, isUnlocked ? 0x22FFFFFF : 0x14FFFFFF);

            // Border
            int border;
            // First match wins: selected, then unlocked, then affordable, then hovered, then the
            // default edge.
            if (isSelected)       border = 0xFFFFFF33;
            else if (isUnlocked)  border = branchBright;
            else if (canUnlock)   border = (branchBright & 0x00FFFFFF) | 0xAA000000;
            else if (isHovered)   border = 0xFF5577AA;
            else                  border = 0xFF2C3448;
            // Selected and unlocked nodes get a two-pixel ring, drawn as two rings of radius 14
            // and 13.
            drawCircleOutline(g, nx, ny, NODE_R, border, isSelected || isUnlocked ? 2 : 1);

            // Checkmark for unlocked
            if (isUnlocked)
                g.m_280137_(this.f_96547_, "✓", nx, ny - this.f_96547_.f_92710_ / 2,
                    0xFFFFFFFF);

            // Label below node (centered, clamped)
            String label = this.f_96547_.m_92834_(node.name(), MAX_LABEL_W);
            // Width of the label after it has been cut to at most MAX_LABEL_W pixels; it centres
            // the pill and the text on the node.
            int lw = this.f_96547_.m_92895_(label);
            int labelColor = isUnlocked ? branchBright
                           : isHovered  ? 0xFFCCDDFF
                           :              0xFF8899AA;
            // Shadow pill
            g.m_280509_(nx - lw / 2 - 2, ny + NODE_R + 3, nx + lw / 2 + 2, ny + NODE_R + 13,
                   0x88000000);
            // Text starts 1 px below the pill top, inside the 10 px pill.
            g.m_280056_(this.f_96547_, label, nx - lw / 2, ny + NODE_R + 4, labelColor, false);
        }

        // ── 4. Branch labels ───────────────────────────────────────────────
        // Count unlocked per branch
        int[] branchUnlockedCount = new int[4];
        // The array size 4 matches the four branch colour and label entries.
        for (SkillNode node : nodes)
            if (unlocked.contains(node.id())) branchUnlockedCount[node.branch()]++;

        // Offense sits to the right of centre and Defense to the left (shifted a further 50 px so
        // its text stays left of its arm). Technique and Mastery are above and below, placed two
        // tier steps past the first node of their vertical arms.
        drawBranchLabel(g, cx + BRANCH_OFFSET + 44, cy - 26, 0, branchUnlockedCount[0]);
        drawBranchLabel(g, cx - BRANCH_OFFSET - 44 - 50, cy - 26, 1, branchUnlockedCount[1]);
        drawBranchLabel(g, cx - 25, cy - BRANCH_OFFSET - 2*TIER_SPACING - 16, 2, branchUnlockedCount[2]);
        drawBranchLabel(g, cx - 25, cy + BRANCH_OFFSET + 2*TIER_SPACING + 6, 3, branchUnlockedCount[3]);

        // ── 5. Top HUD bar ────────────────────────────────────────────────
        g.m_280509_(0, 0, this.f_96543_, 36, 0xCC080C14);
        // A one-pixel line along the bottom edge of the 36 px bar.
        g.m_280509_(0, 35, this.f_96543_, 36, 0x88334466);

        g.m_280137_(this.f_96547_, "✦  SKILL TREE  ✦", this.f_96543_ / 2, 6, 0xFFE8D8A0);

        // Computed again here, using the same formula as the per-node canUnlock check above.
        int sp = getAvailableSP(cap, unlocked);
        String spStr = "Available SP: " + sp;
        g.m_280056_(this.f_96547_, spStr, 14, 8, sp > 0 ? 0xFF88FF88 : 0xFF888888, false);
        g.m_280056_(this.f_96547_, "ESC to close  |  Drag to pan  |  Click node to select",
            14, 22, 0xFF556677, false);

        // ── 6. Bottom info panel ──────────────────────────────────────────
        if (selectedNodeId != null) {
            // Only drawn when a node is selected; drawInfoPanel also returns early if the id no
            // longer matches a node.
            drawInfoPanel(g, cap, unlocked);
        }

        // ── 7. Lock overlay (drawn last, on top of everything) ────────────
        if (isSkillTreeLocked()) drawLockOverlay(g);
    }

    // ── Lock check helper ──────────────────────────────────────────────────
    private static boolean isSkillTreeLocked() {
        // Reads the global client instance rather than the screen's field, because this method is
        // static.
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // With no level loaded the tree counts as unlocked.
        if (mc.f_91073_ == null) return false;
        return JujutsucraftaddonModVariables.WorldVariables.get(mc.f_91073_).skillTreeLocked;
    }

    // ── Lock overlay: chain pattern + centered lock panel ──────────────────
    private void drawLockOverlay(GuiGraphics g) {
        // Very dark tint over everything
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xDD050507);

        // Chain glyph grid in alternating colours
        String chain = "⛓";
        int step = 22;
        for (int yy = 4; yy < this.f_96544_; yy += step) {
            for (int xx = 4; xx < this.f_96543_; xx += step) {
                // Colour alternates on the parity of the grid cell, giving a checkerboard of two
                // chain tints.
                int color = ((xx / step + yy / step) % 2 == 0) ? 0xFFAA8844 : 0xFF553311;
                g.m_280056_(this.f_96547_, chain, xx, yy, color, false);
            }
        }

        // Central lock panel
        String title = "⛓  SKILL TREE LOCKED  ⛓";
        String hint  = "/gamerule jjkuSkillTreeEnabled true";
        // Box is 40 px wider than the longer of the two strings, then centred on the screen.
        int boxW = Math.max(this.f_96547_.m_92895_(title), this.f_96547_.m_92895_(hint)) + 40;
        int boxH = 56;
        int boxX = (this.f_96543_  - boxW) / 2;
        int boxY = (this.f_96544_ - boxH) / 2;

        // Drop shadow
        g.m_280509_(boxX + 4, boxY + 4, boxX + boxW + 4, boxY + boxH + 4, 0x88000000);
        // Main panel background
        g.m_280509_(boxX, boxY, boxX + boxW, boxY + boxH, 0xEE100000);
        g.m_280509_(boxX + 1, boxY + 1, boxX + boxW - 1, boxY + boxH - 1, 0xCC1A0606);
        // Border
        g.m_280637_(boxX, boxY, boxW, boxH, 0xFFCC2222);
        // A second, darker border inset by one pixel inside the red one.
        g.m_280637_(boxX + 1, boxY + 1, boxW - 2, boxH - 2, 0xFF441111);
        // Accent top bar
        g.m_280509_(boxX, boxY, boxX + boxW, boxY + 3, 0xFFFF4444);

        int titleX = boxX + (boxW - this.f_96547_.m_92895_(title)) / 2;
        int hintX  = boxX + (boxW - this.f_96547_.m_92895_(hint))  / 2;
        g.m_280056_(this.f_96547_, title, titleX, boxY + 12, 0xFFFF6644, true);
        g.m_280056_(this.f_96547_, hint,  hintX,  boxY + 32, 0xFFAAAAAA, false);
    }

    // ── Branch label badge ─────────────────────────────────────────────────
    private void drawBranchLabel(GuiGraphics g, int x, int y, int branch, int count) {
        String label = BRANCH_LABELS[branch];
        int bright = BRANCH_COLORS_BRIGHT[branch];
        int lw = this.f_96547_.m_92895_(label);
        // The count suffix is shown only when at least one node of the branch is owned.
        String counter = count > 0 ? " [" + count + "]" : "";
        // Dark background pill
        g.m_280509_(x - 4, y - 2, x + lw + this.f_96547_.m_92895_(counter) + 4, y + this.f_96547_.f_92710_ + 2,
               0xAA0A0E18);
        // Outline
        g.m_280637_(x - 4, y - 2, lw + this.f_96547_.m_92895_(counter) + 8, this.f_96547_.f_92710_ + 4,
               (bright & 0x00FFFFFF) | 0x66000000);
        g.m_280056_(this.f_96547_, label, x, y, bright, true);
        if (!counter.isEmpty())
            g.m_280056_(this.f_96547_, counter, x + lw, y,
                (bright & 0x00FFFFFF) | 0xAA000000, false);
    }

    // ── Bottom info panel ──────────────────────────────────────────────────
    private void drawInfoPanel(GuiGraphics g, JujutsucraftaddonModVariables.PlayerVariables cap, Set<String> unlocked) {
        SkillNode sel = SkillTreeData.getNode(selectedNodeId);
        if (sel == null) return;

        // Fixed 340 by 72 panel, centred horizontally and placed 12 px above the bottom edge.
        int pw = 340, ph = 72;
        int px = (this.f_96543_ - pw) / 2, py = this.f_96544_ - ph - 12;
        int branchBright = BRANCH_COLORS_BRIGHT[sel.branch()];

        // Drop shadow
        g.m_280509_(px + 3, py + 3, px + pw + 3, py + ph + 3, 0x88000000);
        // Panel bg
        g.m_280509_(px, py, px + pw, py + ph, 0xEE080D18);
        g.m_280509_(px + 1, py + 1, px + pw - 1, py + ph - 1, 0xCC0D1422);
        // Coloured top bar
        g.m_280509_(px, py, px + pw, py + 3, (branchBright & 0x00FFFFFF) | 0xFF000000);
        // Border
        g.m_280637_(px, py, pw, ph, (branchBright & 0x00FFFFFF) | 0x88000000);

        boolean isUnlocked = unlocked.contains(sel.id());
        // canUnlock is called even for owned nodes; the status chain below checks isUnlocked
        // first, so that result only matters for nodes not yet owned.
        boolean canUnlock  = SkillTreeData.canUnlock(sel, unlocked, getAvailableSP(cap, unlocked));

        // Name + cost on one line
        String costStr = sel.cost() == 0 ? "(Free)" : sel.cost() + " SP";
        String header  = sel.name() + "  —  Cost: " + costStr;
        g.m_280056_(this.f_96547_, header, px + 12, py + 8, 0xFFFFEECC, true);

        // Description
        g.m_280056_(this.f_96547_, sel.description(), px + 12, py + 24, 0xFF99AABB, false);

        // Status line
        String status;
        int statusColor;
        // Status priority: owned, affordable, missing prerequisite, then the SP shortfall as the
        // remaining case.
        if (isUnlocked) {
            status = "✓ Unlocked"; statusColor = 0xFF66FF88;
        } else if (canUnlock) {
            status = "▶ Click again to unlock"; statusColor = 0xFFFFDD55;
        } else if (sel.prerequisiteId() != null && !unlocked.contains(sel.prerequisiteId())) {
            SkillNode prereq = SkillTreeData.getNode(sel.prerequisiteId());
            // Falls back to the raw prerequisite id when that id has no node.
            status = "🔒 Requires: " + (prereq != null ? prereq.name() : sel.prerequisiteId());
            statusColor = 0xFFDD6655;
        } else {
            status = "🔒 Not enough SP (" + getAvailableSP(cap, unlocked) + " / " + sel.cost() + ")";
            statusColor = 0xFFDD6655;
        }
        g.m_280056_(this.f_96547_, status, px + 12, py + 48, statusColor, false);

        // Branch badge on right
        String branchTag = "[ " + BRANCH_LABELS[sel.branch()] + " ]";
        // Right-aligned 12 px from the panel edge, on the same row as the header.
        int btW = this.f_96547_.m_92895_(branchTag);
        g.m_280056_(this.f_96547_, branchTag, px + pw - btW - 12, py + 8,
            (branchBright & 0x00FFFFFF) | 0xBB000000, false);
    }

    // ── Starfield background ────────────────────────────────────────────────
    private void renderStarfield(GuiGraphics g) {
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xFF05080F);
        // Positions change once every 8 seconds, so the stars hop rather than drift.
        long t = System.currentTimeMillis() / 8000L;
        for (int i = 0; i < 20; i++) {
            // Spreads 20 stars by multiplying the index by large constants; the double modulo
            // keeps the result in 0..width-1. For example, i = 1 and width 400 at t = 0 gives 7919
            // % 400 = 319.
            int sx = (int)(((i * 7919L + t * 3) % this.f_96543_  + this.f_96543_)  % this.f_96543_);
            int sy = (int)(((i * 6271L + t * 2) % this.f_96544_ + this.f_96544_) % this.f_96544_);
            // Alpha steps through 20, 32, 44, 56, 68 as i % 5 goes 0 to 4.
            int alpha = 20 + (i % 5) * 12;
            g.m_280509_(sx, sy, sx + 1, sy + 1, (alpha << 24) | 0xAABBCC);
        }
    }

    // ── Layout ─────────────────────────────────────────────────────────────
    private int getNodeX(SkillNode n) {
        // Horizontal arms start one tier step past the offset, e.g. tier 0 of branch 0 sits at x =
        // 110 + 88 = 198 and branch 1 at -198.
        int d = (n.tier() + 1) * TIER_SPACING;
        return switch (n.branch()) {
            case 0 -> BRANCH_OFFSET + d;
            case 1 -> -BRANCH_OFFSET - d;
            // Vertical branches 2 and 3 stay on the centre column.
            default -> 0;
        };
    }

    private int getNodeY(SkillNode n) {
        return switch (n.branch()) {
            // Vertical arms start at the offset itself, e.g. tier 0 of branch 2 at y = -110 and
            // tier 1 at -198.
            case 2 -> -BRANCH_OFFSET - (n.tier()) * TIER_SPACING;
            case 3 ->  BRANCH_OFFSET + (n.tier()) * TIER_SPACING;
            default -> 0;
        };
    }

    /**
     * Total SP is Level plus five per rebirth plus an integer bonus from persistent data, minus
     * what the owned nodes cost, floored at zero. For example, Level 10, rebirth 2 and bonus 3
     * give 23, and spending 8 leaves 15.
     */
    private int getAvailableSP(JujutsucraftaddonModVariables.PlayerVariables cap, Set<String> unlocked) {
        int bonusSP = 0;
        Minecraft mc = this.f_96541_;
        if (mc != null && mc.f_91074_ != null)
            bonusSP = mc.f_91074_.getPersistentData().m_128451_("jjku_bonus_sp");
        int total =(int)(cap.Level + cap.rebirthLevel * 5) + bonusSP;
        return Math.max(0, total - SkillTreeData.totalSpentSP(unlocked));
    }

    // ── Input ──────────────────────────────────────────────────────────────
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // When locked, clicks are consumed so nothing behind the overlay reacts.
        if (isSkillTreeLocked()) return true;
        if (button == 0) {
            // hoveredNodeId comes from the last render, so a click selects whatever node was drawn
            // under the cursor then.
            if (hoveredNodeId != null) {
                // A second click on the already selected node attempts the unlock; clicking a
                // different node only moves the selection.
                if (hoveredNodeId.equals(selectedNodeId))
                    tryUnlock(selectedNodeId);
                else
                    selectedNodeId = hoveredNodeId;
                return true;
            }
            // A left press on empty space starts panning instead.
            isDragging  = true;
            dragStartX  = mouseX - targetPanX;
            dragStartY  = mouseY - targetPanY;
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // Only a left release ends a drag; other buttons pass straight through.
        if (button == 0) isDragging = false;
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dx, double dy) {
        if (isSkillTreeLocked()) return true;
        if (isDragging && button == 0) {
            // Writes only the target; the visible pan catches up over the following frames.
            targetPanX = (float)(mouseX - dragStartX);
            targetPanY = (float)(mouseY - dragStartY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dx, dy);
    }

    /**
     * Always returns false.
     */
    @Override
    public boolean m_7043_() { return false; }

    private void tryUnlock(String nodeId) {
        // The lock and affordability are checked again here, since the state may have changed
        // since the panel was drawn.
        if (isSkillTreeLocked()) return;
        Minecraft mc = this.f_96541_;
        if (mc == null || mc.f_91074_ == null) return;
        JujutsucraftaddonModVariables.PlayerVariables cap = mc.f_91074_
            .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        Set<String> unlocked = SkillTreeData.parseUnlocked(cap.skillTreeNodes);
        SkillNode node = SkillTreeData.getNode(nodeId);
        if (node == null) return;
        if (SkillTreeData.canUnlock(node, unlocked, getAvailableSP(cap, unlocked))) {
            // The server is told first; the local string is then updated so the next frame already
            // draws the node as owned.
            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new SkillTreeUnlockMessage(nodeId));
            unlocked.add(nodeId);
            // When the capability was missing, this writes into the throwaway default object and
            // the change is not kept.
            cap.skillTreeNodes = SkillTreeData.serialize(unlocked);
            // Clearing the selection closes the info panel after a successful unlock.
            selectedNodeId = null;
        }
    }

    // ── Drawing helpers ────────────────────────────────────────────────────
    private void fillCircle(GuiGraphics g, int cx, int cy, int r, int color) {
        // Draws the disc as 2 px tall horizontal strips; for r = 14 the middle strip is 29 px wide
        // and the top and bottom strips shrink to 1 px.
        for (int dy = -r; dy <= r; dy += 2) {
            // Half-width of the chord at this row, from the circle equation, truncated to whole
            // pixels.
            int hw = (int) Math.sqrt((double) r * r - (double) dy * dy);
            g.m_280509_(cx - hw, cy + dy, cx + hw + 1, cy + dy + 2, color);
        }
    }

    private void drawCircleOutline(GuiGraphics g, int cx, int cy, int r, int color, int width) {
        // Each ring is approximated by 20 chords of 18 degrees each.
        int seg = 20;
        for (int w = 0; w < width; w++) {
            // Extra rings for a wider outline step inward one pixel at a time, so width never
            // grows the circle outward.
            int cr = r - w;
            for (int i = 0; i < seg; i++) {
                double a1 = Math.PI * 2 / seg * i, a2 = Math.PI * 2 / seg * (i + 1);
                int x1 = cx + (int)(Math.cos(a1) * cr), y1 = cy + (int)(Math.sin(a1) * cr);
                int x2 = cx + (int)(Math.cos(a2) * cr), y2 = cy + (int)(Math.sin(a2) * cr);
                // Fills the bounding box of each chord's two endpoints, which draws a short line
                // segment for these small radii.
                g.m_280509_(Math.min(x1,x2), Math.min(y1,y2),
                       Math.max(x1,x2)+1, Math.max(y1,y2)+1, color);
            }
        }
    }

    private void drawThickLine(GuiGraphics g, int x1, int y1, int x2, int y2, int color, int thickness) {
        // One sample per pixel along the longer axis, e.g. a 30 by 10 px line takes 31 samples.
        int steps = Math.max(Math.abs(x2-x1), Math.abs(y2-y1));
        // Equal endpoints would divide by zero below, so a single pixel is drawn instead.
        if (steps == 0) { g.m_280509_(x1,y1,x1+1,y1+1,color); return; }
        for (int i = 0; i <= steps; i++) {
            float t = (float)i / steps;
            int px = (int)(x1 + (x2-x1)*t);
            int py = (int)(y1 + (y2-y1)*t);
            // Each sample stamps a thickness-sized square, so the line thickens toward the lower
            // right rather than about its centre.
            g.m_280509_(px, py, px + thickness, py + thickness, color);
        }
    }
}
