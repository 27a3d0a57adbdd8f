/*
 * Picks one of the textures from two button flags and hands it to a draw call along with the
 * button's own position and size, and builds buttons whose layout values first pass through a
 * screen's scale methods.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class JJKUButtonRenderer {
    public static final ResourceLocation BUTTON_NORMAL =
            new ResourceLocation("jujutsucraftaddon:textures/gui/button_normal.png");
    public static final ResourceLocation BUTTON_HOVER =
            new ResourceLocation("jujutsucraftaddon:textures/gui/button_hover.png");
    public static final ResourceLocation BUTTON_PRESSED =
            new ResourceLocation("jujutsucraftaddon:textures/gui/button_pressed.png");
    public static final ResourceLocation BUTTON_DISABLED =
            new ResourceLocation("jujutsucraftaddon:textures/gui/button_disabled.png");

    public static void renderButton(GuiGraphics gui, Button button, int mouseX, int mouseY, float partialTicks) {
        // If f_93623_ is false, the disabled texture is used whatever m_274382_ returns; otherwise
        // m_274382_ chooses hover over normal.
        ResourceLocation texture = button.f_93623_ ?
                button.m_274382_() ?
                        BUTTON_HOVER :
                        BUTTON_NORMAL :
                BUTTON_DISABLED;

        // Both offsets are zero, and the size values from m_5711_ and m_93694_ are passed twice.
        gui.m_280163_(texture,
                button.m_252754_(),
                button.m_252907_(),
                0.0F,
                0.0F,
                button.m_5711_(),
                button.m_93694_(),
                button.m_5711_(),
                button.m_93694_());
    }

    public static Button createStyledButton(int x, int y, int width, int height,
                                            Component text, Button.OnPress onPress,
                                            JJKUGuiScreen<?> guiScreen) {
        // Each of the four layout values goes through its own guiScreen scale method before it
        // reaches the builder.
        return Button.m_253074_(text, onPress)
                .m_252987_(
                        guiScreen.scaleX(x),
                        guiScreen.scaleY(y),
                        guiScreen.scaleWidth(width),
                        guiScreen.scaleHeight(height)
                )
                .m_253136_();
    }
}
