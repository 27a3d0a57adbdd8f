/*
 * Lists every entity type whose client-side instance is a LivingEntity, filtered by a search box
 * and drawn as a scrollable grid of 3D previews. The list and one cached instance per type are
 * built only on the first init, by constructing each registered type in the client level, and are
 * sorted by id. Each init rebuilds the widgets, keeps the typed query and re-filters into
 * filtered. Render and click handling both map a grid slot to the index (scroll + row) × cols +
 * col, using the same CELL, MARGIN and GRID_TOP geometry. A pick or Clear reports to onPick and
 * then returns to the parent screen.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Searchable boss mob picker.
 *
 * Shows every registered {@link EntityType} that can be constructed
 * client-side as a living entity, as 3D models in a grid of cells (search
 * filters by id or name). Clicking a cell passes that entity's registry id
 * to the callback; the "Clear" button passes an empty id (random pool).
 */
public class MobPickerScreen extends Screen {

    /**
     * Screen restored by back() after a pick, Back, Clear or close.
     */
    private final Screen parent;
    /**
     * Receives the chosen registry id once per pick, just before the screen returns to the parent.
     */
    private final Consumer<String> onPick;

    /**
     * id is the registry key as a string; name is the type's display name.
     */
    private record Entry(String id, String name, EntityType<?> type) {}

    /** One model instance per entity type, reused for the previews. */
    private final Map<EntityType<?>, LivingEntity> renderCache = new HashMap<>();
    /** Entity types whose instances have thrown in the renderer and are blocklisted for 3D preview. */
    private final Set<EntityType<?>> badRender = new HashSet<>();

    private final List<Entry> allMobs = new ArrayList<>();
    /**
     * Subset of allMobs matching the current query, kept in the same id order.
     */
    private final List<Entry> filtered = new ArrayList<>();
    /**
     * Init runs again on resize, so this keeps the costly entity construction to one pass per
     * screen instance.
     */
    private boolean built = false;

    private EditBox search;
    /**
     * Measured in grid rows, not pixels.
     */
    private int scroll = 0;

    /**
     * Square cell size in pixels, used by layout, hit testing and scroll math.
     */
    private static final int CELL = 46;
    private static final int MARGIN = 14;
    private static final int GRID_TOP = 42;

    /**
     * Recomputed on each init from the screen width.
     */
    private int cols = 1;

