/*
 * Turns the technique screen's existing buttons into a custom layout and draws it. rebuild gathers
 * the visible buttons, sorts them into note, page-toggle and tool entries, and groups the notes by
 * the column their button stood in. flow then gives each note list coordinates. Each frame, draw
 * updates the hover, moves the real buttons onto their drawn rectangles and paints the list,
 * footer, stage window, entity model, name plate and stamp. A click on a note shows it and queues
 * its button press, which tick or the next click fires. rebuild must run before draw, because the
 * layout depends on the width, height and content height it sets.
 */
package com.fensafen.jujutsucraftaddon.client.screens.select;

import com.fensafen.jujutsucraftaddon.client.screens.InkUi;
import com.fensafen.jujutsucraftaddon.client.screens.Tw;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.jujutsucraft.procedures.ButtonMakiProcedure;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Lays out the technique selection screen's buttons as a scrolling list of grouped notes with
 * a footer line, and shows the chosen technique's entity model and name on a stage beside it.
 */
final class SelectBoard {
   /**
    * Delay in ms between clicking a note and pressing its button, so the stamp can play first; a
    * second click presses at once.
    */
   private static final long FIRE_MS = 150;
   private static final int NOTE_H = 14;
   private static final int ROW = 16;
   private static final int HEAD = 13;
   private static final int NOTE_GAP = 3;
   private static final int GROUP_GAP = 4;

   /** Button translation key suffix to the jujutsucraft entity that performs the technique. */
   private static final Map<String, String> ENTITY_BY_KEY = Map.ofEntries(
      Map.entry("button_mahoraga1", "eight_handled_sword_divergent_sila_divine_general_mahoraga"),
      Map.entry("button_gojo1", "gojo_satoru"),
      Map.entry("button_megumi_fushiguro1", "fushiguro_megumi"),
      Map.entry("button_maki_zenin1", "zenin_maki"),
      Map.entry("button_sukuna1", "sukuna"),
      Map.entry("button_inumaki1", "inumaki_toge"),
      Map.entry("button_okkotsu1", "okkotsu_yuta"),
      Map.entry("button_jogo1", "jogo"),
      Map.entry("button_kashimo1", "kashimo_hajime"),
      Map.entry("button_dagon1", "dagon"),
      Map.entry("button_tsukumo1", "tsukumo_yuki"),
      Map.entry("button_choso1", "choso"),
      Map.entry("button_mei_mei1", "mei_mei"),
      Map.entry("button_ishigori1", "ishigori_ryu"),
      Map.entry("button_nanami1", "nanami_kento"),
      Map.entry("button_hanami1", "hanami"),
      Map.entry("button_mahito1", "mahito"),
      Map.entry("button_takaba1", "takaba_fumihiko"),
      Map.entry("button_geto1", "geto_suguru"),
      Map.entry("button_naoya1", "zenin_naoya"),
      Map.entry("button_todo1", "todo_aoi"),
      Map.entry("button_itadori1", "itadori_yuji"),
      Map.entry("button_jinichi1", "zenin_jinichi"),
      Map.entry("button_uraume1234", "uraume"),
      Map.entry("button_ogi1234566", "zenin_ogi"),
      Map.entry("button_higuruma01", "higuruma_hiromi"),
      Map.entry("button_hakari0000", "hakari_kinji"),
      Map.entry("button_miguel0124", "miguel"),
      Map.entry("button_kusakabe00", "kusakabe_atsuya"),
      Map.entry("button_chojuro000", "zenin_chojuro"),
      Map.entry("button_yaga000000", "yaga_masamichi"),
      Map.entry("button_kugisaki00", "nobara_kugisaki"),
      Map.entry("button_junpei0000", "yoshino_junpei"),
      Map.entry("button_nishimiya0", "nishimiya_momo"),
      Map.entry("button_dhruv00000", "dhruv_lakdawalla"),
      Map.entry("button_yorozu0000", "yorozu"),
      Map.entry("button_uro0000000", "uro_takako"),
      Map.entry("button_ino0000000", "ino_takuma"),
      Map.entry("button_reggie_star", "reggie_star"),
      Map.entry("button_iori_hazenoki", "hazenoki"),
      Map.entry("button_ranta_zenin", "zenin_ranta"),
      Map.entry("button_rozetsu", "rozetsu"),
      Map.entry("button_dabura_karaba", "dabura_karaba"));

   /**
    * NOTE entries scroll inside the list; NAV and TOOL entries sit fixed on the footer line.
    */
   private enum Kind { NOTE, NAV, TOOL }

