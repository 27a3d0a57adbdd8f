/*
 * Renders a scrollable menu tab of three cards with toggle buttons for RCT and domain features and
 * a selector for one automatic shield mode, all drawn from a client-side cached snapshot tag.
 * Clicks become string action messages sent to the server. A sync request goes out when widgets
 * are added and again every 60th tick, so the snapshot the cards read keeps refreshing. Button
 * positions are written twice, once in the draw methods and once in the click and tooltip hit
 * tests, and the two must stay in step.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonModNetworkHandler;
import com.fensafen.jujutsucraftaddon.network.RevampActionMessage;
import com.fensafen.jujutsucraftaddon.network.RevampSyncRequestMessage;
import com.fensafen.jujutsucraftaddon.revamp.RevampSystemManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Items;

public class RCTLoadoutTab extends JJKTab {
   private static final Component TITLE = Component.m_237113_("RCT Loadout");
   /**
    * Indexed in step with the labels, state keys, gate keys and tooltip text of the toggle
    * buttons, so index 3 is the Extension Tech button in every array.
    */
   private static final String[] TOGGLE_ACTIONS = new String[]{"rct_burnout", "rct_mastery", "rct_simple", "rct_extension", "rct_output", "rct_barrierless"};
   /**
    * Index i is sent for shield button i, whose selected state is shown when the snapshot's
    * shieldMode equals i.
    */
   private static final String[] SHIELD_ACTIONS = new String[]{"shield_0", "shield_1", "shield_2", "shield_3", "shield_4"};
   /**
    * Counts ticks since the last sync request and is reset to 0 on each send.
    */
   private int syncTick;

   public RCTLoadoutTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType type, int index, int page) {
      super(minecraft, screen, type, index, page, Items.f_42747_.m_7968_(), TITLE, true);
      this.minX = 0;
      this.minY = 0;
      this.maxX = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
      // The last card starts 338 below the content top and is 82 tall, ending at 420; the 8 pixel
      // bottom margin gives the 428 scroll height.
      this.maxY = 428;
   }

   public void addWidgets() {
      // Resetting the counter here keeps the periodic request from firing right after this
      // immediate one.
      this.syncTick = 0;
      JujutsucraftaddonModNetworkHandler.sendToServer(new RevampSyncRequestMessage());
   }

   public void tick() {
      super.tick();
      if(++this.syncTick >= 60) {
         this.syncTick = 0;
         JujutsucraftaddonModNetworkHandler.sendToServer(new RevampSyncRequestMessage());
      }

   }

   protected void drawCustom(GuiGraphics guiGraphics, int guiX, int guiY) {
      CompoundTag snap = RevampSystemManager.getClientCachedSnapshotView();
      // Leaves an 8 pixel margin on each side of the inner width, but never narrows the cards
      // below 140 pixels.
      int sectionWidth = Math.max(140, JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 16);
      this.drawCard(guiGraphics, guiX + 8, guiY + 8, sectionWidth, 158, "RCT and Domain Toggles", -11080761);
      this.drawToggles(guiGraphics, snap, guiX + 8, guiY + 8, sectionWidth);
      this.drawCard(guiGraphics, guiX + 8, guiY + 174, sectionWidth, 156, "Automatic Shield Modes", -3427585);
      this.drawShieldModes(guiGraphics, snap, guiX + 8, guiY + 174, sectionWidth);
      this.drawCard(guiGraphics, guiX + 8, guiY + 338, sectionWidth, 82, "How To Use It", -16733696);
      this.drawReadout(guiGraphics, snap, guiX + 8, guiY + 338, sectionWidth);
   }

   public void mouseClicked(double mouseX, double mouseY, int button) {
      if(button == 0) {
         int localX = (int)Math.round(mouseX - this.scrollX);
         // Takes off the scroll offset and the top inset so the point is in the same content space
         // the draw methods use with guiX and guiY as origin.
         int localY = (int)Math.round(mouseY - JujutsuMenuScreen.getContentTopInset() - this.scrollY);

         // Hit areas mirror the button layout drawn by drawToggles and drawShieldModes
         int i;
         for(i = 0; i < 6; ++i) {
            // Even indexes use the left column and odd ones the right, two buttons per row and 30
            // pixels between rows: i = 3 gives x 162, y 48 + 1 * 30 = 78, which sends
            // rct_extension.
            int bx = i % 2 == 0?18:162;
            int by = 48 + i / 2 * 30;
            if(this.isInside(localX, localY, bx, by, 134, 20)) {
               // The action is sent whatever the gate flag is; locked buttons look different but
               // stay clickable.
               this.sendAction(TOGGLE_ACTIONS[i]);
               return;
            }
         }

         for(i = 0; i < 5; ++i) {
            // Shield buttons stack 22 pixels apart from 214, which is the card top 174 plus 40, so
            // button 2 covers y 258 to 275.
            int by = 214 + i * 22;
            if(this.isInside(localX, localY, 18, by, 134, 18)) {
               this.sendAction(SHIELD_ACTIONS[i]);
               return;
            }
         }
      }

   }

   public void drawTooltips(GuiGraphics guiGraphics, int mouseX, int mouseY, int guiX, int guiY) {
      // Unlike clicks, these coordinates are screen-absolute, so the window's inner offset is also
      // subtracted before the shared hit-box math.
      int localX = (int)Math.round((double)(mouseX - (guiX + JujutsuMenuScreen.WINDOW_INSIDE_X)) - this.scrollX);
      int localY = (int)Math.round((double)(mouseY - (guiY + JujutsuMenuScreen.WINDOW_INSIDE_Y + JujutsuMenuScreen.getContentTopInset())) - this.scrollY);
      // Each tip must stay at the same index as its toggle in TOGGLE_ACTIONS, since only the index
      // links a hovered box to its text.
      String[] toggleTips = new String[]{"Auto Burnout: automatic burnout RCT handling. Requires reverse_cursed_burnout.", "Auto RCT: toggles automatic reverse cursed healing. Requires reverse_cursed_mastery and Auto RCT gamerule.", "Simple Domain Response: lets the player keep the simple-domain toggle armed. Requires perfect_simple_domain.", "Extension Technique: toggles Infused Domain / extensions. Requires extension_technique and OP Stuff gamerule.", "RCT Output: arms positive-energy output mode. Requires reverse_cursed_output.", "Barrierless Domain: swaps domain mode for barrierless legacy behavior. Requires barrierless_domain_perfected and OP Stuff gamerule."};

      for(int i = 0; i < toggleTips.length; ++i) {
         int bx = i % 2 == 0?18:162;
         int by = 48 + i / 2 * 30;
         if(this.isInside(localX, localY, bx, by, 134, 20)) {
            this.renderTooltip(guiGraphics, mouseX, mouseY, toggleTips[i]);
            // Returning after the first hit shows only one tooltip even if boxes were made to
            // overlap.
            return;
         }
      }

      String[] shieldTips = new String[]{"Disabled: no automatic shield response.", "Damage Reductor: spends CE to cut incoming damage.", "Amplification Mode: auto-loads Domain Amplification versus CT pressure.", "Falling Blossom Emotion: anti-sure-hit defensive auto response.", "Simple Domain Response: auto-casts Simple Domain inside domain punishment."};

      for(int i = 0; i < shieldTips.length; ++i) {
         int by = 214 + i * 22;
         if(this.isInside(localX, localY, 18, by, 134, 18)) {
            this.renderTooltip(guiGraphics, mouseX, mouseY, shieldTips[i]);
            return;
         }
      }

   }

   private void drawToggles(GuiGraphics guiGraphics, CompoundTag snap, int x, int y, int width) {
      String[] labels = new String[]{"Auto Burnout", "Auto RCT", "Simple Domain", "Extension Tech", "RCT Output", "Barrierless"};
      String[] stateKeys = new String[]{"rctBurnout", "rctMastery", "simpleDomainToggle", "extensionToggle", "rctOutputToggle", "barrierlessToggle"};
      String[] gateKeys = new String[]{"canRctBurnout", "canRctMastery", "canSimpleDomain", "canExtension", "canRctOutput", "canBarrierless"};
      int textY = y + 18;
      // Uses the server's rctHint text when it is present and not blank, else the built-in line.
      this.drawWrapped(guiGraphics, fallback(snap.m_128461_("rctHint"), "Each toggle explains its gate and consequence."), x + 10, textY, width - 20, -7497811);

      for(int i = 0; i < labels.length; ++i) {
         // With x = guiX + 8 this puts the columns at content x 18 and 162, the same offsets the
         // hit tests use.
         int bx = x + (i % 2 == 0?10:154);
         int by = y + 40 + i / 2 * 30;
         boolean unlocked = snap.m_128471_(gateKeys[i]);
         boolean active = snap.m_128471_(stateKeys[i]);
         // A locked toggle gets the locked accent whether or not its state flag is set; only
         // unlocked ones tell active from inactive.
         this.drawButton(guiGraphics, bx, by, 134, 20, labels[i], active, unlocked?(active?-16733696:-11080761):-6250336);
      }

   }

   private void drawShieldModes(GuiGraphics guiGraphics, CompoundTag snap, int x, int y, int width) {
      int textX = x + 10;
      int textY = y + 18;
      boolean unlocked = snap.m_128471_("canShieldModes");
      this.drawLine(guiGraphics, textX, textY, "Current Mode: " + fallback(snap.m_128461_("shieldModeLabel"), "Disabled"), unlocked?-1512975:-6250336);
      textY += 11;
      // Returns the y just below the last wrapped line.
      textY = this.drawWrapped(guiGraphics, fallback(snap.m_128461_("shieldModeSummary"), "No automatic shield response is active."), textX, textY, width - 20, -7497811);
      String[] labels = new String[]{"Disabled", "Damage Reductor", "Amplification", "FBE Mode", "S-Domain Mode"};

      for(int i = 0; i < labels.length; ++i) {
         int by = y + 40 + i * 22;
         // Only one button can be shown as selected, because each index is compared with the
         // single shieldMode value.
         boolean selected = snap.m_128451_("shieldMode") == i;
         this.drawButton(guiGraphics, x + 10, by, 134, 18, labels[i], selected, unlocked?(selected?-3427585:-11080761):-6250336);
      }

      // The side note sits right of the buttons at x + 154 and wraps in what is left of the card
      // width.
      this.drawWrapped(guiGraphics, unlocked?"Only one automatic shield mode can stay equipped at a time.":"Blocked until Sorcerer Grade Special.", x + 154, y + 42, width - 164, unlocked?-6052957:-6250336);
   }

   private void drawReadout(GuiGraphics guiGraphics, CompoundTag snap, int x, int y, int width) {
      int textX = x + 10;
      int textY = y + 18;
      this.drawLine(guiGraphics, textX, textY, "1. Unlock the mastery. 2. Toggle only what your build needs. 3. Recheck Combat Systems after major fights.", -1052689);
      textY += 12;
      this.drawLine(guiGraphics, textX, textY, "Active shield: " + fallback(snap.m_128461_("shieldModeLabel"), "Disabled"), -7497811);
      textY += 11;
      this.drawLine(guiGraphics, textX, textY, "Current domain stance: " + (snap.m_128471_("domainOpen")?"Open":"Closed"), -7497811);
   }

   private void drawCard(GuiGraphics guiGraphics, int x, int y, int w, int h, String title, int accent) {
      // Fills the body, outlines it, lays a 12 pixel header strip on top, then a 3 pixel accent
      // bar down the left edge, each drawn over the last.
      guiGraphics.m_280509_(x, y, x + w, y + h, -15723493);
      guiGraphics.m_280637_(x, y, w, h, -13421773);
      guiGraphics.m_280509_(x, y, x + w, y + 12, -15132391);
      guiGraphics.m_280509_(x, y, x + 3, y + h, accent);
      this.drawLine(guiGraphics, x + 8, y + 3, title, -1512975);
   }

   private void drawButton(GuiGraphics guiGraphics, int x, int y, int w, int h, String label, boolean selected, int accent) {
      int fill = selected?-14738137:-14935012;
      guiGraphics.m_280509_(x, y, x + w, y + h, fill);
      guiGraphics.m_280637_(x, y, w, h, accent);
      guiGraphics.m_280509_(x, y, x + 3, y + h, accent);
      // Centers the label: a 60 pixel label on a 134 wide button starts at (134 - 60) / 2 = 37; a
      // label wider than 126 pixels is pinned 4 pixels in.
      int textWidth = this.minecraft.f_91062_.m_92895_(label);
      this.drawLine(guiGraphics, x + Math.max(4, (w - textWidth) / 2), y + 6, label, selected?-1512975:-1052689);
   }

   private void drawLine(GuiGraphics guiGraphics, int x, int y, String text, int color) {
      JujutsuMenuScreen.drawGlowString(guiGraphics, this.minecraft.f_91062_, Component.m_237113_(text), x, y, color);
   }

   private int drawWrapped(GuiGraphics guiGraphics, String text, int x, int y, int width, int color) {
      List<FormattedCharSequence> lines = this.minecraft.f_91062_.m_92923_(Component.m_237113_(text), width);
      int drawY = y;

      for(FormattedCharSequence line : lines) {
         JujutsuMenuScreen.drawGlowString(guiGraphics, this.minecraft.f_91062_, line, x, drawY, color);
         // Each wrapped line takes 10 pixels, so three lines from y 26 return 56.
         drawY += 10;
      }

      return drawY;
   }

   private void renderTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY, String line) {
      List<Component> lines = new ArrayList<>();
      lines.add(Component.m_237113_(line));
      guiGraphics.m_280677_(this.minecraft.f_91062_, lines, Optional.empty(), mouseX, mouseY);
   }

   private void sendAction(String action) {
      JujutsucraftaddonModNetworkHandler.sendToServer(new RevampActionMessage(action));
   }

   private boolean isInside(int mouseX, int mouseY, int x, int y, int w, int h) {
      // The right and bottom edges are excluded, so a 134 wide box at 18 covers x 18 through 151
      // and leaves a 10 pixel gap before the right column at 162.
      return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
   }

   private static String fallback(String value, String fallback) {
      // Null, empty and whitespace-only values all take the fallback.
      return value != null && !value.isBlank()?value:fallback;
   }
}
