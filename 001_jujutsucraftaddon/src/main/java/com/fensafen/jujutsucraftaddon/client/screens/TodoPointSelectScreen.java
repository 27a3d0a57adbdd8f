package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.TodoPointClientState;
import com.fensafen.jujutsucraftaddon.network.TodoPointActionMessage;
import com.fensafen.jujutsucraftaddon.util.TodoPointManager;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class TodoPointSelectScreen extends Screen {
    /**
     * Rows are 24 apart but only 20 tall, leaving a 4-pixel gap; buttons are laid out right to
     * left as Delete, Redirect, Swap, with ACTION_GAP between them.
     */
    private static final int ROW_HEIGHT = 24;
    private static final int VISIBLE_ROWS = 4;
    private static final int ACTION_GAP = 2;
    private static final int SWAP_WIDTH = 38;
    private static final int REDIRECT_WIDTH = 54;
    private static final int DELETE_WIDTH = 44;

    /**
     * Index of the first point shown, kept within 0..max(0, count - VISIBLE_ROWS).
     */
    private int scrollOffset;

    public TodoPointSelectScreen() {
        super(Component.m_237113_("Select Point"));
    }

    @Override
    protected void m_7856_() {
        int[] close = closeRect();
        m_142416_(Button.m_253074_(Component.m_237113_("Close"), button -> m_7379_())
                .m_252987_(close[0], close[1], close[2], close[3]).m_253136_());
        requestSync();
    }

    private int[] panelRect() {
        // Height is the screen height minus 20 clamped to 155..178, where 155 is 34 for the title,
        // 96 for four rows and 25 for the close button.
        int panelHeight = Math.min(178, Math.max(34 + VISIBLE_ROWS * ROW_HEIGHT + 25, this.f_96544_ - 20));
        return new int[]{(this.f_96543_ - 320) / 2, (this.f_96544_ - panelHeight) / 2, 320, panelHeight};
    }

    /**
     * In the 320-wide panel a row is 296 wide: Delete starts 252 in, Redirect 196 and Swap 156, so
     * the label spans from 6 to 150, ending 6 pixels before Swap.
     */
    private int[] rowRect(int visibleIndex) {
        int[] panel = panelRect();
        return new int[]{panel[0] + 12, panel[1] + 34 + visibleIndex * ROW_HEIGHT, panel[2] - 24, 20};
    }

    private int[] deleteRect(int visibleIndex) {
        int[] row = rowRect(visibleIndex);
        return new int[]{row[0] + row[2] - DELETE_WIDTH, row[1], DELETE_WIDTH, row[3]};
    }

    private int[] redirectRect(int visibleIndex) {
        int[] delete = deleteRect(visibleIndex);
        return new int[]{delete[0] - ACTION_GAP - REDIRECT_WIDTH, delete[1], REDIRECT_WIDTH, delete[3]};
    }

    private int[] swapRect(int visibleIndex) {
        int[] redirect = redirectRect(visibleIndex);
        return new int[]{redirect[0] - ACTION_GAP - SWAP_WIDTH, redirect[1], SWAP_WIDTH, redirect[3]};
    }

    private int[] labelRect(int visibleIndex) {
        int[] row = rowRect(visibleIndex);
        int[] swap = swapRect(visibleIndex);
        return new int[]{row[0] + 6, row[1], swap[0] - row[0] - 12, row[3]};
    }

    private int[] closeRect() {
        int[] panel = panelRect();
        return new int[]{panel[0] + (panel[2] - 90) / 2, panel[1] + panel[3] - 25, 90, 20};
    }

    /**
     * A SYNC request carries no id and an empty name.
     */
    private static void requestSync() {
        JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new TodoPointActionMessage(
                TodoPointActionMessage.Action.SYNC,
                null,
                ""
        ));
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        List<TodoPointManager.PointView> points = TodoPointClientState.points();
        int maximum = Math.max(0, points.size() - VISIBLE_ROWS);
        // Each wheel event moves exactly one row whatever its size, with a negative delta moving
        // forward; with 6 points the offset stays within 0..2.
        this.scrollOffset = Math.max(0, Math.min(maximum, this.scrollOffset + (delta < 0.0D ? 1 : -1)));
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        List<TodoPointManager.PointView> points = TodoPointClientState.points();
        // Clamping first matters when the list has shrunk since the last scroll, for example after
        // a delete, so visible rows map to existing points.
        clampScroll(points);
        for (int visible = 0; visible < VISIBLE_ROWS; visible++) {
            int index = this.scrollOffset + visible;
            if (index >= points.size()) {
                break;
            }
            TodoPointManager.PointView point = points.get(index);
            TodoPointActionMessage.Action action;
            // Only buttons on rows that are shown can be hit; a click elsewhere in a row moves on
            // to the next row and finally to the default handler, which serves the Close button.
            if (contains(swapRect(visible), mouseX, mouseY)) {
                action = TodoPointActionMessage.Action.SELECT;
            } else if (contains(redirectRect(visible), mouseX, mouseY)) {
                action = TodoPointActionMessage.Action.REDIRECT;
            } else if (contains(deleteRect(visible), mouseX, mouseY)) {
                action = TodoPointActionMessage.Action.DELETE;
            } else {
                continue;
            }
            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new TodoPointActionMessage(
                    action,
                    point.id(),
                    ""
            ));
            // Delete leaves the screen open so more points can be managed; Swap and Redirect close
            // it.
            if (action != TodoPointActionMessage.Action.DELETE) {
                m_7379_();
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    private void clampScroll(List<TodoPointManager.PointView> points) {
        this.scrollOffset = Math.min(this.scrollOffset, Math.max(0, points.size() - VISIBLE_ROWS));
    }

    /**
     * Half-open test: left and top edges count as inside, right and bottom edges do not, so
     * touching rectangles never both match.
     */
    private static boolean contains(int[] rect, double mouseX, double mouseY) {
        return mouseX >= rect[0] && mouseX < rect[0] + rect[2] && mouseY >= rect[1] && mouseY < rect[1] + rect[3];
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int[] panel = panelRect();
        graphics.m_280509_(panel[0], panel[1], panel[0] + panel[2], panel[1] + panel[3], -435153632);
        graphics.m_280637_(panel[0], panel[1], panel[2], panel[3], -12206102);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, panel[1] + 12, 0xFFFFFFFF);

        List<TodoPointManager.PointView> points = TodoPointClientState.points();
        clampScroll(points);
        // With no points only this message shows, because the row loop breaks at once.
        if (points.isEmpty()) {
            graphics.m_280137_(this.f_96547_, "No saved Points", this.f_96543_ / 2, panel[1] + 72, 0xFFAAAAAA);
        }
        for (int visible = 0; visible < VISIBLE_ROWS; visible++) {
            int index = this.scrollOffset + visible;
            if (index >= points.size()) {
                break;
            }
            TodoPointManager.PointView point = points.get(index);
            int[] row = rowRect(visible);
            graphics.m_280509_(row[0], row[1], row[0] + row[2], row[1] + row[3], -803657933);
            graphics.m_280637_(row[0], row[1], row[2], row[3], -12947062);
            // This is an exhaustive switch expression, so adding a type to the enum requires a
            // case here.
            String type = switch (point.type()) {
                case ITEM -> "Item";
                case PLAYER -> "Player";
                case GROUND -> "Ground";
                case ENTITY -> "Entity";
            };
            int[] label = labelRect(visible);
            String suffix = " | " + type;
            // The name gets the label width the suffix leaves. If it is too wide, it is cut to
            // that width minus the width of "..." and the ellipsis is appended; hovering the label
            // then shows the full name as a tooltip.
            int nameWidth = Math.max(0, label[2] - this.f_96547_.m_92895_(suffix));
            String shownName = point.name();
            boolean truncated = this.f_96547_.m_92895_(shownName) > nameWidth;
            if (truncated) {
                shownName = this.f_96547_.m_92834_(shownName, Math.max(0, nameWidth - this.f_96547_.m_92895_("..."))) + "...";
            }
            graphics.m_280056_(this.f_96547_, shownName, label[0], label[1] + 6, 0xFFFFFFFF, false);
            // The suffix starts at the drawn width of the possibly shortened name, so it follows
            // the name directly.
            graphics.m_280056_(this.f_96547_, suffix, label[0] + this.f_96547_.m_92895_(shownName), label[1] + 6, -6305832, false);

            int[] swap = swapRect(visible);
            drawAction(graphics, swap, "Swap", contains(swap, mouseX, mouseY), -1339794824, -802129764);
            int[] redirect = redirectRect(visible);
            drawAction(graphics, redirect, "Redirect", contains(redirect, mouseX, mouseY), -1336264072, -797420900);
            int[] delete = deleteRect(visible);
            drawAction(graphics, delete, "Delete", contains(delete, mouseX, mouseY), -1336269788, -796250064);
            if (truncated && contains(label, mouseX, mouseY)) {
                graphics.m_280557_(this.f_96547_, Component.m_237113_(point.name()), mouseX, mouseY);
            }
        }
        // Widgets, including Close, are drawn last, over the panel.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Fills the button with the hover colour while the cursor is inside and centres the white
     * label horizontally, 6 pixels below the top.
     */
    private void drawAction(GuiGraphics graphics, int[] rect, String label, boolean hovered, int normalColor, int hoverColor) {
        graphics.m_280509_(rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3], hovered ? hoverColor : normalColor);
        graphics.m_280137_(this.f_96547_, label, rect[0] + rect[2] / 2, rect[1] + 6, 0xFFFFFFFF);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