   /**
    * lx, ly and lw are list coordinates relative to the block origin, before scrolling; order is
    * the note's overall index for the staggered entrance.
    */
   private static final class Entry {
      final Button button;
      final Kind kind;
      final String name;
      final String faction;
      final String entityId;
      /**
       * Hover emphasis tween, driven only for footer entries in drawFooter.
       */
      final Tw.V pop = new Tw.V(0);
      int order;
      int lx, ly, lw;

      Entry(Button button, Kind kind, String name, String faction, String entityId) {
         this.button = button;
         this.kind = kind;
         this.name = name;
         this.faction = faction;
         this.entityId = entityId;
      }
   }

   /**
    * ly uses the same unscrolled coordinates as the entries' ly.
    */
   private record Head(String title, int ly) {}

   private final Screen screen;
   private final Minecraft mc = Minecraft.m_91087_();
   private final Font font = this.mc.f_91062_;
   private final boolean secondPage;
   private final boolean turned;
   /**
    * Start time of the entrance animations: heading fade, note stagger and stage slide.
    */
   private final long openedAt = Util.m_137550_();

   private final List<Entry> entries = new ArrayList<>();
   private final List<Head> heads = new ArrayList<>();
   private int noteCount;

   /**
    * contentH is the total list height that flow computes; maxScroll compares it with the visible
    * list height.
    */
   private int width, height, contentH;
   private final Tw.V scroll = new Tw.V(0);
   /**
    * Scroll destination, kept within 0..maxScroll; the scroll tween eases toward it.
    */
   private float scrollTarget;

   /**
    * shown is the entry on the stage and marked is the highlighted note; show sets both together.
    */
   private Entry hovered, shown, marked;
   private boolean markInit;
   private final Tw.V markX = new Tw.V(0), markY = new Tw.V(0), markW = new Tw.V(0);
   /**
    * Half of Long.MIN_VALUE makes "now minus this" huge but still positive, so throttles and
    * flashes count as long expired; the full minimum would overflow to negative.
    */
   private long lastHoverSound = Long.MIN_VALUE / 2;
   private long changedAt = Long.MIN_VALUE / 2;
   /**
    * The clicked note whose button press is waiting on FIRE_MS; while set, hovering no longer
    * changes the stage.
    */
   private Entry pending;
   private long pendingAt;

   private final SelectInk.Stamp stamp = new SelectInk.Stamp();
   private long stampAt = Long.MIN_VALUE / 2;
   private final Tw.Shake shake = new Tw.Shake();

   /**
    * Created models by entity id; ids in badModels failed to create or render and are not tried
    * again by this board.
    */
   private final Map<String, LivingEntity> models = new HashMap<>();
   private final Set<String> badModels = new HashSet<>();
   /**
    * Measured model extents per entity type, static so they are shared by every board.
    */
   private static final Map<EntityType<?>, float[]> SIZES = new HashMap<>();

   private LivingEntity current;
   /**
    * Set when even the player fails to render, which turns off model drawing for this board.
    */
   private boolean noModel;
   private final Tw.V headX = new Tw.V(0);
   private final Tw.V headY = new Tw.V(0);
   private boolean headInit;

   /** The name on the stage, split into at most two lines, and the scale it is drawn at. */
   private String[] nameLines = new String[] { "Choose a", "technique" };
   private int nameScale = 2;

   /**
    * Returns the part of a translatable label's key after the last dot, e.g. "a.b.button_gojo1"
    * gives "button_gojo1"; a key without a dot comes back whole, and a label that is not
    * translatable gives "".
    */
   private static String keyOf(Button b) {
      if (b.m_6035_().m_214077_() instanceof TranslatableContents t) {
         String k = t.m_237508_();
         return k.substring(k.lastIndexOf('.') + 1);
      }
      return "";
   }

   /**
    * secondPage chooses the group titles, the grouping and the toggle label; turned skips the
    * stage's slide-in.
    */
   SelectBoard(Screen screen, boolean secondPage, boolean turned) {
      this.screen = screen;
      this.secondPage = secondPage;
      this.turned = turned;
   }

