/*
 * Lists every entity type the local player has a positive kill stat for, sorted by count
 * descending then name, and narrows it with a search query matched against display name or
 * registry id. `all` holds the full sorted list, and `applyFilter` rebuilds `filtered` from it;
 * `scroll` indexes into `filtered`. Drawing and clicking both take row geometry from `rowRect`, so
 * the hit areas match the drawn rows. A click toggles the static `selectedId` and sends the new
 * value to the server.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.SageKillSelectMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.achievement.StatsUpdateListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Kill List. Shows every entity type the player has killed (vanilla stat
 * {@code minecraft:killed}) with its count, with a search box, sorted by most-killed first.
 * Clicking an entry selects it as what the ultimate summons; clicking it again clears the
 * selection.
 *
 * Implements {@link StatsUpdateListener}, so the list rebuilds whenever the client receives
 * fresh stats.
 */
public class SageKillListScreen extends Screen implements StatsUpdateListener {

  /**
   * `id` is the registry key string, used for selection and search; `name` is the display name, or
   * the id when that lookup throws.
   */
  private record Entry(String id, String name, int count) {}

  private final Screen parent;
  /**
   * Both lists are cleared and refilled in place; `filtered` keeps the sorted order of `all`.
   */
  private final List<Entry> all = new ArrayList<>();
  private final List<Entry> filtered = new ArrayList<>();

  /** Currently selected entity id (shared across screen opens; "" = none). */
  private static String selectedId = "";

  private EditBox search;
  /**
   * Index of the first visible row in `filtered`, kept within 0..maxScroll().
   */
  private int scroll = 0;

  private static final int MARGIN = 14;
  /**
   * The list starts at 42, below the search box, which spans y 18 to 34.
   */
  private static final int LIST_TOP = 42;
  private static final int ROW_H = 14;
  private static final int LIST_W = 320;

  public SageKillListScreen(Screen parent) {
    super(Component.m_237113_("Kill List"));
    this.parent = parent;
  }

