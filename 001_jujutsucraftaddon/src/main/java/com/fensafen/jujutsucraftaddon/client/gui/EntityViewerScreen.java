/*
 * Collects every entity type from the Forge registry once, sorted by id, and shows those matching
 * the search text as a grid of square cells. Living types get a preview instance created in the
 * client level, drawn clipped to its cell and turned to follow the mouse. A type whose drawing
 * throws is recorded and shown by name from then on. allEntities holds the full sorted list and
 * filtered the visible subset; scroll counts whole rows into filtered, and rendering, clicks and
 * the wheel all map cells to filtered with the same column count.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.SpawnViewerEntityMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Scrollable, searchable grid of every registered EntityType. Each living
 * entity is rendered with its own renderer in a scissored cell; if that fails
 * the cell falls back to showing the name. Clicking a cell asks the server
 * to spawn that entity in front of the player.
 */
public class EntityViewerScreen extends Screen {

    /**
     * Replaces the current screen with a new viewer, so the entity list is built again on each
     * open.
     */
    public static void open() {
        Minecraft.m_91087_().m_91152_(new EntityViewerScreen());
    }

    /**
     * id is the registry key as text; name is the display name, or the id if that lookup throws.
     */
    private record Entry(String id, String name, EntityType<?> type) {}

    private final List<Entry> allEntities = new ArrayList<>();
    private final List<Entry> filtered = new ArrayList<>();
    /**
     * One preview instance per living type, reused every frame; types without an entry are shown
     * by name.
     */
    private final Map<EntityType<?>, LivingEntity> renderCache = new HashMap<>();
    /**
     * Types whose preview drawing threw once; they are not drawn again while this screen instance
     * exists.
     */
    private final Set<EntityType<?>> badRender = new HashSet<>();

    /**
     * The registry scan and preview creation run only on the first m_7856_ call for this instance,
     * even if it runs again later.
     */
    private boolean built = false;

    private EditBox search;

    /**
     * Number of whole rows scrolled past; clamped each frame against maxScroll.
     */
    private int scroll = 0;
    private static final int CELL = 46;
    private static final int MARGIN = 14;
    private static final int GRID_TOP = 42;

    /**
     * Columns that fit across the screen: a width of 400 gives (400 - 28) / 46 = 8.
     */
    private int cols = 1;

    public EntityViewerScreen() {
        super(Component.m_237113_("JJKUR Entity Viewer"));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        if (!built) {
            buildList();
            built = true;
        }

        cols = Math.max(1, (this.f_96543_ - MARGIN * 2) / CELL);

        // Capped at 220 here and raised to at least 80 below: a width of 180 gives 180 - 28 - 120
        // = 32, so the box is 80 wide.
        int searchW = Math.min(220, this.f_96543_ - MARGIN * 2 - 120);
        // The old query is carried into the new box so the search text is kept when m_7856_ runs
        // again.
        String prevQuery = search == null ? "" : search.m_94155_();
        search = new EditBox(this.f_96547_, MARGIN, 18, Math.max(80, searchW), 16, Component.m_237113_(""));
        search.m_257771_(Component.m_237113_("Search..."));
        search.m_94199_(64);
        search.m_94144_(prevQuery);
        // Each edit refilters and jumps back to the first row, since the old offset may lie past
        // the end of the new list.
        search.m_94151_(t -> { applyFilter(t); scroll = 0; });
        this.m_142416_(search);

        this.m_142416_(Button.m_253074_(Component.m_237113_("Close"),
                        b -> this.m_7379_())
                .m_252987_(this.f_96543_ - MARGIN - 100, 16, 100, 20).m_253136_());

        // The search box is new here but keeps the earlier text, so this refills filtered from it.
        applyFilter(search.m_94155_());
    }

    private void buildList() {
        allEntities.clear();
        renderCache.clear();
        Minecraft mc = Minecraft.m_91087_();

        for (Map.Entry<ResourceKey<EntityType<?>>, EntityType<?>> e
                : ForgeRegistries.ENTITY_TYPES.getEntries()) {
            EntityType<?> type = e.getValue();
            String id = e.getKey().m_135782_().toString();
            String name;
            try {
                name = type.m_20676_().getString();
            } catch (Throwable t) {
                name = id;
            }
            allEntities.add(new Entry(id, name, type));

            // Previews are created only when a client level exists; without one every cell shows
            // its name.
            if (mc.f_91073_ != null) {
                try {
                    Entity inst = type.m_20615_(mc.f_91073_);
                    // Only living instances are kept, because the preview drawing call takes a
                    // LivingEntity.
                    if (inst instanceof LivingEntity le) renderCache.put(type, le);
                } catch (Throwable t) {
                    JujutsucraftaddonMod.LOGGER.debug(
                        "[JJKUR] EntityViewer: could not create preview for {}", id, t);
                }
            }
        }

        // Case-insensitive order by id, so entries with the same namespace sit together.
        allEntities.sort((a, b) -> a.id.compareToIgnoreCase(b.id));
    }

    private void applyFilter(String q) {
        filtered.clear();
        // Case-insensitive substring match on id or name; an empty or null query keeps every
        // entry, in sorted order.
        String s = q == null ? "" : q.toLowerCase();
        for (Entry e : allEntities) {
            if (s.isEmpty() || e.id.toLowerCase().contains(s) || e.name.toLowerCase().contains(s)) {
                filtered.add(e);
            }
        }
    }

