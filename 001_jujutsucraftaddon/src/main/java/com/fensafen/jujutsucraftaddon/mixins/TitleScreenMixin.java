/*
 * Holds a head-of-render hook on the title screen that, as written, neither draws nor cancels
 * anything. It also holds drawing helpers: a pulsing layered outline around a widget, and text
 * lines anchored to the bottom-left and bottom-right corners. The shadows expose the screen's own
 * realms notification field, the mod-update indicator and one private boolean method.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.mojang.realmsclient.gui.screens.RealmsNotificationsScreen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.client.gui.TitleScreenModUpdateIndicator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TitleScreen.class)
public abstract class TitleScreenMixin {

    @Shadow
    private RealmsNotificationsScreen f_96726_;

    /**
     * remap is off because this field's name is used as written, with no mapping.
     */
    @Shadow(remap = false)
    private TitleScreenModUpdateIndicator modUpdateNotification;

    @Shadow
    protected abstract boolean m_96789_();

    // Empty render hook; the title screen renders as usual.
    @org.spongepowered.asm.mixin.injection.Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void jjkur$renderScene(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
    }

    private static final long PULSE_PERIOD_MS = 1800L;

    /** Pulsing soft-blue outline, drawn a little outside the widget bounds. */
    private void jjkur$drawSoftGlow(GuiGraphics graphics, net.minecraft.client.gui.components.AbstractWidget button,
            int mouseX, int mouseY, float pulse) {
        int x = button.m_252754_();
        int y = button.m_252907_();
        int w = button.m_5711_();
        int h = button.m_93694_();
        // Hover uses half-open bounds, so the pixel at x + w is already outside the widget.
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        // Blends from blue toward violet with the pulse; hovering raises the alpha.
        int rB = 0x88, gB = 0xBB, bB = 0xFF;
        int rP = 0xAA, gP = 0x88, bP = 0xFF;
        int r = (int) (rB + (rP - rB) * pulse);
        int g = (int) (gB + (gP - gB) * pulse);
        int b = (int) (bB + (bP - bB) * pulse);
        int baseAlpha = hovered ? 100 : 35;
        // For example, a hovered widget gets alpha 70 at pulse 0 and 100 at pulse 1, while an
        // unhovered one at pulse 0 gets 35 × 0.7 = 24.
        int alpha = (int) (baseAlpha * (0.7F + 0.3F * pulse));
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        for (int layer = 0; layer < 3; layer++) {
            // Three rings sit at pads 2, 5 and 8 pixels; their alpha is alpha/1, alpha/2 and
            // alpha/3, so the outer rings fade out.
            int pad = 2 + layer * 3;
            int la = alpha / (layer + 1);
            // Packs the color as ARGB with alpha in the top byte; at pulse 0 it is blue 0x88BBFF,
            // and at pulse 1 violet 0xAA88FF.
            int c = (la << 24) | (r << 16) | (g << 8) | b;
            // Each ring is four one-pixel rectangles: top edge, bottom edge, left edge, right
            // edge.
            graphics.m_280509_(x - pad, y - pad, x + w + pad, y - pad + 1, c);
            graphics.m_280509_(x - pad, y + h + pad - 1, x + w + pad, y + h + pad, c);
            graphics.m_280509_(x - pad, y - pad, x - pad + 1, y + h + pad, c);
            graphics.m_280509_(x + w + pad - 1, y - pad, x + w + pad, y + h + pad, c);
        }
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
    }

    private static void renderSceneRightLine(GuiGraphics graphics, Font font, int w, int h, Integer line,
            String text) {
        graphics.m_280488_(font, text, w - font.m_92895_(text), h - (10 + (line + 1) * (9 + 1)), -1);
    }

    private static void renderSceneLeftLine(GuiGraphics graphics, Font font, int h, Integer line, String text) {
        graphics.m_280488_(font, text, 2, h - (10 + line * (9 + 1)), -1);
    }
}
