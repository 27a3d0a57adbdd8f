/*
 * Provides a base container screen whose layout helpers take positions and sizes in base units and
 * turn them into screen coordinates measured from f_97735_ and f_97736_, using the factor from
 * getGuiScale. The constructor copies the world, the x, y, z position and the player from a menu
 * that implements JJKURMenuProvider. m_7856_ sizes the panel and resets animation and tooltip
 * state, and m_181908_ advances a tick counter that drives the pulse and rotation helpers. Each
 * m_88315_ frame draws the dark backdrop, then the superclass content, then the first tooltip
 * whose area is under the mouse. Tooltips registered with addTooltip stay in a list until m_7856_
 * empties it.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Quaternionf;

/**
 * Base screen whose layout is written in base units, multiplied by getGuiScale on every call.
 * Screen coordinates are already in the window's GUI-scaled units, so they follow live GUI scale
 * changes without a further factor.
 */
@OnlyIn(Dist.CLIENT)
public abstract class JJKURGuiScreen<T extends AbstractContainerMenu>
                extends AbstractContainerScreen<T> {

        /**
         * Filled from a JJKURMenuProvider menu in the constructor. When the menu does not
         * implement that interface, world and entity are null and x, y and z are 0, so callers of
         * the getters must handle null.
         */
        protected final Level world;
        protected final int x, y, z;
        protected final Player entity;

        /**
         * Counts m_181908_ calls since the last m_7856_. It feeds both pulseAnimation and the
         * rotation angle in renderRotatingTexture.
         */
        protected int animationTick;
        /**
         * Stays within 0 to 1, because sin is scaled by 0.5 and then shifted up by 0.5.
         */
        protected float pulseAnimation;
        /**
         * Reset to false on every tick, so it can only turn true once per tick.
         */
        protected boolean hoverSoundPlayed;

        /**
         * Holds areas in base units and converts them again on each hit test, so they follow the
         * panel if f_97735_ or f_97736_ change.
         */
        private final List<TooltipData> activeTooltips = new ArrayList<>();
        protected int themePrimary = 0xFF8B00;
        protected int themeSecondary = -10496;
        protected int themeAccent = -16728065;
        protected int themeBackground = 0x80000000;

        public JJKURGuiScreen(T container, Inventory inventory, Component title) {
                super(container, inventory, title);

                // Pattern match on the menu. Any other menu type leaves the screen without world
                // or player data.
                if (container instanceof JJKURMenuProvider provider) {
                        this.world = provider.getWorld();
                        this.x = provider.getX();
                        this.y = provider.getY();
                        this.z = provider.getZ();
                        this.entity = provider.getEntity();
                } else {
                        this.world = null;
                        this.x = 0;
                        this.y = 0;
                        this.z = 0;
                        this.entity = null;
                }

                // Panel size is 500 base units in each direction, set again in init once the scale
                // is known. At scale 1.0 that is 500 GUI units.
                this.f_97726_ = scaleWidth(500);
                this.f_97727_ = scaleHeight(500);
        }

        @Override
        public void m_7856_() {
                // Assigned before super.m_7856_() runs, so anything that call computes from
                // f_97726_ and f_97727_ uses the current panel size.
                this.f_97726_ = scaleWidth(500);
                this.f_97727_ = scaleHeight(500);
                super.m_7856_();
                // Restarts the animations on each initialisation. The pulse sits at 0 until the
                // first tick.
                this.animationTick = 0;
                this.pulseAnimation = 0;
                this.hoverSoundPlayed = false;
                // Because the list is cleared here, a subclass must add its tooltips after calling
                // super.m_7856_(). It also means a repeated m_7856_ does not leave duplicate
                // tooltips behind.
                activeTooltips.clear();
        }

        @Override
        protected void m_181908_() {
                super.m_181908_();
                animationTick++;
                // One full cycle takes 2π/0.1, about 63 ticks. For example, tick 1 gives
                // sin(0.1)·0.5+0.5 ≈ 0.55, and tick 16 gives sin(1.6) ≈ 1.0, so about 1.0.
                pulseAnimation = (float) ((Math.sin(animationTick * 0.1) * 0.5) + 0.5);
                hoverSoundPlayed = false;
        }

        @Override
        public void m_88315_(@Nonnull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
                // Order matters. The backdrop goes first so the superclass content draws over it,
                // and tooltips come after so they sit on top.
                renderDarkBackground(guiGraphics);
                super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
                renderTooltips(guiGraphics, mouseX, mouseY);
                handleHoverSounds(mouseX, mouseY);
        }

        protected void renderDarkBackground(GuiGraphics gui) {
                // The backdrop is 550 base units against the 500-unit panel. At scale 1.0, (550 -
                // 500) / 2 = 25 puts it 25 units out on every side, centred on the panel.
                int bgWidth = scaleWidth(550);
                int bgHeight = scaleHeight(550);
                int bgX = this.f_97735_ - (bgWidth - this.f_97726_) / 2;
                int bgY = this.f_97736_ - (bgHeight - this.f_97727_) / 2;

                gui.m_280509_(bgX, bgY, bgX + bgWidth, bgY + bgHeight, themeBackground);
        }

        protected Button createEnhancedButton(int baseX, int baseY, int baseWidth, int baseHeight,
                        Component message, Button.OnPress onPress) {

                // Position runs through scaleX and scaleY, so baseX and baseY are relative to the
                // panel origin f_97735_, f_97736_. Width and height come out at least 1.
                Button button = Button.m_253074_(message, onPress)
                                .m_252987_(
                                                scaleX(baseX),
                                                scaleY(baseY),
                                                scaleWidth(baseWidth),
                                                scaleHeight(baseHeight))
                                .m_253136_();
                button.f_93623_ = true;
                return button;
        }

        protected Button createThemedButton(int baseX, int baseY, int baseWidth, int baseHeight,
                        Component message, Button.OnPress onPress) {
                // Returns the same button that createEnhancedButton builds, with no further
                // change.
                Button button = createEnhancedButton(baseX, baseY, baseWidth, baseHeight, message, onPress);

                return button;
        }

        protected void drawThemedString(GuiGraphics gui, String text, int baseX, int baseY,
                        int color, boolean dropShadow, boolean outline) {
                int scaledX = scaleX(baseX);
                int scaledY = scaleY(baseY);

                // The outline is four black copies shifted one unit left, right, up and down. They
                // are drawn before the main text so the coloured text covers their centre. The
                // one-unit offset is not scaled.
                if (outline) {
                        int outlineColor = 0xFF000000;
                        int offset = 1;
                        // The two branches differ only in the shadow flag passed to each copy.
                        if (dropShadow) {
                                gui.m_280056_(this.f_96547_, text, scaledX - offset, scaledY, outlineColor, true);
                                gui.m_280056_(this.f_96547_, text, scaledX + offset, scaledY, outlineColor, true);
                                gui.m_280056_(this.f_96547_, text, scaledX, scaledY - offset, outlineColor, true);
                                gui.m_280056_(this.f_96547_, text, scaledX, scaledY + offset, outlineColor, true);
                        } else {
                                gui.m_280056_(this.f_96547_, text, scaledX - offset, scaledY, outlineColor, false);
                                gui.m_280056_(this.f_96547_, text, scaledX + offset, scaledY, outlineColor, false);
                                gui.m_280056_(this.f_96547_, text, scaledX, scaledY - offset, outlineColor, false);
                                gui.m_280056_(this.f_96547_, text, scaledX, scaledY + offset, outlineColor, false);
                        }
                }

                // Drawn last so it sits over any outline copies.
                gui.m_280056_(this.f_96547_, text, scaledX, scaledY, color, dropShadow);
        }

        protected void addTooltip(String text, int baseX, int baseY, int baseWidth, int baseHeight) {
                // Stored in base units and kept until m_7856_ clears the list.
                activeTooltips.add(new TooltipData(Component.m_237113_(text), baseX, baseY, baseWidth, baseHeight));
        }

        protected void renderTooltips(GuiGraphics gui, int mouseX, int mouseY) {
                // Areas are tested in the order they were added, and only the first hit is drawn.
                // Where areas overlap, the earlier tooltip wins.
                for (TooltipData tooltip : activeTooltips) {
                        if (isMouseOverScaledArea(mouseX, mouseY, tooltip.baseX, tooltip.baseY,
                                        tooltip.baseWidth, tooltip.baseHeight)) {

                                gui.m_280557_(this.f_96547_, tooltip.text, mouseX, mouseY);
                                break;
                        }
                }
        }

        protected void handleHoverSounds(int mouseX, int mouseY) {
                boolean isHoveringOverButton = false;

                // Scans every child listener. Only a Button with both m_198029_ and f_93624_ true
                // counts, and the scan stops at the first one found.
                for (GuiEventListener renderable : this.m_6702_()) {
                        if (renderable instanceof Button button) {
                                if (button.m_198029_() && button.f_93624_) {
                                        isHoveringOverButton = true;
                                        break;
                                }
                        }
                }

                // Sets the flag at most once per tick, since m_181908_ resets it.
                if (isHoveringOverButton && !hoverSoundPlayed) {
                        hoverSoundPlayed = true;
                }
        }

        protected void renderPulsingTexture(GuiGraphics gui, ResourceLocation texture,
                        int baseX, int baseY, int baseWidth, int baseHeight, float pulseIntensity) {
                int scaledX = scaleX(baseX);
                int scaledY = scaleY(baseY);
                int scaledWidth = scaleWidth(baseWidth);
                int scaledHeight = scaleHeight(baseHeight);

                // Grows the texture by up to pulseIntensity × 10%. For example, intensity 1 at
                // full pulse gives a factor of 1.1, so a 100-unit texture becomes 110.
                float pulseScale = 1.0f + (pulseAnimation * pulseIntensity * 0.1f);
                int pulseWidth = (int) (scaledWidth * pulseScale);
                int pulseHeight = (int) (scaledHeight * pulseScale);
                // Shifts the texture left and up by half the growth (5 in that example), so it
                // expands about its centre.
                int pulseOffsetX = scaledX - (int) ((pulseWidth - scaledWidth) / 2);
                int pulseOffsetY = scaledY - (int) ((pulseHeight - scaledHeight) / 2);

                gui.m_280163_(
                                texture,
                                pulseOffsetX, pulseOffsetY,
                                0, 0,
                                pulseWidth, pulseHeight,
                                pulseWidth, pulseHeight);
        }

        protected void renderRotatingTexture(GuiGraphics gui, ResourceLocation texture,
                        int baseX, int baseY, int baseWidth, int baseHeight, float rotationSpeed) {
                int scaledX = scaleX(baseX);
                int scaledY = scaleY(baseY);
                int scaledWidth = scaleWidth(baseWidth);
                int scaledHeight = scaleHeight(baseHeight);

                // Angle in degrees taken from the tick count. For example, tick 100 at speed 5
                // gives 500 % 360 = 140. A negative speed gives a negative remainder, which still
                // works as an angle.
                float rotation = (animationTick * rotationSpeed) % 360;

                PoseStack poseStack = gui.m_280168_();
                // This push and the pop at the end must pair, so the rotation does not leak into
                // anything drawn after this method.
                poseStack.m_85836_();
                // Translate to the centre, rotate about Z, then translate back by half the size.
                // The texture is drawn at 0,0, so it turns about its own centre.
                poseStack.m_85837_(scaledX + scaledWidth / 2.0, scaledY + scaledHeight / 2.0, 0);
                poseStack.m_252781_(new Quaternionf().rotateZ((float) Math.toRadians(rotation)));
                poseStack.m_85837_(-(scaledWidth / 2.0), -(scaledHeight / 2.0), 0);

                gui.m_280163_(texture, 0, 0, 0, 0, scaledWidth, scaledHeight, scaledWidth, scaledHeight);

                poseStack.m_85849_();
        }

        protected boolean isMouseOverScaledArea(int mouseX, int mouseY, int baseX, int baseY,
                        int baseWidth, int baseHeight) {
                int scaledX = scaleX(baseX);
                int scaledY = scaleY(baseY);
                int scaledWidth = scaleWidth(baseWidth);
                int scaledHeight = scaleHeight(baseHeight);

                // Uses a half-open range: the left and top edges count as a hit, the right and
                // bottom edges do not. For example, width 10 at scaledX 110 covers mouseX 110 to
                // 119.
                return mouseX >= scaledX && mouseX < scaledX + scaledWidth &&
                                mouseY >= scaledY && mouseY < scaledY + scaledHeight;
        }

        protected float getGuiScale() {
                // Not the window's GUI scale: the game has already applied it to screen
                // coordinates, so applying it here again would push the layout off screen.
                return 1.0f;
        }

        protected int scaleWidth(int baseWidth) {
                // Truncates toward zero and never returns less than 1, so a zero or negative size
                // still gives a 1-unit element.
                return Math.max(1, (int) (baseWidth * getGuiScale()));
        }

        protected int scaleHeight(int baseHeight) {
                return Math.max(1, (int) (baseHeight * getGuiScale()));
        }

        protected int scaleX(int baseX) {
                // Offsets from the panel origin. With a fractional factor the (int) cast
                // truncates; for example, base 3 at 1.5 gives 4.
                return this.f_97735_ + (int) (baseX * getGuiScale());
        }

        protected int scaleY(int baseY) {
                return this.f_97736_ + (int) (baseY * getGuiScale());
        }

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

        protected static class TooltipData {
                final Component text;
                final int baseX, baseY, baseWidth, baseHeight;

                TooltipData(Component text, int baseX, int baseY, int baseWidth, int baseHeight) {
                        this.text = text;
                        this.baseX = baseX;
                        this.baseY = baseY;
                        this.baseWidth = baseWidth;
                        this.baseHeight = baseHeight;
                }
        }
}