    private int gridBottom() { return this.f_96544_ - 16; }
    /**
     * Rows that fit between GRID_TOP and gridBottom, at least 1: a height of 240 gives (224 - 42)
     * / 46 = 3.
     */
    private int visRows() { return Math.max(1, (gridBottom() - GRID_TOP) / CELL); }
    private int maxScroll() {
        // Ceiling division: 50 entries over 8 columns make 7 rows, so with 3 visible rows
        // maxScroll is 4.
        int totalRows = (filtered.size() + cols - 1) / cols;
        return Math.max(0, totalRows - visRows());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        this.m_280273_(g);

        g.m_280056_(this.f_96547_, "§lJJKUR Entity Viewer §7(" + filtered.size() + " entities) §8- click to spawn",
                MARGIN, 6, 0xFFFFFF, false);

        // The search box and Close button are drawn before the grid, and the tooltip is drawn
        // after it so it covers the cells.
        super.m_88315_(g, mouseX, mouseY, partial);

        // Clamped again every frame because a resize or a narrower filter can lower maxScroll
        // below the stored offset.
        scroll = Mth.m_14045_(scroll, 0, maxScroll());

        // start is the filtered index of the first visible cell; cells fill row by row from it.
        int start = scroll * cols;
        int vr = visRows();
        Entry hovered = null;

        for (int i = 0; i < vr * cols; i++) {
            int idx = start + i;
            if (idx >= filtered.size()) break;
            Entry e = filtered.get(idx);

            int col = i % cols;
            int row = i / cols;
            int cellLeft = MARGIN + col * CELL;
            int cellTop = GRID_TOP + row * CELL;
            int cx = cellLeft + CELL / 2;
            int cellBottom = cellTop + CELL;

            boolean hover = mouseX >= cellLeft && mouseX < cellLeft + CELL
                    && mouseY >= cellTop && mouseY < cellBottom;
            g.m_280509_(cellLeft, cellTop, cellLeft + CELL - 1, cellBottom - 1, hover ? 0x60FFFFFF : 0x20000000);
            if (hover) hovered = e;

            LivingEntity le = renderCache.get(e.type);
            boolean drewModel = false;
            if (le != null && !badRender.contains(e.type)) {
                try {
                    // Clips drawing to the cell interior so a large model does not spill into the
                    // neighbouring cells.
                    g.m_280588_(cellLeft + 1, cellTop + 1, cellLeft + CELL - 1, cellBottom - 1);
                    int feetY = cellBottom - 6;
                    int scale = computeScale(e.type);
                    // The last two numbers are the cursor offsets from the cell centre and from a
                    // point 20 pixels above the feet, which turn the model toward the mouse.
                    InventoryScreen.m_274545_(g, cx, feetY,
                            scale, (float) cx - mouseX, (float) (feetY - 20) - mouseY, le);
                    g.m_280618_();
                    drewModel = true;
                } catch (Throwable t) {
                    // The clip is removed even after a failure, and the type is recorded so the
                    // failing draw is not tried on later frames.
                    try { g.m_280618_(); } catch (Throwable ignored) {}
                    badRender.add(e.type);
                    JujutsucraftaddonMod.LOGGER.warn(
                        "[JJKUR] EntityViewer: render failed for {} (name-only fallback)", e.id, t);
                }
            }
            if (!drewModel) {
                // Names longer than 9 characters are cut to their first 9 and centred in the cell.
                String shortName = e.name.length() > 9 ? e.name.substring(0, 9) : e.name;
                int tw = this.f_96547_.m_92895_(shortName);
                g.m_280056_(this.f_96547_, shortName, cx - tw / 2, cellTop + CELL / 2 - 4, 0xFFD0D0D0, false);
            }
        }

        if (hovered != null) {
            List<Component> tip = new ArrayList<>();
            tip.add(Component.m_237113_("§e" + hovered.name));
            tip.add(Component.m_237113_("§7" + hovered.id));
            tip.add(Component.m_237113_("§8Click to spawn in front of you"));
            g.m_280666_(this.f_96547_, tip, mouseX, mouseY);
        }
    }

    /** Scale a model so it comfortably fits the cell regardless of real size. */
    private int computeScale(EntityType<?> type) {
        try {
            EntityDimensions dim = type.m_20680_();
            float maxd = Math.max(dim.f_20377_, dim.f_20378_);
            if (maxd <= 0f) maxd = 1f;
            // 32 divided by the larger of width and height, clamped to 4..30: 0.6 x 1.8 gives 32 /
            // 1.8 = 17.7, cut to 17; a zero size counts as 1 and gives 30; if reading the size
            // throws, 14 is used.
            int sc = (int) (32f / maxd);
            return Mth.m_14045_(sc, 4, 30);
        } catch (Throwable t) {
            return 14;
        }
    }

    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        // Widgets handle the click first, so a click on the search box or Close button never
        // spawns anything.
        if (super.m_6375_(mx, my, btn)) return true;
        if (btn == 0 && my >= GRID_TOP && my < gridBottom()) {
            int col = (int) ((mx - MARGIN) / CELL);
            int row = (int) ((my - GRID_TOP) / CELL);
            // The mx >= MARGIN test is needed because the cast truncates toward zero, so a point
            // just left of the grid would still give column 0.
            if (col >= 0 && col < cols && row >= 0 && row < visRows() && mx >= MARGIN && mx < MARGIN + cols * CELL) {
                // Equals (scroll + row) * cols + col, the same mapping the render loop uses as
                // start + i.
                int idx = scroll * cols + row * cols + col;
                if (idx >= 0 && idx < filtered.size()) {
                    JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
                            new SpawnViewerEntityMessage(filtered.get(idx).id));
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Moves one row per wheel event whatever the size of delta, toward the top for positive
        // values.
        scroll = Mth.m_14045_(scroll - (int) Math.signum(delta), 0, maxScroll());
        return true;
    }

    @Override
    public boolean m_7043_() { return false; }
}