   /**
    * Gathers the screen's visible buttons into entries and lays them out. Buttons that
    * {@link ButtonMakiProcedure} rules out are hidden and deactivated.
    */
   void rebuild(List<? extends GuiEventListener> children, List<Renderable> renderables, int leftPos, int width, int height) {
      this.width = width;
      this.height = height;
      // Entries are rebuilt from scratch, so the shown technique is carried over by name and
      // matched again below.
      String shownName = this.shown == null ? null : this.shown.name;
      this.entries.clear();
      this.heads.clear();
      this.hovered = this.shown = this.marked = null;
      this.markInit = false;

      List<Button> buttons = new ArrayList<>();
      for (GuiEventListener child : children) {
         if (child instanceof Button b) {
            buttons.add(b);
         }
      }
      // The buttons stop being drawn by the screen, because the board paints them itself; they
      // still stay among the children.
      renderables.removeIf(r -> r instanceof Button);
      // Sorted by x, then y, so notes come column by column and top to bottom within a column.
      buttons.sort(Comparator.comparingInt(Button::m_252754_).thenComparingInt(Button::m_252907_));

      String[] titles = groupTitles();
      List<List<Entry>> groups = new ArrayList<>();
      for (int i = 0; i < titles.length; i++) {
         groups.add(new ArrayList<>());
      }

      for (Button b : buttons) {
         if (!b.f_93624_) {
            continue;
         }
         String key = keyOf(b);
         // The Maki and Hakari buttons are kept only when the procedure accepts the local player;
         // otherwise they are hidden, deactivated and left out.
         if ((key.equals("button_maki_zenin1") || key.equals("button_hakari0000")) && !ButtonMakiProcedure.execute(this.mc.f_91074_)) {
            b.f_93624_ = b.f_93623_ = false;
            continue;
         }
         String name = b.m_6035_().getString();
         // Buttons 20 or less wide become the page toggle, labelled by page; any text-based name
         // is replaced.
         if (b.m_5711_() <= 20) {
            this.entries.add(new Entry(b, Kind.NAV, this.secondPage ? "< Back" : "More techniques >", "", null));
         } else if (key.isEmpty() && "2nd Technique".equals(name)) {
            this.entries.add(new Entry(b, Kind.TOOL, name, "", null));
         } else {
            int group = groupOf(key, b.m_252754_() - leftPos);
            // Keys absent from the map give a null entity id, so modelFor shows the player
            // instead.
            Entry e = new Entry(b, Kind.NOTE, name, titles[group], ENTITY_BY_KEY.get(key));
            groups.get(group).add(e);
            this.entries.add(e);
            if (name.equals(shownName)) {
               this.shown = e;
            }
         }
      }

      flow(groups, titles);
      setShownText();
      // A shorter layout can lower maxScroll, so the old target is clamped. The tween is then set
      // with length 1 starting 10 ms ago, so it already sits at the target.
      if (this.scrollTarget > maxScroll()) {
         this.scrollTarget = maxScroll();
      }
      this.scroll.set(this.scrollTarget, 1, Tw.OUT_CUBIC, Util.m_137550_() - 10);
   }

   /**
    * Page one's four titles follow groupOf's indices 0 to 3; page two has just the single "other"
    * group.
    */
   private String[] groupTitles() {
      String p = "gui.jujutsucraft.select_technique.";
      if (this.secondPage) {
         return new String[] { tr(p + "label_other") };
      }
      return new String[] {
         tr(p + "label_jujutsu") + " " + tr(p + "label_jujutsu_sorcerer"),
         tr(p + "label_culling_game"),
         tr(p + "label_cursed_spirits_curse_users") + " / " + tr(p + "label_curse_users"),
         tr(p + "label_other")
      };
   }

   private static String tr(String key) {
      return Component.m_237115_(key).getString();
   }

   /**
    * Groups a first-page technique by the column its button sits in. Page two, keyless
    * buttons and the leftmost column each fall into a single catch-all group.
    */
   private int groupOf(String key, int column) {
      // Thresholds are relative to leftPos: column 50 gives 3, 100 gives 0, 300 gives 1 and 400
      // gives 2.
      if (this.secondPage || key.isEmpty() || column < 92) {
         return this.secondPage ? 0 : 3;
      }
      return column < 254 ? 0 : column < 335 ? 1 : 2;
   }

