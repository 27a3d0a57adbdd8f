/*
 * Keeps a client-side table of damage multipliers, one per technique id, that an operator edits
 * with per-row minus and plus areas and then sends to the server one message per edited id. The
 * drawing method and the click handler each rebuild the same search-filtered list and walk it with
 * the same layout: 13-pixel group headers and 22-pixel rows starting at the shared scroll offset.
 * That shared layout is what lines the click areas up with the drawn rows, so a layout change must
 * be made in both places. The drawing method clamps the scroll offset each frame, while the wheel
 * handler only keeps it at zero or above.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.AdminDamageConfigMessage;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * OP-only damage multiplier configuration screen.
 * Per-technique list with search bar.
 */
public class AdminDamageScreen extends Screen {

    // Technique IDs listed on the screen
    private record TechniqueEntry(String id, String group, String name) {}

    /**
     * Entries of one group must stay next to each other, because a header is drawn whenever the
     * group differs from the previous row's. This order also fixes the order in which Save All
     * sends messages.
     */
    private static final List<TechniqueEntry> TECHNIQUES = List.of(
            // Sukuna
            new TechniqueEntry("sukuna_dismantle",    "Sukuna",   "Dismantle"),
            new TechniqueEntry("sukuna_cleave",       "Sukuna",   "Cleave"),
            new TechniqueEntry("sukuna_open",         "Sukuna",   "Open"),
            new TechniqueEntry("sukuna_domain",       "Sukuna",   "Malevolent Shrine"),
            // Gojo
            new TechniqueEntry("gojo_red",            "Gojo",     "Red"),
            new TechniqueEntry("gojo_blue",           "Gojo",     "Blue"),
            new TechniqueEntry("gojo_purple",         "Gojo",     "Hollow Purple"),
            new TechniqueEntry("gojo_domain",         "Gojo",     "Unlimited Void"),
            // General
            new TechniqueEntry("domain_global",       "General",  "Domain Global"),
            new TechniqueEntry("black_flash",         "General",  "Black Flash"),
            new TechniqueEntry("awakening_damage",    "General",  "Awakening Damage")
    );

    /**
     * Holds every id in the order of the technique list; clicks keep each value between 0.1 and
     * 5.0 in steps of 0.1.
     */
    private final Map<String, Float> pendingValues = new LinkedHashMap<>();
    /**
     * Ids changed since the screen was built; only these are sent. The set is never cleared, so a
     * second Save All sends them again.
     */
    private final Set<String> touched = new HashSet<>();
    private EditBox searchBox;
    /**
     * Index of the first drawn row in the filtered list. The wheel can push it past the usable
     * range until the next frame clamps it.
     */
    private int scrollOffset = 0;

    private static final int ENTRY_HEIGHT = 22;
    /**
     * The list runs from y=58 down to 32 pixels above the bottom, which leaves room for the
     * buttons at height-26.
     */
    private static final int LIST_TOP_Y   = 58;

    public AdminDamageScreen() {
        super(Component.m_237113_("Admin — Damage Multipliers"));
        for (TechniqueEntry e : TECHNIQUES)
            pendingValues.put(e.id(), 1.0f);
    }

