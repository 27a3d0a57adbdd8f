/*
 * Shows Pacts as rows of a selectable list: refreshList lets the inherited builder add one Entry
 * per Pact, each Entry draws its Pact's name cut to the row width, and a click reports the entry
 * to the callback and marks it selected.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import java.util.Objects;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;

public class PactListWidget extends JJKSelectionList<Pact, PactListWidget.Entry> {
    public PactListWidget(IBuilder<Pact, Entry> builder, ICallback<Entry> callback, Minecraft mc, int pWidth, int pHeight, int pX, int pY) {
        super(builder, callback, mc, pWidth, pHeight, pX, pY);
    }

    @Override
    public void refreshList() {
        super.refreshList();
        // The builder receives this list's m_7085_ and the Entry constructor, so it decides which
        // Pacts become rows and in what order.
        builder.build(this::m_7085_, Entry::new);
    }

    public class Entry extends ObjectSelectionList.Entry<Entry> {
        private final Pact pact;

        Entry(Pact pact) {
            this.pact = pact;
        }

        public Pact get() {
            return this.pact;
        }

        @Override
        public void m_6311_(@Nonnull GuiGraphics pGuiGraphics, int pIndex, int pTop, int pLeft, int pWidth, int pHeight, int pMouseX, int pMouseY, boolean pHovering, float pPartialTick) {
            Font font = nn(PactListWidget.this.f_93386_.f_91062_);
            FormattedText formatted = nn(pact.getName());
            // A positive delta means the full name is wider than the row; it is then trimmed to
            // pWidth and its last three characters replaced by "...", so a trimmed "Binding Vo"
            // becomes "Binding...".
            int delta = font.m_92852_(formatted) - pWidth;
            formatted = nn(font.m_92854_(formatted, pWidth));
            if (delta > 0) {
                String str = nn(formatted.getString());
                // Math.max keeps substring valid when the trimmed text is shorter than three
                // characters.
                formatted = FormattedText.m_130775_(nn(String.format("%s...", str.substring(0, Math.max(0, str.length() - 3)))));
            }

            formatted = Objects.requireNonNull(FormattedText.m_130773_(Objects.requireNonNull(formatted)));
            // Drawn 3 pixels right and 2 down from the row corner in 16777215, which is 0xFFFFFF
            // white.
            pGuiGraphics.m_280649_(font, nn(Language.m_128107_().m_5536_(formatted)), pLeft + 3, pTop + 2, 16777215, false);
        }

        /**
         * Reports the entry to the callback and marks it selected via m_6987_, then returns false.
         */
        public boolean m_6375_(double pMouseX, double pMouseY, int pButton) {
            PactListWidget.this.callback.setSelected(this);
            PactListWidget.this.m_6987_(this);
            return false;
        }

        @Override
        @Nonnull
        public Component m_142172_() {
            return nn(this.pact.getName());
        }
    }

    @Nonnull
    private static <T> T nn(T value) {
        return Objects.requireNonNull(value);
    }
}