   /**
    * Notes flow left to right, wrapping within the list width less 8. Each note is its text width
    * plus 10, capped at that width. With w 200 and notes 90, 90 and 30 wide, x runs 0, 93, then
    * 216 would pass 200, so the third note wraps. Empty groups get no heading, and each group ends
    * one row plus GROUP_GAP lower.
    */
   private void flow(List<List<Entry>> groups, String[] titles) {
      int w = leftW() - 8;
      int y = 0;
      int order = 0;
      for (int g = 0; g < groups.size(); g++) {
         List<Entry> list = groups.get(g);
         if (list.isEmpty()) {
            continue;
         }
         this.heads.add(new Head(titles[g], y));
         y += HEAD;
         int x = 0;
         for (Entry e : list) {
            int nw = Math.min(this.font.m_92895_(e.name) + 10, w);
            if (x > 0 && x + nw > w) {
               x = 0;
               y += ROW;
            }
            e.lx = x;
            e.ly = y;
            e.lw = nw;
            e.order = order++;
            x += nw + NOTE_GAP;
         }
         y += ROW + GROUP_GAP;
      }
      this.noteCount = order;
      this.contentH = y;
   }

   /**
    * The block is centred and capped at 860 by 540, with the list taking 62 %. At width 1000:
    * blockW 860, x0 70, leftW 533, stageX 611, stageW 319.
    */
   private int blockW() { return Math.min(this.width - 16, 860); }
   private int blockH() { return Math.min(this.height - 14, 540); }
   private int x0() { return (this.width - blockW()) / 2; }
   private int y0() { return Math.max(6, (this.height - blockH()) / 2); }
   private int leftW() { return blockW() * 62 / 100; }
   private int footY() { return y0() + blockH() - NOTE_H; }
   private int listH() { return footY() - 4 - y0(); }
   private int stageX() { return x0() + leftW() + 8; }
   private int stageW() { return blockW() - leftW() - 8; }
   /**
    * Two or three name lines of 18 px plus 26, so 62 or 80; the condition matches setShownText's
    * line limit.
    */
   private int plateH() { return (this.height >= 400 && stageW() >= 220 ? 3 : 2) * 18 + 26; }
   private float maxScroll() { return Math.max(0, this.contentH - listH()); }

   /** Note positions follow the scroll; footer entries stay put. */
   private int[] rect(Entry e, long now) {
      return switch (e.kind) {
         case NOTE -> new int[] { x0() + e.lx, y0() + e.ly - Math.round(this.scroll.get(now)), e.lw, NOTE_H };
         case TOOL -> new int[] { x0(), footY(), this.font.m_92895_(e.name) + 10, NOTE_H };
         case NAV -> {
            int w = this.font.m_92895_(e.name) + 10;
            yield new int[] { x0() + leftW() - 8 - w, footY(), w, NOTE_H };
         }
      };
   }

   private boolean inList(double x, double y) {
      return x >= x0() && x < x0() + leftW() && y >= y0() && y < y0() + listH();
   }

