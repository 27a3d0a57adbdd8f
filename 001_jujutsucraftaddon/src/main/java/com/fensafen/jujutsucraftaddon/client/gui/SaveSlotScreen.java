/*
 * Shows the cursed-technique and clan save-slot counts, read from the player capability, as rows
 * of three boxes, and sends an unlock request when a button is pressed. The screen changes no
 * counts itself; each tick it re-reads both counts and the Locks held in either hand. A rise in a
 * count starts a short highlight on the newest box. Each button's flag is recomputed from its
 * count and the lock total.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.item.LockItem;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.SaveSlotUnlockMessage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/** Screen for unlocking one cursed technique or clan save slot with a Lock item. */
public final class SaveSlotScreen extends Screen {

  /**
   * The panel is centred with the same formula in widget setup and in drawing, so the buttons line
   * up with the panel.
   */
  private static final int PANEL_W = 236;
  private static final int PANEL_H = 132;

  private Button ctButton;
  private Button clanButton;

  /**
   * -1 marks "not read yet" so the first reading never triggers a highlight.
   */
  private int shownCt = -1; // last seen slot count, -1 until the first tick
  private int shownClan = -1;
  /**
   * Highlight countdowns in ticks, set to 14 when a count rises.
   */
  private int flashCt;
  private int flashClan;

  /**
   * Private, so open() is the only way to show this screen.
   */
  private SaveSlotScreen() {
    super(Component.m_237113_("Save Slots"));
  }

  public static void open() {
    Minecraft.m_91087_().m_91152_(new SaveSlotScreen());
  }

  @Override
  public boolean m_7043_() {
    return false;
  }

  /**
   * Returns 0 when there is no player or the capability is absent.
   */
  private int slots(boolean clan) {
    LocalPlayer player = Minecraft.m_91087_().f_91074_;
    if (player == null) return 0;
    return player
        .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
        .map(cap -> clan ? cap.ClanSaveSlots : cap.CTSaveSlots)
        .orElse(0);
  }

  /** Total Lock items in the player's hands. */
  private int locks() {
    LocalPlayer player = Minecraft.m_91087_().f_91074_;
    if (player == null) return 0;
    int count = 0;
    // Sums both hands, for example 3 in the main hand and 2 in the offhand gives 5.
    for (InteractionHand hand : InteractionHand.values()) {
      ItemStack stack = player.m_21120_(hand);
      if (stack.m_41720_() instanceof LockItem) count += stack.m_41613_();
    }
    return count;
  }

  @Override
  protected void m_7856_() {
    int x = (this.f_96543_ - PANEL_W) / 2;
    int y = (this.f_96544_ - PANEL_H) / 2;
    ctButton =
        this.m_142416_(
            Button.m_253074_(
                    Component.m_237113_("Unlock CT Slot"), b -> unlock(false))
                .m_252987_(x + 12, y + 100, 102, 20)
                .m_253136_());
    // Mirrors the CT button: x + 236 - 12 - 102 = x + 122.
    clanButton =
        this.m_142416_(
            Button.m_253074_(
                    Component.m_237113_("Unlock Clan Slot"), b -> unlock(true))
                .m_252987_(x + PANEL_W - 12 - 102, y + 100, 102, 20)
                .m_253136_());
  }

  private void unlock(boolean clan) {
    // Only sends the request; the displayed counts change once the capability values change and
    // the next tick reads them.
    JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new SaveSlotUnlockMessage(clan));
  }

  @Override
  public void m_86600_() {
    int ct = slots(false);
    int clan = slots(true);
    int locks = locks();
    // The same call decrements the countdown it just set, so the highlight shows for 13 more
    // ticks.
    if (shownCt >= 0 && ct > shownCt) flashCt = 14;
    if (shownClan >= 0 && clan > shownClan) flashClan = 14;
    shownCt = ct;
    shownClan = clan;
    if (flashCt > 0) flashCt--;
    if (flashClan > 0) flashClan--;
    // Both flags require fewer than 3 slots and at least one Lock in hand.
    ctButton.f_93623_ = ct < 3 && locks > 0;
    clanButton.f_93623_ = clan < 3 && locks > 0;
  }

  @Override
  public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    this.m_280273_(g);
    int x = (this.f_96543_ - PANEL_W) / 2;
    int y = (this.f_96544_ - PANEL_H) / 2;
    g.m_280509_(x - 2, y - 2, x + PANEL_W + 2, y + PANEL_H + 2, 0xFF8E6416);
    g.m_280509_(x, y, x + PANEL_W, y + PANEL_H, 0xFF191613);
    g.m_280509_(x, y, x + PANEL_W, y + 20, 0xFF0C0B0A);
    g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, y + 6, 0xFFEFE9DC);
    g.m_280480_(new ItemStack(JujutsucraftaddonModItems.LOCK_ITEM.get()), x + 4, y + 2);

    // The rows use the buttons' x positions and 102px width, so each label is centred over its
    // button at x+51.
    row(g, x + 12, y + 28, "Cursed Technique", slots(false), flashCt);
    row(g, x + PANEL_W - 12 - 102, y + 28, "Clan", slots(true), flashClan);

    int locks = locks();
    g.m_280137_(
        this.f_96547_,
        locks > 0 ? "Locks in hand: " + locks : "Hold a Lock in your hand",
        this.f_96543_ / 2,
        y + 86,
        locks > 0 ? 0xFFE6DC5A : 0xFFD8321F);
    // Drawn after the panel so the buttons appear on top.
    super.m_88315_(g, mouseX, mouseY, partialTick);
  }

  private void row(GuiGraphics g, int x, int y, String label, int filled, int flash) {
    g.m_280137_(this.f_96547_, label, x + 51, y, 0xFFEFE9DC);
    g.m_280137_(this.f_96547_, filled + " / 3", x + 51, y + 12, 0xFFA89F8C);
    // Three 22x16 boxes 26px apart; the first `filled` are open, and while `flash` is positive the
    // last open one is drawn lighter. With filled = 2, boxes 0 and 1 are open, box 1 is
    // highlighted, and box 2 gets the empty marker.
    for (int i = 0; i < 3; i++) {
      int px = x + 14 + i * 26;
      int py = y + 26;
      boolean open = i < filled;
      boolean newest = open && i == filled - 1 && flash > 0;
      g.m_280509_(px, py, px + 22, py + 16, newest ? 0xFFFFF4C9 : open ? 0xFFCF9A2B : 0xFF2A2622);
      g.m_280509_(px + 2, py + 2, px + 20, py + 14, newest ? 0xFFF6D877 : open ? 0xFF8E6416 : 0xFF0C0B0A);
      if (!open) g.m_280509_(px + 9, py + 6, px + 13, py + 10, 0xFF5A5246); // empty slot marker
    }
  }
}
