/*
 * Describes four tab placements around the menu window (above, below, left and right) and gives
 * each one its size, tab capacity, position, hit box and drawing. For any tab index, getX and getY
 * give an offset from the window origin, and rect adds the screen origin to that offset together
 * with the tab size. isMouseOver tests against that rect, while draw and drawIcon use the same
 * offsets, so hit testing and drawing stay aligned. Left and above tabs are drawn as plain colored
 * rectangles. Below and right tabs reuse the vanilla advancement tab textures.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public enum JJKTabType {
    ABOVE(28, 32, 8),
    BELOW(28, 32, 8),
    LEFT(96, 26, 12),
    RIGHT(32, 28, 5);

    /**
     * Sum of the per-placement capacities: 8 + 8 + 12 + 5 = 33.
     */
    public static final int MAX_TABS = Arrays.stream(values()).mapToInt(e -> e.max).sum();
    public static final int LEFT_TAB_WIDTH = 96;
    public static final int LEFT_TAB_HEIGHT = 26;

    /**
     * Indexed by tab position: 0 for the first tab, 2 for the last tab (index max - 1), and 1 for
     * every tab in between.
     */
    private static final ResourceLocation[] SELECTED = new ResourceLocation[]{
            new ResourceLocation("advancements/tab_above_left_selected"),
            new ResourceLocation("advancements/tab_above_middle_selected"),
            new ResourceLocation("advancements/tab_above_right_selected")
    };
    private static final ResourceLocation[] UNSELECTED = new ResourceLocation[]{
            new ResourceLocation("advancements/tab_above_left"),
            new ResourceLocation("advancements/tab_above_middle"),
            new ResourceLocation("advancements/tab_above_right")
    };

    private final int width;
    private final int height;
    private final int max;

    JJKTabType(int pWidth, int pHeight, int pMax) {
        this.width = pWidth;
        this.height = pHeight;
        this.max = pMax;
    }

    public int getMax() {
        return this.max;
    }

    public int getWidth() {
        // Above tabs divide the window width into five equal slots instead of using the stored
        // width. Left tabs use the constant, which equals their stored 96.
        return this == ABOVE ? JujutsuMenuScreen.WINDOW_WIDTH / 5 : this == LEFT ? LEFT_TAB_WIDTH : this.width;
    }

    public int getHeight() {
        return this == ABOVE ? 34 : this == LEFT ? LEFT_TAB_HEIGHT : this.height;
    }

    public void draw(GuiGraphics graphics, int offsetX, int offsetY, boolean selected, int index, int accentColor) {
        if (this == LEFT) {
            int[] rect = rect(offsetX, offsetY, index);
            int x = rect[0];
            int y = rect[1];
            int w = rect[2];
            int h = rect[3];
            // Left tabs get a flat dark rectangle. From the second tab on, a one-pixel strip inset
            // 4 pixels on each side is added at the top edge to separate it from the tab before
            // it.
            graphics.m_280509_(x, y, x + w, y + h, 0xFF0C0B0A);
            if (index > 0) {
                graphics.m_280509_(x + 4, y, x + w - 4, y + 1, 0xFF2A2622);
            }
            return;
        }

        if (this == ABOVE) {
            int w = JujutsuMenuScreen.WINDOW_WIDTH / 5;
            int x = offsetX + this.getX(index);
            int y = offsetY + 16;
            int h = 34;
            // Above tabs are 34 tall and begin 16 below the window origin. A selected tab gets the
            // accent color in a 2-pixel band just above its bottom edge and a faint light strip
            // along its top.
            graphics.m_280509_(x, y, x + w, y + h, selected ? 0xEE3A1010 : 0xBB150808);
            if (selected) {
                graphics.m_280509_(x + 2, y + h - 3, x + w - 2, y + h - 1, accentColor);
                graphics.m_280509_(x + 1, y, x + w - 1, y + 1, 0x22FFFFFF);
            }
            if (index > 0) {
                graphics.m_280509_(x, y + 4, x + 1, y + h - 4, 0xFF220808);
            }
            return;
        }

        ResourceLocation resourcelocation;
        if (selected) {
            // For below tabs (max 8), index 7 picks the right-end texture and indices 1 to 6 pick
            // the middle one. The textures are always drawn at the stored width and height.
            resourcelocation = SELECTED[index == 0 ? 0 : (index == this.max - 1 ? 2 : 1)];
        } else {
            resourcelocation = UNSELECTED[index == 0 ? 0 : (index == this.max - 1 ? 2 : 1)];
        }
        graphics.m_280262_();
        graphics.m_280218_(Objects.requireNonNull(resourcelocation), offsetX + this.getX(index), offsetY + this.getY(index), this.width, this.height, 0, 0);
    }

    /**
     * Falls back to an opaque red accent.
     */
    public void draw(GuiGraphics graphics, int offsetX, int offsetY, boolean selected, int index) {
        this.draw(graphics, offsetX, offsetY, selected, index, 0xFFFF4444);
    }

    public void drawIcon(GuiGraphics graphics, int offsetX, int offsetY, int index, ItemStack stack) {
        int x = offsetX + this.getX(index);
        int y = offsetY + this.getY(index);
        switch (this) {
            case LEFT -> {
                int[] rect = rect(offsetX, offsetY, index);
                x = rect[0] + 6;
                y = rect[1] + 5;
            }
            case ABOVE -> {
                int w = JujutsuMenuScreen.WINDOW_WIDTH / 5;
                // Centers the icon horizontally by taking half the slot width and subtracting 8.
                // For left tabs, the x and y computed above are replaced with an inset from the
                // rect corner.
                x = offsetX + this.getX(index) + w / 2 - 8;
                y = offsetY + 16 + 5;
            }
            case BELOW -> {
                x += 6;
                y += 6;
            }
            case RIGHT -> {
                x += 6;
                y += 5;
            }
        }

        graphics.m_280203_(Objects.requireNonNull(stack), x, y);
    }

    public int getX(int pTabIndex) {
        return switch (this) {
            // The left column starts 94 pixels to the left of the window origin, so each 96-wide
            // tab overlaps the window edge by 2 pixels.
            case LEFT -> -LEFT_TAB_WIDTH + 2;
            case ABOVE -> (JujutsuMenuScreen.WINDOW_WIDTH / 5) * pTabIndex;
            case BELOW -> (this.width + 4) * pTabIndex;
            case RIGHT -> JujutsuMenuScreen.WINDOW_WIDTH - this.width - 4;
        };
    }

    public int getY(int pTabIndex) {
        return switch (this) {
            // For example, left tab 3 starts 18 + 26 * 3 = 96 below the window origin, which
            // matches the y value that rect builds.
            case LEFT -> 18 + LEFT_TAB_HEIGHT * pTabIndex;
            case ABOVE -> 16;
            case BELOW -> JujutsuMenuScreen.WINDOW_HEIGHT - this.height - 4;
            case RIGHT -> this.height * pTabIndex;
        };
    }

    public boolean isMouseOver(int offsetX, int offsetY, int index, double mouseX, double mouseY) {
        int[] rect = rect(offsetX, offsetY, index);
        // Both bounds are exclusive, so a mouse position exactly on any edge counts as outside.
        return !(mouseX <= rect[0] || mouseX >= rect[0] + rect[2]) && !(mouseY <= rect[1] || mouseY >= rect[1] + rect[3]);
    }

    public int[] rect(int pScreenX, int pScreenY, int pTabIndex) {
        if (this == LEFT) {
            // Returns the array {x, y, width, height} in screen coordinates. The left case spells
            // out the same numbers that getX and getY give for left tabs.
            return new int[]{pScreenX - LEFT_TAB_WIDTH + 2, pScreenY + 16 + 2 + LEFT_TAB_HEIGHT * pTabIndex, LEFT_TAB_WIDTH, LEFT_TAB_HEIGHT};
        }
        return new int[]{pScreenX + this.getX(pTabIndex), pScreenY + this.getY(pTabIndex), this.getWidth(), this.getHeight()};
    }
}