    public MobPickerScreen(Screen parent, Consumer<String> onPick) {
        super(Component.m_237113_("Pick a Boss Mob"));
        this.parent = parent;
        this.onPick = onPick;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (!built) {
            buildMobList();
            built = true;
        }
        // For example, a width of 480 gives (480 - 28) / 46 = 9 columns.
        cols = Math.max(1, (this.f_96543_ - MARGIN * 2) / CELL);
        // Leaves 320 px for the buttons; at width 480 this is 132, and narrow screens drop to the
        // 80 px floor below.
        int searchW = Math.min(220, this.f_96543_ - MARGIN * 2 - 320);
        // The query is carried over because init recreates the search box.
        String prevQuery = search == null ? "" : search.m_94155_();
        search = new EditBox(this.f_96547_, MARGIN, 18, Math.max(80, searchW), 16, Component.m_237113_(""));
        search.m_257771_(Component.m_237113_("Search..."));
        search.m_94199_(64);
        search.m_94144_(prevQuery);
        // Typing re-filters and jumps back to the top row.
        search.m_94151_(s -> { applyFilter(s); scroll = 0; });
        this.m_142416_(search);

        this.m_142416_(Button.m_253074_(Component.m_237113_("Clear (random pool)"), b -> {
            onPick.accept("");
            back();
        }).m_252987_(this.f_96543_ - MARGIN - 150, 16, 150, 20).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("\u2190 Back"), b -> back())
            .m_252987_(this.f_96543_ - MARGIN - 150 - 80, 16, 76, 20).m_253136_());
        // Re-filters with the kept query, since cols may have changed too.
        applyFilter(search.m_94155_());
    }

    private void buildMobList() {
        allMobs.clear();
        renderCache.clear();
        Minecraft mc = Minecraft.m_91087_();
        // Without a client level the list stays empty.
        if (mc.f_91073_ == null) return;
        for (var e : ForgeRegistries.ENTITY_TYPES.getEntries()) {
            EntityType<?> type = e.getValue();
            try {
                // Every registered type is constructed once; throwing types are caught below and
                // left out.
                Entity inst = type.m_20615_(mc.f_91073_);
                if (inst instanceof LivingEntity le) {
                    String id = e.getKey().m_135782_().toString();
                    String name = type.m_20676_().getString();
                    allMobs.add(new Entry(id, name, type));
                    // cache one instance per type for the previews
                    renderCache.put(type, le);
                }
            } catch (Throwable ignored) {
                // skip un-instantiable types
            }
        }
        // Case-insensitive id order.
        allMobs.sort((a, b) -> a.id.compareToIgnoreCase(b.id));
    }

    private void applyFilter(String query) {
        filtered.clear();
        // Case-insensitive substring match on id or name; an empty or null query keeps every
        // entry.
        String q = query == null ? "" : query.toLowerCase();
        for (Entry e : allMobs) {
            if (q.isEmpty() || e.id.toLowerCase().contains(q) || e.name.toLowerCase().contains(q)) {
                filtered.add(e);
            }
        }
    }

    private int gridBottom() { return this.f_96544_ - 16; }

    /**
     * For example, a height of 300 gives (284 - 42) / 46 = 5 rows, never fewer than 1.
     */
    private int visRows() { return Math.max(1, (gridBottom() - GRID_TOP) / CELL); }

    private int maxScroll() {
        // Ceiling division: 23 entries in 9 columns need 3 rows.
        int totalRows = (filtered.size() + cols - 1) / cols;
        return Math.max(0, totalRows - visRows());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        this.m_280273_(g);
        g.m_280056_(this.f_96547_, "\u00A7lPick a Boss Mob \u00A77("
            + filtered.size() + " mobs)", MARGIN, 6, 0xFFFFFF, false);
        super.m_88315_(g, mouseX, mouseY, partial);

        // Clamped every frame because filtering or resizing can shrink the scroll range.
        scroll = Mth.m_14045_(scroll, 0, maxScroll());
        int start = scroll * cols;
        int vr = visRows();

        Entry hovered = null;
        for (int i = 0; i < vr * cols; i++) {
            int idx = start + i;
            if (idx >= filtered.size()) break;
            Entry e = filtered.get(idx);
            int col = i % cols, row = i / cols;
            int cellLeft = MARGIN + col * CELL;
            int cellTop = GRID_TOP + row * CELL;
            int cx = cellLeft + CELL / 2;
            // The model is anchored 6 px above the cell's bottom edge.
            int feetY = cellTop + CELL - 2 - 4; // anchor for InventoryScreen.m_274545_
            int cellBottom = cellTop + CELL;

            boolean hover = mouseX >= cellLeft && mouseX < cellLeft + CELL
                && mouseY >= cellTop && mouseY < cellBottom;
            g.m_280509_(cellLeft, cellTop, cellLeft + CELL - 1, cellBottom - 1,
                hover ? 0x60FFFFFF : 0x20000000);
            if (hover) hovered = e;

            LivingEntity le = renderCache.get(e.type);
            boolean drewModel = false;
            // Types that threw once are not tried again.
            if (le != null && !badRender.contains(e.type)) {
                try {
                    // reuse the existing inventory-style entity renderer
                    g.m_280588_(cellLeft + 1, cellTop + 1, cellLeft + CELL - 1, cellBottom - 1);
                    int scale = computeScale(e.type);
                    InventoryScreen.m_274545_(g, cx, feetY, scale,
                        cx - mouseX, feetY - 20 - mouseY, le);
                    g.m_280618_();
                    drewModel = true;
                } catch (Throwable t) {
                    // ensure scissor is cleared even if the renderer throws
                    try { g.m_280618_(); } catch (Throwable ig) {}
                    // Blocklisting stops a broken renderer from throwing on every frame; the name
                    // is drawn instead.
                    badRender.add(e.type);
                }
            }
            if (!drewModel) {
                // The fallback label is cut to 9 characters and centered in the cell.
                String shortName = e.name.length() > 9 ? e.name.substring(0, 9) : e.name;
                int tw = this.f_96547_.m_92895_(shortName);
                g.m_280056_(this.f_96547_, shortName,
                    cx - tw / 2, cellTop + CELL / 2 - 4, 0xFFD0D0D0, false);
            }
        }

        // The tooltip is drawn after the whole grid so it appears on top of the cells.
        if (hovered != null) {
            List<Component> tip = new ArrayList<>();
            tip.add(Component.m_237113_("\u00A7e" + hovered.name));
            tip.add(Component.m_237113_("\u00A77" + hovered.id));
            tip.add(Component.m_237113_("\u00A78Click to pick"));
            g.m_280666_(this.f_96547_, tip, mouseX, mouseY);
        }
    }

    /** Compute an inventory-style entity scale that fits the cell. */
    private int computeScale(EntityType<?> type) {
        try {
            EntityDimensions dim = type.m_20680_();
            // The larger of the two dimensions sets the scale: 1.8 gives (int)(32 / 1.8) = 17, 4.0
            // gives 8, and 0.3 gives 106, clamped to 30.
            float maxd = Math.max(dim.f_20377_, dim.f_20378_);
            if (maxd <= 0) maxd = 1;
            int sc = (int) (32.0f / maxd);
            return Mth.m_14045_(sc, 4, 30);
        } catch (Throwable t) {
            // Fallback scale if reading the dimensions throws.
            return 14;
        }
    }

    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        // Widgets such as the search box and buttons get the click first.
        if (super.m_6375_(mx, my, btn)) return true;
        // Only left clicks inside the grid's vertical band are handled.
        if (btn == 0 && my >= GRID_TOP && my < gridBottom()) {
            int col = (int) ((mx - MARGIN) / CELL);
            int row = (int) ((my - GRID_TOP) / CELL);
            // The mx >= MARGIN check matters because the int cast truncates toward zero, so a
            // point just left of the grid would otherwise map to column 0.
            if (col >= 0 && col < cols && row >= 0 && row < visRows() && mx >= MARGIN && mx < MARGIN + cols * CELL) {
                // For example, scroll 2, 9 columns, row 1, column 3 gives (2 + 1) × 9 + 3 = 30.
                int idx = scroll * cols + row * cols + col;
                if (idx >= 0 && idx < filtered.size()) {
                    onPick.accept(filtered.get(idx).id);
                    back();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Moves one row per wheel event whatever the delta's size; positive delta scrolls up.
        scroll = Mth.m_14045_(scroll - (int) Math.signum(delta), 0, maxScroll());
        return true;
    }

    private void back() {
        // Without a client instance nothing happens and the screen stays open.
        if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
    }

    @Override
    public void m_7379_() { back(); }

    @Override
    public boolean m_7043_() { return false; }
}
