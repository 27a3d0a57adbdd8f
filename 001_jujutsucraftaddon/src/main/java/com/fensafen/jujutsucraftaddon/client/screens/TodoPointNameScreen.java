/*
 * Asks the player for a name and sends it to the server as a CAPTURE point action, using a text
 * field with Save and Cancel buttons in a centred panel. Every layout helper derives from
 * panelRect, so setup and render place widgets and drawing from the same numbers. Saving, by
 * button or Enter, trims the text, ignores empty names and closes the screen after sending.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.TodoPointActionMessage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class TodoPointNameScreen extends Screen {
    private EditBox nameBox;

    public TodoPointNameScreen() {
        super(Component.m_237113_("Save Point"));
    }

    @Override
    protected void m_7856_() {
        int[] field = nameRect();
        this.nameBox = new EditBox(this.f_96547_, field[0], field[1], field[2], field[3], Component.m_237113_("Point name"));
        // Names are capped at 24 characters; the hint shows while the field is empty, and the
        // field starts focused so typing works at once.
        this.nameBox.m_94199_(24);
        this.nameBox.m_257771_(Component.m_237113_("Point name"));
        m_142416_(this.nameBox);
        m_264313_(this.nameBox);

        int[] save = saveRect();
        m_142416_(Button.m_253074_(Component.m_237113_("Save"), button -> save())
                .m_252987_(save[0], save[1], save[2], save[3]).m_253136_());

        int[] cancel = cancelRect();
        m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), button -> m_7379_())
                .m_252987_(cancel[0], cancel[1], cancel[2], cancel[3]).m_253136_());
    }

    private int[] panelRect() {
        // The panel is 300 wide, and its height is the screen height minus 20 clamped to 120..178:
        // at height 240 that gives 178, and at height 100 it gives 120, so the panel overhangs the
        // screen by 10 pixels at top and bottom.
        int panelHeight = Math.min(178, Math.max(120, this.f_96544_ - 20));
        return new int[]{(this.f_96543_ - 300) / 2, (this.f_96544_ - panelHeight) / 2, 300, panelHeight};
    }

    private int[] nameRect() {
        int[] panel = panelRect();
        return new int[]{panel[0] + 20, panel[1] + 58, panel[2] - 40, 20};
    }

    /**
     * Save sits bottom-left and Cancel bottom-right, each 120 wide, 20 pixels in from its side and
     * 32 above the panel's bottom edge.
     */
    private int[] saveRect() {
        int[] panel = panelRect();
        return new int[]{panel[0] + 20, panel[1] + panel[3] - 32, 120, 20};
    }

    private int[] cancelRect() {
        int[] panel = panelRect();
        return new int[]{panel[0] + panel[2] - 140, panel[1] + panel[3] - 32, 120, 20};
    }

    private void save() {
        String name = this.nameBox.m_94155_().trim();
        if (name.isEmpty()) {
            return;
        }
        // No point id is sent, only the trimmed name.
        JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new TodoPointActionMessage(
                TodoPointActionMessage.Action.CAPTURE,
                null,
                name
        ));
        Minecraft.m_91087_().m_91152_(null);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Enter and keypad Enter (GLFW codes 257 and 335) save when the field has non-blank text;
        // otherwise the key goes to the usual handling.
        if ((keyCode == 257 || keyCode == 335) && this.nameBox != null && !this.nameBox.m_94155_().isBlank()) {
            save();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background, panel fill, border, title and hint are drawn first so that the widgets drawn
        // by super end up on top.
        m_280273_(graphics);
        int[] panel = panelRect();
        graphics.m_280509_(panel[0], panel[1], panel[0] + panel[2], panel[1] + panel[3], -435153632);
        graphics.m_280637_(panel[0], panel[1], panel[2], panel[3], -12206102);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, panel[1] + 16, 0xFFFFFFFF);
        graphics.m_280137_(this.f_96547_, "Aim at a charged item, player, or block", this.f_96543_ / 2, panel[1] + 35, 0xFFAAAAAA);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
