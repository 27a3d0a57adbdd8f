package com.fensafen.jujutsucraftaddon.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

/**
 * Base class for JJKU themed GUI screens with elegant scaling.
 *
 * @param <T> Type of the container menu
 */
public abstract class JJKUGuiScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    protected final Level world;
    protected final int x, y, z;
    protected final Player entity;

    /**
     * world, position and entity come from the menu only if it implements JJKURMenuProvider.
     * Otherwise world and entity are null and x, y, z are 0, so subclasses must handle null.
     */
    public JJKUGuiScreen(T container, Inventory inventory, Component title) {
        super(container, inventory, title);

        // Extract container parameters
        if (container instanceof JJKURMenuProvider provider) {
            this.world = provider.getWorld();
            this.x = provider.getX();
            this.y = provider.getY();
            this.z = provider.getZ();
            this.entity = provider.getEntity();
        } else {
            // Fallback values
            this.world = null;
            this.x = 0;
            this.y = 0;
            this.z = 0;
            this.entity = null;
        }
    }

    /**
     * Gets the current GUI scale.
     */
    protected float getGuiScale() {
        // Returns scale 1 while f_96541_ or its f_91066_ is null, so the layout helpers can run
        // before those are set.
        if (this.f_96541_ != null && this.f_96541_.f_91066_ != null) {
            return (float) this.f_96541_.m_91268_().m_85449_();
        }
        return 1.0F;
    }

    /**
     * Calculates a scaled dimension based on the baseline size.
     */
    protected int scaleWidth(int baseWidth) {
        // The cast truncates, and the result is never below 1. For example, 15 at scale 1.5 gives
        // 22.
        return Math.max(1, (int) (baseWidth * getGuiScale()));
    }

    /**
     * Calculates a scaled dimension based on the baseline size.
     */
    protected int scaleHeight(int baseHeight) {
        return Math.max(1, (int) (baseHeight * getGuiScale()));
    }

    /**
     * Helper for scaling-aware X positions.
     */
    protected int scaleX(int baseX) {
        // The offset is scaled and truncated, then added to f_97735_. For example, base 10 at
        // scale 2 with f_97735_ = 100 gives 120.
        return this.f_97735_ + (int) (baseX * getGuiScale());
    }

    /**
     * Helper for scaling-aware Y positions.
     */
    protected int scaleY(int baseY) {
        // Same as scaleX, but relative to f_97736_.
        return this.f_97736_ + (int) (baseY * getGuiScale());
    }

    /**
     * Creates a button that automatically scales based on GUI scale.
     */
    protected Button createScaledButton(int baseX, int baseY, int baseWidth, int baseHeight, Component message,
            Button.OnPress onPress) {
        // Both position and size are scaled, so the button grows away from the f_97735_/f_97736_
        // origin.
        return Button.m_253074_(message, onPress)
                .m_252987_(scaleX(baseX), scaleY(baseY),
                        scaleWidth(baseWidth), scaleHeight(baseHeight))
                .m_253136_();
    }

    /**
     * Creates a scaled button; no extra styling is applied.
     */
    protected Button createStyledButton(int baseX, int baseY, int baseWidth, int baseHeight, Component message,
            Button.OnPress onPress) {
        Button button = createScaledButton(baseX, baseY, baseWidth, baseHeight, message, onPress);

        return button;
    }

    /**
     * Draws a string with automatic scaling.
     */
    protected void drawScaledString(GuiGraphics guiGraphics, String str, int baseX, int baseY, int color,
            boolean drawShadow) {
        guiGraphics.m_280056_(this.f_96547_, str,
                scaleX(baseX), scaleY(baseY),
                color, drawShadow);
    }

    /**
     * Draws outlined text with an optional shadow, using scaling.
     */
    protected void drawOutlinedString(GuiGraphics guiGraphics, String str, int baseX, int baseY, int color,
            int outlineColor, boolean drawShadow) {
        int scaledX = scaleX(baseX);
        int scaledY = scaleY(baseY);

        // Draw outline (simple implementation)
        if (drawShadow) {
            // Four copies, shifted 1 pixel left, right, up and down, form the outline. They must
            // be drawn before the main text so the main text lands on top.
            guiGraphics.m_280056_(this.f_96547_, str, scaledX - 1, scaledY, outlineColor, true);
            guiGraphics.m_280056_(this.f_96547_, str, scaledX + 1, scaledY, outlineColor, true);
            guiGraphics.m_280056_(this.f_96547_, str, scaledX, scaledY - 1, outlineColor, true);
            guiGraphics.m_280056_(this.f_96547_, str, scaledX, scaledY + 1, outlineColor, true);
        } else {
            guiGraphics.m_280056_(this.f_96547_, str, scaledX - 1, scaledY, outlineColor, false);
            guiGraphics.m_280056_(this.f_96547_, str, scaledX + 1, scaledY, outlineColor, false);
            guiGraphics.m_280056_(this.f_96547_, str, scaledX, scaledY - 1, outlineColor, false);
            guiGraphics.m_280056_(this.f_96547_, str, scaledX, scaledY + 1, outlineColor, false);
        }

        // Draw the main text
        guiGraphics.m_280056_(this.f_96547_, str, scaledX, scaledY, color, drawShadow);
    }

    /**
     * Draws a background texture with automatic scaling.
     */
    protected void renderScaledBackground(GuiGraphics guiGraphics, ResourceLocation texture,
            int baseWidth, int baseHeight) {
        // Resets the tint and enables standard alpha blending so translucent texture pixels mix
        // with what is behind them.
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Render with scaled dimensions
        int scaledWidth = scaleWidth(baseWidth);
        int scaledHeight = scaleHeight(baseHeight);

        // The drawn region and the texture size both use the scaled size, so the texture stretches.
        guiGraphics.m_280163_(texture, this.f_97735_, this.f_97736_,
                0, 0, scaledWidth, scaledHeight,
                scaledWidth, scaledHeight);

        // Blending is switched off again so the state set above does not leak into later
        // rendering.
        RenderSystem.disableBlend();
    }

    /**
     * Checks if the mouse is over a specific area with width-independent
     * coordinates.
     */
    protected boolean isMouseOverScaledArea(int mouseX, int mouseY, int baseX, int baseY,
            int baseWidth, int baseHeight) {
        int scaledX = scaleX(baseX);
        int scaledY = scaleY(baseY);
        int scaledWidth = scaleWidth(baseWidth);
        int scaledHeight = scaleHeight(baseHeight);

        // Half-open test: the left and top edges are inside, the right and bottom edges are not.
        return mouseX >= scaledX &&
                mouseX < scaledX + scaledWidth &&
                mouseY >= scaledY &&
                mouseY < scaledY + scaledHeight;
    }

    /**
     * Renders the default tooltip when the mouse is over the specified scaled area.
     */
    protected void renderScaledTooltip(GuiGraphics guiGraphics, Component text,
            int mouseX, int mouseY, int baseX, int baseY, int baseWidth, int baseHeight) {
        if (isMouseOverScaledArea(mouseX, mouseY, baseX, baseY, baseWidth, baseHeight)) {
            // The tooltip is anchored at the mouse, not at the hovered area.
            guiGraphics.m_280557_(this.f_96547_, text, mouseX, mouseY);
        }
    }

    // Getter methods for variables
    public Level getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Player getEntity() {
        return entity;
    }

    /**
     * Interface for menu providers to expose world, position, and entity
     * information.
     */
    public interface JJKURMenuProvider {
        /**
         * Menus implement this so JJKUGuiScreen can read these values once, at construction. A
         * menu without it yields null and 0 values.
         */
        Level getWorld();

        int getX();

        int getY();

        int getZ();

        Player getEntity();
    }
}