  @Override
  protected void m_7856_() {
    super.m_7856_();
    // Ask for fresh stats so counts are current the moment the screen opens.
    if (this.f_96541_ != null && this.f_96541_.f_91074_ != null)
      this.f_96541_.f_91074_.f_108617_.m_104955_(
          new ServerboundClientCommandPacket(ServerboundClientCommandPacket.Action.REQUEST_STATS));
    // Leaves about 120px for the Close button, then clamps between 80 and 200. A 400-wide screen
    // gives 400-28-120=252, so 200; a 200-wide screen gives 52, so 80.
    int w = Math.min(200, Math.max(80, this.f_96543_ - MARGIN * 2 - 120));
    this.search = new EditBox(this.f_96547_, MARGIN, 18, w, 16, Component.m_237113_(""));
    this.search.m_257771_(Component.m_237113_("Search..."));
    this.search.m_94199_(64);
    // Each edit re-filters and jumps back to the top row.
    this.search.m_94151_(text -> { applyFilter(text); scroll = 0; });
    this.m_142416_(this.search);
    this.search.m_93692_(true);
    this.m_7522_(this.search);
    this.m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> this.m_7379_())
        .m_252987_(this.f_96543_ - MARGIN - 100, 16, 100, 20).m_253136_());
    // Runs after the search box exists, so its current text is applied.
    buildList();
  }

  @Override
  public void m_7819_() {
    // Stats were received - rebuild so counts/new entries appear live.
    buildList();
  }

  private void buildList() {
    all.clear();
    // With no player there are no stats; emptying `filtered` makes the render show the no-kills
    // message.
    if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) { filtered.clear(); return; }
    for (Map.Entry<ResourceKey<EntityType<?>>, EntityType<?>> e : ForgeRegistries.ENTITY_TYPES.getEntries()) {
      EntityType<?> type = e.getValue();
      int count;
      // Any failure looking up one type's stat skips that type instead of aborting the whole list.
      try {
        count = this.f_96541_.f_91074_.m_108630_()
            .m_13015_(Stats.f_12986_.m_12902_(type));
      } catch (Throwable t) { continue; }
      if (count <= 0) continue; // only entities actually killed
      String id = e.getKey().m_135782_().toString();
      String name;
      try { name = type.m_20676_().getString(); } catch (Throwable t) { name = id; }
      all.add(new Entry(id, name, count));
    }
    // Example: Bat 9, zombie 5, Creeper 5 sorts to Bat, Creeper, zombie; ties compare names
    // ignoring case.
    all.sort((a, b) -> {
      if (a.count != b.count) return Integer.compare(b.count, a.count); // most-killed first
      return a.name.compareToIgnoreCase(b.name);
    });
    // Re-applies the current query, so a stats refresh keeps the user's search.
    applyFilter(search == null ? "" : search.m_94155_());
  }

  private void applyFilter(String q) {
    filtered.clear();
    String s = q == null ? "" : q.toLowerCase();
    for (Entry e : all) {
      // Case-insensitive substring match; an empty query keeps every entry.
      if (s.isEmpty() || e.name.toLowerCase().contains(s) || e.id.toLowerCase().contains(s))
        filtered.add(e);
    }
    // The list may have shrunk, so scroll is pulled back into range.
    scroll = Mth.m_14045_(scroll, 0, maxScroll());
  }

  /**
   * Stops 30px above the bottom, leaving room for the footer drawn at height-20.
   */
  private int listBottom() { return this.f_96544_ - 30; }
  private int listX() { return MARGIN; }
  private int listW() { return Math.min(LIST_W, this.f_96543_ - MARGIN * 2); }

  private int visRows() {
    // At least one row even on tiny screens; height 240 gives (210-42)/14 = 12 rows.
    return Math.max(1, (listBottom() - LIST_TOP) / ROW_H);
  }

  /**
   * With 20 matches and 12 visible rows, scrolling stops at 8.
   */
  private int maxScroll() { return Math.max(0, filtered.size() - visRows()); }

  /**
   * Returns {x, y, width, height}; height ROW_H-1 leaves a 1px gap between rows.
   */
  private int[] rowRect(int row) {
    int y = LIST_TOP + row * ROW_H;
    return new int[] { listX(), y, listW(), ROW_H - 1 };
  }

  @Override
  public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    this.m_280273_(g);
    // Totals come from `all`, so the header ignores the search filter.
    int totalKills = 0;
    for (Entry e : all) totalKills += e.count;
    g.m_280056_(this.f_96547_, "§lKill List §7(" + all.size() + " kinds - " + totalKills + " kills)",
        MARGIN, 6, 0xFFFFFF, false);
    super.m_88315_(g, mouseX, mouseY, partialTick);

    // Clamped again here because `filtered` or the screen height may have changed since the last
    // clamp.
    scroll = Mth.m_14045_(scroll, 0, maxScroll());
    int vr = visRows();
    for (int row = 0; row < vr; row++) {
      int idx = scroll + row;
      if (idx >= filtered.size()) break;
      Entry e = filtered.get(idx);
      int[] r = rowRect(row);
      boolean hover = mouseX >= r[0] && mouseX < r[0] + r[2] && mouseY >= r[1] && mouseY < r[1] + r[3];
      boolean sel = e.id.equals(selectedId);
      g.m_280509_(r[0], r[1], r[0] + r[2], r[1] + r[3],
          sel ? 0x6033C0A0 : (hover ? 0x40FFFFFF : 0x30000000));
      if (sel) g.m_280637_(r[0], r[1], r[2], r[3], 0xFF49E0C0);
      String label = (sel ? "✓ " : "  ") + e.name;
      g.m_280056_(this.f_96547_, label, r[0] + 4, r[1] + 2, sel ? 0xFF9CFFE0 : 0xFFE0E0E0, false);
      String cnt = "x" + e.count;
      // Right-aligns the count 6px inside the row's right edge using the text width.
      g.m_280056_(this.f_96547_, cnt, r[0] + r[2] - 6 - this.f_96547_.m_92895_(cnt), r[1] + 2, 0xFFFFD070, false);
    }
    if (filtered.isEmpty()) {
      String msg = all.isEmpty()
          ? "No kills recorded yet."
          : "Nothing matches your search.";
      g.m_280056_(this.f_96547_, msg, listX() + 4, LIST_TOP + 4, 0xFFA0A0A0, false);
    }

    String foot = selectedId.isEmpty()
        ? "Click an entry to pick what your ultimate summons."
        : "Selected: " + selectedId + " - click again to clear.";
    g.m_280056_(this.f_96547_, foot, MARGIN, this.f_96544_ - 20, 0xFF909090, false);
  }

  @Override
  public boolean m_6375_(double mx, double my, int btn) {
    // Widgets such as the search box and Close button get the click first.
    if (super.m_6375_(mx, my, btn)) return true;
    if (btn != 0) return false;
    int vr = visRows();
    for (int row = 0; row < vr; row++) {
      int idx = scroll + row;
      if (idx >= filtered.size()) break;
      int[] r = rowRect(row);
      if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]) {
        Entry e = filtered.get(idx);
        // Clicking the selected row clears it to ""; the resulting value, cleared or not, is sent
        // every time.
        selectedId = e.id.equals(selectedId) ? "" : e.id;
        // Send the choice to the server.
        JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new SageKillSelectMessage(selectedId));
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean m_6050_(double mx, double my, double delta) {
    // Moves one row per wheel event whatever the delta's size, and always reports the event
    // handled.
    scroll = Mth.m_14045_(scroll - (int) Math.signum(delta), 0, maxScroll());
    return true;
  }

  @Override
  public boolean m_7933_(int key, int scan, int mods) {
    // 256 is GLFW's Escape key: a focused, non-empty search box is cleared first, and only an
    // empty or unfocused box lets Escape reach the default handling.
    if (key == 256) { // ESC
      if (search != null && search.m_93696_() && !search.m_94155_().isEmpty()) {
        search.m_94144_("");
        return true;
      }
    }
    return super.m_7933_(key, scan, mods);
  }

  @Override
  public void m_7379_() {
    if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
  }

  @Override
  public boolean m_7043_() { return false; }
}