    /**
     * Centers the 200-wide search box at y=20 and three 70-wide buttons at center-110, center-35
     * and center+40, leaving 5-pixel gaps.
     */
    @Override
    protected void m_7856_() {
        searchBox = new EditBox(f_96547_, f_96543_ / 2 - 100, 20, 200, 18, Component.m_237113_("Search..."));
        searchBox.m_257771_(Component.m_237113_("Search technique..."));
        m_142416_(searchBox);

        m_142416_(Button.m_253074_(Component.m_237113_("Save All"), b -> saveAll())
                .m_252987_(f_96543_ / 2 - 110, f_96544_ - 26, 70, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Reset All"), b -> resetAll())
                .m_252987_(f_96543_ / 2 - 35, f_96544_ - 26, 70, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> m_7379_())
                .m_252987_(f_96543_ / 2 + 40, f_96544_ - 26, 70, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xAA000000);
        g.m_280137_(f_96547_, "Admin — Damage Multipliers", f_96543_ / 2, 6, 0xFFFF4444);

        LocalPlayer mc = Minecraft.m_91087_().f_91074_;
        // A player without permission level 2 sees only a notice, and the list is not drawn.
        if (mc == null || !mc.m_20310_(2)) {
            g.m_280137_(f_96547_, "Requires OP (level 2)", f_96543_ / 2, f_96544_ / 2, 0xFFFF4444);
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }

        // Filtered list
        String filter = searchBox.m_94155_().toLowerCase();
        List<TechniqueEntry> filtered = TECHNIQUES.stream()
                .filter(e -> filter.isEmpty() || e.name().toLowerCase().contains(filter) || e.group().toLowerCase().contains(filter))
                .toList();

        // For a 240-pixel-tall screen, listH is 240-58-32 = 150.
        int listH = f_96544_ - LIST_TOP_Y - 32;
        // maxScroll is the smallest offset whose remaining rows, headers included, fit in listH.
        int maxScroll = 0;
        while (maxScroll < filtered.size() && listHeight(filtered, maxScroll) > listH) maxScroll++;
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));

        String lastGroup = "";
        // lastGroup starts empty, so the first visible row always gets a header, even when
        // scrolling has started partway into a group.
        for (int i = scrollOffset, drawY = LIST_TOP_Y; i < filtered.size() && drawY < LIST_TOP_Y + listH; i++, drawY += ENTRY_HEIGHT) {
            TechniqueEntry entry = filtered.get(i);
            // Stops before any row that, with its header, would run past the list bottom.
            if (drawY + (entry.group().equals(lastGroup) ? 0 : 13) + ENTRY_HEIGHT > LIST_TOP_Y + listH) break;
            // Group header
            if (!entry.group().equals(lastGroup)) {
                g.m_280509_(10, drawY, f_96543_ - 10, drawY + 13, 0x88220022);
                g.m_280056_(f_96547_, "— " + entry.group() + " —", 14, drawY + 3, 0xFFFF8866, false);
                drawY += 13;
                lastGroup = entry.group();
            }

            // The fallback of 1.0 only matters for an id missing from the map, and the constructor
            // seeds every id.
            float mult = pendingValues.getOrDefault(entry.id(), 1.0f);
            boolean rowHover = mouseX >= 10 && mouseX < f_96543_ - 10 && mouseY >= drawY && mouseY < drawY + ENTRY_HEIGHT;
            g.m_280509_(10, drawY, f_96543_ - 10, drawY + ENTRY_HEIGHT, rowHover ? 0x88221122 : 0x44110011);

            g.m_280056_(f_96547_, entry.name(), 14, drawY + 7, 0xFFFFCCCC, false);

            // Multiplier value
            int mColor = mult > 1.0f ? 0xFF88FF88 : (mult < 1.0f ? 0xFFFF8888 : 0xFFCCCCCC);
            g.m_280056_(f_96547_, String.format("%.1fx", mult), f_96543_ - 78, drawY + 7, mColor, false);

            // Buttons: [-] [+]
            boolean decH = mouseX >= f_96543_ - 72 && mouseX < f_96543_ - 60 && mouseY >= drawY + 4 && mouseY < drawY + ENTRY_HEIGHT - 4;
            g.m_280509_(f_96543_ - 72, drawY + 4, f_96543_ - 60, drawY + ENTRY_HEIGHT - 4,
                    decH ? 0xFF442222 : 0xFF221111);
            g.m_280056_(f_96547_, "-", f_96543_ - 69, drawY + 7, 0xFFFFAAAA, false);

            boolean incH = mouseX >= f_96543_ - 56 && mouseX < f_96543_ - 44 && mouseY >= drawY + 4 && mouseY < drawY + ENTRY_HEIGHT - 4;
            g.m_280509_(f_96543_ - 56, drawY + 4, f_96543_ - 44, drawY + ENTRY_HEIGHT - 4,
                    incH ? 0xFF224422 : 0xFF112211);
            g.m_280056_(f_96547_, "+", f_96543_ - 53, drawY + 7, 0xFFAAFFAA, false);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 edits values; other buttons and clicks outside the areas fall through to
        // the superclass.
        if (button == 0) {
            String filter = searchBox.m_94155_().toLowerCase();
            List<TechniqueEntry> filtered = TECHNIQUES.stream()
                    .filter(e -> filter.isEmpty() || e.name().toLowerCase().contains(filter) || e.group().toLowerCase().contains(filter))
                    .toList();
            int listH   = f_96544_ - LIST_TOP_Y - 32;
            String lastGroup = "";
            for (int i = scrollOffset, drawY = LIST_TOP_Y; i < filtered.size() && drawY < LIST_TOP_Y + listH; i++, drawY += ENTRY_HEIGHT) {
                TechniqueEntry entry = filtered.get(i);
                if (drawY + (entry.group().equals(lastGroup) ? 0 : 13) + ENTRY_HEIGHT > LIST_TOP_Y + listH) break;
                // Mirrors the header step of the drawing loop, so drawY matches the drawn row.
                if (!entry.group().equals(lastGroup)) { drawY += 13; lastGroup = entry.group(); }

                // Decrement, clamped to a minimum of 0.1
                if (mouseX >= f_96543_ - 72 && mouseX < f_96543_ - 60 && mouseY >= drawY + 4 && mouseY < drawY + ENTRY_HEIGHT - 4) {
                    touched.add(entry.id());
                    // The sum is rounded to tenths so float error does not build up; for example,
                    // 1.0-0.1 becomes 0.9. A value of 0.1 stays at 0.1 because 0.0 is lifted back.
                    pendingValues.merge(entry.id(), -0.1f, (a, b) -> Math.max(0.1f, Math.round((a + b) * 10f) / 10f));
                    return true;
                }
                // Increment, clamped to a maximum of 5.0
                if (mouseX >= f_96543_ - 56 && mouseX < f_96543_ - 44 && mouseY >= drawY + 4 && mouseY < drawY + ENTRY_HEIGHT - 4) {
                    touched.add(entry.id());
                    // Likewise 4.9+0.1 gives 5.0, and a further click stays at 5.0.
                    pendingValues.merge(entry.id(), 0.1f, (a, b) -> Math.min(5.0f, Math.round((a + b) * 10f) / 10f));
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Positive deltas move the list up. The cast truncates, so a delta of 0.5 does not scroll.
        // Only the lower bound is applied here.
        scrollOffset = Math.max(0, scrollOffset - (int) delta);
        return true;
    }

    private void saveAll() {
        LocalPlayer mc = Minecraft.m_91087_().f_91074_;
        // Checks permission again, so nothing is sent unless the player has level 2.
        if (mc == null || !mc.m_20310_(2)) return;
        // One message is sent per technique changed here or by Reset All, in list order.
        for (Map.Entry<String, Float> e : pendingValues.entrySet()) {
            if (!touched.contains(e.getKey())) continue;
            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
                    new AdminDamageConfigMessage(e.getKey(), e.getValue()));
        }
    }

    private void resetAll() {
        // Marking every id as touched makes the next Save All send the 1.0 values. This method
        // itself sends nothing.
        touched.addAll(pendingValues.keySet());
        for (String key : pendingValues.keySet())
            pendingValues.put(key, 1.0f);
    }

    /**
     * Adds a 13-pixel header at the start of each group run, counting the first row from the
     * offset, plus 22 pixels per row. This matches the drawing loop.
     */
    private static int listHeight(List<TechniqueEntry> rows, int from) {
        int h = 0;
        String last = "";
        for (int i = from; i < rows.size(); i++) {
            if (!rows.get(i).group().equals(last)) { h += 13; last = rows.get(i).group(); }
            h += ENTRY_HEIGHT;
        }
        return h;
    }

    /**
     * Returns false.
     */
    @Override
    public boolean m_7043_() { return false; }
}
