/*
 * Menu tab that shows the player's current native skill selection, the nine saved hotbar slots for
 * the active technique and a short guide, stacked as three cards. It only reads the client-cached
 * snapshot; slot changes and cycling are requested from the server with action strings such as
 * "cycle_prev", "save_slot_N" or "clear_slot_N". Opening the tab sends one sync request and tick
 * repeats it periodically so the cached snapshot follows server changes. Click and tooltip
 * handling turn mouse positions into content space and test the same rectangles the drawing code
 * uses, so layout changes must be made in both places.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonModNetworkHandler;
import com.fensafen.jujutsucraftaddon.hotbar.TechniqueHotbarIconResolver;
import com.fensafen.jujutsucraftaddon.hotbar.TechniqueHotbarSystemManager;
import com.fensafen.jujutsucraftaddon.network.TechniqueHotbarActionMessage;
import com.fensafen.jujutsucraftaddon.network.TechniqueHotbarSyncRequestMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Items;

public class TechniqueHotbarTab extends JJKTab {
    private static final Component TITLE = Component.m_237113_("Skill Hotbar");
    private static final int SLOT_COUNT = 9;

    /**
     * Counts ticks since the last sync request and is reset whenever the tab builds its widgets.
     */
    private int syncTick;

    public TechniqueHotbarTab(
            Minecraft minecraft,
            JujutsuMenuScreen parent,
            JJKTabType type,
            int idx,
            int page
    ) {
        super(
                minecraft,
                parent,
                type,
                idx,
                page,
                Items.f_42350_.m_7968_(),
                TITLE,
                true
        );

        this.minX = 0;
        this.minY = 0;
        this.maxX = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        // The content height of 442 is where the last card ends: it starts at 364 and is 70 tall,
        // plus the 8 px margin.
        this.maxY = 442;
    }

    @Override
    public void addWidgets() {
        // Resetting here makes the periodic request count from this fresh one rather than firing
        // early.
        syncTick = 0;
        JujutsucraftaddonModNetworkHandler.sendToServer(new TechniqueHotbarSyncRequestMessage());
    }

    @Override
    public void tick() {
        super.tick();

        // With the pre-increment, the request goes out on the 60th call after a reset, then again
        // every 60 calls.
        if (++syncTick >= 60) {
            syncTick = 0;
            JujutsucraftaddonModNetworkHandler.sendToServer(new TechniqueHotbarSyncRequestMessage());
        }
    }

    @Override
    protected void drawCustom(GuiGraphics graphics, int x, int y) {
        CompoundTag snap = TechniqueHotbarSystemManager.getClientCachedSnapshotView();
        // The card width never drops below 140, even if the window interior is narrower than 156.
        int width = Math.max(140, JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 16);

        // Cards sit at y 8 to 124, 132 to 356 and 364 to 434, separated by 8 px gaps. The hit
        // boxes in mouseClicked assume this layout with a drawing origin of 0.
        drawCard(graphics, x + 8, y + 8, width, 116, "Current Native Selection", -0x344d01);
        drawCurrentSelection(graphics, x + 8, y + 8, width);

        drawCard(graphics, x + 8, y + 132, width, 224, "Hotbar Loadout For The Active Technique", -0xa91439);
        drawSavedSlots(graphics, snap, x + 8, y + 132, width);

        drawCard(graphics, x + 8, y + 364, width, 70, "How It Works", -0xff5600);
        drawInstructions(graphics, x + 8, y + 364, width);
    }

    @Override
    public void mouseClicked(double mouseX, double mouseY, int button) {
        // Removes the scroll offsets and the content top inset so the hit rectangles below can be
        // written in content space.
        int contentX = (int) Math.round(mouseX - this.scrollX);
        int contentY = (int) Math.round(mouseY - JujutsuMenuScreen.getContentTopInset() - this.scrollY);

        // A left click can cycle or save, while a right click only clears slots. Other buttons do
        // nothing.
        if (button == 0) {
            // (18, 78) is the Anterior button: the first card at (8, 8) plus the button offset
            // (10, 70) from drawCurrentSelection.
            if (isInside(contentX, contentY, 18, 78, 100, 24)) {
                sendAction("cycle_prev");
                return;
            }

            // (174, 78) is the Proxima button: 8 plus 166 horizontally, same row as Anterior.
            if (isInside(contentX, contentY, 174, 78, 100, 24)) {
                sendAction("cycle_next");
                return;
            }

            for (int i = 0; i < SLOT_COUNT; i++) {
                // Same 3x3 grid as drawSavedSlots: 96 px per column, 62 px per row from 170. For
                // example, slot 4 is column 1, row 1, with its top-left at (114, 232).
                int bx = 18 + (i % 3) * 96;
                int by = 170 + (i / 3) * 62;
                // Slots are 88 by 54 inside 96 by 62 cells, so the 8 px gaps between them match no
                // slot and the click is ignored.
                if (isInside(contentX, contentY, bx, by, 88, 54)) {
                    // Action indices are 0-based, while the cards show numbers starting at 1.
                    sendAction("save_slot_" + i);
                    return;
                }
            }
        } else if (button == 1) {
            for (int i = 0; i < SLOT_COUNT; i++) {
                int bx = 18 + (i % 3) * 96;
                int by = 170 + (i / 3) * 62;
                if (isInside(contentX, contentY, bx, by, 88, 54)) {
                    sendAction("clear_slot_" + i);
                    return;
                }
            }
        }
    }

    @Override
    public void drawTooltips(GuiGraphics graphics, int mouseX, int mouseY, int offsetX, int offsetY) {
        // Screen coordinates are first made relative to the window interior (9 px and 50 px inset
        // plus the content top inset), then unscrolled, so they land in the space mouseClicked uses.
        int insideMouseX = mouseX - (offsetX + JujutsuMenuScreen.WINDOW_INSIDE_X);
        int insideMouseY = mouseY - (offsetY + JujutsuMenuScreen.WINDOW_INSIDE_Y + JujutsuMenuScreen.getContentTopInset());
        int contentX = (int) Math.round(insideMouseX - this.scrollX);
        int contentY = (int) Math.round(insideMouseY - this.scrollY);

        // These rectangles repeat mouseClicked's, so the tooltip shown is always for the control a
        // click there would hit.
        if (isInside(contentX, contentY, 18, 78, 100, 24)) {
            renderTooltip(graphics, mouseX, mouseY, "Seleciona a skill anterior usando o pipeline nativo do mod base.");
            return;
        }

        if (isInside(contentX, contentY, 174, 78, 100, 24)) {
            renderTooltip(graphics, mouseX, mouseY, "Seleciona a proxima skill valida usando o pipeline nativo do mod base.");
            return;
        }

        for (int i = 0; i < SLOT_COUNT; i++) {
            int bx = 18 + (i % 3) * 96;
            int by = 170 + (i / 3) * 62;
            if (isInside(contentX, contentY, bx, by, 88, 54)) {
                // The snapshot is read only when a slot is actually hovered. A blank or missing
                // name is shown as "Vazio".
                CompoundTag snap = TechniqueHotbarSystemManager.getClientCachedSnapshotView();
                String prefix = "slot" + i;
                String name = fallback(snap.m_128461_(prefix + "Name"), "Vazio");
                renderTooltip(
                        graphics,
                        mouseX,
                        mouseY,
                        "Esquerdo: salvar a skill atual neste slot. Direito: limpar.",
                        "Atual: " + name
                );
                return;
            }
        }
    }

    private void drawCurrentSelection(GuiGraphics graphics, int x, int y, int width) {
        // With no local player, or without the capability, a default PlayerVariables is used, so
        // the card still draws with placeholder values.
        JujutsucraftModVariables.PlayerVariables vars = this.minecraft.f_91074_ == null
                ? new JujutsucraftModVariables.PlayerVariables()
                : this.minecraft.f_91074_.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());

        int textX = x + 10;
        int textY = y + 18;
        String name = fallback(vars.PlayerSelectCurseTechniqueName, "Nenhuma skill selecionada");

        // The icon depends on the selected name, the passive and physical flags, the select number
        // and the active technique id from the manager.
        TechniqueHotbarIconResolver.SkillIcon icon = TechniqueHotbarIconResolver.resolve(
                name,
                vars.PassiveTechnique,
                vars.PhysicalAttack,
                vars.PlayerSelectCurseTechnique,
                TechniqueHotbarSystemManager.resolveActiveTechniqueId(this.minecraft.f_91074_)
        );
        // The 28 px icon ends 16 px before the card's right edge. The wrapped text below is
        // limited to width minus 60, so it stops 6 px before the icon.
        drawSkillIcon(graphics, x + width - 44, y + 18, 28, icon);

        drawLine(graphics, textX, textY, "Skill atual: " + name, -0x17160f);
        textY += 12;
        drawLine(graphics, textX, textY, "Select ID: " + trimDouble(vars.PlayerSelectCurseTechnique), -0x726853);
        textY += 11;
        drawLine(graphics, textX, textY, "Custo: " + trimDouble(vars.PlayerSelectCurseTechniqueCost), -0x726853);
        textY += 15;
        drawWrapped(graphics,
                "Use Anterior/Proxima para navegar apenas pelas skills validas da tecnica ativa. Depois clique em um slot para salvar a skill atual.",
                textX, textY, width - 60, -0x5c5c5d);

        // These positions must match the Anterior/Proxima hit boxes in mouseClicked and
        // drawTooltips.
        drawButton(graphics, x + 10, y + 70, 100, 24, "Anterior", false, -0x344d01);
        drawButton(graphics, x + 166, y + 70, 100, 24, "Proxima", false, -0x344d01);
    }

    private void drawSavedSlots(GuiGraphics graphics, CompoundTag snap, int x, int y, int width) {
        int textY = y + 18;
        // The hasTechnique flag decides both the header text and its colour; activeTechniqueId is
        // shown only when it is set.
        String activeTechnique = snap.m_128471_("hasTechnique")
                ? "Loadout ativo: " + trimDouble(snap.m_128459_("activeTechniqueId"))
                : "Sem tecnica ativa no momento.";
        drawLine(graphics, x + 10, textY, activeTechnique, snap.m_128471_("hasTechnique") ? -0x17160f : -0x5f5f60);

        textY += 13;
        drawWrapped(graphics,
                "Alt agora liga e desliga a hotbar de skills. Quando ela estiver ativa, a barra substitui a hotbar vanilla e os numeros 1..9 usam os slots salvos.",
                x + 10, textY, width - 20, -0x726853);

        for (int i = 0; i < SLOT_COUNT; i++) {
            // Same 3x3 grid as the hit testing. With x = 8 and y = 132 from drawCustom, slot 0
            // lands at (18, 170).
            int bx = x + 10 + (i % 3) * 96;
            int by = y + 38 + (i / 3) * 62;

            String prefix = "slot" + i;
            // Only the Configured flag decides whether a slot is filled. An unconfigured slot
            // shows "Vazio" and no icon, whatever name is stored.
            boolean configured = snap.m_128471_(prefix + "Configured");
            String label = configured ? fallback(snap.m_128461_(prefix + "Name"), "Skill salva") : "Vazio";
            int accent = configured ? -0xa91439 : -0x5f5f60;
            TechniqueHotbarIconResolver.SkillIcon icon = configured
                    ? TechniqueHotbarIconResolver.resolve(
                    snap.m_128461_(prefix + "Name"),
                    snap.m_128471_(prefix + "Passive"),
                    snap.m_128471_(prefix + "Physical"),
                    snap.m_128459_(prefix + "SelectNumber"),
                    snap.m_128459_(prefix + "TechniqueId")
            )
                    : null;

            drawSlotCard(graphics, bx, by, 88, 54, i + 1, label, accent, configured, icon);
        }
    }

    private void drawInstructions(GuiGraphics graphics, int x, int y, int width) {
        int textX = x + 10;
        int textY = y + 18;

        drawWrapped(graphics,
                "1. Use a selecao nativa do mod para chegar na skill desejada. "
                        + "2. Salve nos slots 1..9. "
                        + "3. Em jogo, aperte Alt para trocar a hotbar vanilla pela hotbar de skills. "
                        + "4. Aperte Alt de novo para voltar ao normal.",
                textX, textY, width - 20, -0x101011);
    }

    private void drawCard(GuiGraphics graphics, int x, int y, int w, int h, String title, int accent) {
        // The steps paint over each other in order: body, outline, a 12 px header strip, a 3 px
        // accent bar on the left, then the title on top.
        graphics.m_280509_(x, y, x + w, y + h, -0xefebe5);
        graphics.m_280637_(x, y, w, h, -0xcccccd);
        graphics.m_280509_(x, y, x + w, y + 12, -0xe6e6e7);
        graphics.m_280509_(x, y, x + 3, y + h, accent);
        drawLine(graphics, x + 8, y + 3, title, -0x17160f);
    }

    private void drawButton(
            GuiGraphics graphics,
            int x,
            int y,
            int w,
            int h,
            String label,
            boolean selected,
            int accent
    ) {
        int fill = selected ? -0xe0e2d9 : -0xe3e3e4;
        graphics.m_280509_(x, y, x + w, y + h, fill);
        graphics.m_280637_(x, y, w, h, accent);
        graphics.m_280509_(x, y, x + 3, y + h, accent);
        int textWidth = this.minecraft.f_91062_.m_92895_(label);
        // The label is centred but kept at least 4 px from the left. For example, a 40 px label in
        // a 100 px button starts at x + 30.
        drawLine(graphics, x + Math.max(4, (w - textWidth) / 2), y + 8, label, selected ? -0x17160f : -0x101011);
    }

    private void drawSlotCard(
            GuiGraphics graphics,
            int x,
            int y,
            int w,
            int h,
            int slotNumber,
            String label,
            int accent,
            boolean configured,
            TechniqueHotbarIconResolver.SkillIcon icon
    ) {
        graphics.m_280509_(x, y, x + w, y + h, configured ? -0xe3e3e4 : -0xe6e6e7);
        graphics.m_280637_(x, y, w, h, accent);
        graphics.m_280509_(x, y, x + 3, y + h, accent);
        drawLine(graphics, x + 6, y + 5, "#" + slotNumber, -0x17160f);
        // The icon is drawn only for configured slots and sits 24 px in from the right edge at 16
        // px.
        if (configured && icon != null) {
            drawSkillIcon(graphics, x + w - 24, y + 6, 16, icon);
        }

        int textY = y + 18;
        // The label wraps to the card width minus 10. With h = 54, lines are drawn at offsets 18,
        // 28 and 38; after the third, textY reaches 48, which exceeds 46, so at most three lines
        // show.
        for (var line : this.minecraft.f_91062_.m_92923_(Component.m_237113_(label), w - 10)) {
            JujutsuMenuScreen.drawGlowString(graphics, this.minecraft.f_91062_, line, x + 6, textY, configured ? -0x101011 : -0x5f5f60);
            textY += 10;
            if (textY > y + h - 8) {
                break;
            }
        }
    }

    private void drawLine(GuiGraphics graphics, int x, int y, String text, int color) {
        JujutsuMenuScreen.drawGlowString(graphics, this.minecraft.f_91062_, Component.m_237113_(text), x, y, color);
    }

    /**
     * A null icon draws nothing, so callers can pass an unresolved icon directly.
     */
    private void drawSkillIcon(GuiGraphics graphics, int x, int y, int size, TechniqueHotbarIconResolver.SkillIcon icon) {
        if (icon == null) {
            return;
        }

        // The whole texture is drawn (u and v 0, region equal to the full texture size) and scaled
        // into a size-by-size square.
        graphics.m_280411_(icon.texture(), x, y, size, size, 0f, 0f, icon.textureWidth(), icon.textureHeight(), icon.textureWidth(), icon.textureHeight());
    }

    private int drawWrapped(GuiGraphics graphics, String text, int x, int y, int width, int color) {
        List<FormattedCharSequence> lines = this.minecraft.f_91062_.m_92923_(Component.m_237113_(text), width);
        int drawY = y;
        for (FormattedCharSequence line : lines) {
            JujutsuMenuScreen.drawGlowString(graphics, this.minecraft.f_91062_, line, x, drawY, color);
            drawY += 10;
        }
        return drawY;
    }

    private void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY, String... text) {
        List<Component> lines = new ArrayList<>();
        for (String line : text) {
            // Null or blank lines are dropped, so a tooltip never shows empty rows.
            if (line != null && !line.isBlank()) {
                lines.add(Component.m_237113_(line));
            }
        }
        graphics.m_280677_(this.minecraft.f_91062_, lines, Optional.empty(), mouseX, mouseY);
    }

    private void sendAction(String action) {
        JujutsucraftaddonModNetworkHandler.sendToServer(new TechniqueHotbarActionMessage(action));
    }

    /**
     * The test is half-open: the left and top edges are inside, the right and bottom edges are
     * not.
     */
    private boolean isInside(int mouseX, int mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    private static String trimDouble(double value) {
        // Values within 0.0001 of a whole number print as integers, so 3.00005 gives "3". Other
        // values get two decimals, so 2.5 gives "2.50". Locale.ROOT keeps the decimal point as '.'
        // in every locale.
        if (Math.abs(value - Math.rint(value)) < 0.0001d) {
            return Integer.toString((int) Math.rint(value));
        }
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Treats null, empty and whitespace-only text the same and returns the given default for them.
     */
    private static String fallback(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }
}