   /**
    * Notes are hit only while the pointer is inside the list viewport, so scrolled-off notes
    * behind the footer cannot take clicks; the first match in entry order wins.
    */
   private Entry entryAt(double x, double y, long now) {
      for (Entry e : this.entries) {
         if (e.kind == Kind.NOTE && !inList(x, y)) {
            continue;
         }
         int[] r = rect(e, now);
         if (x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3]) {
            return e;
         }
      }
      return null;
   }

   /**
    * Only the left button is handled. While a press is pending, any click fires it at once instead
    * of choosing again. A miss still consumes the click when it lands inside the list. Notes are
    * stamped and queued, while footer entries play a sound and press right away.
    */
   boolean mouseClicked(double x, double y, int button) {
      if (button != 0) {
         return false;
      }
      long now = Util.m_137550_();
      if (this.pending != null) {
         fire();
         return true;
      }
      Entry e = entryAt(x, y, now);
      if (e == null) {
         return inList(x, y);
      }
      if (e.kind == Kind.NOTE) {
         show(e, now);
         this.pending = e;
         this.pendingAt = now;
         this.stampAt = now;
         this.stamp.begin(now);
      } else {
         SelectInk.play(SoundEvents.f_11713_, 1F, 0.5F);
         e.button.m_5691_();
      }
      return true;
   }

   boolean mouseScrolled(double delta) {
      // One notch moves 32 px: a target of 50 with delta -1 becomes 82, then is clamped to
      // maxScroll.
      this.scrollTarget = Math.max(0, Math.min(maxScroll(), this.scrollTarget - (float) delta * ROW * 2));
      this.scroll.set(this.scrollTarget, 120, Tw.OUT_CUBIC, Util.m_137550_());
      return true;
   }

   /**
    * Fires the queued press once FIRE_MS has passed. It also increments a counter on the shown
    * model entity each tick, but not on the local player.
    */
   void tick() {
      if (this.pending != null && Util.m_137550_() - this.pendingAt >= FIRE_MS) {
         fire();
      }
      if (this.current != null && this.current != this.mc.f_91074_) {
         this.current.f_19797_++;
      }
   }

   /**
    * pending is cleared before the press, so anything the press triggers sees no queued entry.
    */
   private void fire() {
      Entry e = this.pending;
      this.pending = null;
      e.button.m_5691_();
   }

   /**
    * The first highlight appears at once (length 1, started 10 ms back) and later ones glide over
    * 70 ms; changedAt starts the model's sideways wipe.
    */
   private void show(Entry e, long now) {
      if (e == this.shown && e == this.marked) {
         return;
      }
      this.shown = this.marked = e;
      this.changedAt = now;
      int ms = this.markInit ? 70 : 1;
      long at = this.markInit ? now : now - 10;
      this.markInit = true;
      this.markX.set(e.lx - 2, ms, Tw.OUT_CUBIC, at);
      this.markY.set(e.ly, ms, Tw.OUT_CUBIC, at);
      this.markW.set(e.lw + 2, ms, Tw.OUT_CUBIC, at);
      setShownText();
   }

   /**
    * A name stays on one line if it fits at the largest scale; otherwise it is split in two. The
    * scale then drops from max until the widest line fits. With inner 299 and max 3, a 120 px name
    * needs 360, so it splits; halves of 60 and 55 px keep scale 3, since 180 ≤ 299. The minimum
    * scale is 1.
    */
   private void setShownText() {
      String name = this.shown == null ? "Choose a technique" : this.shown.name;
      int inner = stageW() - 20;
      int max = this.height >= 400 && stageW() >= 220 ? 3 : 2;
      String[] lines = this.font.m_92895_(name) * max <= inner ? new String[] { name } : splitName(this.font, name);
      int widest = 0;
      for (String l : lines) {
         widest = Math.max(widest, this.font.m_92895_(l));
      }
      int s = max;
      while (s > 1 && widest * s > inner) {
         s--;
      }
      this.nameLines = lines;
      this.nameScale = s;
   }

   /**
    * Tries every space and keeps the split whose wider half is narrowest, the earliest on ties; a
    * name with no space stays one line.
    */
   private static String[] splitName(Font font, String name) {
      int best = -1;
      int bestW = Integer.MAX_VALUE;
      for (int i = name.indexOf(' '); i >= 0; i = name.indexOf(' ', i + 1)) {
         int w = Math.max(font.m_92895_(name.substring(0, i)), font.m_92895_(name.substring(i + 1)));
         if (w < bestW) {
            bestW = w;
            best = i;
         }
      }
      return best < 0 ? new String[] { name } : new String[] { name.substring(0, best), name.substring(best + 1) };
   }

   private void updateHover(int mx, int my, long now) {
      Entry h = entryAt(mx, my, now);
      // With nothing under the pointer, the screen's focused button counts as hovered, so keyboard
      // focus also previews.
      if (h == null && this.screen.m_7222_() instanceof Button focused) {
         for (Entry e : this.entries) {
            if (e.button == focused) {
               h = e;
            }
         }
      }
      // Returns early when nothing changed, so the sound and preview run once per change of
      // target.
      if (h == this.hovered) {
         return;
      }
      this.hovered = h;
      if (h == null) {
         return;
      }
      // The hover sound is limited to once per 40 ms.
      if (now - this.lastHoverSound >= 40) {
         this.lastHoverSound = now;
         SelectInk.play(SoundEvents.f_12634_, 1.8F, 0.12F);
      }
      if (h.kind == Kind.NOTE && this.pending == null) {
         show(h, now);
      }
   }

   /**
    * Moves each real button onto its drawn rectangle so its own input handling matches what is
    * painted. A note is hidden and inactive once its left edge plus one and vertical centre leave
    * the viewport.
    */
   private void syncButtons(long now) {
      for (Entry e : this.entries) {
         int[] r = rect(e, now);
         e.button.m_264152_(r[0], r[1]);
         e.button.m_93674_(r[2]);
         e.button.setHeight(r[3]);
         if (e.kind == Kind.NOTE) {
            boolean inView = inList(r[0] + 1, r[1] + r[3] / 2.0);
            e.button.f_93624_ = inView;
            e.button.f_93623_ = inView;
         }
      }
   }

   void draw(GuiGraphics g, int mx, int my) {
      long now = Util.m_137550_();
      // Hover and button sync come before painting, so this frame draws the current state.
      updateHover(mx, my, now);
      syncButtons(now);
      float sdx = this.shake.dx(now);
      float sdy = this.shake.dy(now);

      // Backdrop: solid dark ink, then the tiled paper grain.
      g.m_280509_(0, 0, this.width, this.height, 0xFF0C0B0A);
      InkUi.tile(g, InkUi.CRUMPLE, 0, 0, this.width, this.height, 256, 256);

      // Unless turned, the stage slides in from the right over 180 ms, from stageW + 16 px at
      // opening to 0.
      int slide = this.turned ? 0 : Math.round((1 - Tw.OUT_QUINT.at(Tw.clamp01((now - this.openedAt) / 180F))) * (stageW() + 16));
      g.m_280168_().m_85836_();
      g.m_280168_().m_252880_(sdx, sdy, 0);
      drawList(g, now);
      drawFooter(g, now);
      drawWindow(g, slide, now);
      g.m_280168_().m_85849_();

      // The model is drawn outside the shaken pose and gets only the whole-pixel part of the shake.
      drawModel(g, mx, my, slide, Math.round(sdx), Math.round(sdy), now);

      g.m_280168_().m_85836_();
      g.m_280168_().m_252880_(sdx, sdy, 0);
      drawPlate(g, slide);
      int size = stageW() >= 130 ? 88 : 56;
      float cx = modelX() + slide;
      float cy = y0() + (blockH() - plateH()) * 0.55F;
      this.stamp.draw(g, this.font, cx, cy, size, "CHOSEN", now, this.shake);
      g.m_280168_().m_85849_();
   }

   /**
    * Clips to the list viewport. Headings fade in over 180 ms, and notes grow in width on a
    * stagger; notes under 8 px are skipped and labels wait until 70 %. The highlight follows the
    * tweened mark, but its text uses the note's own rectangle.
    */
   private void drawList(GuiGraphics g, long now) {
      int x0 = x0(), y0 = y0(), lw = leftW(), lh = listH();
      float sc = this.scroll.get(now);
      g.m_280262_();
      g.m_280588_(x0, y0, x0 + lw, y0 + lh);

      float headIn = Tw.clamp01((now - this.openedAt) / 180F);
      for (Head h : this.heads) {
         int y = y0 + h.ly() - Math.round(sc);
         if (y + HEAD < y0 || y > y0 + lh) {
            continue;
         }
         g.m_280056_(this.font, h.title(), x0, y + (HEAD - 9) / 2, InkUi.alpha(0xA89F8C, headIn), false);
         g.m_280509_(x0 + this.font.m_92895_(h.title()) + 6, y + HEAD / 2, x0 + lw - 8, y + HEAD / 2 + 1, 0xFF2A2622);
      }

      for (Entry e : this.entries) {
         if (e.kind != Kind.NOTE) {
            continue;
         }
         int[] r = rect(e, now);
         if (r[1] + r[3] < y0 || r[1] > y0 + lh) {
            continue;
         }
         float in = Tw.stagger(now, this.openedAt, e.order, this.noteCount, 20, 250, 180, Tw.OUT_QUINT);
         int w = Math.round(r[2] * in);
         if (w < 8) {
            continue;
         }
         InkUi.paper(g, r[0], r[1], w, r[3], 0.26F);
         if (in > 0.7F) {
            g.m_280056_(this.font, e.name, r[0] + 5, r[1] + 3, 0xFFEFE9DC, false);
         }
      }

      if (this.marked != null && this.marked.kind == Kind.NOTE) {
         int mx = x0 + Math.round(this.markX.get(now));
         int my = y0 + Math.round(this.markY.get(now) - sc);
         int mw = Math.round(this.markW.get(now));
         InkUi.paper(g, mx, my, mw, NOTE_H, 1F);
         g.m_280509_(mx + 2, my + 3, mx + 4, my + NOTE_H - 3, 0xFFB5261A);
         int[] r = rect(this.marked, now);
         g.m_280056_(this.font, this.marked.name, r[0] + 5, r[1] + 3, 0xFF0C0B0A, false);
      }

      // The clip ends before the scrollbar is drawn.
      g.m_280262_();
      g.m_280618_();
      float max = maxScroll();
      if (max > 0) {
         int barX = x0 + lw - 3;
         // The thumb length is proportional to how much content is visible, at least 12: lh 300
         // with contentH 600 gives 150. Its position follows sc / max.
         int thumb = Math.max(12, lh * lh / Math.max(1, this.contentH));
         int thumbY = y0 + Math.round((lh - thumb) * (sc / max));
         g.m_280509_(barX, y0, barX + 1, y0 + lh, 0xFF2A2622);
         g.m_280509_(barX - 1, thumbY, barX + 1, thumbY + thumb, 0xFFA89F8C);
      }
   }

   /**
    * Footer entries darken from 0.26 toward 0.56 over 70 ms while hovered. The page label sits 6
    * px left of the toggle, or of the list edge if there is none. A non-empty recent reply covers
    * the footer, trimmed to leftW - 18.
    */
   private void drawFooter(GuiGraphics g, long now) {
      for (Entry e : this.entries) {
         if (e.kind == Kind.NOTE) {
            continue;
         }
         e.pop.set(e == this.hovered ? 1 : 0, 70, Tw.OUT_CUBIC, now);
         int[] r = rect(e, now);
         InkUi.paper(g, r[0], r[1], r[2], r[3], 0.26F + e.pop.get(now) * 0.3F);
         g.m_280056_(this.font, e.name, r[0] + 5, r[1] + 3, 0xFFEFE9DC, false);
      }
      String page = this.secondPage ? "2 / 2" : "1 / 2";
      int nav = x0() + leftW() - 8;
      for (Entry e : this.entries) {
         if (e.kind == Kind.NAV) {
            nav = rect(e, now)[0];
         }
      }
      g.m_280056_(this.font, page, nav - 6 - this.font.m_92895_(page), footY() + 3, 0xFFA89F8C, false);

      String reply = JjcSelectScreenSwap.recentReply(now);
      if (!reply.isEmpty()) {
         InkUi.paper(g, x0(), footY() - 2, leftW() - 8, NOTE_H + 2, 1F);
         g.m_280056_(this.font, this.font.m_92834_(reply, leftW() - 18), x0() + 5, footY() + 2, 0xFF0C0B0A, false);
      }
   }

   /**
    * A quarter of the smaller of block height and stage width; the window's top edge is shifted
    * right by this much.
    */
   private int skew() { return Math.min(blockH() / 4, stageW() / 4); }

   /** Where the entity stands, shared by the model and the stamp: the stage centre nudged right by a quarter of the skew. */
   private int modelX() { return stageX() + stageW() / 2 + skew() / 4; }

   /**
    * The stage window: a skewed dark panel with a paper wash and an edge line, flashing
    * briefly shortly after a technique is stamped.
    */
   private void drawWindow(GuiGraphics g, int slide, long now) {
      // A trapezoid whose top-left corner is skew px right of its bottom-left. The flash runs from
      // 90 to 150 ms after a stamp, fading from 0.16 alpha.
      float l = stageX() + slide;
      float r = l + stageW();
      float t = y0();
      float b = t + blockH();
      float sk = skew();

      SelectInk.quad(g, l + sk, r, l, r, t, b, 0xFF191613);
      SelectInk.quadTex(g, SelectInk.WASH, l + sk, r, l, r, t, b, l, t, r - l, b - t, 0, 0, 1, 1, 0.66F, 0.62F, 0.55F, 0.32F);
      SelectInk.quad(g, l + sk - 1, l + sk, l - 1, l, t, b, InkUi.alpha(0x5A5246, 1F));

      long flash = now - this.stampAt - 90;
      if (flash >= 0 && flash < 60) {
         SelectInk.quad(g, l + sk, r, l, r, t, b, InkUi.alpha(0xE8E0CE, 0.16F * (1 - flash / 60F)));
      }
   }

   /** The shown technique's entity, created once and cached; falls back to the player. */
   private LivingEntity modelFor() {
      // A null or failed id uses the local player. Failed creation is recorded so it is not
      // repeated every frame.
      String id = this.shown == null ? null : this.shown.entityId;
      if (id != null && !this.badModels.contains(id)) {
         LivingEntity known = this.models.get(id);
         if (known != null) {
            return known;
         }
         LivingEntity made = createModel(id);
         if (made != null) {
            this.models.put(id, made);
            return made;
         }
         this.badModels.add(id);
      }
      return this.mc.f_91074_;
   }

   /**
    * Needs the id in the entity registry and a loaded level. Runtime exceptions during creation,
    * and entities that are not living, give null.
    */
   private LivingEntity createModel(String id) {
      ResourceLocation rl = new ResourceLocation("jujutsucraft", id);
      if (ForgeRegistries.ENTITY_TYPES.containsKey(rl) && this.mc.f_91073_ != null) {
         try {
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(rl);
            Entity made = type == null ? null : type.m_20615_(this.mc.f_91073_);
            return made instanceof LivingEntity living ? living : null;
         } catch (RuntimeException ex) {
            return null;
         }
      }
      return null;
   }

   private void drawModel(GuiGraphics g, int mx, int my, int slide, int sdx, int sdy, long now) {
      if (this.noModel) {
         return;
      }
      LivingEntity e = modelFor();
      // Recorded so tick can advance this entity's counter.
      this.current = e;
      if (e == null) {
         return;
      }

      // Fit the measured extents into the band between the top of the stage and the plate.
      int top = y0();
      int plateTop = top + blockH() - plateH();
      int feet = plateTop - 2;
      int avail = feet - top - 10;
      // Extents are measured once per type. The fallback uses the entity's own sizes, at least 0.5
      // high and 0.42 wide, with zero offsets.
      float[] size = SIZES.computeIfAbsent(e.m_6095_(), t -> {
         float[] m = SelectInk.measure(e);
         return m != null ? m : new float[] { Math.max(0.5F, e.m_20206_()), Math.max(0.3F, e.m_20205_()) * 1.4F, 0, 0 };
      });
      float bbH = size[0];
      // Scale fits the height into avail and the width into stageW - 24, with a minimum of 8.
      // avail 200 with height 2 gives 100, and 295 / 0.84 gives 351, so the scale is 100.
      int scale = Math.max(8, Math.min(Math.round(avail / bbH), Math.round((stageW() - 24) / size[1])));
      feet -= Math.round(size[2] * scale);
      // After a change, the model starts 8 px right and eases back over 120 ms.
      int wipe = Math.round((1 - Tw.OUT_QUINT.at(Tw.clamp01((now - this.changedAt) / 120F))) * 8);
      int cx = modelX() + slide + wipe + sdx - Math.round(size[3] * scale);

      // The head eases toward a fraction of the cursor's offset from the model's eyes.
      float wantX = (cx - mx) * 0.3F;
      // Eye height is taken as 85 % of the scaled model height above the feet.
      float wantY = (feet - scale * bbH * 0.85F - my) * 0.3F;
      // The first frame snaps the head into place; later frames ease over 200 ms.
      if (!this.headInit) {
         this.headInit = true;
         this.headX.set(wantX, 1, Tw.OUT_CUBIC, now - 10);
         this.headY.set(wantY, 1, Tw.OUT_CUBIC, now - 10);
      }
      this.headX.set(wantX, 200, Tw.OUT_CUBIC, now);
      this.headY.set(wantY, 200, Tw.OUT_CUBIC, now);

      // The left clip sits half the skew in, inside the slanted edge of the window.
      int left = stageX() + skew() / 2 + slide;
      boolean ok = SelectInk.model(g, e, cx, feet + sdy, scale, this.headX.get(now), this.headY.get(now), left, top, stageX() + stageW() + slide, plateTop);
      // If the player fails to render, model drawing stops. If a technique entity fails, its id is
      // marked bad, so the next frame falls back to the player.
      if (!ok) {
         if (e == this.mc.f_91074_) {
            this.noModel = true;
         } else if (this.shown != null && this.shown.entityId != null) {
            this.badModels.add(this.shown.entityId);
         }
      }
   }

   /** The name plate: the shown name drawn at its fitted scale, with its faction below. */
   private void drawPlate(GuiGraphics g, int slide) {
      // Centres the name lines in the plate height less 14 px kept for the faction line. With ph
      // 80, scale 3 and two lines: lineH 27 and blockTop y + 6. The faction is trimmed to w - 14.
      int ph = plateH();
      int x = stageX() + 6 + slide;
      int w = stageW() - 12;
      int y = y0() + blockH() - ph;

      InkUi.paper(g, x, y, w, ph, 1F);
      g.m_280509_(x + 2, y + 4, x + 4, y + ph - 4, 0xFFB5261A);

      int s = this.nameScale;
      int lineH = s * 9;
      int blockTop = y + (ph - 14 - lineH * this.nameLines.length) / 2;
      for (int i = 0; i < this.nameLines.length; i++) {
         g.m_280168_().m_85836_();
         g.m_280168_().m_252880_(x + 9, blockTop + i * lineH, 0);
         g.m_280168_().m_85841_(s, s, 1);
         g.m_280056_(this.font, this.nameLines[i], 0, 0, 0xFF0C0B0A, false);
         g.m_280168_().m_85849_();
      }
      if (this.shown != null) {
         g.m_280056_(this.font, this.font.m_92834_(this.shown.faction, w - 14), x + 9, y + ph - 13, 0xFF5A5246, false);
      }
   }
}
